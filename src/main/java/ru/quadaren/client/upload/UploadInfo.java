package ru.quadaren.client.upload;

/**
 * The state of an upload run as FinalActivity shows it: the step, its status text, the progress,
 * the number of files and the current file's number.
 */
public class UploadInfo {

    private String title;
    private String uploadStatus;
    private int progress;
    private int files;
    private int fileId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(String uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getFiles() {
        return files;
    }

    public void setFiles(int files) {
        this.files = files;
    }

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }
}
