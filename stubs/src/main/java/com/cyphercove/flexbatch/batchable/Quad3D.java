// Stand-in for FlexBatch's Quad3D (com.cyphercove.flexbatch, not served): a textured rectangle
// in its own XY plane, from (0, 0) to (width, height), white, drawn by FlexBatch; where it goes
// in the world is the batch's transform matrix.
package com.cyphercove.flexbatch.batchable;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;

public class Quad3D {

    /** Floats per vertex: x, y, z, packed colour, u, v. */
    public static final int VERTEX_SIZE = 6;

    private Texture texture;
    private boolean blended;
    private float width;
    private float height;

    public Quad3D texture(Texture texture) {
        this.texture = texture;
        return this;
    }

    /** Drawn with alpha blending (source alpha, one minus source alpha). */
    public Quad3D blend() {
        blended = true;
        return this;
    }

    public Quad3D size(float width, float height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public Texture getTexture() {
        return texture;
    }

    public boolean isBlended() {
        return blended;
    }

    /**
     * Writes the four corners, counter-clockwise from the bottom left, into vertices at offset.
     * The texture's top row (v = 0) lies along the top edge.
     */
    public void writeVertices(float[] vertices, int offset) {
        float color = Color.WHITE_FLOAT_BITS;
        float[] corners = {0, 0, 0, 1, width, 0, 1, 1, width, height, 1, 0, 0, height, 0, 0};
        for (int i = 0; i < 4; i++) {
            int v = offset + i * VERTEX_SIZE;
            vertices[v] = corners[i * 4];
            vertices[v + 1] = corners[i * 4 + 1];
            vertices[v + 2] = 0;
            vertices[v + 3] = color;
            vertices[v + 4] = corners[i * 4 + 2];
            vertices[v + 5] = corners[i * 4 + 3];
        }
    }
}
