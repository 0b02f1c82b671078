/*
 * Pairs a step title with its comment text and carries both through a Parcel, title first.
 */
package ru.quadaren.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The mechanic's comment on one step of an inspection.
 */
public class Comment implements Parcelable {

    private String stepTitle;
    private String text;

    public Comment() {
    }

    /**
     * Reads must follow the write order in writeToParcel, title then text.
     */
    protected Comment(Parcel in) {
        stepTitle = in.readString();
        text = in.readString();
    }

    /**
     * Android looks up this field to rebuild a Comment from a Parcel.
     */
    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    public String getStepTitle() {
        return stepTitle;
    }

    public void setStepTitle(String stepTitle) {
        this.stepTitle = stepTitle;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public int describeContents() {
        // 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stepTitle);
        dest.writeString(text);
    }
}
