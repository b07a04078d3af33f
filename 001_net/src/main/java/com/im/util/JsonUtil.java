/*
 * Formats and parses dates in one fixed pattern and holds a JsonConfig shared by all callers.
 */
package com.im.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sf.json.JsonConfig;

public class JsonUtil {

	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static JsonConfig jsonConfig = new JsonConfig();

	public static String getJsonDate(Date date) {
		// A new SimpleDateFormat per call, because that class keeps parsing state and is not
		// thread-safe to share.
		return new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	public static Date getJsonDate(String date) {
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(date);
		} catch (ParseException e) {
			// Text in any other layout becomes an unchecked IllegalArgumentException whose message
			// is the text itself.
			throw new IllegalArgumentException(date, e);
		}
	}
}
