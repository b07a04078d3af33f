/*
 * File helpers: a copy that first creates the target's folders, a recursive listing of plain
 * files, and an MD5 of a file's content read in pieces and hex-encoded by HexCodec.
 */
package com.im.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import com.im.codec.HexCodec;

public class FileUtil {

	public static void copyFile(File from, File to) throws IOException {
		// getAbsoluteFile gives a bare relative name like "a.txt" a parent folder; without it
		// getParentFile would be null.
		File dir = to.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		// An existing target file is overwritten rather than making the copy fail.
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Every file below dir, in its sub-folders too; folders themselves are not listed.
	 */
	public static List<File> getFileList(File dir) {
		List<File> list = new ArrayList<File>();
		// listFiles returns null when dir is not a folder or cannot be read, so such a dir yields
		// an empty list.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					list.addAll(getFileList(f));
				} else {
					list.add(f);
				}
			}
		}
		return list;
	}

	/**
	 * MD5 of the file's bytes, as 32 lowercase hex digits.
	 */
	public static String getHashMD5(File file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[8192];
			int len;
			// Reading 8 KB at a time keeps large files out of memory; read returns -1 at end of
			// file, which ends the loop.
			while ((len = in.read(buf)) > 0) {
				md.update(buf, 0, len);
			}
		}
		return HexCodec.encode(md.digest());
	}
}
