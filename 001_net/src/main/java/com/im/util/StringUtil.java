package com.im.util;

public class StringUtil {

	/**
	 * The text after the last dot of the file name, or "" when it has none.
	 */
	public static String getFileExtensionName(String path) {
		String name = getShortFileName(path);
		int index = name.lastIndexOf('.');
		return index < 0 ? "" : name.substring(index + 1);
	}

	/**
	 * The file name without its folders; both / and \ separate.
	 */
	public static String getShortFileName(String path) {
		int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(index + 1);
	}

	public static String getSizeString(int size) {
		if (size < 1024) {
			return size + "B";
		}
		if (size < 1024 * 1024) {
			return String.format("%.1fKB", size / 1024.0);
		}
		return String.format("%.1fMB", size / (1024.0 * 1024));
	}
}
