package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.particles.ParticleSystem;
import com.badlogic.gdx.graphics.g3d.particles.batches.BillboardParticleBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.cyphercove.flexbatch.FlexBatch;
import com.cyphercove.flexbatch.batchable.Quad3D;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.MapType;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.fragments.Map3DFragment;
import com.garvavo.kievanrus.helperClass.DataSaveFor3DBattle;
import com.garvavo.kievanrus.helperClass.FontFactory;
import com.garvavo.kievanrus.helperClass.PathFactory;
import com.garvavo.kievanrus.helperClass.SoundManager;
import com.garvavo.kievanrus.helperClass.TestDecalActor;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.shaders.FireShader;
import com.garvavo.kievanrus.shaders.HalfBlackPlato;
import com.garvavo.kievanrus.shaders.WaveShader;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {

    /**
     * Static instance, cleared by deleteGameController.
     */
    private static GameController gameController;

    /**
     * Delay in milliseconds: 15 * 1000 = 15000 ms, so one autosave every 15 seconds.
     */
    private final static int TIME_SAVE = 15 * 1000;

    /**
     * Reschedules itself every TIME_SAVE while not paused. Once isPause is true, the chain stops
     * and nothing here restarts it. Because of the check, this path always passes false to
     * saveGame.
     */
    private final Runnable runnableSaveGame = new Runnable() {
        @Override
        public void run() {
            if (!isPause){
                saveGame(isPause);
                TimerController.postDelayed(this, TIME_SAVE);
            }
        }
    };

    public ArcherController archerController;
    public SpearmenController spearmenController;
    public SwordsmanController swordsmanController;
    public CatapultController catapultController;
    public RiderController riderController;
    public BoatController boatController;
    public PlatoController platoController;
    public Interactive3DController interactiveController;
    public FontFactory fontFactory;
    public HalfBlackPlato halfBlackPlato;
    private ModelInstance close;
    public Decal decal;
    public PerspectiveCamera camera;
    private FlexBatch flexBatch;
    public SpriteBatch spriteBatch;
    private ParticleEffect cloud2d;
    public Quad3D sea;
    private WaveShader waveShader;
    private float time;
    private boolean isSeaUp = false;
    public ParticleSystem particleSystem;
    private ShapeRenderer shapeRenderer;
    private com.badlogic.gdx.graphics.g3d.particles.ParticleEffect groundExplosion;
    public com.badlogic.gdx.graphics.g3d.particles.ParticleEffect fire;
    private FireShader fireShader;
    private BillboardParticleBatch billboardParticleBatch;
    private Renderable finishCell;
    public Animation<TextureRegion> woundAnimation;
    public Animation<TextureRegion> bangAnimation;
    public CloudBorderController cloudBorderController;
    private AssetManager assetManager;
    public WorldModelsController worldModelsController;
    public HealthController healthController;
    private boolean isGameRunning = true;
    public CameraGroupStrategy cameraGroupStrategy;
    private ModelBatch modelBatch;
    public SoundManager soundManager;
    private boolean isFire = false;
    public boolean isEndGame = false;
    public CloseGridController closeGridController;
    public CellController cellController;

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
}
