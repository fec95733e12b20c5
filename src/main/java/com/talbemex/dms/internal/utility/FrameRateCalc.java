/*
 * Counts calls to signalEvent in a window that starts at the first call. Once more than a second
 * of elapsed realtime has passed, it logs the average events per second under the given name and
 * starts a new window. reset restarts the window.
 */
package com.talbemex.dms.internal.utility;

import android.os.SystemClock;
import android.util.Log;

public class FrameRateCalc {
	private static final String TAG = "FrameRateCalc";
	private static final long REPORT_INTERVAL = 1000; // in milliseconds
	private String mName;
	private long mCount = 0;
	private long mLastReport = 0;
	private long mInterval;

	public FrameRateCalc(String string) {
		mName = string;
		mInterval = REPORT_INTERVAL;
	}

	public void signalEvent(){
		long currentTime = SystemClock.elapsedRealtime();
		if(mLastReport == 0){
			mLastReport = currentTime;
		}
		++mCount;
		if(currentTime - mLastReport > mInterval){
			long elapsed = (currentTime - mLastReport);
			// Example: 45 events over 1500 ms gives 45 / 1.5 = 30 fps.
			float fps = ((float)mCount) / (((float)elapsed) / 1000.0f);
			Log.v(TAG, "FPS: " + mName + ", " + fps);
			mCount = 0;
			mLastReport = currentTime;
		}
	}
	
	public void reset(){
		mCount = 0;
		mLastReport = 0;
	}
	
}
