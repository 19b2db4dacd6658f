/*
 * Checks a file against an expected MD5 by hashing it in 8 KB chunks and comparing the hex. Null
 * arguments, unreadable files and any exception all give false.
 */
package com.valrovan.sdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Util {

	/** Whether the hex MD5 of the file is md5 (any case). */
	public static boolean verify(File file, String md5) {
		if (file == null || md5 == null) {
			return false;
		}
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				digest.update(buf, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// %02x keeps the leading zero, so byte 0x0a gives 0a and -1 gives ff.
				hex.append(String.format("%02x", b));
			}
			return hex.toString().equalsIgnoreCase(md5);
		} catch (Exception e) {
			return false;
		}
	}
}
