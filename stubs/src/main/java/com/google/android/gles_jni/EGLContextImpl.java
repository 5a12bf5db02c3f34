// Stand-in for com.google.android.gles_jni.EGLContextImpl of android-all, which makes a native GL
// on construction. This one is the context the EGL stand-in (javax.microedition.khronos.egl
// .EGLContext) makes: it only knows the client version it was asked for. It must stand on the class
// path before the android-all jar.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {

    public final int clientVersion;

    public EGLContextImpl(int clientVersion) {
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
