package ru.quadaren.client;

import androidx.annotation.NonNull;

/**
 * A trailer of the company; the spinner shows getTitle().
 */
public class Trailer {

    private long id;
    private String number;
    private String brand;
    private String model;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /** Number, brand and model, the parts that are set, joined by spaces. */
    public String getTitle() {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{number, brand, model}) {
            if (part != null && !part.isEmpty()) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(part);
            }
        }
        return sb.toString();
    }

    @NonNull
    @Override
    public String toString() {
        return getTitle();
    }
}
