/*
 * Follows libGDX's Shader lifecycle: init compiles the program, begin binds it with the camera's
 * combined matrix, white light and the depth and culling state, render binds the diffuse texture
 * and draws, and dispose frees the program. No world transform is uploaded, so each instance's
 * position comes only from its per-instance attributes.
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
 * Draws renderables whose mesh has instanced rendering enabled, with the program from
 * shaders/instanced-renderingVert.glsl and instanced-renderingFrag.glsl: every instance is placed
 * by its i_offset and rotated by its rt attribute, and textured with the material's diffuse
 * texture at full light.
 */
public class InstancingShader implements Shader {
    private ShaderProgram program;
    private Camera camera;
    private RenderContext context;

    @Override
    public void init() {
        program = new ShaderProgram(Gdx.files.internal("shaders/instanced-renderingVert.glsl"),
                Gdx.files.internal("shaders/instanced-renderingFrag.glsl"));
        if (!program.isCompiled()) {
            throw new GdxRuntimeException(program.getLog());
        }
    }

    @Override
    public void begin(Camera camera, RenderContext context) {
        this.camera = camera;
        this.context = context;
        program.bind();
        program.setUniformMatrix("u_projViewTrans", camera.combined);
        program.setUniformf("light", 1f, 1f, 1f, 1f);
        context.setDepthTest(GL20.GL_LEQUAL);
        context.setDepthMask(true);
        // Back faces are culled, so only the front sides of the instanced models are drawn.
        context.setCullFace(GL20.GL_BACK);
    }

    @Override
    public void render(Renderable renderable) {
        TextureAttribute diffuse = (TextureAttribute) renderable.material.get(TextureAttribute.Diffuse);
        if (diffuse != null) {
            // Without a diffuse texture the sampler keeps the unit set for the previous
            // renderable.
            program.setUniformi("u_texture", context.textureBinder.bind(diffuse.textureDescription));
        }
        // For an instanced mesh libGDX issues one draw call covering every instance.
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
        // Meshes without instancing are refused, since the program needs per-instance attributes.
        return instance.meshPart.mesh.isInstanced();
    }

    @Override
    public void dispose() {
        program.dispose();
    }
}
