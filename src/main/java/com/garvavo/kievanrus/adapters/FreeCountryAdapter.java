/*
 * Lists what a freed annexed country yields: one population row, then one row for each fossil
 * building type and each domestic building type whose count is above zero. The constructor looks
 * the country up once through the annexation controller and copies the building counts into
 * parallel type and amount lists. Later changes to the country's maps are not picked up.
 * onBindViewHolder maps a position onto those lists by offsets, and getItemCount's total matches
 * them.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.utils.NumberFormatHelper;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;
import java.util.List;

public class FreeCountryAdapter extends RecyclerView.Adapter<FreeCountryAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private AnnexedCountry country;
    private List<FossilBuildingType> fossilBuildingTypes;
    private List<Integer> fossilBuildingAmounts;
    private List<DomesticBuildingType> domesticBuildingTypes;
    private List<Integer> domesticBuildingAmounts;

    public FreeCountryAdapter(Context context, int countryId) {
        country = GameEngineController.getInstance().getAnnexationController().getAnnexedCountryById(countryId);

        fossilBuildingTypes = new ArrayList<>();
        fossilBuildingAmounts = new ArrayList<>();
        // Types with a zero count are skipped, so each type list and its amount list stay the same
        // size and aligned by index. Their order follows the map's key iteration order.
        for (FossilBuildingType type : country.getFossilBuildings().keySet()){
            if (country.getFossilBuildings().get(type) > 0) {
                fossilBuildingTypes.add(type);
                fossilBuildingAmounts.add(country.getFossilBuildings().get(type));
            }
        }

        domesticBuildingTypes = new ArrayList<>();
        domesticBuildingAmounts = new ArrayList<>();
        for (DomesticBuildingType type : country.getDomesticBuildings().keySet()) {
            if (country.getDomesticBuildings().get(type) > 0) {
                domesticBuildingTypes.add(type);
                domesticBuildingAmounts.add(country.getDomesticBuildings().get(type));
            }
        }

        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_trophy, parent, false);
        return new FreeCountryAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (position == 0) {
            // The removed population is shown only when the country was annexed after a population
            // update; otherwise the row shows 0. The controller's value is truncated to an int.
            int freedPopulation = country.isAnnexedAfterPopulationUpdate() ?
                                    AnnexationController.getInstance().getRemovedPopulationAmount(country.getCountryId()).intValue()
                                    : 0;

            holder.icon.setImageResource(R.drawable.ic_report_population);
            holder.count.setText(NumberFormatHelper.formatNumber(Integer.valueOf(freedPopulation)));
        } else if (position < fossilBuildingTypes.size() + 1) {
            holder.icon.setImageResource(IconFactory.getResourceReport(fossilBuildingTypes.get(position - 1)));
            holder.count.setText(String.valueOf(fossilBuildingAmounts.get(position - 1).toString()));
        } else {
            holder.icon.setImageResource(IconFactory.getResourceReport(domesticBuildingTypes.get(position - fossilBuildingTypes.size() - 1)));
            holder.count.setText(String.valueOf(domesticBuildingAmounts.get(position - fossilBuildingTypes.size() - 1)));
        }
    }

    @Override
    public int getItemCount() {
        // first row is the freed population, then the buildings
        return fossilBuildingTypes.size() + domesticBuildingTypes.size() + 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        OpenSansTextView count;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            // The amount text goes into the view with id playerCountryCasualties in the shared row
            // layout.
            count = (OpenSansTextView) itemView.findViewById(R.id.playerCountryCasualties);
        }
    }
}
