/*
 * Contract to start and stop a camera, run its action, and report whether it is open.
 */
package ru.quadaren.android.camera2;

public interface Camera2Service {

    void start();

    void stop();

    void action();

    boolean isOpen();

    void setCameraListener(CameraListener cameraListener);

}
