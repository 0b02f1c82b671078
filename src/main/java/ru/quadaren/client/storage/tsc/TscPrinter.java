package ru.quadaren.client.storage.tsc;

/**
 * A saved label printer: its address (the USB vendor id or the Bluetooth MAC), title and type.
 */
public class TscPrinter {

    /** TSC's USB vendor id. */
    public static final int VENDOR_ID = 0x1203;

    private String address;
    private String title;
    private PrinterType printerType;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public PrinterType getPrinterType() {
        return printerType;
    }

    public void setPrinterType(PrinterType printerType) {
        this.printerType = printerType;
    }
}
