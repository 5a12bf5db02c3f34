/*
 * A two-row-per-campaign list: each military action is paired with a details row that opens or
 * closes on a tap and is always open on the map. Open state lives in a set of keys built from type
 * and unique id rather than in positions or objects, so it survives replacement of the list. Taps,
 * performClick and the daily refresh each notify only the odd details position of the affected
 * action and then ask the listener to redraw its compass. A row's button label depends on the
 * action type, and the button calls back through the listener.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.MilitaryAction;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The military campaigns list. Each action takes two positions: its row at 2 × i (view type 0) and
 * its details at 2 × i + 1 (view type 1, days left and progress), shown while the row is opened by
 * a tap. On the map (isMap) every row shows its details. The row's button acts on the campaign
 * through the listener, for the types MapController.onCancelMovementClicked handles.
 */
public class MilitaryCampaignsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row types alternate by position parity, so item count and index math below both rely on
     * exactly two positions per action.
     */
    private static final int TYPE_ROW = 0;
    private static final int TYPE_DETAILS = 1;

    public interface OnClickListener {
        void actionButtonClicked(MilitaryAction action);

        /**
         * Called when the list height changes because a row was opened or closed.
         */
        void configureCompassImage();
    }

    private final Context context;
    private final LayoutInflater mInflater;
    private final OnClickListener mListener;
    private final boolean isMap;
    /**
     * Replaced through setActionsList; positions computed below assume this list matches what the
     * RecyclerView last saw, so the caller must notify after each change.
     */
    private List<MilitaryAction> actions;
    /**
     * Opened rows, keyed by type and unique id, so they stay open when the list is rebuilt.
     */
    private final Set<String> opened = new HashSet<>();

    public MilitaryCampaignsAdapter(Context context, List<MilitaryAction> actions, OnClickListener listener, boolean isMap) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.mListener = listener;
        this.isMap = isMap;
        setActionsList(actions);
    }

    /**
     * A null list shows nothing. The caller notifies the change.
     */
    public void setActionsList(List<MilitaryAction> actions) {
        this.actions = actions == null ? new ArrayList<>() : actions;
    }

    /**
     * Type and unique id are joined by a colon, so equal ids of different campaign types give
     * different keys.
     */
    private static String key(MilitaryAction action) {
        return action.getType(false) + ":" + action.getUniqueId();
    }

    private boolean isOpened(MilitaryAction action) {
        // On the map, details count as open whatever the set holds.
        return isMap || opened.contains(key(action));
    }

    /**
     * Opens the details of this action, as a tap on its row would, when it is listed.
     */
    public void performClick(MilitaryAction action) {
        // Matches by key rather than by object, so a different instance of the same campaign still
        // opens its row; e.g. a match at index 3 redraws position 7. It only opens, never closes,
        // and does nothing at all when the action is not listed.
        for (int i = 0; i < actions.size(); i++) {
            if (key(actions.get(i)).equals(key(action))) {
                opened.add(key(action));
                notifyItemChanged(i * 2 + 1);
                mListener.configureCompassImage();
                return;
            }
        }
    }

    /**
     * Redraws the opened details, whose days left change every day.
     */
    public void showAdditionalRelative() {
        // Posts the notifications to the UI thread whichever thread calls this; closed details are
        // skipped because they render nothing.
        GameEngineController.runOnUiThread(() -> {
            for (int i = 0; i < actions.size(); i++) {
                if (isOpened(actions.get(i))) {
                    notifyItemChanged(i * 2 + 1);
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Even positions are rows and odd ones details, e.g. position 5 is the details of action
        // 2.
        return position % 2 == 0 ? TYPE_ROW : TYPE_DETAILS;
    }

    @Override
    public int getItemCount() {
        return actions.size() * 2;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_ROW) {
            return new RowHolder(mInflater.inflate(R.layout.rv_item_military_campaigns, parent, false));
        }
        return new DetailsHolder(mInflater.inflate(R.layout.rv_item_military_campaigns_additional, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Integer division sends both positions of a pair to the same action.
        final MilitaryAction action = actions.get(position / 2);
        if (holder instanceof RowHolder) {
            bindRow((RowHolder) holder, action);
        } else {
            bindDetails((DetailsHolder) holder, action);
        }
    }

    private void bindRow(RowHolder holder, final MilitaryAction action) {
        holder.campaignIcon.setImageResource(IconFactory.getCampaign(action.getType(false)));
        holder.campaignTitle.setText(StringsFactory.getMilitaryAction(action.getType(false)));
        holder.countryName.setText(action.getCountryName());
        holder.finishDate.setText(action.getFinishDate());

        int actionTitle = getActionTitle(action);
        // Visibility is set on both branches because a recycled holder may still carry the other
        // state.
        if (actionTitle == 0) {
            holder.actionButton.setVisibility(View.GONE);
        } else {
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setText(actionTitle);
            holder.actionButton.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    mListener.actionButtonClicked(action);
                }
            });
        }

        holder.itemRow.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // On the map the details are always open, so a tap changes nothing and the
                // listener is not called.
                if (isMap) {
                    return;
                }
                // Toggle: remove returns true when the row was open, closing it; otherwise it gets
                // opened.
                if (!opened.remove(key(action))) {
                    opened.add(key(action));
                }
                // Looks the action up again, since the bound position may be out of date after the
                // list changed; if it is gone, only the listener runs.
                int index = actions.indexOf(action);
                if (index >= 0) {
                    notifyItemChanged(index * 2 + 1);
                }
                mListener.configureCompassImage();
            }
        });
    }

    private void bindDetails(DetailsHolder holder, MilitaryAction action) {
        // A closed details row stays in the list, hidden with GONE, so the item count remains
        // twice the number of actions.
        if (!isOpened(action)) {
            holder.additionalRelative.setVisibility(View.GONE);
            return;
        }
        holder.additionalRelative.setVisibility(View.VISIBLE);
        // A negative days left is shown as 0.
        holder.daysLeft.setText(context.getString(R.string.production_info_title_days,
                String.valueOf(Math.max(action.getDaysLeft(), 0))));
        // Max is at least 1, and progress is the elapsed days, never below 0; e.g. 10 total days
        // with 4 left shows 6 of 10, and more days left than total shows 0.
        holder.campaignProgress.setMax(Math.max(action.getTotalDays(), 1));
        holder.campaignProgress.setProgress(Math.max(action.getTotalDays() - action.getDaysLeft(), 0));
    }

    /**
     * The button label for the types MapController.onCancelMovementClicked acts on, 0 for the
     * others: spies are sent against an enemy army, a colonization shows its details, and the
     * rest are called back.
     */
    private static int getActionTitle(MilitaryAction action) {
        // Types with no case here get 0, which hides the button in bindRow.
        switch (action.getType(false)) {
            case DEFENCE:
                return R.string.military_action_espionage;
            case COLONIZATION_PREPARATION:
            case COLONIZATION_ON_WAY:
            case COLONIZATION_EXPLORATION:
                return R.string.meetings_info_btn_details;
            case INVASION:
            case SABOTEUR:
            case ESPIONAGE:
            case DIPLOMACY_ASSET:
            case TRADE_ASSET:
            case DEFENSIVE_ALLIANCE:
            case ALLIED_ARMY:
            case ALLIED_ARMY_CAME:
            case ALLIED_ARMY_BOT:
            case ALLIED_ARMY_CAME_BOT:
                return R.string.cancel;
            default:
                return 0;
        }
    }

    /**
     * Views of the always-shown row; itemRow takes the open or close tap and actionButton the
     * action.
     */
    class RowHolder extends RecyclerView.ViewHolder {
        View itemRow;
        ImageView campaignIcon;
        OpenSansTextView campaignTitle;
        OpenSansTextView countryName;
        OpenSansTextView finishDate;
        OpenSansButton actionButton;

        RowHolder(@NonNull View itemView) {
            super(itemView);
            itemRow = itemView.findViewById(R.id.itemRow);
            campaignIcon = itemView.findViewById(R.id.campaignIcon);
            campaignTitle = itemView.findViewById(R.id.campaignTitle);
            countryName = itemView.findViewById(R.id.countryName);
            finishDate = itemView.findViewById(R.id.finishDate);
            actionButton = itemView.findViewById(R.id.actionButton);
        }
    }

    /**
     * Views of the details row; additionalRelative is the container shown or hidden as a whole.
     */
    class DetailsHolder extends RecyclerView.ViewHolder {
        View additionalRelative;
        OpenSansTextView daysLeft;
        ProgressBar campaignProgress;

        DetailsHolder(@NonNull View itemView) {
            super(itemView);
            additionalRelative = itemView.findViewById(R.id.additionalRelative);
            daysLeft = itemView.findViewById(R.id.daysLeft);
            campaignProgress = itemView.findViewById(R.id.campaignProgress);
        }
    }
}
