package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import android.view.View;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.dialogs.AllAnnexedCountriesDialog;
import com.garvavo.kievanrus.dialogs.AnnexedCountryDialog;
import com.garvavo.kievanrus.dialogs.AnnexedDataDialog;
import com.garvavo.kievanrus.dialogs.ArmyBuildConstructionDialog;
import com.garvavo.kievanrus.dialogs.ArmyBuildInfoDialog;
import com.garvavo.kievanrus.dialogs.AskAttackDialog;
import com.garvavo.kievanrus.dialogs.AssessTranslationDialog;
import com.garvavo.kievanrus.dialogs.AttackBanditsDialog;
import com.garvavo.kievanrus.dialogs.AttackCountryDialog;
import com.garvavo.kievanrus.dialogs.BaseCloseableDialog;
import com.garvavo.kievanrus.dialogs.BaseColonizationDetailInfoDialog;
import com.garvavo.kievanrus.dialogs.BaseConfirmationMilitaryDialog;
import com.garvavo.kievanrus.dialogs.BaseInfoDialog;
import com.garvavo.kievanrus.dialogs.BigResearchDialog;
import com.garvavo.kievanrus.dialogs.BreachAgreementDialog;
import com.garvavo.kievanrus.dialogs.BuildCancelDialog;
import com.garvavo.kievanrus.dialogs.BuildConstructionDialog;
import com.garvavo.kievanrus.dialogs.CapturedColonyDialog;
import com.garvavo.kievanrus.dialogs.ChangePlayerCountryNameDialog;
import com.garvavo.kievanrus.dialogs.ConfirmationBigResearchDialog;
import com.garvavo.kievanrus.dialogs.ConfirmationDialog;
import com.garvavo.kievanrus.dialogs.ConfirmationDiplomacyDialog;
import com.garvavo.kievanrus.dialogs.ConfirmationPauseGameDialog;
import com.garvavo.kievanrus.dialogs.CountryInfoAllDialog;
import com.garvavo.kievanrus.dialogs.CountryMessageDialog;
import com.garvavo.kievanrus.dialogs.DemandResourcesDialog;
import com.garvavo.kievanrus.dialogs.DesertionDialog;
import com.garvavo.kievanrus.dialogs.DiplomacyEmbassyDialog;
import com.garvavo.kievanrus.dialogs.DiplomacyTreatyBreakDialog;
import com.garvavo.kievanrus.dialogs.DiplomacyTreatyDialog;
import com.garvavo.kievanrus.dialogs.DismissArmyDialog;
import com.garvavo.kievanrus.dialogs.DraftInfoDialog;
import com.garvavo.kievanrus.dialogs.DraftMercenariesDialog;
import com.garvavo.kievanrus.dialogs.DraftPeasantsDialog;
import com.garvavo.kievanrus.dialogs.DrillLevelDialog;
import com.garvavo.kievanrus.dialogs.DustingEyesDialog;
import com.garvavo.kievanrus.dialogs.EpidemyDialog;
import com.garvavo.kievanrus.dialogs.EventInfoDialog;
import com.garvavo.kievanrus.dialogs.FreeCountryDialog;
import com.garvavo.kievanrus.dialogs.FreeEverydayResourceDialog;
import com.garvavo.kievanrus.dialogs.GameOverDialog;
import com.garvavo.kievanrus.dialogs.HelpToAllDialog;
import com.garvavo.kievanrus.dialogs.InAppShopThanksDialog;
import com.garvavo.kievanrus.dialogs.IncomeOtherStatisticDialog;
import com.garvavo.kievanrus.dialogs.InstantBuildDialog;
import com.garvavo.kievanrus.dialogs.LawSelectionDialog;
import com.garvavo.kievanrus.dialogs.LawsInfoDialog;
import com.garvavo.kievanrus.dialogs.LossesDialog;
import com.garvavo.kievanrus.dialogs.MapBanditsDialog;
import com.garvavo.kievanrus.dialogs.MapColonyDialog;
import com.garvavo.kievanrus.dialogs.MeetingProductionRestrictedDialog;
import com.garvavo.kievanrus.dialogs.MeetingsAddDialog;
import com.garvavo.kievanrus.dialogs.MeetingsVotesDialog;
import com.garvavo.kievanrus.dialogs.MovementOnMapDialog;
import com.garvavo.kievanrus.dialogs.NotGemsDialog;
import com.garvavo.kievanrus.dialogs.OfficersRankSelectionDialog;
import com.garvavo.kievanrus.dialogs.ParleyFailDialog;
import com.garvavo.kievanrus.dialogs.ParleyNoInvaders;
import com.garvavo.kievanrus.dialogs.PartyDialog;
import com.garvavo.kievanrus.dialogs.PartyInProgressDialog;
import com.garvavo.kievanrus.dialogs.PlayerCountryInfoDialog;
import com.garvavo.kievanrus.dialogs.PopulationDraftDialog;
import com.garvavo.kievanrus.dialogs.PopulationDraftInfoDialog;
import com.garvavo.kievanrus.dialogs.ProductionInfoDialog;
import com.garvavo.kievanrus.dialogs.RateGameDialog;
import com.garvavo.kievanrus.dialogs.ReallyDismissArmyDialog;
import com.garvavo.kievanrus.dialogs.ReligionSelectionDialog;
import com.garvavo.kievanrus.dialogs.ResearchDialog;
import com.garvavo.kievanrus.dialogs.SabotageInfoDialog;
import com.garvavo.kievanrus.dialogs.SellOutGemsMadnessDialog;
import com.garvavo.kievanrus.dialogs.SellOutInfoDialog;
import com.garvavo.kievanrus.dialogs.SellOutRoyalDialog;
import com.garvavo.kievanrus.dialogs.SellOutStartDialog;
import com.garvavo.kievanrus.dialogs.SellOutSubscriptionDialog;
import com.garvavo.kievanrus.dialogs.SendArmyDialog;
import com.garvavo.kievanrus.dialogs.SendColonyDialog;
import com.garvavo.kievanrus.dialogs.SendHelpDialog;
import com.garvavo.kievanrus.dialogs.SendResourcesDialog;
import com.garvavo.kievanrus.dialogs.SpySabotageDialog;
import com.garvavo.kievanrus.dialogs.StartWar3dDialog;
import com.garvavo.kievanrus.dialogs.StatisticInfoDialog;
import com.garvavo.kievanrus.dialogs.StorageDialog;
import com.garvavo.kievanrus.dialogs.StorageInfoDialog;
import com.garvavo.kievanrus.dialogs.SubscriptionExpiredDialog;
import com.garvavo.kievanrus.dialogs.TradeAgreementDialog;
import com.garvavo.kievanrus.dialogs.TradeDealBuySellDialog;
import com.garvavo.kievanrus.dialogs.TradeDealSellEverythingDialog;
import com.garvavo.kievanrus.dialogs.TradeInfoDialogWithOptions;
import com.garvavo.kievanrus.dialogs.TradeStockDialog;
import com.garvavo.kievanrus.dialogs.TrophyDialog;
import com.garvavo.kievanrus.dialogs.UnavailableResourceInfoDialog;
import com.garvavo.kievanrus.dialogs.UnavailableResourcesAfterUpdateDialog;
import com.garvavo.kievanrus.dialogs.UserSettingsDialog;
import com.garvavo.kievanrus.dialogs.VictoryDialog;
import com.garvavo.kievanrus.dialogs.WarEndDialog;
import com.garvavo.kievanrus.dialogs.WarEndLoseDialog;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.interfaces.ParleyWarUpdated;
import com.garvavo.kievanrus.interfaces.TutorialViewControl;
import com.garvavo.kievanrus.models.StackElement;
import com.garvavo.kievanrus.updated.BigResearchUpdated;
import com.garvavo.kievanrus.updated.MessagesUpdated;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.updated.NewspaperUpdated;
import com.garvavo.kievanrus.updated.PopulationUpdated;
import com.garvavo.kievanrus.updated.ViewCloseListener;
import com.garvavo.kievanrus.utils.KievanLog;
import java.util.List;

public class BaseActivity extends BaseBillingActivity
        implements MessagesUpdated,
        OnDayChanged,
        PopulationUpdated,
        MilitaryActionsUpdated,
        NewspaperUpdated,
        TutorialViewControl,
        UserSettingsDialog.UserMenuClickListener,
        UserSettingsDialog.GooglePlayServicesListener,
        View.OnClickListener,
        ViewCloseListener,
        BigResearchUpdated,
        ParleyWarUpdated {

    /**
     * Only read in onEvent, where it is told to pause and then cleared right before a new dialog
     * is shown.
     */
    private BaseCloseableDialog baseCloseableDialog;
    public FragmentManager fragmentManager;
    /**
     * Must be created before any event can arrive while paused or after state is saved, because
     * onEvent adds to it without a null check.
     */
    private List<DialogFragment> pendingDialogs;
    public boolean savedInstanceStateDone;
    /**
     * Starts true, so any dialog raised before the activity first resumes is queued rather than
     * shown.
     */
    public boolean paused = true;

    /**
     * Maps each EventType to its dialog and shows it, tagged with the event type's name. Most
     * cases build nothing when a dialog with that tag, or a conflicting one, is already present. A
     * null fragment at the end means nothing is shown. A dialog raised while the activity is
     * paused or its state is saved is queued in pendingDialogs instead of shown.
     */
    public void onEvent(EventType eventType, Bundle bundle){
        KievanLog.main("BaseActivity -> onEvent() -> trying to show " + eventType + " dialog");

        // Filled lazily so onEvent works even if it runs before the field was set elsewhere.
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        // The same tag is used for the findFragmentByTag duplicate checks and for show(). Renaming
        // an enum constant therefore changes which existing dialog blocks a new one.
        String KEY = String.valueOf(eventType);
        DialogFragment fragment = null;

        switch (eventType) {
            case DEFEAT:
                // A defeat reported while a restart is under way is dropped entirely, including
                // the dismissal of open dialogs.
                if (GameEngineController.isRestartInProcess()){
                    return;
                }
                // runOnUiThread runs at once on the UI thread and is queued otherwise. From a
                // background thread, the tag check below can still see dialogs that are about to
                // be dismissed.
                runOnUiThread(() -> dismissAllDialogs(getSupportFragmentManager()));
                // Some cases guard with findFragmentByTag on this fragment manager and others with
                // isNoFragment. The two styles are kept as written and are not swapped for each
                // other.
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new GameOverDialog();
                }
                break;

            case EVENT_INFO:
                fragment = new EventInfoDialog();
                break;

            case STATISTIC_INFO:
                fragment = new StatisticInfoDialog();
                break;

            case EVENT_PRODUCTION_INFO:
                fragment = new ProductionInfoDialog();
                break;

            case EVENT_STORAGE_INFO:
                fragment = new StorageInfoDialog();
                break;

            case MOVEMENT:
                fragment = new MovementOnMapDialog();
                break;

            case THANKS:
                if (isNoFragment(eventType)) {
                    fragment = new InAppShopThanksDialog();
                }
                break;

            case VOTING:
                fragment = new MeetingsVotesDialog();
                break;

            case EPIDEMY:
                fragment = new EpidemyDialog();
                break;

            case ATTACK_COUNTRY:
                fragment = new AttackCountryDialog();
                break;

            case ARMY_BUILD_INFO:
                if (isNoFragment(eventType)) {
                    fragment = new ArmyBuildInfoDialog();
                }
                break;

            case DESERTION_ARMY:
                fragment = new DesertionDialog();
                break;

            case PARLEY_FAIL:
                fragment = new ParleyFailDialog();
                break;

            case BREACH_AGREEMENT:
                if (isNoFragment(eventType)) {
                    fragment = new BreachAgreementDialog();
                }
                break;

            case TROPHY:
                fragment = new TrophyDialog();
                break;

            case BASE_INFO:
                fragment = new BaseInfoDialog();
                break;

            case BASE_CONFIRM_MILITARY:
                fragment = new BaseConfirmationMilitaryDialog();
                break;

            case CONFIRM_DIALOG:
                if (isNoFragment(eventType)) {
                    fragment = new ConfirmationDialog();
                }
                break;

            case PAUSE_CONFIRM_DIALOG:
                if (isNoFragment(eventType)) {
                    fragment = new ConfirmationPauseGameDialog();
                }
                break;

            case DIPLOMACY_CONFIRM_DIALOG:
                // An "Exit" key in the bundle forces a new confirmation even when one is already
                // present. When one is present, bundle must be non-null, because containsKey is
                // then evaluated.
                if (isNoFragment(eventType) || bundle.containsKey("Exit")) {
                    fragment = new ConfirmationDiplomacyDialog();
                }
                break;

            case VICTORY_DIALOG:
                if (isNoFragment(eventType)) {
                    fragment = new VictoryDialog();
                }
                break;

            case RESEARCH_DIALOG:
                if (isNoFragment(eventType)) {
                    fragment = new ResearchDialog();
                }
                break;

            case DRILL:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new DrillLevelDialog();
                }
                break;

            case BUILD_CONSTRUCTION:
                // A build dialog is refused while a cancel-build or instant-build dialog is open,
                // so only one dialog acts on a construction at a time.
                if (isNoFragment(eventType) && isNoFragment(EventType.CANCEL_BUILD) && isNoFragment(EventType.INSTANT_BUILD)) {
                    fragment = new BuildConstructionDialog();
                }
                break;

            case ARMY_BUILD_CONSTRUCTION:
                // Same exclusion as BUILD_CONSTRUCTION, applied to army buildings.
                if (isNoFragment(eventType) && isNoFragment(EventType.CANCEL_BUILD) && isNoFragment(EventType.INSTANT_BUILD)) {
                    fragment = new ArmyBuildConstructionDialog();
                }
                break;

            case INCOME_OTHER:
                if (isNoFragment(eventType)) {
                    fragment = new IncomeOtherStatisticDialog();
                }
                break;

            case POPULATION_DRAFT:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new PopulationDraftDialog();
                }
                break;

            case POPULATION_DRAFT_INFO:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new PopulationDraftInfoDialog();
                }
                break;

            case MEETINGS_ADD_DIALOG:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new MeetingsAddDialog();
                }
                break;

            case DIPLOMACY_EMBASSY:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new DiplomacyEmbassyDialog();
                }
                break;

            case DIPLOMACY_TREATY_BREAK:
                if (isNoFragment(eventType)) {
                    fragment = new DiplomacyTreatyBreakDialog();
                }
                break;

            case TRADE_DEAL_BUYSELL:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new TradeDealBuySellDialog();
                }
                break;

            case TRADE_DEAL_SELL_EVERYTHING:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new TradeDealSellEverythingDialog();
                }
                break;

            case TRADE_STOCK:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new TradeStockDialog();
                }
                break;

            case TRADE_AGREEMENT:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new TradeAgreementDialog();
                }
                break;

            case TRADE_INFO_WITH_OPTIONS:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new TradeInfoDialogWithOptions();
                }
                break;

            case STORAGE:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new StorageDialog();
                }
                break;

            case RATE_GAME:
                if (isNoFragment(eventType)) {
                    fragment = new RateGameDialog();
                }
                break;

            case CHANGE_PLAYER_COUNTRY_NAME:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new ChangePlayerCountryNameDialog();
                }
                break;

            case PLAYER_COUNTRY_INFO:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    // Opening without arguments pauses the game clock. Opening with a bundle
                    // leaves the game running.
                    if (bundle == null) {
                        CalendarController.getInstance().stopGame();
                    }
                    fragment = new PlayerCountryInfoDialog();
                    // Pushed onto the engine's screen stack only when a new dialog is actually
                    // created here.
                    GameEngineController.addActivity(new StackElement(PlayerCountryInfoDialog.class));
                }
                break;

            case FREE_COUNTRY:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new FreeCountryDialog();
                }
                break;

            case FREE_EVERYDAY_RESOURCE:
                if (isNoFragment(eventType)) {
                    fragment = new FreeEverydayResourceDialog();
                }
                break;

            case COUNTRY_ON_MAP:
                // As with DIPLOMACY_CONFIRM_DIALOG, "Exit" bypasses the duplicate check, and
                // bundle must be non-null whenever a dialog with this tag already exists.
                if (fragmentManager.findFragmentByTag(KEY)==null || bundle.containsKey("Exit")) {
                    // While the shared preference RestartLoadingStatus is true, country info is
                    // not opened at all.
                    if (GameEngineController.getShared().getBoolean("RestartLoadingStatus", false)) {
                        return;
                    }
                    fragment = new CountryInfoAllDialog();
                }
                break;

            case BANDITS_ON_MAP:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new MapBanditsDialog();
                }
                break;

            case COLONY_ON_MAP:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new MapColonyDialog();
                }
                break;

            case SABOTAGE_INFO:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new SabotageInfoDialog();
                }
                break;

            case SPY_SABOTAGE:
                if (isNoFragment(eventType)) {
                    fragment = new SpySabotageDialog();
                }
                break;

            case COLONIZATION_DETAIL_INFO:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new BaseColonizationDetailInfoDialog();
                }
                break;

            case DIPLOMACY_TREATY:
                fragment = new DiplomacyTreatyDialog();
                break;

            case CANCEL_BUILD:
                // Cancel-build is mutually exclusive with instant build, peasant draft, both
                // construction dialogs and army dismissal. Any of them being open blocks it.
                if (isNoFragment(eventType) &&
                        isNoFragment(EventType.INSTANT_BUILD) &&
                        isNoFragment(EventType.DRAFT_PEASANTS) &&
                        isNoFragment(EventType.ARMY_BUILD_CONSTRUCTION) &&
                        isNoFragment(EventType.BUILD_CONSTRUCTION) &&
                        isNoFragment(EventType.DISMISS_ARMY)) {
                    fragment = new BuildCancelDialog();
                }
                break;

            case DRAFT_PEASANTS:
                // Peasant draft is blocked by cancel-build, instant build or army dismissal. It is
                // not blocked by the construction dialogs.
                if (isNoFragment(eventType) &&
                        isNoFragment(EventType.CANCEL_BUILD) &&
                        isNoFragment(EventType.INSTANT_BUILD) &&
                        isNoFragment(EventType.DISMISS_ARMY)) {
                    fragment = new DraftPeasantsDialog();
                }
                break;

            case DRAFT_INFO:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new DraftInfoDialog();
                }
                break;

            case DRAFT_MERCENARIES:
                if (isNoFragment(eventType)) {
                    fragment = new DraftMercenariesDialog();
                }
                break;

            case DISMISS_ARMY:
                // Dismissal is also blocked by an open mercenary draft. DRAFT_MERCENARIES itself
                // checks only its own tag, so the exclusion holds in one direction only.
                if (isNoFragment(eventType) &&
                        isNoFragment(EventType.CANCEL_BUILD) &&
                        isNoFragment(EventType.INSTANT_BUILD) &&
                        isNoFragment(EventType.BUILD_CONSTRUCTION) &&
                        isNoFragment(EventType.DRAFT_PEASANTS) &&
                        isNoFragment(EventType.DRAFT_MERCENARIES)) {
                    fragment = new DismissArmyDialog();
                }
                break;

            case REAL_DISMISS_ARMY:
                // Always creates a new dialog, even if one is already showing.
                fragment = new ReallyDismissArmyDialog();
                break;

            case NOT_GEMS:
                if (isNoFragment(eventType)) {
                    fragment = new NotGemsDialog();
                }
                break;

            case ANNEXED_DATA:
                if (isNoFragment(eventType)) {
                    fragment = new AnnexedDataDialog();
                }
                break;

            case ASSESS_TRANSLATION:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new AssessTranslationDialog();
                }
                break;

            case UNAVAILABLE_RESOURCE:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new UnavailableResourceInfoDialog();
                }
                break;

            case MEETING_PROD_RESTRICTED:
                if (isNoFragment(eventType)) {
                    fragment = new MeetingProductionRestrictedDialog();
                }
                break;

            case SEND_HELP:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new SendHelpDialog();
                }
                break;

            case SEND_RESOURCE_DIALOG:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new SendResourcesDialog();
                }
                break;

            case RELIGION_SELECT:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new ReligionSelectionDialog();
                }
                break;

            case LAW_SELECT:
                if (isNoFragment(eventType)) {
                    fragment = new LawSelectionDialog();
                }
                break;

            case LAWS_INFO:
                if (isNoFragment(eventType)) {
                    fragment = new LawsInfoDialog();
                }
                break;

            case PARTY_DIALOG:
                if (isNoFragment(eventType)) {
                    fragment = new PartyDialog();
                }
                break;

            case PARTY_IN_PROGRESS:
                if (isNoFragment(eventType)) {
                    fragment = new PartyInProgressDialog();
                }
                break;

            case INSTANT_BUILD:
                // Uses the same exclusion set as CANCEL_BUILD, so instant build and cancel-build
                // never open together.
                if (isNoFragment(eventType) &&
                        isNoFragment(EventType.CANCEL_BUILD) &&
                        isNoFragment(EventType.DRAFT_PEASANTS) &&
                        isNoFragment(EventType.ARMY_BUILD_CONSTRUCTION) &&
                        isNoFragment(EventType.BUILD_CONSTRUCTION) &&
                        isNoFragment(EventType.DISMISS_ARMY)) {
                    fragment = new InstantBuildDialog();
                }
                break;

            case ATTACK_BANDITS:
                fragment = new AttackBanditsDialog();
                break;

            case BIG_RESEARCH_DIALOG:
                if (isNoFragment(eventType)) {
                    fragment = new BigResearchDialog();
                }
                break;

            case CONFIRM_BIG_RESEARCH_DIALOG:
                if (isNoFragment(eventType)) {
                    fragment = new ConfirmationBigResearchDialog();
                }
                break;

            case OPEN_MAP_OF_DIALOG:
                // Opens the map directly and leaves fragment null, so the method returns below.
                // bundle must be non-null here. A missing "countryId" reads as 0.
                openMap(null, false, null, bundle.getInt("countryId"));
                break;

            case OPEN_3D_MAP_DIALOG:
                // Like OPEN_MAP_OF_DIALOG, this shows no dialog and returns below.
                open3DMap();
                break;

            case LOSSES_DIALOG:
                fragment = new LossesDialog();
                break;

            case DUSTING_EYES:
                if (isNoFragment(eventType)) {
                    fragment = new DustingEyesDialog();
                }
                break;

            case ANNEXED_COUNTRY:
                if (isNoFragment(eventType)) {
                    fragment = new AnnexedCountryDialog();
                }
                break;

            case ALL_ANNEXED_COUNTRIES:
                if (isNoFragment(eventType)) {
                    fragment = new AllAnnexedCountriesDialog();
                }
                break;

            case SEND_COLONY:
                if (isNoFragment(eventType)) {
                    fragment = new SendColonyDialog();
                }
                break;

            case SEND_ARMY:
                if (isNoFragment(eventType)) {
                    fragment = new SendArmyDialog();
                }
                break;

            case CAPTURED_COLONY:
                if (isNoFragment(eventType)) {
                    fragment = new CapturedColonyDialog();
                }
                break;

            case COUNTRY_MESSAGE:
                if (isNoFragment(eventType)) {
                    fragment = new CountryMessageDialog();
                }
                break;

            case ASK_ATTACK:
                if (isNoFragment(eventType)) {
                    fragment = new AskAttackDialog();
                }
                break;

            case DEMAND_RESOURCES:
                if (isNoFragment(eventType)) {
                    fragment = new DemandResourcesDialog();
                }
                break;

            case PARLEY_NO_INVADERS:
                if (isNoFragment(eventType)) {
                    fragment = new ParleyNoInvaders();
                }
                break;

            case UNAVAILABLE_RESOURCES_AFTER_UPDATE:
                if (isNoFragment(eventType)) {
                    fragment = new UnavailableResourcesAfterUpdateDialog();
                }
                break;

            case OFFICER_RANK:
                if (isNoFragment(eventType)) {
                    fragment = new OfficersRankSelectionDialog();
                }
                break;

            case START_WAR3D:
                // Never started once the activity is finishing. A non-null bundle allows a second
                // war dialog even when one is already present.
                if (!isFinishing() &&
                        (isNoFragment(eventType) || bundle != null)) {
                    fragment = new StartWar3dDialog();
                }
                break;
            case WAR_END:
                // When isGL30 is false, a new end-of-war dialog is built even if one already
                // exists.
                if (isNoFragment(eventType) || !GameEngineController.isGL30) {
                    fragment = new WarEndDialog();
                    // Mirrors the queueing test at the end of the method. When the dialog is about
                    // to be queued rather than shown, Map3DActivity.noRestoreBattle is cleared.
                    if (savedInstanceStateDone || paused) {
                        Map3DActivity.noRestoreBattle = false;
                        break;
                    }
                }
                break;
            case WAR_END_LOSE:
                // Same duplicate rule as WAR_END, but it does not touch noRestoreBattle.
                if (isNoFragment(eventType) || !GameEngineController.isGL30) {
                    fragment = new WarEndLoseDialog();
                }
                break;
            case HELP_TO_ALL:
                if (isNoFragment(eventType)) {
                    fragment = new HelpToAllDialog();
                }
                break;

            case SUBSCRIPTION_EXPIRED:
                if (isNoFragment(eventType)
                        && !SubscriptionExpiredDialog.subscriptionShowOne) {
                    fragment = new SubscriptionExpiredDialog();
                }
                break;
            case SELL_OUT_SUBSCRIPTION:
                if (isNoFragment(eventType)) {
                    fragment = new SellOutSubscriptionDialog();
                }
                break;
            case SELL_OUT_GEMS_MADNESS_DIALOG:
                if (isNoFragment(eventType)) {
                    fragment = new SellOutGemsMadnessDialog();
                }
                break;
            case SELL_OUT_ROYAL_DIALOG:
                if (isNoFragment(eventType)) {
                    fragment = new SellOutRoyalDialog();
                }
                break;
            case SELL_OUT_START_DIALOG:
                if (isNoFragment(eventType)) {
                    fragment = new SellOutStartDialog();
                }
                break;

            case SELL_OUT:
                if (isNoFragment(eventType)) {
                    fragment = new SellOutInfoDialog();
                }
                break;

        }

        // Reached by every case that built no dialog, including the map-opening cases and unlisted
        // event types.
        if (fragment == null) {
            return;
        }

        // The caller's bundle object becomes the fragment's arguments as is. A null bundle leaves
        // the arguments unset.
        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        // Showing a DialogFragment commits a fragment transaction, which throws after
        // onSaveInstanceState. So dialogs are queued while state is saved or the activity is
        // paused. The non-short-circuit | gives the same result as || here, because both operands
        // are plain fields.
        if (savedInstanceStateDone | paused) {
            pendingDialogs.add(fragment);
        } else {
            // An open closeable dialog is paused and forgotten before the new one appears, so it
            // is paused at most once per new dialog.
            if (baseCloseableDialog != null) {
                baseCloseableDialog.onPause();
                baseCloseableDialog = null;
            }
            fragment.show(fragmentManager, KEY);
        }
    }
}
