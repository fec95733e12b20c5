package com.talbemex.dms.readers.audio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.LayoutInflater;

import com.talbemex.dms.R;
import com.talbemex.dms.helpers.audiohelper.AudioHelper;
import com.talbemex.dms.helpers.audiohelper.VisualizationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

/** The microphone is Robolectric's ShadowAudioRecord, fed with samples made here. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private AudioHelper mHelper;

    @After
    public void tearDown() {
        if (mHelper != null) {
            mHelper.release();
        }
        ShadowAudioRecord.clearSource();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Paces the reads, as a microphone does. */
    private static void pause() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void waveformViewDrawsTheCapturedSamples() throws Exception {
        // Each read: the first half of the samples silent, the second half at 16000.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                pause();
                for (int i = 0; i < size; i += 2) {
                    short s = i < size / 2 ? 0 : (short) 16000;
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                return size;
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VisualizationView view = (VisualizationView) LayoutInflater.from(activity)
                .inflate(R.layout.visualizer_waveform, null);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(view).clearWasInvalidated();

        mHelper = new AudioHelper() {
            @Override
            public void onAudioBuffer(ByteBuffer buffer) {
            }
        };
        mHelper.setVisualizer(view);
        mHelper.start();
        waitFor(() -> shadowOf(view).wasInvalidated());
        mHelper.stop();

        view.layout(0, 0, 400, 100);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        ShadowCanvas.LinePaintHistoryEvent first = drawn.getDrawnLine(1);
        ShadowCanvas.LinePaintHistoryEvent last = drawn.getDrawnLine(drawn.getLinePaintHistoryCount() - 1);
        // Silence on the centre line at the left, the loud half well above it at the right.
        assertTrue(Math.abs(first.stopY - 50) < 1);
        assertTrue(last.stopY < 25);
    }
}
