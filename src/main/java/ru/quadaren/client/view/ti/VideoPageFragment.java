/*
 * Runs one video-recording step of a paged flow: it shows the step's hint, then a camera preview
 * with spoken commands, records a clip into the step's file with a countdown, plays it back for
 * confirmation, and either keeps it or deletes it and starts over. The visible stage is driven by
 * togglePreview, which every button handler and callback calls after changing the shared recording
 * flags. Recording is started and stopped through one camera service whose save callback moves the
 * page to confirmation. On confirmation, a background task writes a thumbnail beside the video,
 * marks the step confirmed in preferences and reports completion to the dispatcher.
 */
package ru.quadaren.client.view.ti;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Locale;

import ru.quadaren.android.camera2.VideoSettings;
import ru.quadaren.android.camera2.impl.Camera2VideoService;
import ru.quadaren.android.camera2.view.AutoFitTextureView;
import ru.quadaren.client.GlobalApplication;
import ru.quadaren.client.utils.MediaUtils;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.utils.ViewUtils;
import ru.lornelix.client.R;

public class VideoPageFragment extends PageFragment {

    private static final String TAG = "TI24_PAGE_VIDEO_FRAG";

    /**
     * Stages run HINT, then PREVIEW from the take button, RECORD from the shoot button, CONFIRM
     * from the save callback, then VIDEO once confirmed; cancel returns to HINT from either of the
     * last two.
     */
    private enum State {
        HINT,
        PREVIEW,
        RECORD,
        CONFIRM,
        VIDEO
    }

    private ImageButton shootIb;
    private TextView ttsTv;
    private ConstraintLayout ttsCl;
    private TextView timerTv;
    private ConstraintLayout hintCl;
    private ImageButton doneIb;
    private ImageButton cancelIb;
    private PlayerView playerView;
    private AutoFitTextureView mTextureView;
    private File file;
    /**
     * Tracks whether the next shoot press should stop rather than start, since the service exposes
     * a single toggle action.
     */
    private boolean rec = false;
    /**
     * Kept across recreation through onSaveInstanceState and restored in onCreateView.
     */
    private boolean cameraAction = false;
    private Camera2VideoService camera2VideoService;
    private AudioManager audioManager;
    /**
     * Index of the next command to speak; it is advanced after each spoken command, so it also
     * equals the 1-based number shown in the counter.
     */
    private int currentCommand;

    @SuppressLint("HandlerLeak")
    Handler timerHandler = new Handler();
    // Shows the remaining recording time until less than a second is left
    Runnable timerRunnable = new Runnable() {
        @SuppressLint("DefaultLocale")
        @Override
        public void run() {
            // currTime is the recording's end time, so diff is the time left; with a 30-second
            // step the first run sees about 30000 ms and shows "0:30".
            long diff = currTime - System.currentTimeMillis();
            if (diff <= 1000) {
                timerHandler.removeCallbacks(this);
                return;
            }

            int sec = (int) (diff / 1000);
            int minute = sec / 60;
            int second = sec % 60;
            timerTv.setText(String.format(Locale.getDefault(), "%d:%02d", minute, second));
            // Posting every 500 ms keeps the whole-second display from skipping a value between
            // ticks.
            timerHandler.postDelayed(this, 500);
        }
    };
    /**
     * Set when recording starts as the current time plus the step's seconds times 1000.
     */
    private long currTime;

    static PageFragment newInstance(int pageNum) {
        Log.d(TAG, "newInstance " + pageNum);
        PageFragment pageFragment = new VideoPageFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARGUMENT_STEP, pageNum);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_page_video, null);

        mTextureView = rootView.findViewById(R.id.texture);
        audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
        final File stepsDir = requireActivity().getExternalFilesDir(MediaUtils.DIRECTORY_STEP);

        file = new File(stepsDir, getStep().getFileName());

        // Each recording goes to the same step file, so a new take replaces the previous one at
        // that path.
        final VideoSettings videoSettings = new VideoSettings(20, 640, 480);
        videoSettings.setBitRate(1000000);

        camera2VideoService = new Camera2VideoService(getActivity(), mTextureView, file, videoSettings);
        camera2VideoService.setCameraListener(this);
        camera2VideoService.setMaxDuration(getStep().getTime());

        Button takeVidBtn = rootView.findViewById(R.id.takeVidBtn);
        takeVidBtn.setOnClickListener(v -> togglePreview(State.PREVIEW));

        TextView hintTv = rootView.findViewById(R.id.hintTv);

        // Turns literal backslash-n pairs into real line breaks and drops braces, so "Say
        // {hi}\nwave" becomes "Say hi" and "wave" on two lines.
        String hint = getStep().getHint()
                .trim()
                .replaceAll("\\\\n", "\n")
                .replaceAll("\\{", "")
                .replaceAll("\\}", "");

        hintTv.setText(hint);
        hintTv.setMovementMethod(new ScrollingMovementMethod());
        hintCl = rootView.findViewById(R.id.hintCl);
        shootIb = rootView.findViewById(R.id.shootIb);
        // The same service call starts or stops recording; rec decides which side of the toggle
        // this press is on.
        shootIb.setOnClickListener(v -> {
            cameraAction = true;
            if (rec) {
                camera2VideoService.action();
                rec = false;
                timerHandler.removeCallbacks(timerRunnable);
            } else {
                camera2VideoService.action();
                rec = true;

                // The countdown uses the same step time that limits the recording length, so both
                // end together.
                currTime = System.currentTimeMillis() + getStep().getTime() * 1000L;
                timerHandler.postDelayed(timerRunnable, 0);
                togglePreview(State.RECORD);
            }
        });

        playerView = rootView.findViewById(R.id.videoView);
        timerTv = rootView.findViewById(R.id.timerTv);

        cancelIb = rootView.findViewById(R.id.cancelIb);
        // Reopens the camera, removes the video and its thumbnail, lets the dispatcher refresh,
        // and shows the hint again for a new take.
        cancelIb.setOnClickListener(v -> {
            openCamera();
            deleteFile(getStep().getFileName());
            deleteFile(getStep().getSmallFileName());
            getDispatcher().update();
            togglePreview(State.HINT);
        });


        doneIb = rootView.findViewById(R.id.doneIb);
        doneIb.setOnClickListener(v -> {
            cameraAction = false;
            new SavePhotoAsyncTask(this).execute(file.getAbsolutePath());
        });

        ttsTv = rootView.findViewById(R.id.ttsTv);
        // Starts the counter at 1 because entering PREVIEW speaks the first command straight away.
        ttsTv.setText(String.format(GlobalApplication.getLocale(), "1/%d", getStep().getCommands().size()));

        ttsCl = rootView.findViewById(R.id.ttsCl);
        ttsCl.setOnClickListener(v -> ttsAction());
        ViewUtils.applyTopInsetAsMargin(ttsCl);
        ViewUtils.applyTopInsetAsMargin(timerTv);

        if (savedInstanceState != null) {
            cameraAction = savedInstanceState.getBoolean("cameraAction");
        }
        boolean confirmRecord = PrefsUtils.getConfirmRecord(getStep().getOrder());
        // A recording is shown again only if the file exists and was confirmed earlier; otherwise
        // the step restarts from the hint.
        if (MediaUtils.stepExists(requireActivity(), getStep().getFileName()) && confirmRecord) {
            togglePreview(State.VIDEO);
        } else {
            clearFiles();
            togglePreview(State.HINT);
        }

        return rootView;
    }

    private void ttsAction() {
        // Does nothing without a speech engine or commands; a muted music stream shows a toast and
        // leaves the index unchanged.
        if (getSpeech() != null && !getStep().getCommands().isEmpty()) {
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (currentVolume == 0) {
                toast("Звук выключен!");
                return;
            }

            // Wraps around: with 3 commands and index 3, the index resets to 0, command 0 is
            // spoken and the counter shows "1/3".
            if (currentCommand >= getStep().getCommands().size()) {
                currentCommand = 0;
            }

            String command = getStep().getCommands().get(currentCommand++);
            getSpeech().speak(command);
            ttsTv.setText(MessageFormat.format("{0}/{1}", currentCommand, getStep().getCommands().size()));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean("cameraAction", cameraAction);
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("NonConstantResourceId")
    private void togglePreview(State state) {
        // Everything is hidden first, so each stage shows only the views its case turns on.
        mTextureView.setVisibility(View.GONE);
        playerView.setVisibility(View.GONE);
        shootIb.setVisibility(View.GONE);
        timerTv.setVisibility(View.GONE);
        doneIb.setVisibility(View.GONE);
        cancelIb.setVisibility(View.GONE);
        ttsCl.setVisibility(View.GONE);
        hintCl.setVisibility(View.GONE);

        switch (state) {
            case HINT:
                hintCl.setVisibility(View.VISIBLE);
                break;
            case PREVIEW:
                mTextureView.setVisibility(View.VISIBLE);
                shootIb.setVisibility(View.VISIBLE);
                ttsCl.setVisibility(View.VISIBLE);
                shootIb.setImageResource(R.drawable.icl_record_grey_24dp);
                // Speaks the first command as soon as the preview opens.
                ttsAction();
                break;
            case RECORD:
                mTextureView.setVisibility(View.VISIBLE);
                shootIb.setVisibility(View.VISIBLE);
                // The stop button stays disabled for 3 seconds after recording starts, which
                // prevents an immediate stop.
                shootIb.setEnabled(false);
                ttsCl.setVisibility(View.VISIBLE);
                shootIb.setImageResource(R.drawable.ic_stop_red_24dp);
                timerTv.setVisibility(View.VISIBLE);
                new Handler().postDelayed(() -> shootIb.setEnabled(true), 3000);
                break;
            case CONFIRM:
                doneIb.setVisibility(View.VISIBLE);
                cancelIb.setVisibility(View.VISIBLE);
                playerView.setVisibility(View.VISIBLE);
                // Stops any command still being spoken once the recording is under review.
                if (getSpeech() != null && getSpeech().isSpeaking()) {
                    getSpeech().stop();
                }
                break;
            case VIDEO:
                playerView.setVisibility(View.VISIBLE);
                cancelIb.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onMediaSave(byte[] bytes) {
        // The work moves to the UI thread because it changes views and the player.
        requireActivity().runOnUiThread(() -> {
            Log.d(TAG, "Run on UI thread");
            // The recording may have ended by itself at the step's time, so the stop press's
            // state is reset here too.
            rec = false;
            timerHandler.removeCallbacks(timerRunnable);
            // The camera is closed before the player is built on the new file and the confirmation
            // stage shows it.
            closeCamera();
            initializePlayer();
            togglePreview(State.CONFIRM);

        });
    }

    @Override
    public void openCamera() {
        Log.d(TAG, ">> openCamera ");
        super.openCamera();

        // The step is flagged current while the camera runs and unflagged in closeCamera.
        getStep().setCurrent(true);
        camera2VideoService.start();
        Log.d(TAG, "<< openCamera ");
    }

    @Override
    public boolean isCameraOpen() {
        return camera2VideoService.isOpen();
    }

    @Override
    public void closeCamera() {
        Log.d(TAG, ">> closeCamera ");
        getStep().setCurrent(false);
        camera2VideoService.stop();
        Log.d(TAG, "<< closeCamera ");
    }

    @Override
    public void onStart() {
        super.onStart();
        // initializePlayer reuses an existing player, so calling it from both onStart and onResume
        // builds at most one player while still preparing the file source again.
        initializePlayer();
        if (playerView != null) {
            playerView.onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initializePlayer();
        if (playerView != null) {
            playerView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (playerView != null) {
            playerView.onPause();
        }
        // The player is dropped on pause and stop and rebuilt by onStart or onResume.
        releasePlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playerView != null) {
            playerView.onPause();
        }
        releasePlayer();
    }

    private ExoPlayer player;

    /**
     * Builds the player only when none exists, but always prepares a new progressive source from
     * the step file, so playback reflects the latest recording.
     */
    private void initializePlayer() {
        if (player == null) {
            player = new ExoPlayer.Builder(requireContext()).build();
            playerView.setPlayer(player);
        }
        DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(requireContext(),
                        Util.getUserAgent(requireContext(), "Ti24"));
        MediaSource videoSource =
                new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(MediaUtils.getUri(this, file)));
        player.prepare(videoSource);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * A weak reference keeps the task from holding the fragment alive while the thumbnail is
     * written.
     */
    private static class SavePhotoAsyncTask extends AsyncTask<String, Void, Void> {
        private final WeakReference<VideoPageFragment> ref;

        SavePhotoAsyncTask(VideoPageFragment context) {
            ref = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(String... strings) {
            final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(strings[0], MediaStore.Video.Thumbnails.MINI_KIND);
            // The thumbnail path comes from the video path with ".mp4" replaced, so "step1.mp4"
            // gives "step1small.jpg".
            MediaUtils.bitmapToFile(bitmap, strings[0].replace(".mp4", "small.jpg"));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // If the fragment is gone, the stage change, preference and completion report are all
            // skipped.
            if (ref.get() == null) return;
            ref.get().togglePreview(State.VIDEO);
            // Saving the confirmation lets the next onCreateView open straight into VIDEO for this
            // step.
            PrefsUtils.saveConfirmRecord(ref.get().getStep().getOrder(), true);

            if (ref.get().getDispatcher() != null)
                ref.get().getDispatcher().done(ref.get());
        }
    }
}
