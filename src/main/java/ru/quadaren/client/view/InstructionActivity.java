/*
 * Shows a static instructions layout with system bar insets applied; the close button only
 * finishes the activity.
 */
package ru.quadaren.client.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.lornelix.client.R;
import ru.quadaren.client.utils.ViewUtils;

/**
 * The inspection instructions, from string resources.
 */
public class InstructionActivity extends AppCompatActivity {

    private static final String TAG = "TI24_ACT_INSTRUCTION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);
        ViewUtils.applySystemBarsInsets(this);
        // finish returns to whichever screen started this one.
        findViewById(R.id.closeBtn).setOnClickListener(v -> finish());
    }
}
