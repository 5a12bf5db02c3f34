package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.particles.ParticleController;
import com.badlogic.gdx.graphics.g3d.particles.ParticleSystem;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector3;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.repository.DatabaseHelper;
import com.garvavo.kievanrus.shaders.HalfBlackPlato;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * libGDX screen for the 3D battle. It owns one controller per unit type plus the terrain, cloud,
 * cell, health and particle helpers, and it drives their rendering, saving and per-turn checks.
 */
public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {

    //LIBGDX
    public CloseGridController closeGridController;
    public SpearmenController spearmenController;
    public SwordsmanController swordsmanController;
    public RiderController riderController;
    public ArcherController archerController;
    public BoatController boatController;
    public CatapultController catapultController;
    private ModelInstance close;
    public CloudBorderController cloudBorderController;
    public WorldModelsController worldModelsController;
    public CellController cellController;
    //ANIMATION
    public Animation<TextureRegion> woundAnimation;
    public Animation<TextureRegion> bangAnimation;

    //SHADER
    public HalfBlackPlato halfBlackPlato;

    private com.badlogic.gdx.graphics.g3d.particles.ParticleEffect groundExplosion;
    public HealthController healthController;
    private ArrayList<Cell> treeCollections;

    public Environment environment;
    //FLAG
    private boolean isExplosion = false;
    private boolean isGameRunning = true;
    private boolean isFire = false;
    //CAMERA
    public PerspectiveCamera camera;

    //TOUCH

    public Interactive3DController interactiveController;

    private ShapeRenderer shapeRenderer;

    public PlatoController platoController;

    private ModelBatch modelBatch;
    public ParticleSystem particleSystem;

    /**
     * Saves the game and then posts itself again after 15000 ms, so saves repeat every 15 s. Once
     * the isPause flag is true, the run neither saves nor reposts, so the chain stops until
     * saveGameEveryFifteenSeconds is called again.
     */
    private final Runnable runnableSaveGame = new Runnable() {

        @Override
        public void run() {
            if (!isPause) {
                saveGame(isPause);
                TimerController.postDelayed(this, 15000L);
            }
        }
    };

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
        TimerController.postDelayed(runnableSaveGame, 15000L);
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
                if (((ParticleController) groundExplosion.getControllers().first()).isComplete()) {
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

}
