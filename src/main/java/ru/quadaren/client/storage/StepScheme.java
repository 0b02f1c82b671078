/*
 * Describes one step of a scheme: its position, texts, type, time and image or video file names,
 * with the string constants serving as its JSON keys. The file names are derived by fillFiles from
 * order and step type, which runs on every setStepType call and at the end of unparcelling. Steps
 * sort by order through compareTo, and getCommands extracts brace-delimited pieces of the hint.
 */
package ru.quadaren.client.storage;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

import ru.quadaren.client.StepType;
import ru.quadaren.client.utils.StringUtils;

public class StepScheme implements Parcelable, Comparable<StepScheme> {

    public static final String ORDER = "order";
    public static final String TITLE = "title";
    public static final String HINT = "hint";
    public static final String STEP_TYPE = "stepType";
    public static final String TIME = "time";
    public static final String FILE_NAME = "fileName";
    public static final String SMALL_FILE_NAME = "smallFileName";
    public static final String CURRENT = "current";

    private int order;
    private String title;
    private String hint;
    private StepType stepType;
    private int time;
    private String fileName;
    private String smallFileName;
    private boolean current;

    public StepScheme() {
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public StepType getStepType() {
        return stepType;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSmallFileName() {
        return smallFileName;
    }

    public void setSmallFileName(String smallFileName) {
        this.smallFileName = smallFileName;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    /**
     * Fields are read in the order writeToParcel writes them. The step type travels as its enum
     * name, and null is written and read back as null.
     */
    protected StepScheme(Parcel in) {
        order = in.readInt();
        title = in.readString();
        hint = in.readString();
        time = in.readInt();
        fileName = in.readString();
        smallFileName = in.readString();
        current = in.readByte() != 0;

        String stepTypeStr = in.readString();
        stepType = stepTypeStr == null ? null : StepType.valueOf(stepTypeStr);

        // File names from the parcel are overwritten here, so after unparcelling they always match
        // order and type, whatever was written.
        fillFiles();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(order);
        dest.writeString(title);
        dest.writeString(hint);
        dest.writeInt(time);

        dest.writeString(fileName);
        dest.writeString(smallFileName);

        // current is written as a byte, 1 for true, and reading treats any non-zero byte as true.
        dest.writeByte((byte) (current ? 1 : 0));
        dest.writeString(stepType == null ? null : stepType.name());
    }

    /**
     * Any type other than VIDEO, including null, gets a jpg. For example, order 2 with no type
     * gives step_2.jpg and step_2small.jpg.
     */
    private void fillFiles() {
        if (stepType == StepType.VIDEO) {
            fileName = "step_" + order + ".mp4";
        } else {
            fileName = "step_" + order + ".jpg";
        }
        smallFileName = "step_" + order + "small.jpg";
    }

    /**
     * Call this after setOrder. The names use the order at the time of this call, and a later
     * setOrder does not recompute them.
     */
    public void setStepType(StepType stepType) {
        this.stepType = stepType;
        fillFiles();
    }

    /**
     * A null or empty hint yields an immutable empty list. Otherwise the hint is passed to
     * StringUtils.substringsBetween with "{" and "}" as the delimiters.
     */
    public List<String> getCommands() {
        if (TextUtils.isEmpty(hint)) {
            return Collections.emptyList();
        }
        return StringUtils.substringsBetween(hint, "{", "}");
    }

    /**
     * Sorts ascending by order. Comparing order 2 with order 5 gives -3, so step 2 comes first.
     */
    @Override
    public int compareTo(StepScheme o) {
        return order - o.order;
    }

    @Override
    public String toString() {
        return "StepScheme{" +
                "order=" + order +
                ", title='" + title + '\'' +
                ", hint='" + hint + '\'' +
                ", stepType=" + stepType +
                ", time=" + time +
                ", fileName='" + fileName + '\'' +
                ", smallFileName='" + smallFileName + '\'' +
                ", current=" + current +
                '}';
    }

    public static final Creator<StepScheme> CREATOR = new Creator<StepScheme>() {
        @Override
        public StepScheme createFromParcel(Parcel in) {
            return new StepScheme(in);
        }

        @Override
        public StepScheme[] newArray(int size) {
            return new StepScheme[size];
        }
    };
}
