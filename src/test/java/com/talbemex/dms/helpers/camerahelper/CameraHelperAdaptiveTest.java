/*
 * Robolectric tests that drive the camera helper through its Camera1 and Camera2 paths. Most tests
 * build a Helper subclass that records frames and errors in queues and attach a camera view to a
 * plain Activity. They then report the surface as available and drain the camera wrapper's worker
 * looper and the main looper, so that queued camera work has finished before anything is asserted.
 * setUp declares the camera feature, grants the permission and registers one Camera1 camera, and
 * tearDown stops any view a test left running. Tests that change a static value (SDK_INT, the
 * wrapper singleton, the Camera2 cache or a shadow's flag) restore it in a finally block so that
 * later tests start from the default state.
 */
package com.talbemex.dms.helpers.camerahelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import com.talbemex.dms.readers.Manager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraHelperAdaptiveTest {

    /** A frame as the helper received it. */
    static class Frame {
        final byte[] mData;
        final int mWidth;
        final int mHeight;
        /**
         * The thread that called onPreviewFrame, captured at construction, so a test can check
         * that frames are delivered away from the test thread.
         */
        final Thread mThread;

        Frame(byte[] data, int width, int height) {
            mData = data;
            mWidth = width;
            mHeight = height;
            mThread = Thread.currentThread();
        }
    }

    /**
     * The helper as an app writes it, configuring the camera with the Manager's recommendation; the
     * device's own capabilities (flash and focus modes, a 320x240 preview) are given first.
     */
    static class Helper extends CameraHelperAdaptive {
        /**
         * Filled on the reader thread and polled with timeouts on the test thread;
         * LinkedBlockingQueue makes that hand-off thread-safe.
         */
        final BlockingQueue<Frame> mFrames = new LinkedBlockingQueue<>();
        final BlockingQueue<CameraError> mErrors = new LinkedBlockingQueue<>();
        /**
         * A count of zero lets onPreviewFrame return at once. A test swaps in a latch of 1 to hold
         * the reader inside the callback, then counts it down to release it. The field is volatile
         * so the reader thread sees the swapped latch.
         */
        volatile CountDownLatch mGate = new CountDownLatch(0);
        /**
         * Stays -1 until onConfigureCamera runs, then holds the camera index it was called for.
         */
        volatile int mConfiguredCamera = -1;
        /**
         * Not final, because a test replaces it between a stop and a start so that the next
         * configuration offers no torch mode.
         */
        String[] mFlashModes = {Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH};

        @Override
        public Camera.Parameters onConfigureCamera(int forCamera, Camera.Parameters params) {
            // The supported flash and focus lists are set through Robolectric's shadow of the
            // parameters, since Camera.Parameters has no public setters for them.
            ShadowCamera.ShadowParameters device = Shadow.extract(params);
            device.setSupportedFlashModes(mFlashModes);
            device.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
            params.setPreviewSize(320, 240);
            mConfiguredCamera = forCamera;
            // The 320x240 preview and the mode lists are the device's side; the Manager decides
            // the parameters that are actually returned.
            return Manager.getInstance().getRecommendedCameraParameters(forCamera, params);
        }

        @Override
        public void onPreviewFrame(byte[] data, int width, int height) {
            // Runs on the reader thread. The frame is queued before the wait on the gate, so the
            // test can see it while the reader is still held.
            mFrames.add(new Frame(data, width, height));
            try {
                mGate.await();
            } catch (InterruptedException e) {
                // Restores the interrupted status instead of swallowing it, so code further up the
                // reader thread can still see it.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void onError(CameraError error) {
            mErrors.add(error);
        }

        @Override
        protected Point onConfigureResolution(int imageReaderId) {
            // Asks for 640x480 whatever image reader id is passed.
            return new Point(640, 480);
        }
    }

    /** A camera whose preview texture can't be set while sFail is on, as when the texture has gone. */
    @Implements(Camera.class)
    public static class TexturelessCamera extends ShadowCamera {
        /**
         * Both fields are static and outlive a test, so the test that sets sFail turns it off
         * again in a finally block.
         */
        static boolean sFail;
        static Camera sFailed;
        @RealObject private Camera mReal;

        @Implementation
        protected void setPreviewTexture(SurfaceTexture texture) throws IOException {
            if (sFail) {
                // Records which Camera failed, so the test can check afterwards that this camera
                // was released.
                sFailed = mReal;
                throw new IOException("texture gone");
            }
        }
    }

    /** Robolectric's camera service, refusing access to the cameras in sRefused and every open. */
    @Implements(CameraManager.class)
    public static class RefusingCameraManager extends ShadowCameraManager {
        /**
         * Static and shared by all tests; the test that adds ids clears the set in a finally
         * block.
         */
        static final Set<String> sRefused = new HashSet<>();

        @Override
        @Implementation
        protected CameraCharacteristics getCameraCharacteristics(String id) {
            if (sRefused.contains(id)) {
                // The explicit RuntimeException type argument lets the compiler treat refuse() as
                // throwing an unchecked exception. This method therefore needs no throws clause,
                // yet a CameraAccessException is still thrown at runtime.
                RefusingCameraManager.<RuntimeException>refuse();
            }
            return super.getCameraCharacteristics(id);
        }

        @Implementation
        protected void openCamera(String id, CameraDevice.StateCallback callback, Handler handler) throws CameraAccessException {
            // Every open is refused, whatever the id.
            refuse();
        }

        /** Throws the checked CameraAccessException, which the shadowed method declares. */
        @SuppressWarnings("unchecked")
        private static <E extends Exception> void refuse() throws E {
            // The cast to E is erased at runtime, so the checked exception passes through
            // unchanged.
            throw (E) new CameraAccessException(CameraAccessException.CAMERA_DISABLED);
        }
    }

    /** An image of one plane of 16 bytes, as an image reader hands it out. */
    static class OnePlaneImage extends Image {
        /**
         * Set by close, so a test can check that the image was handed back.
         */
        boolean mClosed;

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return 4; }
        @Override public int getHeight() { return 4; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() { mClosed = true; }

        @Override
        public Plane[] getPlanes() {
            return new Plane[] {new Plane() {
                @Override public int getRowStride() { return 4; }
                @Override public int getPixelStride() { return 1; }
                // A fresh 16-byte buffer on each call: 4 rows of stride 4 at pixel stride 1.
                @Override public ByteBuffer getBuffer() { return ByteBuffer.allocate(16); }
            }};
        }
    }

    private Activity mActivity;
    private Helper mHelper;
    private Camera1SurfaceView mView;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(CameraInitProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        // Without the camera feature, the permission and a registered camera info, no Camera1
        // camera could be opened. Index 0 is the camera the tests later expect to be configured.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        mActivity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        if (mView != null) {
            // Stops a view that a test left running, so its camera does not carry over into the
            // next test.
            mView.stopCamera();
        }
    }

    /** Builds the helper and its view in the Activity; the surface becomes available as on a display. */
    private void startCamera(CameraNotify listener) throws Exception {
        mHelper = new Helper();
        if (listener != null) {
            mHelper.setCameraListener(listener);
        }
        mView = new CameraSurfaceView(mActivity, null);
        mActivity.setContentView(mView);
        // Stands in for the display handing the view its surface at 640x480.
        mView.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        // Drains the main looper first, then idle() drains the camera thread and the main looper
        // again, which covers work posted from either side.
        shadowOf(Looper.getMainLooper()).idle();
        idle();
    }

    /** Waits until the camera's worker thread has done what it was asked, then runs the UI thread's part. */
    private static void idle() {
        // The wrapper's private camera thread, read by reflection; its looper holds the queued
        // camera operations.
        HandlerThread worker = ReflectionHelpers.getField(CameraWrapper.get(), "mCameraThread");
        // Runs only the tasks already queued, so a test calls idle() again after each request it
        // makes to the helper.
        shadowOf(worker.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Camera camera() {
        // Null while no camera is open, as the test without the camera feature expects.
        return ReflectionHelpers.getField(CameraWrapper.get(), "mCamera");
    }

    @Test
    public void previewFramesReachOnPreviewFrameOnTheReaderThread() throws Exception {
        CountDownLatch available = new CountDownLatch(1);
        // The method reference implements CameraNotify, so the latch is counted down when the
        // helper notifies the listener.
        startCamera(available::countDown);
        assertTrue(available.await(5, TimeUnit.SECONDS));
        // 0 is the index of the only camera info registered in setUp.
        assertEquals(0, mHelper.mConfiguredCamera);
        ShadowCamera camera = shadowOf(camera());
        assertTrue(camera.isPreviewing());
        List<byte[]> buffers = camera.getAddedCallbackBuffers();
        // Three callback buffers, each 640*480*3/2 = 460800 bytes, the size of one YUV 4:2:0 frame
        // at 640x480 (12 bits per pixel).
        assertEquals(3, buffers.size());
        assertEquals(640 * 480 * 3 / 2, buffers.get(0).length);

        // The reader holds the first frame while two more come: the second one is replaced.
        mHelper.mGate = new CountDownLatch(1);
        // Buffer 0 goes to the reader, which then blocks on the gate.
        camera.invokePreviewCallback(buffers.get(0));
        Frame first = mHelper.mFrames.poll(5, TimeUnit.SECONDS);
        assertNotNull(first);
        assertSame(buffers.get(0), first.mData);
        assertEquals(640, first.mWidth);
        assertEquals(480, first.mHeight);
        // The callback runs on a ReaderWorkerThread, not on the test thread.
        assertNotSame(Thread.currentThread(), first.mThread);
        assertTrue(first.mThread instanceof ReaderWorkerThread);
        camera.invokePreviewCallback(buffers.get(1));
        camera.invokePreviewCallback(buffers.get(2));
        // Index 3 is the first buffer added after the initial three. Finding buffer 1 there shows
        // that it went back to the camera unread while the reader was busy.
        assertSame(buffers.get(1), camera.getAddedCallbackBuffers().get(3));

        mHelper.mGate.countDown();
        // Releasing the gate lets the reader take the pending frame, which is buffer 2 and not the
        // dropped buffer 1.
        Frame third = mHelper.mFrames.poll(5, TimeUnit.SECONDS);
        assertNotNull(third);
        assertSame(buffers.get(2), third.mData);
        // The read frame's buffer goes back to the camera with the next frame.
        camera.invokePreviewCallback(buffers.get(1));
        assertSame(buffers.get(0), camera.getAddedCallbackBuffers().get(4));
    }

    @Test
    public void torchFollowsFlashModesAndTapFocusFocuses() throws Exception {
        startCamera(null);
        // True because the Helper's flash modes include the torch mode.
        assertTrue(mHelper.isTorchSupported());
        mHelper.setTorch(true);
        idle();
        assertTrue(mHelper.isTorchOn());
        // Reading the mode from the live camera's parameters shows that setTorch reached the
        // device, not only the helper's own state.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        mHelper.triggerCenterFocus();
        idle();
        // The Helper supports FOCUS_MODE_AUTO, and the center focus request shows up as an
        // auto-focus call on the camera.
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());

        mView.stopCamera();
        // The modes change between the stop and the start, so this checks that torch support is
        // read again at each configuration.
        mHelper.mFlashModes = new String[] {Camera.Parameters.FLASH_MODE_OFF};
        mView.startCamera();
        idle();
        assertFalse(mHelper.isTorchSupported());
    }

    @Test
    public void stopCameraStopsTheReaderAndReleasesTheCameraAndStartsAgain() throws Exception {
        startCamera(null);
        Camera first = camera();
        shadowOf(first).invokePreviewCallback(shadowOf(first).getAddedCallbackBuffers().get(0));
        // Any single frame is enough to learn which reader thread is running.
        Thread reader = mHelper.mFrames.poll(5, TimeUnit.SECONDS).mThread;
        mView.stopCamera();
        // Checked right after stopCamera returns, so the reader thread must already have ended by
        // then.
        assertFalse(reader.isAlive());
        assertTrue(shadowOf(first).isReleased());

        assertTrue(mView.startCamera());
        idle();
        Camera second = camera();
        // The new start opens a new Camera object instead of reusing the released one.
        assertNotSame(first, second);
        byte[] frame = shadowOf(second).getAddedCallbackBuffers().get(0);
        shadowOf(second).invokePreviewCallback(frame);
        Frame got = mHelper.mFrames.poll(5, TimeUnit.SECONDS);
        assertNotNull(got);
        assertSame(frame, got.mData);
        // A new reader thread serves the restarted camera.
        assertNotSame(reader, got.mThread);
    }

    @Test
    public void packYvuInterleavedWritesNv21FromStridedPlanes() {
        // 4x4 image; Y rows padded to 6 bytes; V and U interleaved (pixel stride 2) in rows of 6
        // bytes, the U plane starting one byte after the V plane, as camera HALs lay them out.
        byte[] y = new byte[6 * 3 + 4];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                // The luma byte at (row, col) is row*4+col, so with the padding skipped the packed
                // output reads 0 to 15 in order.
                y[row * 6 + col] = (byte) (row * 4 + col);
            }
        }
        // Bytes 0, 2, 6 and 8 are V (40, 41, 42, 43) and bytes 1, 3, 7 and 9 are U (50 to 53). The
        // two -1 bytes are row padding, since the second chroma row starts at offset 6.
        byte[] vu = {40, 50, 41, 51, -1, -1, 42, 52, 43, 53};
        // Nine bytes per slice reach the last sample of the second chroma row: offsets 0 to 8 for
        // V, and 1 to 9 of the array for U.
        ByteBuffer v = ByteBuffer.wrap(vu, 0, 9).slice();
        ByteBuffer u = ByteBuffer.wrap(vu, 1, 9).slice();
        // 24 bytes: 16 of luma plus 8 of interleaved chroma for 2x2 chroma samples.
        ByteBuffer dst = ByteBuffer.allocate(4 * 4 * 3 / 2);
        ((Buffer) dst).clear();
        Planar.packYvuInterleaved(((Buffer) dst).flip(), ByteBuffer.wrap(y), u, v, 4, 4, 4, 1, 2, 6);
        // Expected layout: the 16 luma bytes without padding, then V and U alternating with V
        // first: 40, 50, 41, 51, and so on.
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
                40, 50, 41, 51, 42, 52, 43, 53}, dst.array());
    }

    /** Adds a Camera2 camera of the given hardware level to Robolectric's camera service. */
    private static void addCamera2(String id, int level) {
        // The characteristics carry only the hardware level, which is the value the tests vary.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(manager).addCamera(id, characteristics);
    }

    @Test
    public void sdkLevelDecidesCanUseCamera2() throws Exception {
        addCamera2("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // The static cache used by Camera2Wrapper, flushed before and after the test so that
        // results cached under another SDK level don't leak between tests.
        Camera2CacheInfo cache = ReflectionHelpers.getStaticField(Camera2Wrapper.class, "mCameraInfo");
        int sdk = Build.VERSION.SDK_INT;
        cache.flush();
        try {
            assertTrue(Camera2Wrapper.canUseCamera2("0"));
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
            // Same camera id, with only SDK_INT changed to KITKAT, so the SDK level alone turns
            // the answer to false.
            assertFalse(Camera2Wrapper.canUseCamera2("0"));
        } finally {
            // Restored even if an assertion fails, because SDK_INT is global to the test run.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            cache.flush();
        }
    }

    @Test
    public void aCamera1ViewInAThemedContextStartsWhenItsSurfaceBecomesAvailable() throws Exception {
        mHelper = new Helper();
        // The view's context is a theme wrapper around the Activity rather than the Activity
        // itself.
        mView = new Camera1SurfaceView(new ContextThemeWrapper(mActivity, android.R.style.Theme), null);
        mActivity.setContentView(mView);
        // The display tells the view's listener, as for any TextureView.
        mView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        shadowOf(Looper.getMainLooper()).idle();
        idle();
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void withoutACameraFeatureNoCameraOpensAndALaterOpenStillWorks() throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        startCamera(null);
        // With the feature turned off, no camera is opened.
        assertNull(camera());

        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // After the feature is turned back on, a stop and a start open a camera, so the earlier
        // refusal left nothing behind that blocks a later open.
        mView.stopCamera();
        mView.startCamera();
        idle();
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    @Config(shadows = TexturelessCamera.class)
    public void aCameraWhosePreviewTextureFailsIsReleasedAndTheNextOpenStartsAfresh() throws Exception {
        // The flag is static, so it is reset in a finally block; otherwise every later camera in
        // this test would fail too.
        TexturelessCamera.sFail = true;
        try {
            startCamera(null);
        } finally {
            TexturelessCamera.sFail = false;
        }
        Camera failed = TexturelessCamera.sFailed;
        // The camera whose setPreviewTexture threw has been released.
        assertTrue(shadowOf(failed).isReleased());

        mView.stopCamera();
        mView.startCamera();
        idle();
        // The retry uses a newly opened camera, not the one that failed.
        assertNotSame(failed, camera());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void getLastFrameCopiesTheLatestFrame() {
        // A singleton shared by all tests, so it is reset before it is used and again afterwards.
        FrameQueue<byte[]> queue = (FrameQueue<byte[]>) FrameQueue.getInstance();
        queue.reset();
        byte[] frame = {1, 2, 3};
        queue.pushFrame(frame, 3, 1, 3, 1);
        byte[] copy = queue.getLastFrame();
        queue.reset();
        assertArrayEquals(frame, copy);
        // Equal content in a different array, so the caller gets a copy rather than the array it
        // pushed.
        assertNotSame(frame, copy);
    }

    @Test
    @Config(shadows = RefusingCameraManager.class)
    public void camera2CacheReadsCamerasByListPositionAndReloadsAfterAnAccessError() throws Exception {
        // Ids 0 and 2: the second camera sits at position 1.
        addCamera2("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        addCamera2("2", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // Both cameras can be read, so the query succeeds.
        assertTrue(new Camera2CacheInfo(new Point(640, 480), ImageFormat.YUV_420_888).quickCameraQuery());

        // Camera 2 is refused at the first load and can be read at the next.
        RefusingCameraManager.sRefused.add("2");
        Camera2CacheInfo cache = new Camera2CacheInfo(new Point(640, 480), ImageFormat.YUV_420_888);
        try {
            // The refusal of camera 2 makes this first load fail.
            assertFalse(cache.quickCameraQuery());
        } finally {
            RefusingCameraManager.sRefused.clear();
        }
        // The same cache object, queried again, now succeeds, so the failed load was not kept as
        // the final result.
        assertTrue(cache.quickCameraQuery());
    }

    @Test
    @Config(shadows = RefusingCameraManager.class)
    public void aRefusedCamera2OpenIsReportedToTheHelper() throws Exception {
        mHelper = new Helper();
        // Built by reflection rather than taken from the singleton, so only this wrapper and the
        // Helper take part.
        Camera2Wrapper wrapper = ReflectionHelpers.callConstructor(Camera2Wrapper.class);
        wrapper.setCameraObject(mHelper);
        wrapper.openCamera("0", Collections.emptyList());
        HandlerThread thread = ReflectionHelpers.getField(wrapper, "mCamThread");
        // openCamera's work runs on the wrapper's own thread; draining that looper runs the open,
        // which is refused.
        shadowOf(thread.getLooper()).idle();
        // Closed before the assertion, so the wrapper's thread does not outlive the test.
        wrapper.close(null);
        // poll without a timeout works because the error was queued while the looper was being
        // drained.
        assertEquals(CameraHelper.CameraError.Error_Camera_Access_Exception, mHelper.mErrors.poll());
    }

    @Test
    public void aCamera2ViewHandsBackAnImageItHasNoRawBufferForAndCanBeStoppedTwice() throws Exception {
        addCamera2("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        Camera2CacheInfo cache = ReflectionHelpers.getStaticField(Camera2Wrapper.class, "mCameraInfo");
        // The current wrapper singleton, saved so the finally block can put it back.
        CameraWrapperBase camera1 = CameraWrapperBase.get();
        cache.flush();
        // Replaces the singleton with a fresh Camera2Wrapper so that the view goes down the
        // Camera2 path.
        ReflectionHelpers.setStaticField(CameraWrapperBase.class, "mThis",
                ReflectionHelpers.callConstructor(Camera2Wrapper.class));
        try {
            mHelper = new Helper();
            Camera2SurfaceView view = new Camera2SurfaceView(mActivity, null);
            mActivity.setContentView(view);
            view.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
            // The RAW receiver pools buffers for SENSOR_RAW images only.
            Camera2ImageReceiver raw = ReflectionHelpers.getField(Camera2Wrapper.get(), "mImageReceiverRaw");
            OnePlaneImage image = new OnePlaneImage();
            // A YUV420 image passed to the RAW receiver is closed at once, and the receiver can
            // still acquire images afterwards.
            raw.receiveImage(image, HelperCaptureFormat.YUV420, null);
            assertTrue(image.mClosed);
            assertTrue(raw.canAcquireImage());

            view.stopCamera();
            // A second stopCamera on a view that is already stopped must not throw.
            view.stopCamera();
            assertFalse(view.isCameraRunning());
        } finally {
            ReflectionHelpers.setStaticField(CameraWrapperBase.class, "mThis", camera1);
            cache.flush();
        }
    }
}
