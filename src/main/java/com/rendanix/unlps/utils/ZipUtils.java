package com.rendanix.unlps.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

	/**
	 * Extracts every entry of the zip under destDir, keeping the entries' folders.
	 */
	public static void unzip(String zipPath, String destDir) throws IOException {
		String base = new File(destDir).getCanonicalPath() + File.separator;
		ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(destDir, entry.getName());
				// Same rule as Instances.getFileInFolder: nothing is written outside the folder.
				if (!file.getCanonicalPath().startsWith(base)) {
					throw new IOException("Entry outside folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			zip.close();
		}
	}
}
