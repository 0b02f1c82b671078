/*
 * Base screen for one capture step: it resolves its StepScheme from the index in its arguments,
 * forwards resume events to an optional PageDispatcher, and gives subclasses helpers to delete the
 * step's files and show toasts. Subclasses supply camera control. The dispatcher and speech helper
 * come in through setters and stay null until set, so code using them checks first or relies on
 * the caller.
 */
package ru.quadaren.client.view.ti;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;

import ru.quadaren.android.camera2.CameraListener;
import ru.quadaren.client.GlobalApplication;
import ru.quadaren.client.storage.StepScheme;
import ru.quadaren.client.storage.TiStorage;
import ru.quadaren.client.utils.MediaUtils;
import ru.quadaren.client.utils.PermissionUtils;
import ru.quadaren.client.utils.SpeechHelper;

abstract public class PageFragment extends Fragment implements CameraListener {
    public static final String FILE_PREFIX = "step_";
    /*package*/ static final String ARGUMENT_STEP = "arg_page_step";
    private static final String TAG = "TI24_PAGE_FRAGMENT";
    private StepScheme step;
    private PageDispatcher dispatcher;
    private SpeechHelper speech;

    public PageDispatcher getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(final PageDispatcher dispatcher) {
        Log.d(TAG, " >>> setDispatcher dispatcher: " + dispatcher);
        this.dispatcher = dispatcher;
    }

    public void setSpeech(SpeechHelper speech) {
        this.speech = speech;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before onCreate, or getArguments() returns null and this throws;
        // the int is an index into TiStorage.getSteps() and must be in range.
        int stepIndex = getArguments().getInt(ARGUMENT_STEP);
        this.step = TiStorage.getSteps().get(stepIndex);
    }

    public SpeechHelper getSpeech() {
        return speech;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // The helper returns true when it handled the result; only otherwise does the default
        // handling run.
        if (!PermissionUtils.onRequestCameraPermissionsResult(requestCode, permissions, grantResults, getActivity())) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public StepScheme getStep() {
        return step;
    }

    public void setStep(final StepScheme step) {
        this.step = step;
    }

    protected void deleteFile(String filename) {
        Log.d(TAG, ">> deleteFile filename: " + filename);
        // isEmpty covers both null and an empty name, so either skips deletion.
        if (!TextUtils.isEmpty(filename)) {
            File dir = GlobalApplication.getAppContext().getExternalFilesDir(MediaUtils.DIRECTORY_STEP);
            MediaUtils.deleteFiles(dir, filename);
        }
    }

    /**
     * Removes both the full-size and the small file of the step, so getStep() must be non-null.
     */
    protected void clearFiles() {
        File filedir = GlobalApplication.getAppContext().getExternalFilesDir(MediaUtils.DIRECTORY_STEP);
        MediaUtils.deleteFiles(filedir, getStep().getFileName());
        MediaUtils.deleteFiles(filedir, getStep().getSmallFileName());
    }

    /**
     * No-op by default so subclasses can call super before starting their own camera.
     */
    public void openCamera() {}
    public abstract void closeCamera();
    public abstract boolean isCameraOpen();

    @Override
    public String toString() {
        return "PageFragment{" +
                "step=" + getStep() +
                '}';
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume " + getStep());
        // The dispatcher is optional; without it, resuming only logs.
        if (getDispatcher() != null) {
            getDispatcher().onResume(this);
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause " + getStep());
        super.onPause();
    }

    protected void toast(String text) {
        // Posted to the UI thread so background work can call it; requireActivity throws if the
        // page is detached.
        requireActivity().runOnUiThread(() -> Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show());
    }
}
