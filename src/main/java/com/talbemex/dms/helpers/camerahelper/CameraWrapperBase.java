package com.talbemex.dms.helpers.camerahelper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Base interface with Camera API.  This isn't an abstract base class but acts more to define the internal
 * interface between the CameraHelper and the Camera Api. Mostly it is used to provide some static helpers
 * and default implementations for the concrete wrapper classes.
 *
 * ** App will need to handle camera permissions!**
 * Camera permission required prior to opening the camera.  App is responsible for
 * requesting this and displaying appropriate rationale.
 */
public class CameraWrapperBase {


    // the singleton wrapper instance
    static CameraWrapperBase mThis = null;

    /**
     * Helper object that owns this wrapper; set by the helper, not by the wrapper.
     */
    CameraHelper mCameraHelperObject;

    protected SurfaceTexture mSurfaceTexture;

    public void setCameraObject(CameraHelper helper)
    {
        mCameraHelperObject = helper;
    }

    public CameraHelper getCameraObject()
    {
        return mCameraHelperObject;
    }

    // wrapper/impl decide on this
    protected static CameraWrapperBase create(Context context)
    {
        // Base returns null; concrete wrappers provide the real instance.
        return null;
    }

    public static CameraWrapperBase get()
    {
        // May be null until a concrete wrapper has been created and stored.
        return mThis;
    }


    // called whenever wrapper is closed.
    public void close(String reason)
    {
    }


    // camera sensor orientation.
    public int getOrientation()
    {
        return 0;
    }

    public int getSensorToDeviceRotation(int deviceAngle)
    {
        return 0;
    }

    public int getAdjustedRotation()
    {
        return 0;
    }

    // torch
    public boolean isTorchSupported()
    {
        return false;
    }

    public void setTorch(boolean on)
    {

    }

    public boolean isTorchOn()
    {
        return false;
    }

    public boolean isFocusing()
    {
        // False while the focus state is still unset (null).
        return mFocusState == FocusState.Focusing;
    }

    protected void onCameraClosed()
    {
    }

    protected void onError(Throwable e, CameraHelper.CameraError errorCode)
    {
    }



    protected boolean startPreview()
    {
        return false;
    }

    protected void stopPreview()
    {
    }

    // use this to distinguish between wrapper object classes (same callback methods provided for both)
    protected boolean isCamera2WrapperObject()
    {
        return false;
    }

    protected void setSurfaceTexture(SurfaceTexture surface)
    {
        mSurfaceTexture = surface;
    }

    protected boolean isCurrentTexture(SurfaceTexture surface)
    {
        // Reference comparison: true only for the very same texture object, and also when both are
        // null.
        return mSurfaceTexture == surface;
    }

    @RequiresPermission(android.Manifest.permission.CAMERA)
    public  void triggerCenterFocus(){
    };

    @RequiresPermission(android.Manifest.permission.CAMERA)
    public  void triggerAutoFocus(){
    };

    @Deprecated
    @RequiresPermission(android.Manifest.permission.CAMERA)
    public void TriggerCenterFocus(){
        triggerCenterFocus();
    }

    @Deprecated
    @RequiresPermission(android.Manifest.permission.CAMERA)
    public void TriggerAutoFocus(){
        triggerAutoFocus();
    }



    // handler for UI callbacks
    Handler mUIHandler = null;

    public void setUIHandler(Handler H)
    {
        mUIHandler = H;
    }

    public static boolean useCamera2()
    {
        CameraWrapperBase CW = get();
        // Requires both a camera2 wrapper and a device that can run camera2 on camera "0".
        return ((CW != null) && (CW instanceof Camera2Wrapper) && isCamera2Available() );
    }

    public static boolean isCamera2Available()
    {
        // Camera2 classes exist only from Lollipop, so older devices always report false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
              return Camera2Wrapper.canUseCamera2("0");
        return false;
    }

    public static boolean haveCameraPermission()
    {
        return ContextCompat.checkSelfPermission(CameraInitProvider.getAppContext(), Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED;

    }

    // returns 90 when there is no camera wrapper.
     public static int getCameraOrientation()
      {
          // 90 degrees is the fallback sensor orientation when no wrapper exists.
          int orientation = 90;
          CameraWrapperBase CW = get();
          if (CW != null)
             orientation = CW.getOrientation();

          return orientation;
      }

    public int getPreviewFormat() {
        // -1 means no format is known in the base wrapper.
        return -1;
    }

    /**
     * Static, so the preview size is shared by every wrapper instance.
     */
    static Point mPreviewSize = null;

    static int mPreviewFormat;

    public @Nullable
    Point getPreviewSizeAsPoint() {
        return mPreviewSize;
    }
    protected void setPreviewSize(Point size) {
        mPreviewSize = size;
    }

    /**
     *   Enumeration for auto focus state
     */
    enum FocusState {
        Inactive,
        Focusing,
        Focused,
        Unfocused
    }

    // Maintains current state of auto focus.
    FocusState mFocusState;

    List<CameraNotify> mCameraListeners = new ArrayList<>();

    /**
     *  This interface is used to notify classes when the
     *  camera state should change.
     */
    public void setCameraListener(CameraNotify inListener) {
        // Does not check for duplicates; adding the same listener twice notifies it twice.
        mCameraListeners.add(inListener);
    }

    /**
     *  This interface is used to remove a camera listener
     */
    public void removeCameraListener(CameraNotify inListener) {
        // Removes one occurrence only.
        mCameraListeners.remove(inListener);
    }



}
