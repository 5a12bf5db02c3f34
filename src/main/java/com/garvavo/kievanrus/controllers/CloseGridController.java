/*
 * Works out and draws the area a selected detachment can reach on the battle grid, builds its
 * movement path to a target, and marks enemy (BOT side) detachments that can be attacked.
 * WavePropagation fills a working grid with breadth-first step distances from the start cell,
 * inside a rectangle set by calculatePlace. drawTerritory turns those values into one mesh of red
 * and white border strips. getPath reruns the wave toward a target, walks back along decreasing
 * values, and hands the cells to normalizePath, which orders them and gives each a Position. The
 * methods share the rectangle bounds, the Current bounds, step, finishCell, cellsWhichAreAvailable
 * and the four retry flags, so the order of calls matters: a wave has to run before any drawing or
 * range check that reads what it left behind.
 */
package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.MapType;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The grid is indexed as cells[column][row]. Rows run 0 to 17 and columns 0 to 9, which are the
 * clamps used by calculatePlace and correctDiagonalAttack. Cell values used here are -2 for
 * blocked, -1 for free but not yet reached, and 0 or more for the wave distance.
 */
public class CloseGridController implements Disposable {
    /**
     * Holds the one shared instance. ourInstance creates it lazily, and dispose sets it back to
     * null so that the next ourInstance call builds a fresh controller.
     */
    private static CloseGridController closeGridController;
    /**
     * The position bounds form the inclusive rectangle the wave may visit. X is a row index and Y
     * is a column index. They stay -1 until calculatePlace first runs, and setBonusBot can widen
     * them.
     */
    private int positionStartX = -1;
    private int positionFinishX = -1;
    private int positionStartY = -1;
    private int positionFinishY = -1;
    /**
     * The Current bounds hold the rectangle the wave actually reached, and isSelectedCellOnGrid
     * tests targets against it. They are reset to the start cell and grown only when the wave is
     * not an attack; setBonus and correctDiagonalAttack also widen them.
     */
    private int CurrentStartY = -1;
    private int CurrentFinishY = -1;
    private int CurrentStartX = -1;
    private int CurrentFinishX = -1;
    /**
     * changeColor flips this flag and toLastStateColor reads it. drawTerritory resets it to false
     * at the end, so every mesh begins its first segment in red.
     */
    private boolean isWhite = false;
    /**
     * A copy of the controller's outer array only. Java array clone is shallow, so the row arrays
     * and the Cell objects are shared, and the values written through this array are the same ones
     * cellController.getCells() returns.
     */
    private Cell[][] cells;
    private boolean isVisibleBorder = false;
    /**
     * The wave front counter. After a non-draw wave that reaches finishCell it equals the target's
     * value, and getPath counts it back down to 0 while walking the path.
     */
    private int step = 0;
    /**
     * One flag per diagonal neighbour that normalizePath may retry around an occupied target. A
     * set flag stops that neighbour from being tried again until toDefaultValue clears all four,
     * and isRecursiveCall reports whether any is set.
     */
    private boolean isCallOne, isCallTwo, isCallThree, isCallFour;
    /**
     * A copy of the first target, kept across retries so that the diagonal neighbours are always
     * measured from the original target rather than from the substitute cell being tried.
     */
    private Cell saveFinishCell = null;
    /**
     * A copy of the current path target. While it is set, a non-draw wave stops on reaching its
     * coordinates, and a BOT detachment at its index turns the wave into an attack.
     */
    private Cell finishCell;
    private GameController gameController;
    /**
     * Set while drawing an archer's territory. While it is set, botInRange no longer falls back to
     * isSelectedCellOnGrid.
     */
    private boolean isSelectedArch = false;
    /**
     * The neighbours the wave touched, including blocked and occupied ones. A cell can appear more
     * than once, because every front cell adds each neighbour it checks.
     */
    private ArrayList<Cell> cellsWhichAreAvailable;
    /**
     * True when the wave targets a BOT detachment. An attack wave keeps the previous Current
     * bounds, and correctDiagonalAttack then also allows occupied non-enemy cells.
     */
    private boolean isAttack = false;
    private CellController cellController;
    /**
     * Each border edge is drawn as countSteps segments of alternating colour. With 5 segments,
     * incZ and incX are 400 / 5 = 80, so the five strips together cover 400 units from the cell's
     * X or Z.
     */
    private int countSteps = 5;
    private float incZ = 400f / countSteps;
    private float incX = 400f / countSteps;
    /**
     * The raw path in reverse order, from the target back to the start. It is reused between calls
     * and cleared at the start of getPath.
     */
    private ArrayList<Cell> readyPath;
    /**
     * Sword decals shown under enemy units. Iterators over a CopyOnWriteArrayList work on a
     * snapshot, so clearing or adding while another loop walks the list does not throw.
     */
    private CopyOnWriteArrayList<Decal> swordUnderBotsUnits;
    /**
     * The cells that received a sword marker. isSelectedCellOnGrid checks membership here for
     * melee attacks, so this list can change what counts as a valid target.
     */
    private ArrayList<Cell> cellsWithSwords = new ArrayList<>();

    public CloseGridController() {
        super();
        cellController = CellController.ourInstance();
        readyPath = new ArrayList<>();
        // cellController has to be assigned first, because this clone reads from it.
        cells = cellController.getCells().clone();
        swordUnderBotsUnits = new CopyOnWriteArrayList<>();
        gameController = GameController.ourInstance();
        cellsWhichAreAvailable = new ArrayList<>();
    }

    public boolean isVisibleBorder() {
        return isVisibleBorder;
    }

    public void setVisibleBorder(boolean visibleBorder) {
        isVisibleBorder = visibleBorder;
    }

    public CopyOnWriteArrayList<Decal> getSwordUnderBotsUnits() {
        return swordUnderBotsUnits;
    }

    /**
     * Returns the shared instance and creates it on first use or after dispose. The constructor
     * copies the cell array at that moment.
     */
    public static CloseGridController ourInstance() {
        if (closeGridController == null) {
            closeGridController = new CloseGridController();
        }
        return closeGridController;
    }

    public void addSwordsUnderBotsUnits(Cell cell) {
        // The cell is recorded even when no sword texture is loaded, so cellsWithSwords can list
        // cells that have no decal.
        cellsWithSwords.add(cell);
        if (TextureFactory.ourInstance().getSword() != null) {
            // The decal is 395 by 390 units and textured with the sword image. The blending is
            // standard alpha over, so transparent parts of the texture show the ground.
            Decal swordUnderBotUnit = Decal.newDecal(395f, 390f, new TextureRegion(TextureFactory.ourInstance().getSword()), true);
            swordUnderBotUnit.setRotation(0, 90f, 0);
            swordUnderBotUnit.setBlending(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            // Centres the decal on the cell just above the ground at height 1.5. For example, X
            // 800 and X2 1200 give an x of 800 + 400 / 2 = 1000, and Z is centred the same way.
            swordUnderBotUnit.setPosition(cell.getX() + ((cell.getX2() - cell.getX()) / 2f), 1.5f, cell.getZ() + ((cell.getZ2() - cell.getZ()) / 2f));
            swordUnderBotsUnits.add(swordUnderBotUnit);
        }
    }

    /**
     * countDice widens the column range and countStep widens the row range, each clamped to the
     * grid. For example, column 2 with countDice 3 gives columns 0 to 5, because -1 clamps to 0.
     * Row 16 with countStep 3 gives rows 13 to 17, because 19 clamps to 17.
     */
    public void calculatePlace(Cell cell, int countStep, int countDice) {
        positionStartY = (cell.getColumn() - countDice) >= 0 ? cell.getColumn() - countDice : 0;
        positionFinishY = (cell.getColumn() + countDice) <= 9 ? cell.getColumn() + countDice : 9;
        positionStartX = (cell.getRow() - countStep) >= 0 ? cell.getRow() - countStep : 0;
        positionFinishX = (cell.getRow() + countStep) <= 17 ? cell.getRow() + countStep : 17;
    }

    /**
     * Seeds the wave: value 0 marks the start of the distance count.
     */
    private void setStartCell(Cell cell) {
        cell.setValue(0);
    }

    /**
     * Widens the reached rectangle by bonus on every side without clamping. For example, bonus 1
     * on rows 3 to 5 gives rows 2 to 6. It only affects range checks that read the Current bounds.
     */
    public void setBonus(int bonus) {
        CurrentStartX -= bonus;
        CurrentStartY -= bonus;
        CurrentFinishY += bonus;
        CurrentFinishX += bonus;
    }

    /**
     * Widens the wave rectangle without clamping, and the next calculatePlace call overwrites it.
     * Callers must keep the result inside rows 0 to 17 and columns 0 to 9, because the drawing and
     * checks index cells with these bounds.
     */
    public void setBonusBot(int bonus) {
        positionStartX -= bonus;
        positionStartY -= bonus;
        positionFinishX += bonus;
        positionFinishY += bonus;
    }

    /**
     * countStep limits the row distance and countDice the column distance. With isDraw true the
     * grid is reset here and a territory mesh is returned. With isDraw false the caller must
     * already have reset the grid and set finishCell, the wave stops at that target, and the
     * result is null.
     */
    public ModelInstance WavePropagation(Cell cell, int countStep, int countDice, boolean isDraw) {
        if (isDraw) {
            toNormalArray(false);
        }
        // An archer standing on a hill gets 2 extra rows and columns of reach. The bonus is
        // removed after the wave so that later checks see the base rectangle.
        if (gameController.selectedDetachments != null && cell != null &&
                cell.getGround() == TypeObjects.Hill && gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Archer) {
            countStep += 2;
            countDice += 2;
        }
        // isAttack is recomputed for each wave. It becomes true only if finishCell holds a BOT
        // detachment.
        isAttack = false;
        calculatePlace(cell, countStep, countDice);
        setStartCell(cell);
        if (finishCell != null) {
            Detachment detachmentByIndex = gameController.getDetachmentByIndex(finishCell.getIndexDetachment(), Side.BOT);
            isAttack = detachmentByIndex != null;
        }
        if (cellsWhichAreAvailable != null) {
            cellsWhichAreAvailable.clear();
        }
        // For a plain move, the reached rectangle collapses to the start cell and then grows as
        // the wave spreads. For an attack, the previous move area is kept as it was.
        if (!isAttack) {
            CurrentStartX = cell.getRow();
            CurrentFinishX = cell.getRow();
            CurrentStartY = cell.getColumn();
            CurrentFinishY = cell.getColumn();
        }
        // Writes the seed through the shared array, so it also lands in the controller's cells.
        step = 0;
        cells[cell.getColumn()][cell.getRow()].setValue(0);
        // spread the wave step by step, marking each free cell with its distance from the start
        boolean checkAvailable = true;
        // Each pass gives step + 1 to every free neighbour (-1) of a cell whose value equals step.
        // Blocked cells (-2) keep their value. For example, start at column 4, row 5: in pass 0
        // the cells at (3,5), (4,4), (5,5) and (4,6) get 1, provided they are free and inside the
        // rectangle.
        while (checkAvailable) {
            for (int i = positionStartY; i <= positionFinishY; i++) {
                for (int j = positionStartX; j <= positionFinishX; j++) {
                    if (cells[i][j].getValue() == step) {
                        if ((i - 1) >= positionStartY) {
                            if ((cells[i - 1][j].getValue() == -1)) {
                                cells[i - 1][j].setValue(step + 1);
                                if (CurrentStartY > cells[i - 1][j].getColumn() && !isAttack) {
                                    CurrentStartY = cells[i - 1][j].getColumn();
                                }
                            }
                            // The neighbour is listed even when it is blocked or occupied, so
                            // enemy units next to the front count as reachable in botInRange.
                            cellsWhichAreAvailable.add(cells[i - 1][j]);
                        }
                        if ((j - 1) >= positionStartX) {
                            if (cells[i][j - 1].getValue() == -1) {
                                cells[i][j - 1].setValue(step + 1);
                                if (CurrentStartX > cells[i][j - 1].getRow() && !isAttack) {
                                    CurrentStartX = cells[i][j - 1].getRow();
                                }
                            }
                            cellsWhichAreAvailable.add(cells[i][j - 1]);
                        }
                        if ((i + 1) <= positionFinishY) {
                            if (cells[i + 1][j].getValue() == -1) {
                                cells[i + 1][j].setValue(step + 1);
                                if (CurrentFinishY < cells[i + 1][j].getColumn() && !isAttack) {
                                    CurrentFinishY = cells[i + 1][j].getColumn();
                                }
                            }
                            cellsWhichAreAvailable.add(cells[i + 1][j]);
                        }
                        if ((j + 1) <= positionFinishX) {
                            if (cells[i][j + 1].getValue() == -1) {
                                cells[i][j + 1].setValue(step + 1);
                                if (CurrentFinishX < cells[i][j + 1].getRow() && !isAttack) {
                                    CurrentFinishX = cells[i][j + 1].getRow();
                                }
                            }
                            cellsWhichAreAvailable.add(cells[i][j + 1]);
                        }
                        // In path mode the target gets step + 1 even if it is marked -2, so an
                        // occupied target still carries a distance. The loop then ends after the
                        // current pass, and step++ leaves step equal to the target's value.
                        if (!isDraw) {
                            if (i - 1 >= positionStartY) {
                                if (cells[i - 1][j].getRow()
                                        == finishCell.getRow()
                                        && cells[i - 1][j].getColumn()
                                        == finishCell.getColumn()) {
                                    cells[i - 1][j].setValue(step + 1);
                                    checkAvailable = false;
                                }
                            }
                            if (j - 1 >= positionStartX) {
                                if (cells[i][j - 1].getColumn()
                                        == finishCell.getColumn()
                                        && cells[i][j - 1].getRow()
                                        == finishCell.getRow()) {
                                    cells[i][j - 1].setValue(step + 1);
                                    checkAvailable = false;
                                }
                            }
                            if (i + 1 <= positionFinishY) {
                                if (cells[i + 1][j].getRow()
                                        == finishCell.getRow()
                                        && cells[i + 1][j].getColumn()
                                        == finishCell.getColumn()) {
                                    cells[i + 1][j].setValue(step + 1);
                                    checkAvailable = false;
                                }
                            }
                            if (j + 1 <= positionFinishX) {
                                if (cells[i][j + 1].getColumn()
                                        == finishCell.getColumn()
                                        && cells[i][j + 1].getRow()
                                        == finishCell.getRow()) {
                                    cells[i][j + 1].setValue(step + 1);
                                    checkAvailable = false;
                                }
                            }
                        }
                    }
                }
            }
            step++;
            // This cap is the only exit when drawing. For example, rectangle bounds of 9 and 17
            // allow up to 9 * 17 = 153 passes. If either finish bound is 0, the product is 0 and
            // the loop ends after a single pass.
            if (step > (positionFinishY * positionFinishX)) {
                checkAvailable = false;
            }
        }
        // Undoes the archer hill bonus and recomputes the rectangle from the base range.
        if (gameController.selectedDetachments != null && cell.getGround() == TypeObjects.Hill &&
                gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Archer) {
            countStep -= 2;
            countDice -= 2;
            calculatePlace(cell, countStep, countDice);
        }

        // On the player's turn, cells the wave did not reach orthogonally get a diagonal check.
        // correctDiagonalAttack returns true only for the four diagonal neighbours of the start
        // cell, marks those that are free, and widens the Current bounds toward them.
        if(GameController.ourInstance().isQueuePlayer && cell != null) {
            for (int i = 0; i < cells.length; i++) {
                for (int j = 0; j < cells[i].length; j++) {
                    if (!cellsWhichAreAvailable.contains(cells[i][j])) {
                        correctDiagonalAttack(cell, cells[i][j]);
                    }
                }
            }
        }

        if (isDraw) {
            return new ModelInstance(drawTerritory(cell));
        }
        return null;
    }

    /**
     * Every strip is a flat rectangle 10 units wide at the cell's height + 7, facing down (normal
     * 0, -1, 0). Reached cells (value 0 or more) get strips where they border unreached non-enemy
     * cells. Unreached cells that hold an in-range enemy get strips around them. Any strip on the
     * rectangle's outer boundary uses the edge colour.
     */
    public ModelInstance drawTerritory(Cell cell) {
        ModelBuilder mb = new ModelBuilder();
        mb.begin();
        MeshPartBuilder meshBuilder;
        // A single mesh part with position and per-vertex colour. The material is empty, so the
        // vertex colours decide how the strips look.
        meshBuilder = mb.part("close", GL20.GL_TRIANGLES, Usage.Position | Usage.ColorUnpacked, new Material());
        // The edge colour is white, or green on winter maps. The alternating segments use red and
        // white.
        Color black = Color.WHITE;
        if (WorldModelsController.ourInstance().mapType == MapType.WINTER) {
            black = Color.GREEN;
        }
        boolean stop = false;
        boolean mayDraw = true;

        // Rows are scanned from the first to the last column index, and each row's cells are
        // scanned from right to left.
        for (int i = positionStartY; i <= positionFinishY; i++) {
            // The index of the row's first reached cell, or -1 if the row has none. The left edge
            // of the reachable run is drawn at this cell.
            int start = findFirstValueLargerNegate(i, positionStartX);
            for (int j = positionFinishX; j >= positionStartX; j--) {

                if (cells[i][j].getValue() >= 0) {
                    float currentZ = cells[i][j].getZ();
                    float currentX = cells[i][j].getX();
                    // Each edge is split into countSteps segments. currentZ advances along the
                    // vertical edges and currentX along the horizontal ones, by 80 units each
                    // step.
                    for (int k = 0; k < countSteps; k++) {
                        // changeColor alternates red and white for each segment. toLastStateColor
                        // returns the colour changeColor last handed out, so the calls below
                        // restore the segment's colour after an edge-coloured strip.
                        meshBuilder.setColor(changeColor());
                        if (j == positionFinishX) {
                            // Both branches draw the same right-hand strip at X2. The first branch
                            // also restores the alternating colour afterwards, so the strips that
                            // follow in this segment are not drawn in the edge colour.
                            if ((positionFinishX + 1) < 17 && cells[i][positionFinishX + 1].getValue() == -1) {
                                meshBuilder.setColor(black);
                                meshBuilder.rect(cells[i][j].getX2(), cells[i][j].getY() + 7, currentZ,
                                        cells[i][j].getX2(), cells[i][j].getY() + 7, currentZ + incZ,
                                        cells[i][j].getX2() + 10, cells[i][j].getY() + 7, currentZ + incZ,
                                        cells[i][j].getX2() + 10, cells[i][j].getY() + 7, currentZ, 0, -1, 0);
                                meshBuilder.setColor(toLastStateColor());
                            } else {
                                meshBuilder.setColor(black);
                                meshBuilder.rect(cells[i][j].getX2(), cells[i][j].getY() + 7, currentZ,
                                        cells[i][j].getX2(), cells[i][j].getY() + 7, currentZ + incZ,
                                        cells[i][j].getX2() + 10, cells[i][j].getY() + 7, currentZ + incZ,
                                        cells[i][j].getX2() + 10, cells[i][j].getY() + 7, currentZ, 0, -1, 0);
                            }
                        }
                        // The first reached cell of the row gets a left strip, unless an enemy
                        // stands to its left. The strip uses the edge colour when the cell left of
                        // the rectangle is free but was not reached.
                        if (j == start && (j - 1) >= 0 && !isBotUnit(cells[i][j - 1])) {
                            if (positionStartX - 1 >= 0 &&
                                    cells[i][positionStartX - 1].getValue() == -1) {
                                meshBuilder.setColor(black);
                                meshBuilder.rect(cells[i][j].getX(), cells[i][j].getY() + 7, currentZ,
                                        cells[i][j].getX(), cells[i][j].getY() + 7, currentZ + incZ,
                                        cells[i][j].getX() + 10, cells[i][j].getY() + 7, currentZ + incZ,
                                        cells[i][j].getX() + 10, cells[i][j].getY() + 7, currentZ, 0, -1, 0);
                                meshBuilder.setColor(toLastStateColor());
                            } else {
                                meshBuilder.rect(cells[i][j].getX(), cells[i][j].getY() + 7, currentZ,
                                        cells[i][j].getX(), cells[i][j].getY() + 7, currentZ + incZ,
                                        cells[i][j].getX() + 10, cells[i][j].getY() + 7, currentZ + incZ,
                                        cells[i][j].getX() + 10, cells[i][j].getY() + 7, currentZ, 0, -1, 0);
                            }
                        } else if (j == positionStartX) {
                            // At the rectangle's left boundary, with an enemy directly to the
                            // left, the strip uses the running colour instead of the edge colour.
                            if ((j - 1) >= 0 && isBotUnit(cells[i][j - 1])) {
                                meshBuilder.setColor(toLastStateColor());
                                meshBuilder.rect(cells[i][j].getX(), cells[i][j].getY() + 7, currentZ,
                                        cells[i][j].getX(), cells[i][j].getY() + 7, currentZ + incZ,
                                        cells[i][j].getX() + 10, cells[i][j].getY() + 7, currentZ + incZ,
                                        cells[i][j].getX() + 10, cells[i][j].getY() + 7, currentZ, 0, -1, 0);
                            }
                        }
                        // Inner left and right edges: a strip appears wherever a reached cell sits
                        // next to an unreached or blocked cell that is not an enemy.
                        if ((j - 1) >= positionStartX && cells[i][j - 1].getValue() < 0
                                && !isBotUnit(cells[i][j - 1])) {
                            meshBuilder.setColor(toLastStateColor());
                            meshBuilder.rect(cells[i][j].getX(), cells[i][j].getY() + 7, currentZ,
                                    cells[i][j].getX(), cells[i][j].getY() + 7, currentZ + incZ,
                                    cells[i][j].getX() + 10, cells[i][j].getY() + 7, currentZ + incZ,
                                    cells[i][j].getX() + 10, cells[i][j].getY() + 7, currentZ, 0, -1, 0);
                        }
                        if ((j + 1) <= positionFinishX && cells[i][j + 1].getValue() < 0
                                && !isBotUnit(cells[i][j + 1])) {
                            meshBuilder.setColor(toLastStateColor());
                            meshBuilder.rect(cells[i][j].getX2(), cells[i][j].getY() + 7, currentZ,
                                    cells[i][j].getX2(), cells[i][j].getY() + 7, currentZ + incZ,
                                    cells[i][j].getX2() + 10, cells[i][j].getY() + 7, currentZ + incZ,
                                    cells[i][j].getX2() + 10, cells[i][j].getY() + 7, currentZ, 0, -1, 0);
                        }
                        // This only picks the colour for the top strip drawn further down. A sea
                        // cell holding an enemy above a land cell also qualifies.
                        if ((i - 1) >= positionStartY && cells[i - 1][j].getValue() < 0
                                && (!isBotUnit(cells[i - 1][j])
                                || (cells[i - 1][j].getGround() == TypeObjects.Sea
                                && cells[i][j].getGround() != TypeObjects.Lake && cells[i][j].getGround() != TypeObjects.Sea))) {
                            meshBuilder.setColor(toLastStateColor());
                            mayDraw = true;
                        }
                        // Inner bottom edge: a strip along Z2 where the cell below was not reached
                        // and holds no enemy.
                        if ((i + 1) <= positionFinishY && cells[i + 1][j].getValue() < 0
                                && !isBotUnit(cells[i + 1][j])) {
                            meshBuilder.setColor(toLastStateColor());
                            meshBuilder.rect(currentX, cells[i][j].getY() + 7, cells[i][j].getZ2(),
                                    currentX, cells[i][j].getY() + 7, cells[i][j].getZ2() + 10,
                                    currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ2() + 10,
                                    currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ2(), 0, -1, 0);
                        }

                        if (i == positionStartY) {
                            mayDraw = true;
                        }
                        if (i == positionFinishY) {
                            mayDraw = true;
                        }

                        // Top strips for every row except the last. The strip uses the edge colour
                        // when the cell above is free, unreached and not sea.
                        if (mayDraw) {
                            if (i < positionFinishY) {
                                if ((i - 1) >= 0 && cells[i - 1][j].getValue() == -1
                                        && cells[i - 1][j].getGround() != TypeObjects.Sea) {
                                    meshBuilder.setColor(black);
                                    meshBuilder.rect(currentX, cells[i][j].getY() + 7, cells[i][j].getZ(),
                                            currentX, cells[i][j].getY() + 7, cells[i][j].getZ() + 10,
                                            currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ() + 10,
                                            currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ(), 0, -1, 0);
                                    meshBuilder.setColor(toLastStateColor());
                                } else {
                                    meshBuilder.rect(currentX, cells[i][j].getY() + 7, cells[i][j].getZ(),
                                            currentX, cells[i][j].getY() + 7, cells[i][j].getZ() + 10,
                                            currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ() + 10,
                                            currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ(), 0, -1, 0);
                                }
                            } else {
                                // In the last row the bottom strip uses the edge colour when the
                                // cell below is free and unreached. A top strip is added as well
                                // when the cell above is blocked but holds no enemy.
                                if ((i + 1) <= 9 && cells[i + 1][j].getValue() == -1) {
                                    meshBuilder.setColor(black);
                                    meshBuilder.rect(currentX, cells[i][j].getY() + 7, cells[i][j].getZ2(),
                                            currentX, cells[i][j].getY() + 7, cells[i][j].getZ2() + 10,
                                            currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ2() + 10,
                                            currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ2(), 0, -1, 0);

                                    if ((i - 1) >= 0 && cells[i - 1][j].getValue() == -2 && !isBotUnit(cells[i - 1][j])) {
                                        meshBuilder.setColor(toLastStateColor());
                                        meshBuilder.rect(currentX, cells[i][j].getY() + 7, cells[i][j].getZ(),
                                                currentX, cells[i][j].getY() + 7, cells[i][j].getZ() + 10,
                                                currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ() + 10,
                                                currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ(), 0, -1, 0);
                                    }
                                } else if ((i - 1) >= 0 && cells[i - 1][j].getValue() == -2 && !isBotUnit(cells[i - 1][j])) {
                                    // The cell below is reached or blocked and the cell above is
                                    // blocked: both the top and bottom strips are drawn in the
                                    // running colour.
                                    float currentY = cells[i][j].getY() + 7;
                                    meshBuilder.rect(currentX, currentY, cells[i][j].getZ(),
                                            currentX, cells[i][j].getY() + 7, cells[i][j].getZ() + 10,
                                            currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ() + 10,
                                            currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ(), 0, -1, 0);
                                    meshBuilder.rect(currentX, cells[i][j].getY() + 7, cells[i][j].getZ2(), currentX,
                                            cells[i][j].getY() + 7, cells[i][j].getZ2() + 10,
                                            currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ2() + 10,
                                            currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ2(), 0, -1, 0);
                                } else {
                                    // Otherwise only the bottom strip along Z2 is drawn, in the
                                    // running colour.
                                    meshBuilder.rect(currentX, cells[i][j].getY() + 7, cells[i][j].getZ2(),
                                            currentX, cells[i][j].getY() + 7, cells[i][j].getZ2() + 10,
                                            currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ2() + 10,
                                            currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ2(), 0, -1, 0);

                                }
                            }
                        }
                        currentX += incX;
                        currentZ += incZ;
                    }

                    // stop is consumed at the end of this column's iteration, where it clears
                    // mayDraw before the next cell.
                    if (i == positionFinishY) {
                        stop = false;
                        mayDraw = true;
                    } else {
                        stop = true;
                    }
                } else {
                    // From here on, botInRange for an archer relies only on the wave's neighbour
                    // list for the rest of this draw.
                    if (gameController.selectedDetachments != null && gameController.selectedDetachments.getTypeObjects() == TypeObjects.Archer) {
                        isSelectedArch = true;
                    }
                    float currentZ = cells[i][j].getZ();
                    float currentX = cells[i][j].getX();
                    for (int k = 0; k < countSteps; k++) {
                        meshBuilder.setColor(changeColor());
                        // Right edge of an enemy cell: drawn at the rectangle's right boundary, or
                        // where the enemy's right neighbour is out of range or is a blocked cell
                        // without an enemy.
                        if (j == positionFinishX
                                || j + 1 <= positionFinishX
                                && isBotUnit(cells[i][j])
                                && (!botInRange(cells[i][j + 1])
                                || (cells[i][j + 1].getValue() == -2
                                && !isBotUnit(cells[i][j + 1])))) {
                            // Sea cells get no strips around an enemy.
                            if (cells[i][j].getGround() != TypeObjects.Sea) {
                                // At the rectangle's boundary the strip uses the edge colour.
                                // Inside the rectangle, the enemy's side strip uses the running
                                // colour. Either way the strip is drawn only for an in-range BOT
                                // unit.
                                if (j < 17 && isBotUnit(cells[i][j])
                                        && j == positionFinishX
                                        && botInRange(cells[i][j])) {
                                    meshBuilder.setColor(black);
                                    meshBuilder.rect(cells[i][j].getX2(), cells[i][j].getY() + 7, currentZ,
                                            cells[i][j].getX2(), cells[i][j].getY() + 7, currentZ + incZ,
                                            cells[i][j].getX2() + 10, cells[i][j].getY() + 7, currentZ + incZ,
                                            cells[i][j].getX2() + 10, cells[i][j].getY() + 7, currentZ, 0, -1, 0);
                                } else {
                                    if (j != positionFinishX
                                            && isBotUnit(cells[i][j])
                                            && botInRange(cells[i][j])) {
                                        meshBuilder.setColor(toLastStateColor());
                                        meshBuilder.rect(cells[i][j].getX2(), cells[i][j].getY() + 7, currentZ,
                                                cells[i][j].getX2(), cells[i][j].getY() + 7, currentZ + incZ,
                                                cells[i][j].getX2() + 10, cells[i][j].getY() + 7, currentZ + incZ,
                                                cells[i][j].getX2() + 10, cells[i][j].getY() + 7, currentZ, 0, -1, 0);
                                    }
                                }
                            }
                        }
                        // The left, top and bottom edges of enemy cells follow the same rule as
                        // the right edge: at the rectangle's boundary the edge colour, inside it
                        // the running colour.
                        if (j == positionStartX
                                || j - 1 >= positionStartX
                                && isBotUnit(cells[i][j])
                                && (!botInRange(cells[i][j - 1])
                                || (cells[i][j - 1].getValue() == -2
                                && !isBotUnit(cells[i][j - 1])))) {
                            if (cells[i][j].getGround() != TypeObjects.Sea) {
                                if (j != 0 && j == positionStartX
                                        && isBotUnit(cells[i][j])
                                        && botInRange(cells[i][j])) {
                                    meshBuilder.setColor(black);
                                    meshBuilder.rect(cells[i][j].getX(), cells[i][j].getY() + 7, currentZ,
                                            cells[i][j].getX(), cells[i][j].getY() + 7, currentZ + incZ,
                                            cells[i][j].getX() + 10, cells[i][j].getY() + 7, currentZ + incZ,
                                            cells[i][j].getX() + 10, cells[i][j].getY() + 7, currentZ, 0, -1, 0);
                                } else {
                                    if (j != positionStartX
                                            && isBotUnit(cells[i][j])
                                            && botInRange(cells[i][j])) {
                                        meshBuilder.setColor(toLastStateColor());
                                        meshBuilder.rect(cells[i][j].getX(), cells[i][j].getY() + 7, currentZ,
                                                cells[i][j].getX(), cells[i][j].getY() + 7, currentZ + incZ,
                                                cells[i][j].getX() + 10, cells[i][j].getY() + 7, currentZ + incZ,
                                                cells[i][j].getX() + 10, cells[i][j].getY() + 7, currentZ, 0, -1, 0);
                                    }
                                }
                            }
                        }
                        // The top edge uses the edge colour only when the rectangle does not start
                        // at column 0, so no strip is drawn on the outer edge of the grid itself.
                        if (i == positionStartY
                                || (i - 1) >= positionStartY
                                && isBotUnit(cells[i][j])
                                && (!botInRange(cells[i - 1][j])
                                || (cells[i - 1][j].getValue() == -2
                                && !isBotUnit(cells[i - 1][j])))) {
                            if (cells[i][j].getGround() != TypeObjects.Sea) {
                                if (positionStartY != 0 && cells[i][j].getValue() <= -1
                                        && isBotUnit(cells[i][j])
                                        && i == positionStartY
                                        && botInRange(cells[i][j])) {
                                    meshBuilder.setColor(black);
                                    meshBuilder.rect(currentX, cells[i][j].getY() + 7, cells[i][j].getZ(),
                                            currentX, cells[i][j].getY() + 7, cells[i][j].getZ() + 10,
                                            currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ() + 10,
                                            currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ(), 0, -1, 0);
                                } else {
                                    if (i != positionStartY
                                            && isBotUnit(cells[i][j])
                                            && botInRange(cells[i][j])) {
                                        meshBuilder.setColor(toLastStateColor());
                                        meshBuilder.rect(currentX, cells[i][j].getY() + 7, cells[i][j].getZ(),
                                                currentX, cells[i][j].getY() + 7, cells[i][j].getZ() + 10,
                                                currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ() + 10,
                                                currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ(), 0, -1, 0);
                                    }
                                }
                            }
                        }
                        // The bottom edge uses the edge colour only when the rectangle ends before
                        // column 9.
                        if (i == positionFinishY
                                || (i + 1) <= positionFinishY
                                && isBotUnit(cells[i][j])
                                && (!botInRange(cells[i + 1][j])
                                || (cells[i + 1][j].getValue() == -2 && !isBotUnit(cells[i + 1][j])))) {
                            if (cells[i][j].getGround() != TypeObjects.Sea) {
                                if (positionFinishY < 9 && cells[i][j].getValue() <= -1
                                        && isBotUnit(cells[i][j])
                                        && i == positionFinishY
                                        && botInRange(cells[i][j])) {
                                    meshBuilder.setColor(black);
                                    meshBuilder.rect(currentX, cells[i][j].getY() + 7, cells[i][j].getZ2(),
                                            currentX, cells[i][j].getY() + 7, cells[i][j].getZ2() + 10,
                                            currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ2() + 10,
                                            currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ2(), 0, -1, 0);
                                } else {
                                    if (i != positionFinishY
                                            && isBotUnit(cells[i][j])
                                            && botInRange(cells[i][j])) {
                                        meshBuilder.setColor(toLastStateColor());
                                        meshBuilder.rect(currentX, cells[i][j].getY() + 7, cells[i][j].getZ2(),
                                                currentX, cells[i][j].getY() + 7, cells[i][j].getZ2() + 10,
                                                currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ2() + 10,
                                                currentX + incX, cells[i][j].getY() + 7, cells[i][j].getZ2(), 0, -1, 0);
                                    }
                                }
                            }
                        }
                        currentX += incX;
                        currentZ += incZ;
                    }
                }
                if (stop) {
                    stop = false;
                    mayDraw = false;
                }
            }
        }
        // Resets the shared flags so the next mesh starts with a red segment and archers regain
        // the isSelectedCellOnGrid fallback.
        isWhite = false;
        isSelectedArch = false;
        return new ModelInstance(mb.end());
    }

    /**
     * True only when the cell's detachment index resolves to a detachment whose side is BOT.
     */
    public boolean isBotUnit(Cell detachmentCell) {
        Detachment detachmentByIndex = GameController.ourInstance().getDetachmentByIndex(detachmentCell.getIndexDetachment());
        return detachmentByIndex != null &&
                detachmentByIndex.getSide() == Side.BOT;
    }

    /**
     * Tests the rectangle from the latest calculatePlace call. Land units are also barred from sea
     * cells, while boats may enter sea.
     */
    public boolean isPathAllowed(Cell to, boolean isBoat) {
        if (!isBoat) {
            return to.getRow() >= positionStartX
                    && to.getRow() <= positionFinishX
                    && to.getColumn() >= positionStartY
                    && to.getColumn() <= positionFinishY
                    && to.getGround() != TypeObjects.Sea;
        } else {
            return to.getRow() >= positionStartX
                    && to.getRow() <= positionFinishX
                    && to.getColumn() >= positionStartY && to.getColumn() <= positionFinishY;
        }
    }

    private void showCells() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < cellController.getCells().length; i++) {
            for (int j = 0; j < cellController.getCells()[i].length; j++) {
                builder.append(cellController.getCells()[i][j].getGround().name() + "   " + cellController.getCells()[i][j].getIndexDetachment());
            }
            builder.append("\n");
        }
    }

    /**
     * Returns the cells from the selected detachment to the target, each with a Position. The list
     * is empty when no connected route is found after the diagonal retries, and the result is null
     * when nothing is selected or the target lies outside the rectangle for a non-spy. detachment
     * gives the range, while the start cell always comes from the selected detachment.
     */
    public ArrayList<Cell> getPath(Cell to, boolean isSpy, Detachment detachment,
                                   TypeObjects objects, boolean isBoat) {
        if (gameController.selectedDetachments != null) {
            readyPath.clear();
            showCells();
            // An archer on a hill targeting an occupied cell gets a rectangle wider by 2 for the
            // isPathAllowed check. It is narrowed again before the wave, which adds the same bonus
            // itself.
            if (gameController.selectedDetachments != null &&
                    gameController.selectedDetachments.getCellDetachment().getGround() == TypeObjects.Hill
                    && gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Archer &&
                    to.getIndexDetachment() > -1) {
                calculatePlace(gameController.selectedDetachments.getCellDetachment(),
                        gameController.selectedDetachments.getCountStep() + 2, gameController.selectedDetachments.getCountStep() + 2);
            }
            // A spy ignores the rectangle test entirely.
            if (isPathAllowed(to, isBoat) || isSpy) {
                // Resets every cell value and clears every Position before the wave. Boats treat
                // sea as free, while lakes and occupied cells stay blocked.
                toNormalArray(isBoat);
                // On a retry the original target goes in first. After normalizePath reverses the
                // list, it becomes the last cell of the path.
                if (isRecursiveCall()) {
                    readyPath.add(saveFinishCell);
                }
                // The wave compares finishCell by row and column only, so a copy works as the
                // target.
                finishCell = to.cloneCurrentCell();
                if (gameController.selectedDetachments != null &&
                        gameController.selectedDetachments.getCellDetachment().getGround() == TypeObjects.Hill &&
                        gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Archer &&
                        to.getIndexDetachment() > -1) {

                    calculatePlace(gameController.selectedDetachments.getCellDetachment(),
                            gameController.selectedDetachments.getCountStep(), gameController.selectedDetachments.getCountStep());
                }
                if(gameController.selectedDetachments != null) {
                    // A spy uses a range of 20 rows and columns. After clamping, that covers the
                    // whole grid of 18 rows by 10 columns.
                    WavePropagation(gameController.selectedDetachments.getCellDetachment(), isSpy ? 20 : detachment.getCountStep(), isSpy ? 20 : detachment.getCountStep(), false);
                }
                readyPath.add(to);
                int posX = to.getRow();
                int posY = to.getColumn();
                // walk back from the target along decreasing wave values
                boolean prev = true;
                while (prev) {
                    if (posX + 1 <= 17 && cells[posY][posX + 1].getValue() == (step - 1)) {
                        posX += 1;
                        readyPath.add(cells[posY][posX]);
                    }
                    if (posY + 1 <= 9 && cells[posY + 1][posX].getValue() == (step - 1)) {
                        posY += 1;
                        readyPath.add(cells[posY][posX]);

                    }
                    if ((posX - 1) >= 0 && cells[posY][posX - 1].getValue() == (step - 1)) {
                        posX -= 1;
                        readyPath.add(cells[posY][posX]);

                    }
                    if (posY - 1 >= 0 && cells[posY - 1][posX].getValue() == (step - 1)) {
                        posY -= 1;
                        readyPath.add(cells[posY][posX]);
                    }

                    step--;
                    if (step == 0) {
                        prev = false;
                    }
                }
                // Up to this point readyPath runs from the target to the start. normalizePath
                // reverses it and also decides whether to retry.
                return normalizePath(readyPath, isSpy, detachment, objects, isBoat);
            }
        }
        // On failure the retry state is cleared, so the next call starts without a saved target.
        toDefaultValue();
        finishCell = null;
        saveFinishCell = null;
        return null;
    }

    /**
     * The first call after a reset returns red, and the calls after it alternate white, red, white
     * and so on.
     */
    private Color changeColor() {
        if (isWhite) {
            isWhite = false;
            return Color.WHITE;
        }
        isWhite = true;
        return Color.RED;
    }

    /**
     * Reads the ground type and the occupancy from the controller's cells and writes the values
     * through the shared array. Sea, lake and occupied cells become -2 and all others -1, and
     * every Position is cleared.
     */
    private void toNormalArray(boolean isBoat) {
        if (!isBoat) {
            for (int i = 0; i < cellController.getCells().length; i++) {
                for (int j = 0; j < cellController.getCells()[i].length; j++) {
                    if (cellController.getCells()[i][j].getGround() == TypeObjects.Sea || cellController.getCells()[i][j].getGround() == TypeObjects.Lake
                            || cellController.getCells()[i][j].getIndexDetachment() != -1) {
                        cells[i][j].setValue(-2);
                    } else {
                        cells[i][j].setValue(-1);
                    }
                    cells[i][j].setPosition(null);
                    cellController.getCells()[i][j].setPosition(null);
                }
            }
        } else {
            // The boat variant leaves sea cells free, so only lakes and occupied cells are
            // blocked.
            for (int i = 0; i < cellController.getCells().length; i++) {
                for (int j = 0; j < cellController.getCells()[i].length; j++) {
                    if (cellController.getCells()[i][j].getIndexDetachment() != -1 || cellController.getCells()[i][j].getGround() == TypeObjects.Lake) {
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
     * Repeats the colour changeColor last returned without changing the flag: red when the flag is
     * set, white when it is not.
     */
    private Color toLastStateColor() {
        if (!isWhite) {
            return Color.WHITE;
        }
        return Color.RED;
    }

    /**
     * Returns the first column index from from onward whose value is 0 or more, or -1 when none is
     * found in the row.
     */
    private int findFirstValueLargerNegate(int line, int from) {
        for (int i = from; i < cells[line].length; i++) {
            if (cells[line][i].getValue() >= 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Turns the reversed raw path into the final path, cuts corners into diagonal steps, and gives
     * each cell a Position. When the last two cells are more than one cell apart, it retries
     * through a diagonal neighbour of an occupied target.
     */
    private ArrayList<Cell> normalizePath(ArrayList<Cell> readyPath, boolean isSpy,
                                          Detachment detachment, TypeObjects objects, boolean isBoat) {
        ArrayList<Cell> endPath = new ArrayList<>();
        // After the reverse, the start cell comes first and the target last.
        if(readyPath.size()>0) {
            Collections.reverse(readyPath);
        }
        if (readyPath.size() > 2) {
            endPath.add(readyPath.get(0));
            // Straight-through cells are kept. At a corner, the cell after the corner is kept and
            // the corner cell itself is skipped. For example, (row 0, column 0), (row 0, column
            // 1), (row 1, column 1) becomes (row 0, column 0), (row 1, column 1).
            for (int i = 1; i < readyPath.size(); i++) {
                if (i + 1 <= readyPath.size() - 1) {
                    if ((readyPath.get(i).getRow() - readyPath.get(i - 1).getRow() == 1
                            && readyPath.get(i).getRow() - readyPath.get(i + 1).getRow() == -1)
                            ||
                            ((readyPath.get(i).getRow() - readyPath.get(i - 1).getRow() == -1 &&
                                    readyPath.get(i).getRow() - readyPath.get(i + 1).getRow() == 1)
                                    && (readyPath.get(i).getColumn() == readyPath.get(i - 1).getColumn() &&
                                    readyPath.get(i).getColumn() == readyPath.get(i + 1).getColumn()))) {
                        endPath.add(readyPath.get(i));
                    } else if ((readyPath.get(i).getColumn() - readyPath.get(i - 1).getColumn() == 1
                            && readyPath.get(i).getColumn() - readyPath.get(i + 1).getColumn() == -1) ||
                            (readyPath.get(i).getColumn() - readyPath.get(i - 1).getColumn() == -1
                                    && readyPath.get(i).getColumn() - readyPath.get(i + 1).getColumn() == 1)
                                    && (readyPath.get(i).getRow() == readyPath.get(i - 1).getRow() && readyPath.get(i).getRow()
                                    == readyPath.get(i + 1).getRow())) {
                        endPath.add(readyPath.get(i));
                    } else {
                        // If the path arrived along a column and leaves along a row, the next cell
                        // is added and i++ skips it, so the corner cell is left out.
                        if ((readyPath.get(i).getRow() == readyPath.get(i - 1).getRow() &&
                                readyPath.get(i).getColumn() != readyPath.get(i - 1).getColumn())
                                && readyPath.get(i).getRow() != readyPath.get(i + 1).getRow()
                                && (readyPath.get(i).getColumn() == readyPath.get(i + 1).getColumn())) {
                            endPath.add(readyPath.get(i + 1));
                            i++;
                        } else if (!(readyPath.get(i).getRow() == readyPath.get(i - 1).getRow())
                                && (readyPath.get(i).getColumn() == readyPath.get(i - 1).getColumn())
                                && readyPath.get(i).getRow() == readyPath.get(i + 1).getRow()
                                && !(readyPath.get(i).getColumn() == readyPath.get(i + 1).getColumn())) {
                            endPath.add(readyPath.get(i + 1));
                            i++;
                        }
                    }
                } else {
                    // The last raw cell is always added unless it was already consumed as a
                    // corner's next cell.
                    endPath.add(readyPath.get(i));
                }
            }
            // The direction rules are: row increasing gives RIGHT, row decreasing gives LEFT,
            // column increasing gives DOWN and column decreasing gives TOP. A diagonal step is
            // labelled by its row change, and both of its cells get that label.
            for (int i = 0; i < endPath.size(); i++) {
                boolean isFirst = false;
                if (i + 1 <= endPath.size() - 1) {
                    // For a diagonal step the next cell is labelled first. The matching row branch
                    // below then labels the current cell, and i++ skips the next cell so its label
                    // is kept.
                    if (endPath.get(i).getRow() - endPath.get(i + 1).getRow() == 1 &&
                            endPath.get(i).getColumn() - endPath.get(i + 1).getColumn() == -1) {
                        endPath.get(i + 1).setPosition(Position.LEFT);
                        isFirst = true;
                    } else if (endPath.get(i).getRow() - endPath.get(i + 1).getRow() == 1 &&
                            endPath.get(i).getColumn() - endPath.get(i + 1).getColumn() == 1) {
                        endPath.get(i + 1).setPosition(Position.LEFT);
                        isFirst = true;
                    } else if (endPath.get(i).getRow() - endPath.get(i + 1).getRow() == -1 &&
                            endPath.get(i).getColumn() - endPath.get(i + 1).getColumn() == 1) {
                        endPath.get(i + 1).setPosition(Position.RIGHT);
                        isFirst = true;
                    } else if (endPath.get(i).getRow() - endPath.get(i + 1).getRow() == -1 &&
                            endPath.get(i).getColumn() - endPath.get(i + 1).getColumn() == -1) {
                        endPath.get(i + 1).setPosition(Position.RIGHT);
                        isFirst = true;
                    }
                    // For example, current cell (row 3, column 4) with next cell (row 3, column
                    // 3): the column decreases, so the current cell is TOP.
                    if (endPath.get(i).getRow() == endPath.get(i + 1).getRow() &&
                            endPath.get(i).getColumn() - endPath.get(i + 1).getColumn() == 1) {
                        endPath.get(i).setPosition(Position.TOP);
                        if (isFirst) {
                            i++;
                        }
                    } else if (endPath.get(i).getRow() == endPath.get(i + 1).getRow() &&
                            endPath.get(i).getColumn() - endPath.get(i + 1).getColumn() == -1) {
                        endPath.get(i).setPosition(Position.DOWN);
                        if (isFirst) {
                            i++;
                        }
                    } else if (endPath.get(i).getRow() - endPath.get(i + 1).getRow() == 1) {
                        endPath.get(i).setPosition(Position.LEFT);
                        if (isFirst) {
                            i++;
                        }
                    } else if (endPath.get(i).getRow() - endPath.get(i + 1).getRow() == -1) {
                        endPath.get(i).setPosition(Position.RIGHT);
                        if (isFirst) {
                            i++;
                        }
                    }
                } else {
                    // The last cell is labelled by the step that led into it, because it has no
                    // next cell.
                    if (endPath.get(i).getRow() == endPath.get(i - 1).getRow() &&
                            endPath.get(i).getColumn() - endPath.get(i - 1).getColumn() == 1) {
                        endPath.get(i).setPosition(Position.DOWN);
                    } else if (endPath.get(i).getRow() == endPath.get(i - 1).getRow() &&
                            endPath.get(i).getColumn() - endPath.get(i - 1).getColumn() == -1) {
                        endPath.get(i).setPosition(Position.TOP);
                    } else if (endPath.get(i).getRow() - endPath.get(i - 1).getRow() == 1) {
                        endPath.get(i).setPosition(Position.RIGHT);
                    } else if (endPath.get(i).getRow() - endPath.get(i - 1).getRow() == -1) {
                        endPath.get(i).setPosition(Position.LEFT);
                    }

                }
            }
        } else if (readyPath.size() == 1) {
            // When only the target is left, the selected cell is put in front. No Position is set
            // in this case.
            readyPath.add(0, gameController.selectedDetachments.getCellDetachment());
            endPath.addAll(readyPath);
        } else if (readyPath.size() == 2) {
            // With two cells, both get the label of the single step between them. For example, row
            // 5 then row 6 gives RIGHT for both.
            if (readyPath.get(0).getRow() - readyPath.get(1).getRow() == -1) {
                readyPath.get(1).setPosition(Position.RIGHT);
                readyPath.get(0).setPosition(Position.RIGHT);
            } else if (readyPath.get(0).getRow() - readyPath.get(1).getRow() == 1) {
                readyPath.get(0).setPosition(Position.LEFT);
                readyPath.get(1).setPosition(Position.LEFT);
            } else if (readyPath.get(0).getColumn() - readyPath.get(1).getColumn() == -1) {
                readyPath.get(1).setPosition(Position.DOWN);
                readyPath.get(0).setPosition(Position.DOWN);
            } else if (readyPath.get(0).getColumn() - readyPath.get(1).getColumn() == 1) {
                readyPath.get(1).setPosition(Position.TOP);
                readyPath.get(0).setPosition(Position.TOP);
            }
            endPath.add(readyPath.get(0));
            endPath.add(readyPath.get(1));
        }
        // During a retry, the selected detachment's cell is appended when the path neither
        // contains it nor already ends on its coordinates.
        if (endPath.size() > 0 && endPath.indexOf(gameController.selectedDetachments.getCellDetachment()) == -1 && isRecursiveCall()) {
            if (endPath.size() > 0) {
                if (endPath.get(endPath.size() - 1).getColumn() != gameController.selectedDetachments.getCellDetachment().getColumn() ||
                        endPath.get(endPath.size() - 1).getRow() != gameController.selectedDetachments.getCellDetachment().getRow()) {
                    endPath.add(gameController.selectedDetachments.getCellDetachment());
                }
            }
        }

        // a gap between the last two cells means the path is broken; retry through a free diagonal neighbour
        if (endPath.size() > 0 && ((endPath.get(endPath.size() - 1).getRow() - endPath.get(endPath.size() - 2).getRow() > 1 ||
                endPath.get(endPath.size() - 1).getRow() - endPath.get(endPath.size() - 2).getRow() < -1)
                || (endPath.get(endPath.size() - 1).getColumn() - endPath.get(endPath.size() - 2).getColumn() > 1
                || endPath.get(endPath.size() - 1).getColumn() - endPath.get(endPath.size() - 2).getColumn() < -1))) {
            // This applies only when the original target is occupied. The free diagonal cells
            // around it are tried in a fixed order: (column - 1, row - 1), (column + 1, row + 1),
            // (column - 1, row + 1), (column + 1, row - 1). Each must lie inside the rectangle and
            // be tried at most once. The result of the recursive getPath is returned as is.
            if (saveFinishCell == null) {
                saveFinishCell = finishCell.cloneCurrentCell();
            }
            // For example, a target at column 4, row 6 is first retried through column 3, row 5
            // when that cell is empty and inside the rectangle.
            if (saveFinishCell.getIndexDetachment() > -1) {
                if ((saveFinishCell.getColumn()) - 1 >= positionStartY
                        && (saveFinishCell.getRow()) - 1 >= positionStartX
                        && cellController.getCells()[(saveFinishCell.getColumn()) - 1][(saveFinishCell.getRow()) - 1].getIndexDetachment() == -1
                        && !isCallOne) {
                    isCallOne = true;
                    return getPath(cellController.getCells()[(saveFinishCell.getColumn()) - 1][
                                    (saveFinishCell.getRow()) - 1],
                            isSpy, detachment, objects, isBoat);
                } else if ((saveFinishCell.getColumn()) + 1 <= positionFinishY
                        && (saveFinishCell.getRow()) + 1 <= positionFinishX
                        && cellController.getCells()[(saveFinishCell.getColumn()) + 1][(saveFinishCell.getRow()) + 1].getIndexDetachment() == -1
                        && !isCallTwo) {
                    isCallTwo = true;
                    return getPath(cellController.getCells()[(saveFinishCell.getColumn()) + 1][
                                    (saveFinishCell.getRow()) + 1],
                            isSpy, detachment, objects, isBoat);
                } else if ((saveFinishCell.getColumn()) - 1 >= positionStartY
                        && (saveFinishCell.getRow()) + 1 <= positionFinishX
                        && cellController.getCells()[(saveFinishCell.getColumn()) - 1][(saveFinishCell.getRow()) + 1].getIndexDetachment() == -1
                        && !isCallThree) {
                    isCallThree = true;
                    return getPath(cellController.getCells()[(saveFinishCell.getColumn()) -1][
                                    (saveFinishCell.getRow()) + 1],
                            isSpy, detachment, objects, isBoat);
                } else if ((saveFinishCell.getColumn()) + 1 <= positionFinishY
                        && (saveFinishCell.getRow()) - 1 >= positionStartX
                        && cellController.getCells()[(saveFinishCell.getColumn()) + 1][(saveFinishCell.getRow()) - 1].getIndexDetachment() == -1
                        && !isCallFour) {
                    isCallFour = true;
                    return getPath(cellController.getCells()[(saveFinishCell.getColumn()) + 1][
                                    (saveFinishCell.getRow()) - 1],
                            isSpy, detachment, objects, isBoat);
                } else {
                    // All four diagonals are used up or unusable, so the broken path becomes an
                    // empty list.
                    endPath.clear();
                    saveFinishCell = null;
                }
            } else {
                endPath.clear();
                saveFinishCell = null;
            }
            // After a failed retry chain the flags and finishCell are cleared. saveFinishCell was
            // already nulled on the branches that empty the path.
            toDefaultValue();
            finishCell = null;
        } else {
            // On success all retry state is cleared, so the next getPath starts fresh.
            toDefaultValue();
            saveFinishCell = null;
            finishCell = null;
        }
        return endPath;
    }

    /**
     * Clears only the retry flags. finishCell and saveFinishCell are reset separately by the
     * callers.
     */
    public void toDefaultValue() {
        isCallOne = false;
        isCallTwo = false;
        isCallThree = false;
        isCallFour = false;
    }

    /**
     * True while getPath is running on a diagonal substitute for an occupied target.
     */
    private boolean isRecursiveCall() {
        return isCallOne || isCallTwo || isCallThree || isCallFour;
    }

    /**
     * Decides whether a cell can be chosen as a move or attack target for the selected detachment.
     * It depends on the unit type, the Current bounds left by the last wave, the countStep square
     * around the unit, and whether a sword marker was placed on the cell.
     */
    public boolean isSelectedCellOnGrid(Cell cell) {
        if (gameController.selectedDetachments != null) {
            if (gameController.selectedDetachments.getInfo().size() > 0) {
                // Boats and siege weapons accept any occupied cell, whatever the distance.
                if ((gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Boat ||
                        gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon)
                        && cell.getIndexDetachment() > -1) {
                    return true;
                }
                int cellCoordinateX = cell.getRow();
                int cellCoordinateY = cell.getColumn();
                int selectedCellCoordX = gameController.selectedDetachments.getCellDetachment().getRow();
                int selectedCellCoordY = gameController.selectedDetachments.getCellDetachment().getColumn();

                // An archer on a hill targeting an occupied cell reaches 6 rows and 6 columns from
                // itself.
                if (gameController.selectedDetachments.getCellDetachment().getGround() == TypeObjects.Hill &&
                        gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Archer &&
                        cell.getIndexDetachment() > -1) {
                    // The Current bounds equal the unit's own cell, meaning the wave reached
                    // nothing. In that case the range is measured around the unit and sea cells
                    // are excluded.
                    if (selectedCellCoordX == CurrentStartX
                            && selectedCellCoordX == CurrentFinishX
                            && selectedCellCoordY == CurrentStartY
                            && selectedCellCoordY == CurrentFinishY) {
                        if (cellCoordinateX >= CurrentStartX - 6
                                && cellCoordinateX <= CurrentFinishX + 6
                                && cellCoordinateY >= CurrentStartY - 6
                                && cellCoordinateY <= CurrentFinishY + 6
                                && cell.getGround() != TypeObjects.Sea) {
                            return true;
                        }
                    }
                    if (cellCoordinateX >= selectedCellCoordX - 6 && cellCoordinateX <= selectedCellCoordX + 6
                            && cellCoordinateY >= selectedCellCoordY - 6 && cellCoordinateY <= selectedCellCoordY + 6) {
                        return true;
                    }
                } else {
                    // The same collapsed-bounds case for other units: only archers get a 4-cell
                    // reach here, and sea cells are excluded.
                    if (selectedCellCoordX == CurrentStartX
                            && selectedCellCoordX == CurrentFinishX
                            && selectedCellCoordY == CurrentStartY
                            && selectedCellCoordY == CurrentFinishY) {
                        if (cellCoordinateX >= CurrentStartX - 4
                                && cellCoordinateX <= CurrentFinishX + 4
                                && cellCoordinateY >= CurrentStartY - 4
                                && cellCoordinateY <= CurrentFinishY + 4
                                && cell.getGround() != TypeObjects.Sea
                                && gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Archer) {
                            return true;
                        }
                    }
                    // Any non-sea cell inside the reached rectangle can be chosen.
                    if (cellCoordinateX >= CurrentStartX && cellCoordinateX <= CurrentFinishX
                            && cellCoordinateY >= CurrentStartY && cellCoordinateY <= CurrentFinishY
                            && cell.getGround() != TypeObjects.Sea) {
                        return true;
                    } else {
                        // A non-negative interactive step accepts the cell.
                        if (gameController.interactiveController.getStep() > -1) {
                            return true;
                        } else {
                            // An archer reaches cells within 4 rows and 4 columns of itself, sea
                            // included.
                            if (gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Archer
                                    && cellCoordinateX >= selectedCellCoordX - 4 &&
                                    cellCoordinateX <= selectedCellCoordX + 4 &&
                                    cellCoordinateY >= selectedCellCoordY - 4 &&
                                    cellCoordinateY <= selectedCellCoordY + 4) {
                                return true;
                            } else {
                                // This branch is taken unless the unit is a rider, swordsman or
                                // spearman, the cell lies within countStep rows and columns of it,
                                // and a BOT detachment stands there.
                                if (!(gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Rider ||
                                        gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Swordsman
                                        || gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Spearmen) ||
                                        !(cellCoordinateX >= selectedCellCoordX - gameController.selectedDetachments.getCountStep() &&
                                                cellCoordinateX <= gameController.selectedDetachments.getCountStep() + selectedCellCoordX &&
                                                cellCoordinateY >= selectedCellCoordY - gameController.selectedDetachments.getCountStep() &&
                                                cellCoordinateY <= gameController.selectedDetachments.getCountStep() + selectedCellCoordY) ||
                                        GameController.ourInstance().getDetachmentByIndex(cell.getIndexDetachment(), Side.BOT) == null) {
                                    // A melee unit inside its reached rectangle, with movement
                                    // left, may pick a cell whose row or column differs by exactly
                                    // one. Only one of the two has to match. For example, a row
                                    // difference of 1 with a column difference of 3 still passes.
                                    if ((((gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Rider) ||
                                            (gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Swordsman) ||
                                            (gameController.selectedDetachments.getInfo().get(0).getTypeObjects() == TypeObjects.Spearmen)) &&
                                            (selectedCellCoordX >= CurrentStartX && selectedCellCoordX <= CurrentFinishX) &&
                                            (selectedCellCoordY >= CurrentStartY && selectedCellCoordY <= CurrentFinishY) &&
                                            (Math.abs(cellCoordinateX - selectedCellCoordX) == 1 ||
                                            (Math.abs(cellCoordinateY - selectedCellCoordY) == 1)) &&
                                            (gameController.selectedDetachments.getCountStep() > 0))) {
                                        return true;
                                    }
                                } else {
                                    // Enemy boats within a melee unit's step range can always be
                                    // attacked.
                                    if (GameController.ourInstance().getDetachmentByIndex(cell.getIndexDetachment(), Side.BOT).getInfo().get(0).getTypeObjects() == TypeObjects.Boat) {
                                        return true;
                                    }

                                    // Other enemies must be within one cell of the reached
                                    // rectangle, not on sea, and already marked with a sword.
                                    if (cellCoordinateX >= CurrentStartX - 1 && cellCoordinateX <= CurrentFinishX + 1
                                            && cellCoordinateY >= CurrentStartY - 1 && cellCoordinateY <= CurrentFinishY + 1
                                            && cell.getGround() != TypeObjects.Sea && cellsWithSwords.contains(cell)) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
                return false;
            }
            // The selected detachment has no units, so the selection is cleared.
            gameController.setToNullSelectedCell();
            return false;
        }
        return false;
    }

    /**
     * First checks the wave's neighbour list by coordinates. If the cell is not there, an archer
     * falls back to the grid check, and a rider, swordsman or spearman is tested for a diagonal
     * attack. For the melee types the call can also change the cell's value and the Current
     * bounds.
     */
    public boolean botInRange(Cell cell) {
        for (int i = 0; i < cellsWhichAreAvailable.size(); i++) {
            if (cellsWhichAreAvailable.get(i).getRow() == cell.getRow() &&
                    cellsWhichAreAvailable.get(i).getColumn() == cell.getColumn()) {
                return true;
            }
        }
        if (gameController.selectedDetachments != null) {
            // isSelectedArch is set while drawing an archer's territory, so the fallback applies
            // only outside that drawing.
            if (!isSelectedArch && gameController.selectedDetachments.getTypeObjects() == TypeObjects.Archer) {
                return isSelectedCellOnGrid(cell);
            } else if (gameController.selectedDetachments.getTypeObjects() == TypeObjects.Spearmen
                    || gameController.selectedDetachments.getTypeObjects() == TypeObjects.Swordsman
                    || gameController.selectedDetachments.getTypeObjects() == TypeObjects.Rider) {
                return correctDiagonalAttack(gameController.selectedDetachments.getCellDetachment(), cell);

            }
        }
        return false;
    }

    /**
     * True when cell is one of the four diagonal neighbours of selected and that neighbour lies
     * inside the rectangle. Otherwise nothing changes and the result is false.
     */
    public boolean correctDiagonalAttack(Cell selected, Cell cell){
        int rowSelected = selected.getRow();
        int columnSelected = selected.getColumn();
        int rowTarget = cell.getRow();
        int columnTarget = cell.getColumn();

        // Each clause checks one diagonal: the row offset and the column offset must both be
        // within the rectangle and match the target. For example, selected row 5, column 4 and
        // target row 6, column 5 match the fourth clause when row 6 and column 5 are inside the
        // bounds.
        if ((!((rowSelected - 1) < positionStartX) && ((columnSelected - 1)
                >= positionStartY) && ((rowSelected - 1) == rowTarget)
                && ((columnSelected - 1) == columnTarget)) ||
                (!((rowSelected - 1) < positionStartX)
                        && ((columnSelected + 1) <= positionFinishY) &&
                        ((rowSelected - 1) == rowTarget)
                        && ((columnSelected + 1) == columnTarget)) ||

                (!((rowSelected + 1) > positionFinishX)
                        && ((columnSelected - 1)
                        >= positionStartY)
                        && ((rowSelected + 1)
                        == rowTarget)
                        && ((columnSelected - 1)
                        == columnTarget)) ||
                (!((rowSelected + 1)
                        > positionFinishX)
                        && ((columnSelected +
                        1) <=
                        positionFinishY) &&
                        ((rowSelected + 1) == rowTarget)
                        && ((columnSelected + 1) == columnTarget)) ){

            // During an attack, any cell without an enemy qualifies. Otherwise only empty cells
            // do. Lakes and seas are excluded in both cases. When the selected cell holds 0, a
            // qualifying cell gets 1.
            if(((!isBotUnit(cell) && isAttack) || (!isAttack && cell.getIndexDetachment() == -1)) && cell.getGround() != TypeObjects.Lake
                        && cell.getGround() != TypeObjects.Sea) {
                cell.setValue(selected.getValue() + 1);
            }

            // Each Current bound moves at most one cell toward the target, clamped to rows 0 to 17
            // and columns 0 to 9.
            if (CurrentStartX > rowTarget
                    && (CurrentStartX - 1) >= 0) {
                CurrentStartX = CurrentStartX - 1;
            }
            if (CurrentFinishX < rowTarget &&
                    ((CurrentFinishX + 1)) <= 17) {
                CurrentFinishX = CurrentFinishX + 1;
            }
            if (CurrentStartY > columnTarget &&
                    (CurrentStartY - 1) >= 0) {
                CurrentStartY = CurrentStartY - 1;
            }
            if (CurrentFinishY < columnTarget &&
                    ((CurrentFinishY + 1) <= 9)) {
                CurrentFinishY = CurrentFinishY + 1;
            }
            if (cellsWhichAreAvailable.contains(cell)) {
                cellsWhichAreAvailable.add(cell);
            }
            // True is returned even when the cell's value was not changed. It only means the
            // target is a diagonal neighbour.
            return true;
        }else {
            return false;
        }
    }

    /**
     * Rebuilds the sword markers for the enemy units the acting detachment can attack. Each unit
     * controller's BOT list is checked in turn, and a marker is added for every match. botInRange
     * may adjust cells and bounds along the way through correctDiagonalAttack.
     */
    public void selectedBotsDetachmentSwordsPicture(Detachment detachment) {
        // Markers are cleared first, subject to the tutorial condition in removeAllSwordsPicture.
        removeAllSwordsPicture();

        if (gameController.selectedDetachments != null && gameController.selectedDetachments.getCellDetachment() != null) {

            // Nothing is marked until the start button has been pressed.
            if (UserSettingsController.getInstance().getButtonPressStart()) {
                if (gameController.archerController.baseCollections.get(Side.BOT) != null) {
                    for (Detachment i : gameController.archerController.baseCollections.get(Side.BOT)) {
                        // Each non-spy enemy is marked once the 3D tutorial has ended or the
                        // boat-alone mode is on, if it is in range or the acting detachment is a
                        // boat or a siege weapon.
                        if ((UserSettingsController.getInstance().is3DTutorialEnd()
                                || GameController.ourInstance().isBoatAlone)
                                && i.getEffect() != Effect.SPY && (botInRange(i.getCellDetachment())
                                || detachment.getTypeObjects().equals(TypeObjects.Boat)
                                || (detachment.getTypeObjects().equals(TypeObjects.Siege_Weapon)))
                        ) {
                            addSwordsUnderBotsUnits(i.getCellDetachment());
                        }
                    }
                }

                if (gameController.riderController.baseCollections.get(Side.BOT) != null) {
                    for (Detachment i : gameController.riderController.baseCollections.get(Side.BOT)) {
                        if ((UserSettingsController.getInstance().is3DTutorialEnd()
                                || GameController.ourInstance().isBoatAlone)
                                && i.getEffect() != Effect.SPY) {
                               if((botInRange(i.getCellDetachment())
                                || detachment.getTypeObjects().equals(TypeObjects.Boat)
                                || (detachment.getTypeObjects().equals(TypeObjects.Siege_Weapon)))) {
                                   addSwordsUnderBotsUnits(i.getCellDetachment());
                               }
                        }
                    }
                }

                if (gameController.swordsmanController.baseCollections.get(Side.BOT) != null) {
                    for (Detachment i : gameController.swordsmanController.baseCollections.get(Side.BOT)) {
                        // Swordsmen with the TEST act and no animation id are marked regardless of
                        // the tutorial state or range. Other swordsmen follow the common rule, but
                        // only when their act is not TEST.
                        if (((UserSettingsController.getInstance().is3DTutorialEnd()
                                || GameController.ourInstance().isBoatAlone)
                                && i.getEffect() != Effect.SPY && (botInRange(i.getCellDetachment())
                                || detachment.getTypeObjects().equals(TypeObjects.Boat)
                                || (detachment.getTypeObjects().equals(TypeObjects.Siege_Weapon))
                        ) && i.getAct() != Act.TEST)
                                || (i.getAct() == Act.TEST && i.getIdAnim() == null)
                        ) {
                            addSwordsUnderBotsUnits(i.getCellDetachment());
                        }
                    }
                }

                if (gameController.spearmenController.baseCollections.get(Side.BOT) != null) {
                    for (Detachment i : gameController.spearmenController.baseCollections.get(Side.BOT)) {
                        if ((UserSettingsController.getInstance().is3DTutorialEnd()
                                || GameController.ourInstance().isBoatAlone)
                                && i.getEffect() != Effect.SPY && (botInRange(i.getCellDetachment())
                                || detachment.getTypeObjects().equals(TypeObjects.Boat)
                                || (detachment.getTypeObjects().equals(TypeObjects.Siege_Weapon)))
                        ) {
                            addSwordsUnderBotsUnits(i.getCellDetachment());
                        }
                    }
                }

                if (gameController.catapultController.baseCollections.get(Side.BOT) != null) {
                    for (Detachment i : gameController.catapultController.baseCollections.get(Side.BOT)) {
                        if ((UserSettingsController.getInstance().is3DTutorialEnd()
                                || GameController.ourInstance().isBoatAlone)
                                && i.getEffect() != Effect.SPY && (botInRange(i.getCellDetachment())
                                || detachment.getTypeObjects().equals(TypeObjects.Boat)
                                || (detachment.getTypeObjects().equals(TypeObjects.Siege_Weapon)))
                        ) {
                            addSwordsUnderBotsUnits(i.getCellDetachment());
                        }
                    }
                }

                if (gameController.boatController.baseCollections.get(Side.BOT) != null) {
                    for (Detachment i : gameController.boatController.baseCollections.get(Side.BOT)) {
                        // Enemy boats use the boat path test, so sea counts. An archer can also
                        // mark them through the grid check.
                        if ((isPathAllowed(i.getCellDetachment(), true)
                                || detachment.getTypeObjects().equals(TypeObjects.Boat)
                                || (detachment.getTypeObjects().equals(TypeObjects.Siege_Weapon))
                                || detachment.getTypeObjects().equals(TypeObjects.Archer) && isSelectedCellOnGrid(i.getCellDetachment())
                        ) && (UserSettingsController.getInstance().is3DTutorialEnd()
                                || GameController.ourInstance().isBoatAlone)
                        ) {
                            addSwordsUnderBotsUnits(i.getCellDetachment());
                        }
                    }
                }
            }
        }
    }

    /**
     * Markers are kept only while the 3D tutorial is unfinished and its interactive step is 3. In
     * every other state both the decals and the marked cells are cleared.
     */
    public void removeAllSwordsPicture() {
        if (UserSettingsController.getInstance().is3DTutorialEnd()
                || Interactive3DController.ourInstance().getStep() != 3) {
                swordUnderBotsUnits.clear();
                cellsWithSwords.clear();
        }
    }

    /**
     * Clears the decals and releases the singleton, so ourInstance builds a new controller with a
     * fresh copy of the cell array. This instance must not be used afterwards, because its
     * controller references are null.
     */
    @Override
    public void dispose() {
        swordUnderBotsUnits.clear();
        closeGridController = null;
        cellController = null;
        gameController = null;
    }
}
