package com.talbemex.dms.helpers.audiohelper;

import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.talbemex.dms.internal.SdkInitProvider;

import java.nio.ByteBuffer;

/**
 * Audio Helper class for Apps that want to utilize the microphone.
 * It captures 16 kHz mono 16-bit PCM on its own thread and hands each chunk to
 * {@link #onAudioBuffer}, and to the visualizer when one is set.
 */
public abstract class AudioHelper {
    private static final String TAG = "AudioHelper";
    private static final int SAMPLE_RATE = 16000;
    private static final int NUM_CHANNELS = 1;
    /** 160 samples of 16-bit audio, 10 ms a chunk */
    private static final int CHUNK_BYTES = 320;

    /**
     * This lock guards mAudioRecord and mCaptureThread. The capture thread never takes it, so
     * stop() can join that thread while holding it.
     */
    private final Object mLock = new Object();
    private AudioRecord mAudioRecord;
    private Thread mCaptureThread;
    /**
     * Written under the lock and read without it on the capture thread, hence volatile.
     */
    private volatile boolean mCapturing;
    /**
     * Set from any thread and read once per chunk on the capture thread.
     */
    private volatile VisualizationView mVisualizer;

    /**
     * Called on the capture thread with each chunk read from the microphone. The buffer is
     * array-backed, little-endian 16-bit PCM, and its position is the number of bytes read; it is
     * reused for the next chunk.
     *
     * @param buffer the captured samples.
     */
    public abstract void onAudioBuffer(ByteBuffer buffer);

    /**
     * Helper function used to check for Audio Permission if we're running on device version m or later.
     * If we are, then the system permissions is checked for RECORD_AUDIO.
     *
     * @return TRUE if version < m or the app has the permission, FALSE otherwise.
     */
    public static boolean haveAudioPermission() {
        boolean havePermission = true;
        // 23 is Android M, the first level with runtime permissions.
        if (Build.VERSION.SDK_INT >= 23) {
            if (SdkInitProvider.getAppContext().checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                havePermission = false;
            }
        }
        return havePermission;
    }

    /**
     * Sets the view that shows the latest captured samples; null removes it.
     */
    public void setVisualizer(VisualizationView view) {
        mVisualizer = view;
    }

    public int getSampleRate() {
        return SAMPLE_RATE;
    }

    public int getNumChannels() {
        return NUM_CHANNELS;
    }

    /**
     * Opens the microphone if needed and starts capturing; does nothing while already capturing.
     */
    public void start() {
        synchronized (mLock) {
            if (mCaptureThread != null) {
                return;
            }
            if (mAudioRecord == null) {
                // The buffer holds at least four chunks (1280 bytes). If getMinBufferSize returns
                // a negative error code, 1280 is used.
                int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), CHUNK_BYTES * 4);
                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            }
            // The recorder failed to open, for example without the permission. It is freed and
            // cleared so the next start() builds a new one.
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "Unable to open the microphone");
                mAudioRecord.release();
                mAudioRecord = null;
                return;
            }
            mAudioRecord.startRecording();
            // The flag is set before the thread starts, or capture() would exit at once.
            mCapturing = true;
            mCaptureThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    capture();
                }
            }, TAG);
            mCaptureThread.start();
        }
    }

    /**
     * Stops capturing and returns once the capture thread has ended, so onAudioBuffer is no longer
     * called. start() may be called again.
     */
    public void stop() {
        synchronized (mLock) {
            if (mCaptureThread == null) {
                return;
            }
            // Clearing the flag first makes the loop end after the read it is in.
            mCapturing = false;
            mAudioRecord.stop();
            // This keeps waiting through interrupts, which are swallowed, so stop() never returns
            // while the thread still runs.
            while (mCaptureThread.isAlive()) {
                try {
                    mCaptureThread.join();
                } catch (InterruptedException ignore) {
                }
            }
            mCaptureThread = null;
        }
    }

    /**
     * Stops capturing and frees the microphone.
     */
    public void release() {
        synchronized (mLock) {
            // stop() takes mLock again; Java monitors are reentrant.
            stop();
            if (mAudioRecord != null) {
                mAudioRecord.release();
                mAudioRecord = null;
            }
        }
    }

    private void capture() {
        // Reads come every 10 ms, so the thread runs at audio priority to keep up.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        byte[] data = new byte[CHUNK_BYTES];
        ByteBuffer buffer = ByteBuffer.wrap(data);
        while (mCapturing) {
            int read = mAudioRecord.read(data, 0, data.length);
            // A negative count is an error code. The thread ends, but mCaptureThread stays set, so
            // stop() is needed before start() opens the microphone again.
            if (read < 0) {
                Log.e(TAG, "Microphone read failed: " + read);
                break;
            }
            if (read > 0) {
                // clear() resets position to 0 and limit to 320; the position then marks the bytes
                // read, as onAudioBuffer expects.
                buffer.clear();
                buffer.position(read);
                onAudioBuffer(buffer);
                // The field is read once, so a concurrent setVisualizer(null) can't clear it
                // between the check and the call.
                VisualizationView visualizer = mVisualizer;
                if (visualizer != null) {
                    visualizer.updateVisualizer(data, read);
                }
            }
        }
    }
}
