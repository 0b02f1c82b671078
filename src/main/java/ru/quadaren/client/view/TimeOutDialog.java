/*
 * Shows a title-less, non-cancellable notice whose OK button closes it and opens MainActivity
 * through ViewUtils.startClearScreen.
 */
package ru.quadaren.client.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import ru.lornelix.client.R;
import ru.quadaren.client.utils.ViewUtils;

/**
 * Says that the inspection time is over; OK leads to MainActivity with a cleared task.
 */
public class TimeOutDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        // Non-cancellable, so the OK button is the only way out of the dialog.
        setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_timeout, null);
        Button okBtn = view.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(v -> {
            // The dialog is dismissed first, and requireActivity then supplies the context for
            // starting MainActivity; requireActivity would throw if the fragment were already
            // detached.
            dismiss();
            ViewUtils.startClearScreen(requireActivity(), MainActivity.class);
        });
        return view;
    }
}
