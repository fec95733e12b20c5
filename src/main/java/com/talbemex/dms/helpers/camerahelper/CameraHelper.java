package com.talbemex.dms.helpers.camerahelper;

import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresPermission;
import android.util.Log;
import android.view.TextureView;

import com.talbemex.dms.R;

/**
 * Camera Helper class for Apps that want to utilize the camera.
 * The helper works through the CameraSurfaceView held by CameraInstanceData and the active camera
 * wrapper to handle the lifecycle of a camera as well as setting it up to stream the image frames
 * when the preview is started.
 * <p/>
 * Instances of the CameraSurfaceView are stored statically outside of the view lifecycle to maintain
 * correct camera pause and resume states when the activity is paused and resumed.
 */

public abstract class CameraHelper {

    /**
     * Enumeration for each error type
     * The onError method returns one of the following error  messages.
     */
    public enum CameraError {
        /**
         * No Errors
         */
        None,
        /**
         * There was an exception trying to open the camera resource
         */
        Error_IO_Exception,
        /**
         * The camera is in use already or has been disconnected by the system.
         */
        Error_Camera_Not_Available,
        /**
         * The camera is not accessable to the application at this time.
         */
        Error_Camera_Access_Exception,
        /**
         * There are no cameras available on this droid
         */
        Error_No_Cameras_Available,
        /**
         * This camera is already open.
         */
        Error_Camera_Already_Open,
        /**
         * This camera has become disconnected.
         */
        Error_Camera_Disconnected,
        /**
         * This camera has failed to complete initialization
         */
        Error_Camera_Capture_Session_Configuration_Failed,
        /**
         * This camera only supports a limited number of capabilities
         */
        Error_Camera_Not_Have_Full_Support
    }

    private static final String TAG = "CameraHelper";



    /**
     * The CameraSurfaceView that this helper operates through is managed by the CameraInstanceData
     * class to prevent it from being destroyed by Android life cycle events that would interfere
     * with the correct sequence of Camera Helper operation.
     * If a CameraSurfaceView is found in CameraInstanceData and its surface has not been
     * initialized yet, the helper initializes it.
     */
    @RequiresPermission("android.permission.CAMERA")
    public CameraHelper() {
        //Camera2 helper cannot be used with camera1.
        if(!(this instanceof  CameraHelperAdaptive)) {
            CameraWrapper.create(CameraInitProvider.getAppContext());
            CameraWrapperBase.get().setCameraObject(this);

            CameraInstanceData data = CameraInstanceData.getInstance();
            if (data != null) {
                CameraSurfaceView view = data.getSurface();
                // The held view is initialized only if its surface is not ready yet, so an
                // existing surface is not initialized twice.
                if (view != null && !view.isSurfaceInitialized()) {
                    view.initializeSurface();
                }
            }
        }
    }

    /**
     * Internal method that forwards the Camera1 configuration to onConfigureCamera.
     *
     * @param forCamera Camera1.0 API ID value that the helper is attaching to.
     * @param params    The parameters configurator to allow set up of safe params.
     * @return returns the parameters
     */
    protected  Camera.Parameters configureCamera(final int forCamera, Camera.Parameters params) {
        return onConfigureCamera(forCamera, params);
    }

    /**
     * Method allows Camera 1 API implementations a place to configure the hardware camera as they
     * see fit for the application use. This is the location where the resolution must be set and
     * where other camera properties can be applied to have an effect on operation.
     *
     * @param forCamera Camera1.0 API ID value that the helper is attaching to.
     * @param params    The parameters configurator to allow set up of safe params.
     * @return Camera.Parameters returns the parameters
     */
    public  abstract Camera.Parameters onConfigureCamera(int forCamera, Camera.Parameters params);

    /**
     * Returns the frames of data that were acquired from the camera object. These frames should be
     * checked for the appropriate size.
     *
     * @param data   The data received from the camera.
     * @param width  width of the frame of data.
     * @param height height of the frame of data.
     */
    public  abstract void onPreviewFrame(byte[] data, int width, int height);

    /**
     * Called to report a camera error so that the application can respond.
     *
     * @param error enumeration defining the different camera errors.
     */
    public  abstract void onError(CameraError error);

    /**
     * Utility method for checking that this device has a camera.
     * This method tries to open the default camera and releases it again; if that fails, a
     * <b>false</b> is returned.
     *
     * @return true if the device has at least one camera available.
     */
    @RequiresPermission("android.permission.CAMERA")
    public static boolean deviceHasCamera() {
        boolean hasCamera;
        try {
            // Camera.open returns null on devices with no back-facing camera, and it throws a
            // RuntimeException when the camera is busy or missing; both cases count as no camera.
            Camera cam = Camera.open();
            hasCamera = cam != null;
            if (hasCamera) {
                // The probe camera is released immediately so the real open that follows can
                // acquire it.
                cam.release();
            }

        } catch (RuntimeException e) {
            Log.i(TAG, "deviceHasCamera fault - no camera found");
            return false;
        }
        return hasCamera;
    }

    /**
     * Helper class method to start the camera preview.
     */
    public void startPreview() {
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        if (cameraWrapper != null) {
            cameraWrapper.startPreview();
        }
    }

    /**
     * Stops the camera preview.
     */
    public void stopPreview() {
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        if (cameraWrapper != null) {
            cameraWrapper.stopPreview();
        }
    }

    /**
     * Called to see if the camera currently under control of the application has an internal flash torch
     * associated with it.
     *
     * @return - true if torch available, else false.
     */
    public boolean isTorchSupported() {
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        if (cameraWrapper != null) {
            return cameraWrapper.isTorchSupported();
        }
        return false;
    }

    /**
     * Flip the state of the onboard camera flash light to the desired new state.
     *
     * @param newTorchState - if true flash will turn on, false will turn it off, if supported.
     */
    public void setTorch(boolean newTorchState) {
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        if (cameraWrapper != null) {
            cameraWrapper.setTorch(newTorchState);
        }
    }

    /**
     * Queries the camera wrapper to determine the onboard flash state.
     *
     * @return - true if flash light is turned on
     * - false if the flash light is turned off or there is no camera wrapper.
     */
    public boolean isTorchOn() {
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        // With no wrapper the torch is reported as off.
        return cameraWrapper != null ? cameraWrapper.isTorchOn() : false;
    }

    /**
     * Queries the camera to trigger the center focus. This can be called in the case that the camera
     * is not focused properly when it is focused on an area not in the center of the display.
     */

    public void triggerCenterFocus() {
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        if (cameraWrapper != null) {
            cameraWrapper.triggerCenterFocus();
        }
    }

    /**
     * Determines if the camera is currently focusing
     *
     * @return - true if the camera is focusing.
     */
    public boolean isCameraFocusing() {
        boolean cameraIsFocusing = false;
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        if (cameraWrapper != null) {
            cameraIsFocusing = cameraWrapper.isFocusing();
        }
        return cameraIsFocusing;
    }

    /**
     * Used to notify a listener when the camera status has changed. These changes in the status of
     * the camera can be reported to the UI thread to allow the UI elements to respond.
     *
     * @param listener - the object that implements the cameraListener interface.
     */
    public void setCameraListener(CameraNotify listener) {
        CameraWrapperBase cam = CameraWrapperBase.get();
        if (cam != null) {
            cam.setCameraListener(listener);
        }
    }

    /**
     * Allows the Android UI to be notified of TextureView state.
     *
     * @param listener - implemented by the application
     */
    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        CameraInstanceData instance = CameraInstanceData.getInstance();
        if (instance != null) {
            instance.setSurfaceTextureListener(listener);
        }
    }


    /**
     * Helper method to get the rotation of the camera frames if available.
     *
     * @return the rotation of the camera frames, 90 if there is no camera wrapper.
     */
    public int getCameraRotation() {
        CameraWrapperBase cam = CameraWrapperBase.get();
        // 90 is returned when no wrapper exists.
        int cameraOrientation = 90;
        if (cam != null) {
            cameraOrientation = cam.getOrientation();
        }
        return cameraOrientation;
    }

    /**
     * Used to specify an alternate handler for camera status events.
     *
     * @param handler Alternate handler for UI events.
     */
    public void setUIHandler(Handler handler) {
        CameraWrapperBase cam = CameraWrapperBase.get();
        if (cam != null) {
            cam.setUIHandler(handler);
        }
    }

    /**
     * Helper method used to acquire the error message text for a particular error code.
     *
     * @param code the camera error code to convert
     * @return a string describing the error for display.
     */
    public static String getDescriptionForErrorCode(CameraError code) {
        String errorText;
        // Error_IO_Exception, Error_No_Cameras_Available and None have no case of their own and
        // fall through to the unknown-error text.
        switch (code) {
            case Error_Camera_Not_Available:
                errorText = CameraInitProvider.getAppContext().getString(R.string.error_camera_text_no_camera);
                break;
            case Error_Camera_Already_Open:
                errorText = CameraInitProvider.getAppContext().getString(R.string.error_camera_text_already_open);
                break;
            case Error_Camera_Disconnected:
                errorText = CameraInitProvider.getAppContext().getString(R.string.error_camera_text_disconnected);
                break;
            case Error_Camera_Access_Exception:
                errorText = CameraInitProvider.getAppContext().getString(R.string.error_camera_text_permission_error);
                break;
            case Error_Camera_Capture_Session_Configuration_Failed:
                errorText = CameraInitProvider.getAppContext().getString(R.string.error_camera_text_configuration_failed);
                break;
            case Error_Camera_Not_Have_Full_Support:
                errorText = CameraInitProvider.getAppContext().getString(R.string.error_camera_text_no_full_support);
                break;
            default:
                errorText = CameraInitProvider.getAppContext().getString(R.string.error_camera_text_unknown);
                break;
        }

        return errorText;
    }

    /**
     * Helper function used to check for Camera Permission if we're running on device version m or later.
     * If we are, then the system permissions is checked for the CAMERA.
     *
     * @return TRUE if version < m or the app has the permission, FALSE otherwise.
     */
    public static boolean haveCameraPermission() {
        boolean havePermission = true;
        // Runtime permissions exist from API 23; below that the manifest grant is assumed, so true
        // is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            if (CameraInitProvider.getAppContext().checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                havePermission = false;
            }
        }
        return havePermission;
    }

    /**
     * Gets the visible region - in normalized coordinates - for the display of the camera data
     *
     * @return the bounding RECT that contains the camera image
     */
    public RectF getRectForVisibleSurface() {
        // The full normalized frame, 0..1 on both axes, is the default when no surface view is
        // held.
        RectF visibleRegion = new RectF(0f, 0f, 1f, 1f);
        CameraInstanceData instance = CameraInstanceData.getInstance();
        if (instance != null) {
            CameraSurfaceView surface = instance.getSurface();
            if (surface != null) {
                visibleRegion = surface.getVisibleRegion();
            }
        }
        return visibleRegion;
    }
}
