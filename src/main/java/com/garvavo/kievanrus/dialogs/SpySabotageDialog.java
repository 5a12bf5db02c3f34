/*
 * Lets the player send spies or saboteurs against one country; the boolean "isSpy" argument picks
 * which. onCreateView reads the arguments and refuses to open when a linked invasion has under 10
 * days left or is not an attack. It then wires three listeners: the quantity field recomputes the
 * gold cost and switches the button between send and hire, the max button fills in the largest
 * affordable count, and the send button either drafts missing population or pays and dispatches a
 * Division. The fields divisionCost (the unit price) and cost (the total charged) are shared by
 * all three listeners and by the research callback. Day, population, annexation and deletion
 * callbacks refresh the dialog or close it.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.CountriesActivity;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.SaboteurController;
import com.garvavo.kievanrus.controllers.SpiesController;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.libgdx.model.CountryOnGdx;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.Division;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.BigResearchUpdated;
import com.garvavo.kievanrus.updated.CountryAnnexed;
import com.garvavo.kievanrus.updated.CountryDeleted;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.updated.PopulationUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.utils.TextChangedListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansEditText;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

public class SpySabotageDialog extends BaseCloseableDialog implements OnDayChanged, PopulationUpdated, CountryAnnexed, CountryDeleted, BigResearchUpdated {

    private boolean isSpy;
    /**
     * Gold charged when sending. It is recomputed on every quantity edit and by the max button,
     * and it stays zero until one of them runs.
     */
    private BigDecimal cost = BigDecimal.ZERO;
    private OpenSansTextView costText;
    private OpenSansEditText quantity;
    private ImageButton maxQuantity;
    private int countryId;
    /**
     * Per-unit price taken from the spy or saboteur controller for this country's report time. It
     * is set on creation and reset by bigResearchUpdated.
     */
    private BigDecimal divisionCost;
    private OpenSansTextView constructionAmount;
    private OpenSansTextView warningLimit;
    /**
     * May be null; updateTime then shows the saboteur report time instead of invasion days.
     */
    private Invasion invasion;
    private OpenSansTextView tvTimeNeeded;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        View v = super.onCreateView(inflater, DialogImageType.INFO_45, R.layout.dialog_spy_sabotage, true);
        if (v == null || args == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        setTextButton(R.string.espionage_btn_title_send);

        isSpy = args.getBoolean("isSpy", false);
        countryId = BundleUtil.getCountyId(args);
        // An id of 0 means no invasion is linked, and isHaveTimeToEspionage then skips its check.
        int invasionId = args.getInt("InvasionId", 0);
        invasion = InvasionController.getInstance().getInvasionById(invasionId);

        // Returning here happens before any view field is bound, so updateDivisionCost and
        // updateTime must tolerate null fields.
        if (!isHaveTimeToEspionage(invasionId)) {
            dismiss();
            GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil().mes(R.string.espionage_not_enough_days_left).get());
            return null;
        }

        HighlightController.getInstance().setImageViewListener(v.findViewById(R.id.resourceGoldIcon), OtherResourceType.GOLD.name());

        OpenSansTextView countryName = v.findViewById(R.id.countryName);
        countryName.setText(CountryConstants.namesId[countryId]);
        costText = v.findViewById(R.id.espionageCost);
        quantity = v.findViewById(R.id.quantity);
        // Clearing the transformation method makes the digits show exactly as typed.
        quantity.setTransformationMethod(null);
        maxQuantity = v.findViewById(R.id.maxQuantity);
        constructionAmount = v.findViewById(R.id.constructionAmount);
        warningLimit = v.findViewById(R.id.warningLimit);
        tvTimeNeeded = v.findViewById(R.id.tvTimeNeeded);

        // A width of 0 with weights 60 and 40 splits the row between the label and the input in
        // that ratio.
        LinearLayout.LayoutParams lpAmount = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                60f
        );
        constructionAmount.setLayoutParams(lpAmount);

        LinearLayout.LayoutParams lpQuantity = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                40f
        );
        quantity.setLayoutParams(lpQuantity);

        // Runs only after tvTimeNeeded is bound above, since updateTime does nothing while it is
        // null.
        updateTime();

        SpiesController spiesController = SpiesController.getInstance();
        SaboteurController saboteurController = SaboteurController.getInstance();
        if (isSpy) {
            Glide.with(GameEngineController.getContext()).load(R.drawable.ic_spy_background).into(backgroundView);
            // The unit price depends on the report time for this target, so different countries
            // can cost different amounts per spy.
            divisionCost = spiesController.getCostPerSpy(spiesController.getReportTime(countryId));
            constructionAmount.setText(String.format("%s:", GameEngineController.getString(R.string.espionage_edit_text_hint_number_spies)));
            warningLimit.setText(R.string.espionage_dialog_not_enough_spies);
        } else {
            Glide.with(GameEngineController.getContext()).load(R.drawable.ic_saboter_background).into(backgroundView);
            divisionCost = saboteurController.getCostPerSaboteur(saboteurController.getReportTime(countryId));
            constructionAmount.setText(String.format("%s:", GameEngineController.getString(R.string.espionage_edit_text_hint_number_saboteurs)));
            warningLimit.setText(R.string.saboteurs_dialog_not_enough_saboteurs);
        }

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The country is re-checked at click time, because it may have vanished or been
                // annexed since the dialog opened. In either case an info event is shown and
                // nothing is sent.
                if (GameEngineController.getInstance().getCountriesController().getCountryById(countryId) == null) {
                    GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil().mes(GameEngineController.getString(R.string.trade_annexed_country_name)).get());
                    return;
                } else {
                    AnnexedCountry annexedCountryById = AnnexationController.getInstance().getAnnexedCountryById(countryId);
                    if (annexedCountryById != null) {
                        GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil().mes(GameEngineController.getString(R.string.news_annexation, annexedCountryById.getName())).get());
                        return;
                    }
                }

                final BigDecimal divisions = quantity.getTextDecimal();
                if (divisions.compareTo(BigDecimal.ZERO) > 0) {
                    PlayerCountry playerCountry = PlayerCountry.getInstance();
                    BigDecimal populationToArmy;
                    // Free units are the segment count minus those already working, so units busy
                    // on missions can't be sent again.
                    if (isSpy) {
                        populationToArmy = playerCountry.getSegmentByType(PopulationSegmentType.SPIES).getCount().subtract(spiesController.getWorkingSpies());
                    } else {
                        populationToArmy = playerCountry.getSegmentByType(PopulationSegmentType.SABOTEURS).getCount().subtract(saboteurController.getWorkingSaboteurs());
                    }

                    // For example, asking for 12 when 5 are free raises a draft request for 7 of
                    // that segment. Nothing is sent on this click, which matches the "+ hire"
                    // button label.
                    if (divisions.compareTo(populationToArmy) > 0) {
                        // intValue drops any fractional part of the shortfall.
                        int countWorkersToExplore = divisions.subtract(populationToArmy).intValue();
                        if (isSpy) {
                            GameEngineController.onEvent(EventType.POPULATION_DRAFT, new BundleUtil().type(PopulationSegmentType.SPIES.name()).mes(countWorkersToExplore).get());
                        } else {
                            GameEngineController.onEvent(EventType.POPULATION_DRAFT, new BundleUtil().type(PopulationSegmentType.SABOTEURS.name()).mes(countWorkersToExplore).get());
                        }
                    } else if (isSpy) {
                        // Spies are charged the current cost in gold. The lambda passed to the
                        // gems controller builds and sends the division, refreshes military
                        // actions and closes the dialog.
                        ResourceCostAdapter buildCost = new ResourceCostAdapter(1);
                        buildCost.addResource(OtherResourceType.GOLD, cost);
                        GemsInstantController.getInstance().buyResourceOnGems(buildCost, () -> {
                            final Division newDivision = new Division(
                                    countryId,
                                    invasionId,
                                    divisions.toString(),
                                    1,
                                    invasionId == 0 ? spiesController.getReportTime(countryId) : 0,
                                    0,
                                    RandomHelper.randomBetween(1, spiesController.getReportTime(countryId) - 1));
                            spiesController.sendDivision(newDivision);
                            UpdatesListener.update(MilitaryActionsUpdated.class);
                            dismiss();
                        });
                    } else {
                        // If a defensive alliance exists, a confirm event is raised instead. The
                        // stored callback runs sendSabotageDivision only when the player confirms.
                        if (DiplomacyController.getInstance().getDiplomacyAsset(countryId).getHasDefensiveAlliance() == 1) {
                            GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY, new BundleUtil().mes(R.string.tip_terminate_alliance_before_attack)
                                    .confirm(StorageListener.put(() -> sendSabotageDivision(divisions))).get());
                        } else {
                            sendSabotageDivision(divisions);
                        }
                    }
                } else {
                    // A quantity of zero or less just closes the dialog.
                    dismiss();
                }
            }
        });

        quantity.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable s) {
                BigDecimal divisions = quantity.getTextDecimal();
                PlayerCountry playerCountry = PlayerCountry.getInstance();
                // The cost is floored to whole gold with a minimum of 10 for any non-zero count.
                // For example, 3 units at 2.5 gives 7.5, floored to 7, then raised to 10; 0 units
                // costs 0.
                cost = divisions.multiply(divisionCost).setScale(0, RoundingMode.DOWN);
                if (divisions.compareTo(BigDecimal.ZERO) == 0) {
                    cost = BigDecimal.ZERO;
                } else if (cost.compareTo(BigDecimal.TEN) < 0) {
                    cost = BigDecimal.TEN;
                }
                costText.setText(NumberHelp.get(cost));
                // The cost text turns dark red when the player lacks that much gold, but sending
                // is not blocked here.
                if (PlayerCountry.getInstance().getHaveResourcesByType(OtherResourceType.GOLD, cost)) {
                    costText.setTextColor(GameEngineController.getContext().getResources().getColor(R.color.colorBlackText));
                } else {
                    costText.setTextColor(GameEngineController.getContext().getResources().getColor(R.color.colorDarkRed));
                }

                int needToMobilize;
                if (isSpy) {
                    // Only the sign of compareTo matters: positive means the request exceeds free
                    // units, which flips the button to hire and shows the warning.
                    needToMobilize = divisions.compareTo(playerCountry.getSegmentByType(PopulationSegmentType.SPIES).getCount().subtract(spiesController.getWorkingSpies()));
                } else {
                    BigDecimal alreadyExits = playerCountry.getSegmentByType(PopulationSegmentType.SABOTEURS).getCount();
                    BigDecimal alreadyUsedAsSaboteurs = saboteurController.getWorkingSaboteurs();
                    needToMobilize = divisions.compareTo(alreadyExits.subtract(alreadyUsedAsSaboteurs));
                }

                if (needToMobilize > 0) {
                    yesButton.setText(String.format("+ %s", GameEngineController.getContext().getString(R.string.hire)));
                    warningLimit.setVisibility(View.VISIBLE);
                } else {
                    yesButton.setText(R.string.espionage_btn_title_send);
                    warningLimit.setVisibility(View.GONE);
                }
            }
        });

        maxQuantity.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                BigDecimal maxDivisions;
                BigDecimal maxDivisionsBudget;
                if (isSpy) {
                    // The maximum is the controller's limit (absolute value, floored) capped by
                    // how many units the budget buys. For example, a budget of 1050.7 at a unit
                    // cost of 100 gives 1050 / 100 = 10. A zero unit cost makes the budget cap 0,
                    // so the result becomes 0.
                    maxDivisions = spiesController.getMaxSpies().abs().setScale(0, RoundingMode.DOWN);
                    if (divisionCost.compareTo(BigDecimal.ZERO) != 0) {
                        maxDivisionsBudget = new BigDecimal(String.valueOf(PlayerCountry.getInstance().getMainResources().getBudget())).setScale(0, RoundingMode.DOWN).divide(divisionCost, 0, RoundingMode.DOWN);
                    } else {
                        maxDivisionsBudget = BigDecimal.ZERO;
                    }

                    if (maxDivisions.compareTo(maxDivisionsBudget) >= 0) {
                        maxDivisions = maxDivisionsBudget;
                    }
                } else {
                    maxDivisions = saboteurController.getMaxSaboteurs().abs().setScale(0, RoundingMode.DOWN);
                    if (divisionCost.compareTo(BigDecimal.ZERO) != 0) {
                        maxDivisionsBudget = new BigDecimal(String.valueOf(PlayerCountry.getInstance().getMainResources().getBudget())).setScale(0, RoundingMode.DOWN).divide(divisionCost, 0, RoundingMode.DOWN);
                    } else {
                        maxDivisionsBudget = BigDecimal.ZERO;
                    }

                    if (maxDivisions.compareTo(maxDivisionsBudget) >= 0) {
                        maxDivisions = maxDivisionsBudget;
                    }
                }

                // The caret is moved to the end after filling, and the cost is recomputed here
                // with the same floor and minimum-of-10 rule.
                quantity.setText(maxDivisions);
                quantity.setSelection(quantity.length());
                cost = maxDivisions.multiply(divisionCost).setScale(0, RoundingMode.DOWN);
                if (maxDivisions.compareTo(BigDecimal.ZERO) == 0) {
                    cost = BigDecimal.ZERO;
                } else if (cost.compareTo(BigDecimal.TEN) < 0) {
                    cost = BigDecimal.TEN;
                }
                costText.setText(NumberHelp.get(cost));
            }
        });

        // The initial value is set only after the listeners above are attached.
        quantity.setDefaultTextOne();
        setInputMethodManager(v, R.id.constraint);

        return v;
    }

    /**
     * Returns false when the invasion with this id has fewer than 10 days left or is not an attack
     * (getIsAttack 0). An id of 0, or no matching invasion, returns true.
     */
    private boolean isHaveTimeToEspionage(int invasionId) {
        if (invasionId != 0) {
            final List<Invasion> invasions = GameEngineController.getInstance().getInvasionController().getInvasions();
            for (Invasion invasion : invasions) {
                if (invasion.getInvasionId() == invasionId && (invasion.getDaysLeft() < 10 || invasion.getIsAttack() == 0)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Unless the target is still on cooldown, pays the current cost, then dispatches saboteurs.
     */
    public void sendSabotageDivision(BigDecimal divisions) {
        SaboteurController saboteurController = SaboteurController.getInstance();
        // Cooldown is checked before paying, and checked again inside the purchase callback.
        if (saboteurController.getCooldownTime(countryId) > 0) {
            GameEngineController.onEvent(EventType.SABOTAGE_INFO, new BundleUtil().id(countryId).get());
            return;
        }
        ResourceCostAdapter buildCost = new ResourceCostAdapter(1);
        buildCost.addResource(OtherResourceType.GOLD, cost);

        GemsInstantController.getInstance().buyResourceOnGems(buildCost, () -> {
            // If cooldown is active by the time the callback runs, only the info event is raised,
            // but military actions are still refreshed and the dialog still closes.
            if (saboteurController.getCooldownTime(countryId) > 0) {
                GameEngineController.onEvent(EventType.SABOTAGE_INFO, new BundleUtil().id(countryId).get());
            } else {
                // The alliance is broken only here, at dispatch, after the player has confirmed in
                // the click handler.
                if (DiplomacyController.getInstance().getDiplomacyAsset(countryId).getHasDefensiveAlliance() == 1) {
                    DiplomacyController.getInstance().breakDefensiveAllianceForAttack(countryId);
                }
                final Division newDivision = new Division(
                        countryId,
                        0,
                        divisions.toString(),
                        1,
                        saboteurController.getReportTime(countryId),
                        30,
                        RandomHelper.randomBetween(1, saboteurController.getReportTime(countryId) - 1));
                saboteurController.sendDivision(newDivision);
                GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil().mes(R.string.dialog_saboteurs_dispatched_wait_result).get());
                // Country lists in other screens are refreshed so they reflect the dispatched
                // saboteurs.
                UpdatesListener.updateFrag(CountryInfoAllDialog.class);
                UpdatesListener.updateFrag(CountriesActivity.class);
            }

            UpdatesListener.update(MilitaryActionsUpdated.class);
            dismiss();
        });
    }

    public void updateDivisionCost() {
        // quantity is null when onCreateView returned early before binding views.
        if (quantity == null) {
            return;
        }

        // Called after divisionCost or population changes, so the field re-evaluates its current
        // text against the new values.
        quantity.updateText();
    }

    public void updateTime() {
        if (tvTimeNeeded != null) {
            // With no invasion, the saboteur report time is shown even in spy mode. With an
            // invasion, half the remaining days is shown using integer division, so 15 days shows
            // 7.
            if (invasion == null) {
                tvTimeNeeded.setText(String.valueOf(SaboteurController.getInstance().getReportTime(countryId)));
            } else {
                tvTimeNeeded.setText(String.valueOf(invasion.getDaysLeft() / 2));
            }
        }
    }

    @Override
    public void onDayChanged(Date gameDate) {
        // Both updates are posted to the UI thread, and only while the dialog is attached to an
        // activity.
        if (getActivity() != null && isAdded()) {
            GameEngineController.runOnUiThread(this::updateDivisionCost);
            GameEngineController.runOnUiThread(this::updateTime);
        }
    }

    @Override
    public void populationChanged() {
        // Population changes reuse the day-change refresh; the null date is never read there.
        onDayChanged(null);
    }

    @Override
    public void countryAnnexed(List<CountryOnGdx> justAnnexed) {
        // Closes the dialog if any newly annexed country is this dialog's target.
        for (int i = justAnnexed.size() - 1; i >= 0; i--) {
            if (justAnnexed.get(i).getCountryId() == countryId) {
                dismiss();
            }
        }
    }

    @Override
    public void countryDeleted(int id) {
        if (countryId == id) {
            dismiss();
        }
    }

    @Override
    public void bigResearchUpdated(BigResearchType researchType) {
        // Only the two cost-research types recompute divisionCost. Either one refreshes the price
        // for the current mode, and all other research types are ignored.
        switch (researchType) {
            case MILITARY_FIVE_SABOTAGE_COSTS:
            case MILITARY_FIVE_ESPIONAGE_COSTS:
                SpiesController spiesController = SpiesController.getInstance();
                SaboteurController saboteurController = SaboteurController.getInstance();
                if (isSpy) {
                    divisionCost = spiesController.getCostPerSpy(spiesController.getReportTime(countryId));
                } else {
                    divisionCost = saboteurController.getCostPerSaboteur(saboteurController.getReportTime(countryId));
                }
                GameEngineController.runOnUiThread(this::updateDivisionCost);
                break;
        }
    }

}
