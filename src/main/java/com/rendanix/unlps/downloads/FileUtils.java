package com.rendanix.unlps.downloads;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * The last segment of the path, e.g. "a/b/c.png" gives "c.png".
	 */
	public static String getFileName(String path) {
		return new File(path).getName();
	}

	/**
	 * Copies from over to, replacing it, and creates to's folder when absent.
	 */
	public static void copyFile(File from, File to) throws IOException {
		to.getParentFile().mkdirs();
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
