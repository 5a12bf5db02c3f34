/*
 * Shows the six economic laws as RecyclerView rows, each built from the shared rv_item_law layout.
 * Binding reads the game's current economic law through GameEngineController and maps it to a row
 * index with a switch that mirrors the order of menuItemTypes. That row is drawn at full opacity
 * with the chosen label, and every other row is dimmed to half opacity. Tapping the info button
 * builds an advantage/disadvantage message for the caller's OnClickListener to show. Tapping the
 * row reports the law and its position through chooseEconomicLawClicked.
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
import com.garvavo.kievanrus.enums.LawEconomicType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;

public class LawEconimicAdapter extends RecyclerView.Adapter<LawEconimicAdapter.ViewHolder> {

    /**
     * Fixed row order shared by every adapter instance; a row's position is its index here, and
     * the switch in onBindViewHolder hard-codes the same indices, so reordering or adding entries
     * needs the same change there.
     */
    private static final ArrayList<LawEconomicType> menuItemTypes;

    static {
        menuItemTypes = new ArrayList<>();
        menuItemTypes.add(LawEconomicType.IMPROVED_EXPORT);
        menuItemTypes.add(LawEconomicType.IMPROVED_PRODUCTION);
        menuItemTypes.add(LawEconomicType.IMPROVED_IMPORT);
        menuItemTypes.add(LawEconomicType.IMPROVED_DIPLOMACY);
        menuItemTypes.add(LawEconomicType.IMPROVED_BUILDING);
        menuItemTypes.add(LawEconomicType.IMPROVED_GOODS_PRODUCTION);
    }

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Called directly when the info button or a row is tapped, so the constructor must be given a
     * non-null listener.
     */
    private OnClickListener mListener;

    public LawEconimicAdapter(Context context, OnClickListener listener) {
        this.mInflater = LayoutInflater.from(context);
        this.mListener = listener;
        this.mContext = context;
    }

    @Override
    @NonNull
    public LawEconimicAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_law, parent, false);
        return new LawEconimicAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LawEconimicAdapter.ViewHolder holder, int position) {
        // position runs from 0 to getItemCount() - 1, so this lookup stays in range.
        LawEconomicType data = menuItemTypes.get(position);

        KievanLog.log("onBindViewHolder: ECO "+ position);

        holder.lawIcon.setImageResource(IconFactory.getLaw(data));
        holder.lawTitle.setText(StringsFactory.getTitleEconomic(data));

        // Read again on every bind, so a rebound row reflects whatever law the game holds at that
        // moment; switching on a null value here would throw NullPointerException.
        LawEconomicType currentLaw = GameEngineController.getInstance().getLawsController().getLaws().getCurrentEconomicLaw();
        KievanLog.log("onBindViewHolder:CurrentLaw ECO "+ currentLaw);
        // Stays -1 only if the law matches no case, which leaves every row dimmed; with
        // IMPROVED_IMPORT current, current becomes 2 and only the third row is drawn bright.
        int current = -1;
        switch (currentLaw) {
            case IMPROVED_EXPORT:
                current = 0;
                break;

            case IMPROVED_PRODUCTION:
                current = 1;
                break;

            case IMPROVED_IMPORT:
                current = 2;
                break;

            case IMPROVED_DIPLOMACY:
                current = 3;
                break;

            case IMPROVED_BUILDING:
                current = 4;
                break;

            case IMPROVED_GOODS_PRODUCTION:
                current = 5;
                break;

        }
        // Both branches set alpha, info icon and label because RecyclerView reuses holders, and a
        // holder that last showed the chosen row must be reset when it is bound to another
        // position.
        if (position == current) {
            holder.setAlpha(1.0f);
            holder.infoButton.setImageResource(R.drawable.btn_info);
            holder.lawChoose.setText(R.string.law_choose_item_chosen);
        } else {
            holder.setAlpha(0.5f);
            holder.infoButton.setImageResource(R.drawable.btn_info_grey);
            holder.lawChoose.setText(mContext.getString(R.string.law_dialog_btn_title_select).toLowerCase());
        }
        // The message joins the advantage and disadvantage strings with a comma and a line break
        // before handing it to the listener.
        holder.infoButton.setOnClickListener(v -> {
            String message = mContext.getString(StringsFactory.getDialogEconomicAdvantage(data))
                    .concat(", \n")
                    .concat(mContext.getString(StringsFactory.getDialogEconomicDisadvantage(data)));
            mListener.infoClicked(message);
        });
        // position is captured at bind time; because the list never changes, it stays equal to the
        // row's index in menuItemTypes.
        holder.itemView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                mListener.chooseEconomicLawClicked(data, position);
                delayedReset();
            }
        });
    }

    @Override
    public int getItemCount() {
        return menuItemTypes.size();
    }

    public interface OnClickListener {
        void chooseEconomicLawClicked(LawEconomicType data, int position);
        void infoClicked(String message);
    }

    /**
     * Non-static inner class, so the constructor can read the adapter's mContext to set the
     * default label.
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
            lawChoose.setText(mContext.getString(R.string.law_dialog_btn_title_select).toLowerCase());
        }

        /**
         * Only the icon, its frame and the round view are faded; the title and the choose label
         * keep full opacity.
         */
        public void setAlpha(float value) {
            lawIcon.setAlpha(value);
            lawFrame.setAlpha(value);
            lawRound.setAlpha(value);
        }
    }

}
