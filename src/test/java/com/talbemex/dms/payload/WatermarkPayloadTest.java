/*
 * Parses watermark payload paths into Payloads. The cases are v9 image watermarks that carry
 * product data (subtypes named in the constants' comments), a v5 watermark that carries a GTIN in
 * plain digits, audio watermarks that need the AFRE protocol, and the obscured IMG-SL form. Each
 * test checks the symbology and the entries of the representation map.
 */
package com.talbemex.dms.payload;

import static com.talbemex.dms.payload.Payload.BasicRepresentation.*;
import static com.talbemex.dms.payload.Payload.Sgtin96Representation.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talbemex.dms.readers.BaseReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

/** Payloads of the watermark readers: product data decoded, audio, and the obscured form. */
@RunWith(RobolectricTestRunner.class)
public class WatermarkPayloadTest {
    /** urn:epc:id:sgtin:0614141.812345.6789, filter 3, as subtype 1 of a v9 watermark. */
    static final String SGTIN_PATH = "IMG.KE.WOM1.v9.13074257BF7194E4000001A85";
    /** (01)00012345678905 (3103)001750 (3922)299 GS (16)240101, as subtype 2. */
    static final String FRESH_PATH = "IMG.KE.WOM1.v9.2303130303031323334353637383930"
            + "353331303330303137353033393232323939" + "1D3136323430313031";

    @Test
    public void v9WatermarkGivesGtinAndSgtin96() {
        // SGTIN_PATH is subtype 1: the representations below are all derived from the SGTIN-96
        // fields.
        Payload payload = new Payload(SGTIN_PATH);
        assertEquals(BaseReader.ImageSymbology.Image_Talbemex, payload.getSymbology());
        Map<Payload.Representation, String> all = payload.getAllRepresentations();
        // The GTIN-14 is the indicator, the company prefix and the item reference, then the check
        // digit: 8, 0614141, 12345, 8.
        assertEquals("80614141123458", all.get(GTIN_14));
        assertEquals("0614141.812345.6789", all.get(SGTIN96_Std_Format));
        assertEquals("0614141", all.get(SGTIN96_CompanyPrefix));
        assertEquals("12345", all.get(SGTIN96_ItemReference));
        assertEquals("8", all.get(SGTIN96_Indicator));
        assertEquals("6789", all.get(SGTIN96_SerialNumber));
        assertEquals("3", all.get(SGTIN_96_FilterValue));
        // The raw path is kept under Image_Talbemex.
        assertEquals(SGTIN_PATH, all.get(Image_Talbemex));
        assertEquals("Image Talbemex: 80614141123458", all.get(Description));
        // No UPC-A form, while the fresh payload below, whose GTIN-14 starts with 00, has one.
        assertNull(all.get(UPC_A));

        Payload fresh = new Payload(FRESH_PATH);
        assertEquals("00012345678905", fresh.getRepresentation(GTIN_14));
        assertEquals("012345678905", fresh.getRepresentation(UPC_A));
        // The DataBar representation of this watermark is the bracketed form, unlike the plain
        // digits a scanned DataBar gives in PayloadFromBarcodeTest.
        assertEquals("(01)00012345678905(3103)001750(3922)299(16)240101", fresh.getRepresentation(DataBar));
        assertEquals("299", fresh.getRepresentation(Payload.GS1_AI_Representation.GS1_AI_Price));
        assertEquals("001750", fresh.getRepresentation(Payload.GS1_AI_Representation.GS1_AI_WeightKg));

        // A watermark carrying a GTIN in the clear (subtype 0) at another version.
        assertEquals("96385074", new Payload("IMG.KE.WOM1.v5.000000096385074").getRepresentation(EAN_8));
    }

    @Test
    public void audioWatermarkNeedsTheAfreProtocol() {
        Payload audio = new Payload("AUD.AFRE.AW1.v3.5C0FFEE");
        // The symbology comes from the AUD prefix together with the AFRE protocol.
        assertEquals(BaseReader.AudioSymbology.Audio_Talbemex, audio.getSymbology());
        assertEquals("AUD.AFRE.AW1.v3.5C0FFEE", audio.getRepresentation(Audio_Talbemex));
        // The same payload under any other protocol is Undefined.
        assertEquals(BaseReader.UndefinedSymbology.Undefined, new Payload("AUD.XYZ.AW1.v3.5C0FFEE").getSymbology());
    }

    @Test
    public void obscuredPathHidesProductData() {
        Payload obscured = new Payload("IMG-SL.KE.WOM1.v9.13074257BF7194E4000001A85");
        assertEquals(BaseReader.ImageSymbology.Image_SmartLabel, obscured.getSymbology());
        // The obscured form exposes nothing but its description: no GTIN and no SGTIN fields.
        assertEquals(Collections.singleton(Description), obscured.getAllRepresentations().keySet());
    }
}
