package com.talbemex.dms.internal.readers.barcodereader;

import com.talbemex.dms.imported.utils.QRCodeResolver;

import java.io.UnsupportedEncodingException;

public class QRCodeResult extends QRCodeResolver
{
	protected String mCode;

	/**
	 * Stops at the first character that encodes to more than one UTF-8 byte and returns true, so it
	 * also returns true for a mixed string. Example: "1é" gives true at 'é'; an empty code gives false.
	 */
	public boolean containsMultiByte()
	{
		boolean result = false;

		final char[] codechars = mCode.toCharArray();
		for (final char ch : codechars)
		{
			try
			{
				result = !isSingleByte( ch );
				if( result )
				{
					break;
				}
			}
			catch ( UnsupportedEncodingException e )
			{
				break;
			}
		}

		return result;
	}

	public String getCode()
	{
		return mCode;
	}

	public QRCodeResult(String code)
	{
		super( code );
		mCode = code;
	}

	// returns true when the character encodes to a single UTF-8 byte
	private boolean isSingleByte(char datum) throws UnsupportedEncodingException
	{
		final String character = Character.toString( datum );
		final byte[] utf8Bytes = character.getBytes( "UTF-8" );
		return (utf8Bytes.length == 1);
	}
}
