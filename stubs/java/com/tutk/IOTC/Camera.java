/*
 * Stand-in for the TUTK IOTC camera SDK (a device SDK that no registry serves): only the members
 * this app calls. The LAN search answers with the cameras listed in the system property
 * "tutk.lan.cameras" as UID@ip:port entries separated by commas.
 */
package com.tutk.IOTC;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A camera reached by its UID; there is no device to connect to here. */
public class Camera {

    public void connect(String uid) {
    }

    public void connect(String uid, String pwd) {
    }

    /** The cameras of the setting; empty before IOTC_Initialize2. */
    public static st_LanSearchInfo[] SearchLAN() {
        List<st_LanSearchInfo> found = new ArrayList<>();
        String setting = System.getProperty("tutk.lan.cameras", "");
        if (IOTCAPIs.isInitialized()) {
            for (String entry : setting.split(",")) {
                int at = entry.indexOf('@');
                int colon = entry.lastIndexOf(':');
                if (at <= 0 || colon <= at) continue;
                st_LanSearchInfo info = new st_LanSearchInfo();
                copy(entry.substring(0, at).trim(), info.UID);
                copy(entry.substring(at + 1, colon), info.IP);
                info.port = Integer.parseInt(entry.substring(colon + 1).trim());
                found.add(info);
            }
        }
        return found.toArray(new st_LanSearchInfo[0]);
    }

    private static void copy(String value, byte[] target) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, target, 0, Math.min(bytes.length, target.length));
    }
}
