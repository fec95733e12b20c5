package com.talbemex.dms.imported.utils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Tells what the text of a QR code is: isWebUri is true when the text is an http or https
 * address with a host, one a browser can open as it is.
 */
public class QRCodeResolver {
    public boolean isWebUri;

    public QRCodeResolver(String text) {
        try {
            URI uri = new URI(text);
            String scheme = uri.getScheme();
            isWebUri = ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null;
        } catch (URISyntaxException | NullPointerException e) {
            isWebUri = false;
        }
    }
}
