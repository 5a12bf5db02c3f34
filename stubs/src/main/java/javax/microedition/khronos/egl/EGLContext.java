// Stand-in for javax.microedition.khronos.egl.EGLContext of android-all, whose EGL is native. Its
// EGL answers as a device with one configuration (RGBA 8, depth 16) would, keeps the contexts it
// makes and which is current, and draws nothing. Robolectric can't shadow javax.* classes: this one
// must stand on the class path before the android-all jar.
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {

    private static final int EGL_SUCCESS = 0x3000;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    private static final EGLDisplay DISPLAY = new EGLDisplay() {
    };
    private static final EGLConfig CONFIG = new EGLConfig() {
    };
    private static final AtomicLong handles = new AtomicLong();
    private static volatile EGLContext current;

    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[]{EGL10.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "eglGetDisplay":
                    case "eglGetCurrentDisplay":
                        return DISPLAY;
                    case "eglInitialize":
                        if (args[1] != null) {
                            ((int[]) args[1])[0] = 1;
                            ((int[]) args[1])[1] = 4;
                        }
                        return true;
                    case "eglChooseConfig":
                        EGLConfig[] configs = (EGLConfig[]) args[2];
                        if (configs != null && (int) args[3] > 0) {
                            configs[0] = CONFIG;
                        }
                        if (args[4] != null) {
                            ((int[]) args[4])[0] = 1;
                        }
                        return true;
                    case "eglGetConfigAttrib":
                        ((int[]) args[3])[0] = configAttribute((int) args[2]);
                        return true;
                    case "eglCreateContext":
                        return new EGLContextImpl(handles.incrementAndGet(), clientVersion((int[]) args[3]));
                    case "eglQueryContext":
                        if ((int) args[2] == EGL_CONTEXT_CLIENT_VERSION && args[1] instanceof EGLContextImpl) {
                            ((int[]) args[3])[0] = ((EGLContextImpl) args[1]).clientVersion;
                            return true;
                        }
                        return false;
                    case "eglMakeCurrent":
                        current = (EGLContext) args[3];
                        return true;
                    case "eglGetCurrentContext":
                        return current;
                    case "eglCreateWindowSurface":
                    case "eglCreatePbufferSurface":
                    case "eglCreatePixmapSurface":
                    case "eglGetCurrentSurface":
                        return new EGLSurface() {
                        };
                    case "eglGetError":
                        return EGL_SUCCESS;
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "EGL stand-in";
                    default:
                        // The remaining EGL calls (destroy, terminate, swap, wait, query) all succeed.
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    /**
     * The one configuration: RGBA 8, depth 16, no stencil or multisampling, for OpenGL ES 2 and 3.
     */
    private static int configAttribute(int attribute) {
        switch (attribute) {
            case EGL10.EGL_RED_SIZE:
            case EGL10.EGL_GREEN_SIZE:
            case EGL10.EGL_BLUE_SIZE:
            case EGL10.EGL_ALPHA_SIZE:
                return 8;
            case EGL10.EGL_DEPTH_SIZE:
                return 16;
            case EGL10.EGL_RENDERABLE_TYPE:
                return 0x4 | 0x40;
            default:
                return 0;
        }
    }

    /**
     * The version asked for in the attribute list, 1 when none is, as EGL has it.
     */
    private static int clientVersion(int[] attributes) {
        for (int i = 0; attributes != null && i + 1 < attributes.length; i += 2) {
            if (attributes[i] == EGL_CONTEXT_CLIENT_VERSION) {
                return attributes[i + 1];
            }
        }
        return 1;
    }
}
