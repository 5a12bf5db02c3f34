/*
 * Shows a collapsible strip of army power figures for the 3D battle screen. While visible is
 * false, getItemCount reports 1, so only the first figure shows. Tapping any row flips visible and
 * refreshes the list, which expands it to all figures or collapses it again. While expanded, each
 * bind installs a touch listener on the activity content, so the next touch anywhere collapses the
 * strip through Map3DActivity.instance.closeRecycler. isStart only chooses between two row
 * layouts.
 */
package com.garvavo.kievanrus.adapters;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers3DBattle.Interactive3DController;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;
import java.util.ArrayList;

public class War3dPowerAdapter extends RecyclerView.Adapter<War3dPowerAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    /**
     * Figure 0 is the summary shown when collapsed; figures 1 to 3 pair with the infantry, horse
     * and warship icons in getImage.
     */
    private ArrayList<BigInteger> count;

    /**
     * Read by getItemCount and onBindViewHolder and toggled by row clicks; external code may also
     * set it directly.
     */
    public boolean visible;

    Map3DActivity mContext;

    private boolean isStart;

    public War3dPowerAdapter(Map3DActivity context, ArrayList<BigInteger> count, boolean isStart) {
        this.mInflater = LayoutInflater.from(context);
        this.count = count;
        this.isStart = isStart;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        // Both layouts get the same row height, one fiftieth of the screen height; for example, a
        // 1920-pixel screen gives 38-pixel rows.
        if(isStart) {
            view = mInflater.inflate(R.layout.rv_item_war3d_power_start, parent, false);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = DisplayMetricsHelper.getScreenHeight() / 50;
            view.setLayoutParams(params);
        } else  {
            view = mInflater.inflate(R.layout.rv_item_war3d_power_end, parent, false);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = DisplayMetricsHelper.getScreenHeight() / 50;
            view.setLayoutParams(params);
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.itemView.setVisibility(View.VISIBLE);
        // The listener removes itself on its first touch and returns true, consuming that touch.
        // Binding several rows while expanded just replaces the same single listener.
        if(visible) {
            mContext.getActivityContent().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mContext.getActivityContent().setOnTouchListener(null);
                    if(Map3DActivity.instance != null) {
                        Map3DActivity.instance.closeRecycler();
                    }
                    return true;
                }
            });
        }

        holder.itemView.setOnClickListener(view -> {
            // Taps are ignored while the 3D tutorial is running, so the strip keeps its current
            // state.
            if(!Interactive3DController.ourInstance().isTutorialStart) {
                visible = !visible;

                // Refreshing makes getItemCount switch between 1 and the full size, which is what
                // actually expands or collapses the rows.
                GameEngineController.runOnUiThread(War3dPowerAdapter.this::notifyDataSetChanged);
                // On collapse, the outside-touch listener is removed, so it cannot fire again once
                // the strip is already closed.
                if(!visible) {

                    if(Map3DActivity.instance != null) {
                        Map3DActivity.instance.closeRecycler();
                    }

                    mContext.getActivityContent().setOnTouchListener(null);
                }
            }
        });

        holder.text.setText(String.valueOf(count.get(position)));
        holder.icon.setImageResource(getImage(position));

        // The first and last rows hide their divider; with three or more figures, only the middle
        // rows show one.
        if( position == 0 || position == count.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        holder.icon.setImageResource(getImage(position));

        // Only the first row shows the arrow. INVISIBLE keeps the arrow's space, so the rows stay
        // aligned.
        if(position == 0) {
            holder.arrow.setVisibility(View.VISIBLE);
        } else {
            holder.arrow.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        if(visible) {
            return count.size();
        } else {
            return 1;
        }
    }

    /**
     * Positions 1 to 3 have unit icons; position 0 and any position past 3 fall back to the power
     * icon.
     */
    public int getImage(int position) {
        switch(position) {
            default: return R.drawable.ic_war3d_small_power;
            case 1: return R.drawable.ic_war3d_small_infantry;
            case 2: return R.drawable.ic_war3d_small_horse;
            case 3: return R.drawable.ic_war3d_small_warship;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        OpenSansTextView text;
        View divider;
        ImageView arrow;

        public ViewHolder(final View convertView) {
            super(convertView);
            icon = convertView.findViewById(R.id.icon);
            text = convertView.findViewById(R.id.text);
            divider = convertView.findViewById(R.id.divider);
            arrow = convertView.findViewById(R.id.arrow);
        }

    }
}
