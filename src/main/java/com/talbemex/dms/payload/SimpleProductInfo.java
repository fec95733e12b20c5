/*
 * Builds a product view with GTIN-14, UPC-E and extra-data fields from a payload path, after
 * loading the native "Utils" library once per class load. The static factory accepts only image
 * payloads with protocol "KE" and version "v9" and returns null otherwise. The getters forward to
 * the resulting PayloadInfo, and the description text is fixed at construction.
 */
package com.talbemex.dms.payload;

import android.support.annotation.NonNull;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.payload.PayloadInfo;

public class SimpleProductInfo
{
    static final String TAG = SimpleProductInfo.class.getName();

    static
    {
        System.loadLibrary("Utils");
    }

    private String description = null;

    private PayloadInfo mPayloadInfo;

    public String getGtin14()
    {
        return mPayloadInfo.getGtin14();
    }

    public String getUpcE()
    {
        return mPayloadInfo.getUpce();
    }

    public String getExtraDataType()
    {
        return mPayloadInfo.getExtraDataType();
    }

    public String getExtraData()
    {
        return mPayloadInfo.getExtraData();
    }

    /**
     * Null covers every rejected check as well as a null PayloadInfo, so callers must test the
     * result before use.
     */
    public static SimpleProductInfo getSimpleProductInfo(@NonNull String cpmPath)
    {
        SimpleProductInfo productResult = null;
        CpmBase cpm = new CpmBase(cpmPath);

        if (cpm.isImage())
        {
            if (cpm.getProtocol().equals("KE"))
            {
                if(cpm.getVersion().equals("v9"))
                {
                    PayloadInfo payloadInfo = com.talbemex.dms.internal.payload.PayloadInfo
                            .createPayloadInfo(cpmPath);
                    if (payloadInfo != null)
                    {
                        productResult = new SimpleProductInfo(payloadInfo);
                    }
                }
            }
        }

        return productResult;
    }

    private String describe()
    {
        return String.format("SimpleProductInfo( gtin14:%s upce:%s extraDataType:%s " +
                        "extraData:%s)", getGtin14(),getUpcE(), getExtraDataType(),
                getExtraData());
    }

    /**
     * The field is assigned before describe() because each getter that describe calls goes through
     * mPayloadInfo.
     */
    private SimpleProductInfo(PayloadInfo payloadInfo)
    {
        this.mPayloadInfo=payloadInfo;
        description = describe();
    }

    /**
     * Both null and an empty string come back as null; any other string is returned as is.
     */
    private static String makeNullIfEmpty(String string)
    {
        return (string == null || string.length() == 0) ? null : string;
    }

}
