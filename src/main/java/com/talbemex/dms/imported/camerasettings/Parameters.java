/*
 * Holds one action's parameters as the KB text gives them, each null until set; CameraOptimizer
 * reads only width, height and camera corrections.
 */
package com.talbemex.dms.imported.camerasettings;

/**
 * Parameters of one KB action: a resolution and the camera settings ("key=value;..." pairs).
 */
public class Parameters {
    /**
     * Kept as text; CameraOptimizer trims and parses it only when the height is set too, and a
     * non-numeric value leaves the resolution unchanged.
     */
    private String mWidth = null;
    private String mHeight = null;
    private String mLimited = null;
    private String mPostProcessing = null;
    private String mCameraCorrections = null;

    public String getWidth() {
        return mWidth;
    }

    public void setWidth(String width) {
        mWidth = width;
    }

    public String getHeight() {
        return mHeight;
    }

    public void setHeight(String height) {
        mHeight = height;
    }

    public void setlimited(String limited) {
        mLimited = limited;
    }

    public void setPostProcessing(String postProcessing) {
        mPostProcessing = postProcessing;
    }

    /**
     * When null, CameraOptimizer adds nothing from this action to its settings.
     */
    public String getCameraCorrections() {
        return mCameraCorrections;
    }

    public void setCameraCorrections(String cameraCorrections) {
        mCameraCorrections = cameraCorrections;
    }
}
