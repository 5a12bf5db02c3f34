/*
 * Works out where the selected battle detachment can move on a grid of columns 0 to 9 and rows 0
 * to 17, draws that area as an outline mesh, finds step-by-step paths inside it, decides which
 * cells are valid targets and places sword decals under enemy units in reach. WavePropagation runs
 * a breadth-first wave that numbers cells by step distance from the detachment's cell.
 * drawTerritory then keeps only cells that getPath can actually reach and outlines them. getPath
 * reruns the wave in attack mode toward one target, walks the numbers back to the start and hands
 * the list to normalizePath, which tags directions, trims it and may retry through a diagonal
 * neighbour. The search box, step counter, reached-cell bounds and finish cell are shared fields,
 * so each call overwrites state that the next one reads.
 */
package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.MapType;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton reached through ourInstance. Throughout, a cell's row serves as x and its column as y,
 * and the working array is indexed cells[column][row].
 */
public class CloseGridController implements Disposable {
    /**
     * Smallest and largest row and column reached by the last movement wave. They start at -1 and
     * are updated only when WavePropagation runs in movement mode without a bot target; later they
     * decide whether lake halves count as inside the area.
     */
    private int CurrentStartX = -1;
    private int CurrentFinishX = -1;
    private int CurrentFinishY = -1;
    private int CurrentStartY = -1;
    /**
     * Cells copied into cellsWhichAreAvailable while the outline grid is built; drawTerritory
     * removes them from that list again once drawing is done.
     */
    private ArrayList<Cell> cellsToBeDeleted;
    /**
     * Original target kept while normalizePath retries through diagonal neighbours; a retried
     * getPath puts it first in readyPath, so after reversal it ends the path.
     */
    private Cell saveFinishCell;
    /**
     * Number of dash segments along each cell edge, and the divisor for incX and incZ.
     */
    private int countSteps;
    /**
     * Each flag marks one diagonal retry around saveFinishCell as tried, so each of the four runs
     * at most once until toDefaultValue clears them; isRecursiveCall reads them together.
     */
    private boolean isCallOne;
    private boolean isCallTwo;
    private boolean isCallThree;
    private boolean isCallFour;
    /**
     * True when finishCell holds a bot detachment; while set, the wave leaves the reached-cell
     * bounds alone.
     */
    private boolean isAttack;
    /**
     * Cells given a sword decal; addSwordsUnderBotsUnits appends here even when no sword texture
     * is loaded.
     */
    private ArrayList<Cell> cellsWithSwords;
    private GameController gameController;
    /**
     * Toggled by changeColor on every dash segment so edges alternate red and white;
     * toLastStateColor reads it to repeat the last colour without toggling.
     */
    private boolean isWhite = false;
    /**
     * Search box in grid indices, clamped by calculatePlace to columns 0-9 and rows 0-17. The
     * wave, isPathAllowed and the diagonal retries all stay inside it, and setBonusBot or
     * removeBonusBot can shift it.
     */
    private int positionStartY = -1;
    private int positionFinishY = -1;
    private int positionStartX = -1;
    private int positionFinishX = -1;
    private boolean isVisibleBorder;

    public boolean isVisibleBorder() {
        return isVisibleBorder;
    }

    public void setVisibleBorder(boolean visibleBorder) {
        isVisibleBorder = visibleBorder;
    }

    /**
     * Jagged array with one entry per column of the search box, each holding that column's area
     * cells in row order; entries stay null for columns with no qualifying cell.
     */
    private Cell[][] grid;
    /**
     * Length of one dash segment, 400 / countSteps, so 80 with five steps.
     */
    private float incZ;
    private float incX;
    /**
     * Wave counter. After a wave it equals the highest value just assigned, and getPath counts it
     * down to 0 while walking a path back, so the two must run in that order.
     */
    private int step = 0;
    /**
     * Copy of the outer array only, taken at construction: the row arrays and Cell objects stay
     * shared with the array getCells returned then, so wave values written here land on those same
     * cells.
     */
    private Cell[][] cells;
    /**
     * Copy of the current path target; a non-null value makes the wave look for it, and every
     * finished path search sets it back to null.
     */
    private Cell finishCell = null;
    private boolean isSelectedArch = false;
    /**
     * Buffer for getPath's backward walk; cleared at the start of each search and reversed in
     * place by normalizePath.
     */
    private ArrayList<Cell> readyPath;
    /**
     * Sword decals to render under enemy units; a CopyOnWriteArrayList, so readers can iterate it
     * while it is cleared or refilled.
     */
    private CopyOnWriteArrayList<Decal> swordUnderBotsUnits;
    private static CloseGridController closeGridController;
    /**
     * Cells forming the movement area: filled while the grid is built, pruned in drawTerritory,
     * and stripped of the grid cells again when drawing ends.
     */
    private CopyOnWriteArrayList<Cell> cellsWhichAreAvailable;
    /**
     * The pruned area that outlives drawing; botInRange and isSelectedCellOnGrid read it, and only
     * a movement-mode wave clears it.
     */
    private CopyOnWriteArrayList<Cell> copyCellsWhichAreAvailable;

    /**
     * Returns the live list, so callers see later clears and additions.
     */
    public CopyOnWriteArrayList<Decal> getSwordUnderBotsUnits() {
        return swordUnderBotsUnits;
    }

    /**
     * Creates the shared instance on first use; later calls return the same object until dispose
     * drops it.
     */
    public static CloseGridController ourInstance() {
        if (closeGridController == null) {
            closeGridController = new CloseGridController();
        }
        return closeGridController;
    }

    /**
     * Five segments per edge give incX and incZ of 80. The constructor reads CellController's grid
     * and both controller singletons, so the grid must be available when the first instance is
     * built.
     */
    public CloseGridController() {
        countSteps = 5;
        incZ = 400f / (float) countSteps;
        incX = 400f / (float) countSteps;
        cellsWithSwords = new ArrayList<>();
        isAttack = false;
        this.finishCell = null;
        readyPath = new ArrayList<>();
        cellController = CellController.ourInstance();
        cells = cellController.getCells().clone();
        swordUnderBotsUnits = new CopyOnWriteArrayList<>();
        this.gameController = GameController.ourInstance();
        cellsWhichAreAvailable = new CopyOnWriteArrayList<>();
        copyCellsWhichAreAvailable = new CopyOnWriteArrayList<>();
    }

    /**
     * Records the cell, then, when the sword texture exists, builds a 395 by 390 decal rotated 90
     * degrees in pitch and sets it 1.5 units up at the cell's centre.
     */
    public void addSwordsUnderBotsUnits(Cell cell) {
        cellsWithSwords.add(cell);
        if (TextureFactory.ourInstance().getSword() != null) {

            Decal sword = Decal.newDecal(395, 390, new TextureRegion(TextureFactory.ourInstance().getSword()), true);
            sword.setRotation(0, 90, 0);
            sword.setBlending(770, 771);
            // Centre is X + (X2 - X) / 2 and likewise for Z; for a cell spanning X 0 to 400 that
            // gives 200.
            sword.setPosition(cell.getX() + ((cell.getX2() - cell.getX()) / 2), 1.5f, cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2));
            swordUnderBotsUnits.add(sword);
        }
    }

    private boolean isAttack() {
        return isAttack;
    }

    /**
     * Builds the search box: yL columns and xL rows either side of the start cell, clamped to the
     * grid. Example: start at column 2, row 16 with xL = yL = 3 gives columns 0..5 and rows
     * 13..17.
     */
    public void calculatePlace(Cell startCell, int xL, int yL) {
        positionStartY = Math.max(startCell.getColumn() - (yL), 0);
        positionFinishY = Math.min(startCell.getColumn() + (yL), 9);
        positionStartX = Math.max(startCell.getRow() - (xL), 0);
        positionFinishX = Math.min(startCell.getRow() + (xL), 17);
    }

    private void setStartCell(Cell cell) {
        cell.setValue(0);
    }

    /**
     * Numbers cells by step distance from currentCell inside a box of xL rows and yL columns. With
     * isNotAttack true it resets every cell, records reached-cell bounds, builds the outline grid
     * and returns the drawn area. With false it relies on getPath having reset the cells and set
     * finishCell, ends once the wave touches that cell, returns null and leaves step for the
     * backward walk.
     */
    public ModelInstance WavePropagation(Cell currentCell, int xL, int yL, boolean isNotAttack) {
        // Movement mode starts from a clean grid: free land cells become -1, and sea, lake and
        // occupied cells -2, which normal expansion skips.
        if (isNotAttack) {
            toNormalArray(false);
        }
        // Archers on a hill get two extra cells of reach for the duration of the wave; the box is
        // shrunk back near the end.
        if (this.gameController.selectedDetachments != null && currentCell != null && currentCell.getGround() == TypeObjects.Hill && this.gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Archer) {
            xL += 2;
            yL += 2;
        }
        isAttack = false;
        boolean stopWave = true;
        calculatePlace(currentCell, xL, yL);
        setStartCell(currentCell);
        // A target holding a bot detachment switches on attack mode, which freezes the
        // reached-cell bounds below.
        if (finishCell != null) {
            isAttack = gameController.getDetachmentByIndex(finishCell.getIndexDetachment(), Side.BOT) != null;
        }
        // The copy is cleared only in movement mode, so an attack-mode wave from getPath keeps the
        // drawn area for later selection checks.
        if (cellsWhichAreAvailable != null) {
            cellsWhichAreAvailable.clear();
        }
        if (copyCellsWhichAreAvailable != null && isNotAttack) {
            copyCellsWhichAreAvailable.clear();
        }
        // Bounds start as the start cell itself and widen as the wave reaches new cells.
        if (!isAttack() && isNotAttack) {
            CurrentStartX = currentCell.getRow();
            CurrentFinishX = currentCell.getRow();
            CurrentStartY = currentCell.getColumn();
            CurrentFinishY = currentCell.getColumn();
        }

        step = 0;
        // The start cell is step 0; each pass expands from every cell whose value equals the
        // current step.
        cells[currentCell.getColumn()][currentCell.getRow()].setValue(0);

        // Each pass scans the whole box and gives every still-free (-1) neighbour of a step-s cell
        // the value s+1 across all eight directions, so a diagonal move costs one step like a
        // straight one. Cells already numbered or blocked keep their value, so each cell ends with
        // its shortest step count.
        do {
            for (int y = positionStartY; y <= positionFinishY; y++) {
                for (int x = positionStartX; x <= positionFinishX; x++) {
                    if (cells[y][x].getValue() == step) {
                        if (y - 1 >= positionStartY) {
                            if (cells[(y - 1)][x].getValue() == -1) {
                                cells[(y - 1)][x].setValue(step + 1);
                                // Widens the reached-cell bounds, but only for a movement wave
                                // without a bot target.
                                if (CurrentStartY > cells[(y - 1)][x].getColumn() && !isAttack() && isNotAttack) {
                                    CurrentStartY = cells[(y - 1)][x].getColumn();
                                }
                            }
                            if (cells[(y - 1)][x].getGround() != TypeObjects.Sea) {
                                cellsWhichAreAvailable.add(cells[(y - 1)][x]);
                            }
                        }

                        if (x - 1 >= positionStartX) {
                            if (cells[y][(x - 1)].getValue() == -1) {
                                cells[y][(x - 1)].setValue(step + 1);
                                if (CurrentStartX > cells[y][(x - 1)].getRow() && !isAttack() && isNotAttack) {
                                    CurrentStartX = cells[y][(x - 1)].getRow();
                                }
                            }
                            if (cells[y][(x - 1)].getGround() != TypeObjects.Sea) {
                                cellsWhichAreAvailable.add(cells[y][(x - 1)]);
                            }

                        }

                        if (x + 1 <= positionFinishX) {
                            if (cells[y][(x + 1)].getValue() == -1) {
                                cells[y][(x + 1)].setValue(step + 1);
                                if (CurrentFinishX < cells[y][(x + 1)].getRow() && !isAttack() && isNotAttack) {
                                    CurrentFinishX = cells[y][(x + 1)].getRow();
                                }
                            }
                            if (cells[y][(x + 1)].getGround() != TypeObjects.Sea) {
                                cellsWhichAreAvailable.add(cells[y][(x + 1)]);
                            }

                        }
                        if (y + 1 <= positionFinishY) {
                            if (cells[(y + 1)][x].getValue() == -1) {
                                cells[(y + 1)][x].setValue(step + 1);
                                if (CurrentFinishY < cells[(y + 1)][x].getColumn() && !isAttack() && isNotAttack) {
                                    CurrentFinishY = cells[(y + 1)][x].getColumn();
                                }
                            }
                            if (cells[(y + 1)][x].getGround() != TypeObjects.Sea) {
                                cellsWhichAreAvailable.add(cells[(y + 1)][x]);
                            }

                        }


                        // Diagonal neighbours can move both a column bound and a row bound at
                        // once.
                        if (y - 1 >= positionStartY && x - 1 >= positionStartX) {
                            if (cells[(y - 1)][x - 1].getValue() == -1) {
                                cells[(y - 1)][x - 1].setValue(step + 1);
                                if (CurrentStartY > cells[(y - 1)][x - 1].getColumn() && !isAttack() && isNotAttack) {
                                    CurrentStartY = cells[(y - 1)][x - 1].getColumn();
                                }
                                if (CurrentStartX > cells[(y - 1)][x - 1].getRow() && !isAttack() && isNotAttack) {
                                    CurrentStartX = cells[(y - 1)][x - 1].getRow();
                                }
                            }
                            if (cells[(y - 1)][x - 1].getGround() != TypeObjects.Sea) {
                                cellsWhichAreAvailable.add(cells[(y - 1)][x - 1]);
                            }

                        }
                        if (y + 1 <= positionFinishY && x - 1 >= positionStartX) {
                            if (cells[(y + 1)][x - 1].getValue() == -1) {
                                cells[(y + 1)][x - 1].setValue(step + 1);
                                if (CurrentFinishY < cells[(y + 1)][x - 1].getColumn() && !isAttack() && isNotAttack) {
                                    CurrentFinishY = cells[(y + 1)][x - 1].getColumn();
                                }
                                if (CurrentStartX > cells[(y + 1)][x - 1].getRow() && !isAttack() && isNotAttack) {
                                    CurrentStartX = cells[(y + 1)][x - 1].getRow();
                                }
                            }
                            if (cells[(y + 1)][x - 1].getGround() != TypeObjects.Sea) {
                                cellsWhichAreAvailable.add(cells[(y + 1)][x - 1]);
                            }

                        }
                        if (y + 1 <= positionFinishY && x + 1 <= positionFinishX) {
                            if (cells[(y + 1)][x + 1].getValue() == -1) {
                                cells[(y + 1)][x + 1].setValue(step + 1);
                                if (CurrentFinishY < cells[(y + 1)][x + 1].getColumn() && !isAttack() && isNotAttack) {
                                    CurrentFinishY = cells[(y + 1)][x + 1].getColumn();
                                }
                                if (CurrentFinishX < cells[(y + 1)][x + 1].getRow() && !isAttack() && isNotAttack) {
                                    CurrentFinishX = cells[(y + 1)][x + 1].getRow();
                                }
                            }
                            if (cells[(y + 1)][x + 1].getGround() != TypeObjects.Sea) {
                                cellsWhichAreAvailable.add(cells[(y + 1)][x + 1]);
                            }

                        }
                        if (y - 1 >= positionStartY && x + 1 <= positionFinishX) {
                            if (cells[(y - 1)][x + 1].getValue() == -1) {
                                cells[(y - 1)][x + 1].setValue(step + 1);
                                if (CurrentStartY > cells[(y - 1)][x + 1].getColumn() && !isAttack() && isNotAttack) {
                                    CurrentStartY = cells[(y - 1)][x + 1].getColumn();
                                }
                                if (CurrentFinishX < cells[(y - 1)][x + 1].getRow() && !isAttack() && isNotAttack) {
                                    CurrentFinishX = cells[(y - 1)][x + 1].getRow();
                                }
                            }
                            if (cells[(y - 1)][x + 1].getGround() != TypeObjects.Sea) {
                                cellsWhichAreAvailable.add(cells[(y - 1)][x + 1]);
                            }

                        }

                        // In attack mode the target is usually occupied and so marked -2, which
                        // normal expansion never enters. These checks match it by row and column,
                        // give it step+1 anyway and end the wave after this pass. Example: a bot
                        // two cells right of the start is touched while step is 1 and gets value
                        // 2.
                        if (!isNotAttack) {
                            if (y - 1 >= positionStartY && cells[y - 1][x].getRow() == finishCell.getRow() && cells[y - 1][x].getColumn() == finishCell.getColumn()) {
                                stopWave = false;
                                cells[(y - 1)][x].setValue(step + 1);
                            }

                            if (x - 1 >= positionStartX && cells[y][x - 1].getColumn() == finishCell.getColumn() && cells[y][x - 1].getRow() == finishCell.getRow()) {
                                stopWave = false;
                                cells[y][x - 1].setValue(step + 1);
                            }
                            if (y + 1 <= positionFinishY && cells[y + 1][x].getRow() == finishCell.getRow() && cells[y + 1][x].getColumn() == finishCell.getColumn()) {
                                stopWave = false;
                                cells[y + 1][x].setValue(step + 1);
                            }
                            if (x + 1 <= positionFinishX && cells[y][x + 1].getColumn() == finishCell.getColumn() && cells[y][x + 1].getRow() == finishCell.getRow()) {
                                stopWave = false;
                                cells[y][x + 1].setValue(step + 1);
                            }

                            if (y - 1 >= positionStartY && x - 1 >= positionStartX && cells[y - 1][x - 1].getRow() == finishCell.getRow() && cells[y - 1][x - 1].getColumn() == finishCell.getColumn()) {
                                stopWave = false;
                                cells[(y - 1)][x - 1].setValue(step + 1);
                            }
                            if (y + 1 <= positionFinishY && x - 1 >= positionStartX && cells[y + 1][x - 1].getRow() == finishCell.getRow() && cells[y + 1][x - 1].getColumn() == finishCell.getColumn()) {
                                stopWave = false;
                                cells[y + 1][x - 1].setValue(step + 1);
                            }
                            if (y + 1 <= positionFinishY && x + 1 <= positionFinishX && cells[y + 1][x + 1].getRow() == finishCell.getRow() && cells[y + 1][x + 1].getColumn() == finishCell.getColumn()) {
                                stopWave = false;
                                cells[y + 1][x + 1].setValue(step + 1);
                            }
                            if (y - 1 >= positionStartY && x + 1 <= positionFinishX && cells[y - 1][x + 1].getRow() == finishCell.getRow() && cells[y - 1][x + 1].getColumn() == finishCell.getColumn()) {
                                stopWave = false;
                                cells[y - 1][x + 1].setValue(step + 1);
                            }
                        }
                    }
                }
            }

            // After the increment step equals the value just assigned, so when the target was
            // touched step equals the target's own value.
            step++;
            // Ends after the detachment's step count when isQueuePlayer is set, otherwise after
            // positionFinishX * positionFinishY passes, for example 17 * 9 = 153. A pass that
            // numbers nothing does not end the wave by itself.
            if (gameController.isQueuePlayer ? step >= gameController.selectedDetachments.getCountStep() : step >= positionFinishX * positionFinishY) {
                stopWave = false;
            }

        } while (stopWave);
        // Starts a fresh removal list and empties the area before the grid pass refills it.
        cellsToBeDeleted = new ArrayList<>();
        cellsWhichAreAvailable.clear();

        // Builds grid column by column; ind counts the qualifying cells of one column to size that
        // column's array.
        if (isNotAttack) {
            grid = new Cell[positionFinishY - positionStartY + 1][];
            int index = 0;
            int ind = 0;
            for (int y = positionStartY; y <= positionFinishY; y++) {
                for (int x = positionStartX; x <= positionFinishX; x++) {
                    // Since && binds tighter than ||, a cell qualifies if the wave numbered it, or
                    // it holds a detachment and is not sea, or it is lake.
                    if (cells[y][x].getValue() >= 0 || (cells[y][x].getIndexDetachment() > -1) && cells[y][x].getGround() != TypeObjects.Sea || cells[y][x].getGround() == TypeObjects.Lake) {
                        ind++;
                    }
                }
                if (ind > 0) {
                    int i = 0;
                    boolean isNeedContinue = false;
                    for (int x = positionStartX; x <= positionFinishX; x++) {
                        if (cells[y][x].getValue() >= 0 || (cells[y][x].getIndexDetachment() > -1) && cells[y][x].getGround() != TypeObjects.Sea || cells[y][x].getGround() == TypeObjects.Lake) {
                            // A lake half at the box's first row whose left partner lies just
                            // outside the box gets one extra slot so the partner can be stored
                            // beside it; isNeedContinue limits this to one extension per lake. The
                            // else branch covers a partner just past the box's last row.
                            if (!isNeedContinue && cells[y][x].getGround() == TypeObjects.Lake && (cells[y][x].getRow() - 1 >= 0 && cells[y][x].getRow() - 1 < positionStartX) && cellController.getCells()[cells[y][x].getColumn()][cells[y][x].getRow() - 1].getGround() == TypeObjects.Lake) {
                                ind++;
                                // Grows the column's array by one, keeping the cells already
                                // stored.
                                Cell repeat[] = grid[index];
                                grid[index] = new Cell[ind];
                                if (repeat != null) {
                                    System.arraycopy(repeat, 0, grid[index], 0, repeat.length);
                                }
                                isNeedContinue = true;

                            } else if (!isNeedContinue && cells[y][x].getGround() == TypeObjects.Lake && (cells[y][x].getRow() + 1 <= 17 && cells[y][x].getRow() + 1 > positionFinishX) && cellController.getCells()[cells[y][x].getColumn()][cells[y][x].getRow() + 1].getGround() == TypeObjects.Lake) {
                                ind++;
                                Cell repeat[] = grid[index];
                                grid[index] = new Cell[ind];
                                if (repeat != null) {
                                    System.arraycopy(repeat, 0, grid[index], 0, repeat.length);
                                }
                                isNeedContinue = true;
                            }
                            // The first qualifying cell of a column allocates its array at the
                            // counted size.
                            if (grid[index] == null) {
                                grid[index] = new Cell[ind];
                            }
                            grid[index][i] = cells[y][x];
                            i++;
                            cellsWhichAreAvailable.add(cells[y][x]);
                            cellsToBeDeleted.add(cells[y][x]);
                            // Right after a lake half is stored, its partner from outside the box
                            // is appended and added to both lists, and the flag is cleared so the
                            // next lake starts over.
                            if (isNeedContinue && cells[y][x].getGround() == TypeObjects.Lake && (cells[y][x].getRow() - 1 >= 0) && cellController.getCells()[cells[y][x].getColumn()][cells[y][x].getRow() - 1].getGround() == TypeObjects.Lake) {

                                grid[index][i] = cells[y][x - 1];
                                i++;
                                cellsWhichAreAvailable.add(cells[y][x - 1]);
                                cellsToBeDeleted.add(cells[y][x - 1]);
                                isNeedContinue = false;
                            } else if (isNeedContinue && cells[y][x].getGround() == TypeObjects.Lake && (cells[y][x].getRow() + 1 <= 17) && cellController.getCells()[cells[y][x].getColumn()][cells[y][x].getRow() + 1].getGround() == TypeObjects.Lake) {
                                grid[index][i] = cells[y][x + 1];
                                i++;
                                cellsWhichAreAvailable.add(cells[y][x + 1]);
                                cellsToBeDeleted.add(cells[y][x + 1]);
                                isNeedContinue = false;
                            }

                        }
                    }
                    // Reset per column; a column with no qualifying cells leaves its grid entry
                    // null.
                    ind = 0;
                }
                index++;
            }
        }

        // Undoes the hill bonus and rebuilds the box, so later isPathAllowed checks use the normal
        // range.
        if ( gameController.selectedDetachments != null && currentCell.getGround() == TypeObjects.Hill && gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Archer) {
            xL -= 2;
            yL -= 2;
            calculatePlace(currentCell, xL, yL);
        }
        // drawTerritory's instance is wrapped in a new ModelInstance of the same model.
        if (isNotAttack) {
            return new ModelInstance(drawTerritory());
        }
        return null;
    }

    /**
     * Turns the movement area into an outline mesh. It first prunes cells that getPath cannot
     * reach within the detachment's step count, keeping lake halves whose partner is in reach,
     * then draws 10-unit strips on every edge of a remaining grid cell whose neighbour is outside
     * the area or off the map. It needs WavePropagation's grid and lists and a selected
     * detachment.
     */
    public ModelInstance drawTerritory() {
        Color polygonFill = Color.WHITE;
        ModelBuilder modelBuilderPath = new ModelBuilder();
        modelBuilderPath.begin();
        MeshPartBuilder meshPathBuilder = modelBuilderPath.part("close", 4, 3, new Material());
        // Edges bordering land use this fill: green on winter maps, white otherwise.
        polygonFill = WorldModelsController.ourInstance().mapType == MapType.WINTER ? Color.GREEN : Color.WHITE;
        // Keeps the detachment's own cell in the area when the selected cell is missing from it.
        if (!cellsWhichAreAvailable.contains(gameController.cellController.getSelectedCell())) {
            cellsWhichAreAvailable.add(gameController.selectedDetachments.getCellDetachment());
        }
        // Appends rather than replaces; after a movement wave has cleared the copy it mirrors the
        // current area.
        copyCellsWhichAreAvailable.addAll(cellsWhichAreAvailable);
        int maxPath = 0;
        boolean isDisabledOneWay = false;
        int addLake = 0;
        // Removing from the list being looped over is allowed because CopyOnWriteArrayList
        // iterates a snapshot.
        for (Cell cell : copyCellsWhichAreAvailable) {
            if (!cell.equals(gameController.cellController.getSelectedCell())) {
                // Each candidate costs a full attack-mode wave and backward walk inside getPath.
                ArrayList<Cell> readyPath = getPath(cell, false, gameController.selectedDetachments, gameController.selectedDetachments.getTypeObjects(), false);
                if (readyPath != null) {
                    // A path may include the detachment's own cell, so one extra entry is allowed
                    // then. Example: with a step count of 3, a path containing the start cell may
                    // hold 4 cells, otherwise 3.
                    maxPath = readyPath.contains(gameController.cellController.getSelectedCell()) == true ? gameController.selectedDetachments.getCountStep() + 1 : gameController.selectedDetachments.getCountStep();
                    // An occupied or lake cell whose path is empty cannot be entered.
                    isDisabledOneWay = (cell.getIndexDetachment() > -1 || cell.getGround() == TypeObjects.Lake) && readyPath.size() == 0;
                }

                // A cell is dropped when getPath returns null (outside the box or nothing
                // selected), when it is disabled, or when its path ends on an occupied or lake
                // cell and is longer than maxPath.
                if (isDisabledOneWay || (readyPath != null && readyPath.size() > 0 && (readyPath.get(readyPath.size() - 1).getIndexDetachment() > -1 || readyPath.get(readyPath.size() - 1).getGround() == TypeObjects.Lake) && readyPath.size() > maxPath) || readyPath == null) {
                    // For lake halves, addLake counts halves whose partner's own path stays within
                    // range; a half is kept while addLake is non-zero.
                    if (cell.getGround() == TypeObjects.Lake) {
                        if (cell.getRow() + 1 <= 17 && cellController.getCells()[cell.getColumn()][cell.getRow() + 1].getGround() == TypeObjects.Lake) {
                            // Partner outside the reached-cell bounds: the lake is treated as
                            // unreachable.
                            if (cell.getRow() + 1 < CurrentStartX || cell.getRow() + 1 > CurrentFinishX || cell.getColumn() < CurrentStartY || cell.getColumn() > CurrentFinishY) {
                                addLake = 0;
                            } else {
                                if (cell.getRow() + 1 <= 17 && cellController.getCells()[cell.getColumn()][cell.getRow() + 1].getGround() == TypeObjects.Lake) {
                                    ArrayList<Cell> readyPath2 = getPath(cellController.getCells()[cell.getColumn()][cell.getRow() + 1], false, gameController.selectedDetachments, gameController.selectedDetachments.getTypeObjects(), false);
                                    if (readyPath2 != null && readyPath2.contains(gameController.cellController.getSelectedCell())) {
                                        maxPath = gameController.selectedDetachments.getCountStep() + 1;
                                    } else {
                                        maxPath = gameController.selectedDetachments.getCountStep();
                                    }
                                    // Partner reachable within range counts toward the pair;
                                    // anything else resets the count.
                                    if (readyPath2 != null && readyPath2.size() > 0 && readyPath2.get(readyPath2.size() - 1).getGround() == TypeObjects.Lake && readyPath2.size() <= maxPath) {
                                        addLake++;
                                    } else {
                                        addLake = 0;
                                    }
                                }

                            }

                        } else if (cell.getRow() - 1 >= 0 && cellController.getCells()[cell.getColumn()][cell.getRow() - 1].getGround() == TypeObjects.Lake) {
                            if (cell.getRow() - 1 < CurrentStartX || cell.getRow() - 1 > CurrentFinishX || cell.getColumn() < CurrentStartY || cell.getColumn() > CurrentFinishY) {
                                addLake = 0;
                            } else {
                                if (cell.getRow() - 1 >= 0 && cellController.getCells()[cell.getColumn()][cell.getRow() - 1].getGround() == TypeObjects.Lake) {
                                    ArrayList<Cell> readyPath2 = getPath(cellController.getCells()[cell.getColumn()][cell.getRow() - 1], false, gameController.selectedDetachments, gameController.selectedDetachments.getTypeObjects(), false);
                                    if (readyPath2 != null && readyPath2.contains(gameController.cellController.getSelectedCell())) {
                                        maxPath = gameController.selectedDetachments.getCountStep() + 1;
                                    } else {
                                        maxPath = gameController.selectedDetachments.getCountStep();
                                    }
                                    if (readyPath2 != null && readyPath2.size() > 0 && readyPath2.get(readyPath2.size() - 1).getGround() == TypeObjects.Lake && readyPath2.size() <= maxPath) {
                                        addLake++;
                                    } else {
                                        addLake = 0;
                                    }
                                }
                            }
                        }
                    }
                    // Non-lake cells that failed the test are removed; a lake half survives only
                    // while addLake is non-zero.
                    if (cell.getGround() != TypeObjects.Lake || (addLake == 0 && cell.getGround() == TypeObjects.Lake)) {
                        cellsWhichAreAvailable.remove(cell);
                        copyCellsWhichAreAvailable.remove(cell);

                    }
                    // a lake spans two cells; after a full pair start counting again
                    if (addLake == 2) {
                        addLake = 0;
                    }

                } else if (cell.getGround() == TypeObjects.Lake) {
                    if (cell.getRow() >= CurrentStartX && cell.getRow() <= CurrentFinishX && cell.getColumn() >= CurrentStartY && cell.getColumn() <= CurrentFinishY) {
                        addLake++;
                        if (addLake == 2) {
                            addLake = 0;
                        }
                    } else {
                        cellsWhichAreAvailable.remove(cell);
                        copyCellsWhichAreAvailable.remove(cell);
                    }
                }
            }
        }

        // Outline pass: each kept cell's edge is split into countSteps segments of 80 units. For
        // every segment changeColor flips the dash colour, and xz and z advance together along the
        // X and Z edges.
        for (int y = 0; y < grid.length; y++) {
            if (grid[y] != null) {
                for (int x = 0; x < grid[y].length; x++) {
                    if (copyCellsWhichAreAvailable.contains(grid[y][x])) {
                        float z = grid[y][x].getZ();
                        float xz = grid[y][x].getX();
                        for (int i = 0; i < countSteps; i++) {
                            Color newColor = changeColor();
                            // Other player units and lake halves draw their own edges in
                            // isPlayerOrLake and skip the general edge tests for this segment.
                            if (isPlayerOrLake(grid[y][x], meshPathBuilder, xz, z, 7, 10)) {
                                xz += incX;
                                z += incZ;
                                continue;
                            }

                            // Right edge (row + 1): drawn when that neighbour is outside the area
                            // or the cell sits on row 17. A land neighbour gives the fill colour;
                            // the map rim or sea gives the current dash colour, so borders against
                            // water and the rim come out dashed.
                            if (grid[y][x].getRow() + 1 <= 17 && !copyCellsWhichAreAvailable.contains(cellController.getCells()[grid[y][x].getColumn()][grid[y][x].getRow() + 1]) || (grid[y][x].getRow() == 17)) {
                                if (grid[y][x].getRow() == 17) {
                                    newColor = toLastStateColor();
                                } else if (cellController.getCells()[grid[y][x].getColumn()][grid[y][x].getRow() + 1].getGround() != TypeObjects.Sea) {
                                    newColor = polygonFill;
                                } else {
                                    newColor = toLastStateColor();
                                }
                                meshPathBuilder.setColor(newColor);
                                // Strip from X2 to X2 + 10, 7 units above the cell's Y, spanning
                                // one segment along Z, with normal (0, -1, 0).
                                meshPathBuilder.rect(grid[y][x].getX2(), grid[y][x].getY() + 7f, z, grid[y][x].getX2(), grid[y][x].getY() + 7f, z + incZ, grid[y][x].getX2() + 10, grid[y][x].getY() + 7f, z + incZ, grid[y][x].getX2() + 10, grid[y][x].getY() + 7f, z, 0, -1, 0);
                            }
                            // Left edge (row - 1) mirrors the right one, drawn from X to X + 10,
                            // with row 0 as the map rim.
                            if (grid[y][x].getRow() - 1 >= 0 && !copyCellsWhichAreAvailable.contains(cellController.getCells()[grid[y][x].getColumn()][grid[y][x].getRow() - 1]) || (grid[y][x].getRow() == 0)) {
                                if (grid[y][x].getRow() == 0) {
                                    newColor = toLastStateColor();
                                } else if (cellController.getCells()[grid[y][x].getColumn()][grid[y][x].getRow() - 1].getGround() != TypeObjects.Sea) {
                                    newColor = polygonFill;
                                } else {
                                    newColor = toLastStateColor();
                                }
                                meshPathBuilder.setColor(newColor);
                                meshPathBuilder.rect(grid[y][x].getX(), grid[y][x].getY() + 7f, z, grid[y][x].getX(), grid[y][x].getY() + 7f, z + incZ, grid[y][x].getX() + 10, grid[y][x].getY() + 7f, z + incZ, grid[y][x].getX() + 10, grid[y][x].getY() + 7f, z, 0, -1, 0);
                            }

                            // Column + 1 edges lie at Z2 and column - 1 edges at Z, with segments
                            // advancing along X; columns 9 and 0 count as the map rim.
                            if (grid[y][x].getColumn() + 1 <= 9 && !copyCellsWhichAreAvailable.contains(cellController.getCells()[grid[y][x].getColumn() + 1][grid[y][x].getRow()]) || (grid[y][x].getColumn() == 9)) {
                                if (grid[y][x].getColumn() == 9) {
                                    newColor = toLastStateColor();
                                } else if (cellController.getCells()[grid[y][x].getColumn() + 1][grid[y][x].getRow()].getGround() != TypeObjects.Sea) {
                                    newColor = polygonFill;
                                } else {
                                    newColor = toLastStateColor();
                                }
                                meshPathBuilder.setColor(newColor);
                                meshPathBuilder.rect(xz, grid[y][x].getY() + 7f, grid[y][x].getZ2(), xz, grid[y][x].getY() + 7f, grid[y][x].getZ2() + 10, xz + incX, grid[y][x].getY() + 7f, grid[y][x].getZ2() + 10, xz + incX, grid[y][x].getY() + 7f, grid[y][x].getZ2(), 0, -1, 0);
                            }
                            if (grid[y][x].getColumn() - 1 >= 0 && !copyCellsWhichAreAvailable.contains(cellController.getCells()[grid[y][x].getColumn() - 1][grid[y][x].getRow()]) || (grid[y][x].getColumn() == 0)) {
                                if (grid[y][x].getColumn() == 0) {
                                    newColor = toLastStateColor();
                                } else if (cellController.getCells()[grid[y][x].getColumn() - 1][grid[y][x].getRow()].getGround() != TypeObjects.Sea) {
                                    newColor = polygonFill;
                                } else {
                                    newColor = toLastStateColor();
                                }
                                meshPathBuilder.setColor(newColor);
                                meshPathBuilder.rect(xz, grid[y][x].getY() + 7f, grid[y][x].getZ(), xz, grid[y][x].getY() + 7f, grid[y][x].getZ() + 10, xz + incX, grid[y][x].getY() + 7f, grid[y][x].getZ() + 10, xz + incX, grid[y][x].getY() + 7f, grid[y][x].getZ(), 0, -1, 0);
                            }


                            xz += incX;
                            z += incZ;
                        }


                    }
                }
            }
        }
        // Resets the dash phase so the next drawing starts the same way, then removes this wave's
        // grid cells from cellsWhichAreAvailable while the copy keeps the pruned area.
        isWhite = false;
        isSelectedArch = false;
        for (Cell cell : cellsToBeDeleted) {
            cellsWhichAreAvailable.remove(cell);
        }
        cellsToBeDeleted.clear();
        // end() builds the Model from every rect added above.
        Model pathModel = modelBuilderPath.end();
        return new ModelInstance(pathModel);
    }

    /**
     * Draws special outlines for one segment and reports whether it did. A player unit other than
     * the selected detachment, when in the area, gets all four edges in the dash colour. A lake
     * half in the area or inside the reached bounds gets three edges, leaving open the side shared
     * with its partner so the pair reads as one shape. Other cells, and lakes without a lake
     * partner, return false so the caller draws normal edges.
     */
    private boolean isPlayerOrLake(Cell cell, MeshPartBuilder meshPathBuilder, float xz, float z, float yz, float w) {
        if (isPlayerUnit(cell) && (gameController.selectedDetachments.getCellDetachment().getColumn() != cell.getColumn() || gameController.selectedDetachments.getCellDetachment().getRow() != cell.getRow())) {
            if (copyCellsWhichAreAvailable.contains(cell)) {
                Color newColor = toLastStateColor();
                meshPathBuilder.setColor(newColor);
                meshPathBuilder.rect(cell.getX2(), cell.getY() + yz, z, cell.getX2(), cell.getY() + yz, z + incZ, cell.getX2() + w, cell.getY() + yz, z + incZ, cell.getX2() + w, cell.getY() + yz, z, 0, -1, 0);
                meshPathBuilder.rect(cell.getX(), cell.getY() + yz, z, cell.getX(), cell.getY() + yz, z + incZ, cell.getX() + w, cell.getY() + yz, z + incZ, cell.getX() + w, cell.getY() + yz, z, 0, -1, 0);
                meshPathBuilder.rect(xz, cell.getY() + yz, cell.getZ2(), xz, cell.getY() + yz, cell.getZ2() + w, xz + incX, cell.getY() + yz, cell.getZ2() + w, xz + incX, cell.getY() + yz, cell.getZ2(), 0, -1, 0);
                meshPathBuilder.rect(xz, cell.getY() + yz, cell.getZ(), xz, cell.getY() + yz, cell.getZ() + w, xz + incX, cell.getY() + yz, cell.getZ() + w, xz + incX, cell.getY() + yz, cell.getZ(), 0, -1, 0);
                return true;
            } else {
                return false;
            }
        } else if (cell.getGround() == TypeObjects.Lake && (copyCellsWhichAreAvailable.contains(cell) || (cell.getRow() <= CurrentFinishX && cell.getRow() >= CurrentStartX && cell.getColumn() <= CurrentFinishY && cell.getColumn() >= CurrentStartY))) {

            Color newColor = toLastStateColor();
            meshPathBuilder.setColor(newColor);
            // Partner on the right: the X2 side stays open.
            if (cell.getRow() + 1 <= 17 && cellController.getCells()[cell.getColumn()][cell.getRow() + 1].getGround() == TypeObjects.Lake) {
                meshPathBuilder.rect(cell.getX(), cell.getY() + yz, z, cell.getX(), cell.getY() + yz, z + incZ, cell.getX() + w, cell.getY() + yz, z + incZ, cell.getX() + w, cell.getY() + yz, z, 0, -1, 0);
                meshPathBuilder.rect(xz, cell.getY() + yz, cell.getZ2(), xz, cell.getY() + yz, cell.getZ2() + w, xz + incX, cell.getY() + yz, cell.getZ2() + w, xz + incX, cell.getY() + yz, cell.getZ2(), 0, -1, 0);
                meshPathBuilder.rect(xz, cell.getY() + yz, cell.getZ(), xz, cell.getY() + yz, cell.getZ() + w, xz + incX, cell.getY() + yz, cell.getZ() + w, xz + incX, cell.getY() + yz, cell.getZ(), 0, -1, 0);
                return true;
            } else if (cell.getRow() - 1 >= 0 && cellController.getCells()[cell.getColumn()][cell.getRow() - 1].getGround() == TypeObjects.Lake) {
                meshPathBuilder.rect(cell.getX2(), cell.getY() + yz, z, cell.getX2(), cell.getY() + yz, z + incZ, cell.getX2() + w, cell.getY() + yz, z + incZ, cell.getX2() + w, cell.getY() + yz, z, 0, -1, 0);
                meshPathBuilder.rect(xz, cell.getY() + yz, cell.getZ2(), xz, cell.getY() + yz, cell.getZ2() + w, xz + incX, cell.getY() + yz, cell.getZ2() + w, xz + incX, cell.getY() + yz, cell.getZ2(), 0, -1, 0);
                meshPathBuilder.rect(xz, cell.getY() + yz, cell.getZ(), xz, cell.getY() + yz, cell.getZ() + w, xz + incX, cell.getY() + yz, cell.getZ() + w, xz + incX, cell.getY() + yz, cell.getZ(), 0, -1, 0);
                return true;
            }
        } 
        return false;
    }

    /**
     * True only when the cell's detachment index resolves to a detachment on the bot side; false
     * when no detachment is found.
     */
    public boolean isBotUnit(Cell cell) {
        Detachment detachment = GameController.ourInstance().getDetachmentByIndex(cell.getIndexDetachment());
        return detachment != null && detachment.getSide() == Side.BOT ? true : false;
    }

    public boolean isPlayerUnit(Cell cell) {
        // Same lookup for the player side; isPlayerOrLake uses it to single out friendly units.
        Detachment detachment = GameController.ourInstance().getDetachmentByIndex(cell.getIndexDetachment());
        return detachment != null && detachment.getSide() == Side.PLAYER ? true : false;
    }

    /**
     * Checks that a cell lies inside the current search box; with isSea false, sea cells are
     * rejected too. The answer depends on whichever box calculatePlace, setBonusBot or
     * removeBonusBot left last.
     */
    public boolean isPathAllowed(Cell cell, boolean isSea) {
        if (!isSea) {
            return (cell.getRow() >= positionStartX && cell.getRow() <= positionFinishX && cell.getColumn() >= positionStartY && cell.getColumn() <= positionFinishY && cell.getGround() != TypeObjects.Sea);
        } else {
            return (cell.getRow() >= positionStartX && cell.getRow() <= positionFinishX && cell.getColumn() >= positionStartY && cell.getColumn() <= positionFinishY);
        }
    }

    private void showCells() {
        StringBuilder hello = new StringBuilder();
        for (int i = 0; i < cellController.getCells().length; i++) {
            for (int j = 0; j < cellController.getCells()[i].length; j++) {
                hello.append(cellController.getCells()[i][j].getGround().name() + "   " + cellController.getCells()[i][j].getIndexDetachment());
            }
            hello.append("\n");
        }

    }

    /**
     * Finds a path from the selected detachment's cell to end, normally start first after
     * normalizePath reverses it. It returns null when nothing is selected or end is outside the
     * box without isUnlimited, and an empty list when no usable path exists. isSea lets the wave
     * cross sea. It reuses cells, step and finishCell, so it overwrites the numbering of the last
     * movement wave.
     */
    public ArrayList<Cell> getPath(Cell end, boolean isUnlimited, Detachment detachment, TypeObjects detachmentType, boolean isSea) {
        if (gameController.selectedDetachments != null) {
            readyPath.clear();
            showCells();
            // An archer on a hill aiming at an occupied cell gets the box widened by two so a
            // target up to countStep + 2 away passes the check; the box is narrowed again before
            // the wave, which adds the hill bonus itself.
            if (gameController.selectedDetachments != null && gameController.selectedDetachments.getCellDetachment().getGround() == TypeObjects.Hill && gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Archer && end.getIndexDetachment() > -1) {
                calculatePlace(gameController.selectedDetachments.getCellDetachment(), gameController.selectedDetachments.getCountStep() + 2, gameController.selectedDetachments.getCountStep() + 2);
            }
            if (!isPathAllowed(end, isSea) && !isUnlimited) {
                toDefaultValue();
                finishCell = null;
                saveFinishCell = null;
                return null;
            }
            // Resets wave values; in sea mode sea cells are free and only lake and occupied cells
            // block.
            toNormalArray(isSea);
            // During a diagonal retry the original target goes in first, so after reversal it
            // closes the path.
            if (isRecursiveCall()) {
                readyPath.add(saveFinishCell);
            }
            // finishCell must be set before the wave, which reads it to detect the target.
            finishCell = end.cloneCurrentCell();
            if (gameController.selectedDetachments != null && gameController.selectedDetachments.getCellDetachment().getGround() == TypeObjects.Hill && gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Archer && end.getIndexDetachment() > -1) {
                calculatePlace(gameController.selectedDetachments.getCellDetachment(), gameController.selectedDetachments.getCountStep(), gameController.selectedDetachments.getCountStep());
            }
            if (gameController.selectedDetachments != null) {
                // isUnlimited uses a reach of 20 each way, which covers the whole grid; otherwise
                // the reach is the given detachment's step count in both directions.
                WavePropagation(gameController.selectedDetachments.getCellDetachment(), isUnlimited ? 20 : detachment.getCountStep(), isUnlimited == false ? detachment.getCountStep() : 20, false);
            }
            readyPath.add(end);
            int x = end.getRow();
            int y = end.getColumn();
            // walk back from the end cell, each move goes to a neighbour one wave step closer to the start
            do {
                int nextX = x + 1;
                int nextY = y + 1;
                int prevX = x - 1;
                int prevY = y - 1;
                // Neighbour order is fixed: right, down, left, up, then the four diagonals; the
                // first match wins, and when none matches the position stays put while step still
                // drops.
                if (nextX <= 17 && cells[y][nextX].getValue() == step - 1) {
                    readyPath.add(cells[y][nextX]);
                    x = nextX;
                } else if (nextY <= 9 && cells[nextY][x].getValue() == step - 1) {
                    readyPath.add(cells[nextY][x]);
                    y = nextY;
                } else if (prevX >= 0 && cells[y][prevX].getValue() == step - 1) {
                    readyPath.add(cells[y][prevX]);
                    x = prevX;
                } else if (prevY >= 0 && cells[prevY][x].getValue() == step - 1) {
                    readyPath.add(cells[prevY][x]);
                    y = prevY;
                } else if (nextY <= 9 && nextX <= 17 && cells[nextY][nextX].getValue() == step - 1) {
                    readyPath.add(cells[nextY][nextX]);
                    x = nextX;
                    y = nextY;
                } else if (prevY >= 0 && nextX <= 17 && cells[prevY][nextX].getValue() == step - 1) {
                    readyPath.add(cells[prevY][nextX]);
                    x = nextX;
                    y = prevY;
                } else if (prevY >= 0 && prevX >= 0 && cells[prevY][prevX].getValue() == step - 1) {
                    readyPath.add(cells[prevY][prevX]);
                    x = prevX;
                    y = prevY;
                } else if (nextY <= 9 && prevX >= 0 && cells[nextY][prevX].getValue() == step - 1) {
                    readyPath.add(cells[nextY][prevX]);
                    x = prevX;
                    y = nextY;
                }
                // For an end numbered 3 the loop runs with step 3, 2 and 1, collecting cells
                // numbered 2, 1 and 0, so the list holds four cells from end to start.
                --step;
            } while (step != 0);
            // normalizePath also clears finishCell and the retry flags, or starts a retry.
            return normalizePath(readyPath, isUnlimited, detachment, detachmentType, isSea);
        } else {
            toDefaultValue();
            finishCell = null;
            saveFinishCell = null;
            return null;
        }
    }

    /**
     * Alternates between calls: starting with isWhite false it returns red and sets the flag, then
     * white and clears it, giving red, white, red along an edge.
     */
    private Color changeColor() {
        Color newColor;
        if (isWhite == true) {
            newColor = Color.WHITE;
            isWhite = false;
        } else {
            isWhite = true;
            newColor = Color.RED;
        }
        return newColor;
    }

    /**
     * Resets every cell's wave value and clears direction tags in both arrays. -1 marks cells the
     * wave may enter and -2 cells it must skip: land mode blocks sea, lake and occupied cells, sea
     * mode only lake and occupied ones.
     */
    private void toNormalArray(boolean isSea) {
        if (!isSea) {
            for (int i = 0; i < cellController.getCells().length; i++) {
                for (int j = 0; j < cellController.getCells()[i].length; j++) {
                    if (cellController.getCells()[i][j].getGround() != TypeObjects.Sea && (cellController.getCells()[i][j].getGround() != TypeObjects.Lake) && cellController.getCells()[i][j].getIndexDetachment() == -1) {
                        cells[i][j].setValue(-1);
                    } else {
                        cells[i][j].setValue(-2);
                    }
                    cells[i][j].setPosition(null);
                    cellController.getCells()[i][j].setPosition(null);
                }
            }
        } else {
            for (int i = 0; i < cellController.getCells().length; i++) {
                for (int j = 0; j < cellController.getCells()[i].length; j++) {
                    if (cellController.getCells()[i][j].getIndexDetachment() != -1 || (cellController.getCells()[i][j].getGround() == TypeObjects.Lake)) {
                        cells[i][j].setValue(-2);
                    } else {
                        cells[i][j].setValue(-1);
                    }
                    cells[i][j].setPosition(null);
                    cellController.getCells()[i][j].setPosition(null);
                }
            }
        }
    }

    /**
     * Returns the colour changeColor gave last, without toggling: red while isWhite is set, white
     * otherwise.
     */
    private Color toLastStateColor() {
        Color newColor;
        if (isWhite == false) {
            newColor = Color.WHITE;
        } else {
            newColor = Color.RED;
        }
        return newColor;
    }

    /**
     * Turns the end-to-start list into a start-to-end path, tags each cell's direction, cuts it at
     * finishCell and may drop cells in the pattern checked below. A path that passes isPathSmooth,
     * or one shortened here, is returned. Otherwise getPath is retried once through each free
     * diagonal neighbour of the original target, and an empty list comes back when all of them
     * fail.
     */
    private ArrayList<Cell> normalizePath(ArrayList<Cell> pathPoints, boolean isUnlimited, Detachment detachment, TypeObjects detachmentType, boolean isSea) {
        int index = 0;
        boolean isCorrectPath = false;
        ArrayList<Cell> sequenceOfPoints = new ArrayList<>();
        if (pathPoints.size() > 0) {
            Collections.reverse(pathPoints);
        }
        // Each cell is tagged with the direction toward the next one, and the last cell with the
        // direction of the move into it. Any row change gives LEFT or RIGHT, even when the column
        // changes too.
        if (pathPoints.size() > 2) {
            for (int i = 0; i < pathPoints.size(); i++) {

                index = i + 1;
                // Example: going from column 4 to column 3 in the same row is TOP; going from row
                // 6 to row 5 is LEFT.
                if ((index <= pathPoints.size() - 1) && pathPoints.get(i).getRow() == pathPoints.get(index).getRow() && pathPoints.get(i).getColumn() - pathPoints.get(index).getColumn() == 1) {

                    pathPoints.get(i).setPosition(Position.TOP);
                } else if ((index <= pathPoints.size() - 1) && pathPoints.get(i).getRow() == pathPoints.get(index).getRow() && pathPoints.get(i).getColumn() - pathPoints.get(index).getColumn() == -1) {

                    pathPoints.get(i).setPosition(Position.DOWN);
                } else if ((index <= pathPoints.size() - 1) && pathPoints.get(i).getRow() - pathPoints.get(index).getRow() == 1) {

                    pathPoints.get(i).setPosition(Position.LEFT);
                } else if ((index <= pathPoints.size() - 1) && pathPoints.get(i).getRow() - pathPoints.get(index).getRow() == -1) {

                    pathPoints.get(i).setPosition(Position.RIGHT);
                }

                else if (!(index <= pathPoints.size() - 1) && (pathPoints.get(i).getRow() == pathPoints.get(i - 1).getRow()) && pathPoints.get(i).getColumn() - pathPoints.get(i - 1).getColumn() == 1) {
                    pathPoints.get(i).setPosition(Position.DOWN);
                } else if (!(index <= pathPoints.size() - 1) && (pathPoints.get(i).getRow() == pathPoints.get(i - 1).getRow()) && pathPoints.get(i).getColumn() - pathPoints.get(i - 1).getColumn() == -1) {
                    pathPoints.get(i).setPosition(Position.TOP);
                } else if (!(index <= pathPoints.size() - 1) && (pathPoints.get(i).getRow() - pathPoints.get(i - 1).getRow() == 1)) {
                    pathPoints.get(i).setPosition(Position.RIGHT);
                } else if (!(index <= pathPoints.size() - 1) && (pathPoints.get(i).getRow() - pathPoints.get(i - 1).getRow() == -1)) {
                    pathPoints.get(i).setPosition(Position.LEFT);
                }


            }
            // Cuts the path right after the first cell matching finishCell's row and column.
            for (int i = 0; i < pathPoints.size(); i++) {
                if (finishCell.getRow() == pathPoints.get(i).getRow() && pathPoints.get(i).getColumn() == finishCell.getColumn()) {
                    pathPoints = new ArrayList<Cell>(pathPoints.subList(0, i + 1));
                    break;
                }
            }
            // For four or more cells: when cells i and i+1 share a row, cell i+2 is back in cell
            // i's column, and both i+1 and i+2 are unoccupied, cell i+2 is removed. The first
            // removal also needs an unoccupied last cell, later ones do not, and any removal marks
            // the path corrected. Example in (row, column): (5,2), (5,3), (6,2) loses (6,2).
            if (pathPoints.size() >= 4) {
                int i = 0;
                int ind = 0;
                for (i = 0; i < pathPoints.size(); i++) {
                    index = i + 2;
                    if (index <= pathPoints.size() - 1 && pathPoints.get(i).getRow() == pathPoints.get(i + 1).getRow() && pathPoints.get(i).getColumn() == pathPoints.get(index).getColumn()) {
                        if (pathPoints.get(index).getIndexDetachment() == -1 && ((pathPoints.get(i + 1).getIndexDetachment() == -1))) {
                            if (ind > 0 || pathPoints.get(pathPoints.size() - 1).getIndexDetachment() == -1) {
                                pathPoints.remove(pathPoints.get(index));
                                ind++;
                                isCorrectPath = true;
                            }
                        }
                    }
                }
            }
            // The target is appended when the last cell differs from it in both row and column.
            sequenceOfPoints.addAll(pathPoints);
            if (finishCell.getColumn() != pathPoints.get(pathPoints.size() - 1).getColumn() && finishCell.getRow() != pathPoints.get(pathPoints.size() - 1).getRow()) {
                sequenceOfPoints.add(finishCell);
            }
        } else if (pathPoints.size() == 1) {
            pathPoints.add(0, gameController.selectedDetachments.getCellDetachment());
            sequenceOfPoints.addAll(pathPoints);
        } else if (pathPoints.size() == 2) {

                if (pathPoints.get(0).getRow() - pathPoints.get(1).getRow() == -1) {
                    pathPoints.get(1).setPosition(Position.RIGHT);
                    pathPoints.get(0).setPosition(Position.RIGHT);
                } else if (pathPoints.get(0).getRow() - pathPoints.get(1).getRow() == 1) {
                    pathPoints.get(0).setPosition(Position.LEFT);
                    pathPoints.get(1).setPosition(Position.LEFT);
                } else if (pathPoints.get(0).getColumn() - pathPoints.get(1).getColumn() == -1) {
                    pathPoints.get(1).setPosition(Position.DOWN);
                    pathPoints.get(0).setPosition(Position.DOWN);
                } else if (pathPoints.get(0).getColumn() - pathPoints.get(1).getColumn() == 1) {
                    pathPoints.get(1).setPosition(Position.TOP);
                    pathPoints.get(0).setPosition(Position.TOP);
                }
                sequenceOfPoints.add(pathPoints.get(0));
                sequenceOfPoints.add(pathPoints.get(1));
        }
        boolean isSmooth = isPathSmooth(sequenceOfPoints);
        // A retry path that fails the smoothness test gets the detachment's cell appended.
        if (isRecursiveCall() && sequenceOfPoints.size() > 0 && !isSmooth) {
            sequenceOfPoints.add(gameController.selectedDetachments.getCellDetachment());
        }
        // Success ends the search: the original target is appended if the path stops short of it
        // in both row and column, the flags and targets are cleared, and the path is returned.
        if (isSmooth || isCorrectPath) {
            if (saveFinishCell != null && sequenceOfPoints.get(sequenceOfPoints.size() - 1).getColumn() != saveFinishCell.getColumn() && sequenceOfPoints.get(sequenceOfPoints.size() - 1).getRow() != saveFinishCell.getRow()) {
                sequenceOfPoints.add(saveFinishCell);
            }
            toDefaultValue();
            saveFinishCell = null;
            finishCell = null;
            return sequenceOfPoints;
        }
        // The first failure remembers the original target, so every later retry still refers to
        // it.
        if (saveFinishCell == null) {
            saveFinishCell = finishCell.cloneCurrentCell();
        }
        if (saveFinishCell.getIndexDetachment() <= -1 && isSmooth) {
            sequenceOfPoints.clear();
            clear();
            return sequenceOfPoints;
        }
        // retry once through each free diagonal neighbour of the target
        if (saveFinishCell.getColumn() + 1 <= positionFinishY && saveFinishCell.getRow() + 1 <= positionFinishX && cellController.getCells()[saveFinishCell.getColumn() + 1][saveFinishCell.getRow() + 1].getIndexDetachment() == -1 && cellController.getCells()[saveFinishCell.getColumn() + 1][saveFinishCell.getRow() + 1].getGround() != TypeObjects.Lake && cellController.getCells()[saveFinishCell.getColumn() + 1][saveFinishCell.getRow() + 1].getGround() != TypeObjects.Sea && !isCallTwo) {
            isCallTwo = true;
            return getPath(cellController.getCells()[saveFinishCell.getColumn() + 1][saveFinishCell.getRow() + 1], isUnlimited, detachment, detachmentType, isSea);
        }
        if (saveFinishCell.getColumn() + 1 <= positionFinishY && saveFinishCell.getRow() - 1 >= positionStartX && cellController.getCells()[saveFinishCell.getColumn() + 1][saveFinishCell.getRow() - 1].getIndexDetachment() == -1 && cellController.getCells()[saveFinishCell.getColumn() + 1][saveFinishCell.getRow() - 1].getGround() != TypeObjects.Lake && cellController.getCells()[saveFinishCell.getColumn() + 1][saveFinishCell.getRow() - 1].getGround() != TypeObjects.Sea && !isCallFour) {
            isCallFour = true;
            return getPath(cellController.getCells()[saveFinishCell.getColumn() + 1][saveFinishCell.getRow() - 1], isUnlimited, detachment, detachmentType, isSea);
        }
        if (saveFinishCell.getColumn() - 1 >= positionStartY && saveFinishCell.getRow() - 1 >= positionStartX && cellController.getCells()[saveFinishCell.getColumn() - 1][saveFinishCell.getRow() - 1].getIndexDetachment() == -1 && cellController.getCells()[saveFinishCell.getColumn() - 1][saveFinishCell.getRow() - 1].getGround() != TypeObjects.Lake && cellController.getCells()[saveFinishCell.getColumn() - 1][saveFinishCell.getRow() - 1].getGround() != TypeObjects.Sea && !isCallOne) {
            isCallOne = true;
            return getPath(cellController.getCells()[saveFinishCell.getColumn() - 1][saveFinishCell.getRow() - 1], isUnlimited, detachment, detachmentType, isSea);
        }
        if (saveFinishCell.getColumn() - 1 >= positionStartY && saveFinishCell.getRow() + 1 <= positionFinishX && cellController.getCells()[saveFinishCell.getColumn() - 1][saveFinishCell.getRow() + 1].getIndexDetachment() == -1 && cellController.getCells()[saveFinishCell.getColumn() - 1][saveFinishCell.getRow() + 1].getGround() != TypeObjects.Sea && cellController.getCells()[saveFinishCell.getColumn() - 1][saveFinishCell.getRow() + 1].getGround() != TypeObjects.Lake && !isCallThree) {
            isCallThree = true;
            return getPath(cellController.getCells()[saveFinishCell.getColumn() - 1][saveFinishCell.getRow() + 1], isUnlimited, detachment, detachmentType, isSea);
        }
        // With all four diagonals tried or blocked, state is reset and an empty path returned.
        sequenceOfPoints.clear();
        clear();
        return sequenceOfPoints;
    }

    /**
     * Reports whether every consecutive pair is one king move apart: same column with row ±1, same
     * row with column ±1, or both ±1. The start cell is appended for the test when missing and
     * removed afterwards; an empty or one-cell list counts as smooth.
     */
    private boolean isPathSmooth(ArrayList<Cell> pathPoints) {
        boolean isSmooth = true;
        boolean exists = isStartCellInArray(pathPoints);
        if (!exists) {
            pathPoints.add(gameController.selectedDetachments.getCellDetachment());
        }

        for (int j = 0, index = 0; j < pathPoints.size(); j = index) {
            index = j + 1;
            if (index <= pathPoints.size() - 1 && pathPoints.get(j).getColumn() == pathPoints.get(index).getColumn() && (pathPoints.get(j).getRow() - pathPoints.get(index).getRow() == 1 || pathPoints.get(j).getRow() - pathPoints.get(index).getRow() == -1)) {
            } else if (index <= pathPoints.size() - 1 && pathPoints.get(j).getRow() == pathPoints.get(index).getRow() && (pathPoints.get(index).getColumn() - pathPoints.get(j).getColumn() == 1 || pathPoints.get(index).getColumn() - pathPoints.get(j).getColumn() == -1)) {
            } else if (index <= pathPoints.size() - 1 && (pathPoints.get(j).getRow() - pathPoints.get(index).getRow() == 1 || pathPoints.get(j).getRow() - pathPoints.get(index).getRow() == -1) && (pathPoints.get(index).getColumn() - pathPoints.get(j).getColumn() == 1 || pathPoints.get(index).getColumn() - pathPoints.get(j).getColumn() == -1)) {
            } else if (index <= pathPoints.size() - 1) {
                isSmooth = false;
            }
        }
        if (!exists) {
            pathPoints.remove(gameController.selectedDetachments.getCellDetachment());
        }
        return isSmooth;
    }

    /**
     * Compares by row and column against the selected detachment's cell, not by identity.
     */
    private boolean isStartCellInArray(ArrayList<Cell> pathPoints) {
        for (int i = 0; i < pathPoints.size(); i++) {
            if (pathPoints.get(i).getRow() == gameController.selectedDetachments.getCellDetachment().getRow() && pathPoints.get(i).getColumn() == gameController.selectedDetachments.getCellDetachment().getColumn()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ends a search: forgets both targets and clears the retry flags.
     */
    private void clear() {
        saveFinishCell = null;
        toDefaultValue();
        finishCell = null;
    }

    public void toDefaultValue() {
        isCallOne = false;
        isCallTwo = false;
        isCallThree = false;
        isCallFour = false;
    }

    /**
     * True while any diagonal retry is in progress.
     */
    private boolean isRecursiveCall() {
        return isCallOne || isCallTwo || isCallThree || isCallFour;
    }


    /**
     * Decides whether a cell is a valid target for the selected detachment. Boats and siege
     * weapons may target any occupied cell. Otherwise the cell must be in the drawn area and not
     * sea, or the interactive step is above -1, or an archer aims at an occupied cell within 4, or
     * a rider, swordsman or spearmen aims at a bot boat within its step count.
     */
    public boolean isSelectedCellOnGrid(Cell cell) {
        if (this.gameController.selectedDetachments != null) {
            if (this.gameController.selectedDetachments.getInfo().size() > 0) {
                if (this.gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Boat || this.gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon) {
                    if (cell.getIndexDetachment() > -1) {
                        return true;
                    }
                }
            } else {
                // A selection without unit info is cleared and rejected.
                gameController.setToNullSelectedCell();
                return false;
            }
        } else {
            return false;
        }
        int x = cell.getRow();
        int y = cell.getColumn();
        int xStart = gameController.selectedDetachments.getCellDetachment().getRow();
        int yStart = gameController.selectedDetachments.getCellDetachment().getColumn();
        // An archer on a hill aiming at an occupied cell accepts anything within 6 rows and 6
        // columns; from row 5 that is rows -1 to 11, in practice 0 to 11.
        if (gameController.selectedDetachments.getCellDetachment().getGround() == TypeObjects.Hill && gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Archer && cell.getIndexDetachment() > -1) {
            if (xStart == CurrentStartX && xStart == CurrentFinishX
                    && yStart == CurrentStartY && yStart == CurrentFinishY) {
                if (x >= xStart - 6 && x <= xStart + 6 && y >= yStart - 6 && y <= yStart + 6 && cell.getGround() != TypeObjects.Sea) {
                    return true;
                }
            }
            if (x >= xStart - 6 && x <= xStart + 6 && y >= yStart - 6 && y <= yStart + 6) {
                return true;
            } else {
                return false;
            }
        }

        if (copyCellsWhichAreAvailable.contains(cell) && cell.getGround() != TypeObjects.Sea) {
            return true;
        } else if (gameController.interactiveController.getStep() > -1) {
            return true;
        } else if (cell.getIndexDetachment() > -1 && gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Archer && x >= xStart - 4 && x <= xStart + 4 && y >= yStart - 4 && y <= yStart + 4) {
            return true;
        } else if (((gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Rider) || (gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Swordsman)
                || (gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Spearmen))
                && x >= xStart - gameController.selectedDetachments.getCountStep() && x <= xStart + gameController.selectedDetachments.getCountStep()
                && y >= yStart - gameController.selectedDetachments.getCountStep() && y <= yStart + gameController.selectedDetachments.getCountStep() &&
                GameController.ourInstance().getDetachmentByIndex(cell.getIndexDetachment(), Side.BOT) != null
                && GameController.ourInstance().getDetachmentByIndex(cell.getIndexDetachment(), Side.BOT).getInfo().get(0).getTypeObjects() == TypeObjects.Boat) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Narrows the box by i on every side with no clamping; setBonusBot is the inverse, so a
     * matching pair restores it. Example: rows 3..9 with i = 2 become 5..7.
     */
    public void removeBonusBot(int i) {
        positionStartX += i;
        positionStartY += i;
        positionFinishX += -i;
        positionFinishY += -i;
    }

    /**
     * Widens the box by i on every side without clamping, so it can pass the grid edge: rows 0..5
     * with i = 1 become -1..6.
     */
    public void setBonusBot(int i) {
        positionStartX += -i;
        positionStartY += -i;
        positionFinishX += i;
        positionFinishY += i;
    }


    /**
     * Matches by row and column against the drawn area; archers fall back to
     * isSelectedCellOnGrid's target rules while isSelectedArch is unset.
     */
    public boolean botInRange(Cell cell) {
        for (int i = 0; i < copyCellsWhichAreAvailable.size(); i++) {
            if (copyCellsWhichAreAvailable.get(i).getRow() == cell.getRow() && copyCellsWhichAreAvailable.get(i).getColumn() == cell.getColumn()) {
                return true;
            }
        }
        if (gameController.selectedDetachments != null && !isSelectedArch && gameController.selectedDetachments.getTypeObjects() == TypeObjects.Archer) {
            return isSelectedCellOnGrid(cell);

        }
        return false;
    }

    /**
     * Rebuilds sword decals under enemy units the selected detachment can attack, only when a
     * detachment with a cell is selected and the start button was pressed or the interactive step
     * is above -1. Bot archers, riders, spearmen and catapults get a sword when in range, when the
     * tutorial is over or isBoatAlone is set, and when not under the SPY effect; a boat or siege
     * weapon passes the range test for each of them.
     */
    public void selectedBotsDetachmentSwordsPicture(Detachment detachment) {
        // Drops the previous decals first; when removeAllSwordsPicture keeps them, new ones are
        // added on top.
        removeAllSwordsPicture();
        if (gameController.selectedDetachments != null && gameController.selectedDetachments.getCellDetachment() != null && (UserSettingsController.getInstance().getButtonPressStart() || gameController.interactiveController.getStep() > -1)) {
            if (gameController.archerController.baseCollections.get(Side.BOT) != null) {
                for (Detachment detachmentBot : gameController.archerController.baseCollections.get(Side.BOT)) {
                    if ((UserSettingsController.getInstance().is3DTutorialEnd() || GameController.ourInstance().isBoatAlone) && detachmentBot.getEffect() != Effect.SPY) {
                        // The Boat and Siege_Weapon tests use the detachment passed in, while
                        // range comes from the selected detachment's area.
                        if (botInRange(detachmentBot.getCellDetachment()) || detachment.getTypeObjects().equals(TypeObjects.Boat) || detachment.getTypeObjects().equals(TypeObjects.Siege_Weapon)) {
                            addSwordsUnderBotsUnits(detachmentBot.getCellDetachment());
                        }
                    }
                }
            }

            if (gameController.riderController.baseCollections.get(Side.BOT) != null) {
                for (Detachment detachmentBot : gameController.riderController.baseCollections.get(Side.BOT)) {
                    if ((UserSettingsController.getInstance().is3DTutorialEnd() || GameController.ourInstance().isBoatAlone) && detachmentBot.getEffect() != Effect.SPY) {
                        if (botInRange(detachmentBot.getCellDetachment()) || detachment.getTypeObjects().equals(TypeObjects.Boat) || detachment.getTypeObjects().equals(TypeObjects.Siege_Weapon)) {
                            addSwordsUnderBotsUnits(detachmentBot.getCellDetachment());
                        }
                    }
                }
            }

            if (gameController.swordsmanController.baseCollections.get(Side.BOT) != null) {
                for (Detachment detachmentBot : gameController.swordsmanController.baseCollections.get(Side.BOT)) {
                    // While the interactive step is above -1, only bot swordsmen whose act is TEST
                    // get a sword, regardless of range; at step -1 the usual rule applies.
                    boolean isNeedCreateSword = false;
                    if (GameController.ourInstance().interactiveController.getStep() > -1 && detachmentBot.getAct() == Act.TEST) {
                        isNeedCreateSword = true;
                    } else if (GameController.ourInstance().interactiveController.getStep() == -1) {
                        if ((UserSettingsController.getInstance().is3DTutorialEnd()
                                || GameController.ourInstance().isBoatAlone) && detachmentBot.getEffect() != Effect.SPY) {
                            if (botInRange(detachmentBot.getCellDetachment())
                                    || detachment.getTypeObjects().equals(TypeObjects.Boat)
                                    || detachment.getTypeObjects().equals(TypeObjects.Siege_Weapon)) {
                                isNeedCreateSword = true;
                            }
                        }
                    }

                    if (isNeedCreateSword) {
                        addSwordsUnderBotsUnits(detachmentBot.getCellDetachment());
                    }
                }
            }

            if (gameController.spearmenController.baseCollections.get(Side.BOT) != null) {
                for (Detachment detachmentBot : gameController.spearmenController.baseCollections.get(Side.BOT)) {
                    if ((UserSettingsController.getInstance().is3DTutorialEnd() || GameController.ourInstance().isBoatAlone) && detachmentBot.getEffect() != Effect.SPY) {
                        if (botInRange(detachmentBot.getCellDetachment()) || detachment.getTypeObjects().equals(TypeObjects.Boat) || detachment.getTypeObjects().equals(TypeObjects.Siege_Weapon)) {
                            addSwordsUnderBotsUnits(detachmentBot.getCellDetachment());
                        }
                    }
                }
            }

            if (gameController.catapultController.baseCollections.get(Side.BOT) != null) {
                for (Detachment detachmentBot : gameController.catapultController.baseCollections.get(Side.BOT)) {
                    if ((UserSettingsController.getInstance().is3DTutorialEnd() || GameController.ourInstance().isBoatAlone) && detachmentBot.getEffect() != Effect.SPY) {
                        if (botInRange(detachmentBot.getCellDetachment()) || detachment.getTypeObjects().equals(TypeObjects.Boat) || detachment.getTypeObjects().equals(TypeObjects.Siege_Weapon)) {
                            addSwordsUnderBotsUnits(detachmentBot.getCellDetachment());
                        }
                    }
                }
            }

            if (gameController.boatController.baseCollections.get(Side.BOT) != null) {
                for (Detachment detachmentBot : gameController.boatController.baseCollections.get(Side.BOT)) {
                    // Bot boats are checked against the search box with sea allowed instead of the
                    // area, skip the SPY test, and also count when an archer's target rules accept
                    // the boat's cell.
                    if (isPathAllowed(detachmentBot.getCellDetachment(), true) || detachment.getTypeObjects().equals(TypeObjects.Boat) || detachment.getTypeObjects().equals(TypeObjects.Siege_Weapon) || (detachment.getTypeObjects().equals(TypeObjects.Archer) && isSelectedCellOnGrid(detachmentBot.getCellDetachment()))) {
                        if (UserSettingsController.getInstance().is3DTutorialEnd() || (GameController.ourInstance().isBoatAlone)) {
                            addSwordsUnderBotsUnits(detachmentBot.getCellDetachment());
                        }
                    }
                }
            }
        }
    }

    public void removeAllSwordsPicture() {
        // Decals are kept only while the tutorial is unfinished and the interactive step is 3.
        if (UserSettingsController.getInstance().is3DTutorialEnd() || Interactive3DController.ourInstance().getStep() != 3) {
            swordUnderBotsUnits.clear();
        }
    }

    /**
     * Taken from CellController's singleton in the constructor; grid lookups that skip the working
     * array go through it.
     */
    private CellController cellController;

    /**
     * Clears the decals and drops the shared instance and controller references, so the next
     * ourInstance call builds a fresh instance.
     */
    @Override
    public void dispose() {
        swordUnderBotsUnits.clear();
        closeGridController = null;
        cellController = null;
        gameController = null;
    }
}
