/*
 * Loads every 3D model listed by the path factory and sorts them into a map from object type to a
 * list of world objects, each pairing a model instance with a mesh. loadingModels must run before
 * any getter, because getMeshByType, getWorldByType and createModelByType all index straight into
 * those lists by position 0 or 1. The controller is a lazily created singleton. dispose clears the
 * static reference, so the next ourInstance call builds an empty controller that has to load
 * again.
 */
package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Mesh;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ModelsCreatorByTypeController implements Disposable {
    private static ModelsCreatorByTypeController modelsCreatorByTypeController;
    public boolean isDoneLoading = false;
    /**
     * Keyed by object type. For most types, each list holds one entry per model path of that type,
     * in path order. Lake, Hill and Tree keep only one entry. Core gets two entries from its first
     * path.
     */
    private HashMap<TypeObjects, ArrayList<WorldObjects>> worlds = new HashMap<TypeObjects, ArrayList<WorldObjects>>();
    private AssetManager assetManager = new AssetManager();

    public HashMap<TypeObjects, ArrayList<WorldObjects>> getWorlds() {
        return worlds;
    }

    /**
     * Lazy singleton with no synchronization: the first call creates the controller, and later
     * calls return the same object until dispose resets it.
     */
    public static ModelsCreatorByTypeController ourInstance() {
        if (modelsCreatorByTypeController == null) {
            modelsCreatorByTypeController = new ModelsCreatorByTypeController();
        }
        return modelsCreatorByTypeController;
    }

    public void loadingModels() {
        PathFactory pathFactory = PathFactory.ourInstance();
        long startLoading = System.nanoTime();
        String[] patth;
        // First pass only queues every path of every path group on the asset manager; nothing is
        // read back until all of them have finished loading.
        for (int i = 0; i < pathFactory.getPath().size(); i++) {
            patth = pathFactory.getPath().get(i);
            for (int t = 0; t < patth.length; t++) {
                assetManager.load(pathFactory.getPath().get(i)[t], Model.class);
            }
        }
        // block until every queued model is loaded
        while (!assetManager.update()) {
        }
        // Second pass builds two parallel arrays, path name and loaded model, in the same nested
        // order as the queue pass. If a path appears twice, indexOf below finds its first
        // position, and the manager holds that path only once.
        Array<String> modelNames = new Array<>();
        Array<Model> models = new Array<>();
        for (int i = 0; i < pathFactory.getPath().size(); i++) {
            patth = pathFactory.getPath().get(i);
            for (int t = 0; t < patth.length; t++) {
                modelNames.add(patth[t]);
                models.add(assetManager.get(patth[t], Model.class));
            }
        }
        for (int i = 0; i < pathFactory.getPath().size(); i++) {
            for (int t = 0; t < pathFactory.getPath().get(i).length; t++) {
                // Models are looked up by their position in the name list, so modelNames and
                // models must list the same paths in the same order. A path the manager does
                // not know gives -1, and the get below fails.
                int indexData = modelNames.indexOf(pathFactory.getPath().get(i)[t], false);
                Objects modelInstance = null;
                // Lake, Hill and Tree take the else branch below. All other types are appended to
                // their type's list, so paths order the entries: the first path of a type becomes
                // index 0 and the second becomes index 1.
                if (pathFactory.getTypeByPath(pathFactory.getPath().get(i)[t]) != TypeObjects.Lake
                        && pathFactory.getTypeByPath(pathFactory.getPath().get(i)[t]) != TypeObjects.Hill
                        && pathFactory.getTypeByPath(pathFactory.getPath().get(i)[t]) != TypeObjects.Tree) {
                    modelInstance = new Objects(models.get(indexData), new Matrix4(), pathFactory.getTypeByPath(pathFactory.getPath().get(i)[t]));
                    if (!worlds.containsKey(pathFactory.getTypeByPath(pathFactory.getPath().get(i)[t]))) {
                        ArrayList<WorldObjects> worldsArray = new ArrayList<WorldObjects>();
                        // The first path of a type starts a new list.
                        worldsArray.add(new WorldObjects(modelInstance, modelInstance.model.meshes.first()));
                        worlds.put(pathFactory.getTypeByPath(pathFactory.getPath().get(i)[t]), worldsArray);
                        // Core is given a second entry that shares the same instance but holds a
                        // deep copy of the first mesh. That gives Core an index 1 for the
                        // replacement lookups in getMeshByType.
                        if(pathFactory.getTypeByPath(pathFactory.getPath().get(i)[t]) == TypeObjects.Core) {
                            worlds.get(pathFactory.getTypeByPath(pathFactory.getPath().get(i)[t])).add(new WorldObjects(modelInstance, modelInstance.model.meshes.first().copy(true)));
                        }
                    } else {
                        worlds.get(pathFactory.getTypeByPath(pathFactory.getPath().get(i)[t])).add(new WorldObjects(modelInstance, modelInstance.model.meshes.first()));
                    }
                } else {
                    // Terrain-like types use the other Objects constructor, and their first node's
                    // translation and rotation are reset.
                    modelInstance = new Objects(models.get(indexData), 1);
                    modelInstance.nodes.first().translation.set(Vector3.Zero);
                    modelInstance.nodes.first().rotation.set(0, 0, 0, 0);
                    ArrayList<WorldObjects> worldsArray = new ArrayList<WorldObjects>();
                    worldsArray.add(new WorldObjects(modelInstance, modelInstance.model.meshes.first()));
                    // put replaces any earlier list, so each of these types ends with a single
                    // entry from its last path.
                    worlds.put(pathFactory.getTypeByPath(pathFactory.getPath().get(i)[t]), worldsArray);
                }
            }
        }
        // Only the temporary lookup arrays are cleared. The models stay referenced through the
        // world objects and stay owned by the asset manager.
        modelNames.clear();
        models.clear();
        // The flag is set before the per-type material and node adjustments that follow.
        isDoneLoading = true;
        // The lines below all read index 1, so Rider, Archer, Swordsman, Spearmen, Siege_Weapon
        // and Boat each need at least two paths, or get(1) fails. Each of these instances has its
        // emissive colour removed and its ambient, specular and diffuse colours set; Boat uses a
        // diffuse of 0.7 instead of 0.8.
        ModelInstance modelInstanceRider = worlds.get(TypeObjects.Rider).get(1).getInstance();
        modelInstanceRider.materials.first().remove(ColorAttribute.Emissive);
        modelInstanceRider.materials.first().set(ColorAttribute.createAmbient(0.2f, 0.2f, 0.2f, 1f));
        modelInstanceRider.materials.first().set(ColorAttribute.createSpecular(0.2f, 0.2f, 0.2f, 1f));
        modelInstanceRider.materials.first().set(ColorAttribute.createDiffuse(0.8f, 0.8f, 0.8f, 1f));
        modelInstanceRider.materials.first().set(new BlendingAttribute(1f));
        ModelInstance modelInstanceBoneArcher = worlds.get(TypeObjects.Archer).get(1).getInstance();
        // Archer and Swordsman also get a uniform scale on their first node, and their translation
        // is zeroed.
        modelInstanceBoneArcher.nodes.first().scale.set(336.46735f, 336.46735f, 336.46735f);
        modelInstanceBoneArcher.nodes.first().translation.set(0, 0, 0);
        modelInstanceBoneArcher.materials.first().remove(ColorAttribute.Emissive);
        modelInstanceBoneArcher.materials.first().set(ColorAttribute.createAmbient(0.2f, 0.2f, 0.2f, 1f));
        modelInstanceBoneArcher.materials.first().set(ColorAttribute.createSpecular(0.2f, 0.2f, 0.2f, 1f));
        modelInstanceBoneArcher.materials.first().set(ColorAttribute.createDiffuse(0.8f, 0.8f, 0.8f, 1f));
        ModelInstance modelInstanceSwordsman = worlds.get(TypeObjects.Swordsman).get(1).getInstance();
        modelInstanceSwordsman.nodes.first().scale.set(336.46735f, 336.46735f, 336.46735f);
        modelInstanceSwordsman.nodes.first().translation.set(0, 0, 0);
        modelInstanceSwordsman.materials.first().remove(ColorAttribute.Emissive);
        modelInstanceSwordsman.materials.first().set(ColorAttribute.createAmbient(0.2f, 0.2f, 0.2f, 1f));
        modelInstanceSwordsman.materials.first().set(ColorAttribute.createSpecular(0.2f, 0.2f, 0.2f, 1f));
        modelInstanceSwordsman.materials.first().set(ColorAttribute.createDiffuse(0.8f, 0.8f, 0.8f, 1f));
        ModelInstance modelInstanceSpear = worlds.get(TypeObjects.Spearmen).get(1).getInstance();
        modelInstanceSpear.materials.first().remove(ColorAttribute.Emissive);
        modelInstanceSpear.nodes.first().translation.set(new Vector3(0, 0, 0));
        modelInstanceSpear.materials.first().set(ColorAttribute.createAmbient(0.2f, 0.2f, 0.2f, 1f));
        modelInstanceSpear.materials.first().set(ColorAttribute.createSpecular(0.2f, 0.2f, 0.2f, 1f));
        modelInstanceSpear.materials.first().set(ColorAttribute.createDiffuse(0.8f, 0.8f, 0.8f, 1f));
        ModelInstance modelInstanceSiegeWeapon = worlds.get(TypeObjects.Siege_Weapon).get(1).getInstance();
        modelInstanceSiegeWeapon.materials.first().remove(ColorAttribute.Emissive);
        modelInstanceSiegeWeapon.nodes.first().translation.set(new Vector3(0, 0, 0));
        modelInstanceSiegeWeapon.materials.first().set(ColorAttribute.createAmbient(0.2f, 0.2f, 0.2f, 1f));
        modelInstanceSiegeWeapon.materials.first().set(ColorAttribute.createSpecular(0.2f, 0.2f, 0.2f, 1f));
        modelInstanceSiegeWeapon.materials.first().set(ColorAttribute.createDiffuse(0.8f, 0.8f, 0.8f, 1f));
        ModelInstance modelInstanceBoat = worlds.get(TypeObjects.Boat).get(1).getInstance();
        modelInstanceBoat.materials.first().remove(ColorAttribute.Emissive);
        modelInstanceBoat.nodes.first().translation.set(new Vector3(0, 0, 0));
        modelInstanceBoat.materials.first().set(ColorAttribute.createAmbient(0.2f, 0.2f, 0.2f, 1f));
        modelInstanceBoat.materials.first().set(ColorAttribute.createSpecular(0.2f, 0.2f, 0.2f, 1f));
        modelInstanceBoat.materials.first().set(ColorAttribute.createDiffuse(0.7f, 0.7f, 0.7f, 1f));
        long end = System.nanoTime();
    }

    /**
     * With no replacement type, returns the mesh at index 0 of the type's own list. With a
     * replacement, Archer, Rider, Spearmen and Boat take index 0 of the replacement's list, and
     * every other type takes index 1. For example, type Swordsman with replacement Core returns
     * Core's copied mesh.
     */
    public Mesh getMeshByType(TypeObjects type, TypeObjects typeFromReplace) {
        if (typeFromReplace != null) {
            if (type != TypeObjects.Archer && type != TypeObjects.Rider && type != TypeObjects.Spearmen && type != TypeObjects.Boat) {
                return worlds.get(typeFromReplace).get(1).getMesh();
            } else {
                return worlds.get(typeFromReplace).get(0).getMesh();
            }
        } else {
            return worlds.get(type).get(0).getMesh();
        }
    }

    public WorldObjects getWorldByType(TypeObjects type) {
        return worlds.get(type).get(0);
    }

    /**
     * Core, Torch, Arrow, Spear, Sword and Bow return the instance at index 0. Every other type
     * returns index 1, so those types must have at least two entries.
     */
    public ModelInstance createModelByType(TypeObjects type) {
        switch (type){
            case Core:
            case Torch:
            case Arrow:
            case Spear:
            case Sword:
            case Bow:
                return worlds.get(type).get(0).getInstance();
            default:
                return worlds.get(type).get(1).getInstance();
        }
    }

    /**
     * The static reference is cleared first, so a later ourInstance call never returns this
     * half-torn-down object. Instancing is turned off on all meshes before the asset manager frees
     * its models, and then each mesh is disposed in turn.
     */
    @Override
    public void dispose() {
        modelsCreatorByTypeController = null;
        disabledInstancing();
        assetManager.dispose();
        Iterator<Map.Entry<TypeObjects, ArrayList<WorldObjects>>> it = worlds.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<TypeObjects, ArrayList<WorldObjects>> pair = (Map.Entry) it.next();
            for (WorldObjects model : pair.getValue()) {
                model.getMesh().disableInstancedRendering();
                // An exception from one mesh's dispose is caught and ignored, so the loop still
                // reaches the remaining meshes.
                try {
                    model.getMesh().dispose();
                } catch (Exception e) {}
            }
        }
        worlds.clear();
        assetManager = null;
    }

    /**
     * Does nothing when the map is null or empty. Otherwise it turns off instanced rendering on
     * the mesh of every entry of every type.
     */
    public void disabledInstancing() {
        if (worlds != null && worlds.size() > 0) {
            Iterator it = worlds.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<TypeObjects, ArrayList<WorldObjects>> pair = (Map.Entry) it.next();
                for (WorldObjects model : pair.getValue()) {
                    model.getMesh().disableInstancedRendering();
                }
            }
        }
    }
}
