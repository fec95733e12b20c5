package com.quavedor.securedoc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.quavedor.securedoc.Utils.Persistent;
import com.talbemex.dms.helpers.camerahelper.CameraSurfaceView;
import com.talbemex.dms.helpers.camerahelper.CameraWrapper;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.stubs.ResolverServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The host's part of running the app under Robolectric, and no more: it installs the providers,
 * grants the permissions, starts the stand-in resolver with the app's credentials, launches
 * MainActivity with the stand-in's address, makes the preview surface available, plays a picture
 * into the camera as NV21 preview frames and a WAV into the microphone, and runs the main looper.
 */
class AppHost {
    /**
     * These paths are relative to the working directory the tests run in.
     */
    static final File SAMPLE_IMAGE = new File("stubs/data/start-barcode.png");
    static final File SAMPLE_AUDIO = new File("stubs/data/start-audio.wav");

    private ResolverServer mResolver;
    private String mResolverURL;
    private ActivityController<MainActivity> mController;
    private CameraSurfaceView mSurface;
    private SurfaceTexture mTexture;
    private volatile byte[] mSamples = new byte[0];
    private volatile int mOffset;

    AppHost() throws Exception {
        // Runs SdkInitProvider.onCreate first, so getAppContext is set before the app needs it.
        Robolectric.setupContentProvider(SdkInitProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        // The shadow package manager reports the camera feature only when it is set here.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Registers camera 0 with a default CameraInfo, so there is a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The microphone gives its samples in real time (32 bytes a millisecond), silence when none are left.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    // 16 kHz mono 16-bit is 32,000 bytes a second, so a 3200-byte read takes 100
                    // ms.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Zeroing first makes the rest of the read silence when fewer samples than size
                // remain.
                Arrays.fill(data, offset, offset + size, (byte) 0);
                // Clamped at 0, so an offset at or past the end copies nothing.
                int n = Math.max(0, Math.min(size, mSamples.length - mOffset));
                System.arraycopy(mSamples, mOffset, data, offset, n);
                mOffset += n;
                // Always reports a full read, so the recorder never sees a short read.
                return size;
            }
        });
        mResolver = new ResolverServer(TalbemexCredentials.DMRESOLVER_USERNAME,
                TalbemexCredentials.DMRESOLVER_PASSWORD, new File("stubs/data/resolver-payoffs.json"));
        mResolverURL = "https://127.0.0.1:" + mResolver.start(0);
    }

    /** Launches the app as the launcher would, and makes its preview surface available as a display would. */
    MainActivity launch() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_RESOLVER_URL, mResolverURL);
        // setup() takes the activity through create, start, resume and visible, as a launch would.
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mSurface = find(mController.get().getWindow().getDecorView(), CameraSurfaceView.class);
        mTexture = new SurfaceTexture(0);
        // Robolectric shows no window, so the surface callback is called here by hand.
        mSurface.onSurfaceTextureAvailable(mTexture, mSurface.getWidth(), mSurface.getHeight());
        // Waits until the camera is open and has a callback buffer queued, because showPicture
        // writes into one.
        runUntil(() -> camera() != null && !shadowOf(camera()).getAddedCallbackBuffers().isEmpty());
        return mController.get();
    }

    /** Ends the app as Android does when it leaves: its preview surface goes with its window. */
    void finish() {
        // The activity stops with its surface still present, and the surface goes before destroy.
        mController.pause().stop();
        mSurface.onSurfaceTextureDestroyed(mTexture);
        mController.destroy();
        // Lets the camera thread and the main looper finish the closing work.
        idle();
    }

    void stop() {
        mResolver.stop();
        // Clears the static source so that a later recorder doesn't read these samples.
        ShadowAudioRecord.clearSource();
    }

    /** The microphone plays the WAV's samples (16 kHz mono 16-bit), then silence. */
    void playAudio(File wav) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            // The AudioInputStream starts after the WAV header, so only PCM samples are kept.
            mSamples = in.readAllBytes();
        }
        mOffset = 0;
    }

    /** The camera shows the picture, a preview frame at a time, until the condition holds (or 5 s pass). */
    void showPicture(File picture, BooleanSupplier until) throws Exception {
        BufferedImage image = ImageIO.read(picture);
        for (int i = 0; i < 50 && !until.getAsBoolean(); i++) {
            Camera camera = camera();
            List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
            Camera.Size size = camera.getParameters().getPreviewSize();
            // The frame is written into the last buffer the app queued, so the app receives a
            // buffer it supplied.
            byte[] frame = buffers.get(buffers.size() - 1);
            toNv21(image, size.width, size.height, frame);
            shadowOf(camera).invokePreviewCallback(frame);
            runFor(100);
        }
    }

    /** Runs the main looper for a while, as the app's UI thread would. */
    static void runFor(long millis) throws InterruptedException {
        // Uses wall-clock time, so background threads such as the recorder really run in the
        // meantime.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Runs the main looper until the condition holds (or 20 s pass). */
    static void runUntil(BooleanSupplier until) throws InterruptedException {
        // The condition is checked before each round, so one that already holds returns at once.
        for (int i = 0; i < 200 && !until.getAsBoolean(); i++)
            runFor(100);
    }

    boolean hasOpened() {
        // Peeks without consuming, so opened() still sees this activity.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
    }

    /** The addresses the app opened, in order, since the last call. */
    List<String> opened() {
        List<String> urls = new ArrayList<>();
        Intent intent;
        // Drains the whole started-activity queue; intents other than VIEW are dropped as well.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction()))
                urls.add(0, intent.getDataString()); // the newest comes first
        }
        return urls;
    }

    /** The history the app keeps, as a new start reads it. */
    static List<String> history() {
        Context context = RuntimeEnvironment.getApplication();
        // A new Persistent on the same preferences reads what the app saved, as a restart would.
        Persistent persistent = new Persistent(context.getSharedPreferences("securedoc", Context.MODE_PRIVATE), context);
        persistent.stopLocationUpdates();
        List<String> history = new ArrayList<>();
        for (String entry : persistent.getHistoryQueue())
            if (!entry.isEmpty())
                history.add(entry);
        return history;
    }

    private static Camera camera() {
        // Reads the wrapper's private camera field by reflection.
        return ReflectionHelpers.getField(CameraWrapper.get(), "mCamera");
    }

    private static void idle() {
        // The camera thread's looper is idled too, when that thread and its looper exist.
        HandlerThread worker = ReflectionHelpers.getField(CameraWrapper.get(), "mCameraThread");
        if (worker != null && worker.getLooper() != null)
            shadowOf(worker.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The picture scaled to fit the frame on white, as NV21 (grey: chroma at 128). */
    private static void toNv21(BufferedImage image, int width, int height, byte[] frame) {
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, width, height);
        // Scales to fit while keeping the aspect ratio. A 400x200 image in 1280x720 scales by 3.2
        // to 1280x640, centred with 40-pixel bands.
        double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
        int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
        g.drawImage(image, (width - w) / 2, (height - h) / 2, w, h, null);
        g.dispose();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = scaled.getRGB(x, y);
                // Luma weights are in thousandths: pure red gives 299*255/1000 = 76.
                int luma = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
                frame[y * width + x] = (byte) luma;
            }
        }
        // NV21 is a full Y plane followed by interleaved VU at quarter size, width*height*3/2
        // bytes in all. A chroma of 128 means no colour.
        Arrays.fill(frame, width * height, width * height * 3 / 2, (byte) 128);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search in child order; returns the first match, or null.
        if (type.isInstance(view))
            return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
