package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshBuilder;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector3;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.shaders.EllipseOnTransparencyRectShader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {

    public CopyOnWriteArrayList<Detachment> playerList;
    /**
     * -1 means no bot detachment is targeted.
     */
    public int indexTargetDetachment = -1;
    public ArcherController archerController;
    public SwordsmanController swordsmanController;
    public SpearmenController spearmenController;
    public RiderController riderController;
    public CatapultController catapultController;
    public BoatController boatController;
    /**
     * Detachment indices of siege weapons that must stay visible even on tree cells.
     */
    public ArrayList<Integer> showCatapult;
    public Detachment selectedDetachments;
    public boolean isEndGame = false;
    private boolean SkipSpiesDetachmentsUser = false;
    private ArrayList<Cell> treeCollections;
    public CloudBorderController cloudBorderController;
    public CloseGridController closeGridController;
    private Renderable finishCell;
    public Interactive3DController interactiveController;
    public WorldModelsController worldModelsController;

    /**
     * Rebuilds the list of distinct tree cells, deduplicated by column and row. Returns false as
     * soon as a player detachment sits on a tree cell that addTree rejects.
     */
    public boolean initTreeCollections() {
        treeCollections = new ArrayList<>();
        SkipSpiesDetachmentsUser = false;
        ArrayList<InstancedInfo> tree = (ArrayList) worldModelsController.getModels().get(TypeObjects.Tree);
        for (int i = 0; i < tree.size(); i++) {
            if (!isCellAdded(tree.get(i).getCurrentCell())) {
                if (addTree(tree.get(i).getCurrentCell())) {
                    // A tree cell is recorded only if no detachment stands on it or the detachment
                    // there belongs to the player.
                    if (tree.get(i).getCurrentCell().getIndexDetachment() == -1 || getDetachmentByIndex(tree.get(i).getCurrentCell().getIndexDetachment(), Side.PLAYER) != null) {
                        treeCollections.add(tree.get(i).getCurrentCell());
                    }
                } else {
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
     * Both checks need a non-null, non-empty PLAYER list. A side with no map entry counts as
     * having none left.
     */
    public boolean isCatapultAndBoatLeft() {
        return catapultController.baseCollections.get(Side.PLAYER) != null
                && catapultController.baseCollections.get(Side.PLAYER).size() > 0
                && boatController.baseCollections.get(Side.PLAYER) != null
                && boatController.baseCollections.get(Side.PLAYER).size() > 0;
    }

    public boolean isCatapultOrBoatLeft() {
        return (catapultController.baseCollections.get(Side.PLAYER) != null
                && catapultController.baseCollections.get(Side.PLAYER).size() > 0)
                || (boatController.baseCollections.get(Side.PLAYER) != null
                && boatController.baseCollections.get(Side.PLAYER).size() > 0);
    }

    /**
     * Recomputes spy visibility for bots on tree cells against every player detachment. It also
     * rebuilds the public playerList from all six unit controllers on each call. It does nothing
     * once the game has ended.
     */
    public void hideDetachmentsBotWithEffectTree() {
        if(!isEndGame) {
            EnumMap<Side, CopyOnWriteArrayList<Detachment>> collectionsSwordsman = swordsmanController.baseCollections;
            EnumMap<Side, CopyOnWriteArrayList<Detachment>> collectionsSpearmen = spearmenController.baseCollections;
            EnumMap<Side, CopyOnWriteArrayList<Detachment>> collectionsAcher = archerController.baseCollections;
            EnumMap<Side, CopyOnWriteArrayList<Detachment>> collectionsRider = riderController.baseCollections;
            EnumMap<Side, CopyOnWriteArrayList<Detachment>> collectionsBoat = boatController.baseCollections;
            EnumMap<Side, CopyOnWriteArrayList<Detachment>> collectionsCatapult = catapultController.baseCollections;
            // A fresh list per call, so playerList only holds detachments present in the
            // controllers right now. A missing side entry adds nothing.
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
                    // Only a player detachment already hiding on a tree is re-evaluated. Its new
                    // state is settled before the bots around it are processed.
                    if (detachment.getCellDetachment().getGround() == TypeObjects.Tree && detachment.getEffect() == Effect.SPY && detachment.isEffectSpy()) {
                        spyOrNotPlayerDetch(detachment);
                    }
                    for (int i = 0; i < botList.size(); i++) {
                        // A bot counts as near when both the column and the row differ by at most
                        // 3, a 7 by 7 square. For example, a player at column 10, row 4 is near a
                        // bot at column 13, row 7 but not one at column 14, row 7.
                        if (Math.abs(detachment.getCellDetachment().getColumn() - botList.get(i).getCellDetachment().getColumn()) <= 3
                                && Math.abs(detachment.getCellDetachment().getRow() - botList.get(i).getCellDetachment().getRow()) <= 3) {
                            if (botList.get(i).getCellDetachment().getGround() == TypeObjects.Tree) {
                                if (botList.get(i).getTestDecalActors() != null) {
                                    botList.get(i).getTestDecalActors().setNoneEffect();
                                    botList.get(i).getTestDecalActors().updateUI();
                                }
                                for (int j = 0; j < botList.get(i).getInfo().size(); j++) {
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
                                // Removing a revealed bot from the local list means later player
                                // detachments in this pass cannot hide it again, so one nearby
                                // player detachment is enough to reveal a bot. The i-- keeps the
                                // index on the next bot after removal.
                                botList.remove(botList.get(i));
                                i--;
                            }
                        } else {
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
                                    // Gun models are hidden by the same index j only when there is
                                    // exactly one gun per model entry. The reveal branch above
                                    // shows every gun without this check.
                                    if (botList.get(i).getGuns() != null && botList.get(i).getGuns().size() == botList.get(i).getInfo().size()) {
                                        botList.get(i).getGuns().get(j).setRender(false);
                                        botList.get(i).getGuns().get(j).setVisible(false);
                                    }

                                }
                            }
                        }
                    }
                    // get(0) requires the player detachment to have at least one model entry. Its
                    // decal is shown only when that first model is both visible and rendered.
                    if (detachment.getTestDecalActors() != null && detachment.getInfo().get(0).isVisible() && detachment.getInfo().get(0).isRender()) {
                        detachment.getTestDecalActors().setRender(true);
                    }
                }
            }
        }
    }

    /**
     * Decides whether a player detachment may stay hidden as a spy. Bots are gathered fresh from
     * every controller, and controllers with no BOT entry or an empty one are skipped.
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
        // While the interactive step is below 5, a player detachment that is not the current
        // target can hide on a tree. If any bot is within 3 cells on both axes, it loses the spy
        // state and the method returns at the first such bot.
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
                if (z <= 3 && x <= 3) {
                    detachment.setEffectSpy(false);
                    // Riders fall back to POWER instead of NONE when they lose the spy state, here
                    // and in the branch below.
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
                    // Without GL30, the models are made visible again on the render thread through
                    // postRunnable, so the change applies on a later frame. Model entries are
                    // restored only when isAddBones is set.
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
                    // A siege weapon whose detachment index is listed in showCatapult stays
                    // unhidden, even on a tree.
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
     * Restores the selected detachment's selection state after a pause. If the interactive step is
     * above -1, the detachment is forced into WAIT before the cell is reselected.
     */
    public void reInitSelectedDetachmentsAfterPause() {
        if (selectedDetachments != null
                && selectedDetachments.getInfo().size() > 0
                && (closeGridController != null || interactiveController.getStep() > -1)) {
            if (interactiveController.getStep() > -1) {
                selectedDetachments.setAct(Act.WAIT);
            }
            selectedCell(selectedDetachments.getCellDetachment(),
                    selectedDetachments.getAct() != null && selectedDetachments.getAct() == Act.WAIT);
            // The circle is hidden first and shown again only for a waiting player detachment. Any
            // other selection comes back without it.
            cloudBorderController.setVisibleCircle(false);
            if (selectedDetachments.getAct() != null
                    && selectedDetachments.getAct() == Act.WAIT
                    && selectedDetachments.getSide() == Side.PLAYER) {
                cloudBorderController.setVisibleCircle(true);
                // The detachment's step count is passed as both range arguments.
                updateCloseGrid(selectedDetachments.getCellDetachment(), selectedDetachments.getCountStep(), selectedDetachments.getCountStep());
                if (interactiveController.getStep() > -1) {
                    closeGridController.setVisibleBorder(false);
                }
                selectBotDetachment(selectedDetachments);
            }
            if (UserSettingsController.getInstance().getStep3dTutorial() == 3 || UserSettingsController.getInstance().getStep3dTutorial() == 4) {
                interactiveController.reInitBotDetachments();
            }
            // Position is updated last, after the grid and selection have been rebuilt around the
            // detachment's cell.
            selectedDetachments.updatePosition();
        }
    }

    private void createEllipseOnTransparencyRect() {
        VertexAttribute position = new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position");
        // Attribute names must match the inputs declared by EllipseOnTransparencyRectShader. The
        // layout has no normal attribute, so the normal passed to rect is not written to the
        // vertices.
        VertexAttribute color = new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 3, "a_color");
        VertexAttribute texCoords = new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord");

        MeshBuilder meshBuilder = new MeshBuilder();
        meshBuilder.begin(new VertexAttributes(position, color, texCoords), GL20.GL_TRIANGLES);
        // A flat quad at height 1, spanning x 2 to 398 and z 2 to 396, which is 396 by 394 units.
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

    private Renderable createRenderable(Mesh mesh, Shader shader, Material material) {
        final Renderable result = new Renderable();
        result.meshPart.mesh = mesh;
        result.meshPart.primitiveType = GL20.GL_TRIANGLES;
        result.material = material;
        result.shader = shader;
        // The part covers every index of the mesh, starting from the first.
        result.meshPart.size = mesh.getNumIndices();
        result.meshPart.offset = 0;
        result.material.set(new DepthTestAttribute(true));
        // Standard alpha blending at opacity 1, so transparency comes from the alpha the shader
        // outputs.
        result.material.set(new BlendingAttribute(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, 1f)));
        // Recomputes the part's bounds from the mesh after size and offset are set.
        result.meshPart.update();
        return result;
    }

    /**
     * finishCell is set only by createEllipseOnTransparencyRect, so this returns null before that
     * runs.
     */
    public Renderable getFinishCellModel() {
        return finishCell;
    }

    public void setPositionFinishCellModel(Vector3 position) {
        // Only the translation is replaced; any rotation or scale in worldTransform is kept.
        finishCell.worldTransform.setTranslation(position);
    }
}
