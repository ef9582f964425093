package com.rendanix.unlps.downloads;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
