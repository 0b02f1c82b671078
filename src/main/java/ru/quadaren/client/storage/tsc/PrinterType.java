package ru.quadaren.client.storage.tsc;

/**
 * How a label printer is connected.
 */
public enum PrinterType {
    USB, BLUETOOTH
}
