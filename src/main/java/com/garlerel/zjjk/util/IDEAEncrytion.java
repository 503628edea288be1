/*
 * Encrypts text with the IDEA block cipher under one key, expanded once into the static subkey
 * table. getEncString turns the text into UTF-8 bytes, pads them with zeros to whole 8-byte blocks
 * and splits each block into four 16-bit words. Each block goes through encryptBlock with the
 * shared subkeys, and its output words are appended as hex. The key expansion and the block step
 * are package-visible, so they can be used apart from the hex wrapper.
 */
package com.garlerel.zjjk.util;

import java.io.UnsupportedEncodingException;

/**
 * IDEA block cipher (64-bit blocks, 128-bit key) in ECB mode with the app's fixed key: the text's
 * UTF-8 bytes, zero-padded to whole blocks, encrypted and written as upper-case hex.
 */
public class IDEAEncrytion {

	private static final String KEY = "truckmarket.zjjk";
	private static final int[] SUBKEYS = expandKey(KEY);

	public static String getEncString(String text) {
		byte[] data;
		try {
			data = (text == null ? "" : text).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		// An empty or null text still gives one block of zeros; 9 bytes give (9 + 7) / 8 = 2
		// blocks.
		int blocks = Math.max(1, (data.length + 7) / 8);
		byte[] padded = new byte[blocks * 8];
		System.arraycopy(data, 0, padded, 0, data.length);
		StringBuilder hex = new StringBuilder();
		for (int b = 0; b < blocks; b++) {
			int[] x = new int[4];
			for (int i = 0; i < 4; i++) {
				// Two bytes form one big-endian 16-bit word; masking with 0xff stops negative
				// bytes from sign-extending.
				x[i] = ((padded[b * 8 + 2 * i] & 0xff) << 8) | (padded[b * 8 + 2 * i + 1] & 0xff);
			}
			for (int word : encryptBlock(x, SUBKEYS)) {
				// Four hex digits per word, so each block adds 16 characters.
				hex.append(String.format("%04X", word));
			}
		}
		return hex.toString();
	}

	static int[] expandKey(String key) {
		byte[] k;
		try {
			k = key.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		int[] words = new int[8];
		for (int i = 0; i < 8; i++) {
			// The key must give at least 16 UTF-8 bytes; only the first 16 are used, as eight
			// big-endian words.
			words[i] = ((k[2 * i] & 0xff) << 8) | (k[2 * i + 1] & 0xff);
		}
		return expandKey(words);
	}

	/** The 52 encryption subkeys from the eight 16-bit key words. */
	static int[] expandKey(int[] keyWords) {
		int[] z = new int[52];
		System.arraycopy(keyWords, 0, z, 0, 8);
		for (int i = 8; i < 52; i++) {
			// Each group of eight subkeys is the previous group's 128 bits rotated left by 25.
			// Every word takes 9 bits from one word and 7 from the next, and the last two
			// positions wrap around to the start of that group.
			int base = (i / 8 - 1) * 8;
			int j = i % 8;
			if (j < 6) {
				z[i] = ((z[base + j + 1] << 9) | (z[base + j + 2] >>> 7)) & 0xffff;
			} else if (j == 6) {
				z[i] = ((z[base + 7] << 9) | (z[base] >>> 7)) & 0xffff;
			} else {
				z[i] = ((z[base] << 9) | (z[base + 1] >>> 7)) & 0xffff;
			}
		}
		return z;
	}

	static int[] encryptBlock(int[] in, int[] z) {
		int x1 = in[0], x2 = in[1], x3 = in[2], x4 = in[3];
		int k = 0;
		for (int round = 0; round < 8; round++) {
			// Each round uses six subkeys, so after eight rounds k is 48 and four remain for the
			// output step.
			x1 = mul(x1, z[k++]);
			x2 = (x2 + z[k++]) & 0xffff;
			x3 = (x3 + z[k++]) & 0xffff;
			x4 = mul(x4, z[k++]);
			int t2 = mul(x1 ^ x3, z[k++]);
			int t1 = mul((t2 + (x2 ^ x4)) & 0xffff, z[k++]);
			t2 = (t1 + t2) & 0xffff;
			x1 ^= t1;
			x4 ^= t2;
			t2 ^= x2;
			// x2 and x3 trade places every round; the output step below takes x3 before x2 to undo
			// the last swap.
			x2 = x3 ^ t1;
			x3 = t2;
		}
		return new int[]{mul(x1, z[k]), (x3 + z[k + 1]) & 0xffff, (x2 + z[k + 2]) & 0xffff, mul(x4, z[k + 3])};
	}

	/** Multiplication modulo 2^16 + 1, where 0 stands for 2^16. */
	private static int mul(int a, int b) {
		// Mapping 0 to 65536 keeps every operand invertible modulo 65537; a product of 65536 is
		// masked back to 0.
		long x = a == 0 ? 0x10000 : a;
		long y = b == 0 ? 0x10000 : b;
		return (int) ((x * y) % 0x10001) & 0xffff;
	}
}
