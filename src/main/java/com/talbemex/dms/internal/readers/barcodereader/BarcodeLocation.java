/*
 * Holds the four corner points of a detected barcode, stored clockwise from top left. It is built
 * from a JSON object whose "points" array lists corners as top left, top right, bottom left,
 * bottom right. Callers can read a corner directly, or rotate clockwise from it by an offset.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeLocation
{
	private static final String TAG_Points = "points";

	private List<Point> mPoints = new ArrayList<Point>();

	BarcodeLocation( int topleftx, int toplefty,
						int toprightx, int toprighty,
						int bottomleftx, int bottomlefty,
						int bottomrightx, int bottomrighty )
	{
		mPoints.add( new Point( topleftx, toplefty ));
		mPoints.add( new Point( toprightx, toprighty ));
		// Bottom right is stored before bottom left, so list order is clockwise even though the
		// parameters are not.
		mPoints.add( new Point( bottomrightx, bottomrighty ));
		mPoints.add( new Point( bottomleftx, bottomlefty ));
	}

	public enum Quadrant { TopLeft, TopRight, BottomRight, BottomLeft }

	private int getPointIndex(Quadrant q)
	{
		int index = 0;
		switch ( q )
		{
		case TopLeft : index = 0; break;

		case TopRight : index = 1; break;

		case BottomRight : index = 2; break;

		case BottomLeft : index = 3; break;
		}

		return index;
	}

	public Point getPoint(Quadrant q)
	{
		return mPoints.get(getPointIndex( q ));
	}

	public Point getPointWithOffset(Quadrant q, int offset )
	{
		int index = getPointIndex( q );
		// Rotates clockwise around the corners. Example: TopLeft (0) with offset 3 gives index 3,
		// BottomLeft; BottomRight (2) with offset 3 gives 5 % 4 = 1, TopRight.
		index = (index + offset) % 4;

		return mPoints.get(index);
	}

	public static BarcodeLocation parseJson(JSONObject locations)
	{
		// Returns null if "points" is missing or any of its first four entries lacks two integers.
		// Entries after the fourth are ignored.
		BarcodeLocation bl = null;
		
		try
		{
			int[] points = new int[8];

			JSONArray pointsarr = locations.getJSONArray( TAG_Points );
			for( int i = 0; i < 4; ++i )
			{
				JSONArray pt = pointsarr.getJSONArray( i );

				points[i * 2] = pt.getInt( 0 );
				points[i * 2 + 1] = pt.getInt( 1 );
			}

			bl = new BarcodeLocation( points[0], points[1], points[2], points[3], points[4], points[5], points[6], points[7]);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return bl;
	}

	public List<Point> getPoints() {
		return mPoints;
	}
}
