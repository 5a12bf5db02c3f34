package com.garvavo.kievanrus.shaders;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.GdxRuntimeException;

/**
 * Draws health bars in one flat colour, the material's diffuse colour (white when it has none),
 * blended and on top of the scene (shaders/healthVert.glsl and healthFrag.glsl).
 */
public class HealthShader implements Shader {
    private ShaderProgram program;

    @Override
    public void init() {
        program = new ShaderProgram(Gdx.files.internal("shaders/healthVert.glsl"),
                Gdx.files.internal("shaders/healthFrag.glsl"));
        if (!program.isCompiled()) {
            throw new GdxRuntimeException(program.getLog());
        }
    }

    @Override
    public void begin(Camera camera, RenderContext context) {
        program.bind();
        program.setUniformMatrix("u_projTrans", camera.combined);
        context.setDepthTest(0);
        context.setCullFace(GL20.GL_NONE);
        context.setBlending(true, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public void render(Renderable renderable) {
        ColorAttribute diffuse = (ColorAttribute) renderable.material.get(ColorAttribute.Diffuse);
        program.setUniformMatrix("u_worldTrans", renderable.worldTransform);
        program.setUniformf("u_color", diffuse != null ? diffuse.color : Color.WHITE);
        renderable.meshPart.render(program);
    }

    @Override
    public void end() {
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
