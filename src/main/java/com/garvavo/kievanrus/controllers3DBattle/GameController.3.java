package com.garvavo.kievanrus.controllers3DBattle;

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
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.shaders.EllipseOnTransparencyRectShader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {

    public ArcherController archerController;

    public RiderController riderController;

    public CatapultController catapultController;

    public BoatController boatController;

    public CloseGridController closeGridController;

    public CloudBorderController cloudBorderController;

    public SpearmenController spearmenController;

    public SwordsmanController swordsmanController;

    public CopyOnWriteArrayList<Detachment> playerList;

    private ArrayList<Cell> treeCollections;

    public Detachment selectedDetachments;

    public ArrayList<Integer> showCatapult;

    public Interactive3DController interactiveController;

    /**
     * -1 means no bot detachment is targeted. The same value is written back to the user settings
     * when a target is cleared.
     */
    public int indexTargetDetachment = -1;

    public boolean isEndGame = false;

    private boolean isMovingUnits = false;

    private boolean SkipSpiesDetachmentsUser = false;

    public WorldModelsController worldModelsController;
    public boolean initTreeCollections() {
        treeCollections = new ArrayList<>();
        SkipSpiesDetachmentsUser = false;
        ArrayList<InstancedInfo> tree = (ArrayList<InstancedInfo>) worldModelsController.getModels().get(TypeObjects.Tree);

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

    private Renderable finishCell;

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
}
