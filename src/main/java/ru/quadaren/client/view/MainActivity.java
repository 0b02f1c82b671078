/*
 * Drives the login screen. The user photographs a registration plate in
 * PhotoRegistrationPlateActivity, onActivityResult locates the saved photo, and ML Kit text
 * recognition reads it; formatNumber normalizes the first recognized line into the number field.
 * checkEnterState enables the login button only while the number and password are non-empty, the
 * photo file exists and the network receiver reports a connection, and StatictWatcher and
 * updateNetworkStatus re-run that check. Pressing the button converts the number with formatLogin
 * and runs PostAuthTask on a worker thread, which logs in, fetches the car profile and posts the
 * outcome to the main thread: it either opens ProfileActivity or re-enables the form with an
 * error. The photo file, recognized text, typed number and status message survive recreation
 * through the instance-state Bundle, and each onResume checks that the ML Kit text recognition
 * module is installed.
 */
package ru.quadaren.client.view;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.transition.TransitionManager;

import com.google.android.gms.common.moduleinstall.InstallStatusListener;
import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.quadaren.client.Car;
import ru.quadaren.client.GlobalApplication;
import ru.quadaren.client.auth.TokenManager;
import ru.quadaren.client.remote.NetworkChangeReceiver;
import ru.quadaren.client.remote.NetworkStatusListener;
import ru.quadaren.client.remote.OfflineException;
import ru.quadaren.client.remote.RemoteException;
import ru.quadaren.client.remote.java.JavaRemoteService;
import ru.quadaren.client.utils.Cleaner;
import ru.quadaren.client.utils.MediaUtils;
import ru.quadaren.client.utils.PermissionUtils;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.utils.UtilBase64Image;
import ru.quadaren.client.utils.ViewUtils;
import ru.quadaren.client.view.profile.ProfileActivity;
import ru.quadaren.client.view.profile.ProfileFragment;
import ru.lornelix.client.BuildConfig;
import ru.lornelix.client.R;

public class MainActivity extends AppCompatActivity implements NetworkStatusListener {

    private static final String TAG = "TI24_ACT_MAIN";
    /**
     * Bundle key for the status message text, written in onSaveInstanceState and put back into
     * messageTv in onCreate.
     */
    private static final String TEXT_VIEW_TEXT = "text_view_text";
    public static final String VIEW_NAME_IMAGE_LOGO = "image_logo";
    /**
     * Serves as the instance-state key for the typed number and also as the preferences key under
     * which the number is stored at login and on save.
     */
    public static final String KEY_FIXED_NUMBER = "fixed_number";
    /**
     * Instance-state key for the photo File. When it is present on restore, the recognized text
     * comes back with it and both input fields are shown.
     */
    public static final String REGISTRATION_PLATE = "registration_plate";
    public static final String KEY_PHOTO_URI = "photo_uri";
    /**
     * Cyrillic capital O, used in place of the digit zero while matching plate patterns, so that a
     * zero or an O can fill either a letter slot or a digit slot. restorePlateNumber turns it back
     * into '0' in digit slots.
     */
    private static final char CYRILLIC_O = 'О';
    /**
     * Passed to startActivityForResult in shootRegPlate and checked in onActivityResult, so only
     * the plate photo screen's result is handled.
     */
    private static final int PHOTO_INTENT_REQUEST_CODE = 9002;
    /**
     * Expected layout of BuildConfig.BUILD_DATE. formatBuildDate reparses it and shows it with
     * DISPLAY_DATE_PATTERN in Russian.
     */
    private static final String BUILD_DATE_PATTERN = "yyyy-MM-dd";
    private static final String DISPLAY_DATE_PATTERN = "dd MMM yyyy";

    /**
     * Each constant compiles its mask into an anchored regex with one capture group per token: 'l'
     * means plate letters, 'd' means digits, the number is the exact count, and '23' means two or
     * three. CAR, for example, becomes ^(letter{1})(digit{3})(letter{2})(digit{2,3})$.
     * formatNumber tries the constants in declaration order, and the first full match wins.
     */
    private enum PlateFormat {
        CAR("l1 d3 l2 d23"),
        TAXI("l2 d3 d2"),
        TRAILER("l2 d4 d2"),
        MOTO("d4 l2 d2"),
        TRANSIT("l2 d3 l1 d2"),
        POLICE("l1 d4 d2");

        private final Pattern pattern;
        /**
         * Indexed by capture-group number, so slot 0 is never set. True marks a group that holds
         * digits, whose Cyrillic О must become '0' again.
         */
        private final boolean[] digitGroups;

        PlateFormat(String mask) {
            String[] tokens = mask.split(" ");
            // One extra slot because regex groups are numbered from 1.
            digitGroups = new boolean[tokens.length + 1];
            StringBuilder builder = new StringBuilder("^");
            for (int index = 0; index < tokens.length; index++) {
                String token = tokens[index];
                boolean digits = token.charAt(0) == 'd';
                String size = token.substring(1);
                // '23' is the only ranged size the masks use. Any other suffix is taken as an
                // exact count, so 'd4' becomes {4}.
                if ("23".equals(size)) {
                    size = "{2,3}";
                } else {
                    size = "{" + size + "}";
                }
                digitGroups[index + 1] = digits;
                builder.append('(')
                        .append(digits ? PLATE_DIGIT : PLATE_LETTER)
                        .append(size)
                        .append(')');
            }
            pattern = Pattern.compile(builder.append('$').toString());
        }
    }

    /**
     * Both are compile-time constants, so the enum constructor above can use them even though they
     * are declared later. The digit class includes Cyrillic О because normalizePlateCharacters may
     * already have turned zeros into it.
     */
    private static final String PLATE_LETTER = "[АВЕКМНОРСТУХ]";
    private static final String PLATE_DIGIT = "[0-9О]";

    /**
     * The two strings line up position by position: the Latin letter at each index looks like the
     * Cyrillic letter at the same index. This is how normalizePlateCharacters maps Latin to
     * Cyrillic and formatLogin maps back.
     */
    private static final String PLATE_LATIN = "ABEKMHOPCTYX";
    private static final String PLATE_CYRILLIC = "АВЕКМНОРСТУХ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewUtils.applySystemBarsInsets(this);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        Cleaner.clearAll();

        TextView tvVer = findViewById(R.id.verTv);
        // Shows the version name together with the build date as reformatted by formatBuildDate.
        tvVer.setText(String.format("Версия %s от %s", BuildConfig.VERSION_NAME, formatBuildDate()));
        TextView tvPhone = findViewById(R.id.phoneTv);
        // Tapping the phone label opens the dialer with the label text as the number. ACTION_DIAL
        // only fills in the number; the user still places the call.
        tvPhone.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + tvPhone.getText().toString()));
            startActivity(intent);
        });
        messageTv = findViewById(R.id.messageTv);
        numberTil = findViewById(R.id.numberTil);
        // The number and second input stay hidden until showAuthFields runs after recognition, or
        // until the restore below finds a saved photo or number.
        numberTil.setVisibility(View.GONE);

        vinTil = findViewById(R.id.vinTil);
        vinTil.setVisibility(View.GONE);
        // A single watcher is shared by the password and number fields, so every edit in either
        // one re-evaluates whether login is allowed.
        StatictWatcher watcher = new StatictWatcher();

        // Passes this activity as the NetworkStatusListener. The receiver is registered only
        // between onResume and onPause.
        networkChangeReceiver = new NetworkChangeReceiver(this);

        passwordEt = findViewById(R.id.passwordEt);
        passwordEt.addTextChangedListener(watcher);

        photoBtn = findViewById(R.id.photoBtn);
        photoBtn.setOnClickListener(view -> shootRegPlate());

        loginBtn = findViewById(R.id.loginBtn);
        // Starts disabled; checkEnterState decides when it becomes usable.
        loginBtn.setEnabled(false);
        loginBtn.setOnClickListener(v -> {
            ViewUtils.hideKeyboard(MainActivity.this);
            // The typed number is converted by formatLogin to lower-case Latin before it is saved
            // to preferences and sent to the server.
            String number = formatLogin(numberEt.getText().toString());
            String password = passwordEt.getText().toString();
            PrefsUtils.save(KEY_FIXED_NUMBER, number);
            ViewUtils.setAnimText(messageTv, "Авторизация...", getResources().getColor(R.color.colorText));
            // Locks the inputs and the button so a second request can't start while one is
            // running. PostAuthTask.onCancel unlocks them on failure.
            setFormEnabled(false);
            // Each press gets a new single-thread executor. shutdown doesn't cancel the submitted
            // task: the task runs to completion and then the thread ends.
            ExecutorService service = Executors.newSingleThreadExecutor();
            service.execute(new PostAuthTask(this, number, password));
            service.shutdown();
        });
        rootLl = findViewById(R.id.rootLl);
        numberEt = findViewById(R.id.numberEt);
        numberEt.addTextChangedListener(watcher);

        findViewById(R.id.instructionBtn)
                .setOnClickListener(view -> ViewUtils.startScreen(MainActivity.this, InstructionActivity.class));

        Log.d(TAG, "onCreate savedInstanceState: " + savedInstanceState);
        // On recreation the photo URI, photo file, recognized text, typed number and status
        // message are read from the Bundle written in onSaveInstanceState. A saved file or number
        // means a photo was already taken, so both input fields are shown again.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_PHOTO_URI)) {
                photoURI = Uri.parse(savedInstanceState.getString(KEY_PHOTO_URI));
            }
            if (savedInstanceState.containsKey(REGISTRATION_PLATE)) {
                file = (File) savedInstanceState.getSerializable(REGISTRATION_PLATE);
                recognizedText = savedInstanceState.getString(PrefsUtils.KEY_RECOGNITION_NUMBER);
                numberTil.setVisibility(View.VISIBLE);
                vinTil.setVisibility(View.VISIBLE);
            }
            if (savedInstanceState.containsKey(KEY_FIXED_NUMBER)) {
                numberEt.setText(savedInstanceState.getString(KEY_FIXED_NUMBER));
                numberTil.setVisibility(View.VISIBLE);
                vinTil.setVisibility(View.VISIBLE);
            }
            messageTv.setText(savedInstanceState.getString(TEXT_VIEW_TEXT));
        } else {
            // First launch: prompt the user to photograph the plate.
            messageTv.setText(getResources().getText(R.string.shoot_reg_plate));
        }

        PermissionUtils.checkCameraPermission(MainActivity.this);
    }

    /**
     * Parses BuildConfig.BUILD_DATE as year-month-day and reformats it as day, abbreviated month
     * name and year in Russian. If parsing fails, the raw build string is shown unchanged.
     */
    private String formatBuildDate() {
        try {
            Date date = new SimpleDateFormat(BUILD_DATE_PATTERN, Locale.US)
                    .parse(BuildConfig.BUILD_DATE);
            return new SimpleDateFormat(DISPLAY_DATE_PATTERN, new Locale("ru")).format(date);
        } catch (ParseException e) {
            Log.w(TAG, "Can't parse build date: " + BuildConfig.BUILD_DATE, e);
            return BuildConfig.BUILD_DATE;
        }
    }

    /**
     * Runs on every onResume. It stores the ModuleInstallClient that loadMlkitLibs and
     * ModuleInstallProgressListener later use, so it must run before either of them. The
     * TextRecognizer serves only as the API handle for the availability query and is closed when
     * the query completes, whether it succeeded or failed.
     */
    private void checkMlKitLibs() {
        Log.d(TAG, ">> checkMlKitLibs");
        moduleInstallClient = ModuleInstall.getClient(this);
        TextRecognizer client = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        moduleInstallClient.areModulesAvailable(client)
                .addOnSuccessListener(response -> {
                    Log.d(TAG, ">> response status " + response.getAvailabilityStatus());
                    Log.d(TAG, ">> response areModulesAvailable " + response.areModulesAvailable());
                    if (!response.areModulesAvailable()) {
                        loadMlkitLibs();
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "error check MlKit libs");
                    Toast.makeText(MainActivity.this,
                            "Ошибка проверки библиотек Mlkit!", Toast.LENGTH_SHORT).show();
                })
                .addOnCompleteListener(task -> client.close());
    }

    /**
     * Requests a download of the text recognition module and reports progress to
     * ModuleInstallProgressListener. A success response saying the module was already installed
     * only produces a notice. Depends on moduleInstallClient having been set by checkMlKitLibs.
     */
    private void loadMlkitLibs() {
        Log.d(TAG, ">> loadMlkitLibs");
        Toast.makeText(MainActivity.this,
                "Загружаем библиотеки Mlkit...", Toast.LENGTH_SHORT).show();
        TextRecognizer client = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        ModuleInstallRequest request = ModuleInstallRequest
                .newBuilder()
                .addApi(client)
                .setListener(new ModuleInstallProgressListener())
                .build();
        moduleInstallClient.installModules(request)
                .addOnSuccessListener(response -> {
                    if (response.areModulesAlreadyInstalled()) {
                        Toast.makeText(MainActivity.this,
                                "Модули Mlkit уже установленны!", Toast.LENGTH_SHORT).show();
                        Log.w(TAG, "MlKit libs already install");
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "error load MlKit libs");
                    Toast.makeText(MainActivity.this,
                            "Ошибка загрузки библиотек Mlkit!", Toast.LENGTH_SHORT).show();
                })
                .addOnCompleteListener(task -> client.close());
    }

    // Logs module install progress and unregisters itself once the install has finished.
    final class ModuleInstallProgressListener implements InstallStatusListener {
        @Override
        public void onInstallStatusUpdated(ModuleInstallStatusUpdate update) {
            Log.d(TAG, ">> onInstallStatusUpdated " + update);
            ModuleInstallStatusUpdate.ProgressInfo progressInfo =
                    update.getProgressInfo();
            // Progress info is only set when modules are in the progress of downloading.
            if (progressInfo != null) {
                // Multiplying by 100L keeps the arithmetic in long, so large byte counts don't
                // overflow int. For example, 5,000,000 of 20,000,000 bytes gives 25.
                int progress =
                        (int) (progressInfo.getBytesDownloaded() * 100L / progressInfo.getTotalBytesToDownload());
                Log.d(TAG, "progress: " + progress);
            }

            // If the job has terminated, unregister the listener.
            if (isTerminateState(update.getInstallState())) {
                moduleInstallClient.unregisterListener(this);
            }
        }
        public boolean isTerminateState(@ModuleInstallStatusUpdate.InstallState int state) {
            // Job has terminated when it's in a canceled, successful, or failed state.
            return state == ModuleInstallStatusUpdate.InstallState.STATE_CANCELED
                    || state == ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED
                    || state == ModuleInstallStatusUpdate.InstallState.STATE_FAILED;
        }
    }

    @Override
    protected void onDestroy() {
        // tts is released only when it has been created; otherwise only the superclass teardown
        // runs.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Posts to the UI thread, so it can be called from a worker thread.
     */
    private void toast(String text) {
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, ">>> onSaveInstanceState  photoURI: " + photoURI);
        // Only non-null values are written, and the recognized text is stored alongside the file.
        // onCreate uses the same key tests to decide what to restore. A non-empty number is also
        // copied to preferences.
        if (photoURI != null) {
            outState.putString(KEY_PHOTO_URI, photoURI.toString());
        }
        if (file != null) {
            outState.putSerializable(REGISTRATION_PLATE, file);
            outState.putString(PrefsUtils.KEY_RECOGNITION_NUMBER, recognizedText);
        }
        if (!TextUtils.isEmpty(numberEt.getText())) {
            outState.putString(KEY_FIXED_NUMBER, numberEt.getText().toString());
            PrefsUtils.save(KEY_FIXED_NUMBER, numberEt.getText().toString());
        }
        outState.putString(TEXT_VIEW_TEXT, messageTv.getText().toString());
        Log.d(TAG, "<<<< onSaveInstanceState Bundle: " + outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, ">>> onActivityResult  data: " + data);
        // Only a successful return from the plate photo screen continues; any other result leaves
        // the screen unchanged.
        if (requestCode == PHOTO_INTENT_REQUEST_CODE && resultCode == RESULT_OK) {
            ViewUtils.setAnimText(messageTv, "Распознавание гос. номера...");
            // Rebuilds the File from PhotoRegistrationPlateActivity's file name in the pictures
            // directory and wraps it in a FileProvider URI for ML Kit. checkEnterState later
            // requires this file to exist.
            file = MediaUtils.createMediaFile(this, PhotoRegistrationPlateActivity.FILE_NAME, Environment.DIRECTORY_PICTURES);
            photoURI = FileProvider.getUriForFile(this,
                    MediaUtils.FILE_PROVIDER_AUTHORITY,
                    file);
            detectText(photoURI);
        }
    }

    private Button photoBtn;

    private void shootRegPlate() {
        Intent intent = new Intent(this, PhotoRegistrationPlateActivity.class);
        // The result arrives in onActivityResult under PHOTO_INTENT_REQUEST_CODE.
        startActivityForResult(intent, PHOTO_INTENT_REQUEST_CODE);
    }

    /**
     * Runs ML Kit Latin text recognition on the photo. If the image can't be loaded or recognition
     * fails, the user is asked to type the number and the fields are shown. On success only the
     * first recognized line is used: it is reformatted, put into the number field and stored in
     * preferences. The recognizer is closed on every path.
     */
    private void detectText(Uri uri) {

        TextRecognizer detector = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

        InputImage image = null;
        try {
            image = InputImage.fromFilePath(this, uri);
        } catch (IOException e) {
            e.printStackTrace();
            detector.close();
            ViewUtils.setAnimText(messageTv, "Не удалось распознать номер. Введите его в поле ниже.");
            showAuthFields();
            return;
        }
        detector.process(image)
                        .addOnSuccessListener(text -> {
                            List<String> texts = processTextBlock(text);
                            if (texts.size() > 0) {
                                recognizedText = texts.get(0);
                                recognizedText = formatNumber(recognizedText);
                                // formatNumber has already turned Latin look-alikes into Cyrillic,
                                // so any remaining Latin letters, punctuation or other symbols are
                                // dropped here.
                                recognizedText = recognizedText.replaceAll("[^0-9АаВвЕеКкМмНнОоРрСсТтУуХх]", "");
                                numberEt.setText(recognizedText);
                                PrefsUtils.saveRecognitionNumber(recognizedText);
                            }
                            ViewUtils.setAnimText(messageTv, getResources().getText(R.string.fix_reg_plate));
                            // The field was filled programmatically, so the login button state is
                            // recomputed explicitly.
                            checkEnterState();
                            showAuthFields();
                        })
                        .addOnFailureListener(
                                e -> {
                                    Log.w(TAG, "text recognition error: ", e);
                                    ViewUtils.setAnimText(messageTv, "Не удалось распознать номер. Введите его в поле ниже.");
                                    showAuthFields();
                                })
                        .addOnCompleteListener(task -> detector.close());
    }

    /**
     * Reveals the input fields with an animated layout change, then decodes the photo and writes
     * the bitmap back to the same path. Requires file to be set, which onActivityResult does
     * before detectText runs.
     */
    private void showAuthFields() {
        TransitionManager.beginDelayedTransition(rootLl);
        numberTil.setVisibility(View.VISIBLE);
        vinTil.setVisibility(View.VISIBLE);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        MediaUtils.bitmapToFile(bitmap, file.getAbsolutePath());
    }

    /**
     * Collects every recognized line across all blocks, in reading order, with spaces and line
     * separators removed. The digit-pattern test only logs lines that look like a plate and
     * doesn't filter, so detectText's first entry is simply the first line found.
     */
    private List<String> processTextBlock(Text result) {
        List<String> texts = new ArrayList<>();
        for (Text.TextBlock block : result.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {

                if (line.getText().matches(".*[0-9]{3,4}.*") // надо найти 3-4 цифры идущие подряд
                        || line.getText().matches(".*[0-9]{2} [0-9]{2}.*")) { // или две пары цифр через пробел
                    if (line.getText().length() >= 5) {
                        Log.d(TAG, "mach number recognized line: " + line.getText());
                    }
                }

                String trimText = line.getText()
                        .replaceAll(" ", "")
                        .replaceAll(GlobalApplication.LINE_SEPARATOR, "");
                texts.add(trimText);
            }
        }
        return texts;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume; unregistering a receiver that isn't
        // registered throws.
        unregisterReceiver(networkChangeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(networkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // Rechecks the ML Kit module every time the screen returns to the foreground.
        checkMlKitLibs();
    }

    private TextInputEditText numberEt;
    private TextInputEditText passwordEt;
    private Button loginBtn;

    private Snackbar snackbar;

    @Override
    public void updateNetworkStatus(boolean isConnect) {
        Log.d(TAG, "updateNetworkStatus " + isConnect);
        if (!isConnect) {
            snackbar = ViewUtils.displayWarnSnackBar(this,
                    "Нет подключения к интернету!", R.id.rootCl);
        } else {
            if (snackbar != null) {
                snackbar.dismiss();
            }
        }
        checkEnterState();
    }

    private class StatictWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            checkEnterState();
        }
    }

    /**
     * Rewrites the number field as the user types. It keeps only digits and plate-alphabet
     * Cyrillic letters, caps the length at MAX_LENGTH and tries to keep the cursor where the user
     * was typing. onTextChanged computes the cleaned text into updatedText and afterTextChanged
     * applies it. The editing flag stops the watcher from reacting to its own rewrite, and
     * deletions are not rewritten.
     */
    public class NumberWatcher implements TextWatcher {
        private static final int MIN_LENGTH = 3;
        private static final int MAX_LENGTH = 10;
        private boolean editing = false;
        private boolean deleting = false;
        private boolean changed = true;
        private String updatedText = "";
        private int cursorPosition = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Fewer characters are inserted than replaced, so this edit is a deletion and
            // afterTextChanged skips its rewrite.
            deleting = count > after;
            if (deleting) {
                checkEnterState();
            }
            Log.d(TAG, "before cursor pos: " + cursorPosition);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!s.toString().equals(updatedText) && !editing) {
                String purgeStr = s.toString()
                        .replaceAll("[^0-9АаВвЕеКкМмНнОоРрСсТтУуХх]", "");

                Log.d(TAG, "on cursor pos: " + cursorPosition);
                Log.d(TAG, "on start: " + start);
                Log.d(TAG, "on before: " + before);
                // Only rejected characters were added; for example, typing '-' after 'а12' purges
                // back to 'а12'. updatedText is kept, so afterTextChanged restores the previous
                // text, and the cursor stays near the edit, capped at MAX_LENGTH.
                if (updatedText.equals(purgeStr)) {
                    changed = false;
                    cursorPosition = Math.min(Math.max(before, start), MAX_LENGTH); // NON-Changes not react on pressed buttons
                    return;
                }

                changed = true;
                // The cursor goes right after the inserted text: inserting 2 characters at start 3
                // puts it at 5, and it never goes past 10.
                cursorPosition = Math.min(start + count, MAX_LENGTH);

                if (purgeStr.length() > MAX_LENGTH) {
                    updatedText = purgeStr.substring(0, MAX_LENGTH);
                } else {
                    updatedText = purgeStr;
                }
                updatedText = updatedText.replaceAll(" ", "");
                updatedText = updatedText.replaceAll(Objects.requireNonNull(GlobalApplication.LINE_SEPARATOR), "");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d(TAG, "after cursor pos: " + cursorPosition);
            checkEnterState();
            // Make sure we keep results constrained to max length
            if (!editing && !deleting && s != null) {
                // clear and insert fire this watcher again, and the editing flag makes those
                // nested calls do nothing.
                editing = true;
                s.clear();
                s.insert(0, updatedText == null ? "" : updatedText);
                // The cursor is set only when its position lies inside the new text.
                if (!TextUtils.isEmpty(numberEt.getText())
                        && numberEt.getText().length() > cursorPosition) {
                    numberEt.setSelection(cursorPosition);
                }
                editing = false;
                checkEnterState();
            }
        }
    }

    /**
     * The single rule for the login button: number and password non-empty, the plate photo present
     * on disk, and the network reported as connected. Every watcher, the network callback and
     * recognition route through here.
     */
    private void checkEnterState() {
        Log.d(TAG, "numberEt.getText() " + numberEt.getText());
        Log.d(TAG, "passwordEt.getText() is empty: " + TextUtils.isEmpty(passwordEt.getText()));
        Log.d(TAG, "file " + file);
        Log.d(TAG, "networkChangeReceiver.isConnect() " + networkChangeReceiver.isConnect());
        loginBtn.setEnabled(!TextUtils.isEmpty(numberEt.getText())
                && !TextUtils.isEmpty(passwordEt.getText())
                && (file != null && file.exists())
                && networkChangeReceiver.isConnect());
    }

    private TextInputLayout numberTil;
    private TextInputLayout vinTil;

    private NetworkChangeReceiver networkChangeReceiver;

    private TextView messageTv;

    private TextToSpeech tts;
    private Button ttsBtn;

    private Uri photoURI;
    private File file;
    private String recognizedText;

    private LinearLayout rootLl;

    private FusedLocationProviderClient fusedLocationClient;

    private ModuleInstallClient moduleInstallClient;

    private void setFormEnabled(boolean isEnabled) {
        numberEt.setEnabled(isEnabled);
        passwordEt.setEnabled(isEnabled);
        photoBtn.setEnabled(isEnabled);
        loginBtn.setEnabled(isEnabled);
    }

    /**
     * Removes whitespace, hyphens, underscores, dots and commas, upper-cases the text, and maps
     * Latin look-alikes to Cyrillic and zeros to Cyrillic О; then it tries each PlateFormat. On a
     * match the digit groups get their zeros back, so 'b0o5km77' becomes 'ВОО5КМ77', which CAR
     * matches and turns into 'В005КМ77'. With no match, the text is returned with only the
     * Latin-to-Cyrillic mapping, and zeros are kept.
     */
    private static String formatNumber(String value) {
        String normalized = value
                .replaceAll("[\\s\\-_.,]", "")
                .toUpperCase(Locale.ROOT);
        String latinFixed = normalizePlateCharacters(normalized, true);
        for (PlateFormat format : PlateFormat.values()) {
            Matcher matcher = format.pattern.matcher(latinFixed);
            if (matcher.matches()) {
                return restorePlateNumber(matcher, format);
            }
        }
        return normalizePlateCharacters(normalized, false);
    }

    /**
     * Runs formatNumber, then maps each plate-alphabet Cyrillic letter back to its Latin twin and
     * lower-cases everything. For example, Cyrillic 'а123вс77' becomes Latin 'a123bc77'.
     */
    private static String formatLogin(String value) {
        String number = formatNumber(value);
        StringBuilder result = new StringBuilder(number.length());
        for (int index = 0; index < number.length(); index++) {
            char symbol = number.charAt(index);
            int cyrillic = PLATE_CYRILLIC.indexOf(symbol);
            if (cyrillic >= 0) {
                symbol = PLATE_LATIN.charAt(cyrillic);
            }
            result.append(Character.toLowerCase(symbol));
        }
        return result.toString();
    }

    /**
     * Replaces each character found in PLATE_LATIN with the Cyrillic letter at the same index.
     * With convertO, the digit zero also becomes Cyrillic О. All other characters pass through
     * unchanged.
     */
    private static String normalizePlateCharacters(String value, boolean convertO) {
        StringBuilder result = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char symbol = value.charAt(index);
            int latin = PLATE_LATIN.indexOf(symbol);
            if (latin >= 0) {
                symbol = PLATE_CYRILLIC.charAt(latin);
            }
            if (convertO && symbol == '0') {
                symbol = CYRILLIC_O;
            }
            result.append(symbol);
        }
        return result.toString();
    }

    /**
     * Joins the capture groups back in order and turns Cyrillic О into '0' only in groups the
     * format marks as digits, so letter slots keep their О.
     */
    private static String restorePlateNumber(Matcher matcher, PlateFormat format) {
        StringBuilder result = new StringBuilder();
        for (int group = 1; group <= matcher.groupCount(); group++) {
            String part = matcher.group(group);
            if (format.digitGroups[group]) {
                part = part.replace(CYRILLIC_O, '0');
            }
            result.append(part);
        }
        return result.toString();
    }

    /**
     * Runs on a worker thread and holds the activity only through a WeakReference, so a closed
     * screen isn't kept alive by the request. Every UI step is posted to the main looper through
     * handler, and mess carries the error text from run to onCancel.
     */
    private static class PostAuthTask implements Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());

        private final WeakReference<MainActivity> weakReference;
        private final String login;
        private final String password;
        private String mess;

        public PostAuthTask(MainActivity activity, String login, String password) {
            this.weakReference = new WeakReference<>(activity);
            this.login = login;
            this.password = password;
        }

        @Override
        public void run() {
            handler.post(this::onPre);
            Car car;
            Log.d(TAG, "doInBackground");
            try {
                // The login must succeed before the profile is requested. Any exception skips to
                // onCancel with a message chosen by type: offline, HTTP 401 reported as wrong
                // credentials, another remote status reported with the server's message, and
                // anything else reported as a connection error.
                TokenManager.getInstance().login(login, password);
                car = JavaRemoteService.getInstance().getProfile();
            } catch (OfflineException e) {
                Log.w(TAG, "offline", e);
                mess = "Нет интернет соединения";
                handler.post(this::onCancel);
                return;
            } catch (RemoteException e) {
                Log.w(TAG, "remote error " + e.getStatus(), e);
                mess = (e.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED)
                        ? "Неверный логин и/или пароль"
                        : e.getMessage();
                handler.post(this::onCancel);
                return;
            } catch (Exception e) {
                Log.e(TAG, "Exception ", e);
                mess = "Ошибка соединения с сервером";
                handler.post(this::onCancel);
                return;
            }
            handler.post(() -> onPost(car));
        }

        private void onPre() {

        }

        private void onCancel() {
            Log.i(TAG, "onCancelled ");
            // The token is dropped even when the activity is already gone.
            TokenManager.getInstance().logout();
            // A screen that is already gone has nothing to show.
            if (weakReference.get() == null) return;
            ViewUtils.setAnimText(weakReference.get().messageTv, mess, Color.RED);
            weakReference.get().setFormEnabled(true);
            Toast.makeText(weakReference.get(), mess, Toast.LENGTH_LONG).show();
        }

        private void onPost(Car car) {
            Log.d(TAG, "car " + car);
            if (weakReference.get() == null) return;
            ViewUtils.setAnimText(weakReference.get().messageTv, "Успешная aвторизация ", Color.GREEN);
            // The car image arrives Base64-encoded. It is written to the pictures directory under
            // ProfileFragment.FILE_CAR and then cleared, so the image data isn't carried in the
            // Bundle.
            if (car.getFile() != null) {
                File fileName = new File(weakReference.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES), ProfileFragment.FILE_CAR);
                UtilBase64Image.decode(car.getFile(), fileName.getAbsolutePath());
                car.setFile(null);
            }
            Bundle params = new Bundle();
            params.putParcelable("car", car);
            // Opens the profile screen with the car as a parcelable extra under the key 'car'.
            ViewUtils.startClearScreen(weakReference.get(), ProfileActivity.class, params);

        }
    }

}
