package com.velveria.tdlink.audiodecodelibrary.util;

import java.util.List;

/**
 * Byte helpers for the meter's bus frames.
 */
public class DigitUtil {
	/**
	 * A frame's last byte is its checksum: the low 8 bits of the sum of all bytes before it.
	 */
	public static boolean confirmCheckSum(List<Byte> list) {
		return list.size() > 1 && getCheckSum(list, list.size() - 1) == byteToInt(list.get(list.size() - 1));
	}

	/** The low 8 bits of the sum of the first len bytes. */
	public static int getCheckSum(List<Byte> list, int len) {
		int sum = 0;
		for (int i = 0; i < len; i++) {
			sum += byteToInt(list.get(i));
		}
		return sum & 0xFF;
	}

	/** The byte as unsigned, 0 to 255. */
	public static int byteToInt(byte b) {
		return b & 0xFF;
	}
}
