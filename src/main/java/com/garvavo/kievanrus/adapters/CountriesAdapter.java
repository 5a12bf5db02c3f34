/*
 * Lists countries to choose as the target of an order, with the order type choosing the source.
 * FREE_COUNTRY rows come from the countries annexed by the player's country; every other type uses
 * the game's full country list. Both lists are fetched from GameEngineController when the adapter
 * is built, and are refetched only through updateCountries and updateAnnexedCountries. Binding
 * fills the name and emblem, and for attack and sabotage orders a peace-treaty marker. A click
 * re-checks its position and hands the chosen country to the listener, with its treaty state where
 * the source is the full list.
 */
package com.garvavo.kievanrus.adapters;

import android.app.Activity;
import android.content.Context;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.OrderCountryType;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.List;

public class CountriesAdapter extends RecyclerView.Adapter<CountriesAdapter.ViewHolder> {
    private Context mContext;
    private List<Country> countries;
    private List<AnnexedCountry> annexedCountries;
    private LayoutInflater mInflater;
    private OnClickListener mListener;
    private DiplomacyController diplomacyController;
    private OrderCountryType orderType;
    /**
     * Recomputed on every click on a full-list row, so it only holds the treaty state of the most
     * recent such click.
     */
    private boolean peaceTreaty;

    public CountriesAdapter(Context context, OrderCountryType orderType, OnClickListener listener) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.orderType = orderType;
        this.mListener = listener;
        annexedCountries = GameEngineController.getInstance().getAnnexationController().getAnnexedByCountryId(PlayerCountry.getInstance().getId());
        countries = GameEngineController.getInstance().getCountries();
        diplomacyController = GameEngineController.getInstance().getDiplomacyController();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_countries, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Non-short-circuit & and | are used here, so every operand is evaluated. With
        // side-effect-free operands the results match && and ||. The bind stops early when both
        // lists are empty.
        if (countries.size() == 0 & annexedCountries.size() == 0) {
            return;
        }
        // Skips holders with no adapter position (-1) or a position at or past the end of both
        // lists. The position is checked against both lists, not just the one the order type
        // reads.
        if (holder.getAdapterPosition() == -1
                | (holder.getAdapterPosition() >= countries.size()
                & holder.getAdapterPosition() >= annexedCountries.size())) {
            return;
        }

        String countryName;
        // The stored name is resolved to display text through ResByName.stringByName using the
        // app's package name.
        if (orderType == OrderCountryType.FREE_COUNTRY) {
            countryName = ResByName.stringByName(annexedCountries.get(holder.getAdapterPosition()).getCountryName(), mContext.getPackageName(), mContext);
        } else {
            countryName = ResByName.stringByName(countries.get(holder.getAdapterPosition()).getName(), mContext.getPackageName(), mContext);
        }

        // The treaty marker is set only for these two order types; for others its visibility is
        // left as the layout or an earlier bind set it.
        if (orderType == OrderCountryType.ATTACK_COUNTRY || orderType == OrderCountryType.SABOTAGE) {
            DiplomacyAssets diplomacyAssets = diplomacyController.getDiplomacyAsset(countries.get(holder.getAdapterPosition()).getId());
            // A treaty counts as active when its term is positive and no request days remain. For
            // example, term 5 with 0 request days shows the marker, while term 5 with 2 request
            // days hides it.
            if (diplomacyAssets.getPeaceTreatyTerm() > 0 && diplomacyAssets.getPeaceTreatyRequestDays() == 0) {
                holder.peaceTreaty.setVisibility(View.VISIBLE);
            } else {
                holder.peaceTreaty.setVisibility(View.INVISIBLE);
            }
        }

        // The emblem id comes from the same source list as the name, so both describe the same
        // row.
        int countryId = orderType == OrderCountryType.FREE_COUNTRY ? annexedCountries.get(holder.getAdapterPosition()).getCountryId() : countries.get(holder.getAdapterPosition()).getId();
        holder.countryEmblem.setImageBitmap(ResByName.countryEmblemById(countryId));
        holder.countryName.setText(countryName);
        holder.itemView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The position is read again at click time, because rows may have moved or been
                // removed since the bind.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition >= 0 && adapterPosition < getItemCount()) {
                    if (orderType != OrderCountryType.FREE_COUNTRY) {
                        final DiplomacyAssets diplomacyAssets = diplomacyController.getDiplomacyAsset(countries.get(adapterPosition).getId());
                        // Treaty state is recomputed from current diplomacy data rather than
                        // reused from the bind. It uses the same rule as the marker, but for every
                        // order type that reads the full list.
                        peaceTreaty = diplomacyAssets.getPeaceTreatyTerm() > 0 && diplomacyAssets.getPeaceTreatyRequestDays() == 0;
                        mListener.countryClicked(countries.get(adapterPosition), peaceTreaty);
                    } else {
                        mListener.annexedCountryClicked(annexedCountries.get(adapterPosition));
                    }
                } else {
                    // List changed under the click; refresh the view
                    ((Activity) GameEngineController.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
                // Called on every click path, after the listener call or the posted refresh.
                delayedReset();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Follows the same order-type choice as binding, so the count always matches the list rows
        // are read from.
        return orderType == OrderCountryType.FREE_COUNTRY ? annexedCountries.size() : countries.size();
    }

    /**
     * Only swaps the list reference; the caller must notify the adapter for rows to change.
     */
    public void updateCountries() {
        countries = GameEngineController.getInstance().getCountries();
    }

    /**
     * Same as updateCountries: refetches the annexed list for the player's country without
     * notifying the view.
     */
    public void updateAnnexedCountries() {
        annexedCountries = GameEngineController.getInstance().getAnnexationController().getAnnexedByCountryId(PlayerCountry.getInstance().getId());
    }

    public boolean isEmpty() {
        // True only for FREE_COUNTRY with no annexed countries; other order types report false
        // even when their list is empty.
        return orderType == OrderCountryType.FREE_COUNTRY && annexedCountries.size() == 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        OpenSansTextView countryName;
        ImageView countryEmblem, peaceTreaty;

        public ViewHolder(View itemView) {
            super(itemView);
            countryEmblem = itemView.findViewById(R.id.countryIcon);
            countryName = itemView.findViewById(R.id.countryName);
            peaceTreaty = itemView.findViewById(R.id.countryPeaceTreaty);
        }
    }

    /**
     * Full-list rows report through countryClicked with the click-time treaty state; FREE_COUNTRY
     * rows report through annexedCountryClicked.
     */
    public interface OnClickListener {
        void countryClicked(Country country, boolean peaceTreaty);

        void annexedCountryClicked(AnnexedCountry annexedCountry);
    }
}
