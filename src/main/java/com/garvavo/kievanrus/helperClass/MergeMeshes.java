/*
 * Combines several indexed meshes into one static mesh and bakes each mesh's transform into its
 * positions. mergeMeshes takes the first mesh's attribute layout as the target and converts any
 * mesh whose attribute count differs, using copyMesh. It then concatenates vertices and indices,
 * shifting each mesh's indices past the vertices before it. copyMesh copies a mesh, can keep only
 * the attributes whose usages are listed, and can reuse identical vertices. The transforms list is
 * read at the same positions as the meshes list.
 */
package com.garvavo.kievanrus.helperClass;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.math.Matrix4;

import java.util.concurrent.CopyOnWriteArrayList;

public class MergeMeshes {
    public static Mesh mergeMeshes(CopyOnWriteArrayList<Mesh> meshes, CopyOnWriteArrayList<Matrix4> transforms) {
        // An empty list gives null, not an empty mesh.
        if (meshes.size() == 0) return null;
        VertexAttributes attributes = meshes.get(0).getVertexAttributes();
        // usage records the first mesh's attribute usages in order, so copyMesh can reduce other
        // meshes to the same layout.
        int[] usage = new int[attributes.size()];
        for (int j = 0; j < attributes.size(); j++) {
            VertexAttribute att = attributes.get(j);
            usage[j] = att.usage;
        }

        int numVerts = 0;
        int numIndices = 0;
        for (int j = 0; j < meshes.size(); j++) {
            Mesh mesh = meshes.get(j);
            VertexAttributes vas = mesh.getVertexAttributes();
            // Only the attribute count is compared, and the converted copy replaces the entry in
            // the caller's list.
            if (vas.size() != attributes.size()) {
                meshes.set(j, copyMesh(mesh, true, false, usage));
                mesh = meshes.get(j);
            }
            // getVertexSize is in bytes, so dividing by 4 gives floats per vertex; e.g. 100
            // vertices of 32 bytes add 800 floats.
            numVerts += (mesh.getNumVertices() * mesh.getVertexSize() / 4);
            numIndices += (mesh.getNumIndices());
        }
        float[] vertices = new float[numVerts];
        short[] indices = new short[numIndices];
        int sVertex = 0;
        int iVertex = 0;
        int sIndex = 0;
        // iIndex advances by numIndices, which is reassigned inside the loop to the current mesh's
        // count, so it always points at the next free slot in indices.
        for (int j = 0, iIndex = 0; j < meshes.size(); j++, iIndex += numIndices) {
            Mesh mesh = meshes.get(j);
            numIndices = mesh.getNumIndices();
            int numVInds = mesh.getNumVertices();
            final int vertexSize = mesh.getVertexSize() / 4;
            int s = numVInds * vertexSize;
            VertexAttribute pVA = mesh.getVertexAttribute(VertexAttributes.Usage.Position);
            int vPOffset = pVA.offset / 4;
            int vPSize = pVA.numComponents;

            mesh.getIndices(indices, iIndex);
            // Shift indices by the number of vertices already merged
            for (int i = iIndex; i < (iIndex + numIndices); i++) {
                // Example: if the meshes before had 24 vertices in all, this mesh's index 0
                // becomes 24.
                indices[i] += sVertex;
            }
            mesh.getVertices(0, s, vertices, iVertex);
            Matrix4 mat = transforms.get(j);
            // Only the position components of the vertices just copied, from vertex sVertex for
            // numVInds vertices, are transformed; other attributes such as normals are left as
            // they were.
            Mesh.transform(mat, vertices, vertexSize, vPOffset, vPSize, sVertex, numVInds);
            sVertex += numVInds;
            iVertex += s;
            sIndex += numIndices;
        }

        // The result is static and uses the first mesh's attributes.
        Mesh result = new Mesh(true, sVertex, sIndex, meshes.get(0).getVertexAttributes());
        result.setVertices(vertices);
        result.setIndices(indices);
        return result;
    }

    /**
     * With usage given, the copy keeps only attributes whose usage appears in the array, in the
     * array's order. With removeDuplicates, an index can point at an earlier output vertex whose
     * kept components all match.
     */
    public static Mesh copyMesh(Mesh mesh, boolean isStatic, boolean removeDuplicates, final int[] usage) {
        final int vertexSize = mesh.getVertexSize() / 4;
        int numVertices = mesh.getNumVertices();
        float[] vertices = new float[vertexSize * numVertices];
        mesh.getVertices(0, vertices.length, vertices);
        short[] checks = null;
        VertexAttribute[] attrs = null;
        int newVertexSize = 0;
        if (usage != null) {
            int size = 0;
            int as = 0;
            for (int i = 0; i < usage.length; i++)
                if (mesh.getVertexAttribute(usage[i]) != null) {
                    size += mesh.getVertexAttribute(usage[i]).numComponents;
                    as++;
                }
            if (size > 0) {
                attrs = new VertexAttribute[as];
                // checks lists, for each kept component, its float offset in the source vertex;
                // e.g. a 3-float position at byte 0 and a 3-float normal at byte 12 give
                // 0,1,2,3,4,5.
                checks = new short[size];
                int idx = -1;
                int ai = -1;
                for (int i = 0; i < usage.length; i++) {
                    VertexAttribute a = mesh.getVertexAttribute(usage[i]);
                    if (a == null) continue;
                    for (int j = 0; j < a.numComponents; j++) {
                        checks[++idx] = (short) (a.offset / 4 + j);
                    }
                    attrs[++ai] = new VertexAttribute(a.usage, a.numComponents, a.alias);
                    newVertexSize += a.numComponents;
                }
            }
        }
        // With no usage array, or none of its usages present, every component is kept in place.
        if (checks == null) {
            checks = new short[vertexSize];
            for (short i = 0; i < vertexSize; i++) checks[i] = i;
            newVertexSize = vertexSize;
        }

        short[] indices = null;
        final int numIndices = mesh.getNumIndices();
        // Filtering and deduplication happen only for indexed meshes.
        if (numIndices > 0) {
            indices = new short[numIndices];
            mesh.getIndices(indices);

            // Rebuild the vertex data when dropping attributes or removing duplicates
            if (removeDuplicates || newVertexSize != vertexSize) {
                // In the worst case there is one output vertex per index, and the buffer is never
                // smaller than the source array.
                float[] tmp = new float[Math.max(vertices.length, newVertexSize * indices.length)];
                numVertices = 0;
                for (int i = 0; i < indices.length; i++) {
                    // Float offset of the source vertex this index points at.
                    final int idx1 = vertexSize * indices[i];
                    int idx2 = -1;
                    if (removeDuplicates) {
                        // A linear search over the output vertices written so far, stopping at the
                        // first match.
                        for (short j = 0; j < numVertices && idx2 < 0; j++) {
                            final int idx3 = newVertexSize * j;
                            boolean found = true;
                            for (int k = 0; k < checks.length && found; k++) {
                                if (tmp[idx3 + k] != vertices[idx1 + checks[k]]) found = false;
                            }
                            if (found) idx2 = j;
                        }
                    }

                    if (idx2 > 0)
                        indices[i] = (short) idx2;
                    else {
                        final int newIndex = newVertexSize * numVertices;
                        for (int j = 0; j < checks.length; j++) {
                            // Output vertices beyond the buffer length are not written.
                            if ((newIndex + j) < tmp.length)
                                tmp[newIndex + j] = vertices[idx1 + checks[j]];
                        }
                        // Each unmatched index gets a new output vertex, numbered in order of
                        // first use.
                        indices[i] = (short) numVertices;
                        numVertices++;
                    }
                }
                vertices = tmp;
            }
        }

        Mesh result;
        // Without a filtered attribute list, the source mesh's attributes are reused.
        if (attrs == null) {
            result = new Mesh(isStatic, numVertices, indices == null ? 0 : indices.length, mesh.getVertexAttributes());
        } else {
            result = new Mesh(isStatic, numVertices, indices == null ? 0 : indices.length, attrs);
        }
        // Only the first numVertices*newVertexSize floats are uploaded, so any unused tail of the
        // rebuilt buffer is ignored.
        result.setVertices(vertices, 0, numVertices * newVertexSize);
        result.setIndices(indices);
        return result;
    }
}
