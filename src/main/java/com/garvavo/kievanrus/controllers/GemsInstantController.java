/*
 * Spends gems to finish a queued game activity at once, or to pay for resources the player lacks.
 * instantBuild takes a category, a constant naming the item, a record id and an isZeroDay switch;
 * it charges the gems, hands the item to the controller that owns it to zero its remaining time or
 * queue, saves the change and tells the affected screens to refresh. getDaysLeft follows the same
 * routing to read how many days remain, so a category or action added to one switch needs a
 * matching case in the other. getMeetingDays and setMeetingHistory total or close every active
 * meeting of one kind. buyResourceOnGems pays an adapter's costs directly, or opens a dialog that
 * sells the shortfall for gems and keeps the adapter for that purchase in the shared
 * currentAdapter field until the dialog's listener runs.
 */
package com.garvavo.kievanrus.controllers;

import androidx.appcompat.app.AppCompatActivity;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.dialogs.AnnexedCountryDialog;
import com.garvavo.kievanrus.dialogs.CountryInfoAllDialog;
import com.garvavo.kievanrus.dialogs.NotResourceDialog;
import com.garvavo.kievanrus.dialogs.WarEndDialog;
import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.ColonizationStage;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MeetingStateType;
import com.garvavo.kievanrus.enums.MeetingsType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.PartyType;
import com.garvavo.kievanrus.enums.StorageType;
import com.garvavo.kievanrus.fragments.DraftBuildFragment;
import com.garvavo.kievanrus.fragments.ProductionDomesticFragment;
import com.garvavo.kievanrus.fragments.ProductionFossilFragment;
import com.garvavo.kievanrus.fragments.ProductionStorageFragment;
import com.garvavo.kievanrus.fragments.ReligionManageFragment;
import com.garvavo.kievanrus.interfaces.ColonyUpdated;
import com.garvavo.kievanrus.interfaces.ConfirmPositive;
import com.garvavo.kievanrus.models.AlliedArmy;
import com.garvavo.kievanrus.models.ArmyBuilding;
import com.garvavo.kievanrus.models.ArmyBuildingQueueItem;
import com.garvavo.kievanrus.models.ArmyUnitQueueItem;
import com.garvavo.kievanrus.models.Caravan;
import com.garvavo.kievanrus.models.Colonization;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.models.Division;
import com.garvavo.kievanrus.models.DomesticBuilding;
import com.garvavo.kievanrus.models.DomesticBuildingQueueItem;
import com.garvavo.kievanrus.models.FossilBuilding;
import com.garvavo.kievanrus.models.FossilBuildingQueueItem;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.Meeting;
import com.garvavo.kievanrus.models.Mercenaries;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.Religion;
import com.garvavo.kievanrus.models.Storage;
import com.garvavo.kievanrus.repository.DatabaseRepositoryImpl;
import com.garvavo.kievanrus.repository.MeetingsRepository;
import com.garvavo.kievanrus.repository.StoragesRepository;
import com.garvavo.kievanrus.updated.AnnexedCountryUpdated;
import com.garvavo.kievanrus.updated.ArmyUnitUpdated;
import com.garvavo.kievanrus.updated.MeetingsUpdated;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Single shared instance holding two flags and the pending purchase adapter, so callers reach it
 * through getInstance instead of building their own.
 */
public class GemsInstantController {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static GemsInstantController ourInstance;
    /**
     * Set by buyResourceOnGems when resources are short and read by the dialog listener, which
     * clears it after one purchase; while it is null the listener only dismisses the dialog.
     */
    public ResourceCostAdapter currentAdapter;
    /**
     * True for 500 ms after each instantBuild call; read through isIsInstantBuildClicked.
     */
    private boolean isInstantBuildClicked;
    /**
     * True only between the listener's addAllResource and decAllResource steps in
     * buyResourceOnGems, and false at every other time.
     */
    private boolean isBoughtByGems;

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private GemsInstantController() {
    }

    /**
     * Builds the instance lazily on first use; later calls return the same object.
     */
    public static GemsInstantController getInstance() {
        if (ourInstance == null) {
            ourInstance = new GemsInstantController();
        }

        return ourInstance;
    }

    /**
     * Raises the click flag and schedules its reset 500 ms later. Each call schedules its own
     * reset, so clicks at 0 ms and 300 ms leave the flag cleared at 500 ms by the first callback
     * and cleared again at 800 ms.
     */
    private void instantBuildClicked() {
        isInstantBuildClicked = true;
        TimerController.postDelayed(() -> isInstantBuildClicked = false, 500L);
    }

    /**
     * Lets other code tell whether an instant build was requested within the last 500 ms.
     */
    public boolean isIsInstantBuildClicked() {
        return isInstantBuildClicked;
    }

    /**
     * Reads true only while resources bought with gems are being added and the gold bonus is set,
     * so code reached from those calls can tell the purchase apart from normal income.
     */
    public boolean isBoughtByGems() {
        return isBoughtByGems;
    }

    /**
     * type picks the category and constant the exact item; id selects one record for per-record
     * actions, and isZeroDay chooses between two targets in a category, such as drill or draft for
     * units and research or storage for GOLD/NOTHING. The whole gem cost is checked and removed
     * before any work is done.
     */
    public void instantBuild(IndustryType type, String constant, int id, boolean isZeroDay, BigDecimal gemsCost) {
        // The click flag is raised before the gem check, so even an attempt without enough gems
        // marks the click.
        instantBuildClicked();

        if (PlayerCountry.getInstance().getHaveResourcesByType(IndustryType.GEMS, gemsCost)) {
            PlayerCountry playerCountry = PlayerCountry.getInstance();
            // Gems are taken off here, before the switch picks which queue or timer to finish.
            playerCountry.decResourcesByType(IndustryType.GEMS, gemsCost);
            // Storage and research names (FOSSIL, MILITARY, FOOD, ...) are IndustryType names,
            // which getInd sorts into their own category; they belong to the GOLD/NOTHING branch.
            if (IndustryType.fromString(constant) != null) {
                type = IndustryType.NOTHING;
            }
            switch (type) {
                case ARMY_UNIT:
                    ArmyUnitType typeAut = IndustryType.getArmyUnit(constant);
                    // With isZeroDay the drill at the building for this unit type is ended;
                    // otherwise the whole draft queue for the type is finished.
                    if (isZeroDay) {
                        DrillLevelController.getInstance().endZeroDay(DrillLevelController.getInstance().getBuildingByType(typeAut));
                    } else {
                        // The full queued amount is added at once. For example, with 40 units
                        // queued the country gains 40, then the queue item is reset to zero days
                        // and zero amount and saved, so it holds no pending units.
                        playerCountry.addArmyUnitByType(typeAut, new BigDecimal(DraftController.getInstance().getArmyUnitsInQueue(typeAut)));
                        ArmyUnitQueueItem unitBuilt = DraftController.getInstance().getArmyUnitsQueueItem(typeAut);
                        unitBuilt.setDaysLeft(BigInteger.ZERO);
                        unitBuilt.setAmount(BigInteger.ZERO);
                        new DatabaseRepositoryImpl().update(unitBuilt);

                        // The army unit screen is told to refresh only on the draft path; the
                        // drill path sends no update here.
                        UpdatesListener.update(ArmyUnitUpdated.class);
                    }
                    break;
                case ARMY_BUILDING:
                    ArmyBuildType typeAbt = IndustryType.getArmyBuild(constant);
                    ArmyBuilding armyBuilding = playerCountry.getArmyBuildingByType(typeAbt);
                    // The number of queued buildings of this type is added to the finished total
                    // in one step.
                    armyBuilding.addBuildings(ArmyBuildingController.getInstance().getArmyBuildingQueueItemsByType(typeAbt).longValue());
                    // It runs after addBuildings, once the forge count already includes the
                    // finished buildings, so unit build times are recomputed with the new count.
                    if (armyBuilding.getType().equals(ArmyBuildType.FORGE)) {
                        DraftController.getInstance().updateUnitBuildingTime();
                    }
                    ArmyBuildingQueueItem armyBuildingBuilt = ArmyBuildingController.getInstance().getArmyBuildingQueueItem(typeAbt);
                    armyBuildingBuilt.setDaysLeft(BigInteger.ZERO);
                    armyBuildingBuilt.setAmount(BigInteger.ZERO);
                    // Both the building and its emptied queue item are saved; saving only one
                    // would leave stored counts and queue out of step.
                    new DatabaseRepositoryImpl().update(armyBuilding);
                    new DatabaseRepositoryImpl().update(armyBuildingBuilt);

                    UpdatesListener.updateFrag(DraftBuildFragment.class);
                    break;
                case FOOD:
                    // Same pattern as army buildings: add the queued count, zero the queue item
                    // and save both.
                    DomesticBuildingType domesticType = IndustryType.getFood(constant);
                    DomesticBuilding domesticBuilding = playerCountry.getDomesticBuildingByType(domesticType);
                    domesticBuilding.addBuildings(DomesticBuildingController.getInstance().getDomesticBuildingQueueItemsByType(domesticType).longValue());
                    DomesticBuildingQueueItem domesticBuildBuilt = DomesticBuildingController.getInstance().getDomesticBuildingQueueItem(domesticType);
                    domesticBuildBuilt.setDaysLeft(BigInteger.ZERO);
                    domesticBuildBuilt.setAmount(BigInteger.ZERO);
                    new DatabaseRepositoryImpl().update(domesticBuilding);
                    new DatabaseRepositoryImpl().update(domesticBuildBuilt);

                    UpdatesListener.updateFrag(ProductionDomesticFragment.class);
                    break;
                case FOSSIL:
                    // Same pattern for fossil buildings, with an extra budget step for gold mines
                    // below.
                    FossilBuildingType fossilType = IndustryType.getFossil(constant);
                    FossilBuilding fossilBuilding = playerCountry.getFossilBuildingByType(fossilType);
                    fossilBuilding.addBuildings(FossilBuildingController.getInstance().getFossilBuildingQueueItemsByType(fossilType).longValue());
                    FossilBuildingQueueItem fossilBuildBuilt = FossilBuildingController.getInstance().getFossilBuildingQueueItem(fossilType);
                    fossilBuildBuilt.setDaysLeft(BigInteger.ZERO);
                    fossilBuildBuilt.setAmount(BigInteger.ZERO);
                    new DatabaseRepositoryImpl().update(fossilBuilding);
                    new DatabaseRepositoryImpl().update(fossilBuildBuilt);

                    // More gold mines change income, so the gold mine budget is recomputed from
                    // the new building count and the budget views are told to update.
                    if (constant.equals("GOLD_MINE")) {
                        double goldMines = FossilResourcesController.getInstance().calculateGoldMinesIncome(false).doubleValue();
                        PlayerCountry.getInstance().getMainResources().setBudgetGoldMine(goldMines);
                        UpdatesListener.baseBudgetUpdated();
                    }
                    UpdatesListener.updateFrag(ProductionFossilFragment.class);
                    break;
                case PARTY:
                    // Parties have no queue here; their controller's endZeroDay ends the wait for
                    // the matching party.
                    PartyType partyType = IndustryType.getParty(constant);
                    PartyController.getInstance().endZeroDay(PartyController.getInstance().getPartyByType(partyType));
                    break;
                case MISSION:
                    // Only the MISSIONARY_WORK mission is finished here; any other mission falls
                    // through, and getAction re-reads the constant as an action type.
                    if (IndustryType.getMission(constant).toString().equals("MISSIONARY_WORK")) {
                        // The religion is looked up by country id and isZeroDay; when none is
                        // found nothing is ended, but every screen listed below is still
                        // refreshed.
                        Religion religion = ReligionController.getInstance().getReligionByCountryId(id, isZeroDay);
                        if (religion != null) {
                            ReligionController.getInstance().endZeroDayMissionary(religion);
                        }
                        UpdatesListener.update(MilitaryActionsUpdated.class);
                        UpdatesListener.update(AnnexedCountryUpdated.class);
                        UpdatesListener.updateFrag(CountryInfoAllDialog.class);
                        UpdatesListener.update(ColonyUpdated.class);
                        // Same steps as the MISSIONARY_WORK action further down, plus a refresh of
                        // the religion screen.
                        UpdatesListener.update(ReligionManageFragment.class);
                        break;
                    }
                    // other missions are handled as military actions
                case MILITARY_ACTION:
                    // Every action below is found through id in its own controller, except the two
                    // meeting-wide cases, which act on all active meetings of a kind, and
                    // RELIGION_ACTIVITY, which uses the country's own religion.
                    MilitaryActionType militaryActionType = IndustryType.getAction(constant);
                    switch (militaryActionType) {
                        // The spy mission is ended only when checkMissionSuccess passes; the map
                        // movement and action list are refreshed either way.
                        case ESPIONAGE:
                            Division espionage = SpiesController.getInstance().getDivisionById(id);
                            if (SpiesController.getInstance().checkMissionSuccess(espionage)) {
                                SpiesController.getInstance().endZeroDay(espionage);
                            }
                            CalendarController.getInstance().updateMovementOnMapDialog();
                            UpdatesListener.update(MilitaryActionsUpdated.class);
                            break;
                        case ESPIONAGE_RETURN:
                            Division espionageReturn = SpiesController.getInstance().getDivisionById(id);
                            SpiesController.getInstance().endZeroDayReturn(espionageReturn);
                            UpdatesListener.update(MilitaryActionsUpdated.class);
                            break;
                        // Same as espionage, except no MilitaryActionsUpdated signal is sent.
                        case SABOTEUR:
                            Division sabotage = SaboteurController.getInstance().getDivisionById(id);
                            if (SaboteurController.getInstance().checkMissionSuccess(sabotage)) {
                                SaboteurController.getInstance().endZeroDay(sabotage);
                            }
                            CalendarController.getInstance().updateMovementOnMapDialog();
                            break;
                        // A returning saboteur group is ended by setting its amount to "0", saving
                        // it, removing its map movement and posting a news item.
                        case SABOTEUR_RETURN:
                            Division sabotageReturn = SaboteurController.getInstance().getDivisionById(id);
                            sabotageReturn.setAmount("0");
                            new DatabaseRepositoryImpl().update(sabotageReturn);
                            UpdatesListener.update(MilitaryActionsUpdated.class);
                            GameEngineController.getInstance().getMapController().deleteMovement(sabotageReturn.getId(), MilitaryActionType.SABOTEUR_RETURN);
                            String text = GameEngineController.getContext().getString(R.string.news_saboteurs_are_back);
                            GameEngineController.getInstance().getNewsController().addNews(text, 111);
                            break;
                        // All five caravan kinds share one end step in the caravan controller.
                        case CARAVAN:
                        case TRADE_ACTIVITY:
                        case PARLEY_CARAVAN:
                        case ROBBERY_CARAVAN:
                        case HELP_CARAVAN:
                            CaravanController.getInstance().endZeroDay(CaravanController.getInstance().getCaravanById(id));
                            break;
                        // The four diplomacy cases below each load the same asset by id but call a
                        // different end step: embassy, treaty, trade agreement or alliance.
                        case DIPLOMACY_ACTIVITY:
                            DiplomacyController.getInstance().endZeroEmbassyDay(DiplomacyController.getInstance().getDiplomacyAsset(id));
                            break;
                        // One meeting moves to HISTORY with zero days left, the same change
                        // setMeetingHistory makes for every active meeting of a kind.
                        case MEETING_DIALOG:
                            Meeting meetingDialog = MeetingsController.getInstance().getMeetingById(id);
                            meetingDialog.setState(MeetingStateType.HISTORY);
                            meetingDialog.setDaysToExpire(0);
                            new DatabaseRepositoryImpl().update(meetingDialog);
                            UpdatesListener.update(MeetingsUpdated.class);
                            break;
                        // Closes every active NO_ANNEXATIONS meeting, then refreshes the war end
                        // dialog.
                        case MEETING_ALL_ANNEX:
                            setMeetingHistory(MeetingsType.NO_ANNEXATIONS);
                            UpdatesListener.updateFrag(WarEndDialog.class);
                            break;
                        case MEETING_ALL_WAR:
                            setMeetingHistory(MeetingsType.NO_WARS);
                            break;
                        case DIPLOMACY_ASSET:
                            DiplomacyController.getInstance().endZeroTreaty(DiplomacyController.getInstance().getDiplomacyAsset(id));
                            break;
                        case TRADE_ASSET:
                            DiplomacyController.getInstance().tradeAgreementResult(DiplomacyController.getInstance().getDiplomacyAsset(id));
                            break;
                        case DEFENSIVE_ALLIANCE:
                            DiplomacyController.getInstance().endZeroAllianceDay(DiplomacyController.getInstance().getDiplomacyAsset(id));
                            break;
                        case RELIGION_ACTIVITY:
                            ReligionController.getInstance().endZeroDay(ReligionController.getInstance().getReligion());
                            UpdatesListener.updateFrag(ReligionManageFragment.class);
                            break;
                        // The annexed-country dialog is refreshed with the global tension change
                        // first, then control falls into the shared mercenary end step.
                        case MERCENARIES:
                            UpdatesListener.updateFrag(AnnexedCountryDialog.class, AnnexationController.getInstance().tensityChangeGlobal);
                            // falls through
                        case INSURRECTION:
                            MercenariesController.getInstance().endZeroDay(MercenariesController.getInstance().getMercenariesById(id));
                            UpdatesListener.update(MilitaryActionsUpdated.class);
                            UpdatesListener.update(AnnexedCountryUpdated.class);
                            UpdatesListener.updateFrag(CountryInfoAllDialog.class);
                            break;
                        case INVASION:
                            Invasion invasion = InvasionController.getInstance().getInvasionById(id);
                            // The army's march is ended first; then, in GL30 mode with invasions
                            // still counted, the invasion set is updated before the calendar stops
                            // and the 3D war starts.
                            InvasionController.getInstance().endZeroInvasionArmy(invasion);

                            if (GameEngineController.isGL30 && InvasionController.getInstance().getInvasionCount().size() > 0) {
                                InvasionController.getInstance().updateHashSet();
                                CalendarController.getInstance().stopGame();
                                GameEngineController.onEvent(EventType.START_WAR3D, null);
                            }
                            break;
                        case RETURN:
                            Invasion returnIn = InvasionController.getInstance().getInvasionById(id);
                            // After the army returns, each non-trade caravan tied to the same
                            // invasion is ended as well.
                            InvasionController.getInstance().endZeroReturnArmy(returnIn);
                            // Looping over a copy keeps the loop valid even if endZeroDay changes
                            // the caravan list while it runs.
                            for (Caravan caravan : new ArrayList<>(CaravanController.getInstance().getCaravanList())) {
                                // getIsTrade() == 0 marks a caravan that belongs to an army rather
                                // than to trade.
                                if (caravan.getIsTrade() == 0) {
                                    if (caravan.getInvasionId() == returnIn.getInvasionId()) {
                                        CaravanController.getInstance().endZeroDay(caravan);
                                    }
                                }

                            }
                            break;
                        // Reached when the constant maps to this action directly; same steps as
                        // the MISSION branch without the religion screen refresh.
                        case MISSIONARY_WORK:
                            Religion religion = ReligionController.getInstance().getReligionByCountryId(id, isZeroDay);
                            if (religion != null) {
                                ReligionController.getInstance().endZeroDayMissionary(religion);
                            }
                            UpdatesListener.update(MilitaryActionsUpdated.class);
                            UpdatesListener.update(AnnexedCountryUpdated.class);
                            UpdatesListener.updateFrag(CountryInfoAllDialog.class);
                            UpdatesListener.update(ColonyUpdated.class);
                            break;
                        case COLONIZATION_PREPARATION:
                        case COLONIZATION_EXPLORATION:
                        case COLONIZATION_ON_WAY:
                        case COLONIZATION_ACCELERATE:
                            // All four colonization stages zero the current stage's days;
                            // ACCELERATE also moves the stage to EXPLORATION before
                            // updateColonization runs and the map is redrawn. A missing
                            // colonization changes nothing.
                            Colonization colonization = ColoniesController.getInstance().getColonizationById(id);
                            if (colonization != null) {
                                colonization.setDaysLeft(0);
                                if (militaryActionType.equals(MilitaryActionType.COLONIZATION_ACCELERATE)) {
                                    colonization.setStage(ColonizationStage.EXPLORATION);
                                }
                                ColoniesController.getInstance().updateColonization(colonization, true);
                                CalendarController.getInstance().updateMovementOnMapDialog();
                            }
                            break;
                        // Allied army actions pass the id straight to their controller; outgoing
                        // and return trips use separate end steps.
                        case ALLIED_ARMY:
                        case ALLIED_ARMY_BOT:
                            AlliedArmyController.getInstance().endZeroDay(id);
                            UpdatesListener.update(MilitaryActionsUpdated.class);
                            break;
                        case ALLIED_ARMY_RETURN:
                        case ALLIED_ARMY_RETURN_BOT:
                            AlliedArmyController.getInstance().endZeroDayReturn(id);
                            UpdatesListener.update(MilitaryActionsUpdated.class);
                            break;
                    }
                    break;
                case GOLD:
                case NOTHING:
                    // Worked case: constant "FOSSIL" with isZeroDay true turns into type NOTHING
                    // above, and the research for IndustryType.FOSSIL is ended.
                    if (isZeroDay) {
                        IndustryType researchType = IndustryType.fromString(constant);
                        if (researchType != null) {
                            ResearchController.getInstance().endZeroDay(ResearchController.getInstance().getResearchByType(researchType));
                        }
                    } else {
                        // Without isZeroDay the constant is read as a storage name; if it matches,
                        // the storage's upgrade wait is set to zero, its screen refreshed and the
                        // storage saved.
                        StorageType storageType = StorageType.fromString(constant);
                        if (storageType != null) {
                            Storage storage = StorageController.getInstance().getStorage(storageType);
                            storage.setDaysToUpgrade(0);
                            UpdatesListener.updateFrag(ProductionStorageFragment.class);

                            StoragesRepository repository = new StoragesRepository();
                            repository.update(storage);
                        }
                    }
                    break;
            }
        } else {
            // Not enough gems: only the NOT_GEMS event fires, and nothing is charged or changed.
            GameEngineController.onEvent(EventType.NOT_GEMS, null);
        }
    }

    /**
     * Mirrors instantBuild's routing to report days remaining as a BigDecimal. It returns zero
     * when the record is not found, an activity is inactive or the type has no case. DEFENCE has a
     * case here but none in instantBuild.
     */
    public BigDecimal getDaysLeft(IndustryType type, String constant, int id, boolean isZeroDay) {
        BigInteger daysLeft = BigInteger.ZERO;
        // Storage and research names go to the GOLD/NOTHING branch, as in instantBuild.
        if (IndustryType.fromString(constant) != null) {
            type = IndustryType.NOTHING;
        }
        switch (type) {
            case ARMY_UNIT:
                ArmyUnitType typeAut = IndustryType.getArmyUnit(constant);
                // isZeroDay picks the drill wait for the unit's building; otherwise the draft
                // queue's wait.
                daysLeft = isZeroDay ? DrillLevelController.getInstance().getDaysLeft(typeAut) : DraftController.getInstance().getDaysLeft(typeAut);
                break;
            case ARMY_BUILDING:
                ArmyBuildType typeAbt = IndustryType.getArmyBuild(constant);
                daysLeft = ArmyBuildingController.getInstance().getDaysLeft(typeAbt);
                break;
            case FOOD:
                DomesticBuildingType domesticType = IndustryType.getFood(constant);
                daysLeft = DomesticBuildingController.getInstance().getDaysLeft(domesticType);
                break;
            case FOSSIL:
                FossilBuildingType fossilType = IndustryType.getFossil(constant);
                daysLeft = FossilBuildingController.getInstance().getDaysLeft(fossilType);
                break;
            case MISSION:
                // The missionary mission reads the religion's days to change, as the
                // MISSIONARY_WORK action case does below.
                if (IndustryType.getMission(constant).toString().equals("MISSIONARY_WORK")) {
                    Religion religion = ReligionController.getInstance().getReligionByCountryId(id, isZeroDay);
                    if (religion != null) {
                        daysLeft = BigInteger.valueOf(religion.getDaysToReligionChange());
                    }
                    break;
                }
                // other missions are handled as military actions
            case MILITARY_ACTION:
                MilitaryActionType actionType = IndustryType.getAction(constant);
                switch (actionType) {
                    case ESPIONAGE:
                        Division espionage = SpiesController.getInstance().getDivisionById(id);
                        // A spy mission counts only while getIsActive() is 1; an inactive one
                        // reports zero days.
                        if (espionage != null && espionage.getIsActive() == 1) {
                            daysLeft = BigInteger.valueOf(espionage.getDaysLeft());
                        }
                        break;
                    case ESPIONAGE_RETURN:
                        Division division = SpiesController.getInstance().getDivisionById(id);
                        if (division != null) {
                            daysLeft = BigInteger.valueOf(division.getDaysLeft());
                        }
                        break;
                    case MISSIONARY_WORK:
                        Religion religion = ReligionController.getInstance().getReligionByCountryId(id, isZeroDay);
                        if (religion != null) {
                            daysLeft = BigInteger.valueOf(religion.getDaysToReligionChange());
                        }
                        break;
                    case SABOTEUR:
                        Division sabotage = SaboteurController.getInstance().getDivisionById(id);
                        if (sabotage != null && sabotage.getIsActive() == 1) {
                            daysLeft = BigInteger.valueOf(sabotage.getDaysLeft());
                        }
                        break;
                    // Defence divisions come from getDefenceById, unlike the spy and saboteur
                    // cases, which use getDivisionById.
                    case DEFENCE:
                        Division defence = SpiesController.getInstance().getDefenceById(id);
                        if (defence != null) {
                            daysLeft = BigInteger.valueOf(defence.getDaysLeft());
                        }
                        break;
                    case SABOTEUR_RETURN:
                        Division sabotageReturn = SaboteurController.getInstance().getDivisionById(id);
                        if (sabotageReturn != null) {
                            daysLeft = BigInteger.valueOf(sabotageReturn.getDaysLeft());
                        }
                        break;
                    case DIPLOMACY_ACTIVITY:
                        DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(id);
                        if (diplomacyAssets != null) {
                            daysLeft = BigInteger.valueOf(diplomacyAssets.getEmbassyBuildDays());
                        }
                        break;
                    case TRADE_ASSET:
                        daysLeft = BigInteger.valueOf(DiplomacyController.getInstance().getDiplomacyAsset(id).getTradeAgreementRequestDays());
                        break;
                    case DIPLOMACY_ASSET:
                        daysLeft = BigInteger.valueOf(DiplomacyController.getInstance().getDiplomacyAsset(id).getPeaceTreatyRequestDays());
                        break;
                    case RELIGION_ACTIVITY:
                        // Uses the country's own days to religion change; id is not used here.
                        daysLeft = BigInteger.valueOf(ReligionController.getInstance().getDaysToReligionChange());
                        break;
                    case INSURRECTION:
                        Mercenaries insurrection = MercenariesController.getInstance().getMercenariesById(id);
                        if (insurrection != null) {
                            daysLeft = BigInteger.valueOf(insurrection.getDaysLeft());
                        }
                        break;
                    case MERCENARIES:
                        Mercenaries mercenary = MercenariesController.getInstance().getMercenariesById(id);
                        if (mercenary != null) {
                            daysLeft = BigInteger.valueOf(mercenary.getDaysLeft());
                        }
                        break;
                    case MEETING_ALL_WAR:
                        // Total for all active NO_WARS meetings. For example, two active ones with
                        // 3 and 5 days give 8.
                        daysLeft = BigInteger.valueOf(getMeetingDays(MeetingsType.NO_WARS));
                        break;
                    case MEETING_ALL_ANNEX:
                        daysLeft = BigInteger.valueOf(getMeetingDays(MeetingsType.NO_ANNEXATIONS));
                        break;
                    case MEETING_DIALOG:
                        // One meeting's days to expire, matching the single meeting that
                        // instantBuild closes for this action.
                        daysLeft = BigInteger.valueOf(MeetingsController.getInstance().getMeetingById(id).getDaysToExpire());
                        break;
                    case DEFENSIVE_ALLIANCE:
                        daysLeft = BigInteger.valueOf(DiplomacyController.getInstance().getDiplomacyAsset(id).getDefensiveAllianceRequestDays());
                        break;
                    case HELP_CARAVAN:
                    case CARAVAN:
                    case TRADE_ACTIVITY:
                    case PARLEY_CARAVAN:
                    case ROBBERY_CARAVAN:
                        Caravan caravan = CaravanController.getInstance().getCaravanById(id);
                        if (caravan != null) {
                            daysLeft = BigInteger.valueOf(caravan.getDaysLeft());
                        }
                        break;
                    case INVASION:
                    case RETURN:
                        Invasion invasion = InvasionController.getInstance().getInvasionById(id);
                        if (invasion != null) {
                            daysLeft = BigInteger.valueOf(invasion.getDaysLeft());
                        }
                        break;
                    case COLONIZATION_PREPARATION:
                    case COLONIZATION_EXPLORATION:
                    case COLONIZATION_ON_WAY:
                        Colonization colonization = ColoniesController.getInstance().getColonizationById(id);
                        if (colonization != null) {
                            daysLeft = BigInteger.valueOf(colonization.getDaysLeft());
                        }
                        break;
                    case COLONIZATION_ACCELERATE:
                        // ACCELERATE reports getTotalDaysLeft instead of getDaysLeft, matching
                        // instantBuild, which for this action also moves the stage to EXPLORATION.
                        Colonization colonizationAccelerate = ColoniesController.getInstance().getColonizationById(id);
                        if (colonizationAccelerate != null) {
                            daysLeft = BigInteger.valueOf(colonizationAccelerate.getTotalDaysLeft());
                        }
                        break;
                    case ALLIED_ARMY:
                    case ALLIED_ARMY_BOT:
                    case ALLIED_ARMY_RETURN:
                    case ALLIED_ARMY_RETURN_BOT:
                        AlliedArmy alliedArmy = AlliedArmyController.getInstance().getAlliedArmyById(id);
                        if (alliedArmy != null) {
                            daysLeft = BigInteger.valueOf(alliedArmy.getDaysLeft());
                        }
                        break;
                }
                break;
            case PARTY:
                PartyType partyType = IndustryType.getParty(constant);
                daysLeft = BigInteger.valueOf(PartyController.getInstance().getDaysLeft(partyType));
                break;
            case GOLD:
            case NOTHING:
                // Same research or storage split as in instantBuild, reading days left for the
                // research or the storage upgrade.
                if (isZeroDay) {
                    IndustryType researchType = IndustryType.fromString(constant);
                    if (researchType != null) {
                        daysLeft = BigInteger.valueOf(ResearchController.getInstance().getDaysLeftForType(researchType));
                    }
                } else{
                    StorageType storageType = StorageType.fromString(constant);
                    if (storageType != null) {
                        Storage storage = StorageController.getInstance().getStorage(storageType);
                        daysLeft = BigInteger.valueOf(storage.getDaysToUpgrade());
                    }
                }
                break;
        }
        // The BigInteger count becomes a BigDecimal with scale zero; for example, 7 days becomes
        // 7.
        return new BigDecimal(daysLeft);
    }

    /**
     * Adds up days to expire over every ACTIVE meeting of the given type; an empty list or no
     * matches gives 0. Loop order does not change the sum.
     */
    public int getMeetingDays(MeetingsType type) {
        List<Meeting> meetings = MeetingsController.getInstance().getMeetings();
        int daysLeft = 0;
        for (int i = meetings.size() - 1; i >= 0; i--) {
            Meeting meeting = meetings.get(i);
            if (meeting.getState() == MeetingStateType.ACTIVE && meeting.getType() == type) {
                daysLeft = daysLeft + meeting.getDaysToExpire();
            }
        }
        return daysLeft;
    }

    /**
     * Moves every ACTIVE meeting of the given type to HISTORY with zero days and saves each one. A
     * single MeetingsUpdated is sent afterwards, even when no meeting matched.
     */
    public void setMeetingHistory(MeetingsType type) {
        List<Meeting> meetings = MeetingsController.getInstance().getMeetings();
        MeetingsRepository meetingRepository = new MeetingsRepository();
        // The loop only changes fields on each meeting and does not add or remove entries, so it
        // visits every meeting once.
        for (int i = meetings.size() - 1; i >= 0; i--) {
            Meeting meeting = meetings.get(i);
            if (meeting.getState() == MeetingStateType.ACTIVE && meeting.getType() == type) {
                meeting.setState(MeetingStateType.HISTORY);
                meeting.setDaysToExpire(0);
                meetingRepository.update(meeting);
            }
        }
        UpdatesListener.update(MeetingsUpdated.class);
    }

    /**
     * Pays a gem cost and then runs the callback; the callback runs only after the gems are
     * removed. When gems are short, NOT_GEMS fires and the callback is skipped. Unlike
     * instantBuild, the click flag is not set.
     */
    public void instantOnGems(BigDecimal gemsCost, ConfirmPositive positive) {
        if (PlayerCountry.getInstance().getHaveResourcesByType(IndustryType.GEMS, gemsCost)) {
            PlayerCountry.getInstance().decResourcesByType(IndustryType.GEMS, gemsCost);
            positive.onPositive();
        } else {
            GameEngineController.onEvent(EventType.NOT_GEMS, null);
        }
    }

    /**
     * Overload without a country: both ids are -1.
     */
    public void buyResourceOnGems(ResourceCostAdapter adapter, ConfirmPositive positive, ConfirmPositive destroyPositive) {
        buyResourceOnGems(adapter, -1, -1, positive, destroyPositive);
    }

    /**
     * Overload without a country or a destroy listener.
     */
    public void buyResourceOnGems(ResourceCostAdapter adapter, ConfirmPositive positive) {
        buyResourceOnGems(adapter, -1, -1, positive, null);
    }

    /**
     * Overload with a country but no destroy listener.
     */
    public void buyResourceOnGems(ResourceCostAdapter adapter, int countryId, int countryType, ConfirmPositive positive) {
        buyResourceOnGems(adapter, countryId, countryType, positive, null);
    }

    /**
     * With a null adapter nothing happens and neither callback runs. If every resource is on hand,
     * the costs are removed and positive runs at once; otherwise the purchase waits on the dialog.
     */
    public void buyResourceOnGems(ResourceCostAdapter resourceCostAdapter, int countryId, int countryType, ConfirmPositive positive, ConfirmPositive destroyPositive) {
        if (resourceCostAdapter == null) {
            return;
        }

        if (resourceCostAdapter.isHaveAllResource()) {
            resourceCostAdapter.decAllResource();
            positive.onPositive();
        } else {
            // The adapter from getHalfAdapter supplies the gem price and the resources the
            // listener adds; it is kept in the shared field until the purchase is made.
            currentAdapter = resourceCostAdapter.getHalfAdapter();

            NotResourceDialog dialog = new NotResourceDialog();
            dialog.setCountryId(countryId);
            dialog.setCountryType(countryType);
            // The context must be an AppCompatActivity, or this cast throws ClassCastException.
            dialog.show(((AppCompatActivity) GameEngineController.getContext()).getSupportFragmentManager(), "NOT_RESOURCE_DIALOG");
            // Runs when the dialog is confirmed; the captured resourceCostAdapter is the full
            // cost, and currentAdapter is the part bought with gems.
            dialog.setListener(() -> {
                // After one purchase the field is null, so any later confirmation only dismisses
                // the dialog.
                if (currentAdapter == null) {
                    dialog.dismiss();
                } else {
                    // Order matters: gems are taken, the bought resources are added and the gold
                    // bonus set with the flag raised, and only then is the full cost removed, so
                    // decAllResource draws on stocks that already include the purchase.
                    PlayerCountry.getInstance().decResourcesByType(IndustryType.GEMS, currentAdapter.getCostGems());
                    isBoughtByGems = true;
                    currentAdapter.addAllResource();
                    currentAdapter.setBonusGoldPerDay();
                    resourceCostAdapter.decAllResource();
                    // The flag drops before positive runs, so the callback sees it as false.
                    isBoughtByGems = false;
                    positive.onPositive();
                    // Cleared after the callback, so the same purchase cannot be made twice
                    // through this dialog.
                    currentAdapter = null;
                }
            });
            // destroyPositive may be null when one of the shorter overloads was used.
            dialog.setDestroyListener(destroyPositive);
        }
    }
}
