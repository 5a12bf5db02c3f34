/*
 * Lists each country's votes on one meeting and lets the player buy bribes while the voting is
 * open. onCreateView loads the meeting and builds the list, then onMeetingsUpdated refreshes the
 * results, the total cost and the bribe button; it is also called whenever the meetings change
 * elsewhere. Tapping a row's bribe icon toggles the country in the selected set and refreshes
 * again. bribeSelected charges the summed cost through GemsInstantController and, in the purchase
 * callback, bribes each country, broadcasts MeetingsUpdated, advances the meetings tutorial and
 * closes.
 */
package com.garvavo.kievanrus.dialogs;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.MeetingsController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.Meeting;
import com.garvavo.kievanrus.models.VotingResults;
import com.garvavo.kievanrus.updated.MeetingsUpdated;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The votes of every country on one meeting ("meetingId" in the arguments), opened from
 * MeetingsInfoDialog. While the voting is open, the player can pick countries to bribe: each
 * costs votes × bribe factor × (101 − relationship) gold, as in CountryInfoAllDialog, and a
 * bribed country votes the player's way (for, unless the player voted against).
 */
public class MeetingsVotesDialog extends BaseCloseableDialog implements MeetingsUpdated {

    /**
     * Looked up once by id; later refreshes ask MeetingsController for results of this same
     * object.
     */
    private Meeting meeting;
    /**
     * Replaced on every refresh; the adapter reads rows from it, so it must be set before
     * notifyDataSetChanged.
     */
    private List<VotingResults> votingResults = new ArrayList<>();
    /**
     * Country ids picked for a bribe; as a set, a second tap on the same country removes it.
     */
    private final Set<Integer> selected = new HashSet<>();
    private VotesAdapter adapter;
    private OpenSansTextView tvCost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View rootView = super.onCreateView(inflater, DialogImageType.LARGE_62, R.layout.dialog_meetings_votes, true);
        if (rootView == null || args == null) {
            dismiss();
            return null;
        }
        meeting = MeetingsController.getInstance().getMeetingById(args.getInt("meetingId"));
        // The meeting may already have ended, in which case there is nothing to show.
        if (meeting == null) {
            dismiss();
            return null;
        }
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        setTextButton(R.string.title_bribe);

        tvCost = rootView.findViewById(R.id.tvCost);
        RecyclerView votesView = rootView.findViewById(R.id.votesView);
        votesView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new VotesAdapter(inflater);
        votesView.setAdapter(adapter);
        // Fills the list and the cost line once before the dialog is shown.
        onMeetingsUpdated();

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                bribeSelected();
            }
        });
        // Lets the meetings tutorial point at views of this dialog.
        InteractiveController.getInstance().meetingsUiLoaded((ViewGroup) rootView);
        return rootView;
    }

    private boolean isVotingOpen() {
        // Zero days left still counts as open; only a negative count closes the voting.
        return meeting.getDaysToVote() >= 0;
    }

    /**
     * Example: 3 votes, factor 2 and relationship 40.5 give (int) 60.5 = 60, so 3 × 2 × 60 = 360
     * gold. A country that no longer exists costs 0.
     */
    private int getBribeCost(int countryId) {
        Country country = CountriesController.getInstance().getCountryById(countryId);
        if (country == null) {
            return 0;
        }
        return country.getVotes() * MeetingsController.getInstance().getBribeCoefByType(meeting)
                * (int) (101.0 - country.getRelationship());
    }

    /**
     * Summed from the current relationships on each call, so the total follows relationship
     * changes between refreshes.
     */
    private int getTotalCost() {
        int total = 0;
        for (int countryId : selected) {
            total += getBribeCost(countryId);
        }
        return total;
    }

    /**
     * Either case costs nothing: the tutorial still moves a step and the dialog closes.
     */
    private void bribeSelected() {
        // The meeting may have been decided since the dialog opened.
        if (selected.isEmpty() || MeetingsController.getInstance().getMeetingById(meeting.getMeetingId()) == null) {
            InteractiveController.getInstance().incAdditionalStep();
            dismiss();
            return;
        }
        // The bribed countries vote for when the player's vote is non-zero, against otherwise.
        final boolean agree = meeting.getPlayerAgreed() != 0;
        // Copied so that taps made while the purchase is pending do not change which countries are
        // bribed.
        final List<Integer> countries = new ArrayList<>(selected);
        ResourceCostAdapter price = new ResourceCostAdapter(1);
        // The total is computed at click time, from the same selection that was copied.
        price.addResource(OtherResourceType.GOLD, getTotalCost());
        GemsInstantController.getInstance().buyResourceOnGems(price, () -> {
            for (int countryId : countries) {
                // Countries that disappeared before the purchase completed are skipped.
                if (CountriesController.getInstance().getCountryById(countryId) != null) {
                    KievanLog.user("MeetingsVotesDialog -> bribed " + countryId + ", agree " + agree);
                    MeetingsController.getInstance().bribeCountry(meeting, countryId, agree);
                }
            }
            // Other MeetingsUpdated listeners, this dialog included, redraw with the bribed votes.
            UpdatesListener.update(MeetingsUpdated.class);
            InteractiveController.getInstance().incAdditionalStep();
            dismiss();
        });
    }

    @Override
    public void onMeetingsUpdated() {
        // Updates touch views, so they are run on the UI thread; the guard skips a dialog that was
        // never built or is no longer attached.
        GameEngineController.runOnUiThread(() -> {
            if (adapter == null || !isAdded()) {
                return;
            }
            votingResults = MeetingsController.getInstance().getVotingResults(meeting);
            boolean open = isVotingOpen();
            // Once the voting closes, the selection is dropped so the cost reads 0 and no bribe
            // can be bought.
            if (!open) {
                selected.clear();
            }
            yesButton.setVisibility(open ? View.VISIBLE : View.GONE);
            tvCost.setVisibility(open ? View.VISIBLE : View.GONE);
            // The label stays up to date even while hidden.
            tvCost.setText(getString(R.string.law_dialog_title_price) + " " + NumberHelp.get(getTotalCost()));
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * One row per vote; the player's own vote comes first and cannot be bribed.
     */
    private class VotesAdapter extends RecyclerView.Adapter<VotesAdapter.ViewHolder> {

        private final LayoutInflater mInflater;

        VotesAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(mInflater.inflate(R.layout.rv_item_meetings_votes, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final VotingResults result = votingResults.get(position);
            holder.itemImage.setImageBitmap(ResByName.countryEmblemById(result.id));
            holder.countryName.setText(result.name);
            // The count is shown without its sign; the sign decides the colour instead.
            holder.votes.setText(NumberHelp.get(Math.abs(result.votes)));
            holder.votes.setTextColor(Color.parseColor(result.votes >= 0 ? "#2da237" : "#e53132"));
            // The last row hides its divider but keeps its space.
            holder.divider.setVisibility(position == votingResults.size() - 1 ? View.INVISIBLE : View.VISIBLE);

            // Row 0 is the player's own vote; countries that no longer exist cannot be bribed
            // either.
            boolean canBribe = position > 0 && isVotingOpen()
                    && CountriesController.getInstance().getCountryById(result.id) != null;
            holder.ivDeal.setVisibility(canBribe ? View.VISIBLE : View.INVISIBLE);
            holder.ivDeal.setImageResource(R.drawable.ic_menu_bribe);
            // A picked country shows its icon at full opacity, others are dimmed.
            holder.ivDeal.setAlpha(selected.contains(result.id) ? 1f : 0.4f);
            holder.ivDeal.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    // remove returns false when the id was absent, which is when it is added
                    // instead.
                    if (!selected.remove(result.id)) {
                        selected.add(result.id);
                    }
                    // The meetings tutorial moves on to the bribe button after the first pick.
                    if (InteractiveController.getInstance().getAdditionalStep() == 7) {
                        InteractiveController.getInstance().incAdditionalStep();
                        InteractiveController.getInstance().meetingsUiLoaded(null);
                    }
                    // Redraws the cost and the icon opacity after the toggle.
                    onMeetingsUpdated();
                }
            });
        }

        @Override
        public int getItemCount() {
            return votingResults.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView itemImage;
            ImageView ivDeal;
            OpenSansTextView countryName;
            OpenSansTextView votes;
            View divider;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                itemImage = itemView.findViewById(R.id.itemImage);
                ivDeal = itemView.findViewById(R.id.ivDeal);
                countryName = itemView.findViewById(R.id.botCountryName);
                votes = itemView.findViewById(R.id.votes);
                divider = itemView.findViewById(R.id.divider);
            }
        }
    }
}
