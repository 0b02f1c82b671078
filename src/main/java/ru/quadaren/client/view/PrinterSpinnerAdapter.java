/*
 * Lets a spinner hold TscPrinter objects while showing each printer's title in both the closed
 * view and the drop-down list.
 */
package ru.quadaren.client.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import ru.quadaren.client.storage.tsc.TscPrinter;

/**
 * Shows the printers by title in a spinner.
 */
public class PrinterSpinnerAdapter extends ArrayAdapter<TscPrinter> {

    public PrinterSpinnerAdapter(Context context, int resource, List<TscPrinter> printers) {
        super(context, resource, printers);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return title(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return title(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * Overwrites the text ArrayAdapter set from toString. The cast needs the resource layout's
     * root to be a TextView, and a null title shows as empty text.
     */
    private View title(View view, int position) {
        ((TextView) view).setText(getItem(position).getTitle());
        return view;
    }
}
