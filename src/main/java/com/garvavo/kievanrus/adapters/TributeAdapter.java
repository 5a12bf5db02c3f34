/*
 * Shows one row per population segment, in the fixed order of menuItemTypes, with a SeekBar for
 * the tribute level and a label for the income per day. tributes is shared with the caller and
 * written when a drag ends. The context, when it implements TributeChangedListener, may reject the
 * new level, and then the bar and map are reverted. New per-day figures arrive through
 * updateTributePerDay; the map overload holds back its refresh while a drag runs, using
 * updateWithTracking and updateWithDate.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.interfaces.TributeChangedListener;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

public class TributeAdapter extends RecyclerView.Adapter<TributeAdapter.ViewHolder> {

    /**
     * Fixed row order: position n shows the n-th type, and both maps need an entry for each of
     * these six types or binding fails on a null value.
     */
    private static final ArrayList<PopulationSegmentType> menuItemTypes = new ArrayList<>();

    private LayoutInflater mInflater;

    private Map<PopulationSegmentType, Integer> tributes;
    private Map<PopulationSegmentType, BigDecimal> tributesPerDay;
    /**
     * updateWithTracking is true between the start and stop of a drag; updateWithDate records that
     * a per-day refresh arrived meanwhile and must run when the drag ends.
     */
    private boolean updateWithTracking;
    private boolean updateWithDate;

    static {
        menuItemTypes.add(PopulationSegmentType.PEASANTS);
        menuItemTypes.add(PopulationSegmentType.ARTISANS);
        menuItemTypes.add(PopulationSegmentType.WARRIORS);
        menuItemTypes.add(PopulationSegmentType.MERCHANTS);
        menuItemTypes.add(PopulationSegmentType.SPIES);
        menuItemTypes.add(PopulationSegmentType.SABOTEURS);
    }

    public TributeAdapter(Context context, Map<PopulationSegmentType, Integer> tributes,
                          Map<PopulationSegmentType, BigDecimal> tributesPerDay) {
        this.mInflater = LayoutInflater.from(context);
        this.tributes = tributes;
        this.tributesPerDay = tributesPerDay;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_tribute, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PopulationSegmentType type = menuItemTypes.get(position);
        holder.type = type;

        holder.tributeLevel.setThumb(GameEngineController.getDrawable(getResourceIconForType(type)));
        holder.tributeLevel.setThumbOffset(12);
        // The first call sets a value that always differs from the target (level 3 gives 2, level
        // 0 gives 1), so the second setProgress is always a real change.
        holder.tributeLevel.setProgress(Math.abs(tributes.get(type) - 1));
        holder.tributeLevel.setProgress(tributes.get(type));
        holder.segmentTitle.setText(StringsFactory.getPopulationTitle(type));
        BigDecimal pendingTribute = tributesPerDay.get(type);
        // Zero is rounded to scale 0 so it prints without decimals, in grey.
        if (pendingTribute.compareTo(BigDecimal.ZERO) == 0) {
            pendingTribute = pendingTribute.setScale(0, BigDecimal.ROUND_HALF_UP);
            holder.tributePerDay.setText(NumberHelp.get(pendingTribute));
            holder.tributePerDay.setTextColor(GameEngineController.getContext().getResources()
                    .getColor(R.color.colorDarkGrey));
        } else if (pendingTribute.compareTo(BigDecimal.ONE) < 0 &&
                pendingTribute.compareTo(BigDecimal.ZERO) > 0) {
            // Amounts strictly between 0 and 1 would round to 0 or 1, so they show as "<1"
            // instead.
            holder.tributePerDay.setText("<1");
            holder.tributePerDay.setTextColor(GameEngineController.getContext().getResources()
                    .getColor(R.color.colorDarkGreen));
        } else {
            // Everything else is rounded half up, e.g. 2.5 shows as +3; the sign goes after the
            // number in right-to-left layouts.
            pendingTribute = pendingTribute.setScale(0, BigDecimal.ROUND_HALF_UP);
            String roundedText;
            if (GameEngineController.isRtl()) {
                roundedText = NumberHelp.get(pendingTribute).concat("+");
            } else {
                roundedText = "+".concat(NumberHelp.get(pendingTribute));
            }
            holder.tributePerDay.setText(roundedText);
            holder.tributePerDay.setTextColor(GameEngineController.getContext().getResources()
                    .getColor(R.color.colorDarkGreen));
        }
    }

    @Override
    public int getItemCount() {
        return menuItemTypes.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        PopulationSegmentType type;
        OpenSansTextView segmentTitle;
        SeekBar tributeLevel;
        OpenSansTextView tributePerDay;
        /**
         * Progress when the drag began, used to put the bar back if the change is rejected.
         */
        int currentPos;

        public ViewHolder(View view) {
            super(view);
            segmentTitle = (OpenSansTextView) view.findViewById(R.id.segmentTitle);
            tributeLevel = (SeekBar) view.findViewById(R.id.tributeLevel);
            tributePerDay = (OpenSansTextView) view.findViewById(R.id.tributeValue);
            tributeLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    currentPos = seekBar.getProgress();
                    updateWithTracking = true;
                }

                // The new level is stored in tributes before the listener is asked. A false answer
                // shows the negative budget growth message, restores the bar to currentPos, and
                // stores and reports that level again.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();

                    tributes.remove(type);
                    tributes.put(type, progress);
                    TributeChangedListener listener = null;
                    // Without a TributeChangedListener context nothing can reject the change, and
                    // it stands.
                    if (GameEngineController.getContext() instanceof  TributeChangedListener) {
                        listener = (TributeChangedListener) GameEngineController.getContext();
                    }
                    if (listener != null && !listener.tributeChanged(progress, type)) {
                        GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil()
                                .mes(R.string.dialog_negative_budget_growth).get());

                        seekBar.setProgress(currentPos);
                        progress = seekBar.getProgress();

                        tributes.remove(type);
                        tributes.put(type, progress);
                        listener.tributeChanged(progress, type);
                    }

                    // When InteractiveController reports a nonzero step, the finished drag is
                    // passed on to it through approveAction and uiLoaded.
                    if (InteractiveController.getInstance().getStep() != 0) {
                        InteractiveController.getInstance().approveAction();
                        InteractiveController.getInstance().uiLoaded(null);
                    }

                    // A per-day refresh that came in during the drag runs now; rebinding mid-drag
                    // would have reset the bar to the level still stored in tributes.
                    if (updateWithDate) {
                        updateWithDate = false;
                        GameEngineController.runOnUiThread(() ->
                                TributeAdapter.this.notifyDataSetChanged());
                    }
                    updateWithTracking = false;
                }
            });
        }
    }

    /**
     * Replaces one segment's figure, refreshes at once even mid-drag, and tells UpdatesListener
     * the base budget changed.
     */
    public void updateTributePerDay(BigDecimal tributePerDay, PopulationSegmentType type) {
        tributesPerDay.remove(type);
        tributesPerDay.put(type, tributePerDay);

        GameEngineController.runOnUiThread(this::notifyDataSetChanged);
        UpdatesListener.baseBudgetUpdated();
    }

    /**
     * Swaps in a whole new map, kept as given; during a drag the refresh is only flagged, and
     * onStopTrackingTouch runs it.
     */
    public void updateTributePerDay(Map<PopulationSegmentType, BigDecimal> newTributesPerDay) {
        tributesPerDay = newTributesPerDay;
        if (updateWithTracking) {
            updateWithDate = true;
        } else {
            GameEngineController.runOnUiThread(this::notifyDataSetChanged);
        }
    }

    /**
     * Picks the slider thumb drawable for each of the six listed segments; any other type yields
     * 0.
     */
    private int getResourceIconForType(PopulationSegmentType type) {
        int resource = 0;
        switch (type) {
            case PEASANTS:
                resource = R.drawable.sl_peasants;
                break;
            case ARTISANS:
                resource = R.drawable.sl_artisans;
                break;
            case WARRIORS:
                resource = R.drawable.sl_warriors;
                break;
            case MERCHANTS:
                resource = R.drawable.sl_merchants;
                break;
            case SPIES:
                resource = R.drawable.sl_spies;
                break;
            case SABOTEURS:
                resource = R.drawable.sl_saboteurs;
                break;
            default:
                break;
        }

        return resource;
    }
}
