/*
 * Shows a two-button dialog without a title bar. A tap on either button closes it and reports the
 * choice through the listener given to setListener.
 */
package ru.quadaren.client.view.profile;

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
 * Asks for the inspection type: the listener gets true for pre-trip, false for post-trip.
 */
public class PrePostDialog extends DialogFragment {

    /**
     * Callback for the choice. It runs after the dialog has been dismissed.
     */
    public interface Listener {
        void onChoose(boolean pre);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the dialog's content is set, so it is done
        // here, as the dialog is created.
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflating with no parent means the layout params on the layout's root element are not
        // applied.
        final View view = inflater.inflate(R.layout.dialog_pre_post, null);
        view.findViewById(R.id.preBtn).setOnClickListener(v -> choose(true));
        view.findViewById(R.id.postBtn).setOnClickListener(v -> choose(false));
        return view;
    }

    /**
     * With no listener set, a tap only closes the dialog.
     */
    private void choose(boolean pre) {
        dismiss();
        if (listener != null) listener.onChoose(pre);
    }
}
