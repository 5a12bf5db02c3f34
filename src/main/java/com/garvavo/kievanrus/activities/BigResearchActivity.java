/*
 * Map screen for a big research view. It reads the speed to restore and the BigResearchGdxType
 * from the intent, then builds a BigResearchFragment in onStart and loads it through initMap with
 * a progress dialog. Each new day refreshes the fragment, and destroying the screen clears the
 * controller's bitmap frame.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.dialogs.InstantBuildDialog;
import com.garvavo.kievanrus.enums.BigResearchGdxType;
import com.garvavo.kievanrus.fragments.BigResearchFragment;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.util.Date;

public class BigResearchActivity extends BaseGdxActivity {

    public BigResearchGdxType gdxType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_research);

        onCloseEdgeButton();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without the extra, lastSpeed becomes the pause button's id.
            lastSpeed = extras.getInt("LastSpeed", R.id.pauseButton);
            gdxType = (BigResearchGdxType) extras.getSerializable("BigResearchGdxType");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again each time the screen returns to the foreground. The loading check
        // skips rebuilding while a load is running, but a load that has finished gets rebuilt.
        if (!loading) {
            BigResearchFragment mapFragment = new BigResearchFragment();
            mapFragment.setGdxType(gdxType);
            mapFragment.setArguments(getIntent().getExtras());
            initMap(mapFragment, false, true);
        }

        UpdatesListener.close(InstantBuildDialog.class);
        ((BaseActivity)(GameEngineController.getContext())).animationMissions = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        BigResearchController.getInstance().clearBitmapFrame();
    }

    @Override
    public void onDayChanged(Date newDay) {
        super.onDayChanged(newDay);
        UpdatesListener.updateFrag(BigResearchFragment.class);
    }
}
