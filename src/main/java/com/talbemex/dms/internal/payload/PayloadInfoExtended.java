/*
 * Serves reads whose values come from the native payload lookup rather than the printed barcode.
 * createPayloadInfo builds the PayloadInfo once. When the payload carries a DataBar string, it is
 * parsed into the inherited mDataBarInfo, so base methods such as getDataBarFormattedList and the
 * AI lookup work on the payload's DataBar. Because getGtin14 is overridden, the inherited UPC-A,
 * EAN-13 and variable-measure getters also derive from the payload GTIN.
 */
package com.talbemex.dms.internal.payload;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.readers.barcodereader.PayloadBarcode;
import com.talbemex.dms.payload.DataBarInfo;

public class PayloadInfoExtended extends PayloadInfoBase
{
    private PayloadInfo mPayloadInfo;

    PayloadInfoExtended(CpmBase cpm) {
        super(cpm);
    }

    @Override
    public String getUpce() {
        String retVal = null;
        // The code, GTIN and DataBar getters check for an obscured read first; the SGTIN and
        // extra-data getters below do not.
        if(mCpm.isObscured()) {
            retVal = null;
        } else if (createPayloadInfo()) {
            retVal = mPayloadInfo.getUpce();
        }

        return retVal;
    }

    @Override
    public String getGtin14() {
        String retVal = null;
        if(mCpm.isObscured()) {
            retVal = null;
        } else if (createPayloadInfo()) {
            retVal = mPayloadInfo.getGtin14();
        }

        return retVal;
    }

    @Override
    public String getDataBar() {
            String retVal = null;
            if(mCpm.isObscured()) {
                retVal = null;
            } else if (createPayloadInfo()) {
                // Returns the payload's raw DataBar string instead of the base class's
                // concatenation of parsed entries.
                retVal = mPayloadInfo.getDatabar();
            }

            return retVal;
    }

    @Override
    public String getExtraData() {
        String retVal = null;
        if (createPayloadInfo()) {
            retVal = mPayloadInfo.getExtraData();
        }

        return retVal;
    }

    @Override
    public String getSgtin() {
        String retVal = null;
        if (createPayloadInfo()) {
            retVal = mPayloadInfo.getSgtin();
        }
        return retVal;
    }

    @Override
    public String getSerialNumber() {
        String retVal = null;
        if (createPayloadInfo()) {
            retVal = mPayloadInfo.getSerialNumber();
        }
        return retVal;
    }

    @Override
    public String getCompanyPrefix() {
        String retVal = null;
        if (createPayloadInfo()) {
            retVal = mPayloadInfo.getCompanyPrefix();
        }
        return retVal;
    }

    @Override
    public String getItemReference() {
        String retVal = null;
        if (createPayloadInfo()) {
            retVal = mPayloadInfo.getItemReference();
        }
        return retVal;
    }

    @Override
    public String getIndicatorDigit() {
        String retVal = null;
        if (createPayloadInfo()) {
            retVal = mPayloadInfo.getIndicatorDigit();
        }
        return retVal;
    }

    @Override
    public String getFilterValue() {
        String retVal = null;
        if (createPayloadInfo()) {
            retVal = mPayloadInfo.getFilterValueAsString();
        }
        return retVal;
    }

    private boolean createPayloadInfo() {
        // A null result isn't cached, so every later call repeats the native lookup.
        if (mPayloadInfo == null) {
            mPayloadInfo = PayloadInfo.createPayloadInfo(mCpm.getCpmPath());
            if(mPayloadInfo != null) {
                String databar = mPayloadInfo.getDatabar();
                if (databar != null && databar.length() != 0) {
                    // Parsing through a synthetic DataBar barcode lets the inherited lookups use
                    // these entries; because mDataBarInfo is then non-null, createDataBar won't
                    // read the CPM path.
                    PayloadBarcode payload = createPayloadBarcode(mPayloadInfo.getDatabar());
                    mDataBarInfo = DataBarInfo.getDataBarInfo(payload.getCpmPath());
                }
            }
        }
        return mPayloadInfo != null;
    }

    @Override
    public String getValueForApplicationIdentifier(String fieldAI) {
        String retVal = null;
                // Loads the payload first so the base lookup sees its DataBar entries; with no
                // payload the answer is null even if the read itself has a DataBar.
                if(createPayloadInfo()) {
            retVal = super.getValueForApplicationIdentifier(fieldAI);
        }

        return retVal;
    }
}
