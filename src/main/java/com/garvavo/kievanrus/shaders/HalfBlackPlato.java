/*
 * Follows libGDX's Shader lifecycle: init compiles the program once, begin binds it and uploads
 * the camera matrix and the two lit-area bounds for the whole pass, render sets each renderable's
 * world transform and diffuse texture before drawing it, and dispose frees the program. Because
 * the bounds are uploaded only in begin, setValueX and setValueY must be called before begin to
 * affect that pass.
 */
package com.garvavo.kievanrus.shaders;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.GdxRuntimeException;

/**
 * Draws the textured plateau with only one corner lit, for the tutorial: the part from texture
 * coordinate 0 up to valueX across and valueY down keeps its colours, the rest is darkened
 * (shaders/halfBlackPlatoVert.glsl and halfBlackPlatoFrag.glsl). Until set, the left half is lit.
 */
public class HalfBlackPlato implements Shader {
    private ShaderProgram program;
    private RenderContext context;
    private float valueX = 0.5f;
    private float valueY = 1f;

    public void setValueX(float valueX) {
        this.valueX = valueX;
    }

    public void setValueY(float valueY) {
        this.valueY = valueY;
    }

    @Override
    public void init() {
        program = new ShaderProgram(Gdx.files.internal("shaders/halfBlackPlatoVert.glsl"),
                Gdx.files.internal("shaders/halfBlackPlatoFrag.glsl"));
        if (!program.isCompiled()) {
            // A failed compile throws with the GLSL log instead of leaving a program that cannot
            // draw.
            throw new GdxRuntimeException(program.getLog());
        }
    }

    @Override
    public void begin(Camera camera, RenderContext context) {
        this.context = context;
        program.bind();
        program.setUniformMatrix("u_projTrans", camera.combined);
        program.setUniformf("u_valueX", valueX);
        program.setUniformf("u_valueY", valueY);
        context.setDepthTest(GL20.GL_LEQUAL);
        // The plateau writes depth so it hides what lies behind it, and no faces are culled.
        context.setDepthMask(true);
        context.setCullFace(GL20.GL_NONE);
    }

    @Override
    public void render(Renderable renderable) {
        program.setUniformMatrix("u_worldTrans", renderable.worldTransform);
        TextureAttribute diffuse = (TextureAttribute) renderable.material.get(TextureAttribute.Diffuse);
        if (diffuse != null) {
            // bind returns the texture unit it used, which is the value the sampler uniform takes;
            // without a diffuse texture the previously set unit stays in place.
            program.setUniformi("u_texture", context.textureBinder.bind(diffuse.textureDescription));
        }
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
