package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;
import com.badlogic.gdx.graphics.g3d.particles.ParticleSystem;
import com.badlogic.gdx.graphics.g3d.particles.batches.BillboardParticleBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.physics.bullet.DebugDrawer;
import com.cyphercove.flexbatch.FlexBatch;
import com.cyphercove.flexbatch.batchable.Quad3D;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.enums.MapType;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.fragments.Map3DFragment;
import com.garvavo.kievanrus.helperClass.FontFactory;
import com.garvavo.kievanrus.helperClass.PathFactory;
import com.garvavo.kievanrus.helperClass.SoundManager;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.shaders.FireShader;
import com.garvavo.kievanrus.shaders.HealthShader;
import com.garvavo.kievanrus.shaders.WaveShader;
import java.util.ArrayList;

public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {

    private static GameController gameController;

    private FlexBatch flexBatch;

    private float time;

    public CloseGridController closeGridController;
    public HealthController healthController;
    public CloudBorderController cloudBorderController;
    public SoundManager soundManager;
    public ArcherController archerController;
    public SpearmenController spearmenController;
    public SwordsmanController swordsmanController;
    public CatapultController catapultController;
    public RiderController riderController;
    public BoatController boatController;
    public PlatoController platoController;
    public WorldModelsController worldModelsController;
    public CellController cellController;
    public PerspectiveCamera camera;

    public SpriteBatch spriteBatch;
    public FontFactory fontFactory;
    private ParticleEffect cloud2d;
    private FireShader fireShader;
    public HealthShader healthShader;
    public Quad3D sea;

    private DebugDrawer debugDrawer;
    private WaveShader waveShader;

    private ModelBatch modelBatch;

    public ParticleSystem particleSystem;
    public CameraGroupStrategy cameraGroupStrategy;

    private BillboardParticleBatch billboardParticleBatch;

    private com.badlogic.gdx.graphics.g3d.particles.ParticleEffect groundExplosion;
    public Interactive3DController interactiveController;

    private ShapeRenderer shapeRenderer;

    private Renderable finishCell;

    public boolean isFire = false;

    private AssetManager assetManager;

    private boolean isGameRunning = true;
    private boolean isSeaUp = false;
    public boolean isEndGame = false;

    // Autosaves every 15 seconds while the game is not paused
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The chain reschedules itself only while unpaused. After the first run that sees a
            // pause, nothing reposts it, so autosave stays off until it is posted again.
            if (!isPause) {
                saveGame(isPause);
                TimerController.postDelayed(this, 15000L);
            }
        }
    };

    /**
     * Returns the cell of the first player detachment whose model bounds the ray hits, or null
     * when there is none. Only player-side units are tested.
     */
    private Cell tapOnModelOrPanel(Ray r) {

        // Units are gathered in the order archers, swordsmen, spearmen, riders, boats, catapults.
        // When boxes overlap, the first in this order wins.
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
                // Units move, so the box is refreshed before every test. A stale box would make
                // taps miss or hit empty ground.
                model.updateBoundingBox();

                // This is an axis-aligned box test, not a mesh test, so taps near but outside a
                // model's shape can still select it.
                if (Intersector.intersectRayBoundsFast(r, model.getBoundingBox())) {
                    return base.getCellDetachment();
                }
            }
        }
        return null;
    }

    /**
     * Expects boatController to be set, because only its collection is checked for null.
     */
    public boolean boatPlayerLive() {
        return boatController.baseCollections != null && boatController.baseCollections.get(Side.PLAYER) != null && boatController.baseCollections.get(Side.PLAYER).size() > 0;
    }

    @Override
    public void pause() {
        // Fire is always turned off on pause.
        if (isFire) {
            isFire = false;
        }
        removeTask();
        ModelsCreatorByTypeController.ourInstance().disabledInstancing();
        if (worldModelsController != null) {
            worldModelsController.cancelAllAsync();
            // Physics is cleared only if world loading had not finished.
            if (!worldModelsController.isDone()) {
                worldModelsController.clearBullet();
            }

            // The world and the cells survive a pause only when a repository exists and reports a
            // completed save. Otherwise both are rebuilt later.
            if (GameEngineController.getSave3DRepository() == null || !GameEngineController.getSave3DRepository().isSaved()) {
                worldModelsController.clearWorld();
            }
        }
        if (GameEngineController.getSave3DRepository() == null || !GameEngineController.getSave3DRepository().isSaved()) {
            if (cellController != null) {
                cellController.dropping();
            }
        }
        // The timer is stopped last, after the async work is cancelled and the world state has
        // been decided.
        stopTimer();
    }

    @Override
    public void resume() {
        // Undoes any non-continuous rendering that may have been set while the app was in the
        // background.
        Gdx.graphics.setContinuousRendering(true);
        setGameRunning(true);
    }

    @Override
    public void dispose() {
        // Resources are released only at game end. A dispose with isEndGame false frees nothing.
        if (isEndGame) {
            GameEngineController.getShared().edit().putBoolean("isDispose", true).apply();
            GameEngineController.getShared().edit().putBoolean("isPassing", false).apply();
            UserSettingsController.saveSelectedCell(-1, -1);
            fontFactory.dispose();
            fontFactory = null;
            archerController.dispose();
            // The explosion is reset and the billboard batch ended before the objects they feed
            // are disposed. The explosion itself is disposed further down.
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
            cloud2d.dispose();
            // Clearing first unloads every loaded asset, so the dispose call frees nothing twice.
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
            // Stops the autosave chain so it cannot save into a disposed game.
            TimerController.removeCallbacks(runnable);
            soundManager.dispose();

            interactiveController.dispose();

            // Static references are cleared so the activity, fragment and game are not kept alive
            // after the game ends.
            Map3DActivity.instance = null;
            if (Map3DFragment.myGdxGame != null) {
                Map3DFragment.myGdxGame.setToNullGameController();
            }
            Map3DFragment.myGdxGame = null;
            Map3DFragment.instance = null;

            // Runs last, once every owner of a mesh has released it.
            Mesh.clearAllMeshes(Gdx.app);
        }
    }

    /**
     * Only drops the static instance and stops the game loop. No GPU resources are freed here.
     */
    public void deleteGameController() {
        setGameRunning(false);
        gameController = null;
    }

    @Override
    public void resize(int width, int height) {
        // The viewport is measured in pixels. For example, 1920x1080 is landscape and marks the
        // world done, while 1080x1920 does not.
        camera.viewportWidth = width;
        camera.viewportHeight = height;
        camera.update();
        if (width > height) {
            worldModelsController.setDone(true);
        }
    }

    public void renderOcean(float deltaTime) {
        // Wave time oscillates between 0 and 10
        if (!isSeaUp) {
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

        Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
        // Depth is tested but not written, so the sea is hidden behind terrain without hiding
        // anything drawn after it.
        Gdx.gl20.glDepthMask(false);
        flexBatch.getRenderContext().setDepthTesting(true);
        flexBatch.getRenderContext().setDepthMasking(false);
        flexBatch.setProjectionMatrix(camera.combined);
        flexBatch.begin();

        // DESERT and EUROPE place the sea at (900, 1360). Other maps use (970, 1305). Both are
        // shifted by the plato X.
        if (!WorldModelsController.ourInstance().mapType.equals(MapType.DESERT) && !WorldModelsController.ourInstance().mapType.equals(MapType.EUROPE)) {
            flexBatch.getTransformMatrix().setFromEulerAngles(-90, 90, 180).setTranslation(new Vector3(970 + platoController.getX(), 1, 1305));
        } else {
            flexBatch.getTransformMatrix().setFromEulerAngles(-90, 90, 180).setTranslation(new Vector3(900 + platoController.getX(), 1, 1360));
        }

        // Uniforms are set after begin because the shader is bound only then.
        flexBatch.getShader().setUniformf("u_time", time);
        // Alpha is 1 only during interactive steps 1 and 2, and 0 at every other step.
        flexBatch.getShader().setUniformf("alpha", (Interactive3DController.ourInstance().getStep() == 1 || Interactive3DController.ourInstance().getStep() == 2) ? 1f : 0f);
        flexBatch.draw(sea);

        // The transform matrix is changed in place, which does not flush the batch. Ending here
        // draws the first quad with its own transform before the second is set.
        flexBatch.end();

        flexBatch.begin();
        if (!WorldModelsController.ourInstance().mapType.equals(MapType.DESERT) && !WorldModelsController.ourInstance().mapType.equals(MapType.EUROPE)) {
            // The second quad is mirrored: the X rotation is flipped and the translation negated,
            // with the plato offset subtracted.
            flexBatch.getTransformMatrix().setFromEulerAngles(90, 90, 180).setTranslation(new Vector3(-970 - platoController.getX(), 1, -1305));
        } else {
            flexBatch.getTransformMatrix().setFromEulerAngles(90, 90, 180).setTranslation(new Vector3(-900 - platoController.getX(), 1, -1360));
        }
        flexBatch.getShader().setUniformf("u_time", time);
        flexBatch.getShader().setUniformf("alpha", (Interactive3DController.ourInstance().getStep() == 1 || Interactive3DController.ourInstance().getStep() == 2) ? 1f : 0f);
        flexBatch.draw(sea);
        flexBatch.end();
    }
}
