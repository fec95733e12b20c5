/*
 * Declares string constants that serve as data dictionary entry keys inside the library. The class
 * has no state or logic beyond these values.
 */
package com.talbemex.dms.internal;

/**
 * Data dictionary entry keys used inside the reader library that are not part of the public
 * DataDictionary.
 */
public class DataDictionaryInternal {
    /**
     * Deprecated, so each use triggers a compiler warning, but the key is still declared and
     * usable.
     */
    @Deprecated
    public static final String ImageRec_Server_Json = "IR_Server_Json";
    public static final String Reader = "Reader";
    public static final String  WatermarkType = "_WatermarkType";
    public static final String  BarcodeLocation = "BarcodeLocation";
    public static final String  PayloadId = "_PayloadId";
    public static final String  FineLocationX = "_FineLocationX";
    public static final String  FineLocationY = "_FineLocationY";
    public static final String BlockLocations = "_BlockLocations";
    public static final String MarkLocationArray = "_MarkLocationArray";
    public static final String TimeToReadMicroseconds = "_TimeToReadMicroseconds";
    public static final String CoarseScale = "_CoarseScale";
    public static final String FineScale = "_FineScale";
    /**
     * The SuppressWarnings annotations on this and the next four keys only silence unused-symbol
     * warnings. They don't change the constants.
     */
    @SuppressWarnings("unused")
    public static final String MessageCorrelation = "_MessageCorrelation";
    @SuppressWarnings("unused")
    public static final String  NumMarks = "_NumMarks";
    @SuppressWarnings("unused")
    public static final String  SignalStrength = "_SignalStrength";
    @SuppressWarnings("unused")
    public static final String  CenterX = "_CenterX";
    @SuppressWarnings("unused")
    public static final String  CenterY = "_CenterY";
    public static final String DESVersion = "_DESVersion";
    /**
     * Unlike the other keys, this value and the next one end with an underscore.
     */
    public static final String Scheduler_Data = "Scheduler_";
    public static final String Elapsed_Time = "Elapsed_";
}
