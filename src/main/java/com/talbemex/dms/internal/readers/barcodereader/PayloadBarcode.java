/*
 * Builds a CPM path from a decoded barcode result, turning its symbology into a protocol token;
 * for example a QR code with text abc gives BAR.QR.abc, and the code text is appended as it is.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.readers.BaseReader;

/**
 * The CPM path of a decoded barcode: "BAR.&lt;symbology token&gt;.&lt;code text&gt;", in the
 * grammar CpmBase documents.
 */
public class PayloadBarcode extends CpmBase
{
	public PayloadBarcode(QRBarResult result)
	{
		super( "BAR." + protocolOf( result.getBarcodeSymbology() ) + "." + result.getCode() );
	}

	private static String protocolOf(BaseReader.Symbology symbology)
	{
		String protocol = "UNDEFINED";
		// A symbology that is not an ImageSymbology, or an image one with no case below, keeps
		// UNDEFINED.
		if ( symbology instanceof BaseReader.ImageSymbology )
		{
			switch ( (BaseReader.ImageSymbology) symbology )
			{
				case Image_1D_UPCA:             protocol = "UPCA";       break;
				case Image_1D_UPCE:             protocol = "UPCE";       break;
				case Image_1D_EAN8:             protocol = "EAN8";       break;
				case Image_1D_EAN13:            protocol = "EAN13";      break;
				case Image_1D_Code39:           protocol = "CODE39";     break;
				case Image_1D_Code128:          protocol = "CODE128";    break;
				// Both DataBar kinds share one token, so their paths can't be told apart.
				case Image_1D_DataBar:
				case Image_1D_DataBar_Expanded: protocol = "DATABAR";    break;
				case Image_1D_ITF_GTIN_14:      protocol = "ITF_GTIN14"; break;
				case Image_1D_ITF_Variable:     protocol = "ITF";        break;
				case Image_QRCode:              protocol = "QR";         break;
				default:                                                 break;
			}
		}
		return protocol;
	}
}
