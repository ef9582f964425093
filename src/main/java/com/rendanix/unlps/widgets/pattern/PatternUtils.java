package com.rendanix.unlps.widgets.pattern;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class PatternUtils {

	/**
	 * SHA-1 of the cell indices (row * 3 + column, one byte each) in drawing order, as lowercase
	 * hex. The same cells in the same order always give the same string.
	 */
	public static String patternToSha1String(List<PatternView.Cell> pattern) {
		byte[] bytes = new byte[pattern.size()];
		for (int i = 0; i < pattern.size(); i++) {
			bytes[i] = (byte) (pattern.get(i).row * 3 + pattern.get(i).column);
		}
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
