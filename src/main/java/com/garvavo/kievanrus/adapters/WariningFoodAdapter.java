/*
 * Shows a row of food icons, one for each drawable resource id in the supplied list, in list
 * order. Every row also sets its circle image to the same negative-population drawable. The
 * adapter keeps the caller's list reference, so its size decides how many rows are shown.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;

import java.util.ArrayList;

public class WariningFoodAdapter extends RecyclerView.Adapter<WariningFoodAdapter.VHItem> {

    private LayoutInflater mInflater;
    private ArrayList<Integer> foodList;

    public WariningFoodAdapter(Context context, ArrayList<Integer> foodList) {
        this.foodList = foodList;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public VHItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recycler_view_food_item, parent, false);
        return new VHItem(view);
    }

    @Override
    public void onBindViewHolder(VHItem holder, int position) {
        // List entries are passed straight to setImageResource, so each must be a valid drawable
        // id.
        holder.icon.setImageResource(foodList.get(position));
        holder.circle.setImageResource(R.drawable.ic_statistics_population_negative);
    }

    @Override
    public int getItemCount() {
        return foodList.size();
    }

    public class VHItem extends RecyclerView.ViewHolder {

        public ImageView icon, circle;

        public VHItem(View convertView) {
            super(convertView);
            icon = convertView.findViewById(R.id.foodIcon);
            circle = convertView.findViewById(R.id.circle);
        }
    }
}
