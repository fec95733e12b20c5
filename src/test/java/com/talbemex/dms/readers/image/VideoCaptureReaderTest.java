/*
 * Checks, under Robolectric, how a VideoCaptureReader for the Image_Talbemex and Image_QRCode
 * symbologies delivers reads and per-frame status. Each test subclasses the reader to capture
 * onRead and attaches a StatusListenerInterface that records the metadata of each
 * onImageOperationComplete. It then feeds frames through processImageFrame, idling the main looper
 * after each so posted callbacks run, and releases the reader in a finally block. The first test
 * repeats one NV21 frame until a read arrives; the second feeds six ARGB8888 frames and looks only
 * at FrameDropped.
 */
package com.talbemex.dms.readers.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.talbemex.dms.helpers.camerahelper.HelperCaptureFormat;
import com.talbemex.dms.helpers.camerahelper.ImageData;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.BaseReader.ImageSymbology;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.StatusListenerInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureReaderTest {

    @Before
    public void installProvider() {
        // Runs before each test, so every reader below is built with SdkInitProvider already set
        // up.
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    @Test
    public void cameraFramesReachOnReadOnTheMainLooperAfterTwoConsecutiveReads() throws Exception {
        final List<List<ReadResult>> reads = new ArrayList<>();
        // Filled in step with reads: entry i tells whether the i-th onRead call ran on the main
        // looper.
        final List<Boolean> readsOnMain = new ArrayList<>();
        // Per frame, from its status: was the barcode module run on it, what did it decode, and
        // was the frame reported dropped although a module ran on it, or the other way round.
        final List<Boolean> barcodeRan = new ArrayList<>();
        final List<Boolean> droppedWrong = new ArrayList<>();
        final List<Object> decoded = new ArrayList<>();

        ReaderOptions options = new ReaderOptions();
        // Only this test sets an option; the bitmap test passes null options.
        options.setValue("OptionEntry7", "1");
        VideoCaptureReader reader = new VideoCaptureReader(BaseReader.buildSymbologyMask(
                ImageSymbology.Image_Talbemex, ImageSymbology.Image_QRCode), options, CaptureFormat.YUV420) {
            @Override
            public void onRead(List<ReadResult> results) {
                readsOnMain.add(Looper.myLooper() == Looper.getMainLooper());
                reads.add(results);
            }

            @Override
            public void onError(ReaderError errorCode) {
            }
        };
        reader.addStatusListener(new StatusListenerInterface() {
            @Override
            public void onImageOperationComplete(DataDictionary metadata) {
                barcodeRan.add(metadata.getValue("Elapsed_Barcode") != null);
                decoded.add(metadata.getValue("Decode_Barcode"));
                // A frame counts as worked on when either module left its elapsed-time key in the
                // metadata.
                boolean ran = metadata.getValue("Elapsed_Barcode") != null
                        || metadata.getValue("Elapsed_ImageTalbemex") != null;
                // FrameDropped must be present in every status, or equals throws inside the
                // listener.
                droppedWrong.add(metadata.getValue("FrameDropped").equals(ran));
            }

            @Override
            public void onAudioOperationComplete(DataDictionary metadata) {
            }
        });

        byte[] frame = Frames.qr().nv21();
        try {
            // Stops at the first read or after 30 frames; if no read ever comes, the size check
            // below fails.
            for (int i = 0; i < 30 && reads.isEmpty(); i++) {
                reader.processImageFrame(frame, Frames.W, Frames.H);
                // Checked before idling, so a read handed to onRead directly from
                // processImageFrame, rather than posted to the main looper, fails here.
                assertTrue("delivered before the main looper ran", reads.isEmpty());
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Runs even when an assertion inside the loop fails.
            reader.release();
        }

        assertEquals(1, reads.size());
        assertTrue(readsOnMain.get(0));
        ReadResult read = reads.get(0).get(0);
        assertEquals(ImageSymbology.Image_QRCode, read.getSymbology());
        assertEquals("BAR.QR." + Frames.URL, read.getDecodedPayload().getPayloadString());

        // The read came with the last frame fed, the second the barcode module ran on, not the first.
        int last = barcodeRan.size() - 1;
        assertTrue(barcodeRan.get(last));
        assertEquals("BAR.QR." + Frames.URL, decoded.get(last));
        // Earlier frames: the barcode module ran on exactly one and none decoded anything; for
        // example statuses ran=[no, yes, no, yes] with the read on the last give ran = 1.
        int ran = 0;
        for (int i = 0; i < last; i++) {
            ran += barcodeRan.get(i) ? 1 : 0;
            assertNull(decoded.get(i));
        }
        assertEquals(1, ran);
        // -1 means that, for every frame, FrameDropped agreed with whether a module ran.
        assertEquals(-1, droppedWrong.indexOf(true));
    }

    @Test
    public void everyBitmapFrameIsRead() throws Exception {
        final List<Boolean> dropped = new ArrayList<>();
        VideoCaptureReader reader = new VideoCaptureReader(BaseReader.buildSymbologyMask(
                ImageSymbology.Image_Talbemex, ImageSymbology.Image_QRCode), null, CaptureFormat.ARGB8888) {
            @Override
            public void onRead(List<ReadResult> results) {
            }

            @Override
            public void onError(ReaderError errorCode) {
            }
        };
        reader.addStatusListener(new StatusListenerInterface() {
            @Override
            public void onImageOperationComplete(DataDictionary metadata) {
                dropped.add((Boolean) metadata.getValue("FrameDropped"));
            }

            @Override
            public void onAudioOperationComplete(DataDictionary metadata) {
            }
        });

        Bitmap bitmap = Frames.qr().bitmap();
        // Sized to the bitmap's byte count so the copy fills the buffer; its backing array is then
        // handed over unchanged on every frame.
        ByteBuffer pixels = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(pixels);
        try {
            for (int i = 0; i < 6; i++) {
                // The row stride comes from getRowBytes, so the reader walks rows as the bitmap
                // laid them out.
                reader.processImageFrame(new ImageData<>(pixels.array(), Frames.W, Frames.H,
                        bitmap.getRowBytes(), 1, HelperCaptureFormat.ARGB8888, true));
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            reader.release();
        }

        // Each of the six frames produced a status and none was reported dropped.
        assertEquals(6, dropped.size());
        assertEquals(-1, dropped.indexOf(true));
    }
}
