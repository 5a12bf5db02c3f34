package com.garvavo.kievanrus.helperClass;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.controllers3DBattle.ModelsCreatorByTypeController;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model3DBattle.WorldObjects;

import java.util.ArrayList;
import java.util.Map;

/**
 * Instanced drawing of the landscape (hills and trees) with frustum culling. Each type's mesh gets
 * one instance per placed object, 7 floats each as in InstancedInfo.getData(): i_offset (x, y, z)
 * and rt (unused, then the rotation about X, Y and Z). Only instances inside the camera frustum
 * are uploaded.
 */
public class FrustumCullingHelper implements Disposable {

    /**
     * Landscape types drawn instanced, in this order: with hills on the map meshInstanced holds
     * the hill mesh at 0 and the tree mesh at 1, without hills the tree mesh at 0.
     */
    private static final TypeObjects[] INSTANCED_TYPES = {TypeObjects.Hill, TypeObjects.Tree};

    protected ArrayList<Mesh> meshInstanced = new ArrayList<>();

    /**
     * Enables instanced rendering on the mesh of every landscape type present in models, sized for
     * all of its objects, and uploads the visible ones.
     */
    public void activateInstancingForWorld(Map<TypeObjects, ArrayList<InstancedInfo>> models) {
        meshInstanced.clear();
        for (TypeObjects type : INSTANCED_TYPES) {
            if (models.get(type) == null) {
                continue;
            }
            Mesh mesh = ModelsCreatorByTypeController.ourInstance().getMeshByType(type, null);
            if (mesh.isInstanced()) {
                mesh.disableInstancedRendering();
            }
            mesh.enableInstancedRendering(true, Math.max(1, models.get(type).size()),
                    new VertexAttribute(VertexAttributes.Usage.Position, 3, "i_offset"),
                    new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, "rt"));
            meshInstanced.add(mesh);
        }
        reBuildVisibleCache(models);
    }

    /**
     * Marks each landscape object visible when its bounding sphere (the type's model sphere moved
     * to the object's position) is inside the camera frustum, and returns how many are.
     */
    public int FrustumCullingWorld(Camera camera, Map<TypeObjects, ArrayList<InstancedInfo>> models) {
        int count = 0;
        for (TypeObjects type : INSTANCED_TYPES) {
            if (models.get(type) == null) {
                continue;
            }
            WorldObjects world = ModelsCreatorByTypeController.ourInstance().getWorldByType(type);
            Vector3 center = new Vector3();
            for (InstancedInfo info : models.get(type)) {
                center.set(info.getPosition()).add(world.getCenter());
                boolean visible = camera.frustum.sphereInFrustum(center, world.getRadius());
                info.setVisible(visible);
                if (visible) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Uploads the data of the visible objects of each instanced type to its mesh; a type with
     * nothing visible draws no instance.
     */
    public void reBuildVisibleCache(Map<TypeObjects, ArrayList<InstancedInfo>> models) {
        int index = 0;
        for (TypeObjects type : INSTANCED_TYPES) {
            if (models.get(type) == null || index >= meshInstanced.size()) {
                continue;
            }
            float[] data = new float[models.get(type).size() * 7];
            int size = 0;
            for (InstancedInfo info : models.get(type)) {
                if (info.isVisible()) {
                    System.arraycopy(info.getData(), 0, data, size, 7);
                    size += 7;
                }
            }
            meshInstanced.get(index).setInstanceData(data, 0, size);
            index++;
        }
    }

    @Override
    public void dispose() {
        for (Mesh mesh : meshInstanced) {
            if (mesh.isInstanced()) {
                mesh.disableInstancedRendering();
            }
        }
        meshInstanced.clear();
    }
}
