package com.synotor.app.task;

/**
 * Key helpers for the XXTEA device key: the device password starts with the key as 32 hex
 * characters (see Ekey), which give the 16 key bytes.
 */
public class XXtea {

	private static final int KEY_LEN = 16;

	/** 16 key bytes from the leading hex characters; missing characters leave zero bytes. */
	public static byte[] getKey(String devPassword) {
		byte[] key = new byte[KEY_LEN];
		if (devPassword == null) {
			return key;
		}
		// A trailing odd character is ignored, so a 5-character password fills only key[0] and
		// key[1].
		for (int i = 0; i < KEY_LEN && 2 * i + 1 < devPassword.length(); i++) {
			int high = Character.digit(devPassword.charAt(2 * i), 16);
			int low = Character.digit(devPassword.charAt(2 * i + 1), 16);
			// High nibble first, so "a5" gives 0xA5.
			key[i] = (byte) ((high << 4) | low);
		}
		return key;
	}

	/** Network to host order in place: reverses the bytes of each whole 4-byte word in the first len bytes. */
	public static void ntohl(byte[] data, int len) {
		// A tail shorter than a word stays as is: with len 6, bytes 4 and 5 keep their order.
		for (int i = 0; i + 3 < len; i += 4) {
			byte b0 = data[i];
			byte b1 = data[i + 1];
			data[i] = data[i + 3];
			data[i + 1] = data[i + 2];
			data[i + 2] = b1;
			data[i + 3] = b0;
		}
	}
}
