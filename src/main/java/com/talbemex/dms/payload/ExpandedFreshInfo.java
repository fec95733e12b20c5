/*
 * Wraps the decoded fields of a fresh-item image payload and exposes them through string getters.
 * getExpandedFreshInfo only builds one when the CPM is an image with protocol "KE" and version
 * "v9", and PayloadInfo.createPayloadInfo returns non-null; in every other case it returns null.
 * Each getter reads from the held PayloadInfo. The description string is built once, in the
 * constructor.
 */
package com.talbemex.dms.payload;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.payload.PayloadInfo;

public class ExpandedFreshInfo {
    static {
        // Runs once, when the class is initialised, so the native "Utils" library is loaded before
        // any instance exists.
        System.loadLibrary("Utils");
    }

    static final String TAG = ExpandedFreshInfo.class.getName();
    private PayloadInfo mPayloadInfo;
    private String mDescription = null;

    private ExpandedFreshInfo(PayloadInfo payloadInfo) {
       mPayloadInfo = payloadInfo;
       // describe calls the getters, which read mPayloadInfo, so this must follow the assignment
       // above. The text is fixed from this point on.
       mDescription = describe();
    }

    public String getGtin14() {
        return mPayloadInfo.getGtin14();
    }

    @Nullable
    public String getPrice() {
        return mPayloadInfo.getPrice();
    }
    public String getDescription() { return mDescription; }

    public String getWeightLb() {
        return mPayloadInfo.getWeightInLbRange1();
    }

    public String getWeightKg() {
        return mPayloadInfo.getWeightInKgRange1();
    }

    public String getItemCount() {
        return mPayloadInfo.getCount();
    }

    public String getSellByDate() {
        return mPayloadInfo.getSellBy();
    }

    public String getDataBar() {
        return mPayloadInfo.getDatabar();
    }

    public static ExpandedFreshInfo getExpandedFreshInfo(@NonNull String cpmPath) {
        CpmBase cpm = new CpmBase(cpmPath);
        ExpandedFreshInfo freshResult = null;

        // All three checks must pass. Any other CPM, including a KE image of another version,
        // yields null without parsing the payload.
        if (cpm.isImage()
                && cpm.getProtocol().equals("KE")
                && cpm.getVersion().equals("v9")) {

            PayloadInfo payloadInfo = PayloadInfo.createPayloadInfo(cpmPath);
            if (payloadInfo != null) {
                freshResult = new ExpandedFreshInfo(payloadInfo);
            }
        }

        return freshResult;
    }

    private String describe() {

        return String.format("ExpandedFreshInfo( Gtin14:%s price:%s weightLb:%s weightKg:%s itemCount:%s sellByDate:%s databar:%s)",
                getGtin14(), getPrice(), getWeightLb(), getWeightKg(), getItemCount(), getSellByDate(), getDataBar());
    }
}
