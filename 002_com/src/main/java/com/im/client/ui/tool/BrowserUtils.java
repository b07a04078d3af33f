/*
 * Opens a URL by launching an external program picked from the os.name system property: htmlview
 * on Linux, explorer on Windows, and nothing at all on any other system.
 */
package com.im.client.ui.tool;

import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class BrowserUtils {

	private static final Logger logger = LogManager.getLogger(BrowserUtils.class);

	public BrowserUtils() {
	}

	/**
	 * 在浏览器中打开URL，TODO 处理程序先要检测是否存在浏览器，然后再给出调用结果
	 * 
	 * @param url
	 */
	public static void navigateUrl(String url) {
		Properties props = System.getProperties();
		String os = props.getProperty("os.name");
		try {
			// Substring matches, so any OS name containing Linux or Windows qualifies; a failed
			// exec is logged and not rethrown.
			if (os.indexOf("Linux") != -1) // 针对linux系统
			{
				Runtime.getRuntime().exec(new String[] { "htmlview", url });
			} else if (os.indexOf("Windows") != -1) // 针对windows系统
			{
				Runtime.getRuntime().exec(new String[] { "explorer", url });
			}
		} catch (Exception ex) {
			logger.error("Unknown OS:" + os, ex);
		}
	}
}
