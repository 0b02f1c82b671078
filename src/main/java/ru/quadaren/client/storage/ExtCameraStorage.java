/*
 * Keeps cameras in the shared preferences from GlobalApplication.getExtCameraPreferences as a set
 * of ips, a set of uuids, and one string entry per ip that holds that camera's uuid. load rebuilds
 * a static list from these entries. save rewrites the sets and appends to that same list, so the
 * list tracks what was stored without a reload. Only ip and uuid are stored, so after a rebuild
 * name and pwd are null and port is 0.
 */
package ru.quadaren.client.storage;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.quadaren.client.GlobalApplication;

public class ExtCameraStorage {

    private static final String TAG = "TI24_WIFI_STORAGE";

    private static final String KEY_IPS = "ips";
    private static final String KEY_UUIDS = "uuids";

    private static List<ExtCamera> cameraModels;

    /**
     * load() runs first so the cache exists before the add below. ips and uuids are stored as
     * string sets, so a repeated value is kept once; each camera's uuid is also kept under its ip.
     */
    public static void save(ExtCamera cameraModel) {
        Set<String> ips = new HashSet<>();
        Set<String> uuids = new HashSet<>();
        for (ExtCamera cameraModel1 : load()) {
            ips.add(cameraModel1.getIp());
            uuids.add(cameraModel1.getUuid());
        }
        ips.add(cameraModel.getIp());
        uuids.add(cameraModel.getUuid());

        SharedPreferences.Editor editor = GlobalApplication.getExtCameraPreferences().edit();
        editor.putStringSet(KEY_IPS, ips);
        editor.putStringSet(KEY_UUIDS, uuids);
        // The ip itself is the key, so saving a second camera with the same ip replaces the uuid
        // stored for it.
        editor.putString(cameraModel.getIp(), cameraModel.getUuid());
        editor.apply();
        cameraModels.add(cameraModel);

    }

    public static List<ExtCamera> load() {
        // An empty cache is rebuilt as well, so when nothing is stored every call reads the
        // preferences again and returns a new empty list.
        if (cameraModels == null || cameraModels.isEmpty()) {
            SharedPreferences preferences = GlobalApplication.getExtCameraPreferences();

            // The set is copied into a list for indexed access. The list follows the set's
            // iteration order, not the order in which cameras were saved.
            List<String> ips = new ArrayList<>(preferences.getStringSet(KEY_IPS, new HashSet<String>()));

            cameraModels = new ArrayList<>();
            for (int i = 0; i < ips.size(); i++) {
                ExtCamera cameraModel = new ExtCamera();
                cameraModel.setIp(ips.get(i));
                cameraModel.setUuid(preferences.getString(ips.get(i), null));
                cameraModels.add(cameraModel);
            }
        }
        return cameraModels;
    }

}
