/*
 * Runs a single photo step through four screen states: a hint, a live preview with spoken
 * commands, a confirm view of the taken shot, and the saved photo. Buttons switch states through
 * togglePreview; shooting asks the camera service for a picture, onMediaSave shows it and closes
 * the camera, and done saves the shown bitmap off the UI thread before marking the step confirmed
 * in preferences and telling the dispatcher. Cancel clears the step's files, reopens the camera
 * and asks the dispatcher to update. The file path set in onCreateView is shared by the camera
 * service and the save task.
 */
package ru.quadaren.client.view.ti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;

import ru.quadaren.android.camera2.Camera2Service;
import ru.quadaren.android.camera2.impl.Camera2BasicService;
import ru.quadaren.android.camera2.view.AutoFitTextureView;
import ru.quadaren.client.GlobalApplication;
import ru.quadaren.client.utils.MediaUtils;
import ru.quadaren.client.utils.PhotoUtils;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.utils.ViewUtils;
import ru.lornelix.client.R;

public class PhotoPageFragment extends PageFragment {
    private static final String TAG = "TI24_PAGE_PHOTO_FRAG";
    private File file;
    private boolean cameraAction = false;
    private ImageButton shootIb;
    private ImageButton doneIb;
    private ImageButton cancelIb;
    private ImageView photoIv;
    private ConstraintLayout ttsCl;
    private ConstraintLayout hintCl;
    /**
     * Index of the next command to speak; wraps to 0 after the last.
     */
    private int currentCommand;
    private TextView ttsTv;
    private AutoFitTextureView mTextureView;
    private AudioManager audioManager;
    private Camera2Service camera2PhotoService;

    /**
     * order is stored as a boxed Integer, which PageFragment.onCreate reads back with getInt and
     * uses as an index into the stored steps.
     */
    static PageFragment newInstance(int order) {
        Log.d(TAG, "newInstance " + order);
        PageFragment pageFragment = new PhotoPageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARGUMENT_STEP, order);
        pageFragment.setArguments(bundle);
        return pageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_page_photo, null);
        mTextureView = view.findViewById(R.id.texture);

        audioManager =(AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);

        File filedir = requireActivity().getExternalFilesDir(MediaUtils.DIRECTORY_STEP);
        // The same path is handed to the camera service and later to the save task.
        file = new File(filedir, getStep().getFileName());
        camera2PhotoService = new Camera2BasicService(getActivity(), mTextureView, file);
        camera2PhotoService.setCameraListener(this);

        shootIb = view.findViewById(R.id.shootIb);
        shootIb.setOnClickListener(v -> shootAction());

        photoIv = view.findViewById(R.id.photoIv);

        cancelIb = view.findViewById(R.id.cancelIb);
        cancelIb.setOnClickListener(v -> cancelAction());

        Button takeVideoBtn = view.findViewById(R.id.takeVidBtn);
        takeVideoBtn.setOnClickListener(v -> togglePreview(StepState.PREVIEW));

        TextView hintTv = view.findViewById(R.id.hintTv);
        String hint = getStep().getHint();
        // Removes every brace as a regex match, so "Keep {arm} still" becomes "Keep arm still".
        hint = hint.replaceAll("\\{", "").replaceAll("\\}", "");

        hintTv.setText(hint);
        // HintCl
        hintCl = view.findViewById(R.id.hintCl);

        // Done
        doneIb = view.findViewById(R.id.doneIb);
        doneIb.setOnClickListener(v -> doneAction());

        // TtsTextView
        ttsTv = view.findViewById(R.id.ttsTv);
        // Shows 1 of N before anything is spoken; with no commands this reads 1/0.
        ttsTv.setText(String.format(GlobalApplication.getLocale(), "1/%d", getStep().getCommands().size()));

        // TtsCl
        ttsCl = view.findViewById(R.id.ttsCl);
        ttsCl.setOnClickListener(v -> ttsAction());
        ViewUtils.applyTopInsetAsMargin(ttsCl);

        // Restores the flag written in onSaveInstanceState.
        if (savedInstanceState != null) {
            cameraAction = savedInstanceState.getBoolean("cameraAction");
        }

        boolean record = PrefsUtils.getConfirmRecord(getStep().getOrder());

        // The saved photo is shown only if its file exists and the step was confirmed; otherwise
        // any leftover files are removed and the hint is shown.
        if (MediaUtils.stepExists(requireActivity(), getStep().getFileName()) && record) {
            Bitmap bitmap = BitmapFactory.decodeFile(MediaUtils.getFullPathStepMedia(getStep().getSmallFileName()));
            photoIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photoIv.setImageBitmap(bitmap);

            togglePreview(StepState.PHOTO);
        } else {
            clearFiles();
            togglePreview(StepState.HINT);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("cameraAction", cameraAction);
        super.onSaveInstanceState(outState);
    }

    private void shootAction() {
        cameraAction = true;
        // The picture arrives later through onMediaSave.
        camera2PhotoService.action();
    }

    /**
     * Reopens the camera and returns to the hint; files are deleted and the dispatcher notified
     * only when the step has a file name, and getDispatcher() must then be non-null.
     */
    private void cancelAction() {
        openCamera();
        togglePreview(StepState.HINT);
        if (!TextUtils.isEmpty(getStep().getFileName())) {
            clearFiles();
            getDispatcher().update();
        }
    }

    private void doneAction() {
        cameraAction = false;
        // Hidden at once so the button cannot start a second save while this one runs.
        doneIb.setVisibility(View.GONE);
        
        new SavePhotoAsyncTask(this).execute(file.getAbsolutePath());
    }
    
    /**
     * Holds the page weakly so a running save does not keep a closed page alive; both callbacks
     * stop when it is gone.
     */
    private static class SavePhotoAsyncTask extends AsyncTask<String, Void, Void> {
        private final WeakReference<PhotoPageFragment> ref;

        SavePhotoAsyncTask(PhotoPageFragment pageFragment) {
            this.ref = new WeakReference<>(pageFragment);
        }

        @Override
        protected Void doInBackground(final String... filepath) {
            // Saves the bitmap shown in the confirm view. The small path replaces every ".jpg", so
            // a.jpg becomes asmall.jpg. A screen that is already gone has nothing to save.
            if (ref.get() == null) return null;
            Bitmap bitmap = ((BitmapDrawable) ref.get().photoIv.getDrawable()).getBitmap();
            MediaUtils.bitmapToFile(bitmap, filepath[0]);
            MediaUtils.bitmapToSmallFile(bitmap, filepath[0].replace(".jpg", "small.jpg"));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the save, so the state switch and the confirm flag
            // follow the files being written.
            if (ref.get() == null) return;
            ref.get().togglePreview(StepState.PHOTO);
            PrefsUtils.saveConfirmRecord(ref.get().getStep().getOrder(), true);
            if (ref.get().getDispatcher() != null) {
                ref.get().getDispatcher().done(ref.get());
            }
        }
    }

    private void ttsAction() {
        if (getSpeech() != null && !getStep().getCommands().isEmpty()) {
            // With music volume at zero the user is warned and the index does not advance.
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                toast("Звук выключен!");
                return;
            }
            // With three commands, successive calls speak indexes 0, 1, 2 and show 1/3, 2/3, 3/3;
            // the fourth call wraps and speaks index 0 again.
            if (currentCommand >= getStep().getCommands().size()) {
                currentCommand = 0;
            }
            String command = getStep().getCommands().get(currentCommand++);
            getSpeech().speak(command);
            ttsTv.setText(MessageFormat.format("{0}/{1}", currentCommand, getStep().getCommands().size()));
        }
    }

    private void togglePreview(StepState state) {
        // Hides all seven views first so each case lists only what it shows.
        photoIv.setVisibility(View.GONE);
        cancelIb.setVisibility(View.GONE);
        doneIb.setVisibility(View.GONE);
        shootIb.setVisibility(View.GONE);
        hintCl.setVisibility(View.GONE);
        ttsCl.setVisibility(View.GONE);
        mTextureView.setVisibility(View.GONE);

        switch (state) {
            case HINT:
                hintCl.setVisibility(View.VISIBLE);
                break;
            case PREVIEW:
                mTextureView.setVisibility(View.VISIBLE);
                shootIb.setVisibility(View.VISIBLE);
                ttsCl.setVisibility(View.VISIBLE);
                // Entering preview speaks the next command each time.
                ttsAction();
                break;
            case CONFIRM:
                photoIv.setVisibility(View.VISIBLE);
                cancelIb.setVisibility(View.VISIBLE);
                doneIb.setVisibility(View.VISIBLE);
                // Stops speech so a command does not keep playing over the confirm view.
                if (getSpeech() != null && getSpeech().isSpeaking()) {
                    getSpeech().stop();
                }
                break;
            case PHOTO:
                photoIv.setVisibility(View.VISIBLE);
                cancelIb.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onMediaSave(final byte[] byteImage) {
        // Views are touched here, so the work is posted to the UI thread.
        requireActivity().runOnUiThread(() -> {
            Log.d(TAG, "Run on UI thread");
            // The bitmap is sized to the preview's current width and height.
            PhotoUtils.byteArrayToBitmap(photoIv, mTextureView.getWidth(), mTextureView.getHeight(), byteImage);
            closeCamera();
            togglePreview(StepState.CONFIRM);
        });
    }

    @Override
    public void openCamera() {
        super.openCamera();
        camera2PhotoService.start();
        // Marks the step as current while the camera runs; closeCamera clears it.
        getStep().setCurrent(true);
    }

    @Override
    public boolean isCameraOpen() {
        return camera2PhotoService.isOpen();
    }

    @Override
    public void closeCamera() {
        camera2PhotoService.stop();
        getStep().setCurrent(false);
    }

    private enum StepState {
        HINT, PREVIEW, CONFIRM, PHOTO
    }
}
