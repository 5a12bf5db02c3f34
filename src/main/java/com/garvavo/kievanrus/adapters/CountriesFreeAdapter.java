/*
 * Shows the countries annexed by the player's country as RecyclerView rows, each with its rounded
 * tension level. The adapter keeps only (country id, rounded tension) pairs.
 * updateAnnexedCountries rebuilds these pairs from AnnexationController, sorts them, and refreshes
 * the view; name sorts go through CountriesController and tension sorts through sortList.
 * onBindViewHolder looks up the full annexed record by id on each bind, so rows show the
 * controller's current name. setSortCountyType only stores the sort, which takes effect on the
 * next updateAnnexedCountries call.
 */
package com.garvavo.kievanrus.adapters;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.SortCountyType;
import com.garvavo.kievanrus.factories.EmblemFactory;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CountriesFreeAdapter extends RecyclerView.Adapter<CountriesFreeAdapter.ViewHolder> {
    /**
     * Each pair is (country id, rounded tension level). The field is final, so every update clears
     * and refills this same list.
     */
    private final List<Pair<Integer, Integer>> annexedList = new ArrayList<>();
    /**
     * Name order by default, applied by the constructor's first load.
     */
    private SortCountyType sortCountyType = SortCountyType.NAME_DOWN;

    public CountriesFreeAdapter() {
        updateAnnexedCountries();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(GameEngineController.getContext()).inflate(R.layout.rv_item_countries_sort, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Skips positions outside the list, for example after a refill to fewer entries.
        if (annexedList.size() == 0 || position == -1 || position >= annexedList.size()) {
            return;
        }

        AnnexationController annexationController = AnnexationController.getInstance();

        final AnnexedCountry country = annexationController.getAnnexedCountryById(annexedList.get(position).first);
        // If the controller no longer has an annexed record for this id, the row is left
        // untouched.
        if (country == null) return;
        Glide.with(GameEngineController.getContext()).load(EmblemFactory.ourInstance().getEmblemById(country.getCountryId())).into(holder.countryImage);
        holder.countryName.setText(country.getName());
        // The same tension number drives both the text and the icon chosen by IconFactory.
        holder.potentialValue.setText(String.valueOf(annexedList.get(position).second));
        // The tension icon is switched on explicitly here; the other sort adapters use the same
        // row layout but do not show it.
        holder.ivTensity.setVisibility(View.VISIBLE);
        holder.ivTensity.setImageResource(IconFactory.getTensityIcon(annexedList.get(position).second));
        Glide.with(GameEngineController.getContext()).load(R.drawable.ic_order_info).into(holder.sendImage);
        holder.sendButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View p1) {
                // position is the value captured at bind time. If the list has since shrunk below
                // it, the tap refreshes the whole list instead of firing an event for a stale row.
                if (annexedList.size() > position) {
                    GameEngineController.onEvent(EventType.ANNEXED_COUNTRY, new BundleUtil().id(country.getCountryId()).get());
                } else {
                    GameEngineController.runOnUiThread(() -> notifyDataSetChanged());
                }
            }
        });
        if (position == annexedList.size() - 1) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return annexedList.size();
    }

    public void setSortCountyType(SortCountyType sortCountyType) {
        this.sortCountyType = sortCountyType;
    }

    /**
     * Name sorts are done by CountriesController, and the result is copied into a new list before
     * conversion. Power sorts convert first and then order by tension. The method ends with
     * notifyDataSetChanged, so callers need no separate refresh.
     */
    public void updateAnnexedCountries() {
        List<AnnexedCountry> annexedList = AnnexationController.getInstance().getAnnexedByCountryId(PlayerCountry.getInstance().getId());
        if ((sortCountyType == SortCountyType.NAME_DOWN) || (sortCountyType == SortCountyType.NAME_UP)) {
            updateAnnexedList(new ArrayList<>(CountriesController.getInstance().getCountriesAnnexed(annexedList, sortCountyType)));
        } else {
            updateAnnexedList(annexedList);
            sortList();
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces all pairs; the input list is only read.
     */
    public void updateAnnexedList(List<AnnexedCountry> annexedList) {
        this.annexedList.clear();
        for (AnnexedCountry country : annexedList) {
            this.annexedList.add(new Pair<>(country.getCountryId(), country.getRoundedTensityLevel()));
        }
    }

    /**
     * Orders by the tension value in each pair: levels 3, 1, 2 become 3, 2, 1 for POWER_DOWN and
     * 1, 2, 3 for POWER_UP. Name sorts have no case here and leave the order unchanged.
     */
    public void sortList() {
        switch (sortCountyType) {
            case POWER_DOWN:
                Collections.sort(annexedList, (o1, o2) -> Integer.compare(o2.second, o1.second));
                break;
            case POWER_UP:
                Collections.sort(annexedList, (o1, o2) -> Integer.compare(o1.second, o2.second));
                break;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView countryImage, sendButton, sendImage, ivTensity;
        OpenSansTextView countryName, potentialValue;
        View divider;

        public ViewHolder(View itemView) {
            super(itemView);
            countryImage = itemView.findViewById(R.id.countryImage);
            ivTensity = itemView.findViewById(R.id.ivTensity);
            countryName = itemView.findViewById(R.id.countryName);
            potentialValue = itemView.findViewById(R.id.potentialValue);
            sendButton = itemView.findViewById(R.id.sendButton);
            sendImage = itemView.findViewById(R.id.sendImage);
            divider = itemView.findViewById(R.id.divider);
        }
    }
}
