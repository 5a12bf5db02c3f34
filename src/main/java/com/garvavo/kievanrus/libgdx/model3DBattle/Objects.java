/*
 * Wraps a libGDX model instance of a battle object with its computed bounds and, depending on the
 * constructor, a Bullet rigid body, an animation controller tied to an InstancedInfo, and attached
 * gun or torch sub-instances. The single-model constructor makes a static, massless flat box body,
 * while the type, transform and info constructor makes a mass-1 box that takes part in contact
 * callbacks; the other constructors build no physics. Render state reaches the materials through
 * setTexture or is set directly in a constructor. dispose frees the Bullet objects and the torch
 * and clears the shared vectors.
 */
package com.garvavo.kievanrus.libgdx.model3DBattle;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.physics.bullet.collision.Collision;
import com.badlogic.gdx.physics.bullet.collision.btBoxShape;
import com.badlogic.gdx.physics.bullet.collision.btCollisionObject;
import com.badlogic.gdx.physics.bullet.collision.btCollisionShape;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.controllers3DBattle.GameController;
import com.garvavo.kievanrus.controllers3DBattle.ModelsCreatorByTypeController;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.helperClass.MyMotionState;

public class Objects extends ModelInstance implements Cloneable, Disposable {
    public Vector3 center = new Vector3();
    public Vector3 dimensions = new Vector3();
    public BoundingBox bounds;
    public Vector3 position;
    /**
     * Half the diagonal of the model's bounding box, set only by the constructors that compute
     * bounds.
     */
    public float radius;
    private btRigidBody body;
    public MyMotionState motionState;
    private btCollisionShape shape;
    private ExtendAnimationController animationController;
    private Objects gun;
    private Objects unitsTorch;

    public boolean isFire;

    public Objects getUnitsTorch() {
        return unitsTorch;
    }

    public btRigidBody getBody() {
        return body;
    }

    public ExtendAnimationController getAnimationController() {
        return animationController;
    }

    public Objects(Model model) {
        super(model);
        bounds = new BoundingBox();
        calculateBoundingBox(bounds);
        bounds.getCenter(center);
        bounds.getDimensions(dimensions);
        radius = dimensions.len() / 2F;

        motionState = new MyMotionState();
        // The motion state uses this instance's own transform matrix, so the body and the rendered
        // instance refer to the same Matrix4.
        motionState.transform = transform;
        // flat static box: half of the scaled footprint, thin in height
        dimensions.x *= 4f;
        dimensions.y *= 4f;
        dimensions.z *= 4f;
        dimensions.x *= 0.5f;
        dimensions.y = 0.1f;
        dimensions.z *= 0.5f;
        btCollisionShape shape = new btBoxShape(dimensions);
        // Mass 0 with zero local inertia makes Bullet treat the body as static.
        btRigidBody.btRigidBodyConstructionInfo info = new btRigidBody.btRigidBodyConstructionInfo(
                0f, motionState, shape, Vector3.Zero);
        body = new btRigidBody(info);
        // Filter 0 means this body raises no contact callbacks of its own, while flag 256 lets
        // bodies whose filter includes 256 get callbacks when they touch it.
        body.setContactCallbackFilter(0);
        body.proceedToTransform(transform);
        body.setContactCallbackFlag(256);
        // Keeps the body from sleeping so it stays in contact tests.
        body.setActivationState(Collision.DISABLE_DEACTIVATION);
    }

    /**
     * The int value is ignored and only selects this overload, which computes bounds and radius
     * but creates no body, motion state or shape; setTorch and addGunForGL20 build their
     * sub-instances with it.
     */
    public Objects(Model model, int unused) {
        super(model);
        bounds = new BoundingBox();
        calculateBoundingBox(bounds);
        bounds.getCenter(center);
        bounds.getDimensions(dimensions);
        radius = dimensions.len() / 2F;
    }

    /**
     * bounds is allocated but not computed, so center, dimensions and radius stay zero.
     */
    public Objects(Model model, Matrix4 transform, TypeObjects object) {
        super(model, transform);
        bounds = new BoundingBox();
        position = transform.getTranslation(new Vector3());
        setTexture(TextureFactory.ourInstance().getTextureByType(object, null));
    }

    public Objects(Model model, Matrix4 transform, TypeObjects object, InstancedInfo info) {
        super(model, transform);
        bounds = new BoundingBox();
        position = transform.getTranslation(new Vector3());
        animationController = new ExtendAnimationController(this, info);
        setTexture(TextureFactory.ourInstance().getTextureByType(object, null));
    }

    /**
     * Adds a material if the model has none, then sets no face culling, blending and a black
     * diffuse colour on the first one.
     */
    public Objects(TypeObjects type) {
        super(ModelsCreatorByTypeController.ourInstance().createModelByType(type));
        bounds = new BoundingBox();
        if (materials.size == 0) {
            materials.add(new Material());
        }
        Material material = materials.get(0);
        material.set(IntAttribute.createCullFace(GL20.GL_NONE));
        material.set(new BlendingAttribute(1f));
        material.set(ColorAttribute.createDiffuse(Color.BLACK));
    }

    public Objects(TypeObjects type, Matrix4 transform, Cell currentCell, InstancedInfo info) {
        super(ModelsCreatorByTypeController.ourInstance().createModelByType(type), transform);
        bounds = new BoundingBox();
        position = transform.getTranslation(new Vector3());
        animationController = new ExtendAnimationController(this, info);
        // Render state goes on the first material only, whereas setTexture covers every material.
        materials.first().set(new BlendingAttribute(1f));
        materials.first().set(IntAttribute.createCullFace(GL20.GL_NONE));
        materials.first().set(new DepthTestAttribute(true));
    }

    /**
     * motionState gets its own new matrix rather than this instance's transform;
     * proceedToTransform then moves the body and its motion state to the given transform.
     */
    public Objects(TypeObjects type, Matrix4 transform, InstancedInfo info) {
        super(ModelsCreatorByTypeController.ourInstance().createModelByType(type), transform);
        bounds = new BoundingBox();
        position = transform.getTranslation(new Vector3());
        animationController = new ExtendAnimationController(this, info);
        motionState = new MyMotionState();
        motionState.transform = new Matrix4();
        calculateBoundingBox(bounds);
        bounds.getCenter(center);
        bounds.getDimensions(dimensions);
        radius = dimensions.len() / 2F;
        // The collision box uses fractions of the model size as half extents, so dimensions (10,
        // 20, 30) give (1.7, 4, 3).
        dimensions.x *= 0.17f;
        dimensions.y *= 0.2f;
        dimensions.z *= 0.1f;
        shape = new btBoxShape(dimensions);
        body = new btRigidBody(1f, motionState, shape);
        body.proceedToTransform(transform);
        body.activate();
        // With the custom material callback and filter and flag both 512, contacts between two
        // such bodies raise callbacks, while the 256 flag of the static boxes is not in this
        // filter.
        body.setCollisionFlags(body.getCollisionFlags() | btCollisionObject.CollisionFlags.CF_CUSTOM_MATERIAL_CALLBACK);
        body.setContactCallbackFilter(512);
        body.setContactCallbackFlag(512);
        setTexture(TextureFactory.ourInstance().getTextureByType(type, null));
    }

    /**
     * The first Torch instance only lends its mesh to part "one"; the field is then replaced by an
     * instance of the combined model, whose second part holds the fire mesh taken from
     * GameController's fireBatch2.
     */
    public void setTorch() {
        unitsTorch = new Objects(TypeObjects.Torch);
        ModelBuilder modelBuilder = new ModelBuilder();
        modelBuilder.begin();
        modelBuilder.part("one", unitsTorch.model.meshes.first(), GL20.GL_TRIANGLES,
                new Material(ColorAttribute.createDiffuse(Color.BROWN)));
        MeshPartBuilder meshBuilder = modelBuilder.part("two", GL20.GL_TRIANGLES,
                VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates,
                new Material(TextureAttribute.createDiffuse(TextureFactory.ourInstance().getFire())));

        meshBuilder.setUVRange(new TextureRegion(TextureFactory.ourInstance().getFire()));
        meshBuilder.addMesh(GameController.ourInstance().fireBatch2.model.meshes.first());
        Matrix4 localTransform = new Matrix4();
        // Vertices of the second mesh are scaled by 0.6, rolled 90 degrees and then moved by
        // (-4.5, 11.5, 3.8), because setTranslation writes the translation column directly and
        // scale multiplies on the right.
        localTransform.setFromEulerAngles(0, 0, 90f).setTranslation(new Vector3(-4.5f, 11.5f, 3.8f)).scale(0.6f, 0.6f, 0.6f);
        unitsTorch = new Objects(modelBuilder.end(), 1);
        unitsTorch.model.meshes.get(1).transform(localTransform);
        // Clears any diffuse texture and emissive colour on the new instance's first material.
        unitsTorch.materials.first().remove(TextureAttribute.Diffuse);
        unitsTorch.materials.first().remove(ColorAttribute.Emissive);

    }

    /**
     * A null array returns at once and an empty call throws ArrayIndexOutOfBoundsException; only
     * the first texture is used. Every material, including one added when none exist, gets that
     * texture, blending, no culling and depth testing.
     */
    public void setTexture(Texture... texture) {
        if (texture == null) return;
        if (materials.size == 0) {
            materials.add(new Material());
        }
        for (Material material : materials) {
            material.set(TextureAttribute.createDiffuse(texture[0]));
            material.set(new BlendingAttribute(1f));
            material.set(IntAttribute.createCullFace(GL20.GL_NONE));
            material.set(new DepthTestAttribute(true));
        }
    }

    public Objects getGun() {
        return gun;
    }

    /**
     * Builds a single-part model from the weapon mesh and texture for the type's weapon, replacing
     * any earlier gun; types with no mapping pass null as the weapon type.
     */
    public void addGunForGL20(TypeObjects type) {
        ModelBuilder modelBuilder = new ModelBuilder();
        modelBuilder.begin();
        modelBuilder.part("one", ModelsCreatorByTypeController.ourInstance().getMeshByType(type,
                getTypeGunByTypeModel(type)), GL20.GL_TRIANGLES,
                new Material(TextureAttribute.createDiffuse(TextureFactory.ourInstance()
                        .getTextureByType(type, getTypeGunByTypeModel(type)))));
        gun = new Objects(modelBuilder.end(), 1);
    }

    /**
     * Riders and swordsmen share the sword; all other types map to null.
     */
    private TypeObjects getTypeGunByTypeModel(TypeObjects type) {
        switch (type) {
            case Rider:
            case Swordsman:
                return TypeObjects.Sword;
            case Archer:
                return TypeObjects.Bow;
            case Spearmen:
                return TypeObjects.Spear;
            default:
                return null;
        }
    }


    @Override
    public Object clone() {
        Object obj = null;
        try {
            obj = super.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        return obj;
    }

    @Override
    public void dispose() {
        if (body != null) {
            body.dispose();
        }
        if (motionState != null) {
            motionState.dispose();
        }
        if (shape != null) {
            shape.dispose();
        }
        if (unitsTorch != null) {
            unitsTorch.dispose();
        }
        center = null;
        dimensions = null;
        position = null;
    }
}
