/*
 * Receives upload events from the upload service library and turns each into a local broadcast
 * with action BROADCAST_ACTION, which LornelixUploadService listens for to advance its step queue.
 * Every broadcast carries a status code and, in the title extra, the path of the upload's first
 * file; the receiver matches that path against step file paths. Progress broadcasts also carry a
 * percentage. The completion and not-observing callbacks send nothing, so a step ends only through
 * onSuccess or onError.
 */
package ru.quadaren.client.upload;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.gotev.uploadservice.data.UploadRate;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;

public class GlobalUploadObserver implements RequestObserverDelegate {
    public static final String PARAM_TITLE = "com.garmezo.uploadService.title";
    public static final String PARAM_DESCRIPTION = "com.garmezo.uploadService.description";
    public static final String PARAM_PROGRESS = "com.garmezo.uploadService.progress";
    public static final String PARAM_STATUS = "com.garmezo.uploadService.status";
    public static final String BROADCAST_ACTION = "com.garmezo.uploadService.upload";
    public static final int STATUS_ERROR = 300;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_PROGRESS = 100;
    public static final int STATUS_COMPLETE = 400;
    private static final String TAG = "TI24_UPL_OBSERVER";

    public GlobalUploadObserver() {
    }

    /**
     * Builds the label from the current rate and percent. The unit is bits, kilobits or, for any
     * other unit, megabits per second, so 512 KilobitPerSecond at 40 percent gives a description
     * showing 512 kilobits and 40 %. Only the first file is reported, which fits requests carrying
     * one file each.
     */
    @Override
    public void onProgress(Context context, net.gotev.uploadservice.data.UploadInfo uploadInfo) {
        UploadRate rate = uploadInfo.getUploadRate();
        String unitName = rate.getUnit() == UploadRate.UploadRateUnit.BitPerSecond ? "Бит/c" : rate.getUnit() == UploadRate.UploadRateUnit.KilobitPerSecond ? "Кбит/c" : "Мбит/c";
        sendBroadcast(uploadInfo.getFiles().get(0).getPath(), "Загрузка  •  " + rate.getValue() + " " + unitName + " (" + uploadInfo.getProgressPercent() + " %)", uploadInfo.getProgressPercent(), context);
    }

    @Override
    public void onError(Context context, net.gotev.uploadservice.data.UploadInfo uploadInfo, Throwable throwable) {
        Log.w(TAG, "uploadInfo: " + uploadInfo);
        Log.w(TAG, "error", throwable);
        String filePath = uploadInfo.getFiles().get(0).getPath();
        // An error reported after every byte was sent counts as success, so the step queue
        // advances instead of stopping. For example, 2048 of 2048 bytes sends STATUS_SUCCESS,
        // while 1024 of 2048 sends STATUS_ERROR.
        if (uploadInfo.getTotalBytes() == uploadInfo.getUploadedBytes()) {
            sendBroadcast(STATUS_SUCCESS, filePath, "Загружено", context);
        } else {
            sendBroadcast(STATUS_ERROR, filePath, "Ошибка", context);
        }
    }

    @Override
    public void onCompleted(Context context, net.gotev.uploadservice.data.UploadInfo uploadInfo) {
    }

    @Override
    public void onSuccess(Context context, net.gotev.uploadservice.data.UploadInfo uploadInfo, ServerResponse serverResponse) {
        sendBroadcast(STATUS_SUCCESS, uploadInfo.getFiles().get(0).getPath(), "Загружено", context);
    }

    private void sendBroadcast(int status, String title, String description, Context context) {
        Intent localIntent = new Intent(BROADCAST_ACTION);
        localIntent.putExtra(PARAM_STATUS, status);
        localIntent.putExtra(PARAM_TITLE, title);
        localIntent.putExtra(PARAM_DESCRIPTION, description);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }

    /**
     * Progress overload: the status is always STATUS_PROGRESS and the percent extra is added. The
     * other overload takes its status from the caller and sends no percent.
     */
    private void sendBroadcast(String title, String description, int progress, Context context) {
        Intent localIntent = new Intent(BROADCAST_ACTION);
        localIntent.putExtra(PARAM_STATUS, STATUS_PROGRESS);
        localIntent.putExtra(PARAM_TITLE, title);
        localIntent.putExtra(PARAM_DESCRIPTION, description);
        localIntent.putExtra(PARAM_PROGRESS, progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }

    @Override
    public void onCompletedWhileNotObserving() {
    }

}
