/*
 * Drives the audio readers with tone-coded samples built here. encode writes little-endian 16-bit
 * PCM blocks: silence, a START tone, one tone for each character of the path, an END tone, then
 * silence. ShadowAudioRecord hands those bytes to AudioHelper, which passes each buffer to
 * AudioCaptureReader. AudioReader is instead fed directly in 320-byte chunks. Other tests check
 * that only 16 kHz mono is accepted, that AudioNative returns nothing before it is started, and
 * that VisualizationView draws the captured samples. Helper and reader are released after each
 * test and the shadow source is cleared.
 */
package com.talbemex.dms.readers.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.LayoutInflater;

import com.talbemex.dms.R;
import com.talbemex.dms.helpers.audiohelper.AudioHelper;
import com.talbemex.dms.helpers.audiohelper.VisualizationView;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.audioreader.AudioNative;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The microphone is Robolectric's ShadowAudioRecord, fed with samples made here. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * 23 characters, so the payload spans 23 tone blocks plus START and END.
     */
    private static final String PATH = "AUD.AFRE.AW1.v3.5C0FFEE";
    /**
     * 2048 16-bit samples, which is 4096 bytes a block.
     */
    private static final int BLOCK_BYTES = 4096;

    /**
     * Set only by the tests that need them, and released in tearDown.
     */
    private AudioHelper mHelper;
    private AudioCaptureReader mCaptureReader;

    @Before
    public void setUp() {
        // Each test starts with SdkInitProvider attached.
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    @After
    public void tearDown() {
        // Each is released only if the test created it.
        if (mHelper != null) {
            mHelper.release();
        }
        if (mCaptureReader != null) {
            mCaptureReader.release();
        }
        // Clears the source, so a later test never reads this test's samples.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Polls up to 1000 times at 10 ms. Each pass idles the main looper, so work posted to the main
     * thread (callbacks, invalidations) runs. The final assertion fails the test on a timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Encoder of the tone carrier the AudioWatermark stand-in reads: silent blocks, START, one tone
     * a character of the path, END, silent blocks; 2048 samples a block.
     */
    private static byte[] encode(String path, int silentBefore, int silentAfter) {
        // For PATH with 8 silent blocks before and none after, (8 + 23 + 2 + 0) * 4096 = 135168
        // bytes.
        ByteBuffer samples = ByteBuffer.allocate((silentBefore + path.length() + 2 + silentAfter) * BLOCK_BYTES)
                .order(ByteOrder.LITTLE_ENDIAN);
        // Freshly allocated bytes are zero, so skipping the position leaves the leading blocks
        // silent; trailing silent blocks stay zero because nothing writes them.
        samples.position(silentBefore * BLOCK_BYTES);
        // The START marker is at bin 32, below every character bin.
        tone(samples, 32);
        for (char c : path.toCharArray()) {
            // Each character gets its own bin, 64 + 8 * (c - 32): 'A' (65) gives 64 + 8 * 33 =
            // 328, and '5' (53) gives 232.
            tone(samples, 64 + 8 * (c - 32));
        }
        // The END marker is at bin 896.
        tone(samples, 896);
        return samples.array();
    }

    /**
     * Writes one block of 2048 samples with amplitude 8000 and moves the buffer on by 4096 bytes.
     */
    private static void tone(ByteBuffer samples, int bin) {
        for (int n = 0; n < 2048; n++) {
            // bin full cycles fit exactly in 2048 samples, so each block holds a whole number of
            // periods.
            samples.putShort((short) Math.round(8000 * Math.sin(2 * Math.PI * bin * n / 2048)));
        }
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
    public void captureReaderReadsThePayloadInTheMicrophoneSamples() throws Exception {
        // 8 silent blocks come before the payload, and nothing is added after it.
        byte[] samples = encode(PATH, 8, 0);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Byte offset into samples, advanced across calls.
            private int mOffset;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                pause();
                // The samples, then silence.
                Arrays.fill(data, offset, offset + size, (byte) 0);
                // n is clamped to the bytes left and is 0 once the samples run out. The call still
                // reports size, so the reader sees an endless stream of silence.
                int n = Math.max(0, Math.min(size, samples.length - mOffset));
                System.arraycopy(samples, mOffset, data, offset, n);
                mOffset += n;
                return size;
            }
        });
        // Written from the onRead callback and read by waitFor, which may run on different
        // threads.
        List<List<ReadResult>> reads = new CopyOnWriteArrayList<>();
        // onAudioBuffer cannot throw ReaderException, so it is wrapped in a RuntimeException.
        mHelper = new AudioHelper() {
            @Override
            public void onAudioBuffer(ByteBuffer buffer) {
                try {
                    mCaptureReader.processAudioSamples(buffer);
                } catch (ReaderException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        // Rate and channel count come from the helper; other configurations are refused, as the
        // test further down shows.
        mCaptureReader = new AudioCaptureReader(BaseReader.All_Audio_Readers, null, mHelper.getSampleRate(),
                mHelper.getNumChannels()) {
            @Override
            public void onRead(List<ReadResult> results) {
                reads.add(results);
            }

            @Override
            public void onError(ReaderError errorCode) {
            }
        };
        mHelper.start();
        // Waits only for the first read; the assertion below then checks that no second read came
        // in.
        waitFor(() -> !reads.isEmpty());

        // The silence before the payload gave nothing.
        assertEquals(1, reads.size());
        Payload payload = reads.get(0).get(0).getDecodedPayload();
        assertEquals(PATH, payload.getPayloadString());
        assertEquals(BaseReader.AudioSymbology.Audio_Talbemex, payload.getSymbology());
    }

    @Test
    public void audioReaderReturnsEachPayloadOnceSynchronously() throws Exception {
        // 16000 Hz mono is the accepted configuration.
        AudioReader reader = new AudioReader(BaseReader.All_Audio_Readers, null, 16000, 1);
        String second = "AUD.AFRE.AW1.v3.BEEF";
        // first is 2 silent blocks plus 25 tone blocks, 27 * 4096 bytes. then is 1 silent block,
        // 20 characters plus 2 markers, and 4 silent blocks, also 27 * 4096.
        byte[] first = encode(PATH, 2, 0);
        byte[] then = encode(second, 1, 4);
        byte[] samples = Arrays.copyOf(first, first.length + then.length);
        System.arraycopy(then, 0, samples, first.length, then.length);
        // 320 bytes a call, as the microphone gives them; the last call ends in silence. The
        // lists returned are read only after all calls.
        List<List<ReadResult>> returned = new ArrayList<>();
        // Each 320-byte call is 160 mono 16-bit samples. The total, 54 * 4096 = 221184 bytes, is
        // not a multiple of 320, so the last copyOfRange takes 64 real bytes and pads 256 zero
        // bytes, which is the silence the last call ends in.
        for (int offset = 0; offset < samples.length; offset += 320) {
            List<ReadResult> results = reader.processAudioSamples(
                    Arrays.copyOfRange(samples, offset, offset + 320), 160);
            // A null result means this call returned no payload.
            if (results != null) {
                returned.add(results);
            }
        }
        reader.release();
        List<String> found = new ArrayList<>();
        for (List<ReadResult> results : returned) {
            for (ReadResult result : results) {
                found.add(result.getDecodedPayload().getPayloadString());
            }
        }

        // Each payload appears exactly once, in the order it was sent.
        assertEquals(Arrays.asList(PATH, second), found);
    }

    @Test
    public void audioBeforeStartOnlyGivesNoResults() {
        // A freshly built AudioNative returns null for a 320-byte buffer.
        assertNull(new AudioNative(true).incomingAudioBufferSync(new byte[320], 320));
    }

    @Test
    public void onlySixteenKilohertzMonoIsAccepted() {
        // The expected message is read from the app's resources, so the test follows the resource
        // text.
        String refused = RuntimeEnvironment.getApplication()
                .getString(R.string.error_dms_reader_audio_unsupported_audio_config);
        // 44100 Hz mono and 16000 Hz stereo must each be refused by both constructors.
        for (int[] config : new int[][] {{44100, 1}, {16000, 2}}) {
            try {
                new AudioReader(BaseReader.All_Audio_Readers, null, config[0], config[1]);
                // Reached only if the constructor accepted the configuration.
                fail();
            } catch (ReaderException e) {
                assertEquals(refused, e.getMessage());
            }
            try {
                new AudioCaptureReader(BaseReader.All_Audio_Readers, null, config[0], config[1]) {
                    @Override
                    public void onRead(List<ReadResult> results) {
                    }

                    @Override
                    public void onError(ReaderError errorCode) {
                    }
                };
                fail();
            } catch (ReaderException e) {
                assertEquals(refused, e.getMessage());
            }
        }
    }

    @Test
    public void waveformViewDrawsTheCapturedSamples() throws Exception {
        // Each read: the first half of the samples silent, the second half at 16000.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Every read returns size bytes, so the helper never sees a short read.
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                pause();
                // Each 16-bit sample is written as the low byte then the high byte
                // (little-endian).
                for (int i = 0; i < size; i += 2) {
                    short s = i < size / 2 ? 0 : (short) 16000;
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                return size;
            }
        });
        // The view is attached to a running activity, so invalidation and drawing behave as in an
        // app.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VisualizationView view = (VisualizationView) LayoutInflater.from(activity)
                .inflate(R.layout.visualizer_waveform, null);
        activity.setContentView(view);
        // Idling then clearing the flag makes sure only invalidations caused by the helper count.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(view).clearWasInvalidated();

        mHelper = new AudioHelper() {
            @Override
            public void onAudioBuffer(ByteBuffer buffer) {
            }
        };
        // The visualizer is set before start, so captured samples reach the view.
        mHelper.setVisualizer(view);
        mHelper.start();
        // Stopping after the first invalidation keeps new samples from changing the view while it
        // is drawn.
        waitFor(() -> shadowOf(view).wasInvalidated());
        mHelper.stop();

        // With a height of 100 the centre line is at y = 50, and y < 25 is the top quarter.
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
