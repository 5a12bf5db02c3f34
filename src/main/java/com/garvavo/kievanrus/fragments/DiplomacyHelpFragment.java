/*
 * Builds the diplomacy Help tab from the shared countries layout and keeps its list in step with
 * DiplomacyController. The list is rebuilt from the controller's assets on resume, on a sort tap,
 * after a help tap, on a relations update and when a country is deleted. The sortCountyType field
 * is read by both updateArrow and updateAdapter, so each sort tap changes it before calling them.
 * Calls that arrive before onCreateView are ignored.
 */
package com.garvavo.kievanrus.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.DiplomacyActivity;
import com.garvavo.kievanrus.adapters.DiplomacyHelpAdapter;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.enums.SortCountyType;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.updated.CountryDeleted;
import com.garvavo.kievanrus.updated.RelationsUpdated;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Help tab of the diplomacy screen: the countries asking for goods, sortable by name or by the
 * amount asked. Sending the goods goes through DiplomacyController.sendHelp.
 */
public class DiplomacyHelpFragment extends BaseFragment
        implements DiplomacyHelpAdapter.OnClickListener, RelationsUpdated, CountryDeleted {

    /**
     * Null until onCreateView, and updateAdapter uses that null to skip work.
     */
    private DiplomacyHelpAdapter adapter;
    // Amount sorts use the relation types, which DiplomacyHelpAdapter maps to the amount asked.
    private SortCountyType sortCountyType = SortCountyType.NAME_DOWN;
    /**
     * Shown only when the adapter has no rows. Otherwise it is made INVISIBLE, which keeps its
     * layout space.
     */
    private LinearLayout noHelpRequests;
    private ImageView arrowCountry;
    private ImageView arrowPotential;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_countries, container, false);
        // The shared layout's fixed row is not used on this tab.
        rootView.<ViewStub>findViewById(R.id.fixedAttack).inflate().setVisibility(View.GONE);
        // The context comes from GameEngineController, not from the fragment, and the title change
        // below applies only when that context is a DiplomacyActivity.
        Context context = GameEngineController.getContext();

        RecyclerView helpRecView = rootView.findViewById(R.id.countriesRecView);
        noHelpRequests = rootView.findViewById(R.id.diplomacyManageNoCountries);
        arrowCountry = rootView.findViewById(R.id.arrowCountry);
        arrowPotential = rootView.findViewById(R.id.arrowPotential);
        OpenSansTextView textCountry = rootView.findViewById(R.id.textCountry);
        OpenSansTextView textPotential = rootView.findViewById(R.id.textPotential);
        // Only the second column gets a new title. The first keeps the layout's own text.
        textPotential.setText(R.string.diplomacy_event_dialog_title_resource_help);

        // This first list is not sorted by this code. onResume then rebuilds it and sorts it with
        // sortCountyType.
        adapter = new DiplomacyHelpAdapter(context, getHelpRequests(), this);
        helpRecView.setAdapter(adapter);
        helpRecView.setLayoutManager(new GridLayoutManager(context, 1));

        setOnClickSort(textCountry, SortCountyType.NAME_DOWN, SortCountyType.NAME_UP);
        setOnClickSort(arrowCountry, SortCountyType.NAME_DOWN, SortCountyType.NAME_UP);
        // Each header text and its arrow share one pair of sorts. From NAME_DOWN, a tap here gives
        // RELATION_DOWN, a second gives RELATION_UP, and a tap on the name column then returns to
        // NAME_DOWN.
        setOnClickSort(textPotential, SortCountyType.RELATION_DOWN, SortCountyType.RELATION_UP);
        setOnClickSort(arrowPotential, SortCountyType.RELATION_DOWN, SortCountyType.RELATION_UP);
        // With the default NAME_DOWN, only the name arrow shows, unflipped.
        updateArrow();

        if (context instanceof DiplomacyActivity) {
            ((DiplomacyActivity) context).changeTitle(R.string.tabhost_tab_title_help_diplomacy);
        }
        HighlightController.getInstance().uiLoaded((ViewGroup) rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests that changed while the tab was hidden are picked up here.
        updateAdapter();
    }

    /**
     * The requests standing now: an asset asks for help while both its product type and amount
     * are set.
     */
    private ArrayList<DiplomacyAssets> getHelpRequests() {
        ArrayList<DiplomacyAssets> requests = new ArrayList<>();
        for (DiplomacyAssets assets : DiplomacyController.getInstance().getDiplomacyAssets()) {
            // An asset with type 2 but amount 0 is left out, and so is one with amount 5 but type
            // 0.
            if (assets.getRequestedProductType() != 0 && assets.getRequestedProductAmount() != 0) {
                requests.add(assets);
            }
        }
        return requests;
    }

    private void setOnClickSort(View view, SortCountyType down, SortCountyType up) {
        view.setOnClickListener(v -> {
            // A tap on the current down sort flips it to up. Any other state, including the other
            // column, starts at down.
            sortCountyType = sortCountyType == down ? up : down;
            updateAdapter();
            updateArrow();
        });
    }

    /**
     * One arrow is visible; a scaleY of -1 shows the up order.
     */
    private void updateArrow() {
        boolean byName = sortCountyType == SortCountyType.NAME_DOWN || sortCountyType == SortCountyType.NAME_UP;
        boolean up = sortCountyType == SortCountyType.NAME_UP || sortCountyType == SortCountyType.RELATION_UP;
        arrowCountry.setVisibility(byName ? View.VISIBLE : View.INVISIBLE);
        arrowPotential.setVisibility(byName ? View.INVISIBLE : View.VISIBLE);
        (byName ? arrowCountry : arrowPotential).setScaleY(up ? -1 : 1);
    }

    /**
     * Rebuilds the request list on the UI thread. Does nothing before the view is created.
     */
    private void updateAdapter() {
        if (adapter == null) {
            return;
        }
        GameEngineController.runOnUiThread(() -> {
            // getHelpRequests runs inside the posted block, so the list reflects the controller
            // when the block runs, not when it was posted.
            adapter.setSortCountyTypeAndSort(getHelpRequests(), sortCountyType);
            adapter.notifyDataSetChanged();
            noHelpRequests.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.INVISIBLE);
        });
    }

    @Override
    public void helpClicked(DiplomacyAssets assets, int adapterPosition) {
        String resourceKey;
        // 1 = military, 2 = fossil, 3 = domestic product
        switch (assets.getRequestedProductType()) {
            case 2:
                resourceKey = assets.getRequestedFossilProduct().toString();
                break;
            case 3:
                resourceKey = assets.getRequestedDomesticProduct().toString();
                break;
            // Type 1 and any value other than 2 or 3 use the military product.
            default:
                resourceKey = assets.getRequestedMilitaryProduct().toString();
                break;
        }
        KievanLog.user("DiplomacyHelpFragment -> help clicked, country " + assets.getCountryId());
        // The requested amount is sent in full, converted with BigDecimal.valueOf, together with
        // the country id and the resource key string.
        DiplomacyController.getInstance().sendHelp(BigDecimal.valueOf(assets.getRequestedProductAmount()),
                assets.getCountryId(), resourceKey);
        // A fulfilled request has been cleared by the controller, so its row goes away.
        updateAdapter();
    }

    @Override
    public void relationsUpdated() {
        updateAdapter();
    }

    @Override
    public void relationsUpdated(int countryId) {
        updateAdapter();
    }

    /**
     * A change to a single relation value leaves the list as it is.
     */
    @Override
    public void relationUpdated(int countryId, double relation) {
    }

    @Override
    public void countryDeleted(int countryId) {
        updateAdapter();
    }
}
