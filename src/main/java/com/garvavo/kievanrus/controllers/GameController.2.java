package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.FPSLogger;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffectLoader;
import com.badlogic.gdx.graphics.g3d.particles.ParticleShader;
import com.badlogic.gdx.graphics.g3d.particles.ParticleSorter;
import com.badlogic.gdx.graphics.g3d.particles.ParticleSystem;
import com.badlogic.gdx.graphics.g3d.particles.batches.BillboardParticleBatch;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.profiling.GLProfiler;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.cyphercove.flexbatch.FlexBatch;
import com.cyphercove.flexbatch.batchable.Quad3D;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.MapType;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.helperClass.FontFactory;
import com.garvavo.kievanrus.helperClass.PathFactory;
import com.garvavo.kievanrus.helperClass.SoundManager;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.model.ConstantsMap;
import com.garvavo.kievanrus.libgdx.model.ControlPointOnMap;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.shaders.FireShader;
import com.garvavo.kievanrus.shaders.HalfBlackPlato;
import com.garvavo.kievanrus.shaders.HealthShader;
import com.garvavo.kievanrus.shaders.WaveShader;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

public class GameController implements Screen, GestureDetector.GestureListener,
        BulletInitComplete {
    private static GameController gameController;
    public PerspectiveCamera camera;
    private ModelBatch modelBatch;

    public SpriteBatch spriteBatch;
    public DecalBatch decalBatch;
    private ShapeRenderer shapeRenderer;
    public CellController cellController;
    public ParticleSystem particleSystem;
    private BillboardParticleBatch billboardParticleBatch;
    public CatapultController catapultController;
    public RiderController riderController;
    public SpearmenController spearmenController;
    public SwordsmanController swordsmanController;
    public ArcherController archerController;
    public Sprite fireSprite;
    public ModelInstance fireBatch2;
    private Renderable finishCell;
    public boolean isInit = true;

    public void init() {
        // The static reference always points to the most recently initialised controller.
        gameController = this;
        GameEngineController.getShared().edit().putBoolean("isDispose", false).apply();
        if (GameEngineController.getSave3DRepository() == null ||
                !GameEngineController.getSave3DRepository().isSaved()) {
            pause();
        }
        GameEngineController.getSave3DRepository().isWorldSave();
        isCalcDamage = 0;
        // Field of view is 67 degrees and the viewport matches the screen. The camera starts 2640
        // units up and is tilted by CAMERA_ANGLE.
        camera = new PerspectiveCamera(67, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        camera.position.set(0, 2640f, 0);
        camera.rotate(Vector3.X, ConstantsMap.CAMERA_ANGLE);
        // Geometry nearer than 1000 or farther than 12000 units from the camera is clipped.
        // update() must follow these settings for them to take effect.
        camera.far = 12000f;
        camera.near = 1000f;
        isEndGame = false;
        camera.update();

        // The group strategy sorts decals against this camera, so it and the decal batch are built
        // only after the camera is set up.
        cameraGroupStrategy = new CameraGroupStrategy(camera);
        decalBatch = new DecalBatch(cameraGroupStrategy);
        currentAxis = ConstantsMap.CAMERA_ANGLE;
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
        int particleBatchCapacity = 25;
        billboardParticleBatch = new BillboardParticleBatch(ParticleShader.AlignMode.ViewPoint,
                true,
                particleBatchCapacity);
        ParticleSorter.None sorter = new ParticleSorter.None();
        billboardParticleBatch.setSorter(sorter);
        billboardParticleBatch.setCamera(camera);
        particleSystem.add(billboardParticleBatch);
        assetManager = new AssetManager();
        // The load parameter binds the effect's renderers to the batches registered so far, so the
        // billboard batch must be added to the particle system before this line; otherwise the
        // explosion has no batch to draw with.
        ParticleEffectLoader.ParticleEffectLoadParameter param = new
                ParticleEffectLoader.ParticleEffectLoadParameter(particleSystem.getBatches());
        assetManager.load("particleSystem/groundExplosion.pfx",
                com.badlogic.gdx.graphics.g3d.particles.ParticleEffect.class, param);
        assetManager.finishLoading();
        com.badlogic.gdx.graphics.g3d.particles.ParticleEffect particleEffect =
                assetManager.get("particleSystem/groundExplosion.pfx");
        // Only the copy joins the particle system. The loaded effect is disposed once it has been
        // copied.
        groundExplosion = particleEffect.copy();

        // The effect must be initialised before it starts. It is then enlarged 50 times on each
        // axis and lowered 70 units.
        groundExplosion.init();
        groundExplosion.start();
        isTakeTheTurn = false;
        groundExplosion.scale(new Vector3(50, 50, 50));
        groundExplosion.translate(new Vector3(0, -70, 0));
        particleSystem.add(groundExplosion);
        particleEffect.dispose();

        ModelsCreatorByTypeController.ourInstance().loadingModels();

        // This static value is shared, so it is reset to 1845 on every (re)init.
        ConstantsMap.HALF_VALUE_ZOOM = 1845f;
        // This is the camera's own Vector3, not a copy, so moving the camera moves this too. It
        // must be reassigned whenever the camera is replaced.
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
        // countDetachments is kept if it already exists, so player counts survive a re-init. The
        // other two maps start empty each time.
        if (countDetachments == null) {
            countDetachments = new EnumMap<>(TypeObjects.class);
        }
        if (!GameEngineController.getSave3DRepository().isSavedWorld()) {
            clearAllDetachments();
            if (countDetachmentsBot.size() > 0) {
                countDetachmentsBot.clear();
            }
            // Every unit type gets a random bot detachment count from 1 to 3 inclusive. If two
            // unit types map to the same 3D type, the later one overwrites the earlier count.
            for (int i = 0; i < ArmyUnitType.values().length; i++) {
                countDetachmentsBot.put(ArmyUnitFactory.get3DUnitTypeByUnits(ArmyUnitType.values()[i]),
                        MathUtils.random(1, 3));
            }
        }

        DefaultShader.Config config = new DefaultShader.Config();
        // Skinned models drawn by this batch are limited to 50 bone matrices.
        config.numBones = 50;
        modelBatch = new ModelBatch(new DefaultShaderProvider(config), cloudBorderController);
        cloudBorderController = CloudBorderController.ourInstance();

        Invasion invasion = InvasionController.getInstance().getInvasionById(invasionId);
        if (UserSettingsController.getInstance().getStep3dTutorial() == 3) {
            UserSettingsController.saveSelectedCell(-1, -1);
        }
        int countShips, countShipsEnemy;
        if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
            // Атакую
            countShips = invasion.getWarships().intValue();
            List<ArmyUnit> units = InvasionController.getInstance().
                    getDefendingArmyForCountry(invasion.getTargetCountryId());
            ArrayList<ArmyUnit> unitsList = new ArrayList<>(units);

            // -1 means the defending army has no warship entry.
            int ship = ArmyUnitFactory.getIndexByType(unitsList, ArmyUnitType.WARSHIP);
            if (ship > -1) { // Защищаются
                // A fractional amount is cut toward zero, so 12.7 warships count as 12.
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
                // intValue keeps only the low 32 bits, so an amount above Integer.MAX_VALUE wraps
                // around instead of clamping.
                countShips = new BigInteger(units.get(ship).getAmount()).intValue();
            } else { // нечем обороняться
                countShips = 0;
            }
        }
        // The sea is shown when either side has at least one warship.
        worldModelsController.setSea(countShips > 0 || countShipsEnemy > 0);
        worldModelsController.createEuropeMap(countDetachments, countDetachmentsBot, invasionId);
        createEnvironment();

        healthController = HealthController.ourInstance();

        healthShader = new HealthShader();
        healthShader.init();

        flexBatch = new FlexBatch<>(Quad3D.class, 20, 0);
        waveShader = new WaveShader();
        waveShader.init();

        sea = new Quad3D();
        // The sea texture always comes from the defender's map type. That is the target country
        // when the player invades, and the player's own country otherwise.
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
        // Maps other than DESERT and EUROPE get a larger sea quad. Both branches must agree with
        // the map geometry built by createEuropeMap.
        if (!WorldModelsController.ourInstance()
                .mapType.equals(MapType.DESERT)
                && !WorldModelsController.ourInstance()
                .mapType.equals(MapType.EUROPE)) {

            sea.size(1400f, 1940f);
        } else {
            sea.size(1300f, 1800f);
        }


        interactiveController = Interactive3DController.ourInstance();
        // Gestures now go to this controller, replacing any earlier input processor.
        Gdx.input.setInputProcessor(new GestureDetector(this));
        shapeRenderer = new ShapeRenderer();
        fpsLogger = new FPSLogger();
        glProfiler = new GLProfiler(Gdx.graphics);

        spriteBatch = new SpriteBatch();

        decal = Decal.newDecal(200, 240, new TextureRegion(), true);
        decal.setBlending(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // waveShader has to be initialised before its program is taken.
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

    private String getLog(Exception ex) {
        return Thread.currentThread().getStackTrace()[1].getLineNumber() + "     " +
                Thread.currentThread().getStackTrace()[1].getMethodName() + "       " +
                Thread.currentThread().getStackTrace()[1].getFileName();
    }

    public void loadedDataAfterPause() {

        gameController = this;
        isInit = true;
        isCalcDamage = 0;
        // Unit models are released only when coming back from a pause. Their shaders are rebuilt
        // further down either way.
        if (isPause) {
            archerController.disposeModels();
            swordsmanController.disposeModels();
            spearmenController.disposeModels();
            riderController.disposeModels();
            catapultController.disposeModels();
            boatController.disposeModels();
        }
        setGameRunning(true);

        // isInit is cleared only when a saved repository exists. Otherwise the game pauses and
        // stays in its init state.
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

        // A new camera was just created, so the strategy and decal batch are rebuilt. Otherwise
        // decals would still be sorted against the old camera.
        cameraGroupStrategy = new CameraGroupStrategy(camera);
        decalBatch = new DecalBatch(cameraGroupStrategy);
        currentAxis = ConstantsMap.CAMERA_ANGLE;
        cloud2d.dispose();
        cloud2d = null;
        isEndGame = false;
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
        // Disposing the old manager releases everything it loaded before a fresh one loads the
        // explosion again. The new particle system already exists, so the parameter refers to its
        // batches.
        assetManager.dispose();
        assetManager = new AssetManager();
        ParticleEffectLoader.ParticleEffectLoadParameter param = new
                ParticleEffectLoader.ParticleEffectLoadParameter(particleSystem.getBatches());
        assetManager.load("particleSystem/groundExplosion.pfx",
                com.badlogic.gdx.graphics.g3d.particles.ParticleEffect.class, param);
        assetManager.finishLoading();
        com.badlogic.gdx.graphics.g3d.particles.ParticleEffect particleEffect =
                assetManager.get("particleSystem/groundExplosion.pfx");
        // The previous copy is disposed before it is replaced, since it belonged to the particle
        // system that was dropped above.
        groundExplosion.dispose();
        groundExplosion = particleEffect.copy();
        groundExplosion.init();
        groundExplosion.start();
        groundExplosion.scale(new Vector3(50, 50, 50));
        groundExplosion.translate(new Vector3(0, -70, 0));
        particleSystem.add(groundExplosion);
        particleEffect.dispose();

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
        // After a pause the non-desert, non-Europe sea height is 2038, not the 1940 used in init.
        if (!WorldModelsController.ourInstance()
                .mapType.equals(MapType.DESERT)
                && !WorldModelsController.ourInstance()
                .mapType.equals(MapType.EUROPE)) {
            sea.size(1400f, 2038f);
        } else {
            sea.size(1300f, 1800f);
        }

        Gdx.input.setInputProcessor(new GestureDetector(this));
        shapeRenderer = null;
        shapeRenderer = new ShapeRenderer();
        fpsLogger = new FPSLogger();
        glProfiler = new GLProfiler(Gdx.graphics);
        // The GL profiler is enabled only on this path, not in init.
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

    private void createFire() {
        ModelBuilder mb = new ModelBuilder();
        // The attribute mask 25 is Position (1) + Normal (8) + TextureCoordinates (16). The part
        // below uses the same mask so the box mesh can be added to it.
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
        // The 10-unit quad becomes 100 by 100 units.
        fireBatch2.transform.scale(10f, 10f, 10f);

        batch = new SpriteBatch();
        batch.getTransformMatrix().idt();
        fireSprite = new Sprite(TextureFactory.ourInstance().getFire());
        String vertexShader = Gdx.files.internal("shaders/fireVert.glsl").readString();
        String fragmentShader = Gdx.files.internal("shaders/fireFrag.glsl").readString();

        fireMatrix = new Matrix4();
        // The angles are in degrees: 45 degrees of yaw, then a stretch of 3.3 on X and 2.5 on Z.
        fireMatrix.setFromEulerAngles(45, 0, 0)
                .scale(3.3f, 1f, 2.5f);
        fireProgram = new ShaderProgram(vertexShader, fragmentShader);
        // A shader that fails to compile stops here, and its log becomes the exception message.
        if (!fireProgram.isCompiled())
            throw new GdxRuntimeException(fireProgram.getLog());
    }

    private ParticleEffect cloud2d;

    public SoundManager soundManager;
    public FontFactory fontFactory;
    public WorldModelsController worldModelsController;
    public BoatController boatController;
    public HealthController healthController;
    private Vector3 position;
    public boolean isEndGame = false;
    private FPSLogger fpsLogger;
    private Matrix4 fireMatrix;
    private ShaderProgram fireProgram;
    public boolean isPause;
    private GLProfiler glProfiler;
    public Quad3D sea;
    public HealthShader healthShader;
    private FlexBatch<Quad3D> flexBatch;
    public Decal decal;
    public HalfBlackPlato halfBlackPlato;

    private com.badlogic.gdx.graphics.g3d.particles.ParticleEffect groundExplosion;

    public CameraGroupStrategy cameraGroupStrategy;

    private EnumMap<TypeObjects, Integer> countDetachmentsBot;
    private AssetManager assetManager;
    public EnumMap<TypeObjects, BigInteger[]> armyPotentials;
    private EnumMap<TypeObjects, Integer> countDetachments;
    public SpriteBatch batch;
    private FireShader fireShader;
    private WaveShader waveShader;
    private ControlPointOnMap controlPointOnMap;
    public int isCalcDamage = 0;
    public int invasionId;
    public CloudBorderController cloudBorderController;
    public Interactive3DController interactiveController;
    public boolean isTakeTheTurn;
    private float currentAxis = 0.0F;
}
