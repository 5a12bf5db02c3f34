/*
 * Feeds a RecyclerView with one row per country, showing its localized name, emblem, military
 * potential and total military potential. The row list comes from CountriesController when the
 * adapter is built, and callers can swap it by asking for a sorted copy or by passing in a
 * pre-sorted TreeSet. None of the list-replacing methods notify the RecyclerView, so the caller
 * has to trigger the refresh after calling them.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.enums.SortCountyType;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.utils.NumberFormatHelper;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public class ArmyPotentialAdapter extends RecyclerView.Adapter<ArmyPotentialAdapter.ViewHolder> {

    private Context context;
    private LayoutInflater mInflater;
    /**
     * Rows are bound straight from this list, and getItemCount reads its size. Each update or sort
     * method replaces the whole reference rather than editing it.
     */
    private List<Country> countries;

    public ArmyPotentialAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        // Loading here means getItemCount has a list to measure before any sort is requested.
        updateCountry();
    }

    /**
     * Keeps the looked-up child views of one row so onBindViewHolder doesn't search the layout on
     * each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        OpenSansTextView countryName;
        OpenSansTextView potentialValue;
        OpenSansTextView totalPotentialValue;
        ImageView countryImage;
        FrameLayout divider;

        public ViewHolder(View itemView) {
            super(itemView);
            countryName = itemView.findViewById(R.id.countryName);
            potentialValue = itemView.findViewById(R.id.potentialValue);
            totalPotentialValue = itemView.findViewById(R.id.totalPotentialValue);
            countryImage = itemView.findViewById(R.id.countryImage);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    @NonNull
    @Override
    public ArmyPotentialAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View v = mInflater.inflate(R.layout.rv_item_army_potential, parent, false);
        return new ViewHolder(v);
    }


    public void updateCountry() {
        countries = CountriesController.getInstance().getCountries();
    }

    /**
     * Despite the method's name, any SortCountyType is passed through, and the controller returns
     * the list already in that order.
     */
    public void sortCountryByName(SortCountyType sortCountyType) {
        countries = CountriesController.getInstance().getCountries(sortCountyType);
    }

    public List<Country> getCountries() {
        return countries;
    }

    /**
     * The old list object is emptied before the new one is built, so a reference obtained earlier
     * from getCountries becomes empty. The TreeSet iterates in its comparator's ascending order,
     * and the three *_UP types reverse it: names A, B, C become C, B, A for NAME_UP.
     */
    public void updateCountryAfterSort(TreeSet<Country> countrySet, SortCountyType sortCountyType) {
        countries.clear();
        countries = new ArrayList<>(countrySet);
        if (sortCountyType == SortCountyType.NAME_UP ||
                sortCountyType == SortCountyType.POWER_UP ||
                sortCountyType == SortCountyType.RELATION_UP) {
            Collections.reverse(countries);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ArmyPotentialAdapter.ViewHolder holder, int i) {
        // The country name is used as a string resource name, so each name needs a matching string
        // resource.
        String resString = ResByName.stringByName(countries.get(i).getName(), context.getPackageName(), context);
        holder.countryName.setText(resString);
        // Integer division by ten drops the last digit before formatting, so a potential of 1234
        // is shown as 123 and a potential of 9 as 0.
        holder.potentialValue.setText(NumberFormatHelper.formatNumber(countries.get(i).getMilitaryPotential().divide(new BigInteger("10"))));
        holder.totalPotentialValue.setText(NumberFormatHelper.formatNumber(countries.get(i).getMilitaryTotalPotential().divide(new BigInteger("10"))));
        holder.countryImage.setImageBitmap(ResByName.countryEmblemById(countries.get(i).getId()));

        // The divider is hidden only under the last row. The else branch is needed because a
        // recycled holder may have been the last row before.
        if (i == countries.size() - 1) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }
}
