/*
 * Carries an inspection verdict between screens and into storage as a Parcelable, and formats its
 * two timestamps as Russian-locale date strings. The Parcel constructor and writeToParcel must
 * read and write the fields in the same order. TiResultStorage keeps these parcel bytes in
 * preferences, so changing that order makes earlier saved results read with the wrong layout.
 */
package ru.quadaren.client.storage.result;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.quadaren.client.Comment;

/**
 * The mechanic's verdict on an inspection. Times are epoch milliseconds, shown in the result's
 * own time zone.
 */
public class TiResult implements Parcelable {

    private static final String PATTERN = "dd MMM yyyy HH:mm";

    /**
     * Boxed so a missing time stays null; format turns null into an empty string.
     */
    private Long inspectionTime;
    private Long resultTime;
    /**
     * A TimeZone ID; null means the device's default zone is used when formatting.
     */
    private String timeZone;
    private boolean allowed;
    private String masterFirstName;
    private String masterLastName;
    private String fingerprint;
    private List<Comment> comments;
    private String carNumber;

    public TiResult() {
    }

    protected TiResult(Parcel in) {
        // readValue pairs with writeValue, which records a null marker, so a null time comes back
        // as null.
        inspectionTime = (Long) in.readValue(Long.class.getClassLoader());
        resultTime = (Long) in.readValue(Long.class.getClassLoader());
        timeZone = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false.
        allowed = in.readByte() != 0;
        masterFirstName = in.readString();
        masterLastName = in.readString();
        fingerprint = in.readString();
        // Null comments are written as an empty list, so after a round trip this is an empty list,
        // not null.
        comments = in.createTypedArrayList(Comment.CREATOR);
        carNumber = in.readString();
    }

    public static final Creator<TiResult> CREATOR = new Creator<TiResult>() {
        @Override
        public TiResult createFromParcel(Parcel in) {
            return new TiResult(in);
        }

        @Override
        public TiResult[] newArray(int size) {
            return new TiResult[size];
        }
    };

    public String formatInspectionTime() {
        return format(inspectionTime);
    }

    public String formatResultTime() {
        return format(resultTime);
    }

    /**
     * A new SimpleDateFormat is built on each call with this result's zone; for example time 0
     * with zone UTC gives day 01, year 1970, 00:00, with a Russian short month name. An
     * unrecognised zone ID falls back to GMT, as TimeZone.getTimeZone does.
     */
    private String format(Long time) {
        if (time == null) return "";
        SimpleDateFormat format = new SimpleDateFormat(PATTERN, new Locale("ru", "RU"));
        format.setTimeZone(timeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone));
        return format.format(time);
    }

    public Long getInspectionTime() {
        return inspectionTime;
    }

    public void setInspectionTime(Long inspectionTime) {
        this.inspectionTime = inspectionTime;
    }

    public Long getResultTime() {
        return resultTime;
    }

    public void setResultTime(Long resultTime) {
        this.resultTime = resultTime;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public String getMasterFirstName() {
        return masterFirstName;
    }

    public void setMasterFirstName(String masterFirstName) {
        this.masterFirstName = masterFirstName;
    }

    public String getMasterLastName() {
        return masterLastName;
    }

    public void setMasterLastName(String masterLastName) {
        this.masterLastName = masterLastName;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(inspectionTime);
        dest.writeValue(resultTime);
        dest.writeString(timeZone);
        dest.writeByte((byte) (allowed ? 1 : 0));
        dest.writeString(masterFirstName);
        dest.writeString(masterLastName);
        dest.writeString(fingerprint);
        dest.writeTypedList(comments == null ? new ArrayList<>() : comments);
        dest.writeString(carNumber);
    }

    @NonNull
    @Override
    public String toString() {
        // Only the car number, the two times and the verdict appear; names, fingerprint and
        // comments are left out.
        return "TiResult{carNumber='" + carNumber + "', inspectionTime=" + inspectionTime
                + ", resultTime=" + resultTime + ", allowed=" + allowed + "}";
    }
}
