package com.talbemex.dms.internal.payload;

import com.talbemex.dms.imported.CpmBase;

/**
 * Picks the payload-info variant that fits a CPM.
 */
public class PayloadInfoFactory {

    // v9 payloads and encoded UPC-E use the extended payload info.
    public static PayloadInfoBase createPayloadInfo(CpmBase cpm) {
        // The version match ignores case, so "V9" also selects the extended variant.
        if (cpm.getVersion().equalsIgnoreCase("v9") || cpm.isEncodedUPCE()) {
            return new PayloadInfoExtended(cpm);
        } else {
            return new PayloadInfoBase(cpm);
        }
    }
}
