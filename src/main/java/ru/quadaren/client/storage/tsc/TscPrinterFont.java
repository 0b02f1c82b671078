package ru.quadaren.client.storage.tsc;

/**
 * The TSPL resident fonts; the ordinal plus one is the font's number in a TEXT command.
 */
public enum TscPrinterFont {
    FONT_8X12("8 x 12"),
    FONT_12X20("12 x 20"),
    FONT_16X24("16 x 24"),
    FONT_24X32("24 x 32"),
    FONT_32X48("32 x 48");

    private final String title;

    TscPrinterFont(String title) {
        this.title = title;
    }

    /** The titles, in the order of the constants. */
    public static String[] fonts() {
        TscPrinterFont[] values = values();
        String[] titles = new String[values.length];
        for (int i = 0; i < values.length; i++) titles[i] = values[i].title;
        return titles;
    }

    public static TscPrinterFont fromTitle(String title) {
        for (TscPrinterFont font : values()) {
            if (font.title.equals(title)) return font;
        }
        return FONT_8X12;
    }
}
