/*
 * Shows a blocking dialog with the progress layout and no title bar while work runs.
 */
package ru.quadaren.client.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import ru.lornelix.client.R;

/**
 * A progress bar over the screen while a request runs; it can't be cancelled by the user.
 */
public class ProgressDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog's content is set, which is why
        // it happens here and not in onCreateView.
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches don't close it, so the caller must dismiss it.
        setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_progress, null);
    }
}
