/*
 * Reverses HTML entity escaping in one left-to-right scan: htmlDecode finds each short &...; run
 * and asks decodeEntity for its replacement, copying the text unchanged when decodeEntity returns
 * null.
 */
package com.im.codec;

public class HttpCodec {

	/**
	 * Turns named (lt gt quot apos amp nbsp) and numeric HTML entities back into characters, in
	 * one pass, so "&amp;amp;lt;" gives "&amp;lt;".
	 */
	public static String htmlDecode(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			// Only an '&' looks ahead for a ';'; for other characters, or when no ';' follows, end
			// is -1 and the character is copied.
			int end = c == '&' ? s.indexOf(';', i) : -1;
			// Caps the name between & and ; at nine characters: in "a & b; c" the run " b" is
			// tried, gets null, and '&' is kept as text.
			if (end > i && end - i <= 10) {
				String entity = s.substring(i + 1, end);
				String rep = decodeEntity(entity);
				if (rep != null) {
					sb.append(rep);
					i = end + 1;
					continue;
				}
			}
			// Unknown or over-long entities leave the '&' in place and scanning resumes at the
			// very next character.
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static String decodeEntity(String e) {
		switch (e) {
		case "lt": return "<";
		case "gt": return ">";
		case "quot": return "\"";
		case "apos": return "'";
		case "amp": return "&";
		case "nbsp": return " ";
		default:
			try {
				if (e.startsWith("#x") || e.startsWith("#X")) {
					// Hex form: "#x41" parses as 65 and becomes 'A'; the value is cast to a single
					// char.
					return String.valueOf((char) Integer.parseInt(e.substring(2), 16));
				}
				if (e.startsWith("#")) {
					// Decimal form: "#65" also gives 'A'.
					return String.valueOf((char) Integer.parseInt(e.substring(1)));
				}
			} catch (NumberFormatException ex) {
				// Digits that do not parse, as in "#xZZ", give null, so htmlDecode keeps the
				// entity text as written.
				return null;
			}
			return null;
		}
	}
}
