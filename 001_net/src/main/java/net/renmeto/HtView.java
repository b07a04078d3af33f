/*
 * Renders a Hashtable as lines of "value : key"; each key is cast to String, so other key types
 * throw.
 */
package net.renmeto;

import java.util.Enumeration;
import java.util.Hashtable;

public class HtView {
	public static String view(Hashtable ht) {
		StringBuffer sb = new StringBuffer();
		Enumeration e = ht.keys();
		while (e.hasMoreElements()) {
			String s = (String) e.nextElement();
			sb.append(ht.get(s) + " : " + s+"\n");
		}
		return sb.toString();
	}
}
