/*
 * Lists the ranks of a single officer type in a RecyclerView: a title row for the type, then four
 * rank rows, with the donate rank 4 first and ranks 1 to 3 after it. Each bind reads the officer's
 * current rank from OfficersController. The owned rank gets full opacity and a dismiss label, and
 * bonus percentages, upkeep cost and icons come from the factories. Taps on a rank row or its
 * button go to the constructor's OnClickListener with the type and rank, which leaves hiring or
 * dismissing to the caller.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.OfficersController;
import com.garvavo.kievanrus.enums.OfficerType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.OfficersFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.Officer;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class OfficersRanksAdapter extends RecyclerView.Adapter<OfficersRanksAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private OnClickListener mListener;
    /**
     * Fixes which officer every row describes; one adapter instance shows one officer type.
     */
    private OfficerType mType;

    public OfficersRanksAdapter(Context context, OfficerType officerType, OnClickListener clickListener){
        mInflater = LayoutInflater.from(context);
        mListener = clickListener;
        mType = officerType;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_officer_rank, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Position 0 is the type title and every other position is a rank row; since one item
        // layout holds both, each branch sets the visibility of the title and the rank row.
        if (position != 0) {
            int rankIndex = getRankIndex(position);

            holder.typeOfficer.setVisibility(GONE);
            holder.rankRow.setVisibility(VISIBLE);

            // The current rank is read on every bind, so rebinding after a hire or dismiss moves
            // the dismiss label to the new rank.
            Officer officer = OfficersController.getInstance().getOfficer(mType);

            // Icon resources are indexed from zero while ranks start at 1, so the donate rank 4
            // asks for index 3 and rank 1 for index 0.
            holder.officerRankIcon.setImageResource(IconFactory.getResourceOficer(rankIndex - 1, mType));
            // if rank is as owns - show button "dismiss"
            if (rankIndex == officer.getOfficerRank()) {
                holder.officerRankIcon.setAlpha(1F);
                holder.btnAction.setText(R.string.dismiss);
            } else {
                holder.officerRankIcon.setAlpha(0.7F);
                holder.btnAction.setText(R.string.hire);
            }

            // display bonus/price for current officer type and rank
            holder.officerRankBonus.setText(getBonusStringForType(rankIndex, mType));
            holder.officerRankPrice.setText(String.valueOf(OfficersFactory.getOfficerMaintainCost(mType, rankIndex)));

            // if donate rank - hide its price and show donation info
            if (rankIndex == 4) {
                holder.priceContainer.setVisibility(GONE);
                holder.officerRankDonate.setVisibility(VISIBLE);

                String officerText = GameEngineController.getString(R.string.officer_dialog_title_donate)
                        + " (" + GameEngineController.getString(R.string.title_purchase_is_restored_after_restart_or_loss) +")";
                SpannableStringBuilder officerSpannableStringBuilder = new SpannableStringBuilder(officerText);
                // The span runs from 0 to the length of the donate title only, so the bracketed
                // note appended after it keeps the default style; the override forces bold, no
                // underline and dark grey.
                officerSpannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD) {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        ds.setTypeface(Typeface.DEFAULT_BOLD);
                        ds.setColor(GameEngineController.getColor(R.color.colorDarkGrey));
                    }
                }, 0, GameEngineController.getString(R.string.officer_dialog_title_donate).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.officerRankDonate.setText(officerSpannableStringBuilder);
            } else {
                holder.priceContainer.setVisibility(VISIBLE);
                holder.officerRankDonate.setVisibility(GONE);
                // Rank 3 is bound at position 4, the last row, so its divider is hidden.
                if (rankIndex == 3) {
                    holder.officerRankDivider.setVisibility(GONE);
                }
            }

            // Both the button and the whole row capture the same rankIndex and report the same
            // type and rank through OnOneClickListener.
            holder.btnAction.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    mListener.chooseOfficerRankClicked(mType, rankIndex);
                }
            });

            holder.rankRow.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    mListener.chooseOfficerRankClicked(mType, rankIndex);
                }
            });
        } else {
            holder.typeOfficer.setVisibility(VISIBLE);
            holder.rankRow.setVisibility(GONE);
            holder.typeOfficer.setText(StringsFactory.getTitleOfficer(mType));
        }
    }

    /**
     * Turns the factory coefficient for this type and rank into a whole percentage, (coeff - 1) ×
     * 100 truncated by intValue: 1.15 gives 15 and 0.90 gives -10. Trade fills two values, sell
     * then buy; a type not listed in the switch returns an empty string.
     */
    private String getBonusStringForType(int rank, OfficerType type){
        String bonusString = "";
        Context context = GameEngineController.getContext();
        BigDecimal bonusCoeff;
        switch(type){
            case GENERAL_OFFICER:
                bonusCoeff = OfficersFactory.getArmyAttackDefenseCoeff(rank).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                bonusString = context.getString(R.string.officer_dialog_bonus_general_officer, bonusCoeff.intValue());
                break;
            case MILITARY_OFFICER:
                bonusCoeff = OfficersFactory.getMilitaryAttackDefenseCoeff(rank).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                bonusString = context.getString(R.string.officer_dialog_bonus_military_officer, bonusCoeff.intValue());
                break;
            case NAVY_OFFICER:
                bonusCoeff = OfficersFactory.getFleetAttackDefenseCoeff(rank).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                bonusString = context.getString(R.string.officer_dialog_bonus_navy_officer, bonusCoeff.intValue());
                break;
            case BUILDING_OFFICER:
                bonusCoeff = OfficersFactory.getBuildSpeedCoeff(rank).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                bonusString = context.getString(R.string.officer_dialog_bonus_building_officer, bonusCoeff.intValue());
                break;
            case TRADE_OFFICER:
                BigDecimal bonusCoeff1 = OfficersFactory.getBasePriceSellCoeff(rank).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                BigDecimal bonusCoeff2 = OfficersFactory.getBasePriceBuyCoeff(rank).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                bonusString = context.getString(R.string.officer_dialog_bonus_trade_officer,
                        bonusCoeff1.intValue(), bonusCoeff2.intValue());
                break;
            case TRIBUTE_OFFICER:
                bonusCoeff = OfficersFactory.geTributeIncomeCoeff(rank).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                bonusString = context.getString(R.string.officer_dialog_bonus_tribute_officer, bonusCoeff.intValue());
                break;
        }
        return bonusString;
    }

    /**
     * Maps positions to ranks as 1 → 4, 2 → 1, 3 → 2, 4 → 3; only called for positions other than
     * 0.
     */
    private int getRankIndex(int position){
        // this is 'donate rank', which is placed right after the type title
        if (position == 1) {
            return 4;
        }
        return position - 1;
    }

    /**
     * The count is fixed for every officer type and must stay in step with getRankIndex, which
     * maps only positions 1 to 4.
     */
    @Override
    public int getItemCount() {
        // 4 ranks + type title
        return 5;
    }

    /**
     * Receives the officer type and the chosen rank, 1 to 4, from either the button or the row
     * tap.
     */
    public interface OnClickListener{
        void chooseOfficerRankClicked(OfficerType officerType, int rank);
    }

    /**
     * Looks up the row's child views once per inflated item; onBindViewHolder toggles between the
     * title text and the rank row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        ImageView officerRankIcon;
        OpenSansTextView officerRankBonus;
        OpenSansTextView officerRankPrice;
        OpenSansTextView officerRankDonate;
        LinearLayout priceContainer;
        LinearLayout officerRankDivider;
        ConstraintLayout rankRow;
        OpenSansTextView typeOfficer;
        OpenSansButton btnAction;
        public ViewHolder(View itemView) {
            super(itemView);

            officerRankIcon = itemView.findViewById(R.id.officerRankIcon);
            officerRankBonus = itemView.findViewById(R.id.officerRankBonus);
            officerRankPrice = itemView.findViewById(R.id.officerRankPrice);
            officerRankDonate = itemView.findViewById(R.id.officerRankDonate);
            priceContainer = itemView.findViewById(R.id.officerRankPriceContainer);
            officerRankDivider = itemView.findViewById(R.id.officerRankDivider);

            rankRow = itemView.findViewById(R.id.rankRow);
            typeOfficer = itemView.findViewById(R.id.typeOfficer);

            btnAction = itemView.findViewById(R.id.btnAction);
        }
    }
}
