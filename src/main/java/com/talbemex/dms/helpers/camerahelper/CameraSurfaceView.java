package com.talbemex.dms.helpers.camerahelper;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.support.annotation.RequiresPermission;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * This sub class of TextureView is provided to integrate with camera preview.
 * This view wraps the standard TextureView functionality to also provide
 * additional support for Camera operations. It also maintains the TextureView
 * Listener internally, and simply forwards this interface onto an external
 * listener.
 * To connect to a preview watcher (required for initial camera start):
 *    ((CameraSurfaceView)findViewById(R.id.texture_view))
 *      .addSurfaceTextureListener([watcher]);
 */
public class CameraSurfaceView extends Camera2SurfaceView implements  TextureView.SurfaceTextureListener {

    private static final String TAG = "CameraSurfaceView";

    // External TextureView listener that events are forwarded to
    private TextureView.SurfaceTextureListener mListener;

    /**
     * Default constructor leaves the surface texture listener and instance data unset, so events
     * reach only the base class and no external listener is relayed.
     */
    public CameraSurfaceView(Context context) {
        super(context);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Fall back to the camera1 api unless the current wrapper is a camera2 wrapper.
        CameraWrapperBase CW = CameraWrapperBase.get();
        // With no wrapper yet, the base class default for the camera1 flag stands.
        if(CW != null)
            mForceUseOfCamera1Api = !CW.isCamera2WrapperObject();

        CameraInstanceData instanceData = CameraInstanceData.getInstance();
        // Registers itself as its own listener when instance data exists; otherwise only the
        // camera setup of the base classes does so.
        if (instanceData != null) {
            //Noinspection all
            instanceData.setSurface(this);
            // Capture the textureView's listeners to relay the events to multiple listeners
            this.setSurfaceTextureListener(this);
        }
    }

    /**
     * Same as the two-argument constructor, but the caller picks the camera API instead of the
     * current wrapper deciding it.
     */
    public CameraSurfaceView(Context context, AttributeSet attrs, boolean UseOldAPIs) {
        super(context, attrs);

        mForceUseOfCamera1Api = UseOldAPIs;

        CameraInstanceData instanceData = CameraInstanceData.getInstance();
        if (instanceData != null) {
            //Noinspection all
            instanceData.setSurface(this);
            // Capture the textureView's listeners to relay the events to multiple listeners
            this.setSurfaceTextureListener(this);
        }
    }


    /**
     * If the surface texture is already available, posts an
     * onSurfaceTextureAvailable call to the camera handler so that
     * the listeners are notified.
     *
     * @return boolean - true if the surface texture is available.
     */
    @RequiresPermission(android.Manifest.permission.CAMERA)
    public boolean notifySurfaceTextureAvailable() {

        if (this.isAvailable()) {
            // Posted rather than called directly so the callback runs on the camera handler
            // thread, not the caller's.
            mCameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    CameraSurfaceView.this.onSurfaceTextureAvailable(
                            CameraSurfaceView.this.getSurfaceTexture(),
                            CameraSurfaceView.this.getWidth(),
                            CameraSurfaceView.this.getHeight());
                }
            });
        }

        // Re-reads availability, so the result can differ from the check above if the surface went
        // away in between.
        return this.isAvailable();
    }


    /**
     * Adds a listener for surface texture callbacks.   If not used, this class functions like a regular TextureView.
     * @param listener TextureView listener
     */
    public void addSurfaceTextureListener(SurfaceTextureListener listener) {
        // Holds a single listener; a second call replaces the first rather than adding to it.
        mListener = listener;
    }


    //******************************************************************* TextureView Surface
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        Log.i(TAG,"SURF: onSurfaceTextureAvailable");
        CameraWrapperBase CW = CameraWrapperBase.get();
        // The wrapper gets the new texture before the base class and external listener run, so
        // either can start preview against it.
        if(CW != null)
           CW.setSurfaceTexture(surface);
        // Paints the surface opaque black so a stale frame from the previous session is not shown.
        clearSurface(surface);  //remove old graphics
        super.onSurfaceTextureAvailable(surface, width, height);

        if (mListener != null) {
            mListener.onSurfaceTextureAvailable(surface, width, height);
        }

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        Log.i(TAG,"SURF: onSurfaceTextureSizeChanged");
        super.onSurfaceTextureSizeChanged(surface, width, height);

        if (mListener != null) {
            mListener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i(TAG,"SURF: onSurfaceTextureDestroyed");
        CameraWrapperBase CW = CameraWrapperBase.get();
        // Cleared first so the wrapper stops treating this texture as current before it is
        // released.
        if(CW != null)
            CW.setSurfaceTexture(null);

        boolean result = super.onSurfaceTextureDestroyed(surface);

        if (mListener != null) {
            // Or-ed so the texture counts as released if either the base class or the listener
            // says so.
            result |= mListener.onSurfaceTextureDestroyed(surface);
        }

        return result;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        super.onSurfaceTextureUpdated(surface);

        if (mListener != null) {
            mListener.onSurfaceTextureUpdated(surface);
        }
    }


    /**
     * Uses a throwaway EGL context to clear the surface once, then tears everything down so the
     * camera can own the surface afterwards.
     */
    private void clearSurface(SurfaceTexture surface){

        if(surface != null) {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            egl.eglInitialize(display, null);

            int[] configAttribs =
                    {
                            EGL10.EGL_RED_SIZE, 8,
                            EGL10.EGL_GREEN_SIZE, 8,
                            EGL10.EGL_BLUE_SIZE, 8,
                            EGL10.EGL_ALPHA_SIZE, 8,
                            EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                            EGL10.EGL_NONE, 0,
                            EGL10.EGL_NONE
                    };

            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            egl.eglChooseConfig(display, configAttribs, configs, configs.length,
                    numConfigs);
            // Takes the first matching config only; the count in numConfigs is not checked.
            EGLConfig config = configs[0];
            EGLContext context = egl.eglCreateContext(display, config,
                    EGL10.EGL_NO_CONTEXT, new int[] {
                            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                            EGL10.EGL_NONE
                    });
            EGLSurface eglSurface = egl.eglCreateWindowSurface(display, config, surface,
                    new int[] {
                            EGL10.EGL_NONE
                    });

            egl.eglMakeCurrent(display, eglSurface, eglSurface, context);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            egl.eglSwapBuffers(display, eglSurface);
            // Surface and context are released before terminating the display so no EGL object
            // outlives this call.
            egl.eglDestroySurface(display, eglSurface);
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroyContext(display, context);

            egl.eglTerminate(display);
        }
    }


}
