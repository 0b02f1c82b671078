package ru.quadaren.client.view.profile;

import androidx.annotation.NonNull;

/**
 * One row of the device list: a GATT service or characteristic with its name and UUID.
 */
public class ObdModel {

    private final String name;
    private final String uuid;

    public ObdModel(String name, String uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    @NonNull
    @Override
    public String toString() {
        return name + "\n" + uuid;
    }
}
