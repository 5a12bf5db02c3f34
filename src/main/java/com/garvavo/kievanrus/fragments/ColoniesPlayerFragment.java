package com.garvavo.kievanrus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ColonySortAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.enums.SortCountyType;
import com.garvavo.kievanrus.interfaces.ColonyUpdated;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

/**
 * The player's colonies, sortable by name or by area. A tap on a colony opens it as a captured
 * colony (CAPTURED_COLONY), where it can be given away or sold.
 */
public class ColoniesPlayerFragment extends BaseFragment implements ColonyUpdated {

    private ColonySortAdapter adapter;
    private SortCountyType sortCountyType = SortCountyType.POWER_DOWN;

    private RecyclerView coloniesRecView;
    private OpenSansTextView noColonies;
    private ImageView arrowCountry;
    private ImageView arrowPotential;

    /**
     * True for the player's colonies, false for the colonies still free on the map.
     */
    protected boolean isPlayerColonies() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_countries, container, false);
        // The shared layout's fixed row is not used for colonies.
        rootView.<ViewStub>findViewById(R.id.fixedAttack).inflate().setVisibility(View.GONE);

        coloniesRecView = rootView.findViewById(R.id.countriesRecView);
        noColonies = rootView.findViewById(R.id.noCountries);
        arrowCountry = rootView.findViewById(R.id.arrowCountry);
        arrowPotential = rootView.findViewById(R.id.arrowPotential);
        OpenSansTextView textCountry = rootView.findViewById(R.id.textCountry);
        OpenSansTextView textPotential = rootView.findViewById(R.id.textPotential);

        textCountry.setText(R.string.title_colonies);
        textPotential.setText(R.string.countries_area);
        noColonies.setText(R.string.title_have_no_colonies);

        adapter = new ColonySortAdapter(getContext(), isPlayerColonies());
        adapter.initColonies();
        coloniesRecView.setAdapter(adapter);
        coloniesRecView.setLayoutManager(new GridLayoutManager(getContext(), 1));

        setOnClickSort(textCountry, SortCountyType.NAME_DOWN, SortCountyType.NAME_UP);
        setOnClickSort(arrowCountry, SortCountyType.NAME_DOWN, SortCountyType.NAME_UP);
        setOnClickSort(textPotential, SortCountyType.POWER_DOWN, SortCountyType.POWER_UP);
        setOnClickSort(arrowPotential, SortCountyType.POWER_DOWN, SortCountyType.POWER_UP);
        updateArrow();

        HighlightController.getInstance().uiLoaded((ViewGroup) rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * A tap toggles down and up within a column; a tap from the other column starts at down.
     */
    private void setOnClickSort(View view, SortCountyType down, SortCountyType up) {
        view.setOnClickListener(v -> {
            sortCountyType = sortCountyType == down ? up : down;
            adapter.setSortCountyType(sortCountyType);
            adapter.notifyDataSetChanged();
            updateArrow();
        });
    }

    /**
     * One arrow is visible; a scaleY of -1 shows the up order.
     */
    private void updateArrow() {
        boolean byName = sortCountyType == SortCountyType.NAME_DOWN || sortCountyType == SortCountyType.NAME_UP;
        boolean up = sortCountyType == SortCountyType.NAME_UP || sortCountyType == SortCountyType.POWER_UP;
        arrowCountry.setVisibility(byName ? View.VISIBLE : View.INVISIBLE);
        arrowPotential.setVisibility(byName ? View.INVISIBLE : View.VISIBLE);
        (byName ? arrowCountry : arrowPotential).setScaleY(up ? -1 : 1);
    }

    /**
     * Reloads the colonies from ColoniesController and redraws the list on the UI thread. Does
     * nothing before the view is created.
     */
    public void refresh() {
        if (adapter == null) {
            return;
        }
        GameEngineController.runOnUiThread(() -> {
            adapter.initColonies();
            adapter.notifyDataSetChanged();
            boolean empty = adapter.getItemCount() == 0;
            // Only the player's tab has a message for an empty list.
            noColonies.setVisibility(empty && isPlayerColonies() ? View.VISIBLE : View.GONE);
            coloniesRecView.setVisibility(empty ? View.GONE : View.VISIBLE);
        });
    }

    @Override
    public void playerColonyUpdate() {
        refresh();
    }
}
