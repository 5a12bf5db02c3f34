/*
 * Shows one spy-report row per ArmyUnitType, reading the numbers from the hosting
 * SpyReportsActivity rather than from its own lists. The activity's getTabs value acts as a count
 * of revealed leading entries. A row whose position is below that count shows the unit amount and
 * strength, and any other row shows the no-info string. The context passed in must be a
 * SpyReportsActivity, or binding throws ClassCastException.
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
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class SpyReportMilitaryAdapter extends RecyclerView.Adapter<SpyReportMilitaryAdapter.ViewHolder> {

    private Context context;

    private LayoutInflater mInflater;

    public SpyReportMilitaryAdapter(Context context) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_spy_report_military, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The cast is repeated on each bind and depends on the constructor's context being the
        // activity itself.
        SpyReportsActivity activity = (SpyReportsActivity) context;

        holder.icon.setImageResource(getResourceIconForType(ArmyUnitType.values()[position]));

        // If getTabs returns 2, rows 0 and 1 show numbers and every later row shows no info. The
        // amount and strength both come from the same enum constant.
        if (activity.getTabs() > position) {
            holder.amount.setText(String.valueOf(activity
                    .getArmyUnitAmount(ArmyUnitType.values()[position])));

            holder.strength.setText(String.valueOf(activity
                    .getStrength(ArmyUnitType.values()[position])));
        } else {
            holder.amount.setText(activity.getString(R.string.spy_report_no_info));

            holder.strength.setText(activity.getString(R.string.spy_report_no_info));
        }
    }

    @Override
    public int getItemCount() {
        return ArmyUnitType.values().length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        OpenSansTextView amount;
        OpenSansTextView strength;

        public ViewHolder(View view) {
            super(view);

            icon = (ImageView) view.findViewById(R.id.icon);
            // The row layout's existing ids are reused: amount fills the first text view and
            // strength fills the second.
            amount = (OpenSansTextView) view.findViewById(R.id.playerCountryCasualties);
            strength = (OpenSansTextView) view.findViewById(R.id.hostileCountryCasualties);
        }
    }

    private int getResourceIconForType(ArmyUnitType type) {
        switch (type) {
            case SWORDSMAN:
                return R.drawable.ic_attack_infantry;
            case SPEARMAN:
                return R.drawable.ic_attack_sperarman;
            case ARCHER:
                return R.drawable.ic_attack_archer;
            case HORSEMAN:
                return R.drawable.ic_attack_rider;
            case WARSHIP:
                return R.drawable.ic_attack_warship;
            case SIEGE_WEAPON:
                return R.drawable.ic_attack_catapult;
        }
        return 0;
    }
}
