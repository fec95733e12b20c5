/*
 * Stand-in code for the native library "Utils" (the maker's, not available): GS1 element string
 * parsing after the GS1 General Specifications, used by ShadowDataBarInfo and ShadowPayloadInfo.
 */
package com.talbemex.stubs.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a GS1 element string into its fields. Two forms are read: the human-readable one,
 * "(01)00012345678905(3103)001750", and the plain one, "0100012345678905" "3103001750", where a
 * variable-length field is ended by GS (ASCII 29) unless it is the last.
 */
final class Gs1ElementString {
    static final char GS = 29;

    /** One field: its AI, the AI's data title and the value. */
    static final class Field {
        final String ai;
        final String description;
        final String value;

        Field(String ai, String description, String value) {
            this.ai = ai;
            this.description = description;
            this.value = value;
        }
    }

    /** AI (a trailing 'n' stands for one decimal-point digit), fixed length or -max, title. */
    private static final Object[][] AIS = {
        {"00", 18, "SSCC"}, {"01", 14, "GTIN"}, {"02", 14, "CONTENT"},
        {"10", -20, "BATCH/LOT"}, {"11", 6, "PROD DATE"}, {"12", 6, "DUE DATE"},
        {"13", 6, "PACK DATE"}, {"15", 6, "BEST BEFORE or BEST BY"}, {"16", 6, "SELL BY"},
        {"17", 6, "USE BY or EXPIRY"}, {"20", 2, "VARIANT"}, {"21", -20, "SERIAL"},
        {"22", -20, "CPV"}, {"30", -8, "VAR. COUNT"}, {"37", -8, "COUNT"},
        {"240", -30, "ADDITIONAL ID"}, {"241", -30, "CUST. PART No."}, {"400", -30, "ORDER NUMBER"},
        {"410", 13, "SHIP TO LOC"}, {"414", 13, "LOC No."},
        {"310n", 6, "NET WEIGHT (kg)"}, {"320n", 6, "NET WEIGHT (lb)"},
        {"330n", 6, "GROSS WEIGHT (kg)"}, {"340n", 6, "GROSS WEIGHT (lb)"},
        {"390n", -15, "AMOUNT"}, {"392n", -15, "PRICE"}, {"7003", 10, "EXPIRY TIME"},
    };

    private static final Pattern BRACKETED = Pattern.compile("\\((\\d{2,4})\\)([^()]*)");

    private Gs1ElementString() {
    }

    /** The fields in order, or null when the string is not a well-formed element string. */
    static List<Field> parse(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        return text.charAt(0) == '(' ? parseBracketed(text) : parsePlain(text);
    }

    private static List<Field> parseBracketed(String text) {
        List<Field> fields = new ArrayList<>();
        Matcher m = BRACKETED.matcher(text);
        int end = 0;
        while (m.find() && m.start() == end) {
            Object[] ai = lookUp(m.group(1), 0);
            if (ai == null || aiLength(ai) != m.group(1).length() || !fits(ai, m.group(2).length())) {
                return null;
            }
            fields.add(new Field(m.group(1), (String) ai[2], m.group(2)));
            end = m.end();
        }
        return (end == text.length()) ? fields : null;
    }

    private static List<Field> parsePlain(String text) {
        List<Field> fields = new ArrayList<>();
        int pos = 0;
        while (pos < text.length()) {
            Object[] ai = lookUp(text, pos);
            if (ai == null) {
                return null;
            }
            int start = pos + aiLength(ai);
            int length = (Integer) ai[1];
            int end;
            if (length > 0) {
                end = start + length;
                if (end > text.length()) {
                    return null;
                }
            } else {
                end = text.indexOf(GS, start);
                end = (end < 0) ? text.length() : end;
            }
            String value = text.substring(start, end);
            if (!fits(ai, value.length()) || value.indexOf(GS) >= 0) {
                return null;
            }
            fields.add(new Field(text.substring(pos, start), (String) ai[2], value));
            pos = (end < text.length() && text.charAt(end) == GS) ? end + 1 : end;
        }
        return fields;
    }

    /** The table entry whose AI begins text at pos, or null. */
    private static Object[] lookUp(String text, int pos) {
        for (Object[] ai : AIS) {
            String code = (String) ai[0];
            int n = code.length();
            if (pos + n > text.length()) {
                continue;
            }
            String candidate = text.substring(pos, pos + n);
            boolean match = code.endsWith("n")
                    ? candidate.startsWith(code.substring(0, n - 1)) && Character.isDigit(candidate.charAt(n - 1))
                    : candidate.equals(code);
            if (match) {
                return ai;
            }
        }
        return null;
    }

    private static int aiLength(Object[] ai) {
        return ((String) ai[0]).length();
    }

    private static boolean fits(Object[] ai, int valueLength) {
        int length = (Integer) ai[1];
        return (length > 0) ? valueLength == length : valueLength >= 1 && valueLength <= -length;
    }
}
