/*
 * Holds a place's id, title, address, coordinates, and the SSID and password of its network, and
 * carries them through a Parcel. The Parcel constructor reads the fields with the same types and
 * in the same order that writeToParcel writes them. A Parcel has no field names, so reordering or
 * retyping one side alone would misread every value after it.
 */
package ru.quadaren.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The place of an inspection, with the Wi-Fi network its cameras are on.
 */
public class Place implements Parcelable {

    /**
     * Stays 0 when unset, as do the coordinates.
     */
    private long id;
    private String title;
    private String address;
    private double latitude;
    private double longitude;
    private String ssid;
    private String password;

    public Place() {
    }

    protected Place(Parcel in) {
        id = in.readLong();
        title = in.readString();
        address = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        ssid = in.readString();
        password = in.readString();
    }

    /**
     * Android looks up this field to rebuild a Place, or an array of them, from a Parcel.
     */
    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public int describeContents() {
        // 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is long, two strings, two doubles, two strings; the constructor above
        // must keep to it.
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(ssid);
        dest.writeString(password);
    }
}
