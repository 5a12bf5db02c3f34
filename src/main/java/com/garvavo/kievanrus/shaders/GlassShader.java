package com.garvavo.kievanrus.shaders;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.GdxRuntimeException;

/**
 * SpriteBatch program that shows an icon through a round glass disc: the float uniform radius
 * sets the disc size in texture space (shaders/batchVert.glsl and glassFrag.glsl).
 */
public class GlassShader {
    private ShaderProgram program;

    public ShaderProgram getProgram() {
        return program;
    }

    public void init() {
        program = new ShaderProgram(Gdx.files.internal("shaders/batchVert.glsl"),
                Gdx.files.internal("shaders/glassFrag.glsl"));
        if (!program.isCompiled()) {
            throw new GdxRuntimeException(program.getLog());
        }
    }
}
