/*
 * Lists one row for each unit type of which the player holds troops outside invasions, for sending
 * against a Country or Bandits. It keeps one shared map of the chosen count per type, stored as
 * decimal strings. Each row's text field and slider edit that map. Every text change reprices the
 * whole selection into costView and recomputes travel days into timeView. Callers read the result
 * through getArmy, getArmyInteger and getCostGold.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.CountryDistances;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.Bandits;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansEditText;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ArmyUnitAdapter extends RecyclerView.Adapter<ArmyUnitAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private ArrayList<ArmyUnitType> menuItemTypes;
    private Country country;
    private Context context;
    private OpenSansTextView costView;
    private OpenSansTextView timeView;
    private Bandits bandits;
    /**
     * "default" targets the country and uses its distance from the player. "robbers" and "pirates"
     * use the bandits' travel days instead.
     */
    private String armyType;

    /**
     * The last total, in whole gold, before any send-help halving; it stays zero until a quantity
     * field first changes.
     */
    private BigDecimal costGold = BigDecimal.ZERO;
    private InvasionController invasionController;

    /**
     * The pricing loop parses armyMap.get(type) for each listed type, so the initial map must hold
     * a numeric string for every type that can appear as a row.
     */
    private Map<ArmyUnitType, String> armyMap;
    /**
     * Halves only the cost shown in costView; getCostGold and the affordability colour still use
     * the full amount.
     */
    boolean isSendHelp;

    public ArmyUnitAdapter(Context context, Country country, OpenSansTextView costView, OpenSansTextView timeView, Bandits bandits, String armyType, boolean isSendHelp) {
        this.context = context;
        this.country = country;
        this.mInflater = LayoutInflater.from(context);
        this.costView = costView;
        this.timeView = timeView;
        this.bandits = bandits;
        this.armyType = armyType;
        this.isSendHelp = isSendHelp;
        armyMap = ArmyUnitFactory.getArmyHashDefoult();
        invasionController = GameEngineController.getInstance().getInvasionController();
        initializeItems(armyType);
    }

    /**
     * An armyType matching no case leaves the list empty. A warship row appears for "default" only
     * when both the target country and the player have sea access.
     */
    private void initializeItems(String armyType) {
        menuItemTypes = new ArrayList<>();
        switch (armyType) {
            case "default":
                addUnit(ArmyUnitType.SWORDSMAN);
                addUnit(ArmyUnitType.SPEARMAN);
                addUnit(ArmyUnitType.ARCHER);
                addUnit(ArmyUnitType.HORSEMAN);
                addUnit(ArmyUnitType.SIEGE_WEAPON);
                if (country.isSeaAccess() && PlayerCountry.getInstance().isSeaAccess()) {
                    addUnit(ArmyUnitType.WARSHIP);
                }
                break;
            case "robbers":
                addUnit(ArmyUnitType.SWORDSMAN);
                addUnit(ArmyUnitType.SPEARMAN);
                addUnit(ArmyUnitType.ARCHER);
                addUnit(ArmyUnitType.HORSEMAN);
                addUnit(ArmyUnitType.SIEGE_WEAPON);
                break;
            case "pirates":
                addUnit(ArmyUnitType.WARSHIP);
                break;
        }
    }

    /**
     * Types the player holds none of, counting no troops already away on invasions, get no row.
     */
    private void addUnit(ArmyUnitType unitType) {
        if (PlayerCountry.getInstance().getArmyByTypeWithoutInv(unitType).compareTo(BigDecimal.ZERO) > 0) {
            menuItemTypes.add(unitType);
        }
    }

    public Map<ArmyUnitType, String> getArmy() {
        return armyMap;
    }

    /**
     * Converts every entry, including types with no row, so each stored string must be a whole
     * number.
     */
    public Map<ArmyUnitType, BigInteger> getArmyInteger() {
        Map<ArmyUnitType, BigInteger> armyMapBigInteger = new HashMap<>();

        for (Map.Entry<ArmyUnitType, String> item : armyMap.entrySet()) {
            armyMapBigInteger.put(item.getKey(), new BigInteger(item.getValue()));
        }

        return armyMapBigInteger;
    }

    public Country getCountry() {
        return country;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_military_unit, parent, false);
        return new ViewHolder(view);
    }

    /**
     * amount is the troop count this row may send; armyAmount is the count chosen so far.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        OpenSansTextView unitTitle;
        ImageView upIcon;
        ImageView downIcon;
        SeekBar troopsAmountLevel;
        OpenSansEditText quantity;
        ArmyUnitType armyUnitType;
        BigDecimal armyAmount = BigDecimal.ZERO;
        boolean sliderLocked;
        BigDecimal amount = BigDecimal.ZERO;

        /**
         * Called on each bind because a recycled holder may now show a different unit type.
         */
        public void updateAmount() {
            amount = PlayerCountry.getInstance().getArmyByTypeWithoutInv(armyUnitType);
        }

        public ViewHolder(View itemView) {
            super(itemView);
            unitTitle = itemView.findViewById(R.id.unitTitle);
            troopsAmountLevel = itemView.findViewById(R.id.troopsAmountLevel);
            quantity = itemView.findViewById(R.id.quantity);
            downIcon = itemView.findViewById(R.id.downIcon);
            upIcon = itemView.findViewById(R.id.upIcon);

            // Setting the text runs the quantity watcher, which writes 0 to the map and reprices
            // the selection.
            downIcon.setOnClickListener(v -> {
                quantity.setText(NumberHelp.getForEditText(BigDecimal.valueOf(0L)));
                troopsAmountLevel.setProgress(0);
            });

            // Fills in the full available count; the watcher then stores it and updates the slider
            // and cost.
            upIcon.setOnClickListener(v -> {
                quantity.setText(NumberHelp.getForEditText(amount));
            });

            // Tapping the row or its title hides the soft keyboard, which otherwise stays open
            // after editing a quantity.
            itemView.setOnClickListener(v -> {
                InputMethodManager inputMethodManager = (InputMethodManager) GameEngineController.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(itemView.getApplicationWindowToken(), 0);
                }
            });
            unitTitle.setOnClickListener(v -> {
                InputMethodManager inputMethodManager = (InputMethodManager) GameEngineController.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(itemView.getApplicationWindowToken(), 0);
                }
            });

            quantity.removeWatcherCount();
            quantity.addTextChangedListener(new TextWatcher() {
                boolean editing = false;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // A value over the available count is replaced by that count, and setText
                    // re-enters this method with the capped value.
                    if (quantity.getTextDecimal().compareTo(amount) <= 0) {
                        armyAmount = quantity.getTextDecimal();
                        armyMap.put(armyUnitType, String.valueOf(armyAmount));

                        if (quantity.getTextDecimal().compareTo(BigDecimal.ZERO) == 0) {
                            troopsAmountLevel.setProgress(0);
                        } else {
                            // keep the seek bar listener from overwriting the typed amount
                            sliderLocked = true;
                            // Slider position is 100 divided by (available ÷ typed), rounded down
                            // at both steps. For example, 300 available and 100 typed gives 3.000,
                            // then 33. 1000 available and 999 typed gives 1.001, then 99.
                            troopsAmountLevel.setProgress(new BigDecimal(100).divide(amount.divide(quantity.getTextDecimal(), 3,
                                    RoundingMode.DOWN), 0, RoundingMode.DOWN).intValue());
                            sliderLocked = false;
                        }

                        // setText re-enters onTextChanged; the flag keeps that nested call from
                        // reformatting the text a second time.
                        if (!editing) {
                            editing = true;
                            if (armyAmount.compareTo(BigDecimal.ZERO) > 0) {
                                quantity.setText(NumberHelp.getForEditText(quantity.getTextDecimal()));
                            }

                            editing = false;
                        }
                        // Moves the caret to the end, since reformatting the text would otherwise
                        // move it.
                        quantity.setSelection(quantity.length());
                    } else {
                        quantity.setText(NumberHelp.getForEditText(amount));
                    }

                    // This local total shadows the field and sums over every row, not only the one
                    // being edited.
                    BigDecimal costGold = BigDecimal.ZERO;
                    BigDecimal strength = BigDecimal.ZERO;

                    for (ArmyUnitType type : menuItemTypes) {
                        costGold = costGold.add(
                                new BigDecimal(armyMap.get(type))
                                        .multiply(new BigDecimal(ArmyUnitFactory.getMercenaryGoldCostForType(type))));
                        strength = strength.add(
                                new BigDecimal(armyMap.get(type))
                                        .multiply(PlayerCountry.getInstance().getArmyUnitByType(type).getStrengthWithLevelAndOfficers())
                        );
                    }
                    int days = armyType.equals("default") ?
                            CountryDistances.getDistancePlayer(country.getId()) :
                            bandits.getSummaryTravelingDays(false, 1.0);

                    // Mercenary cost scales with travel days: 2000 per day-unit divides the cost
                    // for "default" and 1000 for bandits. For example, a cost of 5000 over 40 days
                    // gives 100 against a country and 200 against bandits.
                    BigDecimal goldValue = armyType.equals("default") ?
                            costGold.multiply(BigDecimal.valueOf((double) days / 2000.0)) :
                            costGold.multiply(BigDecimal.valueOf((double) days / 1000.0));

                    // A country attack adds population/24 scaled by the army's strength against
                    // the country's military potential, capped at 1. For example, a population of
                    // 240000 gives 10000, and strength 50 against potential 200 gives 0.25, adding
                    // 2500. An empty selection costs 0, so nothing is added to it.
                    if (armyType.equals("default")) {
                        if (goldValue.compareTo(BigDecimal.ZERO) > 0) {
                            BigDecimal dateModifier = strength.divide(new BigDecimal(country.getMilitaryTotalPotential()), 4, RoundingMode.HALF_EVEN);
                            if (dateModifier.compareTo(BigDecimal.ONE) > 0) {
                                dateModifier = BigDecimal.ONE;
                            }
                            BigDecimal additionalGold = new BigDecimal(
                                    country.getMainResources().getPopulation().divide(BigInteger.valueOf(24L))
                            ).multiply(dateModifier);
                            goldValue = goldValue.add(additionalGold);
                        }
                    }

                    // The total is truncated to whole gold. With isSendHelp, 2501 displays as 1251
                    // (HALF_UP), while the stored total and the check below keep 2501.
                    BigDecimal finalValue = goldValue.setScale(0, RoundingMode.DOWN);
                    NumberHelp.set(costView, finalValue.divide(new BigDecimal(isSendHelp ? 2 : 1), 0, RoundingMode.HALF_UP));
                    setCostGold(finalValue);

                    if (PlayerCountry.getInstance().getHaveResourcesByType(OtherResourceType.GOLD, finalValue)) {
                        costView.setTextColor(context.getResources().getColor(R.color.colorDarkGrey));
                    } else {
                        costView.setTextColor(context.getResources().getColor(R.color.colorRed));
                    }

                    // The coefficient is computed from the whole selection. Against a country,
                    // finishing MILITARY_FIVE_DOUBLE_TIME multiplies it by 0.75.
                    double times = invasionController.calculateInvasionTravelTimeCoefficient(armyMap);

                    int timeValue = armyType.equals("default") ?
                            CountryDistances.getDistancePlayer(country.getId(),
                                    (BigResearchController.getInstance().isFinish(BigResearchType.MILITARY_FIVE_DOUBLE_TIME) ? 0.75 : 1) * times)
                            : bandits.getSummaryTravelingDays(true, times);
                    timeView.setText(NumberHelp.get(timeValue));

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            troopsAmountLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Set while the text watcher moves the slider, so a typed count is not
                    // replaced by a rounded slider estimate.
                    if (sliderLocked) {
                        return;
                    }

                    // The count is the available troops × progress/100, rounded down; with 250
                    // available, progress 40 gives 100. Progress 1 is forced to zero. Dragging
                    // updates only the map; cost and time refresh when the touch ends and the text
                    // is set.
                    armyAmount = PlayerCountry.getInstance().getArmyByTypeWithoutInv(armyUnitType).multiply(new BigDecimal(seekBar.getProgress() / 100f)).setScale(0, RoundingMode.DOWN);
                    if (seekBar.getProgress() == 1) {
                        armyAmount = BigDecimal.ZERO;
                    }
                    armyMap.put(armyUnitType, String.valueOf(armyAmount));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The value is capped at the edit field's maximum, and setting the text runs
                    // the watcher, which reprices the selection.
                    quantity.setText(NumberHelp.getForEditText(armyAmount.min(OpenSansEditText.max)));
                }
            });
        }

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ArmyUnitType armyType = menuItemTypes.get(position);
        holder.armyUnitType = armyType;
        holder.updateAmount();

        // A recycled holder keeps its old text and slider, so every bind resets the row to zero.
        holder.unitTitle.setText(GameEngineController.getString(StringsFactory.getDraftTitle(armyType)).concat(":"));
        holder.troopsAmountLevel.setThumb(GameEngineController.getDrawable(IconFactory.getResourceSl(armyType)));
        holder.troopsAmountLevel.setMax(1);
        holder.troopsAmountLevel.setProgress(1);
        holder.quantity.setTransformationMethod(null);

        holder.troopsAmountLevel.setMax(100);
        // This is a change from progress 1, so the slider listener runs and stores 0 for this type
        // in armyMap.
        holder.troopsAmountLevel.setProgress(0);
        // The text is reset only when it is non-zero, because setting it runs the watcher and
        // reprices the whole list.
        if (holder.quantity.getTextDecimal().signum() != 0) {
            holder.quantity.setText(NumberHelp.getForEditText(BigDecimal.ZERO));
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return menuItemTypes.size();
    }

    /**
     * The amount returned is the unhalved total, even when isSendHelp halves the displayed cost.
     */
    public BigDecimal getCostGold() {
        return costGold;
    }

    public void setCostGold(BigDecimal costGold) {
        this.costGold = costGold;
    }
}
