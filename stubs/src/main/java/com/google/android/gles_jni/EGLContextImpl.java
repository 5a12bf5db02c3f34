// Stand-in for com.google.android.gles_jni.EGLContextImpl of android-all, which makes a native GL
// on construction (EGL10.EGL_NO_CONTEXT is one). This one only knows its handle and the client
// version it was made for by the EGL stand-in (javax.microedition.khronos.egl.EGLContext). It must
// stand on the class path before the android-all jar.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {

    long mEGLContext;
    public final int clientVersion;

    public EGLContextImpl(long ctx) {
        this(ctx, 1);
    }

    public EGLContextImpl(long ctx, int clientVersion) {
        this.mEGLContext = ctx;
        this.clientVersion = clientVersion;
    }

    /**
     * The stand-in makes no GL object for a context: the renderer gets its GL through
     * onSurfaceCreated from the GLSurfaceView stand-in.
     */
    @Override
    public GL getGL() {
        throw new UnsupportedOperationException("The EGL stand-in has no GL per context");
    }
}
