/*
 * RecyclerView adapter that lists diplomacy help requests, one row per request, showing the
 * requesting country's name and emblem, an icon for the requested product and its amount, and a
 * help button that reports the chosen entry to an OnClickListener. Country data comes from the
 * CountriesController held by GameEngineController. Entries whose country cannot be resolved are
 * left out of getItemCount and are deleted from the backing list when binding reaches them.
 * Callers re-sort through setSortCountyTypeAndSort, which either delegates name sorting to
 * CountriesController or orders by requested amount here.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.SortCountyType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;
import java.util.Collections;

public class DiplomacyHelpAdapter extends RecyclerView.Adapter<DiplomacyHelpAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    /**
     * The list passed in is stored by reference, not copied, so removals and sorts here also
     * change the caller's list.
     */
    private ArrayList<DiplomacyAssets> diplomacyHelpAssets;
    private CountriesController countriesController;
    private OnClickListener mListener;

    public interface OnClickListener {
        void helpClicked(DiplomacyAssets assets, int adapterPosition);
    }

    public DiplomacyHelpAdapter(Context context, ArrayList<DiplomacyAssets> data, OnClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        diplomacyHelpAssets = data;

        countriesController = GameEngineController.getInstance().getCountriesController();
    }

    public void productSort(final SortCountyType type) {
        // Compares with explicit less-than and equality tests rather than subtracting, so very
        // large long amounts cannot overflow the result. Gives ascending order, e.g. 300, 50, 120
        // becomes 50, 120, 300.
        Collections.sort(diplomacyHelpAssets, (t1, t2) -> {
            long prod1 = t1.getRequestedProductAmount();
            long prod2 = t2.getRequestedProductAmount();

            return prod1 < prod2 ? -1 : prod1 == prod2 ? 0 : 1;
        });

        // Only RELATION_DOWN flips the order to descending (300, 120, 50 in the example); every
        // other type keeps ascending.
        if (type == SortCountyType.RELATION_DOWN) {
            Collections.reverse(diplomacyHelpAssets);
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_diplomacy_help, parent, false);
        final ViewHolder holder = new ViewHolder(view);

        // The button label is set on the timer 100 ms after the holder is created, not during
        // binding.
        TimerController.postDelayed(() -> holder.helpButton.setText(R.string.diplomacy_title_btn_help), 100);
        return holder;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        OpenSansTextView countryName;
        OpenSansTextView goodsNeeded;
        OpenSansButton helpButton;
        ImageView resourceImage;
        ImageView countryImage;
        View divider;

        public ViewHolder(View itemView) {
            super(itemView);
            countryName = (OpenSansTextView) itemView.findViewById(R.id.diplomacyHelpCountry);
            goodsNeeded = (OpenSansTextView) itemView.findViewById(R.id.diplomacyHelpGoods);
            helpButton = (OpenSansButton) itemView.findViewById(R.id.diplomacyHelpButton);
            countryImage = (ImageView) itemView.findViewById(R.id.countryImage);
            resourceImage = (ImageView) itemView.findViewById(R.id.resourceImage);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        DiplomacyAssets entity = diplomacyHelpAssets.get(holder.getAdapterPosition());

        Country country = countriesController.getCountryById(entity.getCountryId());

        // If the country is missing, the entry is removed and the same holder is bound again, so
        // the entry that shifts into this position is shown instead.
        if (country == null) {
            diplomacyHelpAssets.remove(holder.getAdapterPosition());
            onBindViewHolder(holder, position);
            return;
        } else if (diplomacyHelpAssets.size() < holder.getAdapterPosition()) {
            return;
        }

        holder.countryName.setText(CountryConstants.namesId[country.getId()]);
        holder.countryImage.setImageBitmap(ResByName.countryEmblemById(country.getId()));

        // 1 = military, 2 = fossil, 3 = domestic product
        switch (entity.getRequestedProductType()) {
            case 3:
                String domesticProduct = entity.getRequestedDomesticProduct().toString();
                holder.resourceImage.setImageResource(IconFactory.getResourceTrade(domesticProduct));
                break;
            case 2:
                String fossilProduct = entity.getRequestedFossilProduct().toString();
                holder.resourceImage.setImageResource(IconFactory.getResourceTrade(fossilProduct));
                break;
            case 1:
                String militaryProduct = entity.getRequestedMilitaryProduct().toString();
                holder.resourceImage.setImageResource(IconFactory.getResourceTrade(militaryProduct));
                break;
        }

        holder.goodsNeeded.setText(NumberHelp.get(entity.getRequestedProductAmount()));

        // Hides the divider under the last counted row only.
        if (position == getItemCount() - 1) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        holder.helpButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                int adapterPosition = holder.getAdapterPosition();
                // NO_POSITION means the holder is no longer attached to an item, so the listener
                // is skipped. The data-set refresh below still runs either way.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    mListener.helpClicked(diplomacyHelpAssets.get(adapterPosition), adapterPosition);
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Counts only entries whose country resolves. For example, five entries with two unknown
     * countries gives 3, although the list still holds five until binding removes the others.
     */
    @Override
    public int getItemCount() {
        int size = 0;
        for (int i = 0; i < diplomacyHelpAssets.size(); i++) {
            Country country = countriesController.getCountryById(diplomacyHelpAssets.get(i).getCountryId());
            if (country != null) {
                size++;
            }
        }
        return size;
    }

    /**
     * Replaces the backing list. Name sorts take a new ArrayList built from
     * CountriesController.getCountries. Any other type sorts the given list in place through
     * productSort, which also notifies the view.
     */
    public void setSortCountyTypeAndSort(ArrayList<DiplomacyAssets> assets, SortCountyType sortType) {
        diplomacyHelpAssets = assets;

        if (sortType == SortCountyType.NAME_DOWN || sortType == SortCountyType.NAME_UP) {
            diplomacyHelpAssets = new ArrayList<>(CountriesController.getInstance().getCountries(assets, sortType));
        } else {
            productSort(sortType);
        }
    }
}
