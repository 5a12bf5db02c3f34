package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Material;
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
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.cyphercove.flexbatch.FlexBatch;
import com.cyphercove.flexbatch.batchable.Quad3D;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.MapType;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.helperClass.CustomGD;
import com.garvavo.kievanrus.helperClass.FontFactory;
import com.garvavo.kievanrus.helperClass.PathFactory;
import com.garvavo.kievanrus.helperClass.SoundManager;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.ControlPointOnMap;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.shaders.FireShader;
import com.garvavo.kievanrus.shaders.HalfBlackPlato;
import com.garvavo.kievanrus.shaders.WaveShader;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Screen for the 3D battle. init builds the camera, batches, shaders, particle effects and the
 * unit controllers. loadedDataAfterPause rebuilds the GPU-backed objects but reuses the
 * controllers, detachment maps, cloud2d, assetManager, waveShader and healthController that init
 * created, so init must have run first.
 */
public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {
    public PerspectiveCamera camera;
    private com.badlogic.gdx.graphics.g3d.particles.ParticleEffect groundExplosion;
    public com.badlogic.gdx.graphics.g3d.particles.ParticleEffect fire;
    public ParticleSystem particleSystem;
    public SpearmenController spearmenController;
    public RiderController riderController;
    public Quad3D sea;
    public CatapultController catapultController;
    public Interactive3DController interactiveController;
    public WorldModelsController worldModelsController;
    public CloudBorderController cloudBorderController;
    public HealthController healthController;
    public FontFactory fontFactory;
    public SwordsmanController swordsmanController;
    public HalfBlackPlato halfBlackPlato;
    public CellController cellController;
    public ModelInstance fireBatch2;
    public SpriteBatch spriteBatch;
    public SoundManager soundManager;
    public boolean isPause;
    public Decal decal;
    public CameraGroupStrategy cameraGroupStrategy;
    public DecalBatch decalBatch;
    public boolean isEndGame = false;
    public boolean isTakeTheTurn;
    public EnumMap<TypeObjects, BigInteger[]> armyPotentials;
    public int isCalcDamage = 0;
    public int invasionId;
    public BoatController boatController;
    public ArcherController archerController;
    private EnumMap<TypeObjects, Integer> countDetachments;
    private float currentAxis = 0;
    private Vector3 position;
    private ShaderProgram instancingShader;
    private Renderable finishCell;
    private WaveShader waveShader;
    private FireShader fireShader;
    private EnumMap<TypeObjects, Integer> countDetachmentsBot;
    private ParticleEffect cloud2d;
    private BillboardParticleBatch billboardParticleBatch;
    private AssetManager assetManager;
    private ModelBatch modelBatch;
    private ShapeRenderer shapeRenderer;
    private ShaderProgram fireProgram;
    private FlexBatch flexBatch;
    private GLProfiler profiler;
    private ControlPointOnMap controlPointOnMap;
    private static GameController gameController;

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
                List<ArmyUnit> defendersCopy = new ArrayList<>(defenders);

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
                List<ArmyUnit> defendersCopy = new ArrayList<>(defenders);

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

}
