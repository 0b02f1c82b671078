/*
 * Adds JPEG still capture to the base preview. outputs() creates an ImageReader whose surface
 * joins the session, and action() sends a single still-capture request to that surface. The
 * reader's listener copies the JPEG bytes and passes them to save(), which writes the file and
 * then notifies the listener. Reader callbacks run on the base class's background handler, and
 * release() closes the reader when the camera stops.
 */
package ru.quadaren.android.camera2.impl;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import ru.quadaren.android.camera2.view.AutoFitTextureView;

/**
 * Takes JPEG stills: action() captures one, writes it to the file and hands the bytes to the
 * listener.
 */
public class Camera2BasicService extends Camera2BaseService {

    private static final String TAG = "TI24_CAMERA2_PHOTO";

    private ImageReader imageReader;

    public Camera2BasicService(Activity activity, AutoFitTextureView textureView, File file) {
        // Fixed 1280x960 for both the preview buffer and the JPEGs.
        super(activity, textureView, file, 1280, 960);
    }

    @Override
    protected List<Surface> outputs() {
        // A new reader is built each time a session is; it holds at most 2 images at once.
        imageReader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 2);
        imageReader.setOnImageAvailableListener(reader -> {
            // JPEG data arrives in one plane; try-with-resources closes the image so the reader
            // can hand out the next one.
            try (Image image = reader.acquireNextImage()) {
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                save(bytes);
            }
        }, backgroundHandler);
        return Collections.singletonList(imageReader.getSurface());
    }

    @Override
    protected void release() {
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    @Override
    public void action() {
        // No capture before the session is configured or after release() dropped the reader.
        if (session == null || imageReader == null) return;
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            // Writes a rotation of 90 degrees into the JPEG.
            builder.set(CaptureRequest.JPEG_ORIENTATION, 90);
            session.capture(builder.build(), null, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "can't capture", e);
        }
    }

    private void save(byte[] bytes) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            Log.e(TAG, "can't write " + file, e);
            return;
        }
        // The listener is told only after a successful write, and receives the same bytes.
        if (cameraListener != null) cameraListener.onMediaSave(bytes);
    }
}
