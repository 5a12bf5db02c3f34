/*
 * Shows the party types in a three-column grid and turns a tap into one of three game events. The
 * event depends on whether another party is in progress and how many days remain for the tapped
 * one. onResume refreshes the grid each time. It hands the content view to HighlightController
 * only on the first resume, which is tracked by loadUI.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.PartyAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.PartyController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.PartyType;
import com.garvavo.kievanrus.models.Party;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;

public class PartyActivity extends BaseActivity implements PartyAdapter.OnClickListener {

    private PartyAdapter adapter;
    /**
     * Stays false until the first onResume, so that the highlight setup runs once per activity
     * instance.
     */
    private boolean loadUI = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameEngineController.addActivityToStack(this);
        setContentView(R.layout.fragment_empty_recycler_view);
        // backgroundView comes from BaseActivity; Glide loads the party background into it.
        Glide.with(this).load(R.drawable.ic_party_background).into(backgroundView);

        RecyclerView emptyRecView = findViewById(R.id.emptyRecView);

        // The activity is passed both as the context and as the click listener that receives
        // partyItemClicked.
        adapter = new PartyAdapter(this, this);
        emptyRecView.setAdapter(adapter);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        gridLayoutManager.setAutoMeasureEnabled(false);
        emptyRecView.setLayoutManager(gridLayoutManager);

        ImageView infoButton = findViewById(R.id.infoMainButton);
        infoButton.setVisibility(View.VISIBLE);

        infoButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                        .mes(R.string.info_parties)
                        .gravity()
                        .get());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        partyUpdated();
        if (!loadUI) {
            HighlightController.getInstance().uiLoaded((ViewGroup) findViewById(android.R.id.content));
            loadUI = true;
        }
    }

    /**
     * If another party is running and a different type is tapped, the wait dialog opens.
     * Otherwise, nonzero days left for the tapped type give INSTANT_BUILD, and zero gives
     * PARTY_DIALOG. For example, if A is running, tapping B shows the wait dialog. Tapping A with
     * 3 days left shows INSTANT_BUILD.
     */
    @Override
    public void partyItemClicked(PartyType partyType) {
        KievanLog.user("PartyActivity -> party clicked: " + partyType);

        Party partyInProgress = PartyController.getInstance().getPartyInProcess();
        if (partyInProgress != null && partyType != partyInProgress.getType()) {
            showWaitDialog(partyInProgress);
        } else {
            if (GameEngineController.getInstance().getPartyController().getDaysLeft(partyType) != 0) {
                showInProgressDialog(partyType);
            } else {
                showPartyDialog(partyType);
            }
        }
    }

    private void showPartyDialog(PartyType type) {
        GameEngineController.onEvent(EventType.PARTY_DIALOG, new BundleUtil()
                .type(type.name())
                .get());
    }

    private void showInProgressDialog(PartyType type) {
        GameEngineController.onEvent(EventType.INSTANT_BUILD, new BundleUtil()
                .type(type.name())
                .get());
    }

    /**
     * Sends the type of the running party, not the type that was tapped.
     */
    private void showWaitDialog(Party party) {
        GameEngineController.onEvent(EventType.PARTY_IN_PROGRESS, new BundleUtil()
                .type(party.getType().toString())
                .get());
    }

    /**
     * The null check covers calls that arrive before onCreate has built the adapter. Posting
     * through runOnUiThread lets other threads call this.
     */
    public void partyUpdated() {
        if (adapter != null) {
            runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }
}
