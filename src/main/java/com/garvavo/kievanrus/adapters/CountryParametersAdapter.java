/*
 * Lists a country's key statistics as grid cells of icon, value and, when expanded, a title,
 * either for the player's own country or for another country given as a CountryLightweight. The
 * constructor fixes the layout: initMargins turns the two widths into four top-margin values and
 * initParameters builds the item order, and neither is recomputed later. The player's values are
 * read from live singletons on every bind, while another country's come from the record passed to
 * setCountry, which must be set before the first bind. Neither setter calls notifyDataSetChanged,
 * so the caller has to refresh after changing them.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.ReligionController;
import com.garvavo.kievanrus.enums.CountryParametersType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class CountryParametersAdapter extends RecyclerView.Adapter<CountryParametersAdapter.ViewHolder> {

    private final boolean isPlayerCountry;
    private LayoutInflater mInflater;

    /**
     * Must be non-null before binding when isPlayerCountry is false, since the icon and value
     * lookups read its fields.
     */
    private PlayerCountrySelectAdapter.CountryLightweight country;

    private List<CountryParametersType> parameters;

    /**
     * Top margins in pixels: the Large pair applies when six or fewer parameters are shown, the
     * Small pair when there are more, and the Extended variants while titles are visible.
     */
    private float marginLarge;
    private float marginSmall;
    private float marginLargeExtended;
    private float marginSmallExtended;

    private boolean isExpanded;

    public CountryParametersAdapter(Context context, boolean isPlayerCountry, int allWidth, int width) {
        this.mInflater = LayoutInflater.from(context);
        this.isPlayerCountry = isPlayerCountry;
        initMargins(allWidth, width);
        initParameters();
    }

    private void initMargins(int allWidth, int width) {
        // RTL uses a much smaller factor, so both collapsed margins take about half of the
        // computed spare space instead of 95 percent.
        float koof = GameEngineController.isRtl() ? .5f : .95f;
        // Example, left-to-right, allWidth 900 and width 100: marginLarge = (900 - 300) / 6 * 0.95
        // = 95 and marginSmall = (900 - 400) / 8 * 0.95 = 59.375.
        marginLarge = ((allWidth - (width * 3)) / 6f) * koof;
        marginSmall = ((allWidth - (width * 4)) / 8f) * koof;
        // The extended pair scales allWidth by 1.45 first: with the same numbers
        // marginLargeExtended = (1305 - 700) / 3 ≈ 201.7 and marginSmallExtended = (1305 - 800) /
        // 4 = 126.25.
        marginLargeExtended = ((allWidth * 1.45f) - (width * 7)) / 3f;
        marginSmallExtended = ((allWidth * 1.45f) - (width * 8)) / 4f;
        // Only the player's list has six items and so uses marginLarge; in the example it becomes
        // 95 * 1.4 = 133.
        if (isPlayerCountry) {
            marginLarge *= GameEngineController.isRtl() ? 1.7f : 1.4f;
        }

        if (!GameEngineController.isRtl()) {
            // Left-to-right only: 201.7 in the example becomes about 262.2.
            marginLargeExtended *= 1.3f;
        }
    }

    private void initParameters() {
        parameters = new ArrayList<>();

        // The locale is read from a string resource; for "ar" the same six parameters appear with
        // each neighbouring pair swapped.
        if (GameEngineController.getContext().getString(R.string.curent_locale).equals("ar")) {
            parameters.add(CountryParametersType.SQUARE);
            parameters.add(CountryParametersType.POPULATION);

            parameters.add(CountryParametersType.VOTES);
            parameters.add(CountryParametersType.MILITARY_POTENTIAL);
            parameters.add(CountryParametersType.RELIGION);
            parameters.add(CountryParametersType.INCOME);

        } else {
            parameters.add(CountryParametersType.POPULATION);
            parameters.add(CountryParametersType.SQUARE);
            parameters.add(CountryParametersType.MILITARY_POTENTIAL);
            parameters.add(CountryParametersType.VOTES);
            parameters.add(CountryParametersType.INCOME);
            parameters.add(CountryParametersType.RELIGION);
        }

        if (!isPlayerCountry) {
            // This seventh item pushes the count past six, which switches onBindViewHolder to the
            // small margin pair.
            parameters.add(CountryParametersType.CAPITAL);
        }
    }

    public void setExpanded(boolean expanded) {
        this.isExpanded = expanded;
    }

    public void setCountry(PlayerCountrySelectAdapter.CountryLightweight country) {
        this.country = country;
    }

    @Override
    public CountryParametersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_icon_and_text_2, parent, false);
        return new CountryParametersAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CountryParametersAdapter.ViewHolder holder, int position) {
        CountryParametersType type = parameters.get(position);

        holder.icon.setImageResource(getIconByType(type));
        holder.text.setText(getParameterByType(type));

        if (isExpanded) {
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(getTitleByType(type));
        } else {
            holder.tvTitle.setVisibility(View.GONE);
        }

        // The cast needs the item to be laid out by a GridLayoutManager; margins are truncated to
        // int, so 59.375 becomes 59.
        if (parameters.size() > 6) {
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) holder.itemContainer.getLayoutParams();
            if (isExpanded) {
                lp.setMargins(0,(int) marginSmallExtended,0,0);
            } else {
                lp.setMargins(0,(int) marginSmall,0,0);
            }
        } else {
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) holder.itemContainer.getLayoutParams();
            if (isExpanded) {
                lp.setMargins(0,(int) marginLargeExtended,0,0);
            } else {
                lp.setMargins(0,(int) marginLarge,0,0);
            }
        }
    }

    @Override
    public int getItemCount() {
        return parameters.size();
    }

    private int getIconByType(CountryParametersType type) {
        switch (type) {
            case SQUARE:
                return R.drawable.ic_small_square;
            case MILITARY_POTENTIAL:
                return R.drawable.ic_small_power;
            case VOTES:
                return R.drawable.ic_info_votes;
            case CAPITAL:
                return R.drawable.ic_info_capital;
            case INCOME:
                return R.drawable.ic_statistics_coin;
            case RELIGION:
                // The player's religion is read live from ReligionController; another country's is
                // an index into ReligionType.values(), so country.religion must be a valid
                // ordinal.
                return isPlayerCountry ?
                        IconFactory.getReligion(ReligionController.getInstance().getReligion().getCurrentReligion()) :
                        IconFactory.getReligion(ReligionType.values()[country.religion]);
            // POPULATION shares the default icon.
            case POPULATION:
            default:
                return R.drawable.ic_small_population;
        }
    }

    private String getParameterByType(CountryParametersType type) {
        if (isPlayerCountry) {
            PlayerCountry playerCountry = PlayerCountry.getInstance();
            switch (type) {
                case SQUARE:
                    return NumberHelp.get(playerCountry.getArea());
                case MILITARY_POTENTIAL:
                    // Integer division by ten truncates, so a potential of 1234 is shown as 123.
                    return NumberHelp.get(playerCountry.getMilitaryTotalPotential().divide(BigInteger.TEN));
                case VOTES:
                    return NumberHelp.get(playerCountry.getVotes());
                case INCOME:
                    // Passing through doubleValue and setScale(0, DOWN) cuts the fraction toward
                    // zero: 12.7 becomes 12 and -3.5 becomes -3.
                    BigDecimal budgetGrowth = new BigDecimal(
                            playerCountry.getMainResources().getBudgetGrowth().doubleValue()
                    ).setScale(0, RoundingMode.DOWN);
                    return GameEngineController.getString(
                            R.string.drill_level_per_day_cost,
                            NumberHelp.get(budgetGrowth)
                    );
                case RELIGION:
                    return GameEngineController.getString(StringsFactory.getReligionTitle(
                            ReligionController.getInstance().getReligion().getCurrentReligion()
                    ));
            }
            // POPULATION, and any type without a case above such as CAPITAL, ends up showing the
            // population figure.
            return NumberHelp.get(playerCountry.getResourcesByType(OtherResourceType.POPULATION));
        } else {
            switch (type) {
                case SQUARE:
                    return NumberHelp.get(country.area);
                case MILITARY_POTENTIAL:
                    return NumberHelp.get(country.potential);
                case VOTES:
                    // Votes come from a static table indexed by country id, not from the country
                    // record.
                    return NumberHelp.get(CountryConstants.votes[country.id]);
                case INCOME:
                    // Country id 0 shows 50 less than its stored income: income 120 gives "70", a
                    // space and the per-day label.
                    if (country.id == 0) {
                        return NumberHelp.get(country.income - 50)
                                .concat(" " + GameEngineController.getString(R.string.officer_dialog_title_per_day));
                    }
                    return NumberHelp.get(country.income)
                            .concat(" " + GameEngineController.getString(R.string.officer_dialog_title_per_day));
                case RELIGION:
                    return GameEngineController.getString(StringsFactory.getReligionTitle(ReligionType.values()[country.religion]));
                case CAPITAL:
                    // country.capital goes through the same getString lookup used for the string
                    // resources above.
                    return GameEngineController.getString(country.capital);
            }
            // POPULATION ends here too, along with any type not handled above.
            return NumberHelp.get(country.population);
        }
    }

    /**
     * Used only while isExpanded; POPULATION shares the default branch.
     */
    private int getTitleByType(CountryParametersType type) {
        switch (type) {
            case SQUARE:
                return R.string.countries_area;
            case MILITARY_POTENTIAL:
                return R.string.title_military_power;
            case VOTES:
                return R.string.title_number_of_votes_at_meeting;
            case CAPITAL:
                return R.string.countries_capital;
            case INCOME:
                return R.string.income_per_day;
            case RELIGION:
                return R.string.main_menu_title_religion;
            case POPULATION:
            default:
                return R.string.main_menu_title_population;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The view whose top margin onBindViewHolder sets.
         */
        LinearLayout itemContainer;
        ImageView icon;
        OpenSansTextView text;
        OpenSansTextView tvTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            itemContainer = itemView.findViewById(R.id.itemContainer);
            icon = itemView.findViewById(R.id.icon);
            text = itemView.findViewById(R.id.text);
            tvTitle = itemView.findViewById(R.id.tvTitle);
        }
    }
}
