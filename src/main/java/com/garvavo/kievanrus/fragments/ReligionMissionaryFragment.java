/*
 * Shows a sortable list of countries for religion orders, headed by a fixed row that describes the
 * player's own country and its current religion. onCreateView inflates the shared countries
 * layout, binds both column headers (text and arrow) to a sort toggle, fills the fixed row once,
 * and attaches a CountriesSortAdapter in RELIGION mode. The sortCountyType field is the shared
 * state: each header click flips it, pushes it into the adapter through updateCountriesList and
 * redraws the arrows through updateArrow. countryDeleted and religionUpdated are outside hooks
 * that reload the adapter's data, and only countryDeleted also switches between the list and the
 * empty-list message.
 */
package com.garvavo.kievanrus.fragments;

import android.os.Bundle;
import android.view.Gravity;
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
import com.garvavo.kievanrus.adapters.CountriesSortAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.ReligionController;
import com.garvavo.kievanrus.enums.OrderCountryType;
import com.garvavo.kievanrus.enums.SortCountyType;
import com.garvavo.kievanrus.factories.EmblemFactory;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.CountryDeleted;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class ReligionMissionaryFragment extends BaseFragment implements CountryDeleted{

    private CountriesSortAdapter adapter;
    private OpenSansTextView textCountry;
    private OpenSansTextView textPotential;
    private ImageView arrowCountry;
    private ImageView arrowPotential;
    private LinearLayout potentialContainer;
    private OpenSansTextView noCountries;
    private RecyclerView countriesRecView;
    /**
     * Current sort order. It starts as NAME_DOWN in onCreateView, changes only through header
     * clicks, and reaches the adapter only when updateCountriesList runs.
     */
    private SortCountyType sortCountyType;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_countries, container, false);

        // Set before updateArrow runs so the first screen shows the name arrow pointing down. The
        // adapter is not given this value here; it first receives a sort type on the first header
        // click or country deletion.
        this.sortCountyType = SortCountyType.NAME_DOWN;

        noCountries = view.findViewById(R.id.noCountries);
        countriesRecView = view.findViewById(R.id.countriesRecView);

        arrowCountry = view.findViewById(R.id.arrowCountry);
        arrowPotential = view.findViewById(R.id.arrowPotential);

        textPotential = view.findViewById(R.id.textPotential);
        textCountry = view.findViewById(R.id.textCountry);
        potentialContainer = view.findViewById(R.id.potential_container);

        // The text and the arrow of a column get the same toggle pair, so tapping either one
        // behaves the same. The potential column sorts by the POWER types even though its header
        // text is replaced with the religion title further down.
        setOnClickSort(textPotential, SortCountyType.POWER_DOWN, SortCountyType.POWER_UP);
        setOnClickSort(arrowPotential, SortCountyType.POWER_DOWN, SortCountyType.POWER_UP);
        setOnClickSort(textCountry, SortCountyType.NAME_DOWN, SortCountyType.NAME_UP);
        setOnClickSort(arrowCountry, SortCountyType.NAME_DOWN, SortCountyType.NAME_UP);

        ViewStub fixedAttackStub = view.findViewById(R.id.fixedAttack);
        // Inflating the stub replaces it with its layout and returns the new view; a stub can be
        // inflated only once, which holds here because it is looked up in a freshly inflated view.
        View fixedAttack = fixedAttackStub.inflate();

        fixedAttack.setVisibility(View.VISIBLE);

        ImageView countryImage = fixedAttack.findViewById(R.id.countryImage);
        ImageView ivIcon = fixedAttack.findViewById(R.id.ivIcon);
        OpenSansTextView countryName = fixedAttack.findViewById(R.id.countryName);
        OpenSansTextView potentialValue = fixedAttack.findViewById(R.id.potentialValue);
        ivIcon.setVisibility(View.VISIBLE);
        // The send controls are hidden because this row only describes the player and offers no
        // action.
        fixedAttack.findViewById(R.id.sendButton).setVisibility(View.GONE);
        fixedAttack.findViewById(R.id.sendImage).setVisibility(View.GONE);
        LinearLayout valueContainer = fixedAttack.findViewById(R.id.valueContainer);
        valueContainer.setGravity(Gravity.START);

        // The fixed row is filled only here, so a later religion change does not update it;
        // religionUpdated refreshes the adapter alone.
        PlayerCountry player = PlayerCountry.getInstance();
        countryImage.setImageBitmap(EmblemFactory.ourInstance().getEmblemById(player.getId()));
        ivIcon.setImageResource(IconFactory.getReligion(ReligionController.getInstance().getReligion().getCurrentReligion()));
        countryName.setText(player.getResByNameCountry());
        potentialValue.setText(StringsFactory.getReligionTitle(ReligionController.getInstance().getReligion().getCurrentReligion()));

        adapter = new CountriesSortAdapter(getContext(), OrderCountryType.RELIGION, false);

        countriesRecView.setAdapter(adapter);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1);
        countriesRecView.setLayoutManager(layoutManager);
        // Disabling motion-event splitting stops touches from being split across several rows, so
        // two rows cannot be pressed at the same time.
        countriesRecView.setMotionEventSplittingEnabled(false);

        textPotential.setText(GameEngineController.getString(R.string.main_menu_title_religion));
        potentialContainer.setGravity(Gravity.START);

        updateArrow();

        return view;
    }

    /**
     * A click selects type1 unless the current sort already equals type1, in which case it selects
     * type2. Example: from NAME_DOWN, tapping the country header gives NAME_UP and tapping again
     * gives NAME_DOWN; tapping the potential header from NAME_UP gives POWER_DOWN, because any
     * other current value counts as "not type1".
     */
    public void setOnClickSort(View view, final SortCountyType type1, final SortCountyType type2) {
        view.setOnClickListener(view1 -> {
            if (sortCountyType == type1) {
                sortCountyType = type2;
            } else {
                sortCountyType = type1;
            }
            updateCountriesList();
            updateArrow();
        });
    }

    public void updateCountriesList() {
        // The sort type is set on the adapter right away, while the data reload is posted to the
        // UI thread.
        adapter.setSortCountyType(sortCountyType);
        GameEngineController.runOnUiThread(() -> adapter.updateCountries());
    }

    public void updateArrow() {
        GameEngineController.runOnUiThread(() -> {
            // Only one arrow is visible at a time. A scaleY of -1 flips it vertically for the UP
            // orders. The RELATION types share the potential arrow, and any unlisted type falls
            // back to the name arrow pointing down.
            switch (sortCountyType) {
                case NAME_DOWN:
                default:
                    arrowCountry.setVisibility(View.VISIBLE);
                    arrowCountry.setScaleY(1);
                    arrowPotential.setVisibility(View.INVISIBLE);
                    break;
                case NAME_UP:
                    arrowCountry.setVisibility(View.VISIBLE);
                    arrowCountry.setScaleY(-1);
                    arrowPotential.setVisibility(View.INVISIBLE);
                    break;
                case POWER_DOWN:
                case RELATION_DOWN:
                    arrowCountry.setVisibility(View.INVISIBLE);
                    arrowPotential.setVisibility(View.VISIBLE);
                    arrowPotential.setScaleY(1);
                    break;
                case POWER_UP:
                case RELATION_UP:
                    arrowCountry.setVisibility(View.INVISIBLE);
                    arrowPotential.setVisibility(View.VISIBLE);
                    arrowPotential.setScaleY(-1);
                    break;
            }
        });
    }

    @Override
    public void countryDeleted(int idCountry) {
        // The list is reloaded first, then a second UI-thread task reads adapter.getItemCount() to
        // choose between the list and the empty message.
        updateCountriesList();
        updateListVisibility();
    }

    private void updateListVisibility() {
        GameEngineController.runOnUiThread(() -> {
            if (adapter != null) {
                // With no items, the list is hidden and the noCountries message is shown in its
                // place; otherwise the reverse.
                if (adapter.getItemCount() == 0) {
                    countriesRecView.setVisibility(View.GONE);
                    noCountries.setVisibility(View.VISIBLE);
                } else {
                    countriesRecView.setVisibility(View.VISIBLE);
                    noCountries.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Reloads the adapter data only; it does not reapply the sort type, change list visibility or
     * update the fixed player row.
     */
    public void religionUpdated() {
        GameEngineController.runOnUiThread(() -> adapter.updateCountries());
    }
}
