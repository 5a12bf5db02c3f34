/*
 * Shows the countries a player can pick as the target of an order, in one of two modes. In
 * FREE_COUNTRY mode the list comes from CountriesFreeAdapter and the second column shows tension.
 * Any other order type uses CountriesSortAdapter, after army figures are recomputed. onCreate
 * settles the mode, builds the fixed header row, wires the sort headers and creates exactly one
 * adapter. After that, onStart, every sort click and the CountryDeleted and AnnexedCountryUpdated
 * callbacks all go through updateCountriesList, which pushes the shared sortCountyType into
 * whichever adapter exists.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.CountriesFreeAdapter;
import com.garvavo.kievanrus.adapters.CountriesSortAdapter;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OrderCountryType;
import com.garvavo.kievanrus.enums.SortCountyType;
import com.garvavo.kievanrus.factories.EmblemFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.AnnexedCountryUpdated;
import com.garvavo.kievanrus.updated.CountryDeleted;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;

public class CountriesActivity extends BaseActivity implements CountryDeleted, AnnexedCountryUpdated {

    /**
     * Current sort order, shared by the adapter and the header arrows. It starts as NAME_DOWN and
     * changes only through the listeners set in setOnClickSort.
     */
    private SortCountyType sortCountyType;
    private OpenSansTextView noCountries;
    private RecyclerView countriesRecView;
    /**
     * Only one of freeAdapter and adapter is created in onCreate; the other stays null, and the
     * update methods test for null to tell which mode is active.
     */
    private CountriesFreeAdapter freeAdapter;
    private CountriesSortAdapter adapter;
    private ImageView arrowCountry, arrowPotential;
    private OpenSansTextView textPotential, textCountry;
    private ImageView myCountryImage;
    private OpenSansTextView myCountryName;
    private OpenSansTextView myStrengthArmy;
    /**
     * Kept as a field so updateListVisibility can hide the header row once the free list becomes
     * empty.
     */
    private ViewStub viewStub;
    private OrderCountryType orderType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameEngineController.addActivityToStack(this);
        setContentView(R.layout.activity_countries);
        Glide.with(this).load(R.drawable.ic_staff_background).into(backgroundView);
        // The value recorded on the top activity record is the one from the extra, taken before
        // the mission override below can replace the local orderType.
        orderType = (OrderCountryType) getIntent().getSerializableExtra("OrderCountryType");
        GameEngineController.getTopActivity().setCountryType(orderType);

        // A "mission" extra overrides the order type. The four listed province missions switch to
        // FREE_COUNTRY and any other mission switches to ATTACK_COUNTRY; for example, a
        // SEND_MERCENARIES mission opens in free mode whatever the extra said.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("mission")) {
            MissionType missionType = MissionType.fromString(getIntent().getExtras().getString("mission"));
            GameEngineController.getTopActivity().setMission(missionType.toString());
            switch (missionType) {
                case ROB_PROVINCE:
                case INTIMIDATE_PROVINCE:
                case SEND_MERCENARIES:
                case HELP_PROVINCE:
                    orderType = OrderCountryType.FREE_COUNTRY;
                    break;
                default:
                    orderType = OrderCountryType.ATTACK_COUNTRY;
                    break;
            }
        }

        sortCountyType = SortCountyType.NAME_DOWN;

        // ViewStub.inflate works once only, because the stub replaces itself in its parent, so the
        // inflated header row is used directly from here on.
        viewStub = findViewById(R.id.fixedAttack);
        View mInflatedView = viewStub.inflate();
        mInflatedView.setVisibility(View.VISIBLE);
        myCountryImage = mInflatedView.findViewById(R.id.countryImage);
        myCountryName = mInflatedView.findViewById(R.id.countryName);
        myStrengthArmy = mInflatedView.findViewById(R.id.potentialValue);

        // Outside free mode the header shows the player's own emblem, name and military potential,
        // with the send controls hidden.
        if (orderType != OrderCountryType.FREE_COUNTRY) {
            mInflatedView.findViewById(R.id.sendButton).setVisibility(View.GONE);
            mInflatedView.findViewById(R.id.sendImage).setVisibility(View.GONE);
            final PlayerCountry country = PlayerCountry.getInstance();
            myCountryImage.setImageBitmap(EmblemFactory.ourInstance().getEmblemById(country.getId()));
            myCountryName.setText(country.getResByNameCountry());
            // BigInteger division truncates: a potential of 12345 is shown as 1234.
            NumberHelp.set(myStrengthArmy, PlayerCountry.getInstance().getMilitaryTotalPotential().divide(BigInteger.TEN));
        } else {
            // In free mode with at least one annexed country, the header becomes an "all annexed
            // states" row. Its weight of 85 widens the name because the value container is hidden,
            // and its button fires ALL_ANNEXED_COUNTRIES with id -1.
            if (!AnnexationController.getInstance().getAnnexedCountries().isEmpty()) {
                LinearLayout.LayoutParams countryNameParam = (LinearLayout.LayoutParams) findViewById(R.id.countryNameContainer).getLayoutParams();
                countryNameParam.weight = 85;
                findViewById(R.id.valueContainer).setVisibility(View.GONE);
                myCountryImage.setImageBitmap(ResByName.countryEmblemById(76));
                myCountryName.setText(R.string.title_all_annexed_states);
                Glide.with(GameEngineController.getContext()).load(R.drawable.ic_order_info).into((ImageView) findViewById(R.id.sendImage));
                findViewById(R.id.sendButton).setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        GameEngineController.onEvent(EventType.ALL_ANNEXED_COUNTRIES, new BundleUtil().id(-1).get());
                    }
                });
            } else {
                // With no annexed countries, the header keeps only the emblem and name, without a
                // button or divider.
                mInflatedView.findViewById(R.id.sendButton).setVisibility(View.GONE);
                mInflatedView.findViewById(R.id.sendImage).setVisibility(View.GONE);
                mInflatedView.findViewById(R.id.divider).setVisibility(View.GONE);
            }
        }

        sortCountyType = SortCountyType.NAME_DOWN;

        noCountries = findViewById(R.id.noCountries);
        countriesRecView = findViewById(R.id.countriesRecView);
        arrowCountry = findViewById(R.id.arrowCountry);
        arrowPotential = findViewById(R.id.arrowPotential);
        textPotential = findViewById(R.id.textPotential);
        textCountry = findViewById(R.id.textCountry);

        // Disabling motion-event splitting stops one multi-finger gesture from reaching two rows
        // at once.
        countriesRecView.setMotionEventSplittingEnabled(false);
        // Each column's text and arrow share one toggle pair, so tapping either of them has the
        // same effect.
        setOnClickSort(textPotential, SortCountyType.POWER_DOWN, SortCountyType.POWER_UP);
        setOnClickSort(arrowPotential, SortCountyType.POWER_DOWN, SortCountyType.POWER_UP);
        setOnClickSort(textCountry, SortCountyType.NAME_DOWN, SortCountyType.NAME_UP);
        setOnClickSort(arrowCountry, SortCountyType.NAME_DOWN, SortCountyType.NAME_UP);

        if (orderType == OrderCountryType.FREE_COUNTRY) {
            freeAdapter = new CountriesFreeAdapter();
            countriesRecView.setAdapter(freeAdapter);
            // An empty free list is swapped for the noCountries message right away; later changes
            // go through updateListVisibility.
            if (freeAdapter.getItemCount() == 0) {
                countriesRecView.setVisibility(View.GONE);
                noCountries.setVisibility(View.VISIBLE);
            }
            // A grid with a span count of 1 lays the rows out as a single-column list.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
            countriesRecView.setLayoutManager(gridLayoutManager);
            textPotential.setText(R.string.title_tension_level);
        } else {
            // Army figures are recomputed through CountriesController before the sort adapter is
            // constructed and bound.
            CountriesController.getInstance().updateAllCountryArmy();

            adapter = new CountriesSortAdapter(this, orderType, false);
            countriesRecView.setAdapter(adapter);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
            countriesRecView.setLayoutManager(gridLayoutManager);
        }

        updateArrow();

        // The content root is passed to HighlightController only after every view above has been
        // configured.
        HighlightController.getInstance().uiLoaded((ViewGroup) findViewById(android.R.id.content));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including the first one after onCreate, so the list is populated
        // with the current sort each time the screen becomes visible.
        updateCountriesList();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The first tap on a column whose sort is not active selects type; later taps flip between
     * typeRevert and type. Trace from NAME_DOWN: tap potential gives POWER_DOWN, tap again gives
     * POWER_UP, and a third tap gives POWER_DOWN again.
     */
    public void setOnClickSort(View v, final SortCountyType type, final SortCountyType typeRevert) {
        v.setOnClickListener(v1 -> {
            if (sortCountyType == type) {
                sortCountyType = typeRevert;
            } else {
                sortCountyType = type;
            }
            updateCountriesList();
            updateArrow();
        });
    }


    /**
     * Checks freeAdapter first. The sort type is set at once, while the refresh goes through
     * runOnUiThread, which runs immediately on the UI thread and is posted to it from any other
     * thread.
     */
    public void updateCountriesList() {
        if (freeAdapter != null) {
            freeAdapter.setSortCountyType(sortCountyType);
            runOnUiThread(() -> freeAdapter.updateAnnexedCountries());
        } else if (adapter != null) {
            adapter.setSortCountyType(sortCountyType);
            runOnUiThread(() -> adapter.updateCountries());
        }
    }

    /**
     * Name sorts show the country arrow and power or relation sorts show the potential arrow. A
     * scaleY of -1 flips the arrow for the UP orders, and default also catches any type not
     * listed.
     */
    public void updateArrow() {
        runOnUiThread(() -> {
            switch (sortCountyType) {
                case NAME_UP:
                    arrowCountry.setVisibility(View.VISIBLE);
                    arrowCountry.setScaleY(-1);
                    arrowPotential.setVisibility(View.INVISIBLE);
                    break;
                case NAME_DOWN:
                default:
                    arrowCountry.setVisibility(View.VISIBLE);
                    arrowCountry.setScaleY(1);
                    arrowPotential.setVisibility(View.INVISIBLE);
                    break;
                case RELATION_UP:
                case POWER_UP:
                    arrowCountry.setVisibility(View.INVISIBLE);
                    arrowPotential.setVisibility(View.VISIBLE);
                    arrowPotential.setScaleY(-1);
                    break;
                case RELATION_DOWN:
                case POWER_DOWN:
                    arrowCountry.setVisibility(View.INVISIBLE);
                    arrowPotential.setVisibility(View.VISIBLE);
                    arrowPotential.setScaleY(1);
                    break;
            }
        });
    }

    @Override
    public void countryDeleted(int country) {
        updateCountriesList();
        updateListVisibility();
    }

    @Override
    public void tensityChanged() {
        updateCountriesList();
    }

    @Override
    public void countryUpdated() {
        updateCountriesList();
    }

    /**
     * Acts only in free mode. An empty list hides both the list and the header stub and shows the
     * message; a non-empty list shows the list again and leaves the header as it was.
     */
    private void updateListVisibility() {
        runOnUiThread(() -> {
            if (freeAdapter != null) {
                if (freeAdapter.getItemCount() == 0) {
                    countriesRecView.setVisibility(View.GONE);
                    viewStub.setVisibility(View.GONE);
                    noCountries.setVisibility(View.VISIBLE);
                } else {
                    countriesRecView.setVisibility(View.VISIBLE);
                    noCountries.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Redraws the sort adapter's rows without passing in a new sort order; in free mode it does
     * nothing.
     */
    public void updateCountriesSortAdapter() {
        runOnUiThread(() -> {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        });
    }
}
