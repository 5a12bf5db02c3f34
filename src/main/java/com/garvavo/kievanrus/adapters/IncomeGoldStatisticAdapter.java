/*
 * Builds the gold income and expense statistics list for a RecyclerView. The constructor makes one
 * StatisticItem per IncomeGoldType except the last two, fills each value through
 * getIncomeGoldbyType, and reorders the list so five picked items sit at the top and the rest
 * follow sorted. Adapter positions map onto that list around two header rows, one at position 0
 * and one at Separator. getItemViewType returns the position itself, so onCreateViewHolder tells
 * headers from items by view type alone. Binding reads live game state from PlayerCountry and the
 * controller singletons, refreshes the bandit and pirate rows, and colours each amount by its
 * sign.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.DrillLevelController;
import com.garvavo.kievanrus.controllers.FossilResourcesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.InAppShopController;
import com.garvavo.kievanrus.controllers.OfficersController;
import com.garvavo.kievanrus.controllers.TributeController;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.enums.IncomeGoldType;
import com.garvavo.kievanrus.enums.OfficerType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.OfficersFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.Officer;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.StatisticItem;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IncomeGoldStatisticAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mInflater;
    /**
     * Backs every non-header row; the constructor fixes its order, and binding later changes only
     * item values, never the order.
     */
    private List<StatisticItem> statisticItemList;

    /**
     * Adapter position of the second header row, and the point where the list index offset changes
     * from -1 to -2. It stays 0 until the constructor ends and then becomes 6.
     */
    private int Separator = 0;
    /**
     * View type of the first header; it equals position 0 because getItemViewType returns the
     * position.
     */
    private static final int TYPE_HEADER_SECONDARY = 0;

    public IncomeGoldStatisticAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        statisticItemList = new ArrayList<>();

        // Items are added in enum declaration order, so the index picks further down depend on
        // that order.
        for (IncomeGoldType type : IncomeGoldType.values()) {
            StatisticItem statisticItem = new StatisticItem(type);
            statisticItemList.add(statisticItem);
        }

        // drop the last two types
        statisticItemList.remove(statisticItemList.size() - 1);
        statisticItemList.remove(statisticItemList.size() - 1);

        for (int i = 0; i < statisticItemList.size(); i++) {
            if (statisticItemList.get(i).getType() instanceof IncomeGoldType) {
                // A positive diplomacy result is shown as zero, so this row never shows a gain.
                // getIncomeGoldbyType itself stays unclamped, and the ADS case calls it for
                // DIPLOMACY.
                if (statisticItemList.get(i).getType() == IncomeGoldType.DIPLOMACY) {
                    BigDecimal income = getIncomeGoldbyType((IncomeGoldType) statisticItemList.get(i).getType());
                    if (income.compareTo(BigDecimal.ZERO) > 0) {
                        income = BigDecimal.ZERO;
                    }
                    statisticItemList.get(i).setValue(income);
                } else {
                    statisticItemList.get(i).setValue(getIncomeGoldbyType((IncomeGoldType) statisticItemList.get(i).getType()));
                }
            }
        }

        // take six items out; all but the tribute one go back at the top after sorting
        StatisticItem statisticItemToMoveOfficer = statisticItemList.get(1);
        // These indices refer to the list before any removal, so at least eleven items must remain
        // after the last two types are dropped.
        StatisticItem statisticItemToMoveDiplomacy = statisticItemList.get(3);
        StatisticItem statisticItemToMoveAds = statisticItemList.get(0);
        StatisticItem statisticItemToMoveGGSubscription = statisticItemList.get(4);
        StatisticItem statisticItemToMoveGGShop = statisticItemList.get(2);
        StatisticItem statisticItemToMoveTributes = statisticItemList.get(10);

        // Removing by item rather than by index keeps each removal aimed at the picked item even
        // though indices shift after every call.
        statisticItemList.remove(statisticItemToMoveOfficer);
        statisticItemList.remove(statisticItemToMoveDiplomacy);
        statisticItemList.remove(statisticItemToMoveAds);
        statisticItemList.remove(statisticItemToMoveGGSubscription);
        statisticItemList.remove(statisticItemToMoveGGShop);
        statisticItemList.remove(statisticItemToMoveTributes);

        // The sort must run after the six removals and before the top items are reinserted,
        // otherwise they would be mixed into the sorted part; the order comes from StatisticItem's
        // compareTo.
        Collections.sort(statisticItemList);  //dont move

        List<StatisticItem> statisticItemsStep2 = new ArrayList<>();
        statisticItemsStep2.add(0, statisticItemToMoveAds);
        statisticItemsStep2.add(1, statisticItemToMoveGGShop);
        statisticItemsStep2.add(2, statisticItemToMoveOfficer);
        statisticItemsStep2.add(3, statisticItemToMoveDiplomacy);
        statisticItemsStep2.add(4, statisticItemToMoveGGSubscription);

        Collections.sort(statisticItemsStep2);

        // This runs after the five top items are sorted, so their order uses the unclamped officer
        // value while the row shows zero.
        if (statisticItemToMoveOfficer.getValue().intValue() < 0){
            statisticItemToMoveOfficer.setValue(BigDecimal.ZERO);
        }

        // Inserting each item at index 0 reverses the sorted order: with sorted items A, B, C, D,
        // E the list starts E, D, C, B, A, followed by the sorted rest.
        for (int i = 0; i < statisticItemsStep2.size(); i++) {
            statisticItemList.add(0, statisticItemsStep2.get(i));
        }

        // The header at position 0 plus five top rows puts the second header at adapter position
        // 6.
        Separator = 6;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Positions 0 and Separator get the header layout. Every position is its own view type, so
        // a holder is only ever reused for the same position.
        if ((viewType == TYPE_HEADER_SECONDARY) || (viewType == Separator)) {
            view = mInflater.inflate(R.layout.rv_header_statistics_secondary, parent, false);
            return new VHSecondaryHeader(view);
        }
        view = mInflater.inflate(R.layout.rv_item_income_gold, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        if (viewHolder instanceof ViewHolder) {
            configureViewHolder((ViewHolder) viewHolder, position);
        } else if (viewHolder instanceof VHSecondaryHeader) {
            configureVHSecondaryHeaderHolder((VHSecondaryHeader) viewHolder, position);
        }
    }

    private void configureVHSecondaryHeaderHolder(VHSecondaryHeader viewHolder, int position) {
        // Position Separator carries the expenses title; the only other header, position 0,
        // carries the income title.
        if (position == Separator) {
            viewHolder.headerTitle.setText(GameEngineController.getContext().getResources().getString(R.string.statistics_money_expenses_title));
        } else {
            viewHolder.headerTitle.setText(GameEngineController.getContext().getResources().getString(R.string.statistics_money_income_title));
        }
    }

    /**
     * Binds one item row. It maps the adapter position to a list index, sets the title, icon and
     * optional click handler, then formats and colours the amount.
     */
    private void configureViewHolder(final ViewHolder itemViewHolder, int position) {

        PlayerCountry country = PlayerCountry.getInstance();

        // Rows 1 to 5 sit below one header, so the index is position - 1. Rows from 7 on sit below
        // two headers, so the index is position - 2. For example, position 7 reads list index 5,
        // the first sorted item.
        int koeficien = -1;
        if (position >= Separator) koeficien = -2;

        if (position != 0 && position != Separator) {
            // Clearing first drops any listener a reused holder still carries, since a new one is
            // set only when HighlightController allows it.
            itemViewHolder.layoutStatistics.setOnClickListener(null);

            final IncomeGoldType type = (IncomeGoldType) statisticItemList.get(position + koeficien).getType();

            String title = GameEngineController.getContext().getString(StringsFactory.getIncomeGold(type));

            // For bandit and pirate rows the stored value is replaced by the current loss, negated
            // so it reads as negative. A zero loss keeps the constructor value and adds no ' •••'
            // marker.
            if (type.equals(IncomeGoldType.BANDITS)) {
                BigDecimal dailyLoss = new BigDecimal(country.getMainResources().getRobbersBudgetMinus()).negate();
                if (dailyLoss.compareTo(BigDecimal.ZERO) < 0) {
                    title = title.concat(" •••");
                    statisticItemList.get(position + koeficien).setValue(dailyLoss);
                }
            }
            if (type.equals(IncomeGoldType.PIRATE)) {
                BigDecimal dailyLoss = new BigDecimal(country.getMainResources().getPiratesBudgetMinus()).negate();
                if (dailyLoss.compareTo(BigDecimal.ZERO) < 0) {
                    title = title.concat(" •••");
                    statisticItemList.get(position + koeficien).setValue(dailyLoss);
                }
            }

            // Every other type except BONUS always gets the marker; the click handler below reacts
            // to the same set of types.
            if (!type.equals(IncomeGoldType.BONUS) && !type.equals(IncomeGoldType.BANDITS) && !type.equals(IncomeGoldType.PIRATE)) {
                title = title.concat(" •••");
            }

            itemViewHolder.itemName.setText(title);
            itemViewHolder.icon.setImageResource(IconFactory.getIncomeGold(type));

            if (HighlightController.getInstance().isIncomeGoldListener(type)) {
                itemViewHolder.layoutStatistics.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        if (!type.equals(IncomeGoldType.BONUS) && !type.equals(IncomeGoldType.BANDITS) && !type.equals(IncomeGoldType.PIRATE)) {
                            UpdatesListener.onResourceClicked(type, false);
                        }

                        // The loss is read again at click time, so the map opens only if a loss
                        // still exists then and the inflater's context is a BaseActivity.
                        if (type == IncomeGoldType.BANDITS && new BigDecimal(PlayerCountry.getInstance().getMainResources().getRobbersBudgetMinus()).negate().compareTo(BigDecimal.ZERO) < 0) {
                            if (mInflater.getContext() instanceof BaseActivity) {
                                ((BaseActivity)mInflater.getContext()).openMap(BanditType.ROBBERS, true, null, -1);
                            }
                        }
                        if (type == IncomeGoldType.PIRATE && new BigDecimal(PlayerCountry.getInstance().getMainResources().getPiratesBudgetMinus()).negate().compareTo(BigDecimal.ZERO) < 0) {
                            if (mInflater.getContext() instanceof BaseActivity) {
                                ((BaseActivity)mInflater.getContext()).openMap(BanditType.PIRATES_NEAR, true, null, -1);
                            }
                        }
                    }
                });
            }

            BigDecimal value = statisticItemList.get(position + koeficien).getValue();

            // Zero is shown in black, positive values in green with a plus sign, and negative
            // values in red. Non-zero values between -1 and 1 show as '<1' or '>-1' instead of a
            // number.
            if (value.compareTo(BigDecimal.ZERO) == 0) {
                blackTextForZero(itemViewHolder, value);
            } else if (value.compareTo(BigDecimal.ZERO) > 0) {
                if (value.compareTo(BigDecimal.ONE) < 0) {
                    itemViewHolder.itemAmount.setText("<1");
                } else {
                    // For the 'ar' locale the sign goes after the number, e.g. 250 shows as '250+'
                    // rather than '+250'.
                    if (GameEngineController.getContext().getString( R.string.curent_locale).equals("ar")) {
                        itemViewHolder.itemAmount.setText(NumberHelp.get(value).concat("+"));
                    } else {
                        itemViewHolder.itemAmount.setText("+".concat(NumberHelp.get(value)));
                    }
                }
                itemViewHolder.itemAmount.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));
            } else {
                if (value.compareTo(BigDecimal.ONE.negate()) < 0) {
                    NumberHelp.set(itemViewHolder.itemAmount, value);
                } else {
                    itemViewHolder.itemAmount.setText(">-1");
                }
                // This overwrites the text set just above, '>-1' included: every '-' is stripped
                // from NumberHelp's text and one '-' is appended at the end.
                if (GameEngineController.getContext().getString( R.string.curent_locale).equals("ar")) {
                    String negativeString = NumberHelp.get(value);
                    itemViewHolder.itemAmount.setText(negativeString.replace("-", "").trim().concat("-"));
                }
                itemViewHolder.itemAmount.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorRed));
            }

            // Position Separator - 1 is the last row above the expenses header, so its divider is
            // hidden but keeps its space.
            if (position == Separator - 1) {
                itemViewHolder.blackLines.setVisibility(View.INVISIBLE);
            } else {
                itemViewHolder.blackLines.setVisibility(View.VISIBLE);
            }
            // The last adapter position is size + 1, and its divider is removed entirely.
            if ((statisticItemList.size() + 1) == position) {
                itemViewHolder.blackLines.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Computes one type's daily gold, with costs returned as negative amounts. Values come from
     * the controller singletons and the player's main resources at call time, so repeated calls
     * can differ.
     */
    public BigDecimal getIncomeGoldbyType(IncomeGoldType type) {
        PlayerCountry country = PlayerCountry.getInstance();
        BigDecimal income;
        int adminAbility = 0;
        switch (type) {
            case DIPLOMACY:
                income = DiplomacyController.getInstance().calculateTotalEmbassyMaintainCost().negate();
                break;
            case TRIBUTE:
                income = TributeController.getInstance().calculateTributeIncome();
                break;
            case SHOP:
                // An active gems subscription adds 3000 to the shop's daily income.
                BigInteger gemSubscription = BigInteger.valueOf(InAppShopController.getInstance().isGoldGemsSubscriptionAndTime() ? 3000 : 0);
                income = new BigDecimal(InAppShopController.getInstance().getDailyIncome().add(gemSubscription));
                break;
            case BONUS:
                // For any country but id 0, each attitude entry equal to 1 adds 10 to the base
                // income, so base 50 with three such entries gives 80. Country 0 gets the base
                // only.
                if (country.getId() != 0) {
                    int size = CountryConstants.attitudes[country.getId()].length;
                    for (int i = size - 1; i >= 0; i--) {
                        if (CountryConstants.attitudes[country.getId()][i] == 1) {
                            adminAbility += 10;
                        }
                    }
                    income = BigDecimal.valueOf(adminAbility + CountryConstants.incomes[country.getId()]);
                } else {
                    income = BigDecimal.valueOf(CountryConstants.incomes[country.getId()]);
                }
                // Gold mines income computed with false is added and with true subtracted, then
                // the budget bonus is added.
                income = income.add(FossilResourcesController.getInstance().calculateGoldMinesIncome(false))
                        .subtract(FossilResourcesController.getInstance().calculateGoldMinesIncome(true));
                income = income.add(new BigDecimal(country.getMainResources().getBudgetBonus()));
                break;
            case ARMY:
                income = DrillLevelController.getInstance().calculateTotalDrillCost().negate();
                break;
            case PIRATE:
                income = new BigDecimal(PlayerCountry.getInstance().getMainResources().getPiratesBudgetMinus()).negate();
                break;
            case BANDITS:
                income = new BigDecimal(PlayerCountry.getInstance().getMainResources().getRobbersBudgetMinus()).negate();
                break;
            case ADS:
                // Starts from the budget minus, adds back the army, diplomacy and officer costs
                // (negated to positive) and removes the budget bonus. For example, budget minus
                // 500, costs -100, -50 and -30, and bonus 20 give 660.
                income = new BigDecimal(country.getMainResources().getBudgetMinus())
                        .add(getIncomeGoldbyType(IncomeGoldType.ARMY).negate())
                        .add(getIncomeGoldbyType(IncomeGoldType.DIPLOMACY).negate())
                        .add(getIncomeGoldbyType(IncomeGoldType.OFFICER).negate())
                        .subtract(new BigDecimal(country.getMainResources().getBudgetBonus()));
                // The same 10 per attitude entry counted under BONUS is subtracted here, so 660
                // with two such entries becomes 640.
                if (country.getId() != 0) {
                    for (int i = CountryConstants.attitudes[country.getId()].length - 1; i >= 0; i--) {
                        if (CountryConstants.attitudes[country.getId()][i] == 1) {
                            adminAbility += 10;
                        }
                    }
                    income = income.subtract(BigDecimal.valueOf(adminAbility));
                }
                break;
            case OFFICER:
                income = BigDecimal.ZERO;
                // Sums every officer type's maintain cost at its current rank, then negates the
                // total so it reads as a cost.
                for (OfficerType officer : OfficerType.values()) {
                    Officer officers = OfficersController.getInstance().getOfficer(officer);
                    int cost = OfficersFactory.getOfficerMaintainCost(officers.getOfficerType(), officers.getOfficerRank());
                    income = income.add(BigDecimal.valueOf(cost));
                }
                income = income.negate();
                break;
            default:
                // Any type without its own case gets the gold mines income computed with true.
                income = FossilResourcesController.getInstance().calculateGoldMinesIncome(true);
                break;
        }
        return income;
    }

    /**
     * Formats the amount through NumberHelp like the other rows, but forces black text.
     */
    private void blackTextForZero(ViewHolder itemViewHolder, BigDecimal value) {
        NumberHelp.set(itemViewHolder.itemAmount, value);
        itemViewHolder.itemAmount.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorBlack));
    }

    /**
     * Each position is its own view type; onCreateViewHolder relies on this to spot the header
     * positions 0 and Separator.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return statisticItemList.size() + 2; //+ 2 header item
    }

    /**
     * Holds one item row's views; blackLines is the divider whose visibility binding sets per
     * position.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        OpenSansTextView itemName;
        OpenSansTextView itemAmount;
        LinearLayout blackLines;
        LinearLayout layoutStatistics;

        private ViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.iconStatistic);
            itemAmount = itemView.findViewById(R.id.resultStatistic);
            itemName = itemView.findViewById(R.id.nameStatistic);
            layoutStatistics = itemView.findViewById(R.id.layoutStatistics);
            blackLines = itemView.findViewById(R.id.blackLines);
        }
    }

    /**
     * Header row holder that holds only a title text.
     */
    private class VHSecondaryHeader extends RecyclerView.ViewHolder {
        OpenSansTextView headerTitle;

        public VHSecondaryHeader(View itemView) {
            super(itemView);
            this.headerTitle = itemView.findViewById(R.id.headerTitle);
        }
    }
}
