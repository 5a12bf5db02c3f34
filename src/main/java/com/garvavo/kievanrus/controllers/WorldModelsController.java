/*
 * Builds and draws the 3D battlefield: a grid of 10 columns by 18 rows of Cell objects on the
 * plato, randomly grown tree clusters, hills and lakes, a Bullet dynamics world and instanced hill
 * and tree meshes, then hands drawing over to the unit controllers. createEuropeMap resets state,
 * starts the Bullet and texture AsyncTasks and queues one download task per unit type. render,
 * called every frame, acts as a staged loader that advances one phase per call as those tasks
 * finish, reporting 25, 50 and 75 to the listener before dataLoaded. The ground value of each cell
 * in the shared CellController grid is the state every generator reads and writes: Nothing means
 * free, and Locked keeps hills and lakes apart. Once loading ends, each render call steps physics,
 * culls, and draws hills, ocean, lakes, trees, the grid overlay, decals and units.
 */
package com.garvavo.kievanrus.controllers;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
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
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.MapType;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.fragments.Map3DFragment;
import com.garvavo.kievanrus.helperClass.AsyncBulletInit;
import com.garvavo.kievanrus.helperClass.AsyncCreateGrid;
import com.garvavo.kievanrus.helperClass.AsyncDownloadArcher;
import com.garvavo.kievanrus.helperClass.AsyncDownloadBoat;
import com.garvavo.kievanrus.helperClass.AsyncDownloadCatapult;
import com.garvavo.kievanrus.helperClass.AsyncDownloadRider;
import com.garvavo.kievanrus.helperClass.AsyncDownloadSpearmen;
import com.garvavo.kievanrus.helperClass.AsyncDownloadSwordsman;
import com.garvavo.kievanrus.helperClass.AsyncDownloadTexture;
import com.garvavo.kievanrus.helperClass.AsyncInitPlato;
import com.garvavo.kievanrus.helperClass.AsyncSetTexture;
import com.garvavo.kievanrus.helperClass.FrustumCullingHelper;
import com.garvavo.kievanrus.helperClass.MyContactListener;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.core.GdxMap;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.ConstantsMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.models.Effects;
import com.garvavo.kievanrus.models.EffectsData;
import com.garvavo.kievanrus.models.Invasion;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static com.garvavo.kievanrus.activities.Map3DActivity.instance;
import static com.garvavo.kievanrus.enums.Position.DOWN;
import static com.garvavo.kievanrus.enums.Position.LEFT;
import static com.garvavo.kievanrus.enums.Position.NOT;
import static com.garvavo.kievanrus.enums.Position.RIGHT;
import static com.garvavo.kievanrus.enums.Position.TOP;
import static com.garvavo.kievanrus.enums.TypeObjects.Archer;
import static com.garvavo.kievanrus.enums.TypeObjects.Boat;
import static com.garvavo.kievanrus.enums.TypeObjects.Bow;
import static com.garvavo.kievanrus.enums.TypeObjects.Core;
import static com.garvavo.kievanrus.enums.TypeObjects.Hill;
import static com.garvavo.kievanrus.enums.TypeObjects.Lake;
import static com.garvavo.kievanrus.enums.TypeObjects.Locked;
import static com.garvavo.kievanrus.enums.TypeObjects.Nothing;
import static com.garvavo.kievanrus.enums.TypeObjects.Rider;
import static com.garvavo.kievanrus.enums.TypeObjects.Sea;
import static com.garvavo.kievanrus.enums.TypeObjects.Siege_Weapon;
import static com.garvavo.kievanrus.enums.TypeObjects.Spear;
import static com.garvavo.kievanrus.enums.TypeObjects.Spearmen;
import static com.garvavo.kievanrus.enums.TypeObjects.Sword;
import static com.garvavo.kievanrus.enums.TypeObjects.Swordsman;
import static com.garvavo.kievanrus.enums.TypeObjects.Tree;

public class WorldModelsController extends FrustumCullingHelper implements Disposable {

    /**
     * Single shared instance handed out by ourInstance; dispose clears it, so the next ourInstance
     * call builds a fresh controller with default field values.
     */
    private static WorldModelsController worldModels;
    /**
     * Both maps are replaced with empty ones on every createEuropeMap call.
     */
    private EnumMap<TypeObjects, ArrayList<Mesh>> meshes;
    private EnumMap<TypeObjects, ArrayList<Matrix4>> transform;
    /**
     * Read by createEuropeMap to decide whether a boat task is queued, by createGrid to make two
     * corner blocks Sea, and by render to draw the ocean. It must be set before createEuropeMap
     * and stay unchanged until the unit tasks start, because the task indices used in render
     * depend on it.
     */
    private boolean isSea = false;
    /**
     * Derived from the invasion's target country in createEuropeMap; it selects how many tree
     * clusters, hills and lakes are generated.
     */
    public MapType mapType;
    /**
     * Overlay built by createGrid in the first loading phase; renderGrid draws nothing while it is
     * null.
     */
    private ModelInstance grid;
    private ArrayList<ModelInstance> instances;
    /**
     * One cell list per tree cluster; addTree turns each list into one tree effect entry.
     */
    private ArrayList<ArrayList<Cell>> listMassive;
    /**
     * Every cell of every tree cluster grown so far in this load. generateTreeMassive uses it to
     * keep new clusters apart from earlier ones, and addTree places tree models on these cells.
     */
    private ArrayList<Cell> listMassiveTries = new ArrayList<>();
    /**
     * Created lazily by the decal render helpers with the camera given at that moment, and
     * disposed and nulled by createEuropeMap so each load builds one for the current camera.
     */
    private DecalBatch decalBatch;
    private CameraGroupStrategy cameraGroupStrategy;
    /**
     * Candidate boat cells per side, filled once per load in the first loading phase: columns 7 to
     * 9 of row 2 for the player and columns 0 to 2 of row 15 for the bot.
     */
    private EnumMap<Side, ArrayList<Cell>> boatCells;
    /**
     * While false, the texture phase of render calls setIndexesDetachment before saving.
     */
    private boolean isDone = false;
    private AsyncSetTexture asyncSetTexture;
    private AsyncDownloadTexture asyncDownloadTexture;
    /**
     * Unit download tasks in the fixed order catapult, archer, spearmen, boat (sea maps only),
     * rider, swordsman. render starts them by index, so this order and the indices there must
     * match.
     */
    private ArrayList<AsyncTask<Integer, Void, Void>> asyncTasks;
    /**
     * Set by the last branch of render once every queued task reports FINISHED; the texture phase
     * and the draw phase both wait for it.
     */
    public boolean isTaskCompleted = false;
    /**
     * Lets render enter the first loading phase without waiting for asyncBulletInit; that phase
     * sets it back to false.
     */
    public boolean isBulletInit = false;
    /**
     * Requested unit counts per type for the player and the bot; a type missing from the map is
     * started with a count of 0.
     */
    private EnumMap<TypeObjects, Integer> countDetachments;
    private EnumMap<TypeObjects, Integer> countDetachmentsBot;
    private AsyncBulletInit asyncBulletInit;
    private AsyncInitPlato asyncInitPlato;
    private AsyncCreateGrid createGrid;
    /**
     * Receives loading progress. render sets it to null after dataLoaded, and that null is what
     * keeps the one-time setup from running again until createEuropeMap assigns it anew.
     */
    public GdxMap.OnMapActionListener listener = Map3DFragment.instance;
    /**
     * Lake decals in the same order as models.get(Lake); renderLakes pairs them by index.
     */
    private ArrayList<Decal> lakes;
    //***** bullet *******
    private btDynamicsWorld dynamicsWorld;
    private btConstraintSolver btConstraintSolver;
    private btDispatcher dispatcher;
    private btCollisionConfiguration btCollisionConfiguration;
    private btBroadphaseInterface broadphase;
    private MyContactListener contactListener;
    /**
     * Points to the same GameController as gameController; it is told once the Bullet world
     * exists.
     */
    private BulletInitComplete bulletInitComplete;
    private GameController gameController;
    /**
     * Instance data per object type. The generators append here and mirror each entry into the
     * save repository; a saved game replaces the whole map with the repository's world.
     */
    private EnumMap<TypeObjects, ArrayList<InstancedInfo>> models = new EnumMap<>(TypeObjects.class);
    /**
     * Cells that drawBorder set to Locked around hills and lakes; render turns them back to
     * Nothing and empties the list once all obstacles are placed.
     */
    private ArrayList<Cell> borders = new ArrayList<>();
    /**
     * Instanced-rendering shader used for hills and trees; createEuropeMap disposes the old
     * program and compiles a new one on every load.
     */
    private ShaderProgram program;
    /**
     * Marker decals for tree clusters and hills, drawn by renderEffects and switched on or off by
     * checkForHideEffect.
     */
    private ArrayList<Effects> effects;
    /**
     * ModelCache that createEuropeMap opens with begin and the first loading phase of render
     * closes with end.
     */
    private ModelCache world;
    /**
     * Compared every frame with the result of FrustumCullingWorld; any difference triggers
     * reBuildVisibleCache.
     */
    private int countTree = 3;

    /**
     * Call before createEuropeMap, since the queued task list and the cell layout both depend on
     * this value.
     */
    public void setSea(boolean sea) {
        isSea = sea;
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
        isTaskCompleted = taskCompleted;
    }

    /**
     * Does nothing when no load has created the effects list yet.
     */
    public void clearEffects() {
        if (effects != null) {
            effects.clear();
        }
    }

    /**
     * Replaces the generation collections with new empty ones instead of clearing them, so a
     * holder of an old list keeps its contents, and then wipes every save table through the
     * repository.
     */
    public void clearWorld() {
        models = new EnumMap<>(TypeObjects.class);
        lakes = new ArrayList<>();
        listMassiveTries = new ArrayList<>();
        listMassive = new ArrayList<>();
        effects = new ArrayList<>();
        GameEngineController.getSave3DRepository().clearAllTable();
    }

    /**
     * Creates the instance lazily on first call and after each dispose.
     */
    public static WorldModelsController ourInstance() {
        if (worldModels == null) {
            worldModels = new WorldModelsController();
        }
        return worldModels;
    }

    /**
     * Prepares a new battle load and must run before render. It compiles the instanced shader,
     * throwing GdxRuntimeException with the compile log on failure, starts the Bullet and texture
     * tasks at once, and only queues the unit downloads, which render starts after physics is
     * ready. base and baseBot are kept by reference as the per-type unit counts for player and
     * bot.
     */
    public void createEuropeMap(EnumMap<TypeObjects, Integer> base, EnumMap<TypeObjects, Integer> baseBot, int invasionId) {
        // The task list of a previous load is emptied before a new one is built.
        if (asyncTasks != null) {
            asyncTasks.clear();
            isBulletInit = true;
        }
        if (program != null) {
            program.dispose();
        }
        // The shader pair is read from internal assets on each call; the previous program was
        // released just above.
        program = new ShaderProgram(Gdx.files.internal("shaders/instanced-renderingVert.glsl"),
                Gdx.files.internal("shaders/instanced-renderingFrag.glsl"));
        if (!program.isCompiled()) {
            throw new GdxRuntimeException("Shader compile error: " + program.getLog());
        }
        // GameController acts both as the callback told when Bullet is ready and as the holder of
        // game state used by every later step.
        bulletInitComplete = gameController = GameController.ourInstance();
        // The cache stays open until the first loading phase of render calls end on it.
        world = new ModelCache();
        boatCells = new EnumMap<>(Side.class);
        world.begin();
        isBulletInit = false;
        isTaskCompleted = false;
        // Fetched again because render nulls listener when a load finishes.
        listener = Map3DFragment.instance;
        asyncInitPlato = new AsyncInitPlato();
        createGrid = new AsyncCreateGrid();
        asyncBulletInit = new AsyncBulletInit();
        Invasion invasion = InvasionController.getInstance().getInvasionById(invasionId);
        // Both the texture task and mapType are keyed on the invasion's target country.
        asyncDownloadTexture = new AsyncDownloadTexture(invasion.getTargetCountryId());
        mapType = ConstantsMap.getMapTypeByCountryId(invasion.getTargetCountryId());
        // Bullet setup runs in the background; render polls the task status on each frame.
        asyncBulletInit.execute();
        // A paused game releases the cached textures before the texture task loads them again.
        if (gameController.isPause) {
            TextureFactory.ourInstance().dispose();
        }
        asyncDownloadTexture.execute();
        // The batch is rebuilt lazily by the next decal render call, with the camera passed then.
        if (decalBatch != null) {
            decalBatch.dispose();
            decalBatch = null;
        }
        if (instances != null) {
            instances.clear();
        }
        if (transform != null) {
            transform.clear();
        }
        // Fresh containers for this load; grid is nulled so renderGrid draws nothing until the
        // first loading phase rebuilds it.
        meshes = new EnumMap<>(TypeObjects.class);
        transform = new EnumMap<>(TypeObjects.class);
        instances = new ArrayList<>();
        grid = null;
        effects = new ArrayList<>();
        lakes = new ArrayList<>();
        asyncSetTexture = new AsyncSetTexture();
        asyncTasks = new ArrayList<>();
        // Kept by reference; render reads them only when it starts the unit tasks.
        countDetachments = base;
        countDetachmentsBot = baseBot;
        // This order fixes the indices render uses: 0 catapult, 1 archer, 2 spearmen, then on sea
        // maps 3 boat, 4 rider, 5 swordsman, and otherwise 3 rider, 4 swordsman.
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
     * Turns each tree cell into a patch of up to nine tree models and registers one tree effect
     * per cluster. Models sit on a 3 by 3 lattice at offsets 66, 199 and 332 from the cell's x and
     * z. A slot on a side that faces a neighbour which is not Tree is filled only by a random
     * draw, so cluster edges look ragged while interior cells are full. Example: a cell whose four
     * neighbours are all Tree gets all nine models.
     */
    public void addTree(ArrayList<Cell> listTmp, ArrayList<ArrayList<Cell>> listMassive) {

        // Cells whose ground has been reset to Nothing are removed first; this also shrinks the
        // caller's list, which is listMassiveTries when called from render.
        for (int k = 0; k < listTmp.size(); k++) {
            if (listTmp.get(k).getGround() == Nothing) {
                listTmp.remove(k);
                // Stepping k back keeps the element that slid into slot k from being skipped.
                k--;
            }
        }

        for (int i = 0; i < listTmp.size(); i++) {
            int wide, wide1;
            // wide is the number of x slots the inner loop fills; it starts at 3 and is restored
            // after each z line.
            wide = 3;

            // j walks the three z slots, at z offsets 66, 199 and 332 from the cell's z.
            for (int j = 0; j < 3; j++) {
                wide1 = 1;

                // When the neighbour at row + 1 is not Tree, the last x slot is taken out of the
                // loop and left to a 1 in 4 draw after it.
                if (listTmp.get(i).getRow() + 1 < 18 && gameController.cellController.getCells()[listTmp.get(i).getColumn()][listTmp.get(i).getRow() + 1].getGround() != Tree) {
                    wide1 = 0;
                    wide--;
                }

                boolean isLeftFree = true;

                // q walks the x slots, at x offsets 66 + 133 * q from the cell's x.
                for (int q = 0; q < wide; q++) {

                    // When the neighbour at row - 1 is not Tree, the first x slot gets a tree only
                    // if random 0 to 3 gives 1. q then jumps to 1 so the rest of this pass fills
                    // the middle slot, and isLeftFree keeps this draw from happening twice on the
                    // same z line.
                    if (listTmp.get(i).getRow() - 1 >= 0 && gameController.cellController.getCells()[listTmp.get(i).getColumn()][listTmp.get(i).getRow() - 1].getGround() != Tree && isLeftFree) {
                        int rand = MathUtils.random(0, 3);
                        if (rand == 1) {
                            addModelDoNotRigidBody(Tree, listTmp.get(i).getX() + 66f, 1, listTmp.get(i).getZ() + 66f + (133 * j), listTmp.get(i));
                        }
                        isLeftFree = false;
                        q = 1;
                    }

                    // On the first z line a non-tree neighbour at column - 1 thins the slot to a 1
                    // in 3 chance, and on the last z line a non-tree neighbour at column + 1 does
                    // the same; every other slot always gets a tree.
                    if (j == 0 && listTmp.get(i).getColumn() - 1 >= 0 && gameController.cellController.getCells()[listTmp.get(i).getColumn() - 1][listTmp.get(i).getRow()].getGround() != Tree) {
                        int rand2 = MathUtils.random(1, 3);
                        if (rand2 == 1) {
                            addModelDoNotRigidBody(Tree, listTmp.get(i).getX() + 66f + (133 * q), 1, listTmp.get(i).getZ() + 66f + (133 * j), listTmp.get(i));
                        }
                    } else if (j == 2 && listTmp.get(i).getColumn() + 1 < 10 && gameController.cellController.getCells()[listTmp.get(i).getColumn() + 1][listTmp.get(i).getRow()].getGround() != Tree) {
                        int rand2 = MathUtils.random(1, 3);
                        if (rand2 == 1) {
                            addModelDoNotRigidBody(Tree, listTmp.get(i).getX() + 66f + (133 * q), 1, listTmp.get(i).getZ() + 66f + (133 * j), listTmp.get(i));
                        }
                    } else {
                        addModelDoNotRigidBody(Tree, listTmp.get(i).getX() + 66f + (133 * q), 1, listTmp.get(i).getZ() + 66f + (133 * j), listTmp.get(i));
                    }
                }

                // The deferred third x slot: wide is restored to 3 and the slot gets a 1 in 4
                // chance, at x offset 66 + 133 * 2 = 332.
                if (wide1 == 0) {
                    wide++;
                    int rand = MathUtils.random(0, 3);
                    if (rand == 1) {
                        addModelDoNotRigidBody(Tree, listTmp.get(i).getX() + 66f + (133 * (wide - 1)), 1, listTmp.get(i).getZ() + 66f + (133 * j), listTmp.get(i));
                    }
                }
            }
            // Both loops run exactly once and mark this cell Tree in the shared grid.
            for (int u = listTmp.get(i).getColumn(); u < listTmp.get(i).getColumn() + 1; u++) {
                for (int q = listTmp.get(i).getRow(); q < listTmp.get(i).getRow() + 1; q++) {
                    gameController.cellController.getCells()[u][q].setGround(Tree);
                }
            }
        }

        // One random cell of each cluster becomes its effect anchor. The EffectsData holds the
        // whole cluster, and its effect is visible only when no detachment stands on the anchor
        // cell (index -1).
        for (int i = 0; i < listMassive.size(); i++) {
            int rand = MathUtils.random(0, listMassive.get(i).size() - 1);
            Cell tmp = listMassive.get(i).get(rand);

            Effects effect = new Effects();

            effect.setRender(true);
            // render builds a marker decal for each saved cell that carries this flag.
            tmp.setTreeEffect(true);
            effect.setCell(gameController.cellController.getCells()[tmp.getColumn()][tmp.getRow()]);
            effect.setTypeObjects(Tree);

            EffectsData effectsData = new EffectsData();
            effectsData.setMassiveTree(listMassive.get(i));
            effectsData.setVisibleEffect(gameController.cellController.getCells()[tmp.getColumn()][tmp.getRow()].getIndexDetachment() == -1);

            // Stored in the save controller rather than here; checkForHideEffect and
            // deleteModelsOfWorld both work from this list.
            GameEngineController.getSave3DGameController().cellsForTreeEffectPosition.add(effectsData);
        }
    }


    /**
     * Places the model for one hill or one lake. Hills go through addModelDoNotRigidBody at the
     * cell's x and z plus 200. Lakes are positioned from the neighbour cell in the given
     * direction, always created as Lake instances under the typeObjects key, and also written to
     * the save repository. columnN holds the row and rowN the column, so grid access stays
     * cells[column][row].
     */
    private void addSingleModel(TypeObjects typeObjects, Cell cell, Position direction) {
        Matrix4 matrix;
        InstancedInfo model;
        int columnN = cell.getRow();
        int rowN = cell.getColumn();

        if (typeObjects == Hill) {
            addModelDoNotRigidBody(typeObjects, cell.getX() + 2f*100f, 1, cell.getZ() + 2f*100f, cell);
        } else {
            matrix = new Matrix4();

            // Offsets per direction, all at y 1: RIGHT uses the next row's x plus 13 and z plus
            // 190; LEFT the previous row's x2 and z plus 190; DOWN the next column's x plus 200
            // and z plus 50; any other direction the previous column's x plus 200 and z plus 390.
            // From generateGameObject only RIGHT and LEFT arrive, since isCanPut is called there
            // with sizeY 1.
            if (direction == Position.RIGHT) {
                matrix.setTranslation(gameController.cellController.getCells()[rowN][columnN + 1].getX() + 8f/100f*100f + 5f, 1,
                        gameController.cellController.getCells()[rowN][columnN + 1].getZ() + 190f);

                model = new InstancedInfo(Lake, matrix, cell);
                model.setDirection(Position.RIGHT);
            } else if (direction == Position.LEFT) {
                matrix.setTranslation(gameController.cellController.getCells()[rowN][columnN - 1].getX2(), 1,
                        gameController.cellController.getCells()[rowN][columnN - 1].getZ() + 190f);

                model = new InstancedInfo(Lake, matrix, cell);
                model.setDirection(Position.LEFT);
            } else if (direction == Position.DOWN) {
                matrix.setTranslation(gameController.cellController.getCells()[rowN + 1][columnN].getX() + 2f*100f, 1,
                        gameController.cellController.getCells()[rowN + 1][columnN].getZ() + 5f/100f*1000f);

                model = new InstancedInfo(Lake, matrix, cell);
                model.setDirection(Position.DOWN);
            } else {
                matrix.setTranslation(gameController.cellController.getCells()[rowN - 1][columnN].getX() + 2f*100f, 1,
                        gameController.cellController.getCells()[rowN - 1][columnN].getZ() + 39f/100f*1000f);

                model = new InstancedInfo(Lake, matrix, cell);
                model.setDirection(Position.TOP);
            }
            // The repository gets the same instance whether or not the type already had a list.
            if (!models.containsKey(typeObjects)) {
                ArrayList<InstancedInfo> list = new ArrayList<>();
                list.add(model);
                models.put(typeObjects, list);
                GameEngineController.getSave3DRepository().insertInstancedInfo(model);
            } else {
                GameEngineController.getSave3DRepository().insertInstancedInfo(model);
                models.get(typeObjects).add(model);
            }
        }
    }

    /**
     * Builds, without storing it, the transform for one unit model. setFromEulerAngles replaces
     * the whole matrix, so only the translation set afterwards comes from position. Most types get
     * yaw angle and pitch minus the absolute angle: 30 gives yaw 30 and pitch -30, and -30 gives
     * yaw -30 and pitch -30. Siege weapons and riders get yaw only. state is passed through to the
     * InstancedInfo.
     */
    public InstancedInfo addUnits(TypeObjects typeObjects, Vector3 position, Cell cell, float angle, Vector3 previousPosition, int state) {
        Matrix4 matrix = new Matrix4();
        if (typeObjects == Siege_Weapon) {
            // Siege weapons ignore position: they sit at height 100, 180 short of the cell's x2
            // and 200 short of its z2.
            matrix.setFromEulerAngles(angle, 0, 0)
                    .setTranslation(cell.getX2() - 9f / 100f * 2000f, 100f, cell.getZ2() - 4f / 100f * 5000f);
        } else if (typeObjects == Swordsman) {
            // Swordsmen are lifted 110 above position.
            matrix.setFromEulerAngles(angle, angle > 0 ? -angle : angle, 0).setTranslation(position.x, position.y + (11f / 100f) * 1000f, position.z);
        } else if (typeObjects == Boat) {
            // Boats move 80 toward -x and 90 toward +z and are lifted 50.
            matrix.setFromEulerAngles(angle, angle > 0 ? -angle : angle, 0).setTranslation(position.x - 8f / 100f * 1000f, position.y + (5f / 100f) * 1000f, position.z + (9f / 100f) * 1000f); // position boat
        } else if (typeObjects != Rider) {
            // Every remaining type apart from riders is lifted 120.
            matrix.setFromEulerAngles(angle, angle > 0 ? -angle : angle, 0).setTranslation(position.x, position.y + (12f / 100f) * 1000f, position.z);
        } else {
            // Riders are lifted 100.
            matrix.setFromEulerAngles(angle, 0, 0).setTranslation(position.x, position.y + 10f * 10f, position.z);
        }
        return new InstancedInfo(typeObjects, matrix, cell, state);
    }


    /**
     * Stores a translation-only instance at (x, y, z) for the given type in models, creating the
     * type's list on first use, and writes the same instance to the save repository. Trees from
     * addTree and hills from addSingleModel are placed through here.
     */
    public void addModelDoNotRigidBody(TypeObjects typeObjects, float x, float y, float z, Cell cell) {
        Vector3 position;
        Matrix4 matrix = new Matrix4();
        if (typeObjects == Tree) {
            position = new Vector3(x, y, z);
            matrix.setTranslation(position);
        } else {
            position = new Vector3(x, y, z);
            matrix.setTranslation(position);
        }
        InstancedInfo model = new InstancedInfo(typeObjects, matrix, cell);

        if (!models.containsKey(typeObjects)) {
            ArrayList<InstancedInfo> list = new ArrayList<>();
            list.add(model);
            models.put(typeObjects, list);
            GameEngineController.getSave3DRepository().insertInstancedInfo(model);
        } else {
            GameEngineController.getSave3DRepository().insertInstancedInfo(model);
            models.get(typeObjects).add(model);
        }
    }

    /**
     * Grows one tree cluster on the shared grid, marking each chosen cell Tree as it goes, and
     * returns its cells. Each new cell comes from the free neighbours of a random member and must
     * touch some member orthogonally. When earlier clusters exist, candidates touching any earlier
     * tree, even diagonally, are rejected, and 50 failed picks restart the cluster; the first
     * cluster has neither filter nor restart. The last cell must also pass isCheckedSideCells.
     */
    public ArrayList<Cell> generateTreeMassive() {
        int random = MathUtils.random(4, 8);  // кол-во ячеек в массиве
        ArrayList<Cell> listTmp = new ArrayList<>();
        Cell cell = null;
        int count = random;
        int u = 0;
        int random_j = 0;
        int random_q = 0;
        int sideForMorThree = random / 2; // половина с округлением вверх
        // Example: 5 cells give sideForMorThree 3, and 6 cells also give 3.
        if (random % 2 == 1) {
            sideForMorThree++;
        }
        // A continue jumps straight to the count != 0 test, skipping the decrement, so rejected
        // draws and restarts use up no cells.
        do {
            // u counts passes; the limit of 400 is tested only after a growth attempt on a
            // non-empty spaced-out cluster, and then the cluster is returned as it stands.
            u++;
            boolean isNext = false;

            if (listMassiveTries.size() > 0) {
                if (listTmp.size() > 0) {
                    random_j = MathUtils.random(0, listTmp.size() - 1);
                    // Up to 50 more draws look for a member that still has free neighbours.
                    ArrayList<Cell> temp = getFreeCell(listTmp.get(random_j));
                    int countM = 0;
                    while (temp.size() == 0) {
                        countM++;
                        random_j = MathUtils.random(0, listTmp.size() - 1);
                        temp = getFreeCell(listTmp.get(random_j));

                        if (countM == 50) {
                            break;
                        }
                    }
                    // Drops candidates that are no longer Nothing, or that touch a cell of an
                    // earlier cluster orthogonally or diagonally.
                    for (Cell aListMassiveTry : listMassiveTries) {
                        for (int i = 0; i < temp.size(); i++) {
                            if (temp.get(i).getGround() != Nothing ||
                                    (Math.abs(aListMassiveTry.getRow() - temp.get(i).getRow()) == 1 && Math.abs(aListMassiveTry.getColumn() - temp.get(i).getColumn()) == 1)
                                    || (Math.abs(aListMassiveTry.getColumn() - temp.get(i).getColumn()) + Math.abs(aListMassiveTry.getRow() - temp.get(i).getRow()) == 1)) {
                                temp.remove(i);
                                i--;
                            }
                        }
                    }
                    random_j = 0;
                    // random_j falls back to 0 so a single candidate is used directly.
                    if (temp.size() > 0) {
                        random_j = MathUtils.random(0, temp.size() - 1);
                    }
                    int q = 0;
                    // Up to 50 picks look for a candidate orthogonally next to a member; an empty
                    // candidate list forces q past 50, which leads to a restart below.
                    do {

                        q++;

                        if (temp.size() > 1) {
                            random_j = MathUtils.random(0, temp.size() - 1);
                        }

                        if (temp.size() == 0) {
                            q = 51;
                            break;
                        }

                        isNext = false;
                        for (Cell cell1 : listTmp) {
                            if ((Math.abs(cell1.getColumn() - temp.get(random_j).getColumn()) == 1 && Math.abs(cell1.getRow() - temp.get(random_j).getRow()) == 0) || (Math.abs(cell1.getRow() - temp.get(random_j).getRow()) == 1 && Math.abs(cell1.getColumn() - temp.get(random_j).getColumn()) == 0)) {
                                isNext = true;
                                break;
                            }
                        }
                        cell = temp.get(random_j);
                        // The final cell is refused when the cluster would end up with more
                        // single-neighbour cells than sideForMorThree.
                        if (count == 1 && !isCheckedSideCells(cell, listTmp, sideForMorThree)) {
                            isNext = false;
                        }
                    } while (q <= 50 && !isNext);

                    if (u == 400) {
                        return listTmp;
                    }

                    // Restart: every cell of the partial cluster is set back to Nothing (they are
                    // the grid's own Cell objects) and the full count is needed again.
                    if (q > 50) {
                        count = random;
                        for (Cell cell2 : listTmp) {
                            cell2.setGround(Nothing);
                        }
                        listTmp.clear();
                        continue;
                    }
                    // cell is the grid's own object, so the second setGround writes the same cell.
                    cell.setGround(Tree);
                    gameController.cellController.getCells()[cell.getColumn()][cell.getRow()].setGround(Tree);
                    listTmp.add(cell);
                } else {
                    // First cell of a spaced-out cluster: a random Nothing cell that touches no
                    // earlier tree orthogonally or diagonally; otherwise the pass is repeated.
                    random_q = MathUtils.random(0, 17);
                    random_j = MathUtils.random(0, 9);
                    boolean isEmpty = gameController.cellController.getCells()[random_j][random_q].getGround() == Nothing;
                    if (isEmpty) {
                        boolean isNear = false;
                        for (Cell aListMassiveTry : listMassiveTries) {
                            if ((Math.abs(aListMassiveTry.getRow() - random_q) == 1 && Math.abs(aListMassiveTry.getColumn() - random_j) == 1)
                                    || (Math.abs(aListMassiveTry.getColumn() - random_j) + Math.abs(aListMassiveTry.getRow() - random_q) == 1)) {
                                isNear = true;
                                break;
                            }
                        }
                        if (isNear) {
                            continue;
                        }
                        cell = gameController.cellController.getCells()[random_j][random_q];
                        cell.setGround(Tree);
                        gameController.cellController.getCells()[cell.getColumn()][cell.getRow()].setGround(Tree);
                        listTmp.add(cell);
                    } else {
                        continue;
                    }
                }
            } else {
                // First cluster: the same growth without the spacing filter or restart; when the
                // picks run out, the last candidate is kept.
                if (listTmp.size() > 0) {
                    random_j = MathUtils.random(0, listTmp.size() - 1);
                    ArrayList<Cell> temp = getFreeCell(listTmp.get(random_j));
                    int countM = 0;
                    while (temp.size() == 0) {
                        countM++;
                        random_j = MathUtils.random(0, listTmp.size() - 1);
                        temp = getFreeCell(listTmp.get(random_j));
                        if (countM == 50) {
                            break;
                        }
                    }
                    random_j = MathUtils.random(0, temp.size() - 1);
                    int q = 0;
                    do {
                        q++;
                        if (temp.size() > 1) {
                            random_j = MathUtils.random(0, temp.size() - 1);
                        }
                        isNext = false;
                        for (Cell cell2 : listTmp) {
                            if ((Math.abs(cell2.getColumn() - temp.get(random_j).getColumn()) == 1 && Math.abs(cell2.getRow() - temp.get(random_j).getRow()) == 0) || (Math.abs(cell2.getRow() - temp.get(random_j).getRow()) == 1 && Math.abs(cell2.getColumn() - temp.get(random_j).getColumn()) == 0)) {
                                isNext = true;
                                break;
                            }
                        }
                        cell = temp.get(random_j);
                        if (count == 1 && !isCheckedSideCells(cell, listTmp, sideForMorThree)) {
                            isNext = false;
                        }
                    } while (q <= 50 && !isNext);
                    cell.setGround(Tree);
                    gameController.cellController.getCells()[cell.getColumn()][cell.getRow()].setGround(Tree);
                    listTmp.add(cell);
                } else {
                    // First cell of the first cluster: any random cell whose ground is Nothing.
                    random_q = MathUtils.random(0, 17);
                    random_j = MathUtils.random(0, 9);
                    boolean isEmpty = gameController.cellController.getCells()[random_j][random_q].getGround() == Nothing;
                    if (isEmpty) {
                        cell = gameController.cellController.getCells()[random_j][random_q];
                        cell.setGround(Tree);
                        gameController.cellController.getCells()[cell.getColumn()][cell.getRow()].setGround(Tree);
                        listTmp.add(cell);
                    } else {
                        continue;
                    }
                }
            }
            count--;
        } while (count != 0);

        return listTmp;
    }

    /**
     * Counts cells that would have exactly one tree neighbour once cell is added: the candidate
     * itself if it touches one tree, plus each member with one tree neighbour, minus one for a
     * member the candidate touches orthogonally, since the candidate gives it a second. Returns
     * false once the running count exceeds max. Example with max 3: members in one column at rows
     * 0 to 3 and the candidate at row 4 give 1 for the candidate, plus 1 for row 0, plus 1 and
     * minus 1 for row 3, so 2 and it passes.
     */
    private boolean isCheckedSideCells(Cell cell, ArrayList<Cell> listTmp, int max) {
        boolean result = true;
        int count = 0;
        if(getSideCountTree(cell.getRow(), cell.getColumn()) == 1) {
            count++;
        }

        for (Cell c : listTmp) {
            if(getSideCountTree(c.getRow(), c.getColumn()) == 1) {
                count++;
                if(Math.abs(cell.getRow()-c.getRow()) + Math.abs(cell.getColumn()-c.getColumn()) == 1) {
                    count--;
                }
                if (count > max) {
                    result = false;
                }
            }
        }
        return result;
    }

    public InstancedInfo addModelDoNotRigidBody(TypeObjects typeObjects, Vector3 position, Cell cell, float angleZ, float angleY, float angle) {
        Matrix4 matrix = new Matrix4();
        matrix.idt().setTranslation(position).scale(0.5f, 0.5f, 0.5f);
        return new InstancedInfo(typeObjects, matrix, cell, angleZ, angleY, angle);
    }

    /**
     * Counts orthogonal neighbours, 0 to 4, whose ground is Tree, skipping positions outside
     * columns 0 to 9 and rows 0 to 17.
     */
    private int getSideCountTree(int row, int column) {
        int result = 0;
        if(column + 1 <= 9) {
            result += gameController.cellController.getCells()[column + 1][row].getGround() == Tree ? 1 : 0;
        }
        if(column - 1 >= 0) {
            result += gameController.cellController.getCells()[column - 1][row].getGround() == Tree ? 1 : 0;
        }
        if(row - 1 >= 0) {
            result += gameController.cellController.getCells()[column][row - 1].getGround() == Tree  ? 1 : 0;
        }
        if(row + 1 <= 17) {
            result += gameController.cellController.getCells()[column][row + 1].getGround() == Tree  ? 1 : 0;
        }
        return result;
    }

    /**
     * Collects neighbours of cell whose ground is Nothing: the four orthogonal ones, then the
     * diagonal positions (column - 1, row + 1), (column + 1, row + 1) and (column - 1, row - 1).
     * Callers test orthogonal adjacency themselves before accepting a pick.
     */
    private ArrayList<Cell> getFreeCell(Cell cell) {
        int rowN = cell.getRow();
        int columnN = cell.getColumn();
        ArrayList<Cell> listTmp = new ArrayList<>();
        if (rowN+1 <= 17 && gameController.cellController.getCells()[columnN][rowN+1].getGround() != Tree
                && gameController.cellController.getCells()[columnN][rowN+1].getGround() == Nothing) {
            listTmp.add(gameController.cellController.getCells()[columnN][rowN + 1]);
        }
        if (rowN-1 >= 0 && gameController.cellController.getCells()[columnN][rowN-1].getGround() != Tree
                && gameController.cellController.getCells()[columnN][rowN-1].getGround() == Nothing) {
            listTmp.add(gameController.cellController.getCells()[columnN][rowN - 1]);
        }
        if (columnN+1 <= 9 && gameController.cellController.getCells()[columnN+1][rowN].getGround() != Tree
                && gameController.cellController.getCells()[columnN+1][rowN].getGround() == Nothing) {
            listTmp.add(gameController.cellController.getCells()[columnN + 1][rowN]);
        }
        // From here columnN is column - 1, so columnN + 2 reaches column + 1.
        columnN--;
        if (columnN >= 0 && gameController.cellController.getCells()[columnN][rowN].getGround() != Tree
                && gameController.cellController.getCells()[columnN][rowN].getGround() == Nothing) {
            listTmp.add(gameController.cellController.getCells()[columnN][rowN]);
        }

        if (rowN+1 <= 17 && columnN >= 0 && gameController.cellController.getCells()[columnN][rowN+1].getGround() != Tree
                && gameController.cellController.getCells()[columnN][rowN+1].getGround() == Nothing) {
            listTmp.add(gameController.cellController.getCells()[columnN][rowN + 1]);
        }

        if (rowN+1 <= 17 && columnN+2 < 10 && gameController.cellController.getCells()[columnN+2][rowN+1].getGround() != Tree
                && gameController.cellController.getCells()[columnN+2][rowN+1].getGround() == Nothing) {
            listTmp.add(gameController.cellController.getCells()[columnN + 2][rowN + 1]);
        }

        if (columnN >= 0 && rowN+1 < 18 && gameController.cellController.getCells()[columnN][rowN+1].getGround() != Tree
                && gameController.cellController.getCells()[columnN][rowN+1].getGround() == Nothing) {
            listTmp.add(gameController.cellController.getCells()[columnN][rowN + 1]);
        }

        if (columnN >= 0 && rowN-1 >= 0 && gameController.cellController.getCells()[columnN][rowN-1].getGround() != Tree
                && gameController.cellController.getCells()[columnN][rowN-1].getGround() == Nothing) {
            listTmp.add(gameController.cellController.getCells()[columnN][rowN - 1]);
        }
        return listTmp;
    }

    /**
     * The first boat of a side always starts on a fixed cell: column 8 row 2 for the player and
     * column 1 row 15 for the bot, both inside that side's boatCells. Later boats take a random
     * cell from boatCells, drawn again recursively until one with detachment index -1 comes up, so
     * at least one of the side's three cells must be free.
     */
    public Cell getFreeCellForBoat(Side side, int boatCount) {
        Cell freeCell;
        if (boatCount == 1) {
            if (side == Side.PLAYER) {
                freeCell = gameController.cellController.getCells()[8][2];
            } else {
                freeCell = gameController.cellController.getCells()[1][15];
            }
        } else {
            Cell randomCells = boatCells.get(side).get(MathUtils.random(0, boatCells.get(side).size() - 1));
            if (randomCells.getIndexDetachment() == -1) {
                freeCell = randomCells;
            } else {
                return getFreeCellForBoat(side, boatCount);
            }
        }
        return freeCell;
    }


    /**
     * Draws random spawn cells until one fits: rows 0 to 5 for the player and 12 to 17 for the
     * bot, any column, ground Nothing, Hill or Tree, and no detachment (index -1). It loops until
     * it succeeds, so the side's area must hold such a cell.
     */
    public Cell getFreeCell(Side side) {
        int row = 0;
        int column = 0;
        boolean isFount;
        do {
            isFount = false;
            if (side == Side.PLAYER) {
                row = MathUtils.random(0, 5);
                column = MathUtils.random(0, 9);
            } else {
                row = MathUtils.random(12, 17);
                column = MathUtils.random(0, 9);
            }
            boolean cellGroundIsFree = (gameController.cellController.getCells()[column][row].getGround() == Nothing ||
                    gameController.cellController.getCells()[column][row].getGround() == Hill ||
                    gameController.cellController.getCells()[column][row].getGround() == Tree);

            if (cellGroundIsFree && gameController.cellController.getCells()[column][row].getIndexDetachment() == -1) {
                isFount = true;
            }
        } while (!isFount);

        if (side == Side.PLAYER) {
            return gameController.cellController.getCells()[column][row];
        }
        return gameController.cellController.getCells()[column][row];
    }

    public btDynamicsWorld getCollisionWorld() {
        return dynamicsWorld;
    }

    public Map<TypeObjects, ArrayList<InstancedInfo>> getModels() {
        return models;
    }

    /**
     * Draws random cells over the whole grid until one has ground Nothing; Locked, Sea and
     * occupied cells are skipped, which is how borders and sea locks keep obstacles apart.
     */
    private Cell getRandFreeCell() {
        int rowN;
        int columnN;
        boolean isFount;
        do {
            isFount = false;
            columnN = MathUtils.random(0, 9);
            rowN = MathUtils.random(0, 17);
            boolean cellGroundIsFree = (gameController.cellController.getCells()[columnN][rowN].getGround() == Nothing);
            if (cellGroundIsFree) {
                isFount = true;
            }
        } while (!isFount);

        return gameController.cellController.getCells()[columnN][rowN];
    }

    /**
     * Marks as Locked every Nothing cell on the rings around the two sea corners that createGrid
     * makes: column 6 rows 0 to 4 with row 4 columns 6 to 9, around columns 7 to 9 rows 0 to 3;
     * and row 13 columns 0 to 4 with column 3 rows 13 to 17, around columns 0 to 2 rows 14 to 17.
     * As getRandFreeCell needs Nothing, hills and lakes cannot start on these lines. The lock
     * applies whether or not the map has sea.
     */
    private void lockedBorderSea() {
        int i;
        for (i = 0; i < 5; i++) {
            if (gameController.cellController.getCells()[6][i].getGround() == Nothing) {
                gameController.cellController.getCells()[6][i].setGround(Locked);
            }
        }

        for (i = 6; i < 10; i++) {
            if (gameController.cellController.getCells()[i][4].getGround() == Nothing) {
                gameController.cellController.getCells()[i][4].setGround(Locked);
            }
        }

        for (i = 0; i < 5; i++) {
            if (gameController.cellController.getCells()[i][13].getGround() == Nothing) {
                gameController.cellController.getCells()[i][13].setGround(Locked);
            }
        }

        for (i = 13; i < 18; i++) {
            if (gameController.cellController.getCells()[3][i].getGround() == Nothing) {
                gameController.cellController.getCells()[3][i].setGround(Locked);
            }
        }
    }

    /**
     * Reverses lockedBorderSea on the same four segments, turning only Locked cells back to
     * Nothing; hill or lake ground on those lines stays as it is.
     */
    private void unLockedBorderSea() {
        int i;
        for (i = 0; i < 5; i++) {
            if (gameController.cellController.getCells()[6][i].getGround() == Locked) {
                gameController.cellController.getCells()[6][i].setGround(Nothing);
            }
        }

        for (i = 6; i < 10; i++) {
            if (gameController.cellController.getCells()[i][4].getGround() == Locked) {
                gameController.cellController.getCells()[i][4].setGround(Nothing);
            }
        }

        for (i = 0; i < 5; i++) {
            if (gameController.cellController.getCells()[i][13].getGround() == Locked) {
                gameController.cellController.getCells()[i][13].setGround(Nothing);
            }
        }

        for (i = 13; i < 18; i++) {
            if (gameController.cellController.getCells()[3][i].getGround() == Locked) {
                gameController.cellController.getCells()[3][i].setGround(Nothing);
            }
        }
    }

    /**
     * Places hills, then lakes, using one shared roll of 0 to 100. Rolls up to 95 place hills, 2
     * to 4 on desert maps and 1 to 3 elsewhere. Lakes number 1 by default, 1 to 2 on winter maps,
     * 1 to 3 on europe maps, and on desert maps 0 when the same roll is above 65. Example: desert
     * with roll 70 gets 2 to 4 hills and no lake; roll 97 gets neither. Borders from drawBorder
     * stay Locked for the caller to free.
     */
    private void generateObstacles() {

        int random = MathUtils.random(0, 100);

        if (random <= 95) {
            lockedBorderSea();
            if (mapType.equals(MapType.DESERT)) {
                generateGameObject(MathUtils.random(2, 4), Hill);
            } else {
                generateGameObject(MathUtils.random(1, 3), Hill);
            }
        }

        // Locked again for the lakes; repeating it is harmless since only Nothing cells change.
        lockedBorderSea();
        int countLake = 1;
        if (mapType.equals(MapType.WINTER)) {
            countLake = MathUtils.random(1, 2);
        }

        if (mapType.equals(MapType.DESERT)) {
            countLake = random > 65 ? 0 : 1;
        } else if (mapType.equals(MapType.EUROPE)) {
            countLake = MathUtils.random(1, 3);
        }

        generateGameObject(countLake, Lake);

        // Sea rings are freed, while the hill and lake borders stay Locked until render clears
        // them.
        unLockedBorderSea();
    }

    /**
     * Places count objects of one type on random free cells. The inner loop runs once with j = 1,
     * so a hill covers one cell and a lake two cells along the row axis. For a lake isCanPut picks
     * the side, and a NOT result skips that lake without retrying, so fewer lakes than count can
     * appear. Covered cells take the type as ground. Example: a lake at column 4 row 7 facing
     * RIGHT marks [4][7] and [4][8] and locks the free cells around both.
     */
    private void generateGameObject(int count, TypeObjects typeObjects) {
        ArrayList<Cell> listTmp = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Cell cell = getRandFreeCell();
            int random_tmp = 0;
            for (int j = 1; j < 2; j++) {
                Position position = Position.RIGHT;
                int column = cell.getColumn();
                int row = cell.getRow();

                if (typeObjects == Hill) {
                    random_tmp = j;
                } else {
                    random_tmp = j + 1;
                }

                // Hills, of size 1, skip the fit test and keep RIGHT.
                if (random_tmp > 1) {
                    position = isCanPut(cell, random_tmp, 1);
                }

                if (position != NOT) {
                    if (position == Position.RIGHT) {
                        listTmp.clear();
                        if (random_tmp > 1) {
                            for (int k = row; k < row + random_tmp; k++) {
                                // Only the first and last covered cells go into listTmp; for a
                                // two-cell lake that is both of them.
                                if (k == row + random_tmp - 1 || k == row) {
                                    listTmp.add(gameController.cellController.getCells()[column][k]);
                                }
                                gameController.cellController.getCells()[column][k].setGround(typeObjects);
                            }
                        } else {
                            listTmp.add(gameController.cellController.getCells()[column][row]);
                            gameController.cellController.getCells()[column][row].setGround(typeObjects);
                        }
                        addSingleModel(typeObjects, cell, position);
                    } else if (position == Position.LEFT) {
                        listTmp.clear();
                        if (random_tmp > 1) {
                            for (int k = row; k > row - random_tmp; k--) {
                                if (k == row - random_tmp + 1 | k == row) {
                                    listTmp.add(gameController.cellController.getCells()[column][k]);
                                }
                                gameController.cellController.getCells()[column][k].setGround(typeObjects);
                            }
                        } else {
                            listTmp.add(gameController.cellController.getCells()[column][row]);
                            gameController.cellController.getCells()[column][row].setGround(typeObjects);
                        }
                        addSingleModel(typeObjects, cell, position);
                    } else if (position == Position.DOWN) {
                        listTmp.clear();
                        if (random_tmp > 1) {
                            for (int k = row; k < row + random_tmp; k++) {
                                if (k == row || k == row + random_tmp - 1) {
                                    listTmp.add(gameController.cellController.getCells()[column][k]);
                                }
                                gameController.cellController.getCells()[column][k].setGround(typeObjects);
                            }
                        } else {
                            listTmp.add(gameController.cellController.getCells()[column][row]);
                            gameController.cellController.getCells()[column][row].setGround(typeObjects);
                        }
                        addSingleModel(typeObjects, cell, position);
                    } else if (position == Position.TOP) {
                        listTmp.clear();
                        if (random_tmp > 1) {
                            for (int k = row; k > row - random_tmp; k--) {
                                if (k == row || k == row - random_tmp + 1) {
                                    listTmp.add(gameController.cellController.getCells()[column][k]);
                                }
                                gameController.cellController.getCells()[column][k].setGround(typeObjects);
                            }
                        } else {
                            listTmp.add(gameController.cellController.getCells()[column][row]);
                            gameController.cellController.getCells()[column][row].setGround(typeObjects);
                        }
                        addSingleModel(typeObjects, cell, position);
                    }
                    // Locks the ring around the object so later hills and lakes cannot land next
                    // to it.
                    drawBorder(listTmp);
                }
            }
        }
        listTmp.clear();
    }

    /**
     * Marks as Locked every Nothing cell among the eight neighbours of each given cell and records
     * it in borders. The q loop runs only for q = 1, so the ring is one cell wide. Cells that are
     * Tree, Sea, Hill, Lake or already Locked are left alone.
     */
    private void drawBorder(ArrayList<Cell> listTmp) {
        if (borders == null) {
            borders = new ArrayList<>();
        }
        for (int model = 0; model < listTmp.size(); model++) {
            for (int q = 1; q < 2; q++) {
                if (listTmp.get(model).getRow() - q >= 0 && gameController.cellController.getCells()[listTmp.get(model).getColumn()][listTmp.get(model).getRow() - q].getGround() == Nothing) {
                    gameController.cellController.getCells()[listTmp.get(model).getColumn()][listTmp.get(model).getRow() - q].setGround(Locked);
                    borders.add(gameController.cellController.getCells()[listTmp.get(model).getColumn()][listTmp.get(model).getRow() - q]);
                }

                if (listTmp.get(model).getRow() + q < 18 && gameController.cellController.getCells()[listTmp.get(model).getColumn()][listTmp.get(model).getRow() + q].getGround() == Nothing) {
                    gameController.cellController.getCells()[listTmp.get(model).getColumn()][listTmp.get(model).getRow() + q].setGround(Locked);
                    borders.add(gameController.cellController.getCells()[listTmp.get(model).getColumn()][listTmp.get(model).getRow() + q]);
                }

                if (listTmp.get(model).getColumn() - q >= 0 && gameController.cellController.getCells()[listTmp.get(model).getColumn() - q][listTmp.get(model).getRow()].getGround() == Nothing) {
                    gameController.cellController.getCells()[listTmp.get(model).getColumn() - q][listTmp.get(model).getRow()].setGround(Locked);
                    borders.add(gameController.cellController.getCells()[listTmp.get(model).getColumn() - q][listTmp.get(model).getRow()]);
                }

                if (listTmp.get(model).getColumn() + q < 10 && gameController.cellController.getCells()[listTmp.get(model).getColumn() + q][listTmp.get(model).getRow()].getGround() == Nothing) {
                    gameController.cellController.getCells()[listTmp.get(model).getColumn() + q][listTmp.get(model).getRow()].setGround(Locked);
                    borders.add(gameController.cellController.getCells()[listTmp.get(model).getColumn() + q][listTmp.get(model).getRow()]);
                }

                if (listTmp.get(model).getColumn() - q >= 0 && listTmp.get(model).getRow() - q >= 0 && gameController.cellController.getCells()[listTmp.get(model).getColumn() - q][listTmp.get(model).getRow() - q].getGround() == Nothing) {
                    gameController.cellController.getCells()[listTmp.get(model).getColumn() - q][listTmp.get(model).getRow() - q].setGround(Locked);
                    borders.add(gameController.cellController.getCells()[listTmp.get(model).getColumn() - q][listTmp.get(model).getRow() - q]);
                }

                if (listTmp.get(model).getColumn() + q < 10 && listTmp.get(model).getRow() + q < 18 && gameController.cellController.getCells()[listTmp.get(model).getColumn() + q][listTmp.get(model).getRow() + q].getGround() == Nothing) {
                    gameController.cellController.getCells()[listTmp.get(model).getColumn() + q][listTmp.get(model).getRow() + q].setGround(Locked);
                    borders.add(gameController.cellController.getCells()[listTmp.get(model).getColumn() + q][listTmp.get(model).getRow() + q]);
                }

                if (listTmp.get(model).getColumn() + q < 10 && listTmp.get(model).getRow() - q >= 0 && gameController.cellController.getCells()[listTmp.get(model).getColumn() + q][listTmp.get(model).getRow() - q].getGround() == Nothing) {
                    gameController.cellController.getCells()[listTmp.get(model).getColumn() + q][listTmp.get(model).getRow() - q].setGround(Locked);
                    borders.add(gameController.cellController.getCells()[listTmp.get(model).getColumn() + q][listTmp.get(model).getRow() - q]);
                }

                if (listTmp.get(model).getColumn() - q >= 0 && listTmp.get(model).getRow() + q < 18 && gameController.cellController.getCells()[listTmp.get(model).getColumn() - q][listTmp.get(model).getRow() + q].getGround() == Nothing) {
                    gameController.cellController.getCells()[listTmp.get(model).getColumn() - q][listTmp.get(model).getRow() + q].setGround(Locked);
                    borders.add(gameController.cellController.getCells()[listTmp.get(model).getColumn() - q][listTmp.get(model).getRow() + q]);
                }
            }
        }
    }

    /**
     * Frees only cells that are still Locked; a cell whose ground changed after locking keeps it.
     */
    private void clearAllBorder(ArrayList<Cell> temp) {
        for (Cell borderCell : temp) {
            if (borderCell.getGround() == Locked) {
                borderCell.setGround(Nothing);
            }
        }
    }

    /**
     * Picks a direction in which an object of sizeX cells along rows and sizeY cells along columns
     * can extend from cell, preferring RIGHT, then LEFT, DOWN, TOP, else NOT. For the sizes the
     * guards allow, the range comparisons in the inner tests are false, so a direction is accepted
     * when its immediate neighbour is in range and Nothing. Example: at row 17 RIGHT is out of
     * range, so a Nothing cell at row 16 gives LEFT.
     */
    private Position isCanPut(Cell cell, int sizeX, int sizeY) {
        boolean top = false;
        boolean left = false;
        boolean right = false;
        boolean down = false;
        int rowN = cell.getRow();
        int columnN = cell.getColumn();

        if (sizeX > 1) {
            if (rowN + 1 < 18) {
                if (rowN + 1 > rowN + sizeX - 1 || gameController.cellController.getCells()[columnN][rowN + 1].getGround() == Nothing) {
                    right = true;
                }
            }
        }

        if (sizeX > 1) {
            if (rowN - 1 >= 0) {
                if (rowN - 1 < rowN - sizeX - 1 || gameController.cellController.getCells()[columnN][rowN - 1].getGround() == Nothing) {
                    left = true;
                }
            }
        }

        if (sizeY > 1) {
            if (columnN + 1 < 10) {
                if (columnN + 1 > columnN + sizeY - 1 || gameController.cellController.getCells()[columnN + 1][rowN].getGround() == Nothing) {
                    down = true;
                }
            }
        }

        if (sizeY > 1) {
            if (columnN - 1 >= 0) {
                if (columnN - 1 < columnN - sizeY - 1 || gameController.cellController.getCells()[columnN - 1][rowN].getGround() == Nothing) {
                    top = true;
                }
            }
        }

        if (right) {
            return RIGHT;
        } else if (left) {
            return LEFT;
        } else if (down) {
            return DOWN;
        } else if (top) {
            return TOP;
        } else {
            return NOT;
        }
    }

    /**
     * Builds the translucent grid overlay and, on first use, the grid's Cell objects. Cells are
     * width / 18 long along x, one per row, and platoZ / 10 deep along z, one per column. At each
     * of the 19 by 11 grid points it draws short strips 15 percent of a cell long, one pass for
     * x-direction marks and one for z-direction marks, 0.3 above the plato node. Example: a plato
     * 1800 wide gives cells 100 wide and strips 15 long.
     */
    private ModelInstance createGrid() {
        ModelBuilder modelBuilder = new ModelBuilder();
        modelBuilder.begin();
        MeshPartBuilder builder = null;
        // Black diffuse colour with alpha 0.6; blending is set on the material after the build.
        builder = modelBuilder.part("gridPart1", GL20.GL_TRIANGLES,
                new VertexAttributes(new VertexAttribute(VertexAttributes.Usage.Position, 3, ShaderProgram.POSITION_ATTRIBUTE)),
                new Material(ColorAttribute.createDiffuse(0.f, 0.f, 0.0f, 0.6f)));

        float height = gameController.platoController.getHeight();
        float z = height;
        // Both sizes derive from the plato created just before this call, so createGrid must
        // follow createPlato.
        float sizeCellPositionX = (gameController.platoController.getWidth() / 18);
        float sizeCellPositionZ = (gameController.platoController.getZ() / 10);
        boolean cells = false;
        // Cells are created only while the grid is empty, so on a reload the existing Cell objects
        // and their ground are kept.
        if (gameController.cellController.getCells()[0][0] == null) {
            cells = true;
        }

        int a = 0;
        int indexY;
        for (indexY = 0; indexY <= 10; indexY++) {
            float x2 = -gameController.platoController.getWidth() / 2f;
            // ширина линии сетки
            float sizeCellZ = 0.15f * (x2 + sizeCellPositionX - x2);

            for (float q = 0; q <= 18; q++) {

                if (q < 18) {
                    // The first line of strips extends toward +z from the edge and every later
                    // line toward -z, so both outer edges stay inside the grid.
                    if (z > height) {
                        builder.rect(x2 + sizeCellZ, gameController.platoController.getModelInstance().nodes.first().translation.y + 0.3f, z - 10,
                                x2, gameController.platoController.getModelInstance().nodes.first().translation.y + 0.3f, z - 10,
                                x2, gameController.platoController.getModelInstance().nodes.first().translation.y + 0.3f, z,
                                x2 + sizeCellZ, gameController.platoController.getModelInstance().nodes.first().translation.y + 0.3f, z,
                                0.0f, -1.0f, 0.0f);
                    } else {
                        builder.rect(x2 + sizeCellZ, gameController.platoController.getModelInstance().nodes.first().translation.y + 0.3f, z,
                                x2, gameController.platoController.getModelInstance().nodes.first().translation.y + 0.3f, z,
                                x2, gameController.platoController.getModelInstance().nodes.first().translation.y + 0.3f, z + 10,
                                x2 + sizeCellZ, gameController.platoController.getModelInstance().nodes.first().translation.y + 0.3f, z + 10,
                                0.0f, -1.0f, 0.0f);
                    }
                }

                if (q > 0) {
                    if (z > height) {
                        builder.rect(x2, gameController.platoController.getModelInstance().nodes.first().translation.y + 0.3f, z - 10,
                                x2 - sizeCellZ, gameController.platoController.getModelInstance().nodes.first().translation.y + 0.3f, z - 10,
                                x2 - sizeCellZ, gameController.platoController.getModelInstance().nodes.first().translation.y + 0.3f, z,
                                x2, gameController.platoController.getModelInstance().nodes.first().translation.y + 0.3f, z,
                                0.0f, -1.0f, 0.0f);
                    } else {
                        builder.rect(x2, gameController.platoController.getModelInstance().nodes.first().translation.y + 0.3f, z,
                                x2 - sizeCellZ, gameController.platoController.getModelInstance().nodes.first().translation.y + 0.3f, z,
                                x2 - sizeCellZ, gameController.platoController.getModelInstance().nodes.first().translation.y + 0.3f, z + 10,
                                x2, gameController.platoController.getModelInstance().nodes.first().translation.y + 0.3f, z + 10,
                                0.0f, -1.0f, 0.0f);
                    }
                }

                // Creation covers columns 0 to 9 and rows 0 to 17; the closing line at indexY 10
                // and q 18 only draws. Ids follow creation order, id = column * 18 + row + 1, so
                // column 2 row 5 gets 42.
                if (cells && !(indexY >= 10) && !(q >= 18)) {
                    // On sea maps, rows 14 to 17 of columns 0 to 2 and rows 0 to 3 of columns 7 to
                    // 9 are created as Sea.
                    if (isSea && ((q > 13 && (indexY == 0 || indexY == 1 || indexY == 2)) || (q > -1 && q < 4 && (indexY == 7 || indexY == 8 || indexY == 9)))) {
                        Cell cell2 = new Cell(x2, 0.0f, z, x2 + sizeCellPositionX, 0.0f, z + sizeCellPositionZ, Sea);
                        cell2.setColumn(indexY);
                        cell2.setRow((int) q);
                        a++;
                        cell2.setId(a);
                        gameController.cellController.addCell(indexY, (int) q, cell2);
                    } else {
                        Cell cell2 = new Cell(x2, 0.0f, z, x2 + sizeCellPositionX, 0.0f, z + sizeCellPositionZ, Nothing);
                        cell2.setColumn(indexY);
                        cell2.setRow((int) q);
                        a++;
                        cell2.setId(a);
                        gameController.cellController.addCell(indexY, (int) q, cell2);
                    }
                }

                // x moves one cell per row index and z one cell per column index, so rows run
                // along x and columns along z.
                x2 += sizeCellPositionX;
            }
            z += sizeCellPositionZ;
        }

        // A newly built grid always initialises the save repository; a reused grid does so only
        // when the repository holds no data.
        if (cells) {
            GameEngineController.getSave3DRepository().init();
        } else {
            if (GameEngineController.getSave3DRepository().isDataNull()) {
                GameEngineController.getSave3DRepository().init();
            }
        }

        float x2 = -gameController.platoController.getWidth() / 2f;
        for (float q = 0; q <= 18; q++) {
            // Strips in this pass are 10 wide in x and 15 percent of a cell's depth long in z.
            float sizeCellZ = (height + sizeCellPositionZ - height) * 0.15f;
            float z2 = height;

            for (float j = 0; j <= 10; j++) {

                if (j > 0) {
                    builder.rect(x2, gameController.platoController.getModelInstance().model.nodes.get(0).translation.y + 0.3f, z2 - sizeCellZ,
                            x2, gameController.platoController.getModelInstance().model.nodes.get(0).translation.y + 0.3f, z2,
                            x2 + 10, gameController.platoController.getModelInstance().model.nodes.get(0).translation.y + 0.3f, z2,
                            x2 + 10, gameController.platoController.getModelInstance().model.nodes.get(0).translation.y + 0.3f, z2 - sizeCellZ,
                            0.0f, -1.0f, 0.0f);
                }

                if (j < 10) {
                    builder.rect(x2, gameController.platoController.getModelInstance().model.nodes.get(0).translation.y + 0.3f, z2,
                            x2, gameController.platoController.getModelInstance().model.nodes.get(0).translation.y + 0.3f, z2 + sizeCellZ - 10,
                            x2 + 10, gameController.platoController.getModelInstance().model.nodes.get(0).translation.y + 0.3f, z2 + sizeCellZ - 10,
                            x2 + 10, gameController.platoController.getModelInstance().model.nodes.get(0).translation.y + 0.3f, z2,
                            0.0f, -1.0f, 0.0f);
                }
                z2 += sizeCellPositionZ;
            }
            x2 += sizeCellPositionX;
        }
        ModelInstance model = new ModelInstance(modelBuilder.end());
        // Depth test and alpha blending let the plato show through the 0.6-alpha overlay.
        model.materials.first().set(new DepthTestAttribute(true));
        model.materials.first().set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA));
        return model;
    }


    /**
     * Per-frame entry that first drives loading and then draws the world; exactly one branch runs
     * per call. Phase 1 waits for the Bullet task, phase 2 for the texture download plus every
     * unit task, phase 3 for the texture-set task. Inside phase 3 a one-time setup runs while
     * listener is set, and later calls draw. Each phase clears the field or flag that chose it, so
     * it runs once per load. The caller must pass a begun batch, since the draw path ends and
     * restarts it and leaves it begun.
     */
    public void render(ModelBatch batch, Camera camera, Environment lights, float delta) {
        try {
            if ((asyncBulletInit != null && asyncBulletInit.getStatus() == AsyncTask.Status.FINISHED) || isBulletInit) { // если потоки завершились
                // The Bullet world is built only when contactListener is null, that is on the
                // first load or after clearBullet; otherwise the earlier world is reused.
                if (contactListener == null) {
                    contactListener = new MyContactListener();
                    contactListener.enable();
                    broadphase = new btDbvtBroadphase();
                    btCollisionConfiguration = new btDefaultCollisionConfiguration();
                    dispatcher = new btCollisionDispatcher(btCollisionConfiguration);
                    btConstraintSolver = new btSequentialImpulseConstraintSolver();
                    dynamicsWorld = new btDiscreteDynamicsWorld(dispatcher, broadphase, btConstraintSolver, btCollisionConfiguration);
                    dynamicsWorld.setGravity(new Vector3(0, 0, 0));
                    bulletInitComplete.completed();
                }
                // Clearing the task and the flag keeps this phase from running a second time.
                asyncBulletInit.cancel(false);
                asyncBulletInit = null;
                isBulletInit = false;
                gameController.platoController = PlatoController.ourInstance();
                gameController.platoController.createPlato();
                // The plato's rigid body is added to the world each time this phase runs.
                dynamicsWorld.addRigidBody(gameController.platoController.getModelInstance().getBody());
                listener.loadingProgress(25);
                // Any earlier close-grid controller is disposed before the instance is fetched
                // again.
                if (CloseGridController.ourInstance() != null) {
                    CloseGridController.ourInstance().dispose();
                }
                gameController.closeGridController = CloseGridController.ourInstance();
                // createGrid needs the new plato's size and creates the Cell objects that the
                // generators below read.
                grid = createGrid();
                // Without a saved world, the repository's detachments are cleared before units are
                // placed.
                if (!GameEngineController.getSave3DRepository().isSavedWorld()) {
                    GameEngineController.getSave3DRepository().clearAllDetachment();
                }
                ArrayList<Cell> players = new ArrayList<>();
                ArrayList<Cell> bots = new ArrayList<>();
                // Boat cells are filled once per load; outside a pause their detachment index is
                // set to -1, meaning free.
                if (boatCells.size() == 0) {
                    for (int i = 7; i < 10; i++) {
                        if (!gameController.isPause) {
                            gameController.cellController.getCells()[i][2].setIndexDetachment(-1);
                        }
                        players.add(gameController.cellController.getCells()[i][2]);
                    }
                    for (int i = 0; i < 3; i++) {
                        if (!gameController.isPause) {
                            gameController.cellController.getCells()[i][15].setIndexDetachment(-1);
                        }
                        bots.add(gameController.cellController.getCells()[i][15]);
                    }
                    boatCells.put(Side.PLAYER, players);
                    boatCells.put(Side.BOT, bots);
                }

                // Fresh games generate terrain in a fixed order: tree clusters, then hills and
                // lakes, whose Locked borders are then freed, then tree models, and only then is
                // the layout saved. Clusters come first, so obstacles, which need Nothing cells,
                // avoid them.
                if (!GameEngineController.getSave3DRepository().isSaved()) {
                    int count;
                    if (mapType.equals(MapType.DESERT)) {
                        // Desert maps may get a single cluster; other maps get 2 to 4.
                        count = MathUtils.random(1, 4);
                    } else {
                        count = MathUtils.random(2, 4);
                    }

                    listMassive = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        ArrayList<Cell> listCells = generateTreeMassive();
                        // Each cluster's cells join listMassiveTries before the next one grows,
                        // which is what keeps clusters apart.
                        listMassiveTries.addAll(listCells);
                        ArrayList<Cell> temp = listCells;
                        listMassive.add(temp);
                    }
                    generateObstacles();
                    // Hill and lake borders are only needed while obstacles are placed, so they
                    // are freed here.
                    clearAllBorder(borders);
                    borders.clear();

                    addTree(listMassiveTries, listMassive);
                    GameEngineController.getSave3DGameController().saveTreeMassive();
                    GameEngineController.getSave3DRepository().startTransaction();
                    GameEngineController.getSave3DRepository().initOffsetsAfterSave();
                }

                // A saved game restores Tree ground from the saved clusters so that the grid
                // matches the saved models.
                if (GameEngineController.getSave3DRepository().isSaved()) {
                    for (EffectsData effectsData : GameEngineController.getSave3DGameController().cellsForTreeEffectPosition) {
                        for (Cell cell : effectsData.getMassiveTree()) {
                            gameController.cellController.getCells()[cell.getColumn()][cell.getRow()].setGround(Tree);
                        }
                    }
                }

                // Missing counts become 0. On sea maps the boat task sits at index 3 and shifts
                // rider and swordsman to 4 and 5, matching the order queued in createEuropeMap. A
                // saved world or empty counts still start every task with 0 and 0, since the
                // completion poll waits for FINISHED on all of them.
                if (countDetachments.size() > 0 && !GameEngineController.getSave3DRepository().isSavedWorld()) {
                    if (isSea) {
                        asyncTasks.get(0).execute(countDetachments.get(Siege_Weapon) != null ? countDetachments.get(Siege_Weapon) : 0
                                , countDetachmentsBot.get(Siege_Weapon) != null ? countDetachmentsBot.get(Siege_Weapon) : 0);
                        asyncTasks.get(1).execute(countDetachments.get(Archer) != null ? countDetachments.get(Archer) : 0
                                , countDetachmentsBot.get(Archer) != null ? countDetachmentsBot.get(Archer) : 0);
                        asyncTasks.get(2).execute(countDetachments.get(Spearmen) != null ? countDetachments.get(Spearmen) : 0
                                , countDetachmentsBot.get(Spearmen) != null ? countDetachmentsBot.get(Spearmen) : 0);
                        asyncTasks.get(3).execute(countDetachments.get(Boat) != null ? countDetachments.get(Boat) : 0
                                , countDetachmentsBot.get(Boat) != null ? countDetachmentsBot.get(Boat) : 0);
                        asyncTasks.get(4).execute(countDetachments.get(Rider) != null ? countDetachments.get(Rider) : 0
                                , countDetachmentsBot.get(Rider) != null ? countDetachmentsBot.get(Rider) : 0);
                        asyncTasks.get(5).execute(countDetachments.get(Swordsman) != null ? countDetachments.get(Swordsman) : 0
                                , countDetachmentsBot.get(Swordsman) != null ? countDetachmentsBot.get(Swordsman) : 0);
                    } else {
                        asyncTasks.get(0).execute(countDetachments.get(Siege_Weapon) != null ? countDetachments.get(Siege_Weapon) : 0
                                , countDetachmentsBot.get(Siege_Weapon) != null ? countDetachmentsBot.get(Siege_Weapon) : 0);
                        asyncTasks.get(1).execute(countDetachments.get(Archer) != null ? countDetachments.get(Archer) : 0
                                , countDetachmentsBot.get(Archer) != null ? countDetachmentsBot.get(Archer) : 0);
                        asyncTasks.get(2).execute(countDetachments.get(Spearmen) != null ? countDetachments.get(Spearmen) : 0
                                , countDetachmentsBot.get(Spearmen) != null ? countDetachmentsBot.get(Spearmen) : 0);
                        asyncTasks.get(3).execute(countDetachments.get(Rider) != null ? countDetachments.get(Rider) : 0
                                , countDetachmentsBot.get(Rider) != null ? countDetachmentsBot.get(Rider) : 0);
                        asyncTasks.get(4).execute(countDetachments.get(Swordsman) != null ? countDetachments.get(Swordsman) : 0
                                , countDetachmentsBot.get(Swordsman) != null ? countDetachmentsBot.get(Swordsman) : 0);
                    }
                } else if (listener != null) {
                    for (int i = 0; i < asyncTasks.size(); i++) {
                        asyncTasks.get(i).execute(0, 0);
                    }
                }
                // Closes the ModelCache opened in createEuropeMap.
                world.end();
                listener.loadingProgress(50);
            } else if ((asyncDownloadTexture != null && isTaskCompleted() && asyncDownloadTexture.getStatus() == AsyncTask.Status.FINISHED)) {
                if (!isDone) {
                    gameController.setIndexesDetachment();
                }

                // The first entry into a new world saves it and takes the turn order from whether
                // the player attacks; a restored world reads the turn order back from user
                // settings, with the take-turn flag set to its opposite.
                if (!GameEngineController.getSave3DRepository().isSavedWorld()) {
                    GameEngineController.getSave3DRepository().setSavedWorld(true);
                    GameEngineController.getSave3DRepository().startTransaction();
                    gameController.isQueuePlayer = instance.isPlayerAttack();
                    UserSettingsController.getInstance().setQueue(true);
                    gameController.saveGame(gameController.isPause);
                } else {
                    gameController.isTakeTheTurn = !UserSettingsController.getInstance().isQueuePlayer();
                    gameController.isQueuePlayer = UserSettingsController.getInstance().isQueuePlayer();
                }

                // Starting this task is what later opens phase 3; nulling asyncDownloadTexture
                // closes phase 2 and lets renderLakes draw.
                asyncSetTexture.execute(gameController);
                asyncDownloadTexture.cancel(false);
                asyncDownloadTexture = null;
                // Rebuilds tree-cluster marker decals from saved data at each cell's centre, 170
                // up; a cell spanning x 100 to 200 gets x 150. Each saved cell is then replaced by
                // the grid cell at the same column and row, so later ground and detachment checks
                // see live state.
                if (GameEngineController.getSave3DRepository().isSaved()) {
                    for (EffectsData effectsData1 : GameEngineController.getSave3DGameController().cellsForTreeEffectPosition) {
                        for (int i = 0; i < effectsData1.getMassiveTree().size(); i++) {
                            if (effectsData1.getMassiveTree().get(i).isTreeEffect()) {
                                Effects effects = new Effects();
                                effects.setDecal(Decal.newDecal(new TextureRegion(TextureFactory.ourInstance().getEffectSpy()), true));
                                effects.getDecal().setPosition((int) (effectsData1.getMassiveTree().get(i).getX() + ((effectsData1.getMassiveTree().get(i).getX2() - effectsData1.getMassiveTree().get(i).getX()) / 2)), 17f/100f*1000f, (int) (effectsData1.getMassiveTree().get(i).getZ() + ((effectsData1.getMassiveTree().get(i).getZ2() - effectsData1.getMassiveTree().get(i).getZ()) / 2)));
                                effects.setRender(true);
                                effects.setCell(effectsData1.getMassiveTree().get(i));
                                effects.setTypeObjects(Tree);

                                this.effects.add(effects);
                            }

                            gameController.cellController.getCells()[effectsData1.getMassiveTree().get(i).getColumn()][effectsData1.getMassiveTree().get(i).getRow()].setGround(Tree);
                            gameController.cellController.getCells()[effectsData1.getMassiveTree().get(i).getColumn()][effectsData1.getMassiveTree().get(i).getRow()].setTreeEffect(effectsData1.getMassiveTree().get(i).isTreeEffect());
                            effectsData1.getMassiveTree().set(i, gameController.cellController.getCells()[effectsData1.getMassiveTree().get(i).getColumn()][effectsData1.getMassiveTree().get(i).getRow()]);
                        }
                    }
                }

                // Plato texture and health display are set up only after the texture download has
                // finished.
                gameController.platoController.setTexture();
                gameController.healthController.init();
                // A saved world replaces models with the repository's world; otherwise the
                // generated models are instanced as they are.
                if (GameEngineController.getSave3DRepository().isSaved() && !gameController.isPause) {
                    activateInstancingForWorld(GameEngineController.getSave3DRepository().getWorld(), program, 0);
                    models = GameEngineController.getSave3DRepository().getWorld();
                } else {
                    if (GameEngineController.getSave3DRepository().isSaved()) {
                        models = GameEngineController.getSave3DRepository().getWorld();
                    }
                    activateInstancingForWorld(models, program, 0);
                }

                int y = 0;

                // Each hill gets a marker decal 110 up at its cell's centre, and its instance is
                // pointed at the grid's cell for that position.
                if (models.get(Hill) != null) {
                    for (InstancedInfo instancedInfo : models.get(Hill)) {
                        Effects effects = new Effects();
                        effects.setDecal(Decal.newDecal(new TextureRegion(TextureFactory.ourInstance().getEffectAttack()), true));
                        effects.getDecal().setPosition((int) (instancedInfo.getCurrentCell().getX() + ((instancedInfo.getCurrentCell().getX2() - instancedInfo.getCurrentCell().getX()) / 2)), 110f, (int) (instancedInfo.getCurrentCell().getZ() + ((instancedInfo.getCurrentCell().getZ2() - instancedInfo.getCurrentCell().getZ()) / 2)));
                        effects.setRender(true);
                        effects.setTypeObjects(Hill);
                        effects.setCell(instancedInfo.getCurrentCell());
                        models.get(Hill).get(y).setCurrentCell(gameController.cellController.getCells()[instancedInfo.getCurrentCell().getColumn()][instancedInfo.getCurrentCell().getRow()]);
                        this.effects.add(effects);
                        y++;
                    }
                }

                y = 0;

                // Assumes a Tree list exists; tree instances are likewise pointed at the grid's
                // cells.
                for (InstancedInfo instancedInfo : models.get(Tree)) {
                    models.get(Tree).get(y).setCurrentCell(gameController.cellController.getCells()[instancedInfo.getCurrentCell().getColumn()][instancedInfo.getCurrentCell().getRow()]);
                    y++;
                }

                y = MathUtils.random(0, 1);
                if (models.get(Lake) != null) {
                    for (int j = 0; j < models.get(Lake).size(); j++) {
                        y = y == 0 ? 1 : 0;
                        // One 800 by 400 decal per lake at the lake instance's position; the list
                        // keeps the order of models.get(Lake), which renderLakes relies on.
                        Decal decal = Decal.newDecal(800.0f, 400f, new TextureRegion(TextureFactory.ourInstance().getLake()), true);
                        decal.setPosition(models.get(Lake).get(j).getPosition());
                        lakes.add(decal);
                    }
                }
                gameController.initWoundAnim();


                listener.loadingProgress(75);
            } else if (asyncSetTexture.getStatus() == AsyncTask.Status.FINISHED && isTaskCompleted) { // если завершена загрузка текстур

                if (gameController.isGameRunning()) { //for safely

                    if (listener != null) { // and event loader
                        asyncSetTexture.cancel(false); // cancel the stream download print map
                        // Everything from here to the end of this block runs once per load,
                        // because listener is set to null below.
                        gameController.saveGameEveryFifteenSeconds();

                        // Once the tutorial is over, bot detachments are hidden; during it, units
                        // are kept still instead.
                        if (UserSettingsController.getInstance().is3DTutorialEnd()) {
                            gameController.hideBotDetachments();
                        } else {
                            gameController.setMovingUnits(false);
                        }

                        gameController.initCountDetachments();

                        // UI changes go through runOnUiThread. During the tutorial the current
                        // step chooses which panels are shown; afterwards the start-button state
                        // chooses between the garbage view and the top panel.
                        GameEngineController.runOnUiThread(() -> {
                            if (!UserSettingsController.getInstance().is3DTutorialEnd() && !gameController.isBoatAlone) {
                                Interactive3DController.ourInstance().visibleDialog();
                                instance.startBattle.setVisibility(View.INVISIBLE);
                                if (Interactive3DController.ourInstance().getStep() == 0) {
                                    instance.showRightPanel();
                                    Interactive3DController.ourInstance().visibleDialog();
                                }

                                if(Interactive3DController.ourInstance().getStep() == 1) {
                                    instance.showRightPanel();
                                }

                                if(Interactive3DController.ourInstance().getStep() == 2) {
                                    instance.showRightPanel();
                                    instance.showTopPanel();
                                }

                                if(Interactive3DController.ourInstance().getStep() == 3) {
                                    instance.showTopPanel();
                                    instance.showRightPanel();
                                }

                                if(Interactive3DController.ourInstance().getStep() == 4) {
                                    instance.showTopPanel();
                                    instance.showRightPanel();
                                }

                                if(Interactive3DController.ourInstance().getStep() == 5) {
                                    Interactive3DController.ourInstance().visibleDialog();
                                    instance.showRightPanel();
                                }

                                if(Interactive3DController.ourInstance().getStep() == 6) {
                                    instance.showSelectedBlock();
                                }

                                if(Interactive3DController.ourInstance().getStep() == 7) {
                                    instance.showTopPanel();
                                }

                                if (Interactive3DController.ourInstance().getStep() == 8) {
                                    instance.showSelectedBlock();
                                    instance.showRightPanel();
                                    instance.showTopPanel();
                                }

                                if (Interactive3DController.ourInstance().getStep() == 9) {
                                    instance.showSelectedBlock();
                                    instance.showRightPanel();
                                }

                                if (Interactive3DController.ourInstance().getStep() == 10) {
                                    instance.showRightPanel();
                                }
                            }

                            if (instance.isPlayerAttack()) {
                                instance.setVisibleTurnPlayer(View.VISIBLE);
                                instance.setVisibleTurnEnemy(View.INVISIBLE);
                            }

                            instance.enabledWarCalculationButton();

                            if (UserSettingsController.getInstance().getButtonPressStart() && UserSettingsController.getInstance().is3DTutorialEnd()) {
                                instance.showRightPanel();
                                instance.hideGarbarge();
                                instance.showTopPanel();
                            } else if (UserSettingsController.getInstance().is3DTutorialEnd() && !UserSettingsController.getInstance().getButtonPressStart()) {
                                instance.showGarbarge();
                                instance.hideTopPanel();
                                instance.stopAnimation();
                            } else if (!UserSettingsController.getInstance().is3DTutorialEnd() && GameController.ourInstance().isBoatAlone && UserSettingsController.getInstance().getButtonPressStart()) {
                                instance.hideGarbarge();
                                instance.showTopPanel();
                                instance.showRightPanel();
                            } else if (!UserSettingsController.getInstance().is3DTutorialEnd() && GameController.ourInstance().isBoatAlone && !UserSettingsController.getInstance().getButtonPressStart()) {
                                instance.showGarbarge();
                                instance.hideTopPanel();
                                instance.hideRightPanel();
                            }
                        });

                        // The environment border is created only now, after textures and units are
                        // in place.
                        gameController.cloudBorderController.createEnvironmentBorder();

                        // On the player's turn with no units moving, a saved selection is restored
                        // and the selected detachments are set up again.
                        if (gameController.isQueuePlayer && !gameController.isMovingUnits()) {
                            if (UserSettingsController.getInstance().isSelected()) {
                                UserSettingsController.getInstance().setSelectedCellAfterSave();
                                gameController.selectedCell(gameController.cellController.getSelectedCell(), true);
                            }

                            gameController.reInitSelectedDetachmentsAfterPause();
                        }

                        gameController.checkAllEffects();
                        gameController.initArmyPotential();

                        // Pending tasks are cancelled without interrupting running ones and the
                        // list emptied, so the completion poll sees an empty list from now on.
                        cancelAllAsync();

                        asyncTasks.clear();

                        GameEngineController.getSave3DRepository().setMapOpen(true);

                        listener.dataLoaded();
                        // Nulling the listener ends the one-time setup; the following calls take
                        // the draw path.
                        listener = null;

                        // During the tutorial a saved selection is restored, and at steps 2 and 3
                        // the close grid is also redrawn from column 0 row 0; without a selected
                        // cell the step falls back to 0.
                        if (!UserSettingsController.getInstance().is3DTutorialEnd()) {
                            int step = UserSettingsController.getInstance().getStep3dTutorial();
                            if (UserSettingsController.getInstance().setSelectedCellAfterSave()) {
                                gameController.selectedCell(gameController.cellController.getSelectedCell(), true);

                                if (gameController.selectedDetachments != null) {
                                    if (gameController.selectedDetachments.getTypeObjects() != Boat) {
                                        gameController.updateCloseGrid(gameController.selectedDetachments.getCellDetachment(), gameController.selectedDetachments.getCountStep(), gameController.selectedDetachments.getCountStep());
                                    }

                                    if (step == 2 || step == 3) {

                                        if (gameController.cellController.getSelectedCell() != null) {
                                            gameController.updateCloseGrid(gameController.cellController.getCells()[0][0], step == 1 ? 10 : 6, 10);

                                            if (gameController.swordsmanController.baseCollections.get(Side.BOT) != null && gameController.swordsmanController.baseCollections.get(Side.BOT).size() > 0) {
                                                if (gameController.swordsmanController.baseCollections.get(Side.BOT).get(0).getAct() == Act.TEST
                                                        && !gameController.swordsmanController.baseCollections.get(Side.BOT).get(0).getInfo().get(0).isVisible()) {
                                                    Detachment basedDetachment = gameController.swordsmanController.baseCollections.get(Side.BOT).get(0);
                                                    CloseGridController.ourInstance().addSwordsUnderBotsUnits(basedDetachment.getCellDetachment());
                                                }
                                            }
                                        } else {
                                            step = 0;
                                        }
                                    }
                                }
                            }

                            // Behaviour code: 1 when isAllDetachmentsUserSpy holds, 2 when
                            // isAllDeathPlayer(false) holds, else 0; during the tutorial the
                            // dialog for the current step follows.
                            if (!gameController.isBoatAlone) {
                                if (gameController.isAllDetachmentsUserSpy()) {
                                    gameController.currentBehavior = 1;
                                } else if (GameController.ourInstance().isAllDeathPlayer(false)) {
                                    gameController.currentBehavior = 2;
                                } else {
                                    gameController.currentBehavior = 0;
                                }

                                if (!UserSettingsController.getInstance().is3DTutorialEnd())
                                    gameController.interactiveController.createDialog(step);
                            }
                        }

                        instance.setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);

                        // When the speed flag is on, multiplySpeed is applied again and the flag
                        // is forced back to true afterwards.
                        if (gameController.isSpeedActive) {
                            gameController.multiplySpeed();
                            gameController.isSpeedActive = true;

                            GameEngineController.runOnUiThread(() -> instance.setSpeedEmblem());
                        }

                        UserSettingsController.getInstance().initTargetBot();

                        // A turn hand-over stored as isPassing in shared preferences is resumed
                        // for whichever side holds the queue.
                        if(gameController.isQueuePlayer && GameEngineController.getShared().getBoolean("isPassing", false)) {
                            gameController.passingTheTurnToThePlayer();
                        } else if(!gameController.isQueuePlayer && GameEngineController.getShared().getBoolean("isPassing", false)) {
                            gameController.passingTheTurnToTheBot();
                        }

                        gameController.hideDetachmentsBotWithEffectTree();
                        gameController.resumeGame();
                        instance.updatePlayerAdapter(TypeObjects.Rider, 0);
                        instance.updateEnemyAdapter(TypeObjects.Rider, 0);
                        GameEngineController.enableClicks();
                    } else if (!gameController.isPause) { //строим мир
                        // Steps physics by the frame time, with at most 5 substeps of 1/60 s each.
                        dynamicsWorld.stepSimulation(Gdx.graphics.getDeltaTime(), 5, 1.f / 60.f);
                        // The visible cache is rebuilt only when the culling count differs from
                        // countTree.
                        if (countTree != FrustumCullingWorld(camera, models)) {
                            reBuildVisibleCache(models);
                        }
                        // The caller's batch is ended so raw GL and the instancing shader can
                        // draw; it is begun again before the grid and the unit controllers.
                        batch.end();
                        Gdx.gl.glEnable(GL20.GL_BLEND);
                        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
                        Gdx.gl.glDepthMask(true);
                        //****************************************************** hill *****************************************************
                        program.begin();
                        // Hills are lit at 1.1 during tutorial steps -1 and 0 and at 0.8
                        // otherwise.
                        if (gameController.interactiveController.getStep() == -1 || gameController.interactiveController.getStep() == 0) {
                            program.setUniformf("light", 1.1f, 1.1f, 1.1f, 1.0f);
                        } else {
                            program.setUniformf("light", 0.8f, 0.8f, 0.8f, 1.0f);
                        }
                        program.setUniformMatrix("u_projViewTrans", camera.combined);
                        if (models.get(Hill) != null && models.get(Hill).size() > 0) {
                            TextureFactory.ourInstance().getHill().bind();
                            // When hills exist they own instanced mesh 0.
                            meshInstanced.get(0).render(program, GL20.GL_TRIANGLES);
                        }
                        program.end();

                        //****************************************************** ocean ******************************************************
                        if (isSea) {
                            // The ocean is drawn only on sea maps, between hills and lakes.
                            gameController.renderOcean(delta);
                        }

                        //****************************************************** swords under bot units ******************************************************
                        renderSwordUnderBotsUnits(camera);

                        //****************************************************** lake *****************************************************
                        renderLakes();

                        // renderLakes only queues its decals; they are drawn when renderEffects
                        // flushes the shared decalBatch later in this frame.
                        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);

                        Gdx.gl.glDisable(GL20.GL_BLEND);
                        // Back faces are culled for the tree pass that follows.
                        Gdx.gl20.glCullFace(GL20.GL_BACK);
                        Gdx.gl.glEnable(GL20.GL_BLEND); // for cull face with 3d
                        Gdx.gl.glDepthMask(true);
                        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

                        //****************************************************** trees ******************************************************
                        program.begin();
                        program.setUniformMatrix("u_projViewTrans", camera.combined);
                        if (models.containsKey(Hill)) { // when hills exist the tree mesh is the second one

                            if (models.get(Tree) != null && models.get(Tree).size() > 0) {
                                TextureFactory.ourInstance().getTree().bind();
                                meshInstanced.get(1).render(program, GL20.GL_TRIANGLES);
                            }
                        } else {
                            if (models.get(Tree) != null && models.get(Tree).size() > 0) {
                                TextureFactory.ourInstance().getTree().bind();
                                meshInstanced.get(0).render(program, GL20.GL_TRIANGLES);
                            }
                        }
                        program.end();


                        //***************************************************** END WORLD ********************************************
                        Gdx.gl.glDisable(GL20.GL_BLEND);
                        // Render selection circle and grid
                        batch.begin(camera);

                        // The selection circle draws only while a detachment is selected; the grid
                        // overlay follows in the same batch pass.
                        if (GameController.ourInstance().selectedDetachments != null) {
                            gameController.cloudBorderController.renderCircle(batch);
                        }
                        renderGrid(batch);
                        batch.end();

                        // Decals draw outside the model batch because DecalBatch flushes on its
                        // own.
                        renderEffects(camera);

                        batch.begin(camera);
                        // Render models controllers
                        gameController.catapultController.render(batch, camera, lights, delta, Siege_Weapon, Core);
                        // Each unit controller draws its unit type together with its weapon type
                        // into the batch, which stays begun for the caller.
                        gameController.swordsmanController.render(batch, camera, lights, delta, Swordsman, Sword);
                        gameController.spearmenController.render(batch, camera, lights, delta, Spearmen, Spear);
                        gameController.archerController.render(batch, camera, lights, delta, Archer, Bow);
                        gameController.boatController.render(batch, camera, lights, delta, Boat, null);
                        gameController.riderController.render(batch, camera, lights, delta, Rider, Sword);
                    }
                }
            } else { // все ли задачи загрузки завершены
                // Final branch: polls the unit tasks and sets isTaskCompleted only when every one
                // reports FINISHED, which opens phase 2. An empty list counts as complete.
                boolean isTemp = true;
                for (int i = 0; i < asyncTasks.size(); i++) {
                    if (asyncTasks.get(i).getStatus() != AsyncTask.Status.FINISHED) {
                        isTemp = false;
                    }
                }
                if (isTemp) {
                    setTaskCompleted(true);
                }
            }
        } catch (Throwable e) {
            // Any Throwable from any phase is logged with its message and swallowed, so the frame
            // just ends and the next call checks the phases again from the top.
            Log.d("ErrorDownload", " " + e.getMessage());
        }
    }

    /**
     * Draws nothing before the first loading phase has built the grid.
     */
    public void renderGrid(ModelBatch batch) {
        if (grid != null) {
            batch.render(grid);
        }
    }

    /**
     * Recomputes marker visibility: every tree and hill marker is shown first, then a visible tree
     * cluster's marker is hidden when any of its cells holds a detachment that isBotUnit does not
     * report, and a hill's marker is hidden when any detachment stands on it.
     */
    public void checkForHideEffect(Cell cell) {
        boolean showDecals = false;
        showAllEffects(Tree, showDecals);
        for (EffectsData effectsData : GameEngineController.getSave3DGameController().cellsForTreeEffectPosition) {
            if (effectsData.isVisibleEffect()) {
                for (Cell massiveTree : effectsData.getMassiveTree()) {
                    if (massiveTree.getIndexDetachment() != -1 && !CloseGridController.ourInstance().isBotUnit(massiveTree)) {
                        for (Cell treeCell : effectsData.getMassiveTree()) {
                            // hideDecal turns off one marker per call, and a cluster's marker sits
                            // on one of its cells, so trying every cell finds it.
                            hideDecal(treeCell);
                        }
                    }
                }
            }
        }

        showAllEffects(Hill, showDecals);
        if (models.get(Hill) != null) {
            for (InstancedInfo instancedInfo : models.get(Hill)) {
                if (instancedInfo.getCurrentCell().getIndexDetachment() != -1) {
                    hideDecal(instancedInfo.getCurrentCell());
                }
            }
        }
    }

    /**
     * Turns off the first rendered effect at the same column and row, of any type, and stops after
     * one.
     */
    private void hideDecal(Cell massiveTree) {
        for (Effects effect : effects) {
            if (effect.isRender() && (effect.getCell().getRow() == massiveTree.getRow() && effect.getCell().getColumn() == massiveTree.getColumn())) {
                effect.setRender(false);
                break;
            }
        }
    }

    /**
     * With showDecals false every effect of the given type is made visible; with true, only
     * effects that are already visible are set.
     */
    public void showAllEffects(TypeObjects typeObjects, boolean showDecals) {
        if (!showDecals) {
            for (Effects effect : effects) {
                if (typeObjects == effect.getTypeObjects()) {
                    effect.setRender(true);
                }
            }
        } else {
            for (Effects effect : effects) {
                if (typeObjects == effect.getTypeObjects() && effect.isRender()) {
                    effect.setRender(true);
                }
            }
        }
    }

    /**
     * Removes every tree instance standing at currentCell's position, drops that position from
     * every saved tree cluster, and frees the grid cell. The Tree list is rebuilt in place instead
     * of replaced, so holders of it see the change; models must already hold a Tree list.
     */
    public void deleteModelsOfWorld(Cell currentCell) {
        ArrayList<InstancedInfo> treeModels = models.get(Tree);
        ArrayList<InstancedInfo> temp = new ArrayList<>(treeModels);

        for (int p = 0; p < temp.size(); p++) {
            if (temp.get(p).getCurrentCell().getRow() == currentCell.getRow() && temp.get(p).getCurrentCell().getColumn() == currentCell.getColumn()) {
                // Stepping p back keeps the next instance from being skipped after the removal.
                temp.remove(p);
                p--;
                for (int i = 0; i < GameEngineController.getSave3DGameController().cellsForTreeEffectPosition.size(); i++) {
                    for (int j = 0; j < GameEngineController.getSave3DGameController().cellsForTreeEffectPosition.get(i).getMassiveTree().size(); j++) {
                        if (GameEngineController.getSave3DGameController().cellsForTreeEffectPosition.get(i).getMassiveTree().get(j).getColumn() == currentCell.getColumn() && GameEngineController.getSave3DGameController().cellsForTreeEffectPosition.get(i).getMassiveTree().get(j).getRow() == currentCell.getRow()) {
                            GameEngineController.getSave3DGameController().cellsForTreeEffectPosition.get(i).getMassiveTree().remove(j);
                            j--;
                        }
                    }
                }
            }
        }
        // Refilling the original list keeps the same object that the instancing code may hold.
        treeModels.clear();
        treeModels.addAll(temp);
        temp.clear();

        gameController.cellController.getCells()[currentCell.getColumn()][currentCell.getRow()].setGround(Nothing);
    }

    /**
     * cancel(false) marks tasks cancelled without interrupting ones already running; does nothing
     * before the first createEuropeMap.
     */
    public void cancelAllAsync() {
        if (asyncTasks != null) {
            for (int i = 0; i < asyncTasks.size(); i++) {
                asyncTasks.get(i).cancel(false);
            }
        }
    }

    /**
     * Creates decalBatch on first use, bound to the camera passed then; later calls reuse it
     * whatever camera they pass. The sword decals queued here are drawn by the flush at the end.
     */
    public void renderSwordUnderBotsUnits(Camera camera) {
        if (decalBatch == null) {
            cameraGroupStrategy = new CameraGroupStrategy(camera);
            decalBatch = new DecalBatch(cameraGroupStrategy);
        }
        for (Decal underBotsUnit : gameController.closeGridController.getSwordUnderBotsUnits()) {
            decalBatch.add(underBotsUnit);
        }
        decalBatch.flush();
    }

    /**
     * Turns each visible effect decal to the yaw returned by getCurrentAxis and queues it with
     * whatever decalBatch already holds, such as lakes, then flushes; with effects null nothing is
     * flushed.
     */
    public void renderEffects(Camera camera) {
        if (decalBatch == null) {
            cameraGroupStrategy = new CameraGroupStrategy(camera);
            decalBatch = new DecalBatch(cameraGroupStrategy);
        }

        if (effects != null) {
            for (Effects effect : effects) {
                if (effect.isRender() && effect.getDecal() != null) {
                    effect.getDecal().setRotation(0.0f, gameController.getCurrentAxis(), 0.0f);
                    decalBatch.add(effect.getDecal());
                }
            }
            decalBatch.flush();
        }
    }

    /**
     * Runs only after phase 2 has built the lake decals (asyncDownloadTexture null). Each decal
     * gets pitch -90 and yaw -90 for TOP, 90 for DOWN and 0 otherwise; decals are queued but not
     * flushed here, and decalBatch must already exist.
     */
    public void renderLakes() {
        if (asyncDownloadTexture == null && models.get(Lake) != null) {
            for (int k = 0; k < models.get(Lake).size(); k++) {
                if (lakes.get(k) != null) {
                    lakes.get(k).setRotation(models.get(Lake).get(k).getDirection() == Position.TOP ? -90f : models.get(Lake).get(k).getDirection() == Position.DOWN ? 90f : 0f, -90f, 0.0f);
                    decalBatch.add(lakes.get(k));
                }
            }
        }
    }

    /**
     * Disposes the Bullet objects and nulls only contactListener, which is the test render uses to
     * build a new world on the next load.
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
     * Releases every resource and forgets the singleton. It calls each resource without null
     * checks, so the Bullet world, shader, decal batch, cache, task list and camera strategy must
     * all exist, which takes at least one full load that has drawn a frame.
     */
    @Override
    public void dispose() {
        worldModels = null;
        dynamicsWorld.dispose();
        btConstraintSolver.dispose();
        broadphase.dispose();
        dispatcher.dispose();
        btCollisionConfiguration.dispose();
        contactListener.dispose();
        program.dispose();
        decalBatch.dispose();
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
