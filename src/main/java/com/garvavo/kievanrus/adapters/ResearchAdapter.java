/*
 * Shows one research row for each of three industries: military, fossil and food. Each bind reads
 * the row's level and remaining research days from the game engine's shared ResearchController. A
 * row with research finished shows the research button, which confirms through
 * InteractiveController and then passes the industry to the caller's listener. A row with research
 * still running hides that button and shows the end date. Both the instant-build icon and a tap on
 * the row then post an INSTANT_BUILD event carrying the industry name and a true flag.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.ResearchController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;

public class ResearchAdapter extends RecyclerView.Adapter<ResearchAdapter.ViewHolder> {

    /**
     * The order of this static list fixes each row's position, so position 0 is military, 1 is
     * fossil and 2 is food. It also fixes the item count at three.
     */
    private static final ArrayList<IndustryType> menuItemTypes;

    static {
        menuItemTypes = new ArrayList<>();
        menuItemTypes.add(IndustryType.MILITARY);
        menuItemTypes.add(IndustryType.FOSSIL);
        menuItemTypes.add(IndustryType.FOOD);
    }

    private LayoutInflater mInflater;

    private OnClickListener mListener;

    public ResearchAdapter(Context context, OnClickListener clickListener) {
        this.mInflater = LayoutInflater.from(context);
        this.mListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_research, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // About 100 ms after the holder is created, the research button's text is replaced with
        // the "improve" title, whatever text the inflated layout gave it.
        TimerController.postDelayed(
                () -> viewHolder.researchButton.setText(R.string.research_btn_title_improve),
                100
        );
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        IndustryType type = menuItemTypes.get(position);
        // The title is set at once a few lines below and then set to the same string again 20 ms
        // later through TimerController.
        TimerController.postDelayed(
                () -> holder.industryTitle.setText(StringsFactory.getResearch(type)),
                20
        );
        ResearchController controller =
                GameEngineController.getInstance().getResearchController();
        holder.industryIcon.setImageResource(getResourceIconForType(type));
        holder.industryTitle.setText(StringsFactory.getResearch(type));
        holder.levelInfo.setText(String.valueOf(controller.getLevelForType(type)));

        // Research counts as running while days left is above zero. Every branch sets all three
        // visibilities, so a recycled holder never keeps state from the industry it showed before.
        if (controller.getDaysLeftForType(type) > 0) {
            holder.researchButton.setVisibility(View.GONE);
            holder.buildTime.setText(controller.getEndDate(type));
            holder.buildTime.setVisibility(View.VISIBLE);
            holder.buildInstantButton.setVisibility(View.VISIBLE);
        } else {
            holder.researchButton.setVisibility(View.VISIBLE);
            holder.buildTime.setVisibility(View.GONE);
            holder.buildInstantButton.setVisibility(View.GONE);
        }

        // The listener runs after approveAction, so the caller receives the industry only once the
        // interaction has been confirmed.
        holder.researchButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                InteractiveController.getInstance().approveAction();
                mListener.researchItemClicked(type);
            }
        });

        // The row's own tap is bound on every bind, but it re-checks days left at click time. A
        // tap after the research has finished therefore posts nothing.
        holder.itemView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                if (controller.getDaysLeftForType(type) > 0) {
                    GameEngineController.onEvent(EventType.INSTANT_BUILD, new BundleUtil().type(type.name()).bool(true).get());
                }
            }
        });

        holder.buildInstantButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                GameEngineController.onEvent(EventType.INSTANT_BUILD, new BundleUtil().type(type.name()).bool(true).get());
            }
        });


    }

    @Override
    public int getItemCount() {
        return menuItemTypes.size();
    }

    /**
     * FOOD, and any other IndustryType not named here, falls through to the food icon.
     */
    private int getResourceIconForType(IndustryType resourceType) {
        switch (resourceType) {
            case FOSSIL:
                return R.drawable.ic_production_mountain;
            case MILITARY:
                return R.drawable.ic_production_military;
            default:
                return R.drawable.ic_production_food;
        }
    }

    /**
     * Receives the industry whose research button was pressed.
     */
    public interface OnClickListener {
        void researchItemClicked(IndustryType type);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView industryIcon;
        OpenSansTextView industryTitle;
        OpenSansButton researchButton;
        OpenSansTextView levelInfo;
        OpenSansTextView buildTime;
        ImageView buildInstantButton;


        public ViewHolder(View itemView) {
            super(itemView);
            industryIcon = itemView.findViewById(R.id.storageIcon);
            industryTitle = itemView.findViewById(R.id.industryTitle);
            researchButton = itemView.findViewById(R.id.researchButton);
            levelInfo = itemView.findViewById(R.id.levelInfo);
            buildTime = itemView.findViewById(R.id.buildTime);
            buildInstantButton = itemView.findViewById(R.id.buildInstantButton);
        }
    }
}
