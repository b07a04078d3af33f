/*
 * Proxy failure raised as an IOException, so code that already catches I/O errors catches it too;
 * each constructor puts the proxy type at the front of the message.
 */
package com.im.client.proxy;

import java.io.IOException;

public class ProxyException extends IOException {
	public ProxyException(ProxyInfo.ProxyType type, String message, Throwable cause) {
        // The cause is only joined into the message text through its string form; it is not
        // chained as the exception's cause.
        super("Proxy Exception " + type.toString() + " : " + message + ", " + cause);
    }

    public ProxyException(ProxyInfo.ProxyType type, String message) {
        super("Proxy Exception " + type.toString() + " : " + message);

    }

    public ProxyException(ProxyInfo.ProxyType type) {
        super("Proxy Exception " + type.toString() + " : " + "Unknown Error");
    }
}
