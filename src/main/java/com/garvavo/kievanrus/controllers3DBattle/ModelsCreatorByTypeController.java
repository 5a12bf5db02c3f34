/*
 * Loads every 3D model listed by PathFactory through a private AssetManager and groups them by
 * TypeObjects into lists of WorldObjects, each pairing a model instance with a mesh. loadingModels
 * must run first: it fills the map and then retunes materials on the second entry of several unit
 * types, and the getters and createModelByType only index into that map. Which entry a caller
 * receives, index 0 or 1, depends on the type, so the order in which paths are loaded decides what
 * each index holds. dispose releases copied meshes, the asset manager and the shared instance,
 * while disabledInstancing only turns instancing off.
 */
package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.PathFactory;
import com.garvavo.kievanrus.libgdx.model3DBattle.Objects;
import com.garvavo.kievanrus.libgdx.model3DBattle.WorldObjects;
import com.garvavo.kievanrus.utils.KievanLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ModelsCreatorByTypeController implements Disposable {

    /**
     * Shared instance handed out by ourInstance; dispose sets it back to null so the next call
     * builds a fresh controller.
     */
    private static ModelsCreatorByTypeController modelsCreatorByTypeController;

    /**
     * Returns the live map, so any change a caller makes to it is seen by every other method here.
     */
    public HashMap<TypeObjects, ArrayList<WorldObjects>> getWorlds() {
        return worlds;
    }

    /**
     * Per type, the loaded entries in load order; the getters read index 0 and index 1 directly,
     * so what each index holds depends on that order.
     */
    private HashMap<TypeObjects, ArrayList<WorldObjects>> worlds;

    //need for files from assets
    private AssetManager assetManager;

    public ModelsCreatorByTypeController() {
        worlds = new HashMap<>();
        assetManager = new AssetManager();
    }

    /**
     * Creates the shared controller on the first call and returns the same one until dispose
     * clears it.
     */
    public static ModelsCreatorByTypeController ourInstance() {
        if (modelsCreatorByTypeController == null) {
            modelsCreatorByTypeController = new ModelsCreatorByTypeController();
        }
        return modelsCreatorByTypeController;
    }


    public void loadingModels() {
        PathFactory obj = PathFactory.ourInstance();
        System.nanoTime();
        //load
        for (int i = 0; i < obj.getPath().size(); i++) {
            for (int j = 0; j < obj.getPath().get(i).length; j++) {
                // Each path in every group from PathFactory is queued as a Model; queuing only
                // schedules the load.
                assetManager.load(obj.getPath().get(i)[j], Model.class);
            }
        }
        // Blocks until every queued model has loaded: each update call works for up to 500 ms and
        // returns true only once the queue is empty.
        while (!assetManager.update(500)) {
        }

        // models
        Array<String> loadedAssets = new Array<>();
        Array<Model> models = new Array<>();

        // Names and models are fetched separately. Each model is looked up by its own path below.
        loadedAssets.addAll(assetManager.getAssetNames());
        assetManager.getAll(Model.class, models);

        for (int i = 0; i < obj.getPath().size(); i++) {
            for (int j = 0; j < obj.getPath().get(i).length; j++) {
                // The model for this path is already loaded by the loop above; the path's type
                // then decides how it is stored.
                Model model = assetManager.get(obj.getPath().get(i)[j], Model.class);
                // Lake, Hill and Tree keep a single entry per type: put replaces the whole list,
                // so when several paths share one of these types only the last one loaded stays.
                if (obj.getTypeByPath(obj.getPath().get(i)[j]) == TypeObjects.Lake ||
                        obj.getTypeByPath(obj.getPath().get(i)[j]) == TypeObjects.Hill ||
                        obj.getTypeByPath(obj.getPath().get(i)[j]) == TypeObjects.Tree) {
                    Objects tempWorldObjects = new Objects(model, 1);
                    // The first node of this instance is moved to the origin before it is stored.
                    tempWorldObjects.nodes.first().translation.set(Vector3.Zero);
                    tempWorldObjects.nodes.first().rotation.set(0, 0, 0, 0);
                    ArrayList<WorldObjects> tempAR = new ArrayList<>();
                    tempAR.add(new WorldObjects(tempWorldObjects, tempWorldObjects.model.meshes.first()));
                    worlds.put(obj.getTypeByPath(obj.getPath().get(i)[j]), tempAR);
                } else {
                    // Every other type gets one entry per path, appended in load order; with two
                    // Archer paths, for example, the first lands at index 0 and the second at
                    // index 1.
                    Objects tempWorldObjects = new Objects(model, new Matrix4(), obj.getTypeByPath(obj.getPath().get(i)[j]));

                    if (!worlds.containsKey(obj.getTypeByPath(obj.getPath().get(i)[j]))) {
                        ArrayList<WorldObjects> tempAR = new ArrayList<>();
                        tempAR.add(new WorldObjects(tempWorldObjects, tempWorldObjects.model.meshes.first()));
                        worlds.put(obj.getTypeByPath(obj.getPath().get(i)[j]), tempAR);

                        // Only the first Core path takes this branch, so Core ends up with two
                        // entries sharing one instance: index 0 holds the model's own mesh and
                        // index 1 a static copy that is not among the model's meshes.
                        if(obj.getTypeByPath(obj.getPath().get(i)[j]) == TypeObjects.Core){
                            // second entry with its own copy of the mesh
                            worlds.get(obj.getTypeByPath(obj.getPath().get(i)[j])).
                                    add(new WorldObjects(tempWorldObjects, tempWorldObjects.model.meshes.first().copy(true)));
                        }
                    } else {
                        worlds.get(obj.getTypeByPath(obj.getPath().get(i)[j])).
                                add(new WorldObjects(tempWorldObjects, tempWorldObjects.model.meshes.first()));
                    }
                }
            }
        }

        loadedAssets.clear();
        models.clear();

        Material tempMaterial;

        // From here index 1 of Rider, Archer, Swordsman, Spearmen, Siege_Weapon and Boat is read,
        // so each of those types needs at least two loaded paths; the second Rider instance also
        // gets blending at full opacity.
        ModelInstance mi = worlds.get(TypeObjects.Rider).get(1).getInstance();
        tempMaterial = mi.materials.first();
        // The emissive color is removed and ambient, specular and diffuse are set explicitly, the
        // same pattern repeated for each unit type below.
        tempMaterial.remove(ColorAttribute.Emissive);
        tempMaterial.set(ColorAttribute.createAmbient(0.2f, 0.2f, 0.2f, 1));
        tempMaterial.set(ColorAttribute.createSpecular(0.2f, 0.2f, 0.2f, 1));
        tempMaterial.set(ColorAttribute.createDiffuse(0.8f, 0.8f, 0.8f, 1));
        tempMaterial.set(new BlendingAttribute(1f));

        mi = worlds.get(TypeObjects.Archer).get(1).getInstance();
        // Archer and Swordsman second instances get this uniform scale on all three axes plus a
        // zeroed translation; the other unit types only have their translation reset.
        float scale = 336.46735f;
        mi.nodes.first().scale.set(scale, scale, scale);
        mi.nodes.first().translation.set(0, 0, 0);
        tempMaterial = mi.materials.first();
        tempMaterial.remove(ColorAttribute.Emissive);
        tempMaterial.set(ColorAttribute.createAmbient(0.2f, 0.2f, 0.2f, 1));
        tempMaterial.set(ColorAttribute.createSpecular(0.2f, 0.2f, 0.2f, 1));
        tempMaterial.set(ColorAttribute.createDiffuse(0.8f, 0.8f, 0.8f, 1));

        mi = worlds.get(TypeObjects.Swordsman).get(1).getInstance();
        mi.nodes.first().scale.set(scale, scale, scale);
        mi.nodes.first().translation.set(0, 0, 0);
        tempMaterial = mi.materials.first();
        tempMaterial.remove(ColorAttribute.Emissive);
        tempMaterial.set(ColorAttribute.createAmbient(0.2f, 0.2f, 0.2f, 1));
        tempMaterial.set(ColorAttribute.createSpecular(0.2f, 0.2f, 0.2f, 1));
        tempMaterial.set(ColorAttribute.createDiffuse(0.8f, 0.8f, 0.8f, 1));

        mi = worlds.get(TypeObjects.Spearmen).get(1).getInstance();
        tempMaterial = mi.materials.first();
        tempMaterial.remove(ColorAttribute.Emissive);
        mi.nodes.first().translation.set(new Vector3(0, 0, 0));
        tempMaterial.set(ColorAttribute.createAmbient(0.2f, 0.2f, 0.2f, 1));
        tempMaterial.set(ColorAttribute.createSpecular(0.2f, 0.2f, 0.2f, 1));
        tempMaterial.set(ColorAttribute.createDiffuse(0.8f, 0.8f, 0.8f, 1));


        mi = worlds.get(TypeObjects.Siege_Weapon).get(1).getInstance();
        tempMaterial = mi.materials.first();
        tempMaterial.remove(ColorAttribute.Emissive);
        mi.nodes.first().translation.set(new Vector3(0, 0, 0));
        tempMaterial.set(ColorAttribute.createAmbient(0.2f, 0.2f, 0.2f, 1));
        tempMaterial.set(ColorAttribute.createSpecular(0.2f, 0.2f, 0.2f, 1));
        tempMaterial.set(ColorAttribute.createDiffuse(0.8f, 0.8f, 0.8f, 1));

        mi = worlds.get(TypeObjects.Boat).get(1).getInstance();
        tempMaterial = mi.materials.first();
        tempMaterial.remove(ColorAttribute.Emissive);
        mi.nodes.first().translation.set(new Vector3(0, 0, 0));
        tempMaterial.set(ColorAttribute.createAmbient(0.2f, 0.2f, 0.2f, 1));
        tempMaterial.set(ColorAttribute.createSpecular(0.2f, 0.2f, 0.2f, 1));
        // Boat uses a slightly darker diffuse, 0.7 instead of 0.8.
        tempMaterial.set(ColorAttribute.createDiffuse(0.7f, 0.7f, 0.7f, 1));
    }

    /**
     * With a subType, the mesh comes from the subType's list: index 0 when type is Archer, Rider,
     * Spearmen or Boat, otherwise index 1. Without one, it comes from index 0 of the type's own
     * list. For example, (Swordsman, Core) returns the copied Core mesh, while (Archer, Core)
     * returns the model's own Core mesh.
     */
    public Mesh getMeshByType(TypeObjects type, TypeObjects subType) {
        if (subType != null) {
            if (type == TypeObjects.Archer ||
                    type == TypeObjects.Rider ||
                    type == TypeObjects.Spearmen ||
                    type == TypeObjects.Boat) {
                return worlds.get(subType).get(0).getMesh();
            } else {
                return worlds.get(subType).get(1).getMesh();
            }
        } else {
            return worlds.get(type).get(0).getMesh();
        }
    }

    /**
     * A type with no loaded path has no list in the map, so this throws a NullPointerException.
     */
    public WorldObjects getWorldByType(TypeObjects type) {
        return worlds.get(type).get(0);
    }

    public ModelInstance createModelByType(TypeObjects type) {
        // these types use the first entry, all others the second
        if(type == TypeObjects.Core || type == TypeObjects.Torch ||
                type == TypeObjects.Arrow || type == TypeObjects.Spear ||
                type == TypeObjects.Sword || type == TypeObjects.Bow ){
            return worlds.get(type).get(0).getInstance();
        }else{
            // Index 1 is the second path loaded for the type; for the unit types it is the
            // instance whose materials loadingModels retuned.
            return worlds.get(type).get(1).getInstance();
        }
    }

    @Override
    public void dispose() {
        modelsCreatorByTypeController = null;

        // Instancing is switched off on every mesh, and a failure on one entry is logged so the
        // loop still reaches the rest.
        for (Map.Entry<TypeObjects, ArrayList<WorldObjects>> entry : worlds.entrySet()) {
            for (WorldObjects wo : entry.getValue()) {
                wo.getMesh().disableInstancedRendering();
                try {
                    // meshes owned by a loaded model are released with the asset manager below
                    if (!wo.getInstance().model.meshes.contains(wo.getMesh(), true)) {
                        wo.getMesh().dispose();
                    }
                } catch (Exception e) {
                    KievanLog.error("ModelsCreatorByTypeController -> dispose() - " + e);
                }
            }
        }
        worlds.clear();
        // The null check lets a second dispose pass, since the map is already empty and the
        // manager already null.
        if (assetManager != null) {
            assetManager.dispose();
        }
        assetManager = null;
    }

    /**
     * Turns instancing off on every stored mesh without disposing meshes or clearing the map.
     */
    public void disabledInstancing() {
        if (worlds != null && worlds.size() > 0) {
            for (Map.Entry<TypeObjects, ArrayList<WorldObjects>> entry : worlds.entrySet()) {
                for (WorldObjects wo : entry.getValue()) {
                    wo.getMesh().disableInstancedRendering();
                }
            }
        }
    }
}
