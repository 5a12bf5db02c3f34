/*
 * Fills a list-style rating table from (country id, score) pairs, one row per pair in list order,
 * with each row's position shown as its rank. getView inflates a row only when no recycled view is
 * passed, keeps its child views in a CountryViewHolder stored as the view tag, and then sets every
 * field again. Because views are recycled, each branch must set both the text and the colour. The
 * player's own country is found by comparing the pair's id with PlayerCountry's id and is drawn in
 * dark green. Other rows take their name from CountriesController and are drawn in dark grey.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.factories.EmblemFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.List;

public class LocalRatingAdapter extends BaseAdapter {

    /**
     * Each pair holds a country id in first and its score in second. The list is kept by
     * reference, so its order is the ranking shown.
     */
    private List<Pair<Integer, Long>> ratingList;

    public LocalRatingAdapter(List<Pair<Integer, Long>> ratingList) {
        this.ratingList = ratingList;
    }

    @Override
    public int getCount() {
        return ratingList.size();
    }

    @Override
    public Object getItem(int position) {
        return ratingList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater;
            inflater = (LayoutInflater) GameEngineController.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.rv_country_rating_item, parent, false);

            holder = new CountryViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CountryViewHolder) convertView.getTag();
        }

        // The rank is position + 1. The dot goes after the number in left-to-right layouts and
        // before it in right-to-left ones, so position 0 gives "1." or ".1".
        String textOrder;
        if (GameEngineController.isRtl()) {
            textOrder = ".".concat(String.valueOf(position + 1));
        } else {
            textOrder = String.valueOf(position + 1).concat(".");
        }
        holder.tvOrder.setText(textOrder);

        if (ratingList.get(position).first == PlayerCountry.getInstance().getId()) {
            // The player's title is the custom country name when isCountryName() is true;
            // otherwise it is a string resource looked up by the stored name.
            holder.itemTitle.setText(PlayerCountry.getInstance().isCountryName() ? PlayerCountry.getInstance().getCountryName() :
                    ResByName.stringByName(PlayerCountry.getInstance().getName()));
            holder.itemTitle.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));
        } else {
            holder.itemTitle.setText(ResByName.stringByName(CountriesController.getInstance().getCountryById(ratingList.get(position).first).getName()));
            holder.itemTitle.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
        }

        NumberHelp.set(holder.tvScore, ratingList.get(position).second);

        Glide.with(GameEngineController.getContext()).load(EmblemFactory.ourInstance().getEmblemById(ratingList.get(position).first)).into(holder.flag);

        // The last row hides its divider with INVISIBLE, which keeps its space in the layout.
        // Other rows must show it again, because a recycled view may come from the last row.
        if (position == ratingList.size() - 1) {
            holder.itemDivider.setVisibility(View.INVISIBLE);
        } else {
            holder.itemDivider.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private class CountryViewHolder {

        OpenSansTextView tvOrder;
        OpenSansTextView itemTitle;
        OpenSansTextView tvScore;
        ImageView flag;
        View itemDivider;

        public CountryViewHolder(View view) {
            tvOrder = view.findViewById(R.id.tvOrder);
            itemTitle = view.findViewById(R.id.itemTitle);
            tvScore = view.findViewById(R.id.tvScore);
            flag = view.findViewById(R.id.flag);
            itemDivider = view.findViewById(R.id.itemDivider);
        }
    }
}
