package com.garvavo.kievanrus.shaders;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.GdxRuntimeException;

/**
 * Program of the sea drawn by FlexBatch (a_position, a_color, a_texCoord0; u_projTrans and
 * u_texture): the water texture drifts and shows moving crests with the float uniform u_time, and
 * alpha 1 darkens it for the tutorial (shaders/waveVert.glsl and waveFrag.glsl).
 */
public class WaveShader {
    private ShaderProgram program;

    public ShaderProgram getProgram() {
        return program;
    }

    public void init() {
        program = new ShaderProgram(Gdx.files.internal("shaders/waveVert.glsl"),
                Gdx.files.internal("shaders/waveFrag.glsl"));
        if (!program.isCompiled()) {
            throw new GdxRuntimeException(program.getLog());
        }
    }

    public void dispose() {
        program.dispose();
    }
}
