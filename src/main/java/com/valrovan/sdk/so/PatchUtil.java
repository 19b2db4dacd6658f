package com.valrovan.sdk.so;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * 增量包合并（bsdiff格式）
 */
public class PatchUtil {
	/**
	 * Writes oldApk with the patch applied to newApk. Returns 0 on success, -1 on failure.
	 */
	public static int createPatch(String oldApk, String newApk, String patch) {
		try {
			byte[] oldBytes = Files.readAllBytes(new File(oldApk).toPath());
			byte[] patchBytes = Files.readAllBytes(new File(patch).toPath());
			OutputStream out = new FileOutputStream(newApk);
			try {
				Patch.patch(oldBytes, patchBytes, out);
			} finally {
				out.close();
			}
			return 0;
		} catch (Throwable e) {
			e.printStackTrace();
			return -1;
		}
	}
}
