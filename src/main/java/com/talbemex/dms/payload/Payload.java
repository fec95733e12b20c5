/*
 * Wraps a scanned code string and exposes its decoded contents as named representations. The
 * constructor parses the string into a CpmBase, has PayloadInfoFactory build a matching field
 * source, and derives the symbology from the CPM type. getRepresentation then dispatches on a
 * representation's numeric id and reads either the CPM itself or the payload info. The
 * representation enums share one interface, and their ids are grouped at hundreds offsets. This
 * lets getAllRepresentations walk every enum in mRepTypes through that single switch and keep only
 * the non-null values.
 */
package com.talbemex.dms.payload;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.imported.resolver.ResolveUtils;
import com.talbemex.dms.imported.resolver.ResolvedContainer;
import com.talbemex.dms.internal.payload.PayloadInfoBase;
import com.talbemex.dms.internal.payload.PayloadInfoFactory;
import com.talbemex.dms.readers.BaseReader;

import java.util.HashMap;
import java.util.Map;

public class Payload {

    /** DEPRECATED.
     * <br>
     * Points to labs URL
     */
    @Deprecated
    public static final String FastPath_Labs = "https://staging-lookup.example";
    /** DEPRECATED.
     * <br>
     * Points to production URL
     */
    @Deprecated
    public static final String FastPath_Production = "https://lookup.example";


    /**
     * Find the symbology associated with this Payload.
     * @return The symbology associated with this payload
     */
    public BaseReader.Symbology getSymbology (){
        // Fixed at construction by findSymbology. That method starts from Undefined, so the getter
        // returns a symbology constant even when nothing matched.
        return mSymbology;
    }

    /* Compares payloads by their CPM path.
     */
    public boolean equals (Payload p){
        // A null argument gives false. Otherwise two payloads match only when their CPM path
        // strings are identical, since compareTo returns zero exactly for equal strings.
        // PayloadCache.isNewRead uses this to spot a repeated read.
        boolean match = (p != null);
        if(match){
            String myCpm = this.mCpm.getCpmPath();
            String theirCpm = p.mCpm.getCpmPath();
            match = (myCpm.compareTo(theirCpm) == 0);
        }
        return match;
    }

    /**
     * Get the string representation associated with this Payload.
     * @return Get the Payload String
     */
    @NonNull
    public String getPayloadString() {
        return mCpm.getCpmPath();
    }

    /**
     * A map of all representations and strings associated with this payload.
     * Only representation/s that exist for this payload will appear in this map.
     */
    @NonNull
    public Map <Representation, String> getAllRepresentations (){
        // Queries each constant of every enum listed in mRepTypes once. Types whose lookup returns
        // null are left out, so an empty map means no representation applied to this payload.
        Map<Representation, String> represents = new HashMap<>();
        for (Representation[] subtypes : mRepTypes){
          for (Payload.Representation type : subtypes){
              String value = getRepresentation(type);
              if ( value != null ) {
                represents.put(type, value);
              }
          }
        }
        return represents;
    }

    /**
     * The associated string representation for this particular Representation type.
     */
    @Nullable
    public String getRepresentation (Payload.Representation representation){
        String represent = null;

        // Switches on getId rather than on the enum constant, so constants from all the enums
        // share one switch. An id that matches no case falls to default and yields null.
        switch (representation.getId()){
            case ID_UPC_A:       represent = mPayloadInfo.getUpca ();      break;
            case ID_UPC_E:       represent = mPayloadInfo.getUpce ();      break;
            case ID_EAN_13:      represent = mPayloadInfo.getEan13();      break;
            case ID_EAN_8:       represent = mPayloadInfo.getEan8 ();      break;
            case ID_CODE_39:     represent = mPayloadInfo.getCode39 ();    break;
            case ID_CODE_128:    represent = mPayloadInfo.getCode128 ();   break;
            case ID_ITF:
                                 // Read straight from the CPM value, and only when the CPM is an
                                 // ITF code; otherwise the result stays null.
                                 if ( mCpm.isCodeITF () ) represent = mCpm.getValue();
                                 break;
            case ID_GTIN_14:     represent = mPayloadInfo.getGtin14();     break;
            case ID_QRCODE:      represent = mPayloadInfo.getQRCode();     break;
            case ID_DATABAR:     represent = mPayloadInfo.getDataBar();    break;

            // An obscured watermark gets no path here; findSymbology reports such a payload as
            // Image_SmartLabel.
            case ID_IMAGE_TALBEMEX:     if (mCpm.isImageWatermark() && !mCpm.isObscured()) {
                                        represent = mCpm.getCpmPath ();
                                    }
                                    break;
            case ID_AUDIO_TALBEMEX: if (mCpm.isAudio()) {
                                        represent = mCpm.getCpmPath ();
                                    }
                                    break;
            case ID_DESCRIPTION:
                                {
                                    // Starts with the symbology name and ": ", then appends a
                                    // value chosen by CPM kind, testing the kinds in the order
                                    // below. A CPM that matches none of the branches leaves only
                                    // the name and separator, and this case never returns null.
                                    StringBuilder description = new StringBuilder(mSymbology.getName ());
                                    description.append (": ");
                                    if (mCpm.isAudio() || mCpm.isMobileWatermark() || mCpm.isImageRecognition()) {
                                        description.append (mCpm.getCpmPath ());
                                    } else if (mCpm.isGiai()) {
                                        description.append (mCpm.getValueForVersionAndSubtype(8, 1));
                                    } else if (mCpm.isProductWatermark()) {
                                        String bcText = mCpm.getBarcodeValue();
                                        // A product watermark without a barcode value falls back
                                        // to the GTIN-14 from the payload info.
                                        if (bcText.isEmpty()) {
                                            bcText = mPayloadInfo.getGtin14();
                                        }
                                        description.append(bcText);
                                    } else if (mCpm.is1DBarCode()){
                                        description.append (mCpm.getBarcodeValue ());
                                    } else if (mCpm.isQRCode()){
                                        description.append (mCpm.getValue ());
                                    }
                                    represent = description.toString ();
                                }
                                break;
            case ID_UNSTRUCTURED:
                                // Code 39 and Code 128 take the barcode value. An ITF or QR code
                                // then sets the CPM's raw value, and that value wins if both tests
                                // were true.
                                if (mCpm.isCode39 () || mCpm.isCode128 ()) {
                                    represent = mCpm.getBarcodeValue ();
                                }
                                if (mCpm.isCodeITF()){
                                    represent = mCpm.getValue ();
                                } else if (mCpm.isQRCode()){
                                    represent = mCpm.getValue ();
                                }
                                break;

            case ID_VARIABLE_MEASURE: represent = mPayloadInfo.getVariableMeasure();  break;
            case ID_IMAGE_RECOGNITION:
                                if (mCpm.isImageRecognition()) {
                                    represent = mCpm.getCpmPath();
                                }
                                break;
            // The SGTIN-96, DataBar list, SPID and GIAI ids below are answered entirely by the
            // payload info object. They return whatever it holds for that field.
            case ID_SGTIN96_SERIAL:             represent = mPayloadInfo.getSerialNumber();     break;
            case ID_SGTIN96_COMPANY:            represent = mPayloadInfo.getCompanyPrefix();     break;
            case ID_SGTIN96_REFERENCE:          represent = mPayloadInfo.getItemReference();    break;
            case ID_SGTIN96_INDICATOR:          represent = mPayloadInfo.getIndicatorDigit();    break;
            case ID_SGTIN96_FILTERVALUE:        represent = mPayloadInfo.getFilterValue();    break;
            case ID_SGTIN96_STD_FORMAT:         represent = mPayloadInfo.getSgtin();    break;
            case ID_DATABAR_FORMATTED_LIST:     represent = mPayloadInfo.getDataBarFormattedList(); break;
            // Price and item count are looked up by fixed GS1 application identifiers: 3922 for
            // price and 30 for count.
            case ID_GS1_AI_PRICE:               represent = mPayloadInfo.getValueForApplicationIdentifier(AI_PRICE); break;
            case ID_GS1_AI_ITEMCOUNT:           represent = mPayloadInfo.getValueForApplicationIdentifier(AI_COUNT);   break;
            case ID_SPID_EXTRA_DATA:            represent = mPayloadInfo.getExtraData();    break;

            case ID_GIAI_COMPANYPREFIX:
                represent = mPayloadInfo.getGIAICompanyPrefix();

                break;
            case ID_GIAI_ASSETID:
                represent = mPayloadInfo.getGIAIAssetId();

                break;
            case ID_GIAI:
                represent = mPayloadInfo.getGIAIValue();
                break;

            case ID_GS1_AI_WEIGHT_LB:
                // Prefers the three-decimal pound AI, 3203. If that is absent, it takes the
                // two-decimal AI, 3202, and rescales its digits to three implied decimals, so
                // callers see one scale. Example: a 3202 value "001250" (12.50 lb) becomes
                // "012500" (12.500 lb).
                represent = mPayloadInfo.getValueForApplicationIdentifier(AI_WEIGHT_LB_3D);
                if (represent == null) {
                    represent = mPayloadInfo.getValueForApplicationIdentifier(AI_WEIGHT_LB_2D);
                    if (represent != null) {
                        represent = convertWeightRange3ToRange2(represent);
                    }
                }
                break;

            case ID_GS1_AI_WEIGHT_KG:
                // Same fallback as for pounds, using 3103 and then 3102 for kilograms.
                represent = mPayloadInfo.getValueForApplicationIdentifier(AI_WEIGHT_KG_3D);
                if (represent == null) {
                    represent = mPayloadInfo.getValueForApplicationIdentifier(AI_WEIGHT_KG_2D);
                    if (represent != null) {
                        represent = convertWeightRange3ToRange2(represent);
                    }
                }
                break;

            case ID_GS1_AI_SELLBYDATE:
                // The sell-by value comes back in its raw AI form; no date parsing happens here.
                represent = mPayloadInfo.getValueForApplicationIdentifier(AI_SELL_BY_DATE);
                break;

            default:
                break;
        }

        return represent;
    }

    /**
     * Its ids, OFFSET_GIAI + 0 and + 1, equal ID_GIAI_COMPANYPREFIX and ID_GIAI_ASSETID, which is
     * how getRepresentation finds them. getName yields "GIAI.Company Prefix" and "GIAI.Asset ID".
     */
    public enum GIAAFieldRepresentation implements Representation {
        GIAI_CompanyPrefix("Company Prefix", OFFSET_GIAI + 0),
        GIAI_AssetID("Asset ID", OFFSET_GIAI + 1);

        protected final String mBaseName;
        protected final String mField;
        protected final int mId;

        GIAAFieldRepresentation(String field, int id) {
            mBaseName = "GIAI";
            mField = field;
            mId = id;
        }

        @Override
        public String getName() { return ( mBaseName + '.' + mField ); }

        @Override
        public int getId() { return mId; }
    }

    /**
     * Its single id, 400, equals ID_SPID_EXTRA_DATA, and its name comes out as "SPID.ExtraData".
     */
    public enum SimpleProductIDRepresentation implements Representation {

        SPID_ExtraData("ExtraData", OFFSET_SPID + 0);

        protected final String mBaseName;
        protected final String mField;
        protected final int mId;

        SimpleProductIDRepresentation(String field, int id) {
            mBaseName = "SPID";
            mField = field;
            mId = id;
        }

        @Override
        public String getName() { return ( mBaseName + '.' + mField ); }

        @Override
        public int getId() { return mId; }
    }

    /**
     * The five ids 300 to 304 must stay equal to the ID_GS1_AI_* constants below, or
     * getRepresentation returns null for them. getName yields, for example, "GS1_AI.Weight_Lb".
     */
    public enum GS1_AI_Representation implements Representation {

        GS1_AI_Price("Price", OFFSET_GS1_AI + 0),
        GS1_AI_WeightLb("Weight_Lb", OFFSET_GS1_AI + 1),
        GS1_AI_WeightKg("Weight_Kg", OFFSET_GS1_AI + 2),
        GS1_AI_SellByDate("SellByDate", OFFSET_GS1_AI + 3),
        GS1_AI_ItemCount("ItemCount", OFFSET_GS1_AI + 4);

        protected final String mBaseName;
        protected final String mField;
        protected final int mId;

        GS1_AI_Representation(String field, int id) {
            mBaseName = "GS1_AI";
            mField = field;
            mId = id;
        }

        @Override
        public String getName() { return ( mBaseName + '.' + mField ); }

        @Override
        public int getId() { return mId; }
    }

    /**
     * Id 200 selects the formatted list from the payload info. This is separate from
     * BasicRepresentation.DataBar, id 7, which returns getDataBar.
     */
    public enum DataBarRepresentation implements Representation {

        DataBar_Formatted_List("FormattedList", OFFSET_DATABAR + 0);

        protected final String mBaseName;
        protected final String mField;
        protected final int mId;

        DataBarRepresentation(String field, int id) {
            mBaseName = "DataBar";
            mField = field;
            mId = id;
        }

        @Override
        public String getName() { return ( mBaseName + '.' + mField ); }

        @Override
        public int getId() { return mId; }
    }

    /**
     * Fields of SGTIN-96 data.
     */
    public enum Sgtin96Representation implements Representation {

        /**
         * The declaration order differs from the ids: CompanyPrefix is +2 and SerialNumber +1.
         * values(), and so getAllRepresentations, follows declaration order, while
         * getRepresentation goes by id, matching ID_SGTIN96_*.
         */
        SGTIN96_Std_Format ("Std_Format", OFFSET_SGTIN96 + 0),
        SGTIN96_CompanyPrefix("CompanyPrefix",  OFFSET_SGTIN96 + 2),
        SGTIN96_SerialNumber("SerialNumber", OFFSET_SGTIN96 + 1),
        SGTIN96_ItemReference("ItemReference", OFFSET_SGTIN96 + 3),
        SGTIN96_Indicator("IndicatorDigit", OFFSET_SGTIN96 + 4),
        SGTIN_96_FilterValue("FilterValue", OFFSET_SGTIN96 + 5);

        protected final String mBaseName;
        protected final String mField;
        protected final int mId;

        Sgtin96Representation(String field, int id) {
            mBaseName = "SGTIN_96";
            mField = field;
            mId = id;
        }

        @Override
        public String getName() { return ( mBaseName + '.' + mField ); }

        @Override
        public int getId() { return mId; }
    }

    /**
     * List of data types that may be present in on a given payload.
     */
    public enum BasicRepresentation implements Representation {

        /**
         * A payload with this type has a watermarked image present.
         */
        Image_Talbemex("Image_Talbemex", ID_IMAGE_TALBEMEX),



        /**
         * A payload with this type has a watermarked audio item present.
         */
        Audio_Talbemex("Audio_Talbemex", ID_AUDIO_TALBEMEX),

        /**
         * A payload with this type has a UPC_A barcode present.
         */
        UPC_A("UPC_A", ID_UPC_A),

        /**
         * A payload with this type has a UPC_E barcode present.
         */
        UPC_E("UPC_E", ID_UPC_E),

        /**
         * A payload with this type has an EAN_13 barcode present.
         */
        EAN_13("EAN_13", ID_EAN_13),


        /**
         * A payload with this type has an EAN_8 barcode present.
         */
        EAN_8("EAN_8", ID_EAN_8),

        /**
         * A payload with this type has a CODE_39 barcode present.
         */
        Code_39("Code_39", ID_CODE_39),

        /**
         * A payload with this type has a CODE_128 barcode present.
         */
        Code_128("Code_128", ID_CODE_128),

        /**
         * A payload with this type has a Databar Barcode present.
         */
        DataBar("DataBar", ID_DATABAR),

        /**
         * A payload with this type has a QRCode present.
         */
        QRCode("QRCode", ID_QRCODE),

        /**
         * A payload with this type has a GTIN_14 present.
         */
        GTIN_14("GTIN-14", ID_GTIN_14),

        /**
         * A payload with this type has variable measure data present.
         */
        VariableMeasure("Variable Measure", ID_VARIABLE_MEASURE),

        /**
         * A payload with this type has unstructured data present.  This collects the
         * raw values of Code 39, Code 128, ITF and QR codes.
         */
        Unstructured_Data("Unstructured Data", ID_UNSTRUCTURED),

        /**
         * A payload with this item has its symbology name and associated value as the
         * Representation.
         */
        Description("Description", ID_DESCRIPTION),

        /**
         * A payload with this item has been recognized by image recognition.
         */
        ImageRecognition("ImageRecognition", ID_IMAGE_RECOGNITION),

        /**
         * A payload with this item has a GIAI designation.
         */
        GIAI("GIAI", ID_GIAI),

        /**
         * A payload whose data is a numeric only Interleaved 2 of 5 code.
         */
        ITF("ITF", ID_ITF);

        /**
         * Unlike the grouped enums, the name is used as given with no group prefix, for example
         * "GTIN-14". The id is one of the basic constants 1 to 17.
         */
        protected final String mName;
        protected final int mId;

        BasicRepresentation(String name, int id) {
            mName = name;
            mId = id;
        }

        @Override
        public String getName() { return mName; }

        @Override
        public int getId() { return mId; }
    }

    /**
     * getAllRepresentations only ever queries the enums listed here, so a new Representation enum
     * must be added here to appear in its map.
     */
    private static final Representation[][] mRepTypes = {
        BasicRepresentation.values(),
        Sgtin96Representation.values(),
        DataBarRepresentation.values(),
        GS1_AI_Representation.values(),
        SimpleProductIDRepresentation.values(),
        GIAAFieldRepresentation.values()
    };

    /**
     * Parsed form of the code string. It is set once in the constructor and read by symbology
     * detection, equals and the CPM-based lookups.
     */
    CpmBase mCpm;

    private BaseReader.Symbology mSymbology;
    /**
     * Built from mCpm by PayloadInfoFactory. Every lookup that does not read the CPM directly goes
     * through it.
     */
    private PayloadInfoBase mPayloadInfo;

    private static final String AI_GTIN =   "01";
    /**
     * GS1 application identifiers passed to getValueForApplicationIdentifier. 16 is the sell-by
     * date, 320n and 310n are net weight in pounds and kilograms with n decimal places, 30 is the
     * count and 3922 is the price.
     */
    private static final String AI_SELL_BY_DATE = "16";
    private static final String AI_WEIGHT_LB_2D = "3202";
    private static final String AI_WEIGHT_LB_3D = "3203";
    private static final String AI_WEIGHT_KG_2D = "3102";
    private static final String AI_WEIGHT_KG_3D = "3103";
    private static final String AI_COUNT =  "30";
    private static final String AI_PRICE =  "3922";

    /* Id offsets of each representation group */

    private static final int OFFSET_SGTIN96      =      100;
    /**
     * Each group's ids start at its hundreds offset, which keeps them apart from the basic ids 1
     * to 17 and from each other while each group stays under 100 members.
     */
    private static final int OFFSET_GS1_AI       =      300;
    private static final int OFFSET_DATABAR      =      200;
    private static final int OFFSET_SPID         =      400;
    private static final int OFFSET_GIAI         =      500;


    /**
     * BasicRepresentation passes these ids through unchanged and getRepresentation switches on
     * them. Each value must therefore be unique across all groups, or two representations would
     * share one switch case.
     */
    private static final int ID_UPC_A           = 1;
    private static final int ID_UPC_E           = 2;
    private static final int ID_EAN_13          = 3;
    private static final int ID_EAN_8           = 4;
    private static final int ID_CODE_39         = 5;
    private static final int ID_CODE_128        = 6;
    private static final int ID_DATABAR         = 7;
    private static final int ID_QRCODE          = 8;
    private static final int ID_GTIN_14         = 9;
    private static final int ID_IMAGE_TALBEMEX  = 10;
    private static final int ID_AUDIO_TALBEMEX  = 11;
    private static final int ID_DESCRIPTION     = 12;
    private static final int ID_UNSTRUCTURED    = 13;
    private static final int ID_IMAGE_RECOGNITION = 14;
    private static final int ID_VARIABLE_MEASURE = 15;
    private static final int ID_GIAI             = 16;
    private static final int ID_ITF             = 17;



    /**
     * Mirrors the Sgtin96Representation ids, ordered by id rather than by that enum's declaration
     * order.
     */
    private static final int ID_SGTIN96_STD_FORMAT      = OFFSET_SGTIN96 + 0;
    private static final int ID_SGTIN96_SERIAL          = OFFSET_SGTIN96 + 1;
    private static final int ID_SGTIN96_COMPANY         = OFFSET_SGTIN96 + 2;
    private static final int ID_SGTIN96_REFERENCE       = OFFSET_SGTIN96 + 3;
    private static final int ID_SGTIN96_INDICATOR       = OFFSET_SGTIN96 + 4;
    private static final int ID_SGTIN96_FILTERVALUE     = OFFSET_SGTIN96 + 5;

    private static final int ID_GS1_AI_PRICE            = OFFSET_GS1_AI + 0;
    private static final int ID_GS1_AI_WEIGHT_LB        = OFFSET_GS1_AI + 1;
    private static final int ID_GS1_AI_WEIGHT_KG        = OFFSET_GS1_AI + 2;
    private static final int ID_GS1_AI_SELLBYDATE       = OFFSET_GS1_AI + 3;
    private static final int ID_GS1_AI_ITEMCOUNT        = OFFSET_GS1_AI + 4;

    private static final int ID_DATABAR_FORMATTED_LIST  = OFFSET_DATABAR + 0;
    private static final String VMN_PREFIX_EAN_13 =     "02";
    private static final String VMN_PREFIX_UPC_A =      "002";

    private static final int ID_SPID_EXTRA_DATA          = OFFSET_SPID + 0;

    private static final int ID_GIAI_COMPANYPREFIX       = OFFSET_GIAI + 0;
    private static final int ID_GIAI_ASSETID             = OFFSET_GIAI + 1;

    /**
     * Order matters here. mCpm must exist before the factory and findSymbology read it, and all
     * three fields are set before any lookup runs.
     */
    public Payload(String barcode) {
        mCpm = new CpmBase(barcode);

        mPayloadInfo = PayloadInfoFactory.createPayloadInfo(mCpm);

        mSymbology = findSymbology();
    }

    /**
     * A resolvable payload gets a base path built from its CPM path and obscured flag. Any other
     * payload runs the resolver simulation and uses the content of the first content item it
     * returns.
     */
    private String getFastPath() {
        String fastPath;
        if (ResolveUtils.isResolvable(this)) {
            fastPath = ResolveUtils.buildFastPathBasePath(mCpm.getCpmPath(), mCpm.isObscured())  ;
        } else {
            ResolvedContainer container = ResolveUtils.simulateResolver(this);
            fastPath = container.getContentData().getContentItems().get(0).getContent();
        }
        return fastPath;
    }

    /**
     * DEPRECATED.  Builds the fast path for this payload, prefixed with the given server
     * unless the fast path is already a full URL.
     */
    @Deprecated
    @NonNull
    public String buildFastPathForServer(@NonNull String server) {
        String fastPath = getFastPath();

        // If the fast path is already a full URL, don't add the server
        if(!(fastPath.startsWith("http:") || fastPath.startsWith("https:"))) {
            // There are occasions when the server already ends with a '/'.
            // We don't want to end up with a double slash.
            if(server.endsWith("/")) {
                // Only one trailing slash is trimmed, so a server ending in "//" still keeps one.
                server = server.substring(0, server.length() - 1);
            }

            // Plain concatenation with no separator inserted, so the joined value depends on how
            // fastPath begins.
            fastPath = server + fastPath;
        }

        return fastPath;
    }

    /**
     * Drops the first character and appends "0". This keeps the length and shifts every digit one
     * place left, which multiplies the value by ten. For an empty input, substring throws, the
     * stack trace is printed and null is returned.
     */
    private String convertWeightRange3ToRange2 (@NonNull String weightRange3) {
        String weightRange2 = null;
        try {
            weightRange2 = weightRange3.substring(1);

            weightRange2 += "0";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return weightRange2;
    }

    // This method is private to the Payload class.  The code symbology is
    // derived from the CPM type and, for audio and 1D barcodes, its protocol.
    private BaseReader.Symbology findSymbology () {

        // Checks run in priority order, so an obscured watermark becomes Image_SmartLabel rather
        // than Image_Talbemex. Audio becomes Audio_Talbemex only when its protocol contains
        // "AFRE", and otherwise stays Undefined, as does a 1D protocol that matches none of the
        // names below.
        BaseReader.Symbology symbology = BaseReader.UndefinedSymbology.Undefined;
        if (mCpm.isObscured ()){
            symbology = BaseReader.ImageSymbology.Image_SmartLabel;
        } else if (mCpm.isImageWatermark ()) {
            symbology = BaseReader.ImageSymbology.Image_Talbemex;
        } else if (mCpm.isImageRecognition ()) {
            symbology = BaseReader.ImageSymbology.Image_Recognition;
        } else if (mCpm.isQRCode ()){
            symbology = BaseReader.ImageSymbology.Image_QRCode;
        } else if (mCpm.isAudio ()) {
            String protocol = mCpm.getProtocol ();
            if (protocol.contains ("AFRE")) {
                symbology = BaseReader.AudioSymbology.Audio_Talbemex;
            }
        } else if (mCpm.is1DBarCode ()) {
            String protocol = mCpm.getProtocol ();

            // Matching uses contains, so the first listed name found anywhere in the protocol
            // wins. "ITF_GTIN14" is tested before the exact "ITF" check, and any other ITF variant
            // matches neither and stays Undefined.
            if        (protocol.contains ("UPCA")){          symbology = BaseReader.ImageSymbology.Image_1D_UPCA;
            } else if (protocol.contains("UPCE")){           symbology = BaseReader.ImageSymbology.Image_1D_UPCE;
            } else if (protocol.contains("EAN8")){           symbology = BaseReader.ImageSymbology.Image_1D_EAN8;
            } else if (protocol.contains("EAN13")){          symbology = BaseReader.ImageSymbology.Image_1D_EAN13;
            } else if (protocol.contains("CODE39")){         symbology = BaseReader.ImageSymbology.Image_1D_Code39;
            } else if (protocol.contains("CODE128")){        symbology = BaseReader.ImageSymbology.Image_1D_Code128;
            } else if (protocol.contains("DATABAR")){        symbology = BaseReader.ImageSymbology.Image_1D_DataBar;
            } else if (protocol.contains("ITF_GTIN14")){     symbology = BaseReader.ImageSymbology.Image_1D_ITF_GTIN_14;
            } else if (protocol.equals("ITF")){              symbology = BaseReader.ImageSymbology.Image_1D_ITF_Variable;
            }
        }
        return symbology;
    }

    /**
     * Passes any AI straight to the payload info, so callers can read identifiers that have no
     * Representation, such as AI_GTIN.
     */
    public String getValueForApplicationIdentifier(String fieldAI) {
        return mPayloadInfo.getValueForApplicationIdentifier( fieldAI );
    }

    /* Representation designation */
    /* Each representation has a readable name and a unique numeric id.
     */
    public interface Representation {
        /**
         * Human readable name of the Representation
         * @return a String containing the name of the representation.
         */
        String getName();

        /**
         * A unique integer number identifying this member.
         * @return integer value of the representation
         */
        int getId();
    }
}
