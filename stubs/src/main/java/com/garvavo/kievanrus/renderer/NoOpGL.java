// Stand-in for the device's OpenGL ES (no GPU here): one InvocationHandler serves libGDX's GL20 and
// GL30 and khronos GL10. It draws nothing, hands out object names, answers success for shader
// compile, program link and validate status and a complete frame buffer, the limits of a small
// OpenGL ES 3.0 device, and the viewport last set.
package com.garvavo.kievanrus.renderer;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

public final class NoOpGL implements InvocationHandler {

    private static final Map<Integer, int[]> LIMITS = new HashMap<>();

    static {
        LIMITS.put(GL20.GL_MAX_TEXTURE_SIZE, new int[]{4096});
        LIMITS.put(GL20.GL_MAX_VIEWPORT_DIMS, new int[]{4096, 4096});
        LIMITS.put(GL20.GL_MAX_TEXTURE_IMAGE_UNITS, new int[]{16});
        LIMITS.put(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS, new int[]{32});
        LIMITS.put(GL20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS, new int[]{16});
        LIMITS.put(GL20.GL_MAX_VERTEX_ATTRIBS, new int[]{16});
        LIMITS.put(GL20.GL_MAX_VERTEX_UNIFORM_VECTORS, new int[]{256});
        LIMITS.put(GL20.GL_MAX_FRAGMENT_UNIFORM_VECTORS, new int[]{224});
        LIMITS.put(GL20.GL_MAX_VARYING_VECTORS, new int[]{15});
        LIMITS.put(GL20.GL_MAX_RENDERBUFFER_SIZE, new int[]{4096});
        LIMITS.put(GL20.GL_MAX_CUBE_MAP_TEXTURE_SIZE, new int[]{4096});
        LIMITS.put(GL30.GL_MAX_3D_TEXTURE_SIZE, new int[]{2048});
        LIMITS.put(GL30.GL_MAX_ARRAY_TEXTURE_LAYERS, new int[]{256});
        LIMITS.put(GL30.GL_MAX_DRAW_BUFFERS, new int[]{4});
        LIMITS.put(GL30.GL_MAX_COLOR_ATTACHMENTS, new int[]{4});
        LIMITS.put(GL30.GL_MAX_SAMPLES, new int[]{4});
        LIMITS.put(GL30.GL_MAX_UNIFORM_BUFFER_BINDINGS, new int[]{24});
        LIMITS.put(GL30.GL_MAX_ELEMENTS_VERTICES, new int[]{65536});
        LIMITS.put(GL30.GL_MAX_ELEMENTS_INDICES, new int[]{65536});
    }

    private final AtomicInteger names = new AtomicInteger();
    private volatile int[] viewport = {0, 0, 0, 0};

    /**
     * A new GL: it is a GL30 (so a GL20) and a khronos GL10.
     */
    public static Object create() {
        return Proxy.newProxyInstance(GL30.class.getClassLoader(), new Class<?>[]{GL30.class, GL10.class}, new NoOpGL());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "glGetString":
                return string((int) args[0]);
            case "glGetShaderiv":
            case "glGetProgramiv":
                int name = (int) args[1];
                // Any other name asked of glGetShaderiv or glGetProgramiv, such as
                // GL_ACTIVE_UNIFORMS or GL_INFO_LOG_LENGTH, gets 0 here, where a driver reports
                // the real count or length.
                boolean ok = name == GL20.GL_COMPILE_STATUS || name == GL20.GL_LINK_STATUS || name == GL20.GL_VALIDATE_STATUS;
                write(args, 2, new int[]{ok ? 1 : 0});
                return null;
            case "glGetIntegerv":
                int parameter = (int) args[0];
                // A parameter that is neither GL_VIEWPORT nor in the table gets a single 0, not
                // the device's actual value.
                write(args, 1, parameter == GL20.GL_VIEWPORT ? viewport : LIMITS.getOrDefault(parameter, new int[]{0}));
                return null;
            case "glViewport":
                viewport = new int[]{(int) args[0], (int) args[1], (int) args[2], (int) args[3]};
                return null;
            case "glCreateShader":
            case "glCreateProgram":
            case "glGenTexture":
            case "glGenBuffer":
            case "glGenFramebuffer":
            case "glGenRenderbuffer":
            // Locations come from the same counter as object names, so each lookup gives a new
            // number, even for a repeated or undeclared name; real GL returns the same location
            // for a given name and -1 for one the program lacks.
            case "glGetUniformLocation":
            case "glGetAttribLocation":
                return names.incrementAndGet();
            case "glGenTextures":
            case "glGenBuffers":
            case "glGenFramebuffers":
            case "glGenRenderbuffers":
            case "glGenVertexArrays":
            case "glGenQueries":
            case "glGenSamplers":
            case "glGenTransformFeedbacks":
                int[] generated = new int[(int) args[0]];
                for (int i = 0; i < generated.length; i++) {
                    generated[i] = names.incrementAndGet();
                }
                write(args, 1, generated);
                return null;
            case "glCheckFramebufferStatus":
                return GL20.GL_FRAMEBUFFER_COMPLETE;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "GL stand-in";
            default:
                return nothing(method.getReturnType());
        }
    }

    private static String string(int name) {
        switch (name) {
            case GL20.GL_VERSION:
                return "OpenGL ES 3.0 stand-in";
            case GL20.GL_VENDOR:
                return "stand-in";
            case GL20.GL_RENDERER:
                return "no-op renderer";
            case GL20.GL_SHADING_LANGUAGE_VERSION:
                return "OpenGL ES GLSL ES 3.00";
            default:
                return "";
        }
    }

    /**
     * Writes the values into the IntBuffer or int[] (with its offset) at args[index].
     */
    private static void write(Object[] args, int index, int[] values) {
        Object target = args[index];
        if (target instanceof IntBuffer) {
            IntBuffer buffer = (IntBuffer) target;
            for (int i = 0; i < values.length && buffer.position() + i < buffer.limit(); i++) {
                buffer.put(buffer.position() + i, values[i]);
            }
        } else if (target instanceof int[]) {
            int[] array = (int[]) target;
            int offset = args.length > index + 1 ? (int) args[index + 1] : 0;
            System.arraycopy(values, 0, array, offset, Math.min(values.length, array.length - offset));
        }
    }

    private static Object nothing(Class<?> type) {
        if (type == boolean.class) {
            return false;
        } else if (type == int.class) {
            return 0;
        } else if (type == long.class) {
            return 0L;
        } else if (type == float.class) {
            return 0f;
        } else if (type == String.class) {
            return "";
        }
        return null;
    }
}
