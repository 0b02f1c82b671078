/*
 * Shows a yes/no prompt without a title bar, built on the dialog that DialogFragment creates. Only
 * the yes button reports back to the host, through NoticeCancelTiListener; no just closes the
 * dialog.
 */
package ru.quadaren.client.view.dialog;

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
 * Asks to confirm cancelling the inspection; yes calls the host's onCancelTi, no closes it.
 */
public class CancelTiDialog extends DialogFragment {

    /**
     * The hosting activity must implement this, because the yes button casts requireActivity() to
     * it. Any other host throws ClassCastException on that click.
     */
    public interface NoticeCancelTiListener {
        void onCancelTi();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before content is set on the window, so it is done
        // here rather than in onCreateView.
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_cancel_ti, null);
        // The dialog is dismissed before the host is notified.
        view.findViewById(R.id.yesBtn).setOnClickListener(v -> {
            dismiss();
            ((NoticeCancelTiListener) requireActivity()).onCancelTi();
        });
        view.findViewById(R.id.noBtn).setOnClickListener(v -> dismiss());
        return view;
    }
}
