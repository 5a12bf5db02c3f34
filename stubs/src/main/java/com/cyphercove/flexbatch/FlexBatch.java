// Stand-in for FlexBatch (com.cyphercove.flexbatch, not served): batches Quad3D quads into one
// libGDX Mesh and draws them with the caller's libGDX ShaderProgram. The shader gets the vertex
// attributes a_position (vec3), a_color (packed, normalised) and a_texCoord0 (vec2), and the
// uniforms u_projTrans (projection * transform) and u_texture (the quads' texture unit).
package com.cyphercove.flexbatch;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g3d.utils.DefaultTextureBinder;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Disposable;
import com.cyphercove.flexbatch.batchable.Quad3D;

public class FlexBatch<T extends Quad3D> implements Disposable {

    private final int maxQuads;
    private final Mesh mesh;
    private final float[] vertices;
    private final Matrix4 projectionMatrix = new Matrix4();
    private final Matrix4 transformMatrix = new Matrix4();
    private final Matrix4 combinedMatrix = new Matrix4();
    private final RenderSettings renderSettings = new RenderSettings();
    private ShaderProgram shader;
    private Texture texture;
    private boolean blended;
    private int quadCount;
    private boolean drawing;

    /**
     * Room for maxVertices vertices (four a quad); maxTriangles, when above 0, caps the quads at
     * two triangles each. Quad3D is the only batchable type here.
     */
    public FlexBatch(Class<T> batchableType, int maxVertices, int maxTriangles) {
        // batchableType is never read in this stub, and the layout is always Quad3D's position,
        // packed colour and texture coordinates, whereas FlexBatch derives its vertex attributes
        // from the batchable class.
        int quads = maxVertices / 4;
        if (maxTriangles > 0) {
            quads = Math.min(quads, maxTriangles / 2);
        }
        maxQuads = quads;
        vertices = new float[quads * 4 * Quad3D.VERTEX_SIZE];
        mesh = new Mesh(false, quads * 4, quads * 6,
                VertexAttribute.Position(), VertexAttribute.ColorPacked(), VertexAttribute.TexCoords(0));
        short[] indices = new short[quads * 6];
        for (int q = 0; q < quads; q++) {
            short first = (short) (q * 4);
            indices[q * 6] = first;
            indices[q * 6 + 1] = (short) (first + 1);
            indices[q * 6 + 2] = (short) (first + 2);
            indices[q * 6 + 3] = (short) (first + 2);
            indices[q * 6 + 4] = (short) (first + 3);
            indices[q * 6 + 5] = first;
        }
        mesh.setIndices(indices);
    }

    public RenderSettings getRenderContext() {
        return renderSettings;
    }

    public void setProjectionMatrix(Matrix4 projection) {
        if (drawing) {
            flush();
        }
        projectionMatrix.set(projection);
    }

    /** Applied to the quads when they are flushed (at the latest by end()). */
    public Matrix4 getTransformMatrix() {
        return transformMatrix;
    }

    public ShaderProgram getShader() {
        return shader;
    }

    public void setShader(ShaderProgram shader) {
        if (drawing) {
            flush();
            shader.bind();
        }
        this.shader = shader;
    }

    public void begin() {
        if (drawing) {
            throw new IllegalStateException("FlexBatch.end must be called before begin.");
        }
        renderSettings.begin();
        shader.bind();
        drawing = true;
    }

    public void draw(T quad) {
        if (!drawing) {
            throw new IllegalStateException("FlexBatch.begin must be called before draw.");
        }
        if (quad.getTexture() != texture || quad.isBlended() != blended || quadCount == maxQuads) {
            flush();
            texture = quad.getTexture();
            blended = quad.isBlended();
        }
        quad.writeVertices(vertices, quadCount * 4 * Quad3D.VERTEX_SIZE);
        quadCount++;
    }

    public void end() {
        if (!drawing) {
            throw new IllegalStateException("FlexBatch.begin must be called before end.");
        }
        flush();
        renderSettings.end();
        texture = null;
        drawing = false;
    }

    private void flush() {
        if (quadCount == 0) {
            return;
        }
        RenderContext context = renderSettings.context;
        context.setBlending(blended, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        combinedMatrix.set(projectionMatrix).mul(transformMatrix);
        int location = shader.getUniformLocation("u_projTrans");
        if (location >= 0) {
            shader.setUniformMatrix(location, combinedMatrix);
        }
        location = shader.getUniformLocation("u_texture");
        if (texture != null && location >= 0) {
            shader.setUniformi(location, context.textureBinder.bind(texture));
        }
        mesh.setVertices(vertices, 0, quadCount * 4 * Quad3D.VERTEX_SIZE);
        mesh.render(shader, GL20.GL_TRIANGLES, 0, quadCount * 6);
        quadCount = 0;
    }

    @Override
    public void dispose() {
        mesh.dispose();
    }

    /**
     * Depth settings, applied through libGDX's RenderContext while the batch draws; end() gives
     * back libGDX's defaults (no depth test, depth writes on, no blending).
     */
    public static class RenderSettings {
        private final RenderContext context = new RenderContext(new DefaultTextureBinder(DefaultTextureBinder.LRU));
        private boolean depthTesting;
        private boolean depthMasking = true;

        public void setDepthTesting(boolean depthTesting) {
            this.depthTesting = depthTesting;
        }

        public void setDepthMasking(boolean depthMasking) {
            this.depthMasking = depthMasking;
        }

        void begin() {
            context.begin();
            context.setDepthTest(depthTesting ? GL20.GL_LEQUAL : 0);
            context.setDepthMask(depthMasking);
        }

        void end() {
            context.end();
        }
    }
}
