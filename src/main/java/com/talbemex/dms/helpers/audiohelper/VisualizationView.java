package com.talbemex.dms.helpers.audiohelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Waveform view: draws the latest chunk of 16-bit PCM that AudioHelper captured.
 */
public class VisualizationView extends View {
    /**
     * This lock is shared by capture-thread writes and UI-thread draws.
     */
    private final Object mLock = new Object();
    private final Paint mPaint = new Paint();
    private ByteBuffer mSamples;

    public VisualizationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(2f);
        mPaint.setAntiAlias(true);
    }

    /**
     * Keeps a copy of the samples and redraws; may be called from any thread.
     *
     * @param data   little-endian 16-bit samples.
     * @param length number of bytes in data.
     */
    public void updateVisualizer(byte[] data, int length) {
        synchronized (mLock) {
            // The buffer is reallocated only when the chunk size changes. Its capacity always
            // equals the last length, which onDraw relies on.
            if (mSamples == null || mSamples.capacity() != length) {
                mSamples = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
            }
            mSamples.clear();
            mSamples.put(data, 0, length);
        }
        // This is called off the UI thread, so postInvalidate is used, outside the lock.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mLock) {
            if (mSamples != null) {
                // The capacity is the byte count of the last chunk, for example 320 for a full
                // chunk.
                AudioVisualizer.oscilloscope(mSamples, mSamples.capacity(), canvas, mPaint, mPaint, mPaint,
                        1, getWidth(), getHeight());
            }
        }
    }
}
