/*
 * Tests a rule's matches, contains and startsWith patterns against Build.MANUFACTURER, given at
 * construction.
 */
package com.talbemex.dms.imported.camerasettings;

import android.os.Build;

/**
 * Rule filter on Build.MANUFACTURER.
 */
public class Manufacturer extends MatchBase {
    public Manufacturer() {
        super(Build.MANUFACTURER);
    }
}
