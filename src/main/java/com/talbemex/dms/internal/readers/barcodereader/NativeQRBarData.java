/*
 * Parses one JSON result from the native barcode scanner into barcode locations, decoded barcodes,
 * timing records and a frame number. Entries that fail to parse are skipped, while a missing
 * top-level key makes parseJson return false. Callers check foundBarcode or foundLocation and read
 * the first entry of each.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeQRBarData
{
	private static final String TAG_Success = "success";
	private static final String TAG_Time = "time";
	private static final String TAG_Operation = "operation";

	private static final String TAG_Perfdata = "perfdata";

	private static final String TAG_Frame = "frame";

	private static final String TAG_Barcodes = "barcodes";
	private static final String TAG_Locations = "locations";

	private List<QRBarResult> mBarcodes = new ArrayList<QRBarResult>();
	private List<BarcodeLocation> mLocations = new ArrayList<BarcodeLocation>();
	private int mFrame;

	private List<PerfData> mPerfData = new ArrayList<PerfData>();

	public class PerfData
	{
		/**
		 * Set from "operation", "time" and a nonzero test on "success"; parseJson returns false if
		 * any of the three is missing.
		 */
		int mOperation;
		boolean mSuccess;
		int mTime;

		PerfData() {}

		public boolean parseJson(JSONObject data)
		{
			boolean result = false;

			try
			{
				mOperation = data.getInt( TAG_Operation );
				mTime = data.getInt( TAG_Time );
				mSuccess = (data.getInt( TAG_Success ) != 0);
				result = true;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			return result;
		}
	};

	NativeQRBarData() {}

	NativeQRBarData(String jsonstring)
	{
		parseJson( jsonstring );
	}

	/**
	 * The three arrays are read first, so a missing one adds nothing. A missing "frame" still
	 * leaves the already parsed entries in the lists, but returns false. Calling parseJson again
	 * appends to the existing lists.
	 */
	public boolean parseJson(String jsonstring)
	{
		boolean result = false;

		try
		{
			JSONObject fromStr = new JSONObject( jsonstring );

			JSONArray locationsarr = fromStr.getJSONArray(TAG_Locations);
			JSONArray barcodesarr = fromStr.getJSONArray( TAG_Barcodes );
			JSONArray perfarr = fromStr.getJSONArray( TAG_Perfdata );

			int i;
			for (i = 0; i < locationsarr.length(); i++)
			{
				JSONObject jo_points = locationsarr.getJSONObject(i);

				BarcodeLocation bl = BarcodeLocation.parseJson( jo_points );
				if (bl != null)
				{
					mLocations.add( bl );
				}
			}

			for( i = 0; i < barcodesarr.length(); ++i )
			{
				JSONObject jo_barcode = barcodesarr.getJSONObject( i );

				QRBarResult bd = QRBarResult.parseJson( jo_barcode );
				if (bd != null)
				{
					mBarcodes.add( bd );
				}
			}

			for( i = 0; i < perfarr.length(); ++i )
			{
				JSONObject jo_data = perfarr.getJSONObject( i );
				PerfData perfData = new PerfData();
				if( perfData.parseJson( jo_data ) )
				{
					mPerfData.add( perfData );
				}
			}

			mFrame = fromStr.getInt( TAG_Frame );
			result = true;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public boolean foundBarcode()
	{
		return (mBarcodes.size() != 0);
	}

	public QRBarResult getBarcodeData()
	{
		// Only the first barcode is exposed; any further ones stay in mBarcodes.
		return !foundBarcode() ? null : mBarcodes.get(0);
	}

	public boolean foundLocation()
	{
		return (mLocations.size() != 0);
	}

	public BarcodeLocation getLocation()
	{
		return !foundLocation() ? null : mLocations.get(0);
	}

	public int getFrameNumber() { return mFrame; }
	public List<PerfData> getPerfData() { return mPerfData; }
}
