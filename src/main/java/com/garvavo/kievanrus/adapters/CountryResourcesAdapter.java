/*
 * Shows fossil resource icons in a list that either holds exactly the given items or, by default,
 * repeats them without end. In repeating mode getItemCount reports Integer.MAX_VALUE and
 * onBindViewHolder wraps each position back into the list with a modulo, so one list backs every
 * cycle. setAllItemVisible picks the mode, and null entries are kept as invisible spacer cells.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.factories.IconFactory;

import java.util.List;

public class CountryResourcesAdapter extends RecyclerView.Adapter<CountryResourcesAdapter.ViewHolder> {

    private List<FossilBuildingType> availableFossilResources;
    private Context mContext;
    private boolean isSmallItems;
    /**
     * Defaults to false, so the adapter repeats endlessly until setAllItemVisible(true) is called.
     */
    private boolean allItemVisible;

    public CountryResourcesAdapter(Context context, List<FossilBuildingType> availableFossilResources,
                                   boolean isSmallItems) {
        this.mContext = context;
        this.availableFossilResources = availableFossilResources;
        this.isSmallItems = isSmallItems;
    }

    public void setAllItemVisible(boolean allItemVisible) {
        this.allItemVisible = allItemVisible;
        // The nulls go into the very list object the caller passed in, and each call with false
        // appends another pair.
        if (!allItemVisible) {
            // two empty slots separate the repeats of the endless list
            this.availableFossilResources.add(null);
            this.availableFossilResources.add(null);
        }
    }

    public void setResources(List<FossilBuildingType> availableFossilResources) {
        // The new list is used as is, so it has no spacer slots unless setAllItemVisible(false)
        // runs again.
        this.availableFossilResources = availableFossilResources;
        notifyDataSetChanged();
    }

    public List<FossilBuildingType> getResources() {
        return availableFossilResources;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(mContext);
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        ImageView imageView = (ImageView) holder.itemView;
        // Example with [A, B, null, null]: position 9 maps to 9 % 4 = 1, so B is shown.
        int positionInList = position % availableFossilResources.size();
        imageView.setImageResource(IconFactory.getResourceReport(availableFossilResources.get(positionInList)));
        if (availableFossilResources.get(positionInList) == null) {
            // INVISIBLE, unlike GONE, keeps the spacer's space in the layout.
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            if (isSmallItems) {

                // Small items are 1.2 times the font_large dimension, e.g. 40 px becomes 48;
                // otherwise no layout params are set here.
                int size = (int) (mContext.getResources().getDimension(R.dimen.font_large) * 1.2);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                imageView.setLayoutParams(params);
            }
        }

    }

    @Override
    public int getItemCount() {
        return allItemVisible ? availableFossilResources.size() : Integer.MAX_VALUE;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
