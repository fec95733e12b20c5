/*
 * Turns a raw barcode read into a Payload the way the barcode reader does. A QRBarResult holds the
 * symbology bitmask and the code text, PayloadBarcode turns it into a path, and Payload parses
 * that path. Each test then checks the representations derived from the code: GTIN forms for UPC
 * and EAN codes, text for Code 39, Code 128 and QR, ITF forms, and GS1 application identifiers for
 * DataBar.
 */
package com.talbemex.dms.payload;

import static com.talbemex.dms.payload.Payload.BasicRepresentation.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.talbemex.dms.internal.readers.barcodereader.PayloadBarcode;
import com.talbemex.dms.internal.readers.barcodereader.QRBarResult;
import com.talbemex.dms.readers.BaseReader.ImageSymbology;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** A barcode read made into a Payload, as the barcode reader does it. */
@RunWith(RobolectricTestRunner.class)
public class PayloadFromBarcodeTest {

    /**
     * Every read also asserts that the symbology survives the round trip through the path, so a
     * wrong bitmask or a wrong path prefix fails here first.
     */
    private static Payload read(ImageSymbology symbology, String code) {
        QRBarResult result = new QRBarResult(symbology.getBitmaskValue(), code);
        Payload payload = new Payload(new PayloadBarcode(result).getCpmPath());
        assertEquals(symbology, payload.getSymbology());
        return payload;
    }

    @Test
    public void upcAndEanCodesGiveTheirGtinForms() {
        // UPC-A 036000291452 gives EAN-13 with one leading zero, GTIN-14 with two, and DataBar as
        // "01" followed by the GTIN-14.
        Map<Payload.Representation, String> upca = read(ImageSymbology.Image_1D_UPCA, "036000291452").getAllRepresentations();
        assertEquals("036000291452", upca.get(UPC_A));
        assertEquals("00036000291452", upca.get(GTIN_14));
        assertEquals("0036000291452", upca.get(EAN_13));
        assertEquals("0100036000291452", upca.get(DataBar));
        assertEquals("UPC A: 036000291452", upca.get(Description));
        // No VariableMeasure here; the code at the end of this test that starts with 2 does get
        // one.
        assertFalse(upca.containsKey(VariableMeasure));

        // The 8-digit UPC-E 04252614 expands to the 12-digit UPC-A 042100005264, then to GTIN-14
        // with two leading zeros.
        Payload upce = read(ImageSymbology.Image_1D_UPCE, "04252614");
        assertEquals("04252614", upce.getRepresentation(UPC_E));
        assertEquals("00042100005264", upce.getRepresentation(GTIN_14));
        assertEquals("042100005264", upce.getRepresentation(UPC_A));

        Payload ean13 = read(ImageSymbology.Image_1D_EAN13, "4006381333931");
        assertEquals("4006381333931", ean13.getRepresentation(EAN_13));
        // An EAN-13 that does not start with 0 has no UPC-A form.
        assertNull(ean13.getRepresentation(UPC_A));

        assertEquals("96385074", read(ImageSymbology.Image_1D_EAN8, "96385074").getRepresentation(EAN_8));
        // "212345000007" starts with 2, and the variable-measure form is the other 11 digits.
        assertEquals("12345000007", read(ImageSymbology.Image_1D_UPCA, "212345000007").getRepresentation(VariableMeasure));
        // A wrong check digit is no UPC-A.
        assertNull(read(ImageSymbology.Image_1D_UPCA, "036000291453").getRepresentation(GTIN_14));
    }

    @Test
    public void textCodesKeepTheirTextDotsIncluded() {
        // Paths use dots as separators, so these cases check that dots inside the data come back
        // intact.
        assertEquals("ABC-12.3", read(ImageSymbology.Image_1D_Code39, "ABC-12.3").getRepresentation(Code_39));
        assertEquals("a.b/c", read(ImageSymbology.Image_1D_Code128, "a.b/c").getRepresentation(Unstructured_Data));
        Payload qr = read(ImageSymbology.Image_QRCode, "https://example.com/p?id=1.2");
        assertEquals("https://example.com/p?id=1.2", qr.getRepresentation(QRCode));
        assertEquals("QR Code: https://example.com/p?id=1.2", qr.getRepresentation(Description));
    }

    @Test
    public void itfCodes() {
        // An ITF-14 symbology gives both GTIN-14 and ITF forms, while variable-length ITF gives
        // only unstructured data and no GTIN.
        Payload itf14 = read(ImageSymbology.Image_1D_ITF_GTIN_14, "10012345678902");
        assertEquals("10012345678902", itf14.getRepresentation(GTIN_14));
        assertEquals("10012345678902", itf14.getRepresentation(ITF));
        Payload itf = read(ImageSymbology.Image_1D_ITF_Variable, "123456");
        assertEquals("123456", itf.getRepresentation(Unstructured_Data));
        assertNull(itf.getRepresentation(GTIN_14));
    }

    @Test
    public void dataBarGivesItsApplicationIdentifiers() {
        // The bracketed human-readable form, with AIs 01, 3103, 3202, 3922 and 16.
        Payload bar = read(ImageSymbology.Image_1D_DataBar,
                "(01)90012345678908(3103)001750(3202)001234(3922)299(16)240101");
        Map<Payload.Representation, String> all = bar.getAllRepresentations();
        assertEquals("90012345678908", all.get(GTIN_14));
        assertEquals("001750", all.get(Payload.GS1_AI_Representation.GS1_AI_WeightKg));
        // The 3202 field reads "001234", but the WeightLb representation is expected as "012340",
        // not the raw field.
        assertEquals("012340", all.get(Payload.GS1_AI_Representation.GS1_AI_WeightLb));
        assertEquals("299", all.get(Payload.GS1_AI_Representation.GS1_AI_Price));
        assertEquals("240101", all.get(Payload.GS1_AI_Representation.GS1_AI_SellByDate));
        // The DataBar representation is the element string with the brackets removed and the
        // fields concatenated.
        assertEquals("019001234567890831030017503202001234392229916240101", all.get(DataBar));
        assertEquals("(01)90012345678908(3103)001750(3202)001234(3922)299(16)240101",
                all.get(Payload.DataBarRepresentation.DataBar_Formatted_List));
        // The plain element string, a variable-length field ended by GS, reads the same.
        assertEquals("299", read(ImageSymbology.Image_1D_DataBar, "0190012345678908" + "3922299\u001d16240101")
                .getRepresentation(Payload.GS1_AI_Representation.GS1_AI_Price));
    }
}
