package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.physics.bullet.collision.ClosestRayResultCallback;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.NewspaperController;
import com.garvavo.kievanrus.controllers.StorageController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.NewspaperNewsType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.StorageType;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.fragments.Map3DFragment;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.interfaces.InvasionFinishUpdated;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.messages.VolunteersMessage;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DomesticResources;
import com.garvavo.kievanrus.models.FossilResources;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.MainResources;
import com.garvavo.kievanrus.models.MilitaryResources;
import com.garvavo.kievanrus.models.NewspaperNews;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.WarEndDialogItem;
import com.garvavo.kievanrus.repository.DomesticResourcesRepository;
import com.garvavo.kievanrus.repository.FossilResourcesRepository;
import com.garvavo.kievanrus.repository.MilitaryResourcesRepository;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controls a 3D battle screen. It holds one controller per unit type, works out each side's army
 * potential, and at the end of the battle applies population losses, plunder and rewards before
 * tearing the screen down.
 */
public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {

    public ArcherController archerController;
    public SpearmenController spearmenController;
    public SwordsmanController swordsmanController;
    public CatapultController catapultController;
    public RiderController riderController;
    public BoatController boatController;
    /**
     * -1 means no detachment is targeted. endGame resets it to this value.
     */
    public int indexTargetDetachment = -1;
    private boolean isGameRunning = true;
    public boolean isPlayerWin = false;

    private boolean isFire = false;

    public boolean isEndGame = false;
    public int invasionId;

    public ClosestRayResultCallback closestRayResultCallback;

    /**
     * -1 clears the current attacker and defender. Siege_Weapon clears only its defence. Types not
     * listed here are left unchanged.
     */
    public void resetAttackersAndDefence(Detachment detachment) {
        switch (detachment.getTypeObjects()) {
            case Spearmen: {
                spearmenController.setAttackers(-1);
                spearmenController.setDefence(-1);
                break;
            }
            case Archer: {
                archerController.setAttackers(-1);
                archerController.setDefence(-1);
                break;
            }
            case Swordsman: {
                swordsmanController.setAttackers(-1);
                swordsmanController.setDefence(-1);
                break;
            }
            case Rider: {
                riderController.setAttackers(-1);
                riderController.setDefence(-1);
                break;
            }
            case Boat: {
                boatController.setAttackers(-1);
                boatController.setDefence(-1);
                break;
            }
            case Siege_Weapon: {
                catapultController.setDefence(-1);
                break;
            }
        }
    }

    /**
     * Clears attacker and defender for every unit controller at once. The catapult controller
     * again has only its defence cleared.
     */
    public void resetAttackersAndDefence() {
        swordsmanController.setAttackers(-1);
        swordsmanController.setDefence(-1);
        archerController.setAttackers(-1);
        archerController.setDefence(-1);
        boatController.setAttackers(-1);
        boatController.setDefence(-1);
        riderController.setAttackers(-1);
        riderController.setDefence(-1);
        catapultController.setDefence(-1);
        spearmenController.setAttackers(-1);
        spearmenController.setDefence(-1);
    }

    public void resetSaveDeadUnitsOnRightPanel(){
        // Zeroes the keys "1totalDead" through "<sumIndex>totalDead". When sumIndex was never
        // stored, 50 keys are cleared. The range starts at 1 and includes sumIndex.
        for (int i = 1; i <= GameEngineController.getShared().getInt("sumIndex", 50); i++){
            GameEngineController.getShared().edit().putInt(String.valueOf(i)+"totalDead", 0).apply();
        }
    }

    /**
     * Ends the battle and applies its results. isDispose asks for this screen to be disposed as
     * well. The outcome is read from isPlayerWin and invasionId, so both must be set before this
     * is called.
     */
    public void endGame(boolean isDispose) {
        // Any exception is logged and swallowed, so the steps after the failing one are silently
        // skipped.
        try {
            GameEngineController.getSave3DRepository().setMapOpen(false);
            UserSettingsController.getInstance().saveMapOpen(false);
            isEndGame = true;

            if (Map3DActivity.instance != null) {
                Map3DActivity.instance.closeActivity();
            }

            OnOneClickListener.globalClick(true);

            // The Bullet callback holds native memory and must be disposed before its reference is
            // dropped. Nulling it keeps a second endGame call from disposing it again.
            if (closestRayResultCallback != null) {
                closestRayResultCallback.dispose();
            }
            closestRayResultCallback = null;

            // The saved 3D battle state is cleared, so a finished battle is not restored when the
            // map is reopened.
            GameEngineController.getSave3DRepository().clearAllTable();
            stopTimer();

            UserSettingsController.getInstance().saveButtonPressStart(false);
            UserSettingsController.saveSelectedCell(-1, -1);
            UserSettingsController.getInstance().setTargetBot(-1);
            indexTargetDetachment = -1;
            isFire = false;

            if (GameEngineController.getSave3DGameController() != null) {
                GameEngineController.getSave3DGameController().dispose();
            }

            double losePlayerPopulation;
            double loseEnemyPopulation;
            Invasion currentInvasion = InvasionController.getInstance().getInvasionById(invasionId);
            if (isPlayerWin) {
                // The winner loses quantity / 10 (for example 4 gives 0.4), while the loser loses
                // a whole number from randomBetween(1, 3). The roles swap in the else branch.
                int quantity = RandomHelper.randomBetween(1, 10);
                losePlayerPopulation = (double) quantity / 10;
                loseEnemyPopulation = (double) RandomHelper.randomBetween(1, 3);
                PlayerCountry.getInstance().getMainResources().setRatingAfterWar(true);
            } else {
                losePlayerPopulation = (double) RandomHelper.randomBetween(1, 3);
                int quantity = RandomHelper.randomBetween(1, 10);
                loseEnemyPopulation = (double) quantity / 10;
                PlayerCountry.getInstance().getMainResources().setRatingAfterWar(false);
                UpdatesListener.update(MilitaryActionsUpdated.class);
                CalendarController.getInstance().updateMovementOnMapDialog();
            }

            // The enemy is whichever side of the invasion is not the player, whether the player
            // attacked or defended.
            int enemyId = currentInvasion.getTargetCountryId() != PlayerCountry.getInstance().getId()
                    ? currentInvasion.getTargetCountryId() : currentInvasion.getInvaderCountryId();
            Country enemy = CountriesController.getInstance().getCountryById(enemyId);
            int gemsOwned = 0;
            // Gems are worked out only when the enemy is the target, that is, when the player was
            // the invader. The amount depends on both sides' military potential.
            if (enemy.getId() == currentInvasion.getTargetCountryId()) {
                gemsOwned = InvasionController.getInstance().getGemsReward(new BigDecimal(PlayerCountry.getInstance().getMilitaryTotalPotential()), new BigDecimal(enemy.getMilitaryTotalPotential()));
            }

            // The player's loss goes through its population segments, and the enemy's loss goes
            // through the Country object.
            InvasionController.getInstance().decreasingCountryPopulation(PlayerCountry.getInstance().getPopulationSegments(), losePlayerPopulation);
            InvasionController.getInstance().decreasingCountryPopulation(enemy, loseEnemyPopulation);

            // True only when the player lost while defending. It is the only case where resources
            // are plundered, and it is passed on to generateDialogAndMessage.
            boolean isLossDamaged = !isPlayerWin && currentInvasion.getTargetCountryId() == PlayerCountry.getInstance().getId();

            if (isLossDamaged) {
                enemy.isBarbarian();
                int chance = RandomHelper.randomBetween(1, 1);
                if (chance == 1) {
                    // Resources above the storage limits go to the invader
                    StorageController storageController = GameEngineController.getInstance().getStorageController();
                    MilitaryResources playerMilitaryResources = PlayerCountry.getInstance().getMilitaryResources();
                    MilitaryResources enemyMilitaryResources = enemy.getMilitaryResources();
                    BigDecimal limitMilitaryResource = storageController.getMaxResourcesInStorages(StorageType.MILITARY);
                    MilitaryBuildingType[] militaryResources = MilitaryBuildingType.values();
                    for (int i = militaryResources.length - 1; i >= 0; i--) {
                        MilitaryBuildingType type = militaryResources[i];
                        BigDecimal playerCount = playerMilitaryResources.getAmountByType(type);
                        // Only the amount above the storage limit goes to the invader. With a
                        // limit of 500 and 800 held, the enemy gains 300 and the player keeps 500.
                        // At exactly the limit the amount moved is zero.
                        if (limitMilitaryResource.compareTo(playerCount) <= 0) {
                            BigDecimal temp = playerCount.subtract(limitMilitaryResource);
                            BigDecimal current = enemyMilitaryResources.getAmountByType(type);
                            current = current.add(temp);
                            enemyMilitaryResources.setAmountByType(type, current);
                            playerMilitaryResources.setAmountByType(type, playerCount.subtract(temp));
                        } else if (limitMilitaryResource.compareTo(BigDecimal.ZERO) == 0) {
                            BigDecimal current = enemyMilitaryResources.getAmountByType(type);
                            current = current.add(playerCount);
                            enemyMilitaryResources.setAmountByType(type, current);
                            playerMilitaryResources.setAmountByType(type, BigDecimal.ZERO);
                        }
                    }
                    FossilResources playerFossilResources = PlayerCountry.getInstance().getFossilResources();
                    FossilResources enemyFossilResources = enemy.getFossilResources();
                    BigDecimal limitFossilResource = storageController.getMaxResourcesInStorages(StorageType.FOSSIL);
                    FossilBuildingType[] fossilResources = FossilBuildingType.values();
                    for (int i = fossilResources.length - 1; i >= 0; i--) {
                        FossilBuildingType type = fossilResources[i];
                        BigDecimal playerCount = playerFossilResources.getAmountByType(type);
                        // Same rule as for military resources: only the part above the fossil
                        // storage limit moves.
                        if (limitFossilResource.compareTo(playerCount) <= 0) {
                            BigDecimal temp = playerCount.subtract(limitFossilResource);
                            BigDecimal current = enemyFossilResources.getAmountByType(type);
                            current = current.add(temp);
                            enemyFossilResources.setAmountByType(type, current);
                            playerFossilResources.setAmountByType(type, playerCount.subtract(temp));
                        } else if (limitFossilResource.compareTo(BigDecimal.ZERO) == 0) {
                            BigDecimal current = enemyFossilResources.getAmountByType(type);
                            current = current.add(playerCount);
                            enemyFossilResources.setAmountByType(type, current);
                            playerFossilResources.setAmountByType(type, BigDecimal.ZERO);
                        }
                    }
                    DomesticResources playerDomesticResources = PlayerCountry.getInstance().getDomesticResources();
                    DomesticResources enemyDomesticResources = enemy.getDomesticResources();
                    BigDecimal limitDomesticResource = storageController.getMaxResourcesInStorages(StorageType.DOMESTIC);
                    DomesticBuildingType[] domesticResources = DomesticBuildingType.values();
                    for (int i = domesticResources.length - 1; i >= 0; i--) {
                        DomesticBuildingType type = domesticResources[i];
                        BigDecimal playerCount = playerDomesticResources.getAmountByType(type);
                        // Same rule again, checked against the domestic storage limit.
                        if (limitDomesticResource.compareTo(playerCount) <= 0) {
                            BigDecimal temp = playerCount.subtract(limitDomesticResource);
                            BigDecimal current = enemyDomesticResources.getAmountByType(type);
                            current = current.add(temp);
                            enemyDomesticResources.setAmountByType(type, current);
                            playerDomesticResources.setAmountByType(type, playerCount.subtract(temp));
                        } else if (limitDomesticResource.compareTo(BigDecimal.ZERO) == 0) {
                            BigDecimal current = enemyDomesticResources.getAmountByType(type);
                            current = current.add(playerCount);
                            enemyDomesticResources.setAmountByType(type, current);
                            playerDomesticResources.setAmountByType(type, BigDecimal.ZERO);
                        }
                    }
                    MainResources playerMainResources = PlayerCountry.getInstance().getMainResources();
                    BigDecimal limitGold = storageController.getMaxResourcesInStorages(StorageType.GOLD);
                    // The budget passes through double, so any digits beyond double precision are
                    // lost before it is compared with the gold limit.
                    BigDecimal playerBudget = new BigDecimal( playerMainResources.getBudget().doubleValue());
                    // Gold follows the same rule: with a limit of 1000 and a budget of 1500, 500
                    // moves to the enemy.
                    if (limitGold.compareTo(playerBudget) <= 0) {
                        BigDecimal temp = playerBudget.subtract(limitGold);
                        enemy.addResourcesByType(OtherResourceType.GOLD, temp);
                        PlayerCountry.getInstance().decResourcesByType(OtherResourceType.GOLD, temp);
                    } else if (limitGold.compareTo(BigDecimal.ZERO) == 0) {
                        enemy.addResourcesByType(OtherResourceType.GOLD, playerBudget);
                        PlayerCountry.getInstance().setResourcesByType(OtherResourceType.GOLD, BigDecimal.ZERO);
                    }
                    // Both sides are written back after the transfer, so the plundered amounts are
                    // stored for the player and for the enemy.
                    new MilitaryResourcesRepository().update(PlayerCountry.getInstance().getMilitaryResources());
                    new FossilResourcesRepository().update(PlayerCountry.getInstance().getFossilResources());
                    new DomesticResourcesRepository().update(PlayerCountry.getInstance().getDomesticResources());
                    new MilitaryResourcesRepository().update(enemy.getMilitaryResources());
                    new FossilResourcesRepository().update(enemy.getFossilResources());
                    new DomesticResourcesRepository().update(enemy.getDomesticResources());
                    NewspaperController newspaperController = GameEngineController.getInstance().getNewspaperController();
                    newspaperController.addNewspaperNews(new NewspaperNews(newspaperController.generateNewNewsId(), 0, 0,
                            NewspaperNewsType.MILITARY_WAR_WIN_PLUNDER, 0, enemy.getId(),
                            PlayerCountry.getInstance().getId(), null, null, null, "", 0, null, null));
                } else {
                    if (chance == 2) {
                        NewspaperController newspaperController = GameEngineController.getInstance().getNewspaperController();
                        newspaperController.addNewspaperNews(new NewspaperNews(newspaperController.generateNewNewsId(), 0, 0,
                                NewspaperNewsType.MILITARY_WAR_WIN, 0, enemy.getId(), PlayerCountry.getInstance().getId(),
                                null, null, null, "", 0, null, null));
                    }
                    // Cleared so that generateDialogAndMessage gets false when nothing was
                    // plundered.
                    isLossDamaged = false;
                }
            }

            WarEndDialogItem dialogItem = generateDialogAndMessage(currentInvasion, isLossDamaged);

            // Gems are paid only on a win, even if an amount was worked out.
            if (gemsOwned > 0 && isPlayerWin) {
                InvasionController.getInstance().giveGemsRewardAfterBattle(enemy, dialogItem, gemsOwned);
            }

            resetSaveDeadUnitsOnRightPanel();

            // Detaches this controller from the game object, so it is no longer used after the
            // battle ends.
            if (Map3DFragment.myGdxGame != null) {
                Map3DFragment.myGdxGame.setToNullGameController();
            }

            GameEngineController.executeUpdateToDB();

            isGameRunning = false;
            // Dispose runs only when the caller asks for it and the stored "isDispose" flag is not
            // true.
            if (isDispose && !GameEngineController.getShared().getBoolean("isDispose", false)) {
                dispose();
            }
            // Cleared last, because closeActivity above still needs the instance.
            Map3DActivity.instance = null;
        } catch (Exception e) {
            Gdx.app.log("Error3D", e.getMessage() + KievanLog.getJumpMethod());
        }
    }

    /**
     * Shows the war-end result for the current war end, then raises WAR_END or WAR_END_LOSE.
     * Neither event is raised unless isEndGame is set.
     */
    public void updateDialog(){
        GameEngineController.getInstance().isStartDialog = true;
        UpdatesListener.update(InvasionFinishUpdated.class,
                InvasionController.getInstance().getInvasionById(InvasionController.getInstance().getCurrentWarEnd().getInvasionId()));
        if (isEndGame && isPlayerWin) {
            GameEngineController.onEvent(EventType.WAR_END, null);
        } else if (isEndGame && !isPlayerWin){
            // The flag is set before the message is added, so the volunteers message appears only
            // after the first lost war.
            if (!InvasionController.getInstance().isFirstLossWar()) {
                InvasionController.getInstance().setFirstLossWar(true);
                GameEngineController.getInstance().getMessagesController().addMessage(new VolunteersMessage(true));
            }
            GameEngineController.onEvent(EventType.WAR_END_LOSE, null);
        }
    }

    /**
     * Returns the army potential of one side, keyed by 3D unit type. The result comes from the
     * live battle or, before the controllers exist, from the starting army.
     */
    public EnumMap<TypeObjects, BigInteger> calculateArmy(Side side) {
        // This fallback applies only when all six controllers are null, and it needs
        // Map3DActivity.instance. If two starting units map to the same 3D type, the later one
        // replaces the earlier.
        if (archerController == null && swordsmanController == null && spearmenController == null
                && riderController == null && catapultController == null && boatController == null) {
            EnumMap<TypeObjects, BigInteger> calculate = new EnumMap<>(TypeObjects.class);
            for (ArmyUnit unit : Map3DActivity.instance.getStartStateArmy(side == Side.PLAYER ? "player" : "enemy")) {
                // The amount is turned into a BigInteger through BigDecimal, so any fraction is
                // cut off.
                calculate.put(ArmyUnitFactory.get3DUnitTypeByUnits(unit.getType()), new BigDecimal(unit.getAmount()).toBigInteger());
            }
            return calculate;
        }
        final BigInteger zero = BigInteger.ZERO;
        EnumMap<TypeObjects, BigInteger> towns = new EnumMap<>(TypeObjects.class);
        BigInteger archer = zero;
        // Each controller's lists are summed for detachments on the requested side only. A
        // controller with no lists still gets a zero entry, so all six types are always present in
        // the result.
        if (archerController.baseCollections.size() > 0) {
            Iterator iterator = archerController.baseCollections.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                // Each value in baseCollections is treated as a CopyOnWriteArrayList of
                // Detachment. Iterating such a list works on a snapshot, so changes made during
                // the loop do not throw.
                CopyOnWriteArrayList<Detachment> listDetachments = (CopyOnWriteArrayList<Detachment>) pair
                        .getValue();

                for (Detachment detachment : listDetachments) {
                    if (detachment.getSide() == side) {
                        archer = archer.add(detachment.getArmyPotential());
                    }
                }
            }
            towns.put(TypeObjects.Archer, archer);
        } else {
            towns.put(TypeObjects.Archer, BigInteger.ZERO);
        }

        BigInteger swordsman = zero;
        if (swordsmanController.baseCollections.size() > 0) {
            Iterator iterator = swordsmanController.baseCollections.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                CopyOnWriteArrayList<Detachment> listDetachments = (CopyOnWriteArrayList<Detachment>) pair
                        .getValue();

                for (Detachment detachment : listDetachments) {
                    if (detachment.getSide() == side) {
                        swordsman = swordsman.add(detachment.getArmyPotential());
                    }
                }

            }
            towns.put(TypeObjects.Swordsman, swordsman);
        } else {
            towns.put(TypeObjects.Swordsman, BigInteger.ZERO);
        }
        BigInteger spearmen = zero;
        if (spearmenController.baseCollections.size() > 0) {
            Iterator iterator = spearmenController.baseCollections.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                CopyOnWriteArrayList<Detachment> listDetachments = (CopyOnWriteArrayList<Detachment>) pair
                        .getValue();

                for (Detachment detachment : listDetachments) {
                    if (detachment.getSide() == side) {
                        spearmen = spearmen.add(detachment.getArmyPotential());
                    }
                }

            }
            towns.put(TypeObjects.Spearmen, spearmen);
        } else {
            towns.put(TypeObjects.Spearmen, BigInteger.ZERO);
        }
        BigInteger rider = zero;
        if (riderController.baseCollections.size() > 0) {
            Iterator iterator = riderController.baseCollections.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                CopyOnWriteArrayList<Detachment> listDetachments = (CopyOnWriteArrayList<Detachment>) pair
                        .getValue();

                for (Detachment detachment : listDetachments) {
                    if (detachment.getSide() == side) {
                        rider = rider.add(detachment.getArmyPotential());
                    }
                }
            }

            towns.put(TypeObjects.Rider, rider);
        } else {
            towns.put(TypeObjects.Rider, BigInteger.ZERO);
        }
        BigInteger boat = zero;
        if (boatController.baseCollections.size() > 0) {
            Iterator iterator = boatController.baseCollections.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                CopyOnWriteArrayList<Detachment> listDetachments = (CopyOnWriteArrayList<Detachment>) pair
                        .getValue();

                for (Detachment detachment : listDetachments) {
                    if (detachment.getSide() == side) {
                        boat = boat.add(detachment.getArmyPotential());
                    }
                }
            }

            towns.put(TypeObjects.Boat, boat);
        } else {
            towns.put(TypeObjects.Boat, BigInteger.ZERO);
        }
        BigInteger catapult = zero;
        if (catapultController.baseCollections.size() > 0) {
            Iterator iterator = catapultController.baseCollections.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                CopyOnWriteArrayList<Detachment> listDetachments = (CopyOnWriteArrayList<Detachment>) pair
                        .getValue();

                for (Detachment detachment : listDetachments) {
                    if (detachment.getSide() == side) {
                        catapult = catapult.add(detachment.getArmyPotential());
                    }
                }
            }
            towns.put(TypeObjects.Siege_Weapon, catapult);
        } else {
            towns.put(TypeObjects.Siege_Weapon, BigInteger.ZERO);
        }
        return towns;
    }
}
