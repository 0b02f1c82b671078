/*
 * Converts G.711 A-law bytes to 16-bit linear samples and back, using lookup tables inherited from
 * G711Base.
 */
package com.tutk.util;

public class PCMA extends G711Base {

	public static void alaw2linear(byte[] indata, short[] outdata, int len) {
		for (int j = 0; j < len; j++) {
			outdata[j] = alawToLinearTable[(indata[j] & 0xFF)];
		}
	}

	public static byte[] alaw2linear(byte[] indata, int len) {
		// The output is little-endian: the low byte comes first. For example, 3 input bytes give 6
		// output bytes.
		byte[] outdata = new byte[len * 2];
		for (int i = 0, j = 0; j < len; j++) {
			short temp = alawToLinearTable[indata[j] & 0xFF];
			outdata[i++] = (byte) (temp & 0xFF);
			outdata[i++] = (byte) ((temp >> 8) & 0xFF);
		}
		return outdata;
	}

	public static void alaw2linear(byte[] indata, short[] outdata, int retlen, int len) {
	    for (int i = 0; i < retlen; i++) {
            // Output i reads input i / len, so each input byte repeats len times. With len 2,
            // outputs 0 and 1 both come from input 0.
            outdata[i] = alawToLinearTable[(indata[i / len] & 0xFF)];
	    }
	}

	public static void linear2alaw(short[] indata, int offset, byte[] outdata, int len) {
		for (int i = 0; i < len; i++) {
			// Masking turns the signed short into an unsigned index; for example, -1 becomes
			// 65535.
			outdata[i] = linearToAlawTable[indata[i + offset] & 0xFFFF];
		}
	}

}
