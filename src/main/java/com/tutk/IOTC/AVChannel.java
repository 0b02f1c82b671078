/*
 * Holds the state of one audio/video channel to a device: its channel number, session index,
 * service type, audio and video codec numbers, rate and size statistics, and the display
 * TextureView. Each channel owns its own video and audio FrameQueue and its own IOCtrlQueue, made
 * once in the constructor and never replaced here. Index, service type and sample rate are read
 * and written through synchronized accessors, while most other fields are public or use plain
 * setters. Setting the service type also picks the speak codec. Assigning a view through
 * setTextureView raises the changed flag, which a reader clears with setmIsChanged(false).
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.view.TextureView;

public class AVChannel {
    public int AudioBPS;
    public int VideoAllFPS;
    public int VideoBPS;
    public int VideoFPS;
    public Bitmap bitmapDVR;
    private volatile int channel;
    private long serviceType;
    /**
     * Public and volatile, so it can be read directly, bypassing the synchronized getAvservchannel
     * and setAvservchannel.
     */
    public volatile int mAvservchannel;
    private volatile int avIndex;
    private TextureView textureView;
    public IOCtrlQueue ioCtrlQueue;
    public FrameQueue videoFrameQueue;
    public FrameQueue AudioFrameQueue;
    private boolean hwDecode;
    private boolean listening;
    private boolean outputFrameData;
    private boolean outputAudioData;
    public int mVideoWith;
    public int mVideoHeight;
    private int sampleRate;
    public int flowInfoInterval;
    public int mVideoCodec;
    public int mAudioListenerCodec;
    public int mAudioSpeakCodec;
    public int videoFrmCount;
    public long startRecvVideoTime;
    public LocalRecording mLocalRecording;
    public String snapPath;
    public boolean isSnapshot;
    /**
     * Raised only by setTextureView; setmTextureView swaps the view without touching it.
     */
    private boolean changed;
    public IHardSnapshot mIHardSnapshot;
    private final String tag = AVChannel.class.getSimpleName();

    public AVChannel(int channel) {
        // avIndex and serviceType start at -1 and stay there until setAVIndex and setServiceType
        // are called.
        this.avIndex = -1;
        this.mAvservchannel = 0;
        this.sampleRate = 0;
        this.VideoAllFPS = 0;
        this.mVideoWith = 0;
        this.mVideoHeight = 0;
        this.mVideoCodec = 0;
        this.mAudioListenerCodec = 0;
        this.mAudioSpeakCodec = 0;
        this.videoFrmCount = 0;
        this.startRecvVideoTime = 0L;
        this.hwDecode = false;
        this.listening = false;
        this.outputFrameData = false;
        this.outputAudioData = false;
        this.changed = false;
        this.textureView = null;
        this.ioCtrlQueue = new IOCtrlQueue();
        this.videoFrameQueue = new FrameQueue();
        this.AudioFrameQueue = new FrameQueue();
        this.channel = -1;
        this.serviceType = -1L;
        this.VideoFPS = 0;
        this.VideoBPS = 0;
        this.AudioBPS = 0;
        this.flowInfoInterval = 0;
        this.mLocalRecording = null;
        // The constructor argument replaces the -1 set above, so getChannel returns the number
        // passed in.
        this.channel = channel;
        this.serviceType = -1L;
        this.flowInfoInterval = 0;
        this.AudioBPS = 0;
        this.VideoBPS = 0;
        this.VideoFPS = 0;
        // A LocalRecording is always created, so mLocalRecording is not null after construction
        // even though it is first set to null.
        this.mLocalRecording = new LocalRecording();
    }

    public void setOutputAudioData(boolean received) {
        this.outputAudioData = received;
    }

    public void setOutputFrameData(boolean output) {
        this.outputFrameData = output;
    }

    public synchronized int getAVIndex() {
        return this.avIndex;
    }

    public synchronized int getAvservchannel() {
        return this.mAvservchannel;
    }

    public int getChannel() {
        return this.channel;
    }

    public IOCtrlQueue getIoCtrlQueue() {
        return this.ioCtrlQueue;
    }

    public synchronized int getSampleRate() {
        return this.sampleRate;
    }

    public synchronized long getServiceType() {
        return this.serviceType;
    }

    public TextureView getmTextureView() {
        return this.textureView;
    }

    public boolean isHwDecode() {
        return this.hwDecode;
    }

    public boolean isListening() {
        return this.listening;
    }

    public boolean isOutputAudioData() {
        return this.outputAudioData;
    }

    public boolean isOutputFrameData() {
        return this.outputFrameData;
    }

    public boolean ismIsChanged() {
        return this.changed;
    }

    public void registerHardSnapshot(IHardSnapshot iHardSnapshot) {
        this.mIHardSnapshot = iHardSnapshot;
    }

    public synchronized void setAVIndex(int avIndex) {
        this.avIndex = avIndex;
    }

    public synchronized void setAvservchannel(int static_index) {
        this.mAvservchannel = static_index;
    }

    public void setHwDecode(boolean hwDecode) {
        this.hwDecode = hwDecode;
    }

    public void setListening(boolean listening) {
        this.listening = listening;
    }

    public synchronized void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public synchronized void setServiceType(long serviceType) {
        this.serviceType = serviceType;
        // Tests bit 4096 of the service type: 0x1000 | 0x3 gives 139, while 0x3 alone gives 141.
        // The value set in the constructor stays at 0 until this runs.
        this.mAudioSpeakCodec = (serviceType & 4096L) != 0 ? 139 : 141;
    }

    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
        // Marks the view as replaced so a renderer polling ismIsChanged can rebind to it.
        this.changed = true;
    }

    public void setmIsChanged(boolean mIsChanged) {
        this.changed = mIsChanged;
    }

    /**
     * Unlike setTextureView, this leaves the changed flag as it is, so no rebind is signalled.
     */
    public void setmTextureView(TextureView mTextureView) {
        this.textureView = mTextureView;
    }

    public void unregisterHardSnapshot() {
        this.mIHardSnapshot = null;
    }
}
