/*
 * Records H.264 video in an MPEG-4 container into the file. action() toggles between
 * startRecording() and stopRecording(), using the recording flag. startRecording() configures and
 * starts a new MediaRecorder, then switches the repeating request to the record template aimed at
 * the recorder's surface. stopRecording() stops and resets the recorder and notifies the listener.
 * release() also reads the flag, so it can stop a running recording when the camera closes.
 */
package ru.quadaren.android.camera2.impl;

import android.app.Activity;
import android.hardware.camera2.CameraDevice;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import ru.quadaren.android.camera2.VideoSettings;
import ru.quadaren.android.camera2.view.AutoFitTextureView;

/**
 * Records video: the first action() starts recording to the file at the video settings, the
 * second stops it and calls the listener; recording also stops by itself at the max duration.
 */
public class Camera2VideoService extends Camera2BaseService {

    private static final String TAG = "TI24_CAMERA2_VIDEO";

    private final VideoSettings videoSettings;
    private MediaRecorder mediaRecorder;
    /**
     * True from a successful recorder start() until stopRecording() or release().
     */
    private boolean recording;
    /**
     * Limit in seconds; 0 or less sets none.
     */
    private int maxDuration;

    public Camera2VideoService(Activity activity, AutoFitTextureView textureView, File file, VideoSettings videoSettings) {
        super(activity, textureView, file, videoSettings.getWidth(), videoSettings.getHeight());
        this.videoSettings = videoSettings;
    }

    /** The longest recording, in seconds; 0 means no limit. */
    public void setMaxDuration(int seconds) {
        maxDuration = seconds;
    }

    @Override
    protected List<Surface> outputs() {
        // No extra outputs, so the session is built from the preview surface alone.
        return Collections.emptyList();
    }

    @Override
    protected void release() {
        if (mediaRecorder != null) {
            // stop() is only valid on a started recorder, so it is called only while recording.
            // Its failure is logged, so the recorder is still released.
            if (recording) {
                try {
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    Log.w(TAG, "stop while closing", e);
                }
                recording = false;
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    @Override
    public void action() {
        if (recording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    private void startRecording() {
        if (cameraDevice == null) return;
        try {
            // Calls follow MediaRecorder's required order: source, output format, file and encoder
            // settings, then prepare() and start().
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.setVideoEncodingBitRate(videoSettings.getBitRate());
            mediaRecorder.setVideoFrameRate(videoSettings.getFrameRate());
            mediaRecorder.setVideoSize(videoSettings.getWidth(), videoSettings.getHeight());
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setOrientationHint(90);
            // Seconds become milliseconds, so 30 gives 30000.
            if (maxDuration > 0) mediaRecorder.setMaxDuration(maxDuration * 1000);
            mediaRecorder.setOnInfoListener((mr, what, extra) -> {
                // On reaching the limit the recorder ends the file itself; stopRecording() then
                // clears the flag and notifies the listener as a manual stop would.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stopRecording();
            });
            mediaRecorder.prepare();
            mediaRecorder.start();
            // Set only after start() succeeded, so stop() is only ever called on a started
            // recorder.
            recording = true;
            Surface recorderSurface = mediaRecorder.getSurface();
            // Without a session, the repeating request stays as the plain preview.
            if (recorderSurface != null && session != null) {
                repeat(CameraDevice.TEMPLATE_RECORD, Collections.singletonList(recorderSurface));
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "can't start recording", e);
            // The flag may already be true if the failure came after start(), so release() stops
            // the recorder before freeing it.
            release();
        }
    }

    private void stopRecording() {
        if (!recording) return;
        // The flag is cleared first, so a second call, such as the info listener after a manual
        // stop, returns early.
        recording = false;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "stop failed", e);
        }
        // reset() runs whether or not stop() succeeded, returning the recorder to its idle state.
        mediaRecorder.reset();
        // An empty array is passed; the video itself is only in the file.
        if (cameraListener != null) cameraListener.onMediaSave(new byte[0]);
    }
}
