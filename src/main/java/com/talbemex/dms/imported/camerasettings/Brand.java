package com.talbemex.dms.imported.camerasettings;

import android.os.Build;

/**
 * Rule filter on Build.BRAND.
 */
public class Brand extends MatchBase {
    /**
     * Build.BRAND is read once, when the filter is constructed.
     */
    public Brand() {
        super(Build.BRAND);
    }
}
