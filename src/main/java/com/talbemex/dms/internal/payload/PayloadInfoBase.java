/*
 * Answers barcode-value queries for one read described by a CpmBase, returning null whenever the
 * read is obscured or the requested form doesn't apply. GTIN-14 is the hub: UPC-A, EAN-13 and
 * variable-measure values are cut from it. The GTIN-14 itself comes from the barcode value, the
 * native UPC-E converter or the DataBar application identifier 01. DataBar entries are parsed once
 * into mDataBarInfo and reused, either from the read's own path or from a synthetic DataBar built
 * from the GTIN. The SGTIN and extra-data getters return null here and are overridden by
 * PayloadInfoExtended.
 */
package com.talbemex.dms.internal.payload;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.StringUtils;
import com.talbemex.dms.internal.readers.barcodereader.PayloadBarcode;
import com.talbemex.dms.internal.readers.barcodereader.QRBarResult;
import com.talbemex.dms.payload.DataBarInfo;
import com.talbemex.dms.readers.BaseReader;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PayloadInfoBase {
    CpmBase mCpm;
    /**
     * Parsed DataBar entries, filled lazily by createDataBar, promoteGtinToDatabar or
     * PayloadInfoExtended and kept for later calls; null means nothing has been parsed yet.
     */
    List<DataBarInfo> mDataBarInfo;
    /**
     * Scratch set used only inside getValueForApplicationIdentifier and emptied at the end of each
     * call.
     */
    private Set<String> mGtinAiTracker = new HashSet<>();

    private static final int GIAI_LENGTH          = 17;
    private static final int GIAI_COMPANY_LENGTH  = 8;
    /**
     * 17 - 8 leaves 9 digits of asset id.
     */
    private static final int GIAI_ASSET_LENGTH    = GIAI_LENGTH - GIAI_COMPANY_LENGTH;

    private static final String AI_GTIN = "01";
    private static final String VMN_PREFIX_UPC_A = "002";
    private static final String VMN_PREFIX_EAN_13 = "02";

    PayloadInfoBase(CpmBase cpm) {
        mCpm = cpm;
    }

    public String getUpce() {
        String retVal = null;
        if (!mCpm.isObscured()) {
            if (mCpm.isValidUPCE()) {
                retVal = StringUtils.padToLength(mCpm.getBarcodeValue(), 8);
            }
        }
        return retVal;
    }

    public String getEan8() {
        String retVal = null;
        if (!mCpm.isObscured()) {
            if (mCpm.isValidEAN8()) {
                // When the barcode value is 14 characters, substring(6) keeps the last 8, so
                // 00000012345670 gives 12345670.
                if (mCpm.isWatermarkWithGtin()) {
                    retVal = mCpm.getBarcodeValue().substring(6);
                } else {
                    // Add zero padding
                    retVal = StringUtils.padToLength(mCpm.getBarcodeValue(), 8);
                }
            }
        }
        return retVal;
    }

    public String getUpca() {

        String retVal = getGtin14();
        if (retVal != null) {
            // A GTIN-14 of 00012345678905 becomes the 12-digit 012345678905; any other length or
            // prefix gives null.
            if (retVal.length() == 14 && retVal.substring(0, 2).equals("00")) {
                retVal = retVal.substring(2); // Remove leading two 0 chars.
            } else {
                retVal = null;
            }
        }
        return retVal;
    }

    public String getEan13() {
        String retVal = getGtin14();
        if (retVal != null) {
            // Only one leading zero is removed, so 00012345678905 gives 0012345678905; a GTIN-14
            // starting with any other digit yields null.
            if (retVal.length() == 14 && retVal.substring(0, 1).equals("0")) {
                retVal = retVal.substring(1);
            } else {
                retVal = null;
            }
        }
        return retVal;
    }

    public String getGtin14() {
        String retVal = null;
        if (!mCpm.isObscured()) {
            // The checks run in order and the first match wins; the DataBar branch comes last, so
            // it is reached only when no plain linear code applies.
            if (mCpm.isWatermarkWithGtin() || mCpm.isValidUPCA() || mCpm.isValidEAN13() || mCpm.isImageRecognitionWithGtin()) {
                // Add zero padding
                retVal = StringUtils.padToLength(mCpm.getBarcodeValue(), 14);
            } else  if(mCpm.isValidUPCE()) {
                // UPC-E is expanded by the native routine instead of being padded.
                retVal = PayloadInfo.convertUpceToGtin14 (mCpm.getBarcodeValue());
            } else if (mCpm.isCodeITF_GTIN()) {
                // Add zero padding
                retVal = StringUtils.padToLength(mCpm.getBarcodeValue(), 14);
            } else if (createDataBar()) {
                // Can still be null when the DataBar has no AI 01 or carries more than one
                // distinct GTIN.
                retVal = getValueForApplicationIdentifier(AI_GTIN);
            }
        }
        return retVal;
    }

    public String getCode128() {
        String retVal = null;
        if (mCpm.isCode128() && !mCpm.isObscured()) {
            retVal = mCpm.getBarcodeValue();
        }
        return retVal;
    }

    public String getCode39() {
        String retVal = null;
        if (mCpm.isCode39() && !mCpm.isObscured()) {
            retVal = mCpm.getBarcodeValue();
        }
        return retVal;
    }

    public String getQRCode() {
        String retVal = null;
        if (mCpm.isQRCode() && !mCpm.isObscured()) {
            // Uses getValue, not getBarcodeValue as the linear-code getters do.
            retVal = mCpm.getValue();
        }
        return retVal;
    }

    public String getDataBar() {
        String retVal = null;
        if (!mCpm.isObscured()) {
            // If the read has no DataBar of its own, a GTIN-14 from another symbology is wrapped
            // as AI 01 so the same concatenation applies; GTIN 00012345678905 gives
            // 0100012345678905.
            if (createDataBar() || promoteGtinToDatabar()) {
                StringBuilder retStr = new StringBuilder();
                for (DataBarInfo dbi : mDataBarInfo) {
                    retStr.append(dbi.getAI());
                    retStr.append(dbi.getValue());
                }
                // An empty entry list leaves the result null.
                if (retStr.length() > 0) {
                    retVal = retStr.toString();
                }
            }
        }
        return retVal;
    }

    public String getDataBarFormattedList() {
        // getDataBar is called for its side effect of filling mDataBarInfo and for its null check.
        String retVal = getDataBar();
        if (retVal != null) {
            retVal = DataBarInfo.getFormatted(mDataBarInfo);
        }
        return retVal;
    }

    private boolean createDataBar() {
        if (mDataBarInfo == null) {
            // Parsing is tried again on every call for as long as the result stays null.
            mDataBarInfo = DataBarInfo.getDataBarInfo(mCpm.getCpmPath());
        }
        return mDataBarInfo != null;
    }

    PayloadBarcode createPayloadBarcode(String payload) {
        // Wraps the payload as a 1D DataBar result so DataBarInfo can parse it through that
        // barcode's path.
        final QRBarResult rBar = new QRBarResult(BaseReader.ImageSymbology.Image_1D_DataBar.getBitmaskValue(), payload);

        return new PayloadBarcode(rBar);
    }

    public String getValueForApplicationIdentifier(String fieldAI) {
        String retVal = null;
        if (!mCpm.isObscured()) {
            if (createDataBar()) {
                for (DataBarInfo dbi : mDataBarInfo) {
                    // For most AIs the first matching entry wins. For AI 01 every match is
                    // collected and only a single distinct value is returned, so two different
                    // GTINs give null while repeats of one GTIN count once.
                    if (dbi.getAI().compareTo(fieldAI) == 0) {
                        if(fieldAI.compareTo(AI_GTIN) == 0) {
                            mGtinAiTracker.add(dbi.getValue());
                        } else {
                            retVal = dbi.getValue();
                            break;
                        }
                    }
                }
            }

            if (mGtinAiTracker.size() == 1) {
                retVal = mGtinAiTracker.iterator().next();
            }

            // Clearing the set keeps one call's GTINs out of the next call.
            mGtinAiTracker.clear();
        }

        return retVal;
    }

    public String getGIAICompanyPrefix(){
        String retVal = null;
        String giaiString = getGIAIValue();
        if (giaiString != null) {
            // Relies on getGIAIValue returning exactly 17 characters, so the first 8 are the
            // company prefix and the remaining 9 are the asset id.
            retVal = giaiString.substring(0, GIAI_COMPANY_LENGTH);
        }

        return retVal;
    }
    public String getGIAIAssetId(){
        String retVal = null;
        String giaiString = getGIAIValue();
        if (giaiString != null) {
            retVal = giaiString.substring(GIAI_COMPANY_LENGTH);
        }


        return retVal;
    }
    public String getGIAIValue() {

        // The value arrives as hexadecimal and is rewritten in decimal; FF becomes 255, which is
        // then padded to 17 characters. More than 17 decimal digits gives null, and a non-hex
        // string makes BigInteger throw NumberFormatException.
        String retVal = mCpm.isObscured() ? null : mCpm.getValueForVersionAndSubtype(0x08,1);
        if(retVal != null){

            BigInteger big = new BigInteger(retVal,16);

            retVal = big.toString();

            // Make sure that we end up with a GIAI of the correct length.
            if(retVal.length() > GIAI_LENGTH){
                retVal = null;
            }else{
                retVal = StringUtils.padToLength(retVal,GIAI_LENGTH);
            }

        }

        return retVal;
    }

    public String getVariableMeasure() {
        // GTIN-14 00212345012345 loses 002 to give 12345012345; 02912345012345 loses 02 and the
        // digit after it, also giving 12345012345.
        String retVal = getGtin14();
        if (mCpm.isObscured()) {
            retVal = null;
        } else {
            if (retVal  != null) {
                // Is this a UPC-A VMN?
                if (retVal.startsWith(VMN_PREFIX_UPC_A)) {
                    retVal = retVal.substring(VMN_PREFIX_UPC_A.length());

                // Else it should be an EAN-13 VMN so strip the prefix and the digit after it.
                } else if (retVal.startsWith(VMN_PREFIX_EAN_13)) {
                    retVal = retVal.substring(VMN_PREFIX_EAN_13.length() + 1);

                    // Else not a VMN
                } else {
                    retVal = null;
                }
            }
        }
        return retVal;
    }

    private boolean promoteGtinToDatabar() {
        if(mDataBarInfo == null) {
            String gtin14 = getGtin14();
            // Runs only while nothing has been parsed. It builds AI 01 followed by the GTIN-14,
            // such as 0100012345678905, and parses that as a DataBar.
            if (gtin14 != null && gtin14.length() != 0) {
                String databarFormat = AI_GTIN + gtin14;

                PayloadBarcode promoBar = createPayloadBarcode(databarFormat);
                mDataBarInfo = DataBarInfo.getDataBarInfo(promoBar.getCpmPath());
            }
        }
        return mDataBarInfo != null;
    }

    /**
     * The getters from here down return null in this class; PayloadInfoExtended supplies their
     * values from the decoded payload.
     */
    public String getExtraData(){
        return null;
    }

    public String getSgtin() {
        return null;
    }

    public String getSerialNumber() {
        return null;
    }

    public String getCompanyPrefix() {
        return null;
    }

    public String getItemReference() {
        return null;
    }

    public String getIndicatorDigit() {
        return null;
    }

    public String getFilterValue() {
        return null;
    }
}
