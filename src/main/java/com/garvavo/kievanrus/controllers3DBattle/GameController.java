package com.garvavo.kievanrus.controllers3DBattle;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.graphics.g3d.particles.ParticleController;
import com.badlogic.gdx.graphics.g3d.particles.ParticleSystem;
import com.badlogic.gdx.graphics.g3d.particles.batches.BillboardParticleBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.profiling.GLProfiler;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.DebugDrawer;
import com.badlogic.gdx.physics.bullet.collision.ClosestRayResultCallback;
import com.badlogic.gdx.utils.Timer;
import com.cyphercove.flexbatch.FlexBatch;
import com.cyphercove.flexbatch.batchable.Quad3D;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.FontFactory;
import com.garvavo.kievanrus.helperClass.SoundManager;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.shaders.FireShader;
import com.garvavo.kievanrus.shaders.HalfBlackPlato;
import com.garvavo.kievanrus.shaders.WaveShader;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EnumMap;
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
    public Animation<TextureRegion> woundAnimation;
    public CloseGridController closeGridController;
    public Interactive3DController interactiveController;
    public FontFactory fontFactory;
    public SoundManager soundManager;

    public boolean dialogMilitary;

    private int dragX;
    private int dragY;
    private boolean isZoom = false;
    private float currentAxis = 0;
    private float time;
    private boolean isExplosion = false;

    public int indexTargetDetachment = -1;
    public ArrayList<Integer> showCatapult;
    public HealthController healthController;
    private boolean isMovingUnits = false;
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
    public HalfBlackPlato halfBlackPlato;
    public PerspectiveCamera camera;
    public CameraGroupStrategy cameraGroupStrategy;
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
     */
    public EnumMap<TypeObjects, BigInteger[]> armyPotentials;
    private EnumMap<TypeObjects, Integer> countDetachmentsBot;


    /**
     * bot logic
     */
    public boolean fighting = false;
    public boolean rangedUnit = false;
    public boolean isPlayerAttack = false;
    public int isCalcDamage = 0;
    public int countDefence = 0;
    public int countAttack = 0;
    public boolean isCallBot = false;
    public boolean isAuto = false;
    public boolean isAttackCore = false;

    public int invasionId;

    private Timer.Task botTimer;
    private ArrayList<Cell> treeCollections;
    public Cell finishCellTree;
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
        ((ParticleController) fire.getControllers().first()).transform.set(mat);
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


    // saves the game every 15 seconds while not paused
    private final Runnable runnableSaveGame = new Runnable() {
        @Override
        public void run() {
            // The task reschedules itself only inside this branch. Once isPause is true the chain
            // stops, and something outside this task has to post it again. The next delay is
            // counted from the end of saveGame, not from the previous start.
            if (!isPause) {
                saveGame(isPause);
                TimerController.postDelayed(this, 15000L);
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

}
