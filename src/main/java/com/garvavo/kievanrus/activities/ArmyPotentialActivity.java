/*
 * Shows the army potential screen as a one-column list. onCreate inflates the layout and sets up
 * the recycler view. It then has CountriesController refresh every country's army, and only after
 * that builds and attaches ArmyPotentialAdapter. Whenever countryAnnexed is called, the whole list
 * is redrawn on the UI thread.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ArmyPotentialAdapter;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.updated.CountryAnnexed;
import com.garvavo.kievanrus.libgdx.model.CountryOnGdx;
import com.garvavo.kievanrus.utils.KievanLog;

import java.util.List;

public class ArmyPotentialActivity extends BaseActivity implements CountryAnnexed {

    private ArmyPotentialAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KievanLog.main("ArmyPotentialActivity -> onCreate()");

        setContentView(R.layout.activity_army_potential);
        RecyclerView view = findViewById(R.id.armyPotentialRecView);

        // A span count of 1 makes the grid a single column, so each row spans the full width.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        view.setLayoutManager(layoutManager);
        layoutManager.setAutoMeasureEnabled( false );
        
        // Runs before the adapter is created, so the adapter is built from refreshed army figures.
        CountriesController.getInstance().updateAllCountryArmy();
        adapter = new ArmyPotentialAdapter(this);
        view.setAdapter(adapter);
    }

    @Override
    public void countryAnnexed(List<CountryOnGdx> countriesToRemove) {
        KievanLog.log("ArmyPotentialActivity countryDeleted");
        // Posting through runOnUiThread keeps the notify on the main thread whichever thread calls
        // countryAnnexed. The passed list is not read; every row is rebound.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        KievanLog.main("ArmyPotentialActivity -> onDestroy()");
        super.onDestroy();
    }
}
