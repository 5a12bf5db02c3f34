package com.garvavo.kievanrus.shaders;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.GdxRuntimeException;

/**
 * Program for the instanced cloud border around the battlefield: each instance of the strip is
 * moved by i_offset, stretched and turned by rotate, and fades from its outer edge inward. Set
 * u_projViewTrans before drawing (shaders/gradientShapesVert.glsl and gradientShapesFrag.glsl).
 */
public class GradientShapesShader {
    private ShaderProgram program;

    public ShaderProgram getProgram() {
        return program;
    }

    public void init() {
        program = new ShaderProgram(Gdx.files.internal("shaders/gradientShapesVert.glsl"),
                Gdx.files.internal("shaders/gradientShapesFrag.glsl"));
        if (!program.isCompiled()) {
            throw new GdxRuntimeException(program.getLog());
        }
    }

    public void dispose() {
        program.dispose();
    }
}
