/*
 * Keeps a single shared 10 by 18 grid of battle cells, the currently selected cell, and the
 * explosion decals drawn on the terrain. Cells are put in with addCell and found from a tap
 * position by getTapCell. createExplosionOnCell queues a decal, and renderExplosionOnTerrain draws
 * the queue each frame through a DecalBatch it creates on first use. dropping resets the grid on
 * the existing instance, while dispose clears the static field so the next ourInstance call builds
 * a new controller.
 */
package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;

import java.util.ArrayList;

public class CellController implements Disposable {

    private Cell[][] cells;
    private Cell selectedCell;
    private ArrayList<Decal> decals;
    private DecalBatch decalBatch;

    private static CellController cellController;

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
        // The first index is the column and the second the row, matching cells[column][row] in
        // initCellsAfterSave.
        cells = new Cell[10][18];
        decals = new ArrayList<>();
        selectedCell = null;
    }

    /**
     * Resets the same state as the constructor but keeps the DecalBatch, so the next render reuses
     * it.
     */
    public void dropping(){
        if (cells != null) {
            cells = null;
        }
        cells = new Cell[10][18];
        decals = new ArrayList<>();
        selectedCell = null;
    }

    public void clearIndexes() {
        if (cells != null) {
            // A filled first slot is taken to mean the whole grid is filled, so every slot must
            // hold a cell by then.
            if (cells[0][0] != null) {
                for (int i = 0; i < cells.length; i++) {
                    for (int j = 0; j < cells[i].length; j++) {
                        cells[i][j].setIndexDetachment(-1);
                    }
                }
            }
        }
    }

    public Cell getSelectedCell() {
        return selectedCell;
    }

    public void setSelectedCell(Cell selectedCell) {
        // Step -1 or 3 stores any value, including null; step 1 changes nothing; any other step
        // stores only a non-null cell, so null cannot clear the selection there.
        if (GameController.ourInstance().interactiveController.getStep() == -1) {
            this.selectedCell = selectedCell;
        } else if (GameController.ourInstance().interactiveController.getStep() != 1 && selectedCell != null) {
            this.selectedCell = selectedCell;
        } else if (GameController.ourInstance().interactiveController.getStep() == 3) {
            this.selectedCell = selectedCell;
        }
    }

    public Cell[][] getCells() {
        return cells;
    }

    public void addCell(int x, int y, Cell cell){
        cells[x][y] = cell;
    }

    public Cell getTapCell(float tapX, float tapY) {
        if (cells != null) {
            if (cells[0][0] != null) {
                for (int x = 0; x < cells.length; x++) {
                    for (int y = 0; y < cells[x].length; y++) {
                        // A tap's Y is compared with the cell's Z range because cells lie on the
                        // ground plane; the bounds are strict, so a tap exactly on an edge matches
                        // no cell, and the first match in column order wins.
                        if (tapX > cells[x][y].getX() && tapX < cells[x][y].getX2()) {
                            if (tapY > cells[x][y].getZ() && tapY < cells[x][y].getZ2()) {
                                return cells[x][y];
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public void createExplosionOnCell(Cell cell) {
        // The flag on the cell keeps a second decal from stacking on the same cell.
        if (!cell.isThereAnImageOfAnExplosion()) {
            Decal dcl = Decal.newDecal(190f, 188f,
                    new TextureRegion(TextureFactory.ourInstance().getGroundExplosian()), true);
            // Pitch 90 lays the decal flat on the ground.
            dcl.setRotation(0, 90, 0);
            dcl.setBlending(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            // Centred 197.5 units in from the cell's far corner (X2, Z2) and 3 units up, so it
            // sits just above the terrain.
            dcl.setPosition(new Vector3(cell.getX2() - 197.5f, 3f, cell.getZ2() - 197.5f));
            decals.add(dcl);
            cell.setThereAnImageOfAnExplosion(true);
        }
    }

    public void renderExplosionOnTerrain(Camera camera) {
        // The camera given on the first call is kept by the group strategy; later camera arguments
        // are ignored until releaseBatch drops the batch.
        if (decalBatch == null) {
            decalBatch = new DecalBatch(new CameraGroupStrategy(camera));
        }

        if (decals.size() > 0) {
            for (Decal decal : decals) {
                decalBatch.add(decal);
            }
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
     * Only the ground value is copied onto the existing cells, so the grid must already be filled
     * and each column and row must lie inside 10 by 18.
     */
    public void initCellsAfterSave(ArrayList<Cell> loadedCells) {
        Cell savedCell;
        for (Cell cell : loadedCells) {
            savedCell = cells[cell.getColumn()][cell.getRow()];
            savedCell.setGround(cell.getGround());
        }
    }

    @Override
    public void dispose() {
        cellController = null;
        releaseBatch();
        decals.clear();
        selectedCell = null;
        if (cells != null) {
            cells = null;
        }
    }
}
