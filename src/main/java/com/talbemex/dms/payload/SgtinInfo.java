/*
 * Builds an SGTIN view of a payload path and loads the native "Utils" library when the class is
 * first used. The static factory parses the path with CpmBase and goes on only for an image
 * payload whose protocol is "KE" and whose version is "v9"; only then does it ask PayloadInfo to
 * build the details. Each getter forwards to that PayloadInfo, and the description string is
 * composed once in the constructor from the getters.
 */
package com.talbemex.dms.payload;

import android.support.annotation.NonNull;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.payload.PayloadInfo;

public class SgtinInfo
{
    static final String TAG = SgtinInfo.class.getName();

    /**
     * Runs once at class load, before any factory call can run, so the class cannot be initialized
     * if the library fails to load.
     */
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

    public String getSgtin()
    {
        return mPayloadInfo.getSgtin();
    }

    public String getDescription()
    {
        return description;
    }

    public String getIndicatorDigit()
    {
        return mPayloadInfo.getIndicatorDigit();
    }

    public String getCompanyPrefix()
    {
        return mPayloadInfo.getCompanyPrefix();
    }

    public String getItemReference()
    {
        return mPayloadInfo.getItemReference();
    }

    public String getSerialNumber()
    {
        return mPayloadInfo.getSerialNumber();
    }

    public long getFilterValue()
    {
        return mPayloadInfo.getFilterValue();
    }

    public String getFilterValueAsString()
    {
        return mPayloadInfo.getFilterValueAsString();
    }

    /**
     * Returns null for a non-image payload, for any protocol other than "KE", for any version
     * other than "v9", or when createPayloadInfo yields null.
     */
    public static SgtinInfo getSgtinInfo(@NonNull String cpmPath)
    {
        SgtinInfo sgtinResult = null;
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
                        sgtinResult = new SgtinInfo(payloadInfo);
                    }
                }
            }
        }

        return sgtinResult;
    }

    private String describe()
    {
        return String.format("DMSgtinInfo( gtin14:%s sgtin:%s companyPrefix:%s indicatorDigit:%s " +
                "itemReference:%s serialNumber:%s filterValue:%s)", getGtin14(),getSgtin(),
                getCompanyPrefix(),getIndicatorDigit(), getItemReference(),getSerialNumber(),
                getFilterValueAsString());
    }

    /**
     * mPayloadInfo must be set before describe(), because describe reads every field through
     * getters that dereference it.
     */
    private SgtinInfo(PayloadInfo payloadInfo)
    {
        this.mPayloadInfo=payloadInfo;
        description = describe();
    }
}
