/*
 * Resets locally kept inspection state by removing stored preference entries and deleting image
 * files from the app's external storage. clearAll removes four keys of its own and then runs the
 * other four clear methods in turn; each of them can also be called alone to reset one area.
 */
package ru.quadaren.client.utils;

import android.os.Environment;

import java.io.File;

import ru.quadaren.client.GlobalApplication;
import ru.quadaren.client.storage.StepScheme;
import ru.quadaren.client.storage.TiStorage;
import ru.quadaren.client.upload.LornelixUploadService;
import ru.quadaren.client.view.FinalActivity;
import ru.quadaren.client.view.PhotoRegistrationPlateActivity;
import ru.quadaren.client.view.profile.ProfileFragment;

public abstract class Cleaner {

    public static void clearAll() {
        PrefsUtils.remove(PrefsUtils.KEY_START_TI);
        PrefsUtils.remove(PrefsUtils.KEY_ACTIVITY);
        PrefsUtils.remove(PrefsUtils.KEY_MILEAGE);
        PrefsUtils.remove(PrefsUtils.KEY_TRAILER_ID);

        clearMain();
        clearProfile();
        clearPreview();
        clearFinal();
    }

    public static void clearMain() {
        String pictureFileName = PhotoRegistrationPlateActivity.FILE_NAME;
        MediaUtils.deleteFiles(GlobalApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), pictureFileName);

        PrefsUtils.clearMainPrefs();
    }

    public static void clearProfile() {
        PrefsUtils.clearProfilePrefs();

        MediaUtils.deleteFiles(GlobalApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), ProfileFragment.FILE_CAR);
    }

    /**
     * Which step files get deleted depends on what TiStorage.getSteps() holds at call time; when
     * it returns null, only the two preference keys are removed.
     */
    public static void clearPreview() {
        PrefsUtils.remove(PrefsUtils.KEY_LAST_ORDER);
        PrefsUtils.remove(PrefsUtils.KEY_CONFIRM_RECORD);

        File file = GlobalApplication.getAppContext().getExternalFilesDir(MediaUtils.DIRECTORY_STEP);

        if (TiStorage.getSteps() != null) {
            for (StepScheme step : TiStorage.getSteps()) {

                // A step can leave up to three files in the steps directory: its full image, its
                // small copy and a copy prefixed with "compressed_". Names that don't exist are
                // skipped by deleteFiles.
                MediaUtils.deleteFiles(file, step.getFileName(), step.getSmallFileName(), "compressed_" + step.getFileName());
            }
        }
    }

    /**
     * Only preference entries are touched here; no files are deleted.
     */
    public static void clearFinal() {
        PrefsUtils.removeOrders();
        PrefsUtils.remove(FinalActivity.INTERNAL_FINAL_STAGE);
        PrefsUtils.remove(LornelixUploadService.KEY_FINISH_STATUS);
        PrefsUtils.remove(LornelixUploadService.KEY_CURR_STEP);
        PrefsUtils.remove(FinalActivity.KEY_UPLOADING);
    }
}
