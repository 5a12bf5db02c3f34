/*
 * Shows a sortable one-column list of countries for diplomacy management. Header labels and arrows
 * switch the sort between name and relations. The current order lives in sortCountyType. A header
 * click flips it between that column's down and up value, hands it to the adapter and redraws the
 * arrows. Relation and deletion callbacks either reload the list or move one row, and an empty
 * list shows a placeholder layout. On resume, if the hosting activity reports a mission, the first
 * country with no embassy and relationship above 19 is opened on the map, and then the mission
 * flag is cleared.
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
import com.garvavo.kievanrus.adapters.CountriesSortAdapter;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.OrderCountryType;
import com.garvavo.kievanrus.enums.SortCountyType;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.updated.CountryDeleted;
import com.garvavo.kievanrus.updated.RelationsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.List;

public class DiplomacyManageFragment extends BaseFragment
        implements RelationsUpdated, CountryDeleted {

    private CountriesSortAdapter adapter;
    /**
     * Current sort order, read and written by the click listeners, updateAdapter, updateArrow and
     * onResume. onCreateView sets it to NAME_DOWN, or to RELATION_UP under the low-relations
     * highlight.
     */
    private SortCountyType sortCountyType;
    private LinearLayout diplomacyManageNoCountries;

    private ImageView arrowCountry;
    private ImageView arrowPotential;
    private OpenSansTextView textPotential;
    private OpenSansTextView textCountry;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_countries, container, false);
        // The fixedAttack stub is inflated and then set to GONE at once, so its view exists but
        // takes no space on this screen.
        View view = rootView.<ViewStub>findViewById(R.id.fixedAttack)
                .inflate();
        view.setVisibility(View.GONE);
        Context context = GameEngineController.getContext();
        sortCountyType = SortCountyType.NAME_DOWN;
        // The null check comes first so equals is never called on a missing highlight type. Only
        // the WARNING_LOW_RELATIONS highlight changes the starting order.
        if (HighlightController.getInstance().getHighlightType() != null &&
                HighlightController.getInstance().getHighlightType().equals(MessageType.WARNING_LOW_RELATIONS)) {
            sortCountyType = SortCountyType.RELATION_UP;
        }

        RecyclerView attackRecyclerView = rootView.findViewById(R.id.countriesRecView);
        diplomacyManageNoCountries = rootView.findViewById(R.id.diplomacyManageNoCountries);

        arrowCountry = rootView.findViewById(R.id.arrowCountry);
        arrowPotential = rootView.findViewById(R.id.arrowPotential);
        textPotential = rootView.findViewById(R.id.textPotential);
        textCountry = rootView.findViewById(R.id.textCountry);

        rootView.findViewById(R.id.sendButton).setVisibility(View.GONE);
        rootView.findViewById(R.id.sendImage).setVisibility(View.GONE);

        adapter = new CountriesSortAdapter(context, OrderCountryType.DIPLOMACY, true);
        attackRecyclerView.setAdapter(adapter);
        // A span count of 1 makes the grid a single column.
        attackRecyclerView.setLayoutManager(new GridLayoutManager(context, 1));

        // The potential header is relabelled with the diplomacy title because here it controls the
        // relations sort.
        textPotential.setText(R.string.main_menu_title_diplomacy);
        // The text and the arrow of each header get the same toggle, so tapping either one
        // switches that column's order.
        setOnClickSort(textPotential, SortCountyType.RELATION_DOWN, SortCountyType.RELATION_UP);
        setOnClickSort(arrowPotential, SortCountyType.RELATION_DOWN, SortCountyType.RELATION_UP);
        setOnClickSort(textCountry, SortCountyType.NAME_DOWN, SortCountyType.NAME_UP);
        setOnClickSort(arrowCountry, SortCountyType.NAME_DOWN, SortCountyType.NAME_UP);
        // Sets the arrows for the starting order, including the RELATION_UP case chosen above.
        updateArrow();

        // The context comes from GameEngineController, and the title is changed only when that
        // context is a DiplomacyActivity.
        if (context instanceof DiplomacyActivity) {
            ((DiplomacyActivity) context).changeTitle(R.string.tabhost_tab_title_manage_diplomacy);
        }

        return rootView;

    }

    /**
     * If the current order equals down, it becomes up. Any other value, including the other
     * column's orders, becomes down. Example: from NAME_UP, a tap on the relations header gives
     * RELATION_DOWN, and a second tap gives RELATION_UP.
     */
    public void setOnClickSort(View view, SortCountyType down, SortCountyType up) {
        view.setOnClickListener(view1 -> {
            if (sortCountyType == down) {
                sortCountyType = up;
            } else {
                sortCountyType = down;
            }
            updateAdapter();
            updateArrow();
        });
    }

    /**
     * Runs on the UI thread and shows only the active column's arrow. A scaleY of -1 flips it
     * vertically for UP orders, and 1 keeps it upright for DOWN orders. POWER orders share the
     * relations arrow, and any value not listed falls to default, which behaves like NAME_DOWN.
     */
    public void updateArrow() {
        GameEngineController.runOnUiThread(() -> {
            switch (sortCountyType) {
                case NAME_DOWN:
                default: {
                    arrowCountry.setVisibility(View.VISIBLE);
                    arrowCountry.setScaleY(1);
                    arrowPotential.setVisibility(View.INVISIBLE);
                    break;
                }
                case NAME_UP: {
                    arrowCountry.setVisibility(View.VISIBLE);
                    arrowCountry.setScaleY(-1);
                    arrowPotential.setVisibility(View.INVISIBLE);
                    break;
                }
                case RELATION_UP:
                case POWER_UP: {
                    arrowCountry.setVisibility(View.INVISIBLE);
                    arrowPotential.setVisibility(View.VISIBLE);
                    arrowPotential.setScaleY(-1);
                    break;
                }
                case RELATION_DOWN:
                case POWER_DOWN: {
                    arrowCountry.setVisibility(View.INVISIBLE);
                    arrowPotential.setVisibility(View.VISIBLE);
                    arrowPotential.setScaleY(1);
                    break;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAdapter();
        // The countries come in the current sort order, so the first match depends on
        // sortCountyType. A relationship of 20 qualifies and 19 does not. Only the first match
        // fires COUNTRY_ON_MAP, and none fires if nothing matches. The flag is cleared in both
        // cases, so this runs once per mission.
        if (((DiplomacyActivity) GameEngineController.getContext()).isMission()) {
            // show the first country without an embassy whose relations are good enough
            List<Country> countries = CountriesController.getInstance().getNonBarbarianCountries(sortCountyType);
            for (Country country : countries) {
                if (DiplomacyController.getInstance().getDiplomacyAsset(country.getId()).getHasEmbassy() == 0 &&
                        country.getRelationship() > 19) {
                    GameEngineController.onEvent(EventType.COUNTRY_ON_MAP, new BundleUtil().id(country.getId()).get());
                    break;
                }
            }
            ((DiplomacyActivity) GameEngineController.getContext()).setMission(false);
        }
    }

    /**
     * The adapter null check skips calls made before onCreateView. The sort is set before
     * updateCountries so the reload uses it. The placeholder is visible at zero items and
     * invisible otherwise.
     */
    private void updateAdapter() {
        if (adapter != null) {
            GameEngineController.runOnUiThread(() -> {
                adapter.setSortCountyType(sortCountyType);
                adapter.updateCountries();
                if (adapter.getItemCount() == 0) {
                    diplomacyManageNoCountries.setVisibility(View.VISIBLE);
                } else {
                    diplomacyManageNoCountries.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    @Override
    public void relationsUpdated() {
        updateAdapter();
    }

    /**
     * A change to one relation only repositions that country's row instead of reloading the list;
     * quantity is not used.
     */
    @Override
    public void relationUpdated(int countryId, double quantity) {
        GameEngineController.runOnUiThread(() -> adapter.updateCountryPosition(countryId));
    }

    @Override
    public void relationsUpdated(int position) {}

    /**
     * A full reload drops the deleted country and rechecks whether the empty placeholder is
     * needed.
     */
    @Override
    public void countryDeleted(int countryId) {
        updateAdapter();
    }
}
