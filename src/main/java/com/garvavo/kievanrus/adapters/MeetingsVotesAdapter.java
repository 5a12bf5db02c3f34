/*
 * Lists each non-barbarian country as a row showing its name, vote count and emblem, using a list
 * fetched from the game engine at construction. updateCountryAfterSort swaps in a freshly fetched
 * list ordered by the given sort type. Neither the constructor nor that method notifies the
 * RecyclerView, so the caller must refresh it after a swap.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.SortCountyType;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.List;

public class MeetingsVotesAdapter extends RecyclerView.Adapter<MeetingsVotesAdapter.ViewHolder> {

    /**
     * Rows index straight into this list, so getItemCount and onBindViewHolder read the same
     * snapshot until it is replaced.
     */
    private List<Country> countries;
    private LayoutInflater mInflater;

    public MeetingsVotesAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        countries = GameEngineController.getInstance().getCountriesController().getNonBarbarianCountries();
    }

    @NonNull
    @Override
    public MeetingsVotesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_meetings_votes, parent, false);
        return new MeetingsVotesAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The country id is used as an index into CountryConstants.namesId, so every id must fall
        // within that array's bounds.
        holder.countryName.setText(CountryConstants.namesId[countries.get(position).getId()]);
        holder.votes.setText(String.valueOf(countries.get(position).getVotes()));
        holder.itemImage.setImageBitmap(ResByName.countryEmblemById(countries.get(position).getId()));

        // Both branches are set because a recycled holder may still carry the hidden divider from
        // the last row.
        if (position == countries.size() - 1) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
    }

    public void updateCountryAfterSort(SortCountyType sortCountyType) {
        CountriesController instance = CountriesController.getInstance();
        List<Country> countries = GameEngineController.getInstance().getCountriesController().getNonBarbarianCountries();
        // Fetches a fresh list of non-barbarian countries and orders it by sortCountyType, rather
        // than sorting the list already shown.
        List<Country> clone = instance.getCountries(countries, sortCountyType);
        // The local countries shadows the field, so this is needed to store the result.
        this.countries = clone;
    }


    @Override
    public int getItemCount() {
        return countries.size();
    }

    /**
     * Caches the row's views once, so binding does not repeat findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView itemImage;
        OpenSansTextView countryName;
        OpenSansTextView votes;
        View divider;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            itemImage = itemView.findViewById(R.id.itemImage);
            countryName = itemView.findViewById(R.id.botCountryName);
            votes = itemView.findViewById(R.id.votes);
            divider = itemView.findViewById(R.id.divider);
        }

    }
}
