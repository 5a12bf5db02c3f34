/*
 * Shows the six military production laws as RecyclerView rows built from the same rv_item_law
 * layout as the economic list. Each bind reads the current military law from GameEngineController
 * and turns it into a row index with a switch matching the order of menuItemTypes. That row is
 * shown at full opacity with the chosen label, while the others are dimmed. The info button builds
 * its text locally in getStringForType from per-level multipliers converted into whole
 * percentages, and tapping a row passes only the law to chooseMilitaryLawClicked. The adapter
 * keeps no selection state of its own; the highlight comes from the game's laws on each bind.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.LawMilitaryType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.util.ArrayList;

public class LawMilitaryAdapter extends RecyclerView.Adapter<LawMilitaryAdapter.ViewHolder> {

    /**
     * Rows ONE through SIX in order; the indices here must match the hard-coded values in the
     * onBindViewHolder switch.
     */
    private static final ArrayList<LawMilitaryType> menuItemTypes;

    static  {
        menuItemTypes = new ArrayList<>();
        menuItemTypes.add(LawMilitaryType.IMPROVED_MILITARY_PRODUCTION_ONE);
        menuItemTypes.add(LawMilitaryType.IMPROVED_MILITARY_PRODUCTION_TWO);
        menuItemTypes.add(LawMilitaryType.IMPROVED_MILITARY_PRODUCTION_THREE);
        menuItemTypes.add(LawMilitaryType.IMPROVED_MILITARY_PRODUCTION_FOUR);
        menuItemTypes.add(LawMilitaryType.IMPROVED_MILITARY_PRODUCTION_FIVE);
        menuItemTypes.add(LawMilitaryType.IMPROVED_MILITARY_PRODUCTION_SIX);
    }

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Invoked without a null check on each tap, so a non-null listener must be supplied.
     */
    private OnClickListener mListener;

    public LawMilitaryAdapter(Context context, OnClickListener listener) {
        this.mInflater = LayoutInflater.from(context);
        this.mListener = listener;
        this.mContext = context;
    }

    @Override
    @NonNull
    public LawMilitaryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_law, parent, false);
        return new LawMilitaryAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LawMilitaryAdapter.ViewHolder holder, int position) {
        LawMilitaryType data = menuItemTypes.get(position);

        KievanLog.log("onBindViewHolder: MIL "+ position);


        holder.lawIcon.setImageResource(IconFactory.getLaw(data));
        holder.lawTitle.setText(StringsFactory.getTitleMilitaryImproved(data));

        // Queried on each bind; a null law would make the switch throw NullPointerException.
        LawMilitaryType currentLaw = GameEngineController.getInstance().getLawsController().getLaws().getCurrentMilitaryLaw();
        KievanLog.log("onBindViewHolder:CurrentLaw MIL "+ currentLaw);
        // Stays -1 only for a law outside the six cases, which leaves all rows dimmed; with
        // IMPROVED_MILITARY_PRODUCTION_FOUR current, current is 3 and the fourth row is
        // highlighted.
        int current = -1;
        switch (currentLaw) {
            case IMPROVED_MILITARY_PRODUCTION_ONE:
                current = 0;
                break;

            case IMPROVED_MILITARY_PRODUCTION_TWO:
                current = 1;
                break;

            case IMPROVED_MILITARY_PRODUCTION_THREE:
                current = 2;
                break;

            case IMPROVED_MILITARY_PRODUCTION_FOUR:
                current = 3;
                break;

            case IMPROVED_MILITARY_PRODUCTION_FIVE:
                current = 4;
                break;

            case IMPROVED_MILITARY_PRODUCTION_SIX:
                current = 5;
                break;

        }
        // Every visual property is set in both branches because recycled holders may still carry
        // the state of another row.
        if (position == current) {
            holder.setAlpha(1.0f);
            holder.infoButton.setImageResource(R.drawable.btn_info);
            holder.lawChoose.setText(R.string.law_choose_item_chosen);
        } else {
            holder.setAlpha(0.5f);
            holder.infoButton.setImageResource(R.drawable.btn_info_grey);
            holder.lawChoose.setText(mContext.getString(R.string.law_dialog_btn_title_select).toLowerCase());
        }
        // The text is rebuilt on every tap rather than cached.
        holder.infoButton.setOnClickListener(v -> {
            String message = getStringForType(data);
            mListener.infoClicked(message);
        });
        // Unlike the economic adapter, only the law is reported, not the row position.
        holder.itemView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                mListener.chooseMilitaryLawClicked(data);
                delayedReset();
            }
        });
    }

    @Override
    public int getItemCount() {
        return menuItemTypes.size();
    }

    public interface OnClickListener {
        void chooseMilitaryLawClicked(LawMilitaryType data);
        void infoClicked(String message);
    }

    /**
     * Converts each level's pair of multipliers into whole-number percentage changes and formats
     * them into the two military dialog strings, joined by a comma and a line break. Example: SIX
     * gives (1.5 - 1) * 100 = 50.0 and (0.40 - 1) * 100 = -60.0, passed on as 50 and -60.
     */
    private String getStringForType(LawMilitaryType type) {
        // Both stay zero for any type outside the six cases.
        BigDecimal advantage = BigDecimal.ZERO;
        BigDecimal disadvantage = BigDecimal.ZERO;
        switch (type) {
            case IMPROVED_MILITARY_PRODUCTION_ONE:
                // Example: 1.05 - 1 = 0.05, times 100 = 5.00; 0.95 - 1 = -0.05, times 100 = -5.00.
                advantage = BigDecimal.valueOf(1.05d).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                disadvantage = BigDecimal.valueOf(0.95d).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;

            case IMPROVED_MILITARY_PRODUCTION_TWO:
                // BigDecimal.valueOf uses the double's shortest decimal form, so 1.15 is exactly
                // 1.15 and yields 15; plain double arithmetic gives 14.99999999999999 for (1.15 -
                // 1) * 100, which truncation would turn into 14.
                advantage = BigDecimal.valueOf(1.15d).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                disadvantage = BigDecimal.valueOf(0.80d).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;

            case IMPROVED_MILITARY_PRODUCTION_THREE:
                advantage = BigDecimal.valueOf(1.25d).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                disadvantage = BigDecimal.valueOf(0.70d).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;

            case IMPROVED_MILITARY_PRODUCTION_FOUR:
                advantage = BigDecimal.valueOf(1.35d).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                disadvantage = BigDecimal.valueOf(0.60d).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;

            case IMPROVED_MILITARY_PRODUCTION_FIVE:
                advantage = BigDecimal.valueOf(1.45d).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                disadvantage = BigDecimal.valueOf(0.50d).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;

            case IMPROVED_MILITARY_PRODUCTION_SIX:
                advantage = BigDecimal.valueOf(1.5d).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                disadvantage = BigDecimal.valueOf(0.40d).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;

        }
        // intValue drops any fraction toward zero, and the disadvantage arrives as a negative
        // number, so for THREE the format strings receive 25 and -30.
        return mContext.getString(R.string.law_dialog_military_advantage, advantage.intValue())
                .concat(", \n")
                .concat(mContext.getString(R.string.law_dialog_military_disadvantage, disadvantage.intValue()));
    }

    /**
     * Non-static inner class so the constructor can use the adapter's mContext.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView lawIcon;
        FrameLayout lawFrame;
        ImageView lawRound;
        OpenSansTextView lawTitle;
        ImageButton infoButton;
        OpenSansTextView lawChoose;

        public ViewHolder(View itemView) {
            super(itemView);

            lawIcon = itemView.findViewById(R.id.lawIcon);
            lawFrame = itemView.findViewById(R.id.lawFrame);
            lawRound = itemView.findViewById(R.id.lawRound);
            lawTitle = itemView.findViewById(R.id.lawTitle);
            infoButton = itemView.findViewById(R.id.infoButton);
            lawChoose = itemView.findViewById(R.id.lawChoose);
            // Default label, lowercased with the device's default locale; onBindViewHolder
            // overwrites it on every bind.
            lawChoose.setText(mContext.getString(R.string.law_dialog_btn_title_select).toLowerCase());
        }

        /**
         * Fades only the icon, frame and round view; the title and the choose label keep full
         * opacity.
         */
        public void setAlpha(float value) {
            lawIcon.setAlpha(value);
            lawFrame.setAlpha(value);
            lawRound.setAlpha(value);
        }
    }

}
