/*
 * Stand-in for the TUTK IOTC camera SDK (a device SDK that no registry serves): only the members
 * this app calls. The LAN search answers with the cameras listed in the system property
 * "tutk.lan.cameras" as UID@ip:port entries separated by commas.
 */
package com.tutk.IOTC;

/** The SDK's global calls. */
public class IOTCAPIs {

    private static boolean initialized;

    /** Starts the SDK; 0 on success. */
    public static int IOTC_Initialize2(int udpPort) {
        initialized = true;
        return 0;
    }

    static boolean isInitialized() {
        return initialized;
    }
}
