/*
 * Queries the Camera2 service and caches each camera's characteristics and derived flags in
 * parallel arrays indexed by the camera's position in the id list, then picks one rear camera
 * whose stream map accepts a given surface. quickCameraQuery loads ids, characteristics,
 * hardware-level support and sensitivity thresholds once. fullCameraQuery stores the surface, runs
 * quickCameraQuery, and if any camera qualifies, runs getMoreCapabilities to fill torch,
 * edge-mode, sensor-area and resolution data and to set mChosenCam. The accessors for the chosen
 * camera and the sensitivity helpers read that cached state, so they expect the queries to have
 * run first. flush drops the state so the next query loads it again.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 *     Cache Camera2 access information
 */
public class Camera2CacheInfo {
    private static final String TAG = Camera2CacheInfo.class.getName();
    /**
     * Default buffer count; Camera2ImageReceiver starts its limit at this value before its
     * constructor sets the one passed in.
     */
    public static final int NUM_IMAGE_BUFFERS = 2;

    /**
     * Indexed by position in the id list and filled from FLASH_INFO_AVAILABLE, only for cameras at
     * an acceptable hardware level; reallocated on each getMoreCapabilities call.
     */
    public boolean[] mTorchSupportedFlag = null;
    /**
     * Last value computed by getCameraOrientation, always in the range 0 to 359.
     */
    public int mCurrentCameraOrientation = 0;

    /**
     * Numeric ids parsed from the id strings; null means not loaded yet, which is what makes
     * quickCameraQuery load everything.
     */
    private int[] mCameraIds = null;
    public static final int NO_CAMERA_CHOSEN = -1;
    /**
     * Holds a position in the id arrays, not a camera id; stays -1 until examineCameraInformation
     * finds a rear camera that accepts mSurface.
     */
    private int mChosenCam = NO_CAMERA_CHOSEN;
    /**
     * True at a position whose hardware level passes isLevelAcceptable.
     */
    private boolean[] mCameraIdsFullSupportFlag;
    private CameraManager mCamMgr = null;
    private boolean[] mEdgeModeSupportedFlag;
    private Rect[] mSensorArea = null;
    private Range<Integer>[] mSensorSensitivyRange = null;                  // Sensitivity Range of camera
    private Integer[] mSensitivityUpper = null;                  // Upper sensitivity threshold per camera
    private CameraCharacteristics[] mCameraCharacteristics = null;
    private int mSensorOrientation = 0;
    // Used to determine what resolutions are under consideration
    public List<Size>[] mResolutionsSupported;
    private Surface mSurface;
    private int mImageFormat;
    private Point mPreviewSize;
    private Size[] mLargestRaw;

    /**
     * Maps Surface rotation constants to degrees; the instance initializer fills it before the
     * constructor body runs.
     */
    private final SparseIntArray ORIENTATIONS = new SparseIntArray();
    {
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }
    /**
     * The format is later used to list each camera's supported output sizes.
     */
    public Camera2CacheInfo(Point previewSize, int format) {
        mPreviewSize = previewSize;
        mImageFormat = format;
    }
    /**
     * camId is a position in the cached arrays; the default is returned when characteristics
     * aren't loaded or the key is absent.
     */
    private int getCharacteristic( int camId, CameraCharacteristics.Key<Integer> key,
                                          int defaultValue) {
        int value = defaultValue;
        if (mCameraCharacteristics != null) {
            Integer l = mCameraCharacteristics[camId].get(key);
            if (l != null) {
                value = l;
            }
        }
        return value;
    }

    /**
     * True only when the key's int array contains requestedValue; any exception, such as an
     * out-of-range position, gives false.
     */
    private boolean getCharacteristicFlagValueSupported(
                      int camId, CameraCharacteristics.Key<int[]> key, int requestedValue)
    {
        boolean result = false;
        if (mCameraCharacteristics != null) {
            try {                   // others can make errors
                int[] l = mCameraCharacteristics[camId].get(key);
                if (l != null) {
                    for (Integer value : l) {
                        if (value != null && value == requestedValue) {
                            result = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Same lookup as the int overload, for boolean keys.
     */
    private boolean getCharacteristic( int camId, CameraCharacteristics.Key<Boolean> key,
                                   boolean defaultValue) {
        boolean value = defaultValue;
        if (mCameraCharacteristics != null) {
            Boolean l = mCameraCharacteristics[camId].get(key);
            if (l != null) {
                value = l;
            }
        }
        return value;
    }

    @Nullable
    private Rect getCharacteristic(int camId, CameraCharacteristics.Key<Rect> key ) {
        Rect value = null;
        if (mCameraCharacteristics != null) {
            Rect rc = mCameraCharacteristics[camId].get(key);
            if (rc != null) {
                value = rc;
            }
        }
        return value;
    }
    /**
     * Uses the camera at position 0 only, and caches the sensor orientation and the converted
     * value in fields.
     */
    public int getCameraOrientation( ) {
        mSensorOrientation = getSensorOrientation(0);
        mCurrentCameraOrientation = sensorToDeviceRotation(mSensorOrientation);
        return mCurrentCameraOrientation;
    }

    /**
     * Loads on the first call, or the first after flush, and reuses the cache afterwards; returns
     * true when at least one position is flagged as acceptable.
     */
    public boolean quickCameraQuery() {
        boolean result = false;
        if (mCamMgr == null) {
            // The manager is fetched lazily and cleared by flush.
            mCamMgr = (CameraManager)CameraInitProvider.getAppContext().getSystemService(Context.CAMERA_SERVICE);
        }
        if (mCamMgr != null) {
            try {
                if (mCameraIds == null) {
                    String[] Ids = mCamMgr.getCameraIdList();
                    // An empty id list leaves every array null, so the result stays false.
                    if (Ids != null && Ids.length != 0) {
                        mCameraIdsFullSupportFlag = new boolean[Ids.length];
                        mCameraCharacteristics = new CameraCharacteristics[Ids.length];
                        mCameraIds = new int[Ids.length];
                        mSensorSensitivyRange = new Range[Ids.length];
                        mSensitivityUpper = new Integer[Ids.length];
                        mSensorArea = new Rect[Ids.length];
                        mResolutionsSupported = new List[Ids.length];
                        for (int i = 0; i < Ids.length; i++) {
                            // Ids are expected to be decimal strings; a non-numeric id throws
                            // NumberFormatException, which this method doesn't catch.
                            int camId = Integer.parseInt(Ids[i]);
                            mCameraIds[i] = camId;
                            mCameraCharacteristics[i] = mCamMgr.getCameraCharacteristics(Integer.toString(camId));
                            // Assume legacy is not supported.
                            boolean isSupported = isLevelAcceptable(getCharacteristic(i, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY));
                            mCameraIdsFullSupportFlag[i] = isSupported;
                            mSensorSensitivyRange[i] = mCameraCharacteristics[i].get(
                                    CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                            // Without a range the threshold at this position stays null, which
                            // getTrueUpperLimit reports as 0.
                            if (mSensorSensitivyRange[i] != null) {
                                // The following allows the threshold to be set as a percentage of the upper sensitivity.
                                if (Camera2Wrapper.mSensitivityThresholdPercent > 0) {
                                    float upper = mSensorSensitivyRange[i].getUpper().floatValue();
                                    // Example: upper 3200 with a 25 percent setting gives 3200 -
                                    // 0.25 * 3200 = 2400.
                                    mSensitivityUpper[i] = (int) (upper - ((Camera2Wrapper.mSensitivityThresholdPercent / 100.0f) * upper));
                                } else {
                                    mSensitivityUpper[i] = mSensorSensitivyRange[i].getUpper();
                                }
                            }
                        }
                    }
                }
                // Supported if at least one camera is supported
                if (mCameraIdsFullSupportFlag != null) {
                    // Stops at the first acceptable camera, so result is true if any position is
                    // true.
                    for (int i = 0; i < mCameraIdsFullSupportFlag.length; i++) {
                        result = mCameraIdsFullSupportFlag[i];
                        if (result) {
                            break;
                        }
                    }
                }
                // Runs on every call, even when the arrays were already cached.
                getCameraOrientation();
            } catch (CameraAccessException e) {
                // The partly loaded arrays are dropped, so a later call loads them again.
                flush();
                result = false;
            }
        } else {
            result = false;
            Camera2Wrapper.get().onError(null, CameraHelper.CameraError.Error_Camera_Not_Available);
        }
        return result;
    }

    /**
     * Uses position 0 only and returns the RAW_SENSOR output size with the largest pixel area;
     * Collections.max throws on an empty list.
     */
    public Size getLargestRawSize() {
        return java.util.Collections.max(
                Arrays.asList(
                        mCameraCharacteristics[0].get(
                                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
                        )
                        .getOutputSizes( ImageFormat.RAW_SENSOR )
                ),
                new CompareSizesByArea());
    }

    /**
     * False unless a camera is chosen, the flags exist and the position is in range.
     */
    boolean isEdgeModeSupported () {
        boolean result = false;
        if (mChosenCam != Camera2CacheInfo.NO_CAMERA_CHOSEN && mEdgeModeSupportedFlag != null && (mChosenCam >= 0 && mChosenCam < mEdgeModeSupportedFlag.length)) {
            result = mEdgeModeSupportedFlag[mChosenCam];
        }
        return result;
    }

    /**
     * Active array rectangle of the chosen camera, or null when none is chosen or it was not
     * recorded.
     */
    Rect getCameraSensorArea () {
        Rect rc = null;
        if (mChosenCam != Camera2CacheInfo.NO_CAMERA_CHOSEN && mSensorArea != null && (mChosenCam >= 0 && mChosenCam < mSensorArea.length)) {
            rc = mSensorArea[mChosenCam];
        }
        return rc;
    }

    /**
     * The id at the chosen position of the id list, as a string.
     */
    String getCameraId () {
        String cameraId = null;
        if (mChosenCam != Camera2CacheInfo.NO_CAMERA_CHOSEN) {
            cameraId = Integer.toString(mCameraIds[mChosenCam]);
        }
        return cameraId;
    }

    /**
     * The surface must be stored before querying because examineCameraInformation tests it when
     * choosing a camera. The return value is quickCameraQuery's; a failure in getMoreCapabilities
     * is reported through onError and doesn't change it.
     */
    public boolean fullCameraQuery(@NonNull Surface surface) {
        boolean result;
        mSurface = surface;             // needed for finding the right camera
        result = quickCameraQuery();    // Gotta get the list of camera ids at least
        if (result) {
            CameraHelper.CameraError status = getMoreCapabilities();
            if (CameraHelper.CameraError.None != status) {
                Camera2Wrapper.get().onError(null, status);
            }
        }
        return result;
    }


    /**
     * Recomputes the support flag from the cached characteristics at this position.
     */
    private void setSupport(int cameraId, CameraCharacteristics characteristics ) {
        boolean isSupported = isLevelAcceptable(
            getCharacteristic(cameraId, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY));
        int index = 0;
        // Sets the flag at every position whose id equals the id at position cameraId.
        for (int ids : mCameraIds ) {
            if (ids == mCameraIds[cameraId]) {
                mCameraIdsFullSupportFlag[index] = isSupported;
            }
            index++;
        }
    }
    /**
     * Torch and edge arrays are reallocated on each call, but mChosenCam isn't reset, so a camera
     * chosen by an earlier call is kept.
     */
    private CameraHelper.CameraError getMoreCapabilities() {
        CameraHelper.CameraError errStatus = CameraHelper.CameraError.Error_Camera_Access_Exception;
        try {
            // Examines each camera once, by its position in the id list. Any exception here,
            // including a null id array, becomes Error_Camera_Access_Exception.
            mTorchSupportedFlag = new boolean[mCameraIds.length];
            mEdgeModeSupportedFlag = new boolean[mCameraIds.length];
            for (int camId = 0; camId < mCameraIds.length; camId++) {
                StreamConfigurationMap smap = mCameraCharacteristics[camId].get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                examineCameraInformation(camId, smap);
                setSupport(camId, mCameraCharacteristics[camId]);
            }
            // Reached only when every position was examined without an exception.
            errStatus = CameraHelper.CameraError.None;
        } catch (Exception e) {
            // If there's any error, errStatus will be != None
        }
        return errStatus;
    }

    /**
     * Accepts FULL, and on API 24 and later LEVEL_3 or anything numerically above it. LIMITED and
     * LEGACY fail, and so does LEVEL_3 on API 23.
     */
    private boolean isLevelAcceptable( int level ) {
        return (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&    // level 3 and above need android 24
                level >= CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3));
    }

    /**
     * For an acceptable camera, records torch availability, whether EDGE_MODE_OFF is offered, the
     * active array and the output sizes for mImageFormat. The first rear camera whose map accepts
     * mSurface becomes the chosen one.
     */
    private void examineCameraInformation(int camId, StreamConfigurationMap configMap )
    {
        int level =
                getCharacteristic(camId, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        if (isLevelAcceptable(level)) {
            Log.i(TAG, "Camera2 Id: " + mCameraIds[camId] + ", Level: " + Integer.toString(level) + " is acceptable camera");
            // These arrays are indexed by the camera's position in the id list.
            mTorchSupportedFlag[camId] =
                    getCharacteristic(camId, CameraCharacteristics.FLASH_INFO_AVAILABLE, false);

            mEdgeModeSupportedFlag[camId] =
                    getCharacteristicFlagValueSupported(camId, CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES, CameraCharacteristics.EDGE_MODE_OFF );

            mSensorArea[camId] =
                    getCharacteristic(camId, CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            // getOutputSizes gives null for a format the camera can't output, which makes this
            // throw; getMoreCapabilities turns that into Error_Camera_Access_Exception.
            mResolutionsSupported[camId] = Arrays.asList(configMap.getOutputSizes( mImageFormat ));

            // This camera is chosen based on the assumption that the output will be directed to a
            // common surface.
            int lensFacing = getCharacteristic(camId, CameraCharacteristics.LENS_FACING,
                    CameraCharacteristics.LENS_FACING_FRONT);
            // Only Rear facing cameras will be considered
            if (mChosenCam == NO_CAMERA_CHOSEN && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                boolean supported = configMap.isOutputSupportedFor(mSurface);
                if (supported) {
                    mChosenCam = camId;
                }
            }
        } else {
            Log.e(TAG, "Camera2 Id: " + mCameraIds[camId] + ", Level: " + Integer.toString(level) + " is an unsupported camera");
        }
    }

    /**
     * Converts a Surface rotation constant to degrees and adds it to the sensor orientation of
     * position 0, subtracting instead for a front lens. Example: sensor 90 with ROTATION_90 gives
     * 180 for a back lens and 0 for a front one. With no characteristics loaded, the raw argument
     * is used, modulo 360.
     */
    public int sensorToDeviceRotation( int deviceOrientation ) {
        int sensorOrientation = 0;
        if (mCameraCharacteristics != null && mCameraCharacteristics[0] != null) {
            Integer res = mCameraCharacteristics[0].get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (res != null) {
                sensorOrientation = res;
            }
            // SparseIntArray.get returns 0 for a key not in the map.
            deviceOrientation = ORIENTATIONS.get(deviceOrientation);

            // For front facing lenses the device rotation is subtracted instead of added.
            Integer facing = mCameraCharacteristics[0].get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                deviceOrientation = -deviceOrientation;
            }
        }

        // Adding 360 keeps the result non-negative after the front-lens negation. Example: sensor
        // 0, ROTATION_270, front gives -270 + 360 = 90.
        return (sensorOrientation + deviceOrientation + 360) % 360;
    }

    /**
     * Reads the current display rotation and returns its degrees for a front lens at position 0,
     * or 360 minus them for a rear lens. Example: ROTATION_90 gives 90 for front and 270 for rear;
     * ROTATION_0 gives 0 for both.
     */
    public int getAdjustedRotation() {
        WindowManager windowManager = (WindowManager)CameraInitProvider.getAppContext()
            .getSystemService(Context.WINDOW_SERVICE);
        int displayRotation = windowManager.getDefaultDisplay().getRotation();

        int ornt;

        if (mCameraCharacteristics[0].get(CameraCharacteristics.LENS_FACING)
                    == CameraCharacteristics.LENS_FACING_FRONT) {
            ornt = (360 + ORIENTATIONS.get(displayRotation)) % 360;
        } else {
            ornt = (360 - ORIENTATIONS.get(displayRotation)) % 360;
        }
        return ornt;
    }

    /**
     * Orders sizes by pixel area; Long.signum keeps the result in -1, 0 or 1.
     */
    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }
    /**
     * Falls back to 0 when the orientation isn't reported.
     */
    private int getSensorOrientation(int camId) {
        return getCharacteristic(camId, CameraCharacteristics.SENSOR_ORIENTATION, 0);
    }
    // Resets the cached camera state.
    public void flush() {
        // Also clearing mCamMgr makes the next quickCameraQuery fetch the manager again and reload
        // every array.
        mCameraIds = null;
        mChosenCam = NO_CAMERA_CHOSEN;
        mTorchSupportedFlag = null;

        mCamMgr = null;
        mCameraIdsFullSupportFlag = null;
        mCameraCharacteristics = null;
        mSensorOrientation = 0;
        mSensorSensitivyRange = null;
        mSensitivityUpper = null;
        mCurrentCameraOrientation = 0;
    }
    /**
     * Raw upper bound of the chosen camera's range, not the percentage threshold; 0 when ranges
     * aren't loaded. Expects a chosen camera.
     */
    public Integer getSensitivityMax() {
        return (mSensorSensitivyRange != null) ? mSensorSensitivyRange[mChosenCam].getUpper() : Integer.valueOf(0);
    }
    /**
     * Only raises the threshold, and only when the new value exceeds it by more than 200. Example:
     * threshold 2400 ignores 2550 but becomes 2700 for 2700.
     */
    public void updateSensitivityUpper(int newSensitivity) {
        // There will be a drift in value.. only increase according to a threshold.
        if (mSensitivityUpper != null && mSensitivityUpper[mChosenCam]+200 < newSensitivity) {
            mSensitivityUpper[mChosenCam] = newSensitivity;
        }
    }
    /**
     * Current threshold of the chosen camera, or 0 when none is stored.
     */
    public int getTrueUpperLimit() {
        return (mSensitivityUpper == null || mSensitivityUpper[mChosenCam] == null) ? 0 :
                mSensitivityUpper[mChosenCam];
    }
    /**
     * With a zero or negative percentage every frame is processed. Otherwise the thresholds must
     * be loaded, and a frame is processed when no camera is chosen or its sensitivity is strictly
     * below the threshold. Example: threshold 2400 rejects 2400 and accepts 2399.
     */
    public boolean shouldProcess(int sensitivity) {
        boolean processIt = false;
        // The following allows the threshold to be set as a percentage of the upper sensitivity.
        if (Camera2Wrapper.mSensitivityThresholdPercent > 0) {
            if (mSensitivityUpper != null) {                        // would be bad if null
                if (mChosenCam == NO_CAMERA_CHOSEN) {
                    // No camera chosen yet; process the frame anyway.
                    Log.i(TAG, "shouldProcess called while camera not chosen.");
                    processIt = true;
                } else if (sensitivity < mSensitivityUpper[mChosenCam]) {
                    processIt = true;
                }
            }
        } else {
            processIt = true;
        }
        return processIt;
    }
}
