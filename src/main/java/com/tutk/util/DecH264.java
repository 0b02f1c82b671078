/*
 * Static native H.264 NAL decoding from H264Android into caller-allocated pixel and result arrays;
 * a load failure is only printed.
 */
package com.tutk.util;

public class DecH264
{
	static {
		try {
		    System.loadLibrary("H264Android");
		} catch (UnsatisfiedLinkError e){
		    System.out.println(""+"loadLibrary(H264Android),"+e.getMessage());
		}
	}
	
	static public native int InitDecoder();
	static public native int UninitDecoder();
	static public native int DecoderNal(byte[] pInput, int iLen, int[] pOutRet, byte[] pOutPixel, boolean bZoom);
}
