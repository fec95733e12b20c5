/*
 * Declares string constants used as reader option keys inside the library, with no logic of its
 * own. Most are final, but OptionEntryPS and OptionEntryKB are mutable static fields, so any code
 * can reassign them at runtime.
 */
package com.talbemex.dms.internal;

/**
 * Reader option keys used inside the reader library that are not part of the public reader
 * options.
 */
public class ReaderOptionsInternal {

    public static final String CameraKbJson = "CameraKbJson";

    public static final String OptionEntry1 = "OptionEntry1";
    public static final String OptionEntry2 = "OptionEntry2";
    public static final String OptionEntry3 = "OptionEntry3";
    public static final String OptionEntry4 = "OptionEntry4";
    public static final String OptionEntry5 = "OptionEntry5";
    public static final String OptionEntry6 = "OptionEntry6";
    public static final String OptionEntry7 = "OptionEntry7";
    public static final String OptionEntry8 = "OptionEntry8";
    public static final String OptionEntry9 = "OptionEntry9";
    /**
     * Deprecated, so each use triggers a compiler warning, but the key remains available.
     */
    @Deprecated
    public static final String OptionEntry10 = "OptionEntry10";
    public static final String OptionEntry11 = "OptionEntry11";
    public static final String OptionEntry12 = "OptionEntry12";
    public static final String OptionEntry13 = "OptionEntry13";
    public static final String OptionEntry14 = "OptionEntry14";

    public static final String OptionEntryUN = "OptionEntryUN";

    public static final String OptionValue1  = "OptionValue1";
    public static final String OptionValue2  = "OptionValue2";
    public static final String OptionValue3  = "OptionValue3";
    /**
     * Not final, so this field is not a compile-time constant. Each read sees whatever value was
     * last assigned; the same holds for OptionEntryKB.
     */
    public static String OptionEntryPS  = "OptionEntryPS";

    public static String OptionEntryKB  = "OptionEntryKB";
}
