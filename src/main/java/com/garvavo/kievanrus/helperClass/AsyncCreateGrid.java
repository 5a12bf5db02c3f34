/*
 * Builds, on a background thread, one semi-transparent black mesh of thin strips that outline an
 * 18-column by 10-row grid over the plato, and registers a Cell for each grid square with the cell
 * controller as it goes. All sizes come from the plato controller: its width is split into 18
 * columns centred on x=0, and rows start at its height value and step in z by a tenth of getZ().
 * The first pass walks row by row, drawing strips at every column boundary and creating the cells.
 * The second pass walks column by column, drawing strips at every row boundary. The finished
 * ModelInstance gets depth testing and alpha blending.
 */
package com.garvavo.kievanrus.helperClass;

import android.os.AsyncTask;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.garvavo.kievanrus.controllers.CellController;
import com.garvavo.kievanrus.controllers.GameController;
import com.garvavo.kievanrus.controllers.PlatoController;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.libgdx.model.Cell;

public class AsyncCreateGrid extends AsyncTask<Void, Void, ModelInstance> {

    private ModelInstance createGrid() {
        PlatoController ctrl = GameController.ourInstance().platoController;
        CellController cellController = CellController.ourInstance();
        ModelBuilder modelBuilder = new ModelBuilder();
        modelBuilder.begin();
        MeshPartBuilder builder = modelBuilder.part("gridPart1",  GL20.GL_TRIANGLES,
                new VertexAttributes(new VertexAttribute(VertexAttributes.Usage.Position, 3,
                        "a_position")), new Material(ColorAttribute.createDiffuse(0f, 0f, 0f, 0.6f)));
        // Example: width 36 gives columns 2 wide, and x starts at -18; getZ() of 100 gives rows 10
        // deep.
        float depthSpawnPosition = ctrl.getHeight();
        float widthSpawnPosition = ctrl.getWidth() / 18;
        float newDepth = ctrl.getZ() / 10;
        // Strip thickness is 15% of the cell size measured across the strip.
        float heavyRectangle = 0.15f;
        float depth = ctrl.getWidth()/2*-1;
        // startPosition stays fixed so later rows can be told apart from the first.
        float startPosition = depthSpawnPosition;
        // Lines across the width, one row per depth step; also registers the cells
        for(float i = 0; i <= 10; i ++){
            depth = ctrl.getWidth()/2*-1;
            float width = depth + widthSpawnPosition;
            // widthFirst equals widthSpawnPosition, so with columns 2 wide a strip is 0.3 thick.
            float widthFirst = width - depth;
            float widthRect = widthFirst * heavyRectangle;
            // j runs over all 19 column boundaries; j<18 draws the half-strip to the right of the
            // boundary and j>0 the half to the left, so outer edges get one half and inner edges
            // both.
            for(float j = 0; j <= 18; j++){
                if(j < 18) {
                    // Only the first row, where depthSpawnPosition still equals startPosition (for
                    // a positive step), has strips reaching 10 units forward; later rows reach 10
                    // units back. Every strip sits 0.3 above the y translation of the plato
                    // model's first node, with normal (0,-1,0).
                    if(depthSpawnPosition > startPosition) {
                        builder.rect(depth + widthRect, ctrl.getModelInstance().nodes.first().translation.y + 0.3f, depthSpawnPosition - 10, depth, ctrl.getModelInstance().nodes.first().translation.y + 0.3f, depthSpawnPosition - 10,
                                depth, ctrl.getModelInstance().nodes.first().translation.y + 0.3f, depthSpawnPosition,
                                depth + widthRect, ctrl.getModelInstance().nodes.first().translation.y + 0.3f, depthSpawnPosition,
                                0, -1, 0);
                    }else {
                        builder.rect(depth + widthRect, ctrl.getModelInstance().nodes.first().translation.y + 0.3f, depthSpawnPosition, depth, ctrl.getModelInstance().nodes.first().translation.y + 0.3f, depthSpawnPosition,
                                depth, ctrl.getModelInstance().nodes.first().translation.y + 0.3f, depthSpawnPosition + 10,
                                depth + widthRect, ctrl.getModelInstance().nodes.first().translation.y + 0.3f, depthSpawnPosition + 10,
                                0, -1, 0);
                    }
                }
                if(j > 0) {
                    if(depthSpawnPosition > startPosition) {
                        builder.rect(depth, ctrl.getModelInstance().nodes.first().translation.y + 0.3f, depthSpawnPosition - 10,
                                depth - widthRect, ctrl.getModelInstance().nodes.first().translation.y + 0.3f, depthSpawnPosition - 10,
                                depth - widthRect, ctrl.getModelInstance().nodes.first().translation.y + 0.3f, depthSpawnPosition,
                                depth, ctrl.getModelInstance().nodes.first().translation.y + 0.3f, depthSpawnPosition,
                                0, -1, 0);
                    }else {
                        builder.rect(depth, ctrl.getModelInstance().nodes.first().translation.y + 0.3f, depthSpawnPosition,
                                depth - widthRect, ctrl.getModelInstance().nodes.first().translation.y + 0.3f, depthSpawnPosition,
                                depth - widthRect, ctrl.getModelInstance().nodes.first().translation.y + 0.3f, depthSpawnPosition + 10,
                                depth, ctrl.getModelInstance().nodes.first().translation.y + 0.3f, depthSpawnPosition + 10,
                                0, -1, 0);
                    }
                }

                // Cells are added only while the game is not paused; i==10 and j==18 are closing
                // boundaries with no cell beyond them.
                if(!GameController.ourInstance().isPause) {
                    if (i < 10 && j < 18) {
                        // Corner areas of the grid are sea cells
                        if (j > 18 - 5
                                && (i == 0 || i == 0 + 1 || i == 0 + 2) ||
                                j > 0 - 1
                                        && j < 0 + 4
                                        && (i == 10 - 3 || i == 10 - 2 || i == 10 - 1)) {
                            // The cell spans one column in x and one row step in z at y=0; the
                            // depth index i is stored as column and the width index j as row.
                            Cell model = new Cell(depth, 0, depthSpawnPosition, depth + widthSpawnPosition, 0, depthSpawnPosition + newDepth, TypeObjects.Sea);
                            model.setColumn((int) i);
                            model.setRow((int) j);
                            cellController.addCell((int) i, (int) j, model);
                        } else {
                            Cell model = new Cell(depth, 0, depthSpawnPosition, depth + widthSpawnPosition, 0, depthSpawnPosition + newDepth, TypeObjects.Nothing);
                            model.setColumn((int) i);
                            model.setRow((int) j);
                            cellController.addCell((int) i, (int) j, model);
                        }
                    }
                }

                // Moves x to the next column boundary.
                depth = depth + widthSpawnPosition;

            }
            depthSpawnPosition = depthSpawnPosition + newDepth;
        }

        // Lines along the depth, one column per width step
        depth = ctrl.getWidth()/2*-1;
        float startPositionDepth = startPosition;
        for(float i = 0; i <= 18; i ++){
            depthSpawnPosition = startPositionDepth;
            // This reduces to newDepth, so these strips are 15% of a row step thick.
            float widthRect = (depthSpawnPosition + newDepth - depthSpawnPosition) * heavyRectangle;
            // Strips in this pass run a fixed 10 units along x from each column boundary.
            float width = depth + 10;
            for(float j = 0; j <= 10; j++){
                // As in the first pass, j>0 and j<10 draw the two halves of each row boundary, so
                // the first and last boundaries get one half.
                if(j > 0) {
                    builder.rect(depth, ctrl.getModelInstance().model.nodes.get(0).translation.y + 0.3f, depthSpawnPosition - widthRect, depth, ctrl.getModelInstance().model.nodes.get(0).translation.y + 0.3f, depthSpawnPosition,
                            width, ctrl.getModelInstance().model.nodes.get(0).translation.y + 0.3f, depthSpawnPosition, width, ctrl.getModelInstance().model.nodes.get(0).translation.y + 0.3f, depthSpawnPosition - widthRect,
                            0, -1, 0);
                }
                if(j < 10) {
                    builder.rect(depth, ctrl.getModelInstance().model.nodes.get(0).translation.y + 0.3f, depthSpawnPosition, depth, ctrl.getModelInstance().model.nodes.get(0).translation.y + 0.3f, depthSpawnPosition + widthRect - 10,
                            width, ctrl.getModelInstance().model.nodes.get(0).translation.y + 0.3f, depthSpawnPosition + widthRect - 10, width, ctrl.getModelInstance().model.nodes.get(0).translation.y + 0.3f, depthSpawnPosition,
                            0, -1, 0);
                }
                depthSpawnPosition += newDepth;
            }
            depth = depth + widthSpawnPosition;
        }

        ModelInstance modelInstance = new ModelInstance(modelBuilder.end());
        // Both attributes are set on the built material; blending with SRC_ALPHA and
        // ONE_MINUS_SRC_ALPHA lets the 0.6 diffuse alpha show the plato through the lines.
        modelInstance.materials.first().set(new DepthTestAttribute(true));
        modelInstance.materials.first().set(new BlendingAttribute(GL30.GL_SRC_ALPHA, GL30.GL_ONE_MINUS_SRC_ALPHA));
        return modelInstance;

    }

    @Override
    protected ModelInstance doInBackground(Void... voids) {
        // The grid is returned as the task result, and the cell registration happens as a side
        // effect of the same call.
        return createGrid();
    }
}
