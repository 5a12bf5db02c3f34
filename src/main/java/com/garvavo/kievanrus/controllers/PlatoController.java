/*
 * Loads a single flat base model from a fixed asset path, scales it by four, and caches its
 * extents (width, height, z and centre) from the instance's bounds and dimensions. The controller
 * is a lazily created singleton. createPlato must run before setTexture, any getter that reads the
 * model, or dispose.
 */
package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.libgdx.model3DBattle.Objects;

public class PlatoController implements Disposable {

    private static PlatoController platoController;
    private AssetManager assetManager;

    private Objects modelInstance;
    private float width;
    private float height;
    private float z;
    private Vector3 center;

    public static PlatoController ourInstance() {
        if (platoController == null) {
            platoController = new PlatoController();
        }
        return platoController;
    }

    /**
     * Loads synchronously: finishLoading blocks until the model is ready. Each call replaces the
     * previous asset manager and model instance.
     */
    public void createPlato() {
        if (assetManager != null) {
            assetManager = null;
        }
        assetManager = new AssetManager();
        assetManager.load("3dMap/PLATO.g3dj", Model.class);
        assetManager.finishLoading();
        modelInstance = new Objects(assetManager.get("3dMap/PLATO.g3dj", Model.class));
        modelInstance.transform.setToScaling(4, 4, 4);
        Vector3 corner = new Vector3();
        center = new Vector3();
        modelInstance.bounds.getCorner000(corner);
        modelInstance.bounds.getCenter(center);
        // Width and z are twice the instance's dimensions, and height is four times the z of the
        // minimum bounds corner. For example, dimensions.x 50 gives width 100.
        width = modelInstance.dimensions.x * 2f;
        height = corner.z * 4;
        z = modelInstance.dimensions.z * 2f;
    }

    public void setTexture(){
        modelInstance.setTexture(TextureFactory.ourInstance().getPlato());
        // Depth testing is set on the first material together with the texture.
        modelInstance.materials.first().set(new DepthTestAttribute(true));
    }

    public float getWidth() {
        return width;
    }

    /**
     * Returns the negated half-width: width 100 gives -50.
     */
    public float getX() {
        return ((getWidth() / 2) * -1);
    }

    public Vector3 getCenter() {
        return center;
    }

    public float getHeight() {
        return height;
    }

    public float getZ() {
        return z;
    }

    public Objects getModelInstance() {
        return modelInstance;
    }

    @Override
    public void dispose() {
        platoController = null;
        assetManager.dispose();
        modelInstance = null;
    }
}
