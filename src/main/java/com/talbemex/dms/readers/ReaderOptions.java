package com.talbemex.dms.readers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Set;

/**
 * Base class for passing options to managers. Used by the options for Reading, Resolving, and also for
 * signaling from the UI for the Reader / Resolver.
 * <p/>
 * The following General Reader options are supported.
 * You may enable (disabled by default) to allow reading an inverted barcode
 * <p/>
 */

public class ReaderOptions {
    /**
     * These constants are keys, not values; each key maps to a string value in the options map.
     */
    public final static String ExtendedReadRange = "ExtendedReadRange";

    public final static String InvertedBarcodeInterval = "InvertedReadInterval";
    // The following options are deprecated.
    @SuppressWarnings({"unused", "DeprecatedIsStillUsed"})
    @Deprecated
    public final static String ImageRecognitionKey = "ImageRecognitionKey";
    @SuppressWarnings({"unused", "DeprecatedIsStillUsed"})
    @Deprecated
    public final static String ImageRecognitionServer = "ImageRecognitionServer";
    @SuppressWarnings({"unused", "DeprecatedIsStillUsed"})
    @Deprecated
    public final static String IR_Server_Labs = "IR_Server_Labs";
    @SuppressWarnings({"unused", "DeprecatedIsStillUsed"})
    @Deprecated
    public final static String IR_Server_Production = "IR_Server_Production";

    /**
     * All values are kept as strings; setValue with an int converts it, for example 5 becomes "5".
     */
    private HashMap<String, String> mEntries = new HashMap<>();

    /**
     * Get the key values for all entries in the options object.
     *
     * @return A set containing all the entries.
     */
    public Set<String> getKeys() {
        return mEntries.keySet();
    }

    /**
     * Get the option value for the specified option.
     *
     * @param key Identifies the option that the value is required.
     * @return Requested value, or null if not set.
     */
    public String getValue(String key) {
        return mEntries.get(key);
    }

    /**
     * Set the option value for the specified option.
     *
     * @param key   Identifies the option that the value is required.
     * @param value String representation of the value of the option.
     */
    public void setValue(String key, String value) {
        // A repeated key overwrites the earlier value, and a null value makes getValue return
        // null.
        mEntries.put(key, value);
    }


    /**
     * Set the option value for the specified option.
     *
     * @param key   Identifies the option that the value is required.
     * @param value int representation of the value of the option.
     */
    public void setValue(String key, int value) {
        mEntries.put(key, Integer.toString(value));
    }


    /**
     * Determine if the option is set to a particular value.
     */
    public static boolean isOptionSet(@Nullable ReaderOptions ro, @NonNull String key, @NonNull String shouldBeValue) {
        boolean isSet = false;
        if (ro != null) {
            String value = ro.getValue(key);
            // An exact, case-sensitive match is required, so "True" does not equal "true". Null
            // options and missing keys both count as not set.
            if (value != null && value.compareTo(shouldBeValue) == 0) {
                isSet = true;
            }
        }

        return isSet;
    }

    /**
     * Get an int value from the ReaderOptions.
     *
     * @param ro           The options to read from, may be null.
     * @param key          Identifies the option.
     * @param defaultValue Value returned when the option is missing or not a number.
     * @return The parsed option value, or defaultValue.
     */
    public static int getIntegerValue(@Nullable ReaderOptions ro, String key, int defaultValue) {
        int result = defaultValue;
        if (ro != null) {
            String resultStr = ro.getValue(key);
            if (resultStr != null) {
                try {
                    // A value that does not parse as an int, such as "1.5" or one outside int
                    // range, leaves defaultValue in place.
                    result = Integer.parseInt(resultStr);
                } catch (NumberFormatException e) {
                    //don't change the result
                }
            }
        }
        return result;
    }
}
