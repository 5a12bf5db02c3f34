/*
 * Lists fossil building types first and then domestic building types, one row each, with icons and
 * counts taken from the hosting SpyReportsActivity. Whether a row is revealed uses the same
 * getTabs counter as the army rows, offset by the number of ArmyUnitType constants. As a result,
 * production rows can only become revealed after every army row is. The context must be a
 * SpyReportsActivity.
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
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class SpyReportProductionAdapter extends RecyclerView.Adapter<SpyReportProductionAdapter.ViewHolder> {

    private Context context;

    private LayoutInflater mInflater;

    public SpyReportProductionAdapter(Context context) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_spy_report_production, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SpyReportsActivity activity = (SpyReportsActivity) context;

        if (position < FossilBuildingType.values().length) {

            holder.icon.setImageResource(activity.getResourceIconForFossilType(FossilBuildingType.values()[position]));

            // With A army types, fossil row p is revealed only when getTabs() > A + p.
            if (activity.getTabs() > ArmyUnitType.values().length + position) {
                holder.amount.setText(String.valueOf(activity.getFossilBuildings(FossilBuildingType.values()[position])));
            } else {
                // This overload of setText takes a string resource id and resolves it to text.
                holder.amount.setText(R.string.spy_report_no_info);
            }
        } else { // Domestic Building Type

            // Converts the overall row position into an index within DomesticBuildingType, because
            // the first rows belong to fossil types.
            int tempPosition = position - FossilBuildingType.values().length;

            holder.icon.setImageResource(activity.getResourceIconForDomesticType(DomesticBuildingType.values()[tempPosition]));

            // The original position is used, not tempPosition, so the threshold keeps counting on
            // from where the fossil rows stopped.
            if (activity.getTabs() > position + ArmyUnitType.values().length) {
                holder.amount.setText(String.valueOf(activity.getDomesticBuildings(DomesticBuildingType.values()[tempPosition])));
            } else {
                holder.amount.setText(R.string.spy_report_no_info);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The two enum lengths add up because the rows of both sections share a single list.
        return FossilBuildingType.values().length + DomesticBuildingType.values().length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        OpenSansTextView amount;

        public ViewHolder(View view) {
            super(view);

            icon = (ImageView) view.findViewById(R.id.icon);
            // Only the amount text view is bound; this layout needs no strength column.
            amount = (OpenSansTextView) view.findViewById(R.id.playerCountryCasualties);
        }
    }

}
