package com.talbemex.dms.imported;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A parsed CPM payload path: the string a reader gives for what it read, and the key the resolver
 * looks the payoffs up by.
 * <pre>
 * path     = grid "." protocol [ "." type "." version ] "." value
 *            Fields are separated by '.'; the value is everything after the header fields, so
 *            it may itself hold '.'. Type and version are there for watermarks (IMG, AUD) only.
 * grid     = family [ "-SL" ]        "-SL" marks the obscured (SmartLabel) form
 * family   = "IMG" image watermark | "AUD" audio watermark | "IR" image recognition
 *          | "BAR" barcode, 1D or QR
 * protocol = IMG: "KE"; AUD: "AFRE"; BAR: the symbology, one of "UPCA" "UPCE" "EAN8" "EAN13"
 *            "CODE39" "CODE128" "DATABAR" "ITF_GTIN14" "ITF" "QR"; IR: the recognition service
 * type     = "WOM1": a product watermark, its value coded as below; any other type: a mobile
 *            watermark whose value is an opaque id
 * version  = "v" number, e.g. "v9"
 * value    = BAR: the code text as read (for DATABAR a GS1 element string);
 *            IR: the recognised item's id, a GTIN when it is all digits;
 *            AUD, mobile watermark: an opaque id;
 *            IMG WOM1: one hex digit giving the subtype, then the data of that subtype:
 *              0  a GTIN-14 (14 digits)
 *              1  v8: a GIAI as a hex number; v9: an EPC SGTIN-96 (24 hex digits, EPC Tag Data
 *                 Standard binary encoding)
 *              2  v9: "expanded fresh": a GS1 element string (a variable-length field ended by
 *                 GS, ASCII 29), each character as two hex digits
 *              3  v9: an encoded UPC-E (8 digits)
 * Examples: BAR.UPCA.036000291452   BAR.QR.https://example.com/a.html
 *           IMG.KE.WOM1.v9.13074257BF7194E4000001A85 (an SGTIN-96)   AUD.AFRE.AW1.v3.5C0FFEE
 * </pre>
 * The obscured form withholds product data: it is never decoded, and it hides the subtype.
 */
public class CpmBase {
    private static final String OBSCURED_MARK = "-SL";
    private static final String FAMILY_IMAGE = "IMG";
    private static final String FAMILY_AUDIO = "AUD";
    private static final String FAMILY_RECOGNITION = "IR";
    private static final String FAMILY_BARCODE = "BAR";
    private static final String TYPE_PRODUCT = "WOM1";

    private static final int SUBTYPE_GTIN = 0;
    private static final int SUBTYPE_GIAI = 1;
    private static final int SUBTYPE_UPCE = 3;

    private final String mCpmPath;
    private String mGrid = "";
    private String mFamily = "";
    private String mProtocol = "";
    private String mType = "";
    private String mVersion = "";
    private String mValue = "";
    private boolean mObscured;
    private int mSubType = -1;

    public CpmBase(String cpmPath) {
        // A null path becomes "", so getCpmPath never returns null and every field stays "".
        mCpmPath = (cpmPath == null) ? "" : cpmPath;
        // Limit 2 splits off only the grid; how the rest splits depends on the family.
        String[] fields = mCpmPath.split("[.]", 2);
        mGrid = fields[0];
        mObscured = mGrid.endsWith(OBSCURED_MARK);
        // For example, "IMG-SL" gives family "IMG" with mObscured set.
        mFamily = mObscured ? mGrid.substring(0, mGrid.length() - OBSCURED_MARK.length()) : mGrid;
        if (fields.length < 2) {
            return;
        }
        boolean watermark = isWatermarkFamily();
        fields = fields[1].split("[.]", watermark ? 4 : 2);
        mProtocol = fields[0];
        if (watermark) {
            mType = (fields.length > 1) ? fields[1] : "";
            mVersion = (fields.length > 2) ? fields[2] : "";
        }
        // The value is set only when every header field is present; "IMG.KE.WOM1" leaves it "".
        mValue = (fields.length > (watermark ? 3 : 1)) ? fields[fields.length - 1] : "";

        // isImage() excludes the obscured form, so its subtype stays -1. A non-hex first character
        // also gives -1.
        if (isImage() && isProductType() && !mValue.isEmpty()) {
            mSubType = Character.digit(mValue.charAt(0), 16);
        }
    }

    /** The path as given; an obscured path stays as it is. Never null. */
    public String getCpmPath() {
        return mCpmPath;
    }

    /**
     * The SmartLabel form of this path: its grid marked obscured.
     * @param keepValue true keeps the value, so a server can still look it up; false puts a
     *                  digest of the whole path in its place
     */
    public String getObscuredCpmPath(boolean keepValue) {
        // A path that is already obscured, or that has no grid, comes back unchanged.
        if (mObscured || mGrid.isEmpty()) {
            return mCpmPath;
        }
        // The digest covers the whole clear path and gives 32 upper-case hex characters.
        String value = keepValue ? mValue : digest(mCpmPath);
        String header = mGrid + OBSCURED_MARK + "." + mProtocol;
        if (isWatermarkFamily()) {
            // Type and version are written even when empty, so the field count of a watermark path
            // is kept.
            header += "." + mType + "." + mVersion;
        }
        return header + "." + value;
    }

    public String getGrid() {
        return mGrid;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public String getTypeString() {
        return mType;
    }

    public String getVersion() {
        return mVersion;
    }

    /** The subtype decoded from a product watermark's value, or -1. */
    public int getSubType() {
        return mSubType;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * The digits of the GTIN or the barcode text this path carries in the clear; "" when it
     * carries none.
     */
    public String getBarcodeValue() {
        String retVal = "";
        if (!mObscured) {
            if (isFamily(FAMILY_BARCODE)) {
                retVal = mValue;
            } else if (isWatermarkWithGtin()) {
                // The subtype digit is dropped; isWatermarkWithGtin has already checked the length
                // is 15.
                retVal = mValue.substring(1);
            } else if (isImageRecognitionWithGtin()) {
                retVal = mValue;
            }
        }
        return retVal;
    }

    /** The data after the subtype digit when this path is at that version and subtype, else null. */
    public String getValueForVersionAndSubtype(int version, int subType) {
        // The version is compared as "v" plus the number, so 9 matches "v9".
        return (mSubType == subType && mVersion.equals("v" + version)) ? mValue.substring(1) : null;
    }

    /** An image watermark whose data can be read: not the obscured form. */
    public boolean isImage() {
        return isFamily(FAMILY_IMAGE) && !mObscured;
    }

    public boolean isImageWatermark() {
        return isFamily(FAMILY_IMAGE);
    }

    public boolean isObscured() {
        return mObscured;
    }

    public boolean isAudio() {
        return isFamily(FAMILY_AUDIO);
    }

    public boolean isMobileWatermark() {
        return isImage() && !isProductType();
    }

    public boolean isImageRecognition() {
        return isFamily(FAMILY_RECOGNITION);
    }

    public boolean isImageRecognitionWithGtin() {
        return isImageRecognition() && isGtin(mValue);
    }

    public boolean isGiai() {
        return isProductWatermark() && mVersion.equals("v8") && mSubType == SUBTYPE_GIAI;
    }

    public boolean isProductWatermark() {
        return isImage() && isProductType();
    }

    public boolean isWatermarkWithGtin() {
        // 15 characters are the subtype digit plus 14 GTIN digits.
        return isProductWatermark() && mSubType == SUBTYPE_GTIN && mValue.length() == 15 && isGtin(mValue.substring(1));
    }

    public boolean isEncodedUPCE() {
        return isProductWatermark() && mVersion.equals("v9") && mSubType == SUBTYPE_UPCE;
    }

    public boolean is1DBarCode() {
        return isFamily(FAMILY_BARCODE) && !isQRCode();
    }

    public boolean isQRCode() {
        return isBarcode("QR");
    }

    public boolean isCode39() {
        return isBarcode("CODE39");
    }

    public boolean isCode128() {
        return isBarcode("CODE128");
    }

    public boolean isDataBar() {
        return isBarcode("DATABAR");
    }

    /** Any Interleaved 2 of 5 code, ITF-14 included. */
    public boolean isCodeITF() {
        return isBarcode("ITF") || isCodeITF_GTIN();
    }

    public boolean isCodeITF_GTIN() {
        return isBarcode("ITF_GTIN14");
    }

    public boolean isValidUPCA() {
        // A watermark or recognition GTIN counts as UPC-A when, padded to 14 digits, it starts
        // with "00". For example, 036000291452 pads to 00036000291452.
        return isValidGtin("UPCA", 12, "00");
    }

    public boolean isValidEAN13() {
        return isValidGtin("EAN13", 13, "0");
    }

    public boolean isValidEAN8() {
        return isValidGtin("EAN8", 8, "000000");
    }

    /** A UPC-E barcode of number system 0 or 1 whose check digit fits its expansion. */
    public boolean isValidUPCE() {
        // Seven digits mean number system 0 with its digit left out; eight must start with 0 or 1.
        if (!isBarcode("UPCE") || !mValue.matches("[01]?\\d{7}")) {
            return false;
        }
        String upce = (mValue.length() == 7) ? "0" + mValue : mValue;
        String upca = expandUpce(upce);
        // The UPC-E's own last digit must equal the check digit of the expanded UPC-A.
        return checkDigit(upca.substring(0, 11)) == upce.charAt(7) - '0';
    }

    /** The UPC-A (12 digits) that a UPC-E of 8 digits stands for, check digit included. */
    private static String expandUpce(String upce) {
        String d = upce.substring(1, 7);
        String body;
        // The sixth middle digit selects the expansion. For example, 04252614 has 425261 with a
        // last digit of 1, giving 04210000526 and check 4, so 042100005264.
        char last = d.charAt(5);
        if (last <= '2') {
            body = d.substring(0, 2) + last + "0000" + d.substring(2, 5);
        } else if (last == '3') {
            body = d.substring(0, 3) + "00000" + d.substring(3, 5);
        } else if (last == '4') {
            body = d.substring(0, 4) + "00000" + d.charAt(4);
        } else {
            body = d.substring(0, 5) + "0000" + last;
        }
        body = upce.charAt(0) + body;
        return body + checkDigit(body);
    }

    /** The GS1 mod-10 check digit of the given digits (the check digit itself left out). */
    private static int checkDigit(String digits) {
        int sum = 0;
        // Weights alternate 3,1,3,… from the rightmost digit; 4-3 gives 1 and 4-1 gives 3.
        for (int i = digits.length() - 1, weight = 3; i >= 0; i--, weight = 4 - weight) {
            sum += (digits.charAt(i) - '0') * weight;
        }
        // For example, a sum of 58 gives 2; a sum of 60 gives 0 because of the outer % 10.
        return (10 - sum % 10) % 10;
    }

    private boolean isValidGtin(String protocol, int length, String gtin14Prefix) {
        // This is "" for obscured paths, so they are never valid.
        String digits = getBarcodeValue();
        if (isFamily(FAMILY_BARCODE)) {
            return mProtocol.equals(protocol) && digits.length() == length && isGtin(digits);
        }
        // Outside barcodes, the 14-digit prefix stands in for the length and symbology test.
        return isGtin(digits) && pad14(digits).startsWith(gtin14Prefix);
    }

    private static boolean isGtin(String digits) {
        int n = digits.length();
        // The digit and length tests run before checkDigit, so only 8 to 14 digits reach it.
        return n >= 8 && n <= 14 && digits.matches("\\d+")
                && checkDigit(digits.substring(0, n - 1)) == digits.charAt(n - 1) - '0';
    }

    private static String pad14(String digits) {
        // This works only for at most 14 digits, which isGtin guarantees before every call.
        return "00000000000000".substring(digits.length()) + digits;
    }

    private boolean isBarcode(String protocol) {
        return isFamily(FAMILY_BARCODE) && mProtocol.equals(protocol);
    }

    private boolean isFamily(String family) {
        return mFamily.equals(family);
    }

    private boolean isWatermarkFamily() {
        return isFamily(FAMILY_IMAGE) || isFamily(FAMILY_AUDIO);
    }

    private boolean isProductType() {
        return mType.equals(TYPE_PRODUCT);
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Only the first 16 bytes of the 32-byte hash are used.
            for (int i = 0; i < 16; i++) {
                sb.append(String.format("%02X", hash[i]));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
