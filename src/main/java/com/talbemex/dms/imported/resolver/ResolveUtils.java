/*
 * Helpers that sort payloads into code types and produce local resolve results and resolver paths.
 * isResolvable tells which payloads need the resolver service. simulateResolver builds a
 * ResolvedContainer locally for the other kinds, mostly as a shopping-search link.
 * buildFastPathBasePath and reformatForResolve build the server path. reformatFromResolve undoes
 * the hex encoding on the last path segment.
 */
package com.talbemex.dms.imported.resolver;

import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.imported.utils.QRCodeResolver;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

public class ResolveUtils {
    /**
     * Fixed prefix that buildFastPathBasePath puts before the encoded path.
     */
    private static final String FP_URL = "/api/v2/linkcpm/";
    private static final String TAG = "ResolveUtils";
    /**
     * Joins prefix, encoded path and optional query suffix with no separators.
     */
    private static final String FP_SERVER_FORMAT = "%s%s%s";
    public static final String Smart_Label_Parameter = "?type=SmartLabel";
    /**
     * Shopping search template; the single %s receives the URL-encoded code value.
     */
    public static final String googleSearch = "https://www.google.com/search?q=%s&tbm=shop";

    /**
     * False for QR, Code 39, Code 128, DataBar, ITF and obscured payloads, and for image
     * watermarks of version v9 subtype 2. These are the kinds simulateResolver handles locally.
     */
    public static boolean isResolvable(Payload payload) {
        CpmBase cpm = new CpmBase(payload.getPayloadString());
        boolean resolvable = (!cpm.isQRCode() && !cpm.isCode39() && !cpm.isCode128() && !cpm.isDataBar() && !cpm.isObscured() && !cpm.isCodeITF() &&
                (!cpm.isImageWatermark() || ((cpm.getVersion().compareTo("v9") != 0) || cpm.getSubType() != 2)));
        return resolvable;
    }

    /**
     * Chooses title, description and url by payload kind. Kinds matching no branch keep a null
     * title, an empty description and the raw payload value as url. The result is always marked
     * "RESOLVED" with no error.
     */
    public static ResolvedContainer simulateResolver(String fpUrl, Payload payload) {
        String title = null;
        String description = "";

        CpmBase cpm = new CpmBase(payload.getPayloadString());

        String url = cpm.getValue();

        if (cpm.isObscured()) {
            title = SdkInitProvider.getAppContext().getResources().getString(R.string.title_smart_label);
            // The smart-label link is the given server prefix plus the fast-path path with the
            // SmartLabel query added.
            url = fpUrl + buildFastPathBasePath(cpm.getCpmPath(), true);
        } else if (cpm.isCode39() || cpm.isCode128() || cpm.isDataBar() || cpm.isCodeITF()) {
            title = cpm.getValue();

            try {
                url = String.format(googleSearch, URLEncoder.encode(title, "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }

        } else if (cpm.isQRCode()) {
            // If it is a QRCode with URL, we keep it clean, so just visit that url, without investing much in it.
            title = cpm.getValue();
            QRCodeResolver qrCodeResolver = new QRCodeResolver(title);
            // A QR code that is a web URI keeps its value as the url. Any other text is sent to
            // the shopping search.
            if (!qrCodeResolver.isWebUri) {
                try {
                    url = String.format(googleSearch, URLEncoder.encode(title, "UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
            }
        } else if ((cpm.getVersion().compareTo("v9") == 0) && (cpm.getSubType() == 2)) {
            // Watermarks. Do special handling to give the GS1 digits
            String barcodeDigits = payload.getRepresentation(Payload.BasicRepresentation.DataBar);
            String gs1digits = payload.getRepresentation(Payload.BasicRepresentation.GTIN_14);

            title = SdkInitProvider.getAppContext().getResources().getString(R.string.title_expanded_fresh);
            description = barcodeDigits;

            try {
                url = String.format(googleSearch, URLEncoder.encode(gs1digits, "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }

        ResolvedContent payoff = new ResolvedContent(payload, title, description, "", url, null, cpm.getCpmPath(), true);
        // Current time in milliseconds, narrowed to int for the container's timestamp.
        int time = (int) new Date().getTime();//returns ms since 1970
        return new ResolvedContainer(payload, payoff, "RESOLVED", time);
    }

    /**
     * Without a server prefix, an obscured payload's url is just the relative fast-path path.
     */
    public static ResolvedContainer simulateResolver(Payload payload) {
        return simulateResolver("", payload);
    }

    /**
     * An obscured path is used as its own CPM path; others are first converted to their obscured
     * form. Then prefix, hex-encoded path and optional suffix are joined.
     */
    public static String buildFastPathBasePath(String cpmPath, boolean addSmartLabelParam) {
        CpmBase cpm = new CpmBase(cpmPath);
        String path = cpmPath;
        if (cpm.isObscured()) {
            // The payload string is given. Get the CpmPath and leave it at that.
            path = cpm.getCpmPath();
        } else {
            path = cpm.getObscuredCpmPath(true);
        }

        // For an encoded path P with the flag set, the result is FP_URL + P + "?type=SmartLabel".
        path = String.format(Locale.US, FP_SERVER_FORMAT, FP_URL, reformatForResolve(path), (addSmartLabelParam) ? Smart_Label_Parameter : "");
        return path;
    }

    /**
     * Only plain 1D barcodes are rewritten. Other kinds are returned unchanged.
     */
    public static String reformatForResolve(String cpmPath) {
        // Every character of the payload is written as two hex digits
        CpmBase cpm = new CpmBase(cpmPath);

        if (cpm.is1DBarCode() && !cpm.isCode39() && !cpm.isCode128() && !cpm.isDataBar() && !cpm.isCodeITF()) {
            // Splits on literal dots. Every segment but the last is copied back with its dot, and
            // only the last is hex-encoded.
            String[] items = cpmPath.split("[.]");

            StringBuilder newPath = new StringBuilder();
            for (int i = 0; i < items.length; i++) {
                if (i == items.length - 1) {
                    String baseString = items[items.length - 1];
                    StringBuilder sb = new StringBuilder();

                    for (int j = 0; j < baseString.length(); j++) {
                        // Each character becomes its code in two uppercase hex digits. A last
                        // segment "123" becomes "313233", so "a.b.123" becomes "a.b.313233".
                        sb.append(String.format("%02X", (int) baseString.charAt(j)));
                    }
                    newPath.append(sb.toString());
                } else {
                    newPath.append(items[i]);
                    newPath.append(".");
                }
            }
            Log.d(TAG, "Resolving CPM Path: " + newPath.toString());

            cpmPath = newPath.toString();
        }
        return cpmPath;
    }

    /**
     * Expects an even-length hex last segment; an odd length makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public static String reformatFromResolve(String resolverPath) {
        // Reverses reformatForResolve: every two hex digits of the payload are parsed as a character code,
        // and the digit value (code minus 48) is written back.

        CpmBase cpm = new CpmBase(resolverPath);
        // Uses the same type test as reformatForResolve, so only paths that function would have
        // changed are decoded.
        if (!cpm.is1DBarCode() || cpm.isCode39() || cpm.isCode128() || cpm.isDataBar() || cpm.isCodeITF()) {
            return resolverPath;
        }
        String[] items = resolverPath.split("[.]");

        StringBuilder newPath = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i == items.length - 1) {
                String baseString = items[items.length - 1];
                StringBuilder sb = new StringBuilder();

                // Each pair of hex digits in the baseString is one character code; subtract 48 to get the digit
                for (int j = 0; j < baseString.length(); j += 2) {
                    // The pair "31" parses to 49, and 49 - 48 = 1. So "313233" decodes back to
                    // "123".
                    int result = Integer.parseInt(baseString.substring(j, j + 2), 16) - 48;
                    sb.append(Integer.toString(result));
                }
                newPath.append(sb.toString());
            } else {
                newPath.append(items[i]);
                newPath.append(".");
            }
        }

        Log.d(TAG, "Resolving CPM Path: " + newPath.toString());
        return newPath.toString();
    }
}
