/*
 * Tests a rule's patterns against Build.HARDWARE, passed to MatchBase at construction.
 */
package com.talbemex.dms.imported.camerasettings;

import android.os.Build;

/**
 * Rule filter on Build.HARDWARE.
 */
public class Hardware extends MatchBase {
    public Hardware() {
        super(Build.HARDWARE);
    }
}
