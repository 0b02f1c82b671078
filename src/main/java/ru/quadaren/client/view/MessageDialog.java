/*
 * Shows the dialog_message layout as a title-less dialog; its OK button is the one control given a
 * handler, and it dismisses the dialog.
 */
package ru.quadaren.client.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import ru.lornelix.client.R;

public class MessageDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested on the window before any content is set, so it
        // is done here, before onCreateView's layout is attached.
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        setStyle(STYLE_NORMAL, 0);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_message, null);
        Button okBtn = view.findViewById(R.id.okBtn);
        // getDialog() is the dialog built in onCreateDialog above.
        okBtn.setOnClickListener(v -> getDialog().dismiss());

        return view;
    }
}
