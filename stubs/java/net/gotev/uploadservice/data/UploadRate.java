/*
 * Stand-in for the net.gotev uploadservice 4.x library, which no registry here serves: only the
 * members this app calls, doing a real multipart upload through the configured OkHttp client.
 */
package net.gotev.uploadservice.data;

/** A transfer rate with its unit. */
public class UploadRate {

    public enum UploadRateUnit { BitPerSecond, KilobitPerSecond, MegabitPerSecond }

    private final int value;
    private final UploadRateUnit unit;

    public UploadRate(int value, UploadRateUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    public int getValue() {
        return value;
    }

    public UploadRateUnit getUnit() {
        return unit;
    }
}
