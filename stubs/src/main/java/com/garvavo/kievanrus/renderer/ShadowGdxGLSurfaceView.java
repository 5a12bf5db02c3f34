// Stand-in for the GL thread of android.opengl.GLSurfaceView (no GPU here), as a Robolectric
// shadow: the main looper is the GL thread. Frames are posted 16 ms apart once a renderer is set,
// on requestRender and on resume, and continuously in RENDERMODE_CONTINUOUSLY; queued events run
// at once. The first frame of the laid-out view makes the EGL context through the view's chooser
// and factory (with the EGL stand-in), hands a no-op GL of the context's version to libGDX and
// calls onSurfaceCreated, then onSurfaceChanged on every size change, then onDrawFrame.
package com.garvavo.kievanrus.renderer;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class ShadowGdxGLSurfaceView extends ShadowSurfaceView {

    private static final long FRAME_MS = 16;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final Field PAUSE = graphicsFlag("pause"), DESTROY = graphicsFlag("destroy");

    @RealObject
    private GLSurfaceView view;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable frame = this::drawFrame;
    private GLSurfaceView.Renderer renderer;
    private GLSurfaceView.EGLConfigChooser configChooser;
    private GLSurfaceView.EGLContextFactory contextFactory;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean paused;
    private boolean framePosted;
    private EGLConfig config;
    private GL10 gl;
    private int width, height;
    private Thread waitingFrames;
    private volatile boolean stopWaitingFrames;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        postFrame();
        startWaitingFrames();
    }

    @Implementation
    protected void setEGLConfigChooser(GLSurfaceView.EGLConfigChooser configChooser) {
        this.configChooser = configChooser;
    }

    @Implementation
    protected void setEGLContextFactory(GLSurfaceView.EGLContextFactory contextFactory) {
        this.contextFactory = contextFactory;
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
            postFrame();
        }
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        postFrame();
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        event.run();
    }

    @Implementation
    protected void onPause() {
        paused = true;
        mainHandler.removeCallbacks(frame);
        framePosted = false;
        stopWaitingFrames();
    }

    @Implementation
    protected void onResume() {
        paused = false;
        postFrame();
        startWaitingFrames();
    }

    /**
     * libGDX asks for pause and destroy on the main thread and waits there until a frame has seen
     * the request (also before its first frame), so while the view is resumed a helper thread draws
     * that frame.
     */
    private void startWaitingFrames() {
        if (!(renderer instanceof AndroidGraphics) || waitingFrames != null) {
            return;
        }
        AndroidGraphics graphics = (AndroidGraphics) renderer;
        stopWaitingFrames = false;
        waitingFrames = new Thread(() -> {
            try {
                while (!stopWaitingFrames) {
                    if (PAUSE.getBoolean(graphics) || DESTROY.getBoolean(graphics)) {
                        graphics.onDrawFrame(gl);
                    }
                    Thread.sleep(5);
                }
            } catch (InterruptedException | IllegalAccessException e) {
                // Stopped.
            }
        }, "GL stand-in");
        waitingFrames.setDaemon(true);
        waitingFrames.start();
    }

    private void stopWaitingFrames() {
        if (waitingFrames != null) {
            stopWaitingFrames = true;
            try {
                waitingFrames.join(10_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            waitingFrames = null;
        }
    }

    private static Field graphicsFlag(String name) {
        try {
            Field field = AndroidGraphics.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    private void postFrame() {
        if (!framePosted && !paused && renderer != null) {
            framePosted = true;
            mainHandler.postDelayed(frame, FRAME_MS);
        }
    }

    private void drawFrame() {
        framePosted = false;
        if (paused || renderer == null) {
            return;
        }
        if (!view.isAttachedToWindow() || view.getWidth() == 0 || view.getHeight() == 0) {
            // Not laid out yet: look again next frame.
            postFrame();
            return;
        }
        if (gl == null) {
            createSurface();
            renderer.onSurfaceCreated(gl, config);
        }
        if (view.getWidth() != width || view.getHeight() != height) {
            width = view.getWidth();
            height = view.getHeight();
            renderer.onSurfaceChanged(gl, width, height);
        }
        renderer.onDrawFrame(gl);
        if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
            postFrame();
        }
    }

    /**
     * What GLSurfaceView's EGL helper does: choose the configuration, make the context current,
     * then the GL of the context's client version, which libGDX takes as its GL.
     */
    private void createSurface() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);
        config = configChooser != null ? configChooser.chooseConfig(egl, display) : null;
        EGLContext context = contextFactory != null ? contextFactory.createContext(egl, display, config)
                : egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
        EGLSurface surface = egl.eglCreateWindowSurface(display, config, view.getHolder(), null);
        egl.eglMakeCurrent(display, surface, surface, context);
        int[] version = new int[1];
        egl.eglQueryContext(display, context, EGL_CONTEXT_CLIENT_VERSION, version);

        Object noOpGL = NoOpGL.create();
        gl = (GL10) noOpGL;
        if (renderer instanceof Graphics) {
            if (version[0] >= 3) {
                ((Graphics) renderer).setGL30((GL30) noOpGL);
            } else {
                ((Graphics) renderer).setGL20((GL20) noOpGL);
            }
        }
    }
}
