package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.particles.ParticleSystem;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.shaders.HalfBlackPlato;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Screen for the battle map that draws the 3D scene, holds the per-unit-type controllers, and
 * autosaves while not paused. The controllers, camera, batches and effects are public fields. They
 * must all be set before render runs, because render reaches most of them without a null check.
 */
public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {

    /**
     * Seconds added up over all renderFire calls and passed to the fire shader as u_time. It only
     * grows while fire is being drawn.
     */
    public float timeFire;
    public Sprite fireSprite;
    public boolean isFire = false;
    public PlatoController platoController;
    public Animation<TextureRegion> bangAnimation;
    public Animation<TextureRegion> woundAnimation;
    public ParticleSystem particleSystem;
    private boolean isExplosion = false;
    private boolean isMovingUnits = false;
    private boolean isGameRunning = true;
    private com.badlogic.gdx.graphics.g3d.particles.ParticleEffect groundExplosion;

    public ArcherController archerController;
    public SwordsmanController swordsmanController;
    public SpearmenController spearmenController;
    public RiderController riderController;
    public CatapultController catapultController;
    public BoatController boatController;
    public CellController cellController;
    public CloseGridController closeGridController;
    public CloudBorderController cloudBorderController;
    public HealthController healthController;
    public Interactive3DController interactiveController;
    public WorldModelsController worldModelsController;
    public HalfBlackPlato halfBlackPlato;
    public PerspectiveCamera camera;
    public SpriteBatch batch;
    public SpriteBatch spriteBatch;
    private ModelBatch modelBatch;

    private ParticleEffect cloud2d;
    private ShaderProgram fireProgram;
    private ShapeRenderer shapeRenderer;
    private Matrix4 fireMatrix;

    /**
     * Depth test and depth writes are on, so the fire sprite is hidden behind terrain and models
     * and can hide what is drawn after it. Blending lets its alpha show through. The batch keeps
     * fireProgram as its shader after this call.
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

        // Uniforms are set after begin because SpriteBatch binds its shader in begin. Setting them
        // before that would target whatever program was bound last.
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
     * The wound sheet is cut into 10 columns by 3 rows and the bang sheet into 4 by 4. The frame
     * arrays (30 and 16) must equal columns times rows, or the copy loops overrun or leave null
     * frames. At 0.025 s per frame, the wound plays for 30 * 0.025 = 0.75 s and the bang for 16 *
     * 0.025 = 0.4 s.
     */
    public void initWoundAnim() {
        Texture textureWound = TextureFactory.ourInstance().getWound();
        Texture textureBang = TextureFactory.ourInstance().getBang();

        TextureRegion[][] regionsWound = TextureRegion.split(textureWound,
                textureWound.getWidth() / 10,
                textureWound.getHeight() / 3);
        TextureRegion[][] regionsBang = TextureRegion.split(textureBang,
                textureBang.getWidth() / 4,
                textureBang.getHeight() / 4);

        TextureRegion[] framesWound = new TextureRegion[30];
        TextureRegion[] framesBang = new TextureRegion[16];
        int index = 0;
        // Frames are read row by row, left to right, so the sheets must be laid out in that order.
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

        // The fire resources are created here, so renderFire must not run before this method has
        // run.
        createFire();
    }

    // Returns false when an unchecked neighbouring cell holds a bot detachment
    private boolean addTree(Cell cell) {

        // The grid is indexed [column][row], with columns 0..9 and rows 0..17. The bounds are
        // clamped to those ranges. For example, a cell at column 0, row 17 checks only columns
        // 0..1 and rows 16..17.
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
                    // An index other than -1 blocks only if it resolves to a BOT detachment. A
                    // player detachment next to the cell does not block.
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

    private ArrayList<Cell> treeCollections;
    private ModelInstance close;

    public ArrayList<Cell> getTreeCollections() {
        return treeCollections;
    }

    /**
     * The returned model is kept and drawn in render only while the border is visible.
     */
    public void updateCloseGrid(Cell cell, int index, int step) {
        close = closeGridController.WavePropagation(cell, index, step, true);
    }

    /**
     * Returns true when no player detachment of any type has steps left. A missing map, or a
     * missing PLAYER list, counts as zero, so with no player units this returns true.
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

    public Environment environment;

    /**
     * The light direction is copied from the camera at call time. The camera must be set up first,
     * and later camera moves do not turn the light.
     */
    private void createEnvironment() {
        environment = new Environment();
        environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.7f, 0.7f, 0.7f, 0.2f));
        environment.add(new DirectionalLight().set(0.7f, 0.7f, 0.7f,
                camera.direction.x, camera.direction.y, camera.direction.z));
    }

    public void stopTimer() {
        TimerController.removeCallbacks(runnable);
    }

    /**
     * Autosave chain that saves and then re-posts itself every 15 s. If isPause is true when it
     * fires, it neither saves nor re-posts, so saveGameEveryFifteenSeconds must be called again to
     * restart it.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!isPause) {
                saveGame(isPause);
                TimerController.postDelayed(this, 15000L);
            }
        }
    };

    /**
     * Only archers, spearmen, swordsmen and riders are passed to checkForHideEffect. Every side in
     * each map is included.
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
     * Does nothing when isPause is true. Otherwise, for every detachment of every side, it writes
     * 0 under the detachment's cell index as the key, with one apply per detachment. Controllers
     * that are null are skipped.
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
                        GameEngineController.getShared().edit().putInt(String.valueOf(d.getCellDetachment().getIndexDetachment()), 0).apply();
                        // Each instance adds two entries in this order: updateData, then
                        // getUpdateString. So 3 instances give 6 entries. The list follows the
                        // controller order archers, swordsmen, spearmen, riders, catapults, boats,
                        // and each map's iteration order within that.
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
            // Called even when the list is empty.
            GameEngineController.getSave3DRepository().update(sizeTypeDetachment);
        }
    }

    public void saveGameEveryFifteenSeconds() {
        TimerController.postDelayed(runnable, 15000L);
    }

    @Override
    public void render(float dt) {
        Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        Gdx.gl.glClearColor(0.6f, 0.6f, 0.6f, 1);

        // The coverage buffer bit is added only when the surface uses coverage sampling. Otherwise
        // that bit is 0 and has no effect on the clear.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT |
                (Gdx.graphics.getBufferFormat().coverageSampling ? GL20.GL_COVERAGE_BUFFER_BIT_NV : 0));

        if (isGameRunning && modelBatch != null) {
            // Clouds are drawn flat first. The batch is moved up to y = 100 and rotated -90
            // degrees about X, so the 2D effect lies in the XZ plane above the board.
            spriteBatch.setProjectionMatrix(camera.combined);
            spriteBatch.getTransformMatrix()
                    .idt()
                    .trn(0, 100, 0)
                    .rotate(Vector3.X, -90);
            spriteBatch.begin();
            // The effect advances a fixed 0.02 s per frame, not dt, so cloud speed follows the
            // frame rate.
            cloud2d.draw(spriteBatch, 0.02f);
            spriteBatch.end();

            cloudBorderController.renderBorders(camera, modelBatch);
            modelBatch.begin(camera);
            if (close != null && closeGridController != null && closeGridController.isVisibleBorder()) {
                modelBatch.render(close);
            }
            if (platoController != null && platoController.getModelInstance() != null) {
                // On tutorial steps 1 and 2 the plato is drawn with the halfBlackPlato shader; on
                // all other steps it uses the default shader.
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
                // The particle simulation also steps a fixed 0.24 per frame, regardless of dt.
                particleSystem.updateAndDraw(0.24f);
                particleSystem.end();
                modelBatch.render(particleSystem, environment);
                modelBatch.end();
            }

            // This check runs every frame, even when no explosion is shown. groundExplosion must
            // be non-null and have at least one controller. On completion it is reset, and the
            // selected cell is cleared only when no tutorial step is active (-1).
            if (groundExplosion.getControllers().first().isComplete()) {
                isExplosion = false;
                groundExplosion.reset();
                if (interactiveController.getStep() == -1) {
                    cellController.setSelectedCell(null);
                }
            }

            // Fire, terrain explosions, health bars and damage animations wait until the world
            // models have finished loading.
            if (worldModelsController.isTaskCompleted) {
                if (isFire) {
                    renderFire(200f, 200f);
                }
                cellController.renderExplosionOnTerrain(camera);
                Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
                // Overlays are still depth-tested but do not write depth, so they do not hide each
                // other. Depth writes are turned back on afterwards for the next frame.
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

        // The tutorial overlay is drawn last so that it sits on top. It is drawn even when the
        // game is not running or modelBatch is null, so interactiveController must always be set.
        if (interactiveController.getStep() > -1) {
            interactiveController.render(camera);
        }
    }

    /**
     * Requires a selected cell. getSelectedCell is dereferenced without a check.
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
        // The red 400 x 400 outline is drawn only on tutorial steps below 4. It is rotated about X
        // by getCurrentAxis and placed at height 3 over (centerX, centerZ).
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

    public void showBotDetachments() {
        archerController.showDetachmentsBot();
        swordsmanController.showDetachmentsBot();
        spearmenController.showDetachmentsBot();
        riderController.showDetachmentsBot();
        catapultController.showDetachmentsBot();
        boatController.showDetachmentsBot();
    }

    /**
     * Types not listed in the switch leave every controller unchanged.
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
}
