package com.talbemex.dms.readers;

import android.content.Context;

import com.talbemex.dms.internal.SdkInitProvider;

/**
 * A reader failure. Built from a string resource id, its message is that resource's text.
 */
public class ReaderException extends Exception {

    public ReaderException(String message) {
        super(message);
    }

    public ReaderException(int stringResId) {
        super(textOf(stringResId));
    }

    private static String textOf(int stringResId) {
        Context context = SdkInitProvider.getAppContext();
        // Without a context the message falls back to the bare resource id, e.g. "reader error
        // #42".
        return context != null ? context.getString(stringResId) : "reader error #" + stringResId;
    }
}
