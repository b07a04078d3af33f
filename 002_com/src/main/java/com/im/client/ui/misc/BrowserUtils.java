/*
 * Opens a URL in an external program picked from the os.name property: htmlview on Linux, explorer
 * on Windows, and nothing on any other system. Launch failures are caught and logged together with
 * the system name.
 */
package com.im.client.ui.misc;

import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class BrowserUtils
{
    static final private Logger logger = LogManager.getLogger(BrowserUtils.class);

    public static void navigateUrl(String url) {
        Properties properties = System.getProperties();
        String osName = properties.getProperty("os.name");
        try {
            if (osName.indexOf("Linux") != -1) {
                Runtime.getRuntime()
                        .exec(new String[] { "htmlview", url });
            } else if (osName.indexOf("Windows") != -1) {
                Runtime.getRuntime()
                        .exec(new String[] { "explorer", url });
            }
        } catch (Exception e) {
            logger.error("Unknown OS:" + osName, e);
        }
    }
}
