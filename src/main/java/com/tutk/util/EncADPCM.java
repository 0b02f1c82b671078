/*
 * Static native ADPCM encoding from ADPCMAndroid into a caller buffer; a library load failure is
 * only printed to standard output.
 */
package com.tutk.util;

public class EncADPCM
{
	static {
		try {
		    System.loadLibrary("ADPCMAndroid");
		} catch (UnsatisfiedLinkError e){
		    System.out.println(""+"loadLibrary(ADPCMAndroid),"+e.getMessage());
		}
	}
	
	static public native int ResetEncoder();
	static public native int Encode(byte[] pBufIn, int iLenIn, byte[] pBufOut);
}
