package com.garvavo.kievanrus.shaders;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxRuntimeException;

public class CustomShader implements Shader {

    private ShaderProgram program;
    private RenderContext context;
    private int u_projTrans;
    private int u_worldTrans;
    private int u_color;

    /**
     * Texture band: topSide is 1 for v >= 0.2 and bottomSide is 1 for v <= 0.75, so stripes appear
     * only where 0.2 <= v <= 0.75. plot is about 1 within 0.02 of a line such as y = x - 0.43.
     * Where the sum is 0 the color stays white, and where it is 1 it is red. For example, u = 0.93
     * and v = 0.5 gives pct = 1, which is red.
     */
    @Override
    public void init() {
        // Vertex shader code
        String vert = "attribute vec3 a_position;\n"

                + "attribute vec3 a_normal;\n"

                + "attribute vec2 a_texCoord;\n"

                + "uniform mat4 u_worldTrans;\n"

                + "uniform mat4 u_projTrans;\n"

                + "varying vec2 v_TexCoord;\n"

                // Variable to store the Position
                + "varying vec3 Position;\n"

                // All shader programs must have a main() function
                + "void main() {\n"

                // Here we convert the vertex data from local space to clip space by multiplying
                // the transformation matrices together in the correct order, then multiplying that
                // resulting matrix by the vertex.
                // As the final line in the vertex shader we must always set gl_Position, as this represents
                // the vertex in clip space. We do this using the built in "vec4" type which simply represents
                // a 4 component vector. The input to the vec4 constructor is the "vec3" type which is
                // represents a 3 component vector (x, y and z values). We tell the vec4 constructor to set
                // its w (4th) value to 1.
                + "v_TexCoord = a_texCoord;\n"

                + "Position = a_position.xyz;\n"

                + "gl_Position = u_projTrans * u_worldTrans * vec4(a_position, 1.0);\n"


                + "}\n";

        // Fragment shader code
        String frag = ""
                + "#ifdef GL_ES\n"
                + "precision mediump float;\n"
                + "#endif\n"

                + "varying vec2 v_TexCoord;\n"

                + "varying vec3 Position;\n"

                + "uniform float u_time;\n"

                + "float plot(float y,float x){\n"
                + " return smoothstep(x - 0.02, x,y + 0.02) - smoothstep(x, x + 0.02,y - 0.02);\n"
                + "}\n"

                + "void main(){\n"

                + "vec3 color = vec3(1.0);\n"

                + "float topSide = step(0.2,v_TexCoord.y);\n"
                + "float bottomSide = step(0.25,1.0 - v_TexCoord.y);\n"

                + "if(topSide == 1.0 && bottomSide == 1.0){\n"
                + "float pct = plot(v_TexCoord.y,v_TexCoord.x - 0.43);\n"
                + "float pct2 = plot(v_TexCoord.y,v_TexCoord.x - 0.53);\n"
                + "float pct3 = plot(v_TexCoord.y,v_TexCoord.x + 0.4);\n"
                + "float pct4 = plot(v_TexCoord.y,v_TexCoord.x + 0.5);\n"
                + "color = (1.0 - (pct + pct2 + pct3 + pct4)) + (pct + pct2 + pct3 + pct4) * vec3(1.0,0.0,0.0);\n"
                + "}\n"

                + "gl_FragColor = vec4(vec3(color),1.0);\n"
                + "}\n";

        // Create our shader program and fetch references to its uniform locations
        program = new ShaderProgram(vert, frag);
        // Fails at init with the GL compiler log rather than rendering with a broken program.
        if (!program.isCompiled()) {
            throw new GdxRuntimeException(program.getLog());
        }
        u_projTrans = program.getUniformLocation("u_projTrans");
        u_worldTrans  = program.getUniformLocation("u_worldTrans");
        u_color = program.getUniformLocation("u_color");
    }

    @Override
    public void dispose() {
        program.dispose();
    }

    @Override
    public void begin(Camera camera, RenderContext context) {
        this.context = context;

        // Non-pedantic mode lets setUniformf("u_time") by name pass even if the compiler drops
        // u_time, since the fragment code never reads it.
        ShaderProgram.pedantic = false;
        program.begin();
        program.setUniformMatrix(u_projTrans, camera.combined);
        // Both faces are drawn. This mesh writes no depth, so it does not hide anything drawn
        // after it, and alpha blending is on.
        context.setCullFace(GL20.GL_NONE);
        context.setDepthMask(false);
        context.setBlending(true, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public void render (Renderable renderable) {
        program.setUniformMatrix(u_worldTrans, renderable.worldTransform);
        program.setUniformf(u_color, new Vector3(Color.WHITE.r,Color.WHITE.g, Color.WHITE.b));
        // u_time gets only this frame's delta, not an accumulated time.
        program.setUniformf("u_time", Gdx.graphics.getDeltaTime());
        renderable.meshPart.render(program);
    }

    @Override
    public void end() {
        program.end();
        // Blending is switched off again, but depth mask and cull face stay as begin left them.
        context.setBlending(false, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public int compareTo(Shader other) {
        // Every shader compares equal, so no ordering is imposed among them.
        return 0;
    }

    @Override
    public boolean canRender(Renderable instance) {
        // Accepts any renderable.
        return true;
    }

}
