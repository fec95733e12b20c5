package com.talbemex.dms.helpers.camerahelper;

import android.graphics.Point;
import android.support.annotation.RequiresPermission;

/**
 * Camera Helper class that uses the Camera 2.0 API when it is available and the Camera 1.0 API
 * otherwise. The class is intended to be extended and the abstract methods implemented so that
 * the camera is used to capture the frames of data that are desired.
 *
 * In order for your application to have camera permissions you'll need to manage them yourself.
 */
public abstract class CameraHelperAdaptive extends CameraHelper {


    /**
     * Creates the matching camera wrapper and attaches this helper to it.
     */
    @RequiresPermission("android.permission.CAMERA")
    public CameraHelperAdaptive() {
        // The wrapper type is chosen once here, and the static wrapper must exist before
        // setCameraObject on the next line.
        if (CameraWrapperBase.isCamera2Available()) {
            Camera2Wrapper.create(CameraInitProvider.getAppContext());
        } else {
            CameraWrapper.create(CameraInitProvider.getAppContext());
        }

        CameraWrapperBase.get().setCameraObject(this);
        CameraInstanceData data = CameraInstanceData.getInstance();
        if (data != null) {
            CameraSurfaceView view = data.getSurface();
            if (view != null && !view.isSurfaceInitialized()) {
                view.initializeSurface();
            }
        }
    }

    /**
     * Method allows Camera 2 API implementations a place to configure the ImageReader component
     * as they see fit for the application use.
     *
     * @param imageReaderId Camera 2 API ID value that the helper is attaching to.
     * @param params     The parameters string containing possibly interesting data.
     * @return String the parameters for the ImageReader, null means default settings.
     */
    public String onConfigureCamera2(int imageReaderId, String params) {
        return null;
    }

    /**
     * Method allows Camera 2 API implementations a place to define what resolution the camera
     * should deliver the captures at.
     *
     * @param imageReaderId Camera2 API ID value that the helper is attaching to.
     * @return Point for the desired resolution, null means default settings by hardware.
     */
    protected abstract Point onConfigureResolution(int imageReaderId);


    /**
     * Utility method for checking that this device has a camera that is usable through the
     * Camera2 wrapper and whose camera "0" is acceptable.
     *
     * @return true if the device has an acceptable camera available.
     */
    @RequiresPermission(android.Manifest.permission.CAMERA)
    public static boolean deviceHasCamera() {
        boolean acceptableCamera = false;
        try {
            // A SecurityException from a missing CAMERA permission is caught and reported as no
            // acceptable camera; only camera id "0" is checked for Camera2 suitability.
            acceptableCamera = CameraHelper.deviceHasCamera() && CameraWrapperBase.get().isCamera2WrapperObject() && Camera2Wrapper.isCamera2Acceptable("0");
        } catch (SecurityException e) {
            // No camera permission: report no acceptable camera.
        }
        return acceptableCamera;
    }


    /**
     * @param count sets the maximum number of images the Camera2 wrapper will buffer.
     */
    public void setCamera2ImageBufferCount(int count) {
        CameraWrapperBase cam = CameraWrapperBase.get();
        // The count is ignored when the active wrapper is the Camera1 one.
        if (cam instanceof Camera2Wrapper) {
            Camera2Wrapper cam2 = (Camera2Wrapper) cam;
            cam2.setMaxImageBuffers(count);
        }
    }

}
