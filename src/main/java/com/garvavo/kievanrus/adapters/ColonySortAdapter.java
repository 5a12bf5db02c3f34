/*
 * Lists colonies as RecyclerView rows in one of two modes fixed at construction. With isPlayer
 * true it shows the colonies whose colonizer is the player's country; otherwise it shows the free
 * colonies from ColoniesController. initColonies loads the list and sorts it, and it must run
 * before the adapter is bound, because colonies stays null until then. setSortCountyType re-sorts
 * the loaded list in place. onBindViewHolder reads the colonization state from ColoniesController
 * on every bind, so a row's icons match the controller state at bind time, and a row tap either
 * fires a captured-colony event or hands the colony id to the controller.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.ColoniesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.SortCountyType;
import com.garvavo.kievanrus.interfaces.Territory;
import com.garvavo.kievanrus.models.Colony;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.SortNamesHelper;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.Collections;
import java.util.List;

public class ColonySortAdapter extends RecyclerView.Adapter<ColonySortAdapter.ViewHolder> {

    /**
     * Null until initColonies runs. Each initColonies call replaces it, and sortItems reorders it
     * in place.
     */
    private List<Colony> colonies;
    private final LayoutInflater mInflater;
    /**
     * Starts at POWER_DOWN, so a freshly loaded list is ordered largest area first.
     */
    private SortCountyType sortCountyType;
    /**
     * Chooses both the data source and the tap action, and is never changed after construction.
     */
    private boolean isPlayer;

    public ColonySortAdapter(Context context, boolean isPlayer) {
        this.sortCountyType = SortCountyType.POWER_DOWN;
        this.mInflater = LayoutInflater.from(context);
        this.isPlayer = isPlayer;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_countries_sort, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Skips positions outside the current list, such as a bind that arrives after the list was
        // reloaded shorter; those rows keep their old content.
        if (colonies.size() == 0 || position == -1 || position >= colonies.size()) {
            return;
        }
        final Colony colony = colonies.get(position);

        // All of the player's own colonies carry the player's emblem; free colonies have no owner
        // to show, so they get a generic emblem.
        if (isPlayer) {
            holder.countryImage.setImageBitmap(
                    ResByName.countryEmblemById(PlayerCountry.getInstance().getId())
            );
        } else {
            holder.countryImage.setImageResource(R.drawable.emblem_unknown);
        }
        holder.countryName.setText(colony.getNameTrans());

        ColoniesController controller = ColoniesController.getInstance();
        // A non-null colonization record means a colonization of this colony is already in
        // progress.
        if (controller.getColonizationByColonyId(colony.getId()) != null) {
            // clock
            holder.sendImage.setImageResource(R.drawable.ic_clock);
        } else {
            // info
            holder.sendImage.setImageResource(R.drawable.ic_order_info);
        }
        // When the controller reports that the player cannot colonize this colony, the button and
        // its icon drop to half opacity; the click listener is still attached.
        if (controller.isColonizationPossibleByPlayer(colony.getId())) {
            holder.setAlpha(1f);
        } else {
            holder.setAlpha(0.5f);
        }

        // The value column shows the colony area, which is the same number the power sorts use.
        NumberHelp.set(holder.potentialValue, colony.getArea());

        // Only the last row hides its separator. Every other row sets it back to visible, because
        // holders are recycled and may have been the last row before.
        if (position == colonies.size() - 1) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        // The listener captures this bind's colony, so a recycled holder gets a fresh listener
        // with the right id on each bind.
        holder.actionButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View p1) {
                if (isPlayer) {
                    GameEngineController.onEvent(
                            EventType.CAPTURED_COLONY,
                            new BundleUtil().id(colony.getId()).get()
                    );
                } else {
                    ColoniesController.getInstance().onColonyClicked(colony.getId());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return colonies.size();
    }

    /**
     * Reloads from the controller according to isPlayer and applies the current sort; it does not
     * notify the view, so the caller must refresh.
     */
    public void initColonies() {
        if (isPlayer) {
            colonies = ColoniesController.getInstance().getColoniesByColonizerId(PlayerCountry.getInstance().getId());
        } else {
            colonies = ColoniesController.getInstance().getFreeColonies();
        }
        sortItems();
    }

    /**
     * Name sorts go through SortNamesHelper, and the result is copied back into the same list
     * object; area sorts use Collections.sort directly. With areas 5, 12, 8, POWER_DOWN gives 12,
     * 8, 5 and POWER_UP gives 5, 8, 12.
     */
    private void sortItems() {
        switch (sortCountyType) {
            case NAME_UP:
            case NAME_DOWN:
                SortNamesHelper nameHelper = new SortNamesHelper();
                List<? extends Territory> result = nameHelper.sortNames(colonies, sortCountyType);
                colonies.clear();
                for (Territory t : result) {
                    colonies.add((Colony) t);
                }
                break;
            case POWER_DOWN:
                Collections.sort(colonies, (o1, o2) -> Integer.compare(o2.getArea(), o1.getArea()));
                break;
            case POWER_UP:
                Collections.sort(colonies, (o1, o2) -> Integer.compare(o1.getArea(), o2.getArea()));
                break;
        }
    }

    /**
     * Needs colonies already loaded. It re-sorts at once but does not notify, so the visible order
     * changes only when the caller refreshes.
     */
    public void setSortCountyType(SortCountyType sortCountyType) {
        this.sortCountyType = sortCountyType;
        sortItems();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView countryImage, actionButton, sendImage;
        OpenSansTextView countryName, potentialValue;
        View divider;

        public ViewHolder(View itemView) {
            super(itemView);
            countryImage = (ImageView) itemView.findViewById(R.id.countryImage);
            countryName = itemView.findViewById(R.id.countryName);
            potentialValue = itemView.findViewById(R.id.potentialValue);
            actionButton = itemView.findViewById(R.id.sendButton);
            sendImage = itemView.findViewById(R.id.sendImage);
            divider = itemView.findViewById(R.id.divider);
        }

        /**
         * Dims only the action button and its icon; the name and area stay fully visible.
         */
        public void setAlpha(float alpha) {
            sendImage.setAlpha(alpha);
            actionButton.setAlpha(alpha);
        }
    }
}
