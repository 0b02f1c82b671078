/*
 * Holds a car's file, company, model, VIN and number as strings and carries them through a Parcel.
 * The Parcel constructor reads the five strings in exactly the order writeToParcel writes them. A
 * Parcel keeps no field names, so changing either order on one side alone would shift every later
 * value into the wrong field.
 */
package ru.quadaren.client;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * The car profile of the logged-in account; file is the photo as base64 until it is written out.
 */
public class Car implements Parcelable {

    private String file;
    private String company;
    private String model;
    private String vin;
    private String number;

    public Car() {
    }

    protected Car(Parcel in) {
        file = in.readString();
        company = in.readString();
        model = in.readString();
        vin = in.readString();
        number = in.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild a Car, or an array of them, from a
     * Parcel.
     */
    public static final Creator<Car> CREATOR = new Creator<Car>() {
        @Override
        public Car createFromParcel(Parcel in) {
            return new Car(in);
        }

        @Override
        public Car[] newArray(int size) {
            return new Car[size];
        }
    };

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public int describeContents() {
        // 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(file);
        dest.writeString(company);
        dest.writeString(model);
        dest.writeString(vin);
        dest.writeString(number);
    }

    @NonNull
    @Override
    public String toString() {
        // The file string is left out of the text.
        return "Car{company='" + company + "', model='" + model + "', vin='" + vin + "', number='" + number + "'}";
    }
}
