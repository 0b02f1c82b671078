/*
 * Callback that receives saved media as a byte array.
 */
package ru.quadaren.android.camera2;

public interface CameraListener {

    void onMediaSave(byte[] bytes);

}
