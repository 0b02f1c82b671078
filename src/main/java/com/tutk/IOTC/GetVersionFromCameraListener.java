/*
 * Callback that receives a version string through its one method.
 */
package com.tutk.IOTC;

public interface GetVersionFromCameraListener {
    void getVersion(String version);
}
