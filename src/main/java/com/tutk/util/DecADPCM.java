/*
 * Static native ADPCM decoding from ADPCMAndroid; a library load failure is only printed to
 * standard output.
 */
package com.tutk.util;

public class DecADPCM
{
	static {
		try {
		    System.loadLibrary("ADPCMAndroid");
		} catch (UnsatisfiedLinkError e){
		    System.out.println(""+"loadLibrary(ADPCMAndroid),"+e.getMessage());
		}
	}
	
	static public native int ResetDecoder();
	static public native int Decode(byte[] pBufIn, int iLenIn, byte[] pBufOut);
}
