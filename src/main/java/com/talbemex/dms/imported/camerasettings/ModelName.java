package com.talbemex.dms.imported.camerasettings;

import android.os.Build;

/**
 * Rule filter on Build.MODEL.
 */
public class ModelName extends MatchBase {
    /**
     * Build.MODEL is read once, when the filter is constructed.
     */
    public ModelName() {
        super(Build.MODEL);
    }
}
