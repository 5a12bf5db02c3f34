package com.garvavo.kievanrus.controllers3DBattle;
import android.view.View;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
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
import com.badlogic.gdx.graphics.g3d.particles.ParticleController;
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
import com.garvavo.kievanrus.controllers.AlliedArmyController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.controllers.NewspaperController;
import com.garvavo.kievanrus.controllers.StorageController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.controllers.WarHistoryController;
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
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.NewspaperNewsType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.StorageType;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.fragments.Map3DFragment;
import com.garvavo.kievanrus.helperClass.CustomGD;
import com.garvavo.kievanrus.helperClass.DataSaveFor3DBattle;
import com.garvavo.kievanrus.helperClass.FontFactory;
import com.garvavo.kievanrus.helperClass.KeyValueClass;
import com.garvavo.kievanrus.helperClass.PathFactory;
import com.garvavo.kievanrus.helperClass.SoundManager;
import com.garvavo.kievanrus.helperClass.TestDecalActor;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.interfaces.InvasionFinishUpdated;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model3DBattle.WoundObject;
import com.garvavo.kievanrus.messages.MessageWithLosses;
import com.garvavo.kievanrus.messages.VolunteersMessage;
import com.garvavo.kievanrus.messages.WarLoseMessage;
import com.garvavo.kievanrus.messages.WarWinMessage;
import com.garvavo.kievanrus.models.AlliedArmy;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.models.DomesticResources;
import com.garvavo.kievanrus.models.FossilResources;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.MainResources;
import com.garvavo.kievanrus.models.MilitaryResources;
import com.garvavo.kievanrus.models.NewspaperNews;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.WarEndDialogItem;
import com.garvavo.kievanrus.repository.DatabaseHelper;
import com.garvavo.kievanrus.repository.DomesticResourcesRepository;
import com.garvavo.kievanrus.repository.FossilResourcesRepository;
import com.garvavo.kievanrus.repository.InvasionRepository;
import com.garvavo.kievanrus.repository.MilitaryResourcesRepository;
import com.garvavo.kievanrus.repository.WarEndDialogRepository;
import com.garvavo.kievanrus.shaders.EllipseOnTransparencyRectShader;
import com.garvavo.kievanrus.shaders.FireShader;
import com.garvavo.kievanrus.shaders.HalfBlackPlato;
import com.garvavo.kievanrus.shaders.WaveShader;

import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.utils.CountryPotentialCalculator;
import com.garvavo.kievanrus.utils.KievanLog;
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
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Battle screen controller. It is the libGDX Screen, the gesture listener and the
 * BulletInitComplete callback, and it holds the per-unit-type controllers, the camera, the shaders
 * and the shared turn state. Other classes reach it through ourInstance().
 */
public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {

    /**
     * Static handle returned by ourInstance(). Only the no-argument constructor assigns it, so it
     * points at the last instance built that way.
     * Static instance, cleared by deleteGameController.
     */
    private static GameController gameController;
    private static final int FRAME_COLS = 3;
    private static final int FRAME_ROWS = 10;

    public Detachment selectedDetachments;
    public PlatoController platoController;
    public BoatController boatController;
    public CatapultController catapultController;
    public RiderController riderController;
    public ArcherController archerController;
    public SpearmenController spearmenController;
    public SwordsmanController swordsmanController;
    public CloudBorderController cloudBorderController;
    public CellController cellController;
    public WorldModelsController worldModelsController;
    public Animation<TextureRegion> bangAnimation;
    //ANIMATION
    public Animation<TextureRegion> woundAnimation;
    //LIBGDX
    public CloseGridController closeGridController;
    //TOUCH
    public Interactive3DController interactiveController;
    public FontFactory fontFactory;
    public SoundManager soundManager;

    public boolean dialogMilitary;

    private int dragX;
    private int dragY;
    private boolean isZoom = false;
    private float currentAxis = 0;
    private float time;
    //FLAG
    private boolean isExplosion = false;

    /**
     * -1 means no bot detachment is targeted. The same value is written back to the user settings
     * when a target is cleared.
     * -1 means no detachment is targeted. endGame resets it to this value.
     * -1 means no stored target. Every reset is mirrored through setTargetBot.
     * -1 means no target detachment has been recorded.
     */
    public int indexTargetDetachment = -1;
    public ArrayList<Integer> showCatapult;
    public HealthController healthController;
    private boolean isMovingUnits = false;
    /**
     * 0 until a bot behavior starts. findAndKill sets 1 and destroyBoat sets 2.
     * The value 2 makes bots keep chasing the stored target.
     * Bot behaviour 0, 1 or 2. Behaviour 1 is the one whose path ends on finishCellTree and marks
     * that cell checked.
     * Values used here: 1 changes how bot boats count as able to act, and 2 lengthens the delay
     * after a damage animation.
     */
    public int currentBehavior = 0;

    /**
     * game state
     */
    private boolean isGameRunning = true;
    public boolean isPlayerWin = false;
    public boolean isQueuePlayer = true;
    public boolean isTakeTheTurn;

    private boolean isFire = false;
    private boolean isSeaUp = false;
    public boolean isBoatAlone = true;
    /**
     * When true, player spy detachments are gathered like any other; when false, they are skipped.
     */
    private boolean SkipSpiesDetachmentsUser = false;

    //дополнительные куски карты
    public Quad3D sea;
    private ParticleEffect cloud2d;
    private BillboardParticleBatch billboardParticleBatch;
    public com.badlogic.gdx.graphics.g3d.particles.ParticleEffect fire;
    private com.badlogic.gdx.graphics.g3d.particles.ParticleEffect groundExplosion;
    public ModelInstance fireBatch2;
    private ModelInstance close;
    public boolean isPause;
    public boolean isEndGame = false;
    public boolean isSpeedActive = false;

    /**
     * camera
     */
    //SHADER
    public HalfBlackPlato halfBlackPlato;
    /**
     * Used to build pick rays from screen coordinates in tap().
     */
    //CAMERA
    public PerspectiveCamera camera;
    public CameraGroupStrategy cameraGroupStrategy;
    /**
     * A single callback is reused for every tap, so tap() resets its hit state before each ray
     * test.
     */
    public ClosestRayResultCallback closestRayResultCallback;
    public DecalBatch decalBatch;
    public Decal decal;
    /**
     * legion parameters
     */
    public CopyOnWriteArrayList<Detachment> playerList;
    private EnumMap<TypeObjects, Integer> countDetachments;
    /**
     * Maps each unit type to a two-element array: index 0 is the player's summed potential and
     * index 1 is the bot's, both rounded to whole numbers by initArmyPotential().
     * Keyed by 3D unit type. Index 0 is the player's count and index 1 the enemy's. When the
     * before lists are built, every ArmyUnitType is dereferenced through this map, so each type
     * needs an entry.
     */
    public EnumMap<TypeObjects, BigInteger[]> armyPotentials;
    private EnumMap<TypeObjects, Integer> countDetachmentsBot;


    /**
     * bot logic
     */
    public boolean fighting = false;
    public boolean rangedUnit = false;
    public boolean isPlayerAttack = false;
    /**
     * Set to -2 whenever a catapult acts without an enemy target.
     */
    public int isCalcDamage = 0;
    public int countDefence = 0;
    public int countAttack = 0;
    /**
     * Reset to false at the start of every bot move.
     * True while a bot move is being dispatched. moveBot returns early while it is set.
     */
    public boolean isCallBot = false;
    public boolean isAuto = false;
    public boolean isAttackCore = false;

    public int invasionId;

    /**
     * Pending delayed bot move scheduled by resumeGame, or null.
     */
    private Timer.Task botTimer;
    private ArrayList<Cell> treeCollections;
    /**
     * End cell of a behaviour 1 path, compared again after the path is trimmed.
     */
    public Cell finishCellTree;
    /**
     * Kept between calls and cleared when the cell proves unreachable.
     * Cleared when a behaviour 1 path reaches finishCellTree, and that null is also passed to user
     * settings.
     */
    private Cell targetForest;
    private Renderable finishCell;
    private ControlPointOnMap controlPointOnMap;

    public ShaderProgram getInstancingShader() {
        return instancingShader;
    }

    private ShaderProgram instancingShader;

    public FireShader getFireShader() {
        return fireShader;
    }

    private FireShader fireShader;
    private ShaderProgram fireProgram;

    private ShapeRenderer shapeRenderer;

    private FlexBatch flexBatch;

    private GLProfiler profiler;

    private DebugDrawer debugDrawer;
    private ModelBatch modelBatch;

    private WaveShader waveShader;

    public Environment environment;
    public ParticleSystem particleSystem;
    private Vector3 position;

    /**
     * resource parameters
     */
    private AssetManager assetManager;
    public SpriteBatch spriteBatch;

    /**
     * Keeps the isFire flag and the particle system's membership of the fire effect in step.
     * Turning it off resets the effect before removing it, so the next add starts the fire from
     * its first frame rather than mid-emission.
     */
    public void setFire(boolean isFire) {
        this.isFire = isFire;
        if (isFire) {
            particleSystem.add(fire);
        } else {
            fire.reset();
            particleSystem.remove(fire);
        }
    }

    public com.badlogic.gdx.graphics.g3d.particles.ParticleEffect getGroundExplosion() {
        return groundExplosion;
    }

    /**
     * Moves only the first controller of the fire effect; any further controllers keep their own
     * transform. Each call builds a new matrix.
     */
    public void setPositionFire(Vector3 pos) {
        Matrix4 mat = new Matrix4();
        mat.idt();
        mat.setToTranslation(pos);
        // The matrix is T·S·R, so an emitter point is turned 45° about Y first, then stretched 50×
        // in X and Z and 10× in Y, then moved to pos. A local point (1, 0, 0) ends near pos +
        // (35.4, 0, -35.4).
        mat.scale(50, 10, 50).rotate(Vector3.Y, 45);
        fire.getControllers().first().transform.set(mat);
    }

    public boolean isMovingUnits() {
        return isMovingUnits;
    }

    public void setGameRunning(boolean gameRunning) {
        isGameRunning = gameRunning;
    }

    public boolean isGameRunning() {
        return isGameRunning;
    }


    public void setExplosionBang(Cell explosionBangCell) {
        createBang(explosionBangCell);
    }


    public PerspectiveCamera getCamera() {
        return camera;
    }



    /**
     * This constructor does not register the instance with ourInstance(). The caller's map is
     * kept, not copied, and initCountDetachments() later overwrites its six unit-type entries.
     */
    public GameController(EnumMap<TypeObjects, Integer> countDetachments, int invasionId) {
        this.invasionId = invasionId;
        this.countDetachments = countDetachments;
    }

    /**
     * Returns null until the no-argument constructor has run at least once.
     */
    public static GameController ourInstance() {
        return gameController;
    }

    public GameController() {
        gameController = this;
    }

    public float getCurrentAxis() {
        return currentAxis;
    }

    /**
     * Delay in milliseconds: 15 * 1000 = 15000 ms, so one autosave every 15 seconds.
     */
    private final static int TIME_SAVE = 15 * 1000;


    // saves the game every 15 seconds while not paused
    /**
     * Saves the game and then posts itself again after 15000 ms, so saves repeat every 15 s. Once
     * the isPause flag is true, the run neither saves nor reposts, so the chain stops until
     * saveGameEveryFifteenSeconds is called again.
     * Reschedules itself every TIME_SAVE while not paused. Once isPause is true, the chain stops
     * and nothing here restarts it. Because of the check, this path always passes false to
     * saveGame.
     */
    private final Runnable runnableSaveGame = new Runnable() {
        @Override
        public void run() {
            // The task reschedules itself only inside this branch. Once isPause is true the chain
            // stops, and something outside this task has to post it again. The next delay is
            // counted from the end of saveGame, not from the previous start.
            if (!isPause) {
                saveGame(isPause);
                TimerController.postDelayed(this, TIME_SAVE);
            }
        }
    };


    /**
     * Refreshes the per-type detachment counts for the player and then for the bot from each
     * controller's baseCollections, keyed by Side. A missing or empty map, or a missing side,
     * counts as 0. Every call rewrites all six entries in both maps, so stale counts from an
     * earlier call never remain.
     */
    public void initCountDetachments() {
        // Only a null check is made on the side's collection, so an empty but present player list
        // still yields a count of 0 and also clears isBoatAlone.
        if (archerController.baseCollections != null && archerController.baseCollections.size() > 0 && archerController.baseCollections.get(Side.PLAYER) != null) {
            countDetachments.put(TypeObjects.Archer, archerController.baseCollections.get(Side.PLAYER).size());
            isBoatAlone = false;
        } else
            countDetachments.put(TypeObjects.Archer, 0);

        if (spearmenController.baseCollections != null && spearmenController.baseCollections.size() > 0 && spearmenController.baseCollections.get(Side.PLAYER) != null) {
            countDetachments.put(TypeObjects.Spearmen, spearmenController.baseCollections.get(Side.PLAYER).size());
            isBoatAlone = false;
        } else
            countDetachments.put(TypeObjects.Spearmen, 0);

        if (swordsmanController.baseCollections != null && swordsmanController.baseCollections.size() > 0 && swordsmanController.baseCollections.get(Side.PLAYER) != null) {
            isBoatAlone = false;
            countDetachments.put(TypeObjects.Swordsman, swordsmanController.baseCollections.get(Side.PLAYER).size());
        } else
            countDetachments.put(TypeObjects.Swordsman, 0);

        if (riderController.baseCollections != null && riderController.baseCollections.size() > 0 && riderController.baseCollections.get(Side.PLAYER) != null) {
            countDetachments.put(TypeObjects.Rider, riderController.baseCollections.get(Side.PLAYER).size());
            isBoatAlone = false;
        } else
            countDetachments.put(TypeObjects.Rider, 0);

        // Boats are the one type that leaves isBoatAlone alone. The flag therefore stays true only
        // when the player has no archer, spearmen, swordsman, rider or siege collection. This
        // method only ever clears it, never sets it back to true.
        if (boatController.baseCollections != null && boatController.baseCollections.size() > 0 && boatController.baseCollections.get(Side.PLAYER) != null) {
            countDetachments.put(TypeObjects.Boat, boatController.baseCollections.get(Side.PLAYER).size());
        } else
            countDetachments.put(TypeObjects.Boat, 0);

        if (catapultController.baseCollections != null && catapultController.baseCollections.size() > 0 && catapultController.baseCollections.get(Side.PLAYER) != null) {
            countDetachments.put(TypeObjects.Siege_Weapon, catapultController.baseCollections.get(Side.PLAYER).size());
            isBoatAlone = false;
        } else
            countDetachments.put(TypeObjects.Siege_Weapon, 0);

        //------------------------
        if (archerController.baseCollections != null && archerController.baseCollections.size() > 0 && archerController.baseCollections.get(Side.BOT) != null)
            countDetachmentsBot.put(TypeObjects.Archer, archerController.baseCollections.get(Side.BOT).size());
        else
            countDetachmentsBot.put(TypeObjects.Archer, 0);

        if (spearmenController.baseCollections != null && spearmenController.baseCollections.size() > 0 && spearmenController.baseCollections.get(Side.BOT) != null)
            countDetachmentsBot.put(TypeObjects.Spearmen, spearmenController.baseCollections.get(Side.BOT).size());
        else
            countDetachmentsBot.put(TypeObjects.Spearmen, 0);

        if (swordsmanController.baseCollections != null && swordsmanController.baseCollections.size() > 0 && swordsmanController.baseCollections.get(Side.BOT) != null)
            countDetachmentsBot.put(TypeObjects.Swordsman, swordsmanController.baseCollections.get(Side.BOT).size());
        else
            countDetachmentsBot.put(TypeObjects.Swordsman, 0);

        if (riderController.baseCollections != null && riderController.baseCollections.size() > 0 && riderController.baseCollections.get(Side.BOT) != null)
            countDetachmentsBot.put(TypeObjects.Rider, riderController.baseCollections.get(Side.BOT).size());
        else
            countDetachmentsBot.put(TypeObjects.Rider, 0);

        if (boatController.baseCollections != null && boatController.baseCollections.size() > 0 && boatController.baseCollections.get(Side.BOT) != null)
            countDetachmentsBot.put(TypeObjects.Boat, boatController.baseCollections.get(Side.BOT).size());
        else
            countDetachmentsBot.put(TypeObjects.Boat, 0);

        if (catapultController.baseCollections != null && catapultController.baseCollections.size() > 0 && catapultController.baseCollections.get(Side.BOT) != null)
            countDetachmentsBot.put(TypeObjects.Siege_Weapon, catapultController.baseCollections.get(Side.BOT).size());
        else
            countDetachmentsBot.put(TypeObjects.Siege_Weapon, 0);
    }

    /**
     * Sums getPartDetachmentPotential() over every InstancedInfo of every detachment, separately
     * for the player and the bot, for each of the six unit types. A type with no collection for a
     * side contributes zero for that side.
     */
    public void initArmyPotential() {
        // These two sums are reused for every unit type and reset to zero before each new type, so
        // totals never carry across types. BigDecimal addition keeps every fractional digit until
        // the final rounding.
        BigDecimal AdefenceBF = BigDecimal.ZERO;
        BigDecimal AattackAF = BigDecimal.ZERO;

        if (archerController.baseCollections != null && archerController.baseCollections.size() > 0 && archerController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d : archerController.baseCollections.get(Side.PLAYER)) {
                for (InstancedInfo idi : d.getInfo()) {
                    AdefenceBF = AdefenceBF.add(idi.getPartDetachmentPotential());
                }
            }

        if (archerController.baseCollections != null && archerController.baseCollections.size() > 0 && archerController.baseCollections.get(Side.BOT) != null)
            for (Detachment d : archerController.baseCollections.get(Side.BOT)) {
                for (InstancedInfo idi : d.getInfo()) {
                    AattackAF = AattackAF.add(idi.getPartDetachmentPotential());
                }
            }
        // Rounds each sum to a whole number with HALF_UP before storing it. For example, parts of
        // 12.5 and 3.0 give 15.5, stored as 16, while 2.4 is stored as 2. Rounding happens once
        // per total, not per part, so small fractions still add up.
        armyPotentials.put(TypeObjects.Archer, new BigInteger[]{AdefenceBF.setScale(0, RoundingMode.HALF_UP).toBigInteger(), AattackAF.setScale(0, RoundingMode.HALF_UP).toBigInteger()});

        AdefenceBF = BigDecimal.ZERO;
        AattackAF = BigDecimal.ZERO;
        if (swordsmanController.baseCollections != null && swordsmanController.baseCollections.size() > 0 && swordsmanController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d : swordsmanController.baseCollections.get(Side.PLAYER)) {
                for (InstancedInfo idi : d.getInfo()) {
                    AdefenceBF = AdefenceBF.add(idi.getPartDetachmentPotential());
                }
            }

        if (swordsmanController.baseCollections != null && swordsmanController.baseCollections.size() > 0 && swordsmanController.baseCollections.get(Side.BOT) != null)
            for (Detachment d : swordsmanController.baseCollections.get(Side.BOT)) {
                for (InstancedInfo idi : d.getInfo()) {
                    AattackAF = AattackAF.add(idi.getPartDetachmentPotential());
                }
            }
        armyPotentials.put(TypeObjects.Swordsman, new BigInteger[]{AdefenceBF.setScale(0, RoundingMode.HALF_UP).toBigInteger(), AattackAF.setScale(0, RoundingMode.HALF_UP).toBigInteger()});

        AdefenceBF = BigDecimal.ZERO;
        AattackAF = BigDecimal.ZERO;
        if (spearmenController.baseCollections != null && spearmenController.baseCollections.size() > 0 && spearmenController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d : spearmenController.baseCollections.get(Side.PLAYER)) {
                for (InstancedInfo idi : d.getInfo()) {
                    AdefenceBF = AdefenceBF.add(idi.getPartDetachmentPotential());
                }
            }

        if (spearmenController.baseCollections != null && spearmenController.baseCollections.size() > 0 && spearmenController.baseCollections.get(Side.BOT) != null)
            for (Detachment d : spearmenController.baseCollections.get(Side.BOT)) {
                for (InstancedInfo idi : d.getInfo()) {
                    AattackAF = AattackAF.add(idi.getPartDetachmentPotential());
                }
            }

        armyPotentials.put(TypeObjects.Spearmen, new BigInteger[]{AdefenceBF.setScale(0, RoundingMode.HALF_UP).toBigInteger(), AattackAF.setScale(0, RoundingMode.HALF_UP).toBigInteger()});

        AdefenceBF = BigDecimal.ZERO;
        AattackAF = BigDecimal.ZERO;
        if (riderController.baseCollections != null && riderController.baseCollections.size() > 0 && riderController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d : riderController.baseCollections.get(Side.PLAYER)) {
                for (InstancedInfo idi : d.getInfo()) {
                    AdefenceBF = AdefenceBF.add(idi.getPartDetachmentPotential());
                }
            }

        if (riderController.baseCollections != null && riderController.baseCollections.size() > 0 && riderController.baseCollections.get(Side.BOT) != null)
            for (Detachment d : riderController.baseCollections.get(Side.BOT)) {
                for (InstancedInfo idi : d.getInfo()) {
                    AattackAF = AattackAF.add(idi.getPartDetachmentPotential());
                }
            }

        armyPotentials.put(TypeObjects.Rider, new BigInteger[]{AdefenceBF.setScale(0, RoundingMode.HALF_UP).toBigInteger(), AattackAF.setScale(0, RoundingMode.HALF_UP).toBigInteger()});

        AdefenceBF = BigDecimal.ZERO;
        AattackAF = BigDecimal.ZERO;
        if (boatController.baseCollections != null && boatController.baseCollections.size() > 0 && boatController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d : boatController.baseCollections.get(Side.PLAYER)) {
                for (InstancedInfo idi : d.getInfo()) {
                    AdefenceBF = AdefenceBF.add(idi.getPartDetachmentPotential());
                }
            }

        if (boatController.baseCollections != null && boatController.baseCollections.size() > 0 && boatController.baseCollections.get(Side.BOT) != null)
            for (Detachment d : boatController.baseCollections.get(Side.BOT)) {
                for (InstancedInfo idi : d.getInfo()) {
                    AattackAF = AattackAF.add(idi.getPartDetachmentPotential());
                }
            }

        armyPotentials.put(TypeObjects.Boat, new BigInteger[]{AdefenceBF.setScale(0, RoundingMode.HALF_UP).toBigInteger(), AattackAF.setScale(0, RoundingMode.HALF_UP).toBigInteger()});

        AdefenceBF = BigDecimal.ZERO;
        AattackAF = BigDecimal.ZERO;
        if (catapultController.baseCollections != null && catapultController.baseCollections.size() > 0 && catapultController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d : catapultController.baseCollections.get(Side.PLAYER)) {
                for (InstancedInfo idi : d.getInfo()) {
                    AdefenceBF = AdefenceBF.add(idi.getPartDetachmentPotential());
                }
            }

        if (catapultController.baseCollections != null && catapultController.baseCollections.size() > 0 && catapultController.baseCollections.get(Side.BOT) != null)
            for (Detachment d : catapultController.baseCollections.get(Side.BOT)) {
                for (InstancedInfo idi : d.getInfo()) {
                    AattackAF = AattackAF.add(idi.getPartDetachmentPotential());
                }
            }
        armyPotentials.put(TypeObjects.Siege_Weapon, new BigInteger[]{AdefenceBF.setScale(0, RoundingMode.HALF_UP).toBigInteger(), AattackAF.setScale(0, RoundingMode.HALF_UP).toBigInteger()});
    }

    public void init() {
        instancingShader = new ShaderProgram(
                Gdx.files.internal("shaders/instanced-renderingVert.glsl"),
                Gdx.files.internal("shaders/instanced-renderingFrag.glsl"));
        // Throws before gameController is assigned and before any preference is written, so a
        // shader failure leaves no half-marked state.
        if (!instancingShader.isCompiled()) {
            throw new GdxRuntimeException("Shader compile error: "
                    + instancingShader.getLog());
        }
        gameController = this;
        GameEngineController.getShared().edit().putBoolean("isDispose", false).apply();

        // Pauses when there is no save repository or nothing has been saved yet.
        if (GameEngineController.getSave3DRepository() == null || (GameEngineController.getSave3DRepository() != null && !GameEngineController.getSave3DRepository().isSaved())) {
            pause();
        }
        GameEngineController.getSave3DRepository().isWorldSave();
        isCalcDamage = 0;
        // The 67-degree view fits the screen size. The camera sits at height 2640 and is tilted by
        // CAMERA_ANGLE. Anything nearer than 1000 or beyond 12000 units is clipped.
        camera = new PerspectiveCamera(67f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        camera.position.set(0f, 2640f, 0f);
        camera.rotate(Vector3.X, Map3DConstants.CAMERA_ANGLE);
        camera.far = 12000f;
        camera.near = 1000f;
        isEndGame = false;
        camera.update();
        profiler = new GLProfiler(Gdx.graphics);
        profiler.enable();
        cameraGroupStrategy = new CameraGroupStrategy(camera);
        decalBatch = new DecalBatch(cameraGroupStrategy);
        // Starts equal to the tilt applied at line 137, so currentAxis matches the camera's actual
        // rotation about X.
        currentAxis = Map3DConstants.CAMERA_ANGLE;
        cloud2d = new ParticleEffect();
        cloud2d.load(Gdx.files.internal("particleSystem/cloud.pfx"), Gdx.files.internal("particleSystem/"));
        // The emitters no longer restore the blend function after drawing. Whatever draws next
        // must set its own blending.
        cloud2d.setEmittersCleanUpBlendFunction(false);
        cloud2d.setPosition(600f, 200f);
        cloud2d.scaleEffect(7f);
        Gdx.graphics.setContinuousRendering(true);
        particleSystem = new ParticleSystem();
        particleSystem.end();
        // ViewPoint-aligned billboards with room for 200 particles. init sorts them by camera
        // distance for back-to-front blending.
        billboardParticleBatch = new BillboardParticleBatch(ParticleShader.AlignMode.ViewPoint, true, 200);
        ParticleSorter.Distance distance = new ParticleSorter.Distance();
        billboardParticleBatch.setSorter(distance);
        billboardParticleBatch.setCamera(camera);
        particleSystem.add(billboardParticleBatch);
        assetManager = new AssetManager();
        // The load parameter binds the loaded effects to the system's batches.
        // billboardParticleBatch therefore has to be added (line 159) before these loads.
        assetManager.load("particleSystem/groundExplosion.pfx", com.badlogic.gdx.graphics.g3d.particles.ParticleEffect.class,
                new ParticleEffectLoader.ParticleEffectLoadParameter(particleSystem.getBatches()));
        assetManager.load("particleSystem/fire.pfx", com.badlogic.gdx.graphics.g3d.particles.ParticleEffect.class,
                new ParticleEffectLoader.ParticleEffectLoadParameter(particleSystem.getBatches()));

        // Blocks until both effects are loaded, so the get calls below find them.
        assetManager.finishLoading();

        // A copy is taken so that scaling and translating never touch the instance held by
        // assetManager.
        groundExplosion = assetManager.get("particleSystem/groundExplosion.pfx", com.badlogic.gdx.graphics.g3d.particles.ParticleEffect.class).copy();
        groundExplosion.init();
        groundExplosion.start();
        isTakeTheTurn = false;
        // Enlarges the explosion 50 times and drops it 70 units along Y.
        groundExplosion.scale(new Vector3(50f, 50f, 50f));
        groundExplosion.translate(new Vector3(0f, -70, 0f));

        com.badlogic.gdx.graphics.g3d.particles.ParticleEffect temp = assetManager.get("particleSystem/fire.pfx", com.badlogic.gdx.graphics.g3d.particles.ParticleEffect.class);
        fire = temp.copy();
        fire.init();
        fire.start();
        isTakeTheTurn = false;
        temp.dispose();

        // Aliases camera.position. Moving either one moves the other, and the link is remade
        // wherever camera is replaced.
        position = camera.position;

        fontFactory = FontFactory.ourInstance();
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
        armyPotentials = new EnumMap<>(TypeObjects.class);
        countDetachmentsBot = new EnumMap<>(TypeObjects.class);
        // countDetachments is created only if absent, so the player's detachment counts outlive
        // repeated init calls. The bot map is always recreated.
        if (countDetachments == null) {
            countDetachments = new EnumMap<>(TypeObjects.class);
        }
        if (!GameEngineController.getSave3DRepository().isSavedWorld()) {
            clearAllDetachments();
            if (countDetachmentsBot.size() > 0) {
                countDetachmentsBot.clear();
            }
            // Each unit type gives its 3D type 1 to 3 bot detachments, both bounds inclusive. If
            // two unit types map to the same TypeObjects, the later put overwrites the earlier.
            for (int i = 0; i < ArmyUnitType.values().length; i++) {
                countDetachmentsBot.put(ArmyUnitFactory.get3DUnitTypeByUnits(ArmyUnitType.values()[i]), MathUtils.random(1, 3));
            }
        }

        // Raises the bone limit of the default shader to 50, so skinned models with up to 50 bones
        // are covered.
        DefaultShader.Config config = new DefaultShader.Config();
        config.numBones = 50;
        DefaultShaderProvider provider = new DefaultShaderProvider(config);
        modelBatch = new ModelBatch(provider);


        cloudBorderController = CloudBorderController.ourInstance();

        Invasion invasion = InvasionController.getInstance().getInvasionById(invasionId);

        interactiveController = Interactive3DController.ourInstance();

        // At tutorial step 3 the bot is cleared and the saved cell selection is reset to -1, -1.
        if (UserSettingsController.getInstance().getStep3dTutorial() == 3) {
            interactiveController.setBot(null);
            UserSettingsController.saveSelectedCell(-1, -1);
        }


        // Sea visibility is computed only for a new world. A saved world keeps the stored
        // "isSeaVisible" flag, which line 259 reads with a default of false.
        if (!GameEngineController.getSave3DRepository().isSavedWorld()) {
            // the sea is shown when either side has warships
            int invaderShips, defenderShips;
            if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
                invaderShips = invasion.getWarships().intValue();
                List<ArmyUnit> defenders = InvasionController.getInstance().getDefendingArmyForCountry(invasion.getTargetCountryId());
                // The lookup runs on a copy, so the controller's list is never touched.
                ArrayList<ArmyUnit> defendersCopy = new ArrayList<>(defenders);

                int defenderShipsIndex = ArmyUnitFactory.getIndexByType(defendersCopy, ArmyUnitType.WARSHIP);
                if (defenderShipsIndex > -1) {
                    // Here the amount is parsed as a decimal and truncated, so "3.7" gives 3. Only
                    // whether the count is above zero matters.
                    defenderShips = new BigDecimal(defendersCopy.get(defenderShipsIndex).getAmount()).setScale(0, RoundingMode.DOWN).intValue();
                } else {
                    defenderShips = 0;
                }
            } else {
                invaderShips = invasion.getWarships().intValue();
                List<ArmyUnit> defenders = InvasionController.getInstance().getDefendingArmyForPlayerCountry();
                ArrayList<ArmyUnit> defendersCopy = new ArrayList<>(defenders);

                int defenderShipsIndex = ArmyUnitFactory.getIndexByType(defendersCopy, ArmyUnitType.WARSHIP);
                if (defenderShipsIndex > -1) {
                    // This branch parses the amount as a BigInteger, so the amount text must be a
                    // whole number.
                    defenderShips = new BigInteger(defendersCopy.get(defenderShipsIndex).getAmount()).intValue();
                } else {
                    defenderShips = 0;
                }
            }

            GameEngineController.getShared().edit().putBoolean("isSeaVisible", invaderShips > 0 || defenderShips > 0).apply();
        }

        // Reads false when the flag was never stored.
        worldModelsController.setSea(GameEngineController.getShared().getBoolean("isSeaVisible", false));
        worldModelsController.createEuropeMap(countDetachments, countDetachmentsBot, invasionId);
        createEnvironment();

        healthController = HealthController.ourInstance();

        // Wave-shaded Quad3D batch sized for 20 quads; it draws the sea.
        flexBatch = new FlexBatch<>(Quad3D.class, 20, 0);

        waveShader = new WaveShader();
        waveShader.init();
        sea = new Quad3D();

        // Always uses the defending side's map type. If the player invades, the target country
        // defends; otherwise the player's own country does.
        sea.texture(new Texture(Gdx.files.internal(PathFactory.ourInstance().getPathByType(Map3DConstants.getMapTypeByCountryId(invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId() ? invasion.getTargetCountryId() : PlayerCountry.getInstance().getId()), TypeObjects.Sea))));
        sea.blend();

        // DESERT and EUROPE maps use a 1300 x 1800 sea; every other map uses 1400 x 1940.
        if (WorldModelsController.ourInstance().mapType.equals(MapType.DESERT) || WorldModelsController.ourInstance().mapType.equals(MapType.EUROPE))
            sea.size(1300, 1800);
        else
            sea.size(1400, 1940);

        shapeRenderer = new ShapeRenderer();
        spriteBatch = new SpriteBatch();

        decal = Decal.newDecal(200, 240, new TextureRegion(), true);
        // Standard alpha blending, because the decal was created with transparency.
        decal.setBlending(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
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
     * Requires a prior init on this object. The unit, cloud border and health controllers and the
     * detachment maps are reused, not fetched again, so dereferencing them would fail without
     * init.
     */
    public void loadedDataAfterPause() {
        gameController = this;
        isCalcDamage = 0;

        // When paused, each unit controller drops its models first; initShader below and
        // createEuropeMap rebuild what they need.
        if (isPause) {
            archerController.disposeModels();
            swordsmanController.disposeModels();
            spearmenController.disposeModels();
            riderController.disposeModels();
            catapultController.disposeModels();
            boatController.disposeModels();
        }

        instancingShader = new ShaderProgram(
                Gdx.files.internal("shaders/instanced-renderingVert.glsl"),
                Gdx.files.internal("shaders/instanced-renderingFrag.glsl"));
        profiler = new GLProfiler(Gdx.graphics);
        profiler.enable();
        if (!instancingShader.isCompiled()) {
            throw new GdxRuntimeException("Shader compile error: "
                    + instancingShader.getLog());
        }

        if (GameEngineController.getSave3DRepository() == null || (GameEngineController.getSave3DRepository() != null && !GameEngineController.getSave3DRepository().isSaved())) {
            pause();
        }

        GameEngineController.getSave3DRepository().isWorldSave();

        controlPointOnMap = new ControlPointOnMap();


        camera = new PerspectiveCamera(67f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        camera.position.set(0f, 2640f, 0f);
        camera.rotate(Vector3.X, Map3DConstants.CAMERA_ANGLE);
        camera.far = 12000f;
        camera.near = 1000f;

        camera.update();

        cameraGroupStrategy = new CameraGroupStrategy(camera);
        decalBatch = new DecalBatch(cameraGroupStrategy);
        currentAxis = Map3DConstants.CAMERA_ANGLE;
        // The previous cloud effect is released before it is rebuilt. Note the scale here is 13,
        // against 7 in init.
        cloud2d.dispose();
        cloud2d = null;
        isEndGame = false;
        cloudBorderController.initShader();

        DefaultShader.Config config = new DefaultShader.Config();
        config.numBones = 50;
        DefaultShaderProvider provider = new DefaultShaderProvider(config);

        // Unlike init, this ModelBatch takes cloudBorderController as its RenderableSorter, so
        // that controller decides the draw order of renderables here.
        modelBatch = new ModelBatch(provider, cloudBorderController);

        particleSystem = null;
        cloud2d = new ParticleEffect();
        cloud2d.load(Gdx.files.internal("particleSystem/cloud.pfx"), Gdx.files.internal("particleSystem/"));
        cloud2d.setEmittersCleanUpBlendFunction(false);
        cloud2d.setPosition(600f, 200f);
        cloud2d.scaleEffect(13f);

        particleSystem = new ParticleSystem();
        particleSystem.end();
        billboardParticleBatch = new BillboardParticleBatch(ParticleShader.AlignMode.ViewPoint, true, 200);
        // This path skips particle sorting, where init sorts by distance.
        ParticleSorter.None none = new ParticleSorter.None();
        billboardParticleBatch.setSorter(none);
        billboardParticleBatch.setCamera(camera);
        particleSystem.add(billboardParticleBatch);
        // Disposing the old manager unloads the effects it held before the new ones are loaded.
        assetManager.dispose();
        assetManager = new AssetManager();
        assetManager.load("particleSystem/groundExplosion.pfx", com.badlogic.gdx.graphics.g3d.particles.ParticleEffect.class,
                new ParticleEffectLoader.ParticleEffectLoadParameter(particleSystem.getBatches()));
        assetManager.load("particleSystem/fire.pfx", com.badlogic.gdx.graphics.g3d.particles.ParticleEffect.class,
                new ParticleEffectLoader.ParticleEffectLoadParameter(particleSystem.getBatches()));

        assetManager.finishLoading();


        groundExplosion = assetManager.get("particleSystem/groundExplosion.pfx", com.badlogic.gdx.graphics.g3d.particles.ParticleEffect.class).copy();
        groundExplosion.init();
        groundExplosion.start();
        isTakeTheTurn = false;
        groundExplosion.scale(new Vector3(50f, 50f, 50f));
        groundExplosion.translate(new Vector3(0f, -70, 0f));

        com.badlogic.gdx.graphics.g3d.particles.ParticleEffect temp = assetManager.get("particleSystem/fire.pfx", com.badlogic.gdx.graphics.g3d.particles.ParticleEffect.class);
        fire = temp.copy();
        fire.init();
        fire.start();
        temp.dispose();

        position = camera.position;
        soundManager.dispose();
        soundManager = SoundManager.ourInstance();
        soundManager.init();
        if (fontFactory != null) {
            fontFactory.dispose();
            fontFactory = null;
        }
        ModelsCreatorByTypeController.ourInstance().dispose();
        fontFactory = FontFactory.ourInstance();

        // Shaders are rebuilt after the models were dropped above.
        archerController.initShader();
        swordsmanController.initShader();
        spearmenController.initShader();
        riderController.initShader();
        boatController.initShader();
        catapultController.initShader();

        if (UserSettingsController.getInstance().getStep3dTutorial() == 3) {
            interactiveController.setBot(null);
            UserSettingsController.saveSelectedCell(-1, -1);
        }

        // The existing detachment maps are passed in, so bot counts are not re-rolled here.
        worldModelsController.createEuropeMap(countDetachments, countDetachmentsBot, invasionId);

        createEnvironment();

        healthController.dispose();
        healthController = null;

        healthController = HealthController.ourInstance();


        flexBatch = new FlexBatch<>(Quad3D.class, 20, 0);

        waveShader.dispose();
        waveShader = new WaveShader();

        waveShader.init();

        flexBatch.setShader(waveShader.getProgram());
        sea = new Quad3D();

        Invasion invasion = InvasionController.getInstance().getInvasionById(invasionId);

        sea.texture(new Texture(Gdx.files.internal(PathFactory.ourInstance().getPathByType(Map3DConstants.getMapTypeByCountryId(invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId() ? invasion.getTargetCountryId() : PlayerCountry.getInstance().getId()), TypeObjects.Sea))));
        sea.blend();
        if (WorldModelsController.ourInstance().mapType.equals(MapType.DESERT) || WorldModelsController.ourInstance().mapType.equals(MapType.EUROPE))
            sea.size(1300, 1800);
        else
            sea.size(1400, 1940);
        // The input processor is installed on this path only.
        Gdx.input.setInputProcessor(new CustomGD(this));
        shapeRenderer = null;
        shapeRenderer = new ShapeRenderer();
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
        setGameRunning(true);
        Gdx.graphics.setContinuousRendering(true);
    }

    /**
     * Builds a fire quad by copying the mesh of a 10 x 10 x 0.1 box into a part textured with the
     * fire texture, then scales it by 10 to about 100 x 100 units. Also compiles the fire shader
     * program and throws with its log on failure.
     */
    private void createFire() {

        final ModelBuilder modelBuilder = new ModelBuilder();


        // The box is used only as a mesh source. Its attribute mask must match the part's mask
        // below, because addMesh copies its vertices.
        final ModelInstance modelInstance = new ModelInstance(modelBuilder.createBox(10f, 10f, 0.1f, new Material(), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates));

        modelBuilder.begin();

        MeshPartBuilder startDarkBuilder = modelBuilder.part("two",
                GL20.GL_TRIANGLES, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates
                , new Material(TextureAttribute.createDiffuse(TextureFactory.ourInstance().getFire())));


        startDarkBuilder.setUVRange(new TextureRegion(TextureFactory.ourInstance().getFire()));
        startDarkBuilder.addMesh(modelInstance.model.meshes.first());
        fireBatch2 = new ModelInstance(modelBuilder.end());
        fireBatch2.transform.scale(10, 10, 10);

        String vert = Gdx.files.internal("shaders/fireVert.glsl").readString();
        String frag = Gdx.files.internal("shaders/fireFrag.glsl").readString();
        fireProgram = new ShaderProgram(vert, frag);
        if (!fireProgram.isCompiled()) {
            throw new GdxRuntimeException(fireProgram.getLog());
        }

    }

    public boolean initTreeCollections() {
        treeCollections = new ArrayList<>();
        SkipSpiesDetachmentsUser = false;
        ArrayList<InstancedInfo> tree = worldModelsController.getModels().get(TypeObjects.Tree);

        for (int i = 0; i < tree.size(); i++) {
            // Cells are matched by column and row, so several tree instances on one cell are
            // collected only once.
            if (!isCellAdded(tree.get(i).getCurrentCell())) {
                if (addTree(tree.get(i).getCurrentCell())) {
                    // && binds tighter than ||, so a cell is kept when it is unchecked and has no
                    // detachment (index -1), or when a player detachment stands on it.
                    if (!tree.get(i).getCurrentCell().isChecked() && tree.get(i).getCurrentCell().getIndexDetachment() == -1
                            || getDetachmentByIndex(tree.get(i).getCurrentCell().getIndexDetachment(), Side.PLAYER) != null) {
                        treeCollections.add(tree.get(i).getCurrentCell());
                    }
                } else {
                    Detachment detachment = getDetachmentByIndex(tree.get(i).getCurrentCell().getIndexDetachment(), Side.PLAYER);
                    if (detachment != null) {
                        detachment.setEffect(Effect.POWER);
                        SkipSpiesDetachmentsUser = true;
                        // Stops at the first tree cell that addTree rejects while a player
                        // detachment is on it. That detachment gets POWER instead of being hidden,
                        // and the flag records that the spy pass was cut short.
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Rebuilds playerList and a local bot list from all six unit controllers on every call, then
     * sets bot visibility and spy effects for tree cells. Does nothing once the game has ended.
     */
    public void hideDetachmentsBotWithEffectTree() {
        if (isEndGame) return;

        EnumMap<Side, CopyOnWriteArrayList<Detachment>> swordsmanCollections = swordsmanController.baseCollections;
        EnumMap<Side, CopyOnWriteArrayList<Detachment>> spearmenCollections = spearmenController.baseCollections;
        EnumMap<Side, CopyOnWriteArrayList<Detachment>> archerCollections = archerController.baseCollections;
        EnumMap<Side, CopyOnWriteArrayList<Detachment>> riderCollections = riderController.baseCollections;
        EnumMap<Side, CopyOnWriteArrayList<Detachment>> boatCollections = boatController.baseCollections;
        EnumMap<Side, CopyOnWriteArrayList<Detachment>> catapaultCollections = catapultController.baseCollections;

        // A fresh list replaces the public field each call, so a caller still iterating the
        // previous list keeps its snapshot.
        playerList = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<Detachment> bontList = new CopyOnWriteArrayList<>();

        if (swordsmanCollections != null) {
            if (swordsmanCollections.get(Side.PLAYER) != null) {
                playerList.addAll(swordsmanCollections.get(Side.PLAYER));
            }
            if (swordsmanCollections.get(Side.BOT) != null) {
                bontList.addAll(swordsmanCollections.get(Side.BOT));
            }
        }

        if (spearmenCollections != null) {
            if (spearmenCollections.get(Side.PLAYER) != null) {
                playerList.addAll(spearmenCollections.get(Side.PLAYER));
            }
            if (spearmenCollections.get(Side.BOT) != null) {
                bontList.addAll(spearmenCollections.get(Side.BOT));
            }
        }

        if (archerCollections != null) {
            if (archerCollections.get(Side.PLAYER) != null) {
                playerList.addAll(archerCollections.get(Side.PLAYER));
            }
            if (archerCollections.get(Side.BOT) != null) {
                bontList.addAll(archerCollections.get(Side.BOT));
            }
        }

        if (riderCollections != null) {
            if (riderCollections.get(Side.PLAYER) != null) {
                playerList.addAll(riderCollections.get(Side.PLAYER));
            }
            if (riderCollections.get(Side.BOT) != null) {
                bontList.addAll(riderCollections.get(Side.BOT));
            }
        }

        if (boatCollections != null) {
            if (boatCollections.get(Side.PLAYER) != null) {
                playerList.addAll(boatCollections.get(Side.PLAYER));
            }
            if (boatCollections.get(Side.BOT) != null) {
                bontList.addAll(boatCollections.get(Side.BOT));
            }
        }

        if (catapaultCollections != null) {
            if (catapaultCollections.get(Side.PLAYER) != null) {
                playerList.addAll(catapaultCollections.get(Side.PLAYER));
            }
            if (catapaultCollections.get(Side.BOT) != null) {
                bontList.addAll(catapaultCollections.get(Side.BOT));
            }
        }

        if (playerList != null) {
            for (Detachment dePlayer : playerList) {
                if (dePlayer.getCellDetachment().getGround() == TypeObjects.Tree &&
                        dePlayer.getEffect() == Effect.SPY && dePlayer.isEffectSpy()) {
                    spyOrNotPlayerDetch(dePlayer);
                }
                // bot detachments in trees are revealed when a player detachment is within 3 cells, hidden otherwise
                for (int j = 0; j < bontList.size(); j++) {
                    // The range is a 7x7 square centred on the player detachment. For example, a
                    // column gap of 3 with a row gap of 3 is in range, but a column gap of 4 is
                    // not, whatever the rows.
                    if (Math.abs(dePlayer.getCellDetachment().getColumn() - bontList.get(j).getCellDetachment().getColumn()) <= 3 && Math.abs(dePlayer.getCellDetachment().getRow() - bontList.get(j).getCellDetachment().getRow()) <= 3) {
                        if (bontList.get(j).getCellDetachment().getGround() == TypeObjects.Tree && bontList.get(j).getAct() != Act.TEST) {
                            if (bontList.get(j).getTestDecalActors() != null) {
                                bontList.get(j).getTestDecalActors().setNoneEffect();
                                bontList.get(j).getTestDecalActors().updateUI();
                            }
                            // Effect and spy flag are reset inside this loop, so a detachment with
                            // no info entries is removed from the list without changing its
                            // effect.
                            for (int i = 0; i < bontList.get(j).getInfo().size(); i++) {
                                // Visibility is not restored for detachments that have bones
                                // added.
                                if (!bontList.get(j).isAddBones()) {
                                    bontList.get(j).getInfo().get(i).setRender(true);
                                    bontList.get(j).getInfo().get(i).setVisible(true);
                                }
                                bontList.get(j).setEffectSpy(false);
                                bontList.get(j).setEffect(Effect.NONE);
                                if (bontList.get(j).getTestDecalActors() != null) {
                                    bontList.get(j).getTestDecalActors().setRender(true);
                                }
                                for (InstancedInfo info : bontList.get(j).getGuns()) {
                                    info.setVisible(true);
                                    info.setRender(true);
                                }
                            }
                            // Removing a revealed bot detachment means a later, farther player
                            // detachment in this pass cannot hide it again; the j-- keeps the
                            // index on the element that shifted into this slot. The net result is
                            // that a bot stays visible if any one player detachment is in range.
                            bontList.remove(bontList.get(j));
                            j--;
                        }
                    } else {
                        // A bot out of range in trees turns from NONE or POWER into SPY, and is
                        // then hidden together with its decal.
                        if (bontList.get(j).getEffect() == Effect.NONE || bontList.get(j).getEffect() == Effect.POWER) {
                            if (bontList.get(j).getCellDetachment().getGround() == TypeObjects.Tree) {
                                bontList.get(j).setEffect(Effect.SPY);
                                bontList.get(j).setEffectSpy(true);
                            }
                        }
                        if (bontList.get(j).getEffect() ==  Effect.SPY && bontList.get(j).getCellDetachment().getGround() == TypeObjects.Tree) {
                            for (int i = 0; i < bontList.get(j).getInfo().size(); i++) {
                                bontList.get(j).getInfo().get(i).setRender(false);
                                bontList.get(j).getInfo().get(i).setVisible(false);
                                bontList.get(j).setEffectSpy(true);
                                bontList.get(j).setEffect(Effect.SPY);
                                if (bontList.get(j).getTestDecalActors() != null) {
                                    bontList.get(j).getTestDecalActors().setRender(false);
                                }


                                // Guns are hidden by the same index i, so this only happens when
                                // there is exactly one gun per unit instance.
                                if (bontList.get(j).getGuns() != null && bontList.get(j).getGuns().size() == bontList.get(j).getInfo().size()) {
                                    bontList.get(j).getGuns().get(i).setRender(false);
                                    bontList.get(j).getGuns().get(i).setVisible(false);
                                }
                            }
                        }
                    }
                }
                // The player's decal is shown only when the first unit instance is both visible
                // and rendered.
                if (dePlayer.getTestDecalActors() != null && dePlayer.getInfo().size() > 0) {
                    if (dePlayer.getInfo().get(0).isVisible() && dePlayer.getInfo().get(0).isRender()) {
                        dePlayer.getTestDecalActors().setRender(true);
                    }
                }
            }
        }

        if (Map3DConstants.isLowFPS) {
            updateInstancingModel(TypeObjects.Rider);
            updateInstancingModel(TypeObjects.Swordsman);
            updateInstancingModel(TypeObjects.Archer);
            updateInstancingModel(TypeObjects.Siege_Weapon);
            updateInstancingModel(TypeObjects.Spearmen);
            updateInstancingModel(TypeObjects.Boat);
        }
    }

    /**
     * Decides whether a player detachment standing in trees keeps the SPY effect, based on the
     * distance to every bot detachment of all six unit types.
     */
    private void spyOrNotPlayerDetch(Detachment dePlayer) {
        ArrayList<Detachment> bont = new ArrayList<>();
        if (archerController.baseCollections.get(Side.BOT) != null && archerController.baseCollections.get(Side.BOT).size() > 0) {
            bont.addAll(archerController.baseCollections.get(Side.BOT));
        }
        if (swordsmanController.baseCollections.get(Side.BOT) != null && swordsmanController.baseCollections.get(Side.BOT).size() > 0) {
            bont.addAll(swordsmanController.baseCollections.get(Side.BOT));
        }
        if (spearmenController.baseCollections.get(Side.BOT) != null && spearmenController.baseCollections.get(Side.BOT).size() > 0) {
            bont.addAll(spearmenController.baseCollections.get(Side.BOT));
        }
        if (riderController.baseCollections.get(Side.BOT) != null && riderController.baseCollections.get(Side.BOT).size() > 0) {
            bont.addAll(riderController.baseCollections.get(Side.BOT));
        }
        if (catapultController.baseCollections.get(Side.BOT) != null && catapultController.baseCollections.get(Side.BOT).size() > 0) {
            bont.addAll(catapultController.baseCollections.get(Side.BOT));
        }
        if (boatController.baseCollections.get(Side.BOT) != null && boatController.baseCollections.get(Side.BOT).size() > 0) {
            bont.addAll(boatController.baseCollections.get(Side.BOT));
        }


        int index = interactiveController.getStep();
        // Only taken while the tutorial step is below 5 and this detachment is not the current
        // target. Otherwise the else branch first clears spy status and then grants it again only
        // if no bot is within range.
        if (index < 5 && dePlayer.getCellDetachment().getIndexDetachment() != indexTargetDetachment) {
            boolean not = false;
            for (Detachment deBot : bont) {
                int x = dePlayer.getCellDetachment().getColumn() - deBot.getCellDetachment().getColumn();
                int y = dePlayer.getCellDetachment().getRow() - deBot.getCellDetachment().getRow();
                if (y < 0) {
                    y = y * -1;
                }
                if (x < 0) {
                    x = x * -1;
                }
                // Any single bot within 3 columns and 3 rows cancels hiding. Riders fall back to
                // POWER instead of NONE, and the method returns before the tree check.
                if (y <= 3 && x <= 3) {
                    dePlayer.setEffectSpy(false);
                    if (dePlayer.getTypeObjects() != TypeObjects.Rider) {
                        dePlayer.setEffect(Effect.NONE);
                        if (dePlayer.getTestDecalActors() != null) {
                            dePlayer.getTestDecalActors().setNoneEffect();
                        }
                    } else {
                        dePlayer.setEffect(Effect.POWER);
                        if (dePlayer.getTestDecalActors() != null) {
                            dePlayer.getTestDecalActors().setIconEffect(TypeObjects.Nothing, dePlayer);
                        }
                    }
                    if (dePlayer.getTestDecalActors() != null) {
                        dePlayer.getTestDecalActors().updateUI();
                    }
                    not = true;
                    break;
                }
            }
            if (not) {
                return;
            }

            if (dePlayer.getCellDetachment().getGround() == TypeObjects.Tree) {
                dePlayer.setEffectSpy(true);
                dePlayer.setEffect(Effect.SPY);
                if (dePlayer.getTestDecalActors() != null) {
                    dePlayer.getTestDecalActors().setIconEffect(TypeObjects.Tree, selectedDetachments);
                    dePlayer.getTestDecalActors().updateUI();
                }
                if (dePlayer.getCellDetachment().getIndexDetachment() == indexTargetDetachment) {
                    indexTargetDetachment = -1;
                    UserSettingsController.getInstance().setTargetBot(indexTargetDetachment);
                } else {
                    // Only without GL30 are the unit and gun instances switched back on, and this
                    // is posted to the render thread. Guns follow the unit index i only when both
                    // lists have the same length.
                    if (!GameEngineController.isGL30) {
                        Gdx.app.postRunnable(() -> {
                            for (int i = 0; i < dePlayer.getInfo().size(); i++) {
                                if (dePlayer.isAddBones()) {
                                    dePlayer.getInfo().get(i).setRender(true);
                                    dePlayer.getInfo().get(i).setVisible(true);
                                }
                                if (dePlayer.getGuns() != null && dePlayer.getGuns().size() == dePlayer.getInfo().size()) {
                                    dePlayer.getGuns().get(i).setRender(true);
                                    dePlayer.getGuns().get(i).setVisible(true);
                                }
                            }
                        });
                    }
                    if (dePlayer.getTestDecalActors() != null) {
                        dePlayer.getTestDecalActors().setIconEffect(TypeObjects.Tree, dePlayer);
                    }

                    if (dePlayer.getTypeObjects() == TypeObjects.Siege_Weapon) {
                        // A siege weapon whose index is listed in showCatapult loses spy status
                        // even while it stands in trees.
                        if (showCatapult != null && showCatapult.size() > 0) {
                            for (Integer b : showCatapult) {
                                if (b == dePlayer.getCellDetachment().getIndexDetachment()) {
                                    dePlayer.setEffectSpy(false);
                                    dePlayer.setEffect(Effect.NONE);
                                    if (dePlayer.getTestDecalActors() != null) {
                                        dePlayer.getTestDecalActors().setIconEffect(TypeObjects.Nothing, dePlayer);
                                    }
                                }
                            }
                        }
                    }
                    if (dePlayer.getTestDecalActors() != null) {
                        dePlayer.getTestDecalActors().updateUI();
                    }
                }
            }
        } else {
            dePlayer.setEffectSpy(false);
            if (dePlayer.getTypeObjects() != TypeObjects.Rider) {
                dePlayer.setEffect(Effect.NONE);
                if (dePlayer.getTestDecalActors() != null) {
                    dePlayer.getTestDecalActors().setNoneEffect();
                }
            } else {
                dePlayer.setEffect(Effect.POWER);
                if (dePlayer.getTestDecalActors() != null) {
                    dePlayer.getTestDecalActors().setIconEffect(TypeObjects.Nothing, dePlayer);
                }
            }
            if (dePlayer.getTestDecalActors() != null) {
                dePlayer.getTestDecalActors().updateUI();
            }
            boolean not = false;
            for (Detachment deBot : bont) {
                int x = dePlayer.getCellDetachment().getColumn() - deBot.getCellDetachment().getColumn();
                int y = dePlayer.getCellDetachment().getRow() - deBot.getCellDetachment().getRow();
                if (y < 0) {
                    y = y * -1;
                }
                if (x < 0) {
                    x = x * -1;
                }
                if (y <= 3 && x <= 3) {
                    not = true;
                }
            }

            // In this branch the flag is set even for the targeted detachment; only the SPY effect
            // itself is withheld from it.
            if (!not) {
                if (dePlayer.getCellDetachment().getIndexDetachment() != indexTargetDetachment) {
                    dePlayer.setEffect(Effect.SPY);
                }
                dePlayer.setEffectSpy(true);
            }
        }
    }

    /**
     * Linear scan by column and row, not by object identity.
     */
    private boolean isCellAdded(Cell current) {
        for (int c = 0; c < treeCollections.size(); c++) {
            if (treeCollections.get(c).getColumn() == current.getColumn() && treeCollections.get(c).getRow() == current.getRow()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the player still has at least one catapult and at least one boat.
     */
    public boolean isCatapultAndBoatLeft() {
        return catapultController.baseCollections.get(Side.PLAYER) != null && catapultController.baseCollections.get(Side.PLAYER).size() > 0 &&
                boatController.baseCollections.get(Side.PLAYER) != null && boatController.baseCollections.get(Side.PLAYER).size() > 0;
    }

    /**
     * True when the player still has at least one catapult or at least one boat.
     */
    public boolean isCatapultOrBoatLeft() {
        return catapultController.baseCollections.get(Side.PLAYER) != null && catapultController.baseCollections.get(Side.PLAYER).size() > 0 ||
                boatController.baseCollections.get(Side.PLAYER) != null && boatController.baseCollections.get(Side.PLAYER).size() > 0;
    }

    /**
     * Also returns true for a detachment with no unit instances.
     */
    public boolean isAllUnitsBehindTheCamera(Detachment de) {
        for (InstancedInfo info : de.getInfo()) {
            if (info.isVisible()) {
                return false;
            }
        }
        return true;
    }

    public void reInitSelectedDetachmentsAfterPause() {
        // Applies only when there is a selected detachment with units, and either a close grid
        // exists or the tutorial is running (step above -1).
        if (selectedDetachments != null && selectedDetachments.getInfo().size() > 0 && (closeGridController != null || interactiveController.getStep() > -1)) {

            // During the tutorial the selected detachment is forced into WAIT, so the move grid
            // below is rebuilt for it.
            if (interactiveController.getStep() > -1) {
                selectedDetachments.setAct(Act.WAIT);
            }

            selectedCell(selectedDetachments.getCellDetachment(), selectedDetachments.getAct() != null && selectedDetachments.getAct() == Act.WAIT);

            cloudBorderController.setVisibleCircle(false);

            // Read with precedence this means: the detachment is waiting, belongs to the player,
            // and either the tutorial has ended or its step is not 5.
            if (selectedDetachments.getAct() != null && selectedDetachments.getAct() == Act.WAIT && (selectedDetachments.getSide() == Side.PLAYER &&
                    UserSettingsController.getInstance().is3DTutorialEnd() || (selectedDetachments.getSide() == Side.PLAYER && !UserSettingsController.getInstance().is3DTutorialEnd()) && Interactive3DController.ourInstance().getStep() != 5)) {
                cloudBorderController.setVisibleCircle(true);
                updateCloseGrid(selectedDetachments.getCellDetachment(), selectedDetachments.getCountStep(), selectedDetachments.getCountStep());
                // While the tutorial runs, the grid is rebuilt but its border stays hidden.
                if (interactiveController.getStep() > -1) {
                    closeGridController.setVisibleBorder(false);
                }
                selectBotDetachment(selectedDetachments);
            }

            // In tutorial steps 3 and 4 the bot detachments are set up again after the pause.
            if (UserSettingsController.getInstance().getStep3dTutorial() == 3
                    || UserSettingsController.getInstance().getStep3dTutorial() == 4) {
                interactiveController.reInitBotDetachments();
            }

            selectedDetachments.updatePosition();
        }
    }

    /**
     * Builds the finish-cell marker: one flat rectangle drawn by EllipseOnTransparencyRectShader.
     */
    private void createEllipseOnTransparencyRect() {
        VertexAttribute position = new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position");
        // The colour attribute has 3 components, with no alpha.
        VertexAttribute color = new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 3, "a_color");
        VertexAttribute texCoord = new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord");

        MeshBuilder meshBuilder = new MeshBuilder();

        meshBuilder.begin(new VertexAttributes(position, color, texCoord), GL20.GL_TRIANGLES);

        // Corners lie in the XZ plane at y = 1 and span 396 units in x (2 to 398) by 394 in z (2
        // to 396). The normal points along -Y.
        float left = 2;
        float right = 398;
        float top = 396;
        float bottom = 2;
        meshBuilder.rect(
                left, 1, bottom,
                right, 1, bottom,
                right, 1, top,
                left, 1, top,
                0.0f, -1.0f, 0.0f);

        Mesh mesh = meshBuilder.end();

        EllipseOnTransparencyRectShader ellipseOnTransparencyRectShader = new EllipseOnTransparencyRectShader();
        // The shader is initialised before the renderable that uses it is built.
        ellipseOnTransparencyRectShader.init();
        Material material = new Material(ColorAttribute.createDiffuse(Color.WHITE));
        finishCell = createRenderable(mesh, ellipseOnTransparencyRectShader, material);
    }

    private Renderable createRenderable(Mesh mesh, Shader shader, Material material) {
        Renderable r = new Renderable();
        r.meshPart.mesh = mesh;
        r.meshPart.primitiveType = GL20.GL_TRIANGLES;
        r.material = material;
        r.shader = shader;
        // Draws every index of the mesh, starting from index 0.
        r.meshPart.size = mesh.getNumIndices();
        r.meshPart.offset = 0;
        r.material.set(new DepthTestAttribute(true));
        // Standard alpha blending at full opacity, so transparency comes only from the alpha that
        // the shader writes.
        r.material.set(new BlendingAttribute(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, 1f)));
        // Recomputes the part's bounds from the mesh, which must happen after the mesh, size and
        // offset are set.
        r.meshPart.update();
        return r;
    }

    public Renderable getFinishCellModel() {
        return finishCell;
    }

    /**
     * Requires createEllipseOnTransparencyRect to have run first, because finishCell is null until
     * then. Only the translation is replaced; rotation and scale are kept.
     */
    public void setPositionFinishCellModel(Vector3 position) {
        finishCell.worldTransform.setTranslation(position);
    }

    public void setMovingUnits(boolean movingUnits) {
        isMovingUnits = movingUnits;
    }

    public void initWoundAnim() {
        final Texture wound = TextureFactory.ourInstance().getWound();
        final Texture bang = TextureFactory.ourInstance().getBang();

        // The wound sheet is cut into 10 columns by 3 rows and the bang sheet into 4 by 4. Integer
        // division drops any leftover pixels; a 1000 px wide wound sheet gives 100 px frames.
        final TextureRegion[][] textureL = TextureRegion.split(wound, wound.getWidth() / 10, wound.getHeight() / 3);
        final TextureRegion[][] textureL2 = TextureRegion.split(bang, bang.getWidth() / 4, bang.getHeight() / 4);

        final TextureRegion[] walkFramesL = new TextureRegion[30];
        final TextureRegion[] walkFramesL2 = new TextureRegion[16];

        int indexI = 0;

        // Frames are copied row by row, left to right, so playback follows the sheet's reading
        // order. The 30 and 16 array sizes must match the splits above.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 10; j++) {
                walkFramesL[indexI++] = textureL[i][j];
            }
        }

        indexI = 0;

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                walkFramesL2[indexI++] = textureL2[i][j];
            }
        }

        // At 0.025 s per frame the wound animation lasts 30 × 0.025 = 0.75 s and the bang lasts 16
        // × 0.025 = 0.4 s.
        woundAnimation = new Animation<>(0.025f, walkFramesL);
        bangAnimation = new Animation<>(0.025f, walkFramesL2);
        createFire();
    }

    /**
     * Returns false when any of the up to 8 neighbouring cells is unchecked and holds a detachment
     * that getDetachmentByIndex finds on the BOT side. The bounds clamp columns to 0..9 and rows
     * to 0..17, so a corner cell has only 3 neighbours. getCells is indexed [column][row].
     */
    private boolean addTree(Cell cell) {
        int row = cell.getRow();
        int column = cell.getColumn();

        int smallX = Math.max(cell.getColumn() - 1, 0);
        int bigX = Math.min(cell.getColumn() + 1, 9);
        int smallY = Math.max(cell.getRow() - 1, 0);
        int bigY = Math.min(cell.getRow() + 1, 17);

        for (int x = smallX; x <= bigX; x++) {
            for (int y = smallY; y <= bigY; y++) {
                // The centre is skipped by comparing the cell's own row and column, not x and y.
                if (cellController.getCells()[x][y].getRow() != row || cellController.getCells()[x][y].getColumn() != column) { //Исключаем центр
                    if (!cellController.getCells()[x][y].isChecked()) {
                        // An index of -1 marks a cell with no detachment.
                        if (cellController.getCells()[x][y].getIndexDetachment() == -1) {
                            continue;
                        }

                        if (getDetachmentByIndex(cellController.getCells()[x][y].getIndexDetachment(), Side.BOT) != null) {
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

    public void updateCloseGrid(Cell cell, int wight, int length) {
        close = closeGridController.WavePropagation(cell, wight, length, true);
    }

    /**
     * Returns true only when no PLAYER detachment of any of the six types has steps left
     * (countStep > 0). A null map or a missing PLAYER entry counts as zero, so an empty army also
     * returns true.
     */
    public boolean isLastDetachmentsBeforePassingTheMoveToTheBot() {
        int activeDetachments = 0;
        //ARCHER
        if (archerController.baseCollections != null) {
            if (archerController.baseCollections.get(Side.PLAYER) != null) {
                for (Detachment detachment : archerController.baseCollections.get(Side.PLAYER)) {
                    if (detachment.getCountStep() > 0) {
                        activeDetachments++;
                    }
                }
            }
        }
        //SPEARMEN
        if (spearmenController.baseCollections != null) {
            if (spearmenController.baseCollections.get(Side.PLAYER) != null) {
                for (Detachment detachment : spearmenController.baseCollections.get(Side.PLAYER)) {
                    if (detachment.getCountStep() > 0) {
                        activeDetachments++;
                    }
                }
            }
        }
        //SWORDSMEN
        if (swordsmanController.baseCollections != null) {
            if (swordsmanController.baseCollections.get(Side.PLAYER) != null) {
                for (Detachment detachment : swordsmanController.baseCollections.get(Side.PLAYER)) {
                    if (detachment.getCountStep() > 0) {
                        activeDetachments++;
                    }
                }
            }
        }
        //RIDER
        if (riderController.baseCollections != null) {
            if (riderController.baseCollections.get(Side.PLAYER) != null) {
                for (Detachment detachment : riderController.baseCollections.get(Side.PLAYER)) {
                    if (detachment.getCountStep() > 0) {
                        activeDetachments++;
                    }
                }
            }
        }
        //CATAPULT
        if (catapultController.baseCollections != null) {
            if (catapultController.baseCollections.get(Side.PLAYER) != null) {
                for (Detachment detachment : catapultController.baseCollections.get(Side.PLAYER)) {
                    if (detachment.getCountStep() > 0) {
                        activeDetachments++;
                    }
                }
            }
        }
        //BOAT
        if (boatController.baseCollections != null) {
            if (boatController.baseCollections.get(Side.PLAYER) != null) {
                for (Detachment detachment : boatController.baseCollections.get(Side.PLAYER)) {
                    if (detachment.getCountStep() > 0) {
                        activeDetachments++;
                    }
                }
            }
        }

        return activeDetachments == 0;
    }

    /**
     * camera must already exist, because the directional light takes camera.direction when it is
     * created.
     */
    private void createEnvironment() {
        environment = new Environment();
        environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.7f, 0.7f, 0.7f, 0.2f));
        environment.add(new DirectionalLight().set(0.7f, 0.7f, 0.7f, camera.direction));
    }

    //STOP
    public void stopTimer() {
        // Removes the pending save. Without this call the runnable keeps reposting itself while
        // not paused.
        TimerController.removeCallbacks(runnableSaveGame);
    }

    //EFFECTS
    public void checkAllEffects() {
        //ARCHER
        if (archerController.baseCollections != null && archerController.baseCollections.size() > 0) {
            Iterator<Map.Entry<Side, CopyOnWriteArrayList<Detachment>>> it = archerController.baseCollections.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = it.next();
                for (Detachment detachment : pair.getValue()) {
                    worldModelsController.checkForHideEffect(detachment.getCellDetachment());
                }
            }
        }
        //SPEAR MEN
        if (spearmenController.baseCollections != null && spearmenController.baseCollections.size() > 0) {
            Iterator<Map.Entry<Side, CopyOnWriteArrayList<Detachment>>> it = spearmenController.baseCollections.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = it.next();
                for (Detachment detachment : pair.getValue()) {
                    worldModelsController.checkForHideEffect(detachment.getCellDetachment());
                }
            }
        }
        //SWORD MEN
        if (swordsmanController.baseCollections != null && swordsmanController.baseCollections.size() > 0) {
            Iterator<Map.Entry<Side, CopyOnWriteArrayList<Detachment>>> it = swordsmanController.baseCollections.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = it.next();
                for (Detachment detachment : pair.getValue()) {
                    worldModelsController.checkForHideEffect(detachment.getCellDetachment());
                }
            }
        }
        //RIDERS
        if (riderController.baseCollections != null && riderController.baseCollections.size() > 0) {
            Iterator<Map.Entry<Side, CopyOnWriteArrayList<Detachment>>> it = riderController.baseCollections.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = it.next();
                for (Detachment detachment : pair.getValue()) {
                    worldModelsController.checkForHideEffect(detachment.getCellDetachment());
                }
            }
        }
    }

    //SAVE GAME
    public void saveGame(boolean isPause) {
        // This parameter hides the field of the same name. Callers decide whether saving happens.
        if (!isPause) {
            ArrayList<String> heroArmy = new ArrayList<>();
            //ARCHERS
            if (archerController != null && archerController.baseCollections != null) {
                Iterator<Map.Entry<Side, CopyOnWriteArrayList<Detachment>>> it = archerController.baseCollections.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = it.next();
                    for (Detachment detachment : pair.getValue()) {
                        //ReSet CELL INDEX TO zero
                        GameEngineController.getShared().edit().putInt(String.valueOf(detachment.getCellDetachment().getIndexDetachment()), 0).apply();
                        //UPDATE DETACHMENT
                        for (InstancedInfo instancedInfo : detachment.getInfo()) {
                            heroArmy.add(instancedInfo.updateData());
                            heroArmy.add(instancedInfo.getUpdateString());
                        }
                    }

                }
            }
            //SWORD MEN
            if (swordsmanController != null && swordsmanController.baseCollections != null) {
                Iterator<Map.Entry<Side, CopyOnWriteArrayList<Detachment>>> it = swordsmanController.baseCollections.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = it.next();
                    for (Detachment detachment : pair.getValue()) {
                        //ReSet CELL INDEX TO zero
                        GameEngineController.getShared().edit().putInt(String.valueOf(detachment.getCellDetachment().getIndexDetachment()), 0).apply();
                        //UPDATE DETACHMENT
                        for (InstancedInfo instancedInfo : detachment.getInfo()) {
                            heroArmy.add(instancedInfo.updateData());
                            heroArmy.add(instancedInfo.getUpdateString());
                        }
                    }
                }
            }
            //SPEAR MEN
            if (spearmenController != null && spearmenController.baseCollections != null) {
                Iterator<Map.Entry<Side, CopyOnWriteArrayList<Detachment>>> it = spearmenController.baseCollections.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = it.next();
                    for (Detachment detachment : pair.getValue()) {
                        //ReSet CELL INDEX TO zero
                        GameEngineController.getShared().edit().putInt(String.valueOf(detachment.getCellDetachment().getIndexDetachment()), 0).apply();
                        //UPDATE DETACHMENT
                        for (InstancedInfo instancedInfo : detachment.getInfo()) {
                            heroArmy.add(instancedInfo.updateData());
                            heroArmy.add(instancedInfo.getUpdateString());
                        }
                    }
                }
            }
            //RIDERS
            if (riderController != null && riderController.baseCollections != null) {
                Iterator<Map.Entry<Side, CopyOnWriteArrayList<Detachment>>> it = riderController.baseCollections.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = it.next();
                    for (Detachment detachment : pair.getValue()) {
                        //ReSet CELL INDEX TO zero
                        GameEngineController.getShared().edit().putInt(String.valueOf(detachment.getCellDetachment().getIndexDetachment()), 0).apply();
                        //UPDATE DETACHMENT
                        for (InstancedInfo instancedInfo : detachment.getInfo()) {
                            heroArmy.add(instancedInfo.updateData());
                            heroArmy.add(instancedInfo.getUpdateString());
                        }
                    }
                }
            }
            //CATAPULTS
            if (catapultController != null && catapultController.baseCollections != null) {
                Iterator<Map.Entry<Side, CopyOnWriteArrayList<Detachment>>> it = catapultController.baseCollections.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = it.next();
                    for (Detachment detachment : pair.getValue()) {
                        //ReSet CELL INDEX TO zero
                        GameEngineController.getShared().edit().putInt(String.valueOf(detachment.getCellDetachment().getIndexDetachment()), 0).apply();
                        //UPDATE DETACHMENT
                        for (InstancedInfo instancedInfo : detachment.getInfo()) {
                            heroArmy.add(instancedInfo.updateData());
                            heroArmy.add(instancedInfo.getUpdateString());
                        }
                    }
                }
            }
            //BOAT
            if (boatController != null && boatController.baseCollections != null) {
                Iterator<Map.Entry<Side, CopyOnWriteArrayList<Detachment>>> it = boatController.baseCollections.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = it.next();
                    for (Detachment detachment : pair.getValue()) {
                        //ReSet CELL INDEX TO zero
                        GameEngineController.getShared().edit().putInt(String.valueOf(detachment.getCellDetachment().getIndexDetachment()), 0).apply();
                        //UPDATE DETACHMENT
                        for (InstancedInfo instancedInfo : detachment.getInfo()) {
                            heroArmy.add(instancedInfo.updateData());
                            heroArmy.add(instancedInfo.getUpdateString());
                        }
                    }
                }
            }
            //UPDATE
            DatabaseHelper.update(heroArmy);
            GameEngineController.executeUpdateToDB();
        }
    }

    /**
     * The first save runs 15 s after this call. From then on the runnable reschedules itself.
     */
    public void saveGameEveryFifteenSeconds() {
        TimerController.postDelayed(runnableSaveGame, TIME_SAVE);
    }

    @Override
    public void render(float delta) {
        try {
            // The viewport and a grey clear are applied every frame, before the running check, so
            // a stopped game still shows a cleared screen.
            Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            Gdx.gl.glClearColor(0.6f, 0.6f, 0.6f, 1);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
            if (!isGameRunning) {
                return;
            }
            // Nothing is drawn until modelBatch exists.
            if (modelBatch != null) {
                // Cloud borders are skipped in low-FPS mode.
                if (!Map3DConstants.isLowFPS) {
                    cloudBorderController.renderBorders(camera, modelBatch);
                }
                if (worldModelsController.isLoadingCompleted()) {
                    if (interactiveController.getStep() > -1) {
                        interactiveController.render(camera);
                    }
                    // begin and end are guarded by the same isLoadingCompleted check so that they
                    // stay paired.
                    modelBatch.begin(camera);
                    if (close != null && closeGridController != null && closeGridController.isVisibleBorder()) {
                        modelBatch.render(close);
                    }
                    if (platoController != null && platoController.getModelInstance() != null) {
                        // At interactive steps 1 and 2 the plateau is drawn with the
                        // halfBlackPlato shader. Any other step uses the default shader.
                        if (interactiveController.getStep() == 1 || interactiveController.getStep() == 2) {
                            modelBatch.render(platoController.getModelInstance(), environment, halfBlackPlato);
                        } else {
                            modelBatch.render(platoController.getModelInstance(), environment);
                        }
                    }
                }

                worldModelsController.render(modelBatch, camera, environment, delta);

                if (worldModelsController.isLoadingCompleted()) {
                    modelBatch.end();
                }

                // Particles get their own batch pass after the main pass has ended. With fire on,
                // the step is 0.02; with only an explosion it is 0.24, 12 times larger, so the
                // explosion advances faster.
                if (isExplosion || isFire) {
                    modelBatch.begin(camera);
                    particleSystem.begin();
                    particleSystem.updateAndDraw(isFire ? 0.02f : 0.24f);
                    particleSystem.end();
                    modelBatch.render(particleSystem);
                    modelBatch.end();
                }

                // This is checked every frame whether or not an explosion is running. When the
                // first controller finishes, the explosion flag is cleared and the effect is reset
                // and removed from the system. At step -1 the selected cell is cleared too.
                if (groundExplosion.getControllers().first().isComplete()) {
                    isExplosion = false;
                    groundExplosion.reset();
                    particleSystem.remove(groundExplosion);
                    if (interactiveController.getStep() == -1) {
                        cellController.setSelectedCell(null);
                    }
                }

                if (worldModelsController.isTaskCompleted) {
                    cellController.renderExplosionOnTerrain(camera);
                    healthController.render(camera);

                    // Depth testing stays on while depth writes are off. Damage sprites are then
                    // hidden behind scene geometry but do not hide one another. The mask must be
                    // turned back on afterwards, or later frames would not write depth.
                    Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
                    Gdx.gl20.glDepthMask(false);

                    catapultController.renderDamageAnimation(camera, TypeObjects.Siege_Weapon);
                    swordsmanController.renderDamageAnimation(camera, TypeObjects.Swordsman);
                    spearmenController.renderDamageAnimation(camera, TypeObjects.Spearmen);
                    archerController.renderDamageAnimation(camera, TypeObjects.Archer);
                    boatController.renderDamageAnimation(camera, TypeObjects.Boat);
                    riderController.renderDamageAnimation(camera, TypeObjects.Rider);

                    Gdx.gl20.glDepthMask(true);
                }
            }
        } catch (Exception e) {
            Gdx.app.log("Error3D", e.getMessage() + "    -");
        }
    }

    /**
     * Draws a 400 × 400 red outline lying flat at height 3, with corner (x, 3, y) in world x/z.
     * Rotating -90° about X maps local (a, b) to world (x + a, 3, y - b), so the far corner is at
     * (x + 400, 3, y - 400).
     */
    public void drawShapeForTutorial(float x, float y) {
        Gdx.gl20.glLineWidth(5);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        shapeRenderer.setProjectionMatrix(camera.combined);
        shapeRenderer.getTransformMatrix().setToRotation(Vector3.X, -90).setTranslation(x, 3f, y);
        shapeRenderer.setColor(Color.RED);
        shapeRenderer.rect(0, 0, 400, 400);
        shapeRenderer.end();
    }

    //REBUILD INSTANCE
    public void updateInstancingModel(TypeObjects typeObjects) {
        // TypeObjects values not listed here are ignored.
        switch (typeObjects) {
            case Spearmen:
                spearmenController.reBuildVisibleCache(typeObjects);
                break;
            case Archer:
                archerController.reBuildVisibleCache(typeObjects);
                break;
            case Swordsman:
                swordsmanController.reBuildVisibleCache(typeObjects);
                break;
            case Rider:
                riderController.reBuildVisibleCache(typeObjects);
                break;
            case Boat:
                boatController.reBuildVisibleCache(typeObjects);
                break;
            case Siege_Weapon:
                catapultController.reBuildVisibleCache(typeObjects);
                break;
        }
    }

    public void showBotDetachments() {
        archerController.showDetachmentsBot();
        swordsmanController.showDetachmentsBot();
        spearmenController.showDetachmentsBot();
        riderController.showDetachmentsBot();
        catapultController.showDetachmentsBot();
        boatController.showDetachmentsBot();
    }

    /**
     * Sets the flag to true for the listed types only, and Siege_Weapon is not among them. This
     * method never clears the flag.
     */
    public void setOnlyWound(TypeObjects typeObjects) {
        switch (typeObjects) {
            case Spearmen:
                spearmenController.isOnlyWound = true;
                break;
            case Archer:
                archerController.isOnlyWound = true;
                break;
            case Swordsman:
                swordsmanController.isOnlyWound = true;
                break;
            case Rider:
                riderController.isOnlyWound = true;
                break;
            case Boat:
                boatController.isOnlyWound = true;
                break;

        }
    }

    public void checkedPanelOnInit() {
        // Runs on the libGDX render thread through postRunnable. The same steps repeat for all six
        // unit controllers and for every side in each map.
        Gdx.app.postRunnable(() -> {
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : archerController.baseCollections.entrySet()) {
                for (Detachment controlPanelDecal : entry.getValue()) {
                    // The panel actor is created only when missing, so repeated calls keep the
                    // existing one.
                    if (controlPanelDecal.getTestDecalActors() == null) {
                        controlPanelDecal.setTestDecalActor(new TestDecalActor(controlPanelDecal,
                                String.valueOf(controlPanelDecal.getArmyPotential()),
                                controlPanelDecal.getCountStep()));
                    }
                    // Detachments under a spy effect are not switched to render here.
                    if (!controlPanelDecal.isEffectSpy()) {
                        controlPanelDecal.getTestDecalActors().setRender(true);
                    }
                }
            }

            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : swordsmanController.baseCollections.entrySet()) {
                for (Detachment controlPanelDecal : entry.getValue()) {
                    if (controlPanelDecal.getTestDecalActors() == null) {
                        controlPanelDecal.setTestDecalActor(new TestDecalActor(controlPanelDecal,
                                String.valueOf(controlPanelDecal.getArmyPotential()),
                                controlPanelDecal.getCountStep()));
                    }
                    if (!controlPanelDecal.isEffectSpy()) {
                        controlPanelDecal.getTestDecalActors().setRender(true);
                    }
                }
            }

            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : spearmenController.baseCollections.entrySet()) {
                for (Detachment controlPanelDecal : entry.getValue()) {
                    if (controlPanelDecal.getTestDecalActors() == null) {
                        controlPanelDecal.setTestDecalActor(new TestDecalActor(controlPanelDecal,
                                String.valueOf(controlPanelDecal.getArmyPotential()),
                                controlPanelDecal.getCountStep()));
                    }
                    if (!controlPanelDecal.isEffectSpy()) {
                        controlPanelDecal.getTestDecalActors().setRender(true);
                    }
                }
            }

            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : riderController.baseCollections.entrySet()) {
                for (Detachment controlPanelDecal : entry.getValue()) {
                    if (controlPanelDecal.getTestDecalActors() == null) {
                        controlPanelDecal.setTestDecalActor(new TestDecalActor(controlPanelDecal,
                                String.valueOf(controlPanelDecal.getArmyPotential()),
                                controlPanelDecal.getCountStep()));
                    }
                    if (!controlPanelDecal.isEffectSpy()) {
                        controlPanelDecal.getTestDecalActors().setRender(true);
                    }
                }
            }

            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : boatController.baseCollections.entrySet()) {
                for (Detachment controlPanelDecal : entry.getValue()) {
                    if (controlPanelDecal.getTestDecalActors() == null) {
                        controlPanelDecal.setTestDecalActor(new TestDecalActor(controlPanelDecal,
                                String.valueOf(controlPanelDecal.getArmyPotential()),
                                controlPanelDecal.getCountStep()));
                    }
                    if (!controlPanelDecal.isEffectSpy()) {
                        controlPanelDecal.getTestDecalActors().setRender(true);
                    }
                }
            }

            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : catapultController.baseCollections.entrySet()) {
                for (Detachment controlPanelDecal : entry.getValue()) {
                    if (controlPanelDecal.getTestDecalActors() == null) {
                        controlPanelDecal.setTestDecalActor(new TestDecalActor(controlPanelDecal,
                                String.valueOf(controlPanelDecal.getArmyPotential()),
                                controlPanelDecal.getCountStep()));
                    }
                    if (!controlPanelDecal.isEffectSpy()) {
                        controlPanelDecal.getTestDecalActors().setRender(true);
                    }
                }
            }
        });
    }

    public void renderOcean(float delta) {
        // time swings between about 0 and 10 seconds instead of growing without bound, which keeps
        // the u_time uniform in a fixed range. It can overshoot by one frame: 9.99 + 0.02 = 10.01
        // before it starts falling.
        if (!isSeaUp) {
            time += delta;
            if (time >= 10) {
                isSeaUp = true;
            }
        } else {
            time -= delta;
            if (time <= 0) {
                isSeaUp = false;
            }
        }
        Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
        // The sea is depth-tested against what is already drawn but writes no depth, so nothing
        // drawn after it is clipped by the water surface's depth.
        Gdx.gl20.glDepthMask(false);
        flexBatch.getRenderContext().setDepthTesting(true);
        flexBatch.getRenderContext().setDepthMasking(false);
        flexBatch.setProjectionMatrix(camera.combined);
        flexBatch.begin();

        // DESERT and EUROPE maps place the sea at a different offset from all other maps. Both
        // offsets follow the plato's X.
        if (!WorldModelsController.ourInstance().mapType.equals(MapType.DESERT)
                && !WorldModelsController.ourInstance().mapType.equals(MapType.EUROPE)) {
            flexBatch.getTransformMatrix().setFromEulerAngles(-90, 90, 180)
                    .setTranslation(new Vector3(platoController.getX() + 970, 5, 1305));
        } else {
            flexBatch.getTransformMatrix().setFromEulerAngles(-90, 90, 180)
                    .setTranslation(new Vector3(platoController.getX() + 900, 5, 1350));
        }

        // Shader uniforms are set only outside low-FPS mode. alpha is 1 only at interactive steps
        // 1 and 2, and 0 at every other step.
        if (!Map3DConstants.isLowFPS) {
            flexBatch.getShader().setUniformf("u_time", time);
            flexBatch.getShader().setUniformf("alpha", Interactive3DController.ourInstance().getStep() == 1 || Interactive3DController.ourInstance().getStep() == 2 ? 1 : 0);
        }
        flexBatch.draw(sea);
        flexBatch.end();

        // The second pass draws the same sea quad mirrored, with pitch 90 instead of -90 and the
        // translation negated. It gets its own begin/end, so each quad is flushed with its own
        // transform and uniforms.
        flexBatch.begin();
        if (!WorldModelsController.ourInstance().mapType.equals(MapType.DESERT)
                && !WorldModelsController.ourInstance().mapType.equals(MapType.EUROPE)) {
            flexBatch.getTransformMatrix().setFromEulerAngles(90, 90, 180)
                    .setTranslation(new Vector3(-platoController.getX() - 970, 5, -1305));
        } else {
            flexBatch.getTransformMatrix().setFromEulerAngles(90, 90, 180)
                    .setTranslation(new Vector3(-platoController.getX() - 900, 5, -1360));
        }
        if (!Map3DConstants.isLowFPS) {
            flexBatch.getShader().setUniformf("u_time", time);
            flexBatch.getShader().setUniformf("alpha", Interactive3DController.ourInstance().getStep() == 1 || Interactive3DController.ourInstance().getStep() == 2 ? 1 : 0);
        }
        flexBatch.draw(sea);
        flexBatch.end();
    }

    @Override
    public void resize(int width, int height) {
        camera.viewportWidth = width;
        camera.viewportHeight = height;
        camera.update();
        // Loading is marked done only for a landscape size. A portrait or square resize leaves the
        // flag unchanged.
        if (width > height) {
            worldModelsController.setDone(true);
        }
    }

    @Override
    public void pause() {
        if (isFire) {
            isFire = false;
        }
        removeTask();
        ModelsCreatorByTypeController.ourInstance().dispose();

        if (worldModelsController != null) {
            // Pending async work is cancelled before the physics and the world are cleared below.
            worldModelsController.cancelAllAsync();
            // Physics is cleared only when world loading did not finish.
            if (!worldModelsController.isDone()) {
                worldModelsController.clearBullet();
            }
            // The world is cleared only when there is no saved 3D battle; a saved battle keeps its
            // world objects.
            if (GameEngineController.getSave3DRepository() == null || !GameEngineController.getSave3DRepository().isSaved()) {
                worldModelsController.clearWorld();
            }
        }

        // The same saved-state rule applies to the cell grid: it is dropped only when nothing is
        // saved.
        if (GameEngineController.getSave3DRepository() == null || !GameEngineController.getSave3DRepository().isSaved()) {
            if (cellController != null) {
                cellController.dropping();
            }
        }

        stopTimer();
    }

    @Override
    public void resume() {
        // Resuming turns continuous rendering back on and marks the game as running.
        Gdx.graphics.setContinuousRendering(true);
        setGameRunning(true);
    }

    @Override
    public void dispose() {
        // Teardown happens only once the battle has ended. Otherwise dispose releases nothing and
        // every controller stays in place.
        if (isEndGame) {
            DataSaveFor3DBattle.dispose();
            if (close != null)
                close.model.dispose();
            close = null;
            decal = null;
            if (halfBlackPlato != null)
                halfBlackPlato.dispose();
            halfBlackPlato = null;
            if (fire != null)
                fire.dispose();
            fire = null;

            // Stores isDispose = true and isPassing = false in shared preferences, each with its
            // own edit and asynchronous apply.
            GameEngineController.getShared().edit().putBoolean("isDispose", true).apply();
            GameEngineController.getShared().edit().putBoolean("isPassing", false).apply();

            UserSettingsController.getInstance().setTargetCellWhenMovingTree(null);
            UserSettingsController.saveSelectedCell(-1, -1);

            fontFactory.dispose();
            fontFactory = null;

            Gdx.input.setInputProcessor(null);

            archerController.dispose();

            billboardParticleBatch.end();

            spearmenController.dispose();
            swordsmanController.dispose();
            catapultController.dispose();

            riderController.dispose();
            boatController.dispose();

            woundAnimation = null;
            bangAnimation = null;
            cloudBorderController.dispose();
            cloudBorderController = null;
            if (flexBatch != null)
                flexBatch.dispose();
            fireShader.dispose();
            if (spriteBatch != null)
                spriteBatch.dispose();
            cloud2d.dispose();
            assetManager.clear();
            assetManager = null;
            camera = null;
            TextureFactory.ourInstance().dispose();
            worldModelsController.dispose();
            if (modelBatch != null)
                modelBatch.dispose();
            modelBatch = null;
            groundExplosion.dispose();
            sea = null;
            healthController.dispose();
            healthController = null;
            particleSystem.removeAll();
            particleSystem = null;
            groundExplosion = null;
            finishCell = null;
            billboardParticleBatch = null;
            waveShader.dispose();
            shapeRenderer.dispose();

            closeGridController.dispose();
            closeGridController = null;
            platoController.dispose();
            ModelsCreatorByTypeController.ourInstance().dispose();
            cellController.dispose();
            cellController = null;
            PathFactory.ourInstance().dispose();

            if (cameraGroupStrategy != null)
                cameraGroupStrategy.dispose();
            archerController = null;
            spearmenController = null;
            swordsmanController = null;
            riderController = null;
            boatController = null;
            catapultController = null;

            isGameRunning = false;
            // Stops the autosave chain so it cannot run after the controllers above have been
            // released.
            TimerController.removeCallbacks(runnableSaveGame);
            soundManager.dispose();

            interactiveController.dispose();

            // Static references to the activity, fragment and game are cleared so they no longer
            // point at this battle. The game is told to drop its controller before it is disposed.
            Map3DActivity.instance = null;
            if (Map3DFragment.myGdxGame != null) {
                Map3DFragment.myGdxGame.setToNullGameController();
                Map3DFragment.myGdxGame.dispose();
            }
            Map3DFragment.myGdxGame = null;
            Map3DFragment.instance = null;

            // Clears libGDX's per-application tracking of managed meshes and textures.
            Mesh.clearAllMeshes(Gdx.app);
            Texture.clearAllTextures(Gdx.app);
        }
    }

    /**
     * True only when the player side has at least one boat detachment. A missing map or list gives
     * false, but boatController itself must be non-null.
     */
    public boolean boatPlayerLive() {
        return boatController.baseCollections != null
                && boatController.baseCollections.get(Side.PLAYER) != null
                && boatController.baseCollections.get(Side.PLAYER).size() > 0;
    }

    public void deleteGameController() {
        // Only stops the game and drops the static instance; it releases no resources.
        setGameRunning(false);
        gameController = null;
    }

    /**
     * Only the player's detachments are hit-tested. Returns the cell of the first detachment whose
     * model box the ray hits, in the order archers, swordsmen, spearmen, riders, boats, catapults;
     * this is not necessarily the nearest hit. Returns null when nothing is hit or all lists are
     * empty.
     */
    private Cell tapOnModelOrPanel(Ray r) {
        ArrayList<Detachment> detachments = new ArrayList<>();
        if (archerController != null && archerController.baseCollections != null &&
                archerController.baseCollections.get(Side.PLAYER) != null && archerController.baseCollections.get(Side.PLAYER).size() > 0)
            detachments.addAll(archerController.baseCollections.get(Side.PLAYER));

        if (swordsmanController != null && swordsmanController.baseCollections != null &&
                swordsmanController.baseCollections.get(Side.PLAYER) != null && swordsmanController.baseCollections.get(Side.PLAYER).size() > 0)
            detachments.addAll(swordsmanController.baseCollections.get(Side.PLAYER));

        if (spearmenController != null && spearmenController.baseCollections != null &&
                spearmenController.baseCollections.get(Side.PLAYER) != null && spearmenController.baseCollections.get(Side.PLAYER).size() > 0)
            detachments.addAll(spearmenController.baseCollections.get(Side.PLAYER));

        if (riderController != null && riderController.baseCollections != null &&
                riderController.baseCollections.get(Side.PLAYER) != null && riderController.baseCollections.get(Side.PLAYER).size() > 0)
            detachments.addAll(riderController.baseCollections.get(Side.PLAYER));

        if (boatController != null && boatController.baseCollections != null &&
                boatController.baseCollections.get(Side.PLAYER) != null && boatController.baseCollections.get(Side.PLAYER).size() > 0)
            detachments.addAll(boatController.baseCollections.get(Side.PLAYER));

        if (catapultController != null && catapultController.baseCollections != null &&
                catapultController.baseCollections.get(Side.PLAYER) != null && catapultController.baseCollections.get(Side.PLAYER).size() > 0)
            detachments.addAll(catapultController.baseCollections.get(Side.PLAYER));

        for (Detachment detachments1 : detachments) {
            for (InstancedInfo instance : detachments1.getInfo()) {
                // The box is refreshed before each test so the intersection uses the instance's
                // current transform.
                instance.updateBoundingBox();
                if (Intersector.intersectRayBoundsFast(r, instance.getBoundingBox())) {
                    return detachments1.getCellDetachment();
                }
            }
        }
        return null;
    }

    public void checkedTreeCell(Detachment detachment) {

        // Bounds of the square of cells within the unit's step range around its cell, clamped to
        // columns 0..9 and rows 0..17. Example: column 1, row 16 and 2 steps give leftIndex 0,
        // rightIndex 3, topIndex 14 and bottomIndex 17.
        int leftIndex = Math.max(detachment.getCellDetachment().getColumn() - Map3DConstants.getStepsByType(detachment.getTypeObjects()), 0);
        int rightIndex = Math.min(detachment.getCellDetachment().getColumn() + Map3DConstants.getStepsByType(detachment.getTypeObjects()), 9);
        int topIndex = Math.max(detachment.getCellDetachment().getRow() - Map3DConstants.getStepsByType(detachment.getTypeObjects()), 0);
        int bottomIndex = Math.min(detachment.getCellDetachment().getRow() + Map3DConstants.getStepsByType(detachment.getTypeObjects()), 17);

        for (int i = topIndex; i <= bottomIndex; i++) {

            for (int j = leftIndex; j < rightIndex; j++) {
                // Cells are indexed [column][row]. Only tree cells not yet checked are marked;
                // other ground is left as is.
                if (!cellController.getCells()[j][i].isChecked() && cellController.getCells()[j][i].getGround() == TypeObjects.Tree)
                    cellController.getCells()[j][i].setChecked(true);
            }
        }
    }

    @Override
    public boolean tap(float x, float y, int count, int button) {
        // Taps are handled only when no units are moving, and only on the player's turn or at
        // tutorial steps 2 and 3.
        if ((isQueuePlayer && !isMovingUnits)
                || (interactiveController.getStep() == 3 && !isMovingUnits)
                || (interactiveController.getStep() == 2 && !isMovingUnits)) {
            if (closestRayResultCallback != null) {
                // Input is ignored while startBattle is visible.
                if (Map3DActivity.instance != null && Map3DActivity.instance.startBattle != null && Map3DActivity.instance.startBattle.getVisibility() == View.INVISIBLE) {
                    // The turn button is disabled first. The branches that end without a move turn
                    // it back on.
                    GameEngineController.runOnUiThread(() -> {
                        if (Map3DActivity.instance != null) {
                            Map3DActivity.instance.disabledTurnButton();
                        }
                    });
                    // Click rectangles are tested only for tutorial steps above 5.
                    if (interactiveController.getStep() > 5) {
                        interactiveController.findClickRect(x, y);
                    }
                    // находим точки взаимодействия x,y на экране и в игровом мире (на объектах)
                    Ray ray = camera.getPickRay(x, y);
                    Vector3 rayFrom = new Vector3();
                    Vector3 rayTo = new Vector3();
                    rayFrom.set(ray.origin);
                    // The ray runs 7000 world units from the camera along the pick direction.
                    rayTo.set(ray.direction).scl(7000f).add(rayFrom);
                    // Clearing the collision object and setting the hit fraction back to 1 removes
                    // the previous tap's result. Without this, hasHit() could report a stale hit.
                    closestRayResultCallback.setCollisionObject(null);
                    closestRayResultCallback.setClosestHitFraction(1f);
                    closestRayResultCallback.setRayFromWorld(rayFrom);
                    closestRayResultCallback.setRayToWorld(rayTo);
                    // тест взаимодействия с мирами (collisionWorld), в данном случае тайлами
                    worldModelsController.getCollisionWorld().rayTest(rayFrom, rayTo, closestRayResultCallback);
                    if (closestRayResultCallback.hasHit()) {
                        Vector3 pos = new Vector3();
                        // находим точки взаимодействия в игровом мире (на тайлах)
                        closestRayResultCallback.getHitPointWorld(pos);
                        // находим тайл с которым произошел контакт
                        Cell cell = cellController.getTapCell(pos.x, pos.z);
                        // A hit needs a cell, plus either the player's turn or a started tutorial.
                        if (cell != null && (isQueuePlayer || interactiveController.isTutorialStart)) {

                            // Only steps 2, 3 and -1 reach the selection logic. At other steps the
                            // hit does nothing more.
                            if (interactiveController.getStep() == 2 || interactiveController.getStep() == 3 || interactiveController.getStep() == -1) {
                                //selected cell
                                if (!isExplosion && cell.getGround() != TypeObjects.Sea && cell.getGround() != TypeObjects.Lake || cell.getGround() == TypeObjects.Sea) {

                                    // Looked up on the player side only. It is null when the cell
                                    // is empty or holds a bot detachment.
                                    Detachment detachment = getDetachmentByIndex(cell.getIndexDetachment(), Side.PLAYER);

                                    if (cellController.getSelectedCell() == null) {
                                        if (cell.getIndexDetachment() != -1 && detachment != null) {
                                            // At step 2 a boat cannot be selected.
                                            if (interactiveController.getStep() == 2 && detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat) {

                                                // This always returns true. Its real effect is to
                                                // hide a neighbouring player detachment when every
                                                // adjacent cell is blocked.
                                                if (isAccessCellForSelected(cell)) {
                                                    selectedCell(cell, true);
                                                    updateCloseGrid(cell, detachment.getCountStep(), detachment.getCountStep());
                                                    // "isMoveBot" is false the first time. That first
                                                    // time sets it and calls randTypeObjectArmy. Later
                                                    // taps show the hidden detachment only when it is
                                                    // near. backHideUserDetachment clears the flag
                                                    // again.
                                                    if (GameEngineController.getShared().getBoolean("isMoveBot", false) && interactiveController.secretDetachmentIsNear()) {
                                                        interactiveController.showHideDetachment();
                                                    } else {
                                                        GameEngineController.getShared().edit().putBoolean("isMoveBot", true).apply();
                                                        randTypeObjectArmy(cell);
                                                    }
                                                    selectBotDetachment(detachment);
                                                }
                                            } else {
                                                if (interactiveController.getStep() == -1) {
                                                    // A detachment with no steps left, or one that is
                                                    // not allowed, is not selected. Only the turn button
                                                    // comes back.
                                                    if (detachment.getCountStep() > 0 && detachment.isAllowed()) {
                                                        // Boats pass false as the second argument. Every
                                                        // other type passes true.
                                                        selectedCell(cell, !(detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat));
                                                        updateCloseGrid(cell, detachment.getCountStep(), detachment.getCountStep());
                                                        hideDetachmentsBotWithEffectTree();
                                                        selectBotDetachment(detachment);
                                                    } else {
                                                        GameEngineController.runOnUiThread(() -> {
                                                            if (Map3DActivity.instance != null) {
                                                                Map3DActivity.instance.enabledTurnButton();
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        } else {
                                            if (interactiveController.getStep() == -1) {
                                                unSelectedCell(cell);

                                                cellController.setSelectedCell(null);
                                                setToNullSelectedCell();

                                                GameEngineController.runOnUiThread(() -> {
                                                    if (Map3DActivity.instance != null) {
                                                        Map3DActivity.instance.enabledTurnButton();
                                                    }
                                                });
                                            }
                                        }
                                    } else {
                                        // Tapping the already selected cell at step -1 deselects
                                        // it.
                                        if (cellController.getSelectedCell().equals(cell)) {
                                            if (interactiveController.getStep() == -1) {
                                                unSelectedCell(cell);

                                                setToNullSelectedCell();
                                                GameEngineController.runOnUiThread(() -> {
                                                    if (Map3DActivity.instance != null) {
                                                        Map3DActivity.instance.enabledTurnButton();
                                                    }
                                                });
                                            }
                                        } else {
                                            if (cellController.getSelectedCell() != null) {

                                                boolean selectedOnGrid;

                                                // An empty cell off the move grid ends the tap here.
                                                // The exception is a selected siege weapon or boat,
                                                // which goes on because it can target such cells.
                                                // The early return happens at every step, but the
                                                // selection is cleared only at step -1.
                                                if (!closeGridController.isSelectedCellOnGrid(cell) && detachment == null) {
                                                    if (selectedDetachments == null || (!(selectedDetachments.getTypeObjects() == TypeObjects.Siege_Weapon) && !(selectedDetachments.getTypeObjects() == TypeObjects.Boat))) {
                                                        if (interactiveController.getStep() == -1 && !isMovingUnits) {
                                                            unSelectedCell(cell);
                                                            cellController.setSelectedCell(null);

                                                            setToNullSelectedCell();

                                                            GameEngineController.runOnUiThread(() -> {
                                                                if (Map3DActivity.instance != null) {
                                                                    Map3DActivity.instance.enabledTurnButton();
                                                                }
                                                            });
                                                        }
                                                        return true;
                                                    }
                                                }

                                                // Computed after the early return, so any cell
                                                // reaching this point is on the grid or has a siege
                                                // weapon or boat selected.
                                                selectedOnGrid = closeGridController.isSelectedCellOnGrid(cell);

                                                // Tapping another player detachment switches the
                                                // selection at step -1. Boats are reselected without
                                                // rebuilding the grid. At step 3 this branch is
                                                // skipped, so the tap goes on to the attack path.
                                                if (detachment != null && interactiveController.getStep() != 3) {

                                                    if (interactiveController.getStep() == -1 && !isMovingUnits) {
                                                        unSelectedCell(cell);
                                                        cellController.setSelectedCell(null);
                                                        if (detachment.isAllowed() && detachment.getCountStep() > 0) {
                                                            selectedCell(cell, !(detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat));

                                                            if (!(detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat)) {
                                                                updateCloseGrid(cell, detachment.getCountStep(), detachment.getCountStep());
                                                            }
                                                            hideDetachmentsBotWithEffectTree();
                                                            selectBotDetachment(detachment);
                                                        }
                                                    }

                                                } else {

                                                    if (interactiveController.getStep() == -1) {
                                                        unSelectedCell(cell);
                                                        UserSettingsController.saveSelectedCell(-1, -1);
                                                    }

                                                    // The type of the currently selected player
                                                    // detachment. If it is null, the tap does nothing
                                                    // further.
                                                    TypeObjects type = getTypeObjects(cellController.getSelectedCell().getIndexDetachment(), Side.PLAYER);
                                                    Detachment enemyDetachment = null;
                                                    // At step 3 the bot lookup runs even for an empty
                                                    // cell, so it may receive index -1.
                                                    if (cell.getIndexDetachment() > -1 || interactiveController.getStep() == 3) {
                                                        enemyDetachment = getDetachmentByIndex(cell.getIndexDetachment(), Side.BOT);
                                                    }

                                                    if (type != null) {
                                                        // враг не найден, можно передвинуться на выбранную клетку
                                                        // или враг найден и он живой и если он есть в "фальшивых", то с 3D туториалом
                                                        if (enemyDetachment == null || (enemyDetachment != null && enemyDetachment.getAct() != Act.DEAD &&
                                                                (enemyDetachment.getIdAnim() == null ||
                                                                        UserSettingsController.getInstance().is3DTutorialEnd() ||
                                                                        !UserSettingsController.getInstance().is3DTutorialEnd() && ourInstance().isBoatAlone)) &&
                                                                enemyDetachment.getTestDecalActors() != null) {
                                                            // An enemy bot unit on the grid shows its decal
                                                            // unless it carries SPY. Riders get POWER, and every
                                                            // other type has its effect cleared.
                                                            if (enemyDetachment != null && enemyDetachment.getTestDecalActors() != null && CloseGridController.ourInstance().isBotUnit(enemyDetachment.getCellDetachment()) && enemyDetachment.getEffect() != Effect.SPY) {
                                                                enemyDetachment.getTestDecalActors().setRender(true);
                                                                if (enemyDetachment.getTypeObjects() == TypeObjects.Rider) {
                                                                    enemyDetachment.setEffect(Effect.POWER);
                                                                } else {
                                                                    enemyDetachment.getTestDecalActors().setNoneEffect();
                                                                }
                                                                enemyDetachment.getTestDecalActors().updateUI();
                                                            }

                                                            if (enemyDetachment != null) {
                                                                if (interactiveController.getStep() == 3) {
                                                                    // At step 3 the enemy counts only if it stands on
                                                                    // the tapped cell itself.
                                                                    if (enemyDetachment.getCellDetachment() != cell) {
                                                                        enemyDetachment = null;
                                                                    }
                                                                }
                                                            }

                                                            ArrayList<Cell> pathCells = closeGridController.getPath(cell, type == TypeObjects.Siege_Weapon, selectedDetachments, type, enemyDetachment != null && enemyDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat);
                                                            // есть противник и на него можно напасть или кликнули для туториала в воду где желтый квадрат с морем у кегли
                                                            if ((type == TypeObjects.Boat && (cell.getGround() == TypeObjects.Nothing || cell.getGround() == TypeObjects.Hill || cell.getGround() == TypeObjects.Sea)
                                                                    && cell.getIndexDetachment() > -1)
                                                                    || (type == TypeObjects.Boat && cell.getGround() == TypeObjects.Tree)) {

                                                                // An enemy in trees has its decal forced visible
                                                                // before the attack.
                                                                if (enemyDetachment != null && enemyDetachment.getCellDetachment().getGround() == TypeObjects.Tree) {
                                                                    enemyDetachment.getTestDecalActors().setRender(true);
                                                                }
                                                                boatController.attack(cell);

                                                            } else if (pathCells != null && !(type == TypeObjects.Boat) || type == TypeObjects.Archer) {
                                                                if (pathCells == null) {
                                                                    pathCells = new ArrayList<>();
                                                                }

                                                                // When the target is a boat on Sea, its cell is
                                                                // added as the last path cell.
                                                                if (enemyDetachment != null && enemyDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat && cell.getGround() == TypeObjects.Sea) {
                                                                    pathCells.add(cell);
                                                                }

                                                                // At step 3 the action runs only when the target is
                                                                // the first bot swordsman. At step -1 it always
                                                                // runs.
                                                                if (interactiveController.getStep() == 3 && enemyDetachment != null &&
                                                                        swordsmanController.baseCollections.get(Side.BOT) != null &&
                                                                        !swordsmanController.baseCollections.get(Side.BOT).isEmpty() &&
                                                                        enemyDetachment.equals(swordsmanController.baseCollections.get(Side.BOT).get(0)) ||
                                                                        (interactiveController.getStep() == -1)) {

                                                                    if (Interactive3DController.ourInstance().close != null)
                                                                        Interactive3DController.ourInstance().close.setClickable(false);

                                                                    // Tutorial steps advance only after an accepted
                                                                    // move. At step -1 they stay put.
                                                                    if (interactiveController.getStep() > -1) {
                                                                        interactiveController.incStep();
                                                                    }

                                                                    if (type == TypeObjects.Rider) {

                                                                        riderController.moveRider(pathCells, enemyDetachment != null);

                                                                    } else if (type == TypeObjects.Archer) {
                                                                        // An archer with no path but with an enemy gets the
                                                                        // path [selected cell, target], so it shoots from
                                                                        // where it stands.
                                                                        if (pathCells.size() == 0 && enemyDetachment != null) {
                                                                            pathCells.add(cellController.getSelectedCell());
                                                                            pathCells.add(cell);
                                                                        }

                                                                        if (enemyDetachment != null && enemyDetachment.getCellDetachment().getGround() == TypeObjects.Tree) {
                                                                            enemyDetachment.getTestDecalActors().setRender(true);
                                                                        }

                                                                        archerController.moveArcher(pathCells, enemyDetachment != null);
                                                                    } else if (type == TypeObjects.Swordsman) {
                                                                        swordsmanController.move(pathCells, enemyDetachment != null);
                                                                    } else if (type == TypeObjects.Spearmen) {
                                                                        spearmenController.moveSpearman(pathCells, enemyDetachment != null);
                                                                    } else if (type == TypeObjects.Siege_Weapon) {
                                                                        // A siege weapon always gets [selected cell, target]
                                                                        // when the path is empty, whether or not there is an
                                                                        // enemy.
                                                                        if (pathCells.size() == 0) {
                                                                            pathCells.add(cellController.getSelectedCell());
                                                                            pathCells.add(cell);
                                                                        }
                                                                        // With no enemy, a catapult moves along the path
                                                                        // when the cell is on the grid (second argument
                                                                        // false).
                                                                        if (enemyDetachment == null && selectedOnGrid) {
                                                                            isCalcDamage = -2;
                                                                            catapultController.move(pathCells, false);
                                                                        } else if (enemyDetachment == null && cell.getGround() != TypeObjects.Tree) {
                                                                            removeBones();
                                                                            unSelectedCell(cell);
                                                                            cellController.setSelectedCell(null);
                                                                            GameEngineController.runOnUiThread(() -> {
                                                                                if (Map3DActivity.instance != null) {
                                                                                    Map3DActivity.instance.enabledTurnButton();
                                                                                }
                                                                            });
                                                                        } else {
                                                                            // The remaining cases are an enemy target or a Tree
                                                                            // cell. Both call move with true, and the no-enemy
                                                                            // case also sets isCalcDamage to -2.
                                                                            if (enemyDetachment == null) {
                                                                                isCalcDamage = -2;
                                                                            }
                                                                            if (enemyDetachment != null && enemyDetachment.getCellDetachment().getGround() == TypeObjects.Tree) {
                                                                                enemyDetachment.getTestDecalActors().setRender(true);
                                                                            }
                                                                            catapultController.move(pathCells, true);
                                                                        }

                                                                    }
                                                                }

                                                            } else {
                                                                if (interactiveController.getStep() == -1) {
                                                                    unSelectedCell(cell);
                                                                    cellController.setSelectedCell(null);
                                                                    setToNullSelectedCell();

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
                                        }
                                    }
                                } else {
                                    if (interactiveController.getStep() == -1 && !isMovingUnits) {
                                        unSelectedCell(cell);

                                        cellController.setSelectedCell(null);
                                        setToNullSelectedCell();
                                        GameEngineController.runOnUiThread(() -> {
                                            if (Map3DActivity.instance != null) {
                                                Map3DActivity.instance.enabledTurnButton();
                                            }
                                        });
                                    }
                                }
                            }
                        } else {
                            // No cell was found, or it is not the player's turn and the tutorial
                            // has not started, so only the turn button is restored.
                            GameEngineController.runOnUiThread(() -> {
                                if (Map3DActivity.instance != null) {
                                    Map3DActivity.instance.enabledTurnButton();
                                }
                            });
                        }
                    } else {
                        // The ray hit nothing, so the turn button comes back.
                        GameEngineController.runOnUiThread(() -> {
                            if (Map3DActivity.instance != null) {
                                Map3DActivity.instance.enabledTurnButton();
                            }
                        });
                    }
                }
            }
        }
        // Always true, so the gesture is consumed whatever happened.
        return true;
    }

    /**
     * Returns true only when all six controllers exist and every player collection is null or
     * empty. Boats count only when isIncludeBoat is set. An all-dead result also clears
     * isPlayerWin.
     */
    public boolean isAllDeathPlayer(boolean isIncludeBoat) {
        boolean isAllDead = true;

        if (archerController != null && archerController.baseCollections.get(Side.PLAYER) != null && archerController.baseCollections.get(Side.PLAYER).size() > 0) {
            isAllDead = false;
        }
        if (swordsmanController != null && swordsmanController.baseCollections.get(Side.PLAYER) != null && swordsmanController.baseCollections.get(Side.PLAYER).size() > 0) {
            isAllDead = false;
        }
        if (spearmenController != null && spearmenController.baseCollections.get(Side.PLAYER) != null && spearmenController.baseCollections.get(Side.PLAYER).size() > 0) {
            isAllDead = false;
        }
        if (riderController != null && riderController.baseCollections.get(Side.PLAYER) != null && riderController.baseCollections.get(Side.PLAYER).size() > 0) {
            isAllDead = false;
        }
        if (catapultController != null && catapultController.baseCollections.get(Side.PLAYER) != null && catapultController.baseCollections.get(Side.PLAYER).size() > 0) {
            isAllDead = false;
        }
        if (isIncludeBoat) {
            if (boatController != null && boatController.baseCollections.get(Side.PLAYER) != null && boatController.baseCollections.get(Side.PLAYER).size() > 0) {
                isAllDead = false;
            }
        }
        // If any controller is missing, the result is "not all dead", even when the checks above
        // found nothing.
        if (archerController == null || spearmenController == null || swordsmanController == null || riderController == null || catapultController == null || boatController == null) {
            isAllDead = false;
        }
        if (isAllDead) {
            isPlayerWin = false;
        }
        return isAllDead;
    }

    /**
     * The bounds checks imply rows 0..17 and columns 0..9. Neighbours are tested in this order:
     * row+1, row-1, column-1, column+1. The first free non-Sea, non-Lake cell returns true at
     * once.
     */
    private boolean isAccessCellForSelected(Cell oldCell) {
        // The hide index is cleared up front, so a stale value cannot survive a tap that finds a
        // free neighbour.
        UserSettingsController.getInstance().setHideDetachment(-1);

        if (oldCell.getRow() + 1 <= 17 &&
                cellController.getCells()[oldCell.getColumn()][oldCell.getRow() + 1].getGround() != TypeObjects.Sea &&
                cellController.getCells()[oldCell.getColumn()][oldCell.getRow() + 1].getGround() != TypeObjects.Lake &&
                cellController.getCells()[oldCell.getColumn()][oldCell.getRow() + 1].getIndexDetachment() == -1
        ) {
            return true;
        } else if (oldCell.getRow() - 1 >= 0 &&
                cellController.getCells()[oldCell.getColumn()][oldCell.getRow() - 1].getGround() != TypeObjects.Sea &&
                cellController.getCells()[oldCell.getColumn()][oldCell.getRow() - 1].getGround() != TypeObjects.Lake &&
                cellController.getCells()[oldCell.getColumn()][oldCell.getRow() - 1].getIndexDetachment() == -1
        ) {
            return true;
        } else if (oldCell.getColumn() - 1 >= 0 &&
                cellController.getCells()[oldCell.getColumn() - 1][oldCell.getRow()].getGround() != TypeObjects.Sea &&
                cellController.getCells()[oldCell.getColumn() - 1][oldCell.getRow()].getGround() != TypeObjects.Lake &&
                cellController.getCells()[oldCell.getColumn() - 1][oldCell.getRow()].getIndexDetachment() == -1
        ) {
            return true;
        } else if (oldCell.getColumn() + 1 <= 9 &&
                cellController.getCells()[oldCell.getColumn() + 1][oldCell.getRow()].getGround() != TypeObjects.Sea &&
                cellController.getCells()[oldCell.getColumn() + 1][oldCell.getRow()].getGround() != TypeObjects.Lake &&
                cellController.getCells()[oldCell.getColumn() + 1][oldCell.getRow()].getIndexDetachment() == -1
        ) {
            return true;
        }

        // поиск отряда рядом, все ячейки заняты
        Detachment playerDetachment = getDetachmentByIndex(cellController.getCells()[oldCell.getColumn()][oldCell.getRow() + 1].getIndexDetachment(), Side.PLAYER);
        if (playerDetachment == null && oldCell.getColumn() - 1 >= 0) {
            playerDetachment = getDetachmentByIndex(cellController.getCells()[oldCell.getColumn() - 1][oldCell.getRow()].getIndexDetachment(), Side.PLAYER);
        } else if (playerDetachment == null && oldCell.getColumn() + 1 <= 9) {
            playerDetachment = getDetachmentByIndex(cellController.getCells()[oldCell.getColumn() + 1][oldCell.getRow()].getIndexDetachment(), Side.PLAYER);
        } else if (playerDetachment == null && oldCell.getRow() - 1 >= 0) {
            playerDetachment = getDetachmentByIndex(cellController.getCells()[oldCell.getColumn()][oldCell.getRow() - 1].getIndexDetachment(), Side.PLAYER);
        }
        if (playerDetachment != null) {
            // The index is stored so backHideUserDetachment can find and restore this detachment
            // later.
            UserSettingsController.getInstance().setHideDetachment(playerDetachment.getCellDetachment().getIndexDetachment());

            for (int u = 0; u < playerDetachment.getInfo().size(); u++) {
                playerDetachment.getInfo().get(u).setRender(false);
                playerDetachment.getInfo().get(u).setVisible(false);
                // Siege weapons are skipped when hiding guns. Every other type has its gun models
                // hidden along with the unit models.
                if (playerDetachment.getTypeObjects() != TypeObjects.Siege_Weapon) {
                    playerDetachment.getGuns().get(u).setVisible(false);
                    playerDetachment.getGuns().get(u).setRender(false);
                }
            }

            playerDetachment.getTestDecalActors().setRender(false);
            playerDetachment.getTestDecalActors().updateUI();

            // Flags the interactive controller that a player detachment is hidden.
            interactiveController.hideUserDetachment = true;
        }
        // Reached whether or not a detachment was hidden, so this method never returns false.
        return true;
    }

    /**
     * Shows again the detachment hidden by isAccessCellForSelected and resets "isMoveBot". If the
     * first bot swordsman is in the TEST act, it also puts both sides back on their stored cells.
     */
    public void backHideUserDetachment() {
        Detachment playerDetachment = getDetachmentByIndex(UserSettingsController.getInstance().getHideIndex(), Side.PLAYER);
        if (playerDetachment != null) {
            // Only the unit models are made visible again here. Gun models are left as they are.
            for (int u = 0; u < playerDetachment.getInfo().size(); u++) {
                playerDetachment.getInfo().get(u).setRender(true);
                playerDetachment.getInfo().get(u).setVisible(true);
            }

            playerDetachment.getTestDecalActors().setRender(true);

            interactiveController.hideUserDetachment = false;
            GameEngineController.getShared().edit().putBoolean("isMoveBot", false).apply();
            if (swordsmanController.baseCollections.get(Side.BOT) != null &&
                    swordsmanController.baseCollections.get(Side.BOT).size() > 0 &&
                    swordsmanController.baseCollections.get(Side.BOT).get(0).getAct() == Act.TEST) {

                // This must run before setHideDetachment(-1), because it reads the player's index
                // from getHideIndex().
                ourInstance().cellController.getCells()[playerDetachment.getCellDetachment().getColumn()][playerDetachment.getCellDetachment().getRow()].setIndexDetachment(UserSettingsController.getInstance().getHideIndex());
                UserSettingsController.getInstance().setHideDetachment(-1);
                // The bot swordsman goes back to the cell stored under "botStartColumn" and
                // "botStartRow". That cell then gets the stored "botIndex" again.
                swordsmanController.baseCollections.get(Side.BOT).get(0).setCellDetachment(cellController.getCells()[GameEngineController.getShared().getInt("botStartColumn", -1)][GameEngineController.getShared().getInt("botStartRow", -1)]);
                swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().setIndexDetachment(GameEngineController.getShared().getInt("botIndex", -1));

            }
        }
    }

    /**
     * -1 clears the current attacker and defender. Siege_Weapon clears only its defence. Types not
     * listed here are left unchanged.
     */
    public void resetAttackersAndDefence(Detachment detachment) {
        switch (detachment.getTypeObjects()) {
            case Spearmen: {
                spearmenController.setAttackers(-1);
                spearmenController.setDefence(-1);
                break;
            }
            case Archer: {
                archerController.setAttackers(-1);
                archerController.setDefence(-1);
                break;
            }
            case Swordsman: {
                swordsmanController.setAttackers(-1);
                swordsmanController.setDefence(-1);
                break;
            }
            case Rider: {
                riderController.setAttackers(-1);
                riderController.setDefence(-1);
                break;
            }
            case Boat: {
                boatController.setAttackers(-1);
                boatController.setDefence(-1);
                break;
            }
            case Siege_Weapon: {
                catapultController.setDefence(-1);
                break;
            }
        }
    }

    /**
     * Clears attacker and defender for every unit controller at once. The catapult controller
     * again has only its defence cleared.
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
        catapultController.setDefence(-1);
        spearmenController.setAttackers(-1);
        spearmenController.setDefence(-1);
    }

    public void resetSaveDeadUnitsOnRightPanel(){
        // Zeroes the keys "1totalDead" through "<sumIndex>totalDead". When sumIndex was never
        // stored, 50 keys are cleared. The range starts at 1 and includes sumIndex.
        for (int i = 1; i <= GameEngineController.getShared().getInt("sumIndex", 50); i++){
            GameEngineController.getShared().edit().putInt(String.valueOf(i)+"totalDead", 0).apply();
        }
    }

    /**
     * Ends the battle and applies its results. isDispose asks for this screen to be disposed as
     * well. The outcome is read from isPlayerWin and invasionId, so both must be set before this
     * is called.
     */
    public void endGame(boolean isDispose) {
        // Any exception is logged and swallowed, so the steps after the failing one are silently
        // skipped.
        try {
            GameEngineController.getSave3DRepository().setMapOpen(false);
            UserSettingsController.getInstance().saveMapOpen(false);
            isEndGame = true;

            if (Map3DActivity.instance != null) {
                Map3DActivity.instance.closeActivity();
            }

            OnOneClickListener.globalClick(true);

            // The Bullet callback holds native memory and must be disposed before its reference is
            // dropped. Nulling it keeps a second endGame call from disposing it again.
            if (closestRayResultCallback != null) {
                closestRayResultCallback.dispose();
            }
            closestRayResultCallback = null;

            // The saved 3D battle state is cleared, so a finished battle is not restored when the
            // map is reopened.
            GameEngineController.getSave3DRepository().clearAllTable();
            stopTimer();

            UserSettingsController.getInstance().saveButtonPressStart(false);
            UserSettingsController.saveSelectedCell(-1, -1);
            UserSettingsController.getInstance().setTargetBot(-1);
            indexTargetDetachment = -1;
            isFire = false;

            if (GameEngineController.getSave3DGameController() != null) {
                GameEngineController.getSave3DGameController().dispose();
            }

            double losePlayerPopulation;
            double loseEnemyPopulation;
            Invasion currentInvasion = InvasionController.getInstance().getInvasionById(invasionId);
            if (isPlayerWin) {
                // The winner loses quantity / 10 (for example 4 gives 0.4), while the loser loses
                // a whole number from randomBetween(1, 3). The roles swap in the else branch.
                int quantity = RandomHelper.randomBetween(1, 10);
                losePlayerPopulation = (double) quantity / 10;
                loseEnemyPopulation = (double) RandomHelper.randomBetween(1, 3);
                PlayerCountry.getInstance().getMainResources().setRatingAfterWar(true);
            } else {
                losePlayerPopulation = (double) RandomHelper.randomBetween(1, 3);
                int quantity = RandomHelper.randomBetween(1, 10);
                loseEnemyPopulation = (double) quantity / 10;
                PlayerCountry.getInstance().getMainResources().setRatingAfterWar(false);
                UpdatesListener.update(MilitaryActionsUpdated.class);
                CalendarController.getInstance().updateMovementOnMapDialog();
            }

            // The enemy is whichever side of the invasion is not the player, whether the player
            // attacked or defended.
            int enemyId = currentInvasion.getTargetCountryId() != PlayerCountry.getInstance().getId()
                    ? currentInvasion.getTargetCountryId() : currentInvasion.getInvaderCountryId();
            Country enemy = CountriesController.getInstance().getCountryById(enemyId);
            int gemsOwned = 0;
            // Gems are worked out only when the enemy is the target, that is, when the player was
            // the invader. The amount depends on both sides' military potential.
            if (enemy.getId() == currentInvasion.getTargetCountryId()) {
                gemsOwned = InvasionController.getInstance().getGemsReward(new BigDecimal(PlayerCountry.getInstance().getMilitaryTotalPotential()), new BigDecimal(enemy.getMilitaryTotalPotential()));
            }

            // The player's loss goes through its population segments, and the enemy's loss goes
            // through the Country object.
            InvasionController.getInstance().decreasingCountryPopulation(PlayerCountry.getInstance().getPopulationSegments(), losePlayerPopulation);
            InvasionController.getInstance().decreasingCountryPopulation(enemy, loseEnemyPopulation);

            // True only when the player lost while defending. It is the only case where resources
            // are plundered, and it is passed on to generateDialogAndMessage.
            boolean isLossDamaged = !isPlayerWin && currentInvasion.getTargetCountryId() == PlayerCountry.getInstance().getId();

            if (isLossDamaged) {
                enemy.isBarbarian();
                int chance = RandomHelper.randomBetween(1, 1);
                if (chance == 1) {
                    // Resources above the storage limits go to the invader
                    StorageController storageController = GameEngineController.getInstance().getStorageController();
                    MilitaryResources playerMilitaryResources = PlayerCountry.getInstance().getMilitaryResources();
                    MilitaryResources enemyMilitaryResources = enemy.getMilitaryResources();
                    BigDecimal limitMilitaryResource = storageController.getMaxResourcesInStorages(StorageType.MILITARY);
                    MilitaryBuildingType[] militaryResources = MilitaryBuildingType.values();
                    for (int i = militaryResources.length - 1; i >= 0; i--) {
                        MilitaryBuildingType type = militaryResources[i];
                        BigDecimal playerCount = playerMilitaryResources.getAmountByType(type);
                        // Only the amount above the storage limit goes to the invader. With a
                        // limit of 500 and 800 held, the enemy gains 300 and the player keeps 500.
                        // At exactly the limit the amount moved is zero.
                        if (limitMilitaryResource.compareTo(playerCount) <= 0) {
                            BigDecimal temp = playerCount.subtract(limitMilitaryResource);
                            BigDecimal current = enemyMilitaryResources.getAmountByType(type);
                            current = current.add(temp);
                            enemyMilitaryResources.setAmountByType(type, current);
                            playerMilitaryResources.setAmountByType(type, playerCount.subtract(temp));
                        } else if (limitMilitaryResource.compareTo(BigDecimal.ZERO) == 0) {
                            BigDecimal current = enemyMilitaryResources.getAmountByType(type);
                            current = current.add(playerCount);
                            enemyMilitaryResources.setAmountByType(type, current);
                            playerMilitaryResources.setAmountByType(type, BigDecimal.ZERO);
                        }
                    }
                    FossilResources playerFossilResources = PlayerCountry.getInstance().getFossilResources();
                    FossilResources enemyFossilResources = enemy.getFossilResources();
                    BigDecimal limitFossilResource = storageController.getMaxResourcesInStorages(StorageType.FOSSIL);
                    FossilBuildingType[] fossilResources = FossilBuildingType.values();
                    for (int i = fossilResources.length - 1; i >= 0; i--) {
                        FossilBuildingType type = fossilResources[i];
                        BigDecimal playerCount = playerFossilResources.getAmountByType(type);
                        // Same rule as for military resources: only the part above the fossil
                        // storage limit moves.
                        if (limitFossilResource.compareTo(playerCount) <= 0) {
                            BigDecimal temp = playerCount.subtract(limitFossilResource);
                            BigDecimal current = enemyFossilResources.getAmountByType(type);
                            current = current.add(temp);
                            enemyFossilResources.setAmountByType(type, current);
                            playerFossilResources.setAmountByType(type, playerCount.subtract(temp));
                        } else if (limitFossilResource.compareTo(BigDecimal.ZERO) == 0) {
                            BigDecimal current = enemyFossilResources.getAmountByType(type);
                            current = current.add(playerCount);
                            enemyFossilResources.setAmountByType(type, current);
                            playerFossilResources.setAmountByType(type, BigDecimal.ZERO);
                        }
                    }
                    DomesticResources playerDomesticResources = PlayerCountry.getInstance().getDomesticResources();
                    DomesticResources enemyDomesticResources = enemy.getDomesticResources();
                    BigDecimal limitDomesticResource = storageController.getMaxResourcesInStorages(StorageType.DOMESTIC);
                    DomesticBuildingType[] domesticResources = DomesticBuildingType.values();
                    for (int i = domesticResources.length - 1; i >= 0; i--) {
                        DomesticBuildingType type = domesticResources[i];
                        BigDecimal playerCount = playerDomesticResources.getAmountByType(type);
                        // Same rule again, checked against the domestic storage limit.
                        if (limitDomesticResource.compareTo(playerCount) <= 0) {
                            BigDecimal temp = playerCount.subtract(limitDomesticResource);
                            BigDecimal current = enemyDomesticResources.getAmountByType(type);
                            current = current.add(temp);
                            enemyDomesticResources.setAmountByType(type, current);
                            playerDomesticResources.setAmountByType(type, playerCount.subtract(temp));
                        } else if (limitDomesticResource.compareTo(BigDecimal.ZERO) == 0) {
                            BigDecimal current = enemyDomesticResources.getAmountByType(type);
                            current = current.add(playerCount);
                            enemyDomesticResources.setAmountByType(type, current);
                            playerDomesticResources.setAmountByType(type, BigDecimal.ZERO);
                        }
                    }
                    MainResources playerMainResources = PlayerCountry.getInstance().getMainResources();
                    BigDecimal limitGold = storageController.getMaxResourcesInStorages(StorageType.GOLD);
                    // The budget passes through double, so any digits beyond double precision are
                    // lost before it is compared with the gold limit.
                    BigDecimal playerBudget = new BigDecimal( playerMainResources.getBudget().doubleValue());
                    // Gold follows the same rule: with a limit of 1000 and a budget of 1500, 500
                    // moves to the enemy.
                    if (limitGold.compareTo(playerBudget) <= 0) {
                        BigDecimal temp = playerBudget.subtract(limitGold);
                        enemy.addResourcesByType(OtherResourceType.GOLD, temp);
                        PlayerCountry.getInstance().decResourcesByType(OtherResourceType.GOLD, temp);
                    } else if (limitGold.compareTo(BigDecimal.ZERO) == 0) {
                        enemy.addResourcesByType(OtherResourceType.GOLD, playerBudget);
                        PlayerCountry.getInstance().setResourcesByType(OtherResourceType.GOLD, BigDecimal.ZERO);
                    }
                    // Both sides are written back after the transfer, so the plundered amounts are
                    // stored for the player and for the enemy.
                    new MilitaryResourcesRepository().update(PlayerCountry.getInstance().getMilitaryResources());
                    new FossilResourcesRepository().update(PlayerCountry.getInstance().getFossilResources());
                    new DomesticResourcesRepository().update(PlayerCountry.getInstance().getDomesticResources());
                    new MilitaryResourcesRepository().update(enemy.getMilitaryResources());
                    new FossilResourcesRepository().update(enemy.getFossilResources());
                    new DomesticResourcesRepository().update(enemy.getDomesticResources());
                    NewspaperController newspaperController = GameEngineController.getInstance().getNewspaperController();
                    newspaperController.addNewspaperNews(new NewspaperNews(newspaperController.generateNewNewsId(), 0, 0,
                            NewspaperNewsType.MILITARY_WAR_WIN_PLUNDER, 0, enemy.getId(),
                            PlayerCountry.getInstance().getId(), null, null, null, "", 0, null, null));
                } else {
                    if (chance == 2) {
                        NewspaperController newspaperController = GameEngineController.getInstance().getNewspaperController();
                        newspaperController.addNewspaperNews(new NewspaperNews(newspaperController.generateNewNewsId(), 0, 0,
                                NewspaperNewsType.MILITARY_WAR_WIN, 0, enemy.getId(), PlayerCountry.getInstance().getId(),
                                null, null, null, "", 0, null, null));
                    }
                    // Cleared so that generateDialogAndMessage gets false when nothing was
                    // plundered.
                    isLossDamaged = false;
                }
            }

            WarEndDialogItem dialogItem = generateDialogAndMessage(currentInvasion, isLossDamaged);

            // Gems are paid only on a win, even if an amount was worked out.
            if (gemsOwned > 0 && isPlayerWin) {
                InvasionController.getInstance().giveGemsRewardAfterBattle(enemy, dialogItem, gemsOwned);
            }

            resetSaveDeadUnitsOnRightPanel();

            // Detaches this controller from the game object, so it is no longer used after the
            // battle ends.
            if (Map3DFragment.myGdxGame != null) {
                Map3DFragment.myGdxGame.setToNullGameController();
            }

            GameEngineController.executeUpdateToDB();

            isGameRunning = false;
            // Dispose runs only when the caller asks for it and the stored "isDispose" flag is not
            // true.
            if (isDispose && !GameEngineController.getShared().getBoolean("isDispose", false)) {
                dispose();
            }
            // Cleared last, because closeActivity above still needs the instance.
            Map3DActivity.instance = null;
        } catch (Exception e) {
            Gdx.app.log("Error3D", e.getMessage() + KievanLog.getJumpMethod());
        }
    }

    /**
     * Shows the war-end result for the current war end, then raises WAR_END or WAR_END_LOSE.
     * Neither event is raised unless isEndGame is set.
     */
    public void updateDialog(){
        GameEngineController.getInstance().isStartDialog = true;
        UpdatesListener.update(InvasionFinishUpdated.class,
                InvasionController.getInstance().getInvasionById(InvasionController.getInstance().getCurrentWarEnd().getInvasionId()));
        if (isEndGame && isPlayerWin) {
            GameEngineController.onEvent(EventType.WAR_END, null);
        } else if (isEndGame && !isPlayerWin){
            // The flag is set before the message is added, so the volunteers message appears only
            // after the first lost war.
            if (!InvasionController.getInstance().isFirstLossWar()) {
                InvasionController.getInstance().setFirstLossWar(true);
                GameEngineController.getInstance().getMessagesController().addMessage(new VolunteersMessage(true));
            }
            GameEngineController.onEvent(EventType.WAR_END_LOSE, null);
        }
    }

    /**
     * Returns the army potential of one side, keyed by 3D unit type. The result comes from the
     * live battle or, before the controllers exist, from the starting army.
     */
    public EnumMap<TypeObjects, BigInteger> calculateArmy(Side side) {
        // This fallback applies only when all six controllers are null, and it needs
        // Map3DActivity.instance. If two starting units map to the same 3D type, the later one
        // replaces the earlier.
        if (archerController == null && swordsmanController == null && spearmenController == null
                && riderController == null && catapultController == null && boatController == null) {
            EnumMap<TypeObjects, BigInteger> calculate = new EnumMap<>(TypeObjects.class);
            for (ArmyUnit unit : Map3DActivity.instance.getStartStateArmy(side == Side.PLAYER ? "player" : "enemy")) {
                // The amount is turned into a BigInteger through BigDecimal, so any fraction is
                // cut off.
                calculate.put(ArmyUnitFactory.get3DUnitTypeByUnits(unit.getType()), new BigDecimal(unit.getAmount()).toBigInteger());
            }
            return calculate;
        }
        final BigInteger zero = BigInteger.ZERO;
        EnumMap<TypeObjects, BigInteger> towns = new EnumMap<>(TypeObjects.class);
        BigInteger archer = zero;
        // Each controller's lists are summed for detachments on the requested side only. A
        // controller with no lists still gets a zero entry, so all six types are always present in
        // the result.
        if (archerController.baseCollections.size() > 0) {
            Iterator iterator = archerController.baseCollections.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                // Each value in baseCollections is treated as a CopyOnWriteArrayList of
                // Detachment. Iterating such a list works on a snapshot, so changes made during
                // the loop do not throw.
                CopyOnWriteArrayList<Detachment> listDetachments = (CopyOnWriteArrayList<Detachment>) pair
                        .getValue();

                for (Detachment detachment : listDetachments) {
                    if (detachment.getSide() == side) {
                        archer = archer.add(detachment.getArmyPotential());
                    }
                }
            }
            towns.put(TypeObjects.Archer, archer);
        } else {
            towns.put(TypeObjects.Archer, BigInteger.ZERO);
        }

        BigInteger swordsman = zero;
        if (swordsmanController.baseCollections.size() > 0) {
            Iterator iterator = swordsmanController.baseCollections.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                CopyOnWriteArrayList<Detachment> listDetachments = (CopyOnWriteArrayList<Detachment>) pair
                        .getValue();

                for (Detachment detachment : listDetachments) {
                    if (detachment.getSide() == side) {
                        swordsman = swordsman.add(detachment.getArmyPotential());
                    }
                }

            }
            towns.put(TypeObjects.Swordsman, swordsman);
        } else {
            towns.put(TypeObjects.Swordsman, BigInteger.ZERO);
        }
        BigInteger spearmen = zero;
        if (spearmenController.baseCollections.size() > 0) {
            Iterator iterator = spearmenController.baseCollections.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                CopyOnWriteArrayList<Detachment> listDetachments = (CopyOnWriteArrayList<Detachment>) pair
                        .getValue();

                for (Detachment detachment : listDetachments) {
                    if (detachment.getSide() == side) {
                        spearmen = spearmen.add(detachment.getArmyPotential());
                    }
                }

            }
            towns.put(TypeObjects.Spearmen, spearmen);
        } else {
            towns.put(TypeObjects.Spearmen, BigInteger.ZERO);
        }
        BigInteger rider = zero;
        if (riderController.baseCollections.size() > 0) {
            Iterator iterator = riderController.baseCollections.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                CopyOnWriteArrayList<Detachment> listDetachments = (CopyOnWriteArrayList<Detachment>) pair
                        .getValue();

                for (Detachment detachment : listDetachments) {
                    if (detachment.getSide() == side) {
                        rider = rider.add(detachment.getArmyPotential());
                    }
                }
            }

            towns.put(TypeObjects.Rider, rider);
        } else {
            towns.put(TypeObjects.Rider, BigInteger.ZERO);
        }
        BigInteger boat = zero;
        if (boatController.baseCollections.size() > 0) {
            Iterator iterator = boatController.baseCollections.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                CopyOnWriteArrayList<Detachment> listDetachments = (CopyOnWriteArrayList<Detachment>) pair
                        .getValue();

                for (Detachment detachment : listDetachments) {
                    if (detachment.getSide() == side) {
                        boat = boat.add(detachment.getArmyPotential());
                    }
                }
            }

            towns.put(TypeObjects.Boat, boat);
        } else {
            towns.put(TypeObjects.Boat, BigInteger.ZERO);
        }
        BigInteger catapult = zero;
        if (catapultController.baseCollections.size() > 0) {
            Iterator iterator = catapultController.baseCollections.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                CopyOnWriteArrayList<Detachment> listDetachments = (CopyOnWriteArrayList<Detachment>) pair
                        .getValue();

                for (Detachment detachment : listDetachments) {
                    if (detachment.getSide() == side) {
                        catapult = catapult.add(detachment.getArmyPotential());
                    }
                }
            }
            towns.put(TypeObjects.Siege_Weapon, catapult);
        } else {
            towns.put(TypeObjects.Siege_Weapon, BigInteger.ZERO);
        }
        return towns;
    }

    /**
     * For each unit-type controller, every detachment has bones added, then removed, then its
     * model positions corrected, in that order. Controllers with null or empty collections are
     * skipped.
     */
    public void correctPosForShitPhones() {
        if (archerController.baseCollections != null && archerController.baseCollections.size() > 0)
            for (Iterator<Map.Entry<Side, CopyOnWriteArrayList<Detachment>>> it = archerController.baseCollections.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry = it.next();
                for (Detachment detachment : entry.getValue()) {
                    detachment.addBones();
                    detachment.removeBones(true);
                    detachment.correctModelsPos();
                }
            }

        if (swordsmanController.baseCollections != null && swordsmanController.baseCollections.size() > 0)
            for (Iterator<Map.Entry<Side, CopyOnWriteArrayList<Detachment>>> it = swordsmanController.baseCollections.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry = it.next();
                for (Detachment detachment : entry.getValue()) {
                    detachment.addBones();
                    detachment.removeBones(true);
                    // Only swordsmen in Act.TEST are hidden, before positions are corrected.
                    if(detachment.getAct() == Act.TEST){
                        detachment.hide();
                    }
                    detachment.correctModelsPos();
                }
            }

        if (spearmenController.baseCollections != null && spearmenController.baseCollections.size() > 0)
            for (Iterator<Map.Entry<Side, CopyOnWriteArrayList<Detachment>>> it = spearmenController.baseCollections.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry = it.next();
                for (Detachment detachment : entry.getValue()) {
                    detachment.addBones();
                    detachment.removeBones(true);
                    detachment.correctModelsPos();
                }
            }

        if (riderController.baseCollections != null && riderController.baseCollections.size() > 0)
            for (Iterator<Map.Entry<Side, CopyOnWriteArrayList<Detachment>>> it = riderController.baseCollections.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry = it.next();
                for (Detachment detachment : entry.getValue()) {
                    detachment.addBones();
                    detachment.removeBones(true);
                    detachment.correctModelsPos();
                }
            }
    }

    /**
     * This method builds per-type losses for both sides, applies allied and player army changes,
     * and posts the win or lose message. It then stores the war end dialog and updates or deletes
     * the invasion. Finally it resets saved battle keys and saves the game. isDecP_C matters only
     * when the player defends and loses, where it selects WAR_LOSE_PLUNDER over WAR_LOSE_DEFENCE.
     */
    private WarEndDialogItem generateDialogAndMessage(Invasion invasion, boolean isDecP_C) {
        HashMap<ArmyUnitType, BigInteger> m_losts_p = new HashMap<>();
        HashMap<ArmyUnitType, BigInteger> m_losts_e = new HashMap<>();
        ArrayList<ArmyUnit> beforePlayerList = new ArrayList<>();
        ArrayList<ArmyUnit> armyUnitsEnemy = new ArrayList<>();
        ArrayList<ArmyUnit> beforeEnemyList = new ArrayList<>();
        List<ArmyUnit> before_p;
        List<ArmyUnit> before_e;
        before_p = Map3DActivity.instance.getStartStateArmy("player");
        before_e = Map3DActivity.instance.getStartStateArmy("enemy");

        // The opponent is whichever side of the invasion is not the player.
        Country country = CountriesController.getInstance().getCountryById(invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId() ? invasion.getTargetCountryId() : invasion.getInvaderCountryId());
        WarEndDialogItem warEndDialogItem = new WarEndDialogItem();
        // The loser's losses are its whole starting count. The winner's losses are its starting
        // count minus the survivors reported by calculateArmy.
        if (isPlayerWin) {
            EnumMap<TypeObjects, BigInteger> m_after_p = calculateArmy(Side.PLAYER);
            for (Map.Entry<TypeObjects, BigInteger> entry : m_after_p.entrySet()) {
                if (armyPotentials.containsKey(entry.getKey())) {
                    // The enemy's loss first takes armyPotentials[1]. It is then replaced by the
                    // saved pre-battle amount of that type, if one exists.
                    m_losts_e.put(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()), armyPotentials.get(entry.getKey())[1]);
                    if (before_e != null) {
                        for (ArmyUnit armyUnit : before_e) {
                            if (ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()) == armyUnit.getType()) {
                                m_losts_e.put(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()), new BigDecimal(armyUnit.getAmount()).toBigInteger());
                            }
                        }
                    }

                    // Battle start minus survivors, floored at 0. For example, 50 entered and 30
                    // survived gives 20.
                    BigInteger count = armyPotentials.get(entry.getKey())[0].subtract(entry.getValue());
                    if (count.compareTo(BigInteger.ZERO) < 0) {
                        count = BigInteger.ZERO;
                    }
                    if (before_p != null)
                        for (ArmyUnit armyUnit : before_p) {
                            // Units saved before the battle but above the amount that entered it
                            // are added to the loss count. For example, saved 80, entered 50,
                            // survived 30 gives 20 + 30 = 50 lost.
                            if (new BigDecimal(armyUnit.getAmount()).compareTo(new BigDecimal(armyPotentials.get(entry.getKey())[0])) > 0) {
                                if (ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()) == armyUnit.getType()) {
                                    count = new BigDecimal(armyUnit.getAmount()).toBigInteger().subtract(armyPotentials.get(entry.getKey())[0]).add(count);
                                }
                            }
                        }
                    ArmyUnitType type = ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey());
                    if (count.compareTo(BigInteger.ZERO) < 0) {
                        count = BigInteger.ZERO;
                    }
                    m_losts_p.put(type, count);
                }
            }
        } else {
            EnumMap<TypeObjects, BigInteger> m_after_e = calculateArmy(Side.BOT);
            for (Map.Entry<TypeObjects, BigInteger> entry : m_after_e.entrySet()) {
                if (armyPotentials.containsKey(entry.getKey())) {
                    // The player loses everything. This starts from armyPotentials[0] and is
                    // replaced by the saved amount when present.
                    m_losts_p.put(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()), armyPotentials.get(entry.getKey())[0]);
                    if (before_p != null) {
                        for (ArmyUnit armyUnit : before_p) {
                            if (ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()) == armyUnit.getType()) {
                                m_losts_p.put(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()), new BigDecimal(armyUnit.getAmount()).toBigInteger());
                            }
                        }
                    }

                    // This mirrors the player side with index 1. The bot's losses are enemy start
                    // minus survivors, floored at 0.
                    BigInteger count = armyPotentials.get(entry.getKey())[1].subtract(entry.getValue());
                    if (count.compareTo(BigInteger.ZERO) < 0) {
                        count = BigInteger.ZERO;
                    }
                    if (before_e != null)
                        for (ArmyUnit armyUnit : before_e) {
                            if (new BigDecimal(armyUnit.getAmount()).compareTo(new BigDecimal(armyPotentials.get(entry.getKey())[1])) > 0) {
                                if (ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()) == armyUnit.getType()) {
                                    count = new BigDecimal(armyUnit.getAmount()).toBigInteger().subtract(armyPotentials.get(entry.getKey())[1]).add(count);
                                }
                            }
                        }
                    ArmyUnitType type = ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey());
                    if (count.compareTo(BigInteger.ZERO) < 0) {
                        count = BigInteger.ZERO;
                    }
                    m_losts_e.put(type, count);
                }
            }
        }


        // Fixed ids tag each group of units kept in the war end dialog
        if (before_p != null && before_e != null) {
            // The cast requires getStartStateArmy to return an ArrayList. The returned units are
            // relabelled in place, and the same lists later get one entry per type appended. If
            // either side is null, both lists stay empty.
            beforePlayerList = (ArrayList<ArmyUnit>) before_p;
            for (ArmyUnit unit : beforePlayerList) {
                unit.setCountryId(10001);
            }
            beforeEnemyList = (ArrayList<ArmyUnit>) before_e;
            for (ArmyUnit unit : beforeEnemyList) {
                unit.setCountryId(10003);
            }
        }


        boolean isInvolved = false;
        HashMap<ArmyUnitType, BigInteger> alliedArmyCasualties = new HashMap<>();
        BigDecimal passivePoints = BigDecimal.ZERO;
        // Allied armies sent to the target country share the losses only when the player is the
        // defender.
        if (invasion.getInvaderCountryId() != PlayerCountry.getInstance().getId()) {
            CountryPotentialCalculator countryPotentialCalculator = new CountryPotentialCalculator();
            List<ArmyUnit> alliedArmyUnits = AlliedArmyController.getInstance().getAlliedArmyUnitsToCountry(invasion.getTargetCountryId(), true, true);
            passivePoints = new BigDecimal(countryPotentialCalculator.getMilitaryPotential(alliedArmyUnits, false, null, true));

            ArrayList<HashMap<ArmyUnitType, BigInteger>> armyLoses = new ArrayList<>();
            // A positive allied military potential marks the allies as involved. Only then are
            // allied armies reduced and returned afterwards.
            if (passivePoints.compareTo(BigDecimal.ZERO) > 0) {
                isInvolved = true;
                HashMap<ArmyUnitType, BigDecimal> involment_p = new HashMap<>();
                // Rate per type is the fraction of the player's pre-battle units lost, kept to 10
                // decimal places with half-up rounding. It is forced to 1 on a loss, and is 0 for
                // types with no units. For example, 20 lost of 80 gives 0.25.
                for (int i = ArmyUnitType.values().length - 1; i >= 0; i--) {
                    ArmyUnitType type = ArmyUnitType.values()[i];
                    for (ArmyUnit unit : beforePlayerList) {
                        if (unit.getType() == type) {
                            if (new BigDecimal(unit.getAmount()).compareTo(BigDecimal.ZERO) > 0) {
                                BigDecimal rate = new BigDecimal(m_losts_p.get(type)).divide(new BigDecimal(unit.getAmount()), 10, RoundingMode.HALF_UP);
                                if (!isPlayerWin) {
                                    rate = BigDecimal.ONE;
                                }

                                involment_p.put(type, rate);
                            } else {
                                involment_p.put(type, BigDecimal.ZERO);
                            }
                        }
                    }
                }
                // Fills alliedArmyCasualties and armyLoses from the per-type rates.
                AlliedArmyController.getInstance().decreaseAlliedArmies(alliedArmyCasualties, involment_p, armyLoses);

                if (isPlayerWin) {
                    for (ArmyUnit unit : beforePlayerList) {
                        for (ArmyUnit invArmy : alliedArmyUnits) {
                            if (unit.getType() == invArmy.getType() && alliedArmyCasualties.get(unit.getType()) != null) {
                                if (GameEngineController.getInstance().isAlliedArmies) {
                                    // The player's own share of this type is the pre-battle amount
                                    // minus the allied amount.
                                    BigDecimal rate = new BigDecimal(unit.getAmount()).subtract(new BigDecimal(invArmy.getAmount()));
                                    BigInteger playerDeaths;
                                    // Starts as total losses minus allied casualties. If that
                                    // exceeds the player's own share, it is capped there and the
                                    // remainder goes to the allies. For example, lost 50, allied
                                    // 10, own 30 gives 30 here, and allied casualties become 20.
                                    BigInteger alliedDeaths = m_losts_p.get(unit.getType()).subtract(alliedArmyCasualties.get(unit.getType()));
                                    if (rate.toBigInteger().compareTo(alliedDeaths) < 0) {
                                        alliedDeaths = rate.toBigInteger();
                                        if (invArmy.getType() == unit.getType()) {
                                            playerDeaths = new BigDecimal(m_losts_p.get(unit.getType())).toBigInteger().subtract(alliedDeaths);
                                            alliedArmyCasualties.put(unit.getType(), playerDeaths);
                                        }
                                        // After capping, one unit of that type is added back to
                                        // the first sent allied army holding at least one. Armies
                                        // whose target country no longer exists are removed during
                                        // the scan.
                                        List<AlliedArmy> alliedArmies = AlliedArmyController.getInstance().getSentArmies(-1, true);
                                        for (AlliedArmy alliedArmy : alliedArmies) {
                                            Country alliedCountry = CountriesController.getInstance().getCountryById(alliedArmy.getTargetCountryId());
                                            if (alliedCountry == null) {
                                                AlliedArmyController.getInstance().removeDestroyedArmy(alliedArmy);
                                            } else {
                                                if (alliedArmy.getAmountByType(unit.getType()).compareTo(BigInteger.ONE) >= 0) {
                                                    BigDecimal amount = new BigDecimal(alliedArmy.getAmountByType(unit.getType())).add(BigDecimal.ONE);
                                                    alliedArmy.setAmountByType(unit.getType(), amount.toBigInteger());
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // The player's army of this type drops by the share left to
                                    // the player.
                                    BigDecimal count = new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(unit.getType()).getAmount()).subtract(new BigDecimal(alliedDeaths));
                                    PlayerCountry.getInstance().setArmyUnitByType(unit.getType(), count);
                                }
                            }
                        }
                    }
                } else {
                    // On a loss, the player's own share is deducted for each type where the allies
                    // had casualties.
                    for (ArmyUnit unit : beforePlayerList) {
                        for (ArmyUnit alliedArmy : alliedArmyUnits) {
                            if (unit.getType() == alliedArmy.getType() && alliedArmyCasualties.get(unit.getType()) != null) {
                                if (alliedArmyCasualties.get(unit.getType()).compareTo(BigInteger.ZERO) > 0) {
                                    BigDecimal rate = new BigDecimal(unit.getAmount()).subtract(new BigDecimal(alliedArmy.getAmount()));
                                    PlayerCountry.getInstance().decArmyUnitByType(unit.getType(), rate);
                                }
                            }
                        }
                    }
                }
            }
        }

        ArrayList<ArmyUnit> armyUnitsPlayer = new ArrayList<>();
        // Appends one entry per type in reverse enum order. String.valueOf turns a type missing
        // from a loss map into the text "null", so the casualty lists then pass through
        // checkForNull.
        for (int i = ArmyUnitType.values().length - 1; i >= 0; i--) {
            ArmyUnitType type = ArmyUnitType.values()[i];
            // 10000 tags player casualties, 10002 enemy casualties, 10001 the player's before list
            // and 10003 the enemy's.
            armyUnitsPlayer.add(new ArmyUnit(10000, type, String.valueOf(m_losts_p.get(type)), 0.0));
            armyUnitsEnemy.add(new ArmyUnit(10002, type, String.valueOf(m_losts_e.get(type)), 0.0));
            beforePlayerList.add(new ArmyUnit(10001, type, String.valueOf(armyPotentials.get(ArmyUnitFactory.get3DUnitTypeByUnits(type))[0]), 0.0));
            beforeEnemyList.add(new ArmyUnit(10003, type, String.valueOf(armyPotentials.get(ArmyUnitFactory.get3DUnitTypeByUnits(type))[1]), 0.0));
        }

        checkForNull(armyUnitsPlayer);
        checkForNull(armyUnitsEnemy);

        // Only the message's player losses exclude allied casualties, floored at 0. The dialog
        // lists were built earlier and keep the totals. For example, 50 lost with 20 allied gives
        // 30.
        if (passivePoints.compareTo(BigDecimal.ZERO) > 0) {
            for (int i = ArmyUnitType.values().length - 1; i >= 0; i--) {
                if (alliedArmyCasualties.get(ArmyUnitType.values()[i]) != null) {
                    if (alliedArmyCasualties.get(ArmyUnitType.values()[i]).compareTo(BigInteger.ZERO) > 0) {
                        BigInteger count = m_losts_p.get(ArmyUnitType.values()[i]).subtract(alliedArmyCasualties.get(ArmyUnitType.values()[i]));
                        if (count.compareTo(BigInteger.ZERO) < 0) {
                            count = BigInteger.ZERO;
                        }
                        m_losts_p.put(ArmyUnitType.values()[i], count);
                    }
                }
            }
        }

        MessageWithLosses message;
        if (isPlayerWin) {

            if (isPlayerWin) {
                // On a win, enemy losses are raised to the saved pre-battle amount when that is
                // larger. This applies only to types already in m_losts_e.
                for (ArmyUnit unit : beforeEnemyList) {
                    if (m_losts_e.get(unit.getType()) != null) {
                        if (new BigDecimal(unit.getAmount()).toBigInteger().compareTo(m_losts_e.get(unit.getType())) > 0) {
                            m_losts_e.put(unit.getType(), new BigDecimal(unit.getAmount()).toBigInteger());
                        }
                    }
                }
            }

            message = new WarWinMessage(country.getId(), country.getName(), m_losts_p, m_losts_e);
        } else {
            message = new WarLoseMessage(country.getId(), country.getName(), m_losts_p, m_losts_e);
        }

        // When the player defends, the message type follows the outcome, allied casualties are
        // attached, and the target is the invader's id.
        if (invasion.getInvaderCountryId() != PlayerCountry.getInstance().getId()) {
            Country alliedCountry = CountriesController.getInstance().getCountryById(invasion.getInvaderCountryId());
            if (isPlayerWin) {
                message.type = MessageType.WAR_WIN_DEFENCE;
            } else {

                if (isDecP_C) {
                    message.type = MessageType.WAR_LOSE_PLUNDER;
                } else {
                    message.type = MessageType.WAR_LOSE_DEFENCE;
                }
            }
            message.decision = isPlayerWin ? DecisionType.AGREED : DecisionType.DISAGREED;
            message.alliedArmyCasualties = alliedArmyCasualties;
            message.targetCountryId = alliedCountry.getId();
        } else {

            // When the player attacks, the target becomes angry and its parley end moves 360 ahead
            // of the current calendar time.
            DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(invasion.getTargetCountryId());
            diplomacyAssets.setAngryCountry(true);
            diplomacyAssets.setEndDayParley(CalendarController.getInstance().getAfterCurrentTime(360));
        }

        GameEngineController.getInstance().getMessagesController().addMessage(message);
        warEndDialogItem.setWarId(InvasionController.getInstance().generateUniqueWarId());
        warEndDialogItem.setDaysReturn(invasion.getTotalDays());
        warEndDialogItem.setCountryId(country.getId());
        warEndDialogItem.setInvasionId(invasion.getInvasionId());
        warEndDialogItem.setCasualtiesPlayer(armyUnitsPlayer);
        warEndDialogItem.setBeforePlayer(beforePlayerList);
        warEndDialogItem.setBeforeEnemy(beforeEnemyList);
        warEndDialogItem.setCasualtiesEnemy(armyUnitsEnemy);
        warEndDialogItem.setMessageId(message.getMessageId());

        InvasionController.getInstance().setWarEnd(warEndDialogItem);

        // A losing attack zeroes every army count on the invasion. The VolunteersMessage is posted
        // only on the first such loss.
        if (isPlayerWin && invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
            InvasionController.getInstance().isArmyLeft = true;
            InvasionController.getInstance().updateCountryArmy(country);
        } else if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
            if (!InvasionController.getInstance().isFirstLossWar()) {
                InvasionController.getInstance().setFirstLossWar(true);
                GameEngineController.getInstance().getMessagesController().addMessage(new VolunteersMessage(true));
            }
            for (int i = ArmyUnitType.values().length - 1; i >= 0; i--) {
                invasion.setAmountByType(ArmyUnitType.values()[i], BigInteger.ZERO);
            }
        }

        WarEndDialogRepository warEndDialogRepository = new WarEndDialogRepository();
        warEndDialogRepository.update(warEndDialogItem);
        warEndDialogItem.updateUnit();
        deleteDetachmentDate();
        // Saved battle state is reset once the dialog item is stored.
        GameEngineController.getShared().edit().putString("player", "").apply();
        GameEngineController.getShared().edit().putString("enemy", "").apply();
        GameEngineController.getShared().edit().putString("defending", "").apply();

        for (Detachment detachment : playerList) {
            // Per-detachment keys are the detachment index with and without the "totalDead"
            // suffix. For example, index 3 gives "3totalDead" and "3".
            GameEngineController.getShared().edit().putInt(String.valueOf(detachment.getCellDetachment().getIndexDetachment() + "totalDead"), 0).apply();
            GameEngineController.getShared().edit().putInt(String.valueOf(detachment.getCellDetachment().getIndexDetachment()), 0).apply();
        }

        // The invasion ends when the player defended and won or attacked and lost. Otherwise it is
        // reset to its full days and marked not attacking. A winning attacker's army also gets a
        // new map movement.
        if ((isPlayerWin && invasion.getInvaderCountryId() != PlayerCountry.getInstance().getId()) || (!isPlayerWin && (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()))) {
            InvasionController.getInstance().repository.deleteInTransaction(invasion);
            InvasionController.getInstance().invasions.remove(invasion);
            MissionsController.getInstance().checkMissionForCompletion(MissionType.DEFEND_COUNTRY, MissionType.DEFEND_COUNTRY.toString(), 2);
        } else if ((!isPlayerWin && (invasion.getInvaderCountryId() != PlayerCountry.getInstance().getId())) || (isPlayerWin && (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()))) {
            invasion.setDaysLeft(invasion.getTotalDays());
            invasion.setIsAttack(0);

            if (isPlayerWin && invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
                GameEngineController.getInstance().getMapController().addMovement(InvasionController.getInstance().createMilitaryAction(invasion));
            }

            MissionsController.getInstance().updateChallengeAvailability(MissionType.DEFEND_COUNTRY.toString());
            InvasionRepository invasionRepository = new InvasionRepository();
            invasionRepository.update(invasion);
        }

        UpdatesListener.update(MilitaryActionsUpdated.class);
        UpdatesListener.update(InvasionFinishUpdated.class, invasion);
        CalendarController.getInstance().updateMovementOnMapDialog();
        WarHistoryController.getInstance().addWarHistory(invasion.getInvaderCountryId(), invasion.getTargetCountryId());

        // Allies are returned only when they took part.
        if (isInvolved) {
            AlliedArmyController.getInstance().checkInvasionsAndReturnAllies();
        }
        ((BaseActivity) GameEngineController.getContext()).saveGame(true, false);
        return warEndDialogItem;
    }

    /**
     * Zeroes the per-type detachment counts for both sides. Each key is a side prefix plus a type
     * name.
     */
    public void deleteDetachmentDate() {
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
        GameEngineController.getShared().edit().putInt("enemyarcher", 0).apply();
        GameEngineController.getShared().edit().putInt("enemyhorseman", 0).apply();
    }

    /**
     * Only the text "null" is replaced with "0". The amount itself must not be a null reference,
     * or equals throws.
     */
    public void checkForNull(ArrayList<ArmyUnit> armyUnit){
        for (ArmyUnit unit : armyUnit){
            String amount = unit.getAmount();
            if (amount.equals("null")){
                unit.setAmount("0");
            }
        }
    }

    /**
     * Same rule as the ArrayList overload. An ArrayList argument resolves to the more specific
     * overload above.
     */
    public void checkForNull(List<ArmyUnit> armyUnit){
        for (ArmyUnit unit : armyUnit){
            String amount = unit.getAmount();
            if (amount.equals("null")){
                unit.setAmount("0");
            }
        }
    }

    /**
     * Returns false while any controller is still unset, so the bot is never counted as defeated
     * before all six exist.
     */
    public boolean isAllDeathBot(){
        if (archerController == null || spearmenController == null
                || swordsmanController == null ||
                riderController == null || catapultController == null ||
                boatController == null){
            return false;
        }

        // A controller's BOT list counts as empty when the map has no BOT entry or the entry has
        // no elements. All six must be empty.
        boolean isAllDeath = (archerController.baseCollections.get(Side.BOT) == null ||
                archerController.baseCollections.get(Side.BOT).size() <= 0) &&
                (swordsmanController != null && (swordsmanController.baseCollections.get(Side.BOT) == null
                        || swordsmanController.baseCollections.get(Side.BOT).size() <= 0)) &&
                (spearmenController != null && (spearmenController.baseCollections.get(Side.BOT) == null
                        || spearmenController.baseCollections.get(Side.BOT).size() <= 0)) &&
                (riderController != null && (riderController.baseCollections.get(Side.BOT) == null
                        ||riderController.baseCollections.get(Side.BOT).size() <= 0)) &&
                (catapultController != null && (catapultController.baseCollections.get(Side.BOT) == null
                        || catapultController.baseCollections.get(Side.BOT).size() <= 0)) &&
                (boatController != null && (boatController.baseCollections.get(Side.BOT) == null
                        || boatController.baseCollections.get(Side.BOT).size() <= 0));

        isPlayerWin = true;
        return isAllDeath;
    }

    /**
     * find unit by index and side across all unit controllers
     */
    public Detachment getDetachmentByIndex(int value, Side side) {
     Detachment detachment = archerController.getDetachmentByIndex(value, side);
     if (detachment != null) return detachment;
     detachment = swordsmanController.getDetachmentByIndex(value, side);
     if (detachment != null) return detachment;
     detachment = spearmenController.getDetachmentByIndex(value, side);
     if (detachment != null) return detachment;
     detachment = riderController.getDetachmentByIndex(value, side);
     if (detachment != null) return detachment;
     detachment = catapultController.getDetachmentByIndex(value, side);
     if (detachment != null) return detachment;
     detachment = boatController.getDetachmentByIndex(value, side);
     if (detachment != null) return detachment;
     return null;
    }

    /**
     * Same search order as the side-aware overload, but the side is not checked, so the first
     * detachment with this index wins.
     */
    public Detachment getDetachmentByIndex(int value) {
        Detachment detachment = archerController.getDetachmentByIndex(value);
        if (detachment != null) return detachment;
        detachment = swordsmanController.getDetachmentByIndex(value);
        if (detachment != null) return detachment;
        detachment = spearmenController.getDetachmentByIndex(value);
        if (detachment != null) return detachment;
        detachment = riderController.getDetachmentByIndex(value);
        if (detachment != null) return detachment;
        detachment = catapultController.getDetachmentByIndex(value);
        if (detachment != null) return detachment;
        detachment = boatController.getDetachmentByIndex(value);
        if (detachment != null) return detachment;
        return null;
    }

    /**
     * Types other than the six unit types leave every controller unchanged.
     */
    public void setCountAnimWhenNotDead(TypeObjects typeObjects, int count) {
        switch (typeObjects){
            case Spearmen:
                spearmenController.countAnim = count;
                break;
            case Archer:
                archerController.countAnim = count;
                break;
            case Swordsman:
                swordsmanController.countAnim = count;
                break;
            case Rider:
                riderController.countAnim = count;
                break;
            case Boat:
                boatController.countAnim = count;
                break;
            case Siege_Weapon:
                catapultController.countAnim = count;
                break;
        }
    }

    public void setAnimation(Detachment detachment, String nameAnimation){
        // The unit type is read from the first info entry, so a detachment must have at least one.
        // Types without a case are ignored.
        switch (detachment.getInfo().get(0).getTypeObjects()){
            case Spearmen:
                spearmenController.setAnimation(detachment, nameAnimation);
                break;
            case Archer:
                archerController.setAnimation(detachment, nameAnimation);
                break;
            case Swordsman:
                swordsmanController.setAnimation(detachment, nameAnimation);
                break;
            case Rider:
                riderController.setAnimation(detachment, nameAnimation);
                break;
            case Boat:
                boatController.setAnimation(detachment, nameAnimation);
                break;
            case Siege_Weapon:
                catapultController.setAnimation(detachment, nameAnimation);
                break;
        }
    }

    public void setFlagDead(TypeObjects typeObjects){
        switch (typeObjects){
            case Spearmen:
                spearmenController.isDead = true;
                break;
            case Archer:
                archerController.isDead = true;
                break;
            case Swordsman:
                swordsmanController.isDead = true;
                break;
            case Rider:
                riderController.isDead = true;
                break;
            case Boat:
                boatController.isDead = true;
                break;
            case Siege_Weapon:
                catapultController.isDead = true;
                break;
        }
    }

    public void setFlagFight(TypeObjects typeObjects, boolean flag){
        switch (typeObjects){
            case Spearmen:
                spearmenController.isFight = flag;
                break;
            case Archer:
                archerController.isFight = flag;
                break;
            case Swordsman:
                swordsmanController.isFight = flag;
                break;
            case Rider:
                riderController.isFight = flag;
                break;
            case Boat:
                boatController.isFight = flag;
                break;
            case Siege_Weapon:
                catapultController.isFight = flag;
                break;
        }
    }

    /**
     * bot behavior start on step
     */
    public void findAndKill() {
        // 1 marks the tree-based bot behavior. destroyBoat sets 2.
        currentBehavior = 1;
        setMovingUnits(true);
        // Once cleared, a non-null field is empty, so the check below holds and the tree
        // collection is built again on every call.
        if (treeCollections != null) {
            treeCollections.clear();
        }
        if (getTreeCollections() == null || treeCollections.size() == 0) {
            boolean isInit = initTreeCollections();
            if (isInit) {
                if (getTreeCollections().size() > 0) {
                    //find about what we can fight
                    CopyOnWriteArrayList<Detachment> archers = new CopyOnWriteArrayList<>();

                    if (archerController.baseCollections.get(Side.BOT) != null) {
                        for (Detachment detachment : archerController.baseCollections.get(Side.BOT)) {
                            if (detachment.getCountStep() > 0) {
                                if (detachment.isAllowed()) {
                                    if (detachment.getInfo().get(0).getAct() != Act.DEAD) {
                                        archers.add(detachment);
                                    }
                                }
                            }
                        }
                    }
                    if (swordsmanController.baseCollections.get(Side.BOT) != null) {
                        for (Detachment detachment : swordsmanController.baseCollections.get(Side.BOT)) {
                            if (detachment.getCountStep() > 0) {
                                if (detachment.isAllowed()) {
                                    if (detachment.getInfo().get(0).getAct() != Act.DEAD) {
                                        archers.add(detachment);
                                    }
                                }
                            }
                        }
                    }
                    if (spearmenController.baseCollections.get(Side.BOT) != null) {
                        for (Detachment detachment : spearmenController.baseCollections.get(Side.BOT)) {
                            if (detachment.getCountStep() > 0) {
                                if (detachment.isAllowed()) {
                                    if (detachment.getInfo().get(0).getAct() != Act.DEAD) {
                                        archers.add(detachment);
                                    }
                                }
                            }
                        }
                    }
                    if (riderController.baseCollections.get(Side.BOT) != null) {
                        for (Detachment detachment : riderController.baseCollections.get(Side.BOT)) {
                            if (detachment.getCountStep() > 0) {
                                if (detachment.isAllowed()) {
                                    if (detachment.getInfo().get(0).getAct() != Act.DEAD) {
                                        archers.add(detachment);
                                    }
                                }
                            }
                        }
                    }
                    if (catapultController.baseCollections.get(Side.BOT) != null) {
                        for (Detachment detachment : catapultController.baseCollections.get(Side.BOT)) {
                            if (detachment.getCountStep() > 0) {
                                if (detachment.isAllowed()) {
                                    if (detachment.getInfo().get(0).getAct() != Act.DEAD) {
                                        archers.add(detachment);
                                    }
                                }
                            }
                        }
                    }

                    if (archers.size() > 0) {
                        KeyValueClass keyValueClass = findPathTreeMassive(archers, treeCollections);
                        // An empty path means no candidate can reach anything, so the turn goes
                        // back to the player.
                        if (keyValueClass.getValue().size() > 0) {
                            // The key of the result is a detachment index, looked up across all
                            // controllers regardless of side.
                            selectedDetachments = getDetachmentByIndex(keyValueClass.getKey());
                            selectedDetachments.addBones();
                            letsGoBotDetachment(selectedDetachments, keyValueClass, true);
                        } else {
                            passingTheTurnToThePlayer();
                        }
                    } else {
                        passingTheTurnToThePlayer();
                    }
                } else {
                    passingTheTurnToThePlayer();
                }
            } else {
                // When the tree collection cannot be built, the bot falls back to queueAttackBot
                // instead of moving a detachment.
                queueAttackBot();
            }
        }
    }

    /**
     * Boats are not checked. With no player detachments at all, or only missing lists, this
     * returns true.
     */
    public boolean isAllDetachmentsUserSpy(){
        if (archerController.baseCollections.get(Side.PLAYER) != null){
            for (Detachment detachment : archerController.baseCollections.get(Side.PLAYER)){
                if (detachment.getEffect() != Effect.SPY) return false;
            }
        }
        if (swordsmanController.baseCollections.get(Side.PLAYER) != null){
            for (Detachment detachment : swordsmanController.baseCollections.get(Side.PLAYER)){
                if (detachment.getEffect() != Effect.SPY) return false;
            }
        }
        if (spearmenController.baseCollections.get(Side.PLAYER) != null){
            for (Detachment detachment : spearmenController.baseCollections.get(Side.PLAYER)){
                if (detachment.getEffect() != Effect.SPY) return false;
            }
        }
        if (riderController.baseCollections.get(Side.PLAYER) != null){
            for (Detachment detachment : riderController.baseCollections.get(Side.PLAYER)){
                if (detachment.getEffect() != Effect.SPY) return false;
            }
        }
        if (catapultController.baseCollections.get(Side.PLAYER) != null){
            for (Detachment detachment : catapultController.baseCollections.get(Side.PLAYER)){
                if (detachment.getEffect() != Effect.SPY) return false;
            }
        }
        return true;
    }

    public void destroyBoat(){
        // 2 marks the boat-destroying bot behavior. findAndKill sets 1.
        currentBehavior = 2;
        setMovingUnits(true);
        CopyOnWriteArrayList<Detachment> botDetachments = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<Detachment> playerDetachments = new CopyOnWriteArrayList<>();
        // Any cell selected earlier is dropped before the bot picks a move.
        setToNullSelectedCell();
        ArrayList<KeyValueClass> findDetachmentForAttack = new  ArrayList<>();

        // Every side's list is walked, but only BOT detachments with steps left, allowed, and
        // whose first info is not DEAD are kept.
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : spearmenController.baseCollections.entrySet()) {
            for (Detachment detachment : entry.getValue()) {
                if (detachment.getCountStep() > 0 && detachment.isAllowed() &&
                        detachment.getSide() == Side.BOT) {
                    if (detachment.getInfo().get(0).getAct() != Act.DEAD) {
                        botDetachments.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : swordsmanController.baseCollections.entrySet()) {
            for (Detachment detachment : entry.getValue()) {
                if (detachment.getCountStep() > 0 && detachment.isAllowed() &&
                        detachment.getSide() == Side.BOT) {
                    if (detachment.getInfo().get(0).getAct() != Act.DEAD) {
                        botDetachments.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : archerController.baseCollections.entrySet()) {
            for (Detachment detachment : entry.getValue()) {
                if (detachment.getCountStep() > 0 && detachment.isAllowed() &&
                            detachment.getSide() == Side.BOT) {
                    if (detachment.getInfo().get(0).getAct() != Act.DEAD) {
                        botDetachments.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side,CopyOnWriteArrayList<Detachment>> entry : riderController.baseCollections.entrySet()) {
            for (Detachment detachment : entry.getValue()) {
                if (detachment.getCountStep() > 0 && detachment.isAllowed() &&
                        detachment.getSide() == Side.BOT) {
                    if (detachment.getInfo().get(0).getAct() != Act.DEAD) {
                        botDetachments.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side,CopyOnWriteArrayList<Detachment>> entry : catapultController.baseCollections.entrySet()) {
            for (Detachment detachment : entry.getValue()) {
                if (detachment.getCountStep() > 0 && detachment.isAllowed() &&
                        detachment.getSide() == Side.BOT) {
                    if (detachment.getInfo().get(0).getAct() != Act.DEAD) {
                        botDetachments.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : boatController.baseCollections.entrySet()) {
            for (Detachment detachment : entry.getValue()) {
                // Every player boat becomes a possible target, whatever its step count, allowed
                // flag or act. Bot boats must pass the same filter as the other types.
                if (detachment.getSide() == Side.PLAYER) {
                    playerDetachments.add(detachment);
                }
                if (detachment.getSide() == Side.BOT &&
                        detachment.getCountStep() > 0 && detachment.isAllowed()) {
                    if (detachment.getInfo().get(0).getAct() != Act.DEAD) {
                        botDetachments.add(detachment);
                    }
                }
            }
        }



        if (botDetachments.size() > 0) {
            // This can empty the list, so the size is checked again before picking.
            removeDetachmentWhenOneStepAndDestroyMode(botDetachments);
            if (botDetachments.size() > 0) {
            // MathUtils.random(int, int) includes both bounds, so size - 1 is the last valid
            // index. For a list of 3, the pick is 0, 1 or 2.
            Detachment randomDetachment = botDetachments.get(MathUtils
                    .random(0, botDetachments.size() - 1));

                KeyValueClass keyValueClass1 =
                    findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath(randomDetachment,
                            botDetachments, playerDetachments, true, false);
                // A null result adds nothing, which sends the flow to the branch that checks for
                // other allowed bot detachments.
                if(keyValueClass1!=null)
                    findDetachmentForAttack.add(keyValueClass1);

                if(findDetachmentForAttack.size()>0){

                    // Bones are added to selectedDetachments before it moves.
                    selectedDetachments.addBones();
                    Collections.sort(findDetachmentForAttack);
                    if(findDetachmentForAttack.size() >=2){
                            float pathWeight = findDetachmentForAttack.get(0).getValue().size() * 2.0f
                                    / findDetachmentForAttack.get(1).getValue().size() == 0
                                    ? 1 : findDetachmentForAttack.get(1).getValue().size();
                    if(pathWeight > 1){
                        letsGoBotDetachment(selectedDetachments,
                            findDetachmentForAttack.get(findDetachmentForAttack.get(1).getValue().size() == 0
                                    ? 0 : 1), true);
                    }else{
                        letsGoBotDetachment(selectedDetachments,
                            findDetachmentForAttack.get(findDetachmentForAttack.get(0).getValue().size() == 0
                                    ? 1 : 0), true);
                   }
                    }
                    else {
                        letsGoBotDetachment(selectedDetachments, findDetachmentForAttack.get(0), true);
                    }
                }


                else{//если этот дт не может дойти тогда ищем другой
                    // If no path was found, the turn passes only when no allowed bot detachment is
                    // left. Otherwise this call ends without moving anything.
                    if(!isBotDetachmentAllowedLeft()){
                        passingTheTurnToThePlayer();
                    }
                }


            } else {
                passingTheTurnToThePlayer();
            }

        } else {
            passingTheTurnToThePlayer();
        }

    }

    // detachments with one step left on these cells stop and are dropped from the list
    private void removeDetachmentWhenOneStepAndDestroyMode(CopyOnWriteArrayList<Detachment> botDetachments) {
        // Removing while looping is allowed because a CopyOnWriteArrayList iterator walks a
        // snapshot: a detachment removed here is still visited in this pass but is gone from the
        // list the caller checks next. Only detachments with exactly one step left are affected.
        for(Detachment detachment : botDetachments){
            if(detachment.getCountStep() == 1){
                // Matches column 6 in rows 0 to 4. Row 4, column 6 is caught here, so the second
                // loop never sees it.
                for(int i = 0; i < 5; i++){
                    if(detachment.getCellDetachment().getRow() == i
                            && detachment.getCellDetachment().getColumn() == 6){
                        detachment.setCountStep(0);
                        detachment.setAllowed(false);
                        botDetachments.remove(detachment);
                    }
                }
                // Matches row 4 in columns 7 to 9. A detachment on one of these cells gets zero
                // steps, is no longer allowed, and drops out of this turn's choice.
                for(int i = 7; i < 10; i++){
                    if(detachment.getCellDetachment().getColumn() == i
                            &&detachment.getCellDetachment().getRow() == 4){
                        detachment.setCountStep(0);
                        detachment.setAllowed(false);
                        botDetachments.remove(detachment);
                    }
                }
            }
        }
    }

    /**
     * remove unit from the selected ones of its controller
     */
    public void removeSelectedDetachment(TypeObjects typeObjects, Detachment detachment) {
        // Each controller is null-checked, so removing before a controller exists does nothing.
        switch (typeObjects) {
            case Spearmen:
                if (spearmenController != null) {
                    spearmenController.selectedDetachment.remove(detachment);
                }
                break;
            case Archer:
                if (archerController != null) {
                    archerController.selectedDetachment.remove(detachment);
                }
                break;
            case Swordsman:
                if (swordsmanController != null) {
                    swordsmanController.selectedDetachment.remove(detachment);
                }
                break;
            case Rider:
                if (riderController != null) {
                    riderController.selectedDetachment.remove(detachment);
                }
                break;
            case Boat:
                if (boatController != null) {
                    boatController.selectedDetachment.remove(detachment);
                }
                break;
            case Siege_Weapon:
                if (catapultController != null) {
                    catapultController.selectedDetachment.remove(detachment);
                }
                break;
        }
    }

    /**
     * add unit when he select
     */
    public void addSelectedDetachment(TypeObjects typeObjects, Detachment detachment) {
        // The indexOf guard keeps each detachment in a selection list at most once. Unlike
        // removal, these controllers must already be set.
        switch (typeObjects) {
            case Spearmen:
                if (spearmenController.selectedDetachment.indexOf(detachment) == -1) {
                    spearmenController.selectedDetachment.add(detachment);
                }
                break;
            case Archer:
                if (archerController.selectedDetachment.indexOf(detachment) == -1) {
                    archerController.selectedDetachment.add(detachment);
                }
                break;
            case Swordsman:
                if (swordsmanController.selectedDetachment.indexOf(detachment) == -1) {
                    swordsmanController.selectedDetachment.add(detachment);
                }
                break;
            case Rider:
                if (riderController.selectedDetachment.indexOf(detachment) == -1) {
                    riderController.selectedDetachment.add(detachment);
                }
                break;
            case Boat:
                if (boatController.selectedDetachment.indexOf(detachment) == -1) {
                    boatController.selectedDetachment.add(detachment);
                }
                break;
            case Siege_Weapon:
                if (catapultController.selectedDetachment.indexOf(detachment) == -1) {
                    catapultController.selectedDetachment.add(detachment);
                }
                break;
        }
    }

    /**
     * remove checked cell for trees
     */
    public void setTreeCellUnChecked() {
        // The tree entry of the models map must be an ArrayList of InstancedInfo, or this cast
        // throws ClassCastException.
        ArrayList<InstancedInfo> tree = worldModelsController.getModels().get(TypeObjects.Tree);
        if (tree != null) {
            for (int i = 0; i < tree.size(); i++) {
                tree.get(i).getCurrentCell().setChecked(false);
            }
            // The saved state is updated only when tree models exist, after every tree cell has
            // been unchecked.
            GameEngineController.getSave3DGameController().setUnCheckedCellOnSaved();
        }
    }

    /**
     * Runs one bot move. It gathers player detachments and eligible bot detachments from every
     * unit controller, then moves one bot detachment picked at random or hands the turn to the
     * player.
     */
    public void queueAttackBot() {
        currentBehavior = 0;
        setMovingUnits(true);
        // Both lists are rebuilt on every call, so nothing carries over from an earlier bot move.
        CopyOnWriteArrayList<Detachment> listPlayer = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<Detachment> listBot = new CopyOnWriteArrayList<>();
        setToNullSelectedCell();
        // Player boats enter the list whatever their effect; the spy rule applies only to the
        // other unit types.
        for (Map.Entry<Side, CopyOnWriteArrayList<com.garvavo.kievanrus.libgdx.model3DBattle.Detachment>> entry : boatController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<com.garvavo.kievanrus.libgdx.model3DBattle.Detachment> list = entry.getValue();

            for (com.garvavo.kievanrus.libgdx.model3DBattle.Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    listPlayer.add(detachment);
                }
                if (detachment.getSide() == Side.BOT) {
                    // A bot detachment is eligible only if it has steps left, is allowed, and its
                    // first info entry is not DEAD. getInfo() must hold at least one element, or
                    // get(0) throws.
                    if (detachment.getCountStep() > 0 && detachment.isAllowed() && detachment.getInfo().get(0).getAct() != Act.DEAD) {
                        listBot.add(detachment);
                    }
                }
            }
        }

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : catapultController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<com.garvavo.kievanrus.libgdx.model3DBattle.Detachment> list = entry.getValue();

            for (com.garvavo.kievanrus.libgdx.model3DBattle.Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    // With SkipSpiesDetachmentsUser false, a player spy detachment is left out.
                    // With it true, every player detachment is taken, spies included, because the
                    // right-hand operand alone makes the test pass.
                    if (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || (SkipSpiesDetachmentsUser)) {
                        listPlayer.add(detachment);
                    }
                }
                if (detachment.getSide() == Side.BOT) {
                    if (detachment.getCountStep() > 0 && detachment.isAllowed() && detachment.getInfo().get(0).getAct() != Act.DEAD) {
                        listBot.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : spearmenController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<com.garvavo.kievanrus.libgdx.model3DBattle.Detachment> list = entry.getValue();

            for (com.garvavo.kievanrus.libgdx.model3DBattle.Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    if (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || (SkipSpiesDetachmentsUser)) {
                        listPlayer.add(detachment);
                    }
                }
                if (detachment.getSide() == Side.BOT) {
                    if (detachment.getCountStep() > 0 && detachment.isAllowed() && detachment.getInfo().get(0).getAct() != Act.DEAD) {
                        listBot.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : swordsmanController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<com.garvavo.kievanrus.libgdx.model3DBattle.Detachment> list = entry.getValue();

            for (com.garvavo.kievanrus.libgdx.model3DBattle.Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    if (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || (SkipSpiesDetachmentsUser)) {
                        listPlayer.add(detachment);
                    }
                }
                if (detachment.getSide() == Side.BOT) {
                    if (detachment.getCountStep() > 0 && detachment.isAllowed() && detachment.getInfo().get(0).getAct() != Act.DEAD) {
                        listBot.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : archerController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<com.garvavo.kievanrus.libgdx.model3DBattle.Detachment> list = entry.getValue();

            for (com.garvavo.kievanrus.libgdx.model3DBattle.Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    if (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || (SkipSpiesDetachmentsUser)) {
                        listPlayer.add(detachment);
                    }
                }
                if (detachment.getSide() == Side.BOT) {
                    if (detachment.getCountStep() > 0 && detachment.isAllowed() && detachment.getInfo().get(0).getAct() != Act.DEAD) {
                        listBot.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : riderController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<com.garvavo.kievanrus.libgdx.model3DBattle.Detachment> list = entry.getValue();

            for (com.garvavo.kievanrus.libgdx.model3DBattle.Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    if (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || (SkipSpiesDetachmentsUser)) {
                        listPlayer.add(detachment);
                    }
                }
                if (detachment.getSide() == Side.BOT) {
                    if (detachment.getCountStep() > 0 && detachment.isAllowed() && detachment.getInfo().get(0).getAct() != Act.DEAD) {
                        listBot.add(detachment);
                    }
                }
            }
        }
        if (listBot.size() > 0) {
            // MathUtils.random(int, int) includes both bounds, so with three eligible bots the
            // index is 0, 1 or 2. The size check above keeps the upper bound from going negative.
            KeyValueClass kvc = findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath(listBot.get(MathUtils.random(0, listBot.size() - 1)), listBot, listPlayer, false, false);
            // A null result ends the call without a move and without passing the turn.
            if (kvc != null) {
                if (kvc.getValue().size() > 0) {
                    // selectedDetachments must be non-null here, or addBones throws.
                    selectedDetachments.addBones();
                    letsGoBotDetachment(selectedDetachments, kvc, true);
                } else {
                    // An empty path passes the turn only once no allowed bot detachment is left;
                    // otherwise the turn stays with the bot.
                    if (!isBotDetachmentAllowedLeft()) {
                        passingTheTurnToThePlayer();
                    }
                }
            }
        } else {
            // No bot detachment is eligible, so the bot turn ends at once.
            passingTheTurnToThePlayer();
        }
    }

    /**
     * Appends to the caller's list, so existing entries stay, and a detachment appears twice if it
     * was already there. Boats are taken whatever their effect; the other types follow the same
     * spy rule as queueAttackBot.
     */
    private void addUserDetachments(CopyOnWriteArrayList<Detachment> listPlayer) {
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : boatController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<Detachment> list = entry.getValue();

            for (Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    listPlayer.add(detachment);
                }
            }
        }

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : catapultController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<Detachment> list = entry.getValue();

            for (Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    if (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || (SkipSpiesDetachmentsUser)) {
                        listPlayer.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : spearmenController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<Detachment> list = entry.getValue();

            for (Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    if (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || (SkipSpiesDetachmentsUser)) {
                        listPlayer.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : swordsmanController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<Detachment> list = entry.getValue();

            for (Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    if (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || (SkipSpiesDetachmentsUser)) {
                        listPlayer.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : archerController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<Detachment> list = entry.getValue();

            for (Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    if (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || (SkipSpiesDetachmentsUser)) {
                        listPlayer.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : riderController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<Detachment> list = entry.getValue();

            for (Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    if (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || (SkipSpiesDetachmentsUser)) {
                        listPlayer.add(detachment);
                    }
                }
            }
        }
    }

    /**
     * Folds a compound direction into one of the four basic ones; any other direction is left
     * unchanged.
     */
    public void comeBackLastCellPrevValues(Detachment detachment) {
        if (detachment.getDirection() == Position.HORIZONTAL_DOWN) {
            detachment.setDirection(Position.DOWN);
        } else if (detachment.getDirection() == Position.HORIZONTAL_TOP) {
            detachment.setDirection(Position.TOP);
        } else if (detachment.getDirection() == Position.VERTICAL_LEFT ||
                detachment.getDirection() == Position.DIAGONAL_DOWN_LEFT ||
                detachment.getDirection() == Position.DIAGONAL_TOP_LEFT) {
            detachment.setDirection(Position.LEFT);
        } else if (detachment.getDirection() == Position.VERTICAL_RIGHT ||
                detachment.getDirection() == Position.DIAGONAL_DOWN_RIGHT ||
                detachment.getDirection() == Position.DIAGONAL_TOP_RIGHT) {
            detachment.setDirection(Position.RIGHT);
        }
    }

    /**
     * Does nothing while the interactive step is not -1 or units are moving. When paused, the cell
     * selection and its saved copy are kept, but the selected detachment and finishCellTree are
     * still cleared.
     */
    public void setToNullSelectedCell() {
        if (interactiveController.getStep() == -1 && !isMovingUnits) {
            if (!isPause) {
                cellController.setSelectedCell(null);
                // -1, -1 is what gets saved when no cell is selected.
                UserSettingsController.saveSelectedCell(-1, -1);
            }
            selectedDetachments = null;
            finishCellTree = null;
        }
    }

    private void removeBoat(CopyOnWriteArrayList<Detachment> listBot) {
        for (int i = 0; i < listBot.size(); i++) {
            if (listBot.get(i).getTypeObjects() == TypeObjects.Boat) {
                // Removal shifts the following elements one place left, so keeping i would skip
                // the element that moved into slot i.
                listBot.remove(i);
                // restart the scan from the first element
                i = -1;
            }
        }

    }

    /**
     * True only when the player has at least one non-spy boat and no non-spy detachment of any
     * other type. Spies count for neither side, and a missing collection counts as zero. For
     * example, two boats plus one spy archer gives true, while adding one plain swordsman gives
     * false.
     */
    private boolean playerIsOnlyBoat() {
        int countDetachments = 0;
        int countBoats = 0;
        if (archerController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment detachment : archerController.baseCollections.get(Side.PLAYER)) {
                if (detachment.getEffect() == Effect.SPY) {
                    continue;
                }
                countDetachments++;
            }
        }
        if (swordsmanController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment detachment : swordsmanController.baseCollections.get(Side.PLAYER)) {
                if (detachment.getEffect() == Effect.SPY) {
                    continue;
                }
                countDetachments++;
            }
        }
        if (spearmenController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment detachment : spearmenController.baseCollections.get(Side.PLAYER)) {
                if (detachment.getEffect() == Effect.SPY) {
                    continue;
                }
                countDetachments++;
            }
        }

        if (riderController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment detachment : riderController.baseCollections.get(Side.PLAYER)) {
                if (detachment.getEffect() == Effect.SPY) {
                    continue;
                }
                countDetachments++;
            }
        }

        if (boatController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment detachment : boatController.baseCollections.get(Side.PLAYER)) {
                if (detachment.getEffect() == Effect.SPY) {
                    continue;
                }
                countBoats++;
            }
        }
        if (catapultController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment detachment : catapultController.baseCollections.get(Side.PLAYER)) {
                if (detachment.getEffect() == Effect.SPY) {
                    continue;
                }
                countDetachments++;
            }
        }
        if (countDetachments == 0 && countBoats > 0) {
            return true;
        }
        return false;
    }

    /**
     * Chooses a target and a path for one bot detachment and returns the target cell's detachment
     * index paired with the path cells. It returns null when nothing was found. It can shrink both
     * lists, retry with another random detachment, end the game, or pass the turn. With recall
     * true, the stored target is ignored and the nearest-target search runs again.
     */
    private KeyValueClass findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath(
            Detachment randDetachment,
            CopyOnWriteArrayList<Detachment> detachments,
            CopyOnWriteArrayList<Detachment> attackDetachments,
            boolean startTwo,
            boolean recall) {

        Detachment detachmentAttack = null;
        ArrayList<KeyValueClass> listPath = new ArrayList<>();
        cellController.setSelectedCell(randDetachment.getCellDetachment());
        selectedDetachments = randDetachment;
        selectedDetachments.setCellDetachment(randDetachment.getCellDetachment());

        // Boats and siege weapons do not move. Their path is the single target cell.
        if (randDetachment.getTypeObjects() == TypeObjects.Boat || randDetachment.getTypeObjects() == TypeObjects.Siege_Weapon) {
            cellController.setSelectedCell(randDetachment.getCellDetachment());
            selectedDetachments = randDetachment;
            // A stored target that is gone or on the bot side is cleared. A non-spy ordinary
            // target is also dropped while isCatapultOrBoatLeft() holds, so getTargetAttack picks
            // again.
            if (indexTargetDetachment != -1) {
                Detachment detachment = getDetachmentByIndex(indexTargetDetachment);
                if (detachment == null || detachment.getSide() == Side.BOT) {
                    UserSettingsController.getInstance().setTargetBot(-1);
                    indexTargetDetachment = -1;
                } else if (detachment.getTypeObjects() != TypeObjects.Boat &&
                        detachment.getTypeObjects() != TypeObjects.Siege_Weapon) {
                    if (!detachment.isEffectSpy()) {
                        if (isCatapultOrBoatLeft()) {
                            indexTargetDetachment = -1;
                        }
                    }
                }
            }

            // Refill the empty target list from the player's detachments while the player still
            // has any alive.
            if (!isAllDeathPlayer(true) && attackDetachments.size() == 0) {
                addUserDetachments(attackDetachments);
            }

            detachmentAttack = getTargetAttack(attackDetachments);
            if (detachmentAttack == null) {
                endGame(true);
            } else {
                ArrayList<Cell> cells = new ArrayList<>();
                cells.add(detachmentAttack.getCellDetachment());
                listPath.add(new KeyValueClass(detachmentAttack.getCellDetachment().getIndexDetachment(), cells));
            }
        } else {
            // Player boats are taken out of the targets unless boats are all the player has.
            if (!playerIsOnlyBoat()) {
                removeBoat(attackDetachments);
            }
            if (attackDetachments.size() > 0) {
                // A stored target that has vanished or is under the SPY effect is dropped.
                if (indexTargetDetachment != -1 && (getDetachmentByIndex(indexTargetDetachment) == null
                        || getDetachmentByIndex(indexTargetDetachment).getEffect() == Effect.SPY)) {
                    indexTargetDetachment = -1;
                    UserSettingsController.getInstance().setTargetBot(-1);
                }
                Detachment detachment2 = null;
                // With behavior 2, a stored target and no recall, the bot goes straight for the
                // stored target. Otherwise it searches for the nearest one.
                if (currentBehavior != 2 ||
                        indexTargetDetachment == -1 || recall) {
                    detachmentAttack = attackDetachments.get(0);
                    // detachment1 is the nearest target (path length ind1), detachment2 the next nearest (ind2)
                    int ind1 = 0;
                    int ind2 = 0;
                    Detachment detachment1 = null;
                    // Spies are skipped unless SkipSpiesDetachmentsUser is set. detachment1 ends
                    // as the target with the shortest path.
                    // When path lengths are equal, the one with the lower strength times potential
                    // wins. detachment2 holds the runner-up, and ind2 == 0 means no runner-up yet.
                    // With only one non-spy target, ind1 and ind2 stay 0 and the else branch below
                    // picks it.
                    for (int i = 0; i < attackDetachments.size(); i++) {
                        if (attackDetachments.get(i).getEffect() == Effect.SPY && !SkipSpiesDetachmentsUser) {
                            continue;
                        }
                        if (detachment1 == null) {
                            detachment1 = attackDetachments.get(i);
                        } else {
                            ind1 = closeGridController.getPath(detachment1.getCellDetachment(), true,
                                    detachment1, randDetachment.getInfo().get(0).getTypeObjects(),
                                    detachment1.getInfo().get(0).getTypeObjects() == TypeObjects.Boat
                            ).size();
                            int indCurrent = closeGridController.getPath(attackDetachments.get(i).getCellDetachment(), true,
                                    attackDetachments.get(i), randDetachment.getInfo().get(0).getTypeObjects(),
                                    attackDetachments.get(i).getInfo().get(0).getTypeObjects() == TypeObjects.Boat
                            ).size();

                            int value1 = ArmyUnitFactory.getDefaultStrengthForType(
                                    ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment1.getTypeObjects()))
                                    * detachment1.getArmyPotential().intValue();
                            int value2 = detachment2 != null ? ArmyUnitFactory.getDefaultStrengthForType(
                                    ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment2.getTypeObjects()))
                                    * detachment2.getArmyPotential().intValue() :
                                    0;
                            int value3 = ArmyUnitFactory.getDefaultStrengthForType(
                                    ArmyUnitFactory.getUnitTypeBy3DTypeUnits(attackDetachments.get(i).getTypeObjects()))
                                    * attackDetachments.get(i).getArmyPotential().intValue();

                            if (ind1 > indCurrent || (ind1 == indCurrent && value1 > value3)) {
                                Detachment tmp = detachment1;
                                detachment1 = attackDetachments.get(i);
                                detachment2 = tmp;
                                ind2 = ind1;
                                ind1 = indCurrent;
                            } else {
                                if (ind2 > indCurrent || (ind2 == indCurrent && value2 > value3) || ind2 == 0) {
                                    detachment2 = attackDetachments.get(i);
                                    ind2 = indCurrent;
                                }
                            }
                        }
                    }
                    // Both paths are longer than one cell and comparable in length: the longer
                    // (minus one) over the shorter (minus one), in integer division, is below 2.
                    // For example, 4 and 6 give 5/3 = 1, so the weaker target is taken, with a tie
                    // going to the nearest. For 3 and 7 the ratio is 6/2 = 3, so the nearest one
                    // is taken by the else branch.
                    if (ind2 > 1 && ind1 > 1 &&
                            ((ind2 >= ind1 && (ind2 - 1) / (ind1 - 1) < 2) ||
                                    (ind2 <= ind1 && (ind1 - 1) / (ind2 - 1) < 2))) {
                        int strength1 = ArmyUnitFactory.getDefaultStrengthForType(
                                ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment1.getTypeObjects()))
                                * detachment1.getArmyPotential().intValue();
                        int strength2 = detachment2 != null
                                ? ArmyUnitFactory.getDefaultStrengthForType(
                                        ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment2.getTypeObjects()))
                                        * detachment2.getArmyPotential().intValue()
                                : 0;
                        if (strength1 <= strength2 && strength2 != 0) {
                            detachment2 = detachment1;
                        }
                    } else if (ind2 == 0 || (ind1 <= ind2 && ind1 != 0)) {
                        detachment2 = detachment1;
                    }
                } else {
                    detachment2 = getDetachmentByIndex(indexTargetDetachment);
                }

                ArrayList<Cell> cells = new ArrayList<>();
                // Archers first check whether the target is directly allowed from their place
                // within archer range. If so, the path is just their own cell and the target cell,
                // and they do not walk.
                if (randDetachment.getTypeObjects() == TypeObjects.Archer) {
                    closeGridController.calculatePlace(
                            randDetachment.getCellDetachment(),
                            Map3DConstants.getStepsByType(TypeObjects.Archer),
                            Map3DConstants.getStepsByType(TypeObjects.Archer));
                    boolean path = closeGridController.isPathAllowed(detachment2.getCellDetachment(), false);
                    if (path) {
                        cells.add(randDetachment.getCellDetachment());
                        cells.add(detachment2.getCellDetachment());
                    } else {
                        for (Cell cell : closeGridController.getPath(
                                detachment2.getCellDetachment(), true, detachment2,
                                randDetachment.getInfo().get(0).getTypeObjects(),
                                detachment2.getInfo().get(0).getTypeObjects() == TypeObjects.Boat
                        )) {
                            cells.add(cell.cloneCurrentCell());
                        }
                    }
                } else {
                    for (Cell cell : closeGridController.getPath(
                            detachment2.getCellDetachment(), true,
                            detachment2,
                            randDetachment.getInfo().get(0).getTypeObjects(),
                            detachment2.getInfo().get(0).getTypeObjects() == TypeObjects.Boat)) {
                        cells.add(cell.cloneCurrentCell());
                    }
                }

                // An empty path to a target that is not orthogonally adjacent drops that target
                // and retries with recall. If no targets remain, this detachment is retired and
                // another random one is tried. An adjacent target is recorded with the empty path,
                // so the bot fights in place.
                if (cells.size() == 0) {
                    if (checkBlockDetachment(randDetachment, detachment2) && attackDetachments.size() > 0) {
                        attackDetachments.remove(detachment2);
                        if (attackDetachments.size() > 0) {
                            return findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath(
                                    randDetachment, detachments, attackDetachments, startTwo, true);
                        } else {
                            randDetachment.setAllowed(false);
                            randDetachment.setCountStep(0);
                            detachments.remove(randDetachment);
                            if (detachments.size() > 0) {
                                if (!isAllDeathPlayer(true) && attackDetachments.size() == 0) {
                                    addUserDetachments(attackDetachments);
                                }
                                return findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath(
                                        detachments.get(MathUtils.random(0, detachments.size() - 1)),
                                        detachments, attackDetachments, startTwo, true);
                            } else {
                                passingTheTurnToThePlayer();
                            }
                        }
                    } else {
                        listPath.add(new KeyValueClass(detachment2.getCellDetachment().getIndexDetachment(), cells));
                    }
                }

                // A non-empty path is kept only when its last cell holds a detachment (index above
                // -1).
                if (cells.size() > 0 && cells.get(cells.size() - 1).getIndexDetachment() > -1) {
                    listPath.add(new KeyValueClass(detachment2.getCellDetachment().getIndexDetachment(), cells));
                }
                // No usable path: this detachment gets zero steps, is disallowed and removed, and
                // a random remaining one is tried with recall false.
                if (listPath.size() == 0) {
                    randDetachment.setCountStep(0);
                    randDetachment.setAllowed(false);
                    detachments.remove(randDetachment);
                    if (detachments.size() > 0) {
                        if (!isAllDeathPlayer(true) && attackDetachments.size() == 0) {
                            addUserDetachments(attackDetachments);
                        }
                        return findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath(
                                detachments.get(MathUtils.random(0, detachments.size() - 1)),
                                detachments, attackDetachments, startTwo, false);
                    } else {
                        passingTheTurnToThePlayer();
                    }
                }
            }
        }

        // If nothing was found, the turn passes only once no bot detachment is allowed to act.
        if (listPath.size() > 0) {
            return listPath.get(0);
        }
        if (!isBotDetachmentAllowedLeft()) {
            passingTheTurnToThePlayer();
        }
        return null;
    }

    /**
     * Returns false only when the two cells are orthogonally adjacent (Manhattan distance 1). For
     * example, (2,3) and (2,4) give 1 and return false. The diagonal (2,3) and (3,4) gives 2, and
     * the same cell gives 0, so both return true.
     */
    public boolean checkBlockDetachment(Detachment selectedDetachment, Detachment attackDetachment) {
        int sColumn = selectedDetachment.getCellDetachment().getColumn();
        int sRow = selectedDetachment.getCellDetachment().getRow();
        int aColumn = attackDetachment.getCellDetachment().getColumn();
        int aRow = attackDetachment.getCellDetachment().getRow();
        int x = Math.abs(sColumn - aColumn);
        int y = Math.abs(sRow - aRow);
        int result = x + y;
        return result != 1;
    }

    /**
     * Returns null on an empty list. Any boat or siege weapon in the list overrides the stored
     * target. A stored target that no longer exists is reset to -1 and replaced.
     */
    private Detachment getTargetAttack(CopyOnWriteArrayList<Detachment> attackDetachments) {
        if (attackDetachments.size() > 0) {
            if (!worldModelsController.isDone()) {
                UserSettingsController.getInstance().initTargetBot();
            }
            Detachment detachment = null;
            if (indexTargetDetachment == -1 || isBoatOrCatapult(attackDetachments)) {
                detachment = getDetachmentForBoatAndCatapult(attackDetachments);
            } else {
                detachment = getDetachmentByIndex(indexTargetDetachment);
                if (detachment == null) {
                    if (attackDetachments.size() > 0) {
                        indexTargetDetachment = -1;
                        UserSettingsController.getInstance().setTargetBot(indexTargetDetachment);
                        detachment = getDetachmentForBoatAndCatapult(attackDetachments);
                    }
                }
            }
            return detachment;
        }
        return null;
    }

    /**
     * True if any entry is a boat or a siege weapon. Null entries are ignored.
     */
    private boolean isBoatOrCatapult(CopyOnWriteArrayList<Detachment> attackDetachments) {
        for (Detachment attackDetachment : attackDetachments) {
            if (attackDetachment != null && attackDetachment.getTypeObjects() == TypeObjects.Boat) {
                return true;
            }
        }
        for (Detachment attackDetachment : attackDetachments) {
            if (attackDetachment != null && attackDetachment.getTypeObjects() == TypeObjects.Siege_Weapon) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any player boat's cell passes isPathAllowed. The map is null-checked before get.
     */
    private boolean isBoatInZone(Detachment attackDetachment) {
        if (boatController.baseCollections != null &&
                boatController.baseCollections.get(Side.PLAYER) != null &&
                boatController.baseCollections.size() > 0) {
            for (Detachment boat : boatController.baseCollections.get(Side.PLAYER)) {
                if (closeGridController.isPathAllowed(boat.getCellDetachment(), true)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The list must be non-empty. A boat is chosen first, then a siege weapon, then the non-spy
     * with the highest strength times the integer part of its start potential. Only this last case
     * also sets indexTargetDetachment. With strength 10, a potential of 0.8 truncates to a score
     * of 0 and never beats the first element, while 2.5 gives 20.
     */
    private Detachment getDetachmentForBoatAndCatapult(CopyOnWriteArrayList<Detachment> attackDetachments) {
        Detachment detachment = attackDetachments.get(0);
        for (Detachment attackDetachment : attackDetachments) {
            if (attackDetachment != null && attackDetachment.getTypeObjects() == TypeObjects.Boat) {
                UserSettingsController.getInstance().setTargetBot(attackDetachment.getCellDetachment().getIndexDetachment());
                detachment = attackDetachment;
                return detachment;
            }
        }
        for (Detachment attackDetachment : attackDetachments) {
            if (attackDetachment != null && attackDetachment.getTypeObjects() == TypeObjects.Siege_Weapon) {
                UserSettingsController.getInstance().setTargetBot(attackDetachment.getCellDetachment().getIndexDetachment());
                detachment = attackDetachment;
                return detachment;
            }
        }
        int strength = 0;
        for (Detachment attackDetachment : attackDetachments) {
            if (attackDetachment != null && strength < attackDetachment.getInfo().get(0).getStrength() *
                    (int) attackDetachment.getInfo().get(0).getPartStartArmyPotential().doubleValue() &&
                    attackDetachment.getEffect() != Effect.SPY) {
                detachment = attackDetachment;
                strength = attackDetachment.getInfo().get(0).getStrength() *
                        (int) attackDetachment.getInfo().get(0).getPartStartArmyPotential().doubleValue();
            }
        }
        indexTargetDetachment = detachment.getCellDetachment().getIndexDetachment();
        UserSettingsController.getInstance().setTargetBot(detachment.getCellDetachment().getIndexDetachment());
        return detachment;
    }

    /**
     * The forest target is picked once and persisted: the saved cell if there is one, otherwise a
     * random entry of cellsTree, which must then be non-empty. A path counts only if it ends
     * exactly on the target cell. Only the first such detachment's path is returned.
     */
    private KeyValueClass findPathTreeMassive(CopyOnWriteArrayList<Detachment> detachmentForForestMassive, ArrayList<Cell> cellsTree) {
        if (targetForest == null) {
            Cell target = UserSettingsController.getInstance().getTargetCellWhenMovingTree();
            if (target == null) {
                targetForest = cellsTree.get(MathUtils.random(0, cellsTree.size() - 1));
                UserSettingsController.getInstance().setTargetCellWhenMovingTree(targetForest);
            } else {
                targetForest = target;
            }
        }

        ArrayList<KeyValueClass> listPath = new ArrayList<>();
        for (Detachment detachment : detachmentForForestMassive) {
            ArrayList<Cell> cells = new ArrayList<>();
            selectedDetachments = detachment;
            cellController.setSelectedCell(detachment.getCellDetachment());
            for (Cell cell : closeGridController.getPath(targetForest, true,
                    null, detachment.getInfo().get(0).getTypeObjects(),
                    detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat)) {
                cells.add(cell.cloneCurrentCell());
            }

            if (cells.size() > 0 &&
                    cells.get(cells.size() - 1).getRow() == targetForest.getRow() &&
                    cells.get(cells.size() - 1).getColumn() == targetForest.getColumn()) {
                listPath.add(new KeyValueClass(detachment.getCellDetachment().getIndexDetachment(), cells));
            }
        }

        // No detachment reached the cell, so it is marked checked, saved, removed from the
        // candidates, and another cell is tried.
        if (listPath.size() == 0) {
            if (detachmentForForestMassive.size() > 0) {
                targetForest.setChecked(true);
                GameEngineController.getSave3DGameController().setCheckedCellOnSaved(targetForest);
                GameEngineController.getSave3DGameController().saveTreeMassive();
                cellsTree.remove(targetForest);
                targetForest = null;
                UserSettingsController.getInstance().setTargetCellWhenMovingTree(targetForest);
                if (cellsTree.size() > 0) {
                    return findPathTreeMassive(detachmentForForestMassive, cellsTree);
                }
            } else {
                passingTheTurnToThePlayer();
            }
        }

        return listPath.size() > 0 ? listPath.get(0) : new KeyValueClass(-1, new ArrayList<>());
    }

    // Moves a bot detachment along its chosen cell path, depending on its unit type.
    private void letsGoBotDetachment(Detachment detachment, final KeyValueClass keyValueClass,
                                     boolean isWalls) {

        // Taken before any trimming or appending, because comparing it with the final path length
        // decides the act. For example, a path of 5 cells trimmed to 4 and then given the boat
        // cell back is 5 again, so it gets MOVE_AND_ATTACK rather than MOVE.
        final int countCellsBefore = keyValueClass.getValue().size();

        isCallBot = false;

        // The type comes from the first info entry, so getInfo must not be empty.
        TypeObjects botType = detachment.getInfo().get(0).getTypeObjects();

        TypeObjects targetDetachmentType = null;

        // The path must not be empty, because its last cell is the destination. An index above -1
        // there means a detachment stands on it.
        if (keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment() > -1) {
            Detachment targetDetachment = getDetachmentByIndex(keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment());
            targetDetachmentType = targetDetachment.getInfo().get(0).getTypeObjects();
        }

        // The index is recorded only while it is still -1, so a later call keeps the first target
        // recorded.
        if (currentBehavior == 2 && targetDetachmentType != null && indexTargetDetachment == -1){
            indexTargetDetachment = keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment();
        }

        boolean isBoat = false;
        switch (botType) {
            case Spearmen:
                // Behaviour 1 builds the grid from the detachment's own step count and stores the
                // untrimmed end cell. The cell is marked checked only if the trimmed path still
                // ends on it.
                if (currentBehavior == 1) {
                    closeGridController.calculatePlace(spearmenController.selectedDetachment.get(spearmenController.selectedDetachment.size() - 1).getCellDetachment(), detachment.getCountStep(), detachment.getCountStep());
                    finishCellTree = keyValueClass.getValue().get(keyValueClass.getValue().size() - 1);
                }
                Cell lastCell = null;
                // The end cell is read before trimming. If the target is a boat, the original end
                // of the path can then be put back after deleteCellsWhenOutBorders has shortened
                // it.
                if (currentBehavior == 2 || currentBehavior == 0) {
                    closeGridController.calculatePlace(spearmenController.selectedDetachment.get(spearmenController.selectedDetachment.size() - 1).getCellDetachment(), Map3DConstants.getStepsByType(botType), Map3DConstants.getStepsByType(botType));
                    lastCell = keyValueClass.getValue().get(keyValueClass.getValue().size() - 1);
                }

                deleteCellsWhenOutBorders(keyValueClass.getValue(), false, detachment.getCountStep());

                // With one step and a one-cell path in behaviour 2, a neighbouring free land cell
                // is appended as the destination.
                if (detachment.getCountStep() == 1 && keyValueClass.getValue().size() == 1 && currentBehavior == 2) {
                    keyValueClass.getValue().add(getRandCellWhenOneStep(detachment));
                } else if ((currentBehavior == 2 || currentBehavior == 0) && isBoatInZone(detachment) && targetDetachmentType == TypeObjects.Boat) {
                    keyValueClass.getValue().add(lastCell);
                    isBoat = true;
                }



                if (currentBehavior == 1) {
                    // Column and row are compared rather than Cell objects. The cell is registered
                    // with the save controller before saveTreeMassive runs, so the saved trees
                    // include it.
                    if (finishCellTree.getColumn() == keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getColumn() &&
                            finishCellTree.getRow() == keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getRow()) {
                        cellController.getCells()[finishCellTree.getColumn()][finishCellTree.getRow()].setChecked(true);
                        GameEngineController.getSave3DGameController().setCheckedCellOnSaved(finishCellTree);
                        GameEngineController.getSave3DGameController().saveTreeMassive();
                        targetForest = null;
                        UserSettingsController.getInstance().setTargetCellWhenMovingTree(targetForest);
                    }
                }

                if (countCellsBefore == keyValueClass.getValue().size()) {
                    detachment.setAct(Act.MOVE_AND_ATTACK);
                } else {
                    detachment.setAct(Act.MOVE);
                }

                // In behaviour 2 the attack flag is isBoat, so a non-boat detachment at the end of
                // the path does not make this an attack. In the other behaviours it is true
                // whenever the last cell holds a detachment. The last entry of selectedDetachment
                // is the one moved.
                spearmenController.moveUnits(keyValueClass.getValue(), (currentBehavior == 2 ? isBoat : keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment() > -1),spearmenController.selectedDetachment.get(spearmenController.selectedDetachment.size() - 1));

                break;
            case Swordsman:
                if (currentBehavior == 1) {
                    closeGridController.calculatePlace(swordsmanController.selectedDetachment.get(swordsmanController.selectedDetachment.size() - 1).getCellDetachment(), detachment.getCountStep(), detachment.getCountStep());
                    finishCellTree = keyValueClass.getValue().get(keyValueClass.getValue().size() - 1);
                }
                Cell lastCell1 = null;
                if (currentBehavior == 2 || currentBehavior == 0) {
                    closeGridController.calculatePlace(swordsmanController.selectedDetachment.get(swordsmanController.selectedDetachment.size() - 1).getCellDetachment(), Map3DConstants.getStepsByType(botType), Map3DConstants.getStepsByType(botType));
                    lastCell1 = keyValueClass.getValue().get(keyValueClass.getValue().size() - 1);
                }

                deleteCellsWhenOutBorders(keyValueClass.getValue(), false, detachment.getCountStep());
                if (detachment.getCountStep() == 1 && keyValueClass.getValue().size() == 1 && currentBehavior == 2) {
                    keyValueClass.getValue().add(getRandCellWhenOneStep(detachment));
                } else if ((currentBehavior == 2 || currentBehavior == 0) && isBoatInZone(detachment) && targetDetachmentType == TypeObjects.Boat) {
                    keyValueClass.getValue().add(lastCell1);
                    isBoat = true;
                }



                if (currentBehavior == 1) {
                    if (finishCellTree.getColumn() == keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getColumn() &&
                            finishCellTree.getRow() == keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getRow()) {
                        cellController.getCells()[finishCellTree.getColumn()][finishCellTree.getRow()].setChecked(true);
                        GameEngineController.getSave3DGameController().setCheckedCellOnSaved(finishCellTree);
                        GameEngineController.getSave3DGameController().saveTreeMassive();
                        targetForest = null;
                        UserSettingsController.getInstance().setTargetCellWhenMovingTree(targetForest);
                    }
                }

                if (countCellsBefore == keyValueClass.getValue().size()) {
                    detachment.setAct(Act.MOVE_AND_ATTACK);
                } else {
                    detachment.setAct(Act.MOVE);
                }

                swordsmanController.moveUnits(keyValueClass.getValue(), (currentBehavior == 2 ? isBoat : keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment() > -1),swordsmanController.selectedDetachment.get(swordsmanController.selectedDetachment.size() - 1));
                break;
            case Rider:
                if (currentBehavior == 1) {
                    closeGridController.calculatePlace(riderController.selectedDetachment.get(riderController.selectedDetachment.size() - 1).getCellDetachment(), detachment.getCountStep(), detachment.getCountStep());
                    finishCellTree = keyValueClass.getValue().get(keyValueClass.getValue().size() - 1);
                }
                Cell lastCell2 = null;
                if (currentBehavior == 2 || currentBehavior == 0) {
                    closeGridController.calculatePlace(riderController.selectedDetachment.get(riderController.selectedDetachment.size() - 1).getCellDetachment(), Map3DConstants.getStepsByType(botType), Map3DConstants.getStepsByType(botType));
                    lastCell2 = keyValueClass.getValue().get(keyValueClass.getValue().size() - 1);
                }

                deleteCellsWhenOutBorders(keyValueClass.getValue(), false, detachment.getCountStep());
                if (detachment.getCountStep() == 1 && keyValueClass.getValue().size() == 1 && currentBehavior == 2) {
                    keyValueClass.getValue().add(getRandCellWhenOneStep(detachment));
                } else if ((currentBehavior == 2 || currentBehavior == 0) && isBoatInZone(detachment) && targetDetachmentType == TypeObjects.Boat) {
                    keyValueClass.getValue().add(lastCell2);
                    isBoat = true;
                }



                if (currentBehavior == 1) {
                    if (finishCellTree.getColumn() == keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getColumn() &&
                            finishCellTree.getRow() == keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getRow()) {
                        cellController.getCells()[finishCellTree.getColumn()][finishCellTree.getRow()].setChecked(true);
                        GameEngineController.getSave3DGameController().setCheckedCellOnSaved(finishCellTree);
                        GameEngineController.getSave3DGameController().saveTreeMassive();
                        targetForest = null;
                        UserSettingsController.getInstance().setTargetCellWhenMovingTree(targetForest);
                    }
                }

                if (countCellsBefore == keyValueClass.getValue().size()) {
                    detachment.setAct(Act.MOVE_AND_ATTACK);
                } else {
                    detachment.setAct(Act.MOVE);
                }

                riderController.moveUnits(keyValueClass.getValue(), (currentBehavior == 2 ? isBoat : keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment() > -1),riderController.selectedDetachment.get(riderController.selectedDetachment.size() - 1));
                break;
            case Archer:
                // The grid is built with the plain step count for the type, and the hill bonus is
                // added to it afterwards through setBonusBot.
                closeGridController.calculatePlace(archerController.selectedDetachment.get(archerController.selectedDetachment.size() - 1).getCellDetachment(), Map3DConstants.getStepsByType(botType), Map3DConstants.getStepsByType(botType));

                // archers on a hill get two extra steps of range
                if (detachment.getCellDetachment().getGround() == TypeObjects.Hill) {
                    closeGridController.setBonusBot(2);
                    // The 2 extra steps go onto the detachment itself, so the trim below keeps up
                    // to 2 more cells.
                    detachment.setCountStep(detachment.getCountStep() + 2);
                }
                if (currentBehavior == 1) {
                    finishCellTree = keyValueClass.getValue().get(keyValueClass.getValue().size() - 1);
                }
                // Kept for behaviours 0 and 2 only, read before trimming, for the same boat case
                // as in the melee branches.
                Cell beforeLastCell = (currentBehavior == 0 || currentBehavior == 2 ? keyValueClass.getValue().get(keyValueClass.getValue().size() - 1) : null);
                deleteCellsWhenOutBorders(keyValueClass.getValue(), false, detachment.getCountStep());
                if (detachment.getCountStep() == 1 && keyValueClass.getValue().size() == 1 && currentBehavior == 2) {
                    keyValueClass.getValue().add(getRandCellWhenOneStep(detachment));
                } else if ((currentBehavior == 2 || currentBehavior == 0) && isBoatInZone(detachment) && targetDetachmentType == TypeObjects.Boat) {
                    keyValueClass.getValue().add(beforeLastCell);
                    isBoat = true;
                }



                if (currentBehavior == 1) {
                    if (finishCellTree.getColumn() == keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getColumn() &&
                            finishCellTree.getRow() == keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getRow()) {
                        cellController.getCells()[finishCellTree.getColumn()][finishCellTree.getRow()].setChecked(true);
                        GameEngineController.getSave3DGameController().setCheckedCellOnSaved(finishCellTree);
                        GameEngineController.getSave3DGameController().saveTreeMassive();
                        targetForest = null;
                        UserSettingsController.getInstance().setTargetCellWhenMovingTree(targetForest);
                    }
                }

                // Archers get ATTACK, not MOVE_AND_ATTACK, when the path length is unchanged.
                if (countCellsBefore == keyValueClass.getValue().size()) {
                    detachment.setAct(Act.ATTACK);
                } else {
                    detachment.setAct(Act.MOVE);
                }

                // The hill bonus is taken back only when the path ends on an empty cell. The path
                // is then trimmed again to the normal step count, and the act set above is not
                // recomputed after this second trim.
                if (detachment.getCellDetachment().getGround() == TypeObjects.Hill && keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment() == -1) {
                    closeGridController.removeBonusBot(2);
                    detachment.setCountStep(detachment.getCountStep() - 2);
                    deleteCellsWhenOutBorders(keyValueClass.getValue(), false, detachment.getCountStep());
                }

                archerController.moveUnits(keyValueClass.getValue(), (currentBehavior == 2 ? isBoat : keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment() > -1),archerController.selectedDetachment.get(archerController.selectedDetachment.size() - 1));
                break;
            case Siege_Weapon:
                // Siege weapons set their act from the untrimmed path. With a detachment in the
                // last cell, 2 cells give ATTACK and 3 or more give MOVE_AND_ATTACK. Any path
                // ending on an empty cell gives MOVE.
                if (keyValueClass.getValue().size() == 2 && keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment() > -1) {
                    detachment.setAct(Act.ATTACK);
                } else if (keyValueClass.getValue().size() > 2 && keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment() > -1) {
                    detachment.setAct(Act.MOVE_AND_ATTACK);
                } else {
                    detachment.setAct(Act.MOVE);
                }

                if (currentBehavior == 1) {
                    closeGridController.calculatePlace(catapultController.selectedDetachment.get(catapultController.selectedDetachment.size() - 1).getCellDetachment(), Map3DConstants.getStepsByType(botType), Map3DConstants.getStepsByType(botType));
                    finishCellTree = keyValueClass.getValue().get(keyValueClass.getValue().size() - 1);
                    deleteCellsWhenOutBorders(keyValueClass.getValue(), false, detachment.getCountStep());
                    if (finishCellTree.getColumn() == keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getColumn() &&
                            finishCellTree.getRow() == keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getRow()) {
                        cellController.getCells()[finishCellTree.getColumn()][finishCellTree.getRow()].setChecked(true);
                        GameEngineController.getSave3DGameController().setCheckedCellOnSaved(finishCellTree);
                        GameEngineController.getSave3DGameController().saveTreeMassive();
                        targetForest = null;
                        UserSettingsController.getInstance().setTargetCellWhenMovingTree(targetForest);
                    }
                }

                // Behaviours 0 and 2 always pass true. Behaviour 1 passes true only if the last
                // cell holds a detachment, and it is the only behaviour that trims the path in
                // this branch.
                catapultController.move(keyValueClass.getValue(), currentBehavior == 2 || currentBehavior == 0 ? true : keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment() > -1 ? true : false);
                break;
            case Boat:
                // Boats never move: their step count goes to 0 and the detachment is marked not
                // allowed.
                detachment.setAct(Act.ATTACK);
                detachment.setAllowed(false);
                detachment.setCountStep(0);
                // The last cell must hold a detachment, since its index picks the target.
                Detachment targetDetachmentBoat = getDetachmentByIndex(keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment());
                boatController.setDetachmentToFightPosition(detachment, targetDetachmentBoat);
                boatController.switchDirection(keyValueClass.getValue().get(keyValueClass.getValue().size() - 1), targetDetachmentBoat);
                // The rotation is read from the target's direction after switchDirection has run
                // on it.
                boatController.changeInstancedRotate(targetDetachmentBoat, controlPointOnMap.getDegreesByDirection(targetDetachmentBoat.getDirection(), targetDetachmentBoat.getTypeObjects()));
                backPosition(getDetachmentByIndex(keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment()));
                boatController.attack(keyValueClass.getValue().get(keyValueClass.getValue().size() - 1));
                break;
            default:
                break;
        }

    }

    // Returns the first free land cell next to the detachment, or null if there is none.
    private Cell getRandCellWhenOneStep(Detachment detachment) {
        if (detachment.getCellDetachment().getRow() - 1 >= 0 && cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow() - 1].getGround() != TypeObjects.Sea
                && cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow() - 1].getGround() != TypeObjects.Lake
                && cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow() - 1].getIndexDetachment() == -1) {
            return cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow() - 1];
        } else if (detachment.getCellDetachment().getRow() + 1 <= 17 && cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow() + 1].getGround() != TypeObjects.Lake
                && cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow() + 1].getGround() != TypeObjects.Sea
                && cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow() + 1].getIndexDetachment() == -1) {
            return cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow() + 1];
        } else if (detachment.getCellDetachment().getColumn() - 1 >= 0 && cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow()].getGround() != TypeObjects.Sea
                && cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow()].getGround() != TypeObjects.Lake
                && cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow()].getIndexDetachment() == -1) {
            return cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow()];
        } else if (detachment.getCellDetachment().getColumn() + 1 <= 9 && cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow()].getGround() != TypeObjects.Lake
                && cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow()].getGround() != TypeObjects.Sea
                && cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow()].getIndexDetachment() == -1) {
            return cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow()];
        } else if (detachment.getCellDetachment().getRow() + 1 <= 17 && detachment.getCellDetachment().getColumn() - 1 >= 0 && cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow() + 1].getGround() != TypeObjects.Sea
                && cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow() + 1].getGround() != TypeObjects.Lake
                && cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow() + 1].getIndexDetachment() == -1) {
            return cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow() + 1];
        } else if (detachment.getCellDetachment().getColumn() - 1 >= 0 && detachment.getCellDetachment().getRow() - 1 >= 0 && cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow() - 1].getGround() != TypeObjects.Sea
                && cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow() - 1].getGround() != TypeObjects.Lake
                && cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow() - 1].getIndexDetachment() == -1) {
            return cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow() - 1];
        } else if (detachment.getCellDetachment().getColumn() + 1 <= 9 && detachment.getCellDetachment().getRow() + 1 <= 17 && cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow() + 1].getGround() != TypeObjects.Sea
                && cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow() + 1].getGround() != TypeObjects.Lake
                && cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow() + 1].getIndexDetachment() == -1) {
            return cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow() + 1];
        } else if (detachment.getCellDetachment().getColumn() + 1 <= 9 && detachment.getCellDetachment().getRow() - 1 >= 0 && cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow() - 1].getGround() != TypeObjects.Sea
                && cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow() - 1].getGround() != TypeObjects.Lake
                && cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow() - 1].getIndexDetachment() == -1)
            return cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow() - 1];
        else {
            return null;
        }
    }

    /**
     * Keeps only the leading run of cells that closeGridController allows and drops everything
     * from the first refused cell on, so a blocked cell also hides the cells behind it. The
     * caller's list is cleared and refilled in place.
     */
    private void deleteCellsWhenOutBorders(ArrayList<Cell> cells, boolean isDirectAttack, int mines) {
        ArrayList<Cell> canAttackCells = new ArrayList<>();
        for (Cell one : cells) {
            if (closeGridController.isPathAllowed(one, isDirectAttack)) {
                canAttackCells.add(one);
            } else {
                break;
            }
        }
        cells.clear();

        int lenAttack;
        int lenMine = mines;

        // When the run starts on the detachment's own cell, that cell is not counted against the
        // mine budget. For example, with mines = 2 and five allowed cells, it keeps 3 cells: its
        // own cell plus two. The count is capped at the run length, so mines = 7 keeps all five.
        // This check needs selectedDetachments to be set whenever the run is not empty.
        if (canAttackCells.size() > 0
                && canAttackCells.get(0).getColumn() == selectedDetachments.getCellDetachment().getColumn()
                && canAttackCells.get(0).getRow() == selectedDetachments.getCellDetachment().getRow()) {
            if (lenMine >= canAttackCells.size()) {
                lenMine = canAttackCells.size();
            } else {
                lenMine++;
            }
        }

        lenAttack = lenMine;
        cells.addAll(canAttackCells.subList(0, lenAttack));
    }

    /**
     * Only these five types are forwarded. Any other type is a no-op.
     */
    public void setAttackers(TypeObjects objects, int value) {
        switch (objects) {
            case Spearmen:
                spearmenController.setAttackers(value);
                break;
            case Archer:
                archerController.setAttackers(value);
                break;
            case Swordsman:
                swordsmanController.setAttackers(value);
                break;
            case Rider:
                riderController.setAttackers(value);
                break;
            case Boat:
                boatController.setAttackers(value);
                break;
        }
    }

    /**
     * Unlike setAttackers, siege weapons also get a defence value here.
     */
    public void setDefence(TypeObjects objects, int value) {
        switch (objects) {
            case Spearmen:
                spearmenController.setDefence(value);
                break;
            case Archer:
                archerController.setDefence(value);
                break;
            case Swordsman:
                swordsmanController.setDefence(value);
                break;
            case Rider:
                riderController.setDefence(value);
                break;
            case Boat:
                boatController.setDefence(value);
                break;
            case Siege_Weapon:
                catapultController.setDefence(value);
                break;
        }
    }

    public void backPosition(Detachment detachment) {
        CopyOnWriteArrayList<InstancedInfo> list = detachment.getInfo();

        // Only the first unit's type is checked. Detachments led by a siege weapon or a boat keep
        // their current positions.
        if (list.get(0).getTypeObjects() != TypeObjects.Siege_Weapon &&
                detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat) {
            for (int i = 0; i < detachment.getInfo().size(); i++) {
                Vector3 point = controlPointOnMap.getControlPointUnits(detachment.getDirection(),
                        detachment.getInfo().get(i).getNumberUnitsOnDetachment(), detachment.getInfo().get(i).getCurrentCell(),
                        detachment.getInfo().size(), detachment.getInfo().get(i).getTypeObjects());

                // This is the base height above the control point: 130 for foot units and 100 for
                // riders. On a hill with at most two units, 30 more is added, and archers get
                // another 10. For example, an archer on a hill with two units ends up 170 above
                // the control point.
                if (detachment.getInfo().get(i).getTypeObjects() != TypeObjects.Rider) {
                    point.y = point.y + 130;
                } else {
                    point.y = point.y + 100;
                }

                if (detachment.getCellDetachment().getGround() == TypeObjects.Hill && detachment.getInfo().size() <= 2) {
                    point.y = point.y + 30;
                    if (detachment.getTypeObjects() == TypeObjects.Archer) {
                        point.y = point.y + 10;
                    }
                }

                if (isPause && detachment.getCellDetachment().getGround() == TypeObjects.Hill &&
                        detachment.getInfo().get(i).getTypeObjects() == TypeObjects.Rider &&
                        detachment.getInfo().size() == 3) {
                    point.y = point.y + 30;
                }
                detachment.getInfo().get(i).setPosition(point);

                // Guns are read by the same index as units, so the guns list must have at least as
                // many entries as there are units. If the direction is none of the four handled
                // ones, point is left as the unit position just set.
                if (detachment.getGuns() != null && detachment.getGuns().size() > 0) {
                    if (detachment.getDirection() == Position.RIGHT) {
                        point = controlPointOnMap.getPositionRightHand(detachment.getInfo().get(i).getPosition(), detachment.getInfo().get(i).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size());
                    } else if (detachment.getDirection() == Position.LEFT) {
                        point = controlPointOnMap.getPositionLeftHand(detachment.getInfo().get(i).getPosition(), detachment.getInfo().get(i).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size());
                    } else if (detachment.getDirection() == Position.TOP) {
                        point = controlPointOnMap.getPositionTopHand(detachment.getInfo().get(i).getPosition(), detachment.getInfo().get(i).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size());
                    } else if (detachment.getDirection() == Position.DOWN) {
                        point = controlPointOnMap.getPositionBottomHand(detachment.getInfo().get(i).getPosition(), detachment.getInfo().get(i).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size());
                    }
                    if (isPause && detachment.getCellDetachment().getGround() != TypeObjects.Hill && detachment.getTypeObjects() == TypeObjects.Archer) {
                        point.y = point.y + 20;
                    }
                    detachment.getGuns().get(i).setPosition(point);
                }
            }
        }
    }

    public float getCorrectDegrees(Detachment detachment) {
        // Siege weapons facing DOWN or TOP use fixed angles of -180 and 360. All other cases are
        // left to the control-point lookup.
        if (detachment.getTypeObjects() == TypeObjects.Siege_Weapon && detachment.getDirection() == Position.DOWN) {
            return -180;
        } else if (detachment.getTypeObjects() == TypeObjects.Siege_Weapon && detachment.getDirection() == Position.TOP) {
            return 360;
        } else {
            return controlPointOnMap.getDegreesByDirection(detachment.getDirection(), detachment.getTypeObjects());
        }
    }

    /**
     * The controllers are searched in a fixed order: archer, swordsman, spearmen, boat, rider,
     * catapult. The first match wins. A boat counts as found when it exists, even if it has no
     * units. Returns null when no controller has that index for the side.
     */
    public TypeObjects getTypeObjects(int index, Side side) {
        Detachment detachment = archerController.getDetachmentByIndex(index, side);

        if (detachment != null && detachment.getInfo().size() > 0) {
            return detachment.getInfo().get(0).getTypeObjects();
        } else {
            detachment = swordsmanController.getDetachmentByIndex(index, side);
            if (detachment != null && detachment.getInfo().size() > 0) {
                return detachment.getInfo().get(0).getTypeObjects();
            } else {
                detachment = spearmenController.getDetachmentByIndex(index, side);
                if (detachment != null && detachment.getInfo().size() > 0) {
                    return detachment.getInfo().get(0).getTypeObjects();
                } else {
                    if (boatController.getDetachmentByIndex(index, side) != null) {
                        return TypeObjects.Boat;
                    }
                    detachment = riderController.getDetachmentByIndex(index, side);
                    if (detachment != null && detachment.getInfo().size() > 0) {
                        return detachment.getInfo().get(0).getTypeObjects();
                    } else {
                        detachment = catapultController.getDetachmentByIndex(index, side);
                        if (detachment != null && detachment.getInfo().size() > 0) {
                            return detachment.getInfo().get(0).getTypeObjects();
                        }
                    }
                }
            }
        }
        return null;
    }

    private void selectBotDetachment(Detachment detachment) {
        closeGridController.removeAllSwordsPicture();
        closeGridController.selectedBotsDetachmentSwordsPicture(detachment);
    }

    /**
     * This hands the turn back to the player. It clears the selection, stores the queue flag in
     * user settings, resets currentBehavior to 0 and adds player steps. The UI update is skipped
     * if the activity is gone or the start button has not been pressed.
     */
    public void passingTheTurnToThePlayer() {
        setToNullSelectedCell();

        isQueuePlayer = true;
        UserSettingsController.getInstance().setQueue(isQueuePlayer);
        isTakeTheTurn = false;
        setMovingUnits(false);
        currentBehavior = 0;

        // All selections are cleared only when the interactive controller step is -1.
        if (interactiveController.getStep() == -1) {
            clearAllSelected();
        }

        isCallBot = false;
        addSteps(Side.PLAYER);

        GameEngineController.runOnUiThread(() -> {
            if (Map3DActivity.instance != null && UserSettingsController.getInstance().getButtonPressStart()) {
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
     * This gives the turn to the bot. isTakeTheTurn is raised, bot steps are added before the
     * queue flag is saved, and the turn button is disabled on the UI thread.
     */
    public void passingTheTurnToTheBot() {
        isQueuePlayer = false;
        isTakeTheTurn = true;

        addSteps(Side.BOT);

        UserSettingsController.getInstance().setQueue(isQueuePlayer);
        setMovingUnits(false);

        setToNullSelectedCell();

        // Keep this order. The moving flag is false while the selected cell is cleared, and it is
        // raised only afterwards.
        setMovingUnits(true);

        if (interactiveController.getStep() == -1) {
            clearAllSelected();
        }

        GameEngineController.runOnUiThread(() -> {
            if (Map3DActivity.instance != null && UserSettingsController.getInstance().getButtonPressStart()) {
                Map3DActivity.instance.turnPlayer.startAnimation(Map3DActivity.instance.rotate);
                Map3DActivity.instance.isAnimateRun = true;
                Map3DActivity.instance.setEmptyTimeIcon();

                Map3DActivity.instance.switchSelectedTurn();
                Map3DActivity.instance.disabledTurnButton();
            }
        });
    }

    public void addSteps(Side side) {
        if (!dialogMilitary) {
            if (archerController != null) {
                archerController.addSteps(side);
            }
            if (swordsmanController != null) {
                swordsmanController.addSteps(side);
            }
            if (spearmenController != null) {
                spearmenController.addSteps(side);
            }
            if (riderController != null) {
                riderController.addSteps(side);
            }
            if (catapultController != null) {
                catapultController.addSteps(side);
            }
            if (boatController != null) {
                boatController.addSteps(side);
            }
        } else {
            // While the military dialog is open, the step update is posted to the libGDX render
            // thread and runs on a later frame. Otherwise it runs right away on the calling
            // thread. Controllers that are still null are skipped either way.
            Gdx.app.postRunnable(() -> {
                if (archerController != null) {
                    archerController.addSteps(side);
                }
                if (swordsmanController != null) {
                    swordsmanController.addSteps(side);
                }
                if (spearmenController != null) {
                    spearmenController.addSteps(side);
                }
                if (riderController != null) {
                    riderController.addSteps(side);
                }
                if (catapultController != null) {
                    catapultController.addSteps(side);
                }
                if (boatController != null) {
                    boatController.addSteps(side);
                }
            });
        }
    }

    public void unSelectedCell(Cell cell) {
        // Nothing happens while units are moving, unless the interactive controller step is
        // something other than -1.
        if (!isMovingUnits || interactiveController.getStep() != -1) {
            cloudBorderController.setVisibleCircle(false);
            closeGridController.setVisibleBorder(false);
            closeGridController.removeAllSwordsPicture();
            if (selectedDetachments != null && selectedDetachments.getSide() == Side.PLAYER) {
                setMovingUnits(false);
            }
            GameEngineController.runOnUiThread(() -> {
                if (Map3DActivity.instance != null && !isPause && !isEndGame) {
                    Map3DActivity.instance.hideSelectedBlock();
                    // The turn button is re-enabled only when isActive() returns 0.
                    if (isActive() == 0) {
                        Map3DActivity.instance.enabledTurnButton();
                    }
                }
            });
        }
    }

    /**
     * Bones are removed only for a player detachment that has a selected cell.
     */
    public void removeBones() {
        if (selectedDetachments != null && selectedDetachments.getSide() == Side.PLAYER) {
            if (cellController.getSelectedCell() != null) {
                selectedDetachments.removeBones(true);
            }
        }
    }

    public void selectedCell(Cell cell, boolean isRefresh) {
        // A cell without a detachment deselects through unSelectedCell.
        selectedDetachments = getDetachmentByIndex(cell.getIndexDetachment());
        if (selectedDetachments != null) {
            cellController.setSelectedCell(cell);

            if (!isPause) {
                if (selectedDetachments.getTypeObjects() == TypeObjects.Siege_Weapon && catapultController.isAttackBoat == 1) {
                    catapultController.setCorePosition(selectedDetachments, catapultController.target);
                } else if (selectedDetachments.getTypeObjects() == TypeObjects.Boat && boatController.isAttackBoat == 1) {
                    boatController.setCorePosition(selectedDetachments, boatController.currentTarget);
                }
            }

            if (selectedDetachments.getSide() == Side.PLAYER) {
                cloudBorderController.setVisibleCircle(true);

                // Boats never show the movement border. Other types show it only when isRefresh is
                // true.
                if (selectedDetachments.getTypeObjects() != TypeObjects.Boat) {
                    closeGridController.setVisibleBorder(isRefresh);
                } else {
                    closeGridController.setVisibleBorder(false);
                }

                trnCircle(cell);

                Effect effect = selectedDetachments.getEffect();
                TypeObjects type = selectedDetachments.getTypeObjects();
                BigInteger power = selectedDetachments.getArmyPotential();
                int damage = selectedDetachments.getTotalDestroyedUnits();

                // effect, type, power and damage are captured before posting. The lambda runs
                // later on the UI thread, so it reads selectedDetachments again and null-checks
                // it, because the selection may have changed by then.
                GameEngineController.runOnUiThread(() -> {
                    Map3DActivity.instance.enabledTurnButton();
                    Map3DActivity.instance.updateIconEffect(effect, type);
                    Map3DActivity.instance.setDetachmentPower(power);
                    Map3DActivity.instance.updateIconDetachment(type);
                    Map3DActivity.instance.setDamageText(type, damage);
                    // The effect panel is shown for archers on a hill, for riders on open ground
                    // (Nothing), and for any land type on a Tree cell that has the SPY effect.
                    // Boats never match.
                    if (selectedDetachments != null
                            && selectedDetachments.getInfo().size() > 0 &&
                            ((selectedDetachments.getTypeObjects() == TypeObjects.Archer &&
                                    selectedDetachments.getCellDetachment().getGround() == TypeObjects.Hill) ||
                                    (selectedDetachments.getTypeObjects() == TypeObjects.Rider &&
                                            selectedDetachments.getCellDetachment().getGround() == TypeObjects.Nothing) ||
                                    ((selectedDetachments.getTypeObjects() == TypeObjects.Archer ||
                                            selectedDetachments.getTypeObjects() == TypeObjects.Rider ||
                                            selectedDetachments.getTypeObjects() == TypeObjects.Swordsman ||
                                            selectedDetachments.getTypeObjects() == TypeObjects.Spearmen ||
                                            selectedDetachments.getTypeObjects() == TypeObjects.Siege_Weapon) &&
                                            selectedDetachments.getCellDetachment().getGround() == TypeObjects.Tree && effect == Effect.SPY))) {
                        Map3DActivity.instance.showEffectPanel();
                    } else {
                        if (selectedDetachments != null) {
                            Map3DActivity.instance.hideEffectPanel();
                        }
                    }
                });

                // The player's selected cell is saved so it can be restored later.
                UserSettingsController.saveSelectedCell(cellController.getSelectedCell().getColumn(),
                        cellController.getSelectedCell().getRow());

                // Step 2 moves on to step 3 once a player detachment has been selected.
                if (interactiveController.getStep() == 2) {
                    interactiveController.incStep();
                }
            }
        } else {
            unSelectedCell(cell);
        }
    }

    public void addWound(TypeObjects type, WoundObject woundObject) {
        switch (type) {
            case Spearmen:
                spearmenController.addWoundObject(woundObject);
                break;
            case Archer:
                archerController.addWoundObject(woundObject);
                break;
            case Swordsman:
                swordsmanController.addWoundObject(woundObject);
                break;
            case Rider:
                riderController.addWoundObject(woundObject);
                break;
            case Boat:
                boatController.addWoundObject(woundObject);
                break;
            case Siege_Weapon:
                catapultController.addWoundObject(woundObject);
                break;
        }
    }

    public void stopGame() {
        isExplosion = false;
        isAttackCore = false;

        boolean isNotRepository = false;

        if (isPause) {
            if (worldModelsController != null) {
                worldModelsController.clearEffects();
                worldModelsController.setLoadingCompleted(false);
                worldModelsController.cancelTimerForCheckedFPS();
                ModelsCreatorByTypeController.ourInstance().disabledInstancing();
            }
        }

        // There is an early return when there is no save repository, when it is not saved, or when
        // the world is not saved. In those cases controllers are not paused and batches are not
        // released. The world-model cleanup above has already run when paused.
        if (GameEngineController.getSave3DRepository() == null || !GameEngineController.getSave3DRepository().isSaved()) {
            isNotRepository = true;
        }

        if (GameEngineController.getSave3DRepository() != null) {
            if (!isNotRepository) {
                if (!GameEngineController.getSave3DRepository().isSavedWorld()) {
                    isNotRepository = true;
                }
            }
        }

        if (isNotRepository) {
            return;
        }

        if (isQueuePlayer && isMovingUnits) {
            unSelectedCell(null);
            // The stored cell is reset to -1, -1 unless settings report a selection.
            if (!UserSettingsController.getInstance().isSelected()) {
                UserSettingsController.saveSelectedCell(-1, -1);
            }
            cellController.setSelectedCell(null);
        }

        // Batches are released only when pausing, so a stop without pause keeps them for reuse.
        if (decalBatch != null && isPause) {
            decalBatch = null;
        }

        if (flexBatch != null && isPause) {
            flexBatch.dispose();
            flexBatch = null;
        }

        if (isPause) {
            if (interactiveController.getStep() == 3) {
                if (interactiveController.hideUserDetachment) {
                    backHideUserDetachment();
                } else {
                    // This returns the first bot swordsman detachment marked Act.TEST to its start
                    // cell stored in shared preferences. The old cell's index is cleared to -1
                    // before the detachment moves, and the start cell then gets the stored index
                    // back.
                    if (swordsmanController.baseCollections.get(Side.BOT) != null &&
                            swordsmanController.baseCollections.get(Side.BOT).size() > 0
                            && swordsmanController.baseCollections.get(Side.BOT).get(0).getAct() == Act.TEST) {
                        Cell cell = swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment();
                        cellController.getCells()[cell.getColumn()][cell.getRow()]
                                .setIndexDetachment(-1);
                        swordsmanController.baseCollections.get(Side.BOT).get(0).setCellDetachment(cellController.getCells()
                                [GameEngineController.getShared().getInt("botStartColumn", -1)][GameEngineController.getShared().getInt("botStartRow", -1)]);
                        swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().setIndexDetachment(GameEngineController.getShared().getInt("botIndex", -1));
                    }
                }
            }
            // When paused, every unit controller is paused and set back to default speed, and the
            // sprite batch is disposed.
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

            if (spriteBatch != null) {
                spriteBatch.dispose();
                spriteBatch = null;
            }
        }
    }

    /**
     * True as soon as any player detachment of any unit type still has steps left. Null
     * controllers and null collections are skipped.
     */
    public boolean isPlayerMovesLeft(boolean isPass) {
        if (archerController != null && archerController.baseCollections != null && archerController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment u : archerController.baseCollections.get(Side.PLAYER)) {
                if (u.getCountStep() > 0) {
                    return true;
                }
            }
        }
        if (swordsmanController != null && swordsmanController.baseCollections != null && swordsmanController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment u : swordsmanController.baseCollections.get(Side.PLAYER)) {
                if (u.getCountStep() > 0) {
                    return true;
                }
            }
        }
        if (spearmenController != null && spearmenController.baseCollections != null && spearmenController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment u : spearmenController.baseCollections.get(Side.PLAYER)) {
                if (u.getCountStep() > 0) {
                    return true;
                }
            }
        }
        if (riderController != null && riderController.baseCollections != null && riderController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment u : riderController.baseCollections.get(Side.PLAYER)) {
                if (u.getCountStep() > 0) {
                    return true;
                }
            }
        }
        if (catapultController != null && catapultController.baseCollections != null && catapultController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment u : catapultController.baseCollections.get(Side.PLAYER)) {
                if (u.getCountStep() > 0) {
                    return true;
                }
            }
        }
        if (boatController != null && boatController.baseCollections != null && boatController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment u : boatController.baseCollections.get(Side.PLAYER)) {
                if (u.getCountStep() > 0) {
                    return true;
                }
            }
        }
        // Side effect: when no player detachment has steps left and isPass is true, the turn goes
        // to the bot before false is returned.
        if (isPass) {
            passingTheTurnToTheBot();
        }
        return false;
    }

    /**
     * True if any bot detachment can still act this turn. Controllers or collections that are null
     * are skipped.
     */
    public boolean isBotDetachmentAllowedLeft() {

        if (archerController != null && archerController.baseCollections != null && archerController.baseCollections.get(Side.BOT) != null) {
            for (Detachment u : archerController.baseCollections.get(Side.BOT)) {
                if (u.getCountStep() > 0 && u.isAllowed()) {
                    return true;
                }
            }
        }
        if (swordsmanController != null && swordsmanController.baseCollections != null && swordsmanController.baseCollections.get(Side.BOT) != null) {
            for (Detachment u : swordsmanController.baseCollections.get(Side.BOT)) {
                if (u.getCountStep() > 0 && u.isAllowed()) {
                    return true;
                }
            }
        }
        if (spearmenController != null && spearmenController.baseCollections != null && spearmenController.baseCollections.get(Side.BOT) != null) {
            for (Detachment u : spearmenController.baseCollections.get(Side.BOT)) {
                if (u.getCountStep() > 0 && u.isAllowed()) {
                    return true;
                }
            }
        }
        if (riderController != null && riderController.baseCollections != null && riderController.baseCollections.get(Side.BOT) != null) {
            for (Detachment u : riderController.baseCollections.get(Side.BOT)) {
                if (u.getCountStep() > 0 && u.isAllowed()) {
                    return true;
                }
            }
        }
        if (catapultController != null && catapultController.baseCollections != null && catapultController.baseCollections.get(Side.BOT) != null) {
            for (Detachment u : catapultController.baseCollections.get(Side.BOT)) {
                // Catapults count while they have steps, whatever isAllowed returns, unlike the
                // other bot unit types.
                if (u.getCountStep() > 0) {
                    return true;
                }
            }
        }
        if (boatController != null && boatController.baseCollections != null && boatController.baseCollections.get(Side.BOT) != null) {
            for (Detachment u : boatController.baseCollections.get(Side.BOT)) {
                // && binds tighter than ||, so this reads (steps left and behaviour not 1) or
                // (behaviour 1 and not every user detachment a spy). Under behaviour 1 a bot boat
                // counts as able to act even with zero steps.
                if ((u.getCountStep() > 0 && currentBehavior != 1) || !isAllDetachmentsUserSpy() && currentBehavior == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * On the player's turn this only schedules the bot once the player has run out of steps. On
     * the bot's turn it always schedules it.
     */
    public void whoseMove() {
        if (isQueuePlayer) {
            if (!isPlayerMovesLeft(true)) {
                // Waits 1 s and then re-checks idleness, because animations, selection, pause or a
                // dialog may change in the meantime.
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        if (isAllAnimationEnded()) {
                            if (isActive() == 0) {
                                if (!isPause && !dialogMilitary) {
                                    if (!isCallBot) {
                                        moveBot();
                                    }
                                }
                            }
                        }
                    }
                }, 1);
            }
        } else {
            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    if (isAllAnimationEnded()) {
                        if (isActive() == 0) {
                            if (!isPause && !dialogMilitary) {
                                if (!isCallBot) {
                                    moveBot();
                                }
                            }
                        }
                    }
                }
            }, 1);
        }
    }

    /**
     * Needs all six controllers to be set. A negative count is treated as finished.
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
        return boatController.countAnim <= 0;
    }

    /**
     * Unlike isAllAnimationEnded, this tolerates controllers that are not created.
     */
    public void setDefaultCountAnim() {
        if (archerController != null) {
            archerController.countAnim = 0;
        }
        if (swordsmanController != null) {
            swordsmanController.countAnim = 0;
        }
        if (spearmenController != null) {
            spearmenController.countAnim = 0;
        }
        if (riderController != null) {
            riderController.countAnim = 0;
        }
        if (catapultController != null) {
            catapultController.countAnim = 0;
        }
        if (boatController != null) {
            boatController.countAnim = 0;
        }
    }

    /**
     * Total number of selected detachments across all unit types, so 0 means nothing is selected.
     * A controller whose baseCollections is null adds 0 whatever its selection holds.
     */
    public int isActive() {
        int sum = 0;
        if (archerController.baseCollections != null && archerController.selectedDetachment.size() > 0) {
            sum += archerController.selectedDetachment.size();
        }
        if (swordsmanController.baseCollections != null && swordsmanController.selectedDetachment.size() > 0) {
            sum += swordsmanController.selectedDetachment.size();
        }
        if (spearmenController.baseCollections != null && spearmenController.selectedDetachment.size() > 0) {
            sum += spearmenController.selectedDetachment.size();
        }
        if (riderController.baseCollections != null && riderController.selectedDetachment.size() > 0) {
            sum += riderController.selectedDetachment.size();
        }
        if (catapultController.baseCollections != null && catapultController.selectedDetachment.size() > 0) {
            sum += catapultController.selectedDetachment.size();
        }
        if (boatController.baseCollections != null && boatController.selectedDetachment.size() > 0) {
            sum += boatController.selectedDetachment.size();
        }
        return sum;
    }

    public void callBackAfterDamageAnimation() {
        // The turn button is re-enabled only on the player's turn and only once nothing is
        // selected and every controller has finished animating.
        GameEngineController.runOnUiThread(() -> {
            if (Map3DActivity.instance != null && isQueuePlayer && isActive() == 0 && isAllAnimationEnded()) {
                Map3DActivity.instance.enabledTurnButton();
            }
        });
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                // Hands the turn over only when nothing is selected, the game is not paused, and
                // the side to move has no usable detachments left.
                if ((isActive() == 0 && !ourInstance().isPause && ourInstance().isQueuePlayer && !ourInstance().isPlayerMovesLeft(false))) {
                    passingTheTurnToTheBot();
                } else if ((isActive() == 0 && !ourInstance().isPause && !ourInstance().isQueuePlayer && !ourInstance().isBotDetachmentAllowedLeft())) {
                    passingTheTurnToThePlayer();
                }
                // Any one of three conditions asks the bot to move, including the case where the
                // player simply has no steps left. moveBot repeats its own checks on selection,
                // dialog and isCallBot, so an extra call here does nothing while a move is
                // running.
                if ((!ourInstance().isPause && !ourInstance().isQueuePlayer)
                        || !ourInstance().isPlayerMovesLeft(false)
                        || (!ourInstance().dialogMilitary && ourInstance().isAllAnimationEnded()
                        && ourInstance().isActive() == 0 && !ourInstance().isCallBot
                        && !ourInstance().isPause && !ourInstance().isQueuePlayer)) {
                    ourInstance().moveBot();
                }
            }
        }, currentBehavior != 2 ? 0.5f : 1.5f);
    }

    /**
     * Cancels any pending delayed retry first, so a botTimer task scheduled by resumeGame cannot
     * start a second move after this one.
     */
    public void moveBot() {
        removeTask();
        if (this.isActive() == 0 && !this.dialogMilitary) {
            if (!isCallBot) {
                // Set before dispatching so that the repeated calls from timers and damage
                // callbacks return early while this move is in progress. Here it is cleared only
                // in the branch where the bot has nothing to do.
                isCallBot = true;
                // isTakeTheTurn lets the bot act even when none of its detachments has steps left.
                if (isBotDetachmentAllowedLeft() || isTakeTheTurn) {
                    // Choice of action: if every player unit is dead, or only spies remain and the
                    // player boat is alive, the boat is attacked. If only spies remain and there
                    // is no boat, the bot hunts them. Otherwise it makes a normal queued attack.
                    if (isAllDeathPlayer(false) || (isAllDetachmentsUserSpy() && boatPlayerLive())) {
                        destroyBoat();
                    } else if (isAllDetachmentsUserSpy() && !boatPlayerLive()) {
                        findAndKill();
                    } else {
                        queueAttackBot();
                    }
                } else {
                    if (!isQueuePlayer) {
                        isCallBot = false;
                        passingTheTurnToThePlayer();
                        setMovingUnits(false);
                    } else {
                        isCallBot = false;
                    }
                }
            }
        }
    }

    /**
     * Returns 0 for any unit type without a controller case.
     */
    public float getAnimSpeed(TypeObjects objects) {
        switch (objects) {
            case Spearmen:
                return spearmenController.animationSpeed;
            case Archer:
                return archerController.animationSpeed;
            case Swordsman:
                return swordsmanController.animationSpeed;
            case Rider:
                return riderController.animationSpeed;
            case Boat:
                return boatController.animationSpeed;
            case Siege_Weapon:
                return catapultController.animationSpeed;
        }
        return 0;
    }

    /**
     * Returns 0 for any unit type without a controller case.
     */
    public float getmoveSpeed(TypeObjects objects) {
        switch (objects) {
            case Spearmen:
                return spearmenController.moveSpeed;
            case Archer:
                return archerController.moveSpeed;
            case Swordsman:
                return swordsmanController.moveSpeed;
            case Rider:
                return riderController.moveSpeed;
            case Boat:
                return boatController.moveSpeed;
            case Siege_Weapon:
                return catapultController.moveSpeed;
        }
        return 0;
    }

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
     * True when either side is down to a single detachment and that detachment is DEAD. For
     * example, one dead player archer and no other player units gives true. Needs baseCollections
     * set on every controller.
     */
    private boolean isLastUnitAndDead() {
        CopyOnWriteArrayList<Detachment> playerList = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<Detachment> botList = new CopyOnWriteArrayList<>();
        if (archerController.baseCollections.get(Side.BOT) != null && archerController.baseCollections.get(Side.BOT).size() > 0) {
            botList.addAll(archerController.baseCollections.get(Side.BOT));
        }
        if (swordsmanController.baseCollections.get(Side.BOT) != null && swordsmanController.baseCollections.get(Side.BOT).size() > 0) {
            botList.addAll(swordsmanController.baseCollections.get(Side.BOT));
        }
        if (spearmenController.baseCollections.get(Side.BOT) != null && spearmenController.baseCollections.get(Side.BOT).size() > 0) {
            botList.addAll(spearmenController.baseCollections.get(Side.BOT));
        }
        if (riderController.baseCollections.get(Side.BOT) != null && riderController.baseCollections.get(Side.BOT).size() > 0) {
            botList.addAll(riderController.baseCollections.get(Side.BOT));
        }
        if (catapultController.baseCollections.get(Side.BOT) != null && catapultController.baseCollections.get(Side.BOT).size() > 0) {
            botList.addAll(catapultController.baseCollections.get(Side.BOT));
        }
        if (boatController.baseCollections.get(Side.BOT) != null && boatController.baseCollections.get(Side.BOT).size() > 0) {
            botList.addAll(boatController.baseCollections.get(Side.BOT));
        }
        if (archerController.baseCollections.get(Side.PLAYER) != null && archerController.baseCollections.get(Side.PLAYER).size() > 0) {
            playerList.addAll(archerController.baseCollections.get(Side.PLAYER));
        }
        if (swordsmanController.baseCollections.get(Side.PLAYER) != null && swordsmanController.baseCollections.get(Side.PLAYER).size() > 0) {
            playerList.addAll(swordsmanController.baseCollections.get(Side.PLAYER));
        }
        if (spearmenController.baseCollections.get(Side.PLAYER) != null && spearmenController.baseCollections.get(Side.PLAYER).size() > 0) {
            playerList.addAll(spearmenController.baseCollections.get(Side.PLAYER));
        }
        if (riderController.baseCollections.get(Side.PLAYER) != null && riderController.baseCollections.get(Side.PLAYER).size() > 0) {
            playerList.addAll(riderController.baseCollections.get(Side.PLAYER));
        }
        if (catapultController.baseCollections.get(Side.PLAYER) != null && catapultController.baseCollections.get(Side.PLAYER).size() > 0) {
            playerList.addAll(catapultController.baseCollections.get(Side.PLAYER));
        }
        if (boatController.baseCollections.get(Side.PLAYER) != null && boatController.baseCollections.get(Side.PLAYER).size() > 0) {
            playerList.addAll(boatController.baseCollections.get(Side.PLAYER));
        }
        if (playerList.size() == 1 && playerList.get(0).getAct() == Act.DEAD) {
            return true;
        }
        return (botList.size() == 1 && botList.get(0).getAct() == Act.DEAD);
    }

    public void resumeGame() {
        // When a side's last unit has died, everything here is skipped except clearing the pause
        // flag and the stored passing flag.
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

                    if (!Map3DActivity.instance.isAnimateRun()) {
                        if (!isQueuePlayer) {
                            if (UserSettingsController.getInstance().getButtonPressStart()) {
                                GameEngineController.runOnUiThread(() -> {
                                    Map3DActivity.instance.startAnimation();
                                    Map3DActivity.instance.setEmptyTimeIcon();
                                });
                            }
                        }
                    }
                }

                // isPause still holds the state from before the resume. It is cleared only at the
                // end of this method.
                if (isPause) {
                    isFire = false;
                    boatController.resume();
                    archerController.resume();
                    swordsmanController.resume();
                    spearmenController.resume();
                    catapultController.resume();
                    riderController.resume();
                    // A step of -1 from the interactive controller means no selection should
                    // survive the pause.
                    if (interactiveController.getStep() == -1) {
                        clearAllSelected();
                    }
                } else {
                    // If the pause fell exactly when a side ran out of usable detachments, the
                    // turn is passed now.
                    if (ourInstance().isQueuePlayer && !ourInstance().isPlayerMovesLeft(false) && isActive() == 0) {
                        ourInstance().passingTheTurnToTheBot();
                    } else if (!ourInstance().isQueuePlayer && !ourInstance().isBotDetachmentAllowedLeft() && isActive() == 0) {
                        ourInstance().passingTheTurnToThePlayer();
                    }
                }
                Gdx.graphics.setContinuousRendering(true);
                if (isPause) {
                    // After a real pause the bot's move is restarted with a fixed 2 s delay.
                    if (!isQueuePlayer && isActive() == 0 && !this.isEndGame) {
                        Timer.schedule(new Timer.Task() {
                            @Override
                            public void run() {
                                moveBot();
                            }
                        }, 2);
                    }
                } else {
                    if (!isQueuePlayer) {
                        // Resets each controller's bot timer before deciding whether to move now
                        // or retry later.
                        clearTimerBot();
                        if (!isCallBot && !dialogMilitary && !isQueuePlayer && isActive() == 0 && !this.isEndGame && UserSettingsController.getInstance().getButtonPressStart()) {
                            moveBot();
                        } else if (UserSettingsController.getInstance().getButtonPressStart()) {
                            removeTask();
                            // Only one retry is kept in botTimer. removeTask or moveBot cancels
                            // it.
                            botTimer = Timer.schedule(new Timer.Task() {
                                @Override
                                public void run() {
                                    if (!isCallBot && !dialogMilitary && !isQueuePlayer && isActive() == 0 && !isEndGame) {
                                        moveBot();
                                    }
                                    // Cleared after running so that removeTask does not cancel a
                                    // task that has already finished.
                                    botTimer = null;
                                }
                            }, 2);
                        }
                    }

                }
            }
        }
        // Runs on every path, including the last-unit-dead path. The persisted "isPassing" flag is
        // reset as well.
        isPause = false;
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
     * Can be called when no task is pending.
     */
    public void removeTask() {
        if (botTimer != null) {
            botTimer.cancel();
        }
        botTimer = null;
    }

    /**
     * Resets the animation counter of the given detachment's unit type only. Counters of other
     * types are left as they are.
     */
    public void checkAnimCount(Detachment detachment) {
        switch (detachment.getTypeObjects()) {
            case Spearmen:
                if (spearmenController.countAnim != 0) {
                    spearmenController.countAnim = 0;
                }
                break;
            case Archer:
                if (archerController.countAnim != 0) {
                    archerController.countAnim = 0;
                }
                break;
            case Swordsman:
                if (swordsmanController.countAnim != 0) {
                    swordsmanController.countAnim = 0;
                }
                break;
            case Rider:
                if (riderController.countAnim != 0) {
                    riderController.countAnim = 0;
                }
                break;
            case Boat:
                if (boatController.countAnim != 0) {
                    boatController.countAnim = 0;
                }
                break;
            case Siege_Weapon:
                if (catapultController.countAnim != 0) {
                    catapultController.countAnim = 0;
                }
                break;
        }
    }

    /**
     * Boat and catapult controllers may be null here. The other four must be set.
     */
    public void checkAnimCount() {
        if (boatController != null)
            if (boatController.countAnim != 0) {
                boatController.countAnim = 0;
            }
        if (catapultController != null)
            if (catapultController.countAnim != 0) {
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

    public void setToNullTaskBot() {
        boatController.setToNull();
        catapultController.setToNull();
        archerController.setToNull();
        riderController.setToNull();
        spearmenController.setToNull();
        swordsmanController.setToNull();
    }

    /**
     * The selection is read before the bot tasks, attackers and animation counters are reset.
     * Damage is applied only when isCalcDamage is 1, with the second detachment passed as null
     * when just one is selected.
     */
    public void calcDamageAfterPause() {
        ArrayList<Detachment> detachmentArrayList = getSelectedDetachments();
        setToNullTaskBot();
        resetAttackersAndDefence();
        checkAnimCount();
        if (detachmentArrayList.size() > 0) {
            if (isCalcDamage == 1) {
                callRemoveDetach(detachmentArrayList.get(0), detachmentArrayList.size() > 1 ? detachmentArrayList.get(1) : null);
            }
        }
        detachmentArrayList.clear();
    }

    /**
     * Collects detachments from the six unit controllers in a fixed order (archer, swordsman,
     * spearmen, rider, boat, catapult), skipping those whose act is MOVE. Null controllers or
     * lists are skipped. The result is an empty list when nothing qualifies.
     */
    public ArrayList<Detachment> getSelectedDetachments() {

        ArrayList<Detachment> detachments = new ArrayList<>();

        if (archerController != null && archerController.selectedDetachment != null) {
            for (Detachment selectedDetachment : archerController.selectedDetachment) {
                if(selectedDetachment.getAct() != Act.MOVE) {
                    detachments.add(selectedDetachment);
                }
            }
        }
        if (swordsmanController != null && swordsmanController.selectedDetachment != null) {
            for (Detachment selectedDetachment : swordsmanController.selectedDetachment) {
                if(selectedDetachment.getAct() != Act.MOVE) {
                    detachments.add(selectedDetachment);
                }
            }
        }
        if (spearmenController != null && spearmenController.selectedDetachment != null) {
            for (Detachment selectedDetachment : spearmenController.selectedDetachment) {
                if(selectedDetachment.getAct() != Act.MOVE) {
                    detachments.add(selectedDetachment);
                }
            }
        }
        if (riderController != null && riderController.selectedDetachment != null) {
            for (Detachment selectedDetachment : riderController.selectedDetachment) {
                if(selectedDetachment.getAct() != Act.MOVE) {
                    detachments.add(selectedDetachment);
                }
            }
        }
        if (boatController != null && boatController.selectedDetachment != null) {
            for (Detachment selectedDetachment : boatController.selectedDetachment) {
                if(selectedDetachment.getAct() != Act.MOVE) {
                    detachments.add(selectedDetachment);
                }
            }
        }
        if (catapultController != null && catapultController.selectedDetachment != null) {
            for (Detachment selectedDetachment : catapultController.selectedDetachment) {
                if(selectedDetachment.getAct() != Act.MOVE) {
                    detachments.add(selectedDetachment);
                }
            }
        }


        // the side whose turn it is goes first
        if (detachments.size() > 0 && ((isQueuePlayer && detachments.get(0).getSide() == Side.BOT)
                || (!isQueuePlayer && detachments.get(0).getSide() == Side.PLAYER) )) {
            Collections.reverse(detachments);
        }
        return detachments;
    }

    /**
     * Dispatches by the first detachment's type. Types not listed are ignored.
     */
    private void callRemoveDetach(Detachment detachmentA, Detachment detachmentT) {
        switch (detachmentA.getTypeObjects()) {
            case Spearmen:
                spearmenController.removeDeadUnitsOfScene(detachmentA, detachmentT, -1);
                break;
            case Archer:
                archerController.removeDeadUnitsOfScene(detachmentA, detachmentT, -1);
                break;
            case Swordsman:
                swordsmanController.removeDeadUnitsOfScene(detachmentA, detachmentT, -1);
                break;
            case Rider:
                riderController.removeDeadUnitsOfScene(detachmentA, detachmentT, -1);
                break;
            case Boat:
                boatController.removeDeadUnitsOfScene(detachmentA, detachmentT, -1);
                break;
            case Siege_Weapon:
                catapultController.removeDeadUnitsOfScene(detachmentA, detachmentT, -1);
                break;
        }
    }

    public void swapPositionByType(Detachment detachment, Cell cell) {
        switch (detachment.getTypeObjects()) {
            case Spearmen:
                spearmenController.swapPosition(detachment, cell);
                break;
            case Archer:
                archerController.swapPosition(detachment, cell);
                break;
            case Swordsman:
                swordsmanController.swapPosition(detachment, cell);
                break;
            case Rider:
                riderController.swapPosition(detachment, cell);
                break;
            case Boat:
                boatController.swapPosition(detachment, cell);
                break;
            case Siege_Weapon:
                catapultController.swapPosition(detachment, cell);
                break;
        }
    }

    /**
     * Falls back to the controller's own targetDetachment when no target is passed. Nothing
     * happens if both are null.
     */
    public void callCheckedHP(Detachment detachmentA, Detachment detachmentT) {
        switch (detachmentA.getTypeObjects()) {
            case Spearmen:
                if (detachmentT != null || spearmenController.targetDetachment != null) {
                    spearmenController.checkedHP(detachmentA, detachmentT == null ? spearmenController.targetDetachment : detachmentT);
                }
                break;
            case Archer:
                if (detachmentT != null || archerController.targetDetachment != null) {
                    archerController.checkedHP(detachmentA, detachmentT == null ? archerController.targetDetachment : detachmentT);
                }
                break;
            case Swordsman:
                if (detachmentT != null || swordsmanController.targetDetachment != null) {
                    swordsmanController.checkedHP(detachmentA, detachmentT == null ? swordsmanController.targetDetachment : detachmentT);
                }
                break;
            case Rider:
                if (detachmentT != null || riderController.targetDetachment != null) {
                    riderController.checkedHP(detachmentA, detachmentT == null ? riderController.targetDetachment : detachmentT);
                }
                break;
            case Boat:
                if (detachmentT != null || boatController.targetDetachment != null) {
                    boatController.checkedHP(detachmentA, detachmentT == null ? boatController.targetDetachment : detachmentT);
                }
                break;
            case Siege_Weapon:
                if (detachmentT != null || catapultController.targetDetachment != null) {
                    catapultController.checkedHP(detachmentA, detachmentT == null ? catapultController.targetDetachment : detachmentT);
                }
                break;
        }

    }

    public void close3dMap() {
        // Disposes only while the shared flag isDispose is false or absent.
        if (!GameEngineController.getShared().getBoolean("isDispose", false)) {
            dispose();
        }
    }

    public void randTypeObjectArmy(Cell cell) {
        // Advances the interactive step only when it is exactly 2.
        if (interactiveController.getStep() == 2) {
            interactiveController.incStep();

        }

        Detachment detachment = swordsmanController.setBotDetachmentToCell(cell);

        // Later checks override earlier ones, so any column difference wins over the row
        // difference. LEFT remains only when the row difference is zero or negative and the
        // columns match.
        Position p = Position.LEFT;
        if (cell.getRow() - detachment.getCellDetachment().getRow() > 0) {
            p = Position.RIGHT;
        }
        if (cell.getColumn() - detachment.getCellDetachment().getColumn() < 0) {
            p = Position.TOP;
        }
        if (cell.getColumn() - detachment.getCellDetachment().getColumn() > 0) {
            p = Position.DOWN;
        }

        detachment.setDirection(p);

        for (int i = 0; i < detachment.getInfo().size(); i++) {

            Vector3 controlPointUnits = controlPointOnMap.getControlPointUnits(detachment.getDirection(),
                    i, detachment.getCellDetachment(),
                    detachment.getInfo().size(), detachment.getInfo().get(0).getTypeObjects());

            // Only RIGHT uses right-hand positions; every other direction uses left-hand ones.
            // TypeObjects.Swordsman is passed for every unit.
            detachment.getGuns().get(i).setPosition(detachment.getDirection() ==
                    Position.RIGHT ?
                    controlPointOnMap.getPositionRightHand(controlPointUnits, TypeObjects.Swordsman,
                            detachment.getCellDetachment().getGround(), detachment.getInfo().size()) :
                    controlPointOnMap.getPositionLeftHand(controlPointUnits, TypeObjects.Swordsman,
                            detachment.getCellDetachment().getGround(), detachment.getInfo().size()));
        }

        swordsmanController.switchDirection(detachment.getCellDetachment(), detachment);
        interactiveController.setBot(detachment);
        detachment.getTestDecalActors().setRender(true);
        CloseGridController.ourInstance().addSwordsUnderBotsUnits(detachment.getCellDetachment());
    }

    public void setIndexesDetachment() {
        // Indexes run on from one controller to the next, all player detachments first and then
        // all bot ones. Reordering these calls renumbers every detachment.
        int index = archerController.setIndex(0, Side.PLAYER);
        index = swordsmanController.setIndex(index, Side.PLAYER);
        index = spearmenController.setIndex(index, Side.PLAYER);
        index = boatController.setIndex(index, Side.PLAYER);
        index = riderController.setIndex(index, Side.PLAYER);
        index = catapultController.setIndex(index, Side.PLAYER);

        index = archerController.setIndex(index, Side.BOT);
        index = swordsmanController.setIndex(index, Side.BOT);
        index = spearmenController.setIndex(index, Side.BOT);
        index = boatController.setIndex(index, Side.BOT);
        index = riderController.setIndex(index, Side.BOT);
        index = catapultController.setIndex(index, Side.BOT);

        // -1 marks an unset value, so the total from the first call is kept and later calls do not
        // overwrite it.
        if(GameEngineController.getShared().getInt("sumIndex", -1) == -1)
            GameEngineController.getShared().edit().putInt("sumIndex", index).apply();

        // Restores the saved selection only while the world models are not done. A waiting
        // detachment also gets its close grid and bot selection rebuilt.
        if(UserSettingsController.getInstance().setSelectedCellAfterSave()
                && !worldModelsController.isDone()) {
            selectedCell(cellController.getSelectedCell(), true);

            if(selectedDetachments != null && selectedDetachments.getAct() != null) {
                if(selectedDetachments.getAct() == Act.WAIT) {
                    updateCloseGrid(cellController.getSelectedCell(), selectedDetachments.getCountStep(), selectedDetachments.getCountStep());
                    selectBotDetachment(selectedDetachments);
                }
            }
        }
    }

    public void createBang(Cell cell) {
        isExplosion = true;
        Matrix4 m = new Matrix4();
        m.idt();
        // Centres the explosion on the cell in x and z, at the cell's y.
        m.setToTranslation(new Vector3((cell.getX() + cell.getX2()) / 2,
                cell.getY(),
                (cell.getZ() + cell.getZ2()) / 2));
        groundExplosion.getControllers().first().transform.set(m);

        if (cell.isThereAnImageOfAnExplosion()) cellController.createExplosionOnCell(cell);
    }

    public void trnCircle(Cell cell) {
        // Places the circle 197.5 units in from the cell's X2/Z2 corner on both axes, at height
        // 1.5.
        cloudBorderController.setTranslateCircleUnderUnit(
                new Vector3(cell.getX2() - 197.5f, 1.5f, cell.getZ2() - 197.5f));
    }

    @Override
    public boolean touchDown(float x, float y, int pointer, int button) {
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

    @Override
    public boolean pan(float x, float y, float deltaX, float deltaY) {

        // Ignored while a zoom is in progress, before the camera exists, or after the game ends.
        if (!isZoom && camera != null && !isEndGame) {

            float dX = (deltaX - dragX);

            dX = dX / Gdx.graphics.getWidth();
            float dY = (dragY - deltaY) / Gdx.graphics.getHeight();

            dragX = (int) dX;
            dragY = (int) dY;

            // Scales a fraction of the screen to world units, so a drag across the full width
            // moves 3000 units. x is negated so the map follows the finger.
            dX = -dX * 3000;
            dY = dY * 3000;

            float x3D = position.x + dX;
            float z3D = position.z + dY;

            // Clamps to the bounds that zoom() last set for the current height.
            if (x3D < Map3DConstants.leftX) {
                x3D = Map3DConstants.leftX;
            } else if (x3D > Map3DConstants.rightX) {
                x3D = Map3DConstants.rightX;
            }
            if (z3D < Map3DConstants.topZ) {
                z3D = Map3DConstants.topZ;
            } else if (z3D > Map3DConstants.bottomZ) {
                z3D = Map3DConstants.bottomZ;
            }

            camera.position.set(x3D, camera.position.y, z3D);
            // The 2D cloud layer uses the negated z as its y.
            cloud2d.setPosition(x3D, -z3D);
            // Keeps the cached position equal to the camera so the next zoom starts from it.
            position.set(camera.position);
            camera.update();
        }

        return false;
    }

    @Override
    public boolean panStop(float x, float y, int pointer, int button) {
        isZoom = false;
        return false;
    }

    @Override
    public boolean zoom(float initialDistance, float distance) {

        if (camera != null && !isEndGame) {

            float dZ = initialDistance - distance;

            // Height changes by a tenth of the change in pinch distance. Fingers spreading by 200
            // pixels lower the camera by 20 units, and pinching in raises it.
            position.add(dragX, dZ * 0.1f, dragY);


            // Heights from 1050 to 2640 map to a tilt of -40 at the bottom and about -70.1 at the
            // top, because 1590 / 52.8 ≈ 30.1 and 40 is added.
            if (position.y >= 1050f && position.y <= 2640f) {

                // Up and direction are reset first so rotateAround tilts from a level view.
                // Without the reset, each zoom event would add its angle to the previous one.
                resetCamera();

                // tilt angle grows with camera height
                float delta = -((position.y - 1050f) / 52.8f + 40f);

                // delta drops below -60 once the height passes 1050 + 20 * 52.8 = 2106, so the
                // near plane is 1000 above that height and 400 below it.
                if (delta < -60) {
                    camera.near = 1000f;
                } else {
                    camera.near = 400f;
                }

                // These pan bounds are shared static values read by pan(), so the change outlasts
                // this zoom.
                if (delta > -71) {

                    Map3DConstants.bottomZ = 2700f;
                    Map3DConstants.leftX = -3300f;
                    Map3DConstants.rightX = 3300f;
                } else {
                    Map3DConstants.bottomZ = 1500f;
                    Map3DConstants.leftX = -2000f;
                    Map3DConstants.rightX = 2000f;
                }

                camera.rotateAround(camera.position, Vector3.X, delta);
                // Blocks pan() until panStop or pinchStop clears the flag, so a pinch does not
                // also slide the map.
                isZoom = true;

                healthController.updateDecalBatch(delta);
                currentAxis = delta;
            } else if (position.y > 2640f) {
                resetCamera();
                camera.rotateAround(camera.position, Vector3.X, Map3DConstants.CAMERA_ANGLE);
                camera.position.set(camera.position.x, 2640f, camera.position.z);
                position.set(camera.position.x, 2640f, camera.position.z);

                healthController.updateDecalBatch(Map3DConstants.CAMERA_ANGLE);

                camera.near = 1000f;

                Map3DConstants.bottomZ = 2500f;

            } else {

                // Below the range, the height is pinned at 1050 without resetting orientation, so
                // the last tilt stays and the decals get that same tilt from currentAxis.
                camera.position.set(camera.position.x, 1050f, camera.position.z);
                position.set(camera.position.x, 1050f, camera.position.z);

                healthController.updateDecalBatch(currentAxis);
            }

            camera.update();
        }
        // Returning true consumes the zoom gesture, unlike the other gesture handlers here.
        return true;
    }

    private void resetCamera() {
        if (camera == null || camera.up == null || camera.direction == null || isEndGame) {
            return;
        }

        camera.up.set(0, 1, 0);
        camera.direction.set(0, 0, -1);
    }

    @Override
    public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
        return false;
    }

    @Override
    public void pinchStop() {
        isZoom = false;
    }

    @Override
    public void show() {
    }

    @Override
    public void hide() {
    }

    private void clearAllDetachments() {
    }

    public void clearAllSelected() {
    }

    public void hideBotDetachments() {
    }

    @Override
    public void completed() {
        // Bullet objects are created here, once initialisation is reported complete.
        closestRayResultCallback = new ClosestRayResultCallback(Vector3.Zero, Vector3.Z);

        debugDrawer = new DebugDrawer();
        // Mode 2 is Bullet's AABB drawing mode.
        debugDrawer.setDebugMode(2);
        worldModelsController.getCollisionWorld().setDebugDrawer(debugDrawer);
    }

}
