/*
 * Shows the car's company, VIN, model and number and a stored photo, and offers buttons to start
 * an inspection or to return to the main screen. onCreate takes the car from the fragment
 * arguments, then from saved instance state, which overrides them. If the car is still null, it is
 * rebuilt from shared preferences under the car.* keys. onSaveInstanceState writes the car to the
 * bundle and its non-empty fields to those preferences, so a later instance created without a car
 * can restore them. The start button opens a pre/post dialog; the chosen type is saved before
 * MileageTrailerActivity is started.
 */
package ru.quadaren.client.view.profile;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;

import java.io.File;

import ru.quadaren.client.Car;
import ru.quadaren.client.GlobalApplication;
import ru.quadaren.client.TiType;
import ru.quadaren.client.utils.Cleaner;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.utils.UtilBase64Image;
import ru.quadaren.client.utils.ViewUtils;
import ru.quadaren.client.view.MainActivity;
import ru.quadaren.client.view.MileageTrailerActivity;
import ru.lornelix.client.R;

public class ProfileFragment extends Fragment {

    /**
     * KEY_CAR is used for arguments and saved state; the KEY_CAR_* keys below are
     * shared-preference keys; FILE_CAR names the photo in the app's external pictures directory.
     */
    public final static String KEY_CAR = "car";
    public static final String KEY_CAR_FILE = "car.file";
    public static final String KEY_CAR_COMPANY = "car.company";
    public static final String KEY_CAR_MODEL = "car.model";
    public static final String KEY_CAR_NUMBER = "car.number";
    public static final String KEY_CAR_VIN = "car.vin";
    public static final String FILE_CAR = "car.jpg";
    private static final String TAG = "TI24_FRAG_PROFILE";
    private Car car;

    public static ProfileFragment newInstance(Car car) {
        ProfileFragment fragment = new ProfileFragment();
        // With a null car, no arguments are set, so onCreate falls back to saved state or
        // preferences.
        if (car != null) {
            Bundle args = new Bundle();
            args.putParcelable(KEY_CAR, car);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey(KEY_CAR)) {
            car = args.getParcelable(KEY_CAR);
        }
        // Checked after the arguments, so a car restored from saved state wins after the fragment
        // is recreated.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CAR)) {
            car = savedInstanceState.getParcelable(KEY_CAR);
        }
        // Each setter runs only when its key exists, so absent keys leave the Car's own defaults.
        // The "" default is never returned, because contains is checked first.
        if (car == null) {
            SharedPreferences prefs = GlobalApplication.getSharedPreferences();
            car = new Car();
            if (prefs.contains(KEY_CAR_FILE)) {
                car.setFile(prefs.getString(KEY_CAR_FILE, ""));
            }
            if (prefs.contains(KEY_CAR_COMPANY)) {
                car.setCompany(prefs.getString(KEY_CAR_COMPANY, ""));
            }
            if (prefs.contains(KEY_CAR_MODEL)) {
                car.setModel(prefs.getString(KEY_CAR_MODEL, ""));
            }
            if (prefs.contains(KEY_CAR_NUMBER)) {
                car.setNumber(prefs.getString(KEY_CAR_NUMBER, ""));
            }
            if (prefs.contains(KEY_CAR_VIN)) {
                car.setVin(prefs.getString(KEY_CAR_VIN, ""));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, ">>>  onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_profile, null);
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        activity.getSupportActionBar().setTitle("Профиль");
        Log.d(TAG, "Car : " + car);

        TextInputEditText addressEt = rootView.findViewById(R.id.addressEt);
        // Empty values are skipped, so the field keeps whatever text the layout gives it.
        if (!TextUtils.isEmpty(car.getCompany())) {
            addressEt.setText(car.getCompany());
        }

        TextInputEditText vinTi = rootView.findViewById(R.id.vinTi);
        if (!TextUtils.isEmpty(car.getVin())) {
            vinTi.setText(car.getVin());
        }

        TextInputEditText modelTi = rootView.findViewById(R.id.modelTi);
        if (!TextUtils.isEmpty(car.getModel())) {
            modelTi.setText(car.getModel());
        }

        TextInputEditText numberTi = rootView.findViewById(R.id.numberTi);
        // Set without the emptiness check; a null or empty number leaves the field blank.
        numberTi.setText(car.getNumber());

        ImageView photoIv = rootView.findViewById(R.id.photoIv);
        // The photo comes from FILE_CAR, not from car.getFile(). Its contents are decoded by
        // base64ToBitmap, and the image view is hidden when the file is absent.
        File file = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),FILE_CAR);
        if (file.exists()) {
            Bitmap bitmap = UtilBase64Image.base64ToBitmap(file);
            photoIv.setImageBitmap(bitmap);
        } else {
            photoIv.setVisibility(View.GONE);
        }

        // Диалог с запросом типа проверки.

        PrePostDialog dialog = new PrePostDialog();
        dialog.setListener(pre -> {
            // The listener receives true for a pre-trip check and false for a post-trip check. The
            // type is saved before the screen change.
            TiType type = pre ? TiType.PRE_TRIP : TiType.POST_TRIP;
            PrefsUtils.saveTiType(type);
            ViewUtils.startClearScreen(requireActivity(), MileageTrailerActivity.class);
        });

        Button startBtn = rootView.findViewById(R.id.startBtn);
        startBtn.setOnClickListener(v -> {
            dialog.show(getParentFragmentManager(), "progressDialog");
        });

        Button returnBtn = rootView.findViewById(R.id.returnBtn);
        returnBtn.setOnClickListener(v -> {
            // Runs before MainActivity is started, so the clearing happens before the return to
            // the main screen.
            Cleaner.clearAll();
            ViewUtils.startClearScreen(requireActivity(), MainActivity.class);
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, ">>> onResume");
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bundle gets the whole car, while preferences get only its non-empty fields. Existing
        // keys are never removed: if a field is now empty, its earlier stored value stays and is
        // read back by a later onCreate fallback.
        outState.putParcelable(KEY_CAR, car);
        SharedPreferences prefs = GlobalApplication.getSharedPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        if (!TextUtils.isEmpty(car.getFile())) {
            edit.putString(KEY_CAR_FILE, car.getFile());
        }
        if (!TextUtils.isEmpty(car.getCompany())) {
            edit.putString(KEY_CAR_COMPANY, car.getCompany());
        }
        if (!TextUtils.isEmpty(car.getModel())) {
            edit.putString(KEY_CAR_MODEL, car.getModel());
        }
        if (!TextUtils.isEmpty(car.getNumber())) {
            edit.putString(KEY_CAR_NUMBER, car.getNumber());
        }
        if (!TextUtils.isEmpty(car.getVin())) {
            edit.putString(KEY_CAR_VIN, car.getVin());
        }
        // apply writes asynchronously, so the method does not wait for the preferences to reach
        // disk.
        edit.apply();
    }

}
