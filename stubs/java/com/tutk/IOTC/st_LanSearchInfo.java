/*
 * Stand-in for the TUTK IOTC camera SDK (a device SDK that no registry serves): only the members
 * this app calls. The LAN search answers with the cameras listed in the system property
 * "tutk.lan.cameras" as UID@ip:port entries separated by commas.
 */
package com.tutk.IOTC;

/** One camera found on the LAN: UID and IP as zero-padded bytes, and the port. */
public class st_LanSearchInfo {

    public byte[] UID = new byte[21];
    public byte[] IP = new byte[16];
    public int port;
}
