/*
 * Runs the 3D battle screen on libGDX: it builds the camera, particle effects, shaders and sea,
 * turns taps and pan or zoom gestures into selection, movement and attacks by the player's
 * detachments, and drives the bot's turn. Six per-type controllers (archer, swordsman, spearmen,
 * rider, catapult, boat) own the detachments in baseCollections keyed by Side, and this class
 * mostly gathers those lists and dispatches by TypeObjects. Turns alternate through
 * passingTheTurnToTheBot, moveBot with its three behaviours (queueAttackBot, findAndKill,
 * destroyBoat) and passingTheTurnToThePlayer, paced by Timer tasks that wait for animations to
 * end. init or loadedDataAfterPause must run before render or tap, and completed() must supply the
 * Bullet ray callback before any tap is handled. endGame settles losses, plunder, messages and the
 * invasion record, and dispose releases resources only after that.
 */
package com.garvavo.kievanrus.controllers;
import android.view.View;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.FPSLogger;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffectLoader;
import com.badlogic.gdx.graphics.g3d.particles.ParticleShader;
import com.badlogic.gdx.graphics.g3d.particles.ParticleSorter;
import com.badlogic.gdx.graphics.g3d.particles.ParticleSystem;
import com.badlogic.gdx.graphics.g3d.particles.batches.BillboardParticleBatch;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.graphics.g3d.utils.MeshBuilder;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.profiling.GLProfiler;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.physics.bullet.DebugDrawer;
import com.badlogic.gdx.physics.bullet.collision.ClosestRayResultCallback;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Timer;
import com.cyphercove.flexbatch.FlexBatch;
import com.cyphercove.flexbatch.batchable.Quad3D;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MapType;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.NewspaperNewsType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.StorageType;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.fragments.Map3DFragment;
import com.garvavo.kievanrus.helperClass.FontFactory;
import com.garvavo.kievanrus.helperClass.KeyValueClass;
import com.garvavo.kievanrus.helperClass.PathFactory;
import com.garvavo.kievanrus.helperClass.SoundManager;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.interfaces.InvasionFinishUpdated;
import com.garvavo.kievanrus.libgdx.core.MyGdxGame;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.ConstantsMap;
import com.garvavo.kievanrus.libgdx.model.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.messages.MessageWithLosses;
import com.garvavo.kievanrus.messages.WarLoseMessage;
import com.garvavo.kievanrus.messages.WarWinMessage;
import com.garvavo.kievanrus.models.AlliedArmy;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DomesticResources;
import com.garvavo.kievanrus.models.FossilResources;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.MainResources;
import com.garvavo.kievanrus.models.MilitaryResources;
import com.garvavo.kievanrus.models.NewspaperNews;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.WarEndDialogItem;
import com.garvavo.kievanrus.models.WoundObject;
import com.garvavo.kievanrus.repository.DomesticResourcesRepository;
import com.garvavo.kievanrus.repository.FossilResourcesRepository;
import com.garvavo.kievanrus.repository.InvasionRepository;
import com.garvavo.kievanrus.repository.MilitaryResourcesRepository;
import com.garvavo.kievanrus.repository.WarEndDialogRepository;
import com.garvavo.kievanrus.shaders.EllipseOnTransparencyRectShader;
import com.garvavo.kievanrus.shaders.FireShader;
import com.garvavo.kievanrus.shaders.HalfBlackPlato;
import com.garvavo.kievanrus.shaders.HealthShader;
import com.garvavo.kievanrus.shaders.WaveShader;

import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.utils.CountryPotentialCalculator;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.UpdatesListener;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts at once as the libGDX Screen, the gesture listener and the Bullet-init callback. One live
 * instance is reachable through ourInstance, and the other controllers reach back through it.
 */
public class GameController implements Screen, GestureDetector.GestureListener,
        BulletInitComplete {

    /**
     * The single live controller that ourInstance returns. The no-argument constructor, init and
     * loadedDataAfterPause set it, and deleteGameController clears it. The three-argument
     * constructor does not set it, so ourInstance keeps its old value until init runs.
     */
    private static GameController gameController;

    private static final int FRAME_COLS = 3, FRAME_ROWS = 10;

    /**
     * Starting strength per unit type as a two-element array: index 0 is the player and index 1
     * the bot. initArmyPotential fills it, and generateDialogAndMessage subtracts the remaining
     * strength from it to get losses and uses it for the before-battle rows.
     */
    public EnumMap<TypeObjects, BigInteger[]> armyPotentials;
    /**
     * Draws the 2D cloud layer each frame. On pause, stopGame disposes it and sets it to null, and
     * loadedDataAfterPause creates it again, so render must not run in between.
     */
    public SpriteBatch spriteBatch;
    /**
     * Sprite batch for the fire shader path. createFire creates it and only renderFire uses it.
     */
    public SpriteBatch batch;
    public FontFactory fontFactory;
    /**
     * Lighting that createEnvironment builds from the camera direction. It is rebuilt whenever the
     * camera is recreated, so the light always shines along the current view.
     */
    public Environment environment;
    /**
     * Obtained and initialised in init. loadedDataAfterPause disposes it and fetches it again.
     */
    public SoundManager soundManager;

    /**
     * Per-type controllers. Each exposes baseCollections (detachments by Side), selectedDetachment
     * (detachments currently acting), countAnim and speed fields, and this class aggregates them.
     * init fetches them as singletons, and dispose sets them to null, so no method that reads them
     * may run after dispose.
     */
    public BoatController boatController;
    public ArcherController archerController;
    public SwordsmanController swordsmanController;
    public SpearmenController spearmenController;
    public RiderController riderController;
    /**
     * Supplies the plateau model that render draws and the X offset that renderOcean uses to shift
     * both sea quads.
     */
    public PlatoController platoController;
    public WorldModelsController worldModelsController;
    /**
     * Indices of catapult detachments that spyOrNotPlayerDetch strips of forest concealment, even
     * while they stand in a forest.
     */
    public ArrayList<Integer> showCatapult;
    public CatapultController catapultController;
    //Controllers
    public Interactive3DController interactiveController;
    /**
     * Supplies the reachable-move grid, paths, path permission checks and sword markers.
     * updateCloseGrid keeps its latest grid model in close so that render can draw it.
     */
    public CloseGridController closeGridController;
    public CloudBorderController cloudBorderController;
    public CellController cellController;
    public HealthController healthController;

    // Selected detachment
    public Detachment selectedDetachments;
    /**
     * Rebuilt by hideDetachmentsBotWithEffectTree with every player detachment of every type.
     * generateDialogAndMessage iterates it to reset per-detachment preference keys, so it must
     * have been built at least once before the battle ends.
     */
    public CopyOnWriteArrayList<Detachment> playerList;
    /**
     * Shader that render applies to the plateau model only in tutorial steps 1 and 2.
     */
    public HalfBlackPlato halfBlackPlato;

    /**
     * Id of the invasion fought on this map. init, loadedDataAfterPause and endGame look the
     * invasion up by this id in InvasionController.
     */
    public int invasionId;
    /**
     * Player detachment counts per type. They come from the constructor or start empty in init,
     * and initCountDetachments refreshes them from the controllers.
     */
    private EnumMap<TypeObjects, Integer> countDetachments;
    /**
     * Bot detachment counts per type. init creates the map and, when there is no saved world,
     * fills it with a random 1 to 3 per unit type before the map is built. initCountDetachments
     * later overwrites it with the real counts.
     */
    private EnumMap<TypeObjects, Integer> countDetachmentsBot;

    /**
     * True while the military dialog is open. It blocks bot moves in moveBot and whoseMove, and it
     * makes addSteps defer its work to the render thread. stopGame clears it on pause.
     */
    public boolean dialogMilitary;
    /**
     * Pause state. While it is set, saveGame writes nothing, the autosave chain stops re-posting
     * itself, stopGame disposes batches, and setToNullSelectedCell keeps the saved selection.
     * resumeGame clears it at its end.
     */
    public boolean isPause;
    /**
     * Set when the turn passes to the bot and cleared when it returns to the player. It lets
     * moveBot run a behaviour even when isBotDetachmentAllowedLeft reports that no bot detachment
     * can act.
     */
    public boolean isTakeTheTurn;
    /**
     * Set while a zoom is running so that pan ignores the same two-finger gesture. panStop and
     * pinchStop clear it.
     */
    private boolean isZoom = false;
    /**
     * Current camera tilt in degrees about X. It starts at CAMERA_ANGLE, zoom updates it, and
     * drawShapeForTutorial and the health decals read it.
     */
    private float currentAxis = 0f;
    /**
     * Bullet ray callback. It stays null until completed() runs, and tap refuses all input while
     * it is null. endGame disposes it and sets it back to null.
     */
    public ClosestRayResultCallback closestRayResultCallback;
    /**
     * True while the ground explosion particles should be drawn. createBang sets it, and render
     * clears it once the effect's first controller completes. tap also refuses cell selection
     * while it is set.
     */
    private boolean isExplosion = false;
    /**
     * -1 means no bot detachment is targeted.
     * A value of -1 means no remembered target.
     * -1 means no locked target.
     */
    public int indexTargetDetachment = -1;
    // Queue of movements. We need isMovingUnit to not reset the3D.interactiveController.getStep = -1.
    private boolean isMovingUnits = false;
    /**
     * Perspective camera with a 67-degree field of view. init and loadedDataAfterPause recreate
     * it, and dispose sets it to null; pan, zoom and resetCamera check it for null.
     */
    public PerspectiveCamera camera;
    public CameraGroupStrategy cameraGroupStrategy;
    /**
     * Computes unit control points, hand positions for guns, and rotation degrees by direction.
     * backPosition and the bot boat attack use it.
     */
    private ControlPointOnMap controlPointOnMap;
    /**
     * Stays 0 until a bot routine runs. findAndKill sets it to 1 and destroyBoat sets it to 2.
     * A value of 2 stretches the delay after a damage animation from 0.5 s to 1.5 s.
     */
    // Behaviour mode of the bot
    public int currentBehavior = 0;
    /**
     * Gates all world drawing in render. endGame and deleteGameController clear it, while init,
     * loadedDataAfterPause and resume set it.
     */
    private boolean isGameRunning = true;
    /**
     * Battle result that endGame and updateDialog read. isAllDeathBot sets it to true on every
     * call, and isAllDeathPlayer sets it to false when the player has nothing left.
     */
    public boolean isPlayerWin = false;
    /**
     * Starts true, so the player's side has the first turn unless this is changed before play
     * begins.
     * true while it is the player's turn
     */
    public boolean isQueuePlayer = true;
    /**
     * Pan state. pan writes these from the scaled drag delta, and zoom adds them to the camera
     * position.
     */
    private int dragX, dragY;
    /**
     * True while a game is loading. resumeGame clears it, and loadedDataAfterPause clears it at
     * once only when a saved game exists.
     */
    public boolean isInit = true;
    // Autosaves the game every 15 seconds while it is not paused
    /**
     * Autosave chain that saves and then re-posts itself every 15 s. If isPause is true when it
     * fires, it neither saves nor re-posts, so saveGameEveryFifteenSeconds must be called again to
     * restart it.
     */
    // Autosaves every 15 seconds while the game is not paused
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!isPause) {
                // saveGame receives the flag that was just tested, so it always writes here. The
                // re-post keeps the chain alive only while the game is not paused.
                saveGame(isPause);
                TimerController.postDelayed(this, 15000L);
            }
        }
    };
    /**
     * Delayed moveBot task that resumeGame schedules. removeTask cancels it, and moveBot and pause
     * call removeTask so a stale task cannot start a second bot move.
     */
    private Timer.Task botTimer;
    /**
     * Enables renderFire inside render. pause, endGame and resuming from a pause clear it.
     */
    public boolean isFire = false;
    /**
     * Direction of the wave-time ramp in renderOcean: false while time rises towards 10, true
     * while it falls towards 0.
     */
    private boolean isSeaUp = false;
    /**
     * Textured sea quad. renderOcean draws it twice, mirrored on both sides of the map, and its
     * size depends on the map type.
     */
    public Quad3D sea;
    /**
     * Starts true. initCountDetachments clears it as soon as the player has any non-boat
     * detachment. During the 3D tutorial, tap checks it to decide whether a bot with a running
     * animation may still be targeted.
     */
    public boolean isBoatAlone = true;
    /**
     * Set by initTreeCollections when a player detachment in a forest stands next to a bot.
     * addUserDetachments and queueAttackBot then include player spies as targets instead of
     * skipping them.
     */
    private boolean SkipSpiesDetachmentsUser = false;

    /**
     * Loads the ground explosion effect synchronously. It is recreated after a pause and cleared
     * in dispose.
     */
    private AssetManager assetManager;

    /**
     * Fire model built by createFire: a textured copy of a thin box mesh, scaled by 10.
     */
    public ModelInstance fireBatch2;
    public Sprite fireSprite;
    /**
     * Time accumulated for the fire shader's u_time uniform. resumeGame resets it to 0 after a
     * pause.
     */
    public float timeFire;
    /**
     * Ocean wave time. renderOcean ramps it up and down between 0 and 10.
     */
    private float time;

    private GLProfiler glProfiler;
    private DebugDrawer debugDrawer;
    private FPSLogger fpsLogger;

    /**
     * Batch that draws the sea quads. Its shader is the wave shader program, which renderOcean
     * feeds with u_time and alpha.
     */
    private FlexBatch<Quad3D> flexBatch;
    /**
     * Draws all models. It uses a DefaultShaderProvider configured for 50 bones, and it is null
     * after dispose, which render checks.
     */
    private ModelBatch modelBatch;
    /**
     * Decal with an empty texture region and source-alpha blending, created in init and again
     * after a pause.
     */
    public Decal decal;
    public DecalBatch decalBatch;

    private WaveShader waveShader;
    private Vector3 position;

    /**
     * Set by endGame. dispose releases anything only when this is true, and pan, zoom and
     * resetCamera ignore input once it is set.
     */
    public boolean isEndGame = false;
    public boolean isSpeedActive = false;
    public boolean fighting = false;
    public boolean rangedUnit = false;
    public boolean isPlayerAttack = false;
    /**
     * Damage bookkeeping flag. init and loadedDataAfterPause reset it to 0, a catapult order on an
     * empty cell sets it to -2, and calcDamageAfterPause removes dead units only when it equals 1.
     */
    public int isCalcDamage = 0;
    public int countDefence = 0;
    public int countAttack = 0;
    /**
     * True while a bot behaviour is running. moveBot sets it and refuses to start another, while
     * passingTheTurnToThePlayer, letsGoBotDetachment and moveBot's hand-over paths clear it.
     */
    public boolean isCallBot = false;
    public boolean isAuto = false;
    public boolean isGoPlayer = false;

    /**
     * Shader program for the fire sprite, compiled in createFire from the two fire GLSL files.
     */
    private ShaderProgram fireProgram;
    private FireShader fireShader;
    /**
     * World matrix for the fire sprite: tilted 45 degrees about X and stretched by 3.3, 1 and 2.5.
     * setPositionFire moves it.
     */
    private Matrix4 fireMatrix;

    private ShapeRenderer shapeRenderer;

    public HealthShader healthShader;

    /**
     * 2D cloud particle effect. render draws it on a sprite batch rotated flat onto the ground,
     * and pan moves it together with the camera.
     */
    private ParticleEffect cloud2d;

    /**
     * 3D particle system that holds one billboard batch of 25 particles and the ground explosion.
     */
    public ParticleSystem particleSystem;
    private BillboardParticleBatch billboardParticleBatch;

    /**
     * Frame animations built by initWoundAnim: bang has 16 frames and wound has 30, both at 0.025
     * s per frame.
     */
    public Animation<TextureRegion> bangAnimation;
    public Animation<TextureRegion> woundAnimation;

    /**
     * Forest cell the bot is trying to reach in findAndKill. It is chosen at random and reset once
     * reached or found unreachable.
     */
    private Cell targetForest;
    /**
     * Distinct forest cells the bot may head for, rebuilt by initTreeCollections and pruned by
     * findPathTreeMassive.
     */
    private ArrayList<Cell> treeCollections;
    /**
     * Transparent ellipse quad that marks a target cell, built by createEllipseOnTransparencyRect
     * at the end of init.
     */
    private Renderable finishCell;
    // Path detachment
    public Cell finishCellTree;

    /**
     * Ground explosion particle effect, scaled 50 times and lowered by 70 units. createBang moves
     * its first controller onto the hit cell.
     */
    private com.badlogic.gdx.graphics.g3d.particles.ParticleEffect groundExplosion;

    /**
     * Latest reachable-move grid model from updateCloseGrid. render draws it while the grid border
     * is visible.
     */
    private ModelInstance close;


    /**
     * Only registers this instance as the static one. Every other field is filled later by init.
     */
    public GameController() {
        gameController = this;
    }

    /**
     * Stores the invasion id and the player's detachment counts. The camera, controllers and
     * batches stay null until init runs, so init must come before any other call.
     */
    public GameController(MyGdxGame myGdxGame,
                          EnumMap<TypeObjects, Integer> countDetachments,
                          int invasionId) {
        this.invasionId = invasionId;
        this.countDetachments = countDetachments;
    }


    public FireShader getFireShader() {
        return fireShader;
    }

    /**
     * Needs fireMatrix, which exists only after createFire has run through initWoundAnim.
     */
    public void setPositionFire(Vector3 position) {
        fireMatrix.setTranslation(position);
    }

    /**
     * True while a move, an attack or a bot turn is in progress. tap ignores input, and
     * unSelectedCell and setToNullSelectedCell do nothing, while it is set.
     */
    public boolean isMovingUnits() {
        return isMovingUnits;
    }

    public void setGameRunning(boolean gameRunning) {
        isGameRunning = gameRunning;
    }

    public boolean isGameRunning() {
        return isGameRunning;
    }

    /**
     * Public entry point that places and starts the ground explosion on a cell through createBang.
     */
    public void setExplosionBang(Cell cell) {
        createBang(cell);
    }

    public PerspectiveCamera getCamera() {
        return camera;
    }

    /**
     * Returns the instance registered last. It may be null after deleteGameController or before
     * any instance was constructed.
     */
    public static GameController ourInstance() {
        return gameController;
    }

    public float getCurrentAxis() {
        return currentAxis;
    }

    /**
     * Counts detachments per type for each side into countDetachments and countDetachmentsBot, and
     * writes 0 where the controller has no list for that side. It needs init first, because init
     * creates countDetachmentsBot. A player boat does not clear isBoatAlone, but any other player
     * type does, and nothing here sets it back to true.
     */
    public void initCountDetachments() {

        if (archerController.baseCollections != null && archerController.baseCollections.size() > 0 && archerController.baseCollections.get(Side.PLAYER) != null) {
            countDetachments.put(TypeObjects.Archer, archerController.baseCollections.get(Side.PLAYER).size());
            isBoatAlone = false;
        } else {
            countDetachments.put(TypeObjects.Archer, 0);
        }

        if (spearmenController.baseCollections != null && spearmenController.baseCollections.size() > 0 && spearmenController.baseCollections.get(Side.PLAYER) != null) {
            countDetachments.put(TypeObjects.Spearmen, spearmenController.baseCollections.get(Side.PLAYER).size());
            isBoatAlone = false;
        } else {
            countDetachments.put(TypeObjects.Spearmen, 0);
        }

        if (swordsmanController.baseCollections != null && swordsmanController.baseCollections.size() > 0 && swordsmanController.baseCollections.get(Side.PLAYER) != null) {
            isBoatAlone = false;
            countDetachments.put(TypeObjects.Swordsman, swordsmanController.baseCollections.get(Side.PLAYER).size());
        } else {
            countDetachments.put(TypeObjects.Swordsman, 0);
        }

        if (riderController.baseCollections != null && riderController.baseCollections.size() > 0 && riderController.baseCollections.get(Side.PLAYER) != null) {
            countDetachments.put(TypeObjects.Rider, riderController.baseCollections.get(Side.PLAYER).size());
            isBoatAlone = false;
        } else {
            countDetachments.put(TypeObjects.Rider, 0);
        }

        if (boatController.baseCollections != null && boatController.baseCollections.size() > 0 && boatController.baseCollections.get(Side.PLAYER) != null) {
            countDetachments.put(TypeObjects.Boat, boatController.baseCollections.get(Side.PLAYER).size());

        } else {
            countDetachments.put(TypeObjects.Boat, 0);
        }

        if (catapultController.baseCollections != null && catapultController.baseCollections.size() > 0 && catapultController.baseCollections.get(Side.PLAYER) != null) {
            countDetachments.put(TypeObjects.Siege_Weapon, catapultController.baseCollections.get(Side.PLAYER).size());
            isBoatAlone = false;
        } else {
            countDetachments.put(TypeObjects.Siege_Weapon, 0);
        }

        // Same pass for the bot side. isBoatAlone is not touched here, because only the player's
        // composition matters for it.
        if (archerController.baseCollections != null && archerController.baseCollections.size() > 0 && archerController.baseCollections.get(Side.BOT) != null) {
            countDetachmentsBot.put(TypeObjects.Archer, archerController.baseCollections.get(Side.BOT).size());
        } else {
            countDetachmentsBot.put(TypeObjects.Archer, 0);
        }

        if (spearmenController.baseCollections != null && spearmenController.baseCollections.size() > 0 && spearmenController.baseCollections.get(Side.BOT) != null) {
            countDetachmentsBot.put(TypeObjects.Spearmen, spearmenController.baseCollections.get(Side.BOT).size());
        } else {
            countDetachmentsBot.put(TypeObjects.Spearmen, 0);
        }

        if (swordsmanController.baseCollections != null && swordsmanController.baseCollections.size() > 0 && swordsmanController.baseCollections.get(Side.BOT) != null) {
            countDetachmentsBot.put(TypeObjects.Swordsman, swordsmanController.baseCollections.get(Side.BOT).size());
        } else {
            countDetachmentsBot.put(TypeObjects.Swordsman, 0);
        }

        if (riderController.baseCollections != null && riderController.baseCollections.size() > 0 && riderController.baseCollections.get(Side.BOT) != null) {
            countDetachmentsBot.put(TypeObjects.Rider, riderController.baseCollections.get(Side.BOT).size());
        } else {
            countDetachmentsBot.put(TypeObjects.Rider, 0);
        }

        if (boatController.baseCollections != null && boatController.baseCollections.size() > 0 && boatController.baseCollections.get(Side.BOT) != null) {
            countDetachmentsBot.put(TypeObjects.Boat, boatController.baseCollections.get(Side.BOT).size());

        } else {
            countDetachmentsBot.put(TypeObjects.Boat, 0);
        }

        if (catapultController.baseCollections != null && catapultController.baseCollections.size() > 0 && catapultController.baseCollections.get(Side.BOT) != null) {
            countDetachmentsBot.put(TypeObjects.Siege_Weapon, catapultController.baseCollections.get(Side.BOT).size());
        } else {
            countDetachmentsBot.put(TypeObjects.Siege_Weapon, 0);
        }

    }

    /**
     * Sums getPartDetachmentPotential over every instance of every detachment, per type and side.
     * It then rounds each sum half up to a whole number and stores [player, bot] in
     * armyPotentials. Example: player archer parts of 12.4 and 7.6 give 20, and a bot total of 2.5
     * gives 3. A side without a list stores 0.
     */
    public void initArmyPotential() {
        BigDecimal army = BigDecimal.ZERO;
        BigDecimal army1 = BigDecimal.ZERO;
        // A side whose list is absent, or a controller with no lists at all, leaves that sum at
        // zero instead of failing.
        if (archerController.baseCollections != null && archerController.baseCollections.size() > 0
                && archerController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment archer: archerController.baseCollections.get(Side.PLAYER)) {
                for (InstancedInfo instance: archer.getInfo()) {
                    army = army.add(instance.getPartDetachmentPotential());
                }
            }
        }
        if (archerController.baseCollections != null && archerController.baseCollections.size() > 0
                && archerController.baseCollections.get(Side.BOT) != null) {
            for (Detachment archer: archerController.baseCollections.get(Side.BOT)) {
                for (InstancedInfo instance: archer.getInfo()) {
                    army1 = army1.add(instance.getPartDetachmentPotential());
                }
            }
        }

        // Index 0 holds the player's total and index 1 the bot's; generateDialogAndMessage relies
        // on this order.
        armyPotentials.put(TypeObjects.Archer, new BigInteger[]{
                army.setScale(0, RoundingMode.HALF_UP).toBigInteger(),
                army1.setScale(0, RoundingMode.HALF_UP).toBigInteger()
        });

        // Both sums are reset before each type so that totals never carry over from one type to
        // the next.
        army = BigDecimal.ZERO;
        army1 = BigDecimal.ZERO;
        if (swordsmanController.baseCollections != null && swordsmanController.baseCollections.size() > 0
                && swordsmanController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment swordsman: swordsmanController.baseCollections.get(Side.PLAYER)) {
                for (InstancedInfo instance: swordsman.getInfo()) {
                    army = army.add(instance.getPartDetachmentPotential());
                }
            }
        }
        if (swordsmanController.baseCollections != null && swordsmanController.baseCollections.size() > 0
                && swordsmanController.baseCollections.get(Side.BOT) != null) {
            for (Detachment swordsman: swordsmanController.baseCollections.get(Side.BOT)) {
                for (InstancedInfo instance: swordsman.getInfo()) {
                    army1 = army1.add(instance.getPartDetachmentPotential());
                }
            }
        }

        armyPotentials.put(TypeObjects.Swordsman, new BigInteger[]{
                army.setScale(0, RoundingMode.HALF_UP).toBigInteger(),
                army1.setScale(0, RoundingMode.HALF_UP).toBigInteger()
        });

        army = BigDecimal.ZERO;
        army1 = BigDecimal.ZERO;
        if (spearmenController.baseCollections != null && spearmenController.baseCollections.size() > 0
                && spearmenController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment spearman: spearmenController.baseCollections.get(Side.PLAYER)) {
                for (InstancedInfo instance: spearman.getInfo()) {
                    army = army.add(instance.getPartDetachmentPotential());
                }
            }
        }
        if (spearmenController.baseCollections != null && spearmenController.baseCollections.size() > 0
                && spearmenController.baseCollections.get(Side.BOT) != null) {
            for (Detachment spearman: spearmenController.baseCollections.get(Side.BOT)) {
                for (InstancedInfo instance: spearman.getInfo()) {
                    army1 = army1.add(instance.getPartDetachmentPotential());
                }
            }
        }

        armyPotentials.put(TypeObjects.Spearmen, new BigInteger[]{
                army.setScale(0, RoundingMode.HALF_UP).toBigInteger(),
                army1.setScale(0, RoundingMode.HALF_UP).toBigInteger()
        });

        army = BigDecimal.ZERO;
        army1 = BigDecimal.ZERO;
        if (riderController.baseCollections != null && riderController.baseCollections.size() > 0
                && riderController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment rider: riderController.baseCollections.get(Side.PLAYER)) {
                for (InstancedInfo instance: rider.getInfo()) {
                    army = army.add(instance.getPartDetachmentPotential());
                }
            }
        }
        if (riderController.baseCollections != null && riderController.baseCollections.size() > 0
                && riderController.baseCollections.get(Side.BOT) != null) {
            for (Detachment rider: riderController.baseCollections.get(Side.BOT)) {
                for (InstancedInfo instance: rider.getInfo()) {
                    army1 = army1.add(instance.getPartDetachmentPotential());
                }
            }
        }

        armyPotentials.put(TypeObjects.Rider, new BigInteger[]{
                army.setScale(0, RoundingMode.HALF_UP).toBigInteger(),
                army1.setScale(0, RoundingMode.HALF_UP).toBigInteger()
        });

        army = BigDecimal.ZERO;
        army1 = BigDecimal.ZERO;
        if (boatController.baseCollections != null && boatController.baseCollections.size() > 0
                && boatController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment boat: boatController.baseCollections.get(Side.PLAYER)) {
                for (InstancedInfo instance: boat.getInfo()) {
                    army = army.add(instance.getPartDetachmentPotential());
                }
            }
        }
        if (boatController.baseCollections != null && boatController.baseCollections.size() > 0
                && boatController.baseCollections.get(Side.BOT) != null) {
            for (Detachment boat: boatController.baseCollections.get(Side.BOT)) {
                for (InstancedInfo instance: boat.getInfo()) {
                    army1 = army1.add(instance.getPartDetachmentPotential());
                }
            }
        }

        armyPotentials.put(TypeObjects.Boat, new BigInteger[]{
                army.setScale(0, RoundingMode.HALF_UP).toBigInteger(),
                army1.setScale(0, RoundingMode.HALF_UP).toBigInteger()
        });

        army = BigDecimal.ZERO;
        army1 = BigDecimal.ZERO;
        if (catapultController.baseCollections != null && catapultController.baseCollections.size() > 0
                && catapultController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment catapult: catapultController.baseCollections.get(Side.PLAYER)) {
                for (InstancedInfo instance: catapult.getInfo()) {
                    army = army.add(instance.getPartDetachmentPotential());
                }
            }
        }
        if (catapultController.baseCollections != null && catapultController.baseCollections.size() > 0
                && catapultController.baseCollections.get(Side.BOT) != null) {
            for (Detachment catapult: catapultController.baseCollections.get(Side.BOT)) {
                for (InstancedInfo instance: catapult.getInfo()) {
                    army1 = army1.add(instance.getPartDetachmentPotential());
                }
            }
        }

        armyPotentials.put(TypeObjects.Siege_Weapon, new BigInteger[]{
                army.setScale(0, RoundingMode.HALF_UP).toBigInteger(),
                army1.setScale(0, RoundingMode.HALF_UP).toBigInteger()
        });

    }

    /**
     * Builds the whole scene for a new or restored battle. The order matters: the camera comes
     * first because the decal strategy, billboard batch and environment use it. The per-type
     * controllers must exist before createEuropeMap places detachments.
     * createEllipseOnTransparencyRect runs late so finishCell is ready for targeting.
     */
    public void init() {
        gameController = this;
        // Clears the isDispose flag so that a later close3dMap or endGame disposes this battle
        // exactly once.
        GameEngineController.getShared().edit().putBoolean("isDispose", false).apply();
        // Without a saved game, pause() clears the world and drops cell state before rebuilding.
        if (GameEngineController.getSave3DRepository() == null ||
                !GameEngineController.getSave3DRepository().isSaved()) {
            pause();
        }
        GameEngineController.getSave3DRepository().isWorldSave();
        isCalcDamage = 0;
        // Starts at height 2640, tilted by CAMERA_ANGLE. near 1000 and far 12000 bound the depth
        // range, and zoom later lowers near to 400 at flatter tilts.
        camera = new PerspectiveCamera(67, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        camera.position.set(0, 2640f, 0);
        camera.rotate(Vector3.X, ConstantsMap.CAMERA_ANGLE);
        camera.far = 12000f;
        camera.near = 1000f;
        isEndGame = false;
        camera.update();

        cameraGroupStrategy = new CameraGroupStrategy(camera);
        decalBatch = new DecalBatch(cameraGroupStrategy);
        currentAxis = ConstantsMap.CAMERA_ANGLE;
        // The 2D cloud effect is scaled 13 times and does not clean up its blend function after
        // drawing, which keeps the sprite batch's blending unchanged.
        cloud2d = new ParticleEffect();
        FileHandle effectStyle = Gdx.files.internal("particleSystem/cloud2dver3.pfx");
        FileHandle imagesDir = Gdx.files.internal("particleSystem/");
        cloud2d.load(effectStyle, imagesDir);
        cloud2d.setEmittersCleanUpBlendFunction(false);
        cloud2d.setPosition(600, 200);
        cloud2d.scaleEffect(13);
        Gdx.graphics.setContinuousRendering(true);
        particleSystem = new ParticleSystem();
        particleSystem.end();
        // Capacity of 25 billboards, aligned to the view point and left unsorted, which is enough
        // for the single ground explosion.
        int particleBatchCapacity = 25;
        billboardParticleBatch = new BillboardParticleBatch(ParticleShader.AlignMode.ViewPoint,
                true,
                particleBatchCapacity);
        ParticleSorter.None sorter = new ParticleSorter.None();
        billboardParticleBatch.setSorter(sorter);
        billboardParticleBatch.setCamera(camera);
        particleSystem.add(billboardParticleBatch);
        // The explosion is loaded synchronously with finishLoading and copied. The loaded effect
        // is disposed afterwards, so only the copy is added to the particle system.
        assetManager = new AssetManager();
        ParticleEffectLoader.ParticleEffectLoadParameter param = new
                ParticleEffectLoader.ParticleEffectLoadParameter(particleSystem.getBatches());
        assetManager.load("particleSystem/groundExplosion.pfx",
                com.badlogic.gdx.graphics.g3d.particles.ParticleEffect.class, param);
        assetManager.finishLoading();
        com.badlogic.gdx.graphics.g3d.particles.ParticleEffect particleEffect =
                assetManager.get("particleSystem/groundExplosion.pfx");
        groundExplosion = particleEffect.copy();

        groundExplosion.init();
        groundExplosion.start();
        isTakeTheTurn = false;
        // Scaling by 50 and lowering by 70 units size the effect for the map. createBang only
        // replaces the controller transform, so this placement is the starting state.
        groundExplosion.scale(new Vector3(50, 50, 50));
        groundExplosion.translate(new Vector3(0, -70, 0));
        particleSystem.add(groundExplosion);
        particleEffect.dispose();

        ModelsCreatorByTypeController.ourInstance().loadingModels();

        // Midpoint of the zoom range, reset on every load.
        ConstantsMap.HALF_VALUE_ZOOM = 1845f;
        // position refers to the same Vector3 as camera.position, so pan and zoom change the
        // camera through it.
        position = camera.position;

        fontFactory = FontFactory.ourInstance();

        // The controllers are singletons. Fetching them here makes every later dispatch in this
        // class use the same instances that createEuropeMap fills.
        cellController = CellController.ourInstance();
        worldModelsController = WorldModelsController.ourInstance();
        catapultController = CatapultController.ourInstance();
        spearmenController = SpearmenController.ourInstance();
        riderController = RiderController.ourInstance();
        boatController = BoatController.ourInstance();
        swordsmanController = SwordsmanController.ourInstance();
        archerController = ArcherController.ourInstance();
        soundManager = SoundManager.ourInstance();
        soundManager.init();

        // armyPotentials and countDetachmentsBot start empty here. initArmyPotential and
        // initCountDetachments fill them later from the placed detachments.
        armyPotentials = new EnumMap<>(TypeObjects.class);
        countDetachmentsBot = new EnumMap<>(TypeObjects.class);
        if (countDetachments == null) {
            countDetachments = new EnumMap<>(TypeObjects.class);
        }
        // A fresh battle gives the bot a random 1 to 3 detachments of each unit type, mapped to 3D
        // types through ArmyUnitFactory. A restored world keeps its saved layout.
        if (!GameEngineController.getSave3DRepository().isSavedWorld()) {
            clearAllDetachments();
            if (countDetachmentsBot.size() > 0) {
                countDetachmentsBot.clear();
            }
            for (int i = 0; i < ArmyUnitType.values().length; i++) {
                countDetachmentsBot.put(ArmyUnitFactory.get3DUnitTypeByUnits(ArmyUnitType.values()[i]),
                        MathUtils.random(1, 3));
            }
        }

        // Allows up to 50 bones per shader for the skinned unit models.
        DefaultShader.Config config = new DefaultShader.Config();
        config.numBones = 50;
        modelBatch = new ModelBatch(new DefaultShaderProvider(config), cloudBorderController);
        cloudBorderController = CloudBorderController.ourInstance();

        // Naval presence decides whether the sea is shown. Ship counts come from the invasion's
        // warships on the invader's side and from the defending army's WARSHIP amount, rounded
        // down, on the defender's side.
        Invasion invasion = InvasionController.getInstance().getInvasionById(invasionId);
        if (UserSettingsController.getInstance().getStep3dTutorial() == 3) {
            UserSettingsController.saveSelectedCell(-1, -1);
        }
        int countShips, countShipsEnemy;
        // When the player is the invader, the player's ships are the invasion's warships, and the
        // enemy's ships are read from the target country's defending army; 0 if that army has no
        // warships.
        if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
            // Атакую
            countShips = invasion.getWarships().intValue();
            List<ArmyUnit> units = InvasionController.getInstance().
                    getDefendingArmyForCountry(invasion.getTargetCountryId());
            ArrayList<ArmyUnit> unitsList = new ArrayList<>(units);

            int ship = ArmyUnitFactory.getIndexByType(unitsList, ArmyUnitType.WARSHIP);
            if (ship > -1) { // Защищаются
                countShipsEnemy = new BigDecimal(units.get(ship).getAmount()).setScale(0,
                        RoundingMode.DOWN).intValue();
            } else {  // бьюсь, но защищающийся не защищается
                countShipsEnemy = 0;
            }
        } else {
            // Обороняюсь
            countShipsEnemy = invasion.getWarships().intValue();
            List<ArmyUnit> units = InvasionController.getInstance().getDefendingArmyForPlayerCountry();
            ArrayList<ArmyUnit> unitsList = new ArrayList<>(units);
            int ship = ArmyUnitFactory.getIndexByType(unitsList, ArmyUnitType.WARSHIP);
            if (ship > -1) {
                countShips = new BigDecimal(units.get(ship).getAmount()).setScale(0,
                        RoundingMode.DOWN).intValue();
            } else { // нечем обороняться
                countShips = 0;
            }
        }
        // The sea is shown when either side has at least one ship.
        worldModelsController.setSea(countShips > 0 || countShipsEnemy > 0);
        // Places terrain and detachments from both count maps for this invasion, so both maps must
        // be ready here.
        worldModelsController.createEuropeMap(countDetachments, countDetachmentsBot, invasionId);
        createEnvironment();

        healthController = HealthController.ourInstance();

        healthShader = new HealthShader();
        healthShader.init();

        flexBatch = new FlexBatch<>(Quad3D.class, 20, 0);
        waveShader = new WaveShader();
        waveShader.init();

        // The sea texture follows the map type of the enemy country when the player invades, and
        // of the player's own country when defending.
        sea = new Quad3D();
        sea.texture(
                new Texture(
                        Gdx.files.internal(
                                PathFactory.ourInstance().getPathByType(
                                        ConstantsMap.getMapTypeByCountryId(
                                                (invasion.getInvaderCountryId() ==
                                                        PlayerCountry.getInstance().getId()) ?
                                                        invasion.getTargetCountryId() :
                                                        PlayerCountry.getInstance().getId()),
                                        TypeObjects.Sea))));
        sea.blend();
        // Desert and Europe maps use a 1300 by 1800 sea quad, and every other map uses 1400 by
        // 1940.
        if (!WorldModelsController.ourInstance()
                .mapType.equals(MapType.DESERT)
                && !WorldModelsController.ourInstance()
                .mapType.equals(MapType.EUROPE)) {

            sea.size(1400f, 1940f);
        } else {
            sea.size(1300f, 1800f);
        }


        interactiveController = Interactive3DController.ourInstance();
        // Gestures go through a GestureDetector to this class's tap, pan and zoom.
        Gdx.input.setInputProcessor(new GestureDetector(this));
        shapeRenderer = new ShapeRenderer();
        fpsLogger = new FPSLogger();
        glProfiler = new GLProfiler(Gdx.graphics);

        spriteBatch = new SpriteBatch();

        decal = Decal.newDecal(200, 240, new TextureRegion(), true);
        decal.setBlending(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // The wave shader must be set on the flex batch before renderOcean sets its u_time and
        // alpha uniforms.
        flexBatch.setShader(waveShader.getProgram());
        fireShader = new FireShader();
        fireShader.init();
        halfBlackPlato = new HalfBlackPlato();
        halfBlackPlato.init();
        finishCell = null;
        createEllipseOnTransparencyRect();
        setGameRunning(true);
        controlPointOnMap = new ControlPointOnMap();
    }

    /**
     * Builds a string from the line number, method name and file name of element 1 of the current
     * thread's stack trace.
     */
    private String getLog(Exception ex) {
        return Thread.currentThread().getStackTrace()[1].getLineNumber() + "     " +
                Thread.currentThread().getStackTrace()[1].getMethodName() + "       " +
                Thread.currentThread().getStackTrace()[1].getFileName();
    }

    /**
     * Rebuilds GL-bound resources after a pause, in the same order as init. It first disposes the
     * previous cloud, asset manager, explosion, sounds, fonts, health controller and the wave,
     * health and fire shaders. Unlike init, it does not fetch the controllers again or re-roll the
     * bot counts, because those survive the pause.
     */
    public void loadedDataAfterPause() {

        gameController = this;
        isInit = true;
        isCalcDamage = 0;
        // Unit models are released only while the pause flag is still set. The initShader calls
        // further down recompile each controller's shaders for the new models.
        if (isPause) {
            archerController.disposeModels();
            swordsmanController.disposeModels();
            spearmenController.disposeModels();
            riderController.disposeModels();
            catapultController.disposeModels();
            boatController.disposeModels();
        }
        setGameRunning(true);

        // With a saved game, isInit is cleared at once. Otherwise pause() wipes the world and
        // isInit stays true until resumeGame.
        if (GameEngineController.getSave3DRepository() == null ||
                !GameEngineController.getSave3DRepository().isSaved()) {
            pause();
        } else {
            isInit = false;
        }
        GameEngineController.getSave3DRepository().isWorldSave();
        controlPointOnMap = new ControlPointOnMap();
        camera = new PerspectiveCamera(67, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        camera.position.set(0, 2640f, 0);
        camera.rotate(Vector3.X, ConstantsMap.CAMERA_ANGLE);
        camera.far = 12000f;
        camera.near = 1000f;
        camera.update();

        cameraGroupStrategy = new CameraGroupStrategy(camera);
        decalBatch = new DecalBatch(cameraGroupStrategy);
        currentAxis = ConstantsMap.CAMERA_ANGLE;
        // The previous cloud effect is disposed before the new one is loaded from the same files.
        cloud2d.dispose();
        cloud2d = null;
        isEndGame = false;
        // The cloud border shaders are recompiled before the model batch below is handed the
        // controller.
        cloudBorderController.initShader();
        DefaultShader.Config config = new DefaultShader.Config();
        config.numBones = 50;
        modelBatch = new ModelBatch(new DefaultShaderProvider(config), cloudBorderController);
        particleSystem = null;
        cloud2d = new ParticleEffect();
        FileHandle effectStyle = Gdx.files.internal("particleSystem/cloud2dver3.pfx");
        FileHandle imagesDir = Gdx.files.internal("particleSystem/");
        cloud2d.load(effectStyle, imagesDir);
        cloud2d.setEmittersCleanUpBlendFunction(false);
        cloud2d.setPosition(600, 200);
        cloud2d.scaleEffect(13);
        particleSystem = new ParticleSystem();
        particleSystem.end();
        int particleBatchCapacity = 25;
        billboardParticleBatch = new BillboardParticleBatch(ParticleShader.AlignMode.ViewPoint,
                true,
                particleBatchCapacity);
        ParticleSorter.None sorter = new ParticleSorter.None();
        billboardParticleBatch.setSorter(sorter);
        billboardParticleBatch.setCamera(camera);
        particleSystem.add(billboardParticleBatch);
        assetManager.dispose();
        assetManager = new AssetManager();
        ParticleEffectLoader.ParticleEffectLoadParameter param = new
                ParticleEffectLoader.ParticleEffectLoadParameter(particleSystem.getBatches());
        assetManager.load("particleSystem/groundExplosion.pfx",
                com.badlogic.gdx.graphics.g3d.particles.ParticleEffect.class, param);
        assetManager.finishLoading();
        com.badlogic.gdx.graphics.g3d.particles.ParticleEffect particleEffect =
                assetManager.get("particleSystem/groundExplosion.pfx");
        groundExplosion.dispose();
        groundExplosion = particleEffect.copy();
        groundExplosion.init();
        groundExplosion.start();
        groundExplosion.scale(new Vector3(50, 50, 50));
        groundExplosion.translate(new Vector3(0, -70, 0));
        particleSystem.add(groundExplosion);
        particleEffect.dispose();

        // Models are released and loaded again from scratch, together with the unit shaders that
        // follow.
        ModelsCreatorByTypeController.ourInstance().dispose();
        ModelsCreatorByTypeController.ourInstance().loadingModels();

        ConstantsMap.HALF_VALUE_ZOOM = 1845f;
        position = camera.position;

        soundManager.dispose();
        soundManager = SoundManager.ourInstance();
        soundManager.init();

        if (fontFactory != null) {
            fontFactory.dispose();
            fontFactory = null;
        }
        fontFactory = FontFactory.ourInstance();
        archerController.initShader();
        swordsmanController.initShader();
        spearmenController.initShader();
        riderController.initShader();

        boatController.initShader();

        catapultController.initShader();
        if (UserSettingsController.getInstance().getStep3dTutorial() == 3) {
            UserSettingsController.saveSelectedCell(-1, -1);
        }
        worldModelsController.createEuropeMap(countDetachments, countDetachmentsBot, invasionId);
        createEnvironment();

        // The health controller and its shader are disposed and fetched again so that their decals
        // use the new camera.
        healthController.dispose();
        healthController = null;
        healthController = HealthController.ourInstance();
        healthShader.dispose();

        healthShader = new HealthShader();
        healthShader.init();
        flexBatch = new FlexBatch<>(Quad3D.class, 20, 0);
        waveShader.dispose();
        waveShader = new WaveShader();
        waveShader.init();
        flexBatch.setShader(waveShader.getProgram());
        sea = new Quad3D();
        Invasion invasion = InvasionController.getInstance().getInvasionById(invasionId);
        sea.texture(new Texture(Gdx.files.internal(
                PathFactory.ourInstance().getPathByType(
                        ConstantsMap.getMapTypeByCountryId((invasion.getInvaderCountryId() ==
                                PlayerCountry.getInstance().getId()) ?
                                invasion.getTargetCountryId() :
                                PlayerCountry.getInstance().getId()), TypeObjects.Sea))));
        sea.blend();
        if (!WorldModelsController.ourInstance()
                .mapType.equals(MapType.DESERT)
                && !WorldModelsController.ourInstance()
                .mapType.equals(MapType.EUROPE)) {
            // Non-desert, non-Europe maps use a sea length of 2038 here, against 1940 in init.
            sea.size(1400f, 2038f);
        } else {
            sea.size(1300f, 1800f);
        }

        Gdx.input.setInputProcessor(new GestureDetector(this));
        shapeRenderer = null;
        shapeRenderer = new ShapeRenderer();
        fpsLogger = new FPSLogger();
        glProfiler = new GLProfiler(Gdx.graphics);
        // Unlike in init, the GL profiler is enabled here.
        glProfiler.enable();
        spriteBatch = null;
        spriteBatch = new SpriteBatch();
        decal = Decal.newDecal(200, 240, new TextureRegion(), true);
        decal.setBlending(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        if (fireShader != null) {
            fireShader.dispose();
        }
        fireShader = new FireShader();
        fireShader.init();
        halfBlackPlato = new HalfBlackPlato();
        halfBlackPlato.init();
        finishCell = null;
        createEllipseOnTransparencyRect();

        Gdx.graphics.setContinuousRendering(true);
    }

    /**
     * Builds the fire assets. A 10 by 10 by 0.1 box supplies a mesh that is copied into a new
     * model part with the fire texture and a UV range over the whole texture, then scaled by 10.
     * The method also creates a sprite batch and sprite for the shader path and compiles the fire
     * shader program. A compile failure throws GdxRuntimeException carrying the shader log.
     */
    private void createFire() {
        ModelBuilder mb = new ModelBuilder();
        Model box = mb.createBox(10f, 10f, 0.1f, new Material(), 25);
        ModelInstance plane = new ModelInstance(box);
        mb.begin();
        MeshPartBuilder meshPartBuilder = mb.part("two",
                GL20.GL_TRIANGLES,
                25,
                new Material(TextureAttribute.createDiffuse(
                        TextureFactory.ourInstance().getFire())));
        meshPartBuilder.setUVRange(new TextureRegion(TextureFactory.ourInstance().getFire()));
        meshPartBuilder.addMesh(plane.model.meshes.first());
        fireBatch2 = new ModelInstance(mb.end());
        fireBatch2.transform.scale(10f, 10f, 10f);

        batch = new SpriteBatch();
        batch.getTransformMatrix().idt();
        fireSprite = new Sprite(TextureFactory.ourInstance().getFire());
        String vertexShader = Gdx.files.internal("shaders/fireVert.glsl").readString();
        String fragmentShader = Gdx.files.internal("shaders/fireFrag.glsl").readString();

        fireMatrix = new Matrix4();
        fireMatrix.setFromEulerAngles(45, 0, 0)
                .scale(3.3f, 1f, 2.5f);
        fireProgram = new ShaderProgram(vertexShader, fragmentShader);
        if (!fireProgram.isCompiled())
            throw new GdxRuntimeException(fireProgram.getLog());
    }

    /**
     * Collects the forest cells the bot may move to. A forest cell qualifies when no unchecked
     * neighbour holds a bot detachment and the cell is empty or holds a player detachment. It
     * returns false as soon as a forest that holds a player detachment has a bot beside it;
     * findAndKill then falls back to queueAttackBot.
     */
    public boolean initTreeCollections() {
        treeCollections = new ArrayList<>();
        SkipSpiesDetachmentsUser = false;
        ArrayList<InstancedInfo> tree = (ArrayList) worldModelsController.getModels().get(TypeObjects.Tree);
        for (int i = 0; i < tree.size(); i++) {
            // Each forest cell is considered only once; isCellAdded compares column and row.
            if (!isCellAdded(tree.get(i).getCurrentCell())) {
                if (addTree(tree.get(i).getCurrentCell())) {
                    // A qualifying forest cell is kept only if it is empty or holds a player
                    // detachment for the bot to reach.
                    if (tree.get(i).getCurrentCell().getIndexDetachment() == -1 || getDetachmentByIndex(tree.get(i).getCurrentCell().getIndexDetachment(), Side.PLAYER) != null) {
                        treeCollections.add(tree.get(i).getCurrentCell());
                    }
                } else {
                    // A forest with a bot neighbour that holds a player detachment ends the scan.
                    // That detachment loses its spy effect (POWER), SkipSpiesDetachmentsUser makes
                    // spies targetable, and the false result sends findAndKill to queueAttackBot.
                    Detachment detachmentByIndex = getDetachmentByIndex(tree.get(i).getCurrentCell().getIndexDetachment(), Side.PLAYER);
                    if (detachmentByIndex != null) {
                        detachmentByIndex.setEffect(Effect.POWER);
                        SkipSpiesDetachmentsUser = true;
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * True only when the player has at least one catapult and at least one boat.
     */
    public boolean isCatapultAndBoatLeft() {
        return catapultController.baseCollections.get(Side.PLAYER) != null
                && catapultController.baseCollections.get(Side.PLAYER).size() > 0
                && boatController.baseCollections.get(Side.PLAYER) != null
                && boatController.baseCollections.get(Side.PLAYER).size() > 0;
    }

    /**
     * True when the player has any catapult or any boat. The bot path search then forgets a locked
     * land target so these two types are attacked first.
     */
    public boolean isCatapultOrBoatLeft() {
        return (catapultController.baseCollections.get(Side.PLAYER) != null
                && catapultController.baseCollections.get(Side.PLAYER).size() > 0)
                || (boatController.baseCollections.get(Side.PLAYER) != null
                && boatController.baseCollections.get(Side.PLAYER).size() > 0);
    }

    /**
     * Applies forest concealment after each selection. A bot detachment in a forest ends up
     * visible if some player detachment is within three columns and three rows of it, and hidden
     * as a spy otherwise. Player spies in forests are re-evaluated through spyOrNotPlayerDetch.
     * Nothing happens once the game has ended.
     */
    public void hideDetachmentsBotWithEffectTree() {
        if(!isEndGame) {
            EnumMap<Side, CopyOnWriteArrayList<Detachment>> collectionsSwordsman = swordsmanController.baseCollections;
            EnumMap<Side, CopyOnWriteArrayList<Detachment>> collectionsSpearmen = spearmenController.baseCollections;
            EnumMap<Side, CopyOnWriteArrayList<Detachment>> collectionsAcher = archerController.baseCollections;
            EnumMap<Side, CopyOnWriteArrayList<Detachment>> collectionsRider = riderController.baseCollections;
            EnumMap<Side, CopyOnWriteArrayList<Detachment>> collectionsBoat = boatController.baseCollections;
            EnumMap<Side, CopyOnWriteArrayList<Detachment>> collectionsCatapult = catapultController.baseCollections;
            // playerList is rebuilt as a field rather than a local because
            // generateDialogAndMessage uses it later.
            playerList = new CopyOnWriteArrayList<>();
            CopyOnWriteArrayList<Detachment> botList = new CopyOnWriteArrayList<>();
            if (collectionsSwordsman != null) {
                if(collectionsSwordsman.get(Side.PLAYER) != null)
                    playerList.addAll(collectionsSwordsman.get(Side.PLAYER));
                if(collectionsSwordsman.get(Side.BOT) != null)
                    botList.addAll(collectionsSwordsman.get(Side.BOT));
            }
            if (collectionsSpearmen != null) {
                if(collectionsSpearmen.get(Side.PLAYER) != null)
                    playerList.addAll(collectionsSpearmen.get(Side.PLAYER));
                if(collectionsSpearmen.get(Side.BOT) != null)
                    botList.addAll(collectionsSpearmen.get(Side.BOT));
            }
            if (collectionsAcher != null) {
                if(collectionsAcher.get(Side.PLAYER) != null)
                    playerList.addAll(collectionsAcher.get(Side.PLAYER));
                if(collectionsAcher.get(Side.BOT) != null)
                    botList.addAll(collectionsAcher.get(Side.BOT));
            }
            if (collectionsRider != null) {
                if(collectionsRider.get(Side.PLAYER) != null)
                    playerList.addAll(collectionsRider.get(Side.PLAYER));
                if(collectionsRider.get(Side.BOT) != null)
                    botList.addAll(collectionsRider.get(Side.BOT));
            }
            if (collectionsBoat != null) {
                if(collectionsBoat.get(Side.PLAYER) != null)
                    playerList.addAll(collectionsBoat.get(Side.PLAYER));
                if(collectionsBoat.get(Side.BOT) != null)
                    botList.addAll(collectionsBoat.get(Side.BOT));
            }
            if (collectionsCatapult != null) {
                if(collectionsCatapult.get(Side.PLAYER) != null)
                    playerList.addAll(collectionsCatapult.get(Side.PLAYER));
                if(collectionsCatapult.get(Side.BOT) != null)
                    botList.addAll(collectionsCatapult.get(Side.BOT));
            }
            if (playerList != null) {
                for (Detachment detachment : playerList) {
                    if (detachment.getCellDetachment().getGround() == TypeObjects.Tree && detachment.getEffect() == Effect.SPY && detachment.isEffectSpy()) {
                        spyOrNotPlayerDetch(detachment);
                    }
                    // The distance test is per axis: |column difference| <= 3 and |row difference|
                    // <= 3. So (2,2) and (5,5) are in range, while (2,2) and (6,2) are not.
                    for (int i = 0; i < botList.size(); i++) {
                        if (Math.abs(detachment.getCellDetachment().getColumn() - botList.get(i).getCellDetachment().getColumn()) <= 3
                                && Math.abs(detachment.getCellDetachment().getRow() - botList.get(i).getCellDetachment().getRow()) <= 3) {
                            if (botList.get(i).getCellDetachment().getGround() == TypeObjects.Tree) {
                                if (botList.get(i).getTestDecalActors() != null) {
                                    botList.get(i).getTestDecalActors().setNoneEffect();
                                    botList.get(i).getTestDecalActors().updateUI();
                                }
                                for (int j = 0; j < botList.get(i).getInfo().size(); j++) {
                                    // Instances are made visible only when bones are not attached.
                                    // Guns are shown in every case, and the effect is reset to
                                    // NONE.
                                    if (!botList.get(i).isAddBones()) {
                                        botList.get(i).getInfo().get(j).setRender(true);
                                        botList.get(i).getInfo().get(j).setVisible(true);
                                    }
                                    botList.get(i).setEffectSpy(false);
                                    botList.get(i).setEffect(Effect.NONE);
                                    if (botList.get(i).getTestDecalActors() != null)
                                        botList.get(i).getTestDecalActors().setRender(true);
                                    for (InstancedInfo r : botList.get(i).getGuns()) {
                                        r.setVisible(true);
                                        r.setRender(true);
                                    }

                                }
                                // Once revealed, the bot is dropped from the working list (i--
                                // keeps the index on the next element). Later player detachments
                                // that are farther away therefore cannot hide it again.
                                botList.remove(botList.get(i));
                                i--;
                            }
                        } else {
                            // Out of range: a bot in a forest with no effect or with POWER becomes
                            // a spy. Then its instances, its decal and, when guns match instances
                            // one to one, its guns are hidden.
                            if (botList.get(i).getEffect() == Effect.NONE || botList.get(i).getEffect() == Effect.POWER) {
                                if (botList.get(i).getCellDetachment().getGround() == TypeObjects.Tree) {
                                    botList.get(i).setEffect(Effect.SPY);
                                    botList.get(i).setEffectSpy(true);
                                }
                            }

                            if (botList.get(i).getEffect() == Effect.SPY && botList.get(i).getCellDetachment().getGround() == TypeObjects.Tree) {
                                for (int j = 0; j < botList.get(i).getInfo().size(); j++) {
                                    botList.get(i).getInfo().get(j).setRender(false);
                                    botList.get(i).getInfo().get(j).setVisible(false);
                                    botList.get(i).setEffectSpy(true);
                                    botList.get(i).setEffect(Effect.SPY);
                                    if (botList.get(i).getTestDecalActors() != null)
                                        botList.get(i).getTestDecalActors().setRender(false);
                                    if (botList.get(i).getGuns() != null && botList.get(i).getGuns().size() == botList.get(i).getInfo().size()) {
                                        botList.get(i).getGuns().get(j).setRender(false);
                                        botList.get(i).getGuns().get(j).setVisible(false);
                                    }

                                }
                            }
                        }
                    }
                    // A player detachment whose first instance is both visible and rendered gets
                    // its decal shown as well.
                    if (detachment.getTestDecalActors() != null && detachment.getInfo().get(0).isVisible() && detachment.getInfo().get(0).isRender()) {
                        detachment.getTestDecalActors().setRender(true);
                    }
                }
            }
        }
    }

    /**
     * Decides whether a player detachment in a forest keeps its spy concealment. A bot detachment
     * within three columns and three rows cancels it: riders fall back to POWER and other types to
     * NONE. Otherwise the detachment becomes or stays a spy with the forest icon. At tutorial step
     * 5 or later, or for the locked target, spy status is first stripped and then restored only
     * when no bot is near.
     */
    private void spyOrNotPlayerDetch(Detachment detachment) {
        ArrayList<Detachment> botList = new ArrayList<>();
        if (archerController.baseCollections.get(Side.BOT) != null
                && archerController.baseCollections.get(Side.BOT).size() > 0) {
            botList.addAll(archerController.baseCollections.get(Side.BOT));
        }
        if (swordsmanController.baseCollections.get(Side.BOT) != null
                && swordsmanController.baseCollections.get(Side.BOT).size() > 0) {
            botList.addAll(swordsmanController.baseCollections.get(Side.BOT));
        }
        if (spearmenController.baseCollections.get(Side.BOT) != null
                && spearmenController.baseCollections.get(Side.BOT).size() > 0) {
            botList.addAll(spearmenController.baseCollections.get(Side.BOT));
        }
        if (riderController.baseCollections.get(Side.BOT) != null
                && riderController.baseCollections.get(Side.BOT).size() > 0) {
            botList.addAll(riderController.baseCollections.get(Side.BOT));
        }
        if (catapultController.baseCollections.get(Side.BOT) != null
                && catapultController.baseCollections.get(Side.BOT).size() > 0) {
            botList.addAll(catapultController.baseCollections.get(Side.BOT));
        }
        if (boatController.baseCollections.get(Side.BOT) != null
                && boatController.baseCollections.get(Side.BOT).size() > 0) {
            botList.addAll(boatController.baseCollections.get(Side.BOT));
        }
        // The ordinary branch runs before tutorial step 5 and for any detachment other than the
        // locked target.
        if (interactiveController.getStep() < 5
                && detachment.getCellDetachment().getIndexDetachment() != indexTargetDetachment) {
            for (Detachment bot : botList) {
                int x = (detachment.getCellDetachment().getColumn() - bot.getCellDetachment().getColumn());
                int z = (detachment.getCellDetachment().getRow() - bot.getCellDetachment().getRow());
                if (z < 0) {
                    z *= -1;
                }
                if (x < 0) {
                    x *= -1;
                }
                // Same three-cell box as in hideDetachmentsBotWithEffectTree: both the column and
                // row differences are at most 3.
                if (z <= 3 && x <= 3) {
                    detachment.setEffectSpy(false);
                    if(detachment.getTypeObjects() != TypeObjects.Rider) {
                        detachment.setEffect(Effect.NONE);
                        if (detachment.getTestDecalActors() != null)
                            detachment.getTestDecalActors().setNoneEffect();
                    } else {
                        detachment.setEffect(Effect.POWER);
                        if (detachment.getTestDecalActors() != null)
                            detachment.getTestDecalActors().setIconEffect(TypeObjects.Nothing, detachment);
                    }
                    if (detachment.getTestDecalActors() != null)
                        detachment.getTestDecalActors().updateUI();
                    return;
                }
            }
            if (detachment.getCellDetachment().getGround() == TypeObjects.Tree) {
                detachment.setEffectSpy(true);
                detachment.setEffect(Effect.SPY);
                if (detachment.getTestDecalActors() != null) {
                    detachment.getTestDecalActors().setIconEffect(TypeObjects.Tree, selectedDetachments);
                    detachment.getTestDecalActors().updateUI();
                }
                if (detachment.getCellDetachment().getIndexDetachment() == indexTargetDetachment) {
                    indexTargetDetachment = -1;
                    UserSettingsController.getInstance().setTargetBot(indexTargetDetachment);
                } else {
                    // Without GL 3.0, the render and visible flags of instances with bones, and
                    // their matching guns, are set again on the render thread through
                    // postRunnable.
                    if (!GameEngineController.isGL30) {
                        Gdx.app.postRunnable(() -> {
                            for (int i = 0; i < detachment.getInfo().size(); i++) {
                                if (detachment.isAddBones()) {
                                    detachment.getInfo().get(i).setRender(true);
                                    detachment.getInfo().get(i).setVisible(true);
                                }
                                if (detachment.getGuns() != null && detachment.getGuns().size() == detachment.getInfo().size()) {
                                    detachment.getGuns().get(i).setRender(true);
                                    detachment.getGuns().get(i).setVisible(true);
                                }
                            }
                        });
                    }
                    if (detachment.getTestDecalActors() != null)
                        detachment.getTestDecalActors().setIconEffect(TypeObjects.Tree, detachment);
                    // Catapults whose index is listed in showCatapult stay exposed with no effect,
                    // even in a forest.
                    if (detachment.getTypeObjects() == TypeObjects.Siege_Weapon) {
                        if (showCatapult != null && showCatapult.size() > 0) {
                            for (Integer i : showCatapult) {
                                if (i == detachment.getCellDetachment().getIndexDetachment()) {
                                    detachment.setEffectSpy(false);
                                    detachment.setEffect(Effect.NONE);
                                    if (detachment.getTestDecalActors() != null)
                                        detachment.getTestDecalActors().setIconEffect(TypeObjects.Nothing, detachment);
                                }
                            }
                        }
                    }
                    if (detachment.getTestDecalActors() != null) {
                        detachment.getTestDecalActors().updateUI();
                    }
                }
            }
        } else {
            detachment.setEffectSpy(false);
            if(detachment.getTypeObjects() != TypeObjects.Rider) {
                detachment.setEffect(Effect.NONE);
                if (detachment.getTestDecalActors() != null)
                    detachment.getTestDecalActors().setNoneEffect();
            } else {
                detachment.setEffect(Effect.POWER);
                if (detachment.getTestDecalActors() != null)
                    detachment.getTestDecalActors().setIconEffect(TypeObjects.Nothing, detachment);
            }
            if (detachment.getTestDecalActors() != null)
                detachment.getTestDecalActors().updateUI();
            // botNear repeats the range check above without returning early. The spy effect is
            // withheld from the locked target, while the spy flag is set either way when no bot is
            // near.
            boolean botNear = false;
            for (Detachment bot : botList) {
                int x = (detachment.getCellDetachment().getColumn() - bot.getCellDetachment().getColumn());
                int z = (detachment.getCellDetachment().getRow() - bot.getCellDetachment().getRow());
                if (z < 0) {
                    z *= -1;
                }
                if (x < 0) {
                    x *= -1;
                }
                if (z <= 3 && x <= 3) {
                    botNear = true;
                }
            }
            if (!botNear) {
                if (detachment.getCellDetachment().getIndexDetachment() != indexTargetDetachment) {
                    detachment.setEffect(Effect.SPY);
                }
                detachment.setEffectSpy(true);
            }
        }
    }

    /**
     * Linear search of treeCollections by column and row. Cell identity is not used, because
     * treeCollections may hold the same grid position as a different object.
     */
    private boolean isCellAdded(Cell cell) {
        for (int i = 0; i < treeCollections.size(); i++) {
            if (treeCollections.get(i).getColumn() == cell.getColumn()
                    && treeCollections.get(i).getRow() == cell.getRow()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restores the selection after a pause. The selected detachment is reselected, and when it was
     * waiting on the player's side its grid and sword markers are redrawn; in tutorial steps the
     * grid border stays hidden. It runs only when the detachment still has instances and either a
     * grid controller exists or a tutorial step is active.
     */
    public void reInitSelectedDetachmentsAfterPause() {
        if (selectedDetachments != null
                && selectedDetachments.getInfo().size() > 0
                && (closeGridController != null || interactiveController.getStep() > -1)) {
            // In a tutorial step the detachment is forced to WAIT so that it shows as movable
            // again.
            if (interactiveController.getStep() > -1) {
                selectedDetachments.setAct(Act.WAIT);
            }
            // The second argument shows the grid border only for waiting detachments.
            selectedCell(selectedDetachments.getCellDetachment(),
                    selectedDetachments.getAct() != null && selectedDetachments.getAct() == Act.WAIT);
            cloudBorderController.setVisibleCircle(false);
            if (selectedDetachments.getAct() != null
                    && selectedDetachments.getAct() == Act.WAIT
                    && selectedDetachments.getSide() == Side.PLAYER) {
                cloudBorderController.setVisibleCircle(true);
                // The grid is redrawn with the detachment's remaining steps as both range
                // arguments.
                updateCloseGrid(selectedDetachments.getCellDetachment(), selectedDetachments.getCountStep(), selectedDetachments.getCountStep());
                if (interactiveController.getStep() > -1) {
                    closeGridController.setVisibleBorder(false);
                }
                selectBotDetachment(selectedDetachments);
            }
            if (UserSettingsController.getInstance().getStep3dTutorial() == 3 || UserSettingsController.getInstance().getStep3dTutorial() == 4) {
                interactiveController.reInitBotDetachments();
            }
            selectedDetachments.updatePosition();
        }
    }

    /**
     * Builds a flat rectangle at height 1 spanning x 2 to 398 and z 2 to 396 (396 by 394 units),
     * with normal (0, -1, 0). Its vertices carry position, colour and texture coordinates for the
     * ellipse shader.
     */
    private void createEllipseOnTransparencyRect() {
        VertexAttribute position = new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position");
        VertexAttribute color = new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 3, "a_color");
        VertexAttribute texCoords = new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord");

        MeshBuilder meshBuilder = new MeshBuilder();
        meshBuilder.begin(new VertexAttributes(position, color, texCoords), GL20.GL_TRIANGLES);
        meshBuilder.rect(2, 1, 2,
                398, 1, 2,
                398, 1, 396,
                2, 1, 396,
                0, -1, 0);

        Mesh mesh = meshBuilder.end();

        EllipseOnTransparencyRectShader ellipseOnTransparencyRectShader = new EllipseOnTransparencyRectShader();
        ellipseOnTransparencyRectShader.init();

        finishCell = createRenderable(mesh, ellipseOnTransparencyRectShader, new Material(ColorAttribute.createDiffuse(Color.WHITE)));
    }

    /**
     * Wraps a mesh as a renderable drawn with the given shader: triangles over all indices from
     * offset 0, depth tested and blended by source alpha. meshPart.update recomputes the part's
     * centre and extents from the mesh.
     */
    private Renderable createRenderable(Mesh mesh, Shader shader, Material material) {
        final Renderable result = new Renderable();
        result.meshPart.mesh = mesh;
        result.meshPart.primitiveType = GL20.GL_TRIANGLES;
        result.material = material;
        result.shader = shader;
        // The size equals the index count, so the whole rectangle (two triangles, six indices) is
        // drawn.
        result.meshPart.size = mesh.getNumIndices();
        result.meshPart.offset = 0;
        result.material.set(new DepthTestAttribute(true));
        result.material.set(new BlendingAttribute(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, 1f)));
        result.meshPart.update();
        return result;
    }

    public Renderable getFinishCellModel() {
        return finishCell;
    }

    /**
     * Needs finishCell, which is built at the end of init.
     */
    public void setPositionFinishCellModel(Vector3 position) {
        finishCell.worldTransform.setTranslation(position);
    }

    /**
     * Draws the fire sprite with the fire shader in world space. Depth testing and depth writes
     * are on, blending is by source alpha, and u_time grows by each frame's delta. It needs
     * initWoundAnim to have run createFire, otherwise batch and fireProgram are null.
     */
    public void renderFire(float posX, float posY) {

        timeFire += Gdx.graphics.getDeltaTime();

        Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl20.glDepthMask(true);

        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        batch.setShader(fireProgram);
        batch.setProjectionMatrix(camera.combined);
        batch.begin();

        // The uniforms are set after begin, because SpriteBatch binds its shader in begin.
        batch.getShader().setUniformMatrix("u_projViewTrans", camera.combined);
        batch.getShader().setUniformf("u_time", timeFire);
        batch.getShader().setUniformMatrix("u_worldTrans", fireMatrix);
        fireSprite.draw(batch);

        batch.end();
    }

    public void setMovingUnits(boolean movingUnits) {
        isMovingUnits = movingUnits;
    }

    /**
     * Splits the wound sheet into 10 columns by 3 rows and the bang sheet into 4 by 4, reading
     * frames row by row. At 0.025 s per frame, the wound animation lasts 0.75 s and the bang 0.4
     * s. It also builds the fire assets, so renderFire and setPositionFire depend on this call.
     */
    public void initWoundAnim() {
        Texture textureWound = TextureFactory.ourInstance().getWound();
        Texture textureBang = TextureFactory.ourInstance().getBang();

        // Frame width is the sheet width divided by 10 and height the sheet height divided by 3,
        // so a 1000 by 300 sheet yields 100 by 100 frames.
        TextureRegion[][] regionsWound = TextureRegion.split(textureWound,
                textureWound.getWidth() / 10,
                textureWound.getHeight() / 3);
        TextureRegion[][] regionsBang = TextureRegion.split(textureBang,
                textureBang.getWidth() / 4,
                textureBang.getHeight() / 4);

        TextureRegion[] framesWound = new TextureRegion[30];
        TextureRegion[] framesBang = new TextureRegion[16];
        int index = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 10; j++) {
                framesWound[index++] = regionsWound[i][j];
            }
        }
        index = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                framesBang[index++] = regionsBang[i][j];
            }
        }
        woundAnimation = new Animation<TextureRegion>(0.025f, framesWound);
        bangAnimation = new Animation<TextureRegion>(0.025f, framesBang);

        createFire();
    }

    // Returns false when an unchecked neighbouring cell holds a bot detachment
    private boolean addTree(Cell cell) {

        // Scans the 3 by 3 block around the cell, clamped to columns 0 to 9 and rows 0 to 17. A
        // corner cell such as column 0, row 0 checks only its three neighbours, and cells already
        // marked checked are skipped.
        int row = cell.getRow();
        int column = cell.getColumn();
        int minX = Math.max(cell.getColumn() - 1, 0);
        int maxX = Math.min(cell.getColumn() + 1, 9);
        int minY = Math.max(cell.getRow() - 1, 0);
        int maxY = Math.min(cell.getRow() + 1, 17);
        for (int i = minX; i <= maxX; i++) {
            for (int m = minY; m <= maxY; m++) {
                if ((cellController.getCells()[i][m].getRow() != row || cellController.getCells()[i][m].getColumn() != column)
                        && !cellController.getCells()[i][m].isChecked()) {
                    if (cellController.getCells()[i][m].getIndexDetachment() != -1) {
                        Detachment d = getDetachmentByIndex(cellController.getCells()[i][m].getIndexDetachment(), Side.BOT);
                        if (d != null) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;

    }

    public ArrayList<Cell> getTreeCollections() {
        return treeCollections;
    }

    /**
     * Stores the grid model built for the cell with the given step counts. render draws it while
     * the border is visible.
     */
    public void updateCloseGrid(Cell cell, int index, int step) {
        close = closeGridController.WavePropagation(cell, index, step, true);
    }

    /**
     * True when no player detachment of any type has steps left. Unlike isPlayerMovesLeft, it only
     * counts and never passes the turn.
     */
    public boolean isLastDetachmentsBeforePassingTheMoveToTheBot() {
        int countDetachments = 0;
        if (archerController.baseCollections != null && archerController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment main : archerController.baseCollections.get(Side.PLAYER)) {
                if (main.getCountStep() > 0) {
                    countDetachments++;
                }
            }
        }

        if (spearmenController.baseCollections != null && spearmenController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment main : spearmenController.baseCollections.get(Side.PLAYER)) {
                if (main.getCountStep() > 0) {
                    countDetachments++;
                }
            }
        }
        if (swordsmanController.baseCollections != null && swordsmanController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment main : swordsmanController.baseCollections.get(Side.PLAYER)) {
                if (main.getCountStep() > 0) {
                    countDetachments++;
                }
            }
        }
        if (riderController.baseCollections != null && riderController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment main : riderController.baseCollections.get(Side.PLAYER)) {
                if (main.getCountStep() > 0) {
                    countDetachments++;
                }
            }
        }
        if (catapultController.baseCollections != null && catapultController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment main : catapultController.baseCollections.get(Side.PLAYER)) {
                if (main.getCountStep() > 0) {
                    countDetachments++;
                }
            }
        }
        if (boatController.baseCollections != null && boatController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment main : boatController.baseCollections.get(Side.PLAYER)) {
                if (main.getCountStep() > 0) {
                    countDetachments++;
                }
            }
        }
        if (countDetachments == 0) {
            return true;
        } else return false;
    }

    /**
     * Ambient light at 0.7 grey plus a directional light of the same colour shining along the
     * camera's view direction, so the camera must exist first.
     */
    private void createEnvironment() {
        environment = new Environment();
        environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.7f, 0.7f, 0.7f, 0.2f));
        environment.add(new DirectionalLight().set(0.7f, 0.7f, 0.7f,
                camera.direction.x, camera.direction.y, camera.direction.z));
    }

    /**
     * Removes the autosave runnable from the timer, which ends the 15-second chain.
     */
    public void stopTimer() {
        TimerController.removeCallbacks(runnable);
    }

    /**
     * Asks the world controller to recheck forest hiding for every archer, spearman, swordsman and
     * rider detachment on both sides. Catapults and boats are not included.
     */
    public void checkAllEffects() {
        if (archerController.baseCollections != null && archerController.baseCollections.size() > 0) {
            Iterator iter = archerController.baseCollections.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry pairs = (Map.Entry) iter.next();
                CopyOnWriteArrayList<Detachment> value = (CopyOnWriteArrayList<Detachment>) pairs.getValue();
                for (Detachment d : value) {
                    worldModelsController.checkForHideEffect(d.getCellDetachment());
                }
            }
        }
        if (spearmenController.baseCollections != null && spearmenController.baseCollections.size() > 0) {
            Iterator iter = spearmenController.baseCollections.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry pairs = (Map.Entry) iter.next();
                CopyOnWriteArrayList<Detachment> value = (CopyOnWriteArrayList<Detachment>) pairs.getValue();
                for (Detachment d : value) {
                    worldModelsController.checkForHideEffect(d.getCellDetachment());
                }
            }
        }
        if (swordsmanController.baseCollections != null && swordsmanController.baseCollections.size() > 0) {
            Iterator iter = swordsmanController.baseCollections.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry pairs = (Map.Entry) iter.next();
                CopyOnWriteArrayList<Detachment> value = (CopyOnWriteArrayList<Detachment>) pairs.getValue();
                for (Detachment d : value) {
                    worldModelsController.checkForHideEffect(d.getCellDetachment());
                }
            }
        }
        if (riderController.baseCollections != null && riderController.baseCollections.size() > 0) {
            Iterator iter = riderController.baseCollections.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry pairs = (Map.Entry) iter.next();
                CopyOnWriteArrayList<Detachment> value = (CopyOnWriteArrayList<Detachment>) pairs.getValue();
                for (Detachment d : value) {
                    worldModelsController.checkForHideEffect(d.getCellDetachment());
                }
            }
        }
    }

    /**
     * Unless paused, writes 0 under each detachment's index key and collects two strings per model
     * instance (updateData, then getUpdateString). The types are taken in the order archer,
     * swordsman, spearmen, rider, catapult, boat, and the list is then handed to the save
     * repository in that order.
     */
    public void saveGame(boolean isPause) {
        if (!isPause) {
            ArrayList<String> sizeTypeDetachment = new ArrayList<>();
            if (archerController != null && archerController.baseCollections != null) {
                Iterator iter = archerController.baseCollections.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry pairs = (Map.Entry) iter.next();
                    CopyOnWriteArrayList<Detachment> value = (CopyOnWriteArrayList<Detachment>) pairs.getValue();
                    for (Detachment d : value) {
                        // The per-detachment index key is reset to 0 before that detachment's
                        // instances are serialised.
                        GameEngineController.getShared().edit().putInt(String.valueOf(d.getCellDetachment().getIndexDetachment()), 0).apply();
                        for (InstancedInfo instance : d.getInfo()) {
                            sizeTypeDetachment.add(instance.updateData());
                            sizeTypeDetachment.add(instance.getUpdateString());
                        }
                    }
                }
            }
            if (swordsmanController != null && swordsmanController.baseCollections != null) {
                Iterator iter = swordsmanController.baseCollections.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry pairs = (Map.Entry) iter.next();
                    CopyOnWriteArrayList<Detachment> value = (CopyOnWriteArrayList<Detachment>) pairs.getValue();
                    for (Detachment d : value) {
                        GameEngineController.getShared().edit().putInt(String.valueOf(d.getCellDetachment().getIndexDetachment()), 0).apply();
                        for (InstancedInfo instance : d.getInfo()) {
                            sizeTypeDetachment.add(instance.updateData());
                            sizeTypeDetachment.add(instance.getUpdateString());
                        }
                    }
                }
            }
            if (spearmenController != null && spearmenController.baseCollections != null) {
                Iterator iter = spearmenController.baseCollections.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry pairs = (Map.Entry) iter.next();
                    CopyOnWriteArrayList<Detachment> value = (CopyOnWriteArrayList<Detachment>) pairs.getValue();
                    for (Detachment d : value) {
                        GameEngineController.getShared().edit().putInt(String.valueOf(d.getCellDetachment().getIndexDetachment()), 0).apply();
                        for (InstancedInfo instance : d.getInfo()) {
                            sizeTypeDetachment.add(instance.updateData());
                            sizeTypeDetachment.add(instance.getUpdateString());
                        }
                    }
                }
            }
            if (riderController != null && riderController.baseCollections != null) {
                Iterator iter = riderController.baseCollections.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry pairs = (Map.Entry) iter.next();
                    CopyOnWriteArrayList<Detachment> value = (CopyOnWriteArrayList<Detachment>) pairs.getValue();
                    for (Detachment d : value) {
                        GameEngineController.getShared().edit().putInt(String.valueOf(d.getCellDetachment().getIndexDetachment()), 0).apply();
                        for (InstancedInfo instance : d.getInfo()) {
                            sizeTypeDetachment.add(instance.updateData());
                            sizeTypeDetachment.add(instance.getUpdateString());
                        }
                    }
                }
            }
            if (catapultController != null && catapultController.baseCollections != null) {
                Iterator iter = catapultController.baseCollections.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry pairs = (Map.Entry) iter.next();
                    CopyOnWriteArrayList<Detachment> value = (CopyOnWriteArrayList<Detachment>) pairs.getValue();
                    for (Detachment d : value) {
                        GameEngineController.getShared().edit().putInt(String.valueOf(d.getCellDetachment().getIndexDetachment()), 0).apply();
                        for (InstancedInfo instance : d.getInfo()) {
                            sizeTypeDetachment.add(instance.updateData());
                            sizeTypeDetachment.add(instance.getUpdateString());
                        }
                    }
                }
            }
            if (boatController != null && boatController.baseCollections != null) {
                Iterator iter = boatController.baseCollections.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry pairs = (Map.Entry) iter.next();
                    CopyOnWriteArrayList<Detachment> value = (CopyOnWriteArrayList<Detachment>) pairs.getValue();
                    for (Detachment d : value) {
                        GameEngineController.getShared().edit().putInt(String.valueOf(d.getCellDetachment().getIndexDetachment()), 0).apply();
                        for (InstancedInfo instance : d.getInfo()) {
                            sizeTypeDetachment.add(instance.updateData());
                            sizeTypeDetachment.add(instance.getUpdateString());
                        }
                    }
                }
            }
            // A single repository update receives everything gathered, so a partial list is never
            // written.
            GameEngineController.getSave3DRepository().update(sizeTypeDetachment);
        }
    }

    /**
     * Starts the autosave chain. The runnable re-posts itself every 15 s until a pause or
     * stopTimer ends it.
     */
    public void saveGameEveryFifteenSeconds() {
        TimerController.postDelayed(runnable, 15000L);
    }

    /**
     * Draws a frame: clear to grey, the flat 2D cloud layer, the cloud borders, the move grid, the
     * plateau, the world models, then explosion particles, fire, terrain explosion marks, health
     * decals and damage animations. The tutorial overlay comes last and is drawn even when the
     * game is not running.
     */
    @Override
    public void render(float dt) {
        Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        Gdx.gl.glClearColor(0.6f, 0.6f, 0.6f, 1);

        // Also clears the coverage buffer bit when the surface uses coverage sampling.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT |
                (Gdx.graphics.getBufferFormat().coverageSampling ? GL20.GL_COVERAGE_BUFFER_BIT_NV : 0));

        if (isGameRunning && modelBatch != null) {
            spriteBatch.setProjectionMatrix(camera.combined);
            // Lifts the 2D sprite layer 100 units and rotates it -90 degrees about X so that it
            // lies on the ground in world space.
            spriteBatch.getTransformMatrix()
                    .idt()
                    .trn(0, 100, 0)
                    .rotate(Vector3.X, -90);
            spriteBatch.begin();
            // The cloud is advanced by a fixed 0.02 s per frame and drawn in the same call.
            cloud2d.draw(spriteBatch, 0.02f);
            spriteBatch.end();

            // The cloud borders are drawn in their own pass before the main model batch begins.
            cloudBorderController.renderBorders(camera, modelBatch);
            modelBatch.begin(camera);
            // The move grid is drawn only when a grid model exists and its border is switched on.
            if (close != null && closeGridController != null && closeGridController.isVisibleBorder()) {
                modelBatch.render(close);
            }
            if (platoController != null && platoController.getModelInstance() != null) {
                // Tutorial steps 1 and 2 draw the plateau with the HalfBlackPlato shader;
                // otherwise the default shader is used.
                if (interactiveController.getStep() == 1 || interactiveController.getStep() == 2) {
                    modelBatch.render(platoController.getModelInstance(), environment, halfBlackPlato);
                } else {
                    modelBatch.render(platoController.getModelInstance(), environment);
                }
            }
            worldModelsController.render(modelBatch, camera, environment, dt);
            modelBatch.end();

            if (isExplosion) {
                modelBatch.begin(camera);
                particleSystem.begin();
                // The explosion advances by a fixed 0.24 s per frame regardless of frame time, so
                // its length depends on the number of frames drawn.
                particleSystem.updateAndDraw(0.24f);
                particleSystem.end();
                modelBatch.render(particleSystem, environment);
                modelBatch.end();
            }

            // When the first controller completes, drawing stops and the effect is reset for the
            // next createBang. In ordinary play the selected cell is dropped as well.
            if (groundExplosion.getControllers().first().isComplete()) {
                isExplosion = false;
                groundExplosion.reset();
                if (interactiveController.getStep() == -1) {
                    cellController.setSelectedCell(null);
                }
            }

            // Effects that depend on loaded models wait until the world controller reports its
            // task completed.
            if (worldModelsController.isTaskCompleted) {
                if (isFire) {
                    renderFire(200f, 200f);
                }
                cellController.renderExplosionOnTerrain(camera);
                Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
                // Health and damage decals are drawn with depth testing but without depth writes,
                // so overlapping decals do not hide one another. The mask is turned back on
                // afterwards.
                Gdx.gl20.glDepthMask(false);

                healthController.render(camera);
                catapultController.renderDamageAnimation(camera, TypeObjects.Siege_Weapon);
                swordsmanController.renderDamageAnimation(camera, TypeObjects.Swordsman);
                spearmenController.renderDamageAnimation(camera, TypeObjects.Spearmen);
                archerController.renderDamageAnimation(camera, TypeObjects.Archer);
                boatController.renderDamageAnimation(camera, TypeObjects.Boat);
                riderController.renderDamageAnimation(camera, TypeObjects.Rider);
                Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
                Gdx.gl20.glDepthMask(true);
            }
        }

        // The tutorial overlay is drawn for any tutorial step, after everything else.
        if (interactiveController.getStep() > -1) {
            interactiveController.render(camera);
        }
    }

    /**
     * Draws tutorial outlines. While the tutorial step is below 4, it draws a red 400 by 400
     * rectangle at (centerX, 3, centerZ), tilted by the current camera axis. It needs a selected
     * cell, whose coordinates are read first.
     */
    public void drawShapeForTutorial(float centerX, float centerZ) {
        Gdx.gl20.glLineWidth(10);
        Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl20.glDepthMask(false);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        shapeRenderer.setProjectionMatrix(camera.combined);
        shapeRenderer.getTransformMatrix()
                .setToRotation(Vector3.X, 90);
        shapeRenderer.setColor(Color.WHITE);
        shapeRenderer.translate(cellController.getSelectedCell().getX(), cellController.getSelectedCell().getZ(), 5);
        shapeRenderer.end();

        Gdx.gl20.glLineWidth(5);
        if (interactiveController.getStep() < 4) {
            shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
            shapeRenderer.setProjectionMatrix(camera.combined);
            shapeRenderer.getTransformMatrix()
                    .setToRotation(Vector3.X, getCurrentAxis()).setTranslation(centerX, 3, centerZ);

            shapeRenderer.setColor(Color.RED);
            shapeRenderer.rect(0, 0, 400, 400);
            shapeRenderer.end();
            Gdx.gl20.glDisable(GL20.GL_DEPTH_TEST);
            Gdx.gl20.glDepthMask(true);
        }
    }

    /**
     * Asks every type controller to reveal its bot detachments.
     */
    public void showBotDetachments() {
        archerController.showDetachmentsBot();
        swordsmanController.showDetachmentsBot();
        spearmenController.showDetachmentsBot();
        riderController.showDetachmentsBot();
        catapultController.showDetachmentsBot();
        boatController.showDetachmentsBot();
    }

    /**
     * Sets isOnlyWound on the controller for that unit type. Other TypeObjects values, such as
     * terrain types, change nothing.
     */
    public void setOnlyWound(TypeObjects typeObjects) {
        switch (typeObjects) {
            case Archer:
                archerController.isOnlyWound = true;
                break;
            case Boat:
                boatController.isOnlyWound = true;
                break;
            case Rider:
                riderController.isOnlyWound = true;
                break;
            case Spearmen:
                spearmenController.isOnlyWound = true;
                break;
            case Swordsman:
                swordsmanController.isOnlyWound = true;
                break;
            case Siege_Weapon:
                catapultController.isOnlyWound = true;
                break;
        }
    }

    /**
     * Picks the first player detachment whose model bounding box the ray crosses, testing archers,
     * swordsmen, spearmen, riders, boats and catapults in that order, and returns its cell.
     * Returns null when the player has no detachments or nothing is hit.
     */
    private Cell tapOnModelOrPanel(Ray r) {

        ArrayList<Detachment> baseCollection = new ArrayList<>();

        if (archerController != null && archerController.baseCollections != null && archerController.baseCollections.get(Side.PLAYER) != null && archerController.baseCollections.get(Side.PLAYER).size() > 0) {
            baseCollection.addAll(archerController.baseCollections.get(Side.PLAYER));
        }
        if (swordsmanController != null && swordsmanController.baseCollections != null && swordsmanController.baseCollections.get(Side.PLAYER) != null && swordsmanController.baseCollections.get(Side.PLAYER).size() > 0) {
            baseCollection.addAll(swordsmanController.baseCollections.get(Side.PLAYER));
        }
        if (spearmenController != null && spearmenController.baseCollections != null && spearmenController.baseCollections.get(Side.PLAYER) != null && spearmenController.baseCollections.get(Side.PLAYER).size() > 0) {
            baseCollection.addAll(spearmenController.baseCollections.get(Side.PLAYER));
        }
        if (riderController != null && riderController.baseCollections != null && riderController.baseCollections.get(Side.PLAYER) != null && riderController.baseCollections.get(Side.PLAYER).size() > 0) {
            baseCollection.addAll(riderController.baseCollections.get(Side.PLAYER));
        }
        if (boatController != null && boatController.baseCollections != null && boatController.baseCollections.get(Side.PLAYER) != null && boatController.baseCollections.get(Side.PLAYER).size() > 0) {
            baseCollection.addAll(boatController.baseCollections.get(Side.PLAYER));
        }
        if (catapultController != null && catapultController.baseCollections != null && catapultController.baseCollections.get(Side.PLAYER) != null && catapultController.baseCollections.get(Side.PLAYER).size() > 0) {
            baseCollection.addAll(catapultController.baseCollections.get(Side.PLAYER));
        }

        if (baseCollection.size() == 0) return null;

        for (Detachment base : baseCollection) {

            for (InstancedInfo model : base.getInfo()) {
                // Bounding boxes are refreshed before each test because the models move between
                // taps.
                model.updateBoundingBox();

                if (Intersector.intersectRayBoundsFast(r, model.getBoundingBox())) {
                    return base.getCellDetachment();
                }
            }
        }
        return null;
    }

    public boolean boatPlayerLive() {
        return boatController.baseCollections != null && boatController.baseCollections.get(Side.PLAYER) != null && boatController.baseCollections.get(Side.PLAYER).size() > 0;
    }

    /**
     * Stops work that must not run while paused. It cancels the pending bot task, turns off fire
     * and instancing, cancels async world loading, and clears Bullet data when the world is not
     * done. Without a saved game it also clears the world and drops cell state, and the autosave
     * chain is stopped last.
     */
    @Override
    public void pause() {
        if (isFire) {
            isFire = false;
        }
        removeTask();
        ModelsCreatorByTypeController.ourInstance().disabledInstancing();
        if (worldModelsController != null) {
            worldModelsController.cancelAllAsync();
            if (!worldModelsController.isDone()) {
                worldModelsController.clearBullet();
            }

            if (GameEngineController.getSave3DRepository() == null || !GameEngineController.getSave3DRepository().isSaved()) {
                worldModelsController.clearWorld();
            }
        }
        if (GameEngineController.getSave3DRepository() == null || !GameEngineController.getSave3DRepository().isSaved()) {
            if (cellController != null) {
                cellController.dropping();
            }
        }
        stopTimer();
    }

    /**
     * Only restarts continuous rendering and the running flag; loadedDataAfterPause and resumeGame
     * do the heavier recovery.
     */
    @Override
    public void resume() {
        Gdx.graphics.setContinuousRendering(true);
        setGameRunning(true);
    }

    /**
     * Releases every battle resource, but only after endGame has set isEndGame; any earlier call
     * has no effect. Setting isDispose first lets close3dMap and endGame skip a second dispose.
     * The per-type controllers, cell controller and camera become null, so no method that reads
     * them may run afterwards.
     */
    @Override
    public void dispose() {
        if (isEndGame) {
            GameEngineController.getShared().edit().putBoolean("isDispose", true).apply();
            GameEngineController.getShared().edit().putBoolean("isPassing", false).apply();
            UserSettingsController.saveSelectedCell(-1, -1);
            fontFactory.dispose();
            fontFactory = null;
            archerController.dispose();
            groundExplosion.reset();
            billboardParticleBatch.end();
            spearmenController.dispose();
            swordsmanController.dispose();
            catapultController.dispose();
            riderController.dispose();
            boatController.dispose();
            if (debugDrawer != null) {
                debugDrawer.dispose();
            }
            cloudBorderController.dispose();
            flexBatch.dispose();
            fireShader.dispose();
            if (spriteBatch != null) {
                spriteBatch.dispose();
            }
            // The asset manager is cleared before being disposed and set to null, so its loaded
            // explosion is released too.
            cloud2d.dispose();
            assetManager.clear();
            assetManager.dispose();
            assetManager = null;
            camera = null;

            TextureFactory.ourInstance().dispose();
            worldModelsController.dispose();
            if (modelBatch != null) {
                modelBatch.dispose();
            }
            modelBatch = null;

            groundExplosion.dispose();
            sea = null;

            healthController.dispose();

            // Removing all effects before dropping the particle system keeps the explosion from
            // being drawn again.
            particleSystem.removeAll();

            particleSystem = null;
            groundExplosion = null;
            finishCell = null;

            billboardParticleBatch = null;

            waveShader.dispose();

            shapeRenderer.dispose();

            healthShader.dispose();

            closeGridController.dispose();
            platoController.dispose();
            ModelsCreatorByTypeController.ourInstance().dispose();
            cellController.dispose();
            cellController = null;
            PathFactory.ourInstance().dispose();

            if (cameraGroupStrategy != null) {
                cameraGroupStrategy.dispose();
            }
            archerController = null;
            spearmenController = null;
            swordsmanController = null;
            riderController = null;
            boatController = null;
            catapultController = null;

            isGameRunning = false;
            TimerController.removeCallbacks(runnable);
            soundManager.dispose();

            interactiveController.dispose();

            // The activity and fragment statics are cleared before the game controller reference
            // in the fragment is released.
            Map3DActivity.instance = null;
            if (Map3DFragment.myGdxGame != null) {
                Map3DFragment.myGdxGame.setToNullGameController();
            }
            Map3DFragment.myGdxGame = null;
            Map3DFragment.instance = null;

            // Finally drops every mesh that libGDX tracks for this application.
            Mesh.clearAllMeshes(Gdx.app);
        }
    }

    /**
     * Stops rendering and drops the static instance, leaving GL resources untouched.
     */
    public void deleteGameController() {
        setGameRunning(false);
        gameController = null;
    }

    /**
     * Resizes the camera viewport. A landscape size (width greater than height) also marks the
     * world controller done.
     */
    @Override
    public void resize(int width, int height) {
        camera.viewportWidth = width;
        camera.viewportHeight = height;
        camera.update();
        if (width > height) {
            worldModelsController.setDone(true);
        }
    }

    /**
     * Draws the sea twice, once on each side of the map; the second quad is mirrored (rotation 90
     * instead of -90, translation negated) and both are offset by the plateau X. The alpha uniform
     * is 1 only in tutorial steps 1 and 2.
     */
    public void renderOcean(float deltaTime) {
        // Wave time oscillates between 0 and 10
        if (!isSeaUp) {
            // time ping-pongs between 0 and 10. At 60 fps, with deltas of 1/60, it takes 600
            // frames to climb and 600 to fall.
            time += deltaTime;
            if (time >= 10) {
                isSeaUp = true;
            }
        } else {
            time -= deltaTime;
            if (time <= 0) {
                isSeaUp = false;
            }
        }

        // Depth testing stays on with writes off, so the sea never hides geometry drawn after it.
        Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl20.glDepthMask(false);
        flexBatch.getRenderContext().setDepthTesting(true);
        flexBatch.getRenderContext().setDepthMasking(false);
        flexBatch.setProjectionMatrix(camera.combined);
        flexBatch.begin();

        if (!WorldModelsController.ourInstance().mapType.equals(MapType.DESERT) && !WorldModelsController.ourInstance().mapType.equals(MapType.EUROPE)) {
            flexBatch.getTransformMatrix().setFromEulerAngles(-90, 90, 180).setTranslation(new Vector3(970 + platoController.getX(), 1, 1305));
        } else {
            flexBatch.getTransformMatrix().setFromEulerAngles(-90, 90, 180).setTranslation(new Vector3(900 + platoController.getX(), 1, 1360));
        }

        flexBatch.getShader().setUniformf("u_time", time);
        flexBatch.getShader().setUniformf("alpha", (Interactive3DController.ourInstance().getStep() == 1 || Interactive3DController.ourInstance().getStep() == 2) ? 1f : 0f);
        flexBatch.draw(sea);

        flexBatch.end();

        flexBatch.begin();
        if (!WorldModelsController.ourInstance().mapType.equals(MapType.DESERT) && !WorldModelsController.ourInstance().mapType.equals(MapType.EUROPE)) {
            flexBatch.getTransformMatrix().setFromEulerAngles(90, 90, 180).setTranslation(new Vector3(-970 - platoController.getX(), 1, -1305));
        } else {
            flexBatch.getTransformMatrix().setFromEulerAngles(90, 90, 180).setTranslation(new Vector3(-900 - platoController.getX(), 1, -1360));
        }
        flexBatch.getShader().setUniformf("u_time", time);
        flexBatch.getShader().setUniformf("alpha", (Interactive3DController.ourInstance().getStep() == 1 || Interactive3DController.ourInstance().getStep() == 2) ? 1f : 0f);
        flexBatch.draw(sea);
        flexBatch.end();
    }

    /*
     picks the tapped cell and selects, moves or attacks with a detachment
     */
    @Override
    public boolean tap(float x, float y, int count, int button) {

        // Swallows the tap while the bot has the turn (except in tutorial steps 2 and 3), while
        // units move, before completed() has created the ray callback, when the activity or its
        // startBattle view is absent, or while startBattle is anything other than INVISIBLE.
        if ((!isQueuePlayer && interactiveController.getStep() != 3 && interactiveController.getStep() != 2) || isMovingUnits || closestRayResultCallback == null
                || Map3DActivity.instance == null || Map3DActivity.instance.startBattle == null
                || Map3DActivity.instance.startBattle.getVisibility() != View.INVISIBLE) {
            return true;
        }

        // Disables the turn button at once on the UI thread. Each branch below that ends without
        // starting an action re-enables it, so the button stays off only while an action runs.
        if (Map3DActivity.instance != null) {
            GameEngineController.runOnUiThread(() -> {
                if (Map3DActivity.instance != null) {
                    Map3DActivity.instance.disabledTurnButton();
                }
            });
        }

        // Tutorial steps above 5 also let the interactive controller test the screen point against
        // its own clickable rectangles before the world pick.
        if(interactiveController.getStep() > 5){
            interactiveController.findClickRect(x, y);
        }

        // Builds a 7000-unit segment along the pick ray for Bullet's rayTest. The callback is
        // reset (no object, hit fraction 1) before each test so that an earlier tap's hit cannot
        // leak into this one.
        Ray ray = camera.getPickRay(x, y);
        Vector3 from = new Vector3();
        Vector3 to = new Vector3();
        from.set(ray.origin);
        to.set(ray.direction).scl(7000).add(from);
        closestRayResultCallback.setCollisionObject(null);
        closestRayResultCallback.setClosestHitFraction(1f);
        closestRayResultCallback.setRayFromWorld(from);
        closestRayResultCallback.setRayToWorld(to);
        worldModelsController.getCollisionWorld().rayTest(from, to, closestRayResultCallback);
        // A hit on a player detachment's bounding box wins over the terrain hit, so tapping a tall
        // model selects its own cell and not the ground behind it.
        Cell cell = tapOnModelOrPanel(ray);//tap on detachment

        if (closestRayResultCallback.hasHit() || cell != null) {
            Vector3 worldHit = new Vector3();
            closestRayResultCallback.getHitPointWorld(worldHit);
            // Only when no detachment was hit is the world hit point mapped to a grid cell by its
            // x and z.
            if (cell == null) {
                cell = cellController.getTapCell(worldHit.x, worldHit.z);//tap on map
            }

            // Orders are handled only on the player's turn or once the tutorial has started; in
            // any other case the turn button is just re-enabled.
            if (cell != null && (isQueuePlayer || interactiveController.isTutorialStart)  ) {

                /*tap when select free place*/
                if (interactiveController.getStep() == 2 || interactiveController.getStep() == 3 || interactiveController.getStep() == -1) {
                        /*
                        you try to select the place of the detachment on the lake or during an explosion
                         */
                    if (isExplosion || cell.getGround() == TypeObjects.Sea || cell.getGround() == TypeObjects.Lake) {
                        // A lake, or any land tile during an explosion, clears the selection in
                        // ordinary play and ends the tap. A sea tile falls through to the code
                        // below, where boats and catapults can target it.
                        if (cell.getGround() != TypeObjects.Sea) {
                            if (interactiveController.getStep() == -1 && !isMovingUnits) {
                                unSelectedCell(cell);
                                cellController.setSelectedCell(null);
                                setToNullSelectedCell();
                                if (Map3DActivity.instance != null) {
                                    GameEngineController.runOnUiThread(() -> {
                                        if (Map3DActivity.instance != null) {
                                            Map3DActivity.instance.enabledTurnButton();
                                        }
                                    });
                                }
                            }
                            return true;
                        }
                    }

                    // Looks up a player detachment on the tapped cell. null means the cell is
                    // empty or holds a bot detachment, which the branches below treat as a
                    // possible target.
                    Detachment detachment = getDetachmentByIndex(cell.getIndexDetachment(), Side.PLAYER);
                    Cell selectCellController = cellController.getSelectedCell();
                    // With no current selection, the tap can only select a player detachment or
                    // clear state.
                    if (selectCellController == null) {
                        /*detachment on this cell */
                        if (cell.getIndexDetachment() != -1 && detachment != null) {

                            /*tutorial step and the detachment is not a boat*/
                            if (interactiveController.getStep() == 2 && detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat) {
                                // Tutorial step 2: isAccessCellForSelected always returns true,
                                // but may first hide a neighbouring player detachment to make
                                // room. The selection then shows the move grid. It either reveals
                                // a hidden bot detachment nearby or, on the first visit (isMoveBot
                                // unset), places a scripted bot swordsman next to the cell through
                                // randTypeObjectArmy.
                                if (isAccessCellForSelected(cell)) {
                                    selectedCell(cell, true);
                                    updateCloseGrid(cell, detachment.getCountStep(), detachment.getCountStep());
                                    if (GameEngineController.getShared().getBoolean("isMoveBot", false) && interactiveController.secretDetachmentIsNear()) {
                                        interactiveController.showHideDetachment();
                                    } else {
                                        GameEngineController.getShared().edit().putBoolean("isMoveBot", true).apply();
                                        randTypeObjectArmy(cell);
                                    }
                                    selectBotDetachment(detachment);
                                }
                            } else if (interactiveController.getStep() == -1) {
                                /*select only if the detachment still has steps left*/
                                if (detachment.getCountStep() > 0 && detachment.isAllowed()) {
                                    // In ordinary play a detachment is selectable only while it
                                    // still has steps and is allowed to act. Boats are passed
                                    // move=false, so no grid border is shown for them.
                                    updateCloseGrid(cell, detachment.getCountStep(), detachment.getCountStep());
                                    selectedCell(cell, detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat);
                                    // Concealment is re-evaluated on every selection, so bot
                                    // detachments in forests near the player become visible before
                                    // a target is picked.
                                    hideDetachmentsBotWithEffectTree();
                                    selectBotDetachment(detachment);
                                } else {
                                    if (Map3DActivity.instance != null) {
                                        GameEngineController.runOnUiThread(() -> {
                                            if (Map3DActivity.instance != null) {
                                                Map3DActivity.instance.enabledTurnButton();
                                            }
                                        });
                                    }
                                }
                            }
                        } else {
                            //free cell - unselect cell
                            if (interactiveController.getStep() == -1) {
                                // Tapping an empty or bot cell with nothing selected just clears
                                // state and ends the tap.
                                unSelectedCell(cell);
                                cellController.setSelectedCell(null);
                                setToNullSelectedCell();
                                if (Map3DActivity.instance != null) {
                                    GameEngineController.runOnUiThread(() -> {
                                        if (Map3DActivity.instance != null) {
                                            Map3DActivity.instance.enabledTurnButton();
                                        }
                                    });
                                }
                                return true;
                            }
                        }
                    } else if (cellController.getSelectedCell().equals(cell)) {
                        /*tap on the already selected cell - unselect cell*/
                        if (interactiveController.getStep() == -1) {
                            // Tapping the selected cell again deselects it; setToNullSelectedCell
                            // clears the stored cell.
                            unSelectedCell(cell);
                            setToNullSelectedCell();
                            if (Map3DActivity.instance != null) {
                                GameEngineController.runOnUiThread(() -> {
                                    if (Map3DActivity.instance != null) {
                                        Map3DActivity.instance.enabledTurnButton();
                                    }
                                });
                            }
                            return true;
                        }
                    } else if (cellController.getSelectedCell() != null) {
                        // A tap outside the reachable grid falls through only when it lands on
                        // another player detachment or when a catapult or boat is selected, since
                        // those can act beyond the grid. Any other tap outside the grid clears the
                        // selection and ends.
                        if (!closeGridController.isSelectedCellOnGrid(cell)) {
                            if (detachment != null || (selectedDetachments != null && (selectedDetachments.getTypeObjects() == TypeObjects.Siege_Weapon || selectedDetachments.getTypeObjects() == TypeObjects.Boat))) {

                            } else {
                                    if (interactiveController.getStep() == -1 && !isMovingUnits) {
                                        unSelectedCell(cell);
                                        cellController.setSelectedCell(null);
                                        setToNullSelectedCell();
                                        if (Map3DActivity.instance != null) {
                                            GameEngineController.runOnUiThread(() -> {
                                                if (Map3DActivity.instance != null) {
                                                    Map3DActivity.instance.enabledTurnButton();
                                                }
                                            });
                                        }
                                    }
                                return true;
                            }
                        }

                        // Saved before the order code runs, because the catapult branch needs to
                        // know whether the target cell lies inside the grid.
                        boolean isSelectedCellOnGrid = closeGridController.isSelectedCellOnGrid(cell);


                        // Tapping another player detachment outside tutorial step 3 switches the
                        // selection to it when it can still act; otherwise only the old selection
                        // is cleared.
                        if ((detachment != null && interactiveController.getStep() != 3)) {
                            if (interactiveController.getStep() == -1 && !isMovingUnits) {
                                unSelectedCell(cell);
                                cellController.setSelectedCell(null);
                                if (detachment.isAllowed() && detachment.getCountStep() > 0) {
                                    if (detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat) {
                                        updateCloseGrid(cell, detachment.getCountStep(), detachment.getCountStep());
                                    }

                                    selectedCell(cell, detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat);
                                    hideDetachmentsBotWithEffectTree();

                                    selectBotDetachment(detachment);
                                }
                            }
                        } else {


                            // From here on the tap is an order for the selected player detachment:
                            // move to the cell, or attack the bot detachment standing on it.
                            if (interactiveController.getStep() == -1) {
                                unSelectedCell(cell);
                            /*reset the saved selected cell*/
                                UserSettingsController.saveSelectedCell(-1, -1);
                            }
                            TypeObjects typeDetachmentPlayer = getTypeObjects(cellController.getSelectedCell().getIndexDetachment(), Side.PLAYER);
                            Detachment detachmentBot = null;
                            if (cell.getIndexDetachment() > -1) {
                                detachmentBot = getDetachmentByIndex(cell.getIndexDetachment(), Side.BOT);
                            }
                            // The order goes ahead when the selected cell holds a player
                            // detachment and the target cell is empty, or holds a living bot
                            // detachment with a decal whose animation id is null, or the 3D
                            // tutorial has ended, or, during the tutorial, isBoatAlone is set.
                            if (typeDetachmentPlayer != null && (detachmentBot == null || (detachmentBot != null &&
                                    detachmentBot.getAct() != Act.DEAD &&
                                    (detachmentBot.getIdAnim() == null ||
                                            UserSettingsController.getInstance().is3DTutorialEnd() ||
                                            (!UserSettingsController.getInstance().is3DTutorialEnd() && ourInstance().isBoatAlone)) && detachmentBot.getTestDecalActors() != null))) {

                                // An attacked bot that the grid marks as a bot unit and that is
                                // not hiding as a spy has its decal shown. Riders get POWER, and
                                // the other types have the effect icon cleared.
                                if (detachmentBot != null && detachmentBot.getTestDecalActors() != null && CloseGridController.ourInstance().isBotUnit(detachmentBot.getCellDetachment()) && detachmentBot.getEffect() != Effect.SPY) {
                                    detachmentBot.getTestDecalActors().setRender(true);
                                    if (detachmentBot.getTypeObjects() == TypeObjects.Rider) {
                                        detachmentBot.setEffect(Effect.POWER);
                                    } else {
                                        detachmentBot.getTestDecalActors().setNoneEffect();
                                    }
                                    detachmentBot.getTestDecalActors().updateUI();
                                }
                                // In tutorial step 3 only a bot standing exactly on the tapped
                                // cell counts as the target.
                                if (detachmentBot != null && interactiveController.getStep() == 3 && detachmentBot.getCellDetachment() != cell) {
                                    detachmentBot = null;
                                }
                                // getPath receives the mover type, a catapult flag and a
                                // boat-target flag. A null result means no route, which only
                                // archers may ignore below.
                                ArrayList<Cell> path = closeGridController.getPath(cell, typeDetachmentPlayer == TypeObjects.Siege_Weapon, selectedDetachments, typeDetachmentPlayer, detachmentBot != null && detachmentBot.getInfo().get(0).getTypeObjects() == TypeObjects.Boat);

                                // Boats never walk. A selected boat attacks the tapped cell
                                // directly when it is open ground, a hill or sea with a detachment
                                // on it, or any forest cell.
                                if ((typeDetachmentPlayer == TypeObjects.Boat &&
                                        (cell.getGround() == TypeObjects.Nothing || cell.getGround() == TypeObjects.Hill || cell.getGround() == TypeObjects.Sea) &&
                                        cell.getIndexDetachment() > -1) ||
                                        (typeDetachmentPlayer == TypeObjects.Boat && cell.getGround() == TypeObjects.Tree)) {
                                    /*the boat attacks the tapped cell*/
                                    if (detachmentBot != null && detachmentBot.getCellDetachment().getGround() == TypeObjects.Tree) {
                                        /*show the bot detachment's decal*/
                                        detachmentBot.getTestDecalActors().setRender(true);
                                    }

                                    boatController.attack(cell);
                                } else if ((path != null && typeDetachmentPlayer != TypeObjects.Boat) || typeDetachmentPlayer == TypeObjects.Archer) {
                                    if (path == null) {
                                        path = new ArrayList<>();

                                    }

                                    // A bot boat on the sea is appended as the final cell so that
                                    // the path ends at the target.
                                    if (detachmentBot != null && detachmentBot.getInfo().get(0).getTypeObjects() == TypeObjects.Boat && cell.getGround() == TypeObjects.Sea) {
                                        path.add(cell);
                                    }

                                    // Tutorial step 3 accepts only an attack on the first bot
                                    // swordsman, while ordinary play (step -1) accepts any target.
                                    if ((interactiveController.getStep() == 3 && detachmentBot != null && swordsmanController.baseCollections.get(Side.BOT) != null &&
                                            !swordsmanController.baseCollections.get(Side.BOT).isEmpty() &&
                                            detachmentBot.equals(swordsmanController.baseCollections.get(Side.BOT).get(0))) || interactiveController.getStep() == -1) {

                                        // The tutorial close control is made unclickable while the
                                        // order runs, and the tutorial step moves forward.
                                        if (Interactive3DController.ourInstance().close != null) {
                                            Interactive3DController.ourInstance().close.setClickable(false);
                                        }
                                        if (interactiveController.getStep() > -1) {
                                            interactiveController.incStep();
                                        }

                                        // Each type's controller carries out the order; the
                                        // boolean tells it whether the path ends in an attack.
                                        if (typeDetachmentPlayer == TypeObjects.Rider) {
                                            riderController.moveRider(path, detachmentBot != null);
                                        } else if (typeDetachmentPlayer == TypeObjects.Archer) {
                                            // An archer with no route but with a target shoots
                                            // from where it stands, so the path becomes just [own
                                            // cell, target cell].
                                            if (path.size() == 0 && detachmentBot != null) {
                                                path.add(cellController.getSelectedCell());
                                                path.add(cell);
                                            }
                                            if (detachmentBot != null && detachmentBot.getCellDetachment().getGround() == TypeObjects.Tree) {
                                                detachmentBot.getTestDecalActors().setRender(true);
                                            }
                                            archerController.moveArcher(path, detachmentBot != null);
                                        } else if (typeDetachmentPlayer == TypeObjects.Swordsman) {
                                            swordsmanController.move(path, detachmentBot != null);
                                        } else if (typeDetachmentPlayer == TypeObjects.Spearmen) {
                                            spearmenController.moveSpearman(path, detachmentBot != null);
                                        } else if (typeDetachmentPlayer == TypeObjects.Siege_Weapon) {
                                            // Catapults also fire from where they stand, with a
                                            // two-cell path, when no route exists.
                                            if (path.size() == 0) {
                                                path.add(cellController.getSelectedCell());
                                                path.add(cell);
                                            }
                                            /*empty cell within the grid*/
                                            if (detachmentBot == null && isSelectedCellOnGrid) {
                                                // -2 marks a plain catapult move to an empty cell
                                                // inside the grid; calcDamageAfterPause removes dead
                                                // units only when the value is 1.
                                                isCalcDamage = -2;
                                                catapultController.move(path, false);
                                            } else if (detachmentBot == null && cell.getGround() != TypeObjects.Tree) {
                                                //destroy bones
                                                removeBones();
                                                // An empty non-forest cell outside the grid cancels
                                                // the catapult order: its bones were just removed
                                                // and the selection is dropped.
                                                unSelectedCell(cell);
                                                cellController.setSelectedCell(null);
                                                if (Map3DActivity.instance != null) {
                                                    GameEngineController.runOnUiThread(() -> {
                                                        if (Map3DActivity.instance != null) {
                                                            Map3DActivity.instance.enabledTurnButton();
                                                        }
                                                    });
                                                }
                                            } else {
                                                // Anything else, such as a bot target or an empty
                                                // forest cell, is fired at. A forest-hidden bot
                                                // target has its decal shown so that the hit is
                                                // visible.
                                                if (detachmentBot == null)                              {
                                                    isCalcDamage = -2;
                                                }
                                                if (detachmentBot != null && detachmentBot.getCellDetachment().getGround() == TypeObjects.Tree) {
                                                    detachmentBot.getTestDecalActors().setRender(true);
                                                }
                                                catapultController.move(path, true);
                                            }
                                        }
                                    }
                                } else {
                                    // With no usable route in ordinary play the selection is
                                    // dropped and the turn button returns.
                                    if (interactiveController.getStep() == -1) {
                                        /*free cell - unselect cell and set null*/
                                        unSelectedCell(cell);
                                        cellController.setSelectedCell(null);
                                        setToNullSelectedCell();
                                        if (Map3DActivity.instance != null) {
                                            GameEngineController.runOnUiThread(() -> {
                                                if (Map3DActivity.instance != null) {
                                                    Map3DActivity.instance.enabledTurnButton();
                                                }
                                            });
                                        }
                                    }
                                }

                            }
                        }
                    }
                } else if (interactiveController.getStep() == -1 && !isMovingUnits) {
                    unSelectedCell(cell);
                    cellController.setSelectedCell(null);
                    setToNullSelectedCell();
                    if (Map3DActivity.instance != null) {
                        GameEngineController.runOnUiThread(() -> {
                            if (Map3DActivity.instance != null) {
                                Map3DActivity.instance.enabledTurnButton();
                            }
                        });
                    }
                }
            } else {
                // The tapped cell could not be used for an order, so only the turn button is
                // re-enabled.
                if (Map3DActivity.instance != null) {
                    GameEngineController.runOnUiThread(() -> {
                        if (Map3DActivity.instance != null) {
                            Map3DActivity.instance.enabledTurnButton();
                        }
                    });
                }
            }
        } else {
                    /*if tap not cell model*/
            if (Map3DActivity.instance != null) {
                // Neither the ray nor a model hit anything.
                GameEngineController.runOnUiThread(() -> {
                    if (Map3DActivity.instance != null) {
                        Map3DActivity.instance.enabledTurnButton();
                    }
                });
            }
        }

        // Every path returns true, so the detector treats each tap as handled.
        return true;
    }

    /**
     * Makes the bot detachment at this index fully visible, including its decal and, when it has
     * guns, the gun at the same index as each instance. Nothing happens when no bot holds that
     * index.
     */
    public void showDetachment(int indexCell) {
        Detachment detachment = getDetachmentByIndex(indexCell, Side.BOT);
        if (detachment != null) {
            for (int i = 0; i < detachment.getInfo().size(); i++) {
                detachment.getInfo().get(i).setVisible(true);
                detachment.getInfo().get(i).setRender(true);
                if (detachment.getGuns().size() > 0) {
                    detachment.getGuns().get(i).setVisible(true);
                    detachment.getGuns().get(i).setRender(true);
                }
            }
            detachment.getTestDecalActors().setRender(true);
        }
    }

    /* test if no more units Player */
    public boolean isAllDeathPlayer(boolean isSeaBattle) {
        // Boats count as survivors only in a sea battle. A land battle in which only boats remain
        // counts as a loss and clears isPlayerWin.
        boolean isAllDeath = true;

        if (archerController.baseCollections.get(Side.PLAYER) != null && archerController.baseCollections.get(Side.PLAYER).size() > 0) {
            isAllDeath = false;
        }
        if (swordsmanController.baseCollections.get(Side.PLAYER) != null && swordsmanController.baseCollections.get(Side.PLAYER).size() > 0) {
            isAllDeath = false;
        }
        if (spearmenController.baseCollections.get(Side.PLAYER) != null && spearmenController.baseCollections.get(Side.PLAYER).size() > 0) {
            isAllDeath = false;
        }
        if (riderController.baseCollections.get(Side.PLAYER) != null && riderController.baseCollections.get(Side.PLAYER).size() > 0) {
            isAllDeath = false;
        }
        if (catapultController.baseCollections.get(Side.PLAYER) != null && catapultController.baseCollections.get(Side.PLAYER).size() > 0) {
            isAllDeath = false;
        }
        if(isSeaBattle) {
            if (boatController.baseCollections.get(Side.PLAYER) != null && boatController.baseCollections.get(Side.PLAYER).size() > 0) {
                isAllDeath = false;
            }
        }
        if(isAllDeath){
            isPlayerWin = false;
        }
        return isAllDeath;
    }

    /*
    returns true at once if a neighbouring cell is free land; otherwise hides a neighbouring player detachment
     */
    private boolean isAccessCellForSelected(Cell cell) {
        // Clears any remembered hidden detachment first. It returns true at once when one of the
        // four orthogonal neighbours (row+1, row-1, column-1, column+1) lies inside the 10 by 18
        // grid, is not sea or lake, and is empty.
        UserSettingsController.getInstance().setHideDetachment(-1);
        if ((cell.getRow() + 1 <= 17 && cellController.getCells()[cell.getColumn()][cell.getRow() + 1].getGround() != TypeObjects.Sea && cellController.getCells()[cell.getColumn()][cell.getRow() + 1].getGround() != TypeObjects.Lake && cellController.getCells()[cell.getColumn()][cell.getRow()+1].getIndexDetachment() == -1)) {
            return true;
        }
        if ((cell.getRow() - 1 >= 0 && cellController.getCells()[cell.getColumn()][cell.getRow() - 1].getGround() != TypeObjects.Sea && cellController.getCells()[cell.getColumn()][cell.getRow() - 1].getGround() != TypeObjects.Lake && cellController.getCells()[cell.getColumn()][cell.getRow()-1].getIndexDetachment() == -1)) {
            return true;
        }
        if ((cell.getColumn() - 1 >= 0 && cellController.getCells()[cell.getColumn() - 1][cell.getRow()].getGround() != TypeObjects.Sea && cellController.getCells()[cell.getColumn() - 1][cell.getRow()].getGround() != TypeObjects.Lake && cellController.getCells()[cell.getColumn()-1][cell.getRow()].getIndexDetachment() == -1)) {
            return true;
        }
        if ((cell.getColumn() + 1 <= 9 && cellController.getCells()[cell.getColumn() + 1][cell.getRow()].getGround() != TypeObjects.Sea && cellController.getCells()[cell.getColumn() + 1][cell.getRow()].getGround() != TypeObjects.Lake && cellController.getCells()[cell.getColumn()+1][cell.getRow()].getIndexDetachment() == -1)) {
            return true;
        }
        // Otherwise it picks a neighbouring player detachment: row+1 first, then only the first of
        // column-1, column+1, row-1 whose index is in range. At column 3, for example, the
        // column+1 and row-1 neighbours are not looked at. The result is true either way.
        Detachment detachment = cell.getRow() + 1 <= 17
                ? getDetachmentByIndex(cellController.getCells()[cell.getColumn()][cell.getRow() + 1].getIndexDetachment(), Side.PLAYER)
                : null;
        if (detachment == null && cell.getColumn() - 1 >= 0) {
            detachment = getDetachmentByIndex(cellController.getCells()[cell.getColumn() - 1][cell.getRow()].getIndexDetachment(), Side.PLAYER);
        } else if (detachment == null && cell.getColumn() + 1 <= 9) {
            detachment = getDetachmentByIndex(cellController.getCells()[cell.getColumn() + 1][cell.getRow()].getIndexDetachment(), Side.PLAYER);
        } else if (detachment == null && cell.getRow() - 1 >= 0) {
            detachment = getDetachmentByIndex(cellController.getCells()[cell.getColumn()][cell.getRow() - 1].getIndexDetachment(), Side.PLAYER);
        }
        if (detachment != null) {
            /* hide the neighbouring player detachment and remember it */
            UserSettingsController.getInstance().setHideDetachment(detachment.getCellDetachment().getIndexDetachment());
            // Hides every instance, every matching gun and the decal, and remembers the index
            // through UserSettingsController so that backHideUserDetachment can undo it.
            for (int i = 0; i < detachment.getInfo().size(); i++) {
                detachment.getInfo().get(i).setRender(false);
                detachment.getInfo().get(i).setVisible(false);
                if (detachment.getGuns().size() > 0) {
                    detachment.getGuns().get(i).setVisible(false);
                    detachment.getGuns().get(i).setRender(false);
                }
            }
            detachment.getTestDecalActors().setRender(false);
            detachment.getTestDecalActors().updateUI();
            interactiveController.hideUserDetachment = true;
        }
        return true;
    }

    /**
     * Undoes isAccessCellForSelected: shows the remembered player detachment again and clears the
     * remembered index. Nothing happens when no such detachment exists.
     */
    public void backHideUserDetachment() {
        Detachment d = getDetachmentByIndex(UserSettingsController.getInstance().getHideIndex(), Side.PLAYER);
        if (d != null) {
            for (int i = 0; i < d.getInfo().size(); i++) {
                d.getInfo().get(i).setRender(true);
                d.getInfo().get(i).setVisible(true);
                if (d.getGuns().size() > 0) {
                    d.getGuns().get(i).setVisible(true);
                    d.getGuns().get(i).setRender(true);
                }
            }
            d.getTestDecalActors().setRender(true);
            UserSettingsController.getInstance().setHideDetachment(-1);
            interactiveController.hideUserDetachment = false;
        }
    }

    /**
     * Resets the setAttackers and setDefence markers to -1 on the controller for this detachment's
     * type; other types change nothing.
     */
    public void resetAttackersAndDefence(Detachment detachment) {
        switch (detachment.getTypeObjects()) {
            default:
                break;
            case Siege_Weapon:
                catapultController.setAttackers(-1);
                catapultController.setDefence(-1);
                break;
            case Archer:
                archerController.setAttackers(-1);
                archerController.setDefence(-1);
                break;
            case Swordsman:
                swordsmanController.setAttackers(-1);
                swordsmanController.setDefence(-1);
                break;
            case Spearmen:
                spearmenController.setAttackers(-1);
                spearmenController.setDefence(-1);
                break;
            case Rider:
                riderController.setAttackers(-1);
                riderController.setDefence(-1);
                break;
            case Boat:
                boatController.setAttackers(-1);
                boatController.setDefence(-1);
                break;
        }
    }

    /**
     * Resets the setAttackers and setDefence markers to -1 on all six controllers at once.
     */
    public void resetAttackersAndDefence() {
        swordsmanController.setAttackers(-1);
        swordsmanController.setDefence(-1);

        archerController.setAttackers(-1);
        archerController.setDefence(-1);

        boatController.setAttackers(-1);
        boatController.setDefence(-1);

        riderController.setAttackers(-1);
        riderController.setDefence(-1);

        catapultController.setAttackers(-1);
        catapultController.setDefence(-1);

        spearmenController.setAttackers(-1);
        spearmenController.setDefence(-1);
    }

    //Обнуляет значение мертвых юнитов
    public void resetSaveDeadUnitsOnRightPanel() {
        // Resets the keys from "1totalDead" up to "<sumIndex>totalDead". sumIndex comes from
        // setIndexesDetachment and defaults to 50; for example, a sumIndex of 12 resets 12 keys.
        for (int i = 1; i <= GameEngineController.getShared().getInt("sumIndex", 50); i++) {
            GameEngineController.getShared().edit().putInt(String.valueOf(i) + "totalDead", 0).apply();
        }
    }

    /**
     * Ends the battle. It releases the ray callback, stops autosave, clears saved 3D state,
     * applies population losses and, when the player lost a defence, plunders resources above
     * storage capacity. It then records messages, dialog and invasion state through
     * generateDialogAndMessage and closes the activity. It needs Map3DActivity.instance for the
     * start-state armies.
     */
    public void endGame(boolean isDispose) {
        OnOneClickListener.globalClick(true);

        if (closestRayResultCallback != null)
            closestRayResultCallback.dispose();
        closestRayResultCallback = null;


        isEndGame = true;
        isGameRunning = false;
        GameEngineController.getSave3DRepository().setMapOpen(false);
        GameEngineController.getSave3DRepository().clearAllTable();
        stopTimer();
        UserSettingsController.getInstance().saveButtonPressStart(false);
        UserSettingsController.saveSelectedCell(-1, -1);
        UserSettingsController.getInstance().setTargetBot(-1);
        isFire = false;

        if (GameEngineController.getSave3DGameController() != null)
            GameEngineController.getSave3DGameController().dispose();

        Invasion invasion = InvasionController.getInstance().getInvasionById(invasionId);

        double percentLossMapPopulation;
        double percentLossEnemyPopulation;
        Country enemyCountry;
        int gemsReward = 0;
        BigDecimal percentInsideMap;
        BigDecimal percentInsideEnemy;

        if (isPlayerWin) {
            // The winner loses a small fraction of population and the loser whole units of it:
            // with draws of 4 and 2, the player loses 0.4 and the enemy 2, in the units that
            // decreasingCountryPopulation takes.
            percentLossMapPopulation = (double) RandomHelper.randomBetween(1, 10) / 10;
            percentLossEnemyPopulation = (double) RandomHelper.randomBetween(1, 3);
            PlayerCountry.getInstance().getMainResources().setRatingAfterWar(true);

            // enemyCountry is whichever side of the invasion is not the player.
            if (invasion.getTargetCountryId() != PlayerCountry.getInstance().getId())
                enemyCountry = CountriesController.getInstance().getCountryById(invasion.getTargetCountryId());
            else
                enemyCountry = CountriesController.getInstance().getCountryById(invasion.getInvaderCountryId());

        } else {
            percentLossMapPopulation = (double) RandomHelper.randomBetween(1, 3);
            percentLossEnemyPopulation = (double) RandomHelper.randomBetween(1, 10) / 10;
            PlayerCountry.getInstance().getMainResources().setRatingAfterWar(false);

            UpdatesListener.update(MilitaryActionsUpdated.class); //обновление вкладки военные действия
            CalendarController.getInstance().updateMovementOnMapDialog();

            if (invasion.getTargetCountryId() != PlayerCountry.getInstance().getId())
                enemyCountry = CountriesController.getInstance().getCountryById(invasion.getTargetCountryId());
            else
                enemyCountry = CountriesController.getInstance().getCountryById(invasion.getInvaderCountryId());
        }

        // Gems are computed only when the enemy is the invasion target, that is, when the player
        // invaded, from both sides' start-state military potentials. They are paid further down
        // only on a win.
        if (enemyCountry.getId() == invasion.getTargetCountryId()) {//вычисляется количество самоцветов
            percentInsideMap = new BigDecimal(PlayerCountry.getInstance().getMilitaryTotalPotential(Map3DActivity.instance.getStartStateArmy("player")));
            percentInsideEnemy = new BigDecimal(enemyCountry.getMilitaryTotalPotential(Map3DActivity.instance.getStartStateArmy("enemy")));
            gemsReward = InvasionController.getInstance().getGemsReward(percentInsideMap, percentInsideEnemy);
        }

        InvasionController.getInstance().decreasingCountryPopulation(PlayerCountry.getInstance().getPopulationSegments(), percentLossMapPopulation);
        InvasionController.getInstance().decreasingCountryPopulation(enemyCountry, percentLossEnemyPopulation);


        boolean shouldIShowPopUp = true;

        // Plunder happens only when the player lost while defending.
        if (!isPlayerWin && (invasion.getTargetCountryId() == PlayerCountry.getInstance().getId())) { //map in defence //игрок в обороне
            enemyCountry.isBarbarian();

            int randInt = RandomHelper.randomBetween(1, 1);
            if (randInt == 1) {//враг грабит игрока
                StorageController storageController = GameEngineController.getInstance().getStorageController();

                MilitaryResources militaryResourcesAttacker = PlayerCountry.getInstance().getMilitaryResources();
                BigDecimal capacityMilitary = storageController.getMaxResourcesInStorages(StorageType.MILITARY);

                // For each military type, the amount above storage capacity moves to the enemy.
                // Example: capacity 500 and stock 800 move 300 and leave 500, while stock 400
                // moves nothing. Fossil, domestic and gold below follow the same rule.
                for (int i = MilitaryBuildingType.values().length - 1; i >= 0; i--) {
                    MilitaryBuildingType type = MilitaryBuildingType.values()[i];
                    BigDecimal currentResourceAmountAttacker = militaryResourcesAttacker.getAmountByType(type);
                    if (capacityMilitary.compareTo(currentResourceAmountAttacker) <= 0) {//Захватываем излишек сверх вместимости хранилищ
                        BigDecimal millionsToAdd = currentResourceAmountAttacker.subtract(capacityMilitary);
                        enemyCountry.getMilitaryResources().setAmountByType(type, enemyCountry.getMilitaryResources().getAmountByType(type).add(millionsToAdd));
                        PlayerCountry.getInstance().getMilitaryResources().setAmountByType(type, currentResourceAmountAttacker.subtract(millionsToAdd));
                    } else {//Захватываем последние крохи
                        if (capacityMilitary.compareTo(BigDecimal.ZERO) == 0) {
                            enemyCountry.getMilitaryResources().setAmountByType(type, enemyCountry.getMilitaryResources().getAmountByType(type).add(currentResourceAmountAttacker));
                            PlayerCountry.getInstance().getMilitaryResources().setAmountByType(type, BigDecimal.ZERO);
                        }
                    }
                }

                FossilResources fossilResourcesAttacker = PlayerCountry.getInstance().getFossilResources();
                BigDecimal capacityFossil = storageController.getMaxResourcesInStorages(StorageType.FOSSIL);

                for (int i = FossilBuildingType.values().length - 1; i >= 0; i--) {
                    FossilBuildingType type = FossilBuildingType.values()[i];
                    BigDecimal currentResourceAmountAttacker = fossilResourcesAttacker.getAmountByType(type);
                    if (capacityFossil.compareTo(currentResourceAmountAttacker) <= 0) {//Захватываем излишек сверх вместимости хранилищ
                        BigDecimal millionsToAdd = currentResourceAmountAttacker.subtract(capacityFossil);
                        enemyCountry.getFossilResources().setAmountByType(type, enemyCountry.getFossilResources().getAmountByType(type).add(millionsToAdd));
                        PlayerCountry.getInstance().getFossilResources().setAmountByType(type, currentResourceAmountAttacker.subtract(millionsToAdd));
                    } else {//Захватываем последние крохи
                        if (capacityFossil.compareTo(BigDecimal.ZERO) == 0) {
                            enemyCountry.getFossilResources().setAmountByType(type, enemyCountry.getFossilResources().getAmountByType(type).add(currentResourceAmountAttacker));
                            PlayerCountry.getInstance().getFossilResources().setAmountByType(type, BigDecimal.ZERO);
                        }
                    }
                }


                DomesticResources domesticResourcesAttacker = PlayerCountry.getInstance().getDomesticResources();
                BigDecimal capacityDomestic = storageController.getMaxResourcesInStorages(StorageType.DOMESTIC);

                for (int i = DomesticBuildingType.values().length - 1; i >= 0; i--) {
                    DomesticBuildingType type = DomesticBuildingType.values()[i];
                    BigDecimal currentResourceAmountAttacker = domesticResourcesAttacker.getAmountByType(type);
                    if (capacityDomestic.compareTo(currentResourceAmountAttacker) <= 0) {//Захватываем излишек сверх вместимости хранилищ
                        BigDecimal millionsToAdd = currentResourceAmountAttacker.subtract(capacityDomestic);
                        enemyCountry.getDomesticResources().setAmountByType(type, enemyCountry.getDomesticResources().getAmountByType(type).add(millionsToAdd));
                        PlayerCountry.getInstance().getDomesticResources().setAmountByType(type, currentResourceAmountAttacker.subtract(millionsToAdd));
                    } else {//Захватываем последние крохи
                        if (capacityDomestic.compareTo(BigDecimal.ZERO) == 0) {
                            enemyCountry.getDomesticResources().setAmountByType(type, enemyCountry.getDomesticResources().getAmountByType(type).add(currentResourceAmountAttacker));
                            PlayerCountry.getInstance().getDomesticResources().setAmountByType(type, BigDecimal.ZERO);
                        }
                    }
                }

                MainResources mainResources = PlayerCountry.getInstance().getMainResources();
                BigDecimal capacityGold = storageController.getMaxResourcesInStorages(StorageType.GOLD);
                // Gold is the budget, taken through a double, and is moved with the add and dec
                // resource helpers instead of amount setters.
                BigDecimal resource = new BigDecimal(mainResources.getBudget().doubleValue());

                if (capacityGold.compareTo(resource) <= 0) {
                    BigDecimal millionsToAdd = resource.subtract(capacityGold);
                    enemyCountry.addResourcesByType(OtherResourceType.GOLD, millionsToAdd);
                    PlayerCountry.getInstance().decResourcesByType(OtherResourceType.GOLD, millionsToAdd);
                } else {//Захватываем последние крохи
                    if (capacityGold.compareTo(BigDecimal.ZERO) == 0) {
                        enemyCountry.addResourcesByType(OtherResourceType.GOLD, resource);
                        PlayerCountry.getInstance().setResourcesByType(OtherResourceType.GOLD, BigDecimal.ZERO);
                    }
                }


                (new MilitaryResourcesRepository()).update(PlayerCountry.getInstance().getMilitaryResources());
                (new FossilResourcesRepository()).update(PlayerCountry.getInstance().getFossilResources());
                (new DomesticResourcesRepository()).update(PlayerCountry.getInstance().getDomesticResources());

                (new MilitaryResourcesRepository()).update(enemyCountry.getMilitaryResources());
                (new FossilResourcesRepository()).update(enemyCountry.getFossilResources());
                (new DomesticResourcesRepository()).update(enemyCountry.getDomesticResources());

                // A plunder news item is published with the enemy's id before the player's id.
                NewspaperController newspaperController = GameEngineController.getInstance().getNewspaperController();
                NewspaperNews newItem = new NewspaperNews(newspaperController.generateNewNewsId(), 0, 0, NewspaperNewsType.MILITARY_WAR_WIN_PLUNDER, 0, enemyCountry.getId(), PlayerCountry.getInstance().getId(), null, null, null, "", 0, null, null);
                newspaperController.addNewspaperNews(newItem);

            } else {
                if (randInt == 2) {
                    NewspaperController newspaperController = GameEngineController.getInstance().getNewspaperController();
                    NewspaperNews newItem = new NewspaperNews(newspaperController.generateNewNewsId(), 0, 0, NewspaperNewsType.MILITARY_WAR_WIN, 0, enemyCountry.getId(), PlayerCountry.getInstance().getId(), null, null, null, "", 0, null, null);
                    newspaperController.addNewspaperNews(newItem);
                }

                // Without plunder no pop-up is shown, and the flag passed on as isBarbarian stays
                // false.
                shouldIShowPopUp = false;
            }
        } else {
            shouldIShowPopUp = false;
        }
        // The pop-up flag decides the loss message type inside generateDialogAndMessage.
        WarEndDialogItem localDialog = generateDialogAndMessage(invasion, shouldIShowPopUp);
        // Gems are paid only on a win and only when a positive amount was computed above.
        if (gemsReward > 0)
            if (isPlayerWin)
                InvasionController.getInstance().giveGemsRewardAfterBattle(enemyCountry, localDialog, gemsReward);

        resetSaveDeadUnitsOnRightPanel();
        if (Map3DFragment.myGdxGame != null)
            Map3DFragment.myGdxGame.setToNullGameController();
        // Pending updates are written to the database before the activity closes.
        GameEngineController.executeUpdateToDB();

        isGameRunning = false;

        // The activity is closed before dispose, and Map3DActivity.instance is cleared last in
        // every case.
        if (Map3DActivity.instance != null)
            Map3DActivity.instance.closeActivity();
        if (isDispose) {
            if (!GameEngineController.getShared().getBoolean("isDispose", false))
                dispose();
        }
        Map3DActivity.instance = null;
    }

    /**
     * Marks a dialog as starting and raises WAR_END or WAR_END_LOSE according to isPlayerWin, but
     * only once endGame has set isEndGame.
     */
    public void updateDialog() {
        GameEngineController.getInstance().isStartDialog = true;
        if (isEndGame && isPlayerWin) GameEngineController.onEvent(EventType.WAR_END, null);
        else if (isEndGame && !isPlayerWin)
            GameEngineController.onEvent(EventType.WAR_END_LOSE, null);
    }

    /**
     * Sums getArmyPotential per type over detachments whose side matches, scanning both side lists
     * of each controller. Types without any list get 0. When all six controllers are null, it
     * falls back to the activity's start-state army for that side, with amounts converted to whole
     * numbers.
     */
    public EnumMap<TypeObjects, BigInteger> calculateArmy(Side side) {
        EnumMap<TypeObjects, BigInteger> potential;
        if (archerController != null || swordsmanController != null || spearmenController != null || riderController != null || catapultController != null || boatController != null) {
            BigInteger units;
            potential = new EnumMap<>(TypeObjects.class);

            if (archerController.baseCollections.size() > 0) {
                units = BigInteger.ZERO;
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : archerController.baseCollections.entrySet()) {

                    for (Detachment detachment : entry.getValue()) {
                        if (detachment.getSide() == side) {
                            units = units.add(detachment.getArmyPotential());
                        }
                    }
                }

                potential.put(TypeObjects.Archer, units);
            } else {
                potential.put(TypeObjects.Archer, BigInteger.ZERO);
            }

            if (swordsmanController.baseCollections.size() > 0) {
                units = BigInteger.ZERO;
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : swordsmanController.baseCollections.entrySet()) {

                    for (Detachment detachment : entry.getValue()) {
                        if (detachment.getSide() == side) {
                            units = units.add(detachment.getArmyPotential());
                        }
                    }
                }
                potential.put(TypeObjects.Swordsman, units);
            }

            if (spearmenController.baseCollections.size() > 0) {
                units = BigInteger.ZERO;
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : spearmenController.baseCollections.entrySet()) {

                    for (Detachment detachment : entry.getValue()) {
                        if (detachment.getSide() == side) {
                            units = units.add(detachment.getArmyPotential());

                        }
                    }
                }

                potential.put(TypeObjects.Spearmen, units);
            } else {
                potential.put(TypeObjects.Spearmen, BigInteger.ZERO);
            }

            if (riderController.baseCollections.size() > 0) {
                units = BigInteger.ZERO;
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : riderController.baseCollections.entrySet()) {
                    for (Detachment detachment : entry.getValue()) {
                        if (detachment.getSide() == side) {
                            units = units.add(detachment.getArmyPotential());
                        }
                    }
                }

                potential.put(TypeObjects.Rider, units);
            } else {
                potential.put(TypeObjects.Rider, BigInteger.ZERO);
            }

            if (boatController.baseCollections.size() > 0) {
                units = BigInteger.ZERO;
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : boatController.baseCollections.entrySet()) {

                    for (Detachment detachment : entry.getValue()) {
                        if (detachment.getSide() == side) {
                            units = units.add(detachment.getArmyPotential());
                        }
                    }
                }

                potential.put(TypeObjects.Boat, units);
            } else {
                potential.put(TypeObjects.Boat, BigInteger.ZERO);
            }

            if (catapultController.baseCollections.size() > 0) {
                units = BigInteger.ZERO;
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : catapultController.baseCollections.entrySet()) {
                    for (Detachment detachment : entry.getValue()) {
                        if (detachment.getSide() == side) {
                            units = units.add(detachment.getArmyPotential());
                        }
                    }
                }

                potential.put(TypeObjects.Siege_Weapon, units);
            } else {
                potential.put(TypeObjects.Siege_Weapon, BigInteger.ZERO);
            }
        } else {
            // no 3D controllers: fall back to the army state from the start of the battle
            potential = new EnumMap<>(TypeObjects.class);

            for (ArmyUnit nextUnit : Map3DActivity.instance.getStartStateArmy(side == Side.PLAYER ? "player" : "enemy")) {
                potential.put(ArmyUnitFactory.get3DUnitTypeByUnits(nextUnit.getType()), new BigDecimal(nextUnit.getAmount()).toBigInteger());
            }
        }

        return potential;
    }

    /**
     * Works out losses for both sides, adjusts allied armies, builds the win or lose message and
     * the war-end dialog item, updates or deletes the invasion, and saves. The loser's loss
     * defaults to its whole start strength, taken from the start-state army when that lists the
     * type. The winner's loss is start minus current strength, never below 0.
     */
    private WarEndDialogItem generateDialogAndMessage(Invasion invasion, boolean isBarbarian) {
        HashMap<ArmyUnitType, BigInteger> casualtiesPlayer = new HashMap<>();
        HashMap<ArmyUnitType, BigInteger> casualtiesEnemy = new HashMap<>();
        ArrayList<ArmyUnit> playersBefore = new ArrayList<>();
        ArrayList<ArmyUnit> enemyCasualties = new ArrayList<>();
        ArrayList<ArmyUnit> enemyBefore = new ArrayList<>();
        List<ArmyUnit> playersAfter = Map3DActivity.instance.getStartStateArmy("player");
        List<ArmyUnit> enemiesAfter = Map3DActivity.instance.getStartStateArmy("enemy");

        int countryId;
        if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
            countryId = invasion.getTargetCountryId();
        } else {
            countryId = invasion.getInvaderCountryId();
        }
        Country targetCountry = CountriesController.getInstance().getCountryById(countryId);
        WarEndDialogItem item = new WarEndDialogItem();

        // On a win, the enemy's loss for each type is its full start potential, replaced by the
        // start-state amount when that army lists the type. The player's loss is computed from the
        // remaining strength.
        if(isPlayerWin){
            EnumMap<TypeObjects, BigInteger> currentArmy = calculateArmy(Side.PLAYER);
            Set<TypeObjects> potentialTypes = currentArmy.keySet();

            for(TypeObjects type : potentialTypes) {
                if (armyPotentials.containsKey(type)) {
                    casualtiesEnemy.put(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(type), armyPotentials.get(type)[1]);
                    if(enemiesAfter != null){
                        for(ArmyUnit unit : enemiesAfter){
                            if(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(type) == unit.getType()){
                                casualtiesEnemy.put(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(type), new BigDecimal(unit.getAmount()).toBigInteger());
                            }
                        }
                    }

                    // Example: a start potential of 100 and a current strength of 60 give a loss
                    // of 40. If the start-state army listed 130 for that type, the 30 above the
                    // recorded potential is added, for 70.
                    BigInteger casualty = armyPotentials.get(type)[0].subtract(currentArmy.get(type));
                    if(casualty.compareTo(BigInteger.ZERO) < 0){
                        casualty = BigInteger.ZERO;
                    }

                    if (playersAfter != null) {
                        for (ArmyUnit unit : playersAfter) {
                            if (new BigDecimal(unit.getAmount()).compareTo(new BigDecimal(armyPotentials.get(type)[0])) > 0
                                    && ArmyUnitFactory.getUnitTypeBy3DTypeUnits(type) == unit.getType()) {
                                casualty = new BigDecimal(unit.getAmount()).toBigInteger().subtract(armyPotentials.get(type)[0]).add(casualty);
                            }
                        }
                    }
                    ArmyUnitType armyUnitTypeByPlayer = ArmyUnitFactory.getUnitTypeBy3DTypeUnits(type);
                    if(casualty.compareTo(BigInteger.ZERO) < 0){
                        casualty = BigInteger.ZERO;
                    }
                    casualtiesPlayer.put(armyUnitTypeByPlayer, casualty);
                }
            }
        }else {
            // On a loss the roles swap: the player's loss is its whole start strength, and the
            // bot's loss is start minus remaining.
            EnumMap<TypeObjects, BigInteger> botArmy = calculateArmy(Side.BOT);
            Set<TypeObjects> potentialTypesBot = botArmy.keySet();
            for (TypeObjects botType : potentialTypesBot) {
                if (armyPotentials.containsKey((botType))) {
                    casualtiesPlayer.put(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(botType), armyPotentials.get(botType)[0]);

                    if (playersAfter != null) {
                        for (ArmyUnit unit : playersAfter) {
                            if(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(botType) == unit.getType()){
                                casualtiesPlayer.put(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(botType), new BigDecimal(unit.getAmount()).toBigInteger());
                            }
                        }
                    }

                    BigInteger casualty = armyPotentials.get(botType)[1].subtract(botArmy.get(botType));
                    if(casualty.compareTo(BigInteger.ZERO) < 0){
                        casualty = BigInteger.ZERO;
                    }

                    if(enemiesAfter != null){
                        for(ArmyUnit unit : enemiesAfter){
                            if(new BigDecimal(unit.getAmount()).compareTo(new BigDecimal(armyPotentials.get(botType)[1])) > 0
                                    && ArmyUnitFactory.getUnitTypeBy3DTypeUnits(botType) == unit.getType()){
                                casualty = new BigDecimal(unit.getAmount()).toBigInteger().subtract(armyPotentials.get(botType)[1]).add(casualty);
                            }
                        }
                    }
                    ArmyUnitType armyUnitTypeByBot = ArmyUnitFactory.getUnitTypeBy3DTypeUnits(botType);
                    if(casualty.compareTo(BigInteger.ZERO) < 0){
                        casualty = BigInteger.ZERO;
                    }
                    casualtiesEnemy.put(armyUnitTypeByBot, casualty);
                }
            }
        }
        if(playersAfter != null && enemiesAfter != null){

            // The start-state lists are cast rather than copied, so they must be ArrayLists. They
            // later grow by one summary entry per unit type.
            playersBefore = (ArrayList<ArmyUnit>) playersAfter;
            for(ArmyUnit armyUnit : playersBefore){
                armyUnit.setCountryId(10001);
            }
            enemyBefore = (ArrayList<ArmyUnit>) enemiesAfter;
            for(ArmyUnit armyUnit : enemyBefore){
                armyUnit.setCountryId(10003);
            }
        }

        boolean isAllied = false;
        HashMap<ArmyUnitType, BigInteger> alliesCasualties = new HashMap<>();
        BigDecimal alliedPotential = BigDecimal.ZERO;
        // Allies are handled only when the player defended and some allied potential is above
        // zero.
        if (invasion.getInvaderCountryId() != PlayerCountry.getInstance().getId()) {
            CountryPotentialCalculator alliedCalc = new CountryPotentialCalculator();
            List<ArmyUnit> alliedArmyUnits = AlliedArmyController.getInstance().getAlliedArmyUnitsToCountry(invasion.getTargetCountryId(), true);

            alliedPotential = new BigDecimal(alliedCalc.getMilitaryPotential(alliedArmyUnits, false, null, true));
            ArrayList<HashMap<ArmyUnitType, BigInteger>> alliedCasualties = new ArrayList<>();
            if(alliedPotential.compareTo(BigDecimal.ZERO) > 0) {
                isAllied = true;
                HashMap<ArmyUnitType, BigDecimal> alliesCoefficient = new HashMap<>();
                for (int i = ArmyUnitType.values().length -1; i >= 0; i--) {
                    ArmyUnitType type = ArmyUnitType.values()[i];

                    for (ArmyUnit unit : playersBefore) {
                        if(unit.getType() == type){
                            if(new BigDecimal(unit.getAmount()).compareTo(BigDecimal.ZERO) > 0){
                                // Share of the player's start amount that was lost, to 10 places,
                                // rounded half up: 25 lost out of 80 gives 0.3125. A loss forces
                                // the share to 1, and a zero start amount gives 0.
                                BigDecimal coefficient = new BigDecimal(casualtiesPlayer.get(type)).divide(new BigDecimal(unit.getAmount()), 10, RoundingMode.HALF_UP);
                                if(!isPlayerWin){
                                    coefficient = BigDecimal.ONE;
                                }
                                alliesCoefficient.put(type, coefficient);

                            }else {
                                alliesCoefficient.put(type, BigDecimal.ZERO);
                            }
                        }
                    }
                }
                AlliedArmyController alliedArmyController = AlliedArmyController.getInstance();
                // decreaseAlliedArmies fills alliesCasualties from these coefficients; the
                // branches below read it.
                alliedArmyController.decreaseAlliedArmies(alliesCasualties, alliesCoefficient, alliedCasualties);

                if (isPlayerWin) {
                    for (ArmyUnit unit: playersBefore) {
                        for (ArmyUnit alliedUnit : alliedArmyUnits) {
                            if (unit.getType() == alliedUnit.getType() && alliesCasualties.get(unit.getType()) != null &&
                                    GameEngineController.getInstance().isAlliedArmies) {

                                // On a win, the player's own loss per type is limited to the start
                                // amount minus the allied amount. A smaller cap moves the rest of
                                // the loss into alliesCasualties and adds one unit to the first
                                // sent allied army holding that type.
                                BigDecimal thisCasualty = new BigDecimal(unit.getAmount()).subtract(new BigDecimal(alliedUnit.getAmount()));
                                BigInteger maxAllowable = casualtiesPlayer.get(unit.getType()).subtract(alliesCasualties.get(unit.getType()));
                                if (thisCasualty.toBigInteger().compareTo(maxAllowable) < 0) {
                                    maxAllowable = thisCasualty.toBigInteger();
                                    if (alliedUnit.getType() == unit.getType()) {
                                        alliesCasualties.put(unit.getType(), new BigDecimal(casualtiesPlayer.get(unit.getType())).toBigInteger().subtract(maxAllowable));
                                    }
                                    List<AlliedArmy> sentArmies = AlliedArmyController.getInstance().getSentArmies(-1, true);
                                    for (AlliedArmy allied : sentArmies) {
                                        if (CountriesController.getInstance().getCountryById(allied.getTargetCountryId()) == null) {
                                            AlliedArmyController.getInstance().removeDestroyedArmy(allied);
                                        } else if (allied.getAmountByType(unit.getType()).compareTo(BigInteger.ONE) >= 0) {
                                            BigDecimal hitForAllied = new BigDecimal(allied.getAmountByType(unit.getType())).add(BigDecimal.ONE);
                                            allied.setAmountByType(unit.getType(), hitForAllied.toBigInteger());
                                            break;
                                        }
                                    }
                                }
                                BigDecimal playerAmount = new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(unit.getType()).getAmount());
                                PlayerCountry.getInstance().setArmyUnitByType(unit.getType(), playerAmount.subtract(new BigDecimal(maxAllowable)));
                            }
                        }
                    }
                } else {
                    // On a loss, the player's army is decreased by the start amount minus the
                    // allied amount for every type that has allied casualties.
                    for (ArmyUnit unit : playersBefore) {
                        for (ArmyUnit alliedUnit : alliedArmyUnits) {
                            if (unit.getType() == alliedUnit.getType() && alliesCasualties.get(unit.getType()) != null &&
                                    alliesCasualties.get(unit.getType()).compareTo(BigInteger.ZERO) > 0) {

                                PlayerCountry.getInstance().decArmyUnitByType(unit.getType(),
                                        new BigDecimal(unit.getAmount()).subtract(new BigDecimal(alliedUnit.getAmount())));
                            }
                        }
                    }

                }
            }
        }

        // Builds per-type summary rows in reverse enum order. A map value that is absent becomes
        // the string "null" through concatenation, which checkForNull then replaces with "0".
        ArrayList<ArmyUnit> defendingCasualties = new ArrayList<>();
        for (int i = ArmyUnitType.values().length -1; i >= 0; i--) {

            defendingCasualties.add(new ArmyUnit(10000, ArmyUnitType.values()[i],
                    casualtiesPlayer.get(ArmyUnitType.values()[i]) + "",0.0));
            enemyCasualties.add(new ArmyUnit(10002, ArmyUnitType.values()[i],
                    casualtiesEnemy.get(ArmyUnitType.values()[i]) + "",0.0));
            playersBefore.add(new ArmyUnit(10001, ArmyUnitType.values()[i],
                    armyPotentials.get(ArmyUnitFactory.get3DUnitTypeByUnits(ArmyUnitType.values()[i]))[0] + "",0.0));
            enemyBefore.add(new ArmyUnit(10003, ArmyUnitType.values()[i],
                    armyPotentials.get(ArmyUnitFactory.get3DUnitTypeByUnits(ArmyUnitType.values()[i]))[1] + "",0.0));

        }

        checkForNull(defendingCasualties);
        checkForNull(enemyCasualties);

        // After the rows are built, the message's player losses are reduced by the allied losses,
        // with a floor of 0.
        if(isAllied) {
            for (int i = ArmyUnitType.values().length -1; i >= 0; i--) {
                if(alliesCasualties.get(ArmyUnitType.values()[i]) != null && alliesCasualties.get(ArmyUnitType.values()[i]).compareTo(BigInteger.ZERO) > 0) {
                    BigInteger deadUnits = casualtiesPlayer.get(ArmyUnitType.values()[i]).subtract(alliesCasualties.get(ArmyUnitType.values()[i]));
                    if (deadUnits.compareTo(new BigDecimal(0).toBigInteger()) < 0) {
                        deadUnits = new BigDecimal(0).toBigInteger();
                    }
                    casualtiesPlayer.put(ArmyUnitType.values()[i], deadUnits);
                }
            }
        }

        MessageWithLosses message;
        if (isPlayerWin) {
            message = new WarWinMessage(targetCountry.getId(), targetCountry.getName(), casualtiesPlayer, casualtiesEnemy);
        } else {
            message = new WarLoseMessage(targetCountry.getId(), targetCountry.getName(), casualtiesPlayer, casualtiesEnemy);
        }
        // When the player defended, the message type reflects defence (a win, a loss with plunder,
        // or a plain loss), the decision follows the result, and the invader becomes the message
        // target.
        if (invasion.getInvaderCountryId() != PlayerCountry.getInstance().getId()) {
            Country invaderCountry = CountriesController.getInstance().getCountryById(invasion.getInvaderCountryId());
            message.type = isPlayerWin ? MessageType.WAR_WIN_DEFENCE : isBarbarian ? MessageType.WAR_LOSE_PLUNDER : MessageType.WAR_LOSE_DEFENCE;
            message.decision = isPlayerWin ? DecisionType.AGREED : DecisionType.DISAGREED;
            message.targetCountryId = invaderCountry.getId();
            message.alliedArmyCasualties = alliesCasualties;
        }
        GameEngineController.getInstance().getMessagesController().addMessage(message);
        item.setWarId(InvasionController.getInstance().generateUniqueWarId());
        item.setDaysReturn(invasion.getTotalDays());
        item.setCountryId(targetCountry.getId());
        item.setInvasionId(invasion.getInvasionId());
        item.setCasualtiesPlayer(defendingCasualties);
        item.setBeforePlayer(playersBefore);
        item.setBeforeEnemy(enemyBefore);
        item.setCasualtiesEnemy(enemyCasualties);
        item.setMessageId(message.getMessageId());
        InvasionController.getInstance().setWarEnd(item);
        // A player invasion that won updates the conquered country's army, and one that lost has
        // all its unit amounts set to zero.
        if (isPlayerWin && invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
            InvasionController.getInstance().isArmyLeft = true;
            InvasionController.getInstance().updateCountryArmy(targetCountry);
        } else if(invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()){
           for (int i = ArmyUnitType.values().length -1; i >= 0; i--){
               invasion.setAmountByType(ArmyUnitType.values()[i], BigInteger.ZERO);
           }
        }
        // The dialog item is saved and its units updated before the per-detachment counters are
        // cleared.
        WarEndDialogRepository repository = new WarEndDialogRepository();
        repository.update(item);
        item.updateUnit();
        deleteDetachmentDate();
        GameEngineController.getShared().edit().putString("player","").apply();
        GameEngineController.getShared().edit().putString("enemy","").apply();
        GameEngineController.getShared().edit().putString("defending","").apply();
        // Needs playerList from hideDetachmentsBotWithEffectTree. It resets each player
        // detachment's index key and its totalDead key.
        for (Detachment detachment : playerList){
            GameEngineController.getShared().edit().putInt(String.valueOf((detachment.getCellDetachment().getIndexDetachment() + "totalDead")), 0).apply();
            GameEngineController.getShared().edit().putInt(String.valueOf(detachment.getCellDetachment().getIndexDetachment()), 0).apply();
        }
        // A defence won or an attack lost deletes the invasion. A defence lost or an attack won
        // resets its day counter and attack flag and saves it, and an attack won also puts the
        // returning movement on the map.
        if ((isPlayerWin && invasion.getInvaderCountryId() != PlayerCountry.getInstance().getId())
                || (!isPlayerWin && invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId())) {
            InvasionController.getInstance().repository.deleteInTransaction(invasion);
            InvasionController.getInstance().invasions.remove(invasion);
        } else if ((!isPlayerWin && invasion.getInvaderCountryId() != PlayerCountry.getInstance().getId())
                || (isPlayerWin && invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId())){
            invasion.setDaysLeft(invasion.getTotalDays());
            invasion.setIsAttack(0);
            if ((isPlayerWin && invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId())){
                GameEngineController.getInstance().getMapController().addMovement(InvasionController.getInstance().createMilitaryAction(invasion));
            }
            InvasionRepository repositoryForInvasion = new InvasionRepository();
            repositoryForInvasion.update(invasion);
        }
        // The military actions view and invasion-finish listeners are notified before the war
        // history entry is added.
        UpdatesListener.update(MilitaryActionsUpdated.class);
        UpdatesListener.update(InvasionFinishUpdated.class, invasion);
        CalendarController.getInstance().updateMovementOnMapDialog();
        WarHistoryController.getInstance().addWarHistory(invasion.getInvaderCountryId(), invasion.getTargetCountryId());
        if(isAllied) {
            AlliedArmyController.getInstance().checkInvasionsAndReturnAllies();
        }
        ((BaseActivity) GameEngineController.getContext()).saveGame(true,false);
        return item;
    }

/**
 * Sets the twelve per-side, per-type detachment counters in shared preferences to zero.
 */
public void deleteDetachmentDate(){

    GameEngineController.getShared().edit().putInt("playerwarship", 0).apply();
    GameEngineController.getShared().edit().putInt("playersiegeweapon", 0).apply();
    GameEngineController.getShared().edit().putInt("playerswordsman", 0).apply();
    GameEngineController.getShared().edit().putInt("playerspearman", 0).apply();
    GameEngineController.getShared().edit().putInt("playerarcher", 0).apply();
    GameEngineController.getShared().edit().putInt("playerhorseman", 0).apply();

    GameEngineController.getShared().edit().putInt("enemywarship", 0).apply();
    GameEngineController.getShared().edit().putInt("enemysiegeweapon", 0).apply();
    GameEngineController.getShared().edit().putInt("enemyswordsman", 0).apply();
    GameEngineController.getShared().edit().putInt("enemyspearman", 0).apply();
    GameEngineController. getShared().edit().putInt("enemyarcher", 0).apply();
    GameEngineController.getShared().edit().putInt("enemyhorseman", 0).apply();
}

    /**
     * Replaces the literal amount "null", which comes from concatenating an absent value, with
     * "0". The List overload below does the same for other list types.
     */
    public void checkForNull(ArrayList<ArmyUnit> unitArrayList){
        for (ArmyUnit unit :unitArrayList){
            if(unit.getAmount().equals("null")){
                unit.setAmount("0");
            }
        }
    }

    public void checkForNull(List<ArmyUnit> unitList){
        for (ArmyUnit unit :unitList){
            if(unit.getAmount().equals("null")){
                unit.setAmount("0");
            }
        }
    }

/**
 * Returns true when no bot detachment of any type remains. It sets isPlayerWin to true on every
 * call, whatever the result.
 */
public boolean isAllDeathBot(){
    boolean isBotArmy = false;
    if(!(archerController.baseCollections.get(Side.BOT) == null ||
            archerController.baseCollections.get(Side.BOT).size() <= 0)){
        isBotArmy = true;
    }
    if(!(swordsmanController.baseCollections.get(Side.BOT) == null ||
            swordsmanController.baseCollections.get(Side.BOT).size() <= 0)){
        isBotArmy = true;
    }
    if(!(spearmenController.baseCollections.get(Side.BOT) == null ||
            spearmenController.baseCollections.get(Side.BOT).size() <= 0)){
        isBotArmy = true;
    }
    if(!(riderController.baseCollections.get(Side.BOT) == null ||
            riderController.baseCollections.get(Side.BOT).size() <= 0)){
        isBotArmy = true;
    }
    if(!(catapultController.baseCollections.get(Side.BOT) == null ||
            catapultController.baseCollections.get(Side.BOT).size() <= 0)){
        isBotArmy = true;
    }
    if(!(boatController.baseCollections.get(Side.BOT) == null ||
            boatController.baseCollections.get(Side.BOT).size() <= 0)){
        isBotArmy = true;
    }
    isPlayerWin = true;
    return !isBotArmy;
}

    /**
     * The first match wins, in the order archer, swordsman, spearmen, rider, catapult, boat.
     * Returns null when no detachment of that side holds the index.
     */
    public Detachment getDetachmentByIndex(int index, Side side) {

        Detachment detachment = null;

        detachment = archerController.getDetachmentByIndex(index, side);
        if (detachment != null)
            return detachment;
        detachment = swordsmanController.getDetachmentByIndex(index, side);
        if (detachment != null)
            return detachment;
        detachment = spearmenController.getDetachmentByIndex(index, side);
        if (detachment != null)
            return detachment;
        detachment = riderController.getDetachmentByIndex(index, side);
        if (detachment != null)
            return detachment;
        detachment = catapultController.getDetachmentByIndex(index, side);
        if (detachment != null)
            return detachment;
        detachment = boatController.getDetachmentByIndex(index, side);
        if (detachment != null)
            return detachment;

        return null;
    }

    /**
     * Same lookup without a side filter, so either side's detachment at the index is returned.
     */
    public Detachment getDetachmentByIndex(int index) {
        Detachment detachment = null;

        detachment = archerController.getDetachmentByIndex(index);
        if (detachment != null)
            return detachment;
        detachment = swordsmanController.getDetachmentByIndex(index);
        if (detachment != null)
            return detachment;
        detachment = spearmenController.getDetachmentByIndex(index);
        if (detachment != null)
            return detachment;
        detachment = riderController.getDetachmentByIndex(index);
        if (detachment != null)
            return detachment;
        detachment = catapultController.getDetachmentByIndex(index);
        if (detachment != null)
            return detachment;
        detachment = boatController.getDetachmentByIndex(index);
        if (detachment != null)
            return detachment;

        return null;
    }

    //set the animation counter of the controller for the given unit type
    public void setCountAnimWhenNotDead(TypeObjects typeObjects, int index) {
        switch (typeObjects) {
            case Siege_Weapon:
                catapultController.countAnim = index;
                break;
            case Archer:
                archerController.countAnim = index;
                break;
            case Swordsman:
                swordsmanController.countAnim = index;
                break;
            case Spearmen:
                spearmenController.countAnim = index;
                break;
            case Rider:
                riderController.countAnim = index;
                break;
            case Boat:
                boatController.countAnim = index;
                break;
        }
    }

    //pass the animation to the controller matching the detachment's unit type
    public void setAnimation(Detachment detachment, String anim){
        switch (detachment.getInfo().get(0).getTypeObjects()) {
            case Siege_Weapon:
                catapultController.setAnimation(detachment, anim);
                break;
            case Archer:
                archerController.setAnimation(detachment, anim);
                break;
            case Swordsman:
                swordsmanController.setAnimation(detachment, anim);
                break;
            case Spearmen:
                spearmenController.setAnimation(detachment, anim);
                break;
            case Rider:
                riderController.setAnimation(detachment, anim);
                break;
            case Boat:
                boatController.setAnimation(detachment, anim);
                break;
        }
    }

    public void setFlagDead(TypeObjects typeObjects) {
        switch (typeObjects) {
            case Siege_Weapon:
                catapultController.isDead = true;
                break;
            case Archer:
                archerController.isDead = true;
                break;
            case Swordsman:
                swordsmanController.isDead = true;
                break;
            case Spearmen:
                spearmenController.isDead = true;
                break;
            case Rider:
                riderController.isDead = true;
                break;
            case Boat:
                boatController.isDead = true;
                break;
        }
    }

    /**
     * Sets isFight on the controller for that unit type; other types change nothing.
     */
    public void setFlagFight(TypeObjects typeObjects, boolean fight) {
        switch (typeObjects) {
            case Siege_Weapon:
                catapultController.isFight = fight;
                break;
            case Archer:
                archerController.isFight = fight;
                break;
            case Swordsman:
                swordsmanController.isFight = fight;
                break;
            case Spearmen:
                spearmenController.isFight = fight;
                break;
            case Rider:
                riderController.isFight = fight;
                break;
            case Boat:
                boatController.isFight = fight;
                break;
        }
    }

    /**
     * Bot behaviour 1, used when every player land detachment is a forest spy and the player has
     * no boat: it sends one bot detachment towards a forest cell. The tree list is cleared first,
     * so the forest scan is rebuilt on every call. If the scan finds a player in a forest next to
     * a bot, it switches to queueAttackBot.
     */
    public void findAndKill ()
    {

        currentBehavior = 1;
        setMovingUnits(true);
        KeyValueClass bestPath = null;
        if (treeCollections != null)
            treeCollections.clear();
        if (getTreeCollections() == null || treeCollections.size() == 0) {

            if (initTreeCollections()) {

                if (getTreeCollections().size() > 0) {

                    // собираем боеспособные отряды бота, лодки бота в этот ход не ходят
                    CopyOnWriteArrayList<Detachment> byBotArray = new CopyOnWriteArrayList<>();

                    // Only detachments with steps, permission to act and a living first instance
                    // may head for the forest.
                    if (archerController.baseCollections.get(Side.BOT) != null)
                        for (Detachment d: archerController.baseCollections.get(Side.BOT)) {
                            if (d.getCountStep() > 0 && d.isAllowed()
                                    && d.getInfo().get(0).getAct() != Act.DEAD)
                                byBotArray.add(d);
                        }
                    if (swordsmanController.baseCollections.get(Side.BOT) != null)
                        for (Detachment d: swordsmanController.baseCollections.get(Side.BOT)) {
                            if (d.getCountStep() > 0 && d.isAllowed()
                                    && d.getInfo().get(0).getAct() != Act.DEAD)
                                byBotArray.add(d);
                        }
                    if (spearmenController.baseCollections.get(Side.BOT) != null)
                        for (Detachment d: spearmenController.baseCollections.get(Side.BOT)) {
                            if (d.getCountStep() > 0 && d.isAllowed()
                                    && d.getInfo().get(0).getAct() != Act.DEAD)
                                byBotArray.add(d);
                        }
                    if (riderController.baseCollections.get(Side.BOT) != null)
                        for (Detachment d: riderController.baseCollections.get(Side.BOT)) {
                            if (d.getCountStep() > 0 && d.isAllowed()
                                    && d.getInfo().get(0).getAct() != Act.DEAD)
                                byBotArray.add(d);
                        }
                    if (catapultController.baseCollections.get(Side.BOT) != null)
                        for (Detachment d: catapultController.baseCollections.get(Side.BOT)) {
                            if (d.getCountStep() > 0 && d.isAllowed()
                                    && d.getInfo().get(0).getAct() != Act.DEAD)
                                byBotArray.add(d);
                        }
                    // Bot boats lose their steps and their permission to act for this turn.
                    if (boatController.baseCollections.get(Side.BOT) != null)
                        for (Detachment d: boatController.baseCollections.get(Side.BOT)) {
                            if (d.getCountStep() > 0 && d.isAllowed()) {
                                d.setAllowed(false);
                                d.setCountStep(0);
                            }
                        }

                    // With no bot detachment able to act, the turn goes straight back to the
                    // player.
                    if (byBotArray.size() == 0) {
                        passingTheTurnToThePlayer();
                        return;
                    }


                    // findPathTreeMassive returns the first detachment whose route ends on the
                    // chosen forest. An empty path means that no forest is reachable.
                    KeyValueClass currentPath = findPathTreeMassive (byBotArray, treeCollections);
                    if (currentPath.getValue().size() > 0)
                        bestPath = currentPath;


                    if (bestPath != null)
                    {
                        selectedDetachments = getDetachmentByIndex(bestPath.getKey());

                        //добавим кости для дальнейших рассчетов
                        selectedDetachments.addBones();

                        // The last argument marks this as a forest-bound move for
                        // letsGoBotDetachment's bookkeeping.
                        letsGoBotDetachment(selectedDetachments,bestPath,true);
                    }
                    else
                    {
                        passingTheTurnToThePlayer();
                    }
                }
            }
            else
            {
                queueAttackBot();
            }
        }
    }

    /**
     * True when every player archer, swordsman, spearman, rider and catapult is a spy. Boats are
     * ignored, and a player with none of these types also counts as true.
     */
    public boolean isAllDetachmentsUserSpy() {

        if (archerController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d: archerController.baseCollections.get(Side.PLAYER))
                if (d.getEffect() != Effect.SPY)
                    return false;


        if (swordsmanController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d: swordsmanController.baseCollections.get(Side.PLAYER))
                if (d.getEffect() != Effect.SPY)
                    return false;



        if (spearmenController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d: spearmenController.baseCollections.get(Side.PLAYER))
                if (d.getEffect() != Effect.SPY)
                    return false;


        if (riderController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d: riderController.baseCollections.get(Side.PLAYER))
                if (d.getEffect() != Effect.SPY)
                    return false;


        if (catapultController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d: catapultController.baseCollections.get(Side.PLAYER))
                if (d.getEffect() != Effect.SPY)
                    return false;


        return true;
    }

    /**
     * Same test with catapults left out as well, so a visible catapult does not break the result.
     */
    public boolean isAllDetachmentsUserSpyNotCatapult() {

        if (archerController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d: archerController.baseCollections.get(Side.PLAYER))
                if (d.getEffect() != Effect.SPY)
                    return false;


        if (swordsmanController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d: swordsmanController.baseCollections.get(Side.PLAYER))
                if (d.getEffect() != Effect.SPY)
                    return false;



        if (spearmenController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d: spearmenController.baseCollections.get(Side.PLAYER))
                if (d.getEffect() != Effect.SPY)
                    return false;


        if (riderController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d: riderController.baseCollections.get(Side.PLAYER))
                if (d.getEffect() != Effect.SPY)
                    return false;


        return true;
    }

    /**
     * Bot behaviour 2, used when the player has no land units left, or all of them are spies while
     * a player boat lives. Every bot detachment with steps, permission and a living first instance
     * may act; one is picked at random and aimed at the player's boats. Without any such
     * detachment the turn passes back.
     */
    public void destroyBoat() {

        currentBehavior = 2;

        setMovingUnits(true);

        CopyOnWriteArrayList<Detachment> byBotArray = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<Detachment> boatArrayUser = new CopyOnWriteArrayList<>();


        // The player's selection is cleared before the bot's path search takes over the selected
        // cell.
        setToNullSelectedCell();
        ArrayList<KeyValueClass> pList = new ArrayList<KeyValueClass>();

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry: spearmenController.baseCollections.entrySet())
            for (Detachment d: entry.getValue()) {
                if (d.getCountStep() > 0 && d.isAllowed()
                        && d.getSide() == Side.BOT
                        && d.getInfo().get(0).getAct() != Act.DEAD)
                    byBotArray.add(d);
            }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry: swordsmanController.baseCollections.entrySet())
            for (Detachment d: entry.getValue()) {
                if (d.getCountStep() > 0 && d.isAllowed()
                        && d.getSide() == Side.BOT
                        && d.getInfo().get(0).getAct() != Act.DEAD)
                    byBotArray.add(d);
            }

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry: archerController.baseCollections.entrySet())
            for (Detachment d: entry.getValue()) {
                if (d.getCountStep() > 0 && d.isAllowed()
                        && d.getSide() == Side.BOT
                        && d.getInfo().get(0).getAct() != Act.DEAD)
                    byBotArray.add(d);
            }

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry: riderController.baseCollections.entrySet())
            for (Detachment d: entry.getValue()) {
                if (d.getCountStep() > 0 && d.isAllowed()
                        && d.getSide() == Side.BOT
                        && d.getInfo().get(0).getAct() != Act.DEAD)
                    byBotArray.add(d);
            }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry: catapultController.baseCollections.entrySet())
            for (Detachment d: entry.getValue()) {
                if (d.getCountStep() > 0 && d.isAllowed()
                        && d.getSide() == Side.BOT
                        && d.getInfo().get(0).getAct() != Act.DEAD)
                    byBotArray.add(d);
            }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry: boatController.baseCollections.entrySet())
            for (Detachment d: entry.getValue()) {
                if (d.getSide() == Side.PLAYER)
                    boatArrayUser.add(d);
                if (d.getSide() == Side.BOT
                        && d.getCountStep() > 0 && d.isAllowed()
                    && d.getInfo().get(0).getAct() != Act.DEAD)
                    byBotArray.add(d);
            }

        if (byBotArray.size() > 0) {
            // The pool argument receives the bot list and the target argument the player's boats,
            // with flagRecursionSpy true.
            KeyValueClass currentPath = findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath
                (byBotArray.get(MathUtils.random(0,byBotArray.size()-1)), byBotArray, boatArrayUser, true, false);
            if (currentPath != null) {
                pList.add(currentPath);
            }

            if (pList.size() > 0) {
                selectedDetachments.addBones();
                // pList holds at most one path here, and that path goes to letsGoBotDetachment.
                Collections.sort(pList);

                if (pList.size() >= 2)
                {
                    float w1 = (pList.get(0).getValue().size() * 2f) / ((float) pList.get(1).getValue().size()) == 0 ? 1f : pList.get(1).getValue().size();
                    if (w1 > 1f)
                        letsGoBotDetachment(selectedDetachments,pList.get(pList.get(1).getValue().size() == 0 ? 0 : 1),true);
                    else
                        letsGoBotDetachment(selectedDetachments,pList.get(pList.get(0).getValue().size() == 0 ? 1 : 0),true);
                }
                else
                    letsGoBotDetachment(selectedDetachments,pList.get(0),true);

            }
            else
            {
                // When no path was found, the turn passes only if the game has not ended and no
                // bot detachment can still act.
                if (!isEndGame && !isBotDetachmentAllowedLeft())
                passingTheTurnToThePlayer();
            }
        }
        else {
            passingTheTurnToThePlayer();
        }
    }

    /**
     * Removes the detachment from its type controller's active list. Controllers already disposed
     * are skipped.
     */
    public void removeSelectedDetachment(TypeObjects typeObjects, Detachment detachment) {
        switch (typeObjects) {
            case Siege_Weapon:
                if (catapultController != null)
                    catapultController.selectedDetachment.remove(detachment);
                break;
            case Archer:
                if (archerController != null)
                    archerController.selectedDetachment.remove(detachment);
                break;
            case Swordsman:
                if (swordsmanController != null)
                    swordsmanController.selectedDetachment.remove(detachment);
                break;
            case Spearmen:
                if (spearmenController != null)
                    spearmenController.selectedDetachment.remove(detachment);
                break;
            case Rider:
                if (riderController != null)
                    riderController.selectedDetachment.remove(detachment);
                break;
            case Boat:
                if (boatController != null)
                    boatController.selectedDetachment.remove(detachment);
                break;
        }
    }

    /**
     * Adds the detachment to its type's active list unless it is already there, so isActive never
     * counts it twice.
     */
    public void addSelectedDetachment(TypeObjects typeObjects, Detachment detachment) {
        switch (typeObjects) {
            case Siege_Weapon:
                if (catapultController.selectedDetachment.indexOf(detachment) == -1)
                    catapultController.selectedDetachment.add(detachment);
                break;
            case Archer:
                if (archerController.selectedDetachment.indexOf(detachment) == -1)
                    archerController.selectedDetachment.add(detachment);
                break;
            case Swordsman:
                if (swordsmanController.selectedDetachment.indexOf(detachment) == -1)
                    swordsmanController.selectedDetachment.add(detachment);
                break;
            case Spearmen:
                if (spearmenController.selectedDetachment.indexOf(detachment) == -1)
                    spearmenController.selectedDetachment.add(detachment);
                break;
            case Rider:
                if (riderController.selectedDetachment.indexOf(detachment) == -1)
                    riderController.selectedDetachment.add(detachment);
                break;
            case Boat:
                if (boatController.selectedDetachment.indexOf(detachment) == -1)
                    boatController.selectedDetachment.add(detachment);
                break;
        }
    }

    /**
     * Clears the checked flag on all forest cells. addTree skips checked neighbours, and
     * findPathTreeMassive and letsGoBotDetachment set the flag on forests already tried or
     * reached.
     */
    public void setTreeCellUnChecked() {
        // снимаем флаг что провери ли ячейку
        ArrayList<InstancedInfo> trees = worldModelsController.getModels().get(TypeObjects.Tree);
        if (trees != null)
            for (int index = 0; index < trees.size(); index++) {
                trees.get(index).getCurrentCell().setChecked(false);
            }
    }

    /**
     * Fills the list with player targets: all boats, and the other types only when they are not
     * spies, unless SkipSpiesDetachmentsUser is set. The condition (not spy and not skip) or skip
     * reduces to not spy or skip.
     */
    private void addUserDetachments(CopyOnWriteArrayList<Detachment> listUserDetachment) {
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : boatController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER) {
                    listUserDetachment.add(detachment);
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : catapultController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER &&
                        (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || SkipSpiesDetachmentsUser)) {
                    listUserDetachment.add(detachment);
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : spearmenController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER &&
                        (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || SkipSpiesDetachmentsUser)) {
                    listUserDetachment.add(detachment);
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : swordsmanController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER &&
                        (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || SkipSpiesDetachmentsUser)) {
                    listUserDetachment.add(detachment);
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : archerController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER &&
                        (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || SkipSpiesDetachmentsUser)) {
                    listUserDetachment.add(detachment);
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : riderController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER &&
                        (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || SkipSpiesDetachmentsUser)) {
                    listUserDetachment.add(detachment);
                }
            }
        }
    }

    /**
     * Bot behaviour 0, the normal attack. It collects player targets (boats always, others only
     * when not spies unless SkipSpiesDetachmentsUser is set) and the bot detachments that can act,
     * picks one at random, and sends it along the path found to its target. With nothing able to
     * act, the turn passes.
     */
    public void queueAttackBot() {
        currentBehavior = 0;
        setMovingUnits(true);

        // The user list may include player spies, depending on SkipSpiesDetachmentsUser.
        final CopyOnWriteArrayList<Detachment> listUserDetachment = new CopyOnWriteArrayList<>();
        final CopyOnWriteArrayList<Detachment> listBotDetachment = new CopyOnWriteArrayList<>();

        setToNullSelectedCell();

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : boatController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER) {
                    listUserDetachment.add(detachment);
                }
                if (detachment.getSide() == Side.BOT && detachment.getCountStep() > 0 && detachment.isAllowed() && detachment.getInfo().get(0).getAct() != Act.DEAD) {
                        listBotDetachment.add(detachment);
                }
            }
        }

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : catapultController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER && (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || SkipSpiesDetachmentsUser)) {
                    listUserDetachment.add(detachment);
                }
                if (detachment.getSide() == Side.BOT && detachment.getCountStep() > 0 && detachment.isAllowed() && detachment.getInfo().get(0).getAct() != Act.DEAD) {
                    listBotDetachment.add(detachment);
                }
            }
        }

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : spearmenController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER && (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || SkipSpiesDetachmentsUser)) {
                    listUserDetachment.add(detachment);
                }
                if (detachment.getSide() == Side.BOT && detachment.getCountStep() > 0 && detachment.isAllowed() && detachment.getInfo().get(0).getAct() != Act.DEAD) {
                    listBotDetachment.add(detachment);
                }
            }
        }

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : swordsmanController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER && (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || SkipSpiesDetachmentsUser)) {
                    listUserDetachment.add(detachment);
                }
                if (detachment.getSide() == Side.BOT && detachment.getCountStep() > 0 && detachment.isAllowed() && detachment.getInfo().get(0).getAct() != Act.DEAD) {
                    listBotDetachment.add(detachment);
                }
            }
        }

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : archerController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER && (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || SkipSpiesDetachmentsUser)) {
                    listUserDetachment.add(detachment);
                }
                if (detachment.getSide() == Side.BOT && detachment.getCountStep() > 0 && detachment.isAllowed() && detachment.getInfo().get(0).getAct() != Act.DEAD) {
                    listBotDetachment.add(detachment);
                }
            }
        }

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : riderController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER && (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || SkipSpiesDetachmentsUser)) {
                    listUserDetachment.add(detachment);
                }
                if (detachment.getSide() == Side.BOT && detachment.getCountStep() > 0 && detachment.isAllowed() && detachment.getInfo().get(0).getAct() != Act.DEAD) {
                    listBotDetachment.add(detachment);
                }
            }
        }


        if (listBotDetachment.size() > 0) {
            // The pool argument receives the bot list and the target argument the player list.
            final KeyValueClass kvc = findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath(listBotDetachment.get(MathUtils.random(0, listBotDetachment.size() - 1)), listBotDetachment, listUserDetachment, false, false);
            if (kvc != null) {

                // An empty path (an adjacent target) starts no move. The turn passes only if no
                // bot detachment can still act.
                if (kvc.getValue().size() > 0) {
                    selectedDetachments.addBones();
                    letsGoBotDetachment(selectedDetachments, kvc, true);
                } else {
                    if (!isBotDetachmentAllowedLeft()) {
                        passingTheTurnToThePlayer();
                    }
                }
            }
        } else {
            passingTheTurnToThePlayer();
        }
    }

    /**
     * Maps compound directions back to the four basic ones: HORIZONTAL_DOWN to DOWN,
     * HORIZONTAL_TOP to TOP, VERTICAL_LEFT and both left diagonals to LEFT, VERTICAL_RIGHT and
     * both right diagonals to RIGHT. The basic directions stay as they are.
     */
    public void comeBackLastCellPrevValues(Detachment detachment) {
        if (detachment.getDirection() == Position.HORIZONTAL_DOWN) {
            detachment.setDirection(Position.DOWN);
        } else if (detachment.getDirection() == Position.HORIZONTAL_TOP) {
            detachment.setDirection(Position.TOP);
        } else if (detachment.getDirection() == Position.VERTICAL_LEFT || detachment.getDirection() == Position.DIAGONAL_DOWN_LEFT || detachment.getDirection() == Position.DIAGONAL_TOP_LEFT) {
            detachment.setDirection(Position.LEFT);
        } else if (detachment.getDirection() == Position.VERTICAL_RIGHT || detachment.getDirection() == Position.DIAGONAL_DOWN_RIGHT || detachment.getDirection() == Position.DIAGONAL_TOP_RIGHT) {
            detachment.setDirection(Position.RIGHT);
        }
    }

    // Resets the selected cell, the selected detachment and the path
    public void setToNullSelectedCell() {
        // Acts only in ordinary play with no units moving. The stored selection is cleared only
        // when not paused, so a paused game keeps it for restoring.
        if (interactiveController.getStep() == -1 && !isMovingUnits) {
            if (!isPause) {
                cellController.setSelectedCell(null);
                UserSettingsController.saveSelectedCell(-1, -1);
            }
            selectedDetachments = null;
            finishCellTree = null;
        }
    }

    // Removes all boats from the list
    private void removeBoat(final CopyOnWriteArrayList<Detachment> listBotDetachment) {
        // Removing by index with i-- keeps consecutive boats from being skipped: in [boat, boat,
        // archer] both boats are removed.
        for (int i = 0; i < listBotDetachment.size(); i++) {
            if (listBotDetachment.get(i).getTypeObjects() == TypeObjects.Boat) {
                listBotDetachment.remove(i);
                i--;
            }
        }
    }

    /**
     * True when the player has at least one boat and no detachment of any other type.
     */
    private boolean playerIsOnlyBoat() {
        int listUserDetachment = 0;
        int boat = 0;
        if (archerController.baseCollections.get( Side.PLAYER)!= null) {
            for (Detachment detachment : archerController.baseCollections.get( Side.PLAYER)) {
                listUserDetachment++;
            }
        }
        if (swordsmanController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment detachment : swordsmanController.baseCollections.get(Side.PLAYER)) {
                listUserDetachment++;
            }
        }
        if (spearmenController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment detachment : spearmenController.baseCollections.get(Side.PLAYER)) {
                listUserDetachment++;
            }
        }
        if (riderController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment detachment : riderController.baseCollections.get(Side.PLAYER)) {
                listUserDetachment++;
            }
        }
        if (boatController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment detachment : boatController.baseCollections.get(Side.PLAYER)) {
                boat++;
            }
        }
        if (catapultController.baseCollections.get(Side.PLAYER)!= null) {
            for (Detachment detachment : catapultController.baseCollections.get(Side.PLAYER)) {
                listUserDetachment++;
            }
        }
        return listUserDetachment == 0 && boat > 0;
    }

    /**
     * Chooses the bot detachment that acts and its path, and returns (index of the detachment on
     * the target cell, path). As the callers pass them, listUserDetachment is the pool of bot
     * detachments that may act and listBotDetachment the candidate player targets. Catapults and
     * boats get a one-cell path to a target from getTargetAttack. Land units choose between the
     * two nearest targets by path length and strength, and an actor that cannot move is disabled
     * while another is drawn at random.
     */
    private KeyValueClass findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath(final Detachment selectedDetachment,
                                                                                         final CopyOnWriteArrayList<Detachment> listUserDetachment,
                                                                                         final CopyOnWriteArrayList<Detachment> listBotDetachment,
                                                                                         final boolean flagRecursionSpy, final boolean flagFindBestPath) {
        final List<KeyValueClass> listKeyValue = new ArrayList<>();
        // The selected cell and selectedDetachments are set to the actor before any path query.
        // The callers read selectedDetachments afterwards to move it.
        cellController.setSelectedCell(selectedDetachment.getCellDetachment());

        this.selectedDetachments = selectedDetachment;
        selectedDetachment.setCellDetachment(selectedDetachment.getCellDetachment());

        if (selectedDetachment.getTypeObjects() == TypeObjects.Boat || selectedDetachment.getTypeObjects() == TypeObjects.Siege_Weapon) {

            cellController.setSelectedCell(selectedDetachment.getCellDetachment());
            this.selectedDetachments = selectedDetachment;

            // A locked target is dropped when it no longer exists or belongs to the bot. A non-spy
            // land target is also dropped while the player still has a catapult or boat, so those
            // are attacked first.
            if (indexTargetDetachment != -1) {
                final Detachment detachment = getDetachmentByIndex(indexTargetDetachment);
                if (detachment == null || detachment.getSide() == Side.BOT) {
                    indexTargetDetachment = -1;
                    UserSettingsController.getInstance().setTargetBot(-1);
                } else {
                    if (detachment.getTypeObjects() != TypeObjects.Boat) {
                        if (detachment.getTypeObjects() != TypeObjects.Siege_Weapon && !detachment.isEffectSpy()) {
                            if (isCatapultOrBoatLeft()) {
                                indexTargetDetachment = -1;
                            }
                        }
                    }
                }
            }

            // An empty target list is refilled with player detachments while the player still has
            // any.
            if (!isAllDeathPlayer(true) && listBotDetachment.size() == 0) {
                addUserDetachments(listBotDetachment);
            }

            final Detachment detachmentAttack = getTargetAttack(listBotDetachment);
            if (detachmentAttack != null) {
                final List<Cell> list = new ArrayList<>();
                list.add(detachmentAttack.getCellDetachment());
                listKeyValue.add(new KeyValueClass(detachmentAttack.getCellDetachment().getIndexDetachment(), list));
            } else {
                endGame(true);
                return null;
            }


        } else {
            // Boats are removed from the land units' targets unless the bot is in destroyBoat mode
            // or the player has nothing but boats.
            if (currentBehavior != 2 && !playerIsOnlyBoat()) {
                removeBoat(listBotDetachment);
            }

            if (listBotDetachment.size() > 0) {
                //если текущий алгоритм равен 2
                Detachment detachment;
                // In destroyBoat mode a locked target is reused, unless this call is a retry
                // looking for the best path.
                if (currentBehavior == 2 && indexTargetDetachment != -1 && !flagFindBestPath) {
                    detachment = getDetachmentByIndex(indexTargetDetachment);
                } else {
                    int tempDistance2 = 0;
                    int distance1 = 0;
                    // ближайшая цель
                    Detachment tempDetachment = null;

                    // вторая по близости цель
                    detachment = null;
                    //пробегаемся по всем целям
                    for (int i = 0; i < listBotDetachment.size(); i++) {
                        //шпионов не атакуем
                        if (listBotDetachment.get(i).getEffect() != Effect.SPY) {
                            //первая подходящая цель становится ближайшей
                            if (tempDetachment == null) {
                                tempDetachment = listBotDetachment.get(i);
                            } else {
                                // Distances are the path lengths getPath returns to each
                                // candidate's cell, and strengths come from getStrengthPotential.
                                distance1 = closeGridController.getPath(tempDetachment.getCellDetachment(), true, tempDetachment, selectedDetachment.getInfo().get(0).getTypeObjects(), tempDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat).size();
                                final int distance = closeGridController.getPath(listBotDetachment.get(i).getCellDetachment(), true, listBotDetachment.get(i), selectedDetachment.getInfo().get(0).getTypeObjects(), listBotDetachment.get(i).getInfo().get(0).getTypeObjects() == TypeObjects.Boat).size();
                                int attack1 = 0;
                                int attack2 = 0;
                                int attack3 = 0;

                                //определяем силу атаки
                                final ArmyUnitType typeUnit1 = ArmyUnitFactory.getUnitTypeBy3DTypeUnits(tempDetachment.getTypeObjects());
                                attack1 = getStrengthPotential(typeUnit1, tempDetachment);
                                if (detachment != null) {
                                    final ArmyUnitType typeUnit2 = ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getTypeObjects());
                                    attack2 = getStrengthPotential(typeUnit2, detachment);
                                }

                                final ArmyUnitType typeUnit3 = ArmyUnitFactory.getUnitTypeBy3DTypeUnits(listBotDetachment.get(i).getTypeObjects());
                                attack3 = getStrengthPotential(typeUnit3, listBotDetachment.get(i));

                                if (distance1 > distance || (distance1 == distance && attack1 > attack3)) {
                                    //если новая цель ближе ближайшей (или при равном расстоянии слабее её),
                                    //она становится ближайшей, а прежняя ближайшая - второй
                                    detachment = tempDetachment;
                                    tempDistance2 = distance1;
                                    distance1 = distance;

                                    tempDetachment = listBotDetachment.get(i);
                                } else {
                                    // если новая цель ближе второй (или при равном расстоянии слабее её), она становится второй
                                    if ((tempDistance2 > distance || (tempDistance2 == distance && attack2 > attack3)) || tempDistance2 == 0) {
                                        detachment = listBotDetachment.get(i);
                                        tempDistance2 = distance;
                                    }
                                }
                            }
                        }
                    }
                    // Distances count as comparable when both are above 1 and, with integer
                    // division, (longer-1)/(shorter-1) is below 2. With 5 and 7, 6/4 = 1, so they
                    // are comparable and the nearest wins only if it is not stronger than a second
                    // target with nonzero strength. With 3 and 9, 8/2 = 4, so the nearest wins
                    // outright.
                    if (distance1 > 1 && tempDistance2 > 1 && (distance1 >= tempDistance2 && (distance1 - 1) / (tempDistance2 - 1) < 2 || distance1 <= tempDistance2 && (tempDistance2 - 1) / (distance1 - 1) < 2)) {
                        // если расстояния до двух целей сопоставимы, выбираем ближайшую, только если она не сильнее второй
                        final ArmyUnitType typeUnit1 = ArmyUnitFactory.getUnitTypeBy3DTypeUnits(tempDetachment.getTypeObjects());
                        final int attack1 = getStrengthPotential(typeUnit1, tempDetachment);
                        int attack2 = 0;
                        if (detachment != null) {
                            final ArmyUnitType typeUnit2 = ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getTypeObjects());
                            attack2 = getStrengthPotential(typeUnit2, detachment);
                        }
                        if (attack1 <= attack2 && attack2 != 0) {
                            detachment = tempDetachment;
                        }
                    } else {
                        if (tempDistance2 == 0 || distance1 <= tempDistance2) {
                            detachment = tempDetachment;
                        }
                    }
                }

                // The path is copied cell by cell with cloneCurrentCell, so that trimming it later
                // does not change the grid cells.
                final List<Cell> list = closeGridController.getPath(detachment.getCellDetachment(), true, detachment, selectedDetachment.getInfo().get(0).getTypeObjects(), detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat);


                final List<Cell> list1 = new ArrayList<>();
                for (Cell cell : list) {
                    list1.add(cell.cloneCurrentCell());
                }

                // An empty path to a target that is not orthogonally adjacent means the target is
                // unreachable. That target is dropped and the search retried; with no targets
                // left, the actor is disabled and another actor is drawn. An adjacent target is
                // recorded with an empty path.
                if (list.size() == 0) {
                    final boolean isAllowed = checkBlockDetachment(selectedDetachment, detachment);
                    if (isAllowed && listBotDetachment.size() > 0) {
                        listBotDetachment.remove(detachment);

                        if (listBotDetachment.size() > 0) {
                            return findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath(selectedDetachment, listUserDetachment, listBotDetachment, flagRecursionSpy, true);
                        }

                        selectedDetachment.setAllowed(false);
                        selectedDetachment.setCountStep(0);
                        listUserDetachment.remove(selectedDetachment);

                        if (listUserDetachment.size() > 0) {
                            if (!isAllDeathPlayer(true) && listBotDetachment.size() == 0) {
                                addUserDetachments(listBotDetachment);
                            }

                            final Detachment detachmentR = listUserDetachment.get(MathUtils.random(0, listUserDetachment.size() - 1));
                            return findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath(detachmentR, listUserDetachment, listBotDetachment, flagRecursionSpy, true);
                        } else {
                            passingTheTurnToThePlayer();
                        }
                    } else {
                        listKeyValue.add(new KeyValueClass(detachment.getCellDetachment().getIndexDetachment(), list1));
                    }
                }


                // A non-empty path is kept only when its last cell holds a detachment, meaning it
                // ends at the target.
                if (list1.size() > 0 && list1.get(list1.size() - 1).getIndexDetachment() > -1) {
                    listKeyValue.add(new KeyValueClass(detachment.getCellDetachment().getIndexDetachment(), list1));
                }

                // Nothing usable was found: this actor loses its steps and leaves the pool, and a
                // new random actor is tried.
                if (listKeyValue.size() == 0) {
                    selectedDetachment.setCountStep(0);
                    selectedDetachment.setAllowed(false);
                    listUserDetachment.remove(selectedDetachment);
                    if (listUserDetachment.size() > 0) {
                        if (!isAllDeathPlayer(true) && listBotDetachment.size() == 0) {
                            addUserDetachments(listBotDetachment);
                        }
                        final Detachment detachmentR = listUserDetachment.get(MathUtils.random(0, listUserDetachment.size() - 1));
                        return findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath(detachmentR, listUserDetachment, listBotDetachment, flagRecursionSpy, false);
                    } else {
                        passingTheTurnToThePlayer();
                    }
                }
            }
        }
        // Only the first collected entry is returned. With none, the turn passes back when no bot
        // detachment can still act.
        if (listKeyValue.size() > 0) {
            return listKeyValue.get(0);
        } else {
            if (!isBotDetachmentAllowedLeft()) {
                passingTheTurnToThePlayer();
            }
            return null;
        }
    }

    /**
     * Strength score = the unit type's default strength times the detachment's army potential,
     * truncated to an int. Example: 1.5 and 200 give 300.
     */
    private int getStrengthPotential(ArmyUnitType type, Detachment detachment) {
        return new BigDecimal(String.valueOf(ArmyUnitFactory.getDefaultStrengthForType(type)))
                .multiply(new BigDecimal(detachment.getArmyPotential())).intValue();
    }

    /**
     * Returns false only for orthogonally adjacent cells (Manhattan distance 1). (3,4) and (3,5)
     * give false; (3,4) and (4,5) give true.
     */
    public boolean checkBlockDetachment(Detachment selectedDetachment, Detachment activeDetachment) {
        int selectedColumn = selectedDetachment.getCellDetachment().getColumn();
        int selectedRow = selectedDetachment.getCellDetachment().getRow();
        int activeColumn = activeDetachment.getCellDetachment().getColumn();
        int activeRow = activeDetachment.getCellDetachment().getRow();
        if (Math.abs(selectedColumn - activeColumn) + Math.abs(selectedRow - activeRow) != 1) {
            return true;
        }
        return false;
    }

    //region POTENTIAL TOTAL CALCULATION
    public BigInteger getArmyPotentialPlayer() {
        // Sums getArmyPotential over all player detachments of every type; 0 when there are none.
        BigInteger potential = BigInteger.ZERO;
        if (archerController.baseCollections.get(Side.PLAYER) != null && archerController.baseCollections.get(Side.PLAYER).size() > 0) {
            for (Detachment detachment : archerController.baseCollections.get(Side.PLAYER)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }
        if (swordsmanController.baseCollections.get(Side.PLAYER) != null && swordsmanController.baseCollections.get(Side.PLAYER).size() > 0) {
            for (Detachment detachment : swordsmanController.baseCollections.get(Side.PLAYER)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }

        if (spearmenController.baseCollections.get(Side.PLAYER) != null && spearmenController.baseCollections.get(Side.PLAYER).size() > 0) {
            for (Detachment detachment : spearmenController.baseCollections.get(Side.PLAYER)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }

        if (riderController.baseCollections.get(Side.PLAYER) != null && riderController.baseCollections.get(Side.PLAYER).size() > 0) {
            for (Detachment detachment : riderController.baseCollections.get(Side.PLAYER)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }
        if (catapultController.baseCollections.get(Side.PLAYER) != null && catapultController.baseCollections.get(Side.PLAYER).size() > 0) {
            for (Detachment detachment : catapultController.baseCollections.get(Side.PLAYER)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }
        if (boatController.baseCollections.get(Side.PLAYER) != null && boatController.baseCollections.get(Side.PLAYER).size() > 0) {
            for (Detachment detachment : boatController.baseCollections.get(Side.PLAYER)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }

        return potential;
    }

    public BigInteger getArmyPotentialBot() {
        // Sums getArmyPotential over all bot detachments of every type; 0 when there are none.
        BigInteger potential = BigInteger.ZERO;
        if (archerController.baseCollections.get(Side.BOT) != null && archerController.baseCollections.get(Side.BOT).size() > 0) {
            for (Detachment detachment : archerController.baseCollections.get(Side.BOT)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }
        if (swordsmanController.baseCollections.get(Side.BOT) != null && swordsmanController.baseCollections.get(Side.BOT).size() > 0) {
            for (Detachment detachment : swordsmanController.baseCollections.get(Side.BOT)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }

        if (spearmenController.baseCollections.get(Side.BOT) != null && spearmenController.baseCollections.get(Side.BOT).size() > 0) {
            for (Detachment detachment : spearmenController.baseCollections.get(Side.BOT)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }

        if (riderController.baseCollections.get(Side.BOT) != null && riderController.baseCollections.get(Side.BOT).size() > 0) {
            for (Detachment detachment : riderController.baseCollections.get(Side.BOT)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }
        if (catapultController.baseCollections.get(Side.BOT) != null && catapultController.baseCollections.get(Side.BOT).size() > 0) {
            for (Detachment detachment : catapultController.baseCollections.get(Side.BOT)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }
        if (boatController.baseCollections.get(Side.BOT) != null && boatController.baseCollections.get(Side.BOT).size() > 0) {
            for (Detachment detachment : boatController.baseCollections.get(Side.BOT)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }

        return potential;
    }

    //endregion
    //region BOT BEHAVIOR
    //поиск цели игрока
    private Detachment getTargetAttack(CopyOnWriteArrayList<Detachment> enemiesDetachment) {
       // Uses the locked target while it still exists; otherwise it chooses a new one through
       // getDetachmentForBoatAndCatapult. Before the world is done, the saved target is first
       // reloaded through initTargetBot.
       if (enemiesDetachment.size() > 0) {
           if (!worldModelsController.isDone()) {
              UserSettingsController.getInstance().initTargetBot();
           }
           if (indexTargetDetachment == -1) {
               return getDetachmentForBoatAndCatapult(enemiesDetachment);
           } else {
              Detachment detachment = getDetachmentByIndex(indexTargetDetachment);
              if (detachment == null && enemiesDetachment.size() > 0 ) {
                  indexTargetDetachment = -1;
                  UserSettingsController.getInstance().setTargetBot(-1);
                  return getDetachmentForBoatAndCatapult(enemiesDetachment);
              } else if (detachment != null) {
                  return detachment;
              }
           }
       }

       return null;
    }

    //если лодка рядом то вернуть "истина"
    private boolean isBoatInZone(Detachment turningDetachment) {
        // True when any player boat's cell passes isPathAllowed. The moves of archers, swordsmen,
        // spearmen and riders then append the trimmed target cell again when the target is a boat.
        if (boatController.baseCollections != null) {
            if (boatController.baseCollections.get(Side.PLAYER) != null && boatController.baseCollections.size() > 0) {
                for (Detachment detachment : boatController.baseCollections.get(Side.PLAYER)) {
                     if (closeGridController.isPathAllowed(detachment.getCellDetachment(), true)) {
                         return true;
                     }
                }
            }
        }
        return false;
    }

    /**
     * Chooses the target for bot catapults and boats: the first player boat in the list, else the
     * first player catapult, else the weakest non-spy by strength times start potential
     * (truncated), with the first entry as fallback. Only the weakest-unit choice sets
     * indexTargetDetachment. Example: strengths 2 and 3 with potentials 40.7 and 20.2 score 80 and
     * 60, so the second is chosen.
     */
    private Detachment getDetachmentForBoatAndCatapult(CopyOnWriteArrayList<Detachment> enemiesDetachment) {
        int minAttack = 100000000;
        Detachment tempDetachment = enemiesDetachment.get(0);
        for (Detachment item : enemiesDetachment) {
            if (item != null && item.getTypeObjects() == TypeObjects.Boat) {
                UserSettingsController.getInstance().setTargetBot(item.getCellDetachment().getIndexDetachment());
                return item;
            }
        }

        for (Detachment item : enemiesDetachment) {
            if (item != null && item.getTypeObjects() == TypeObjects.Siege_Weapon) {
                UserSettingsController.getInstance().setTargetBot(item.getCellDetachment().getIndexDetachment());
                return item;
            }
        }
        //выбираем самый слабый отряд, кроме шпионов
        for (Detachment item : enemiesDetachment) {
            if (item != null && (
                    (minAttack > (((InstancedInfo)item.getInfo().get(0)).getStrength() * (int)(((InstancedInfo)item.getInfo().get(0)).getPartStartArmyPotential().doubleValue()))
                   ))
                    && item.getEffect() != Effect.SPY) {
                minAttack =  (((InstancedInfo)item.getInfo().get(0)).getStrength() * (int)(((InstancedInfo)item.getInfo().get(0)).getPartStartArmyPotential().doubleValue()));
                tempDetachment = item;
            }
        }
        indexTargetDetachment = tempDetachment.getCellDetachment().getIndexDetachment();
        UserSettingsController.getInstance().setTargetBot(tempDetachment.getCellDetachment().getIndexDetachment());

        return tempDetachment;
    }

    //ищем путь до леса от текущей клетки, где находится выбранный юнит
    private KeyValueClass findPathTreeMassive(CopyOnWriteArrayList<Detachment> massiveDetachment, ArrayList<Cell> massiveTrees) {
        // Finds, for the current forest target, the first bot detachment whose path ends exactly
        // on that cell. An unreachable forest is marked checked, removed from the list (which is
        // treeCollections itself) and replaced by another random one; when every forest fails, the
        // result is (-1, empty path).
        ArrayList<KeyValueClass> massiveMassive = new ArrayList<KeyValueClass>();

        // targetForest survives between calls, so the bot keeps heading for the same forest over
        // several turns until it is reached or given up.
        if (targetForest == null) {
            int rndTree = MathUtils.random(0, massiveTrees.size() - 1);
            targetForest = massiveTrees.get(rndTree);
        }

        for (Detachment detachment : massiveDetachment) {
            ArrayList<Cell> massive = new ArrayList<Cell>();
            // selectedDetachments and the selected cell are set to each candidate before its path
            // query.
            selectedDetachments = detachment;
            cellController.setSelectedCell(detachment.getCellDetachment());
            //получить путь от выбранной клетки
            for (Cell cell : closeGridController.getPath(targetForest, true, null,
                    ((InstancedInfo)detachment.getInfo().get(0)).getTypeObjects(),
                     ((InstancedInfo)detachment.getInfo().get(0)).getTypeObjects() == TypeObjects.Boat)) {
                 massive.add(cell.cloneCurrentCell());
            }
 
            // A path counts only if its last cell has the forest's row and column.
            if (massive.size() > 0 && massive.get(massive.size() - 1).getRow() == targetForest.getRow()
                    && massive.get(massive.size() - 1).getColumn() == targetForest.getColumn()) {
                KeyValueClass keyValue3 = new KeyValueClass(detachment.getCellDetachment().getIndexDetachment(), massive);
                massiveMassive.add(keyValue3);
            }
        }

        // findAndKill never calls this with an empty detachment list, because it passes the turn
        // first.
        if (massiveMassive.size() == 0) {
            if (massiveDetachment.size() > 0) {
                // до этого леса пути нет, выбираем другой
                targetForest.setChecked(true);
                massiveTrees.remove(targetForest);
                targetForest = null;
                if (massiveTrees.size() > 0) {
                    return findPathTreeMassive(massiveDetachment, massiveTrees);
                }
                return new KeyValueClass(-1, new ArrayList<Cell>());
            } else {
               passingTheTurnToThePlayer();
            }
        }

        return massiveMassive.get(0);
    }

    /**
     * Carries out the chosen bot move for the detachment's type. The path is trimmed to its
     * allowed prefix, and comparing its length with the size taken before trimming tells whether
     * the full route, target included, survived. Behaviour 1 records the forest cell as
     * finishCellTree and marks it checked once the trimmed path still reaches it. Boats attack at
     * once without moving.
     */
    private void letsGoBotDetachment(Detachment detachment, KeyValueClass keyValue, boolean treeTarget) {
        int beforePath = keyValue.getValue().size();
        isCallBot = false;
        ArrayList<Cell> massiveWay = keyValue.getValue();

        //определяем тип объекта
        TypeObjects typeMakeStep = ((InstancedInfo)detachment.getInfo().get(0)).getTypeObjects();

        //определяем тип объекта, который хотим атаковать
        TypeObjects typeEnemy = null;
        // When the last cell holds a detachment, its type is the enemy type. In destroyBoat mode
        // that detachment also becomes the locked target if none is set.
        if (massiveWay.get(massiveWay.size() - 1).getIndexDetachment() > -1) {
            typeEnemy = ((InstancedInfo)getDetachmentByIndex(massiveWay.get(massiveWay.size() - 1).getIndexDetachment()).getInfo().get(0)).getTypeObjects();
        }

        if (currentBehavior == 2 && typeEnemy != null && indexTargetDetachment == -1) {
            indexTargetDetachment = massiveWay.get(massiveWay.size() - 1).getIndexDetachment();
        }

        switch ( typeMakeStep ) {
            //управление катапультами
            case Siege_Weapon:
                // Catapults: a two-cell path ending on a detachment is a shot from where they
                // stand, a longer one a move followed by a shot, and anything else a plain move.
                if (massiveWay.size() == 2 && massiveWay.get(massiveWay.size() - 1).getIndexDetachment() > -1) {
                    detachment.setAct(Act.ATTACK);
                } else if (massiveWay.size() > 2 && massiveWay.get(massiveWay.size() - 1).getIndexDetachment() > -1) {
                    detachment.setAct(Act.MOVE_AND_ATTACK);
                } else {
                    detachment.setAct(Act.MOVE);
                }
                if (currentBehavior == 1) {
                    // In forest mode the move grid is recomputed from the catapult controller's
                    // last active detachment, with the type's step count, before trimming.
                    closeGridController.calculatePlace(catapultController.selectedDetachment.get(catapultController.selectedDetachment.size() - 1).getCellDetachment(),
                            ConstantsMap.getStepsByType(typeMakeStep), ConstantsMap.getStepsByType(typeMakeStep));
                    finishCellTree = massiveWay.get(massiveWay.size() - 1);
                    deleteCellsWhenOutBorders(massiveWay, false);
                    if (finishCellTree.getColumn() == massiveWay.get(massiveWay.size() - 1).getColumn()
                            && finishCellTree.getRow() == massiveWay.get(massiveWay.size() - 1).getRow()) {
                        cellController.getCells()[finishCellTree.getColumn()][finishCellTree.getRow()].setChecked(true);
                        targetForest = null;
                    }
                }
                // Catapult attack flag: always set in behaviours 0 and 2; in forest mode only when
                // the path ends on a detachment.
                catapultController.move(massiveWay, currentBehavior == 0 || currentBehavior == 2 || keyValue.getValue().get(keyValue.getValue().size() - 1).getIndexDetachment() > -1);
                break;
            //управление лучниками
            case Archer:
                // calculatePlace needs the archer controller's active list to be non-empty; its
                // last entry is the moving detachment.
                closeGridController.calculatePlace(archerController.selectedDetachment.get(archerController.selectedDetachment.size() - 1).getCellDetachment(),
                        ConstantsMap.getStepsByType(typeMakeStep), ConstantsMap.getStepsByType(typeMakeStep));

                if (detachment.getCellDetachment().getGround() == TypeObjects.Hill) {
                    // An archer on a hill gives the grid a bot bonus of 2.
                    closeGridController.setBonusBot(2);
                }
                if (currentBehavior == 1) {
                    finishCellTree = massiveWay.get(massiveWay.size() - 1);
                }

                // The target cell is kept aside because trimming removes it. Against a boat within
                // reach it is appended again so that the archers attack the boat.
                Cell skipCell = null;
                if (currentBehavior == 2 || currentBehavior == 0) {
                    skipCell = massiveWay.get(massiveWay.size() - 1);
                }
                deleteCellsWhenOutBorders(massiveWay, false);
                boolean callBotBoat = false;
                if ((currentBehavior == 2 || currentBehavior == 0) && isBoatInZone(detachment)) {
                    if (typeEnemy == TypeObjects.Boat){
                        massiveWay.add(skipCell);
                        callBotBoat = true;
                    }
                }

                if (currentBehavior == 1
                            && finishCellTree.getColumn() == (massiveWay.get(massiveWay.size() - 1)).getColumn()
                            && finishCellTree.getRow() == (massiveWay.get(massiveWay.size() - 1)).getRow()
                    ) {
                    cellController.getCells()[finishCellTree.getColumn()][finishCellTree.getRow()].setChecked(true);
                    targetForest = null;
                }

                // An unchanged length means nothing was trimmed, so the archer attacks; otherwise
                // it only moves.
                if (beforePath == keyValue.getValue().size()) {
                    detachment.setAct(Act.ATTACK);
                } else {
                    detachment.setAct(Act.MOVE);
                }
                // In destroyBoat mode the attack flag is whether a boat target was appended again;
                // otherwise it is whether the original path ends on a detachment.
                archerController.moveUnits(massiveWay, currentBehavior == 2 ? callBotBoat : keyValue.getValue().get(keyValue.getValue().size() - 1).getIndexDetachment() > -1, archerController.selectedDetachment.get(archerController.selectedDetachment.size() - 1));
                break;
            //управление мечниками
            case Swordsman:
                closeGridController.calculatePlace(swordsmanController.selectedDetachment.get(swordsmanController.selectedDetachment.size() - 1).getCellDetachment(),
                        ConstantsMap.getStepsByType(typeMakeStep), ConstantsMap.getStepsByType(typeMakeStep));
                if (currentBehavior == 1) {
                    finishCellTree = massiveWay.get(massiveWay.size() - 1);
                }

                skipCell = null;
                if (currentBehavior == 2 || currentBehavior == 0) {
                    skipCell = massiveWay.get(massiveWay.size() - 1);
                }
                deleteCellsWhenOutBorders(massiveWay, false);
                callBotBoat = false;
                if ((currentBehavior == 2 || currentBehavior == 0) && isBoatInZone(detachment)) {
                    if (typeEnemy == TypeObjects.Boat){
                        massiveWay.add(skipCell);
                        callBotBoat = true;
                    }
                }

                if (currentBehavior == 1
                        && finishCellTree.getColumn() == (massiveWay.get(massiveWay.size() - 1)).getColumn()
                        && finishCellTree.getRow() == (massiveWay.get(massiveWay.size() - 1)).getRow()
                    ) {
                    cellController.getCells()[finishCellTree.getColumn()][finishCellTree.getRow()].setChecked(true);
                    targetForest = null;
                }


                // Swordsmen, spearmen and riders use MOVE_AND_ATTACK instead of ATTACK when
                // nothing was trimmed.
                if (beforePath == keyValue.getValue().size()) {
                    detachment.setAct(Act.MOVE_AND_ATTACK);
                } else {
                    detachment.setAct(Act.MOVE);
                }
                swordsmanController.moveUnits(massiveWay, currentBehavior == 2 ? callBotBoat : keyValue.getValue().get(keyValue.getValue().size() - 1).getIndexDetachment() > -1, swordsmanController.selectedDetachment.get(swordsmanController.selectedDetachment.size() - 1));
                break;
            //управление копейщиками
            case Spearmen:
                closeGridController.calculatePlace(spearmenController.selectedDetachment.get(spearmenController.selectedDetachment.size() - 1).getCellDetachment(),
                        ConstantsMap.getStepsByType(typeMakeStep), ConstantsMap.getStepsByType(typeMakeStep));
                if (currentBehavior == 1) {
                    finishCellTree = massiveWay.get(massiveWay.size() - 1);
                }

                skipCell = null;
                if (currentBehavior == 2 || currentBehavior == 0) {
                    skipCell = massiveWay.get(massiveWay.size() - 1);
                }
                deleteCellsWhenOutBorders(massiveWay, false);
                callBotBoat = false;
                if ((currentBehavior == 2 || currentBehavior == 0) && isBoatInZone(detachment)) {
                    if (typeEnemy == TypeObjects.Boat){
                        massiveWay.add(skipCell);
                        callBotBoat = true;
                    }
                }

                if (currentBehavior == 1
                        && finishCellTree.getColumn() == (massiveWay.get(massiveWay.size() - 1)).getColumn()
                        && finishCellTree.getRow() == (massiveWay.get(massiveWay.size() - 1)).getRow()
                ){
                    cellController.getCells()[finishCellTree.getColumn()][finishCellTree.getRow()].setChecked(true);
                    targetForest = null;
                }


                if (beforePath == keyValue.getValue().size()) {
                    detachment.setAct(Act.MOVE_AND_ATTACK);
                } else {
                    detachment.setAct(Act.MOVE);
                }
                spearmenController.moveUnits(massiveWay, currentBehavior == 2 ? callBotBoat : keyValue.getValue().get(keyValue.getValue().size() - 1).getIndexDetachment() > -1, spearmenController.selectedDetachment.get(spearmenController.selectedDetachment.size() - 1));
                break;
            //управление конницей
            case Rider:
                closeGridController.calculatePlace(riderController.selectedDetachment.get(riderController.selectedDetachment.size() - 1).getCellDetachment(),
                        ConstantsMap.getStepsByType(typeMakeStep), ConstantsMap.getStepsByType(typeMakeStep));
                if (currentBehavior == 1) {
                    finishCellTree = massiveWay.get(massiveWay.size() - 1);
                }

                skipCell = null;
                if (currentBehavior == 2 || currentBehavior == 0) {
                    skipCell = massiveWay.get(massiveWay.size() - 1);
                }
                deleteCellsWhenOutBorders(massiveWay, false);
                callBotBoat = false;
                if ((currentBehavior == 2 || currentBehavior == 0) && isBoatInZone(detachment)) {
                    if (typeEnemy == TypeObjects.Boat){
                        massiveWay.add(skipCell);
                        callBotBoat = true;
                    }
                }

                if (currentBehavior == 1
                        && finishCellTree.getColumn() == (massiveWay.get(massiveWay.size() - 1)).getColumn()
                        && finishCellTree.getRow() == (massiveWay.get(massiveWay.size() - 1)).getRow()
                ){
                    cellController.getCells()[finishCellTree.getColumn()][finishCellTree.getRow()].setChecked(true);
                    targetForest = null;
                }

                if (beforePath == keyValue.getValue().size()) {
                    detachment.setAct(Act.MOVE_AND_ATTACK);
                } else {
                    detachment.setAct(Act.MOVE);
                }
                riderController.moveUnits(massiveWay, currentBehavior == 2 ? callBotBoat : keyValue.getValue().get(keyValue.getValue().size() - 1).getIndexDetachment() > -1, riderController.selectedDetachment.get(riderController.selectedDetachment.size() - 1));
                break;
            // Boats do not move. They spend all their steps and face the target, the target is
            // turned and re-placed by backPosition, and the attack starts on the last cell.
            case Boat:
                detachment.setAct(Act.ATTACK);
                detachment.setAllowed(false);
                detachment.setCountStep(0);
                boatController.setDetachmentToFightPosition(detachment, getDetachmentByIndex(massiveWay.get(massiveWay.size() - 1).getIndexDetachment()));
                boatController.switchDirection((massiveWay.get(massiveWay.size() - 1)), getDetachmentByIndex(massiveWay.get(massiveWay.size() - 1).getIndexDetachment()));
                boatController.changeInstancedRotate(getDetachmentByIndex(massiveWay.get(massiveWay.size() - 1).getIndexDetachment()), controlPointOnMap.getDegreesByDirection(getDetachmentByIndex(massiveWay.get(massiveWay.size() - 1).getIndexDetachment()).getDirection(), getDetachmentByIndex(massiveWay.get(massiveWay.size() - 1).getIndexDetachment()).getTypeObjects()));
                backPosition(getDetachmentByIndex(massiveWay.get(massiveWay.size() - 1).getIndexDetachment()));
                boatController.attack(massiveWay.get(massiveWay.size() - 1));
                break;
        }
    }
    //endregion

    private void deleteCellsWhenOutBorders(ArrayList<Cell> cells, boolean showDialog) {
        // Keeps the prefix up to the first cell that fails isPathAllowed: [a, b, c, d] with c
        // disallowed becomes [a, b]. The list is changed in place, and the callers rely on that.
        ArrayList<Cell> tmpCellStory = new ArrayList<>();
        for (Cell cell : cells) {
            if (!closeGridController.isPathAllowed(cell, showDialog)) {
                break;
            }
            tmpCellStory.add(cell);
        }
        cells.clear();
        cells.addAll(tmpCellStory);
    }

    /**
     * Forwards the marker index to the controller for that unit type; other types change nothing.
     */
    public void setAttackers(TypeObjects typeObjects, int indexCattle) {
        switch (typeObjects) {
            case Siege_Weapon:
                catapultController.setAttackers(indexCattle);
                break;
            case Archer:
                archerController.setAttackers(indexCattle);
                break;
            case Swordsman:
                swordsmanController.setAttackers(indexCattle);
                break;
            case Spearmen:
                spearmenController.setAttackers(indexCattle);
                break;
            case Rider:
                riderController.setAttackers(indexCattle);
                break;
            case Boat:
                boatController.setAttackers(indexCattle);
                break;
        }
    }

    public void setDefence(TypeObjects typeObjects, int indexCattle) {
        switch (typeObjects) {
            case Siege_Weapon:
                catapultController.setDefence(indexCattle);
                break;
            case Archer:
                archerController.setDefence(indexCattle);
                break;
            case Swordsman:
                swordsmanController.setDefence(indexCattle);
                break;
            case Spearmen:
                spearmenController.setDefence(indexCattle);
                break;
            case Rider:
                riderController.setDefence(indexCattle);
                break;
            case Boat:
                boatController.setDefence(indexCattle);
                break;
        }
    }

    /**
     * Re-places each unit and its gun at the control points for the detachment's direction;
     * catapults and boats are not moved. Units sit 130 units up (riders 100), plus 30 on a hill
     * when the detachment has at most two instances and another 10 for archers, so a two-instance
     * archer on a hill ends 170 above the control point.
     */
    public void backPosition(Detachment selectedDetachment) {
        CopyOnWriteArrayList<InstancedInfo> info = selectedDetachment.getInfo();
        Vector3 controlPoint;
        if (info.get(0).getTypeObjects() != TypeObjects.Siege_Weapon && info.get(0).getTypeObjects() != TypeObjects.Boat) {

            for (int idx = 0; idx < selectedDetachment.getInfo().size(); idx++) {

                controlPoint = controlPointOnMap.getControlPointUnits(selectedDetachment.getDirection(),
                        selectedDetachment.getInfo().get(idx).getNumberUnitsOnDetachment(),
                        selectedDetachment.getInfo().get(idx).getCurrentCell(),
                        selectedDetachment.getInfo().size(), selectedDetachment.getInfo().get(idx).getTypeObjects());
                if (selectedDetachment.getInfo().get(idx).getTypeObjects() != TypeObjects.Rider)
                    controlPoint.y += 130f;
                else controlPoint.y += 100f;

                if (selectedDetachment.getCellDetachment().getGround() == TypeObjects.Hill && selectedDetachment.getInfo().size() <= 2) {
                    controlPoint.y += 30f;
                    if (selectedDetachment.getTypeObjects() == TypeObjects.Archer) {
                        controlPoint.y += 10f;
                    }
                }
                selectedDetachment.getInfo().get(idx).setPosition(controlPoint);

                // Guns follow the hand position for the four basic directions; compound directions
                // keep the unit's own control point.
                if (selectedDetachment.getGuns() != null && selectedDetachment.getGuns().size() > 0) {
                    if (selectedDetachment.getDirection() == Position.RIGHT) {
                        controlPoint = controlPointOnMap.getPositionRightHand(selectedDetachment.getInfo().get(idx).getPosition(),
                                selectedDetachment.getInfo().get(idx).getTypeObjects(), selectedDetachment.getCellDetachment().getGround(),
                                selectedDetachment.getInfo().size());
                    } else if (selectedDetachment.getDirection() == Position.LEFT) {
                        controlPoint = controlPointOnMap.getPositionLeftHand(selectedDetachment.getInfo().get(idx).getPosition(),
                                selectedDetachment.getInfo().get(idx).getTypeObjects(), selectedDetachment.getCellDetachment().getGround(),
                                selectedDetachment.getInfo().size());
                    } else if (selectedDetachment.getDirection() == Position.TOP) {
                        controlPoint = controlPointOnMap.getPositionTopHand(selectedDetachment.getInfo().get(idx).getPosition(),
                                selectedDetachment.getInfo().get(idx).getTypeObjects(), selectedDetachment.getCellDetachment().getGround(),
                                selectedDetachment.getInfo().size());
                    } else if (selectedDetachment.getDirection() == Position.DOWN) {
                        controlPoint = controlPointOnMap.getPositionBottomHand(selectedDetachment.getInfo().get(idx).getPosition(),
                                selectedDetachment.getInfo().get(idx).getTypeObjects(), selectedDetachment.getCellDetachment().getGround(),
                                selectedDetachment.getInfo().size());
                    }

                    // While paused, guns on a hill get type-specific corrections around a base
                    // drop of 20: a two-instance archer ends +10, a two-instance spearman facing
                    // down 0, a three-instance rider -50, and a one-instance archer +10. Unpaused,
                    // only a one-instance archer gets +30.
                    if (isPause && selectedDetachment.getCellDetachment().getGround() == TypeObjects.Hill) {
                        if (selectedDetachment.getTypeObjects() == TypeObjects.Archer && selectedDetachment.getInfo().size() == 2) {
                            controlPoint.y = controlPoint.y + 30f;
                        }

                        if (selectedDetachment.getTypeObjects() == TypeObjects.Spearmen && selectedDetachment.getDirection() == Position.DOWN && selectedDetachment.getInfo().size() == 2) {
                            controlPoint.y = controlPoint.y + 20f;
                        }
                        controlPoint.y = controlPoint.y - 20f;

                        if (selectedDetachment.getTypeObjects() == TypeObjects.Rider && selectedDetachment.getInfo().size() == 3) {
                            controlPoint.y = controlPoint.y - 30f;
                        }

                        if (selectedDetachment.getTypeObjects() == TypeObjects.Archer && selectedDetachment.getInfo().size() == 1) {
                            controlPoint.y = controlPoint.y + 30f;
                        }
                    }
                    if (!isPause && selectedDetachment.getCellDetachment().getGround() == TypeObjects.Hill &&
                            selectedDetachment.getTypeObjects() == TypeObjects.Archer &&
                            selectedDetachment.getInfo().size() == 1) {
                        controlPoint.y = controlPoint.y + 30f;
                    }

                    selectedDetachment.getGuns().get(idx).setPosition(controlPoint);
                }
            }
        }
    }

    /**
     * Finds the unit type at an index for a side, checking archer, swordsman, spearmen, boat,
     * rider and catapult in that order. A boat is reported without looking at its instances, while
     * the others need at least one instance. Returns null when nothing matches.
     */
    public TypeObjects getTypeObjects(int index, Side side) {
        TypeObjects typeObjects;
        Detachment archer;
        Detachment swordsman;
        Detachment spearmen;
        Detachment boat;
        Detachment rider;
        Detachment catapult;
        archer = archerController.getDetachmentByIndex(index, side);
        if (archer != null && archer.getInfo().size() > 0) {
            typeObjects = archer.getInfo().get(0).getTypeObjects();
            return typeObjects;
        } else {
            swordsman = swordsmanController.getDetachmentByIndex(index, side);
            if (swordsman != null && swordsman.getInfo().size() > 0) {
                typeObjects = swordsman.getInfo().get(0).getTypeObjects();
                return typeObjects;
            } else {
                spearmen = spearmenController.getDetachmentByIndex(index, side);
                if (spearmen != null && spearmen.getInfo().size() > 0) {
                    typeObjects = spearmen.getInfo().get(0).getTypeObjects();
                    return typeObjects;
                } else {
                    boat = boatController.getDetachmentByIndex(index, side);
                    if (boat != null) {
                        return TypeObjects.Boat;
                    } else {
                        rider = riderController.getDetachmentByIndex(index, side);
                        if (rider != null && rider.getInfo().size() > 0) {
                            typeObjects = rider.getInfo().get(0).getTypeObjects();
                            return typeObjects;
                        } else {
                            catapult = catapultController.getDetachmentByIndex(index, side);
                            if (catapult != null && catapult.getInfo().size() > 0) {
                                typeObjects = catapult.getInfo().get(0).getTypeObjects();
                                return typeObjects;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Adds without the duplicate check that addSelectedDetachment performs.
     */
    public void addToSelected(TypeObjects typeObjects, Detachment detachment) {
        switch (typeObjects) {
            case Siege_Weapon:
                catapultController.selectedDetachment.add(detachment);
                break;
            case Archer:
                archerController.selectedDetachment.add(detachment);
                break;
            case Swordsman:
                swordsmanController.selectedDetachment.add(detachment);
                break;
            case Spearmen:
                spearmenController.selectedDetachment.add(detachment);
                break;
            case Rider:
                riderController.selectedDetachment.add(detachment);
                break;
            case Boat:
                boatController.selectedDetachment.add(detachment);
                break;
        }
    }

    /**
     * Clears all sword markers, then marks the targets of this detachment.
     */
    private void selectBotDetachment(Detachment detachment) {
        closeGridController.removeAllSwordsPicture();
        closeGridController.selectedBotsDetachmentSwordsPicture(detachment);
    }

    /**
     * Hands the turn to the player: saves the queue flag, tops up the player's steps and switches
     * the activity to show the player's turn. setToNullSelectedCell runs before the moving flag is
     * cleared, so a selection made while units were moving is kept.
     */
    public void passingTheTurnToThePlayer () {
        setToNullSelectedCell();
        isQueuePlayer = true;
        UserSettingsController.getInstance().setQueue(isQueuePlayer);
        isTakeTheTurn = false;
        setMovingUnits(false);

        if (interactiveController.getStep() == -1) {
            clearAllSelected();
        }

        isCallBot = false;
        // Steps are added after the queue flag flips and before the activity is updated on the UI
        // thread.
        addSteps(Side.PLAYER);

        GameEngineController.runOnUiThread(() -> {
            if (Map3DActivity.instance != null) {
                Map3DActivity.instance.enabledTurnButton();
                Map3DActivity.instance.stopAnimation();
                Map3DActivity.instance.switchSelectedTurn();
                Map3DActivity.instance.playerTurn.setVisibility(View.VISIBLE);
                Map3DActivity.instance.enemyTurn.setVisibility(View.INVISIBLE);
                Map3DActivity.instance.setPlayerTimeIcon();
            }
        });
    }

    /**
     * Hands the turn to the bot. The moving flag is dropped only so that setToNullSelectedCell,
     * which needs it false, can clear the selection; it is then raised again to lock input for the
     * bot's turn.
     */
    public void passingTheTurnToTheBot() {
        isQueuePlayer = false;
        isTakeTheTurn = true;
        addSteps(Side.BOT);
        UserSettingsController.getInstance().setQueue(isQueuePlayer);
        setMovingUnits(false);
        setToNullSelectedCell();
        setMovingUnits(true);
        if (interactiveController.getStep() == -1) {
            clearAllSelected();
        }
        GameEngineController.runOnUiThread(() -> {
            if (Map3DActivity.instance != null) {
                Map3DActivity.instance.turnPlayer.startAnimation(Map3DActivity.instance.rotate);
                Map3DActivity.instance.isAnimateRun = true;
                Map3DActivity.instance.setEmptyTimeIcon();
                Map3DActivity.instance.switchSelectedTurn();
                Map3DActivity.instance.disabledTurnButton();
            }
        });
    }

    /**
     * Adds steps to the given side's detachments on every type controller that still exists.
     */
    public void addSteps(Side playerSide) {
        if (!dialogMilitary) {
            if (null != archerController)
                archerController.addSteps(playerSide);
            if (null != swordsmanController)
                swordsmanController.addSteps(playerSide);
            if (null != spearmenController)
                spearmenController.addSteps(playerSide);
            if (null != riderController)
                riderController.addSteps(playerSide);
            if (null != catapultController)
                catapultController.addSteps(playerSide);
            if (null != boatController)
                boatController.addSteps(playerSide);
        } else {
            // With the military dialog open the steps are added on the render thread
            Gdx.app.postRunnable(() -> {
                if (null != archerController)
                    archerController.addSteps(playerSide);
                if (null != swordsmanController)
                    swordsmanController.addSteps(playerSide);
                if (null != spearmenController)
                    spearmenController.addSteps(playerSide);
                if (null != riderController)
                    riderController.addSteps(playerSide);
                if (null != catapultController)
                    catapultController.addSteps(playerSide);
                if (null != boatController)
                    boatController.addSteps(playerSide);
            });
        }
    }

    /**
     * Acts only in ordinary play with no units moving: it hides the selection circle, grid border
     * and sword markers, and on the UI thread hides the selected block unless the game is paused
     * or ended.
     */
    public void unSelectedCell(Cell cell) {
        if (interactiveController.getStep() ==  -1 && !isMovingUnits) {
            cloudBorderController.setVisibleCircle(false);
            closeGridController.setVisibleBorder(false);
            closeGridController.removeAllSwordsPicture();
            if (selectedDetachments != null && selectedDetachments.getSide() == Side.PLAYER) {
                setMovingUnits(false);
            }

            GameEngineController.runOnUiThread(() -> {
                if (Map3DActivity.instance != null && !isPause && !isEndGame) {
                    Map3DActivity.instance.hideSelectedBlock();
                    Map3DActivity.instance.enabledTurnButton();
                }
            });
        }
    }

    /**
     * Removes bones only from a player detachment while a cell is selected.
     */
    public void removeBones() {
        if (selectedDetachments != null) {
            if (selectedDetachments.getSide() ==  Side.PLAYER && cellController.getSelectedCell() != null) {
                selectedDetachments.removeBones(true);
            }
        }
    }

    /**
     * Selects the detachment on the cell, from either side; without one it acts like
     * unSelectedCell. For player detachments it shows the circle and, except for boats, the grid
     * border as move asks, pushes effect, power, icon and damage to the UI, stores the selection,
     * and advances tutorial step 2.
     */
    public void selectedCell(Cell cell, boolean move) {
        selectedDetachments = getDetachmentByIndex(cell.getIndexDetachment());
        if (selectedDetachments != null) {
            cellController.setSelectedCell(cell);
            if (!isPause) {
                // A catapult or boat caught mid-attack (isAttackBoat 1) has setCorePosition
                // applied again with its current target.
                if (selectedDetachments.getTypeObjects() == TypeObjects.Siege_Weapon &&
                        catapultController.isAttackBoat == 1) {
                    catapultController.setCorePosition(selectedDetachments, catapultController.target);

                } else if (selectedDetachments.getTypeObjects() == TypeObjects.Boat &&
                        boatController.isAttackBoat == 1) {
                    boatController.setCorePosition(selectedDetachments, boatController.currentTarget);
                }
            }

            if (selectedDetachments.getSide() == Side.PLAYER) {
                cloudBorderController.setVisibleCircle(true);

                if (selectedDetachments.getTypeObjects() != TypeObjects.Boat) {
                    closeGridController.setVisibleBorder(move);
                } else {
                    closeGridController.setVisibleBorder(false);
                }

                trnCircle(cell);
                // These values are copied before posting to the UI thread, so the UI shows them as
                // they were at selection time.
                Effect effect = selectedDetachments.getEffect();
                TypeObjects typeObjects = selectedDetachments.getTypeObjects();
                BigInteger armyPotential = selectedDetachments.getArmyPotential();
                int totalDestroyedUnits = selectedDetachments.getTotalDestroyedUnits();

                GameEngineController.runOnUiThread(() -> {
                    Map3DActivity.instance.enabledTurnButton();
                    Map3DActivity.instance.updateIconEffect(effect, typeObjects);
                    Map3DActivity.instance.setDetachmentPower(armyPotential);
                    Map3DActivity.instance.updateIconDetachment(typeObjects);
                    Map3DActivity.instance.setDamageText(typeObjects, totalDestroyedUnits);

                    // The effect panel is shown for an archer on a hill, a rider on open ground,
                    // or any land type in a forest with the SPY effect. This check reads
                    // selectedDetachments again on the UI thread.
                    if (selectedDetachments != null && selectedDetachments.getInfo().size() > 0 &&
                            (selectedDetachments.getTypeObjects() == TypeObjects.Archer &&
                                    selectedDetachments.getCellDetachment().getGround() == TypeObjects.Hill ||
                                    selectedDetachments.getTypeObjects() == TypeObjects.Rider &&
                                            selectedDetachments.getCellDetachment().getGround() == TypeObjects.Nothing ||
                                    (selectedDetachments.getTypeObjects() == TypeObjects.Archer ||
                                            selectedDetachments.getTypeObjects() == TypeObjects.Rider ||
                                            selectedDetachments.getTypeObjects() == TypeObjects.Swordsman ||
                                            selectedDetachments.getTypeObjects() == TypeObjects.Spearmen ||
                                            selectedDetachments.getTypeObjects() == TypeObjects.Siege_Weapon) &&
                                            selectedDetachments.getCellDetachment().getGround() == TypeObjects.Tree &&
                                            effect == Effect.SPY)) {
                        Map3DActivity.instance.showEffectPanel();

                    } else {
                        if (selectedDetachments != null) {
                            Map3DActivity.instance.hideEffectPanel();
                        }
                    }
                });

                // The saved column and row let setIndexesDetachment restore this selection after a
                // reload.
                UserSettingsController.saveSelectedCell(cellController.getSelectedCell().getColumn(), cellController.getSelectedCell().getRow());

                if (interactiveController.getStep() == 2 ) {
                    interactiveController.incStep();
                }
            }

        } else {
            unSelectedCell(cell);
        }
    }

    /**
     * Returns the per-side detachment map of that type's controller, or null for other types.
     */
    public EnumMap<Side, CopyOnWriteArrayList<Detachment>> getBase(TypeObjects typeObjects) {
        EnumMap<Side, CopyOnWriteArrayList<Detachment>> base;
        base = null;
        switch (typeObjects) {
            case Siege_Weapon:
                base = catapultController.baseCollections;
                break;
            case Archer:
                base = archerController.baseCollections;
                break;
            case Swordsman:
                base = swordsmanController.baseCollections;
                break;
            case Spearmen:
                base = spearmenController.baseCollections;
                break;
            case Rider:
                base = riderController.baseCollections;
                break;
            case Boat:
                base = boatController.baseCollections;
                break;
        }
        return base;
    }

    /**
     * Hands the wound object to the controller for that unit type; other types change nothing.
     */
    public void addWound (TypeObjects typeObject, WoundObject model) {
        switch (typeObject) {
            case Siege_Weapon:
                catapultController.addWoundObject(model);
                break;
            case Archer:
                archerController.addWoundObject(model);
                break;
            case Swordsman:
                swordsmanController.addWoundObject(model);
                break;
            case Spearmen:
                spearmenController.addWoundObject(model);
                break;
            case Rider:
                riderController.addWoundObject(model);
                break;
            case Boat:
                boatController.addWoundObject(model);
                break;
        }
    }

    /**
     * Prepares to leave a saved battle: stops the explosion and, on pause, clears effects. With
     * both a saved game and a saved world, it drops any selection made while the player's units
     * were moving. On pause it disposes the decal batch, cloud borders and sprite batch and pauses
     * every controller at default speed.
     */
    public void stopGame() {
        isExplosion = false;
        if (isPause) {
            if (worldModelsController != null ) {
                worldModelsController.clearEffects();
            }
        }
        if (GameEngineController.getSave3DRepository() != null && GameEngineController.getSave3DRepository().isSaved()
                && GameEngineController.getSave3DRepository().isSavedWorld()) {
            // The stored selection is kept only if UserSettingsController reports a selection.
            if (isQueuePlayer && isMovingUnits) {
                unSelectedCell(null);
                if (!UserSettingsController.getInstance().isSelected()) {
                    UserSettingsController.saveSelectedCell(-1, -1);
                }
                cellController.setSelectedCell(null);
            }
            if (decalBatch != null && isPause) {
                decalBatch.dispose();
                decalBatch = null;
            }

            if(isPause) {
                dialogMilitary = false;
                cloudBorderController.dispose();
                archerController.pause();
                archerController.toDefaultSpeed();
                swordsmanController.pause();
                swordsmanController.toDefaultSpeed();
                spearmenController.pause();
                spearmenController.toDefaultSpeed();
                riderController.pause();
                riderController.toDefaultSpeed();
                catapultController.pause();
                catapultController.toDefaultSpeed();
                boatController.pause();
                boatController.toDefaultSpeed();
            }

            if (spriteBatch != null && isPause) {
                spriteBatch.dispose();
                spriteBatch = null;
            }
        }
    }

    /**
     * True as soon as any player detachment has steps left; otherwise, when passTurn is set, the
     * turn goes to the bot.
     */
    public boolean isPlayerMovesLeft(boolean passTurn) {
        if (archerController.baseCollections != null && archerController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment d : archerController.baseCollections.get(Side.PLAYER)) {
                if (d.getCountStep() > 0) {
                    return true;
                }
            }
        }

        if (swordsmanController.baseCollections != null && swordsmanController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment d : swordsmanController.baseCollections.get(Side.PLAYER)) {
                if (d.getCountStep() > 0) {
                    return true;
                }
            }
        }

        if (spearmenController.baseCollections != null && spearmenController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment d : spearmenController.baseCollections.get(Side.PLAYER)) {
                if (d.getCountStep() > 0) {
                    return true;
                }
            }
        }

        if (riderController.baseCollections != null && riderController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment d : riderController.baseCollections.get(Side.PLAYER)) {
                if (d.getCountStep() > 0) {
                    return true;
                }
            }
        }

        if (catapultController.baseCollections != null && catapultController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment d : catapultController.baseCollections.get(Side.PLAYER)) {
                if (d.getCountStep() > 0) {
                    return true;
                }
            }
        }

        if (boatController.baseCollections != null && boatController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment d : boatController.baseCollections.get(Side.PLAYER)) {
                if (d.getCountStep() > 0) {
                    return true;
                }
            }
        }

        if (passTurn) {
            passingTheTurnToTheBot();
        }

        return false;
    }

    /**
     * True if any bot detachment can still act. Land types need steps and permission to act, while
     * catapults and boats need only steps.
     */
    public boolean isBotDetachmentAllowedLeft() {
        if (archerController.baseCollections != null
                && archerController.baseCollections.get(Side.BOT) != null) {
            for (Detachment d : archerController.baseCollections.get(Side.BOT)) {
                if (d.getCountStep() > 0 && d.isAllowed()) {
                    return true;
                }
            }
        }

        if (swordsmanController.baseCollections != null
                && swordsmanController.baseCollections.get(Side.BOT) != null) {
            for (Detachment d : swordsmanController.baseCollections.get(Side.BOT)) {
                if (d.getCountStep() > 0 && d.isAllowed()) {
                    return true;
                }
            }
        }

        if (spearmenController.baseCollections != null
                && spearmenController.baseCollections.get(Side.BOT) != null) {
            for (Detachment d : spearmenController.baseCollections.get(Side.BOT)) {
                if (d.getCountStep() > 0 && d.isAllowed()) {
                    return true;
                }
            }
        }

        if (riderController.baseCollections != null
                && riderController.baseCollections.get(Side.BOT) != null) {
            for (Detachment d : riderController.baseCollections.get(Side.BOT)) {
                if (d.getCountStep() > 0 && d.isAllowed()) {
                    return true;
                }
            }
        }

        if (catapultController.baseCollections != null
                && catapultController.baseCollections.get(Side.BOT) != null) {
            for (Detachment d : catapultController.baseCollections.get(Side.BOT)) {
                if (d.getCountStep() > 0) {
                    return true;
                }
            }
        }

        if (boatController.baseCollections != null
                && boatController.baseCollections.get(Side.BOT) != null) {
            for (Detachment d : boatController.baseCollections.get(Side.BOT)) {
                if (d.getCountStep() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Schedules a bot move 0.5 s later if the bot should move: straight away on the bot's turn, or
     * on the player's turn once the player has no steps left (isPlayerMovesLeft(true) passes the
     * turn first). The task checks again that animations ended, nothing is active, the game is not
     * paused, no dialog is open and no bot run is in progress.
     */
    public void whoseMove() {
        if (isQueuePlayer) {
            if (!isPlayerMovesLeft(true)) {
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        if (isAllAnimationEnded()
                                && isActive() == 0
                                && !isPause
                                && !dialogMilitary
                                && !isCallBot) {
                            moveBot();
                        }
                    }
                }, 0.5f);
            }
        } else {
            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {

                    if (isAllAnimationEnded()
                            && isActive() == 0
                            && !isPause
                            && !dialogMilitary
                            && !isCallBot) {
                        moveBot();
                    }
                }
            }, 0.5f);
        }
    }

    /**
     * True when every type controller's animation counter is 0 or below.
     */
    public boolean isAllAnimationEnded() {
        if (archerController.countAnim > 0) {
            return false;
        }

        if (swordsmanController.countAnim > 0) {
            return false;
        }

        if (spearmenController.countAnim > 0) {
            return false;
        }

        if (riderController.countAnim > 0) {
            return false;
        }

        if (catapultController.countAnim > 0) {
            return false;
        }

        if (boatController.countAnim > 0) {
            return false;
        }

        return true;
    }

    /**
     * Counts detachments in every controller's active list, both sides together; 0 means nothing
     * is moving or fighting.
     */
    public int isActive() {
        int count = 0;
        if (archerController.baseCollections != null) {
            if (archerController.selectedDetachment.size() > 0) {
                count += archerController.selectedDetachment.size();
            }
        }

        if (swordsmanController.baseCollections != null) {
            if (swordsmanController.selectedDetachment.size() > 0) {
                count += swordsmanController.selectedDetachment.size();
            }
        }

        if (spearmenController.baseCollections != null) {
            if (spearmenController.selectedDetachment.size() > 0) {
                count += spearmenController.selectedDetachment.size();
            }
        }

        if (riderController.baseCollections != null) {
            if (riderController.selectedDetachment.size() > 0) {
                count += riderController.selectedDetachment.size();
            }
        }

        if (catapultController.baseCollections != null) {
            if (catapultController.selectedDetachment.size() > 0) {
                count += catapultController.selectedDetachment.size();
            }
        }

        if (boatController.baseCollections != null) {
            if (boatController.selectedDetachment.size() > 0) {
                count += boatController.selectedDetachment.size();
            }
        }

        return count;
    }

    /**
     * Same count, but only for types that have a bot list; entries of either side are counted.
     */
    public int isActiveBot() {
        int count = 0;
        if (archerController.baseCollections.get(Side.BOT) != null) {
            if (archerController.selectedDetachment.size() > 0) {
                count += archerController.selectedDetachment.size();
            }
        }

        if (swordsmanController.baseCollections.get(Side.BOT) != null) {
            if (swordsmanController.selectedDetachment.size() > 0) {
                count += swordsmanController.selectedDetachment.size();
            }
        }

        if (spearmenController.baseCollections.get(Side.BOT) != null) {
            if (spearmenController.selectedDetachment.size() > 0) {
                count += spearmenController.selectedDetachment.size();
            }
        }

        if (riderController.baseCollections.get(Side.BOT) != null) {
            if (riderController.selectedDetachment.size() > 0) {
                count += riderController.selectedDetachment.size();
            }
        }

        if (catapultController.baseCollections.get(Side.BOT) != null) {
            if (catapultController.selectedDetachment.size() > 0) {
                count += catapultController.selectedDetachment.size();
            }
        }

        if (boatController.baseCollections.get(Side.BOT) != null) {
            if (boatController.selectedDetachment.size() > 0) {
                count += boatController.selectedDetachment.size();
            }
        }

        return count;
    }

    /**
     * Runs after a damage animation. It re-enables the turn button on the player's turn when
     * nothing is active, then after the delay passes the turn when the side on turn has nothing
     * left.
     */
    public void callBackAfterDamageAnimation() {
        GameEngineController.runOnUiThread(() -> {
            if (Map3DActivity.instance != null && isQueuePlayer && isActive() == 0 && isAllAnimationEnded()) {
                Map3DActivity.instance.enabledTurnButton();
            }

        });

        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                // First, a hand-over when the side on turn has no moves and nothing is active.
                if (isActive() == 0 && !ourInstance().isPause && ourInstance().isQueuePlayer && !ourInstance().isPlayerMovesLeft(false)) {
                    passingTheTurnToTheBot();
                } else if (isActive() == 0 && !ourInstance().isPause && !ourInstance().isQueuePlayer && !ourInstance().isBotDetachmentAllowedLeft()) {
                    passingTheTurnToThePlayer();
                }

                // Returns whenever the game is paused or the player is on turn and the player
                // still has moves; the remaining terms are then always true. Otherwise moveBot
                // runs, and it guards itself.
                if ((ourInstance().isPause || ourInstance().isQueuePlayer) && ourInstance().isPlayerMovesLeft(false) && (ourInstance().dialogMilitary || !ourInstance().isAllAnimationEnded() || ourInstance().isActive() != 0 || ourInstance().isCallBot || ourInstance().isPause || ourInstance().isQueuePlayer)) {
                    return;
                } else {
                    ourInstance().moveBot();
                }

            }
        }, (currentBehavior == 2) ? 1.5f : 0.5f);
    }

    /**
     * Starts one bot behaviour if nothing is active, no dialog is open and no behaviour is
     * running. With no player land units (boats do not count), or only spies while a boat lives,
     * it runs destroyBoat; with only spies and no boat, findAndKill; otherwise queueAttackBot.
     * With nothing to move it returns the turn on the bot's turn, or just clears isCallBot.
     */
    public void moveBot() {
        removeTask();
        if (isActive() == 0 && !dialogMilitary && !isCallBot) {
            isCallBot = true;

            if (isBotDetachmentAllowedLeft() || isTakeTheTurn) {
                // isAllDeathPlayer(false) also clears isPlayerWin when it finds no land units.
                if (isAllDeathPlayer(false) || (isAllDetachmentsUserSpy() && boatPlayerLive())) {
                    destroyBoat();
                } else if (isAllDetachmentsUserSpy() && !boatPlayerLive()) {
                    findAndKill();
                } else {
                    queueAttackBot();
                }

            } else if (!isQueuePlayer) {
                isCallBot = false;
                passingTheTurnToThePlayer();
                setMovingUnits(false);

            } else {
                isCallBot = false;
            }
        }
    }

    /**
     * Returns the type controller's speed field, or 0 for types without a controller.
     */
    public float getAnimSpeed(TypeObjects type) {
        switch (type) {
            case Siege_Weapon: {
                return catapultController.animationSpeed;
            }

            case Archer: {
                return archerController.animationSpeed;
            }

            case Swordsman: {
                return swordsmanController.animationSpeed;
            }

            case Spearmen: {
                return spearmenController.animationSpeed;
            }

            case Rider: {
                return riderController.animationSpeed;
            }

            case Boat: {
                return boatController.animationSpeed;
            }

            default: {
                return 0;
            }
        }
    }

    public float getmoveSpeed(TypeObjects type) {
        switch (type) {
            case Siege_Weapon: {
                return catapultController.moveSpeed;
            }

            case Archer: {
                return archerController.moveSpeed;
            }

            case Swordsman: {
                return swordsmanController.moveSpeed;
            }

            case Spearmen: {
                return spearmenController.moveSpeed;
            }

            case Rider: {
                return riderController.moveSpeed;
            }

            case Boat: {
                return boatController.moveSpeed;
            }

            default: {
                return 0;
            }
        }
    }

    public float getUISpeed(TypeObjects type) {
        switch (type) {
            case Siege_Weapon: {
                return catapultController.UISpeed;
            }

            case Archer: {
                return archerController.UISpeed;
            }

            case Swordsman: {
                return swordsmanController.UISpeed;
            }

            case Spearmen: {
                return spearmenController.UISpeed;
            }

            case Rider: {
                return riderController.UISpeed;
            }

            case Boat: {
                return boatController.UISpeed;
            }

            default: {
                return 0;
            }
        }
    }

    /**
     * Speeds up animation and movement on every controller; toDefaultSpeed below reverses it.
     */
    public void multiplySpeed() {
        archerController.multiplySpeed();
        spearmenController.multiplySpeed();
        swordsmanController.multiplySpeed();
        riderController.multiplySpeed();
        catapultController.multiplySpeed();
        boatController.multiplySpeed();
    }

    public void toDefaultSpeed() {
        archerController.toDefaultSpeed();
        spearmenController.toDefaultSpeed();
        swordsmanController.toDefaultSpeed();
        riderController.toDefaultSpeed();
        catapultController.toDefaultSpeed();
        boatController.toDefaultSpeed();
    }

    /**
     * True when one side has exactly one detachment left and it is dead.
     */
    private boolean isLastUnitAndDead() {
        CopyOnWriteArrayList<Detachment> list = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<Detachment> listEnemy = new CopyOnWriteArrayList<>();

        if (archerController.baseCollections.get(Side.BOT) != null && archerController.baseCollections.get(Side.BOT).size() > 0) {
            listEnemy.addAll(archerController.baseCollections.get(Side.BOT));
        }

        if (swordsmanController.baseCollections.get(Side.BOT) != null && swordsmanController.baseCollections.get(Side.BOT).size() > 0) {
            listEnemy.addAll(swordsmanController.baseCollections.get(Side.BOT));
        }

        if (spearmenController.baseCollections.get(Side.BOT) != null && spearmenController.baseCollections.get(Side.BOT).size() > 0) {
            listEnemy.addAll(spearmenController.baseCollections.get(Side.BOT));
        }

        if (riderController.baseCollections.get(Side.BOT) != null && riderController.baseCollections.get(Side.BOT).size() > 0) {
            listEnemy.addAll(riderController.baseCollections.get(Side.BOT));
        }

        if (catapultController.baseCollections.get(Side.BOT) != null && catapultController.baseCollections.get(Side.BOT).size() > 0) {
            listEnemy.addAll(catapultController.baseCollections.get(Side.BOT));
        }

        if (boatController.baseCollections.get(Side.BOT) != null && boatController.baseCollections.get(Side.BOT).size() > 0) {
            listEnemy.addAll(boatController.baseCollections.get(Side.BOT));
        }

        if (archerController.baseCollections.get(Side.PLAYER) != null && archerController.baseCollections.get(Side.PLAYER).size() > 0) {
            list.addAll(archerController.baseCollections.get(Side.PLAYER));
        }

        if (swordsmanController.baseCollections.get(Side.PLAYER) != null && swordsmanController.baseCollections.get(Side.PLAYER).size() > 0) {
            list.addAll(swordsmanController.baseCollections.get(Side.PLAYER));
        }

        if (spearmenController.baseCollections.get(Side.PLAYER) != null && spearmenController.baseCollections.get(Side.PLAYER).size() > 0) {
            list.addAll(spearmenController.baseCollections.get(Side.PLAYER));
        }

        if (riderController.baseCollections.get(Side.PLAYER) != null && riderController.baseCollections.get(Side.PLAYER).size() > 0) {
            list.addAll(riderController.baseCollections.get(Side.PLAYER));
        }

        if (catapultController.baseCollections.get(Side.PLAYER) != null && catapultController.baseCollections.get(Side.PLAYER).size() > 0) {
            list.addAll(catapultController.baseCollections.get(Side.PLAYER));
        }

        if (boatController.baseCollections.get(Side.PLAYER) != null && boatController.baseCollections.get(Side.PLAYER).size() > 0) {
            list.addAll(boatController.baseCollections.get(Side.PLAYER));
        }

        if (list.size() == 1 && list.get(0).getAct() == Act.DEAD) {
            return true;
        }

        if (listEnemy.size() == 1 && listEnemy.get(0).getAct() == Act.DEAD) {
            return true;
        }

        return false;
    }

    /**
     * Resumes after a pause or dialog. Unless a side's last detachment is dead, it re-enables
     * clicks and, once the start button was pressed, shows whose turn it is, resumes controllers
     * after a pause, hands over the turn when the side on turn has nothing left, and restarts the
     * bot. isPause, isInit and isPassing are cleared in every case.
     */
    public void resumeGame() {
        if (!isLastUnitAndDead()) {
            GameEngineController.enableClicks();
            if (UserSettingsController.getInstance().getButtonPressStart()) {
                if (isQueuePlayer) {
                    if (!isMovingUnits) {
                        setMovingUnits(false);
                    }
                    GameEngineController.runOnUiThread(() -> {
                        Map3DActivity.instance.playerTurn.setVisibility(View.VISIBLE);
                        Map3DActivity.instance.enemyTurn.setVisibility(View.INVISIBLE);
                    });

                } else {
                    setMovingUnits(true);
                    GameEngineController.runOnUiThread(() -> {
                        Map3DActivity.instance.playerTurn.setVisibility(View.INVISIBLE);
                        Map3DActivity.instance.enemyTurn.setVisibility(View.VISIBLE);
                    });

                    // The enemy-turn animation starts only if it is not already running.
                    if (!Map3DActivity.instance.isAnimateRun() && !isQueuePlayer) {
                        GameEngineController.runOnUiThread(() -> Map3DActivity.instance.startAnimation());
                    }
                }

                // After a pause the fire is reset, and each controller resumes its own work before
                // selections are cleared.
                if (isPause) {
                    timeFire = 0;
                    isFire = false;
                    boatController.resume();
                    archerController.resume();
                    swordsmanController.resume();
                    spearmenController.resume();
                    catapultController.resume();
                    riderController.resume();

                    if (interactiveController.getStep() == -1) {
                        clearAllSelected();
                    }

                } else {
                    // Without a pause, a side with nothing left to do hands the turn over at once.
                    if (ourInstance().isQueuePlayer && !ourInstance().isPlayerMovesLeft(false) && isActive() == 0) {
                        ourInstance().passingTheTurnToTheBot();
                    } else if (!ourInstance().isQueuePlayer && !ourInstance().isBotDetachmentAllowedLeft() && isActive() == 0) {
                        ourInstance().passingTheTurnToThePlayer();
                    }
                }

                Gdx.graphics.setContinuousRendering(true);
                // After a pause the bot restarts 2 s later, giving the rebuilt scene time to
                // settle.
                if (isPause) {
                    if (!isQueuePlayer && isActive() == 0 && !isEndGame) {
                        Timer.schedule(new Timer.Task() {
                            @Override
                            public void run() {
                                moveBot();
                            }
                        }, 2);
                    }
                } else {
                    if (!isQueuePlayer) {
                        // Each controller's bot timer is reset before the bot move starts again.
                        clearTimerBot();
                        if (!isCallBot && !dialogMilitary && !isQueuePlayer && isActive() == 0 && !isEndGame && UserSettingsController.getInstance().getButtonPressStart()) {
                            moveBot();
                        } else if (UserSettingsController.getInstance().getButtonPressStart()) {
                            removeTask();
                            // The delayed move checks the same guards again and clears botTimer
                            // when it runs; removeTask cancels it if another move starts first.
                            botTimer = Timer.schedule(new Timer.Task() {
                                @Override
                                public void run() {
                                    if (!isCallBot && !dialogMilitary && !isQueuePlayer && isActive() == 0 && !isEndGame) {
                                        moveBot();
                                    }
                                    botTimer = null;
                                }
                            }, 2);
                        }
                    }
                }
            }
        }
        isPause = false;
        isInit = false;
        GameEngineController.getShared().edit().putBoolean("isPassing", false).apply();
    }

    private void clearTimerBot() {
        archerController.resetTimer();
        spearmenController.resetTimer();
        swordsmanController.resetTimer();
        riderController.resetTimer();
        catapultController.resetTimer();
        boatController.resetTimer();
    }

    /**
     * Cancels the pending delayed bot move, if there is one, and always clears the reference.
     */
    public void removeTask() {
        if (botTimer != null) {
            botTimer.cancel();
        }
        botTimer = null;
    }

    /**
     * Sets the animation counter of the detachment's type controller to zero.
     */
    public void checkAnimCount(Detachment detachment) {
        switch (detachment.getTypeObjects()) {
            case Siege_Weapon: {
                if (catapultController.countAnim != 0) {
                    catapultController.countAnim = 0;
                }
                break;
            }

            case Archer: {
                if (archerController.countAnim != 0) {
                    archerController.countAnim = 0;
                }
                break;
            }

            case Swordsman: {
                if (swordsmanController.countAnim != 0) {
                    swordsmanController.countAnim = 0;
                }
                break;
            }

            case Spearmen: {
                if (spearmenController.countAnim != 0) {
                    spearmenController.countAnim = 0;
                }
                break;
            }

            case Rider: {
                if (riderController.countAnim != 0) {
                    riderController.countAnim = 0;
                }
                break;
            }

            case Boat: {
                if (boatController.countAnim != 0) {
                    boatController.countAnim = 0;
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Sets all animation counters to zero, so isAllAnimationEnded becomes true. Only the boat and
     * catapult controllers are checked for null.
     */
    public void checkAnimCount() {
        if (boatController != null && boatController.countAnim != 0) {
            boatController.countAnim = 0;
        }

        if (catapultController != null && catapultController.countAnim != 0) {
            catapultController.countAnim = 0;
        }

        if (archerController.countAnim != 0) {
            archerController.countAnim = 0;
        }

        if (riderController.countAnim != 0) {
            riderController.countAnim = 0;
        }

        if (spearmenController.countAnim != 0) {
            spearmenController.countAnim = 0;
        }

        if (swordsmanController.countAnim != 0) {
            swordsmanController.countAnim = 0;
        }
    }

    /**
     * Clears the pending per-controller bot tasks on all six controllers.
     */
    public void setToNullTaskBot() {
        boatController.setToNull();
        catapultController.setToNull();
        archerController.setToNull();
        riderController.setToNull();
        spearmenController.setToNull();
        swordsmanController.setToNull();
    }

    @Override
    public void show() {

    }

    private void clearAllDetachments(){
    }

    /**
     * Removes bones from every detachment in any controller's active list.
     */
    private void allRemoveBones(){
        CopyOnWriteArrayList<Detachment> detachmentCopyOnWriteArrayList = new CopyOnWriteArrayList<>();
        if(archerController != null && archerController.selectedDetachment != null && archerController.selectedDetachment.size() > 0){
            detachmentCopyOnWriteArrayList.addAll(archerController.selectedDetachment);
        }
        if(swordsmanController != null && swordsmanController.selectedDetachment != null && swordsmanController.selectedDetachment.size() > 0){
            detachmentCopyOnWriteArrayList.addAll(swordsmanController.selectedDetachment);
        }
        if(spearmenController != null && spearmenController.selectedDetachment != null && spearmenController.selectedDetachment.size() > 0){
            detachmentCopyOnWriteArrayList.addAll(spearmenController.selectedDetachment);
        }
        if(riderController != null && riderController.selectedDetachment != null && riderController.selectedDetachment.size() > 0){
            detachmentCopyOnWriteArrayList.addAll(riderController.selectedDetachment);
        }
        if(catapultController != null && catapultController.selectedDetachment != null && catapultController.selectedDetachment.size() > 0){
            detachmentCopyOnWriteArrayList.addAll(catapultController.selectedDetachment);
        }
        if(boatController != null && boatController.selectedDetachment != null && boatController.selectedDetachment.size() > 0){
            detachmentCopyOnWriteArrayList.addAll(boatController.selectedDetachment);
        }
        for (Detachment detachment: detachmentCopyOnWriteArrayList) {
            detachment.removeBones(true);
        }
    }

    /**
     * After a pause in ordinary play, it clears bot tasks, setAttackers and setDefence markers and
     * animation counters. Then, if the damage flag is 1, it removes dead units for the first
     * active detachment against the second, or alone.
     */
    public void calcDamageAfterPause(){
        if(interactiveController.getStep() == -1) {
            ArrayList<Detachment> deds = getSelectedDetachments();
            setToNullTaskBot();
            resetAttackersAndDefence();
            checkAnimCount();
            if(deds.size() > 0) {
                if(isCalcDamage == 1) {
                    callRemoveDetach(deds.get(0), deds.size() > 1 ? deds.get(1) : null);
                }
            }
            deds.clear();
        }
    }

    /**
     * Collects the non-moving detachments from all active lists. If the first one belongs to the
     * side not on turn, the list is reversed, so [bot, player] becomes [player, bot] on the
     * player's turn. Only the first entry is checked.
     */
    public ArrayList<Detachment> getSelectedDetachments(){
        ArrayList<Detachment> deds = new ArrayList<>();
        if(archerController != null && archerController.selectedDetachment != null){
            for (Detachment detachment: archerController.selectedDetachment) {
                if(detachment.getAct() != Act.MOVE) {
                    deds.add(detachment);
                }
            }
        }
        if(swordsmanController != null && swordsmanController.selectedDetachment != null){
            for (Detachment detachment: swordsmanController.selectedDetachment) {
                if(detachment.getAct() != Act.MOVE) {
                    deds.add(detachment);
                }
            }
        }
        if(spearmenController != null && spearmenController.selectedDetachment != null){
            for (Detachment detachment: spearmenController.selectedDetachment) {
                if(detachment.getAct() != Act.MOVE) {
                    deds.add(detachment);
                }
            }
        }
        if(riderController != null && riderController.selectedDetachment != null){
            for (Detachment detachment: riderController.selectedDetachment) {
                if(detachment.getAct() != Act.MOVE) {
                    deds.add(detachment);
                }
            }
        }
        if(boatController != null && boatController.selectedDetachment != null){
            for (Detachment detachment: boatController.selectedDetachment) {
                if(detachment.getAct() != Act.MOVE) {
                    deds.add(detachment);
                }
            }
        }
        if(catapultController != null && catapultController.selectedDetachment != null){
            for (Detachment detachment: catapultController.selectedDetachment) {
                if(detachment.getAct() != Act.MOVE) {
                    deds.add(detachment);
                }
            }
        }
        if (deds.size() > 0) {
            if ((isQueuePlayer && deds.get(0).getSide() == Side.BOT) || (!isQueuePlayer && deds.get(0).getSide() == Side.PLAYER)) {
                Collections.reverse(deds);
            }
        }
        return deds;
    }

    /**
     * Removes dead units through the controller of the first detachment's type, with -1 as the
     * last argument.
     */
    private void callRemoveDetach(Detachment det, Detachment det2){
        switch (det.getTypeObjects()) {
            case Siege_Weapon:
                catapultController.removeDeadUnitsOfScene(det, det2, -1);
                break;
            case Archer:
                archerController.removeDeadUnitsOfScene(det, det2, -1);
                break;
            case Swordsman:
                swordsmanController.removeDeadUnitsOfScene(det, det2, -1);
                break;
            case Spearmen:
                spearmenController.removeDeadUnitsOfScene(det, det2, -1);
                break;
            case Rider:
                riderController.removeDeadUnitsOfScene(det, det2, -1);
                break;
            case Boat:
                boatController.removeDeadUnitsOfScene(det, det2, -1);
                break;
        }
    }

    /**
     * Returns the controller's current target for that type, or null for other types.
     */
    private Detachment getTarget(TypeObjects type){
        switch (type) {
            case Siege_Weapon:
                return catapultController.targetDetachment;
            case Archer:
                return archerController.targetDetachment;
            case Swordsman:
                return swordsmanController.targetDetachment;
            case Spearmen:
                return spearmenController.targetDetachment;
            case Rider:
                return riderController.targetDetachment;
            case Boat:
                return boatController.targetDetachment;
        }
        return null;
    }

    /**
     * Checks hit points between left and right, using the controller's own targetDetachment when
     * right is null. Nothing happens when both are null.
     */
    public void callCheckedHP(Detachment left, Detachment right){
        switch (left.getTypeObjects()) {
            case Siege_Weapon:
                if(right != null || catapultController.targetDetachment != null) {
                    catapultController.checkedHP(left, right == null ? catapultController.targetDetachment : right);
                }
                break;
            case Archer:
                if(right != null || archerController.targetDetachment != null) {
                    archerController.checkedHP(left, right == null ? archerController.targetDetachment : right);
                }
                break;
            case Swordsman:
                if(right != null || swordsmanController.targetDetachment != null) {
                    swordsmanController.checkedHP(left, right == null ? swordsmanController.targetDetachment : right);
                }
                break;
            case Spearmen:
                if(right != null || spearmenController.targetDetachment != null) {
                    spearmenController.checkedHP(left, right == null ? spearmenController.targetDetachment : right);
                }
                break;
            case Rider:
                if(right != null || riderController.targetDetachment != null) {
                    riderController.checkedHP(left, right == null ? riderController.targetDetachment : right);
                }
                break;
            case Boat:
                if(right != null || boatController.targetDetachment != null) {
                    boatController.checkedHP(left, right == null ? boatController.targetDetachment : right);
                }
                break;
        }
    }

    public void clearAllSelected(){
    }

    public void hideBotDetachments(){
    }

    /**
     * Disposes unless the isDispose flag shows that it already happened.
     */
    public void close3dMap(){
        if(!GameEngineController.getShared().getBoolean("isDispose", false)) {
            dispose();
        }
    }

    /**
     * Tutorial helper: advances step 2, places a bot swordsman next to the cell and turns it
     * towards the cell. Later checks override earlier ones: a positive row difference (cell minus
     * bot) gives RIGHT, a negative column difference TOP, a positive one DOWN, and otherwise LEFT.
     * Example: a cell at column 4, row 6 with the bot at column 4, row 5 gives RIGHT.
     */
    public void randTypeObjectArmy(Cell cell){
        if(interactiveController.getStep() == 2){
            interactiveController.incStep();
        }
        Detachment dd = swordsmanController.setBotDetachmentToCell(cell);
        Position position = Position.LEFT;
        if(cell.getRow() - dd.getCellDetachment().getRow() > 0){
            position = Position.RIGHT;
        }
        if(cell.getColumn() - dd.getCellDetachment().getColumn() < 0){
            position = Position.TOP;
        }
        if(cell.getColumn() - dd.getCellDetachment().getColumn() > 0){
            position = Position.DOWN;
        }
        dd.setDirection(position);
      swordsmanController.switchDirection(dd.getCellDetachment(), dd);
      interactiveController.setBot(dd);
      dd.getTestDecalActors().setRender(true);
        CloseGridController.ourInstance().addSwordsUnderBotsUnits(dd.getCellDetachment());
    }

    /**
     * Numbers the detachments consecutively: each controller's setIndex starts at the value the
     * previous call returned, player types first, then bot types, in the order archer, swordsman,
     * spearmen, boat, rider, catapult. The final value is stored as sumIndex for
     * resetSaveDeadUnitsOnRightPanel.
     */
    public void setIndexesDetachment(){
        int i = archerController.setIndex(0, Side.PLAYER);
        i = swordsmanController.setIndex(i, Side.PLAYER);
        i = spearmenController.setIndex(i, Side.PLAYER);
        i = boatController.setIndex(i, Side.PLAYER);
        i = riderController.setIndex(i, Side.PLAYER);
        i = catapultController.setIndex(i, Side.PLAYER);

        i = archerController.setIndex(i, Side.BOT);
        i = swordsmanController.setIndex(i, Side.BOT);
        i = spearmenController.setIndex(i, Side.BOT);
        i = boatController.setIndex(i, Side.BOT);
        i = riderController.setIndex(i, Side.BOT);
        i = catapultController.setIndex(i, Side.BOT);

        GameEngineController.getShared().edit().putInt("sumIndex", i).apply();

        // A saved selection is restored afterwards, with grid and sword markers when the
        // detachment was waiting.
        if(UserSettingsController.getInstance().setSelectedCellAfterSave()) {
            selectedCell(cellController.getSelectedCell(), true);

            if(selectedDetachments != null && selectedDetachments.getAct() != null && selectedDetachments.getAct() == Act.WAIT ) {
                updateCloseGrid(cellController.getSelectedCell(), selectedDetachments.getCountStep(), selectedDetachments.getCountStep());
                selectBotDetachment(selectedDetachments);
            }
        }
    }

    @Override
    public void hide() {

    }

    @Override
    public boolean touchDown(float x, float y, int count, int button) {
        return false;
    }

    @Override
    public boolean longPress(float x, float y) {
        return false;
    }

    @Override
    public boolean fling(float velocityX, float velocityY, int button) {
        return false;
    }

    /**
     * Moves the camera across the map by the drag, scaled at 3000 world units per full screen and
     * clamped to the ConstantsMap bounds. Example: on a 1000-pixel-wide screen with dragX 0, toX
     * 600 gives deltaX 0.6 and moves x by -1800. It is ignored during a zoom, before the camera
     * exists and after the game ends.
     */
    @Override
    public boolean pan(float fromX, float fromY, float toX, float toY) {
        if(!isZoom && camera != null && !isEndGame) {
            float deltaX = (toX - dragX) / Gdx.graphics.getWidth();
            float deltaY = (dragY - toY) / Gdx.graphics.getHeight();
            dragX = (int) deltaX;
            dragY = (int) deltaY;

            float x = (position.x + -deltaX * 3000);
            float z = (position.z + deltaY * 3000);

            // zoom changes these bounds, so the camera can travel farther at flatter tilts.
            if (x < ConstantsMap.leftX) {
                x = ConstantsMap.leftX;
            } else if (x > ConstantsMap.rightX) {
                x = ConstantsMap.rightX;
            }

            if (z < ConstantsMap.topZ) {
                z = ConstantsMap.topZ;
            } else if (z > ConstantsMap.bottomZ) {
                z = ConstantsMap.bottomZ;
            }
            camera.position.set(x, camera.position.y, z);
            position.set(camera.position);
            // The 2D cloud layer is drawn in a plane rotated about X, so world z maps to its
            // negative y.
            cloud2d.setPosition(position.x, -position.z);
            camera.update();
        }
        return false;
    }

    @Override
    public boolean panStop(float x, float y, int pointer, int button) {
        isZoom = false;
        return false;
    }

    /**
     * Raises or lowers the camera by a tenth of the change in finger distance (500 to 300 raises
     * it by 20) and re-tilts it from its height. Between 1050 and 2640 the angle is -((y - 1050) /
     * 52.8 + 40), from -40 at 1050 to about -70.1 at 2640. Above 2640 the default tilt and height
     * are restored; below 1050 the height is held at 1050.
     */
    @Override
    public boolean zoom(float initialDistance, float distance) {
        if(camera != null && !isEndGame) {
            position.add(dragX, (initialDistance - distance) * 0.1f,dragY);
            if (position.y >= 1050 && position.y <= 2640) {
                resetCamera();
                float angle = -((position.y - 1050) / 52.8f + 40);
                // The near plane is 400 at angles of -60 degrees or flatter, that is heights up to
                // about 2106, and 1000 when steeper.
                if (angle < -60) {
                    camera.near = 1000;
                } else {
                    camera.near = 400;
                }
                if (angle > -71) {
                    ConstantsMap.bottomZ = 2700;
                    ConstantsMap.leftX = -3300;
                    ConstantsMap.rightX = 3300;
                } else {
                    ConstantsMap.bottomZ = 1500;
                    ConstantsMap.leftX = -2000;
                    ConstantsMap.rightX = 2000;
                }
                // resetCamera has restored the up and direction vectors, so this rotation sets the
                // tilt outright instead of adding to the last one.
                Matrix4 mx = new Matrix4();
                mx.setToRotation(Vector3.X, angle);
                camera.rotate(mx);
                isZoom = true;
                healthController.updateDecalBatch(angle);
                currentAxis = angle;
            } else if(position.y > 2640) {
                resetCamera();
                camera.rotate(Vector3.X, ConstantsMap.CAMERA_ANGLE);
                camera.position.set(camera.position.x, 2640, camera.position.z);
                position.set(camera.position.x, 2640, camera.position.z);
                healthController.updateDecalBatch(ConstantsMap.CAMERA_ANGLE);
                camera.near = 1000;
                ConstantsMap.bottomZ = 2500;
            }else{
                // Below the range, the height is pinned and the last tilt is kept for the health
                // decals.
                camera.position.set(camera.position.x, 1050, camera.position.z);
                position.set(camera.position.x, 1050, camera.position.z);
                healthController.updateDecalBatch(currentAxis);
            }
            camera.update();
        }
        return true;
    }

    @Override
    public boolean pinch(Vector2 initialFirstPointer, Vector2 initialSecondPointer, Vector2 firstPointer, Vector2 secondPointer) {
        return false;
    }

    /**
     * Resets the orientation to look along -Z with +Y up before a new tilt is applied.
     */
    private void resetCamera() {
        if(camera != null && camera.up != null && camera.direction != null && !isEndGame) {
            camera.up.set(0f, 1f, 0f);
            camera.direction.set(0f, 0f, -1f);
        }
    }

    @Override
    public void pinchStop() {
        isZoom = false;
    }

    /**
     * Places the ground explosion at the centre of the cell's footprint at the cell height, and
     * lets render draw it. Cells flagged for it also get a terrain explosion mark.
     */
    public void createBang(Cell cell) {
        isExplosion = true;
        Matrix4 mx = new Matrix4();
        mx.idt();
        mx.setToTranslation(new Vector3((cell.getX() + cell.getX2()) / 2f, cell.getY(), (cell.getZ() + cell.getZ2()) / 2f));
        groundExplosion.getControllers().first().transform.set(mx);
        if(cell.isThereAnImageOfAnExplosion()) {
            cellController.createExplosionOnCell(cell);
        }
    }

    /**
     * Centres the selection circle under the unit, 197.5 units in from the cell's far corner on X
     * and Z and 1.5 up. A cell with x2 800 and z2 1200 puts it at (602.5, 1.5, 1002.5).
     */
    public void trnCircle(Cell cell){
        cloudBorderController.setTranslateCircleUnderUnit(new Vector3(cell.getX2() - 197.5f, 1.5f, cell.getZ2() - 197.5f));
    }

    /**
     * Called once Bullet is ready. It creates the ray callback that tap needs and attaches a debug
     * drawer.
     */
    @Override
    public void completed() {
        closestRayResultCallback = new ClosestRayResultCallback(Vector3.Zero, Vector3.Z);

        // Debug mode
        debugDrawer = new DebugDrawer();
        // Mode 2 is the AABB drawing bit in Bullet's debug draw flags.
        debugDrawer.setDebugMode(2);
        worldModelsController.getCollisionWorld().setDebugDrawer(debugDrawer);

    }

}
