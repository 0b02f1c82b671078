/*
 * Static native MP3 decoding from Mp3Android, set up with channels and sample rate; a load failure
 * is only printed.
 */
package com.tutk.util;

public class DecMp3
{
	static {
		try {
		    System.loadLibrary("Mp3Android");
		} catch (UnsatisfiedLinkError e){
		    System.out.println(""+"loadLibrary(Mp3Android),"+e.getMessage());
		}
	}
	
	static public native int InitDecoder(int channels, int samplerate);
	static public native int UninitDecoder();
	static public native int Decode(byte[] pBufIn, int iLenIn, byte[] pBufOut);
}
