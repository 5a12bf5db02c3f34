package com.garvavo.kievanrus.shaders;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.GdxRuntimeException;

/**
 * Draws a rectangle (a_position, a_color, a_texCoord) as a half-transparent ellipse in its vertex
 * colour that fills the rectangle, with the corners left transparent
 * (shaders/ellipseVert.glsl and ellipseFrag.glsl). Used for the finish-cell marker.
 */
public class EllipseOnTransparencyRectShader implements Shader {
    private ShaderProgram program;
    private RenderContext context;

    @Override
    public void init() {
        program = new ShaderProgram(Gdx.files.internal("shaders/ellipseVert.glsl"),
                Gdx.files.internal("shaders/ellipseFrag.glsl"));
        if (!program.isCompiled()) {
            throw new GdxRuntimeException(program.getLog());
        }
    }

    @Override
    public void begin(Camera camera, RenderContext context) {
        this.context = context;
        program.bind();
        program.setUniformMatrix("u_projTrans", camera.combined);
        context.setDepthTest(GL20.GL_LEQUAL);
        // The marker lies on the ground; it writes no depth so units stay visible through it.
        context.setDepthMask(false);
        context.setCullFace(GL20.GL_NONE);
        context.setBlending(true, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public void render(Renderable renderable) {
        program.setUniformMatrix("u_worldTrans", renderable.worldTransform);
        renderable.meshPart.render(program);
    }

    @Override
    public void end() {
        context.setDepthMask(true);
    }

    @Override
    public int compareTo(Shader other) {
        return 0;
    }

    @Override
    public boolean canRender(Renderable instance) {
        return true;
    }

    @Override
    public void dispose() {
        program.dispose();
    }
}
