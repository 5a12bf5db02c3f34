/*
 * Lists a spy report's resource stocks in four sections, one row each: military building types,
 * fossil types, domestic types, and a final budget row. Icons and values come from the hosting
 * SpyReportsActivity, which the context must be. Each section works out a local enum index from
 * the overall position. Every row's reveal check goes through checkEnoughTabs, which offsets the
 * position by all army, fossil and domestic counts, so resource rows can only be revealed after
 * the tab counter has passed the rows before them.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.SpyReportsActivity;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class SpyReportResourcesAdapter extends RecyclerView.Adapter<SpyReportResourcesAdapter.ViewHolder> {

    private Context context;

    private LayoutInflater mInflater;

    public SpyReportResourcesAdapter(Context context) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_spy_report_resources, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SpyReportsActivity activity = (SpyReportsActivity) context;

        // The section bounds add up the enum lengths in the same order the rows are laid out.
        if (position < MilitaryBuildingType.values().length) {

            holder.icon.setImageResource(activity.getResourceIconForMilitaryType(MilitaryBuildingType.values()[position]));
            if (checkEnoughTabs(position, activity.getTabs()))
                holder.amount.setText(String.valueOf(activity.getMilitaryResources(MilitaryBuildingType.values()[position])));
            else
                holder.amount.setText(activity.getString(R.string.spy_report_no_info));

        } else if (position < MilitaryBuildingType.values().length + FossilBuildingType.values().length) {

            // Subtracting the military count maps the position into FossilBuildingType order.
            int tempPosition = position - MilitaryBuildingType.values().length;

            holder.icon.setImageResource(activity.getResourceIconForFossilType(FossilBuildingType.values()[tempPosition]));
            if (checkEnoughTabs(position, activity.getTabs()))
                holder.amount.setText(String.valueOf(activity.getFossilResources(FossilBuildingType.values()[tempPosition])));
            else
                holder.amount.setText(activity.getString(R.string.spy_report_no_info));

        } else if (position < MilitaryBuildingType.values().length + FossilBuildingType.values().length
                + DomesticBuildingType.values().length) {

            // Both earlier sections are subtracted, so the first domestic row gets index 0.
            int tempPosition = position - MilitaryBuildingType.values().length - FossilBuildingType.values().length;

            holder.icon.setImageResource(activity.getResourceIconForDomesticType(DomesticBuildingType.values()[tempPosition]));
            if (checkEnoughTabs(position, activity.getTabs()))
                holder.amount.setText(String.valueOf(activity.getDomesticResources(DomesticBuildingType.values()[tempPosition])));
            else
                holder.amount.setText(activity.getString(R.string.spy_report_no_info));

        } else { // Budget

            // Only positions at or past the three sections combined reach this branch, and
            // getItemCount allows exactly one such row.
            holder.icon.setImageResource(R.drawable.ic_report_gold);
            if (checkEnoughTabs(position, activity.getTabs()))
                holder.amount.setText(String.valueOf(activity.getBudget()));
            else
                holder.amount.setText(activity.getString(R.string.spy_report_no_info));

        }
    }

    @Override
    public int getItemCount() {
        // The final +1 is the budget row; dropping it would hide the budget.
        return MilitaryBuildingType.values().length + FossilBuildingType.values().length +
                DomesticBuildingType.values().length + 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        OpenSansTextView amount;

        public ViewHolder(View view) {
            super(view);

            icon = (ImageView) view.findViewById(R.id.icon);
            // Only the amount text view is bound, and this layout's existing id is reused for it.
            amount = (OpenSansTextView) view.findViewById(R.id.playerCountryCasualties);
        }
    }


    /**
     * With 6 army, 3 fossil and 4 domestic types, resource row 0 needs a tab count above 13, and
     * each later row needs one more.
     */
    private boolean checkEnoughTabs(int position, int tabsCount) {
        return tabsCount > position + ArmyUnitType.values().length + FossilBuildingType.values().length
                + DomesticBuildingType.values().length;
    }
}
