/*
 * Lists countries for diplomacy management, one row per entry in the list given to the constructor
 * or to setCountries. Each row shows the name, emblem, a relationship band, the embassy state and
 * any remaining embassy build time. All of these are read from DiplomacyController when the row is
 * bound. Emblem and embassy taps go to the listener with the country id, while instant-build and
 * treaty taps raise GameEngineController events, the treaty one only once the embassy is finished.
 * A null entry makes the adapter switch to the non-barbarian country list and post a full refresh.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.List;

public class DiplomacyManageAdapter extends RecyclerView.Adapter<DiplomacyManageAdapter.ViewHolder> {

    private Context mContext;
    private List<Country> countries;
    private LayoutInflater mInflater;
    private OnClickListener mListener;

    /**
     * Replaces the list without notifying, so the caller must trigger a refresh for rows to
     * change.
     */
    public void setCountries(List<Country> countries) {
        this.countries = countries;
    }

    public DiplomacyManageAdapter(Context context, List<Country> countries, OnClickListener listener) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mListener = listener;
        this.countries = countries;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_diplomacy_country, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Country country = countries.get(position);
        if (country == null) {
            // Stale entry: reload the country list and rebind everything
            countries = GameEngineController.getInstance().getCountriesController().getNonBarbarianCountries();
            // The row being bound is left unfilled this pass. The rebind, posted because a notify
            // during bind throws, fills it from the reloaded list, which no longer is the list the
            // caller passed in.
            new Handler(Looper.getMainLooper()).post(this::notifyDataSetChanged);
        } else {
            // From here on the list is indexed with holder.getAdapterPosition() rather than the
            // bound position or the country fetched above.
            DiplomacyController diplomacyController = GameEngineController.getInstance().getDiplomacyController();
            String name = ResByName.stringByName(country.getName(), mContext.getPackageName(), mContext);
            holder.countryName.setText(name);
            holder.countryEmblem.setImageBitmap(ResByName.countryEmblemById(country.getId()));
            // Relationship falls into three bands: 30 or less is hostile, 70 or more is friendly,
            // and anything between is neutral. For example, 30 is hostile, 50 is neutral and 70 is
            // friendly.
            if (countries.get(holder.getAdapterPosition()).getRelationship() <= 30) {
                holder.countryRelation.setImageResource(R.drawable.emblem_hostile);
            } else if (countries.get(holder.getAdapterPosition()).getRelationship() >= 70) {
                holder.countryRelation.setImageResource(R.drawable.emblem_friendly);
            } else {
                holder.countryRelation.setImageResource(R.drawable.emblem_neutral);
            }
            // An empty string means no embassy build is pending. Any other text is shown as the
            // remaining time, together with the instant-build button.
            String buildRemainingTime = diplomacyController.getEmbassyBuildDate(countries.get(holder.getAdapterPosition()).getId());

            if (!buildRemainingTime.equals("")) {
                KievanLog.log("DiplomacyManageAdapter: build time = " + buildRemainingTime);
                holder.embassyBuildTime.setText(buildRemainingTime);
                holder.embassyBuildTime.setVisibility(View.VISIBLE);
                holder.buildInstantButton.setVisibility(View.VISIBLE);
            } else {
                holder.embassyBuildTime.setVisibility(View.INVISIBLE);
                holder.buildInstantButton.setVisibility(View.INVISIBLE);
            }

            // The treaty button starts dimmed to half opacity and is made fully opaque only when
            // the embassy is finished.
            holder.countryTreaty.setAlpha(0.5F);
            DiplomacyAssets diplomacyAssets = diplomacyController.getDiplomacyAsset(countries.get(holder.getAdapterPosition()).getId());
            // There are three embassy states. With an embassy and 0 build days it is finished: the
            // bt_relations_embassy_destroyed drawable is shown, the treaty button is opaque and
            // the embassy button enabled. With an embassy and, for example, 3 build days left, the
            // embassy button is disabled and the treaty stays dimmed. With no embassy the button
            // is enabled and the treaty dimmed.
            if (diplomacyAssets.getHasEmbassy() == 1 && diplomacyAssets.getEmbassyBuildDays() == 0) {
                holder.countryEmbassy.setImageResource(R.drawable.bt_relations_embassy_destroyed);
                holder.countryTreaty.setAlpha(1.0F);
                holder.countryEmbassy.setEnabled(true);
            } else if (diplomacyAssets.getHasEmbassy() == 1 && diplomacyAssets.getEmbassyBuildDays() > 0) {
                holder.countryEmbassy.setImageResource(R.drawable.bt_relations_embassy);
                holder.countryEmbassy.setEnabled(false);
            } else {
                holder.countryEmbassy.setImageResource(R.drawable.bt_relations_embassy);
                holder.countryTreaty.setAlpha(0.5F);
                holder.countryEmbassy.setEnabled(true);
            }
            // Each tap handler re-reads the holder's position at tap time. A position of -1 skips
            // the action, but delayedReset still runs.
            holder.countryEmblem.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    if (holder.getAdapterPosition() != -1) {
                        mListener.countryClicked(countries.get(holder.getAdapterPosition()).getId());
                    }
                    delayedReset();
                }
            });
            holder.countryEmbassy.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    if (holder.getAdapterPosition() != -1) {
                        mListener.embassyClicked(countries.get(holder.getAdapterPosition()).getId());
                    }
                    delayedReset();
                }
            });
            holder.buildInstantButton.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    if (holder.getAdapterPosition() != -1) {
                        // The event bundle carries the DIPLOMACY_ACTIVITY constant's string form
                        // under "resourceType" and the country id under "idType".
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("resourceType", String.valueOf(MilitaryActionType.DIPLOMACY_ACTIVITY));
                        bundle.putInt("idType", countries.get(holder.getAdapterPosition()).getId());
                        GameEngineController.getInstance().onEvent(EventType.INSTANT_BUILD, bundle);
                    }
                    delayedReset();
                }
            });
            holder.countryTreaty.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    if (holder.getAdapterPosition() != -1) {
                        // Diplomacy state is fetched again at tap time, so an embassy that
                        // finished after the bind is seen. The condition matches the one that made
                        // the treaty button opaque; when it fails the tap only calls delayedReset.
                        DiplomacyController diplomacyController = GameEngineController.getInstance().getDiplomacyController();
                        Country countryTo = countries.get(holder.getAdapterPosition());
                        DiplomacyAssets diplomacyAssets = diplomacyController.getDiplomacyAsset(countryTo.getId());
                        if(diplomacyAssets.getHasEmbassy() == 1 && diplomacyAssets.getEmbassyBuildDays() == 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("CountryId", countryTo.getId());
                            GameEngineController.getInstance().onEvent(EventType.DIPLOMACY_OPTIONS, bundle);
                        }
                    }
                    delayedReset();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from whichever list is current, including one swapped in after a null
        // entry.
        return countries.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView countryEmblem, countryRelation, countryEmbassy, countryTreaty, buildInstantButton;
        OpenSansTextView countryName, embassyBuildTime;

        public ViewHolder(View itemView) {
            super(itemView);
            countryName = itemView.findViewById(R.id.diplomacyCountryName);
            embassyBuildTime = itemView.findViewById(R.id.diplomacyCountryEmbassyBuildTime);
            countryEmblem = itemView.findViewById(R.id.diplomacyCountryImage);
            countryRelation = itemView.findViewById(R.id.diplomacyCountryRelation);
            countryEmbassy = itemView.findViewById(R.id.diplomacyCountryEmbassy);
            countryTreaty = itemView.findViewById(R.id.diplomacyCountryTreaty);
            buildInstantButton = itemView.findViewById(R.id.buildInstantButton);
        }
    }

    /**
     * The listener gets only country ids; instant-build and treaty actions do not pass through it.
     */
    public interface OnClickListener {
        void embassyClicked(int countryId);

        void countryClicked(int countryId);
    }
}
