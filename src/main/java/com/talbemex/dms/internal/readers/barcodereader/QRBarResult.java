/*
 * Holds one decoded barcode: its text, its symbology and the name of the decoder that read it.
 * parseJson builds it from a JSON object whose "code" is hex-encoded UTF-8 bytes and whose integer
 * "type" is matched against the ImageSymbology masks.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import com.talbemex.dms.readers.BaseReader;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class QRBarResult
{
	private static final String TAG_Code = "code";
	private static final String TAG_Type = "type";
	private static final String TAG_Decoder = "decoder";

	private BaseReader.Symbology mFormat;
	private String mCode;
	private String mReader;

	public QRBarResult(int format, String code)
	{
		mCode = code;
		mFormat = toBarcodeFormat( format );
	}

	QRBarResult(int format, String code, String reader)
	{
		mCode = code;
		mFormat = toBarcodeFormat( format );
		mReader = reader;
	}

	public BaseReader.Symbology getBarcodeSymbology()
	{
		return mFormat;
	}

	public String getReader()
	{
		return mReader;
	}

	/**
	 * Reads two hex digits per byte, high digit first, then decodes the bytes as UTF-8. Example:
	 * "c3a9" gives the two bytes 0xC3 and 0xA9.
	 */
	private static String unHex(String codeHex)
	{
		int l = codeHex.length();
		byte[] data = new byte[l / 2];
		for (int i = 0; i < l; i += 2)
		{
			data[i / 2] = (byte)((Character.digit(codeHex.charAt(i), 16) << 4)
					+ Character.digit( codeHex.charAt( i + 1 ), 16 ));
		}

		String result = "";
		try
		{
			result = new String( data, "UTF-8" );
		}
		catch ( UnsupportedEncodingException e )
		{
			e.printStackTrace();
		}
		return result;
	}

	public String getCode()
	{
		return mCode;
	}

	/**
	 * Returns the first ImageSymbology, in declaration order, whose mask matches format, so if
	 * several match the earliest wins. Undefined is returned when none match.
	 */
	private BaseReader.Symbology toBarcodeFormat(int format)
	{
		BaseReader.Symbology result = BaseReader.UndefinedSymbology.Undefined;

		for( BaseReader.ImageSymbology imgformat : BaseReader.ImageSymbology.values() )
		{
		    if ( imgformat.withinMask( format ) )
		    {
		        result = imgformat;
		        break;
		    }
		}

		return result;
	}

	/**
	 * Returns null when "code", "decoder" or "type" is missing or of the wrong kind.
	 */
	public static QRBarResult parseJson(JSONObject json)
	{
		QRBarResult result = null;

		try
		{
			String codestr = QRBarResult.unHex( json.getString(TAG_Code) );
			String decoder  = json.getString(TAG_Decoder);
			int type  = json.getInt(TAG_Type);

			result = new QRBarResult( type, codestr, decoder );
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return result;
	}
}
