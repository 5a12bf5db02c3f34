/*
 * Holds public lists that sort nodes and vertex arrays into those with bones and those without,
 * plus animation arrays and one VertexAttributes layout; the class has no behaviour of its own.
 */
package com.garvavo.kievanrus.helperClass;

import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.model.Animation;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;

public class Bones {
    public ArrayList<Array<Animation>> animations = new ArrayList<>();
    public ArrayList<float[]> vertexNotBones = new ArrayList<>();
    public ArrayList<float[]> vertexWithBones = new ArrayList<>();
    public VertexAttributes va;
    public ArrayList<Node> bones = new ArrayList<>();
    public ArrayList<Node> notBones = new ArrayList<>();
}
