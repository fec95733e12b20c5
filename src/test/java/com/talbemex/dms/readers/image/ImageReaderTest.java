/*
 * Runs ImageReader over frames built by Frames, as ARGB bitmaps and as NV21 bytes. It checks the
 * codes found, their order (watermark first), the payload paths, how detection regions limit what
 * is read, and which symbology masks and read types are refused with which texts. It also checks
 * ReaderOptionsExtended keys and a Scheduler race in which a reader registers while the last one
 * leaves. mReader is released after each test. The Scheduler singleton is replaced by reflection
 * and restored in a finally block.
 */
package com.talbemex.dms.readers.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.RectF;

import com.talbemex.dms.R;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.scheduler.PerformanceTracker;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.BaseReader.ImageSymbology;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ReaderOptionsExtended;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImageReaderTest {
    /**
     * Watermark, QR and EAN-13 together: a mask the constructor accepts.
     */
    private static final int MASK = BaseReader.buildSymbologyMask(ImageSymbology.Image_Talbemex,
            ImageSymbology.Image_QRCode, ImageSymbology.Image_1D_EAN13);

    /**
     * The reader of the current test, released in release().
     */
    private ImageReader mReader;

    @Before
    public void installProvider() {
        // Each test starts with SdkInitProvider attached, which text() also relies on.
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    @After
    public void release() {
        // Tests that fail before creating a reader leave this null.
        if (mReader != null) {
            mReader.release();
        }
    }

    /** Options of an app that reads still images: barcodes from bitmaps, one read is enough. */
    private static ReaderOptions stillImageOptions() {
        // OptionEntry3 set to "1" is what lets processBitmap read 1D barcodes; without it the EAN
        // bitmap is refused, as masksAndBitmapBarcodesAreRefusedWithTheirText shows.
        ReaderOptions options = new ReaderOptions();
        options.setValue("OptionEntry3", "1");
        options.setValue("OptionEntry1", "0");
        return options;
    }

    /**
     * Compares the full payload path, prefix included, not just the decoded text.
     */
    private static void assertRead(ReadResult result, ImageSymbology symbology, String path) {
        assertEquals(symbology, result.getSymbology());
        assertEquals(path, result.getDecodedPayload().getPayloadString());
    }

    @Test
    public void bitmapsGiveQrBarcodeAndWatermarkWatermarkFirst() throws Exception {
        mReader = new ImageReader(MASK, stillImageOptions(), CaptureFormat.ARGB8888);

        // A QR read gives the path "BAR.QR." followed by the raw text.
        List<ReadResult> qr = mReader.processBitmap(Frames.qr().bitmap());
        assertEquals(1, qr.size());
        assertRead(qr.get(0), ImageSymbology.Image_QRCode, "BAR.QR." + Frames.URL);

        List<ReadResult> ean = mReader.processBitmap(Frames.ean().bitmap());
        assertEquals(1, ean.size());
        assertRead(ean.get(0), ImageSymbology.Image_1D_EAN13, "BAR.EAN13." + Frames.EAN);

        // The watermark is listed before the QR code.
        List<ReadResult> both = mReader.processBitmap(Frames.watermarkAndQr().bitmap());
        assertEquals(2, both.size());
        assertRead(both.get(0), ImageSymbology.Image_Talbemex, Frames.WATERMARK);
        assertRead(both.get(1), ImageSymbology.Image_QRCode, "BAR.QR." + Frames.URL);
    }

    @Test
    public void nv21FramesGiveTheSameCodesAndABlankFrameNothing() throws Exception {
        mReader = new ImageReader(MASK, stillImageOptions(), CaptureFormat.YUV420);
        mReader.setPerformanceStrategy(BaseReader.PerformanceStrategy.File);

        List<ReadResult> both = mReader.processImageFrame(Frames.watermarkAndQr().nv21(), Frames.W, Frames.H);
        assertEquals(2, both.size());
        assertRead(both.get(0), ImageSymbology.Image_Talbemex, Frames.WATERMARK);
        assertRead(both.get(1), ImageSymbology.Image_QRCode, "BAR.QR." + Frames.URL);

        List<ReadResult> ean = mReader.processImageFrame(Frames.ean().nv21(), Frames.W, Frames.H);
        assertEquals(1, ean.size());
        assertRead(ean.get(0), ImageSymbology.Image_1D_EAN13, "BAR.EAN13." + Frames.EAN);

        // A blank white frame gives null, not an empty list.
        assertNull(mReader.processImageFrame(new Frames().nv21(), Frames.W, Frames.H));
    }

    @Test
    public void detectionRegionLimitsWhereCodesAreFound() throws Exception {
        mReader = new ImageReader(MASK, stillImageOptions(), CaptureFormat.YUV420);
        mReader.setPerformanceStrategy(BaseReader.PerformanceStrategy.File);
        byte[] frame = Frames.watermarkAndQr().nv21();

        // Regions are fractions of the frame. The watermark spans x 20 to 140 of 320 (0.06 to
        // 0.44) and the QR code 180 to 300 (0.56 to 0.94), so each half holds exactly one code.
        assertEquals(BaseReader.ReaderError.None, mReader.setImageDetectionRegion(new RectF(0f, 0f, 0.5f, 1f)));
        List<ReadResult> left = mReader.processImageFrame(frame, Frames.W, Frames.H);
        assertEquals(1, left.size());
        assertRead(left.get(0), ImageSymbology.Image_Talbemex, Frames.WATERMARK);

        assertEquals(BaseReader.ReaderError.None, mReader.setImageDetectionRegion(new RectF(0.5f, 0f, 1f, 1f)));
        List<ReadResult> right = mReader.processImageFrame(frame, Frames.W, Frames.H);
        assertEquals(1, right.size());
        assertRead(right.get(0), ImageSymbology.Image_QRCode, "BAR.QR." + Frames.URL);

        // A negative left edge is refused.
        assertEquals(BaseReader.ReaderError.Error_Invalid_Image_Region,
                mReader.setImageDetectionRegion(new RectF(-0.1f, 0f, 0.5f, 1f)));
        // A 0.1-wide region inside the frame is refused too.
        assertEquals(BaseReader.ReaderError.Error_Invalid_Image_Region,
                mReader.setImageDetectionRegion(new RectF(0.5f, 0f, 0.6f, 1f)));
        // The refused regions left the last valid one in force.
        assertEquals(1, mReader.processImageFrame(frame, Frames.W, Frames.H).size());
    }

    @Test
    public void masksAndBitmapBarcodesAreRefusedWithTheirText() throws Exception {
        // A QR-only mask lacks the watermark symbology and is refused with the watermark-required
        // text.
        int qrOnly = ImageSymbology.Image_QRCode.getBitmaskValue();
        assertRefused(R.string.error_dms_reader_image_talbemex_required, qrOnly);
        assertRefused(R.string.error_dms_reader_no_valid_symbology,
                BaseReader.AudioSymbology.Audio_Talbemex.getBitmaskValue());
        assertRefused(R.string.error_dms_reader_invalid_symbology,
                MASK | BaseReader.AudioSymbology.Audio_Talbemex.getBitmaskValue());

        ReaderOptions noWatermark = new ReaderOptions();
        // With OptionEntry4 set to "1", the same QR-only mask is accepted.
        noWatermark.setValue("OptionEntry4", "1");
        mReader = new ImageReader(qrOnly, noWatermark, CaptureFormat.ARGB8888);
        // Released at once, because mReader is replaced next and release() frees only the last
        // reader.
        mReader.release();

        // Null options mean OptionEntry3 is not set.
        mReader = new ImageReader(MASK, null, CaptureFormat.ARGB8888);
        try {
            mReader.processBitmap(Frames.ean().bitmap());
            fail("1D barcodes in a bitmap need OptionEntry3");
        } catch (ReaderException e) {
            assertEquals(text(R.string.error_dms_reader_image_unsupported_read_type), e.getMessage());
        }
    }

    @Test
    public void extendedOptionsListTheirStringAndByteKeys() {
        // getKeys lists both keys, whether the value is a String or a byte array.
        ReaderOptionsExtended options = new ReaderOptionsExtended();
        options.setValue("OptionEntry3", "1");
        options.setValue("OptionEntryKB", new byte[] {1});
        assertEquals(new HashSet<>(Arrays.asList("OptionEntry3", "OptionEntryKB")), options.getKeys());
    }

    @Test
    public void aReaderRegisteringWhileTheLastOneLeavesKeepsTheWorker() throws Exception {
        // The current singleton is kept, and the static field is cleared so getInstance builds a
        // fresh Scheduler for this test alone.
        Scheduler previous = Scheduler.getInstance();
        ReflectionHelpers.setStaticField(Scheduler.class, "mInstance", null);
        Scheduler scheduler = Scheduler.getInstance();
        // published counts listener calls, interrupted records that the worker was interrupted,
        // and go lets the listener return.
        Semaphore published = new Semaphore(0);
        CountDownLatch interrupted = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        // Holds the worker in its first publication until the test lets it go.
        scheduler.addPerformanceListener(data -> {
            published.release();
            while (go.getCount() > 0) {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    interrupted.countDown();
                }
            }
        });
        // The first registration starts the worker; acquiring published below proves it reached
        // the listener.
        PerformanceTracker first = scheduler.registerReader("first", Scheduler.ReaderType.Barcode,
                BaseReader.PerformanceStrategy.Streaming_Managed, Scheduler.ReaderPriority.Medium);
        PerformanceTracker[] second = new PerformanceTracker[1];
        // Unregistering the only reader is the leaving side of the race.
        Thread leaving = new Thread(() -> scheduler.unregisterReader(first));
        Thread joining = new Thread(() -> second[0] = scheduler.registerReader("second",
                Scheduler.ReaderType.Talbemex, BaseReader.PerformanceStrategy.Streaming_Managed,
                Scheduler.ReaderPriority.Medium));
        try {
            // Neither thread starts until the worker is held in the listener.
            published.acquire();
            leaving.start();
            // Unregistering the last reader interrupts the held worker.
            interrupted.await();
            // Waits until the leaving thread is parked while the worker is still held.
            while (leaving.getState() != Thread.State.WAITING) {
                Thread.sleep(1);
            }
            // The second reader registers while the first is still leaving; join(500) only gives
            // it time and does not require it to finish.
            joining.start();
            joining.join(500);
            // Releasing the listener lets both sides finish, and each must end within 5 s.
            go.countDown();
            leaving.join(5000);
            joining.join(5000);
            assertFalse(leaving.isAlive());
            assertFalse(joining.isAlive());
            // The second reader's worker runs.
            published.drainPermits();
            assertTrue(published.tryAcquire(5, TimeUnit.SECONDS));
        } finally {
            // Opening go again here frees the worker if the test failed while it was held.
            go.countDown();
            if (second[0] != null) {
                scheduler.unregisterReader(second[0]);
            }
            // Restores the original Scheduler for the other tests.
            ReflectionHelpers.setStaticField(Scheduler.class, "mInstance", previous);
        }
    }

    /**
     * Any reader that is built is released at once. The hex mask in the failure message shows
     * which mask was wrongly accepted.
     */
    private static void assertRefused(int textId, int mask) {
        try {
            new ImageReader(mask, null, CaptureFormat.ARGB8888).release();
            fail("mask 0x" + Integer.toHexString(mask) + " accepted");
        } catch (ReaderException e) {
            assertEquals(text(textId), e.getMessage());
        }
    }

    /**
     * Texts come from the provider's app context, the same resources the reader's messages use.
     */
    private static String text(int id) {
        return SdkInitProvider.getAppContext().getString(id);
    }
}
