/*
 * Keeps the 10 by 18 grid of board cells, the currently selected cell and the explosion decals
 * drawn on the ground, all in one shared instance reached through ourInstance. Cells are filled by
 * addCell, then looked up by tap position in getTapCell or updated from saved data in
 * initCellsAfterSave. Explosion decals are queued once per cell and redrawn every frame through a
 * DecalBatch that is built on first use. dispose clears the static instance, so the next
 * ourInstance call starts from an empty grid.
 */
package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.libgdx.model.Cell;

import java.util.ArrayList;

public class CellController implements Disposable {

    /**
     * Created on first use in ourInstance and set back to null by dispose.
     */
    private static CellController cellController;

    private Cell[][] cells;
    private Cell selectedCell;

    public static CellController ourInstance() {
        if (cellController == null) {
            cellController = new CellController();
        }
        return cellController;
    }

    public CellController() {
        if (cells != null) {
            cells = null;
        }
        // The first index is the column (0 to 9) and the second is the row (0 to 17), matching how
        // initCellsAfterSave indexes it.
        cells = new Cell[10][18];
        decals = new ArrayList<>();
        selectedCell = null;
    }

    /**
     * Resets the grid, the decal list and the selection the same way the constructor does, but
     * keeps any existing decalBatch.
     */
    public void dropping() {
        if (cells != null) {
            cells = null;
        }
        cells = new Cell[10][18];
        decals = new ArrayList<>();
        selectedCell = null;
    }

    public void clearIndexes() {
        // Only cells[0][0] is checked before every cell is read, so the whole grid must already be
        // filled through addCell; each cell's detachment index is then set to -1.
        if (cells != null && cells[0][0] != null) {
            for (int i = 0; i < cells.length; i++) {
                for (int j = 0; j < cells[i].length; j++) {
                    cells[i][j].setIndexDetachment(-1);
                }
            }
        }
    }

    public Cell getSelectedCell() {
        return selectedCell;
    }

    public void setSelectedCell(Cell selectedCell) {
        // While the interactive step is -1, any value, including null, is stored; during any other
        // step a null is ignored, so the selection cannot be cleared mid-step.
        if (GameController.ourInstance().interactiveController.getStep() == -1 ||
                (GameController.ourInstance().interactiveController.getStep() != -1 && selectedCell != null ))
        this.selectedCell = selectedCell;
    }

    public Cell[][] getCells() {
        return cells;
    }

    public void addCell(int x, int y, Cell cell) {
        cells[x][y] = cell;
    }

    public Cell getTapCell(float xUnit, float zUnit) {
        if (cells != null && cells[0][0] != null) {
            for (int i = 0; i < cells.length; i++) {
                for (int j = 0; j < cells[i].length; j++) {
                    // The bounds are strict, so a point exactly on a cell edge matches no cell;
                    // the first match in column-then-row order is returned, or null if none
                    // matches.
                    if (xUnit > cells[i][j].getX() && xUnit < cells[i][j].getX2() &&
                            zUnit > cells[i][j].getZ() && zUnit < cells[i][j].getZ2()) {
                        return cells[i][j];
                    }
                }
            }
        }
        return null;
    }

    // DECALS

    private DecalBatch decalBatch;
    private ArrayList<Decal> decals;

    public void createExplosionOnCell(Cell cell) {
        // The per-cell flag stops a cell from getting a second decal when it is hit again.
        if (!cell.isThereAnImageOfAnExplosion()) {
            Decal explosion = Decal.newDecal(190, 188,
                    new TextureRegion(TextureFactory.ourInstance().getGroundExplosian()), true);

            // Decal.setRotation takes yaw, pitch and roll, so this 90 degree pitch lays the decal
            // flat on the ground.
            explosion.setRotation(0, 90, 0);
            explosion.setBlending(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            // For example, a cell with X2 400 and Z2 800 puts the decal centre at (202.5, 3,
            // 602.5), 3 units above ground level.
            explosion.setPosition(new Vector3(cell.getX2() - 197.5F, 3f, cell.getZ2() - 197.5F));
            decals.add(explosion);
            cell.setThereAnImageOfAnExplosion(true);
        }
    }

    public void renderExplosionOnTerrain(Camera camera) {
        // The batch is built once with the first camera passed in; later cameras are ignored until
        // releaseBatch drops the batch.
        if (decalBatch == null) {
            decalBatch = new DecalBatch(new CameraGroupStrategy(camera));
        }
        if (decals.size() > 0) {
            for (Decal decal : decals) {
                decalBatch.add(decal);
            }
            // flush draws and empties the batch, so every decal is added again on each frame.
            decalBatch.flush();
        }
    }

    public void releaseBatch() {
        if (decalBatch != null) {
            decalBatch.dispose();
            decalBatch = null;
        }
    }

    /**
     * Copies only the ground value onto cells already in the grid, indexed by column and then row,
     * so the grid must be filled first.
     */
    public void initCellsAfterSave(ArrayList<Cell> serializableCells) {
        for (Cell cell : serializableCells) {
            cells[cell.getColumn()][cell.getRow()].setGround(cell.getGround());
        }
    }

    @Override
    public void dispose() {
        // Clearing the static reference makes ourInstance build a fresh controller the next time
        // it is called.
        cellController = null;
        if (decalBatch != null) {
            decalBatch.dispose();
        }
        decals.clear();
        selectedCell = null;
        if (cells != null) {
            cells = null;
        }
    }
}
