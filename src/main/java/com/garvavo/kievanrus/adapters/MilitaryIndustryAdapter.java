/*
 * RecyclerView adapter for the military industry screen, with one row for each of six building
 * types in a fixed order. Each bind reads the PlayerCountry singleton to show the type's stock
 * rounded to a whole number, label the button start or pause, and colour the row. A green gradient
 * marks production running, red marks too few resources, and the standard gradient marks idle. The
 * start button reads the production state again when tapped and either stops production or checks
 * the cost before starting it and adding the type to the controller's queue. The info button and
 * the round icon both pass the type to the listener.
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
import com.garvavo.kievanrus.controllers.MilitaryResourcesController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.MilitaryBuildFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class MilitaryIndustryAdapter extends RecyclerView.Adapter<MilitaryIndustryAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private Context context;
    private OnClickListener mListener;

    /**
     * Static list shared by every adapter instance; an adapter position is an index into it, so
     * the adapter always shows these six rows.
     */
    private static final ArrayList<MilitaryBuildingType> menuItemTypes;

    static {
        menuItemTypes = new ArrayList<>();
        menuItemTypes.add(MilitaryBuildingType.SHIELD);
        menuItemTypes.add(MilitaryBuildingType.HELMET);
        menuItemTypes.add(MilitaryBuildingType.SHIP);
        menuItemTypes.add(MilitaryBuildingType.BOW);
        menuItemTypes.add(MilitaryBuildingType.SPEAR);
        menuItemTypes.add(MilitaryBuildingType.SWORD);
    }

    public interface OnClickListener {
        void infoClicked(MilitaryBuildingType type);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView buildTypeIcon, buildRound;
        OpenSansTextView buildCount;
        OpenSansButton startButton;
        ImageView infoButton;
        ImageView instantButton;
        View backGroundGradient;

        public ViewHolder(View itemView) {
            super(itemView);
            buildTypeIcon = itemView.findViewById(R.id.buildTypeIcon);
            buildRound = itemView.findViewById(R.id.buildRound);
            buildCount = itemView.findViewById(R.id.buildCount);
            startButton = itemView.findViewById(R.id.startButton);
            infoButton = itemView.findViewById(R.id.infoButton);
            instantButton = itemView.findViewById(R.id.buildInstantButton);
            backGroundGradient = itemView.findViewById(R.id.backGroundGradient);
            // Forced visible on every holder, since this row layout is inflated with these views
            // shown.
            buildCount.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);
        }
    }

    public MilitaryIndustryAdapter(Context context, OnClickListener listener) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View menuItem = mInflater.inflate(R.layout.rv_item_build_round, parent, false);
        return new ViewHolder(menuItem);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int item) {
        MilitaryBuildingType type = menuItemTypes.get(item);

        holder.buildTypeIcon.setImageResource(IconFactory.getResourceReport(type));

        PlayerCountry playerCountry = PlayerCountry.getInstance();

        // The stock is rounded to zero decimals with half-up rounding before NumberHelp formats
        // it, so 12.5 shows 13 and 12.49 shows 12.
        holder.buildCount.setText(NumberHelp.get(playerCountry.getResourcesByType(type).setScale(0, BigDecimal.ROUND_HALF_UP)));

        // The button label follows the production state at bind time: pause while producing, start
        // otherwise.
        if (playerCountry.getMilitaryResources().isProduce(type)) {
            holder.startButton.setText(context.getResources().getString(R.string.pause));
        } else {
            holder.startButton.setText(context.getResources().getString(R.string.party_start));
        }

        // There are three states. Producing gets green, not producing and short of resources gets
        // red, and otherwise the instant button is hidden and the standard gradient is shown.
        if (playerCountry.getMilitaryResources().isProduce(type)) {
            resourceProduceStatus(true, holder);
        } else if (playerCountry.getMilitaryResources().isNotEnoughResourceToProduce(type)) {
            resourceProduceStatus(false, holder);
        } else {
            holder.instantButton.setVisibility(View.GONE);
            holder.backGroundGradient.setBackground(GameEngineController.getDrawable(
                    R.drawable.radial_shape_standard_military_industry));
        }

        holder.startButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The state is read again at tap time instead of relying on what was true at bind
                // time.
                if (playerCountry.getMilitaryResources().isProduce(type)) {
                    // Stopping resets the row to idle, with the start label, a hidden instant
                    // button and the standard gradient.
                    playerCountry.getMilitaryResources().stopProduce(type, 0);
                    holder.startButton.setText(context.getResources().getString(R.string.party_start));
                    holder.instantButton.setVisibility(View.GONE);
                    holder.backGroundGradient.setBackground(GameEngineController
                            .getDrawable(R.drawable.radial_shape_standard_military_industry));
                } else {
                    // The per-second progress is 1 divided by the build time, rounded to two
                    // places half-even, so a build time of 8 gives 0.125, which becomes 0.12. A
                    // build time of zero makes divide throw ArithmeticException.
                    BigDecimal oneSecondProgress = BigDecimal.ONE.divide(MilitaryResourcesController.getInstance().getBuildTime(type), 2, RoundingMode.HALF_EVEN);
                    ResourceCostAdapter resourcesAdapter = new ResourceCostAdapter(GameEngineController.getContext(), oneSecondProgress);
                    // The adapter is built only to check whether the player holds the type's build
                    // cost.
                    resourcesAdapter.addResource(MilitaryBuildFactory.costBuild(type));
                    // Production starts, the label flips to pause and the type joins the
                    // controller's queue only when every cost resource is on hand.
                    if (resourcesAdapter.isHaveAllResource()) {
                        playerCountry.getMilitaryResources().startProduction(type);
                        holder.startButton.setText(context.getResources().getString(R.string.pause));
                        GameEngineController.getInstance().getMilitaryResourcesController().addToQueue(type);
                        resourceProduceStatus(true, holder);

                    } else {
                        // When resources are short, an info event with the not-enough-resources
                        // message is raised, production is stopped and the row turns red.
                        GameEngineController.onEvent(EventType.EVENT_INFO,
                                new BundleUtil().mes(R.string.production_military_not_enough_resources_dialog)
                                        .get());
                        playerCountry.getMilitaryResources().stopProduce(type, 2);
                        resourceProduceStatus(false, holder);

                    }
                }
            }
        });

        holder.infoButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                mListener.infoClicked(type);
            }
        });

        // Tapping the round icon does the same as the info button but goes through a plain click
        // listener.
        holder.buildRound.setOnClickListener(v -> mListener.infoClicked(type));
    }

    /**
     * Both branches make the instant button visible; only its icon and the gradient differ, with
     * play and green for true and pause and red for false.
     */
    private void resourceProduceStatus(boolean isEnough, ViewHolder viewHolder) {
        if (isEnough) {
            viewHolder.instantButton.setVisibility(View.VISIBLE);
            viewHolder.instantButton.setImageDrawable(GameEngineController.getDrawable(R.drawable.ic_military_resource_play));
            viewHolder.backGroundGradient.setBackground(GameEngineController.getDrawable(R.drawable.radial_shape_green_gradient));
        } else {
            viewHolder.instantButton.setVisibility(View.VISIBLE);
            viewHolder.instantButton.setImageDrawable(GameEngineController.getDrawable(R.drawable.ic_military_resource_pause));
            viewHolder.backGroundGradient.setBackground(GameEngineController.getDrawable(R.drawable.radial_shape_red_gradient));
        }
    }

    @Override
    public int getItemCount() {
        // Always six, the size of the static type list.
        return menuItemTypes.size();
    }
}
