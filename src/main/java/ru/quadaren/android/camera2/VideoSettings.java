/*
 * Holds frame rate, size and bit rate for video, and carries them between Android components as a
 * Parcelable. A non-positive frame rate or bit rate is replaced by a default only when read
 * through its getter. equals, hashCode, toString and the parcel all use the raw stored values. The
 * parcel constructor must read the four ints in the same order that writeToParcel writes them.
 */
package ru.quadaren.android.camera2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class VideoSettings implements Parcelable {
    private int frameRate;
    private int width;
    private int height;
    private int bitRate;

    /**
     * Parcelable needs this public static CREATOR; it rebuilds instances through the protected
     * parcel constructor.
     */
    public static final Parcelable.Creator<VideoSettings> CREATOR = new Parcelable.Creator<VideoSettings>() {
        @Override
        public VideoSettings createFromParcel(Parcel in) {
            return new VideoSettings(in);
        }

        @Override
        public VideoSettings[] newArray(int size) {
            return new VideoSettings[size];
        }
    };

    /**
     * bitRate stays 0 here, so getBitRate reports its default until setBitRate stores a positive
     * value.
     */
    public VideoSettings(int frameRate, int width, int height) {
        this.frameRate = frameRate;
        this.width = width;
        this.height = height;
    }

    public VideoSettings() {
    }

    public int getFrameRate() {
        // A stored value of zero or below means unset; for example, 0 or -5 reads as 30.
        return frameRate > 0 ? frameRate : 30;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getBitRate() {
        // A stored value of zero or below reads as 10000000.
        return bitRate > 0 ? bitRate : 10000000;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VideoSettings that = (VideoSettings) o;
        // This compares the stored fields. So a default-built instance and one with frameRate set
        // to 30 are unequal, even though both getFrameRate calls return 30.
        return frameRate == that.frameRate &&
                width == that.width &&
                height == that.height &&
                bitRate == that.bitRate;
    }

    @Override
    public int hashCode() {
        return Objects.hash(frameRate, width, height, bitRate);
    }

    @Override
    public String toString() {
        return "VideoSettings{" +
                "frameRate=" + frameRate +
                ", width=" + width +
                ", height=" + height +
                ", bitRate=" + bitRate +
                '}';
    }

    protected VideoSettings(Parcel in) {
        // The field order must match writeToParcel exactly, or the values land in the wrong
        // fields.
        frameRate = in.readInt();
        width = in.readInt();
        height = in.readInt();
        bitRate = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(frameRate);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(bitRate);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
