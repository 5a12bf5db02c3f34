package com.garvavo.kievanrus.controllers;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.FPSLogger;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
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
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.FontFactory;
import com.garvavo.kievanrus.helperClass.SoundManager;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.core.MyGdxGame;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.shaders.FireShader;
import com.garvavo.kievanrus.shaders.HalfBlackPlato;
import com.garvavo.kievanrus.shaders.HealthShader;
import com.garvavo.kievanrus.shaders.WaveShader;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameController implements Screen, GestureDetector.GestureListener,
        BulletInitComplete {

    /**
     * Holds the last instance built with the no-argument constructor. The three-argument
     * constructor never assigns it, so ourInstance() does not see instances made that way.
     */
    private static GameController gameController;

    private static final int FRAME_COLS = 3, FRAME_ROWS = 10;

    public EnumMap<TypeObjects, BigInteger[]> armyPotentials;
    public SpriteBatch spriteBatch;
    public SpriteBatch batch;
    public FontFactory fontFactory;
    public Environment environment;
    public SoundManager soundManager;

    public BoatController boatController;
    public ArcherController archerController;
    public SwordsmanController swordsmanController;
    public SpearmenController spearmenController;
    public RiderController riderController;
    public PlatoController platoController;
    public WorldModelsController worldModelsController;
    public ArrayList<Integer> showCatapult;
    public CatapultController catapultController;
    public Interactive3DController interactiveController;
    public CloseGridController closeGridController;
    public CloudBorderController cloudBorderController;
    public CellController cellController;
    public HealthController healthController;

    public Detachment selectedDetachments;
    /**
     * Iterators over this list work on a snapshot, so detachments can be added or removed while
     * another loop walks the list without a ConcurrentModificationException.
     */
    public CopyOnWriteArrayList<Detachment> playerList;
    public HalfBlackPlato halfBlackPlato;

    public int invasionId;
    private EnumMap<TypeObjects, Integer> countDetachments;
    private EnumMap<TypeObjects, Integer> countDetachmentsBot;

    public boolean dialogMilitary;
    public boolean isPause;
    public boolean isTakeTheTurn;
    /**
     * Starts false and is private. Only code inside this class changes it.
     */
    private boolean isZoom = false;
    private float currentAxis = 0f;
    public ClosestRayResultCallback closestRayResultCallback;
    private boolean isExplosion = false;
    public int indexTargetDetachment = -1;
    private boolean isMovingUnits = false;
    public PerspectiveCamera camera;
    public CameraGroupStrategy cameraGroupStrategy;
    private ControlPointOnMap controlPointOnMap;
    public int currentBehavior = 0;
    /**
     * Defaults to true, so the game counts as running until setGameRunning(false) is called.
     */
    private boolean isGameRunning = true;
    public boolean isPlayerWin = false;
    /**
     * Starts true, so the player's side has the first turn unless this is changed before play
     * begins.
     */
    public boolean isQueuePlayer = true;
    private int dragX, dragY;
    public boolean isInit = true;
    // Autosaves the game every 15 seconds while it is not paused
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Once paused, the runnable does not post itself again, so autosaving stops until
            // something posts it anew. Inside this branch saveGame always receives false.
            if (!isPause) {
                saveGame(isPause);
                // The runnable reschedules itself after each save instead of running on a fixed
                // rate, so a slow save pushes the next one back.
                TimerController.postDelayed(this, 15000L);
            }
        }
    };
    private Timer.Task botTimer;
    public boolean isFire = false;
    private boolean isSeaUp = false;
    public Quad3D sea;
    public boolean isBoatAlone = true;
    private boolean SkipSpiesDetachmentsUser = false;

    private AssetManager assetManager;

    public ModelInstance fireBatch2;
    public Sprite fireSprite;
    public float timeFire;
    private float time;

    private GLProfiler glProfiler;
    private DebugDrawer debugDrawer;
    private FPSLogger fpsLogger;

    private FlexBatch flexBatch;
    private ModelBatch modelBatch;
    public Decal decal;
    public DecalBatch decalBatch;

    private WaveShader waveShader;
    private Vector3 position;

    public boolean isEndGame = false;
    public boolean isSpeedActive = false;
    public boolean fighting = false;
    public boolean rangedUnit = false;
    public boolean isPlayerAttack = false;
    public int isCalcDamage = 0;
    public int countDefence = 0;
    public int countAttack = 0;
    public boolean isCallBot = false;
    public boolean isAuto = false;
    public boolean isGoPlayer = false;

    private ShaderProgram fireProgram;
    private FireShader fireShader;
    private Matrix4 fireMatrix;

    private ShapeRenderer shapeRenderer;

    public HealthShader healthShader;

    private ParticleEffect cloud2d;

    public ParticleSystem particleSystem;
    private BillboardParticleBatch billboardParticleBatch;

    public Animation<TextureRegion> bangAnimation;
    public Animation<TextureRegion> woundAnimation;

    private Cell targetForest;
    private ArrayList<Cell> treeCollections;
    private Renderable finishCell;
    public Cell finishCellTree;

    private com.badlogic.gdx.graphics.g3d.particles.ParticleEffect groundExplosion;

    private ModelInstance close;


    public GameController() {
        gameController = this;
    }

    /**
     * The myGdxGame argument is not stored. countDetachmentsBot and armyPotentials stay null here,
     * so they must be assigned before initCountDetachments or initArmyPotential runs, or those
     * methods throw on their first put.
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
     * fireMatrix must already exist. Only the translation part is replaced, and any rotation or
     * scale already in the matrix is kept.
     */
    public void setPositionFire(Vector3 position) {
        fireMatrix.setTranslation(position);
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

    public void setExplosionBang(Cell cell) {
        createBang(cell);
    }

    public PerspectiveCamera getCamera() {
        return camera;
    }

    /**
     * Returns null until the no-argument constructor has run at least once. After that it returns
     * the most recently constructed such instance.
     */
    public static GameController ourInstance() {
        return gameController;
    }

    public float getCurrentAxis() {
        return currentAxis;
    }

    /**
     * Rebuilds the per-type detachment counts for both sides from each controller's
     * baseCollections. Every unit type is always written, with 0 when the collection is null,
     * empty or has no list for that side. All six controllers and countDetachments must be
     * non-null before the call.
     */
    public void initCountDetachments() {

        // The size() > 0 test is redundant with the per-side null check, but it keeps an empty map
        // from being read at all. A side whose list exists but is empty still gets an explicit 0.
        if (archerController.baseCollections != null && archerController.baseCollections.size() > 0 && archerController.baseCollections.get(Side.PLAYER) != null) {
            countDetachments.put(TypeObjects.Archer, archerController.baseCollections.get(Side.PLAYER).size());
            // Any player detachment of a type other than Boat clears isBoatAlone. This method
            // never sets it back to true, so calling it again can only keep it false.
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

        // Boats deliberately leave isBoatAlone untouched. A player fleet made only of boats
        // therefore keeps it true.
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

        // The bot counts go into a separate map and never affect isBoatAlone, which tracks the
        // player's side only.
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
     * For each unit type, sums getPartDetachmentPotential over every InstancedInfo of every
     * detachment on each side, then stores the pair as whole numbers. Each type is always written,
     * and a side with no collection contributes 0. Example: player parts 12.5 and 3.2 sum to 15.7
     * and are stored as 16, while a bot total of 2.5 is stored as 3.
     */
    public void initArmyPotential() {
        // BigDecimal keeps the fractional parts exact while summing, so rounding happens only once
        // per side and type, not once per part.
        BigDecimal army = BigDecimal.ZERO;
        // army accumulates the player's side and army1 the bot's side.
        BigDecimal army1 = BigDecimal.ZERO;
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

        // Index 0 of the stored array is the player's potential and index 1 the bot's. Readers of
        // armyPotentials rely on that order.
        armyPotentials.put(TypeObjects.Archer, new BigInteger[]{
                army.setScale(0, RoundingMode.HALF_UP).toBigInteger(),
                army1.setScale(0, RoundingMode.HALF_UP).toBigInteger()
        });

        // Both sums must be reset before each new type. Otherwise the previous type's totals would
        // be added into this one.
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

}
