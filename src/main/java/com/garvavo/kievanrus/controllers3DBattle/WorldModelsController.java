/*
 * Builds the 3D battlefield for an invasion, fills its 10-column by 18-row cell grid with forests,
 * hills and lakes, and draws all of it each frame. It is a lazily created singleton.
 * createEuropeMap resets state, starts the texture download and queues one unit-loading AsyncTask
 * per unit type. render then works as a staged loader driven by flags: it builds the Bullet world,
 * plateau, grid cells and terrain, waits for the tasks, applies textures and saved data, runs a
 * one-time game and UI setup, and finally steps physics and draws every frame. State is shared
 * through the GameController's cell grid, the models map of instanced placements and the save
 * repository, which stores each placement as it is added.
 */
package com.garvavo.kievanrus.controllers3DBattle;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelCache;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.Bullet;
import com.badlogic.gdx.physics.bullet.collision.btBroadphaseInterface;
import com.badlogic.gdx.physics.bullet.collision.btCollisionConfiguration;
import com.badlogic.gdx.physics.bullet.collision.btCollisionDispatcher;
import com.badlogic.gdx.physics.bullet.collision.btDbvtBroadphase;
import com.badlogic.gdx.physics.bullet.collision.btDefaultCollisionConfiguration;
import com.badlogic.gdx.physics.bullet.collision.btDispatcher;
import com.badlogic.gdx.physics.bullet.dynamics.btConstraintSolver;
import com.badlogic.gdx.physics.bullet.dynamics.btDiscreteDynamicsWorld;
import com.badlogic.gdx.physics.bullet.dynamics.btDynamicsWorld;
import com.badlogic.gdx.physics.bullet.dynamics.btSequentialImpulseConstraintSolver;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.MapType;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.helperClass.AsyncDownloadArcher;
import com.garvavo.kievanrus.helperClass.AsyncDownloadBoat;
import com.garvavo.kievanrus.helperClass.AsyncDownloadCatapult;
import com.garvavo.kievanrus.helperClass.AsyncDownloadRider;
import com.garvavo.kievanrus.helperClass.AsyncDownloadSpearmen;
import com.garvavo.kievanrus.helperClass.AsyncDownloadSwordsman;
import com.garvavo.kievanrus.helperClass.AsyncDownloadTexture;
import com.garvavo.kievanrus.helperClass.AsyncSetTexture;
import com.garvavo.kievanrus.helperClass.CustomGD;
import com.garvavo.kievanrus.helperClass.FrustumCullingHelper;
import com.garvavo.kievanrus.helperClass.MyContactListener;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.Effects;
import com.garvavo.kievanrus.libgdx.model3DBattle.EffectsData;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.updated.LoadingProgressUpdated;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Inherits the frustum-culling and instancing helpers (FrustumCullingWorld, reBuildVisibleCache,
 * meshInstanced) that render, renderTree and checkedFPS apply to the models map.
 */
public class WorldModelsController extends FrustumCullingHelper implements Disposable {
    /**
     * Single shared instance; ourInstance creates it on first use and dispose sets it to null, so
     * the first ourInstance call after dispose builds a fresh controller.
     */
    private static WorldModelsController worldModels;
    /**
     * Raised by render's polling branch once every unit-loading task has finished; the later
     * render stages require it, and createEuropeMap lowers it again for each new battle.
     */
    public boolean isTaskCompleted = false;
    /**
     * Stays false until render has run the one-time game and UI setup; it is set true at the end
     * of that setup so later frames go to simulation and drawing instead of repeating it.
     */
    public boolean isFakeListener = false;
    /**
     * Raised after Bullet.init in createEuropeMap; the next render call consumes it, lowering it
     * before building the plateau, grid and terrain, so that stage runs once per battle.
     */
    public boolean isBulletInit = false;
    /**
     * Taken from the invasion's target country; generateObstacles and the tree-massive count read
     * it to vary how many hills, lakes and forests appear.
     */
    public MapType mapType;
    private GameController gameController;
    /**
     * The Bullet objects below are built together in render the first time isBulletInit is seen
     * while no contact listener exists; clearBullet and dispose release them.
     */
    private btDynamicsWorld dynamicsWorld;
    private btConstraintSolver btConstraintSolver;
    private btBroadphaseInterface broadphase;
    private btCollisionConfiguration btCollisionConfiguration;
    private btDispatcher dispatcher;
    private MyContactListener contactListener;
    /**
     * Model instance holding the translucent cell-edge marks built by createGrid; renderGrid draws
     * it only when it is not null.
     */
    private ModelInstance grid;
    /**
     * Effect decals for tree massives and hills; render fills it, renderEffects draws those whose
     * render flag is set, and hideDecal and showAllEffects switch that flag.
     */
    private CopyOnWriteArrayList<Effects> effects;
    /**
     * One lake decal per entry of the Lake list in models, created in the same order, so
     * renderLakes pairs the two lists by index.
     */
    private CopyOnWriteArrayList<Decal> lakes;
    /**
     * The decal batch and its camera strategy are created by whichever render helper first needs
     * them and are bound to the camera passed at that moment; createEuropeMap drops the batch so
     * the next battle builds a new one.
     */
    private CameraGroupStrategy cameraGroupStrategy;
    private DecalBatch decalBatch;
    /**
     * Model cache begun in createEuropeMap and ended at the close of render's first stage; dispose
     * releases it.
     */
    private ModelCache world;
    /**
     * Unit-loading tasks in a fixed order: catapult, archer, spearmen, boat (sea maps only),
     * rider, swordsman. render executes them by index, so the indexes used there must follow this
     * order.
     */
    private ArrayList<AsyncTask<Integer, Void, Void>> asyncTasks;
    /**
     * Texture download started in createEuropeMap; render sets it to null once its result has been
     * used, and renderLakes draws nothing until then.
     */
    private AsyncDownloadTexture asyncDownloadTexture;
    /**
     * Applies the downloaded textures on a worker thread; its FINISHED status opens render's setup
     * stage.
     */
    private AsyncSetTexture asyncSetTexture;
    /**
     * When true, createGrid makes two corner blocks of cells Sea, a boat task is queued, and the
     * per-frame stage draws the ocean.
     */
    private boolean isSea = false;
    /**
     * Detachment counts per unit type for the player and for the bot; a type missing from a map is
     * passed to its task as 0.
     */
    private EnumMap<TypeObjects, Integer> countDetachments;
    private EnumMap<TypeObjects, Integer> countDetachmentsBot;
    /**
     * Every cell of every generated tree massive in one flat list; generateTreeMassive keeps new
     * massives from touching these cells, and addTree places tree models on them.
     */
    private CopyOnWriteArrayList<Cell> listMassiveTries = new CopyOnWriteArrayList<>();
    /**
     * The same cells grouped by massive, one list each; addTree picks one random cell per massive
     * to carry the tree effect.
     */
    private CopyOnWriteArrayList<ArrayList<Cell>> listMassive;
    /**
     * Read and written only through isDone and setDone here.
     */
    private boolean isDone = false;
    /**
     * Set at the end of render's one-time setup; frames step physics and draw only while it is
     * true.
     */
    private boolean loadingCompleted = false;
    /**
     * One-shot task that runs checkedFPS once; render schedules it five seconds after setup on
     * Lollipop and later, and cancelTimerForCheckedFPS cancels it.
     */
    private Timer.Task timerCheckedFPS;
    /**
     * Instanced placements grouped by object type. Trees, hills and lakes are added during
     * generation, each placement is also written to the save repository, and render may replace
     * the whole map with the saved world.
     */
    private EnumMap<TypeObjects, ArrayList<InstancedInfo>> models = new EnumMap<>(TypeObjects.class);
    /**
     * Candidate boat cells per side, filled in render when the map is empty: columns 7 to 9 of row
     * 2 for the player and columns 0 to 2 of row 15 for the bot.
     */
    private EnumMap<Side, CopyOnWriteArrayList<Cell>> boatCells;
    /**
     * While false, render calls checkedFPS on every frame. It becomes true once low FPS is
     * detected, and createEuropeMap sets it true until the delayed check has run.
     */
    private boolean isCheckedFPS;
    /**
     * Callback told when the dynamics world exists; createEuropeMap points it at the
     * GameController.
     */
    private BulletInitComplete bulletInitComplete;

    /**
     * Cells switched to Locked by drawBorder around placed hills and lakes so that later
     * placements keep a one-cell gap; render resets them to Nothing and empties the list once
     * generation is done.
     */
    private ArrayList<Cell> borders = new ArrayList<>();

    /**
     * True from the end of render's one-time setup; render steps and draws the world only while
     * this holds.
     */
    public boolean isLoadingCompleted() {
        return loadingCompleted;
    }

    public void setLoadingCompleted(boolean b) {
        loadingCompleted = b;
    }

    public void setSea(boolean isSea) {
        this.isSea = isSea;
    }

    public boolean isDone() {
        return isDone;
    }

    public void setDone(boolean done) {
        isDone = done;
    }

    public boolean isTaskCompleted() {
        return isTaskCompleted;
    }

    public void setTaskCompleted(boolean taskCompleted) {
        this.isTaskCompleted = taskCompleted;
    }

    /**
     * Empties the effect list in place; it does nothing before the first battle has created the
     * list.
     */
    public void clearEffects() {
        if (effects != null) {
            effects.clear();
        }
    }

    /**
     * Cancels a pending FPS check and drops the task, which is the same state the task leaves
     * behind after it has run.
     */
    public void cancelTimerForCheckedFPS() {
        if (timerCheckedFPS != null) {
            timerCheckedFPS.cancel();
        }
        timerCheckedFPS = null;
    }

    /**
     * Replaces the placement, lake, massive and effect collections with empty ones and wipes the
     * saved 3D tables; boat cells, borders and the cell grid itself are left as they are.
     */
    public void clearWorld() {
        models = new EnumMap<>(TypeObjects.class);
        lakes = new CopyOnWriteArrayList<>();
        listMassiveTries = new CopyOnWriteArrayList<>();
        listMassive = new CopyOnWriteArrayList<>();
        effects = new CopyOnWriteArrayList<>();
        GameEngineController.getSave3DRepository().clearAllTable();
    }

    /**
     * Creates the shared instance on first call; after dispose it returns a newly built one.
     */
    public static WorldModelsController ourInstance() {
        if (worldModels == null) {
            worldModels = new WorldModelsController();
        }
        return worldModels;
    }

    /**
     * Prepares a new battle for the given invasion and detachment counts. The world itself is
     * built by later render calls, which read the flags, tasks and counts set here.
     */
    public void createEuropeMap(
            EnumMap<TypeObjects, Integer> countDetachments,
            EnumMap<TypeObjects, Integer> countDetachmentsBot,
            int invasionId) {
        if (asyncTasks != null) {
            asyncTasks.clear();
            isBulletInit = true;
        }
        isFakeListener = false;
        gameController = GameController.ourInstance();
        bulletInitComplete = gameController;
        // A fresh cache and boat-cell map for each battle; the cache stays open until render's
        // first stage ends it.
        world = new ModelCache();
        boatCells = new EnumMap<>(Side.class);
        world.begin();
        isBulletInit = false;
        isCheckedFPS = true;
        isTaskCompleted = false;
        // The texture download and the map type both follow the invasion's target country.
        Invasion invasion = InvasionController.getInstance().getInvasionById(invasionId);
        asyncDownloadTexture = new AsyncDownloadTexture(invasion.getTargetCountryId());
        mapType = Map3DConstants.getMapTypeByCountryId(invasion.getTargetCountryId());
        // Bullet's native library must be loaded before any bt object exists, so isBulletInit is
        // raised only after this call; render builds the physics world when it sees that flag.
        Bullet.init(false, true);
        isBulletInit = true;

        // When the battle is coming back from a pause, the texture cache is disposed before the
        // download task starts.
        if (gameController.isPause) {
            TextureFactory.ourInstance().dispose();
        }
        asyncDownloadTexture.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Dropping the batch makes the next render helper build a new one bound to the current
        // camera.
        if (decalBatch != null) {
            decalBatch = null;
        }
        // Runs checkedFPS once. If FPS was not found low, isCheckedFPS goes false so render keeps
        // checking every frame; otherwise low-quality mode stays in force.
        timerCheckedFPS = new Timer.Task() {
            @Override
            public void run() {
                checkedFPS();
                timerCheckedFPS = null;
                if (!Map3DConstants.isLowFPS) {
                    isCheckedFPS = false;
                }
            }
        };
        grid = null;
        effects = new CopyOnWriteArrayList<>();
        lakes = new CopyOnWriteArrayList<>();

        asyncSetTexture = new AsyncSetTexture();
        asyncTasks = new ArrayList<>();

        // Kept for render's first stage, which passes these counts to the tasks.
        this.countDetachments = countDetachments;
        this.countDetachmentsBot = countDetachmentsBot;
        // Order matters because render indexes this list: the boat task is present only when
        // isSea, which moves rider and swordsman from indexes 3 and 4 to 4 and 5.
        asyncTasks.add(new AsyncDownloadCatapult(invasionId));
        asyncTasks.add(new AsyncDownloadArcher(invasionId));
        asyncTasks.add(new AsyncDownloadSpearmen(invasionId));
        if (isSea) {
            asyncTasks.add(new AsyncDownloadBoat(invasionId));
        }
        asyncTasks.add(new AsyncDownloadRider(invasionId));
        asyncTasks.add(new AsyncDownloadSwordsman(invasionId));
    }

    /**
     * Plants tree models over each forest cell on a 3-by-3 layout and records one tree effect per
     * massive. Cells whose ground is Nothing are dropped first. Slots sit at offsets 66, 199 and
     * 332 from the cell's X and Z (66 plus 133 per step); a slot on a side that faces a non-tree
     * cell is filled only by chance, so forest edges come out thinner. Each cell is marked Tree in
     * the grid once it has been filled.
     */
    public void addTree(CopyOnWriteArrayList<Cell> cellList, CopyOnWriteArrayList<ArrayList<Cell>> listMassive) {
        for (int j = 0; j < cellList.size(); j++) {
            // Stepping j back after a removal keeps the loop from skipping the element that moved
            // into the freed index.
            if (cellList.get(j).getGround() == TypeObjects.Nothing) {
                cellList.remove(j);
                j--;
            }
        }
        for (int i = 0; i < cellList.size(); i++) {
            // k is the number of X slots filled normally in the current Z row l. It drops to 2
            // when the cell at row+1 is not a tree and is restored after that Z row.
            int k = 3;
            for (int l = 0; l < 3; l++) {
                boolean isCanAddSide = true;
                // The neighbour at row+1 (inside the 18 rows) is not a tree, so the last X slot is
                // left to a one-in-four draw below instead of being placed for certain.
                if (cellList.get(i).getRow() + 1 < 18 && gameController.cellController.getCells()[cellList.get(i).getColumn()][cellList.get(i).getRow() + 1]
                        .getGround() != TypeObjects.Tree) {
                    isCanAddSide = false;
                    k--;
                }
                // isAdd lets the row-1 edge test fire only once for each Z row.
                boolean isAdd = true;
                for (int m = 0; m < k; m++) {
                    // When the row-1 neighbour is not a tree, slot 0 gets a tree with chance 1 in
                    // 4 (random 0..3 equals 1). m then jumps to 1, so the rest of this pass
                    // handles slot 1 and slot 0 is not tried again.
                    if (cellList.get(i).getRow() - 1 >= 0 && gameController.cellController.getCells()[cellList.get(i).getColumn()][cellList.get(i).getRow() - 1]
                            .getGround() != TypeObjects.Tree && isAdd) {
                        int random = MathUtils.random(0, 3);
                        if (random == 1) {
                            addModelDoNotRigidBody(TypeObjects.Tree, cellList.get(i).getX() + 66 + 133 * m, 1, cellList.get(i).getZ() + 66 + 133 * l, cellList.get(i));
                        }
                        isAdd = false;
                        m = 1;
                    }
                    // On the first Z row next to a non-tree cell at column-1, or on the last Z row
                    // next to one at column+1, each slot is placed with chance 1 in 3 (random 1..3
                    // equals 1); every other slot always gets a tree. Example: a cell with trees
                    // on all four sides gets all 9 models.
                    if (l == 0 && cellList.get(i).getColumn() - 1 >= 0 && gameController.cellController.getCells()[cellList.get(i).getColumn() - 1][cellList.get(i).getRow()]
                            .getGround() != TypeObjects.Tree) {
                        int random = MathUtils.random(1, 3);
                        if (random == 1) {
                            addModelDoNotRigidBody(TypeObjects.Tree, cellList.get(i).getX() + 66 + 133 * m, 1, cellList.get(i).getZ() + 66 + 133 * l, cellList.get(i));
                        }
                    } else if (l == 2 && cellList.get(i).getColumn() + 1 < 10 && gameController.cellController.getCells()[cellList.get(i).getColumn() + 1][cellList.get(i).getRow()]
                            .getGround() != TypeObjects.Tree) {
                        int random = MathUtils.random(1, 3);
                        if (random == 1) {
                            addModelDoNotRigidBody(TypeObjects.Tree, cellList.get(i).getX() + 66 + 133 * m, 1, cellList.get(i).getZ() + 66 + 133 * l, cellList.get(i));
                        }
                    } else {
                        addModelDoNotRigidBody(TypeObjects.Tree, cellList.get(i).getX() + 66 + 133 * m, 1, cellList.get(i).getZ() + 66 + 133 * l, cellList.get(i));
                    }
                }
                // Restores k for the next Z row and gives the skipped last slot, at X offset 66 +
                // 133 * 2 = 332, its one-in-four chance.
                if (!isCanAddSide) {
                    k++;
                    int random = MathUtils.random(0, 3);
                    if (random == 1) {
                        addModelDoNotRigidBody(TypeObjects.Tree, cellList.get(i).getX() + 66 + 133 * (k - 1), 1, cellList.get(i).getZ() + 66 + 133 * l, cellList.get(i));
                    }
                }
            }
            // These loops cover exactly one cell, so only the current cell is marked Tree in the
            // shared grid.
            for (int cI = cellList.get(i).getColumn(); cI < cellList.get(i).getColumn() + 1; cI++) {
                for (int rI = cellList.get(i).getRow(); rI < cellList.get(i).getRow() + 1; rI++) {
                    gameController.cellController.getCells()[cI][rI].setGround(TypeObjects.Tree);
                }
            }
        }
        // For each massive, one random cell carries the tree effect. Its EffectsData stores the
        // massive and whether the effect starts visible, which is when no detachment stands on
        // that cell (index -1).
        for (int i = 0; i < listMassive.size(); i++) {
            Cell c = listMassive.get(i).get(MathUtils.random(0, listMassive.get(i).size() - 1));
            Effects effect = new Effects();
            effect.setRender(true);
            c.setTreeEffect(true);
            effect.setCell(gameController.cellController.getCells()[c.getColumn()][c.getRow()]);
            effect.setTypeObjects(TypeObjects.Tree);
            EffectsData effectsData = new EffectsData();
            effectsData.setMassiveTree(listMassive.get(i));
            effectsData.setVisibleEffect(gameController.cellController.getCells()[c.getColumn()][c.getRow()].getIndexDetachment() == -1);
            GameEngineController.getSave3DGameController().cellsForTreeEffectPosition.add(effectsData);
        }
    }

    /**
     * Adds the model for a hill or lake that has just been placed. A hill goes 200 units into its
     * cell on X and Z. Any other type is stored as a Lake placement anchored on the neighbour in
     * the chosen direction, and that direction is kept so renderLakes can rotate the decal.
     * Precondition: the neighbour exists, which isCanPut ensures by dropping directions that leave
     * the grid.
     */
    private void addSingleModel(TypeObjects type, Cell cell, Position position) {
        int row = cell.getRow();
        int col = cell.getColumn();
        if (type == TypeObjects.Hill) {
            addModelDoNotRigidBody(type, cell.getX() + 200f, 1, cell.getZ() + 200f, cell);
        } else {
            Matrix4 matrix4 = new Matrix4();
            InstancedInfo instancedInfo;
            // For lakes isCanPut offers only RIGHT or LEFT. The anchor sits 190 into the neighbour
            // on Z, and on X it is 13 into the neighbour for RIGHT or at its far X edge for LEFT.
            if (position == Position.RIGHT) {
                matrix4.setTranslation(gameController.cellController.getCells()[col][row + 1].getX() + 13, 1,
                        gameController.cellController.getCells()[col][row + 1].getZ() + 190);
                instancedInfo = new InstancedInfo(TypeObjects.Lake, matrix4, cell);
                instancedInfo.setDirection(Position.RIGHT);
            } else if (position == Position.LEFT) {
                matrix4.setTranslation(gameController.cellController.getCells()[col][row - 1].getX2(), 1,
                        gameController.cellController.getCells()[col][row - 1].getZ() + 190);
                instancedInfo = new InstancedInfo(TypeObjects.Lake, matrix4, cell);
                instancedInfo.setDirection(Position.LEFT);
            } else if (position == Position.DOWN) {
                matrix4.setTranslation(gameController.cellController.getCells()[col + 1][row].getX() + 200, 1,
                        gameController.cellController.getCells()[col + 1][row].getZ() + 50);
                instancedInfo = new InstancedInfo(TypeObjects.Lake, matrix4, cell);
                instancedInfo.setDirection(Position.DOWN);
            } else {
                matrix4.setTranslation(gameController.cellController.getCells()[col - 1][row].getX() + 200, 1,
                        gameController.cellController.getCells()[col - 1][row].getZ() + 390);
                instancedInfo = new InstancedInfo(TypeObjects.Lake, matrix4, cell);
                instancedInfo.setDirection(Position.TOP);
            }

            // The placement is listed under the requested type key and written to the save
            // repository; the list for a type is created with its first placement.
            if (!models.containsKey(type)) {
                ArrayList<InstancedInfo> list = new ArrayList<>();
                list.add(instancedInfo);
                models.put(type, list);
                GameEngineController.getSave3DRepository().insertInstancedInfo(instancedInfo);
            } else {
                GameEngineController.getSave3DRepository().insertInstancedInfo(instancedInfo);
                models.get(type).add(instancedInfo);
            }
        }
    }

    /**
     * Builds the transform for one unit of a detachment and wraps it with the cell and massive
     * number; nothing is added to models here. Where used, the second Euler angle is -|yaw|: yaw
     * 90 gives -90 and yaw -30 gives -30. setTranslation then sets the position without changing
     * the rotation.
     */
    public InstancedInfo addUnits(TypeObjects objects, Vector3 vec, Cell cell, float yaw, Vector3 scale, int massiveNumber) {
        Matrix4 matrix4 = new Matrix4();
        // Siege weapons ignore vec. They sit 180 and 200 units in from the cell's far X and Z
        // edges at height 100 and are turned by yaw only.
        if (objects == TypeObjects.Siege_Weapon) {
            matrix4.setFromEulerAngles(yaw, 0.0f, 0).setTranslation(cell.getX2() - 180.0f, 100, cell.getZ2() - 200.0f);
        } else if (objects == TypeObjects.Swordsman) {
            matrix4.setFromEulerAngles(yaw, (yaw > 0.0f) ? -yaw : yaw, 0).setTranslation(vec.x, vec.y + 110.0f, vec.z);
        } else if (objects == TypeObjects.Boat) {
            matrix4.setFromEulerAngles(yaw, (yaw > 0.0f) ? -yaw : yaw, 0).setTranslation(vec.x - 80f, vec.y + 50.0f, vec.z + 90f);
        } else if (objects != TypeObjects.Rider) {
            matrix4.setFromEulerAngles(yaw, (yaw > 0.0f) ? -yaw : yaw, 0).setTranslation(vec.x, vec.y + 120.0f, vec.z);
        } else {
            matrix4.setFromEulerAngles(yaw, 0.0f, 0).setTranslation(vec.x, vec.y + 100.0f, vec.z);
        }
        return new InstancedInfo(objects, matrix4, cell, massiveNumber);
    }

    /**
     * Records a model with no physics body: a plain translation to (x, y, z), added to models
     * under its type (the list is created on first use) and written to the save repository. Both
     * branches build the same matrix.
     */
    public void addModelDoNotRigidBody(TypeObjects objects, float x, float y, float z, Cell cell) {
        Matrix4 matrix4 = new Matrix4();
        if (objects == TypeObjects.Tree) {
            matrix4.setTranslation(x, y, z);
        } else {
            matrix4.setTranslation(x, y, z);
        }
        InstancedInfo instancedInfo = new InstancedInfo(objects, matrix4, cell);
        if (!models.containsKey(objects)) {
            ArrayList<InstancedInfo> list = new ArrayList<>();
            list.add(instancedInfo);
            models.put(objects, list);
            GameEngineController.getSave3DRepository().insertInstancedInfo(instancedInfo);

        } else {
            GameEngineController.getSave3DRepository().insertInstancedInfo(instancedInfo);
            models.get(objects).add(instancedInfo);
        }
    }

    /**
     * Grows one forest of 4 to 8 edge-connected empty cells, marking each one Tree in the shared
     * grid as it is taken, and returns them. The first cell is random. Each later cell is a free
     * neighbour of a random taken cell and must share an edge with some taken cell. When earlier
     * massives exist, the start cell and every new cell must stay one cell clear of them, and a
     * stuck attempt is undone and restarted. size counts the cells still to place, and a continue
     * leaves it unchanged.
     */
    public ArrayList<Cell> generateTreeMassive() {
        int size = MathUtils.random(4, 8);
        int fullSize = size;
        // startSize is half the target rounded up; for example size 5 gives 3. isCheckedSideCells
        // uses it as the cap on cells with a single tree neighbour when the last cell is chosen.
        int startSize = size / 2;
        if (size % 2 == 1) {
            startSize++;
        }
        // j counts loop passes of every kind; the growth branch for later massives gives up at
        // pass 400 and returns whatever it has taken.
        int j = 0;
        ArrayList<Cell> cellArrayList = new ArrayList<>();
        Cell cell = null;
        do {
            j++;
            // Branch for later massives, which must keep a one-cell gap from earlier ones.
            if (listMassiveTries.size() > 0) {
                if (cellArrayList.size() <= 0) {

                    // rand_x is a row (0..17) and rand_y a column (0..9), matching the
                    // getCells()[column][row] layout.
                    int rand_x = MathUtils.random(0, 17);
                    int rand_y = MathUtils.random(0, 9);

                    boolean isEmpty = true;
                    if (gameController.cellController.getCells()[rand_y][rand_x]
                            .getGround() != TypeObjects.Nothing) {
                        isEmpty = false;
                    }

                    boolean isBusyMassive = false;
                    for (Cell cells1 : listMassiveTries) {
                        // Touching means sharing an edge or a corner with any cell of an earlier
                        // massive; the drawn cell itself cannot match here because the isEmpty
                        // test already rejects Tree cells.
                        if ((Math.abs(cells1.getRow() - rand_x) == 1 && Math.abs(cells1.getColumn() - rand_y) == 1)
                                || Math.abs(cells1.getColumn() - rand_y) + Math.abs(cells1.getRow() - rand_x) == 1) {
                            isBusyMassive = true;
                            break;
                        }
                    }

                    // occupied or touching another massive: try another start cell
                    if (isEmpty) {
                        if (!isBusyMassive) {
                            cell = gameController.cellController.getCells()[rand_y][rand_x];
                            cell.setGround(TypeObjects.Tree);
                            gameController.cellController.getCells()[cell.getColumn()][cell.getRow()].setGround(TypeObjects.Tree);
                            cellArrayList.add(cell);
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                } else {
                    // Candidates are the free neighbours of a random taken cell; up to 50 more
                    // draws are made while the chosen cell has no free neighbour.
                    ArrayList<Cell> cellFreeArrayList = getFreeCell(cellArrayList.get(MathUtils.random(0, cellArrayList.size() - 1)));
                    boolean isEmpty = true;
                    int not = 50;
                    while (cellFreeArrayList.size() == 0) {
                        not--;
                        cellFreeArrayList = getFreeCell(cellArrayList.get(MathUtils.random(0, cellArrayList.size() - 1)));
                        if (not == 0) {
                            break;
                        }
                    }
                    // Drops candidates that are not empty or that share an edge or corner with a
                    // cell of an earlier massive; stepping i back keeps the index on the element
                    // that moved into place.
                    for (Cell cells1 : listMassiveTries) {
                        for (int i = 0; i < cellFreeArrayList.size(); i++) {
                            if (cellFreeArrayList.get(i).getGround() != TypeObjects.Nothing ||
                                    (Math.abs(cells1.getRow() - cellFreeArrayList.get(i).getRow()) == 1 && Math.abs(cells1.getColumn() - cellFreeArrayList.get(i).getColumn()) == 1) ||
                                    Math.abs(cells1.getColumn() - cellFreeArrayList.get(i).getColumn()) + Math.abs(cells1.getRow() - cellFreeArrayList.get(i).getRow()) == 1) {
                                cellFreeArrayList.remove(i);
                                i--;
                            }
                        }
                    }
                    int rand_idx = 0;
                    if (cellFreeArrayList.size() > 0) {
                        rand_idx = MathUtils.random(0, cellFreeArrayList.size() - 1);
                    }
                    int y = 0;
                    // Up to 50 draws. isEmpty starts true and flips to false only when the
                    // candidate shares an edge with a taken cell, which ends the loop with that
                    // candidate accepted. With no candidates left, y is forced past 50 to trigger
                    // the reset below.
                    do {
                        y++;
                        if (cellFreeArrayList.size() > 1) {
                            rand_idx = MathUtils.random(0, cellFreeArrayList.size() - 1);
                        }
                        if (cellFreeArrayList.size() == 0) {
                            y = 51;
                            break;
                        }
                        isEmpty = true;
                        for (Cell c : cellArrayList) {
                            if ((Math.abs(c.getColumn() - cellFreeArrayList.get(rand_idx).getColumn()) == 1 && Math.abs(c.getRow() - cellFreeArrayList.get(rand_idx).getRow()) == 0) ||
                                    (Math.abs(c.getRow() - cellFreeArrayList.get(rand_idx).getRow()) == 1 && Math.abs(c.getColumn() - cellFreeArrayList.get(rand_idx).getColumn()) == 0)) {
                                isEmpty = !isEmpty;
                                break;
                            }
                        }

                        cell = cellFreeArrayList.get(rand_idx);

                        // size is 1 only when the last cell is being chosen; a candidate that
                        // fails isCheckedSideCells is refused and another is drawn.
                        if (size == 1) {
                            if (!isCheckedSideCells(cell, cellArrayList, startSize)) {
                                isEmpty = true;
                            }
                        }
                    } while (y <= 50 && isEmpty);

                    if (j == 400) {
                        break;
                    }
                    // Growth failed: the taken cells go back to Nothing in the grid, and the
                    // massive restarts from a new start cell with its full size.
                    if (y > 50) {
                        for (Cell c : cellArrayList) {
                            c.setGround(TypeObjects.Nothing);
                        }
                        cellArrayList.clear();
                        size = fullSize;
                        continue;
                    }
                    cell.setGround(TypeObjects.Tree);
                    gameController.cellController.getCells()[cell.getColumn()][cell.getRow()].setGround(TypeObjects.Tree);
                    cellArrayList.add(cell);
                }
            } else if (cellArrayList.size() > 0) {
                ArrayList<Cell> cellFreeArrayList = getFreeCell(cellArrayList.get(MathUtils.random(0, cellArrayList.size() - 1)));
                int not = 50;
                while (cellFreeArrayList.size() == 0) {
                    not--;
                    cellFreeArrayList = getFreeCell(cellArrayList.get(MathUtils.random(0, cellArrayList.size() - 1)));
                    if (not == 0) {
                        break;
                    }
                }
                int rand_idx = MathUtils.random(0, cellFreeArrayList.size() - 1);
                int y = 0;
                boolean isEmpty;
                do {
                    y++;
                    if (cellFreeArrayList.size() > 1) {
                        rand_idx = MathUtils.random(0, cellFreeArrayList.size() - 1);
                    }
                    isEmpty = true;
                    for (Cell c : cellArrayList) {
                        if ((Math.abs(c.getColumn() - cellFreeArrayList.get(rand_idx).getColumn()) == 1 && Math.abs(c.getRow() - cellFreeArrayList.get(rand_idx).getRow()) == 0) ||
                                (Math.abs(c.getRow() - cellFreeArrayList.get(rand_idx).getRow()) == 1 && Math.abs(c.getColumn() - cellFreeArrayList.get(rand_idx).getColumn()) == 0)) {
                            isEmpty = !isEmpty;
                            break;
                        }
                    }
                    cell = cellFreeArrayList.get(rand_idx);

                    if (size == 1) {
                        if (!isCheckedSideCells(cell, cellArrayList, startSize)) {
                            isEmpty = true;
                        }
                    }
                } while (y <= 50 && isEmpty);
                cell.setGround(TypeObjects.Tree);
                gameController.cellController.getCells()[cell.getColumn()][cell.getRow()].setGround(TypeObjects.Tree);
                cellArrayList.add(cell);
            } else {
                int rand_y = MathUtils.random(0, 17);
                int rand_x = MathUtils.random(0, 9);
                boolean isEmpty = true;
                if (gameController.cellController.getCells()[rand_x][rand_y]
                        .getGround() != TypeObjects.Nothing) {
                    isEmpty = false;
                }
                if (isEmpty) {
                    cell = gameController.cellController.getCells()[rand_x][rand_y];
                    cell.setGround(TypeObjects.Tree);
                    gameController.cellController.getCells()[cell.getColumn()][cell.getRow()].setGround(TypeObjects.Tree);
                    cellArrayList.add(cell);
                } else {
                    continue;
                }
            }
            size--;
        } while (size != 0);
        return cellArrayList;
    }


    /**
     * Counts cells that have exactly one edge-neighbouring Tree in the grid. The candidate counts
     * if it has one; each taken cell that has one adds to the count, minus one when that cell
     * shares an edge with the candidate. Returns false once the count passes startSize. Example:
     * with startSize 3, a candidate with one tree neighbour gives 1, and three more such taken
     * cells not beside it raise the count to 4, so the candidate is refused.
     */
    private boolean isCheckedSideCells(Cell cell, ArrayList<Cell> cellArrayList, int startSize) {
        int count = 0;
        if (getSideCountTree(cell.getRow(), cell.getColumn()) == 1) {
            count = 1;
        }
        boolean isTruth = true;
        for (Cell copyCell : cellArrayList) {
            if (getSideCountTree(copyCell.getRow(), copyCell.getColumn()) == 1) {
                count++;
                if (1 == Math.abs(cell.getRow() - copyCell.getRow()) + Math.abs(cell.getColumn() - copyCell.getColumn())) {
                    count--;
                }
                if (count > startSize) {
                    isTruth = false;
                }
            }
        }

        return isTruth;
    }

    /**
     * Builds a placement at the given position at half scale. yaw, pitch and roll are passed to
     * InstancedInfo and are not applied to the matrix here, and nothing is added to models.
     */
    public InstancedInfo addModelDoNotRigidBody(TypeObjects objects, Vector3 vec, Cell cell, float yaw, float pitch, float roll) {
        Matrix4 matrix4 = new Matrix4();
        matrix4.idt().setTranslation(vec).scale(0.5f, 0.5f, 0.5f);
        return new InstancedInfo(objects, matrix4, cell, yaw, pitch, roll);
    }

    /**
     * Counts Tree cells among the four edge neighbours of (row, col), skipping any outside rows
     * 0..17 and columns 0..9. The shifts to row and col visit, in order, (row+1, col), (row,
     * col-1), (row-1, col) and (row, col+1).
     */
    private int getSideCountTree(int row, int col) {
        int count = 0;
        row += 1;
        if (row <= 17 && gameController.cellController.getCells()[col][row]
                .getGround() == TypeObjects.Tree) {
            count++;
        }
        col -= 1;
        row -= 1;
        if (col >= 0 && gameController.cellController.getCells()[col][row]
                .getGround() == TypeObjects.Tree) {
            count++;
        }
        col += 1;
        row -= 1;
        if (row >= 0 && gameController.cellController.getCells()[col][row]
                .getGround() == TypeObjects.Tree) {
            count++;
        }
        col += 1;
        row += 1;
        if (col <= 9 && gameController.cellController.getCells()[col][row]
                .getGround() == TypeObjects.Tree) {
            count++;
        }
        return count;
    }

    /**
     * Lists the neighbours of the cell whose ground is Nothing; inside each condition the not-Tree
     * test is already implied by the Nothing test. The four edge neighbours are checked first,
     * then the corners.
     */
    private ArrayList<Cell> getFreeCell(Cell cell) {
        int rowCell = cell.getRow();
        int colCell = cell.getColumn();
        ArrayList<Cell> cellArrayList = new ArrayList<>();
        int nextRow = rowCell + 1;
        if (nextRow <= 17 && gameController.cellController.getCells()[colCell][nextRow]
                .getGround() != TypeObjects.Tree && gameController.cellController.getCells()[colCell][nextRow]
                .getGround() == TypeObjects.Nothing) {
            cellArrayList.add(gameController.cellController.getCells()[colCell][nextRow]);
        }
        int prevRow = rowCell - 1;
        if (prevRow >= 0 && gameController.cellController.getCells()[colCell][prevRow]
                .getGround() != TypeObjects.Tree && gameController.cellController.getCells()[colCell][prevRow]
                .getGround() == TypeObjects.Nothing) {
            cellArrayList.add(gameController.cellController.getCells()[colCell][prevRow]);
        }
        int nextCol = colCell + 1;
        if (nextCol <= 9 && gameController.cellController.getCells()[nextCol][rowCell]
                .getGround() != TypeObjects.Tree && gameController.cellController.getCells()[nextCol][rowCell]
                .getGround() == TypeObjects.Nothing) {
            cellArrayList.add(gameController.cellController.getCells()[nextCol][rowCell]);
        }
        int prevCol = colCell - 1;
        if (prevCol >= 0 && gameController.cellController.getCells()[prevCol][rowCell]
                .getGround() != TypeObjects.Tree && gameController.cellController.getCells()[prevCol][rowCell]
                .getGround() == TypeObjects.Nothing) {
            cellArrayList.add(gameController.cellController.getCells()[prevCol][rowCell]);
        }
        if (nextRow <= 17 && prevCol >= 0 && gameController.cellController.getCells()[prevCol][nextRow]
                .getGround() != TypeObjects.Tree && gameController.cellController.getCells()[prevCol][nextRow]
                .getGround() == TypeObjects.Nothing) {
            cellArrayList.add(gameController.cellController.getCells()[prevCol][nextRow]);
        }

        if (nextRow <= 17 && nextCol < 10 && gameController.cellController.getCells()[nextCol][nextRow]
                .getGround() != TypeObjects.Tree && gameController.cellController.getCells()[nextCol][nextRow]
                .getGround() == TypeObjects.Nothing) {
            cellArrayList.add(gameController.cellController.getCells()[nextCol][nextRow]);
        }

        // This test repeats the corner at the previous column and next row, so when that cell is
        // free it appears twice and is twice as likely to be drawn; the corner at the next column
        // and previous row is never tested.
        if (prevCol >= 0 && nextRow < 18 && gameController.cellController.getCells()[prevCol][nextRow]
                .getGround() != TypeObjects.Tree && gameController.cellController.getCells()[prevCol][nextRow]
                .getGround() == TypeObjects.Nothing) {
            cellArrayList.add(gameController.cellController.getCells()[prevCol][nextRow]);
        }

        if (prevCol >= 0 && prevRow >= 0 && gameController.cellController.getCells()[prevCol][prevRow]
                .getGround() != TypeObjects.Tree && gameController.cellController.getCells()[prevCol][prevRow]
                .getGround() == TypeObjects.Nothing) {
            cellArrayList.add(gameController.cellController.getCells()[prevCol][prevRow]);
        }
        return cellArrayList;
    }

    /**
     * Picks a boat's start cell for a side. With one boat the cell is fixed. With two, a fixed
     * cell is used, or its neighbour when the first already holds a detachment. With more, a
     * random boat cell is drawn and the method recurses until it finds one whose detachment index
     * is -1, so at least one such cell must exist.
     */
    public Cell getFreeCellForBoat(Side side, int count) {
        if (count == 1) {
            if (side == Side.PLAYER) {
                return gameController.cellController.getCells()[8][2];
            } else {
                return gameController.cellController.getCells()[1][15];
            }
        } else if (count == 2) {
            Cell findBoatCell;
            if (side == Side.PLAYER) {
                findBoatCell = gameController.cellController.getCells()[8][2];
                if (findBoatCell.getIndexDetachment() != -1) {
                    findBoatCell = gameController.cellController.getCells()[9][2];
                }
            } else {
                findBoatCell = gameController.cellController.getCells()[0][15];
                if (findBoatCell.getIndexDetachment() != -1) {
                    findBoatCell = gameController.cellController.getCells()[1][15];
                }
            }
            return findBoatCell;
        } else {
            // boatCells is filled in render's first stage and must be filled before this branch is
            // reached.
            Cell cell = boatCells.get(side).get(MathUtils.random(0, boatCells.get(side).size() - 1));

            if (cell.getIndexDetachment() == -1) {
                return cell;
            } else {
                return getFreeCellForBoat(side, count);
            }
        }
    }

    /**
     * Draws random cells in the side's half (player rows 0..5, bot rows 12..17, any column) until
     * one has no detachment and ground Nothing, Hill or Tree. It keeps drawing for as long as no
     * such cell exists.
     */
    public Cell getFreeCell(Side side) {
        int rand_y, rand_x;
        boolean isEmpty;
        do {
            isEmpty = false;
            if (Side.PLAYER == side) {
                rand_x = MathUtils.random(0, 5);
                rand_y = MathUtils.random(0, 9);
            } else {
                rand_x = MathUtils.random(12, 17);
                rand_y = MathUtils.random(0, 9);
            }

            if ((gameController
                    .cellController
                    .getCells()[rand_y][rand_x]
                    .getGround() == TypeObjects.Nothing ||
                    gameController
                            .cellController
                            .getCells()[rand_y][rand_x]
                            .getGround() == TypeObjects.Hill ||
                    gameController
                            .cellController
                            .getCells()[rand_y][rand_x]
                            .getGround() == TypeObjects.Tree) &&
                    gameController.cellController
                            .getCells()[rand_y][rand_x]
                            .getIndexDetachment() == -1) {
                isEmpty = true;
            }

        } while (!isEmpty);
        if (Side.PLAYER == side) {
            return gameController.cellController.getCells()[rand_y][rand_x];
        }
        return gameController.cellController.getCells()[rand_y][rand_x];
    }

    public btDynamicsWorld getCollisionWorld() {
        return dynamicsWorld;
    }

    public Map<TypeObjects, ArrayList<InstancedInfo>> getModels() {
        return models;
    }

    /**
     * Draws random cells over the whole grid until one has ground Nothing. Locked cells are
     * therefore never picked, which is how lockedBorderSea and drawBorder keep placements away
     * from them.
     */
    private Cell getRandFreeCell() {
        int rand_x, rand_y;
        boolean isEmpty;

        do {
            isEmpty = false;
            rand_y = MathUtils.random(0, 9);
            rand_x = MathUtils.random(0, 17);

            if (gameController.cellController.getCells()[rand_y][rand_x]
                    .getGround() == TypeObjects.Nothing) {
                isEmpty = true;
            }

        } while (!isEmpty);

        return gameController.cellController.getCells()[rand_y][rand_x];
    }

    /**
     * Marks empty cells Locked along two L-shaped lines: column 6 rows 0..4 with row 4 columns
     * 6..9, and row 13 columns 0..4 with column 3 rows 13..17. These lines run right beside the
     * corner blocks that createGrid makes Sea on sea maps (columns 7..9 rows 0..3 and columns 0..2
     * rows 14..17). It runs on every map.
     */
    private void lockedBorderSea() {
        for (int i = 0; i < 5; i++) {
            if (gameController.cellController.getCells()[6][i].getGround() == TypeObjects.Nothing) {
                gameController.cellController.getCells()[6][i].setGround(TypeObjects.Locked);
            }
        }
        for (int i = 6; i < 10; i++) {
            if (gameController.cellController.getCells()[i][4].getGround() == TypeObjects.Nothing) {
                gameController.cellController.getCells()[i][4].setGround(TypeObjects.Locked);
            }
        }
        for (int i = 0; i < 5; i++) {
            if (gameController.cellController.getCells()[i][13].getGround() == TypeObjects.Nothing) {
                gameController.cellController.getCells()[i][13].setGround(TypeObjects.Locked);
            }
        }
        for (int i = 13; i < 18; i++) {
            if (gameController.cellController.getCells()[3][i].getGround() == TypeObjects.Nothing) {
                gameController.cellController.getCells()[3][i].setGround(TypeObjects.Locked);
            }
        }
    }

    /**
     * Turns only those cells on the same lines that are still Locked back to Nothing; cells given
     * other ground in the meantime keep it.
     */
    private void unLockedBorderSea() {
        for (int i = 0; i < 5; i++) {
            if (gameController.cellController.getCells()[6][i].getGround() == TypeObjects.Locked) {
                gameController.cellController.getCells()[6][i].setGround(TypeObjects.Nothing);
            }
        }
        for (int i = 6; i < 10; i++) {
            if (gameController.cellController.getCells()[i][4].getGround() == TypeObjects.Locked) {
                gameController.cellController.getCells()[i][4].setGround(TypeObjects.Nothing);
            }
        }
        for (int i = 0; i < 5; i++) {
            if (gameController.cellController.getCells()[i][13].getGround() == TypeObjects.Locked) {
                gameController.cellController.getCells()[i][13].setGround(TypeObjects.Nothing);
            }
        }
        for (int i = 13; i < 18; i++) {
            if (gameController.cellController.getCells()[3][i].getGround() == TypeObjects.Locked) {
                gameController.cellController.getCells()[3][i].setGround(TypeObjects.Nothing);
            }
        }
    }

    /**
     * Places hills and then lakes while the sea lines are locked, so getRandFreeCell cannot choose
     * those cells, and unlocks them afterwards. Hills: 2..4 on desert maps, 1..3 elsewhere. Lakes:
     * on desert, one lake when next (0..100) is at most 65, which is 66 chances in 101, otherwise
     * none; winter 1..2; Europe 1..3; any other map 1. These are attempts, so fewer objects can
     * result.
     */
    private void generateObstacles() {
        int next = MathUtils.random(0, 100);
        lockedBorderSea();
        generateGameObject(mapType.equals(MapType.DESERT)
                        ? MathUtils.random(2, 4)
                        : MathUtils.random(1, 3),
                TypeObjects.Hill
        );

        lockedBorderSea();
        generateGameObject(mapType.equals(MapType.DESERT)
                        ? next <= 65 ? 1 : 0
                        : mapType.equals(MapType.WINTER)
                                ? MathUtils.random(1, 2)
                                : mapType.equals(MapType.EUROPE)
                                        ? MathUtils.random(1, 3)
                                        : 1,
                TypeObjects.Lake
        );
        unLockedBorderSea();
    }

    /**
     * Makes count placement attempts. Each attempt picks a random empty cell and asks isCanPut for
     * a direction. If there is one, it sets the covered cells' ground to the object type, adds the
     * model, and locks the empty ring around the end cells through drawBorder. An attempt with no
     * direction is dropped, not retried. Hills cover 1 cell and lakes 2.
     */
    private void generateGameObject(int count, TypeObjects objects) {
        ArrayList<Cell> addBorder = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Cell cell = getRandFreeCell();
            int size = objects == TypeObjects.Hill ? 1 : 2;
            Position position = isCanPut(cell, size, 1, objects);
            if (position != Position.NOT) {
                int row = cell.getRow();
                int col = cell.getColumn();

                // RIGHT covers rows row to row+size-1, and the end cells become the border seeds;
                // for example, a lake at row 4 covers rows 4 and 5.
                if (position == Position.RIGHT) {
                    addBorder.clear();
                    if (size > 1) {
                        for (int j = row; j < row + size; j++) {
                            if (j == row + size - 1 || j == row) {
                                addBorder.add(gameController.cellController.getCells()[col][j]);
                            }
                            gameController.cellController.getCells()[col][j].setGround(objects);
                        }
                    } else {
                        addBorder.add(gameController.cellController.getCells()[col][row]);
                        gameController.cellController.getCells()[col][row].setGround(objects);
                    }
                    addSingleModel(objects, cell, position);
                } else if (position == Position.LEFT) {
                    addBorder.clear();
                    if (size > 1) {
                        for (int j = row; j > row - size; j--) {
                            if (j == row - size + 1 | j == row) {
                                addBorder.add(gameController.cellController.getCells()[col][j]);
                            }
                            gameController.cellController.getCells()[col][j].setGround(objects);
                        }
                    } else {
                        addBorder.add(gameController.cellController.getCells()[col][row]);
                        gameController.cellController.getCells()[col][row].setGround(objects);
                    }
                    addSingleModel(objects, cell, position);
                } else if (position == Position.DOWN) {
                    addBorder.clear();
                    if (size > 1) {
                        for (int j = row; j < row + size; j++) {
                            if (j == row || j == row + size - 1) {
                                addBorder.add(gameController.cellController.getCells()[col][j]);
                            }
                            gameController.cellController.getCells()[col][j].setGround(objects);
                        }
                    } else {
                        addBorder.add(gameController.cellController.getCells()[col][row]);
                        gameController.cellController.getCells()[col][row].setGround(objects);
                    }
                    addSingleModel(objects, cell, position);
                } else if (position == Position.TOP) {
                    addBorder.clear();
                    if (size > 1) {
                        for (int j = row; j > row - size; j--) {
                            if (j == row || j == row - size + 1) {
                                addBorder.add(gameController.cellController.getCells()[col][j]);
                            }
                            gameController.cellController.getCells()[col][j].setGround(objects);
                        }
                    } else {
                        addBorder.add(gameController.cellController.getCells()[col][row]);
                        gameController.cellController.getCells()[col][row].setGround(objects);
                    }
                    addSingleModel(objects, cell, position);
                }
                drawBorder(addBorder);
            }
        }
        addBorder.clear();
    }

    /**
     * Locks every empty cell among the eight neighbours of each given cell and records it in
     * borders. k only takes the value 1, so the ring is one cell wide. borders is recreated if it
     * is null.
     */
    private void drawBorder(ArrayList<Cell> cellArrayList) {
        if (borders == null) {
            borders = new ArrayList<>();
        }

        for (int i = 0; i < cellArrayList.size(); i++) {
            for (int k = 1; k < 2; k++) {
                if (cellArrayList.get(i).getRow() - k >= 0 && gameController.cellController.getCells()[cellArrayList.get(i).getColumn()][cellArrayList.get(i).getRow() - k]
                        .getGround() == TypeObjects.Nothing) {
                    gameController.cellController.getCells()[cellArrayList.get(i).getColumn()][cellArrayList.get(i).getRow() - k].setGround(TypeObjects.Locked);
                    borders.add(gameController.cellController.getCells()[cellArrayList.get(i).getColumn()][cellArrayList.get(i).getRow() - k]);
                }
                if (cellArrayList.get(i).getRow() + k < 18 && gameController.cellController.getCells()[cellArrayList.get(i).getColumn()][cellArrayList.get(i).getRow() + k]
                        .getGround() == TypeObjects.Nothing) {
                    gameController.cellController.getCells()[cellArrayList.get(i).getColumn()][cellArrayList.get(i).getRow() + k].setGround(TypeObjects.Locked);
                    borders.add(gameController.cellController.getCells()[cellArrayList.get(i).getColumn()][cellArrayList.get(i).getRow() + k]);
                }
                if (cellArrayList.get(i).getColumn() - k >= 0 && gameController.cellController.getCells()[cellArrayList.get(i).getColumn() - k][cellArrayList.get(i).getRow()]
                        .getGround() == TypeObjects.Nothing) {
                    gameController.cellController.getCells()[cellArrayList.get(i).getColumn() - k][cellArrayList.get(i).getRow()].setGround(TypeObjects.Locked);
                    borders.add(gameController.cellController.getCells()[cellArrayList.get(i).getColumn() - k][cellArrayList.get(i).getRow()]);
                }
                if (cellArrayList.get(i).getColumn() + k < 10 && gameController.cellController.getCells()[cellArrayList.get(i).getColumn() + k][cellArrayList.get(i).getRow()]
                        .getGround() == TypeObjects.Nothing) {
                    gameController.cellController.getCells()[cellArrayList.get(i).getColumn() + k][cellArrayList.get(i).getRow()].setGround(TypeObjects.Locked);
                    borders.add(gameController.cellController.getCells()[cellArrayList.get(i).getColumn() + k][cellArrayList.get(i).getRow()]);
                }
                if (cellArrayList.get(i).getColumn() - k >= 0 && cellArrayList.get(i).getRow() - k >= 0 &&
                        gameController.cellController.getCells()[cellArrayList.get(i).getColumn() - k][cellArrayList.get(i).getRow() - k]
                                .getGround() == TypeObjects.Nothing) {
                    gameController.cellController.getCells()[cellArrayList.get(i).getColumn() - k][cellArrayList.get(i).getRow() - k].setGround(TypeObjects.Locked);
                    borders.add(gameController.cellController.getCells()[cellArrayList.get(i).getColumn() - k][cellArrayList.get(i).getRow() - k]);
                }
                if (cellArrayList.get(i).getColumn() + k < 10 && cellArrayList.get(i).getRow() + k < 18 &&
                        gameController.cellController.getCells()[cellArrayList.get(i).getColumn() + k][cellArrayList.get(i).getRow() + k]
                                .getGround() == TypeObjects.Nothing) {
                    gameController.cellController.getCells()[cellArrayList.get(i).getColumn() + k][cellArrayList.get(i).getRow() + k].setGround(TypeObjects.Locked);
                    borders.add(gameController.cellController.getCells()[cellArrayList.get(i).getColumn() + k][cellArrayList.get(i).getRow() + k]);
                }
                if (cellArrayList.get(i).getColumn() + k < 10 && cellArrayList.get(i).getRow() - k >= 0 &&
                        gameController.cellController.getCells()[cellArrayList.get(i).getColumn() + k][cellArrayList.get(i).getRow() - k]
                                .getGround() == TypeObjects.Nothing) {
                    gameController.cellController.getCells()[cellArrayList.get(i).getColumn() + k][cellArrayList.get(i).getRow() - k].setGround(TypeObjects.Locked);
                    borders.add(gameController.cellController.getCells()[cellArrayList.get(i).getColumn() + k][cellArrayList.get(i).getRow() - k]);
                }
                if (cellArrayList.get(i).getColumn() - k >= 0 && cellArrayList.get(i).getRow() + k < 18 &&
                        gameController.cellController.getCells()[cellArrayList.get(i).getColumn() - k][cellArrayList.get(i).getRow() + k]
                                .getGround() == TypeObjects.Nothing) {
                    gameController.cellController.getCells()[cellArrayList.get(i).getColumn() - k][cellArrayList.get(i).getRow() + k].setGround(TypeObjects.Locked);
                    borders.add(gameController.cellController.getCells()[cellArrayList.get(i).getColumn() - k][cellArrayList.get(i).getRow() + k]);
                }
            }
        }
    }

    /**
     * Resets the given cells to Nothing when they are still Locked, leaving alone any that have
     * since been given other ground.
     */
    private void clearAllBorder(ArrayList<Cell> cellArrayList) {
        for (Cell c : cellArrayList) {
            if (c.getGround() == TypeObjects.Locked) {
                c.setGround(TypeObjects.Nothing);
            }
        }
    }

    /**
     * Returns a random direction in which the object can extend from cell, or NOT when none is
     * left. Lakes never get TOP or DOWN. A direction survives only when the adjacent cell that way
     * is on the grid and has ground Nothing. Because row and col are passed as positive sizes,
     * each leading comparison is false and the neighbour test alone decides. Only the next cell is
     * checked, which covers a lake's second cell. Example: a cell at row 17 loses RIGHT.
     */
    private Position isCanPut(Cell cell, int row, int col, TypeObjects type) {
        int roomRow = cell.getRow();
        int roomCol = cell.getColumn();

        Position position;
        int rand_idx;
        ArrayList<Position> positions = new ArrayList<Position>();
        positions.addAll(Arrays.asList(Position.RIGHT, Position.LEFT, Position.DOWN, Position.TOP));
        if (type == TypeObjects.Lake) {
            positions.remove(Position.TOP);
            positions.remove(Position.DOWN);
        }

        if (roomRow + 1 < 18) {
            if (!(roomRow <= roomRow + row) ||
                    gameController.cellController.getCells()[roomCol][roomRow + 1].getGround() == TypeObjects.Nothing) {
            } else {
                positions.remove(Position.RIGHT);
            }
        } else {
            positions.remove(Position.RIGHT);
        }

        if (roomRow - 1 >= 0) {
            if (!(roomRow >= roomRow - row) ||
                    gameController.cellController.getCells()[roomCol][roomRow - 1].getGround() == TypeObjects.Nothing) {
            } else {
                positions.remove(Position.LEFT);
            }
        } else {
            positions.remove(Position.LEFT);
        }

        if (roomCol + 1 < 10) {
            if (!(roomCol <= roomCol + col) ||
                    gameController.cellController.getCells()[roomCol + 1][roomRow].getGround() == TypeObjects.Nothing) {
            } else {
                positions.remove(Position.DOWN);
            }
        } else {
            positions.remove(Position.DOWN);
        }

        if (roomCol - 1 >= 0) {
            if (!(roomCol >= roomCol - col) ||
                    gameController.cellController.getCells()[roomCol - 1][roomRow].getGround() == TypeObjects.Nothing) {
            } else {
                positions.remove(Position.TOP);
            }
        } else {
            positions.remove(Position.TOP);
        }

        if (positions.size() > 0) {
            rand_idx = MathUtils.random(0, positions.size() - 1);
            position = positions.get(rand_idx);
        } else {
            return Position.NOT;
        }
        return position;
    }

    /**
     * Builds the mesh of grid marks and, while the cell array is still empty, the 10-by-18 cells.
     * Cells measure plateau width / 18 on X (platoWidth) and plateau Z / 10 on Z (deep). Marks are
     * rectangles 10 units thick at each grid corner, reaching 15% of a cell along each side and
     * sitting 0.3 above the plateau node's height. Example: a width of 3600 gives platoWidth 200
     * and marks 30 long.
     */
    private ModelInstance createGrid() {
        ModelBuilder modelBuilder = new ModelBuilder();
        modelBuilder.begin();
        VertexAttribute position = new VertexAttribute(VertexAttributes.Usage.Position, 3, ShaderProgram.POSITION_ATTRIBUTE);
        MeshPartBuilder builder = modelBuilder.part("gridPart1", GL20.GL_TRIANGLES, new VertexAttributes(position),
                new Material(ColorAttribute.createDiffuse(0.0f, 0.0f, 0.0f, 0.6f)));
        float height = gameController.platoController.getHeight();
        float startZ = height;
        float platoWidth = gameController.platoController.getWidth() / 18;
        float deep = gameController.platoController.getZ() / 10;
        float x;
        int id = 0;
        // Cells are created only on the first build; later calls keep the existing cells and their
        // ground.
        boolean createCell = gameController.cellController.getCells()[0][0] == null;
        // r walks the 11 lines across Z and c the 19 lines across X; only r < 10 and c < 18
        // produce cells.
        for (float r = 0; r <= 10; r++) {
            x = gameController.platoController.getWidth() / 2 * -1;
            float borderWidth = (((x + platoWidth) - x) * 0.15f);
            for (float c = 0; c <= 18; c++) {
                float borderY = gameController.platoController.getModelInstance().nodes.first().translation.y + 0.3f;
                if (c < 18) {
                    // The first line (startZ equal to height) is thickened toward larger Z and
                    // every later line toward smaller Z, so all marks stay between the first and
                    // last lines.
                    if (startZ > height) {
                        builder.rect(x + borderWidth, borderY, startZ - 10,
                                x, borderY, startZ - 10,
                                x, borderY, startZ,
                                x + borderWidth, borderY, startZ, 0.0f, -1.0f, 0.0f);
                    } else {
                        builder.rect(x + borderWidth, borderY, startZ,
                                x, borderY, startZ,
                                x, borderY, startZ + 10,
                                x + borderWidth, borderY, startZ + 10, 0.0f, -1.0f, 0.0f);
                    }
                }
                // c > 0 adds the mark to the left of the corner and c < 18 the one to the right,
                // so the outer edges get only the inward half.
                if (c > 0) {
                    if (startZ > height) {
                        builder.rect(x, borderY, startZ - 10,
                                x - borderWidth, borderY, startZ - 10,
                                x - borderWidth, borderY, startZ,
                                x, borderY, startZ, 0.0f, -1.0f, 0.0f);
                    } else {
                        builder.rect(x, borderY, startZ,
                                x - borderWidth, borderY, startZ,
                                x - borderWidth, borderY, startZ + 10,
                                x, borderY, startZ + 10, 0.0f, -1.0f, 0.0f);
                    }
                }
                if (createCell && r < 10 && c < 18) {
                    if (isSea) {
                        // On sea maps the cells in columns 0..2 with rows 14..17 and in columns
                        // 7..9 with rows 0..3 become Sea. r is stored as the column and c as the
                        // row, and ids run from 1 to 180 in creation order.
                        if (c > 13 && (r == 0 || r == 1 || r == 2) || c > -1 && c < 4 && (r == 7 || r == 8 || r == 9)) {
                            Cell cell = new Cell(x, 0, startZ, x + platoWidth, 0, startZ + deep, TypeObjects.Sea);
                            cell.setColumn((int) r);
                            cell.setRow((int) c);
                            id++;
                            cell.setId(id);
                            gameController.cellController.addCell((int) r, (int) c, cell);
                        } else {
                            Cell cell = new Cell(x, 0, startZ, x + platoWidth, 0, startZ + deep, TypeObjects.Nothing);
                            cell.setColumn((int) r);
                            cell.setRow((int) c);
                            id++;
                            cell.setId(id);
                            gameController.cellController.addCell((int) r, (int) c, cell);
                        }
                    } else {
                        Cell cell = new Cell(x, 0, startZ, x + platoWidth, 0, startZ + deep, TypeObjects.Nothing);
                        cell.setColumn((int) r);
                        cell.setRow((int) c);
                        id++;
                        cell.setId(id);
                        gameController.cellController.addCell((int) r, (int) c, cell);
                    }
                }
                x += platoWidth;
            }
            startZ += deep;
        }
        // The save repository is initialised when the cells were just created, or when it holds no
        // data.
        if (createCell) {
            GameEngineController.getSave3DRepository().init();
        } else if (GameEngineController.getSave3DRepository().isDataNull()) {
            GameEngineController.getSave3DRepository().init();
        }
        x = gameController.platoController.getWidth() / 2 * -1;
        // Second pass, along each X line: a mark before every Z line (r > 0) and one after it (r <
        // 10). Each is 10 wide on X and 15% of a cell deep, and the mark after the line is 10
        // shorter.
        for (float c = 0; c <= 18; c++) {
            float borderDeep = (((height + deep) - height) * 0.15f);
            startZ = height;
            for (float r = 0; r <= 10; r++) {
                float borderY;
                if (r > 0) {
                    borderY = gameController.platoController.getModelInstance().model.nodes.get(0).translation.y + 0.3f;
                    builder.rect(x, borderY, startZ - borderDeep,
                            x, borderY, startZ,
                            x + 10, borderY, startZ,
                            x + 10, borderY, startZ - borderDeep, 0.0f, -1.0f, 0.0f);
                }
                if (r < 10) {
                    borderY = gameController.platoController.getModelInstance().model.nodes.get(0).translation.y + 0.3f;
                    builder.rect(x, borderY, startZ,
                            x, borderY, startZ + borderDeep - 10,
                            x + 10, borderY, startZ + borderDeep - 10,
                            x + 10, borderY, startZ, 0.0f, -1.0f, 0.0f);
                }
                startZ += deep;
            }
            x += platoWidth;
        }
        grid = new ModelInstance(modelBuilder.end());
        // Depth testing plus standard alpha blending let the black marks, 60% opaque, show over
        // the plateau.
        grid.materials.first().set(new DepthTestAttribute(true));
        grid.materials.first().set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA));
        return grid;
    }

    /**
     * Called once per frame, and each call runs one stage chosen by the flags. With isBulletInit
     * it builds the world; once the tasks and the download have finished it restores textures and
     * world data; once textures are set it runs the one-time setup; after that it simulates and
     * draws each frame. When no stage applies, it polls the unit tasks. The caller's modelBatch
     * must already be begun; the drawing stage ends and restarts it, and leaves it begun.
     */
    public void render(ModelBatch modelBatch, Camera camera, Environment environment, float deltaTime) {
        // Any exception stops the rest of this frame and is logged under the tag Error3D with its
        // message only.
        try {
            if (isBulletInit) {
                // The Bullet objects are built only while no contact listener exists. clearBullet
                // sets it to null, so the next battle after clearBullet gets a fresh physics
                // world; otherwise the old world is reused. Gravity is zero.
                if (contactListener == null) {
                    contactListener = new MyContactListener();
                    contactListener.enable();
                    broadphase = new btDbvtBroadphase();
                    btCollisionConfiguration = new btDefaultCollisionConfiguration();
                    dispatcher = new btCollisionDispatcher(btCollisionConfiguration);
                    btConstraintSolver = new btSequentialImpulseConstraintSolver();
                    dynamicsWorld = new btDiscreteDynamicsWorld(dispatcher, broadphase, btConstraintSolver, btCollisionConfiguration);
                    dynamicsWorld.setGravity(new Vector3(0, 0f, 0));
                    // Tells the GameController that the physics world is ready.
                    bulletInitComplete.completed();
                }

                // Lowered first so this stage runs once per createEuropeMap.
                isBulletInit = false;
                // The plateau must exist before createGrid, which reads its size and height; its
                // rigid body joins the dynamics world. Loading progress is then reported as 25.
                gameController.platoController = PlatoController.ourInstance();
                gameController.platoController.createPlato();
                dynamicsWorld.addRigidBody(gameController.platoController.getModelInstance().getBody());
                UpdatesListener.update(LoadingProgressUpdated.class, 25);

                // Any existing close-grid controller is disposed before the instance is fetched
                // again for this battle.
                if (CloseGridController.ourInstance() != null) {
                    CloseGridController.ourInstance().dispose();
                }

                gameController.closeGridController = CloseGridController.ourInstance();
                // Must run before any getCells access below, because on the first battle it is
                // what creates the cells.
                createGrid();
                // A world that was never saved starts with no stored detachments.
                if (!GameEngineController.getSave3DRepository().isSavedWorld()) {
                    GameEngineController.getSave3DRepository().clearAllDetachment();
                }
                CopyOnWriteArrayList<Cell> cellsBoat = new CopyOnWriteArrayList<>();
                CopyOnWriteArrayList<Cell> cellsBoat2 = new CopyOnWriteArrayList<>();
                // Filled once per boatCells map; outside a pause each boat cell's detachment index
                // is reset to -1 first.
                if (boatCells.size() == 0) {
                    for (int i = 7; i < 10; i++) {
                        if (!gameController.isPause) {
                            gameController.cellController.getCells()[i][2].setIndexDetachment(-1);
                        }
                        cellsBoat.add(gameController.cellController.getCells()[i][2]);
                    }
                    for (int i = 0; i < 3; i++) {
                        if (!gameController.isPause) {
                            gameController.cellController.getCells()[i][15].setIndexDetachment(-1);
                        }
                        cellsBoat2.add(gameController.cellController.getCells()[i][15]);
                    }
                    boatCells.put(Side.PLAYER, cellsBoat);
                    boatCells.put(Side.BOT, cellsBoat2);
                }

                // Fresh map: the massives come first, each added to listMassiveTries so the next
                // one keeps its distance. Hills and lakes then go into the remaining empty cells,
                // and the temporary Locked borders are cleared before the trees are planted and
                // the forest data is saved.
                if (!GameEngineController.getSave3DRepository().isSaved()) {
                    // Desert maps get 1..4 massives, other maps 2..4.
                    int listArraySize = mapType.equals(MapType.DESERT) ? MathUtils.random(1, 4) : MathUtils.random(2, 4);
                    listMassive = new CopyOnWriteArrayList<>();
                    for (int i = 0; i < listArraySize; i++) {
                        ArrayList<Cell> cells = generateTreeMassive();
                        listMassiveTries.addAll(cells);
                        listMassive.add(cells);
                    }
                    generateObstacles();
                    clearAllBorder(borders);
                    borders.clear();
                    addTree(listMassiveTries, listMassive);
                    GameEngineController.getSave3DGameController().saveTreeMassive();
                    GameEngineController.getSave3DRepository().startTransaction();
                    GameEngineController.getSave3DRepository().initOffsetsAfterSave();
                }
                // Saved map: the forest cells are marked Tree again in the grid from the saved
                // effect data.
                if (GameEngineController.getSave3DRepository().isSaved()) {
                    for (EffectsData data : GameEngineController.getSave3DGameController().cellsForTreeEffectPosition) {
                        for (Cell c : data.getMassiveTree()) {
                            gameController.cellController.getCells()[c.getColumn()][c.getRow()].setGround(TypeObjects.Tree);
                        }
                    }
                }
                // First entry with detachments: each task gets (player count, bot count), with 0
                // for missing types. Index 3 is the boat task only on sea maps, matching the list
                // built in createEuropeMap.
                if (countDetachments.size() > 0 && !GameEngineController.getSave3DRepository().isSavedWorld()) {
                    if (isSea) {
                        asyncTasks.get(0).execute(countDetachments.get(TypeObjects.Siege_Weapon) != null ? countDetachments.get(TypeObjects.Siege_Weapon) : 0, countDetachmentsBot.get(TypeObjects.Siege_Weapon) != null ? countDetachmentsBot.get(TypeObjects.Siege_Weapon) : 0);
                        asyncTasks.get(1).execute(countDetachments.get(TypeObjects.Archer) != null ? countDetachments.get(TypeObjects.Archer) : 0, countDetachmentsBot.get(TypeObjects.Archer) != null ? countDetachmentsBot.get(TypeObjects.Archer) : 0);
                        asyncTasks.get(2).execute(countDetachments.get(TypeObjects.Spearmen) != null ? countDetachments.get(TypeObjects.Spearmen) : 0, countDetachmentsBot.get(TypeObjects.Spearmen) != null ? countDetachmentsBot.get(TypeObjects.Spearmen) : 0);
                        asyncTasks.get(3).execute(countDetachments.get(TypeObjects.Boat) != null ? countDetachments.get(TypeObjects.Boat) : 0, countDetachmentsBot.get(TypeObjects.Boat) != null ? countDetachmentsBot.get(TypeObjects.Boat) : 0);
                        asyncTasks.get(4).execute(countDetachments.get(TypeObjects.Rider) != null ? countDetachments.get(TypeObjects.Rider) : 0, countDetachmentsBot.get(TypeObjects.Rider) != null ? countDetachmentsBot.get(TypeObjects.Rider) : 0);
                        asyncTasks.get(5).execute(countDetachments.get(TypeObjects.Swordsman) != null ? countDetachments.get(TypeObjects.Swordsman) : 0, countDetachmentsBot.get(TypeObjects.Swordsman) != null ? countDetachmentsBot.get(TypeObjects.Swordsman) : 0);
                    } else {
                        asyncTasks.get(0).execute(countDetachments.get(TypeObjects.Siege_Weapon) != null ? countDetachments.get(TypeObjects.Siege_Weapon) : 0, countDetachmentsBot.get(TypeObjects.Siege_Weapon) != null ? countDetachmentsBot.get(TypeObjects.Siege_Weapon) : 0);
                        asyncTasks.get(1).execute(countDetachments.get(TypeObjects.Archer) != null ? countDetachments.get(TypeObjects.Archer) : 0, countDetachmentsBot.get(TypeObjects.Archer) != null ? countDetachmentsBot.get(TypeObjects.Archer) : 0);
                        asyncTasks.get(2).execute(countDetachments.get(TypeObjects.Spearmen) != null ? countDetachments.get(TypeObjects.Spearmen) : 0, countDetachmentsBot.get(TypeObjects.Spearmen) != null ? countDetachmentsBot.get(TypeObjects.Spearmen) : 0);
                        asyncTasks.get(3).execute(countDetachments.get(TypeObjects.Rider) != null ? countDetachments.get(TypeObjects.Rider) : 0, countDetachmentsBot.get(TypeObjects.Rider) != null ? countDetachmentsBot.get(TypeObjects.Rider) : 0);
                        asyncTasks.get(4).execute(countDetachments.get(TypeObjects.Swordsman) != null ? countDetachments.get(TypeObjects.Swordsman) : 0, countDetachmentsBot.get(TypeObjects.Swordsman) != null ? countDetachmentsBot.get(TypeObjects.Swordsman) : 0);
                    }
                } else if (asyncTasks.size() > 0 && asyncTasks.get(0).getStatus() == AsyncTask.Status.PENDING) {
                    for (int i = 0; i < asyncTasks.size(); i++) {
                        asyncTasks.get(i).execute(0, 0);
                    }
                }
                // Closes the cache begun in createEuropeMap and reports progress 50.
                world.end();
                UpdatesListener.update(LoadingProgressUpdated.class, 50);
            } else if (asyncDownloadTexture != null && isTaskCompleted() && asyncDownloadTexture.getStatus() == AsyncTask.Status.FINISHED) {
                gameController.setIndexesDetachment();

                // First load of this world: it is marked saved, a transaction is started and the
                // game is saved, with the player moving first when the activity reports that the
                // player is attacking. Later loads restore the turn order from user settings, and
                // isTakeTheTurn is its opposite.
                if (!GameEngineController.getSave3DRepository().isSavedWorld()) {
                    GameEngineController.getSave3DRepository().setSavedWorld(true);
                    GameEngineController.getSave3DRepository().startTransaction();
                    gameController.isQueuePlayer = Map3DActivity.instance.isPlayerAttack();
                    UserSettingsController.getInstance().setQueue(true);
                    gameController.saveGame(gameController.isPause);
                } else {
                    gameController.isTakeTheTurn = !UserSettingsController.getInstance().isQueuePlayer();
                    gameController.isQueuePlayer = UserSettingsController.getInstance().isQueuePlayer();
                }

                // Textures are applied on the thread pool, and that task's FINISHED state opens
                // the setup stage. Setting asyncDownloadTexture to null also lets renderLakes
                // start drawing.
                asyncSetTexture.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gameController);
                asyncDownloadTexture.cancel(false);
                asyncDownloadTexture = null;
                // Saved map: each tree-effect cell gets a spy decal at its centre at height 170;
                // for example, a cell spanning X 0 to 200 gives X 100. Each saved cell in a
                // massive is then replaced by the live grid cell, with Tree ground and the effect
                // flag copied across, so later detachment checks read current cells.
                if (GameEngineController.getSave3DRepository().isSaved()) {
                    for (EffectsData data : GameEngineController.getSave3DGameController().cellsForTreeEffectPosition) {
                        for (int i1 = 0; i1 < data.getMassiveTree().size(); i1++) {
                            if (data.getMassiveTree().get(i1).isTreeEffect()) {
                                Effects effects = new Effects();
                                effects.setDecal(Decal.newDecal(new TextureRegion(
                                        TextureFactory.ourInstance().getEffectSpy()), true));
                                effects.getDecal().setPosition((int) (data.getMassiveTree().get(i1).getX() +
                                        (data.getMassiveTree().get(i1).getX2() - data.getMassiveTree().get(i1).getX()) /
                                                2), 170, (int) (data.getMassiveTree().get(i1).getZ() +
                                        (data.getMassiveTree().get(i1).getZ2() -
                                                data.getMassiveTree().get(i1).getZ()) / 2));
                                effects.setRender(true);
                                effects.setCell(data.getMassiveTree().get(i1));
                                effects.setTypeObjects(TypeObjects.Tree);
                                this.effects.add(effects);
                            }
                            gameController.cellController.getCells()[data.getMassiveTree().get(i1).getColumn()][data.getMassiveTree().get(i1).getRow()]
                                    .setGround(TypeObjects.Tree);
                            gameController.cellController.getCells()[data.getMassiveTree().get(i1).getColumn()][data.getMassiveTree().get(i1).getRow()]
                                    .setTreeEffect(data.getMassiveTree().get(i1).isTreeEffect());
                            data.getMassiveTree().set(i1, gameController.cellController.getCells()[data.getMassiveTree().get(i1).getColumn()][data.getMassiveTree().get(i1).getRow()]);
                        }
                    }
                }
                gameController.platoController.setTexture();
                // Saved and not paused: instancing is activated on the saved world, and models is
                // replaced by it. Saved and paused: models becomes the saved world first and is
                // then activated. Not saved: the generated models are activated.
                if (GameEngineController.getSave3DRepository().isSaved() && !gameController.isPause) {
                    activateInstancingForWorld(GameEngineController.getSave3DRepository().getWorld());
                    models = GameEngineController.getSave3DRepository().getWorld();
                } else {
                    if (GameEngineController.getSave3DRepository().isSaved()) {
                        models = GameEngineController.getSave3DRepository().getWorld();
                    }
                    activateInstancingForWorld(models);
                }
                int countHill = 0;
                int countTree = 0;
                // Each hill gets an attack decal at its cell centre, height 110, and its placement
                // is rebound to the live grid cell; countHill follows the for-each position.
                if (models.get(TypeObjects.Hill) != null) {
                    for (InstancedInfo i : models.get(TypeObjects.Hill)) {
                        Effects effects = new Effects();
                        effects.setDecal(Decal.newDecal(new TextureRegion(TextureFactory.ourInstance().getEffectAttack()), true));
                        effects.getDecal().setPosition((int) ((i.getCurrentCell().getX() + (i.getCurrentCell().getX2() - i.getCurrentCell().getX()) / 2)), 110, (int) ((i.getCurrentCell().getZ()
                                + (i.getCurrentCell().getZ2() - i.getCurrentCell().getZ()) / 2)));
                        effects.setRender(true);
                        effects.setTypeObjects(TypeObjects.Hill);
                        effects.setCell(i.getCurrentCell());
                        models.get(TypeObjects.Hill).get(countHill).setCurrentCell(gameController.cellController.getCells()[i.getCurrentCell().getColumn()][i.getCurrentCell().getRow()]);
                        this.effects.add(effects);
                        countHill++;
                    }
                }

                // Tree placements are rebound to live grid cells as well; this requires a Tree
                // list in models.
                for (InstancedInfo i : models.get(TypeObjects.Tree)) {
                    models.get(TypeObjects.Tree).get(countTree).setCurrentCell(gameController.cellController.getCells()[i.getCurrentCell().getColumn()][i.getCurrentCell().getRow()]);
                    countTree++;
                }

                int randDirection = MathUtils.random(0, 1);
                // One 800 by 400 lake decal per Lake placement, added in list order so that lakes
                // and the Lake list share indexes.
                if (models.get(TypeObjects.Lake) != null) {
                    for (int i = 0; i < models.get(TypeObjects.Lake).size(); i++) {
                        randDirection = randDirection == 0 ? 1 : 0;
                        Decal decal = Decal
                                .newDecal(800, 400, new TextureRegion(
                                                TextureFactory.ourInstance()
                                                        .getLake()),
                                        true);
                        decal.setPosition(models.get(TypeObjects.Lake).get(i).getPosition());
                        lakes.add(decal);
                    }
                }
                // Loading progress is reported as 75 once the wound animation is initialised.
                gameController.initWoundAnim();
                UpdatesListener.update(LoadingProgressUpdated.class, 75);
            } else if (asyncSetTexture.getStatus() == AsyncTask.Status.FINISHED && isTaskCompleted) {
                if (gameController.isGameRunning()) {
                    // One-time setup, guarded by isFakeListener.
                    if (!isFakeListener) {
                        gameController.checkedPanelOnInit();
                        asyncSetTexture.cancel(false);
                        gameController.saveGameEveryFifteenSeconds();

                        // After the tutorial, bot detachments are hidden; during the tutorial,
                        // units are kept from moving.
                        if (UserSettingsController.getInstance().is3DTutorialEnd()) {
                            gameController.hideBotDetachments();
                        } else {
                            gameController.setMovingUnits(false);
                        }

                        gameController.initCountDetachments();

                        // The UI changes run on the Android UI thread. During the tutorial, unless
                        // a boat is alone, the dialog and panels shown follow the
                        // Interactive3DController step. The panels are then set from whether the
                        // tutorial is over and whether the start button was pressed.
                        GameEngineController.runOnUiThread(() -> {
                            if (!UserSettingsController.getInstance().is3DTutorialEnd()) {
                                if (!gameController.isBoatAlone) {
                                    Interactive3DController.ourInstance().visibleDialog();
                                    Map3DActivity.instance.startBattle.setVisibility(View.INVISIBLE);
                                    if (GameController.ourInstance().interactiveController.getStep() < 6) {
                                        Map3DActivity.instance.showRightPanel();
                                    }
                                    if (Interactive3DController.ourInstance().getStep() == 0) {
                                        Interactive3DController.ourInstance().visibleDialog();
                                    }

                                    if (Interactive3DController.ourInstance().getStep() == 2) {
                                        Map3DActivity.instance.showTopPanel();
                                    }

                                    if (Interactive3DController.ourInstance().getStep() == 3) {
                                        Map3DActivity.instance.showTopPanel();
                                    }

                                    if (Interactive3DController.ourInstance().getStep() == 4) {
                                        Map3DActivity.instance.showTopPanel();
                                    }

                                    if (Interactive3DController.ourInstance().getStep() == 5) {
                                        Interactive3DController.ourInstance().visibleDialog();
                                    }

                                    if (Interactive3DController.ourInstance().getStep() == 6) {
                                        Map3DActivity.instance.showSelectedBlock();
                                    }

                                    if (Interactive3DController.ourInstance().getStep() == 7) {
                                        Map3DActivity.instance.showTopPanel();
                                    }

                                    if (Interactive3DController.ourInstance().getStep() == 8) {
                                        Map3DActivity.instance.showSelectedBlock();
                                        Map3DActivity.instance.showRightPanel();
                                        Map3DActivity.instance.showTopPanel();
                                    }

                                    if (Interactive3DController.ourInstance().getStep() == 9) {
                                        Map3DActivity.instance.showSelectedBlock();
                                        Map3DActivity.instance.showRightPanel();
                                    }

                                    if (Interactive3DController.ourInstance().getStep() == 10) {
                                        Map3DActivity.instance.showRightPanel();
                                    }
                                }
                            }
                            if (Map3DActivity.instance.isPlayerAttack()) {
                                if (UserSettingsController.getInstance().is3DTutorialEnd()) {
                                    Map3DActivity.instance.setVisibleTurnPlayer(View.VISIBLE);
                                    Map3DActivity.instance.setVisibleTurnEnemy(View.INVISIBLE);
                                }
                            }
                            Map3DActivity.instance.enabledWarCalculationButton();
                            // Four cases: tutorial over and start pressed, tutorial over and not
                            // pressed, and the two lone-boat tutorial cases with and without the
                            // press.
                            if (UserSettingsController.getInstance().getButtonPressStart()
                                    && UserSettingsController.getInstance().is3DTutorialEnd()) {
                                Map3DActivity.instance.hideGarbarge();
                                Map3DActivity.instance.showRightPanel();
                                Map3DActivity.instance.hideGarbarge();
                                Map3DActivity.instance.showTopPanel();
                            } else if (UserSettingsController.getInstance().is3DTutorialEnd()
                                    && !UserSettingsController.getInstance().getButtonPressStart()) {
                                Map3DActivity.instance.hideTopPanel();
                                Map3DActivity.instance.stopAnimation();
                                Map3DActivity.instance.showGarbarge();
                            } else if (!UserSettingsController.getInstance().is3DTutorialEnd() && GameController.ourInstance().isBoatAlone
                                    && UserSettingsController.getInstance().getButtonPressStart()) {
                                Map3DActivity.instance.hideGarbarge();
                                Map3DActivity.instance.showTopPanel();
                                Map3DActivity.instance.showRightPanel();
                            } else if (!UserSettingsController.getInstance().is3DTutorialEnd() && GameController.ourInstance().isBoatAlone
                                    && !UserSettingsController.getInstance().getButtonPressStart()) {
                                Map3DActivity.instance.showGarbarge();
                                Map3DActivity.instance.hideTopPanel();
                                Map3DActivity.instance.hideRightPanel();
                            }
                        });
                        gameController.cloudBorderController.createEnvironmentBorder();
                        // Restores the selected cell and detachments on the player's turn or
                        // during the tutorial (step above -1), but not while units are moving.
                        if (gameController.isQueuePlayer ||
                                gameController.interactiveController.getStep() > -1) {
                            if (!gameController.isMovingUnits()) {
                                if (UserSettingsController.getInstance().isSelected()) {
                                    UserSettingsController.getInstance().setSelectedCellAfterSave();
                                    gameController.selectedCell(gameController.cellController.getSelectedCell(), true);
                                }
                                gameController.reInitSelectedDetachmentsAfterPause();
                            }
                        }
                        gameController.checkAllEffects();
                        gameController.initArmyPotential();
                        // The loading tasks are no longer needed, so they are cancelled and
                        // dropped. The map is flagged open, final progress is reported, and
                        // isFakeListener ends this one-time block.
                        cancelAllAsync();
                        asyncTasks.clear();
                        GameEngineController.getSave3DRepository().setMapOpen(true);
                        UpdatesListener.update(LoadingProgressUpdated.class);
                        isFakeListener = true;

                        // Resuming the tutorial: the saved cell is selected again, and for a
                        // detachment other than a boat the move grid is redrawn from its step
                        // count.
                        if (!UserSettingsController.getInstance().is3DTutorialEnd()) {
                            int step3dTutor = UserSettingsController.getInstance().getStep3dTutorial();
                            if (UserSettingsController.getInstance().setSelectedCellAfterSave()) {
                                gameController.selectedCell(gameController.cellController.getSelectedCell(), true);
                                if (gameController.selectedDetachments != null) {
                                    if (gameController.selectedDetachments.getTypeObjects() != TypeObjects.Boat) {
                                        gameController.updateCloseGrid(gameController.selectedDetachments.getCellDetachment(),
                                                gameController.selectedDetachments.getCountStep(),
                                                gameController.selectedDetachments.getCountStep());
                                    }
                                    // Steps 2 and 3 redraw the grid from cell [0][0] with 6 and
                                    // 10, because step3dTutor cannot be 1 inside this check. The
                                    // first bot swordsman detachment in Act TEST whose first unit
                                    // is hidden also gets sword markers. With no selected cell,
                                    // the dialog restarts from step 0.
                                    if (step3dTutor == 2 || step3dTutor == 3) {
                                        if (gameController.cellController.getSelectedCell() != null) {
                                            gameController.updateCloseGrid(gameController.cellController.getCells()[0][0], step3dTutor == 1 ? 10 : 6, 10);
                                            if (gameController.swordsmanController.baseCollections.get(Side.BOT) != null &&
                                                    gameController.swordsmanController.baseCollections.get(Side.BOT).size() > 0 &&
                                                    gameController.swordsmanController.baseCollections.get(Side.BOT).get(0).getAct() == Act.TEST &&
                                                    !gameController.swordsmanController.baseCollections.get(Side.BOT).get(0).getInfo().get(0).isVisible()) {
                                                Detachment detachment = gameController.swordsmanController.baseCollections.get(Side.BOT).get(0);
                                                CloseGridController.ourInstance().addSwordsUnderBotsUnits(detachment.getCellDetachment());
                                            }
                                        } else {
                                            step3dTutor = 0;
                                        }
                                    }
                                }
                            }

                            // currentBehavior becomes 1 when isAllDetachmentsUserSpy holds, 2 when
                            // isAllDeathPlayer(false) holds, and 0 otherwise; during the tutorial
                            // the dialog then opens at the chosen step.
                            if (!gameController.isBoatAlone) {
                                if (gameController.isAllDetachmentsUserSpy()) {
                                    gameController.currentBehavior = 1;
                                } else if (GameController.ourInstance().isAllDeathPlayer(false)) {
                                    gameController.currentBehavior = 2;
                                } else {
                                    gameController.currentBehavior = 0;
                                }
                                if (!UserSettingsController.getInstance().is3DTutorialEnd()) {
                                    gameController.interactiveController.createDialog(step3dTutor);
                                }
                            }
                        }
                        Map3DActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        // A speed-up saved as active is applied again, its flag is kept true after
                        // multiplySpeed, and the emblem is shown on the UI thread.
                        if (gameController.isSpeedActive) {
                            gameController.multiplySpeed();
                            gameController.isSpeedActive = true;
                            GameEngineController.runOnUiThread(() -> Map3DActivity.instance.setSpeedEmblem());
                        }
                        GameEngineController.enableClicks();

                        // Input goes to the battle's gesture handler only once setup is done.
                        Gdx.input.setInputProcessor(new CustomGD(gameController));
                        UserSettingsController.getInstance().initTargetBot();
                        gameController.correctPosForShitPhones();
                        // The isPassing preference resumes a hand-over of the turn toward
                        // whichever side holds the queue.
                        if (gameController.isQueuePlayer && GameEngineController.getShared().getBoolean("isPassing", false)) {
                            gameController.passingTheTurnToThePlayer();
                        } else if (!gameController.isQueuePlayer && GameEngineController.getShared().getBoolean("isPassing", false)) {
                            gameController.passingTheTurnToTheBot();
                        }
                        gameController.healthController.init();

                        // Before Lollipop, low-quality mode is forced at once and the per-frame
                        // FPS checks stop; later versions check FPS five seconds after loading
                        // through timerCheckedFPS.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            isCheckedFPS = true;
                            checkedFPS();
                            Map3DConstants.isLowFPS = true;
                        } else {
                            Timer.schedule(timerCheckedFPS, 5);
                        }
                        gameController.hideDetachmentsBotWithEffectTree();
                        gameController.resumeGame();
                        Map3DActivity.instance.updatePlayerAdapter(TypeObjects.Rider, 0);
                        Map3DActivity.instance.updateEnemyAdapter(TypeObjects.Rider, 0);
                        // From here on frames step and draw, and the stop and pause markers in
                        // shared preferences are cleared.
                        setLoadingCompleted(true);
                        GameEngineController.getShared().edit().putBoolean("isStopChecked", false).apply();
                        GameEngineController.getShared().edit().putBoolean("isPauseChecked", false).apply();
                    } else if (!gameController.isPause) {
                        if (isLoadingCompleted()) {
                            // Steps physics by the frame time with up to 5 substeps of 1/60 s.
                            dynamicsWorld.stepSimulation(Gdx.graphics.getDeltaTime(), 5, 1 / 60f);
                            // Ends the caller's batch so the passes below can set GL state and use
                            // their own batches.
                            modelBatch.end();
                            if (!isCheckedFPS) {
                                checkedFPS();
                            }
                            // Culling and cache rebuilding run every frame only in normal quality;
                            // low-FPS mode instead made every placement visible once.
                            if (!Map3DConstants.isLowFPS) {
                                FrustumCullingWorld(camera, models);
                                reBuildVisibleCache(models);
                            }
                            if (isSea) {
                                gameController.renderOcean(deltaTime);
                            }
                            modelBatch.begin(camera);
                            renderGrid(modelBatch);
                            modelBatch.end();
                            // Lake decals are queued here and flushed together with the sword
                            // markers in renderSwordUnderBotsUnits; hills are drawn in between.
                            renderLakes(camera);
                            renderHill(camera);
                            renderSwordUnderBotsUnits(camera);
                            renderTree(camera);
                            modelBatch.begin(camera);
                            if (GameController.ourInstance().selectedDetachments != null) {
                                gameController.cloudBorderController.renderCircle(modelBatch);
                            }
                            modelBatch.end();
                            renderEffects(camera);
                            // The batch is left begun, as the caller handed it over, with the unit
                            // controllers drawn into it.
                            modelBatch.begin(camera);
                            gameController.catapultController.render(modelBatch, camera, environment, deltaTime, TypeObjects.Siege_Weapon, TypeObjects.Core);
                            gameController.swordsmanController.render(modelBatch, camera, environment, deltaTime, TypeObjects.Swordsman, TypeObjects.Sword);
                            gameController.spearmenController.render(modelBatch, camera, environment, deltaTime, TypeObjects.Spearmen, TypeObjects.Spear);
                            gameController.archerController.render(modelBatch, camera, environment, deltaTime, TypeObjects.Archer, TypeObjects.Bow);
                            gameController.boatController.render(modelBatch, camera, TypeObjects.Boat, null);
                            gameController.riderController.render(modelBatch, camera, environment, deltaTime, TypeObjects.Rider, TypeObjects.Sword);
                        }
                    }
                }
            } else {
                // Polling stage: isTaskCompleted goes true once every unit task reports FINISHED,
                // and an empty task list counts as finished.
                boolean isFinish = true;
                for (int i = 0; i < asyncTasks.size(); i++) {
                    if (asyncTasks.get(i).getStatus() != AsyncTask.Status.FINISHED) {
                        isFinish = false;
                    }
                }
                if (isFinish) {
                    setTaskCompleted(true);
                }
            }
        } catch (Exception e) {
            Gdx.app.log("Error3D", e.getMessage() + "-");
        }
    }

    /**
     * Below 15 FPS outside a pause, switches to low quality. It raises the low-FPS flag, stops
     * further per-frame checks, drops textures to nearest filtering, marks every placement
     * rendered and visible, rebuilds the cache once and refreshes unit instancing. Otherwise it
     * clears the low-FPS flag and leaves isCheckedFPS unchanged, so the checks continue.
     */
    private void checkedFPS() {
        if (Gdx.graphics.getFramesPerSecond() < 15 && !gameController.isPause) {
            Map3DConstants.isLowFPS = true;
            isCheckedFPS = true;
            gameController.healthController.setLowQuality();
            TextureFactory.ourInstance().getHill().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            TextureFactory.ourInstance().getTree().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            TextureFactory.ourInstance().getPlato().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            TextureFactory.ourInstance().getArcher().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            TextureFactory.ourInstance().getSpearman().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            TextureFactory.ourInstance().getSiege_weapon().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            TextureFactory.ourInstance().getSwordsman().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            TextureFactory.ourInstance().getRider().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            TextureFactory.ourInstance().getLake().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            // Every placement of every type is forced on, because the per-frame culling no longer
            // runs in low-quality mode.
            Iterator it = models.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                for (InstancedInfo i1 : (ArrayList<InstancedInfo>) pair.getValue()) {
                    i1.setRender(true);
                    i1.setVisible(true);
                }
            }
            reBuildVisibleCache(models);
            gameController.updateInstancingModel(TypeObjects.Spearmen);
            gameController.updateInstancingModel(TypeObjects.Siege_Weapon);
            gameController.updateInstancingModel(TypeObjects.Archer);
            gameController.updateInstancingModel(TypeObjects.Swordsman);
            gameController.updateInstancingModel(TypeObjects.Rider);
            gameController.updateInstancingModel(TypeObjects.Boat);

        } else {
            Map3DConstants.isLowFPS = false;
        }
    }

    /**
     * Draws every hill in one instanced call with blending and depth testing on. The light uniform
     * is 1.1 when the interactive step is -1 or 0, and 0.8 for any other step.
     */
    public void renderHill(Camera camera) {
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthMask(true);
        gameController.getInstancingShader().begin();
        if (gameController.interactiveController.getStep() == -1 || gameController.interactiveController.getStep() == 0) {
            gameController.getInstancingShader().setUniformf("light", 1.1f, 1.1f, 1.1f, 1f);
        } else {
            gameController.getInstancingShader().setUniformf("light", 0.8f, 0.8f, 0.8f, 1f);
        }
        gameController.getInstancingShader().setUniformMatrix("u_projViewTrans", camera.combined);
        TextureFactory.ourInstance().getHill().bind();
        ModelsCreatorByTypeController.ourInstance().getMeshByType(TypeObjects.Hill, null).render(gameController.getInstancingShader(), GL20.GL_TRIANGLES);
        gameController.getInstancingShader().end();
    }

    /**
     * Draws every tree in one instanced call with depth testing off and alpha blending on, then
     * turns blending off. The inherited meshInstanced entry used is 1 when models holds a Hill key
     * and 0 otherwise; nothing is drawn when there are no tree placements.
     */
    public void renderTree(Camera camera) {
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        Gdx.gl20.glCullFace(GL20.GL_BACK);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        GameController.ourInstance().getInstancingShader().begin();
        GameController.ourInstance().getInstancingShader().setUniformMatrix("u_projViewTrans", camera.combined);
        if (models.containsKey(TypeObjects.Hill)) {
            if (models.get(TypeObjects.Tree) != null && models.get(TypeObjects.Tree).size() > 0) {
                TextureFactory.ourInstance().getTree().bind();
                meshInstanced.get(1).render(GameController.ourInstance().getInstancingShader(), GL20.GL_TRIANGLES);
            }
        } else {
            if (models.get(TypeObjects.Tree) != null && models.get(TypeObjects.Tree).size() > 0) {
                TextureFactory.ourInstance().getTree().bind();
                meshInstanced.get(0).render(GameController.ourInstance().getInstancingShader(), GL20.GL_TRIANGLES);
            }
        }
        GameController.ourInstance().getInstancingShader().end();
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    public void renderGrid(ModelBatch modelBatch) {
        if (grid != null) {
            modelBatch.render(grid);
        }
    }

    /**
     * Recomputes which tree and hill effect decals show. All effects of each type are first
     * switched back on. Effects of a visible massive are then hidden when any of its cells holds a
     * detachment that is not a bot unit, and a hill's effect is hidden when its cell holds any
     * detachment.
     */
    public void checkForHideEffect(Cell current) {
        showAllEffects(TypeObjects.Tree, false);
        for (EffectsData data : GameEngineController.getSave3DGameController().cellsForTreeEffectPosition)
            if (data.isVisibleEffect()) {
                for (Cell c : data.getMassiveTree()) {
                    // hideDecal is called for every cell of the massive, but only cells that carry
                    // an effect decal match.
                    if (c.getIndexDetachment() != -1 && !CloseGridController.ourInstance().isBotUnit(c)) {
                        for (Cell cell : data.getMassiveTree())
                            hideDecal(cell);
                    }
                }
            }

        showAllEffects(TypeObjects.Hill, false);
        if (models.get(TypeObjects.Hill) != null) {
            for (InstancedInfo i : models.get(TypeObjects.Hill)) {
                if (i.getCurrentCell().getIndexDetachment() != -1) {
                    hideDecal(i.getCurrentCell());
                }
            }
        }
    }

    /**
     * Hides the first rendered effect on the same row and column, so one call hides at most one
     * effect.
     */
    private void hideDecal(Cell cell) {
        for (Effects copyEffect : effects) {
            if (copyEffect.isRender() && copyEffect.getCell().getRow() == cell.getRow() && copyEffect.getCell().getColumn() == cell.getColumn()) {
                copyEffect.setRender(false);
                break;
            }
        }
    }

    /**
     * With isFlag false, every effect of the type is switched on; with isFlag true, only effects
     * already on are touched, so their flags stay as they were.
     */
    public void showAllEffects(TypeObjects typeEffect, boolean isFlag) {
        if (!isFlag) {
            for (Effects copyEffect : effects) {
                if (typeEffect == copyEffect.getTypeObjects()) {
                    copyEffect.setRender(true);
                }
            }
        } else {
            for (Effects copyEffect : effects) {
                if (typeEffect == copyEffect.getTypeObjects() && copyEffect.isRender()) {
                    copyEffect.setRender(true);
                }
            }
        }
    }

    /**
     * cancel(false) asks each task to stop without interrupting a background call already running;
     * fields that are null are skipped.
     */
    public void cancelAllAsync() {
        if (asyncTasks != null) {
            for (int i = 0; i < asyncTasks.size(); i++) {
                asyncTasks.get(i).cancel(false);
            }
        }
        if (asyncDownloadTexture != null) {
            asyncDownloadTexture.cancel(false);
        }
        if (asyncSetTexture != null) {
            asyncSetTexture.cancel(false);
        }
    }

    /**
     * Queues the sword markers and flushes the batch, which also draws any lake decals that
     * renderLakes queued this frame. The batch's camera strategy is bound to the camera of
     * whichever call first creates it.
     */
    public void renderSwordUnderBotsUnits(Camera camera) {
        if (decalBatch == null) {
            cameraGroupStrategy = new CameraGroupStrategy(camera);
            decalBatch = new DecalBatch(cameraGroupStrategy);
        }
        for (Decal d : gameController.closeGridController.getSwordUnderBotsUnits()) {
            decalBatch.add(d);
        }
        decalBatch.flush();
    }

    /**
     * Draws every effect marked for rendering that has a decal, turning each one about Y to the
     * game's current axis angle before queuing it, then flushes.
     */
    public void renderEffects(Camera camera) {
        if (decalBatch == null) {
            cameraGroupStrategy = new CameraGroupStrategy(camera);
            decalBatch = new DecalBatch(cameraGroupStrategy);
        }
        if (effects != null) {
            for (Effects e : effects) {
                if (e.isRender()) {
                    if (e.getDecal() == null) {
                        continue;
                    }
                    e.getDecal().setRotation(0, gameController.getCurrentAxis(), 0);
                    decalBatch.add(e.getDecal());
                }
            }
            decalBatch.flush();
        }
    }

    /**
     * Queues lake decals only once the texture download has been dropped, and draws nothing
     * itself; a later flush does that. The first rotation argument is -90 for TOP, 90 for DOWN and
     * 0 otherwise, with -90 as the second. lakes must hold an entry for every Lake placement.
     */
    public void renderLakes(Camera camera) {
        if (asyncDownloadTexture == null) {
            if (decalBatch == null) {
                cameraGroupStrategy = new CameraGroupStrategy(camera);
                decalBatch = new DecalBatch(cameraGroupStrategy);
            }
            if (models.get(TypeObjects.Lake) != null) {
                for (int i = 0; i < models.get(TypeObjects.Lake).size(); i++) {
                    if (lakes.get(i) != null) {
                        float roll = models.get(TypeObjects.Lake).get(i).getDirection() == Position.TOP
                                ? -90
                                : models.get(TypeObjects.Lake).get(i).getDirection() == Position.DOWN ? 90 : 0;
                        lakes.get(i).setRotation(roll, -90, 0);
                        decalBatch.add(lakes.get(i));
                    }
                }
            }
        }
    }

    /**
     * Disposes whichever Bullet objects exist, the world before the parts it was built from. Only
     * contactListener is set to null, and that is what makes render build a fresh physics world
     * for the next battle.
     */
    public void clearBullet() {
        if (dynamicsWorld != null) {
            dynamicsWorld.dispose();
        }
        if (btConstraintSolver != null) {
            btConstraintSolver.dispose();
        }
        if (broadphase != null) {
            broadphase.dispose();
        }
        if (dispatcher != null) {
            dispatcher.dispose();
        }

        if (btCollisionConfiguration != null) {
            btCollisionConfiguration.dispose();
        }

        if (contactListener != null) {
            contactListener.dispose();
        }
        contactListener = null;
    }

    /**
     * Releases the grid model, physics objects, shared instancing shader, decal batch and model
     * cache, cancels the tasks, clears models, then releases the inherited resources. Setting
     * worldModels to null first makes the next ourInstance create a new controller. Precondition:
     * the grid, physics objects, cache, task list and camera strategy must exist, since they are
     * used without null checks, so a battle must have reached the drawing stage.
     */
    @Override
    public void dispose() {
        effects = null;
        lakes = null;
        worldModels = null;

        grid.model.dispose();
        grid = null;

        dynamicsWorld.dispose();
        btConstraintSolver.dispose();
        broadphase.dispose();
        dispatcher.dispose();
        btCollisionConfiguration.dispose();
        contactListener.dispose();

        gameController.getInstancingShader().dispose();
        if (decalBatch != null) {
            decalBatch.dispose();
            decalBatch = null;
        }

        world.dispose();
        gameController = null;

        models.clear();
        for (int i = 0; i < asyncTasks.size(); i++) {
            asyncTasks.get(i).cancel(false);
        }
        asyncTasks.clear();
        cameraGroupStrategy.dispose();
        super.dispose();
    }
}
