/*
 * Shows a table of every country's army potential with a fixed row for the player's own country
 * above it. onCreateView refreshes country armies, builds the adapter sorted by name and binds
 * three sortable columns (name, strength, overall index). Each column has a clickable arrow and
 * header text. The current order is held in sortCountyType, which the click handlers change and
 * updateArrow reads to show only the active column's arrow. The two implemented callbacks refresh
 * the list when a country is deleted and the fixed row when the player country is renamed.
 */
package com.garvavo.kievanrus.fragments;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ArmyPotentialAdapter;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.SortCountyType;
import com.garvavo.kievanrus.updated.CountryDeleted;
import com.garvavo.kievanrus.updated.PlayerCountryNameUpdated;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.CountryPowerComparator;
import com.garvavo.kievanrus.models.CountryTotalComparator;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.NumberFormatHelper;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;
import java.util.TreeSet;

public class StaffArmyPotentialFragment extends BaseFragment implements CountryDeleted, PlayerCountryNameUpdated {
    private ArmyPotentialAdapter adapter;
    private RecyclerView buildMenu;
    private CountryPowerComparator countryPowerComparator;
    /**
     * Rebuilt on each strength or overall-index click from the adapter's current countries. A
     * TreeSet orders its entries by its comparator and keeps only one of any countries that the
     * comparator ranks equal.
     */
    private TreeSet<Country> countryTreeSet;
    /**
     * Orders the overall-index column, which uses the RELATION sort types.
     */
    private CountryTotalComparator countryTotalComparator;
    /**
     * The active sort. It starts at NAME_DOWN and is changed only by the click handlers set up in
     * setOnClickSort.
     */
    private SortCountyType sortCountyType;
    private ImageView arrowCountryState;
    private ImageView arrowPotentialStrength;
    private ImageView arrowAllowIndex;
    private OpenSansTextView textCountryState;
    private OpenSansTextView textPotentialStrength;
    private OpenSansTextView textAllowIndex;
    //player country
    private ImageView fixedPlayerIcon;
    private OpenSansTextView fixedPlayerCountryName;
    private OpenSansTextView fixedPlayerPower;
    private OpenSansTextView fixedPlayerCountTotal;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragments_army_potential, container, false);

        countryPowerComparator = new CountryPowerComparator();
        countryTotalComparator = new CountryTotalComparator();
        sortCountyType = SortCountyType.NAME_DOWN;

        arrowCountryState = (ImageView) view.findViewById(R.id.arrowCountryState);
        arrowPotentialStrength = (ImageView) view.findViewById(R.id.arrowCountryStrength);
        arrowAllowIndex = (ImageView) view.findViewById(R.id.arrowCountryOverallIndex);
        textAllowIndex = (OpenSansTextView) view.findViewById(R.id.textOverallIndex);
        textCountryState = (OpenSansTextView) view.findViewById(R.id.textCountryArmy);
        textPotentialStrength = (OpenSansTextView) view.findViewById(R.id.textCountryStrength);

        fixedPlayerIcon = (ImageView) view.findViewById(R.id.countryImage);
        fixedPlayerCountryName = (OpenSansTextView) view.findViewById(R.id.countryName);
        fixedPlayerPower = (OpenSansTextView) view.findViewById(R.id.potentialValue);
        fixedPlayerCountTotal = (OpenSansTextView) view.findViewById(R.id.totalPotentialValue);

        buildMenu = (RecyclerView) view.findViewById(R.id.armyPotentialRecView);
        // A span count of one makes the grid a single-column list.
        GridLayoutManager manager = new GridLayoutManager(getContext(), 1);
        buildMenu.setLayoutManager(manager);
        manager.setAutoMeasureEnabled(false);

        // Army values are refreshed before the adapter is created and sorted.
        CountriesController.getInstance().updateAllCountryArmy();
        adapter = new ArmyPotentialAdapter(getContext());
        // The first name sort goes through runOnUiThread before the adapter is attached to the
        // RecyclerView.
        GameEngineController.runOnUiThread(() -> adapter.sortCountryByName(sortCountyType));
        buildMenu.setAdapter(adapter);

        PlayerCountry playerCountry = PlayerCountry.getInstance();

        fixedPlayerIcon.setImageBitmap(ResByName.countryEmblemById(playerCountry.getId()));
        fixedPlayerCountryName.setText(playerCountry.getResByNameCountry());
        // Both potentials are BigInteger and are divided by ten with integer division before
        // formatting, so 1234 shows as 123 and 9 shows as 0.
        fixedPlayerPower.setText(NumberFormatHelper.formatNumber(PlayerCountry.getInstance().getMilitaryPotential(null).divide(new BigInteger("10"))));
        fixedPlayerCountTotal.setText(NumberFormatHelper.formatNumber(PlayerCountry.getInstance().getMilitaryTotalPotential().divide(new BigInteger("10"))));

        // A column's arrow and its header text get the same pair of sort types, so clicking either
        // one flips that column's order.
        setOnClickSort(arrowCountryState, SortCountyType.NAME_DOWN, SortCountyType.NAME_UP);
        setOnClickSort(textCountryState, SortCountyType.NAME_DOWN, SortCountyType.NAME_UP);
        setOnClickSort(arrowPotentialStrength, SortCountyType.POWER_DOWN, SortCountyType.POWER_UP);
        setOnClickSort(textPotentialStrength, SortCountyType.POWER_DOWN, SortCountyType.POWER_UP);
        setOnClickSort(arrowAllowIndex, SortCountyType.RELATION_DOWN, SortCountyType.RELATION_UP);
        setOnClickSort(textAllowIndex, SortCountyType.RELATION_DOWN, SortCountyType.RELATION_UP);

        updateArrow();
        return view;
    }

    @Override
    public void countryDeleted(int id) {
        // The update goes through runOnUiThread. The null check covers a callback that arrives
        // before onCreateView has built the adapter.
        GameEngineController.runOnUiThread(() -> {
            if (adapter != null) {
                adapter.updateCountry();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Each click toggles between the column's two types, starting from its DOWN type when another
     * column is active. From NAME_DOWN, a strength click gives POWER_DOWN, a second gives POWER_UP
     * and a third POWER_DOWN again. The new type is stored before the sort so that both the sort
     * and updateArrow see it.
     */
    public void setOnClickSort(View view, final SortCountyType sortDown, final SortCountyType sortUp) {
        view.setOnClickListener(v -> {
            if (sortCountyType == sortDown) {
                sortCountyType = sortUp;
            } else {
                sortCountyType = sortDown;
            }

            // The column is found from the clicked view's id, so the ids in these cases must match
            // the views passed to setOnClickSort.
            switch (v.getId()) {
                case R.id.arrowCountryOverallIndex:
                case R.id.textOverallIndex: {
                    // The overall-index column sorts with countryTotalComparator, and the adapter
                    // receives the ordered set along with the direction.
                    countryTreeSet = new TreeSet<>(countryTotalComparator);
                    countryTreeSet.addAll(adapter.getCountries());

                    GameEngineController.runOnUiThread(() -> adapter.updateCountryAfterSort(countryTreeSet, sortCountyType));

                    break;
                }

                case R.id.arrowCountryStrength:
                case R.id.textCountryStrength: {
                    countryTreeSet = new TreeSet<>(countryPowerComparator);
                    countryTreeSet.addAll(adapter.getCountries());

                    GameEngineController.runOnUiThread(() -> adapter.updateCountryAfterSort(countryTreeSet, sortCountyType));

                    break;
                }

                // Name clicks and any unlisted id sort by name through the adapter instead of
                // through a TreeSet.
                case R.id.arrowCountryState:
                case R.id.textCountryArmy:
                default: {
                    GameEngineController.runOnUiThread(() -> adapter.sortCountryByName(sortCountyType));
                    break;
                }
            }

            // This is called right after the sort is handed to runOnUiThread, on the thread that
            // ran the click listener.
            adapter.notifyDataSetChanged();

            updateArrow();
        });
    }

    /**
     * The arrow direction comes from scaleY: 1 for a DOWN type and -1, a vertical flip, for an UP
     * type. Hidden arrows are set INVISIBLE rather than GONE, so they keep their layout space and
     * the headers do not shift.
     */
    private void updateArrow() {
        GameEngineController.runOnUiThread(() -> {
            switch (sortCountyType) {
                case NAME_UP:
                    arrowCountryState.setVisibility(View.VISIBLE);
                    arrowCountryState.setScaleY(-1.0f);
                    arrowPotentialStrength.setVisibility(View.INVISIBLE);
                    arrowAllowIndex.setVisibility(View.INVISIBLE);
                    break;
                case POWER_DOWN:
                    arrowPotentialStrength.setVisibility(View.VISIBLE);
                    arrowPotentialStrength.setScaleY(1.0f);
                    arrowCountryState.setVisibility(View.INVISIBLE);
                    arrowAllowIndex.setVisibility(View.INVISIBLE);
                    break;
                case POWER_UP:
                    arrowPotentialStrength.setVisibility(View.VISIBLE);
                    arrowPotentialStrength.setScaleY(-1.0f);
                    arrowCountryState.setVisibility(View.INVISIBLE);
                    arrowAllowIndex.setVisibility(View.INVISIBLE);
                    break;

                case RELATION_DOWN:
                    arrowAllowIndex.setVisibility(View.VISIBLE);
                    arrowAllowIndex.setScaleY(1.0f);
                    arrowCountryState.setVisibility(View.INVISIBLE);
                    arrowPotentialStrength.setVisibility(View.INVISIBLE);
                    break;

                case RELATION_UP:
                    arrowAllowIndex.setVisibility(View.VISIBLE);
                    arrowAllowIndex.setScaleY(-1.0f);
                    arrowCountryState.setVisibility(View.INVISIBLE);
                    arrowPotentialStrength.setVisibility(View.INVISIBLE);
                    break;

                // NAME_DOWN and any type not listed above show the name arrow pointing down.
                case NAME_DOWN:
                default:
                    arrowCountryState.setVisibility(View.VISIBLE);
                    arrowCountryState.setScaleY(1.0f);
                    arrowPotentialStrength.setVisibility(View.INVISIBLE);
                    arrowAllowIndex.setVisibility(View.INVISIBLE);
                    break;
            }
        });
    }

    @Override
    public void playerCountryNameUpdated() {
        PlayerCountry playerCountry = PlayerCountry.getInstance();

        fixedPlayerIcon.setImageBitmap(ResByName.countryEmblemById(playerCountry.getId()));
        fixedPlayerCountryName.setText(playerCountry.getResByNameCountry());
        fixedPlayerPower.setText(NumberFormatHelper.formatNumber(PlayerCountry.getInstance().getMilitaryPotential(null).divide(new BigInteger("10"))));
        fixedPlayerCountTotal.setText(NumberFormatHelper.formatNumber(PlayerCountry.getInstance().getMilitaryTotalPotential().divide(new BigInteger("10"))));
    }
}
