/*
 * Stand-in for the net.gotev uploadservice 4.x library, which no registry here serves: only the
 * members this app calls, doing a real multipart upload through the configured OkHttp client.
 */
package net.gotev.uploadservice.data;

import java.util.List;

/** The state of one upload: bytes sent of the total, the files, the start time. */
public class UploadInfo {

    private final String uploadId;
    private final long startTime;
    private final long uploadedBytes;
    private final long totalBytes;
    private final int numberOfRetries;
    private final List<UploadFile> files;

    public UploadInfo(String uploadId, long startTime, long uploadedBytes, long totalBytes,
                      int numberOfRetries, List<UploadFile> files) {
        this.uploadId = uploadId;
        this.startTime = startTime;
        this.uploadedBytes = uploadedBytes;
        this.totalBytes = totalBytes;
        this.numberOfRetries = numberOfRetries;
        this.files = files;
    }

    public String getUploadId() {
        return uploadId;
    }

    public long getUploadedBytes() {
        return uploadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public List<UploadFile> getFiles() {
        return files;
    }

    public int getProgressPercent() {
        return totalBytes == 0 ? 0 : (int) (uploadedBytes * 100 / totalBytes);
    }

    /** Bits sent per second since the start, in the largest unit that keeps the value above 0. */
    public UploadRate getUploadRate() {
        long millis = Math.max(1, System.currentTimeMillis() - startTime);
        long bitsPerSecond = uploadedBytes * 8 * 1000 / millis;
        if (bitsPerSecond < 1000) return new UploadRate((int) bitsPerSecond, UploadRate.UploadRateUnit.BitPerSecond);
        if (bitsPerSecond < 1000_000) return new UploadRate((int) (bitsPerSecond / 1000), UploadRate.UploadRateUnit.KilobitPerSecond);
        return new UploadRate((int) (bitsPerSecond / 1000_000), UploadRate.UploadRateUnit.MegabitPerSecond);
    }

    @Override
    public String toString() {
        return "UploadInfo{" + uploadId + ", " + uploadedBytes + "/" + totalBytes + ", retries=" + numberOfRetries + "}";
    }
}
