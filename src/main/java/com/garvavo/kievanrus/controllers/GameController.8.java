package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.input.GestureDetector;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.interfaces.InvasionFinishUpdated;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.messages.MessageWithLosses;
import com.garvavo.kievanrus.messages.WarLoseMessage;
import com.garvavo.kievanrus.messages.WarWinMessage;
import com.garvavo.kievanrus.models.AlliedArmy;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.WarEndDialogItem;
import com.garvavo.kievanrus.repository.InvasionRepository;
import com.garvavo.kievanrus.repository.WarEndDialogRepository;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.utils.CountryPotentialCalculator;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

// The members below build the war-end dialog and its message, adjust allied and player armies after
// an invasion, clear saved battle data, and check whether every bot unit has been destroyed.
public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete{


    public ArcherController archerController;
    public EnumMap<TypeObjects, BigInteger[]> armyPotentials;
    public BoatController boatController;
    public CatapultController catapultController;
    public CopyOnWriteArrayList<Detachment> playerList;
    public RiderController riderController;
    public SpearmenController spearmenController;
    public SwordsmanController swordsmanController;
    public boolean isPlayerWin = false;

    /**
     * Works out both sides' losses from armyPotentials and the saved start-state snapshots. Index
     * 0 is read as the player's starting count and index 1 as the enemy's. It then applies allied
     * losses, posts the win or loss message, stores the dialog item, and updates or deletes the
     * invasion. The result depends on isPlayerWin being set first.
     */
    private WarEndDialogItem generateDialogAndMessage(Invasion invasion, boolean isBarbarian) {
        HashMap<ArmyUnitType, BigInteger> casualtiesPlayer = new HashMap<>();
        HashMap<ArmyUnitType, BigInteger> casualtiesEnemy = new HashMap<>();
        ArrayList<ArmyUnit> playersBefore = new ArrayList<>();
        ArrayList<ArmyUnit> enemyCasualties = new ArrayList<>();
        ArrayList<ArmyUnit> enemyBefore = new ArrayList<>();
        List<ArmyUnit> playersAfter = Map3DActivity.instance.getStartStateArmy("player");
        List<ArmyUnit> enemiesAfter = Map3DActivity.instance.getStartStateArmy("enemy");

        int countryId;
        // The country shown is always the side of the invasion that is not the player.
        if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
            countryId = invasion.getTargetCountryId();
        } else {
            countryId = invasion.getInvaderCountryId();
        }
        Country targetCountry = CountriesController.getInstance().getCountryById(countryId);
        WarEndDialogItem item = new WarEndDialogItem();

        if(isPlayerWin){
            EnumMap<TypeObjects, BigInteger> currentArmy = calculateArmy(Side.PLAYER);
            Set<TypeObjects> potentialTypes = currentArmy.keySet();

            for(TypeObjects type : potentialTypes) {
                if (armyPotentials.containsKey(type)) {
                    // On a win, the enemy first counts its whole starting force (index 1) as lost.
                    // This is then replaced by the snapshot amount when the snapshot has that
                    // type.
                    casualtiesEnemy.put(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(type), armyPotentials.get(type)[1]);
                    if(enemiesAfter != null){
                        for(ArmyUnit unit : enemiesAfter){
                            if(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(type) == unit.getType()){
                                casualtiesEnemy.put(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(type), new BigDecimal(unit.getAmount()).toBigInteger());
                            }
                        }
                    }

                    // Player losses for this type are the starting count in index 0 minus what is
                    // left on the field, clamped at zero. Example: 100 at start and 70 left gives
                    // 30.
                    BigInteger casualty = armyPotentials.get(type)[0].subtract(currentArmy.get(type));
                    if(casualty.compareTo(BigInteger.ZERO) < 0){
                        casualty = BigInteger.ZERO;
                    }

                    if (playersAfter != null) {
                        for (ArmyUnit unit : playersAfter) {
                            // If the saved snapshot holds more of this type than index 0, the
                            // surplus is added to the losses. Example: snapshot 120, start 100,
                            // loss 30 gives 120 - 100 + 30 = 50.
                            if (new BigDecimal(unit.getAmount()).compareTo(new BigDecimal(armyPotentials.get(type)[0])) > 0
                                    && ArmyUnitFactory.getUnitTypeBy3DTypeUnits(type) == unit.getType()) {
                                casualty = new BigDecimal(unit.getAmount()).toBigInteger().subtract(armyPotentials.get(type)[0]).add(casualty);
                            }
                        }
                    }
                    ArmyUnitType armyUnitTypeByPlayer = ArmyUnitFactory.getUnitTypeBy3DTypeUnits(type);
                    if(casualty.compareTo(BigInteger.ZERO) < 0){
                        casualty = BigInteger.ZERO;
                    }
                    casualtiesPlayer.put(armyUnitTypeByPlayer, casualty);
                }
            }
        }else {
            EnumMap<TypeObjects, BigInteger> botArmy = calculateArmy(Side.BOT);
            Set<TypeObjects> potentialTypesBot = botArmy.keySet();
            for (TypeObjects botType : potentialTypesBot) {
                if (armyPotentials.containsKey((botType))) {
                    casualtiesPlayer.put(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(botType), armyPotentials.get(botType)[0]);

                    if (playersAfter != null) {
                        for (ArmyUnit unit : playersAfter) {
                            if(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(botType) == unit.getType()){
                                casualtiesPlayer.put(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(botType), new BigDecimal(unit.getAmount()).toBigInteger());
                            }
                        }
                    }

                    // Mirror of the win branch with the sides swapped. Enemy losses are index 1
                    // minus the bot units left, and player losses start at index 0 or the snapshot
                    // amount.
                    BigInteger casualty = armyPotentials.get(botType)[1].subtract(botArmy.get(botType));
                    if(casualty.compareTo(BigInteger.ZERO) < 0){
                        casualty = BigInteger.ZERO;
                    }

                    if(enemiesAfter != null){
                        for(ArmyUnit unit : enemiesAfter){
                            if(new BigDecimal(unit.getAmount()).compareTo(new BigDecimal(armyPotentials.get(botType)[1])) > 0
                                    && ArmyUnitFactory.getUnitTypeBy3DTypeUnits(botType) == unit.getType()){
                                casualty = new BigDecimal(unit.getAmount()).toBigInteger().subtract(armyPotentials.get(botType)[1]).add(casualty);
                            }
                        }
                    }
                    ArmyUnitType armyUnitTypeByBot = ArmyUnitFactory.getUnitTypeBy3DTypeUnits(botType);
                    if(casualty.compareTo(BigInteger.ZERO) < 0){
                        casualty = BigInteger.ZERO;
                    }
                    casualtiesEnemy.put(armyUnitTypeByBot, casualty);
                }
            }
        }
        // The snapshots become the "before" lists only when both exist. Otherwise those lists hold
        // only the rows added below.
        if(playersAfter != null && enemiesAfter != null){

            // The cast requires getStartStateArmy to return an ArrayList, or it throws. The same
            // list objects are retagged and later appended to, so the snapshot units themselves
            // change.
            playersBefore = (ArrayList<ArmyUnit>) playersAfter;
            for(ArmyUnit armyUnit : playersBefore){
                armyUnit.setCountryId(10001);
            }
            enemyBefore = (ArrayList<ArmyUnit>) enemiesAfter;
            for(ArmyUnit armyUnit : enemyBefore){
                armyUnit.setCountryId(10003);
            }
        }

        boolean isAllied = false;
        HashMap<ArmyUnitType, BigInteger> alliesCasualties = new HashMap<>();
        BigDecimal alliedPotential = BigDecimal.ZERO;
        // Allied armies are considered only when the player is the defender.
        if (invasion.getInvaderCountryId() != PlayerCountry.getInstance().getId()) {
            CountryPotentialCalculator alliedCalc = new CountryPotentialCalculator();
            List<ArmyUnit> alliedArmyUnits = AlliedArmyController.getInstance().getAlliedArmyUnitsToCountry(invasion.getTargetCountryId(), true);

            alliedPotential = new BigDecimal(alliedCalc.getMilitaryPotential(alliedArmyUnits, false, null, true));
            ArrayList<HashMap<ArmyUnitType, BigInteger>> alliedCasualties = new ArrayList<>();
            if(alliedPotential.compareTo(BigDecimal.ZERO) > 0) {
                isAllied = true;
                HashMap<ArmyUnitType, BigDecimal> alliesCoefficient = new HashMap<>();
                // If either snapshot was missing, playersBefore is still empty here, so no
                // coefficient is produced.
                for (int i = ArmyUnitType.values().length -1; i >= 0; i--) {
                    ArmyUnitType type = ArmyUnitType.values()[i];

                    for (ArmyUnit unit : playersBefore) {
                        if(unit.getType() == type){
                            if(new BigDecimal(unit.getAmount()).compareTo(BigDecimal.ZERO) > 0){
                                // The share of this type the player lost, to 10 decimal places,
                                // rounded HALF_UP. Example: 30 of 120 gives 0.2500000000. On a
                                // defeat it is forced to 1.
                                BigDecimal coefficient = new BigDecimal(casualtiesPlayer.get(type)).divide(new BigDecimal(unit.getAmount()), 10, RoundingMode.HALF_UP);
                                if(!isPlayerWin){
                                    coefficient = BigDecimal.ONE;
                                }
                                alliesCoefficient.put(type, coefficient);

                            }else {
                                alliesCoefficient.put(type, BigDecimal.ZERO);
                            }
                        }
                    }
                }
                AlliedArmyController alliedArmyController = AlliedArmyController.getInstance();
                // alliesCasualties is empty before this call and is read only after it.
                alliedArmyController.decreaseAlliedArmies(alliesCasualties, alliesCoefficient, alliedCasualties);

                if (isPlayerWin) {
                    for (ArmyUnit unit: playersBefore) {
                        for (ArmyUnit alliedUnit : alliedArmyUnits) {
                            if (unit.getType() == alliedUnit.getType() && alliesCasualties.get(unit.getType()) != null &&
                                    GameEngineController.getInstance().isAlliedArmies) {

                                BigDecimal thisCasualty = new BigDecimal(unit.getAmount()).subtract(new BigDecimal(alliedUnit.getAmount()));
                                // The player loses the smaller of two values: its own part of the
                                // field army (field amount minus allied amount), or total losses
                                // minus allied losses. Example: field 120, allied 40, losses 50,
                                // allied losses 20 gives min(80, 30) = 30.
                                BigInteger maxAllowable = casualtiesPlayer.get(unit.getType()).subtract(alliesCasualties.get(unit.getType()));
                                if (thisCasualty.toBigInteger().compareTo(maxAllowable) < 0) {
                                    maxAllowable = thisCasualty.toBigInteger();
                                    if (alliedUnit.getType() == unit.getType()) {
                                        alliesCasualties.put(unit.getType(), new BigDecimal(casualtiesPlayer.get(unit.getType())).toBigInteger().subtract(maxAllowable));
                                    }
                                    List<AlliedArmy> sentArmies = AlliedArmyController.getInstance().getSentArmies(-1, true);
                                    // Gives one unit of this type back to the first sent allied
                                    // army that still holds at least one. Armies whose target
                                    // country no longer resolves are removed while searching.
                                    for (AlliedArmy allied : sentArmies) {
                                        if (CountriesController.getInstance().getCountryById(allied.getTargetCountryId()) == null) {
                                            AlliedArmyController.getInstance().removeDestroyedArmy(allied);
                                        } else if (allied.getAmountByType(unit.getType()).compareTo(BigInteger.ONE) >= 0) {
                                            BigDecimal hitForAllied = new BigDecimal(allied.getAmountByType(unit.getType())).add(BigDecimal.ONE);
                                            allied.setAmountByType(unit.getType(), hitForAllied.toBigInteger());
                                            break;
                                        }
                                    }
                                }
                                BigDecimal playerAmount = new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(unit.getType()).getAmount());
                                PlayerCountry.getInstance().setArmyUnitByType(unit.getType(), playerAmount.subtract(new BigDecimal(maxAllowable)));
                            }
                        }
                    }
                } else {
                    for (ArmyUnit unit : playersBefore) {
                        for (ArmyUnit alliedUnit : alliedArmyUnits) {
                            if (unit.getType() == alliedUnit.getType() && alliesCasualties.get(unit.getType()) != null &&
                                    alliesCasualties.get(unit.getType()).compareTo(BigInteger.ZERO) > 0) {

                                // On a defeat, the player loses only its own part of the field
                                // amount, which is that amount minus the allied amount.
                                PlayerCountry.getInstance().decArmyUnitByType(unit.getType(),
                                        new BigDecimal(unit.getAmount()).subtract(new BigDecimal(alliedUnit.getAmount())));
                            }
                        }
                    }

                }
            }
        }

        ArrayList<ArmyUnit> defendingCasualties = new ArrayList<>();
        // All four dialog lists are filled in descending ArmyUnitType order. Each list carries its
        // own id, 10000 to 10003, on every unit.
        for (int i = ArmyUnitType.values().length -1; i >= 0; i--) {

            // String concatenation turns a missing map entry into the text "null". checkForNull
            // below rewrites that to "0".
            defendingCasualties.add(new ArmyUnit(10000, ArmyUnitType.values()[i],
                    casualtiesPlayer.get(ArmyUnitType.values()[i]) + "",0.0));
            enemyCasualties.add(new ArmyUnit(10002, ArmyUnitType.values()[i],
                    casualtiesEnemy.get(ArmyUnitType.values()[i]) + "",0.0));
            playersBefore.add(new ArmyUnit(10001, ArmyUnitType.values()[i],
                    armyPotentials.get(ArmyUnitFactory.get3DUnitTypeByUnits(ArmyUnitType.values()[i]))[0] + "",0.0));
            enemyBefore.add(new ArmyUnit(10003, ArmyUnitType.values()[i],
                    armyPotentials.get(ArmyUnitFactory.get3DUnitTypeByUnits(ArmyUnitType.values()[i]))[1] + "",0.0));

        }

        checkForNull(defendingCasualties);
        checkForNull(enemyCasualties);

        // This runs after the dialog lists were built. The dialog keeps the full player losses,
        // while the message gets them minus the allied share, clamped at zero. Example: 50 lost
        // with 20 allied gives 30.
        if(isAllied) {
            for (int i = ArmyUnitType.values().length -1; i >= 0; i--) {
                if(alliesCasualties.get(ArmyUnitType.values()[i]) != null && alliesCasualties.get(ArmyUnitType.values()[i]).compareTo(BigInteger.ZERO) > 0) {
                    BigInteger deadUnits = casualtiesPlayer.get(ArmyUnitType.values()[i]).subtract(alliesCasualties.get(ArmyUnitType.values()[i]));
                    if (deadUnits.compareTo(new BigDecimal(0).toBigInteger()) < 0) {
                        deadUnits = new BigDecimal(0).toBigInteger();
                    }
                    casualtiesPlayer.put(ArmyUnitType.values()[i], deadUnits);
                }
            }
        }

        MessageWithLosses message;
        if (isPlayerWin) {
            message = new WarWinMessage(targetCountry.getId(), targetCountry.getName(), casualtiesPlayer, casualtiesEnemy);
        } else {
            message = new WarLoseMessage(targetCountry.getId(), targetCountry.getName(), casualtiesPlayer, casualtiesEnemy);
        }
        if (invasion.getInvaderCountryId() != PlayerCountry.getInstance().getId()) {
            Country invaderCountry = CountriesController.getInstance().getCountryById(invasion.getInvaderCountryId());
            // These overrides apply only when the player defended. A lost plunder by barbarians
            // gets its own type.
            message.type = isPlayerWin ? MessageType.WAR_WIN_DEFENCE : isBarbarian ? MessageType.WAR_LOSE_PLUNDER : MessageType.WAR_LOSE_DEFENCE;
            message.decision = isPlayerWin ? DecisionType.AGREED : DecisionType.DISAGREED;
            message.targetCountryId = invaderCountry.getId();
            message.alliedArmyCasualties = alliesCasualties;
        }
        GameEngineController.getInstance().getMessagesController().addMessage(message);
        item.setWarId(InvasionController.getInstance().generateUniqueWarId());
        item.setDaysReturn(invasion.getTotalDays());
        item.setCountryId(targetCountry.getId());
        item.setInvasionId(invasion.getInvasionId());
        item.setCasualtiesPlayer(defendingCasualties);
        item.setBeforePlayer(playersBefore);
        item.setBeforeEnemy(enemyBefore);
        item.setCasualtiesEnemy(enemyCasualties);
        item.setMessageId(message.getMessageId());
        InvasionController.getInstance().setWarEnd(item);
        // A won attack leaves the army standing and updates the target country's army. A lost
        // attack zeroes every unit count on the invasion.
        if (isPlayerWin && invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
            InvasionController.getInstance().isArmyLeft = true;
            InvasionController.getInstance().updateCountryArmy(targetCountry);
        } else if(invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()){
           for (int i = ArmyUnitType.values().length -1; i >= 0; i--){
               invasion.setAmountByType(ArmyUnitType.values()[i], BigInteger.ZERO);
           }
        }
        WarEndDialogRepository repository = new WarEndDialogRepository();
        repository.update(item);
        item.updateUnit();
        // Clears all saved battle state so the next battle does not reload it: per-type counts,
        // the three army strings, and each detachment's dead and index counters.
        deleteDetachmentDate();
        GameEngineController.getShared().edit().putString("player","").apply();
        GameEngineController.getShared().edit().putString("enemy","").apply();
        GameEngineController.getShared().edit().putString("defending","").apply();
        for (Detachment detachment : playerList){
            GameEngineController.getShared().edit().putInt(String.valueOf((detachment.getCellDetachment().getIndexDetachment() + "totalDead")), 0).apply();
            GameEngineController.getShared().edit().putInt(String.valueOf(detachment.getCellDetachment().getIndexDetachment()), 0).apply();
        }
        // A won defence or a lost attack ends the invasion, so it is deleted from storage and
        // memory. Otherwise its days are reset and its attack flag is cleared. A won attack also
        // schedules a movement on the map.
        if ((isPlayerWin && invasion.getInvaderCountryId() != PlayerCountry.getInstance().getId())
                || (!isPlayerWin && invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId())) {
            InvasionController.getInstance().repository.deleteInTransaction(invasion);
            InvasionController.getInstance().invasions.remove(invasion);
        } else if ((!isPlayerWin && invasion.getInvaderCountryId() != PlayerCountry.getInstance().getId())
                || (isPlayerWin && invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId())){
            invasion.setDaysLeft(invasion.getTotalDays());
            invasion.setIsAttack(0);
            if ((isPlayerWin && invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId())){
                GameEngineController.getInstance().getMapController().addMovement(InvasionController.getInstance().createMilitaryAction(invasion));
            }
            InvasionRepository repositoryForInvasion = new InvasionRepository();
            repositoryForInvasion.update(invasion);
        }
        UpdatesListener.update(MilitaryActionsUpdated.class);
        UpdatesListener.update(InvasionFinishUpdated.class, invasion);
        CalendarController.getInstance().updateMovementOnMapDialog();
        WarHistoryController.getInstance().addWarHistory(invasion.getInvaderCountryId(), invasion.getTargetCountryId());
        if(isAllied) {
            AlliedArmyController.getInstance().checkInvasionsAndReturnAllies();
        }
        ((BaseActivity) GameEngineController.getContext()).saveGame(true,false);
        return item;
    }
/**
 * Zeroes the per-type counters for both sides: warship, siege weapon, swordsman, spearman, archer
 * and horseman.
 */
public void deleteDetachmentDate(){

    GameEngineController.getShared().edit().putInt("playerwarship", 0).apply();
    GameEngineController.getShared().edit().putInt("playersiegeweapon", 0).apply();
    GameEngineController.getShared().edit().putInt("playerswordsman", 0).apply();
    GameEngineController.getShared().edit().putInt("playerspearman", 0).apply();
    GameEngineController.getShared().edit().putInt("playerarcher", 0).apply();
    GameEngineController.getShared().edit().putInt("playerhorseman", 0).apply();

    GameEngineController.getShared().edit().putInt("enemywarship", 0).apply();
    GameEngineController.getShared().edit().putInt("enemysiegeweapon", 0).apply();
    GameEngineController.getShared().edit().putInt("enemyswordsman", 0).apply();
    GameEngineController.getShared().edit().putInt("enemyspearman", 0).apply();
    GameEngineController. getShared().edit().putInt("enemyarcher", 0).apply();
    GameEngineController.getShared().edit().putInt("enemyhorseman", 0).apply();
}
    /**
     * An ArrayList argument resolves to this overload, and any other List to the next one. Both
     * replace the literal text "null" with "0".
     */
    public void checkForNull(ArrayList<ArmyUnit> unitArrayList){
        for (ArmyUnit unit :unitArrayList){
            if(unit.getAmount().equals("null")){
                unit.setAmount("0");
            }
        }
    }
    public void checkForNull(List<ArmyUnit> unitList){
        for (ArmyUnit unit :unitList){
            if(unit.getAmount().equals("null")){
                unit.setAmount("0");
            }
        }
    }
/**
 * A controller whose BOT collection is null or empty counts as having no bot units. The method
 * returns true only when all six are empty.
 */
public boolean isAllDeathBot(){
    boolean isBotArmy = false;
    if(!(archerController.baseCollections.get(Side.BOT) == null ||
            archerController.baseCollections.get(Side.BOT).size() <= 0)){
        isBotArmy = true;
    }
    if(!(swordsmanController.baseCollections.get(Side.BOT) == null ||
            swordsmanController.baseCollections.get(Side.BOT).size() <= 0)){
        isBotArmy = true;
    }
    if(!(spearmenController.baseCollections.get(Side.BOT) == null ||
            spearmenController.baseCollections.get(Side.BOT).size() <= 0)){
        isBotArmy = true;
    }
    if(!(riderController.baseCollections.get(Side.BOT) == null ||
            riderController.baseCollections.get(Side.BOT).size() <= 0)){
        isBotArmy = true;
    }
    if(!(catapultController.baseCollections.get(Side.BOT) == null ||
            catapultController.baseCollections.get(Side.BOT).size() <= 0)){
        isBotArmy = true;
    }
    if(!(boatController.baseCollections.get(Side.BOT) == null ||
            boatController.baseCollections.get(Side.BOT).size() <= 0)){
        isBotArmy = true;
    }
    isPlayerWin = true;
    return !isBotArmy;
}
}
