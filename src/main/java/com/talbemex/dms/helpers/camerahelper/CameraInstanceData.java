package com.talbemex.dms.helpers.camerahelper;

import android.view.TextureView;

/**
 * The instance data is used to provide a static location to access the camera surface view even
 * though Android may destroy it and rebuild it during the application lifecycle.
 */
class CameraInstanceData {
    private static CameraInstanceData mInstance = null;
    private TextureView.SurfaceTextureListener mListener;
    private CameraSurfaceView mSurface = null;

    private CameraInstanceData() {
    }

    /**
     * A lazily created singleton with no locking, so it is meant for use from a single thread such
     * as the UI thread.
     */
    static CameraInstanceData getInstance() {
        if (mInstance == null) {
            mInstance = new CameraInstanceData();
        }
        return mInstance;
    }

    /**
     * The stored listener is attached to each new view, so a listener set before the view existed
     * still takes effect. A null view just clears the reference.
     */
    void setSurface(CameraSurfaceView view) {
        mSurface = view;
        if (mSurface != null) {
            mSurface.addSurfaceTextureListener(mListener);
        }
    }

    CameraSurfaceView getSurface() {

        return mSurface;
    }

    void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        mListener = listener;
        if (mSurface != null) {
            mSurface.addSurfaceTextureListener(mListener);
        }
    }
}
