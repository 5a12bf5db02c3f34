/*
 * Runs the 3D battle as a libGDX Game. The constructor parses a JSON map from object types to
 * integer arrays and keeps the first element of each array as a unit count. create builds a
 * GameController from those counts and the invasion id, or reloads the existing controller, and
 * shows it as the screen. pause stops timers, settles a pending selection, saves when a save
 * exists and decides whose turn follows. resume and dispose undo pause and create; while the
 * controller is null they only touch rendering, timers and the pause flag.
 */
package com.garvavo.kievanrus.libgdx.core;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Timer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.controllers3DBattle.GameController;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.EnumMapInstanceCreator;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class Gdx3DGameBattle extends Game {
    private GameController gameController;
    private int invasionID;
    /**
     * Per-type unit counts handed to the GameController on its first create and cleared on
     * dispose.
     */
    private EnumMap<TypeObjects,Integer> counts = new EnumMap<>(TypeObjects.class);
    public Gdx3DGameBattle(String country, int invasionID){
        GsonBuilder gsonBuilder = new GsonBuilder();
        EnumMapInstanceCreator<TypeObjects, Integer[]> enumMapInstanceCreator = new EnumMapInstanceCreator<>(TypeObjects.class);
        Type deserializeType = new TypeToken<EnumMap<TypeObjects, Integer[]>>(){}.getType();

        // Gson cannot build an EnumMap without its key class, so the instance creator registered
        // for this exact type supplies one keyed by TypeObjects.
        gsonBuilder.registerTypeAdapter(deserializeType, enumMapInstanceCreator);
        Gson gson = gsonBuilder.create();
        deserializeType = new TypeToken<EnumMap<TypeObjects, Integer[]>>(){}.getType();
        // country must hold a JSON object whose arrays each have at least one element, since only
        // index 0 is read; for example {"Boat":[3,7]} yields counts Boat=3.
        EnumMap<TypeObjects, Integer[]> calculateBattle = gson.fromJson(country, deserializeType);

        for(Map.Entry<TypeObjects, Integer[]> entry : calculateBattle.entrySet()) {
            counts.put(entry.getKey(), entry.getValue()[0]);
        }
        this.invasionID = invasionID;
    }

    @Override
    public void resume() {
        super.resume();
        // Turns back on the continuous rendering that pause switched off.
        Gdx.graphics.setContinuousRendering(true);
        if (gameController != null) {
            gameController.setGameRunning(true);
        }
    }

    @Override
    public void create () {
        // A controller that survived a pause is reloaded rather than rebuilt, so its battle state
        // is kept.
        if(gameController == null) {
            gameController = new GameController(counts, invasionID);
            gameController.init();
        } else {
            gameController.loadedDataAfterPause();
        }
        setScreen(gameController);
    }

    @Override
    public void pause() {
        // Clearing the shared Timer drops every scheduled task, so none fires while the game is
        // paused.
        Timer.instance().stop();
        Timer.instance().clear();
        GameEngineController.getShared().edit().putBoolean("isPauseChecked", true).apply();
        if(gameController != null) {
            Gdx.graphics.setContinuousRendering(false);
            gameController.setGameRunning(false);
            // Once the game has ended, only the flags above change and nothing is settled or
            // saved.
            if(!gameController.isEndGame){
                gameController.isPause = true;
                gameController.stopGame();
                if(gameController.interactiveController != null && (gameController.interactiveController.getStep() == 4 || gameController.interactiveController.getStep() == -1)){
                    ArrayList<Detachment> correctedCell = gameController.getSelectedDetachments();
                    if(correctedCell.size() > 0){
                        // With isCalcDamage 0 the pending hit is checked now; on step 4 outside
                        // the player's turn the list is reversed, so [A, B] becomes
                        // callCheckedHP(B, A).
                        if (gameController.isCalcDamage == 0){
                            if(gameController.interactiveController.getStep() == 4 && !gameController.isQueuePlayer){
                                Collections.reverse(correctedCell);
                            }
                            gameController.callCheckedHP(correctedCell.get(0), correctedCell.size() > 1 ? correctedCell.get(1): null);
                        }else if(gameController.isCalcDamage == -2){
                            if(correctedCell.get(0).getTypeObjects() == TypeObjects.Boat) {
                                gameController.boatController.resetAfterCoreShot(correctedCell.get(0));
                            }else{
                                gameController.catapultController.resetAfterCoreShot(correctedCell.get(0));
                            }
                            gameController.unSelectedCell(null);
                            gameController.setToNullSelectedCell();
                            gameController.cellController.setSelectedCell(null);
                            UserSettingsController.saveSelectedCell(-1, -1);
                        }
                        // When the player's Swordsman, Spearmen or Rider targets exactly one bot
                        // detachment that has zero army potential and is not a boat, the selected
                        // detachment takes that cell.
                        if(gameController.selectedDetachments != null && (gameController.selectedDetachments.getTypeObjects() == TypeObjects.Swordsman||
                                gameController.selectedDetachments.getTypeObjects() == TypeObjects.Spearmen ||
                                gameController.selectedDetachments.getTypeObjects() == TypeObjects.Rider) && gameController.isQueuePlayer &&
                                correctedCell.size() == 1 && correctedCell.get(0).getArmyPotential().compareTo(BigInteger.ZERO) == 0 &&
                                correctedCell.get(0).getTypeObjects() !=  TypeObjects.Boat && correctedCell.get(0).getSide() == Side.BOT){
                            gameController.swapPositionByType(gameController.selectedDetachments, correctedCell.get(0).getCellDetachment());
                        }
                    }
                }
                // Saves only when the repository already holds a save.
                if(GameEngineController.getSave3DRepository().isSaved()){
                    gameController.saveGame(false);
                }
                gameController.pause();
                // The turn passes to the bot when the player has no moves left, and back to the
                // player when no bot detachment may act; both set isPassing. Otherwise the same
                // side keeps the turn, and the player's selection is cleared.
                if (gameController.isQueuePlayer && !gameController.isPlayerMovesLeft(false)){
                    gameController.isQueuePlayer = false;
                    gameController.setMovingUnits(true);
                    GameEngineController.getShared().edit().putBoolean("isPassing", true).apply();
                } else if(!gameController.isQueuePlayer &&  !gameController.isBotDetachmentAllowedLeft()) {
                    gameController.isQueuePlayer = true;
                    gameController.setMovingUnits(false);
                    GameEngineController.getShared().edit().putBoolean("isPassing", true).apply();
                } else if (gameController.isQueuePlayer && gameController.isPlayerMovesLeft(false)) {
                    gameController.setMovingUnits(false);
                    gameController.unSelectedCell(null);
                    gameController.setToNullSelectedCell();
                    gameController.cellController.setSelectedCell(null);
                    UserSettingsController.saveSelectedCell(-1, -1);
                } else if(!gameController.isQueuePlayer && gameController.isBotDetachmentAllowedLeft()) {
                    gameController.setMovingUnits(true);
                }
                // The queue owner is stored only once the world models have finished loading.
                if(gameController.worldModelsController != null && gameController.worldModelsController.isDone()) {
                    UserSettingsController.getInstance().setQueue(gameController.isQueuePlayer);
                }
            }
        }
    }

    @Override
    public void render() {
        super.render();
    }

    @Override
    public void dispose () {
        if(counts != null){
            counts.clear();
        }
        if(gameController != null) {
            gameController.close3dMap();
            // Dropping the reference makes a later create build a new controller instead of
            // reloading.
            gameController = null;
        }
    }

    public void setToNullGameController(){
        // Forces the next create to build a fresh controller and initialise it.
        this.gameController = null;
    }
}
