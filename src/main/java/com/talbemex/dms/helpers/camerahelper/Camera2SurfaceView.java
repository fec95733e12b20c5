package com.talbemex.dms.helpers.camerahelper;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Camera surface view that drives the Camera2 API when it is in use, falling back to the Camera1 path otherwise.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2SurfaceView extends Camera1SurfaceView implements  TextureView.SurfaceTextureListener {

    private static int frameCnt = 1;
    private String TAG = Camera2SurfaceView.class.getName();
    private static final int THREAD_DELAY_TIME = 500;
    private Handler mFrameHandler;
    private HandlerThread mFrameThread;
    private Surface mSurface = null;
    private Camera2Wrapper mPreviewer;
    private boolean mCamera2Success = false;
    private ReaderWorkerThread<ImageData> mReaderThread = null;    // Buffer of captured frames. There is just one and it is accessed by both the
    // camera preview thread and the decoder thread.
    private FrameQueue<ImageData> mQueueRAW = null;
    private boolean mIsSurfaceDestroyed = false;

    /**
     * Constructor variant taking only the context.
     *
     * @param context Application Context
     */
    public Camera2SurfaceView(Context context) {
        super(context);
        setup();
    }

    public Camera2SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private ByteBuffer mImageBufferPackedBB = null;
    private BufferPool poolRAW = null;


    private void setup() {
        if (!isInEditMode()) {
            // Only set up the Camera2 path when it is in use and a camera object exists.
            if (CameraWrapperBase.useCamera2() && haveCameraObject()) {
                setSurfaceTextureListener(this);
                mQueueRAW = (FrameQueue<ImageData>) FrameQueue.getInstance();
                startReaderThread();
                mInitialized = true;
            }
        }
    }

    private void startReaderThread() {
        // Create a thread for RAW image processing and start it.
        mReaderThread = new ReaderWorkerThread<ImageData>(false);
        mReaderThread.start();
    }

    private void stopReaderThread() {
        mReaderThread.stopReader();
        try {
            Log.v(TAG, "Waiting for reader thread to exit");
            // The join waits at most THREAD_DELAY_TIME ms; the thread reference is cleared even if
            // it has not exited yet.
            mReaderThread.join(THREAD_DELAY_TIME);
        } catch (InterruptedException e) {
            Log.v(TAG, "Join timed out waiting for Reader thread to exit.");
            return;
        } finally {
            Log.v(TAG, "Reader thread wait complete, continuing");
            mReaderThread = null;
        }
    }

    @Override
    public void initializeSurface() {
        super.initializeSurface();
        // setup may have been skipped at construction time, for example before a camera object
        // existed, so it is retried here until mInitialized is set.
        if (!mInitialized) {
            setup();
        }
    }

    /**
     * Starts the preview and registers for the onPreviewFrame call for frames of data from the camera.
     * Classes that extend CameraSurfaceView must override this method and if operating in Camera1 mode
     * initialize their preview callback after calling the super.startCamera().
     *
     * @return boolean - the Camera1 result when that API is used, false on the Camera2 path.
     */
    @Override
    public synchronized boolean startCamera() {
        // On the Camera2 path the reader thread and queue are reset before the preview is tried,
        // so a restart never inherits stale frames.
        if (CameraWrapperBase.useCamera2()) {
            // camera is not running, so reader must be reset to get things restarted properly.
            if (mReaderThread != null) {
                stopReaderThread();
            }
            mQueueRAW.reset();

            // start the 2.0 camera or fail.
            if (!startPreview()) {
                // well, Camera2 is better, but if we can't run it, then go for Camera 1.0
                mForceUseOfCamera1Api = true;
                return super.startCamera();
            } else {
                startReaderThread();
            }
        } else {
            return super.startCamera();
        }
        return false;
    }

    /**
     * Stops receiving frames from the camera and kills the camera to free it up for other uses.
     */
    @Override
    public synchronized void stopCamera() {
        if (CameraWrapperBase.useCamera2()) {
            if (mReaderThread != null) {
                stopReaderThread();
            }
            mQueueRAW.reset();
            stopPreview();
        } else {
            super.stopCamera();
        }
    }

    /**
     * Called to check if the preview is running.
     *
     * @return true if preview is running
     */
    @Override
    public boolean isCameraRunning() {
        return mCameraRunning;
    }

    /**
     * Method utilized to convert the image format from the Separated planes that is the camera
     * output YUV natural format to a single byte buffer that is used as the output format
     * for image processors. The size of the buffer is equal to what is needed by a YUV420 image.
     *
     * @param img Image - Source image with separated planes that come from the Camera2 image reader.
     * @return byte[] - flat interleaved Y,V,U data thats ready for image processing by Decoder.
     */
    private byte[] packYVU(Image img) {
        // The conversion buffer is taken from Camera2Wrapper for this width and height, and its
        // backing array is returned, so callers get that array rather than a new copy per frame.
        final int h = img.getHeight();
        final int w = img.getWidth();
        final ByteBuffer conversionBuffer = Camera2Wrapper.get().getConversionBuffer(w, h);
        ((Buffer) conversionBuffer).clear();
        Image.Plane[] planes = img.getPlanes();
        final int pixelStride = planes[1].getPixelStride();
        final int rowStride = planes[1].getRowStride();
        // A chroma row stride below the image width means the chroma samples are not interleaved,
        // so only half the width is packed per row; otherwise the full width is used.
        final int uvWidth = (rowStride < w) ? (w / 2) : (w);
        // Chroma rows are counted from the plane's buffer capacity rather than from the image
        // height, a partial last row counting as a row. For example, a capacity of 230400 with a
        // row stride of 640 gives 360 rows, and so does 230399.
        final int uvHeight = (planes[1].getBuffer().capacity() + rowStride - 1) / rowStride;
        // Clearing and then flipping leaves the limit at zero, so the packer receives an
        // empty-limit view over the conversion buffer.
        final Buffer buf = ((Buffer) conversionBuffer).flip();
        Planar.packYvuInterleaved(buf,
                planes[0].getBuffer(),
                planes[1].getBuffer(),
                planes[2].getBuffer(),
                w, h, uvWidth, uvHeight, pixelStride, rowStride);
        return conversionBuffer.array();
    }

    /**
     * Both buffers are rewound before and after the copy so the next reader of either starts at
     * position zero; out must have room for all of in.
     */
    private void copyBuf(ByteBuffer out, ByteBuffer in) {
        ((Buffer) out).rewind();
        ((Buffer) in).rewind();
        out.put(in);
        ((Buffer) out).rewind();
        ((Buffer) in).rewind();
    }

    private void saveRAW(byte[] rawData, OutputStream rawfile) throws IOException {
        rawfile.write(rawData, 0, rawData.length);
    }

    private File getAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "");
    }

    private String genFileName(String plane, int width, int height) {
        // frameCnt is never changed here, so every saved file gets the same frame number and a
        // later save overwrites an earlier one.
        return "/FRAME_" + frameCnt + "_W" + width + "_H" + height + plane + "_YUV420.raw";
    }

    private void saveFrame(ByteBuffer[] image, int width, int height) {
        String filename = getAlbumStorageDir("YUVFrames").getAbsolutePath() + genFileName("", width, height);
        FileOutputStream fileStream;
        Log.i(TAG, "Saving frame to " + filename);

        try {
            fileStream = new FileOutputStream(filename);
            for (int ii = 0; ii < image.length; ii++) {
                saveRAW(image[ii].array(), fileStream);
            }
            // save it all to disk and close.
            fileStream.flush();
            fileStream.close();
            Log.i(TAG, "Save complete");
        } catch (IOException e) {
            Log.e(TAG, "Failed opening/writing output file " + filename);
        }
    }

    private void splitPlanes(ByteBuffer[] image, int width, int height) {
        // Index 0 is skipped, so only the chroma planes are written; plane 1 is labelled V and
        // plane 2 U.
        for (int ii = 1; ii < image.length; ii++) {
            String plane = (ii == 1) ? "_Plane_V" : "Plane_U";
            String filename = getAlbumStorageDir("YUVFrames").getAbsolutePath() +
                    genFileName(plane, width, height);
            try {
                Log.i(TAG, "Saving frame to " + filename);
                FileOutputStream fileStream = new FileOutputStream(filename);
                saveRAW(image[ii].array(), fileStream);
                fileStream.flush();
                fileStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Failed opening/writing output file " + filename);
            }

        }
        Log.i(TAG, "Save complete");
    }

    private synchronized void onPreviewFrameYVU(CameraHelperAdaptive helper, ImageData<byte[]> data) {
        helper.onPreviewFrame(data.mImageData, data.mWidth, data.mHeight);
    }

    private synchronized void onPreviewFrameRAW(CameraHelperAdaptive helper, final ImageData data) {
        // Pushing a frame may hand older frames back through mReturnFrames. Their buffers go back
        // to the pool here so the pool does not run dry.
        ImageData oldest = mQueueRAW.pushFrame(data);
        // now check for and clean up frames that are being returned.
        while ((oldest = mQueueRAW.mReturnFrames.poll()) != null) {
            if (poolRAW != null) {
                poolRAW.returnBuffer((ByteBuffer[]) oldest.mImageData);
            }
        }
        ((CameraHelperAdvance) helper).onPreviewFrame(data);
    }

    /**
     * Buffers are handed out only for SENSOR_RAW; any other format gets null and the caller drops
     * the frame. The pool is sized from the first requested length.
     */
    ByteBuffer[] requestRawBuffer(HelperCaptureFormat format, int length) {
        ByteBuffer[] cameraPlanes = null;
        if (format == HelperCaptureFormat.SENSOR_RAW) {
            if (poolRAW == null) {
                poolRAW = new BufferPool(length);
            }
            cameraPlanes = poolRAW.getBuffer();
        }
        return cameraPlanes;
    }

    private boolean startPreview() {
        mPreviewer = Camera2Wrapper.get();
        if (mPreviewer == null) {
            return false;
        }

        mPreviewer.setCameraListener(mNotify);

        if (mFrameThread == null) {
            mFrameThread = new HandlerThread(TAG);
            mFrameThread.start();
            mFrameHandler = new Handler(mFrameThread.getLooper());
        }
        mPreviewer.setSurface(mSurface);
        final CameraHelperAdaptive helper = (CameraHelperAdaptive) Camera2Wrapper.get().getCameraObject();
        Camera2ImageReceiver Yuv420SP = new Camera2ImageReceiver(mPreviewer.getMaxImageBuffers()) {

            @Override
            public void receiveImage(Image image, HelperCaptureFormat format, CaptureResult meta) {
                if (image != null) {
                    final int imgW = image.getWidth();
                    final int imgH = image.getHeight();
                    try {
                        addInProgress();
                        Image.Plane[] planes = image.getPlanes();
                        int imgStride = planes[0].getRowStride();
                        int imgPixStride = planes[0].getPixelStride();
                        int buffWidth = image.getWidth();
                        int buffHeight = image.getHeight();
                        byte[] packed = packYVU(image);
                        if (packed != null) {
                            // The Image is closed as soon as its planes are packed, returning it
                            // to the reader before the slower helper callback runs.
                            image.close();
                            ImageData<byte[]> idata = new ImageData<>(packed, buffWidth, buffHeight, imgStride, imgPixStride,
                                    HelperCaptureFormat.YUV420, false);
                            onPreviewFrameYVU(helper, idata);
                            releaseInProgress();
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        // An image that became invalid still goes back to the reader.
                        image.close();
                        releaseInProgress();
                    }
                }
            }

            @Override
            public boolean canProcess() {
                return true;
            }
        };
        Camera2ImageReceiver RawCapture = new Camera2ImageReceiver(mPreviewer.getMaxImageBuffers()) {

            int skipCounter = 0;

            @Override
            public void receiveImage(Image image, HelperCaptureFormat format, CaptureResult meta) {
                if (image != null) {
                    final int imgW = image.getWidth();
                    final int imgH = image.getHeight();
                    try {
                        addInProgress();
                        Image.Plane[] planes = image.getPlanes();
                        int imgStride = planes[0].getRowStride();
                        int imgPixStride = planes[0].getPixelStride();
                        int buffWidth = image.getWidth();
                        int buffHeight = image.getHeight();
                        int capacity = planes[0].getBuffer().capacity();
                        ByteBuffer[] rawBuffers = requestRawBuffer(format, capacity);
                        if (rawBuffers == null) {
                            // No pooled buffer for this format: the Image goes back to the reader
                            // and the in-progress count is lowered again.
                            image.close();
                            releaseInProgress();
                            return;
                        }

                        if (format == HelperCaptureFormat.SENSOR_RAW) {
                            copyBuf(rawBuffers[0], planes[0].getBuffer());
                            ImageData<ByteBuffer[]> idata = new ImageData<>(rawBuffers, buffWidth, buffHeight, imgStride, imgPixStride,
                                    HelperCaptureFormat.SENSOR_RAW, false);
                            idata.mCaptureMeta = meta;
                            onPreviewFrameRAW(helper, idata);
                            // The Image is closed only after onPreviewFrameRAW, because that call
                            // queues the frame; the plane data was already copied into a pooled
                            // buffer.
                            image.close();
                            releaseInProgress();
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        image.close();
                        releaseInProgress();
                    }
                }
            }

            @Override
            public boolean canProcess() {
                // Roughly one call in three is refused, and a call is also refused whenever a
                // queued RAW frame has not yet been taken. The first call is always refused
                // because the counter starts at zero.
                return skipCounter++ % 3 != 0 && mQueueRAW.isFrameWaiting() == false;
            }
        };

        mPreviewer.setImageReceiver(Yuv420SP, RawCapture);
        mCameraRunning = mPreviewer.startPreview();
        return mCameraRunning;
    }

    private void stopPreview() {
        if (mPreviewer != null) {
            mPreviewer.stopPreview();
            mPreviewer.removeCameraListener(mNotify);
        }
        // quitSafely lets already-posted messages finish before the looper ends. The handler is
        // dropped with the thread so startPreview builds a fresh pair.
        if (mFrameThread != null) {//needs API level 18
            mFrameThread.quitSafely();
            mFrameThread = null;
            mFrameHandler = null;
        }
        mCameraRunning = false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);
        mCamera2Success = false;
        mSurface = new Surface(surface);
        // The preview starts only if Camera2 is in use and not already running; mCamera2Success
        // gates the later visibility handling.
        if (!mCameraRunning && CameraWrapperBase.useCamera2()) {
            if (startPreview()) {
                Log.i(TAG, "Using Camera2 API");
                mCamera2Success = true;
            }
        }
        mIsSurfaceDestroyed = false;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        boolean ret = super.onSurfaceTextureDestroyed(surface);
        if (CameraWrapperBase.useCamera2()) {
            if (mPreviewer != null) {
                mPreviewer.stopPreview();
            }
            // On the Camera2 path true is returned so the SurfaceTexture is released by the system
            // once the Surface wrapper is freed below.
            ret = true;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        mCameraRunning = false;
        mIsSurfaceDestroyed = true;
        return ret;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureSizeChanged(surface, width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        super.onSurfaceTextureUpdated(surface);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Preview is toggled on visibility only after a successful Camera2 start and while the
        // surface still exists. GONE is ignored.
        if (mCamera2Success && !mIsSurfaceDestroyed) {
            if (INVISIBLE == visibility) {
                if (mCameraRunning) {
                    stopPreview();
                }
            } else if (visibility == VISIBLE) {
                if (!mCameraRunning) {
                    startPreview();
                }
            }
        }
    }
}
