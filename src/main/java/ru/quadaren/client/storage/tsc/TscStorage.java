/*
 * Saves and loads the label settings as separate preference keys and the printer list as one JSON
 * array string, all in the app's shared preferences. savePrinter reads the whole list through
 * getPrinters, appends to it, and writes the whole array back.
 */
package ru.quadaren.client.storage.tsc;

import android.content.SharedPreferences;
import android.util.Size;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.quadaren.client.GlobalApplication;

/**
 * Keeps the label settings and the known printers in the app preferences.
 */
public class TscStorage {

    private static final String KEY_WIDTH = "tsc.width";
    private static final String KEY_HEIGHT = "tsc.height";
    private static final String KEY_GAP = "tsc.gap";
    private static final String KEY_FONT = "tsc.font";
    private static final String KEY_PRINTERS = "tsc.printers";

    /** The saved settings, or a 58 x 40 mm label with a 2 mm gap and the first font. */
    public static PrinterConfig getPrinterConfig() {
        // Missing keys fall back to the defaults; a stored font must be a TscPrinterFont constant
        // name, or valueOf throws IllegalArgumentException.
        SharedPreferences prefs = GlobalApplication.getSharedPreferences();
        return new PrinterConfig(
                new Size(prefs.getInt(KEY_WIDTH, 58), prefs.getInt(KEY_HEIGHT, 40)),
                prefs.getInt(KEY_GAP, 2),
                TscPrinterFont.valueOf(prefs.getString(KEY_FONT, TscPrinterFont.FONT_8X12.name())));
    }

    /**
     * The config, its size and its font must be non-null; the font is stored by constant name,
     * which is what valueOf expects on load.
     */
    public static void savePrinterConfig(PrinterConfig config) {
        GlobalApplication.getSharedPreferences().edit()
                .putInt(KEY_WIDTH, config.getSize().getWidth())
                .putInt(KEY_HEIGHT, config.getSize().getHeight())
                .putInt(KEY_GAP, config.getGap())
                .putString(KEY_FONT, config.getFont().name())
                .apply();
    }

    public static List<TscPrinter> getPrinters() {
        List<TscPrinter> printers = new ArrayList<>();
        try {
            // An absent key reads as an empty array, which gives an empty list.
            JSONArray ja = new JSONArray(GlobalApplication.getSharedPreferences().getString(KEY_PRINTERS, "[]"));
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                TscPrinter printer = new TscPrinter();
                printer.setAddress(jo.getString("address"));
                // A missing title becomes an empty string, while address and type are required.
                printer.setTitle(jo.optString("title"));
                // An unknown type name throws IllegalArgumentException from valueOf.
                printer.setPrinterType(PrinterType.valueOf(jo.getString("type")));
                printers.add(printer);
            }
        } catch (JSONException e) {
            // Stored JSON that can't be parsed, or an entry without address or type, surfaces as
            // an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
        return printers;
    }

    /** Adds the printer unless one with its address is saved; true when the list changed. */
    public static boolean savePrinter(TscPrinter printer) {
        List<TscPrinter> printers = getPrinters();
        for (TscPrinter saved : printers) {
            // Addresses are compared exactly; on a match nothing is written and the stored list
            // stays as it was.
            if (saved.getAddress().equals(printer.getAddress())) return false;
        }
        printers.add(printer);
        JSONArray ja = new JSONArray();
        try {
            for (TscPrinter p : printers) {
                ja.put(new JSONObject()
                        .put("address", p.getAddress())
                        .put("title", p.getTitle())
                        .put("type", p.getPrinterType().name()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        GlobalApplication.getSharedPreferences().edit().putString(KEY_PRINTERS, ja.toString()).apply();
        return true;
    }
}
