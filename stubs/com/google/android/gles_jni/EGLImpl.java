/*
 * Stand-in for the device's EGL driver, for runs on the JVM: it takes the place of Android's
 * com.google.android.gles_jni.EGLImpl, whose methods are native. Robolectric can't shadow that
 * class, because javax.microedition.khronos.egl.EGLContext, which creates it, is loaded outside
 * Robolectric's sandbox; so this one comes first on the test class path. It is EGL on a machine
 * without a display: no display can be had, so every call fails (EGL_NO_DISPLAY, EGL_NO_CONTEXT,
 * EGL_NO_SURFACE, false) and eglGetError then tells EGL_BAD_DISPLAY.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * EGL with no display.
 */
public class EGLImpl implements EGL10 {
    /**
     * There is one error for all threads, unlike EGL, whose eglGetError gives the calling thread's
     * own last error.
     */
    private int mError = EGL_SUCCESS;

    private boolean fail() {
        mError = EGL_BAD_DISPLAY;
        return false;
    }

    public synchronized EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return EGL_NO_DISPLAY;
    }

    public synchronized int eglGetError() {
        int error = mError;
        mError = EGL_SUCCESS;
        return error;
    }

    public boolean eglInitialize(EGLDisplay display, int[] version) {
        return fail();
    }

    public boolean eglTerminate(EGLDisplay display) {
        return fail();
    }

    public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
        return fail();
    }

    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
        return fail();
    }

    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        return fail();
    }

    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
        fail();
        return EGL_NO_CONTEXT;
    }

    /**
     * This takes any window, while Android's throws UnsupportedOperationException unless it is a
     * Surface, SurfaceView, SurfaceHolder or SurfaceTexture.
     */
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
        fail();
        return EGL_NO_SURFACE;
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
        fail();
        return EGL_NO_SURFACE;
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) {
        fail();
        return EGL_NO_SURFACE;
    }

    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return fail();
    }

    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return fail();
    }

    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        return fail();
    }

    public EGLContext eglGetCurrentContext() {
        return EGL_NO_CONTEXT;
    }

    public EGLDisplay eglGetCurrentDisplay() {
        return EGL_NO_DISPLAY;
    }

    public EGLSurface eglGetCurrentSurface(int readdraw) {
        return EGL_NO_SURFACE;
    }

    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        return fail();
    }

    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        return fail();
    }

    public String eglQueryString(EGLDisplay display, int name) {
        fail();
        return null;
    }

    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return fail();
    }

    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
        return fail();
    }

    public boolean eglReleaseThread() {
        return true;
    }

    public boolean eglWaitGL() {
        return true;
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
