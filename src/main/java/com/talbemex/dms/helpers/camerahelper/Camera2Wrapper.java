/*
 * Drives a camera2 device through a singleton CameraWrapperBase. startPreview gets the resolution
 * and settings from a CameraHelperAdaptive, builds a YUV ImageReader and, if needed, a RAW one,
 * then connects a MediaScannerConnection whose callback opens the camera. Device open, session
 * setup and capture callbacks run on one HandlerThread. Once the session is configured, a
 * repeating preview request feeds the preview surface and the readers. Each completed capture
 * updates sensitivity, metadata and focus state and applies at most one queued CameraOp. Frames
 * reach Camera2ImageReceiver objects only when the receiver has room and the cached camera info
 * accepts the current sensitivity.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera.CameraInfo;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.talbemex.dms.helpers.camerahelper.blacklist.Camera2Blacklist;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Represents a wrapper around the L Preview API.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Wrapper extends CameraWrapperBase {
    private static final boolean mLogFocusMessages = false;
    private static final String TAG =
            Camera2Wrapper.class.getName();
    // sensitivity threshold percentage; can be overridden through the camera2 settings
    public static int mSensitivityThresholdPercent = 70;
    /* Camera2 API */
    private static Surface mImageSurface;
    /**
     * Set by buildCameraReaderRaw; connectToCamera passes it to the full camera query when the RAW
     * format is on.
     */
    private static Surface mImageSurfaceRaw;
    /**
     * Shared static cache of camera characteristics, built at class load from whatever
     * mPreviewSize holds then. startPreview refreshes it through fullCameraQuery and stopPreview
     * flushes it, so it outlives any single preview.
     */
    private static Camera2CacheInfo mCameraInfo =
            new Camera2CacheInfo(mPreviewSize, ImageFormat.YUV_420_888);
    /**
     * Built by configurePreviewRequest; the capture callback changes it with queued CameraOps and
     * resubmits it, so options applied that way last only until the next configurePreviewRequest
     * replaces the builder.
     */
    private CaptureRequest.Builder mBuilder;
    private ImageReader mImageReader;
    /**
     * Records the last requested torch state; setTorch sets it as soon as the op is queued, before
     * the camera has applied it.
     */
    private boolean mTorchEnabled = false;
    /**
     * Raw CONTROL_AF_STATE of the last result that carried one; -1 until such a result arrives.
     */
    private int mLastFocusState = -1;
    private Surface mSurface;
    private int mMaxImageBuffers = Camera2CacheInfo.NUM_IMAGE_BUFFERS;
    private boolean mNoiseReduction;
    /**
     * Receives YUV frames; set through setImageReceiver, and while it is null the listener returns
     * without acquiring anything.
     */
    private Camera2ImageReceiver mImageReceiver;
    private Camera2ImageReceiver mImageReceiverRaw;
    /**
     * Direct buffer reused by getConversionBuffer and replaced only when a larger size is
     * requested.
     */
    private ByteBuffer mImageBufferPackedBB = null;
    /**
     * Latest TotalCaptureResult, written on the camera thread and handed to receivers with each
     * image; it is the most recently completed result, which need not belong to that exact image.
     */
    private CaptureResult mCaptureMeta;
    /*
     * These are the factors used to determine if we should be handling a new RAW buffer or not.
     */
    private ImageReader mImageReaderRaw = null;
    /**
     * Last reported sensor sensitivity, passed to mCameraInfo.shouldProcess before any frame is
     * delivered; parseCameraSettings also seeds it with the threshold percent.
     */
    private Integer mSensitivity = 0;
    /**
     * Set from the imageFormat setting; the RAW reader is built only when this is true and the
     * helper is a CameraHelperAdvance.
     */
    private boolean mUseRawFormat = false;
    /**
     * Pending request changes: any thread may add to the queue, and the capture callback on the
     * camera thread removes one per qualifying result, hence a concurrent queue. close clears it.
     */
    private ConcurrentLinkedQueue<CameraOp> mCameraOps = new ConcurrentLinkedQueue<CameraOp>();
    private CameraCaptureSession.CaptureCallback mCaptureCallback =
            new CameraCaptureSession.CaptureCallback() {
                // Maps the AF state of a result onto FocusState, then pops one pending CameraOp,
                // sets it on mBuilder and resubmits the repeating request. Results without an AF
                // state neither change focus nor drain the queue. For example, after
                // triggerCenterFocus the first such result switches AF to AUTO and a later one
                // switches it back to CONTINUOUS_PICTURE.
                private void process(CaptureResult result) {
                    /* Check if focus state changed. */
                    if (result != null) {
                        Integer focusState = result.get(CaptureResult.CONTROL_AF_STATE);
                        if (focusState != null) {
                            switch (focusState) {
                                case CameraMetadata.CONTROL_AF_STATE_INACTIVE:
                                    mFocusState = FocusState.Inactive;
                                    break;
                                case CameraMetadata.CONTROL_AF_STATE_PASSIVE_SCAN:
                                    mFocusState = FocusState.Focusing;
                                    break;
                                case CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                                    mFocusState = FocusState.Focused;
                                    break;
                                case CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN:
                                    mFocusState = FocusState.Focusing;
                                    break;
                                case CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED:
                                    mFocusState = FocusState.Focused;
                                    break;
                                case CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                                    mFocusState = FocusState.Unfocused;
                                    break;
                                case CameraMetadata.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                                    mFocusState = FocusState.Unfocused;
                                    break;
                                // Unknown states leave mFocusState unchanged, but the raw value is
                                // still recorded below.
                                default:
                                    break;
                            }

                            mLastFocusState = focusState;

                            // Apply the next pending camera option, if any.
                            if (!mCameraOps.isEmpty()) {
                                CameraOp op = mCameraOps.remove();
                                // mBuilder is set here because this callback is only registered
                                // with requests built from it in configurePreviewRequest and
                                // below.
                                mBuilder.set(op.mCameraKey, op.mCameraValue);
                                try {
                                    // Resubmitting replaces the repeating request, so the option
                                    // affects the following frames. If this fails, for example
                                    // after the session has closed, the failure is logged and that
                                    // op is gone.
                                    mCaptureSession.setRepeatingRequest(mBuilder.build(), mCaptureCallback,
                                            mCamHandler);
                                } catch (CameraAccessException | IllegalStateException | NullPointerException e) {
                                    Log.v(TAG, "Caught exception while setting camera option", e);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
                }

                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                    // Sensitivity is stored before process runs so the cache's upper bound is
                    // current; results without the key keep the previous value.
                    Integer sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
                    if (sensitivity != null) {
                        mSensitivity = sensitivity;
                        mCameraInfo.updateSensitivityUpper(mSensitivity);
                    }

                    mCaptureMeta = result;
                    process(result);
                }
            };
    /**
     * Created lazily by openCamera and stopped by close; device open, session callbacks and
     * capture results are delivered on its looper.
     */
    private HandlerThread mCamThread = null;
    private Handler mCamHandler = null;
    /**
     * Set in onOpened and cleared in onClosed or close; isPreviewing requires it together with
     * mCaptureSession.
     */
    private CameraDevice mCamera = null;
    /**
     * Set in onConfigured, which is also when onCameraReady starts the repeating request.
     */
    private CameraCaptureSession mCaptureSession = null;
    /**
     * Connected in startPreview; its connected callback is what opens the camera, and stopPreview
     * disconnects it.
     */
    private MediaScannerConnection mMediaConn;

    /**
     * Private so that instances come only from create.
     */
    private Camera2Wrapper() {
    }

    /**
     * @return instance of the Camera2Wrapper object
     */
    public static Camera2Wrapper create(Context context) {
        // Lazily creates the shared instance kept in mThis; later calls return the same object.
        if (mThis == null) {
            mThis = new Camera2Wrapper();
        }

        return (Camera2Wrapper) mThis;
    }

    public static Camera2Wrapper get() {
        // Returns null before create has run; the cast throws ClassCastException if mThis holds a
        // different wrapper type.
        return (Camera2Wrapper) mThis;
    }

    public void setMaxImageBuffers(int bufferCount) {
        mMaxImageBuffers = bufferCount;
    }

    public int getMaxImageBuffers() {
        return mMaxImageBuffers;
    }

    @Override
    public int getOrientation() {
        return mCameraInfo.getCameraOrientation();
    }

    @Override
    public int getSensorToDeviceRotation(int degrees) {
        return mCameraInfo.sensorToDeviceRotation(degrees);
    }

    @Override
    public int getAdjustedRotation() {
        return mCameraInfo.getAdjustedRotation();
    }

    /**
     * Static accessor for the inherited size; startPreview replaces the size with the helper's
     * chosen resolution.
     */
    public static Point getPreviewSize() {
        return mPreviewSize;
    }

    @Override
    public void setPreviewSize(Point value) {
        super.setPreviewSize(value);
    }

    @Override
    protected boolean isCamera2WrapperObject() {
        return true;
    }

    /**
     * Returns the result of the cached quick query on mCameraInfo.
     */
    static boolean isCamera2Acceptable(String cameraId) {
        if (mCameraInfo.quickCameraQuery()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isTorchSupported() {
        // A null cache or a missing flag array reports false; otherwise element 0 of the flag
        // array decides.
        if (mCameraInfo != null && mCameraInfo.mTorchSupportedFlag != null) {
            return mCameraInfo.mTorchSupportedFlag[0];
        } else {
            return false;
        }
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public void setTorch(boolean on) {
        // The change is queued, not set directly: the capture callback applies it on a later
        // result, so the torch changes only once a session is producing results that carry an AF
        // state.
        mCameraOps.add(
                new CameraOp(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH :
                        CaptureRequest.FLASH_MODE_OFF));
        mTorchEnabled = on;
    }

    @Override
    public boolean isTorchOn() {

        return mTorchEnabled;
    }

    @Override
    public void triggerCenterFocus() {
        Log.v(TAG, "AF: Triggering center focus");
        // Switch to AUTO and then back to CONTINUOUS_PICTURE to force a new focus pass.
        mCameraOps.add(new CameraOp(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_AUTO));
        // The queue keeps insertion order, so AUTO is applied on one result and CONTINUOUS_PICTURE
        // on a later one.
        mCameraOps.add(new CameraOp(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE));
    }

    @Override
    public void triggerAutoFocus() {
        // Behaves exactly like triggerCenterFocus.
        triggerCenterFocus();
    }

    /**
     * The surfaces given here must include every target configurePreviewRequest later adds,
     * because a request can only target surfaces the session was created with. The chain runs on
     * the camera thread: the posted runnable opens the device, onOpened creates the session, and
     * onConfigured stores it and calls onCameraReady.
     */
    public void openCamera(final String camId, final List<Surface> surfaces) {
        // The thread is reused across opens and is only replaced after close has cleared it.
        if (mCamThread == null) {
            mCamThread = new HandlerThread(TAG);
            mCamThread.start();
            mCamHandler = new Handler(mCamThread.getLooper());
        }

        mCamHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraInfo != null) {
                    // The quick query is all we need to later open the preview. We can defer the
                    // remainder for when we have a surface.
                }

                CameraManager manager = (CameraManager) CameraInitProvider.getAppContext()
                        .getSystemService
                                (Context.CAMERA_SERVICE);
                // Without the camera service nothing can be opened, so the error is reported and
                // nothing else happens.
                if (manager == null) {
                    Camera2Wrapper.this.onError(null, CameraHelper.CameraError.Error_Camera_Not_Available);
                } else {
                    final CameraCaptureSession.StateCallback sessioncb =
                            new CameraCaptureSession.StateCallback() {
                                @Override
                                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                                    Camera2Wrapper.this.mCaptureSession = cameraCaptureSession;
                                    Camera2Wrapper.this.onCameraReady();
                                }

                                @Override
                                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                                    // The error report and device close are posted to the camera
                                    // thread; if close has already cleared the handler, nothing is
                                    // reported.
                                    if (Camera2Wrapper.this.mCamHandler != null) {
                                        Camera2Wrapper.this.mCamHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Camera2Wrapper.this.onError(null, CameraHelper.CameraError.Error_Camera_Capture_Session_Configuration_Failed);
                                                if (Camera2Wrapper.this.mCamera != null) {
                                                    Camera2Wrapper.this.mCamera.close();
                                                }
                                            }
                                        });
                                    }
                                }
                            };
                    final CameraDevice.StateCallback camcb = new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(@NonNull CameraDevice cam) {
                            Camera2Wrapper.this.mCamera = cam;

                            if (Camera2Wrapper.this.mSurfaceTexture != null) {
                                // Sizes the preview texture to mPreviewSize before the session is
                                // created, so the preview buffers match the chosen resolution.
                                Camera2Wrapper.this.mSurfaceTexture.setDefaultBufferSize(mPreviewSize.x,
                                        mPreviewSize.y);
                            }

                            try {
                                cam.createCaptureSession(surfaces, sessioncb, Camera2Wrapper.this
                                        .mCamHandler);
                            }
                            catch (CameraAccessException | IllegalStateException | NullPointerException |
                                    UnsupportedOperationException exception) {
                                final Exception error = exception;
                                if (Camera2Wrapper.this.mCamHandler != null) {
                                    Camera2Wrapper.this.mCamHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Camera2Wrapper.this.onError(error, CameraHelper
                                                    .CameraError.Error_Camera_Access_Exception);
                                            if (Camera2Wrapper.this.mCamera != null) {
                                                Camera2Wrapper.this.mCamera.close();
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onClosed(@NonNull CameraDevice cam) {
                            // Clearing both handles makes isPreviewing return false.
                            Camera2Wrapper.this.mCamera = null;
                            Camera2Wrapper.this.mCaptureSession = null;
                            Camera2Wrapper.this.onCameraClosed();
                        }

                        @Override
                        public void onDisconnected(@NonNull CameraDevice cam) {
                            if (Camera2Wrapper.this.mCamHandler != null) {
                                Camera2Wrapper.this.mCamHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Camera2Wrapper.this.onError(null, CameraHelper.CameraError.Error_Camera_Disconnected);
                                        if (Camera2Wrapper.this.mCamera != null) {
                                            Camera2Wrapper.this.mCamera.close();
                                        }
                                    }
                                });
                            }

                        }

                        @Override
                        public void onError(@NonNull CameraDevice cam, int error) {
                            if (Camera2Wrapper.this.mCamHandler != null) {
                                Camera2Wrapper.this.mCamHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Camera2Wrapper.this.onError(null, CameraHelper.CameraError.Error_IO_Exception);
                                        if (Camera2Wrapper.this.mCamera != null) {
                                            Camera2Wrapper.this.mCamera.close();
                                        }
                                    }
                                });
                            }
                        }
                    };
                    try {
                        // camcb callbacks are delivered on the camera thread; a missing CAMERA
                        // permission surfaces here as SecurityException.
                        manager.openCamera(camId, camcb, Camera2Wrapper.this.mCamHandler);
                    } catch (CameraAccessException | SecurityException e) {
                        e.printStackTrace();
                        Camera2Wrapper.this.onError(e, CameraHelper.CameraError.Error_Camera_Access_Exception);
                    }
                }
            }
        });
    }

    @Override
    public void close(String target) {
        // Closes the session, then the device, drops pending ops and quits the thread. Any
        // exception in that sequence is swallowed, and the remaining steps are skipped.
        Log.d(TAG, "Closing the camera");
        if (mCamHandler != null) {
            mCamHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Camera2Wrapper.this.mCamHandler.removeCallbacks(this);
                    } catch (Exception e) {
                        // Empty.
                    }
                }
            });
        }

        // Both fields are set to null immediately, so isPreviewing reports false even before
        // onClosed arrives.
        try {
            if (mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
            }

            if (mCamera != null) {
                mCamera.close();
                mCamera = null;
            }

            if (mCameraOps != null) {
                mCameraOps.clear();
            }

            // quitSafely lets messages already due run before the looper stops; clearing the
            // fields makes the next openCamera start a new thread.
            mCamThread.quitSafely();
            mCamHandler = null;
            mCamThread = null;
        } catch (Exception e) {
            // Empty.
        }
    }

    /**
     * Requires Lollipop, a model and SDK pair accepted by Camera2Blacklist, and a successful quick
     * query. The blacklist check comes first, so the query is skipped for rejected devices.
     */
    public static boolean canUseCamera2(String camId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean result =
                    Camera2Blacklist.isSupported(Build.MODEL, Build.VERSION.SDK_INT) && isCamera2Acceptable
                            (camId);
            if (!result) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    private Handler getCameraThreadHandler() {
        return mCamHandler;
    }

    private CameraDevice getCameraDevice() {
        return mCamera;
    }

    private CameraCaptureSession getCaptureSession() {
        return mCaptureSession;
    }

    /**
     * An error occurred, send back report
     *
     * @param th - exception throw, may be null for regular error reporting
     */
    @Override
    protected void onError(Throwable th, CameraHelper.CameraError errorCode) {
        // Only throwables are logged; plain error codes go straight to the helper.
        if (th != null) {
            Log.e(TAG, "Camera Error", th);
        }
        // With no helper attached, the error is dropped.
        if (Camera2Wrapper.this.mCameraHelperObject != null) {

            Camera2Wrapper.this.mCameraHelperObject.onError(errorCode);
        }

    }

    /**
     * Camera is opened and about ready to display the preview
     */
    private void onCameraReady() {
        // Each listener runs in its own try block, so a listener that throws does not stop the
        // others or the repeating request below.
        for (CameraNotify listener :
                mCameraListeners) {
            try {
                listener.onCameraAvailable();
            } catch (Exception e) {
            }
        }

        // Uses the handles stored in onOpened and onConfigured; if either is null, no request is
        // made.
        configurePreviewRequest(getCameraDevice(), getCaptureSession());
    }

    @Override
    protected void onCameraClosed() {
    }

    /**
     * Preview output surface. It has to be set before startPreview, because the full query and the
     * session's surface list both use it.
     */
    public void setSurface(Surface value) {
        mSurface = value;
    }

    /**
     * The RAW receiver is used only when a RAW reader exists.
     */
    void setImageReceiver(Camera2ImageReceiver yuvReceiver, Camera2ImageReceiver rawReceiver) {
        mImageReceiver = yuvReceiver;
        mImageReceiverRaw = rawReceiver;
    }

    /**
     * @param supportedPreviewSizes supported preview sizes, may be null
     * @return the current and supported preview sizes as a parameter string, or null
     */
    private String flattenCameraPreviewSizes(List<Size> supportedPreviewSizes) {
        // Example: a preview of 1280x720 with sizes 1920x1080 and 1280x720 gives
        // "preview-size=1280x720;preview-size-values=1920x1080,1280x720"; the final substring
        // removes the trailing comma. With an empty list, the character removed is the '='
        // instead.
        String sizes = null;
        StringBuilder previewSizeValueString = null;
        if (supportedPreviewSizes != null) {
            previewSizeValueString = new StringBuilder();
            previewSizeValueString.append(String.format(Locale.US, "preview-size=%dx%d;", mPreviewSize
                    .x, mPreviewSize.y));
            previewSizeValueString.append("preview-size-values=");
            for (Size supportedPreviewSize : supportedPreviewSizes) {
                previewSizeValueString.append(String.format(Locale.US, "%dx%d,",
                        supportedPreviewSize.getWidth(),
                        supportedPreviewSize.getHeight()));
            }
            String returnStr = previewSizeValueString.toString();
            sizes = returnStr.substring(0, returnStr.length() - 1);
        }
        return sizes;
    }

    /**
     * Splits the string on ';' into entries and each entry on '='; entries without a value and
     * unknown keys are skipped. Example: "sensitivityThreshold=80;imageFormat=raw" sets the
     * threshold and mSensitivity to 80 and turns RAW on, while "imageFormat=yuv" turns it off. A
     * non-numeric threshold is logged and leaves both values unchanged.
     */
    private void parseCameraSettings(String keyValues) {
        if (keyValues != null) {
            String[] paramsList = keyValues.split(";");
            if (paramsList != null) {
                for (int idx = 0; idx < paramsList.length; idx++) {
                    String[] values = paramsList[idx].split("=");
                    if (values.length > 1 && values[0] != null && values[1] != null) {
                        if (values[0].contentEquals("sensitivityThreshold")) {
                            Log.d(TAG, "camera2settings: " + values[0] + ":" + values[1]);
                            try {
                                mSensitivityThresholdPercent = Integer.parseInt(values[1]);
                                mSensitivity = mSensitivityThresholdPercent;
                            } catch (Exception e) {
                                Log.e(TAG, "Failed to parse camera2 settings");
                            }
                        } else if (values[0].contentEquals("imageFormat")) {
                            Log.d(TAG, "camera2settings: " + values[0] + ":" + values[1]);
                            try {
                                mUseRawFormat = values[1].contentEquals("raw");
                            } catch (Exception e) {
                                Log.e(TAG, "Failed to parse camera2 settings");
                            }
                        }
                    }
                }
            }
        }
    }

    private void getCamera2Settings(CameraHelperAdaptive helper) {

        // Only the back-facing entry is offered; the helper's reply, which may be null, is parsed
        // into the threshold and mUseRawFormat.
        List<Size> previewSizes = mCameraInfo.mResolutionsSupported[CameraInfo.CAMERA_FACING_BACK];
        String flat = flattenCameraPreviewSizes(previewSizes);
        String camera2Params = helper.onConfigureCamera2(CameraInfo.CAMERA_FACING_BACK, flat);
        parseCameraSettings(camera2Params);
    }

    private void mediaConnect() {
        // The camera is opened from onMediaScannerConnected, so connectToCamera runs only after
        // the scanner has connected.
        mMediaConn = new MediaScannerConnection(CameraInitProvider.getAppContext(), new
                MediaScannerConnection.MediaScannerConnectionClient() {
                    public void onMediaScannerConnected() {
                        Camera2Wrapper.this.connectToCamera();
                    }

                    public void onScanCompleted(String path, Uri uri) {
                    }
                });

        if (mMediaConn != null) {
            mMediaConn.connect();
        }
    }

    /**
     * Four YUV images at the preview size. The listener uses the camera handler if one exists at
     * this point; with a null handler, ImageReader uses the calling thread's looper.
     */
    private void buildCameraReaderYVU() {
        mImageReader = ImageReader.newInstance(mPreviewSize.x, mPreviewSize.y, ImageFormat
                .YUV_420_888, 4);
        mImageSurface = mImageReader.getSurface();
        // Each build starts with noise reduction off, and configurePreviewRequest reads this flag
        // when it builds the request.
        mNoiseReduction = false;
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                if (Camera2Wrapper.this.mImageReceiver != null) {
                    // When the receiver is busy, the frame is left in the reader rather than
                    // acquired; a later acquireLatestImage skips past it.
                    if (!Camera2Wrapper.this.mImageReceiver.canAcquireImage()) {
                        Log.v(TAG, "IMG: ****** More than 2 image buffers in progress - skipping frame");
                        return;
                    }

                    try {
                        // acquireLatestImage discards older queued images, so only the newest is
                        // handled.
                        Image img = imageReader.acquireLatestImage();
                        if (img != null) {
                            // Zero-size images are closed at once so they do not hold one of the
                            // reader's four slots.
                            if (img.getHeight() <= 0 || img.getWidth() <= 0) {
                                img.close();
                            } else {
                                if (Camera2Wrapper.this.mImageReceiver != null) {
                                    // The image is not closed here, so the receiver is responsible
                                    // for closing it; the dropped branch closes it to return the
                                    // slot to the reader.
                                    if (mCameraInfo != null && mCameraInfo.shouldProcess(mSensitivity)) {
                                        Camera2Wrapper.this.mImageReceiver.receiveImage(img,
                                               HelperCaptureFormat.YUV420,
                                                Camera2Wrapper.this.mCaptureMeta);

                                    } else {
                                        Log.v(TAG, "CAM: Frame being dropped due to iso");
                                        img.close();
                                    }
                                }
                            }
                        }
                    } catch (IllegalStateException e) {
                        // This is when the session is no longer available.
                    }
                }
            }
        }, getCameraThreadHandler());
    }

    private void buildCameraReaderRaw() {
        // A single-image reader at the largest RAW size from the cache, so at most one RAW frame
        // is outstanding.
        Size s = mCameraInfo.getLargestRawSize();
        mImageReaderRaw = ImageReader.newInstance(s.getWidth(), s.getHeight(), ImageFormat.RAW_SENSOR,
                1);
        mImageSurfaceRaw = mImageReaderRaw.getSurface();
        mImageReaderRaw.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                if (Camera2Wrapper.this.mImageReceiverRaw != null) {
                    if (!Camera2Wrapper.this.mImageReceiverRaw.canAcquireImage()) {
                        Log.v(TAG, "IMG: ****** More than 2 image buffers in progress - skipping frame");
                        return;
                    }

                    try {
                        Image img = imageReader.acquireLatestImage();
                        if (img != null) {
                            // The RAW path adds a check after acquiring: if the receiver cannot
                            // take more, the acquired image is closed immediately.
                            if (!Camera2Wrapper.this.mImageReceiverRaw.canProcess()) {
                                Log.v(TAG, "CAM: Frame being dropped due to Queue full");
                                img.close();
                            } else {

                                if (img.getHeight() > 0 && img.getWidth() > 0
                                        && Camera2Wrapper.this.mImageReceiverRaw != null) {
                                    if (mCameraInfo != null && mCameraInfo.shouldProcess(mSensitivity)) {
                                        Log.v(TAG, "CAM: Receiving RAW");
                                        Camera2Wrapper.this.mImageReceiverRaw.receiveImage(img,
                                                HelperCaptureFormat.SENSOR_RAW,
                                                Camera2Wrapper.this.mCaptureMeta);

                                    } else {
                                        Log.v(TAG, "CAM: Frame being dropped due to iso");
                                        img.close();
                                    }
                                }
                            }
                        }
                    } catch (IllegalStateException e) {
                        // This is when the session is no longer available.
                    }
                }
            }
        }, getCameraThreadHandler());
    }

    @Override
    public boolean startPreview() {
        boolean found = false;
        // Only a CameraHelperAdaptive can configure the preview; for any other helper nothing is
        // set up and false is returned.
        CameraHelper cameraObject = Camera2Wrapper.get().getCameraObject();

        if (cameraObject != null && cameraObject instanceof CameraHelperAdaptive) {
            found = true;
            CameraHelperAdaptive helper = (CameraHelperAdaptive) cameraObject;
            // Order matters here: the resolution comes first because buildCameraReaderYVU sizes
            // its reader from mPreviewSize, and the settings come before the readers because they
            // decide whether the RAW reader is built.
            mPreviewSize = helper.onConfigureResolution(CameraInfo.CAMERA_FACING_BACK);
            // We always allocate a YUV for the bulk of our processing.
            mPreviewFormat = ImageFormat.YUV_420_888;
            // Query the camera parameters for the current output surface.
            mCameraInfo.fullCameraQuery(mSurface);

            getCamera2Settings(helper);
            buildCameraReaderYVU();
            if (mUseRawFormat && (helper instanceof CameraHelperAdvance)) {
                buildCameraReaderRaw();
            }
            // Returns before the camera is open; opening continues asynchronously from the media
            // scanner callback.
            mediaConnect();
        }
        return found;
    }

    private void connectToCamera() {
        if (mCameraInfo != null) {
            // The query is repeated with a reader surface; a null camera id afterwards is reported
            // as lacking full support.
            mCameraInfo.fullCameraQuery(mUseRawFormat ? mImageSurfaceRaw : mImageSurface);
            String id = mCameraInfo.getCameraId();
            if (id != null) {
                // This list must contain every target that configurePreviewRequest adds, including
                // the RAW surface when that reader exists.
                if (mImageReaderRaw != null) {
                    openCamera(id, Arrays.asList(mSurface, mImageReader.getSurface(), mImageReaderRaw
                            .getSurface()));
                } else {
                    openCamera(id, Arrays.asList(mSurface, mImageReader.getSurface()));
                }
            } else {
                onError(null, CameraHelper.CameraError.Error_Camera_Not_Have_Full_Support);
            }
        }
    }

    @Override
    public void stopPreview() {
        // close() runs before the image readers are released, so the session stops producing into
        // the readers' surfaces first.
        close(null);

        // After close, each reader is closed and set to null so that a later startPreview builds
        // fresh ones.
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }

        if (mImageReaderRaw != null) {
            mImageReaderRaw.close();
            mImageReaderRaw = null;
        }

        if (mCameraInfo != null) {
            // The cache is static and outlives this preview, so it is flushed here.
            mCameraInfo.flush();
        }

        if (mMediaConn != null) {
            mMediaConn.disconnect();
            mMediaConn = null;
        }
    }

    /**
     * Builds a new preview request and makes it repeating, but does nothing unless both the device
     * and the session exist. On failure, it reports the error and tears down through close.
     */
    private void configurePreviewRequest(CameraDevice cam, CameraCaptureSession captureSession) {
        try {
            if (cam != null && captureSession != null) {
                mBuilder = cam.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                // Every target must be among the surfaces passed to createCaptureSession from
                // connectToCamera.
                mBuilder.addTarget(mSurface);
                mBuilder.addTarget(mImageReader.getSurface());

                if (mImageReaderRaw != null) {
                    mBuilder.addTarget(mImageReaderRaw.getSurface());
                }

                if (mNoiseReduction) {
                    mBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE,
                            CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
                } else {
                    mBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE,
                            CaptureRequest.NOISE_REDUCTION_MODE_OFF);
                }
                // EDGE_MODE is set only when the cache reports support; otherwise the template
                // default stays.
                if (mCameraInfo.isEdgeModeSupported()) {
                    mBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);
                }


                mBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest
                        .CONTROL_AE_MODE_ON);
                mBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest
                        .CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                // Results go to mCaptureCallback, which later applies the queued CameraOps.
                captureSession.setRepeatingRequest(mBuilder.build(), mCaptureCallback, getCameraThreadHandler());
            }

        } catch (CameraAccessException | IllegalStateException e) {
            onError(e, CameraHelper.CameraError.Error_Camera_Access_Exception);
            close(null);
        }
    }

    public String getCameraId() {
        return mCameraInfo != null ? mCameraInfo.getCameraId() : null;
    }

    public Rect getCameraSensorArea() {
        Rect rc = null;
        if (mCameraInfo != null) {
            rc = mCameraInfo.getCameraSensorArea();
        }
        return rc;
    }

    public boolean getNoiseReduction() {
        return mNoiseReduction;
    }

    public void setNoiseReduction(boolean value) {
        // Rebuilds the request only when the value changes. With no open session, the call just
        // stores the value, and buildCameraReaderYVU resets it on the next startPreview.
        if (value != mNoiseReduction) {
            mNoiseReduction = value;
            configurePreviewRequest(getCameraDevice(), getCaptureSession());
        }
    }

    /**
     * @return - verify that the native device is ready and is opened
     */
    public boolean isPreviewing() {
        // True from onConfigured until close or onClosed clears the handles.
        return getCameraDevice() != null && getCaptureSession() != null;
    }

    @NonNull
    ByteBuffer getConversionBuffer(int width, int height) {

        // Sized as YUV 4:2:0 at 12 bits per pixel, so 1280x720 needs 1382400 bytes. The buffer
        // only grows, so the one returned may be larger than requested and is shared between
        // callers.
        int allocateSize = width * height * 3 / 2;
        if (mImageBufferPackedBB == null || mImageBufferPackedBB.capacity() < allocateSize) {
            mImageBufferPackedBB = ByteBuffer.allocateDirect(allocateSize);
        }
        return mImageBufferPackedBB;
    }

    /**
     * One pending request change: an Integer key and value that the capture callback applies.
     */
    private class CameraOp {
        CaptureRequest.Key<Integer> mCameraKey;
        int mCameraValue;

        CameraOp(CaptureRequest.Key<Integer> key, int value) {
            mCameraKey = key;
            mCameraValue = value;
        }
    }
}
