/*
 * Lets the player send the same amount of gold to every non-barbarian country whose relationship
 * is below a chosen threshold, skipping any country that has an attack against the player or is
 * being attacked by the player. Two inputs drive the view: a threshold clamped to 0–100, and a
 * quantity per country. updateCostView multiplies the quantity by the number of eligible countries
 * and colours the result red when it exceeds the player's whole gold. Confirming charges the total
 * through GemsInstantController. Its callback then pays each eligible country, raises its
 * relationship, and updates an achievement and a mission. The calendar is stopped on create and
 * resumed on destroy.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.AchievementController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.enums.AchievementType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.TextChangedListener;
import com.garvavo.kievanrus.widgets.OpenSansEditText;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

 @SuppressWarnings("all")
public class HelpToAllDialog extends BaseCloseableDialog {

    private OpenSansEditText quantity;
    private OpenSansEditText etRelationValue;

    private OpenSansTextView tvCostValue;

    /**
     * Eligibility threshold: a country qualifies only when its relationship is strictly below this
     * value, which the text listener keeps within 0–100.
     */
    private int relation = 0;
    /**
     * Written only when no country is eligible, from the quantity field, to colour that field
     * against the player's gold.
     */
    private long gold = 0;

    /**
     * Quantity times the number of eligible countries. updateCostView sets it during creation, so
     * the confirm button always has a value.
     */
    private BigDecimal totalCost;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle extra = getArguments();

        View view = super.onCreateView(inflater, DialogImageType.LARGE_50, R.layout.dialog_help_to_all, true);
        if (view != null && extra != null) {
            setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);
            CalendarController.getInstance().stopGame();

            setTextButton(R.string.cancel, R.string.diplomacy_title_btn_help);

            tvCostValue = view.findViewById(R.id.tvCostValue);

            // Binds both inputs and the buttons. It must run before updateCostView, which reads
            // the quantity field.
            configureViews(view);

            updateCostView();
        } else {
            dismiss();
            return null;
        }

        return view;
    }

    private void configureViews(View view) {
        etRelationValue = view.findViewById(R.id.etRelationValue);
        // Clearing the transformation method shows the typed digits exactly as entered.
        etRelationValue.setTransformationMethod(null);
        etRelationValue.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable s) {
                // Out-of-range input is clamped and written back; for example, 150 becomes 100.
                // The setText call fires this listener again, but the value is then in range, so
                // it does not loop.
                relation = etRelationValue.getTextDecimal().intValue();
                if (relation < 0) {
                    relation = 0;
                    etRelationValue.setText(String.valueOf(relation));
                } else if (relation > 100) {
                    relation = 100;
                    etRelationValue.setText(String.valueOf(relation));
                }
                updateCostView();
            }
        });

        quantity = view.findViewById(R.id.quantity);
        quantity.setTransformationMethod(null);
        quantity.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable s) {
                // With no eligible country the total is zero, so the quantity alone is compared
                // with the player's gold, rounded down, to choose its colour.
                if (getCountriesAmount() == 0) { //no eligible countries
                    gold = quantity.getTextDecimal().intValue();
                    if (gold > PlayerCountry.getInstance().getResourcesByType(OtherResourceType.GOLD).setScale(0, RoundingMode.DOWN).intValue()) {
                        quantity.setTextColor(getResources().getColor(R.color.colorDarkRed));
                    } else {
                        quantity.setTextColor(getResources().getColor(R.color.colorDarkGrey));
                    }
                } else {
                    updateCostView();
                }
            }
        });

        ImageButton maxQuantityBtn = view.findViewById(R.id.maxQuantity);
        maxQuantityBtn.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Fills in the largest affordable amount. With no eligible country it is all the
                // player's gold; otherwise the gold is split per country and rounded up, so 1000
                // gold across 3 countries gives 334.
                int countries = getCountriesAmount();
                if (countries == 0) { //no eligible countries
                    int maxGold = PlayerCountry.getInstance().getResourcesByType(OtherResourceType.GOLD).setScale(0, RoundingMode.DOWN).intValue();
                    quantity.setText(String.valueOf(maxGold));
                    quantity.setSelection(quantity.length());
                } else {
                    BigDecimal maxGoldBigDecimal = PlayerCountry.getInstance().getResourcesByType(OtherResourceType.GOLD).setScale(0, RoundingMode.DOWN);
                    BigDecimal countriesBigDecimal = new BigDecimal(countries);
                    BigDecimal numberPerCountry = maxGoldBigDecimal.divide(countriesBigDecimal, 0, RoundingMode.UP);
                    quantity.setText(String.valueOf(numberPerCountry));
                    quantity.setSelection(quantity.length());
                    updateCostView();
                }
            }
        });

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // A zero total does nothing and leaves the dialog open.
                if (totalCost.compareTo(BigDecimal.ZERO) == 0) {
                    return;
                }

                ResourceCostAdapter price = new ResourceCostAdapter(1);
                price.addResource(OtherResourceType.GOLD, totalCost);

                // The whole total is charged as gold, and the transfer below runs inside the
                // callback GemsInstantController receives.
                GemsInstantController.getInstance().buyResourceOnGems(price, () -> {
                    // Eligibility is worked out again when the callback runs, using the threshold
                    // in effect at that moment.
                    List<Country> countries = getAvailableCountries();
                    for (int i = 0; i < countries.size(); i++) {
                        Country country = countries.get(i);
                        if (country != null) {
                            // Each country receives the typed per-country quantity, not the
                            // combined total. Its relationship grows by an amount
                            // CountriesController computes from the integer part of that quantity.
                            totalCost = quantity.getTextDecimal();

                            double relationship = CountriesController.getInstance().calculateGrowthOfRelation(totalCost.toBigInteger(), country.getId());
                            country.setRelationship(country.getRelationship() + relationship);
                            country.addResourcesByType(OtherResourceType.GOLD, totalCost);

                            GameEngineController.addUpdateToDB(country);
                        }
                    }

                    AchievementController achievementController = AchievementController.getInstance();
                    // The achievement is applied only when the local help count is still zero.
                    if (achievementController.getLocalAchievements().getHelp() == 0) {
                        achievementController.applyAchievement(AchievementType.HELP);
                    }

                    // Mission progress rises by 1 per confirmed transfer, however many countries
                    // were paid.
                    MissionsController.getInstance().checkMissionForCompletion(MissionType.HELP_COUNTRY, MissionType.HELP_COUNTRY.toString(), 1);
                });
                dismiss();
            }
        });
    }

    private void updateCostView() {
        // Rebuilds the eligible list on every call; for example, a quantity of 200 with 4 eligible
        // countries gives 800.
        totalCost = quantity.getTextDecimal().multiply(new BigDecimal(getCountriesAmount()));
        NumberHelp.set(tvCostValue, totalCost);

        // A total above the player's gold, rounded down, turns both the total and the quantity
        // red.
        if (totalCost.compareTo(PlayerCountry.getInstance().getResourcesByType(OtherResourceType.GOLD).setScale(0, RoundingMode.DOWN)) > 0) {
            tvCostValue.setTextColor(getResources().getColor(R.color.colorDarkRed));
            quantity.setTextColor(getResources().getColor(R.color.colorDarkRed));
        } else {
            tvCostValue.setTextColor(getResources().getColor(R.color.colorDarkGrey));
            quantity.setTextColor(getResources().getColor(R.color.colorDarkGrey));
        }
    }

    private int getCountriesAmount() {
        return getAvailableCountries().size();
    }

    /**
     * A country below the threshold is excluded when one of its own invasions attacks the player.
     * It is also excluded when one of the player's invasions attacks it. Only entries with
     * isAttack == 1 count.
     */
    private List<Country> getAvailableCountries() {
        boolean isWarWithCountry;

        List<Country> countries = new ArrayList<>();

        List<Country> nonBarbarianCountries = CountriesController.getInstance().getNonBarbarianCountries();

        for (int i = 0; i < nonBarbarianCountries.size(); i++) {
            if (nonBarbarianCountries.get(i).getRelationship() < relation) {
                isWarWithCountry = false;
                //check AI country did not start war with player
                for (Invasion invasion : InvasionController.getInstance().getInvasionsByCountry(nonBarbarianCountries.get(i).getId())) {
                    if (invasion.getIsAttack() == 1 && invasion.getTargetCountryId() == PlayerCountry.getInstance().getId()) {
                        isWarWithCountry = true;
                        break;
                    }
                }

                //check player did not start war with AI country
                if (!isWarWithCountry) {
                    for (Invasion invasion : InvasionController.getInstance().getInvasionsByCountry(PlayerCountry.getInstance().getId())) {
                        if (invasion.getIsAttack() == 1 && invasion.getTargetCountryId() == nonBarbarianCountries.get(i).getId()) {
                            isWarWithCountry = true;
                            break;
                        }
                    }
                }

                if (!isWarWithCountry) {
                    countries.add(nonBarbarianCountries.get(i));
                }
            }
        }
        return countries;
    }

    @Override
    public void onDestroy() {
        // Resumes the calendar stopped in onCreateView.
        CalendarController.getInstance().resumeGame();
        super.onDestroy();
    }
}
