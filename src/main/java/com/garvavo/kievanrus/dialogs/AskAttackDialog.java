/*
 * Lets the player pay gold to ask one country, fixed by the id in the arguments, to attack a
 * second country chosen from a spinner. Each edit of the gold field and each spinner change runs
 * updateViews, which recomputes the target and the success chance shared with the send button. The
 * chance grows with the gold offered and falls with the asker's mercenary army cost, with
 * distance, and with the target's population scaled by relative strength. On send, a roll against
 * the chance decides whether the gold is spent through GemsInstantController, relationships change
 * and an invasion starts, or a refusal message is posted. The countryDeleted callback keeps the
 * spinner list consistent when countries disappear.
 */
package com.garvavo.kievanrus.dialogs;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.garvavo.kievanrus.CountryDistances;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MarqueeCountriesSpinnerAdapter;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.repository.CountryRepository;
import com.garvavo.kievanrus.updated.CountryDeleted;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.TextChangedListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansEditText;
import com.garvavo.kievanrus.widgets.OpenSansTextView;
import com.garvavo.kievanrus.widgets.SpinnerWithHeader;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AskAttackDialog extends BaseCloseableDialog implements CountryDeleted {

    private SpinnerWithHeader countriesSpinner;
    private MarqueeCountriesSpinnerAdapter countriesAdapter;
    private OpenSansEditText quantity;
    private OpenSansTextView chanceSuccess;
    /**
     * Whole-number percentage from 0 to 100, recomputed by updateViews and read by the send
     * button.
     */
    private BigDecimal chance;
    private BigDecimal price;
    private ImageButton maxQuantity;
    /**
     * Id of the country being asked. It comes from the arguments, is excluded from the target
     * list, and indexes the distance table.
     */
    private int countryId;
    /**
     * Country currently selected in the spinner as the attack target, refreshed in updateViews.
     */
    private Country targetCountry;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        View v = super.onCreateView(inflater, DialogImageType.LARGE_62, R.layout.dialog_ask_attack, true);
        if (v == null || bundle == null) {
            dismiss();
            return null;
        }
        setTextButton(
                R.string.war_end_dialog_btn_title_dismiss,
                R.string.parley_offer
        );
        countryId = BundleUtil.getCountyId(bundle);
        configureViews(v);
        setInputMethodManager(v, R.id.constraint);
        return v;
    }

    private void configureViews(View v) {
        quantity = v.findViewById(R.id.quantity);
        quantity.setTransformationMethod(null);
        maxQuantity = v.findViewById(R.id.maxQuantity);
        countriesSpinner = v.findViewById(R.id.countriesSpinner);
        ViewGroup.LayoutParams lp = countriesSpinner.getLayoutParams();
        // The spinner takes half of 78% of the screen width, so a 1080 px screen gives (int) 421.2
        // = 421 px.
        lp.width = (int) (DisplayMetricsHelper.getScreenWidth() * 0.78 * 0.5);

        OpenSansTextView constructionAmount = v.findViewById(R.id.constructionAmount);
        constructionAmount.setTypeface(Typeface.DEFAULT);
        constructionAmount.setText(R.string.law_dialog_title_price);
        chanceSuccess = v.findViewById(R.id.chanceSuccess);

        ImageView iconParley = v.findViewById(R.id.iconParley);
        iconParley.setImageResource(R.drawable.ic_parley_defence_emblem);

        ImageView iconCountry = v.findViewById(R.id.iconCountry);
        iconCountry.setImageBitmap(ResByName.countryEmblemById(countryId));

        maxQuantity.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Fills the field with all the player's gold, truncated to a whole number. The
                // text watcher then recomputes the chance.
                quantity.setText(PlayerCountry.getInstance()
                        .getResourcesByType(OtherResourceType.GOLD)
                        .setScale(0, RoundingMode.DOWN));
                // Moves the cursor to the end of the inserted amount.
                quantity.setSelection(quantity.length());
            }
        });

        quantity.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateViews();
            }
        });

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // If the asked country no longer exists, only an info event is posted and the
                // dialog closes.
                if (GameEngineController.getInstance().getCountriesController().getCountryById(countryId) == null) {
                    GameEngineController.onEvent(EventType.EVENT_INFO,
                            new BundleUtil().mes(GameEngineController.getString(R.string.trade_annexed_country_name)).get());
                } else if (price.compareTo(BigDecimal.ZERO) <= 0 || targetCountry == null) {
                    // With no positive offer or no target, the dialog returns before dismiss() and
                    // stays open.
                    return;
                } else if (chance.compareTo(new BigDecimal(30)) > 0 &&
                        RandomHelper.randomBetween(0, 100) <= chance.intValue()) {

                    // This branch is reached only when the chance is above 30 and the random roll
                    // does not exceed it. Any chance of 30 or below always ends in the refusal
                    // message.
                    final ResourceCostAdapter cost = new ResourceCostAdapter(1);
                    cost.addResource(OtherResourceType.GOLD, price);
                    // The callback runs only through the gem purchase flow, so relationships and
                    // the invasion are applied after the gold is paid.
                    GemsInstantController.getInstance().buyResourceOnGems(cost, countryId, 0, () -> {
                        final Country country = CountriesController.getInstance().getCountryById(countryId);
                        // The asked country is marked as having sent an attack, gains 5
                        // relationship, and the target loses 25. Both changes are stored before
                        // the invasion is generated.
                        country.setSendAttackPerYear(1);
                        country.setRelationship(country.getRelationship() + 5);
                        targetCountry.setRelationship(targetCountry.getRelationship() - 25);
                        new CountryRepository().update(country);
                        new CountryRepository().update(targetCountry);
                        InvasionController.getInstance().generationRandomArmyAndInvasion(country, targetCountry, true, 0.50, true);
                        GameEngineController.onEvent(EventType.COUNTRY_MESSAGE,
                                new BundleUtil()
                                        .id(countryId)
                                        .mes(R.string.dialog_troops_on_the_way)
                                        .get());
                        UpdatesListener.updateFrag(CountryInfoAllDialog.class);
                    });
                } else {
                    GameEngineController.onEvent(EventType.COUNTRY_MESSAGE,
                            new BundleUtil()
                                    .id(countryId)
                                    .mes(R.string.dialog_try_to_offer_more_gold)
                                    .get());
                }
                // Every path except the early return closes the dialog, whether the request
                // succeeded or was refused.
                dismiss();
            }
        });

        // The target list holds every country except the asked one.
        countriesAdapter = new MarqueeCountriesSpinnerAdapter(
                getContext(),
                R.layout.spinner_main_item,
                CountriesController.getInstance().getCountriesExceptOne(countryId)
        );
        countriesSpinner.setAdapter(countriesAdapter);

        // Selection, popup placement and the selection listener are set up only when more than one
        // country exists.
        if (CountriesController.getInstance().getCountryNonSort().size() > 1) {
            countriesSpinner.setSelection(0);
            countriesSpinner.setHeader("");
            // The popup rectangle is recomputed on each layout pass. Arabic locale uses a third of
            // the screen width for its right edge.
            countriesSpinner.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                Rect rect = new Rect();
                countriesSpinner.getGlobalVisibleRect(rect);
                rect.right = 5;
                if (GameEngineController.getContext().getString(R.string.curent_locale).equals("ar")) {
                    rect.right = DisplayMetricsHelper.getScreenWidth() / 3;
                }

                rect.bottom = 5;
                countriesSpinner.setPopupRect(rect);
            });
            countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter tracks the chosen index itself, and updateViews reads the target
                    // id from it.
                    countriesAdapter.setCurrentTopic(position);
                    updateViews();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
        }

    }

    private void updateViews() {
        targetCountry = CountriesController.getInstance().getCountryById(countriesAdapter.getCurrentId());
        // The typed gold amount, also stored in price for the send button.
        price = quantity.getTextDecimal();
        if (price.compareTo(BigDecimal.ZERO) > 0) {
            Country country = CountriesController.getInstance().getCountryById(countryId);
            BigDecimal armyCost = BigDecimal.ZERO;
            BigDecimal troopsStrength = BigDecimal.ZERO;
            // Sums, over every unit of the asked country, amount times mercenary gold cost to get
            // army cost, and amount times levelled strength to get troop strength.
            for (ArmyUnit armyUnit : country.getArmyUnits()) {
                armyCost = armyCost.add(
                        new BigDecimal(armyUnit.getAmount())
                                .multiply(
                                        new BigDecimal(ArmyUnitFactory.getMercenaryGoldCostForType(armyUnit.getType()))
                                )
                );

                troopsStrength = troopsStrength.add(
                        new BigDecimal(armyUnit.getAmount())
                                .multiply(
                                        BigDecimal.valueOf(armyUnit.getStrengthWithLevel())
                                )
                );
            }

            // The distance is looked up as asker row and target column.
            BigDecimal distanceBetweenCountriesBigDecimal = new BigDecimal(
                    CountryDistances.distances[countryId][targetCountry.getId()]
            ); // distance between countries

            BigDecimal targetCountryInhabitantsBigDecimal =
                    new BigDecimal(targetCountry.getMainResources().getPopulation()); // target country inhabitants

            BigDecimal targetCountryStrengthBigDecimal =
                    new BigDecimal(targetCountry.getMilitaryTotalPotential()); //target country strength
            // A target with zero military potential is treated as one so the strength ratio can be
            // divided.
            if (targetCountryStrengthBigDecimal.compareTo(BigDecimal.ZERO) == 0) {
                targetCountryStrengthBigDecimal = BigDecimal.ONE;
            }
            // Asker troop strength over target strength, to 4 places with rounding mode 4 (half
            // up), capped at 1 on the next lines.
            BigDecimal attackerStrength = troopsStrength.divide(targetCountryStrengthBigDecimal, 4, 4);
            if (attackerStrength.compareTo(BigDecimal.ONE) > 0) {
                attackerStrength = BigDecimal.ONE;
            }
            //formula
            BigDecimal result = price.divide(
                    armyCost.multiply(
                            //distance between countries multiplied by 0.0005
                            distanceBetweenCountriesBigDecimal.divide(new BigDecimal(2000), 4, 4)
                    ).add(
                                            //target country population devide by 3 the result multiply by 0.125
                            //and by attackerStrength
                            targetCountryInhabitantsBigDecimal.divide(new BigDecimal(3), 4, 4)
                                    .multiply(
                                            new BigDecimal(0.125).multiply(attackerStrength)
                                    )
                    ),
                    2, 4);

            /*
            Probability of asking-winning = (price / (distanceBetweenCountries*0.0005*army cost +
            0.125*targetCountryInhabitants/3 * attacker force/target force)) *75
           */
            chance = result.multiply(new BigDecimal(75)).setScale(0,4);
            if (chance.compareTo(new BigDecimal(100)) > 0) {
                chance = new BigDecimal(100);
            }
        } else {
            // An empty or non-positive offer shows a 0 chance.
            chance = BigDecimal.ZERO;
        }

        String chanceText;

        // Turkish and Arabic locales put the percent sign before the number, and every other
        // locale puts it after.
        if (!GameEngineController.getContext().getString(R.string.curent_locale).equals("tr") &&
                !GameEngineController.getContext().getString(R.string.curent_locale).equals("ar")){
            chanceText = chance + " %";
        } else {
            chanceText = "% " + chance;
        }

        chanceSuccess.setText(chanceText);
    }

    @Override
    public void countryDeleted(int deletedId) {
        // Closes if the asked country was removed or at most one non-barbarian country remains.
        // Otherwise the list is rebuilt.
        if (countryId == deletedId || CountriesController.getInstance().getNonBarbarianCountriesAmount() <= 1) {
            dismiss();
        } else {
            // The callback may arrive off the UI thread, so adapter and view updates are posted to
            // it.
            GameEngineController.runOnUiThread(() -> {
                countriesAdapter.setmItems(CountriesController.getInstance()
                        .getCountriesExceptOne(countryId));
                // Clamps the selected index to the shortened list, so index 5 in a list now of 4
                // becomes 3.
                countriesAdapter.setCurrentTopic(Math.min(countriesAdapter.getCurrentTopic(), countriesAdapter.getCount() - 1));
                countriesAdapter.notifyDataSetChanged();
                updateViews();
            });
        }
    }
}
