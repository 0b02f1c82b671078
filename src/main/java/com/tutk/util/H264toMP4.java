/*
 * Static native bindings from the mp4 library that pack H.264 NAL units into an MP4 file at a
 * given path.
 */
package com.tutk.util;

public class H264toMP4 {
	static {
		System.loadLibrary ("mp4");
	}

	public static native int mp4init (String filePath, int startFPS, int lastFPS);
	public static native void mp4packvideo (byte[] naluData, int naluSize, int overlaySez, int isIframe);
	public static native void mp4close ();
	
}
