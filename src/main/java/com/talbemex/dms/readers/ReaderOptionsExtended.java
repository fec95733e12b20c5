package com.talbemex.dms.readers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Reader options that additionally hold byte array values.
 */

public class ReaderOptionsExtended extends ReaderOptions {
    /**
     * Byte-array entries are kept in a map separate from the inherited string entries, so the same
     * key can hold both a string and a byte value.
     */
    private HashMap<String, byte[]> mEntriesEx = new HashMap<>();

    /**
     * Get the byte array value from the options.
     *
     * @param key Identifies the option that the value is required.
     * @return Requested byte array, or null if not set.
     */
    public byte[] getValueBytes(String key) {
        return mEntriesEx.get(key);
    }

    /**
     * Set the option value for the specified option.
     *
     * @param key    Identifies the option that the value is to be set.
     * @param values Byte array value of the option.
     */
    public void setValue(String key, byte[] values) {
        mEntriesEx.put(key, values);
    }


    /**
     * Get the byte array value from the options
     */
    public static byte[] isOptionSet(@Nullable ReaderOptionsExtended ro, @NonNull String key) {
        // Despite its name, this returns the byte value itself, or null when there are no options
        // or the key is missing.
        byte[] Values = null;
        if (ro != null) {
            Values = ro.getValueBytes(key);
        }
        return Values;
    }

    /**
     * Lists the string keys set through the parent class and the byte-array keys.
     */
    @Override
    public Set<String> getKeys() {
        Set<String> keys = new HashSet<>(super.getKeys());
        keys.addAll(mEntriesEx.keySet());
        return keys;
    }

}
