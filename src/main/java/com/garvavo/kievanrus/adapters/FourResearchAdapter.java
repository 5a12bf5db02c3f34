/*
 * RecyclerView adapter that shows one row for each of four fixed research categories. Each row
 * shows how many of that category's researches are finished out of the total. The row whose
 * category holds the player's current research also shows a progress bar, the days left and the
 * research icon; the other rows show the category's own text. A row click hands its category to
 * the OnClickListener. The owner can call update with the active row's holder to refresh its
 * progress, and can set flag so the next bind of the active row records its position and title.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.BigResearchGdxType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.factories.BigResearchFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;

public class FourResearchAdapter extends RecyclerView.Adapter<FourResearchAdapter.ViewHolder> {

    /**
     * The list order fixes the row order: position n binds menuItemTypes.get(n), and getItemCount
     * returns its size, which is 4.
     */
    private static final ArrayList<BigResearchGdxType> menuItemTypes = new ArrayList<>();
    static {
        menuItemTypes.add(BigResearchGdxType.ECONOMY_GDX);
        menuItemTypes.add(BigResearchGdxType.MILITARY_GDX);
        menuItemTypes.add(BigResearchGdxType.DIPLOMACY_GDX);
        menuItemTypes.add(BigResearchGdxType.COLONIZATION_GDX);
    }

    private LayoutInflater mInflater;
    private OnClickListener mListener;
    /**
     * Written only in onBindViewHolder, and only while flag is true, to the position of the row
     * that holds the current research.
     */
    public int positionChange = 0;
    /**
     * Set by outside code. The next bind of the active row consumes it: that bind writes the
     * research title and positionChange, then resets it to false.
     */
    public boolean flag;

    public FourResearchAdapter(Context context, FourResearchAdapter.OnClickListener listener) {
        this.mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_big_research, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Each bind reads the player's current research again, so rebinding after a research
        // change moves the progress display to the new category's row.
        final BigResearchGdxType type = menuItemTypes.get(position);
        final BigResearchType currentResearch = PlayerCountry.getInstance().getCurrentResearch();
        holder.itemView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                mListener.partyItemClicked(type);
            }
        });

        holder.researchRound.setImageResource(BigResearchFactory.getIconForAdapter(type));
        int finish = BigResearchController.getInstance().getCountFinish(type);
        int all = BigResearchFactory.getCountResearch(type);

        // A space goes before a one-digit finished count and after a one-digit total, so the
        // fraction keeps a steady width. For finish 3 and all 12 the markup is "<sup>
        // 3</sup>/<sub>12</sub>".
        holder.allResearchText.setText(Html
                .fromHtml("<sup>" + (finish > 9 ? "" : " ") + finish
                        + "</sup>/<sub>" + all + (all > 9 ? "" : " ") + "</sub>"));

        // Both tests must pass. The row's category must be the one the current research belongs
        // to, and the current research must not be RESEARCH_NOTHING, so the idle value never shows
        // progress on any row.
        if (BigResearchFactory.getResearchGdx(currentResearch) == type
                && currentResearch != BigResearchType.RESEARCH_NOTHING) {

            holder.progressLayout.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(BigResearchController.getInstance().getProcentProgress(currentResearch));

            holder.progressText.setText(GameEngineController.getContext().getString(
                    R.string.production_info_title_days,
                    String.valueOf(BigResearchController.getInstance().getLeftDays(currentResearch))));
            // The title is written only while flag is set. Later binds of this row leave
            // currentResearchText as it already is.
            if (flag) {
                positionChange = position;
            holder.currentResearchText.setText(BigResearchFactory.getTitleText(currentResearch));
                flag = false;
            }

            holder.researchIcon.setImageBitmap(BigResearchController.getInstance().getBitmapResearch());

        } else {
            // INVISIBLE keeps the progress block's space in the layout, so inactive rows keep the
            // same height as the active one.
            holder.progressLayout.setVisibility(View.INVISIBLE);
            holder.currentResearchText.setText(BigResearchFactory.getTextForAdapter(type));
            holder.researchIcon.setImageResource(R.drawable.ic_research_icon);
        }
    }

    /**
     * Refreshes the progress bar and days-left text on the given holder from the current research,
     * so the caller must pass the holder of the active row. When the days left reach 0, every row
     * is rebound so the finished counts and the progress block match the new state.
     */
    public void update(ViewHolder holder) {

        holder.progressBar.setProgress(BigResearchController.getInstance().getProcentProgress(PlayerCountry.getInstance().getCurrentResearch()));
        holder.progressText.setText(GameEngineController.getContext().getString(
                R.string.production_info_title_days,
                String.valueOf(BigResearchController.getInstance().getLeftDays(PlayerCountry.getInstance().getCurrentResearch()))));

        if (BigResearchController.getInstance().getLeftDays(PlayerCountry.getInstance().getCurrentResearch()) == 0) {
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return menuItemTypes.size();
    }

    /**
     * Receives the category of the clicked row.
     */
    public interface OnClickListener {
        void partyItemClicked(BigResearchGdxType type);
    }

    /**
     * Looks up the row's child views once per inflated item so that binding does not search the
     * view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView researchRound;
        OpenSansTextView allResearchText;
        RelativeLayout progressLayout;
        ProgressBar progressBar;
        OpenSansTextView progressText;
        OpenSansTextView currentResearchText;
        ImageView researchIcon;

        public ViewHolder(View itemView) {
            super(itemView);

            researchRound = itemView.findViewById(R.id.researchRound);
            allResearchText = itemView.findViewById(R.id.allResearchText);
            progressLayout = itemView.findViewById(R.id.progressLayout);
            progressBar = itemView.findViewById(R.id.progressBar);
            progressText = itemView.findViewById(R.id.progressText);
            currentResearchText = itemView.findViewById(R.id.currentResearchText);
            researchIcon = itemView.findViewById(R.id.researchIcon);

        }
    }
}
