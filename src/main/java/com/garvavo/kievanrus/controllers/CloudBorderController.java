/*
 * Draws a band of four gradient border strips around the plato and a spinning ring under a unit,
 * and also acts as a depth sorter for ModelBatch renderables. createEnvironmentBorder must run
 * first. It builds the gradient shader and the instance buffer through initShader, builds one
 * trapezoid strip mesh sized from PlatoController, and loads four instance records, so a single
 * draw call in renderBorders produces all four sides. The same call builds the ring renderable,
 * which setTranslateCircleUnderUnit moves and renderCircle spins while it is visible. sort stores
 * the camera that compare then uses, and dispose tears everything down and clears the singleton.
 */
package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshBuilder;
import com.badlogic.gdx.graphics.g3d.utils.RenderableSorter;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.shaders.CustomShader;
import com.garvavo.kievanrus.shaders.GradientShapesShader;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.Comparator;

public class CloudBorderController implements RenderableSorter, Comparator<Renderable>, Disposable {

    private static CloudBorderController cloudBorderController;

    private GradientShapesShader gradientShapesShader;
    private Mesh borders;
    private Camera camera;

    private ModelInstance bordersInstance;

    private FloatBuffer position;
    private PlatoController platoController;

    public static CloudBorderController ourInstance() {
        if (cloudBorderController == null) {
            cloudBorderController = new CloudBorderController();
        }
        return cloudBorderController;
    }

    /**
     * Any previous shader is disposed before a new one is made, so repeated calls do not leave the
     * old program behind.
     */
    public void initShader() {
        if (gradientShapesShader != null) {
            gradientShapesShader.dispose();
        }
        gradientShapesShader = new GradientShapesShader();
        gradientShapesShader.init();

        // Holds four instances of five floats each: a 3-float i_offset followed by the 2 floats of
        // the rotate attribute.
        position = BufferUtils.newFloatBuffer(5 * 4);
    }

    // Scratch vectors for depth sorting
    private final Vector3 tmpV1 = new Vector3();
    private final Vector3 tmpV2 = new Vector3();

    /**
     * Returns the world position of a mesh part's centre. When the centre is zero this is the
     * plain translation; when the matrix has no rotation or scale it is the translation plus the
     * centre; otherwise the centre is fully transformed by the matrix.
     */
    private Vector3 getTranslation(Matrix4 worldTransform, Vector3 center, Vector3 output) {
        if (center.isZero()) worldTransform.getTranslation(output);
        else if (!worldTransform.hasRotationOrScaling())
            worldTransform.getTranslation(output).add(center);
        else output.set(center).mul(worldTransform);
        return output;
    }

    // For rendering boundaries

    public void createEnvironmentBorder() {
        initShader();
        platoController = PlatoController.ourInstance();

        MeshBuilder builder;
        VertexAttribute va1 = new VertexAttribute(VertexAttributes.Usage.Position, 3, ShaderProgram.POSITION_ATTRIBUTE);
        VertexAttribute va2 = new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, ShaderProgram.COLOR_ATTRIBUTE);
        VertexAttribute va3 = new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord");

        builder = new MeshBuilder();
        builder.begin(new VertexAttributes(va1, va2, va3), GL20.GL_TRIANGLES);
        // With plato X 0, Z 0 and width 100, the corners are (-40,2,-40), (-10,2,-10), (161,2,-10)
        // and (191,2,-40). This gives a trapezoid 30 units deep whose inner edge is 30 units
        // shorter at each end, with its normal pointing down the Y axis.
        builder.rect(
                platoController.getX() - 40, 2, platoController.getZ() - 40,
                platoController.getX() - 10, 2, platoController.getZ() - 10,
                platoController.getWidth() * 1.51f + 10, 2, platoController.getZ() - 10,
                platoController.getWidth() * 1.51f + 40, 2, platoController.getZ() - 40,
                0, -1, 0);
        borders = builder.end();

        // instance data
        Vector3 vec = platoController.getModelInstance().bounds.getCorner000(new Vector3());
        // Each record holds the x, y and z offset and then the two rotate values, the second of
        // which is an angle in radians; the angles 0, -90, 90 and 180 degrees turn the one strip
        // to face each side.
        position.put(new float[]
                {
                        // first border
                        vec.x * 4.03f, 2.0f, -platoController.getModelInstance().dimensions.z * 4, 1, 0,
                        // second border
                        vec.x * 12.47f, 2f, 3665f, 0.556f, -90 * MathUtils.degreesToRadians,
                        // third border
                        platoController.getModelInstance().dimensions.x * 1.5615f * 2, 2f,
                        -3610f,           0.556f, 90 * MathUtils.degreesToRadians,
                        // fourth border
                        3650f, 2f,
                        platoController.getModelInstance().dimensions.z * 4 + 27f, 1,   180 * MathUtils.degreesToRadians

                });
        ((Buffer) position).position(0);

        // Static instancing with room for exactly 4 instances, matching the four records; the
        // 2-component rotate data uses the BoneWeight usage slot.
        borders.enableInstancedRendering(true, 4 *
                1, new VertexAttribute(VertexAttributes.Usage.Position, 3, "i_offset"),
                new VertexAttribute(VertexAttributes.Usage.BoneWeight, 2, "rotate"));
        // The buffer was rewound to position 0 after the put, so all 20 floats are read from the
        // start.
        borders.setInstanceData(position);

        createCircleUnderUnit();
    }

    private Renderable circle;

    /**
     * Makes a flat ring with an outer size of 395 and an inner size of 335.75, in 100 segments,
     * centred at height 2 with the same downward normal as the borders.
     */
    private void createCircleUnderUnit() {
        MeshBuilder builder = new MeshBuilder();
        VertexAttribute va1 = new VertexAttribute(VertexAttributes.Usage.Position, 3, ShaderProgram.POSITION_ATTRIBUTE);
        VertexAttribute va2 = new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, ShaderProgram.COLOR_ATTRIBUTE);
        VertexAttribute va3 = new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord");
        builder.begin(new VertexAttributes(va1, va2, va3), GL20.GL_TRIANGLES);
        builder.ellipse(395f, 395f, 335.5f + 0.25f, 335.5f + 0.25f,
                100, 0, 2.f, 0, 0, -1, 0);
        Mesh mesh = builder.end();
        CustomShader id = new CustomShader();
        id.init();

        circle = createRenderable(mesh, id, new Material(ColorAttribute.createDiffuse(Color.WHITE)));
    }

    public void setTranslateCircleUnderUnit(Vector3 vector3) {
        if (circle != null) {
            // Only the translation part of the matrix is replaced, so the spin built up in
            // renderCircle is kept.
            circle.worldTransform.setTranslation(vector3);
        }
    }

    private boolean isVisibleCircle = false;

    public void renderCircle(ModelBatch modelBatch) {
        if (isVisibleCircle) {
            if (circle != null) {
                // Turns at 90 degrees per second, with the frame time capped at 1/30 s so a long
                // frame adds at most 3 degrees; at 60 frames per second each frame adds about 1.5
                // degrees.
                circle.worldTransform.rotate(Vector3.Y, 90 * Math.min(1 / 30f, Gdx.graphics.getDeltaTime()));
                modelBatch.render(circle);
            }
        }
    }

    public void renderBorders(Camera camera, ModelBatch modelBatch) {
        if (borders != null) {
            // Blending is switched on here and off again after the draw, so the strips' alpha
            // shows without leaving blending on for later draws.
            Gdx.gl20.glEnable(GL20.GL_BLEND);
            Gdx.gl20.glDepthMask(true);
            Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

            gradientShapesShader.getProgram().begin();
            // The shader program is driven directly rather than through ModelBatch, so the
            // camera's combined matrix has to be set on every draw.
            gradientShapesShader.getProgram().setUniformMatrix("u_projViewTrans", camera.combined);
            // One call draws all four instances set up in createEnvironmentBorder.
            borders.render(gradientShapesShader.getProgram(), GL20.GL_TRIANGLES);
            gradientShapesShader.getProgram().end();

            Gdx.gl20.glDisable(GL20.GL_BLEND);
        }
    }

    public void setVisibleCircle(boolean visibleCircle) {
        isVisibleCircle = visibleCircle;
    }

    private Renderable createRenderable(Mesh mesh, Shader shader, Material material) {
        Renderable renderable = new Renderable();
        renderable.meshPart.mesh = mesh;
        renderable.meshPart.primitiveType = GL20.GL_TRIANGLES;
        renderable.material = material;
        renderable.shader = shader;
        // The whole index range of the mesh is drawn, starting at offset 0.
        renderable.meshPart.size = mesh.getNumIndices();
        renderable.meshPart.offset = 0;
        // A BlendingAttribute built with opacity 1 still has blended set, so compare places these
        // renderables among the blended ones.
        renderable.material.set(new DepthTestAttribute(true), new BlendingAttribute(1f));

        return renderable;
    }

    @Override
    public void sort(Camera camera, Array<Renderable> renderables) {
        // compare reads this camera, so it gives meaningful results only after sort has supplied
        // one.
        this.camera = camera;
        renderables.sort(this);
    }

    @Override
    public int compare(Renderable o1, Renderable o2) {
        boolean b1 = o1.material.has(BlendingAttribute.Type) && ((BlendingAttribute) o1.material.get(BlendingAttribute.Type)).blended;
        boolean b2 = o2.material.has(BlendingAttribute.Type) && ((BlendingAttribute) o2.material.get(BlendingAttribute.Type)).blended;

        // Opaque renderables always come before blended ones, whatever their distance.
        if (b1 != b2) return b1 ? 1 : -1;
        getTranslation(o1.worldTransform, o1.meshPart.center, tmpV1);
        getTranslation(o2.worldTransform, o2.meshPart.center, tmpV2);
        // Squared distances are scaled by 50000 and cut to long, so differences below 1/50000
        // compare equal. Opaque renderables end up near to far and blended ones far to near.
        final float dst = (long) (camera.position.dst2(tmpV1) * 50000f) - (long) (camera.position.dst2(tmpV2) * 50000f);
        final int result = dst < 0 ? -1 : (dst > 0 ? 1 : 0);
        // Negating the result for blended renderables turns the near-to-far order into
        // far-to-near.
        return b1 ? -result : result;
    }

    @Override
    public void dispose() {
        if (borders != null) {
            borders.dispose();
            borders = null;
        }
        if (gradientShapesShader != null) {
            gradientShapesShader.dispose();
        }
        circle = null;
        platoController = null;
        // With the singleton cleared, the next ourInstance returns a new controller that needs
        // createEnvironmentBorder to be called again.
        cloudBorderController = null;
        // clear resets the buffer's position and limit before the reference is dropped.
        if (position != null) {
            ((Buffer) position).clear();
        }
        position = null;
    }
}
