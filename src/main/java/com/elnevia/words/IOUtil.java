package com.elnevia.words;

public class IOUtil {
	// Reverses the rolling XOR applied to word list files
	public final static void decodeBytes(byte[] bytes, int len) {
		// The key starts at 0x3a and grows by 13 per byte, wrapping within a byte. Applying it
		// twice restores the input.
		byte tmp = 0x3a;
		for (int i = 0; i < len; ++i) {
			bytes[i] ^= tmp;
			tmp += (byte) 13;
		}
	}
}
