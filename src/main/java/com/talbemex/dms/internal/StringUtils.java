package com.talbemex.dms.internal;

/**
 * A small class of String-related helper functions for internal use
 * @exclude
 */
public class StringUtils {
    /**
     * Determine whether or not a field is considered empty. A String is empty if it is null, if it
     * is a zero length string, or if it is "null".
     * @param field the String to check
     * @return true if it's empty, false otherwise
     */
    public static boolean isFieldEmpty (String field)
    {
        // The literal text "null" counts as empty, so a value produced from a null object's string
        // form is treated as absent.
        return (field == null) || field.equals("null") || field.length() == 0;
    }

    /**
     * Zero-pad a field to a specific length if it is too short, or truncate the high order digits
     * if it is too long.
     * @param field the String to pad
     * @param length the length to make it
     * @return a String with the padded string in it
     */
    public static String padToLength (String field, int length)
    {
        // A null field throws here. A negative length makes diff negative, so substring throws as
        // well.
        int diff = length - field.length();
        if (diff > 0)
        {
            StringBuilder value = new StringBuilder(field);
            for (int i = 0; i < diff; i++)
            {
                value.insert(0, "0");
            }
            field = value.toString();
        }
        else if (diff < 0)
        {
            // High-order characters are removed, keeping the rightmost ones. For example, "12345"
            // at length 3 becomes "345" and "7" at length 3 becomes "007".
            field = field.substring(-diff);
        }
        return field;
    }
}
