/*
 * Turns an image read into a fixed record of product identifiers. createPayloadInfo first checks
 * the read source. It then asks the native library for a JSON description keyed by version and
 * value, and parseJson copies the top-level codes plus the optional extra-data, SGTIN and
 * expanded-fresh sections into the private constructor. Fields are set only there and have no
 * setters, so an instance and its cached description never change after construction. The native
 * library is loaded in the static initializer, which runs before either native method can be
 * called.
 */
package com.talbemex.dms.internal.payload;

import android.support.annotation.NonNull;
import android.util.Log;

import com.talbemex.dms.imported.CpmBase;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadInfo {
    private static final String TAG = PayloadInfo.class.getName();

    static {
        // Runs once when the class is initialized; if the library can't be found, initialization
        // fails with UnsatisfiedLinkError and neither native method in this class can be used.
        System.loadLibrary("Utils");
    }

    private String mUpce;
    private String mGtin14;
    private String mSerialNumber;
    private String mCompanyPrefix;
    private String mItemReference;
    private String mIndicatorDigit;
    /**
     * Holds -1 when the JSON had no SGTIN section, which parseJson leaves as its default.
     */
    private int mFilterValue;
    private String mExtraData;
    private String mExtraDataType;
    private String mDatabar;
    private String mSellBy;
    private String mCount;
    private String mWeightInLbRange1;   // lbs
    private String mWeightInLbRange2;
    private String mWeightInKgRange1;   // kgs
    private String mWeightInKgRange2;
    private String mPrice;
    /**
     * Built once by describe() at the end of the constructor, from the fields set before it.
     */
    private String mDescription;

    public String getUpce() {
        return mUpce;
    }

    public String getGtin14() {
        return mGtin14;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getCompanyPrefix() {
        return mCompanyPrefix;
    }

    public String getItemReference() {
        return mItemReference;
    }

    public String getIndicatorDigit() {
        return mIndicatorDigit;
    }

    public int getFilterValue() {
        return mFilterValue;
    }

    public String getExtraData() {
        return mExtraData;
    }

    public String getExtraDataType() {
        return mExtraDataType;
    }

    public String getDatabar() {
        return mDatabar;
    }

    public String getSellBy() {
        return mSellBy;
    }

    public String getCount() {
        return mCount;
    }

    public String getWeightInLbRange1() {
        return mWeightInLbRange1;
    }

    public String getWeightInLbRange2() {
        return mWeightInLbRange2;
    }

    public String getWeightInKgRange1() {
        return mWeightInKgRange1;
    }

    public String getWeightInKgRange2() {
        return mWeightInKgRange2;
    }

    public String getPrice() {
        return mPrice;
    }

    /**
     * A stored 3 becomes "3", while the -1 default becomes null rather than "-1".
     */
    public String getFilterValueAsString() {
        return (mFilterValue == -1) ? null : String.valueOf(mFilterValue);
    }

    /**
     * Joins the prefix, the indicator digit plus item reference, and the serial with dots; prefix
     * 0614141, digit 1, reference 12345 and serial 400 give 0614141.112345.400. Returns null when
     * the prefix, indicator digit or serial is null.
     */
    public String getSgtin() {
        return (mCompanyPrefix != null && mIndicatorDigit != null && mIndicatorDigit != null && mSerialNumber != null) ?
                String.format("%s.%s%s.%s", mCompanyPrefix, mIndicatorDigit, mItemReference, mSerialNumber) : null;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Returns null unless the read is an image with protocol KE and type WOM1, the native lookup
     * returns text, and that text parses. The query is version and value joined by a dot, so
     * version v9 and value 1A2B give v9.1A2B.
     */
    public static PayloadInfo createPayloadInfo(@NonNull String cpmPath) {
        PayloadInfo payloadInfo = null;
        CpmBase base = new CpmBase(cpmPath);
        if (base.isImage()) {
            if (base.getProtocol().equals("KE") && base.getTypeString().equals("WOM1")) {
                String versionValue = String.format("%s.%s", base.getVersion(), base.getValue());
                String payloadJson = getPayloadInfo(versionValue);
                if (payloadJson != null) {
                    payloadInfo = parseJson(payloadJson);
                }
            }
        }

        return payloadInfo;
    }

    /**
     * Implemented in the Utils library; createPayloadInfo treats a null return as meaning there is
     * no payload.
     */
    private static native String getPayloadInfo(String resolverQuery);

    /**
     * Package-private bridge so PayloadInfoBase can reach the private native converter; the native
     * result is passed back unchanged.
     */
    static String convertUpceToGtin14(@NonNull String upceString) {
        return upceToGtin14(upceString);
    }

    private static native String upceToGtin14(String upceString);

    /**
     * Every top-level key read with getString or getInt is required, so a missing upce, gtin14,
     * databar or has_* flag throws JSONException and the whole parse yields null. A has_* flag
     * counts only when it equals 1, and then every key of that section is required as well.
     */
    private static PayloadInfo parseJson(String json) {
        PayloadInfo payloadInformation = null;
        String extraData = null;
        String extraDataType = null;
        String serialNumber = null;
        String companyPrefix = null;
        String itemReference = null;
        String indicatorDigit = null;
        int filterValue = -1;
        String sellBy = null;
        String count = null;
        String weightInLbRange1 = null;
        String weightInLbRange2 = null;
        String weightInKgRange1 = null;
        String weightInKgRange2 = null;
        String price = null;

        try {
            JSONObject object = new JSONObject(json);
            String upCEString = object.getString("upce");
            // Only the three top-level strings turn empty into null; fields inside the sections
            // keep empty strings as given.
            if (upCEString.isEmpty()) {
                upCEString = null;
            }

            String gtin14 = object.getString("gtin14");
            if (gtin14.isEmpty()) {
                gtin14 = null;
            }

            String databar = object.getString("databar");
            if (databar.isEmpty()) {
                databar = null;
            }

            if (object.getInt("has_extra_data") == 1) {
                JSONObject spid = object.getJSONObject("spid");
                extraData = spid.getString("extra_data");
                extraDataType = spid.getString("extra_data_type");
            }

            // Without this section filterValue keeps -1 and the SGTIN strings stay null, so
            // getSgtin returns null.
            if (object.getInt("has_sgtin") == 1) {
                JSONObject sgtin = object.getJSONObject("sgtin");
                serialNumber = sgtin.getString("serial_number");
                companyPrefix = sgtin.getString("company_prefix");
                itemReference = sgtin.getString("item_reference");
                indicatorDigit = sgtin.getString("indicator_digit");
                filterValue = sgtin.getInt("filter_value");
            }

            if (object.getInt("has_expanded_fresh") == 1) {
                JSONObject expanded_fresh = object.getJSONObject("expanded_fresh");
                sellBy = expanded_fresh.getString("sell_by");
                count = expanded_fresh.getString("count");
                weightInLbRange1 = expanded_fresh.getString("weight_in_lb_range_1");
                weightInLbRange2 = expanded_fresh.getString("weight_in_lb_range_2");
                weightInKgRange1 = expanded_fresh.getString("weight_in_kg_range_1");
                weightInKgRange2 = expanded_fresh.getString("weight_in_kg_range_2");
                price = expanded_fresh.getString("price");
            }


            payloadInformation = new PayloadInfo(upCEString, gtin14, serialNumber, companyPrefix,
                    itemReference, indicatorDigit, filterValue, extraData, extraDataType, databar, sellBy, count,
                    weightInLbRange1, weightInLbRange2, weightInKgRange1, weightInKgRange2, price);
        } catch (JSONException e) {
            // The full JSON text goes to the debug log, and the method falls through to return
            // null.
            Log.d(TAG, "Invalid json format: " + json);
        }

        return payloadInformation;
    }

    /**
     * Formats the filter value with %d, so a missing SGTIN shows as -1 rather than null.
     */
    private String describe() {
        return String.format("PayloadInformation( Upce:%s gtin14:%s serialNumber:%s companyPrefix:%s itemReference:%s" +
                        " indicatorDigit:%s filterValue:%d extraData:%s databar:%s sellBy:%s count:%s weightInLbRange1:%s weightInLbRange2:%s" +
                        " weightInKgRange1:%s weightInKgRange2:%s price:%s)",
                mUpce, mGtin14, mSerialNumber, mCompanyPrefix, mItemReference, mIndicatorDigit, mFilterValue, mExtraData,
                mDatabar, mSellBy, mCount, mWeightInLbRange1, mWeightInLbRange2, mWeightInKgRange1, mWeightInKgRange2, mPrice);
    }

    private PayloadInfo(String upce, String gtin14, String serialNumber, String companyPrefix, String itemReference,
                        String indicatorDigit, int filterValue, String extraData, String extraDataType, String databar, String sellBy, String count,
                        String weightInLbRange1, String weightInLbRange2, String weightInKgRange1, String weightInKgRange2, String price) {
        mUpce = upce;
        mGtin14 = gtin14;
        mSerialNumber = serialNumber;
        mCompanyPrefix = companyPrefix;
        mItemReference = itemReference;
        mIndicatorDigit = indicatorDigit;
        mFilterValue = filterValue;
        mExtraData = extraData;
        mExtraDataType = extraDataType;
        mDatabar = databar;
        mSellBy = sellBy;
        mCount = count;
        mWeightInLbRange1 = weightInLbRange1;
        mWeightInLbRange2 = weightInLbRange2;
        mWeightInKgRange1 = weightInKgRange1;
        mWeightInKgRange2 = weightInKgRange2;
        mPrice = price;
        // Must come after all the assignments above because describe reads every field; called
        // earlier, it would capture nulls and a filter value of 0.
        mDescription = describe();
    }
}
