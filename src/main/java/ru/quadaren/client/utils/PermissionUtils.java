/*
 * Asks for the camera and audio permissions that video capture needs, one permission at a time,
 * and reacts to the user's answer. checkCameraPermission finds the first permission not yet
 * granted. It either requests that permission directly or, when the platform says a rationale is
 * due, shows ConfirmationDialog, whose OK sends the same request. The activity must pass its
 * permission result to onRequestCameraPermissionsResult, which shows ErrorDialog after a denial.
 * Cancel in the confirmation dialog and OK in the error dialog both finish the activity.
 */
package ru.quadaren.client.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class PermissionUtils {

    /**
     * Request code for camera permission.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;


    /**
     * Permissions required to take a video.
     */
    private static final String[] VIDEO_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };


    /**
     * Each missing permission is requested on its own, one per check, so each result carries a
     * single grant entry; the next missing one is asked at a later check.
     */
    public static void checkCameraPermission(FragmentActivity activity) {
        for (String permission : VIDEO_PERMISSIONS) {
            // The order of VIDEO_PERMISSIONS sets the order of the prompts: camera is asked before
            // audio.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission(activity, permission);
                break;
            }
        }
    }
    //================================================================================================
    //  PERMISSIONS FUNCTION
    //================================================================================================

    /**
     * Requests camera permission.
     */
    private static void requestCameraPermission(FragmentActivity activity, String requestPermission) {
        // When a rationale is due, the dialog explains first. Its OK then requests that permission.
        if (activity.shouldShowRequestPermissionRationale(requestPermission)) {
            ConfirmationDialog.newInstance(requestPermission).show(activity.getSupportFragmentManager(), "DIALOG");
        } else {
            activity.requestPermissions(new String[]{requestPermission}, REQUEST_CAMERA_PERMISSION);
        }
    }

    /**
     * Shows OK/Cancel confirmation dialog about camera permission.
     */
    public static class ConfirmationDialog extends DialogFragment {

        private static final String ARG_PERMISSION = "permission";

        /**
         * The permission goes into the arguments Bundle, not a field, because a DialogFragment is
         * rebuilt through its empty constructor after recreation. onCreateDialog reads it back
         * from there.
         */
        public static ConfirmationDialog newInstance(String permission) {
            ConfirmationDialog dialog = new ConfirmationDialog();
            Bundle args = new Bundle();
            args.putString(ARG_PERMISSION, permission);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final FragmentActivity activity = getActivity();
            // OK sends the request with the same code the direct path uses, so its answer also
            // reaches onRequestCameraPermissionsResult. Cancel ends the activity without asking.
            return new AlertDialog.Builder(activity)
                    .setMessage("Требуются права доступа к камере!")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.requestPermissions(new
                            String[]{getArguments().getString(ARG_PERMISSION)}, REQUEST_CAMERA_PERMISSION))
                    .setNegativeButton(android.R.string.cancel,
                            (dialog, which) -> {
                                if (activity != null) {
                                    activity.finish();
                                }
                            })
                    .create();
        }
    }

    /**
     * Returns true for this class's own request code whether or not the permission was granted, so
     * the caller knows the result was handled; any other code returns false and is left to the
     * caller. An empty grant array, which the platform delivers when a request is interrupted,
     * fails the length check and counts as a denial.
     */
    public static boolean onRequestCameraPermissionsResult(int requestCode, String[] permissions, int[] grantResults, FragmentActivity activity) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length != 1
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ErrorDialog.newInstance("Требуются права доступа к камере!")
                        .show(activity.getSupportFragmentManager(), "DIALOG");
            }
            return true;
        }
        return false;
    }

    public static class ErrorDialog extends DialogFragment {

        private static final String ARG_MESSAGE = "message";

        public static ErrorDialog newInstance(String message) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            // The message comes from the arguments. The only button finishes the activity, so a
            // denied permission closes the screen.
            return new AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> activity.finish())
                    .create();
        }
    }
}
