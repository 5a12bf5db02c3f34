/*
 * Builds a sorted country list for a spinner from the parallel arrays in CountryConstants, then
 * renders it. The constructor asks createLightweightCountry for a snapshot of each country index
 * and sorts the results by localized name. getView draws only the collapsed header, showing the
 * entry at currentTopic. getDropDownView draws one row per entry, with a flag, a title colour and
 * a divider. Callers map country ids to list positions with getPositionForId or
 * getCountryPositionById, and pass positions to setCurrentTopic.
 */
package com.garvavo.kievanrus.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.factories.EmblemFactory;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayerCountrySelectAdapter extends BaseAdapter {

    /**
     * Index into the sorted countries list, not a country id; getHeaderView reads
     * countries.get(currentTopic), so it must stay below getItemsCount().
     */
    private int currentTopic = 0;
    /**
     * Filled once in the constructor and kept in Collator order afterwards; every position used by
     * this adapter indexes this list.
     */
    private List<CountryLightweight> countries = new ArrayList<>();

    public PlayerCountrySelectAdapter() {
        // Walks every index of CountryConstants.names, so the other CountryConstants arrays are
        // read at the same indices and must be at least as long.
        for (int i = 0; i < CountryConstants.names.length; ++i) {
            CountryLightweight countryLightweight = createLightweightCountry(i);
            // Indices whose votes entry is 0 come back null and are left out, so list positions
            // and country ids differ.
            if (countryLightweight != null) {
                countries.add(countryLightweight);
            }
        }

        // Sorting by localized name with the default-locale Collator orders accented and non-Latin
        // names the way the user's language expects, which a plain String comparison would not.
        Collections.sort(countries, (lhs, rhs) -> {
            // A Collator is fetched on each comparison, so its locale is the default one in effect
            // while the sort runs.
            Collator collator = Collator.getInstance();
            return collator.compare(lhs.localizedName, rhs.localizedName);
        });
    }

    public CountryLightweight createLightweightCountry(int id) {
        // Returns null for countries with zero votes; the constructor depends on this to filter
        // them out.
        if (CountryConstants.votes[id] == 0) return null;

        CountryLightweight info = new CountryLightweight();

        // id
        info.id = id;

        // name
        info.localizedName = ResByName.stringById(id);

        // capital
        info.capital = CountryConstants.capitals[id];

        // area
        info.area = CountryConstants.areas[id];

        // population
        info.population = CountryConstants.populations[id];

        // potential
        double potential = CountryConstants.armies[id][0] * ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitType.SWORDSMAN)
                + CountryConstants.armies[id][1] * ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitType.SPEARMAN)
                + CountryConstants.armies[id][2] * ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitType.ARCHER)
                + CountryConstants.armies[id][3] * ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitType.HORSEMAN)
                + CountryConstants.armies[id][4] * ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitType.WARSHIP)
                + CountryConstants.armies[id][5] * ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitType.SIEGE_WEAPON);
        // Potential is the six army counts, in the column order swordsman, spearman, archer,
        // horseman, warship and siege weapon, each weighted by that unit's default strength, then
        // divided by 10 and truncated. For example, a weighted sum of 1234.0 gives 123.
        info.potential = (int) (potential / 10.0);

        // religion
        info.religion = CountryConstants.religions[id];

        // income
        info.income = CountryConstants.incomes[id];

        return info;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The expanded list uses the recyclable row views, while the collapsed spinner uses
        // getView.
        return getItemView(position, parent, convertView);
    }

    @Override
    public int getCount() {
        return getItemsCount();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so callers must rely on positions or on CountryLightweight.id
        // rather than this value.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Ignores the given position and any recycled view, and inflates a fresh header showing
        // the country at currentTopic.
        return getHeaderView(viewGroup);
    }

    public int getItemsCount() {
        return countries.size();
    }

    public int getCurrentTopic() {
        return currentTopic;
    }

    public void setCurrentTopic(int currentTopic) {
        this.currentTopic = currentTopic;
    }

    /**
     * Linear search returning the sorted position of countryId. An id that is not in the list also
     * yields 0, the same as the first entry, so callers cannot tell the two cases apart.
     */
    public int getPositionForId(int countryId) {
        int i = 0;
        while (true) {
            if (i >= countries.size()) {
                return 0;
            }
            if (countries.get(i).id == countryId) {
                break;
            }
            i++;
        }
        return i;
    }

    private View getHeaderView(ViewGroup viewGroup) {
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE, taken from the
        // engine's shared context.
        LayoutInflater layoutInflater = (LayoutInflater) GameEngineController.getContext().getSystemService("layout_inflater");
        View headerView = layoutInflater.inflate(R.layout.spinner_header_select_country, viewGroup, false);
        ((OpenSansTextView) headerView.findViewById(R.id.headerTitle)).setText(countries.get(currentTopic).localizedName);
        return headerView;
    }

    private View getItemView(int i, ViewGroup viewGroup, View view) {
        CountryViewHolder countryViewHolder;
        // A fresh row is inflated only when the spinner passes no recycled view; otherwise the
        // holder stored in the view's tag is reused.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) GameEngineController.getContext().getSystemService("layout_inflater");
            View itemView = layoutInflater.inflate(R.layout.spinner_player_country_select, viewGroup, false);
            view = itemView;
            countryViewHolder = new CountryViewHolder(itemView);
            itemView.setTag(countryViewHolder);
        } else {
            countryViewHolder = (CountryViewHolder) view.getTag();
        }
        countryViewHolder.itemTitle.setText(countries.get(i).localizedName);
        // The colour is reset to dark grey on every bind, so a recycled row that was green does
        // not stay green.
        countryViewHolder.itemTitle.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
        // Without premium or gold, a row turns green only when the country's namesId entry appears
        // in freeCountryName; with either enabled, every row is green.
        if (!GameEngineController.getInstance().getInAppShopController().getPremiumOrGoldEnabled()) {
            for (int freeCountry : CountryConstants.freeCountryName) {
                if (freeCountry == CountryConstants.namesId[countries.get(i).id]) {
                    countryViewHolder.itemTitle.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));
                    break;
                }
            }
        } else {
            countryViewHolder.itemTitle.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));
        }
        // Glide loads the emblem asynchronously into the recycled ImageView.
        Glide.with(GameEngineController.getContext())
            .load(EmblemFactory.ourInstance().getEmblemById(countries.get(i).id))
            .into(countryViewHolder.flag);
        // The divider is hidden only under the last row and is shown again for every other row,
        // because recycled views keep their old visibility.
        if (i == countries.size() - 1) {
            countryViewHolder.itemDivider.setVisibility(View.INVISIBLE);
        } else {
            countryViewHolder.itemDivider.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Does the same lookup as getPositionForId: the first matching position, or 0 when the id is
     * absent.
     */
    public int getCountryPositionById(int id) {
        if (countries != null) {
            for (int i = 0; i < countries.size(); i++) {
                if (countries.get(i).id == id) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Caches the three child views of a row so findViewById runs only once per inflated view.
     */
    private class CountryViewHolder {
        OpenSansTextView itemTitle;
        ImageView flag;
        View itemDivider;

        public CountryViewHolder(View itemView) {
            this.itemTitle = itemView.findViewById(R.id.itemTitle);
            this.flag = itemView.findViewById(R.id.flag);
            this.itemDivider = itemView.findViewById(R.id.itemDivider);
        }
    }

    /**
     * Snapshot of one country's static data from CountryConstants. capital, religion and income
     * are copied unchanged, and potential is the scaled army strength.
     */
    public class CountryLightweight {
        public int id;
        public String localizedName;
        public int capital;
        public int area;
        public long population;
        public long potential;
        public int religion;
        public long income;
    }
}
