/*
 * Stand-in for Android's com.google.android.gles_jni.EGLContextImpl, for runs on the JVM, beside
 * the EGLImpl stand-in: Android's builds a native-backed GL (GLImpl) for every context, EGL10's
 * EGL_NO_CONTEXT included. On a machine without a display no context is ever made, so this one
 * holds only its handle and has no GL.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * An EGL context handle with no GL behind it.
 */
public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof EGLContextImpl) && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}
