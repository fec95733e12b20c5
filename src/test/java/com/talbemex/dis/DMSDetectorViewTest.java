/*
 * Exercises DMSDetectorView inside a Robolectric Activity, with the shadow camera and shadow audio
 * recorder as devices and a local ResolverServer as the resolver. Tests build the view from an
 * attribute set with layOut, start the preview with startCamera and point the view at the server
 * with useResolver. They then initialize it with credentials, a listener, an optional error
 * listener and a symbology mask, and call start. Frames are pushed with show, and microphone
 * samples come from an AudioRecordSource. Every callback appends a line to mEvents, which the
 * assertions compare. idle, show and waitFor pump the main looper, and idle also pumps the camera
 * worker thread, because the view's work crosses those threads.
 */
package com.talbemex.dis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.talbemex.dis.interfaces.DISErrorListener;
import com.talbemex.dis.interfaces.DISExtendedListener;
import com.talbemex.dis.interfaces.DISListener;
import com.talbemex.dis.views.DISReticuleDrawable;
import com.talbemex.dis.views.DISSpinnerView;
import com.talbemex.dis.views.RegionView;
import com.talbemex.dms.R;
import com.talbemex.dms.helpers.audiohelper.VisualizationView;
import com.talbemex.dms.helpers.camerahelper.CameraSurfaceView;
import com.talbemex.dms.helpers.camerahelper.CameraWrapperBase;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.stubs.ResolverServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The view as an app lays it out: its attributes as a layout gives them, Robolectric's camera and
 * microphone as the devices, the stand-in resolver service.
 */
@RunWith(RobolectricTestRunner.class)
public class DMSDetectorViewTest {
    /**
     * Encoded as a QR code in the image tests, it comes back as BAR.QR. followed by this URL.
     */
    private static final String QR = "https://example.com/x";
    private static final String USER = "app-user";
    /**
     * The server is started with these credentials; tests that pass wrong as the password get its
     * invalid-credentials error.
     */
    private static final String PASSWORD = "app-password";
    /** In the stand-in resolver's data: a UPC-A code and an audio watermark. */
    private static final String UPC = "036000291452";
    private static final String AUDIO = "AUD.AFRE.AW1.v3.5EC0DE";

    private Activity mActivity;
    private ResolverServer mServer;
    private DMSDetectorView mView;
    private CameraSurfaceView mSurface;
    /**
     * Written from listener callbacks and read by the test thread in the show and waitFor
     * conditions, hence a thread-safe list.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();

    private final DISListener mListener = new DISListener() {
        @Override
        public boolean OnTalbemexDetected(Payload payload) {
            mEvents.add("detected " + payload.getPayloadString());
            return true;
        }

        @Override
        public void OnMediaIdentified(MediaType type, String payload, String title, String subTitle, String content) {
            // Type, payload, title, subtitle and content are joined by |, so an empty subtitle
            // shows as ||, as in the expected BARCODE line of the barcode test.
            mEvents.add(String.join("|", type.toString(), payload, title, subTitle, content));
        }
    };
    /**
     * Used instead of mListener to see the raw image and audio reads and the resolve result; a
     * resolved line carries the payload and the number of content items.
     */
    private final DISExtendedListener mExtendedListener = new DISExtendedListener() {
        @Override
        public boolean onImageDetection(ReadResult r) {
            mEvents.add("image " + r.getDecodedPayload().getPayloadString());
            return true;
        }

        @Override
        public boolean onAudioDetection(ReadResult r) {
            mEvents.add("audio " + r.getDecodedPayload().getPayloadString());
            return true;
        }

        @Override
        public void onResolved(ResolvedContent result) {
            mEvents.add("resolved " + result.getPayload().getPayloadString() + " " + result.getContentItems().size());
        }
    };
    /**
     * An error becomes its code, a space, then its text, e.g. Invalid_Credentials followed by the
     * resolver's bad-credentials string.
     */
    private final DISErrorListener mErrors = (code, text) -> mEvents.add(code + " " + text);

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        // The camera feature, the CAMERA permission and the info for camera 0 are in place before
        // the Activity and any view exist; RECORD_AUDIO is not granted here, so the tests that
        // need the microphone grant it themselves.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        mActivity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        if (mView != null) {
            // The view is released first, then the camera surface and the server; the audio source
            // is cleared last, so no recorder source is left for the next test.
            mView.uninitialize();
        }
        if (mSurface != null) {
            mSurface.stopCamera();
        }
        if (mServer != null) {
            mServer.stop();
        }
        ShadowAudioRecord.clearSource();
    }

    /** Lays the view out in the Activity as a layout with these attributes (name, value pairs) would. */
    private DMSDetectorView layOut(String... attrs) throws Exception {
        // Each call replaces the view, so the previous one is uninitialized first and none of its
        // state carries into the next layout.
        if (mView != null) {
            mView.uninitialize();
        }
        AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // Attributes come as name, value pairs, and each name is looked up as a field of the SDK's
        // R.attr to get its id; showHelpPrompts, true adds one attribute, and an odd count runs
        // past the end of the array.
        for (int i = 0; i < attrs.length; i += 2) {
            builder.addAttribute(R.attr.class.getField(attrs[i]).getInt(null), attrs[i + 1]);
        }
        mView = new DMSDetectorView(mActivity, builder.build());
        mActivity.setContentView(mView);
        return mView;
    }

    /** Starts the stand-in resolver and points the view at it. */
    private void useResolver() throws Exception {
        // The server's data is read from a JSON file relative to the working directory, and the
        // port returned by start(0) goes into the resolver URL.
        mServer = new ResolverServer(USER, PASSWORD, new File("stubs/data/resolver-payoffs.json"));
        mView.setResolverURL("https://127.0.0.1:" + mServer.start(0) + "/resolver");
    }

    /** The display gives the preview its surface: the camera starts. */
    private void startCamera() {
        // The camera surface is child 0 of the view's first child, the frame that also holds the
        // aiming view and the region view.
        mSurface = (CameraSurfaceView) frame().getChildAt(0);
        // Handing the surface a 640 by 480 texture is what starts the camera; idle then lets it
        // open on the worker thread and report back.
        mSurface.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        idle();
    }

    private ViewGroup frame() {
        return (ViewGroup) mView.getChildAt(0);
    }

    /** Lets the UI thread and then the camera's worker thread do what they were asked. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // The main looper hands camera work to the wrapper's worker thread, whose results come
        // back to the main looper, so the main looper is idled again after the worker.
        HandlerThread worker = ReflectionHelpers.getField(CameraWrapperBase.get(), "mCameraThread");
        shadowOf(worker.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Camera camera() {
        return ReflectionHelpers.getField(CameraWrapperBase.get(), "mCamera");
    }

    /** A preview frame with the symbol drawn black on white, its left edge at x (a fraction of the width). */
    private static byte[] picture(String text, BarcodeFormat format, float x) throws Exception {
        // The frame is sized from the camera's current preview size, so this works only after
        // startCamera.
        Camera.Size size = camera().getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes; at 640 by 480 that
        // is 307200 + 153600 = 460800 bytes, and luma 255 with chroma 128 gives a plain white
        // frame.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        // The symbol is asked for at 2/5 of the width and height and drawn from row 3h/10. At x
        // 0.55 it covers 0.55 to 0.95 of the width, outside the left half, and at x 0.05 it covers
        // 0.05 to 0.45, inside the left half.
        BitMatrix m = new MultiFormatWriter().encode(text, format, w * 2 / 5, h * 2 / 5);
        for (int j = 0; j < m.getHeight(); j++) {
            for (int i = 0; i < m.getWidth(); i++) {
                // Only luma is written: 0 for a set module and 255 otherwise.
                nv21[(j + h * 3 / 10) * w + i + (int) (x * w)] = (byte) (m.get(i, j) ? 0 : 255);
            }
        }
        return nv21;
    }

    /** Shows the picture to the camera, frame after frame, until the condition holds or count frames went by. */
    private static void show(byte[] picture, int count, BooleanSupplier until) throws Exception {
        for (int i = 0; i < count && !until.getAsBoolean(); i++) {
            // Each frame gets its own copy, so whatever happens to one buffer cannot alter later
            // frames; the sleep and idle let the frame's work and callbacks finish before the
            // condition is checked again.
            shadowOf(camera()).invokePreviewCallback(picture.clone());
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the UI thread until the condition holds or the time is up. */
    private static void waitFor(long millis, BooleanSupplier until) throws Exception {
        // Bounded by wall-clock time, the loop stops when the condition holds or millis ms have
        // passed, without failing, so the assertion that follows is what reports a timeout.
        for (long end = System.currentTimeMillis() + millis; !until.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private long count(String prefix) {
        // Matches by prefix, so BARCODE counts media events of that type, because the type comes
        // first in the line.
        return mEvents.stream().filter(e -> e.startsWith(prefix)).count();
    }

    @Test
    public void attributesBuildTheMatchingChildren() throws Exception {
        // With no attributes, the frame holds just the camera surface and the reticle.
        layOut();
        assertEquals(2, frame().getChildCount());
        assertTrue(frame().getChildAt(1) instanceof DISReticuleDrawable);

        layOut("visualizerType", "microphone", "visualizerLocation", "bottomRight", "showHelpPrompts", "true",
                "showDetectRegion", "true", "centerOffsetVertical", "40");
        // centerOffsetVertical reaches the reticle as mVerticalPercentage, and showDetectRegion
        // adds the RegionView as the third child.
        assertEquals(0.25f, (float) ReflectionHelpers.getField(frame().getChildAt(1), "mVerticalPercentage"), 0);
        assertTrue(frame().getChildAt(2) instanceof RegionView);
        View mic = mView.findViewById(R.id.visualizer);
        assertNotNull(mic.findViewById(R.id.viz_circle));
        int[] rules = ((RelativeLayout.LayoutParams) mic.getLayoutParams()).getRules();
        // RelativeLayout.TRUE is -1, with all bits set, so the AND of the two rules equals it only
        // when both bottom and right alignment are set.
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM] & rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
        rules = ((RelativeLayout.LayoutParams) mView.findViewById(R.id.help_textview).getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);

        // Even with RECORD_AUDIO granted and All_Symbologies requested, imageOnly must leave every
        // audio bit out of the active symbologies; the aimingView layout takes the reticle's place
        // as child 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        layOut("visualizerType", "waveform", "aimingView", "@layout/help_prompts", "imageOnly", "true");
        assertTrue(mView.findViewById(R.id.visualizer) instanceof VisualizationView);
        assertTrue(frame().getChildAt(1) instanceof TextView);
        assertEquals(3, frame().getChildCount());
        assertTrue(mView.initialize("user", "password", mListener, mErrors, DMSDetectorView.All_Symbologies, null));
        assertEquals(0, mView.getActiveSymbologies() & DMSDetectorView.All_Audio_Symbologies);
    }

    @Test
    public void aBarcodeIsDetectedAndResolvedOnceWithinThePayloadTimeoutAndAgainAfterClearReadCache() throws Exception {
        layOut();
        startCamera();
        useResolver();
        assertTrue(mView.initialize(USER, PASSWORD, mListener, mErrors, DMSDetectorView.All_Symbologies, null));
        mView.start();
        byte[] upc = picture(UPC, BarcodeFormat.UPC_A, 0.3f);
        // The test waits for three detections of the same code, then up to 5 s for a resolve, then
        // 500 ms more in which a second resolve must not come, so repeated reads within the
        // payload timeout are not resolved again.
        show(upc, 300, () -> count("detected") >= 3);
        waitFor(5000, () -> count("BARCODE") > 0);
        waitFor(500, () -> count("BARCODE") > 1);
        // Exactly one BARCODE line is expected: payload BAR.UPCA. plus the code, the title, an
        // empty subtitle and the content URL from the server's data.
        assertEquals(Arrays.asList("BARCODE|BAR.UPCA." + UPC + "|Where to buy||https://shop.example/" + UPC),
                mEvents.stream().filter(e -> e.startsWith("BARCODE")).collect(Collectors.toList()));
        // After clearReadCache, the same frames must be resolved a second time.
        mView.clearReadCache();
        show(upc, 300, () -> count("BARCODE") > 1);
        assertEquals(2, count("BARCODE"));
    }

    @Test
    public void thePayloadInTheMicrophoneSamplesIsDetectedAndResolved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        byte[] samples = tones(AUDIO);
        // The permission is granted before the view is built so it may open the microphone; the
        // source plays the tones from tones and then silence.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int mOffset;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // The samples, then silence, at about the pace of a microphone
                Arrays.fill(data, offset, offset + size, (byte) 0);
                // The whole request is zeroed first, then whatever remains is copied in: with 100
                // bytes left and size 4096, n is 100 and the other 3996 bytes stay silent, and
                // once everything is copied n is 0.
                int n = Math.max(0, Math.min(size, samples.length - mOffset));
                System.arraycopy(samples, mOffset, data, offset, n);
                mOffset += n;
                // Each read sleeps 1 ms and always returns the full size, so reads are never short
                // and the samples arrive at a steady pace.
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        layOut();
        useResolver();
        // Audio only, with the extended listener, so mEvents must hold exactly the audio read and
        // one resolve with one content item.
        mView.initialize(USER, PASSWORD, mExtendedListener, mErrors, DMSDetectorView.All_Audio_Symbologies, null);
        mView.start();
        waitFor(10000, () -> count("resolved") > 0);
        assertEquals(Arrays.asList("audio " + AUDIO, "resolved " + AUDIO + " 1"), mEvents);
    }

    /** The tone carrier of the AudioWatermark stand-in: silence, START, a tone a character, END; 2048 samples a tone. */
    private static byte[] tones(String path) {
        // At two bytes a sample, a 2048-sample tone takes 4096 bytes; 8 tone lengths of leading
        // silence, a START tone, one tone per character and an END tone make path length plus 10
        // tone lengths.
        ByteBuffer samples = ByteBuffer.allocate((path.length() + 10) * 4096).order(ByteOrder.LITTLE_ENDIAN);
        samples.position(8 * 4096);
        for (int i = -1; i <= path.length(); i++) {
            // Each tone's bin is its number of full sine cycles in 2048 samples: 32 for START, 896
            // for END, and 64 + 8 times (character - 32) otherwise, so A (65) gives 328.
            int bin = i < 0 ? 32 : i == path.length() ? 896 : 64 + 8 * (path.charAt(i) - 32);
            for (int n = 0; n < 2048; n++) {
                // An amplitude of 8000 keeps each 16-bit sample well inside its range.
                samples.putShort((short) Math.round(8000 * Math.sin(2 * Math.PI * bin * n / 2048)));
            }
        }
        return samples.array();
    }

    @Test
    public void errorsReachTheErrorListener() throws Exception {
        layOut();
        startCamera();
        useResolver();
        // The wrong password is not rejected here; it surfaces as Invalid_Credentials once a
        // barcode is resolved, while a second initialize fails and its Already_Initialized error
        // is the first event.
        assertTrue(mView.initialize(USER, "wrong", mListener, mErrors, DMSDetectorView.All_Symbologies, null));
        assertFalse(mView.initialize(USER, "wrong", mListener, mErrors, DMSDetectorView.All_Symbologies, null));
        mView.start();
        show(picture(UPC, BarcodeFormat.UPC_A, 0.3f), 300, () -> count("Invalid") > 0);
        assertEquals("Already_Initialized " + mActivity.getString(R.string.error_dis_text_already_initialized), mEvents.get(0));
        assertTrue(mEvents.contains("Invalid_Credentials " + mActivity.getString(R.string.error_dms_resolver_bad_credentials)));
    }

    @Test
    public void withoutAnErrorListenerErrorsAreShownOneDialogAtATimeOnTheUiThread() throws Exception {
        layOut();
        startCamera();
        useResolver();
        // With no error listener, errors are shown as AlertDialogs.
        mView.initialize(USER, "wrong", mListener, null, DMSDetectorView.All_Symbologies, null);
        mView.start();
        show(picture(UPC, BarcodeFormat.UPC_A, 0.3f), 300, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.error_dis_title_resolve), shadowOf(dialog).getTitle().toString());
        assertEquals(mActivity.getString(R.string.error_dms_resolver_bad_credentials), shadowOf(dialog).getMessage().toString());

        // A showError from another thread while a dialog is up must not add a second dialog, even
        // after the main looper has run.
        Thread other = new Thread(() -> DMSDetectorView.showError("Other", "error"));
        other.start();
        other.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // After the dismiss, a call from another thread shows nothing until the main looper runs,
        // because the dialog is posted to the UI thread; the count of shown dialogs then becomes
        // 2.
        other = new Thread(() -> DMSDetectorView.showError("Other", "error"));
        other.start();
        other.join();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("Other", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void stopUninitializeAndANewInitializeWorkInThatOrder() throws Exception {
        layOut();
        startCamera();
        useResolver();
        mView.initialize(USER, PASSWORD, mListener, mErrors, DMSDetectorView.All_Symbologies, null);
        mView.start();
        mView.stop();
        mView.uninitialize();
        // After stop and uninitialize, a new initialize must succeed, and only the new extended
        // listener gets callbacks: the image read comes first, and mListener's detected line never
        // appears.
        assertTrue(mView.initialize(USER, PASSWORD, mExtendedListener, mErrors, DMSDetectorView.All_Symbologies, null));
        mView.start();
        show(picture(UPC, BarcodeFormat.UPC_A, 0.3f), 300, () -> count("resolved") > 0);
        assertEquals("image BAR.UPCA." + UPC, mEvents.get(0));
        assertTrue(mEvents.contains("resolved BAR.UPCA." + UPC + " 1"));
        assertEquals(0, count("detected"));
    }

    @Test
    public void spinnerShowsWhileAResolveRunsWithTheReticleHiddenAndAimingViewsCanBeChanged() throws Exception {
        layOut();
        startCamera();
        DISSpinnerView spinner = new DISSpinnerView(mActivity);
        View reticle = frame().getChildAt(1);
        mView.initialize("user", "password", new DISListener() {
            @Override
            public boolean OnTalbemexDetected(Payload payload) {
                return true;
            }

            @Override
            public void OnMediaIdentified(MediaType type, String payload, String title, String subTitle, String content) {
                // Records the visibility of the spinner and the reticle at the moment the media is
                // identified.
                mEvents.add("resolved, spinner " + spinner.getVisibility() + ", reticle " + reticle.getVisibility());
            }
        }, mErrors, DMSDetectorView.All_Symbologies, null);
        // The spinner must be visible and the reticle hidden during the callback, and they swap
        // back once the loopers have run.
        mView.setSpinner(spinner, null);
        mView.start();
        show(picture(QR, BarcodeFormat.QR_CODE, 0.3f), 300, () -> !mEvents.isEmpty());
        idle();
        assertEquals("[resolved, spinner " + View.VISIBLE + ", reticle " + View.INVISIBLE + "]", mEvents.toString());
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        assertEquals(View.VISIBLE, reticle.getVisibility());

        mView.showAimingView(false);
        idle();
        assertEquals(View.INVISIBLE, reticle.getVisibility());
        TextView aim = new TextView(mActivity);
        // A new aiming view replaces the reticle, which is detached, and is shown centred; passing
        // null removes it and puts nothing in its place.
        mView.setAimingView(aim, null);
        assertNull(reticle.getParent());
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) aim.getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, aim.getVisibility());
        mView.setAimingView(null, null);
        assertNull(aim.getParent());
    }

    @Test
    public void disabledDetectionDropsFramesWhileTheCameraRuns() throws Exception {
        layOut();
        startCamera();
        mView.initialize("user", "password", mListener, mErrors, DMSDetectorView.All_Symbologies, null);
        mView.start();
        byte[] qr = picture(QR, BarcodeFormat.QR_CODE, 0.3f);
        // With detection off, 30 frames must give no events while the preview keeps running;
        // turning it back on lets the same QR frames through.
        mView.setDetectionEnabled(false);
        show(qr, 30, () -> false);
        assertTrue(mEvents.isEmpty());
        assertTrue(shadowOf(camera()).isPreviewing());
        mView.setDetectionEnabled(true);
        show(qr, 300, () -> !mEvents.isEmpty());
        assertEquals("detected BAR.QR." + QR, mEvents.get(0));
    }

    @Test
    public void theDetectionRegionLimitsDetectionAndIsDrawn() throws Exception {
        layOut("showDetectRegion", "true");
        startCamera();
        RectF left = new RectF(0, 0, 0.5f, 1);
        try {
            // Setting a region before initialize throws ReaderException with the not-initialized
            // message.
            mView.setImageDetectionRegion(left);
            fail();
        } catch (ReaderException e) {
            assertEquals(mActivity.getString(R.string.error_dms_reader_not_initialized), e.getMessage());
        }
        mView.initialize("user", "password", mListener, mErrors, DMSDetectorView.All_Symbologies, null);
        mView.start();
        // The region is the left half of the image, so the QR at 0.55 gives no event in 30 frames
        // and the one at 0.05 is detected.
        assertTrue(mView.setImageDetectionRegion(left));
        show(picture(QR, BarcodeFormat.QR_CODE, 0.55f), 30, () -> false);
        assertTrue(mEvents.isEmpty());
        show(picture(QR, BarcodeFormat.QR_CODE, 0.05f), 300, () -> !mEvents.isEmpty());
        assertEquals("detected BAR.QR." + QR, mEvents.get(0));

        RegionView region = (RegionView) frame().getChildAt(2);
        // On a 200 by 100 layout, the left-half region is drawn as the rect from 0,0 to 100,100.
        region.layout(0, 0, 200, 100);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        region.draw(canvas);
        ShadowCanvas.RectPaintHistoryEvent drawn = ((ShadowLegacyCanvas) Shadow.extract(canvas)).getLastDrawnRect();
        assertEquals("0.0 0.0 100.0 100.0", drawn.left + " " + drawn.top + " " + drawn.right + " " + drawn.bottom);
        mView.showDetectRegion(mActivity, false);
        assertEquals(View.INVISIBLE, region.getVisibility());
        mView.showDetectRegion(mActivity, true);
        assertEquals(View.VISIBLE, region.getVisibility());
    }

    @Test
    public void helpPromptsCycleThroughTheDefaultOrTheGivenTexts() throws Exception {
        layOut("showHelpPrompts", "true");
        TextView help = mView.findViewById(R.id.help_textview);
        // start begins the prompt cycle: the first prompt is read at once and the next after 6.6
        // s.
        mView.start();
        List<String> shown = new ArrayList<>();
        shown.add(help.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6600));
        shown.add(help.getText().toString());
        // With the given texts, each later reading, taken 600 ms into a 6.6 s step, shows
        // distance, then focus, then distance.
        mView.setHelpPromptText(R.string.prompt_distance, R.string.prompt_focus);
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            shown.add(help.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        }
        assertEquals(Arrays.asList(R.string.prompt_distance, R.string.prompt_light, R.string.prompt_distance,
                R.string.prompt_focus, R.string.prompt_distance).stream().map(mActivity::getString).collect(Collectors.toList()), shown);
    }

    @Test
    public void torchAndTapToFocusReachTheCamera() throws Exception {
        // The capabilities are set on camera 0 and the camera is released before the view opens
        // it, so the view finds torch and auto focus among the supported modes.
        Camera device = Camera.open(0);
        ShadowCamera.ShadowParameters capabilities = Shadow.extract(device.getParameters());
        capabilities.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        capabilities.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        device.release();
        layOut();
        startCamera();
        assertTrue(mView.isTorchAvailable());
        mView.setTorch(true);
        idle();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // The same ACTION_DOWN at 10,10 is dispatched twice: with tap focus off no auto focus may
        // be requested, and with it on one must be.
        mView.setTapFocusState(false);
        frame().dispatchTouchEvent(tap);
        idle();
        assertFalse(shadowOf(camera()).hasRequestedAutoFocus());
        mView.setTapFocusState(true);
        frame().dispatchTouchEvent(tap);
        idle();
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
    }
}
