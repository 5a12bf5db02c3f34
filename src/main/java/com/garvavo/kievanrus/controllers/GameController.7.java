package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.physics.bullet.collision.ClosestRayResultCallback;
import com.garvavo.kievanrus.activities.Map3DActivity;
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
import com.garvavo.kievanrus.libgdx.model.Detachment;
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
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Battle screen controller that also receives touch gestures and the Bullet init callback. It owns
 * one controller per unit type and settles the outcome of the battle in endGame.
 */
public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {

    public Interactive3DController interactiveController;

    public RiderController riderController;
    public ArcherController archerController;
    private boolean isGameRunning = true;
    public CatapultController catapultController;
    public SwordsmanController swordsmanController;
    public BoatController boatController;
    public SpearmenController spearmenController;
    public boolean isPlayerWin = false;
    public int invasionId;
    public boolean isFire = false;
    public boolean isEndGame = false;
    public ClosestRayResultCallback closestRayResultCallback;

    public void backHideUserDetachment() {
        // The hidden detachment is found by the index stored in user settings. Nothing happens
        // when no player detachment has that index.
        Detachment d = getDetachmentByIndex(UserSettingsController.getInstance().getHideIndex(), Side.PLAYER);
        if (d != null) {
            for (int i = 0; i < d.getInfo().size(); i++) {
                d.getInfo().get(i).setRender(true);
                d.getInfo().get(i).setVisible(true);
                // Guns are read with the same index as info entries, so a detachment that has guns
                // needs at least as many guns as info entries.
                if (d.getGuns().size() > 0) {
                    d.getGuns().get(i).setVisible(true);
                    d.getGuns().get(i).setRender(true);
                }
            }
            d.getTestDecalActors().setRender(true);
            // The saved hide index is set back to -1 and the hide flag cleared, so a later call
            // finds no detachment and does nothing.
            UserSettingsController.getInstance().setHideDetachment(-1);
            interactiveController.hideUserDetachment = false;
        }
    }

    /**
     * Resets attack and defence targets on only the controller that matches this detachment's
     * type. Other types fall to default and nothing changes.
     */
    public void resetAttackersAndDefence(Detachment detachment) {
        switch (detachment.getTypeObjects()) {
            default:
                break;
            case Siege_Weapon:
                catapultController.setAttackers(-1);
                catapultController.setDefence(-1);
                break;
            case Archer:
                archerController.setAttackers(-1);
                archerController.setDefence(-1);
                break;
            case Swordsman:
                swordsmanController.setAttackers(-1);
                swordsmanController.setDefence(-1);
                break;
            case Spearmen:
                spearmenController.setAttackers(-1);
                spearmenController.setDefence(-1);
                break;
            case Rider:
                riderController.setAttackers(-1);
                riderController.setDefence(-1);
                break;
            case Boat:
                boatController.setAttackers(-1);
                boatController.setDefence(-1);
                break;
        }
    }

    /**
     * Resets attack and defence targets on all six unit controllers, so every controller must be
     * set before this is called.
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

        catapultController.setAttackers(-1);
        catapultController.setDefence(-1);

        spearmenController.setAttackers(-1);
        spearmenController.setDefence(-1);
    }

    //Обнуляет значение мертвых юнитов
    public void resetSaveDeadUnitsOnRightPanel() {
        // Keys run from "1totalDead" to "<sumIndex>totalDead", or up to "50totalDead" when
        // sumIndex was never saved. Index 0 is not touched.
        for (int i = 1; i <= GameEngineController.getShared().getInt("sumIndex", 50); i++) {
            GameEngineController.getShared().edit().putInt(String.valueOf(i) + "totalDead", 0).apply();
        }
    }

    /**
     * Order matters here. The outcome is computed while Map3DActivity.instance is still set,
     * because the gem reward reads the start-state army from it. The instance is cleared only at
     * the very end.
     */
    public void endGame(boolean isDispose) {
        OnOneClickListener.globalClick(true);

        // The callback is nulled after dispose, so a second endGame call does not dispose it
        // twice.
        if (closestRayResultCallback != null)
            closestRayResultCallback.dispose();
        closestRayResultCallback = null;


        // isEndGame stays true after this, so updateDialog can pick the win or lose event.
        isEndGame = true;
        isGameRunning = false;
        GameEngineController.getSave3DRepository().setMapOpen(false);
        GameEngineController.getSave3DRepository().clearAllTable();
        stopTimer();
        UserSettingsController.getInstance().saveButtonPressStart(false);
        UserSettingsController.saveSelectedCell(-1, -1);
        UserSettingsController.getInstance().setTargetBot(-1);
        isFire = false;

        if (GameEngineController.getSave3DGameController() != null)
            GameEngineController.getSave3DGameController().dispose();

        Invasion invasion = InvasionController.getInstance().getInvasionById(invasionId);

        double percentLossMapPopulation;
        double percentLossEnemyPopulation;
        Country enemyCountry;
        int gemsReward = 0;
        BigDecimal percentInsideMap;
        BigDecimal percentInsideEnemy;

        if (isPlayerWin) {
            // The cast to double comes before the division so the result keeps its fraction. For
            // example, 7 becomes 0.7 rather than 0. A win costs the player only tenths, while the
            // enemy loses a whole-number amount.
            percentLossMapPopulation = (double) RandomHelper.randomBetween(1, 10) / 10;
            percentLossEnemyPopulation = (double) RandomHelper.randomBetween(1, 3);
            PlayerCountry.getInstance().getMainResources().setRatingAfterWar(true);

            // The enemy is whichever invasion side is not the player, whether the player attacked
            // or defended.
            if (invasion.getTargetCountryId() != PlayerCountry.getInstance().getId())
                enemyCountry = CountriesController.getInstance().getCountryById(invasion.getTargetCountryId());
            else
                enemyCountry = CountriesController.getInstance().getCountryById(invasion.getInvaderCountryId());

        } else {
            // On a loss the percentages swap: the player loses a whole-number amount and the enemy
            // loses tenths.
            percentLossMapPopulation = (double) RandomHelper.randomBetween(1, 3);
            percentLossEnemyPopulation = (double) RandomHelper.randomBetween(1, 10) / 10;
            PlayerCountry.getInstance().getMainResources().setRatingAfterWar(false);

            UpdatesListener.update(MilitaryActionsUpdated.class); //обновление вкладки военные действия
            CalendarController.getInstance().updateMovementOnMapDialog();

            if (invasion.getTargetCountryId() != PlayerCountry.getInstance().getId())
                enemyCountry = CountriesController.getInstance().getCountryById(invasion.getTargetCountryId());
            else
                enemyCountry = CountriesController.getInstance().getCountryById(invasion.getInvaderCountryId());
        }

        // Gems are computed only when the enemy was the target, that is, when the player invaded.
        // The computation compares both sides' potential at the start of the battle.
        if (enemyCountry.getId() == invasion.getTargetCountryId()) {//вычисляется количество самоцветов
            percentInsideMap = new BigDecimal(PlayerCountry.getInstance().getMilitaryTotalPotential(Map3DActivity.instance.getStartStateArmy("player")));
            percentInsideEnemy = new BigDecimal(enemyCountry.getMilitaryTotalPotential(Map3DActivity.instance.getStartStateArmy("enemy")));
            gemsReward = InvasionController.getInstance().getGemsReward(percentInsideMap, percentInsideEnemy);
        }

        InvasionController.getInstance().decreasingCountryPopulation(PlayerCountry.getInstance().getPopulationSegments(), percentLossMapPopulation);
        InvasionController.getInstance().decreasingCountryPopulation(enemyCountry, percentLossEnemyPopulation);


        // The pop-up stays enabled only when the player lost while defending and the plunder
        // branch ran. Every other path turns it off.
        boolean shouldIShowPopUp = true;

        if (!isPlayerWin && (invasion.getTargetCountryId() == PlayerCountry.getInstance().getId())) { //map in defence //игрок в обороне
            enemyCountry.isBarbarian();

            int randInt = RandomHelper.randomBetween(1, 1);
            if (randInt == 1) {//враг грабит игрока
                StorageController storageController = GameEngineController.getInstance().getStorageController();

                MilitaryResources militaryResourcesAttacker = PlayerCountry.getInstance().getMilitaryResources();
                BigDecimal capacityMilitary = storageController.getMaxResourcesInStorages(StorageType.MILITARY);

                // Each resource type is checked against the total storage capacity of its kind,
                // not against a share of it. Only the part above capacity moves to the enemy. For
                // example, with capacity 100 and 130 held, the enemy gains 30 and the player keeps
                // 100. With 80 held, nothing is taken.
                for (int i = MilitaryBuildingType.values().length - 1; i >= 0; i--) {
                    MilitaryBuildingType type = MilitaryBuildingType.values()[i];
                    BigDecimal currentResourceAmountAttacker = militaryResourcesAttacker.getAmountByType(type);
                    if (capacityMilitary.compareTo(currentResourceAmountAttacker) <= 0) {//Захватываем излишек сверх вместимости хранилищ
                        BigDecimal millionsToAdd = currentResourceAmountAttacker.subtract(capacityMilitary);
                        enemyCountry.getMilitaryResources().setAmountByType(type, enemyCountry.getMilitaryResources().getAmountByType(type).add(millionsToAdd));
                        PlayerCountry.getInstance().getMilitaryResources().setAmountByType(type, currentResourceAmountAttacker.subtract(millionsToAdd));
                    } else {//Захватываем последние крохи
                        // This branch runs only when the held amount is below a zero capacity. In
                        // that case the whole amount moves and the player's amount is set to zero.
                        if (capacityMilitary.compareTo(BigDecimal.ZERO) == 0) {
                            enemyCountry.getMilitaryResources().setAmountByType(type, enemyCountry.getMilitaryResources().getAmountByType(type).add(currentResourceAmountAttacker));
                            PlayerCountry.getInstance().getMilitaryResources().setAmountByType(type, BigDecimal.ZERO);
                        }
                    }
                }

                FossilResources fossilResourcesAttacker = PlayerCountry.getInstance().getFossilResources();
                BigDecimal capacityFossil = storageController.getMaxResourcesInStorages(StorageType.FOSSIL);

                // Same surplus rule as for military resources, using fossil storage capacity.
                for (int i = FossilBuildingType.values().length - 1; i >= 0; i--) {
                    FossilBuildingType type = FossilBuildingType.values()[i];
                    BigDecimal currentResourceAmountAttacker = fossilResourcesAttacker.getAmountByType(type);
                    if (capacityFossil.compareTo(currentResourceAmountAttacker) <= 0) {//Захватываем излишек сверх вместимости хранилищ
                        BigDecimal millionsToAdd = currentResourceAmountAttacker.subtract(capacityFossil);
                        enemyCountry.getFossilResources().setAmountByType(type, enemyCountry.getFossilResources().getAmountByType(type).add(millionsToAdd));
                        PlayerCountry.getInstance().getFossilResources().setAmountByType(type, currentResourceAmountAttacker.subtract(millionsToAdd));
                    } else {//Захватываем последние крохи
                        if (capacityFossil.compareTo(BigDecimal.ZERO) == 0) {
                            enemyCountry.getFossilResources().setAmountByType(type, enemyCountry.getFossilResources().getAmountByType(type).add(currentResourceAmountAttacker));
                            PlayerCountry.getInstance().getFossilResources().setAmountByType(type, BigDecimal.ZERO);
                        }
                    }
                }


                DomesticResources domesticResourcesAttacker = PlayerCountry.getInstance().getDomesticResources();
                BigDecimal capacityDomestic = storageController.getMaxResourcesInStorages(StorageType.DOMESTIC);

                // Same surplus rule as for military resources, using domestic storage capacity.
                for (int i = DomesticBuildingType.values().length - 1; i >= 0; i--) {
                    DomesticBuildingType type = DomesticBuildingType.values()[i];
                    BigDecimal currentResourceAmountAttacker = domesticResourcesAttacker.getAmountByType(type);
                    if (capacityDomestic.compareTo(currentResourceAmountAttacker) <= 0) {//Захватываем излишек сверх вместимости хранилищ
                        BigDecimal millionsToAdd = currentResourceAmountAttacker.subtract(capacityDomestic);
                        enemyCountry.getDomesticResources().setAmountByType(type, enemyCountry.getDomesticResources().getAmountByType(type).add(millionsToAdd));
                        PlayerCountry.getInstance().getDomesticResources().setAmountByType(type, currentResourceAmountAttacker.subtract(millionsToAdd));
                    } else {//Захватываем последние крохи
                        if (capacityDomestic.compareTo(BigDecimal.ZERO) == 0) {
                            enemyCountry.getDomesticResources().setAmountByType(type, enemyCountry.getDomesticResources().getAmountByType(type).add(currentResourceAmountAttacker));
                            PlayerCountry.getInstance().getDomesticResources().setAmountByType(type, BigDecimal.ZERO);
                        }
                    }
                }

                MainResources mainResources = PlayerCountry.getInstance().getMainResources();
                BigDecimal capacityGold = storageController.getMaxResourcesInStorages(StorageType.GOLD);
                // The budget goes through double, so any precision beyond a double is lost before
                // the comparison.
                BigDecimal resource = new BigDecimal(mainResources.getBudget().doubleValue());

                // Gold follows the same surplus rule. It is taken through decResourcesByType and
                // addResourcesByType instead of setting amounts per type.
                if (capacityGold.compareTo(resource) <= 0) {
                    BigDecimal millionsToAdd = resource.subtract(capacityGold);
                    enemyCountry.addResourcesByType(OtherResourceType.GOLD, millionsToAdd);
                    PlayerCountry.getInstance().decResourcesByType(OtherResourceType.GOLD, millionsToAdd);
                } else {//Захватываем последние крохи
                    if (capacityGold.compareTo(BigDecimal.ZERO) == 0) {
                        enemyCountry.addResourcesByType(OtherResourceType.GOLD, resource);
                        PlayerCountry.getInstance().setResourcesByType(OtherResourceType.GOLD, BigDecimal.ZERO);
                    }
                }


                (new MilitaryResourcesRepository()).update(PlayerCountry.getInstance().getMilitaryResources());
                (new FossilResourcesRepository()).update(PlayerCountry.getInstance().getFossilResources());
                (new DomesticResourcesRepository()).update(PlayerCountry.getInstance().getDomesticResources());

                (new MilitaryResourcesRepository()).update(enemyCountry.getMilitaryResources());
                (new FossilResourcesRepository()).update(enemyCountry.getFossilResources());
                (new DomesticResourcesRepository()).update(enemyCountry.getDomesticResources());

                NewspaperController newspaperController = GameEngineController.getInstance().getNewspaperController();
                // The enemy id goes in the first country slot and the player id in the second.
                NewspaperNews newItem = new NewspaperNews(newspaperController.generateNewNewsId(), 0, 0, NewspaperNewsType.MILITARY_WAR_WIN_PLUNDER, 0, enemyCountry.getId(), PlayerCountry.getInstance().getId(), null, null, null, "", 0, null, null);
                newspaperController.addNewspaperNews(newItem);

            } else {
                if (randInt == 2) {
                    NewspaperController newspaperController = GameEngineController.getInstance().getNewspaperController();
                    NewspaperNews newItem = new NewspaperNews(newspaperController.generateNewNewsId(), 0, 0, NewspaperNewsType.MILITARY_WAR_WIN, 0, enemyCountry.getId(), PlayerCountry.getInstance().getId(), null, null, null, "", 0, null, null);
                    newspaperController.addNewspaperNews(newItem);
                }

                shouldIShowPopUp = false;
            }
        } else {
            shouldIShowPopUp = false;
        }
        // The dialog is built before gems are granted, because giveGemsRewardAfterBattle receives
        // this dialog item.
        WarEndDialogItem localDialog = generateDialogAndMessage(invasion, shouldIShowPopUp);
        // Gems are granted only on a win with a positive reward, which means only when the player
        // attacked.
        if (gemsReward > 0)
            if (isPlayerWin)
                InvasionController.getInstance().giveGemsRewardAfterBattle(enemyCountry, localDialog, gemsReward);

        // The dead-unit counters are cleared before the state is written to the DB.
        resetSaveDeadUnitsOnRightPanel();
        if (Map3DFragment.myGdxGame != null)
            Map3DFragment.myGdxGame.setToNullGameController();
        GameEngineController.executeUpdateToDB();

        isGameRunning = false;

        if (Map3DActivity.instance != null)
            Map3DActivity.instance.closeActivity();
        // dispose is skipped when the shared "isDispose" flag is already true.
        if (isDispose) {
            if (!GameEngineController.getShared().getBoolean("isDispose", false))
                dispose();
        }
        Map3DActivity.instance = null;
    }

    /**
     * Marks a dialog as starting. A WAR_END or WAR_END_LOSE event fires only after endGame has set
     * isEndGame. Before that, no event is sent.
     */
    public void updateDialog() {
        GameEngineController.getInstance().isStartDialog = true;
        if (isEndGame && isPlayerWin) GameEngineController.onEvent(EventType.WAR_END, null);
        else if (isEndGame && !isPlayerWin)
            GameEngineController.onEvent(EventType.WAR_END_LOSE, null);
    }

    /**
     * Sums army potential per unit type for one side. Detachments from every side bucket of a
     * controller are checked, and only those whose own side matches are counted.
     */
    public EnumMap<TypeObjects, BigInteger> calculateArmy(Side side) {
        EnumMap<TypeObjects, BigInteger> potential;
        if (archerController != null || swordsmanController != null || spearmenController != null || riderController != null || catapultController != null || boatController != null) {
            BigInteger units;
            potential = new EnumMap<>(TypeObjects.class);

            if (archerController.baseCollections.size() > 0) {
                units = BigInteger.ZERO;
                // A controller with an empty baseCollections gets no loop and is recorded as zero.
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : archerController.baseCollections.entrySet()) {

                    for (Detachment detachment : entry.getValue()) {
                        if (detachment.getSide() == side) {
                            units = units.add(detachment.getArmyPotential());
                        }
                    }
                }

                potential.put(TypeObjects.Archer, units);
            } else {
                potential.put(TypeObjects.Archer, BigInteger.ZERO);
            }

            if (swordsmanController.baseCollections.size() > 0) {
                units = BigInteger.ZERO;
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : swordsmanController.baseCollections.entrySet()) {

                    for (Detachment detachment : entry.getValue()) {
                        if (detachment.getSide() == side) {
                            units = units.add(detachment.getArmyPotential());
                        }
                    }
                }
                potential.put(TypeObjects.Swordsman, units);
            }

            if (spearmenController.baseCollections.size() > 0) {
                units = BigInteger.ZERO;
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : spearmenController.baseCollections.entrySet()) {

                    for (Detachment detachment : entry.getValue()) {
                        if (detachment.getSide() == side) {
                            units = units.add(detachment.getArmyPotential());

                        }
                    }
                }

                potential.put(TypeObjects.Spearmen, units);
            } else {
                potential.put(TypeObjects.Spearmen, BigInteger.ZERO);
            }

            if (riderController.baseCollections.size() > 0) {
                units = BigInteger.ZERO;
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : riderController.baseCollections.entrySet()) {
                    for (Detachment detachment : entry.getValue()) {
                        if (detachment.getSide() == side) {
                            units = units.add(detachment.getArmyPotential());
                        }
                    }
                }

                potential.put(TypeObjects.Rider, units);
            } else {
                potential.put(TypeObjects.Rider, BigInteger.ZERO);
            }

            if (boatController.baseCollections.size() > 0) {
                units = BigInteger.ZERO;
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : boatController.baseCollections.entrySet()) {

                    for (Detachment detachment : entry.getValue()) {
                        if (detachment.getSide() == side) {
                            units = units.add(detachment.getArmyPotential());
                        }
                    }
                }

                potential.put(TypeObjects.Boat, units);
            } else {
                potential.put(TypeObjects.Boat, BigInteger.ZERO);
            }

            if (catapultController.baseCollections.size() > 0) {
                units = BigInteger.ZERO;
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : catapultController.baseCollections.entrySet()) {
                    for (Detachment detachment : entry.getValue()) {
                        if (detachment.getSide() == side) {
                            units = units.add(detachment.getArmyPotential());
                        }
                    }
                }

                potential.put(TypeObjects.Siege_Weapon, units);
            } else {
                potential.put(TypeObjects.Siege_Weapon, BigInteger.ZERO);
            }
        } else {
            // no 3D controllers: fall back to the army state from the start of the battle
            potential = new EnumMap<>(TypeObjects.class);

            // Here potential is taken from the army as it was at the start of the battle. If two
            // units map to the same 3D type, the later put replaces the earlier value.
            for (ArmyUnit nextUnit : Map3DActivity.instance.getStartStateArmy(side == Side.PLAYER ? "player" : "enemy")) {
                // toBigInteger drops any fractional part of the amount.
                potential.put(ArmyUnitFactory.get3DUnitTypeByUnits(nextUnit.getType()), new BigDecimal(nextUnit.getAmount()).toBigInteger());
            }
        }

        return potential;
    }
}
