/*
 * Builds and draws two effects around the battle plateau: a border strip drawn as four instances
 * with a gradient shader, and a white ring under a unit drawn through a ModelBatch.
 * createEnvironmentBorder must run first. It creates the shader, sizes the strip from the
 * PlatoController singleton's position and model size, writes per-instance offsets and rotations,
 * and builds the ring. Each frame, renderBorders draws the strip, and renderCircle spins and draws
 * the ring only while it is visible, at the point set by setTranslateCircleUnderUnit. The class
 * also acts as a RenderableSorter: opaque renderables come first, ordered near to far, then
 * blended ones, ordered far to near.
 */
package com.garvavo.kievanrus.controllers3DBattle;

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
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.shaders.CustomShader;
import com.garvavo.kievanrus.shaders.GradientShapesShader;

import java.nio.FloatBuffer;
import java.util.Comparator;

public class CloudBorderController implements RenderableSorter, Comparator<Renderable>, Disposable {

    private PlatoController platoController;

    private GradientShapesShader gradientShapesShader;

    private FloatBuffer position;
    private Mesh borders;
    private ModelInstance bordersInstance;

    private Renderable circle;
    private Camera camera;
    private boolean isVisibleCircle = false;
    private final Vector3 tmpV1 = new Vector3();
    private final Vector3 tmpV2 = new Vector3();

    private static CloudBorderController cloudBorderController;

    public static CloudBorderController ourInstance() {
        if (cloudBorderController == null) {
            cloudBorderController = new CloudBorderController();
        }
        return cloudBorderController;
    }

    public void initShader() {
        if (gradientShapesShader != null) {
            gradientShapesShader.dispose();
        }
        gradientShapesShader = new GradientShapesShader();
        gradientShapesShader.init();

        // Room for 20 floats: 4 instances of 5 floats each (3 for the offset and 2 for rotate).
        position = BufferUtils.newFloatBuffer(20 * 1);
    }

    /**
     * Gives the world position of a mesh centre. With a zero centre it uses the translation alone.
     * With no rotation or scaling it adds the centre to the translation. Otherwise it transforms
     * the centre by the full matrix.
     */
    private Vector3 getTranslation(Matrix4 worldTransform, Vector3 center, Vector3 output) {
        if (center.isZero())
            worldTransform.getTranslation(output);
        else if (!worldTransform.hasRotationOrScaling())
            worldTransform.getTranslation(output).add(center);
        else
            output.set(center).mul(worldTransform);
        return output;
    }

    public void createEnvironmentBorder(){
        initShader();
        platoController = PlatoController.ourInstance();

        VertexAttribute position = new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position");
        VertexAttribute color = new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, "a_color");
        VertexAttribute texCoord = new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord");
        MeshBuilder meshBuilder = new MeshBuilder();

        meshBuilder.begin(new VertexAttributes(position, color, texCoord), GL20.GL_TRIANGLES);
        // A flat band at height 2 facing down (0, -1, 0) and 30 units wide: its inner edge runs
        // along z - 10 from x - 10 to width * 1.512 + 10, and its outer edge along z - 40 from x -
        // 40 to width * 1.512 + 40.
        meshBuilder.rect(
                platoController.getX() - 40f,          2, platoController.getZ() - 40f,
                platoController.getX() - 10f,          2, platoController.getZ() - 10f,
                platoController.getWidth() * 1.512f + 10f, 2, platoController.getZ() - 10f,
                platoController.getWidth() * 1.512f + 40f, 2, platoController.getZ() - 40f, 0, -1, 0);
        borders = meshBuilder.end();

        // The minimum corner of the plateau model's bounds, scaled below to place the first two
        // instances.
        Vector3 modelInstanceMinBounds = platoController.getModelInstance().bounds.getCorner000(new Vector3());

        // Per-instance data: i_offset (x, y, z) followed by the two "rotate" values
        this.position.put(new float[]{
                modelInstanceMinBounds.x * 4.03f, 2, -platoController.getModelInstance().dimensions.z * 4.006f, 1, 0,
                modelInstanceMinBounds.x * 12.47f, 2, 3665f, 0.556f, -1.5707964f,
                platoController.getModelInstance().dimensions.x * 3.123f, 2, -3610f, 0.556f, 1.5707964f,
                3650f, 2, platoController.getModelInstance().dimensions.z * 4.0f + 27f, 1, 3.1415927f});
        // put advanced the buffer to 20, so it is rewound for setInstanceData to read from the
        // start.
        this.position.position(0);

        VertexAttribute aOffsetAttribute = new VertexAttribute(VertexAttributes.Usage.Position, 3, "i_offset");
        // The second rotate value of the four rows is 0, -π/2, π/2 and π, quarter turns in
        // radians, so each copy of the band is turned to a different side.
        VertexAttribute rotate = new VertexAttribute(VertexAttributes.Usage.Generic, 2, "rotate");
        // Four instances, each read as the 3 offset floats followed by the 2 rotate floats,
        // matching the 5-float rows above.
        borders.enableInstancedRendering(true, 4, aOffsetAttribute, rotate);
        borders.setInstanceData(this.position);

        // The ring is only built here, so until this runs, circle stays null and the ring methods
        // do nothing.
        createCircleUnderUnit();
    }

    private void createCircleUnderUnit() {
        MeshBuilder meshBuilder = new MeshBuilder();
        VertexAttribute position = new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position");
        VertexAttribute color = new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, "a_color");
        VertexAttribute texCoord = new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord");

        meshBuilder.begin(new VertexAttributes(position, color, texCoord), GL20.GL_TRIANGLES);
        // A ring 395 units across with a 335.75 inner diameter, so the band is (395 - 335.75) / 2
        // = 29.625 wide; it has 100 segments, is centred at height 2 and faces down.
        meshBuilder.ellipse(395f, 395f,
                335.75f, 335.75f, 100, 0, 2, 0f, 0f, -1f, 0f);
        Mesh mesh = meshBuilder.end();

        CustomShader customShader = new CustomShader();
        customShader.init();
        circle = createRenderable(mesh, customShader, new Material(ColorAttribute.createDiffuse(Color.WHITE)));
    }

    public void setTranslateCircleUnderUnit(Vector3 translate) {
        if (circle != null) {
            // Only the translation part is replaced, so the spin built up by renderCircle is kept.
            circle.worldTransform.setTranslation(translate);
        }
    }

    public void renderCircle(ModelBatch modelBatch) {
        if (isVisibleCircle) {
            if (circle != null) {
                // The spin adds up in worldTransform at 90 degrees per second; the frame time is
                // capped at 1/30 s, so a slow frame turns the ring at most 3 degrees.
                circle.worldTransform.rotate(Vector3.Y, Math
                        .min(1f / 30f, Gdx.graphics.getDeltaTime()) * 90);
                modelBatch.render(circle);
            }
        }
    }

    public void renderBorders(Camera camera, ModelBatch modelBatch) {
        if (borders != null) {
            Gdx.gl20.glEnable(GL20.GL_BLEND);

            // Depth writes stay on while blending, so the band also hides what is drawn behind it
            // later.
            Gdx.gl20.glDepthMask(true);
            Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

            // The program is bound by hand outside the ModelBatch, so u_projViewTrans is the only
            // uniform set here, and one render call draws all four instances.
            gradientShapesShader.getProgram().begin();
            gradientShapesShader.getProgram().setUniformMatrix(
                    "u_projViewTrans", camera.combined);
            borders.render(gradientShapesShader.getProgram(), GL20.GL_TRIANGLES);
            gradientShapesShader.getProgram().end();

            // Blending is switched off again so later draws are not blended.
            Gdx.gl20.glDisable(GL20.GL_BLEND);
        }
    }

    public void setVisibleCircle(boolean visibleCircle) {
        isVisibleCircle = visibleCircle;
    }

    private Renderable createRenderable(Mesh mesh, Shader shader, Material material) {
        Renderable circle = new Renderable();
        circle.meshPart.mesh = mesh;
        circle.meshPart.primitiveType = GL20.GL_TRIANGLES;
        circle.material = material;
        circle.shader = shader;
        circle.meshPart.size = mesh.getNumIndices();
        circle.meshPart.offset = 0;

        circle.material.set(new DepthTestAttribute(true));
        // Opacity 1 still marks the material as blended, so compare sorts the ring with the
        // blended group.
        circle.material.set(new BlendingAttribute(1.0f));
        return circle;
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
        if (circle != null) {
            circle.meshPart.mesh.dispose();
            circle.shader.dispose();
        }
        circle = null;
        platoController = null;
        cloudBorderController = null;

        if (position != null) {
            // clear only resets the buffer's position and limit; the reference is then dropped.
            position.clear();
        }
        position = null;
    }

    @Override
    public void sort(Camera camera, Array<Renderable> renderables) {
        // compare reads this camera, so sort must set it before any comparison.
        this.camera = camera;
        renderables.sort(this);
    }

    @Override
    public int compare(Renderable o1, Renderable o2) {
        final boolean b1 = o1.material.has(BlendingAttribute.Type)
                && ((BlendingAttribute) o1.material.get(BlendingAttribute.Type)).blended;
        final boolean b2 = o2.material.has(BlendingAttribute.Type)
                && ((BlendingAttribute) o2.material.get(BlendingAttribute.Type)).blended;
        // Blended renderables go after opaque ones.
        if (b1 != b2)
            return b1 ? 1 : -1;

        getTranslation(o1.worldTransform, o1.meshPart.center, tmpV1);
        getTranslation(o2.worldTransform, o2.meshPart.center, tmpV2);
        // Squared distances are scaled by 50000 and truncated to long. Differences smaller than
        // 1/50000 compare equal.
        final float dst = (long) (50000f * camera.position.dst2(tmpV1)) - (long) (50000f * camera.position.dst2(tmpV2));
        final int result = dst < 0 ? -1 : (dst > 0 ? 1 : 0);
        // Blended renderables are reversed to far before near so that nearer transparent surfaces
        // are drawn over farther ones; opaque ones stay near to far.
        return b1 ? -result : result;
    }
}
