package com.garvavo.kievanrus.shaders;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.GdxRuntimeException;

/**
 * SpriteBatch program that redraws the step bars in the enemy's red, keeping their shading
 * (shaders/batchVert.glsl and colorStepsFrag.glsl).
 */
public class ColorStepsShader {
    private ShaderProgram program;

    public ShaderProgram getProgram() {
        return program;
    }

    public void init() {
        program = new ShaderProgram(Gdx.files.internal("shaders/batchVert.glsl"),
                Gdx.files.internal("shaders/colorStepsFrag.glsl"));
        if (!program.isCompiled()) {
            throw new GdxRuntimeException(program.getLog());
        }
    }
}
