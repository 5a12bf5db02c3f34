/*
 * Loads a single plateau model synchronously, scales it fourfold and derives from its bounds and
 * dimensions the sizes that other code reads through the getters. createPlato must run before
 * setTexture, the getters or dispose, because the instance and the asset manager are only created
 * there.
 */
package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.libgdx.model3DBattle.Objects;

public class PlatoController implements Disposable {
    private float width, height, z;

    private Vector3 center;

    private AssetManager assetManager;

    private Objects modelInstance;

    private static PlatoController platoController;

    public static PlatoController ourInstance() {
        if( platoController == null){
            platoController = new PlatoController();
        }
        return platoController;
    }


    public void createPlato(){
        if(assetManager != null){
            assetManager = null;
        }
        assetManager = new AssetManager();
        assetManager.load("3dMap/PLATO.g3dj", Model.class);
        // finishLoading blocks until the model is in memory, so the get on the next line finds it.
        assetManager.finishLoading();
        modelInstance = new Objects(assetManager.get("3dMap/PLATO.g3dj", Model.class));
        float valPlato = 4f;
        modelInstance.transform.setToScaling(valPlato, valPlato, valPlato);
        Vector3 corner = new Vector3();
        center = new Vector3();
        modelInstance.bounds.getCorner000(corner);
        modelInstance.bounds.getCenter(center);
        // Width and z are twice the model's x and z dimensions, and height is four times the z of
        // the minimum bounds corner; for example, dimensions.x of 10 gives a width of 20.
        width = modelInstance.dimensions.x * 2;
        height = corner.z * 4;
        z = modelInstance.dimensions.z * 2;
    }

    public void setTexture(){
        modelInstance.setTexture(TextureFactory.ourInstance().getPlato());
        modelInstance.materials.first().set(new DepthTestAttribute(true));
    }

    public float getWidth() {
        return width;
    }

    /**
     * Negated half of the width; with a width of 20 this returns -10.
     */
    public float getX() {
        return getWidth() / 2 * -1;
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
        // Clears the shared instance so ourInstance builds a new one; disposing the manager
        // releases the loaded model.
        platoController = null;
        assetManager.dispose();
        modelInstance = null;
    }
}
