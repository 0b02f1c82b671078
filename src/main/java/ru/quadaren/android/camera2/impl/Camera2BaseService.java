/*
 * Runs a camera preview on a background HandlerThread and lets subclasses add their own outputs to
 * the same capture session. start() creates the thread and handler, then opens the camera either
 * at once or when the texture view's surface arrives. The open callback stores the device and
 * calls startPreview(), which builds a session from the preview surface plus outputs(). Once the
 * session is configured, onSessionReady() sets a repeating request through repeat(). The device,
 * session and preview surface are shared fields that subclasses read to issue their own requests,
 * and stop() closes them in reverse order before quitting the thread.
 */
package ru.quadaren.android.camera2.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.quadaren.android.camera2.Camera2Service;
import ru.quadaren.android.camera2.CameraListener;
import ru.quadaren.android.camera2.view.AutoFitTextureView;

/**
 * Opens the back camera on a background thread and shows its preview on the texture view once
 * the view's surface is there. Subclasses add their own outputs to the session.
 */
abstract class Camera2BaseService implements Camera2Service {

    private static final String TAG = "TI24_CAMERA2";

    protected final Activity activity;
    protected final AutoFitTextureView textureView;
    protected final File file;
    /**
     * Preview buffer size; subclasses also size their outputs from it, and openCamera() gives it
     * to the view with the sides swapped.
     */
    protected final int width;
    protected final int height;
    protected CameraListener cameraListener;
    protected CameraDevice cameraDevice;
    protected CameraCaptureSession session;
    protected Surface previewSurface;
    /**
     * Handler on backgroundThread; every camera, session and reader callback is posted to it, so
     * it must exist before openCamera() runs.
     */
    protected Handler backgroundHandler;
    private HandlerThread backgroundThread;

    Camera2BaseService(Activity activity, AutoFitTextureView textureView, File file, int width, int height) {
        this.activity = activity;
        this.textureView = textureView;
        this.file = file;
        this.width = width;
        this.height = height;
    }

    @Override
    public void setCameraListener(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    @Override
    public void start() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        // If the surface already exists, the listener would never fire its available callback, so
        // the camera is opened directly.
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
                    openCamera();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning true lets the view release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }
    }

    @Override
    public void stop() {
        // The session is closed before the device that owns it. release() runs after both, so
        // subclass outputs are no longer fed by the camera. quitSafely() comes last, so callbacks
        // already posted by the closes still run.
        if (session != null) {
            session.close();
            session = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        release();
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            backgroundThread = null;
        }
    }

    @Override
    public boolean isOpen() {
        // Becomes true in onOpened and false again after stop(), a disconnect or an error.
        return cameraDevice != null;
    }

    /** The surfaces the subclass writes to, beside the preview. */
    protected abstract List<Surface> outputs();

    /** Frees what the subclass holds when the camera closes. */
    protected abstract void release();

    private void openCamera() {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = null;
            // The first id is taken, then any later back-facing id overrides it. The result is the
            // last back camera, or the first camera if none faces back.
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (cameraId == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) {
                    cameraId = id;
                }
            }
            if (cameraId == null) {
                Log.w(TAG, "no camera");
                return;
            }
            // Height goes first, so a 1280x960 size gives the view a ratio of 960:1280, taller
            // than wide.
            textureView.setAspectRatio(height, width);
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // The device is only closed and dropped, which turns isOpen() false; nothing
                    // reopens it.
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.w(TAG, "camera error " + error);
                    camera.close();
                    cameraDevice = null;
                }
            }, backgroundHandler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "can't open camera", e);
        }
    }

    /** A session with the preview and the subclass's outputs; the preview repeats. */
    protected void startPreview() {
        // The device may already be gone if it was closed or disconnected before this runs.
        if (cameraDevice == null) return;
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // Without this, the texture's default buffer size would not match width x height.
            if (texture != null) texture.setDefaultBufferSize(width, height);
            // With no texture, the session holds only the subclass outputs, and repeat() adds no
            // preview target.
            previewSurface = texture == null ? null : new Surface(texture);
            List<Surface> surfaces = new ArrayList<>();
            if (previewSurface != null) surfaces.add(previewSurface);
            surfaces.addAll(outputs());
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    // The session is published here; subclasses test it against null before
                    // sending requests.
                    session = captureSession;
                    onSessionReady();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                    // The session stays null, so neither the preview nor subclass requests run.
                    Log.w(TAG, "session configuration failed");
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "can't start preview", e);
        }
    }

    /** Called once the session is configured: the preview starts repeating. */
    protected void onSessionReady() {
        // An empty target list makes the request aim at the preview surface alone.
        repeat(CameraDevice.TEMPLATE_PREVIEW, new ArrayList<>());
    }

    /**
     * Replaces the session's repeating request with one built from the template, aimed at the
     * preview surface plus targets, in auto control mode. A null, closed or failing session or
     * device ends in the catch and is only logged.
     */
    protected void repeat(int template, List<Surface> targets) {
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(template);
            if (previewSurface != null) builder.addTarget(previewSurface);
            for (Surface target : targets) builder.addTarget(target);
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            session.setRepeatingRequest(builder.build(), null, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException | NullPointerException e) {
            Log.e(TAG, "can't repeat request", e);
        }
    }
}
