/*
 * Holds a timed sequence of steps, made of a time value and a list of StepScheme, and passes it
 * between Android components as a Parcelable. SchemeConverter fills it from JSON under the TIME
 * and STEP_SCHEMES keys. Because the setters are package-private, only code in this package can
 * change it.
 */
package ru.quadaren.client.storage;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Objects;

public class Scheme implements Parcelable {

    public static final String TIME = "time";
    public static final String STEP_SCHEMES = "stepSchemas";


    private int time;
    private List<StepScheme> stepSchemes;

    public Scheme() {

    }

    /**
     * Fields are read in the same order writeToParcel writes them: the int first, then the typed
     * list rebuilt through StepScheme.CREATOR. Changing one side without the other misreads the
     * parcel.
     */
    protected Scheme(Parcel in) {
        time = in.readInt();
        stepSchemes = in.createTypedArrayList(StepScheme.CREATOR);
    }

    public int getTime() {
        return time;
    }

    void setTime(int time) {
        this.time = time;
    }

    public List<StepScheme> getStepSchemes() {
        return stepSchemes;
    }

    void setStepSchemes(List<StepScheme> stepSchemes) {
        this.stepSchemes = stepSchemes;
    }

    @Override
    public String toString() {
        return "Scheme{" +
                "time=" + time +
                ", stepSchemes=" + stepSchemes +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Scheme scheme = (Scheme) o;
        // List equality depends on order and compares elements with StepScheme.equals. StepScheme
        // does not override equals, so two lists match only when they hold the same step objects.
        return time == scheme.time &&
                Objects.equals(stepSchemes, scheme.stepSchemes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(time, stepSchemes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(time);
        dest.writeTypedList(stepSchemes);
    }

    public static final Creator<Scheme> CREATOR = new Creator<Scheme>() {
        @Override
        public Scheme createFromParcel(Parcel in) {
            return new Scheme(in);
        }

        @Override
        public Scheme[] newArray(int size) {
            return new Scheme[size];
        }
    };
}
