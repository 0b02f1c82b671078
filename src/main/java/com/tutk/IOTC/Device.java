/*
 * Plain record of one camera entry: uid and uuid identity, view account and password, nickname,
 * connection status, channel, audio format, type, thumbnail bitmap and notification and debug
 * settings, all held in public fields. The two-argument constructor fills the defaults: the DEF_
 * constants for nickname, account and password, empty status, id 0, eventNotification 3,
 * notificationMode 1 and defaultOnFlag true. The long constructor runs that one first and then
 * overwrites most fields with stored values. Nothing here validates or synchronizes access.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

public class Device {
    public static final String DEF_NICKNAME = "Камера";
    public static final String DEF_VIEW_ACC = "admin";
    public static final String DEF_VIEW_PWD = "YOUR_DEFAULT_PASSWORD";
    public Bitmap bitmap;
    public int cameraChannel;
    public String connStatus;
    public int debugMode;
    public int eventNotification;
    public long id;
    public int primaryValue;
    public int secondaryValue;
    public boolean primaryFlag;
    public boolean secondaryFlag;
    public boolean tertiaryFlag;
    public boolean defaultOnFlag;
    public String nickname;
    public int notificationMode;
    public int sync;
    public String uid;
    public String uuid;
    public String viewAcc;
    public String viewPwd;
    public int audioFormat;
    public int type = 0;

    /**
     * Takes the stored values over the defaults below; devListenMode has no field and is dropped.
     */
    public Device(long id, String uuid, String viewAcc, String uid, String viewPwd, String connStatus, String nickname, int audioFormat, int type, Bitmap bitmap, int eventNotification, int cameraChannel, int debugMode, int notificationMode, int devListenMode) {
        // Runs the defaults first, so primaryValue, secondaryValue, the three false flags,
        // defaultOnFlag and sync keep their default values because this constructor never sets
        // them.
        this(uuid, uid);
        this.id = id;
        this.viewAcc = viewAcc;
        this.viewPwd = viewPwd;
        this.connStatus = connStatus;
        this.nickname = nickname;
        this.audioFormat = audioFormat;
        this.type = type;
        this.bitmap = bitmap;
        this.eventNotification = eventNotification;
        this.cameraChannel = cameraChannel;
        this.debugMode = debugMode;
        this.notificationMode = notificationMode;
    }
    public Device(String uuid, String uid) {
        this.primaryValue = 0;
        this.secondaryValue = 0;
        this.primaryFlag = false;
        this.secondaryFlag = false;
        this.tertiaryFlag = false;
        this.defaultOnFlag = true;
        this.uuid = uuid;
        this.uid = uid;
        // Status starts as an empty string rather than null, so callers can compare it without a
        // null check.
        this.connStatus = "";
        this.audioFormat = 0;
        this.id = 0;
        this.nickname = DEF_NICKNAME;
        this.viewAcc = DEF_VIEW_ACC;
        this.viewPwd = DEF_VIEW_PWD;
        this.eventNotification = 3;
        this.cameraChannel = 0;
        this.type = 0;
        this.debugMode = 0;
        this.notificationMode = 1;
        this.sync = 0;
    }
}
