/*
 * Bundles the label size, gap and font that TscStorage saves and restores; all three fields are
 * mutable and unchecked.
 */
package ru.quadaren.client.storage.tsc;

import android.util.Size;

/**
 * The label settings: size in mm, gap between labels in mm, font.
 */
public class PrinterConfig {

    /**
     * Width and height in millimetres, which TscStorage stores as two separate ints.
     */
    private Size size;
    /**
     * Millimetres between labels.
     */
    private int gap;
    private TscPrinterFont font;

    public PrinterConfig(Size size, int gap, TscPrinterFont font) {
        this.size = size;
        this.gap = gap;
        this.font = font;
    }

    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    public int getGap() {
        return gap;
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    public TscPrinterFont getFont() {
        return font;
    }

    public void setFont(TscPrinterFont font) {
        this.font = font;
    }
}
