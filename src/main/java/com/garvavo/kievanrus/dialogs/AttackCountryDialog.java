/*
 * Runs the attack dialog in which the player picks army units to send against one country, with
 * the game calendar paused from creation until destruction. onCreateView dismisses early when army
 * maintenance has lapsed, the target is missing, or a no-wars state holds for a non-barbarian
 * target. Otherwise it shows the country's stats and an ArmyUnitAdapter that tracks the chosen
 * units, gold cost and travel time. The attack button checks the selection against the player's
 * army, then posts a truce-breach or military confirmation event whose confirm callback calls
 * sureToAttackCountry. That method pays the gold through the gems purchase flow, then creates and
 * starts the invasion and applies the relationship, message and mission effects.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.CountryDistances;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.adapters.ArmyUnitAdapter;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.InAppShopController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.MessagesController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.DesertionDialogType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.ParleyWarType;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.messages.NonaggressionCancelRelationMessage;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.repository.MessagesRepository;
import com.garvavo.kievanrus.updated.MessagesUpdated;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DateFormatHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

public class AttackCountryDialog extends BaseCloseableDialog {

    private int countryId;
    /**
     * Country that asked for this attack through a diplomacy event; when it is 0 or more and
     * foreignOfferGems is not positive, its relationship rises after dispatch.
     */
    private int diplomacyEventCountryId;
    /**
     * Message looked up by messageId, or null when messageId is -1; after dispatch its decision
     * becomes AGREED, and a HELP_WAR type earns a larger relationship boost.
     */
    private Message message5;
    private int messageId;
    /**
     * Gems credited to the player on dispatch when positive and the diplomacy country is not the
     * player; the same condition sets the addResources flag passed to createInvasion.
     */
    private int foreignOfferGems;
    private Country country;
    private ArmyUnitAdapter adapter;
    private OpenSansTextView attackCost;
    /**
     * Stops a second confirmation event from being posted by rapid taps; it is cleared 600 ms
     * after the event is posted, whatever the player answers.
     */
    private boolean confirmationOpened;
    /**
     * Shown while a military confirmation is pending, and hidden again on cancel or when the gems
     * payment takes its second callback.
     */
    private View blockClick;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, DialogImageType.ATTACK, R.layout.dialog_attack_country, true);
        // Paired with resumeGame in onDestroy, so the calendar restarts on every dismissal path,
        // the early returns included.
        CalendarController.getInstance().stopGame();
        Bundle arguments = getArguments();
        if (view != null && arguments != null) {
            boolean attackTutorialFinished = GameEngineController.getShared().getBoolean("AttackTutorialFinished", false);
            // Until the attack tutorial is finished, neither back nor an outside touch can close
            // the dialog.
            setCancelable(attackTutorialFinished);
            getDialog().setCanceledOnTouchOutside(attackTutorialFinished);
            setTextButton(R.string.attack_dialog_btn_title_attack);

            // Overdue army maintenance blocks the attack: below -30 days (for example -31) posts
            // MASSIVE_DESERTION, and from 0 down to -30 (for example -5) posts MAINTENANCE; both
            // clear the tutorial-started flag and return no view.
            if (PlayerCountry.getInstance().getMaintenanceDaysLeftArmy() < -30) {
                if (!GameEngineController.getShared().getBoolean("AttackTutorialFinished", false)) {
                    InteractiveController.getInstance().attackTutorialStarted = false;
                }
                GameEngineController.onEvent(EventType.DESERTION_ARMY, new BundleUtil()
                        .type(DesertionDialogType.MASSIVE_DESERTION.name()).get());
                dismiss();
                return null;
            } else if (PlayerCountry.getInstance().getMaintenanceDaysLeftArmy() <= 0) {
                if (!GameEngineController.getShared().getBoolean("AttackTutorialFinished", false)) {
                    InteractiveController.getInstance().attackTutorialStarted = false;
                }
                GameEngineController.onEvent(EventType.DESERTION_ARMY, new BundleUtil()
                        .type(DesertionDialogType.MAINTENANCE.name()).get());
                dismiss();
                return null;
            }
            // Bundle.getInt gives 0 for absent keys, so callers pass -1 as messageId to mean no
            // related message.
            countryId = BundleUtil.getCountyId(arguments);
            diplomacyEventCountryId = arguments.getInt("diplomacyEventCountryId");
            foreignOfferGems = arguments.getInt("foreignOfferGems");
            messageId = arguments.getInt("messageId");
            message5 = messageId == -1
                    ? null
                    : GameEngineController.getInstance().getMessagesController().getMessageById(messageId);
            country = CountriesController.getInstance().getCountryById(countryId);
            if (country == null) {
                dismiss();
                return null;
            }
            // While the meetings controller reports no wars, only barbarian countries can be
            // attacked; any other target posts ANNEXED_DATA with false and closes.
            if (GameEngineController.getInstance().getMeetingsController().getNoWars() && !country.isBarbarian()) {
                if (!GameEngineController.getShared().getBoolean("AttackTutorialFinished", false)) {
                    InteractiveController.getInstance().attackTutorialStarted = false;
                }
                GameEngineController.onEvent(EventType.ANNEXED_DATA, new BundleUtil().bool(false).get());
                dismiss();
                return null;
            }
            OpenSansTextView attackTime = view.findViewById(R.id.attackTime);
            blockClick = view.findViewById(R.id.blockClick);
            blockClick.setOnClickListener(null);
            RecyclerView sendArmyRecView = view.findViewById(R.id.sendArmyRecView);
            attackCost = view.findViewById(R.id.attackCost);
            attackCost.setText("0");
            ImageView iconParley = view.findViewById(R.id.iconParley);
            iconParley.setImageResource(R.drawable.ic_parley_defence_emblem);
            ImageView iconCountry = view.findViewById(R.id.iconCountry);
            iconCountry.setImageBitmap(ResByName.countryEmblemById(countryId));
            iconCountry.setOnClickListener(view1 -> {
                GameEngineController.onEvent(EventType.COUNTRY_ON_MAP, new BundleUtil().id(countryId).get());
                dismiss();
            });
            // Army and resources are refreshed before the stats below and the adapter read them
            // from the country.
            CountriesController.getInstance().updateCountryArmy(country);
            CountriesController.getInstance().updateCountryResources(country);
            NumberHelp.set(view.findViewById(R.id.squareText), country.getArea());
            NumberHelp.set(view.findViewById(R.id.peopleText), country.getMainResources().getPopulation());
            // Integer division truncates, so a potential of 1234 is shown as 123.
            NumberHelp.set(view.findViewById(R.id.powerText), country.getMilitaryTotalPotential().divide(BigInteger.TEN));
            // The adapter writes the running cost into attackCost and the time into attackTime as
            // units are picked; its getArmy and getCostGold are read again when the attack is
            // confirmed.
            adapter = new ArmyUnitAdapter(getContext(), country, attackCost, attackTime, null, "default", false);
            sendArmyRecView.setAdapter(adapter);
            sendArmyRecView.setLayoutManager(new GridLayoutManager(getContext(), 1));
            // With more than two unit rows, the list is bounded between the info container and the
            // bottom divider rather than keeping its layout-file size.
            if (adapter.getItemCount() > 2) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.BELOW, R.id.attackInfoContainer);
                layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottomDivider);
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.bottomDivider);
                sendArmyRecView.setLayoutParams(layoutParams);
            }
            OpenSansTextView countryTitle = view.findViewById(R.id.countryTitle);
            countryTitle.setText(CountryConstants.namesId[countryId]);
            view.findViewById(R.id.headerTitlePirate).setVisibility(View.GONE);
            yesButton.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    // The target is looked up again on each tap, and a null result is reported
                    // with the annexed-country text instead of attacking.
                    if (GameEngineController.getInstance().getCountriesController().getCountryById(countryId) == null) {
                        GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil()
                            .mes(GameEngineController.getString(R.string.trade_annexed_country_name)).get());
                        return;
                    }
                    // A zero gold cost is treated as no units selected.
                    if (adapter.getCostGold().compareTo(BigDecimal.ZERO) == 0) {
                        GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                            .mes(R.string.staff_orders_no_army_error).get());
                        return;
                    }
                    // Every unit type is checked without breaking early, so each overage is
                    // logged; for example 50 chosen against 40 available fails. Available counts
                    // come from getArmyByTypeWithoutInv, floored at zero.
                    boolean hasEnoughArmy = true;
                    for (int i = 0; i < ArmyUnitType.values().length; i++) {
                        ArmyUnitType unitType = ArmyUnitType.values()[i];
                        BigDecimal availableToAttack = PlayerCountry.getInstance().getArmyByTypeWithoutInv(unitType).max(BigDecimal.ZERO);
                        boolean dontHaveEnough = new BigDecimal(adapter.getArmy().get(unitType))
                                .compareTo(availableToAttack) > 0;
                        if (dontHaveEnough) {
                            KievanLog.user("AttackCountryDialog -> tried to send more " + unitType + " ("
                                + adapter.getArmy().get(unitType) + ") than available (" + availableToAttack + ")");
                        }
                        hasEnoughArmy = hasEnoughArmy && !dontHaveEnough;
                    }
                    if (!hasEnoughArmy) {
                        GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil()
                            .mes(R.string.staff_orders_not_enough_army_error).get());
                        // Redraws the unit rows so they show the current army after a rejected
                        // selection.
                        GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
                        return;
                    }

                    DiplomacyAssets assets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
                    Date currDate = DateFormatHelper.parseDate(CalendarController.getInstance().getCurrentDateString());
                    boolean isAngry = assets.isAngryCountry();

                    // A parley end date still in the future, on a country not marked angry, means
                    // a truce is in force, so a breach confirmation is shown instead of the normal
                    // one; declining it dismisses the whole dialog.
                    if (!isAngry && assets.getEndDayParley().after(currDate)) {
                        blockClick.setVisibility(View.GONE);
                        GameEngineController.onEvent(EventType.BREACH_AGREEMENT, new BundleUtil().id(countryId)
                                .mes(DateFormatHelper.formatDate(assets.getEndDayParley()))
                            .confirm(StorageListener.put(() -> {
                                // On breach the attack goes ahead, a random counter-attack may be
                                // scheduled unless attacks are disabled, and the country is marked
                                // angry with a new parley end 360 days ahead. Its relationship
                                // drops to zero and every country's relationship falls by 20.
                                boolean isDefensiveAlliance = assets.getHasDefensiveAlliance() == 1;
                                sureToAttackCountry(isDefensiveAlliance);

                                if (!InAppShopController.getInstance().getAttacksDisabled()) {
                                    InvasionController.getInstance().makeParleyRandomAttack(countryId);
                                }
                                assets.setAngryCountry(true);
                                assets.setEndDayParley(CalendarController.getInstance().getAfterCurrentTime(360));
                                country.setRelationship(0.0);
                                CountriesController.getInstance().decRelationAllCountries(20.0);
                            })).negate(StorageListener.put(() -> dismiss())).get());
                    } else {
                        // The overlay stays visible until the player declines or the payment takes
                        // its failure path.
                        if (confirmationOpened) return;
                        blockClick.setVisibility(View.VISIBLE);
                        confirmationOpened = true;
                        // With a defensive alliance the prompt asks to end it first, and
                        // confirming passes true so the alliance is broken once payment succeeds.
                        if (assets.getHasDefensiveAlliance() == 1) {
                            GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY,
                                new BundleUtil()
                                    .mes(R.string.tip_terminate_alliance_before_attack)
                                    .confirm(StorageListener.put(() -> sureToAttackCountry(true)))
                                    .negate(StorageListener.put(() -> blockClick.setVisibility(View.GONE)))
                                    .put("callNoBeforeDismiss", true)
                                    .put("callNoBeforeDismissOutside", true).get());  
                        } else {
                            GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY,
                                new BundleUtil()
                                    .mes(GameEngineController.getString(R.string.confirmation_dialog_message_attack_country,
                                        ResByName.stringById(countryId)))
                                    .confirm(StorageListener.put(() -> sureToAttackCountry(false)))
                                    .negate(StorageListener.put(() -> blockClick.setVisibility(View.GONE)))
                                    .put("callNoBeforeDismiss", true)
                                    .put("callNoBeforeDismissOutside", true).get());
                        }
                        TimerController.postDelayed(() -> confirmationOpened = false, 600);
                    }
                }
            });
            // The attack tutorial is started only while it is unfinished and closeDefeatDialog
            // returns false; it targets this country and this view.
            if (!GameEngineController.getShared().getBoolean("AttackTutorialFinished", false)
                    && !UpdatesListener.closeDefeatDialog()) {
                InteractiveController.getInstance().setStartAdditionalTutorial(true);
                InteractiveController.getInstance().setTutorialCountryId(countryId);
                InteractiveController.getInstance().attackUiLoaded((ViewGroup) view);
            }
            setInputMethodManager(view, R.id.constraint);
            return view;
        } else {
            // A missing view or missing arguments leave nothing to show.
            dismiss();
        }
        return null;
    }

    /**
     * Reports and closes if the country was annexed meanwhile; otherwise wraps the gold cost in a
     * ResourceCostAdapter for buyResourceOnGems. Its first callback performs the dispatch, and its
     * second only hides the overlay on the UI thread. isDefensiveAlliance says whether an alliance
     * must be broken and skips the general relationship penalty.
     */
    private void sureToAttackCountry(final boolean isDefensiveAlliance) {
        if (GameEngineController.getInstance().getAnnexationController().getAnnexedCountryById(countryId) != null) {
            GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil().mes(GameEngineController
                .getString(R.string.news_annexation, ResByName.stringById(countryId))).get());
            dismiss();
            return;
        }
        ResourceCostAdapter costAdapter = new ResourceCostAdapter(1);
        costAdapter.addResource(OtherResourceType.GOLD, adapter.getCostGold());
        GemsInstantController.getInstance().buyResourceOnGems(costAdapter, () -> {
            if (isDefensiveAlliance) {
                DiplomacyController.getInstance().breakDefensiveAllianceForAttack(countryId);
            }
            InvasionController controller = GameEngineController.getInstance().getInvasionController();
            // The coefficient comes from the chosen army, and the research scales it by 0.75; a
            // coefficient of 2.0 becomes 1.5 before getDistancePlayer turns it into travel time
            // for this target.
            double travelTimeCoeff = InvasionController.getInstance().calculateInvasionTravelTimeCoefficient(adapter.getArmy());
            int travelTime = CountryDistances.getDistancePlayer(adapter.getCountry().getId(),
                travelTimeCoeff * (BigResearchController.getInstance().isFinish(BigResearchType.MILITARY_FIVE_DOUBLE_TIME)
                    ? 0.75 : 1));
            boolean addResources = false;
            if (diplomacyEventCountryId != PlayerCountry.getInstance().getId() && foreignOfferGems > 0) {
                addResources = true;
                PlayerCountry.getInstance().addResourcesByType(IndustryType.GEMS, new BigDecimal(foreignOfferGems));
            }
            Invasion invasion = controller.createInvasion(adapter.getArmy(), PlayerCountry.getInstance().getId(),
                countryId, travelTime, addResources);
            //now check if the country is already being attacked
            ArrayList<Invasion> equalInvasionAttack = controller.getEqualInvasionAttack(invasion);
            // If any existing invasion matched by getEqualInvasionAttack carries HAVE_CHANCE, the
            // new invasion inherits it; the loop only ever sets that value, so its order has no
            // effect.
            for (int i = equalInvasionAttack.size() - 1; i >= 0; i--) {
                if (equalInvasionAttack.get(i).getParleyWar() == ParleyWarType.HAVE_CHANCE) {
                    //set positive parley war
                    invasion.setParleyWar(ParleyWarType.HAVE_CHANCE);
                }
            }
            // Once started, obsolete messages are pruned and military action views are refreshed.
            controller.startInvasion(invasion);
            MessagesController.getInstance().checkForObsolete();
            UpdatesListener.update(MilitaryActionsUpdated.class);
            // When embassyDestroy returns true, a nonaggression-cancel message is queued for the
            // target.
            if (DiplomacyController.getInstance().embassyDestroy(adapter.getCountry().getId())) {
                GameEngineController.getInstance().getMessagesController().addMessage(
                        new NonaggressionCancelRelationMessage(adapter.getCountry()));
            }
            // The requesting country gains between 25 and 75 relationship for a HELP_WAR message,
            // capped at 100 (60 plus 50 gives 100); otherwise it gains a flat 2.5 with no cap.
            if (diplomacyEventCountryId >= 0 && foreignOfferGems <= 0) {
                Country currentCountry = CountriesController.getInstance().getCountryById(diplomacyEventCountryId);
                KievanLog.user("AttackCountryDialog -> helped (diplomacy request) country " + currentCountry.getName());
                if (message5 != null && message5.type == MessageType.HELP_WAR) {
                    double newRel = currentCountry.getRelationship() + RandomHelper.randomBetween(25, 75);
                    currentCountry.setRelationship(newRel >= 100 ? 100 : newRel);
                } else {
                    currentCountry.setRelationship(currentCountry.getRelationship() + 2.5);
                }
            }
            // decrease relationship
            adapter.getCountry().setRelationship(0.0);
            // Unless an alliance was broken, every country's relationship falls by 1, or by 0.5
            // after the research. Without the research the penalty is skipped when the target
            // already has an attack invasion aimed at the player.
            if (!isDefensiveAlliance) {
                if (!BigResearchController.getInstance().isFinish(BigResearchType.DIPLOMACY_ONE_LEAST_EVIL_SOLUTION)) {
                    boolean alreadyAttacking = false;
                    for (Invasion invasion1 : InvasionController.getInstance().getInvasionsByCountry(countryId)) {
                        if (invasion1.getIsAttack() == 1 && invasion1.getTargetCountryId() == PlayerCountry.getInstance().getId()) {
                            alreadyAttacking = true;
                            break;
                        }
                    }
                    if (!alreadyAttacking) {
                        CountriesController.getInstance().decRelationAllCountries(1.0);
                    }
                } else {
                    CountriesController.getInstance().decRelationAllCountries(0.5);
                }
            }
            // reset countries attacks on us
            for (Invasion invasion1 : InvasionController.getInstance().getInvasionsByCountry(countryId)) {
                if (invasion1.isQueried() && invasion1.getIsAttack() == 1) {
                    InvasionController.getInstance().cancelInvasion(invasion1);
                }
            }
            // The related message is marked agreed and saved, and the host context is told when it
            // implements MessagesUpdated.
            if (message5 != null) {
                message5.decision = DecisionType.AGREED;
                new MessagesRepository().update(message5);
                Context context = GameEngineController.getContext();
                if (context instanceof MessagesUpdated) {
                    ((MessagesUpdated) context).messageUpdated(message5);
                }
            }
            UpdatesListener.updateFrag(CountryInfoAllDialog.class);
            // Closing and the dispatch notice happen only while the dialog is still visible, but
            // the mission progress below counts the attack either way.
            if (isVisible()) {
                KievanLog.user("AttackCountryDialog -> sent invasion against " + adapter.getCountry().getName());
                dismiss();
                GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                    .mes(R.string.dialog_troops_dispatched_wait_result).get());
            }

            // Each successful dispatch adds 1 to the attack-any-state mission.
            MissionsController.getController().checkMissionForCompletion(MissionType.ATTACK_ANY_STATE, MissionType.ATTACK_ANY_STATE.toString(), 1);
        }, () -> GameEngineController.runOnUiThread(() -> blockClick.setVisibility(View.GONE)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null country means onCreateView returned early, so the dialog must not stay open.
        if (country == null) {
            dismiss();
        }
        // During the tutorial, the activity's tutorial back handling runs on this dialog after 500
        // ms if it is still showing; this assumes the context is a BaseActivity.
        if (!GameEngineController.getShared().getBoolean("AttackTutorialFinished", false)) {
            TimerController.postDelayed(() -> {
                if (getDialog() != null && getDialog().isShowing()) {
                    ((BaseActivity) GameEngineController.getContext()).onBackPressedForTutorialDialog(getDialog());
                }
            }, 500);
        }
    }

    @Override
    public void onDestroy() {
        CalendarController.getInstance().resumeGame();
        super.onDestroy();
    }
}
