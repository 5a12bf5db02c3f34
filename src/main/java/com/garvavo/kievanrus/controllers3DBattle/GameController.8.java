package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.input.GestureDetector;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.controllers.AlliedArmyController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.controllers.WarHistoryController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.interfaces.InvasionFinishUpdated;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.messages.MessageWithLosses;
import com.garvavo.kievanrus.messages.VolunteersMessage;
import com.garvavo.kievanrus.messages.WarLoseMessage;
import com.garvavo.kievanrus.messages.WarWinMessage;
import com.garvavo.kievanrus.models.AlliedArmy;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DiplomacyAssets;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {
    public SwordsmanController swordsmanController;
    public SpearmenController spearmenController;
    public ArcherController archerController;
    public RiderController riderController;
    public boolean isPlayerWin = false;
    /**
     * Keyed by 3D unit type. Index 0 is the player's count and index 1 the enemy's. When the
     * before lists are built, every ArmyUnitType is dereferenced through this map, so each type
     * needs an entry.
     */
    public EnumMap<TypeObjects, BigInteger[]> armyPotentials;
    public CopyOnWriteArrayList<Detachment> playerList;

    /**
     * For each unit-type controller, every detachment has bones added, then removed, then its
     * model positions corrected, in that order. Controllers with null or empty collections are
     * skipped.
     */
    public void correctPosForShitPhones() {
        if (archerController.baseCollections != null && archerController.baseCollections.size() > 0)
            for (Iterator<Map.Entry<Side, CopyOnWriteArrayList<Detachment>>> it = archerController.baseCollections.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry = it.next();
                for (Detachment detachment : entry.getValue()) {
                    detachment.addBones();
                    detachment.removeBones(true);
                    detachment.correctModelsPos();
                }
            }

        if (swordsmanController.baseCollections != null && swordsmanController.baseCollections.size() > 0)
            for (Iterator<Map.Entry<Side, CopyOnWriteArrayList<Detachment>>> it = swordsmanController.baseCollections.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry = it.next();
                for (Detachment detachment : entry.getValue()) {
                    detachment.addBones();
                    detachment.removeBones(true);
                    // Only swordsmen in Act.TEST are hidden, before positions are corrected.
                    if(detachment.getAct() == Act.TEST){
                        detachment.hide();
                    }
                    detachment.correctModelsPos();
                }
            }

        if (spearmenController.baseCollections != null && spearmenController.baseCollections.size() > 0)
            for (Iterator<Map.Entry<Side, CopyOnWriteArrayList<Detachment>>> it = spearmenController.baseCollections.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry = it.next();
                for (Detachment detachment : entry.getValue()) {
                    detachment.addBones();
                    detachment.removeBones(true);
                    detachment.correctModelsPos();
                }
            }

        if (riderController.baseCollections != null && riderController.baseCollections.size() > 0)
            for (Iterator<Map.Entry<Side, CopyOnWriteArrayList<Detachment>>> it = riderController.baseCollections.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry = it.next();
                for (Detachment detachment : entry.getValue()) {
                    detachment.addBones();
                    detachment.removeBones(true);
                    detachment.correctModelsPos();
                }
            }
    }

    /**
     * This method builds per-type losses for both sides, applies allied and player army changes,
     * and posts the win or lose message. It then stores the war end dialog and updates or deletes
     * the invasion. Finally it resets saved battle keys and saves the game. isDecP_C matters only
     * when the player defends and loses, where it selects WAR_LOSE_PLUNDER over WAR_LOSE_DEFENCE.
     */
    private WarEndDialogItem generateDialogAndMessage(Invasion invasion, boolean isDecP_C) {
        HashMap<ArmyUnitType, BigInteger> m_losts_p = new HashMap<>();
        HashMap<ArmyUnitType, BigInteger> m_losts_e = new HashMap<>();
        ArrayList<ArmyUnit> beforePlayerList = new ArrayList<>();
        ArrayList<ArmyUnit> armyUnitsEnemy = new ArrayList<>();
        ArrayList<ArmyUnit> beforeEnemyList = new ArrayList<>();
        List<ArmyUnit> before_p;
        List<ArmyUnit> before_e;
        before_p = Map3DActivity.instance.getStartStateArmy("player");
        before_e = Map3DActivity.instance.getStartStateArmy("enemy");

        // The opponent is whichever side of the invasion is not the player.
        Country country = CountriesController.getInstance().getCountryById(invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId() ? invasion.getTargetCountryId() : invasion.getInvaderCountryId());
        WarEndDialogItem warEndDialogItem = new WarEndDialogItem();
        // The loser's losses are its whole starting count. The winner's losses are its starting
        // count minus the survivors reported by calculateArmy.
        if (isPlayerWin) {
            EnumMap<TypeObjects, BigInteger> m_after_p = calculateArmy(Side.PLAYER);
            for (Map.Entry<TypeObjects, BigInteger> entry : m_after_p.entrySet()) {
                if (armyPotentials.containsKey(entry.getKey())) {
                    // The enemy's loss first takes armyPotentials[1]. It is then replaced by the
                    // saved pre-battle amount of that type, if one exists.
                    m_losts_e.put(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()), armyPotentials.get(entry.getKey())[1]);
                    if (before_e != null) {
                        for (ArmyUnit armyUnit : before_e) {
                            if (ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()) == armyUnit.getType()) {
                                m_losts_e.put(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()), new BigDecimal(armyUnit.getAmount()).toBigInteger());
                            }
                        }
                    }

                    // Battle start minus survivors, floored at 0. For example, 50 entered and 30
                    // survived gives 20.
                    BigInteger count = armyPotentials.get(entry.getKey())[0].subtract(entry.getValue());
                    if (count.compareTo(BigInteger.ZERO) < 0) {
                        count = BigInteger.ZERO;
                    }
                    if (before_p != null)
                        for (ArmyUnit armyUnit : before_p) {
                            // Units saved before the battle but above the amount that entered it
                            // are added to the loss count. For example, saved 80, entered 50,
                            // survived 30 gives 20 + 30 = 50 lost.
                            if (new BigDecimal(armyUnit.getAmount()).compareTo(new BigDecimal(armyPotentials.get(entry.getKey())[0])) > 0) {
                                if (ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()) == armyUnit.getType()) {
                                    count = new BigDecimal(armyUnit.getAmount()).toBigInteger().subtract(armyPotentials.get(entry.getKey())[0]).add(count);
                                }
                            }
                        }
                    ArmyUnitType type = ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey());
                    if (count.compareTo(BigInteger.ZERO) < 0) {
                        count = BigInteger.ZERO;
                    }
                    m_losts_p.put(type, count);
                }
            }
        } else {
            EnumMap<TypeObjects, BigInteger> m_after_e = calculateArmy(Side.BOT);
            for (Map.Entry<TypeObjects, BigInteger> entry : m_after_e.entrySet()) {
                if (armyPotentials.containsKey(entry.getKey())) {
                    // The player loses everything. This starts from armyPotentials[0] and is
                    // replaced by the saved amount when present.
                    m_losts_p.put(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()), armyPotentials.get(entry.getKey())[0]);
                    if (before_p != null) {
                        for (ArmyUnit armyUnit : before_p) {
                            if (ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()) == armyUnit.getType()) {
                                m_losts_p.put(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()), new BigDecimal(armyUnit.getAmount()).toBigInteger());
                            }
                        }
                    }

                    // This mirrors the player side with index 1. The bot's losses are enemy start
                    // minus survivors, floored at 0.
                    BigInteger count = armyPotentials.get(entry.getKey())[1].subtract(entry.getValue());
                    if (count.compareTo(BigInteger.ZERO) < 0) {
                        count = BigInteger.ZERO;
                    }
                    if (before_e != null)
                        for (ArmyUnit armyUnit : before_e) {
                            if (new BigDecimal(armyUnit.getAmount()).compareTo(new BigDecimal(armyPotentials.get(entry.getKey())[1])) > 0) {
                                if (ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()) == armyUnit.getType()) {
                                    count = new BigDecimal(armyUnit.getAmount()).toBigInteger().subtract(armyPotentials.get(entry.getKey())[1]).add(count);
                                }
                            }
                        }
                    ArmyUnitType type = ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey());
                    if (count.compareTo(BigInteger.ZERO) < 0) {
                        count = BigInteger.ZERO;
                    }
                    m_losts_e.put(type, count);
                }
            }
        }


        // Fixed ids tag each group of units kept in the war end dialog
        if (before_p != null && before_e != null) {
            // The cast requires getStartStateArmy to return an ArrayList. The returned units are
            // relabelled in place, and the same lists later get one entry per type appended. If
            // either side is null, both lists stay empty.
            beforePlayerList = (ArrayList<ArmyUnit>) before_p;
            for (ArmyUnit unit : beforePlayerList) {
                unit.setCountryId(10001);
            }
            beforeEnemyList = (ArrayList<ArmyUnit>) before_e;
            for (ArmyUnit unit : beforeEnemyList) {
                unit.setCountryId(10003);
            }
        }


        boolean isInvolved = false;
        HashMap<ArmyUnitType, BigInteger> alliedArmyCasualties = new HashMap<>();
        BigDecimal passivePoints = BigDecimal.ZERO;
        // Allied armies sent to the target country share the losses only when the player is the
        // defender.
        if (invasion.getInvaderCountryId() != PlayerCountry.getInstance().getId()) {
            CountryPotentialCalculator countryPotentialCalculator = new CountryPotentialCalculator();
            List<ArmyUnit> alliedArmyUnits = AlliedArmyController.getInstance().getAlliedArmyUnitsToCountry(invasion.getTargetCountryId(), true, true);
            passivePoints = new BigDecimal(countryPotentialCalculator.getMilitaryPotential(alliedArmyUnits, false, null, true));

            ArrayList<HashMap<ArmyUnitType, BigInteger>> armyLoses = new ArrayList<>();
            // A positive allied military potential marks the allies as involved. Only then are
            // allied armies reduced and returned afterwards.
            if (passivePoints.compareTo(BigDecimal.ZERO) > 0) {
                isInvolved = true;
                HashMap<ArmyUnitType, BigDecimal> involment_p = new HashMap<>();
                // Rate per type is the fraction of the player's pre-battle units lost, kept to 10
                // decimal places with half-up rounding. It is forced to 1 on a loss, and is 0 for
                // types with no units. For example, 20 lost of 80 gives 0.25.
                for (int i = ArmyUnitType.values().length - 1; i >= 0; i--) {
                    ArmyUnitType type = ArmyUnitType.values()[i];
                    for (ArmyUnit unit : beforePlayerList) {
                        if (unit.getType() == type) {
                            if (new BigDecimal(unit.getAmount()).compareTo(BigDecimal.ZERO) > 0) {
                                BigDecimal rate = new BigDecimal(m_losts_p.get(type)).divide(new BigDecimal(unit.getAmount()), 10, RoundingMode.HALF_UP);
                                if (!isPlayerWin) {
                                    rate = BigDecimal.ONE;
                                }

                                involment_p.put(type, rate);
                            } else {
                                involment_p.put(type, BigDecimal.ZERO);
                            }
                        }
                    }
                }
                // Fills alliedArmyCasualties and armyLoses from the per-type rates.
                AlliedArmyController.getInstance().decreaseAlliedArmies(alliedArmyCasualties, involment_p, armyLoses);

                if (isPlayerWin) {
                    for (ArmyUnit unit : beforePlayerList) {
                        for (ArmyUnit invArmy : alliedArmyUnits) {
                            if (unit.getType() == invArmy.getType() && alliedArmyCasualties.get(unit.getType()) != null) {
                                if (GameEngineController.getInstance().isAlliedArmies) {
                                    // The player's own share of this type is the pre-battle amount
                                    // minus the allied amount.
                                    BigDecimal rate = new BigDecimal(unit.getAmount()).subtract(new BigDecimal(invArmy.getAmount()));
                                    BigInteger playerDeaths;
                                    // Starts as total losses minus allied casualties. If that
                                    // exceeds the player's own share, it is capped there and the
                                    // remainder goes to the allies. For example, lost 50, allied
                                    // 10, own 30 gives 30 here, and allied casualties become 20.
                                    BigInteger alliedDeaths = m_losts_p.get(unit.getType()).subtract(alliedArmyCasualties.get(unit.getType()));
                                    if (rate.toBigInteger().compareTo(alliedDeaths) < 0) {
                                        alliedDeaths = rate.toBigInteger();
                                        if (invArmy.getType() == unit.getType()) {
                                            playerDeaths = new BigDecimal(m_losts_p.get(unit.getType())).toBigInteger().subtract(alliedDeaths);
                                            alliedArmyCasualties.put(unit.getType(), playerDeaths);
                                        }
                                        // After capping, one unit of that type is added back to
                                        // the first sent allied army holding at least one. Armies
                                        // whose target country no longer exists are removed during
                                        // the scan.
                                        List<AlliedArmy> alliedArmies = AlliedArmyController.getInstance().getSentArmies(-1, true);
                                        for (AlliedArmy alliedArmy : alliedArmies) {
                                            Country alliedCountry = CountriesController.getInstance().getCountryById(alliedArmy.getTargetCountryId());
                                            if (alliedCountry == null) {
                                                AlliedArmyController.getInstance().removeDestroyedArmy(alliedArmy);
                                            } else {
                                                if (alliedArmy.getAmountByType(unit.getType()).compareTo(BigInteger.ONE) >= 0) {
                                                    BigDecimal amount = new BigDecimal(alliedArmy.getAmountByType(unit.getType())).add(BigDecimal.ONE);
                                                    alliedArmy.setAmountByType(unit.getType(), amount.toBigInteger());
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // The player's army of this type drops by the share left to
                                    // the player.
                                    BigDecimal count = new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(unit.getType()).getAmount()).subtract(new BigDecimal(alliedDeaths));
                                    PlayerCountry.getInstance().setArmyUnitByType(unit.getType(), count);
                                }
                            }
                        }
                    }
                } else {
                    // On a loss, the player's own share is deducted for each type where the allies
                    // had casualties.
                    for (ArmyUnit unit : beforePlayerList) {
                        for (ArmyUnit alliedArmy : alliedArmyUnits) {
                            if (unit.getType() == alliedArmy.getType() && alliedArmyCasualties.get(unit.getType()) != null) {
                                if (alliedArmyCasualties.get(unit.getType()).compareTo(BigInteger.ZERO) > 0) {
                                    BigDecimal rate = new BigDecimal(unit.getAmount()).subtract(new BigDecimal(alliedArmy.getAmount()));
                                    PlayerCountry.getInstance().decArmyUnitByType(unit.getType(), rate);
                                }
                            }
                        }
                    }
                }
            }
        }

        ArrayList<ArmyUnit> armyUnitsPlayer = new ArrayList<>();
        // Appends one entry per type in reverse enum order. String.valueOf turns a type missing
        // from a loss map into the text "null", so the casualty lists then pass through
        // checkForNull.
        for (int i = ArmyUnitType.values().length - 1; i >= 0; i--) {
            ArmyUnitType type = ArmyUnitType.values()[i];
            // 10000 tags player casualties, 10002 enemy casualties, 10001 the player's before list
            // and 10003 the enemy's.
            armyUnitsPlayer.add(new ArmyUnit(10000, type, String.valueOf(m_losts_p.get(type)), 0.0));
            armyUnitsEnemy.add(new ArmyUnit(10002, type, String.valueOf(m_losts_e.get(type)), 0.0));
            beforePlayerList.add(new ArmyUnit(10001, type, String.valueOf(armyPotentials.get(ArmyUnitFactory.get3DUnitTypeByUnits(type))[0]), 0.0));
            beforeEnemyList.add(new ArmyUnit(10003, type, String.valueOf(armyPotentials.get(ArmyUnitFactory.get3DUnitTypeByUnits(type))[1]), 0.0));
        }

        checkForNull(armyUnitsPlayer);
        checkForNull(armyUnitsEnemy);

        // Only the message's player losses exclude allied casualties, floored at 0. The dialog
        // lists were built earlier and keep the totals. For example, 50 lost with 20 allied gives
        // 30.
        if (passivePoints.compareTo(BigDecimal.ZERO) > 0) {
            for (int i = ArmyUnitType.values().length - 1; i >= 0; i--) {
                if (alliedArmyCasualties.get(ArmyUnitType.values()[i]) != null) {
                    if (alliedArmyCasualties.get(ArmyUnitType.values()[i]).compareTo(BigInteger.ZERO) > 0) {
                        BigInteger count = m_losts_p.get(ArmyUnitType.values()[i]).subtract(alliedArmyCasualties.get(ArmyUnitType.values()[i]));
                        if (count.compareTo(BigInteger.ZERO) < 0) {
                            count = BigInteger.ZERO;
                        }
                        m_losts_p.put(ArmyUnitType.values()[i], count);
                    }
                }
            }
        }

        MessageWithLosses message;
        if (isPlayerWin) {

            if (isPlayerWin) {
                // On a win, enemy losses are raised to the saved pre-battle amount when that is
                // larger. This applies only to types already in m_losts_e.
                for (ArmyUnit unit : beforeEnemyList) {
                    if (m_losts_e.get(unit.getType()) != null) {
                        if (new BigDecimal(unit.getAmount()).toBigInteger().compareTo(m_losts_e.get(unit.getType())) > 0) {
                            m_losts_e.put(unit.getType(), new BigDecimal(unit.getAmount()).toBigInteger());
                        }
                    }
                }
            }

            message = new WarWinMessage(country.getId(), country.getName(), m_losts_p, m_losts_e);
        } else {
            message = new WarLoseMessage(country.getId(), country.getName(), m_losts_p, m_losts_e);
        }

        // When the player defends, the message type follows the outcome, allied casualties are
        // attached, and the target is the invader's id.
        if (invasion.getInvaderCountryId() != PlayerCountry.getInstance().getId()) {
            Country alliedCountry = CountriesController.getInstance().getCountryById(invasion.getInvaderCountryId());
            if (isPlayerWin) {
                message.type = MessageType.WAR_WIN_DEFENCE;
            } else {

                if (isDecP_C) {
                    message.type = MessageType.WAR_LOSE_PLUNDER;
                } else {
                    message.type = MessageType.WAR_LOSE_DEFENCE;
                }
            }
            message.decision = isPlayerWin ? DecisionType.AGREED : DecisionType.DISAGREED;
            message.alliedArmyCasualties = alliedArmyCasualties;
            message.targetCountryId = alliedCountry.getId();
        } else {

            // When the player attacks, the target becomes angry and its parley end moves 360 ahead
            // of the current calendar time.
            DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(invasion.getTargetCountryId());
            diplomacyAssets.setAngryCountry(true);
            diplomacyAssets.setEndDayParley(CalendarController.getInstance().getAfterCurrentTime(360));
        }

        GameEngineController.getInstance().getMessagesController().addMessage(message);
        warEndDialogItem.setWarId(InvasionController.getInstance().generateUniqueWarId());
        warEndDialogItem.setDaysReturn(invasion.getTotalDays());
        warEndDialogItem.setCountryId(country.getId());
        warEndDialogItem.setInvasionId(invasion.getInvasionId());
        warEndDialogItem.setCasualtiesPlayer(armyUnitsPlayer);
        warEndDialogItem.setBeforePlayer(beforePlayerList);
        warEndDialogItem.setBeforeEnemy(beforeEnemyList);
        warEndDialogItem.setCasualtiesEnemy(armyUnitsEnemy);
        warEndDialogItem.setMessageId(message.getMessageId());

        InvasionController.getInstance().setWarEnd(warEndDialogItem);

        // A losing attack zeroes every army count on the invasion. The VolunteersMessage is posted
        // only on the first such loss.
        if (isPlayerWin && invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
            InvasionController.getInstance().isArmyLeft = true;
            InvasionController.getInstance().updateCountryArmy(country);
        } else if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
            if (!InvasionController.getInstance().isFirstLossWar()) {
                InvasionController.getInstance().setFirstLossWar(true);
                GameEngineController.getInstance().getMessagesController().addMessage(new VolunteersMessage(true));
            }
            for (int i = ArmyUnitType.values().length - 1; i >= 0; i--) {
                invasion.setAmountByType(ArmyUnitType.values()[i], BigInteger.ZERO);
            }
        }

        WarEndDialogRepository warEndDialogRepository = new WarEndDialogRepository();
        warEndDialogRepository.update(warEndDialogItem);
        warEndDialogItem.updateUnit();
        deleteDetachmentDate();
        // Saved battle state is reset once the dialog item is stored.
        GameEngineController.getShared().edit().putString("player", "").apply();
        GameEngineController.getShared().edit().putString("enemy", "").apply();
        GameEngineController.getShared().edit().putString("defending", "").apply();

        for (Detachment detachment : playerList) {
            // Per-detachment keys are the detachment index with and without the "totalDead"
            // suffix. For example, index 3 gives "3totalDead" and "3".
            GameEngineController.getShared().edit().putInt(String.valueOf(detachment.getCellDetachment().getIndexDetachment() + "totalDead"), 0).apply();
            GameEngineController.getShared().edit().putInt(String.valueOf(detachment.getCellDetachment().getIndexDetachment()), 0).apply();
        }

        // The invasion ends when the player defended and won or attacked and lost. Otherwise it is
        // reset to its full days and marked not attacking. A winning attacker's army also gets a
        // new map movement.
        if ((isPlayerWin && invasion.getInvaderCountryId() != PlayerCountry.getInstance().getId()) || (!isPlayerWin && (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()))) {
            InvasionController.getInstance().repository.deleteInTransaction(invasion);
            InvasionController.getInstance().invasions.remove(invasion);
            MissionsController.getInstance().checkMissionForCompletion(MissionType.DEFEND_COUNTRY, MissionType.DEFEND_COUNTRY.toString(), 2);
        } else if ((!isPlayerWin && (invasion.getInvaderCountryId() != PlayerCountry.getInstance().getId())) || (isPlayerWin && (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()))) {
            invasion.setDaysLeft(invasion.getTotalDays());
            invasion.setIsAttack(0);

            if (isPlayerWin && invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
                GameEngineController.getInstance().getMapController().addMovement(InvasionController.getInstance().createMilitaryAction(invasion));
            }

            MissionsController.getInstance().updateChallengeAvailability(MissionType.DEFEND_COUNTRY.toString());
            InvasionRepository invasionRepository = new InvasionRepository();
            invasionRepository.update(invasion);
        }

        UpdatesListener.update(MilitaryActionsUpdated.class);
        UpdatesListener.update(InvasionFinishUpdated.class, invasion);
        CalendarController.getInstance().updateMovementOnMapDialog();
        WarHistoryController.getInstance().addWarHistory(invasion.getInvaderCountryId(), invasion.getTargetCountryId());

        // Allies are returned only when they took part.
        if (isInvolved) {
            AlliedArmyController.getInstance().checkInvasionsAndReturnAllies();
        }
        ((BaseActivity) GameEngineController.getContext()).saveGame(true, false);
        return warEndDialogItem;
    }

    /**
     * Zeroes the per-type detachment counts for both sides. Each key is a side prefix plus a type
     * name.
     */
    public void deleteDetachmentDate() {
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
        GameEngineController.getShared().edit().putInt("enemyarcher", 0).apply();
        GameEngineController.getShared().edit().putInt("enemyhorseman", 0).apply();
    }
}
