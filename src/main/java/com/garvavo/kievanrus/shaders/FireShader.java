/*
 * Draws 3D models with one of two shader programs loaded from GLSL asset files. Renderables whose
 * material has a diffuse texture use the animated fire program, and all others use the default
 * program. begin stores the camera and render context that render needs, so init must run first
 * and begin must come before any render call. Each render call begins and ends its own program,
 * which leaves end with nothing to do.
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
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;

public class FireShader implements Shader {
    private ShaderProgram shader; //This is the DEFAULT shader.
    private ShaderProgram program;
    private Camera camera;
    private RenderContext context;
    private int u_projViewTrans;
    private int u_worldTrans;
    private int textureUni;

    /**
     * Seconds gathered for the fire animation, which render keeps between 0 and just over 10.
     */
    private float time = 0;
    /**
     * Frame ID of the last time step. The value -1 matches no real frame, so the first textured
     * render always advances time.
     */
    private long timeFrame = -1;

    private int Default_u_projViewTrans;
    private int Default_u_worldTrans;

    public ShaderProgram getProgram() {
        return program;
    }

    /**
     * Each program passes its compile check before its uniforms are looked up, so a program that
     * fails throws before any lookup runs on it.
     */
    @Override
    public void init () {
        String fireVert = Gdx.files.internal("shaders/fireVert.glsl").readString();
        String fireFrag = Gdx.files.internal("shaders/fireFrag.glsl").readString();
        this.shader = new ShaderProgram(Gdx.files.internal("shaders/defaultVert.glsl"),
                Gdx.files.internal("shaders/defaultFrag.glsl"));
        this.program = new ShaderProgram(fireVert, fireFrag);
        if (!program.isCompiled()) {
            throw new GdxRuntimeException(program.getLog());
        }

        u_projViewTrans = program.getUniformLocation("u_projTrans");
        u_worldTrans = program.getUniformLocation("u_worldTrans");
        textureUni = program.getUniformLocation("u_texture");

        if (!shader.isCompiled()) {
            throw new GdxRuntimeException(shader.getLog());
        }

        Default_u_projViewTrans = shader.getUniformLocation("u_projTrans");
        Default_u_worldTrans = shader.getUniformLocation("u_worldTrans");

    }



    @Override
    public void dispose () {
        program.dispose();
        shader.dispose();
    }

    @Override
    public void begin (Camera camera, RenderContext context) {
        // With pedantic off, setting a uniform the program lacks, such as u_time set by name, is
        // ignored rather than throwing.
        ShaderProgram.pedantic = false;
        this.context = context;
        this.camera = camera;

        context.setCullFace(GL20.GL_BACK);
    }

    @Override
    public void render (Renderable renderable) {
        if ((TextureAttribute)renderable.material.get(TextureAttribute.Diffuse) != null) { //use the fire shader
            program.begin();
            program.setUniformMatrix(u_projViewTrans, camera.combined);
            program.setUniformMatrix(u_worldTrans, renderable.worldTransform);
            // Time advances once per frame, however many textured renderables the frame draws.
            if (timeFrame != Gdx.graphics.getFrameId()) {
                timeFrame = Gdx.graphics.getFrameId();
                time += Gdx.graphics.getDeltaTime();
            }
            // At 60 frames per second, time passes 10 after about 600 frames and then drops to 0.
            // The sine sent as u_time then jumps from about -0.54 to 0.
            if (time > 10) time = 0;

            program.setUniformf("u_time", MathUtils.sin(time));

            // The context's texture binder picks a texture unit, and that unit index is what the
            // sampler uniform receives.
            program.setUniformi(this.textureUni, context.textureBinder.bind(((TextureAttribute)renderable.material.get(TextureAttribute.Diffuse)).textureDescription));

            renderable.meshPart.render(program);

            program.end();
        } else { //use the default shader for non-textured models

            shader.begin();
            shader.setUniformMatrix(Default_u_projViewTrans, camera.combined);
            shader.setUniformMatrix(Default_u_worldTrans, renderable.worldTransform);
            renderable.meshPart.render(shader);

            shader.end();
        }
    }

    @Override
    public void end () {
    }

    /**
     * Every instance compares equal to any other shader.
     */
    @Override
    public int compareTo (Shader other) {
        return 0;
    }

    /**
     * Every renderable is accepted, because render picks the fire or default program for each one
     * by itself.
     */
    @Override
    public boolean canRender (Renderable instance) {
        return true;
    }
}
