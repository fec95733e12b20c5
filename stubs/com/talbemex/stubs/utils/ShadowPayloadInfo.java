/*
 * Stand-in for the native library "Utils" (the maker's, not available): the native methods of
 * PayloadInfo, as a Robolectric shadow. It decodes what public standards give: UPC-E expansion,
 * the EPC SGTIN-96 binary encoding and GS1 element strings, in the v9 value layout that CpmBase
 * documents. Simple-product extra data has no public layout and is never reported.
 */
package com.talbemex.stubs.utils;

import com.talbemex.dms.internal.payload.PayloadInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigInteger;
import java.util.List;

@Implements(value = PayloadInfo.class, isInAndroidSdk = false)
public class ShadowPayloadInfo {
    /** SGTIN-96 partition: company prefix bits and digits (item reference: 44 bits, 13 digits). */
    private static final int[][] PARTITIONS = {{40, 12}, {37, 11}, {34, 10}, {30, 9}, {27, 8}, {24, 7}, {20, 6}};

    /** "v9.&lt;subtype&gt;&lt;data&gt;" decoded into the JSON PayloadInfo reads, or null. */
    @Implementation
    protected static String getPayloadInfo(String resolverQuery) {
        if (resolverQuery == null || !resolverQuery.startsWith("v9.") || resolverQuery.length() < 5) {
            return null;
        }
        char subType = resolverQuery.charAt(3);
        String data = resolverQuery.substring(4);
        try {
            JSONObject json = new JSONObject().put("upce", "").put("gtin14", "").put("databar", "")
                    .put("has_extra_data", 0).put("has_sgtin", 0).put("has_expanded_fresh", 0);
            boolean decoded;
            switch (subType) {
                case '0': decoded = decodeGtin14(data, json); break;
                case '1': decoded = decodeSgtin96(data, json); break;
                case '2': decoded = decodeExpandedFresh(data, json); break;
                case '3': decoded = decodeUpce(data, json); break;
                default:  decoded = false; break;
            }
            return decoded ? json.toString() : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** UPC-E (6, 7 or 8 digits) expanded to UPC-A and padded to a GTIN-14, or null. */
    @Implementation
    protected static String upceToGtin14(String upceString) {
        if (upceString == null || !upceString.matches("\\d{6,8}")) {
            return null;
        }
        String upce = (upceString.length() == 6) ? "0" + upceString : upceString;
        upce = (upce.length() == 7) ? "0" + upce : upce;
        String d = upce.substring(1, 7);
        char last = d.charAt(5);
        String body;
        if (last <= '2') {
            body = d.substring(0, 2) + last + "0000" + d.substring(2, 5);
        } else if (last == '3') {
            body = d.substring(0, 3) + "00000" + d.substring(3, 5);
        } else if (last == '4') {
            body = d.substring(0, 4) + "00000" + d.charAt(4);
        } else {
            body = d.substring(0, 5) + "0000" + last;
        }
        body = "00" + upce.charAt(0) + body;
        return body + checkDigit(body);
    }

    private static boolean decodeGtin14(String gtin, JSONObject json) throws JSONException {
        if (!gtin.matches("\\d{14}") || checkDigit(gtin.substring(0, 13)) != gtin.charAt(13) - '0') {
            return false;
        }
        json.put("gtin14", gtin);
        return true;
    }

    private static boolean decodeSgtin96(String hex, JSONObject json) throws JSONException {
        if (!hex.matches("[0-9A-Fa-f]{24}")) {
            return false;
        }
        BigInteger bits = new BigInteger(hex, 16);
        int partition = field(bits, 82, 3).intValue();
        if (field(bits, 88, 8).intValue() != 0x30 || partition >= PARTITIONS.length) {
            return false;
        }
        int companyBits = PARTITIONS[partition][0];
        int companyDigits = PARTITIONS[partition][1];
        String company = pad(field(bits, 82 - companyBits, companyBits), companyDigits);
        String item = pad(field(bits, 38, 44 - companyBits), 13 - companyDigits);
        if (company == null || item == null) {
            return false;
        }
        String gtin = item.charAt(0) + company + item.substring(1);
        json.put("gtin14", gtin + checkDigit(gtin)).put("has_sgtin", 1).put("sgtin", new JSONObject()
                .put("serial_number", field(bits, 0, 38).toString())
                .put("company_prefix", company)
                .put("item_reference", item.substring(1))
                .put("indicator_digit", item.substring(0, 1))
                .put("filter_value", field(bits, 85, 3).intValue()));
        return true;
    }

    private static boolean decodeExpandedFresh(String hex, JSONObject json) throws JSONException {
        if (!hex.matches("([0-9A-Fa-f]{2})+")) {
            return false;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        List<Gs1ElementString.Field> fields = Gs1ElementString.parse(text.toString());
        if (fields == null) {
            return false;
        }
        StringBuilder databar = new StringBuilder();
        JSONObject fresh = new JSONObject();
        String[][] keys = {{"16", "sell_by"}, {"30", "count"}, {"3202", "weight_in_lb_range_1"},
            {"3203", "weight_in_lb_range_2"}, {"3102", "weight_in_kg_range_1"},
            {"3103", "weight_in_kg_range_2"}, {"3922", "price"}};
        for (String[] key : keys) {
            fresh.put(key[1], "");
        }
        for (Gs1ElementString.Field field : fields) {
            databar.append('(').append(field.ai).append(')').append(field.value);
            if (field.ai.equals("01")) {
                json.put("gtin14", field.value);
            }
            for (String[] key : keys) {
                if (key[0].equals(field.ai)) {
                    fresh.put(key[1], field.value);
                }
            }
        }
        json.put("databar", databar.toString()).put("has_expanded_fresh", 1).put("expanded_fresh", fresh);
        return true;
    }

    private static boolean decodeUpce(String upce, JSONObject json) throws JSONException {
        String gtin = upce.matches("[01]\\d{7}") ? upceToGtin14(upce) : null;
        if (gtin == null || gtin.charAt(13) != upce.charAt(7)) {
            return false;
        }
        json.put("upce", upce).put("gtin14", gtin);
        return true;
    }

    private static BigInteger field(BigInteger bits, int lowBit, int count) {
        return bits.shiftRight(lowBit).and(BigInteger.ONE.shiftLeft(count).subtract(BigInteger.ONE));
    }

    /** The number as exactly that many digits, or null when it has more. */
    private static String pad(BigInteger number, int digits) {
        String s = number.toString();
        return (s.length() > digits) ? null : "0".repeat(digits - s.length()) + s;
    }

    private static int checkDigit(String digits) {
        int sum = 0;
        for (int i = digits.length() - 1, weight = 3; i >= 0; i--, weight = 4 - weight) {
            sum += (digits.charAt(i) - '0') * weight;
        }
        return (10 - sum % 10) % 10;
    }
}
