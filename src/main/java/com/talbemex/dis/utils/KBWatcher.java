/*
 * Polls a JSON settings file in the app's private "camerasettings" directory once a second on a
 * background thread. When the file's modification time changes and the version read from it
 * differs from the one captured at construction, it asks the main thread to stop and then restart
 * the camera of the surface view. The constructor records the starting timestamp and version and
 * starts the thread at once. The loop ends after one restart request, or when stop sets the shared
 * done flag and interrupts the sleep. Camera calls go through a main-looper Handler that holds the
 * watcher weakly.
 */
package com.talbemex.dis.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbemex.dms.helpers.camerahelper.CameraSurfaceView;

import java.io.File;
import java.lang.ref.WeakReference;

public class KBWatcher
{
    private static final String TAG = "KBWatcher";
    private static final int SLEEP_TIME = 1000;
    private static final int Msg_Start_Preview = 1;
    private static final int Msg_Stop_Preview = 2;
    private Thread mThread;
    /**
     * Shared by the watcher thread and stop(). It becomes true after a restart request or a stop,
     * and the loop exits the next time it checks.
     */
    private boolean mDone = false;
    private UIHandler mHandler = new UIHandler(this);
    private File mKBFile;
    /**
     * Stays 0 when the file is absent at start. The loop also reads 0 for a missing file, so only
     * a file that appears later counts as a change.
     */
    private long mKBTimestamp;
    /**
     * Null means no known version, so any readable version found later triggers a restart.
     */
    private String mKBVersion;
    private CameraSurfaceView mSurfaceView = null;

    // Watches the camera settings KB file and restarts the camera when its version changes
    public KBWatcher(Context context, CameraSurfaceView surface_view)
    {
        mSurfaceView = surface_view;

        // Get file and timstamp and version for later
        File kb_dir = context.getDir("camerasettings", Context.MODE_PRIVATE);
        mKBFile = new File(kb_dir, "CameraSettingsKB_Android.json");

        if (mKBFile.exists())
        {
            mKBTimestamp = mKBFile.lastModified();
            mKBVersion = KBUtils.getKBVersion(mKBFile.getAbsolutePath());
            Log.d(TAG, "KB: file timestamp: " + mKBTimestamp + ", version: " + mKBVersion);
        }
        else
        {
            Log.d(TAG, "KB: file doesn't exist");
            mKBTimestamp = 0;
            mKBVersion = null;
        }

        // Set up watching thread
        Runnable run = new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "KB: entering runnable");
                // The first check is delayed by SLEEP_TIME; an interrupt here only skips the rest
                // of that wait.
                try
                {
                    // wait for timestamp change
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e)
                {
                    Log.d(TAG, "KB: sleep interrupted");
                }
                Log.d(TAG, "KB: Runnable starting");
                while (!mDone)
                {
                    // Compare timestamp
                    long time = 0;

                    // time stays 0 while the file is missing, so a file that existed at start and
                    // is then deleted also counts as a change.
                    if (mKBFile.exists())
                    {
                        time = mKBFile.lastModified();
                    }

                    if (time != mKBTimestamp)
                    {
                        // mKBTimestamp is updated only when the version is unchanged, so a new
                        // version is re-read on every pass until the camera restart is sent.
                        Log.d(TAG, "KB: timestamp has changed");
                        String version = KBUtils.getKBVersion(mKBFile.getAbsolutePath());
                        // A null version leaves mDone false and the timestamp unchanged, so the
                        // same file is read again on the next pass.
                        if (version != null)
                        {
                            Log.d(TAG, "KB: new version: " + version);
                            // Set before the version compare; an equal version clears it again
                            // and keeps watching from the new timestamp.
                            mDone = true;

                            // make sure version has changed
                            if (mKBVersion == null || mKBVersion.compareToIgnoreCase(version) != 0)
                            {
                                Log.d(TAG, "KB: versions don't match");
                                // Restart app (or camera, anyway)
                                if (mSurfaceView != null && mSurfaceView.isCameraRunning())
                                {
                                    // The camera is tested as running only once; if it is not,
                                    // mDone is cleared below and the unchanged timestamp makes the
                                    // next pass try again.
                                    try
                                    {
                                        Log.d(TAG, "KB: stopping camera");
                                        // Both messages go to the same main-looper queue in order,
                                        // so stopCamera runs before startCamera.
                                        Message msg = mHandler.obtainMessage(Msg_Stop_Preview);
                                        msg.sendToTarget();
                                        Log.d(TAG, "KB: restarting camera");
                                        msg = mHandler.obtainMessage(Msg_Start_Preview);
                                        msg.sendToTarget();
                                    } catch (SecurityException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                else
                                {
                                    // Keeping the old timestamp means this change is seen again
                                    // one second later.
                                    Log.d(TAG, "KB: CameraSurfaceView doesn't exist or camera isn't running, we'll try again shortly");
                                    mDone = false;
                                }
                            }
                            else
                            {
                                // An equal version (case ignored, so "A1" matches "a1") is adopted
                                // as the new baseline, and polling continues.
                                mKBTimestamp = time;
                                mDone = false;
                            }
                        }
                        else
                        {
                            Log.d(TAG, "KB: version is null");
                        }
                    }

                    // When mDone is set there is no sleep, so the loop exits right after a restart
                    // request.
                    try
                    {
                        if (!mDone)
                        {
                            // wait for timestamp change
                            Thread.sleep(SLEEP_TIME);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt from stop() lands here; the loop then sees mDone true and
                        // exits.
                        Log.d(TAG, "KB: sleep interrupted");
                    }
                }

                Log.d(TAG, "KB: exiting runnable");
            }

        };
        mThread = new Thread(run);
        mThread.start();
    }

    public void stop()
    {
        Log.d(TAG, "KB: Stopping thread");
        // Set before the interrupt, so the woken thread finds the flag already true.
        mDone = true;
        mThread.interrupt();
    }

    /**
     * Holds the watcher weakly, so pending messages do not keep it alive. Messages for a watcher
     * that has been collected are dropped.
     */
    private static class UIHandler extends Handler
    {
        private final WeakReference<KBWatcher> mState;
        UIHandler(KBWatcher state)
        {
            super(Looper.getMainLooper());
            mState = new WeakReference<>(state);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (msg != null)
            {
                KBWatcher state = mState.get();
                if (state != null)
                {
                    switch (msg.what)
                    {
                        case Msg_Start_Preview:
                            state.mSurfaceView.startCamera();
                            break;

                        case Msg_Stop_Preview:
                            state.mSurfaceView.stopCamera();
                            break;

                        default:
                            super.dispatchMessage(msg);
                            break;
                    }//switch
                }//state
            }//msg
        }//handleMessage
    }//class UIHandler
}//class KBWatcher
