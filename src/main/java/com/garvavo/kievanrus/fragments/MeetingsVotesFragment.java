/*
 * Shows each country's votes in a list under a header with the player's own emblem, name and vote
 * count, and lets the user sort by name or by votes from two column headers. The current order is
 * kept in sortCountyType. Each header click flips it, asks the adapter to re-sort and redraws the
 * arrows. Callbacks for a name change, a deleted country or a big research update refresh the
 * header or the list.
 */
package com.garvavo.kievanrus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.MeetingsActivity;
import com.garvavo.kievanrus.adapters.MeetingsVotesAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.SortCountyType;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.BigResearchUpdated;
import com.garvavo.kievanrus.updated.CountryDeleted;
import com.garvavo.kievanrus.updated.PlayerCountryNameUpdated;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class MeetingsVotesFragment extends BaseFragment implements PlayerCountryNameUpdated, CountryDeleted, BigResearchUpdated {
    private MeetingsVotesAdapter adapter;
    private ImageView arrowVotesState;
    private OpenSansTextView textVotesState;
    private ImageView arrowVotes;
    private OpenSansTextView textVotes;
    /**
     * Starts as NAME_UP; updateArrow is called only from the header click listener, so the first
     * click is what first changes the arrows from the layout.
     */
    private SortCountyType sortCountyType = SortCountyType.NAME_UP;
    private RecyclerView votesView;
    private ImageView myCountryImage;
    private OpenSansTextView myCountryName;
    /**
     * Despite its name, this view shows the player's vote count.
     */
    private OpenSansTextView myStrenghtArmy;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_meetings_votes, container, false);

        votesView = v.findViewById(R.id.votesRecView);
        adapter = new MeetingsVotesAdapter(getActivity());
        votesView.setAdapter(adapter);

        arrowVotesState = v.findViewById(R.id.arrowVotesState);
        textVotesState = v.findViewById(R.id.textVotesState);
        arrowVotes = v.findViewById(R.id.arrowVotes);
        textVotes = v.findViewById(R.id.textVotes);

        myCountryImage = v.findViewById(R.id.countryImage);
        myCountryName = v.findViewById(R.id.countryName);
        myStrenghtArmy = v.findViewById(R.id.totalPotentialValue);

        PlayerCountry playerCountry = PlayerCountry.getInstance();
        myCountryImage.setImageBitmap(ResByName.countryEmblemById(playerCountry.getId()));
        myCountryName.setText(playerCountry.getResByNameCountry());
        // The header is filled once here; later changes reach it only through
        // playerCountryNameUpdated.
        myStrenghtArmy.setText(String.valueOf(PlayerCountry.getInstance().getVotes()));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setAutoMeasureEnabled(false);
        votesView.setLayoutManager(linearLayoutManager); // set LayoutManager to RecyclerView

        // Only a MeetingsActivity host gets its title changed; other hosts are left alone.
        if (getContext() instanceof MeetingsActivity) {
            ((MeetingsActivity) getContext()).changeTitle(R.string.meetings_tabhost_tab_title_votes);
        }

        HighlightController.getInstance().uiLoaded((ViewGroup) v);

        // The arrow and the text of one column share the same pair of types, so tapping either
        // element of a column has the same effect.
        setOnClickSort(arrowVotesState, SortCountyType.NAME_DOWN, SortCountyType.NAME_UP);
        setOnClickSort(textVotesState, SortCountyType.NAME_DOWN, SortCountyType.NAME_UP);
        setOnClickSort(arrowVotes, SortCountyType.VOTES_DOWN, SortCountyType.VOTES_UP);
        setOnClickSort(textVotes, SortCountyType.VOTES_DOWN, SortCountyType.VOTES_UP);

        return v;
    }

    /**
     * Each tap switches between the two given types, and any current value other than firstType
     * counts as not firstType. Example: from NAME_UP, a name tap gives NAME_DOWN, a second name
     * tap gives NAME_UP, and a votes tap then gives VOTES_DOWN.
     */
    public void setOnClickSort(final View view, final SortCountyType firstType, final SortCountyType secondType) {
        view.setOnClickListener(v -> {
            if (sortCountyType == firstType) {
                sortCountyType = secondType;
            } else {
                sortCountyType = firstType;
            }

            int id = view.getId();
            GameEngineController.runOnUiThread(() -> adapter.updateCountryAfterSort(sortCountyType));
            adapter.notifyDataSetChanged();
            updateArrow();
        });

    }

    private void updateArrow() {
        GameEngineController.runOnUiThread(()->  {

            // Only the arrow of the active column stays visible; scaleY flips it, with 1 for the
            // DOWN types and -1 for the UP types.
            switch (sortCountyType) {
                case VOTES_DOWN:
                    arrowVotes.setVisibility(View.VISIBLE);
                    arrowVotes.setScaleY(1f);
                    arrowVotesState.setVisibility(View.INVISIBLE);
                    break;
                case VOTES_UP:
                    arrowVotes.setVisibility(View.VISIBLE);
                    arrowVotes.setScaleY(-1f);
                    arrowVotesState.setVisibility(View.INVISIBLE);
                    break;
                // Covers every value other than the two vote types: NAME_UP gets the flipped
                // arrow, and any other value shows it unflipped.
                default: {
                    if (sortCountyType == SortCountyType.NAME_UP) {
                        arrowVotesState.setVisibility(View.VISIBLE);
                        arrowVotesState.setScaleY(-1f);
                        arrowVotes.setVisibility(View.INVISIBLE);
                    } else {
                        arrowVotesState.setVisibility(View.VISIBLE);
                        arrowVotesState.setScaleY(1f);
                        arrowVotes.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // The list is redrawn on every resume instead of tracking what changed.
        refresh();
    }

    public void refresh() {
        // Guards callbacks that arrive before onCreateView has created the adapter.
        if (adapter != null) {
            GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }

    @Override
    public void bigResearchUpdated(BigResearchType type) {
        refresh();
    }

    @Override
    public void playerCountryNameUpdated() {
        // Repeats the header setup from onCreateView, so a rename also refreshes the emblem and
        // the vote count.
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        myCountryImage.setImageBitmap(ResByName.countryEmblemById(playerCountry.getId()));
        myCountryName.setText(playerCountry.getResByNameCountry());
        myStrenghtArmy.setText(String.valueOf(PlayerCountry.getInstance().getVotes()));
    }

    @Override
    public void countryDeleted(int countryId) {
        GameEngineController.runOnUiThread(() -> {
            // The list is re-sorted with the current order before the redraw, so the rebuilt list
            // keeps the order the user chose.
            adapter.updateCountryAfterSort(sortCountyType);
            adapter.notifyDataSetChanged();
        });
    }

}
