/*
 * Lists six laws in a RecyclerView, economic or military depending on isEconomic. Row position p
 * maps to the enum constant with ordinal p + 1, so constant 0 is never listed. Each bind sets the
 * icon and title, marks the row chosen when its ordinal matches the current law from
 * LawsController, and attaches two click handlers. Through OnClickListener, these hand back either
 * the row's law constant or a built advantage and disadvantage text.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.LawsController;
import com.garvavo.kievanrus.enums.LawEconomicType;
import com.garvavo.kievanrus.enums.LawMilitaryType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;

public class LawAdapter extends RecyclerView.Adapter<LawAdapter.ViewHolder> {

    /**
     * Chooses which law enum the rows are built from; it is fixed at construction.
     */
    private boolean isEconomic;
    /**
     * Receives both row actions; the adapter never replaces it after construction.
     */
    private OnClickListener mListener;
    private LayoutInflater mInflater;
    private Context mContext;

    public LawAdapter(Context context, boolean isEconomic, OnClickListener listener) {
        mInflater = LayoutInflater.from(context);
        this.mListener = listener;
        this.mContext = context;
        this.isEconomic = isEconomic;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_build_round, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Enum law;

        if (isEconomic) {
            // Position + 1 skips the first constant, so the six rows show ordinals 1 to 6, and
            // each enum needs at least seven constants.
            final LawEconomicType type = LawEconomicType.values()[position + 1];
            holder.buildTypeIcon.setImageResource(IconFactory.getLaw(type));
            holder.storageTitle.setText(StringsFactory.getTitleEconomic(type));

            law = LawsController.getInstance().getLaws().getCurrentEconomicLaw();

            holder.infoButton.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    String string;
                    // This law's advantage text takes a '+30' argument, written '30+' in
                    // right-to-left layouts. There, '+' and '%' are wrapped in a left-to-right
                    // mark and a pop-directional-formatting character so they stay beside the
                    // number.
                    if(type.equals(LawEconomicType.IMPROVED_GOODS_PRODUCTION)){
                        string = String.format(mContext.getString(StringsFactory.getDialogEconomicAdvantage(type)), GameEngineController.isRtl() ? "30+" : "+30");
                        if (GameEngineController.isRtl()) {
                            string = string.replace("+", "\u200e+\u202c").replace("%", "\u200e%\u202c");
                        }
                        string = string.concat(", \n");
                        string = string.concat(mContext.getString(StringsFactory.getDialogEconomicDisadvantage(type)));
                        // After joining, any '%+' pair in the text is turned into '+%'.
                        string = string.replace("%+", "+%");
                    }else{
                        string = mContext.getString(StringsFactory.getDialogEconomicAdvantage(type));
                        // Among the other economic laws, only IMPROVED_PRODUCTION gets the same
                        // right-to-left wrapping; their texts take no format argument.
                        if (GameEngineController.isRtl() && type.equals(LawEconomicType.IMPROVED_PRODUCTION)) {
                            string = string.replace("+", "\u200e+\u202c").replace("%", "\u200e%\u202c");
                        }
                        string = string.concat(", \n");
                        string = string.concat(mContext.getString(StringsFactory.getDialogEconomicDisadvantage(type)));
                    }
                    // The text handed over is the advantage, a comma and line break, then the
                    // disadvantage.
                    mListener.infoClicked(string);
                }
            });

            holder.itemView.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    mListener.chooseLawClicked(type);
                }
            });
        } else {
            // Same position + 1 mapping as the economic branch, applied to the military enum.
            final LawMilitaryType type = LawMilitaryType.values()[position + 1];
            holder.buildTypeIcon.setImageResource(IconFactory.getLaw(type));
            holder.storageTitle.setText(StringsFactory.getTitleMilitaryImproved(type));
            law = LawsController.getInstance().getLaws().getCurrentMilitaryLaw();

            holder.infoButton.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    //advantage, disadvantage
                    String msg = getStringForType(type);
                    mListener.infoClicked(msg);
                }
            });

            holder.itemView.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    mListener.chooseLawClicked(type);
                }
            });
        }

        // Rows and the current law are compared by ordinal, so position 0 matches ordinal 1. The
        // matching row gets full opacity, the active info icon and the chosen label; the others
        // are dimmed to half and show the lowercased select label.
        int i = position + 1;
        if (i == law.ordinal()) {
            holder.setAlpha(1);
            holder.infoButton.setImageResource(R.drawable.btn_info);
            holder.buildCount.setText(R.string.law_choose_item_chosen);
        } else {
            holder.setAlpha((float) 0.5);
            holder.infoButton.setImageResource(R.drawable.btn_info_grey);
            holder.buildCount.setText(mContext.getString(R.string.law_dialog_btn_title_select).toLowerCase());
        }
    }

    /**
     * Builds the military info text from fixed multipliers: (m - 1) * 100 gives the percent,
     * truncated by intValue, so 1.05 gives 5 and 0.95 gives -5. A type without a case leaves both
     * at zero.
     */
    private String getStringForType(LawMilitaryType type) {
        BigDecimal advantagePercent = BigDecimal.ZERO;
        BigDecimal disadvantagePercent = BigDecimal.ZERO;

        switch (type) {
            case IMPROVED_MILITARY_PRODUCTION_ONE:
                advantagePercent = BigDecimal.valueOf(1.05).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                disadvantagePercent = BigDecimal.valueOf(0.95).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;
            case IMPROVED_MILITARY_PRODUCTION_TWO:
                advantagePercent = BigDecimal.valueOf(1.15).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                disadvantagePercent = BigDecimal.valueOf(0.8).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;
            case IMPROVED_MILITARY_PRODUCTION_THREE:
                advantagePercent = BigDecimal.valueOf(1.25).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                disadvantagePercent = BigDecimal.valueOf(0.7).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;
            case IMPROVED_MILITARY_PRODUCTION_FOUR:
                advantagePercent = BigDecimal.valueOf(1.35).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                disadvantagePercent = BigDecimal.valueOf(0.6).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;
            case IMPROVED_MILITARY_PRODUCTION_FIVE:
                advantagePercent = BigDecimal.valueOf(1.45).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                disadvantagePercent = BigDecimal.valueOf(0.5).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;
            case IMPROVED_MILITARY_PRODUCTION_SIX:
                advantagePercent = BigDecimal.valueOf(1.5).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                disadvantagePercent = BigDecimal.valueOf(0.4).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;
        }
        // The advantage is passed as an int and the disadvantage as a string.
        String advantage = mContext.getString(R.string.law_dialog_military_advantage, advantagePercent.intValue());
        String disadvantage = mContext.getString(R.string.law_dialog_military_disadvantage, String.valueOf(disadvantagePercent.intValue()));
        advantage = advantage.concat(", \n");
        advantage = advantage.concat(disadvantage);

        // Any '%-' pair in the joined text becomes '-%', which keeps the minus ahead of the
        // percent sign.
        advantage = advantage.replace("%-","-%");

        return advantage;
    }

    @Override
    public int getItemCount() {
        // The fixed row count and the +1 offset together cover ordinals 1 to 6 of either enum.
        return 6;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView buildTypeIcon;
        OpenSansTextView storageTitle;
        OpenSansTextView buildCount;
        ImageView buildRound;
        ImageView infoButton;

        public ViewHolder(View itemView) {
            super(itemView);
            buildTypeIcon = itemView.findViewById(R.id.buildTypeIcon);
            buildRound = itemView.findViewById(R.id.buildRound);
            storageTitle = itemView.findViewById(R.id.storageTitle);
            infoButton = itemView.findViewById(R.id.infoButton);
            buildCount = itemView.findViewById(R.id.buildCount);

            // Law rows use this layout only for the count and title, so the instant button is
            // hidden and both texts are forced visible.
            View viewButton = itemView.findViewById(R.id.buildInstantButton);
            viewButton.setVisibility(View.GONE);
            buildCount.setVisibility(View.VISIBLE);
            storageTitle.setVisibility(View.VISIBLE);
        }

        /**
         * Dims only the icon and its round image; the texts keep full opacity.
         */
        public void setAlpha(float alpha) {
            buildTypeIcon.setAlpha(alpha);
            buildRound.setAlpha(alpha);
        }
    }

    /**
     * Implemented by the hosting screen: chooseLawClicked receives the row's enum constant, and
     * infoClicked receives the finished info text.
     */
    public interface OnClickListener {
        void chooseLawClicked(Enum law);

        void infoClicked(String string);
    }
}
