/*
 * Lists the player's invasions in a one-column list with two tabs: one reads the controller's
 * attack list and one reads its defence list. onCreate wires the views, builds the adapter and
 * opens a starting tab by calling onClick directly. Every refresh goes through parleyWarUpdated,
 * which clears the recycled view pool, rebuilds the rows in updateInvasionAdapter according to
 * openDefenceTab, and notifies the adapter. The adapter callback either raises a PARLEY_FAIL event
 * or stores the dialog type and country id in static BaseActivity fields, and then refreshes.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ParleyWarAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.MessagesController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.ParleyDialogType;
import com.garvavo.kievanrus.interfaces.InvasionFinishUpdated;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.CustomGridLayoutManager;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;
import java.util.List;

public class ParleyWarActivity extends BaseActivity implements InvasionFinishUpdated {

    private ParleyWarAdapter adapter;

    private RecyclerView parleyRV;

    private RelativeLayout noParleyContainer;

    private ImageView tabParleyAttack;
    private ImageView tabParleyDefence;

    private OpenSansTextView parleyTitleText;

    /**
     * True while the defence tab is shown. It decides which controller list updateInvasionAdapter
     * reads, and it makes onClick ignore a tap on the tab that is already open.
     */
    private boolean openDefenceTab;

    private OpenSansTextView parleyTextAttack;
    private OpenSansTextView parleyDefenceText;

    private CustomGridLayoutManager gridLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameEngineController.addActivityToStack(this);
        KievanLog.main("ParleyWarActivity -> onCreate()");
        setContentView(R.layout.activity_parley_war);
        tabParleyAttack = findViewById(R.id.tabParleyAttack);
        tabParleyDefence = findViewById(R.id.tabParleyDefence);
        tabParleyAttack.setOnClickListener(this);
        tabParleyDefence.setOnClickListener(this);
        parleyDefenceText = findViewById(R.id.parleyDefenceText);
        parleyTextAttack = findViewById(R.id.parleyTextAttack);
        parleyTitleText = findViewById(R.id.parleyTitleText);

        parleyRV = findViewById(R.id.messagesRecView);

        noParleyContainer = findViewById(R.id.noParleyContainer);

        gridLayoutManager = new CustomGridLayoutManager(GameEngineController.getContext(), 1);
        // Set to true here and back to false at the end of onCreate, so it brackets the whole
        // setup. Each tab switch in onClick does the same around its refresh.
        MessagesController.getInstance().setClickCount(true);
        gridLayoutManager.setAutoMeasureEnabled(false);

        // Must exist before the onClick calls below. On the main thread runOnUiThread runs its
        // action at once, so the first refresh calls adapter.updateInvasionList before setAdapter
        // is reached.
        adapter = getAdapter();
        // The flag is set to the opposite of the tab that should open, so that the click handler's
        // guard lets the switch through. For example, an empty defence list gives true, and
        // onClick(tabParleyAttack) then switches to attack. One or more defence entries give
        // false, and onClick(tabParleyDefence) opens defence.
        openDefenceTab = InvasionController.getInstance().getInvasionDefencePlayer().size() == 0;
        if (openDefenceTab) {
            onClick(tabParleyAttack);
        } else {
            onClick(tabParleyDefence);
        }

        // The cast needs the list's parent to be a RelativeLayout; any other parent throws
        // ClassCastException here.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) parleyRV.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        parleyRV.setPadding(0, 0, 0, 0);
        parleyRV.setAdapter(adapter);
        parleyRV.setLayoutManager(gridLayoutManager);

        ImageView infoButton = findViewById(R.id.infoMainButton);
        infoButton.setVisibility(View.VISIBLE);

        infoButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                        .mes(R.string.info_parley)
                        .gravity()
                        .get());
            }
        });
        GameEngineController.getInstance().getMessagesController().checkForObsolete();
        MessagesController.getInstance().setClickCount(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list each time the activity comes back to the foreground, so rows changed
        // elsewhere show up.
        parleyWarUpdated();
    }

    /**
     * size is read before the see call and before any padding, and only that count decides between
     * the list and the empty placeholder.
     */
    public void updateInvasionAdapter() {
        int size;
        InvasionController invasionController = InvasionController.getInstance();
        if (openDefenceTab) {
            size = invasionController.getInvasionDefencePlayer().size();
            invasionController.seeInvasionDefencePlayer();
            int attackSize = invasionController.getInvasionAttackPlayer().size();
            // Null entries are appended to the list object that the controller returns, so the
            // defence list has as many rows as the attack list. For example, 2 defence and 5
            // attack entries add 3 nulls, giving 5 rows.
            if (attackSize > size) {
                // pad the defence list with empty slots up to the attack count
                List<Invasion> invasions = invasionController.getInvasionDefencePlayer();
                for (int i = 0; i < (attackSize - size); i++) {
                    invasions.add(null);
                }
                adapter.updateInvasionList(invasions);
            } else {
                adapter.updateInvasionList(invasionController.getInvasionDefencePlayer());
            }
            setDefenceVisibility();
        } else {
            size = invasionController.getInvasionAttackPlayer().size();
            invasionController.seeInvasionAttackPlayer();
            adapter.updateInvasionList(invasionController.getInvasionAttackPlayer());
            if (size > 0) {
                parleyTextAttack.setVisibility(View.VISIBLE);
            } else {
                parleyTextAttack.setVisibility(View.GONE);
            }
        }

        // Because the padding is not counted, 0 defence and 3 attack entries still show the
        // placeholder, even though the adapter holds 3 null rows.
        if (size > 0) {
            noParleyContainer.setVisibility(View.GONE);
            parleyRV.setVisibility(View.VISIBLE);
        } else {
            noParleyContainer.setVisibility(View.VISIBLE);
            parleyRV.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the attack count after the resource text, for example 3 gives "<text>: 3". The
     * resource is set first, then read back, and the suffix is appended. The attack hint is hidden
     * in both cases.
     */
    public void setDefenceVisibility() {
        int attackSize = InvasionController.getInstance().getInvasionAttackPlayer().size();
        if (attackSize > 0) {
            parleyDefenceText.setVisibility(View.VISIBLE);
            parleyDefenceText.setText(R.string.parley_want_to_agree);
            parleyDefenceText.setText(parleyDefenceText.getText().toString().concat(": ").concat(String.valueOf(attackSize)));
        } else {
            parleyDefenceText.setVisibility(View.GONE);
        }
        parleyTextAttack.setVisibility(View.GONE);
    }


    /**
     * super.onClick runs first for every view. Each tab case acts only when it is switching away
     * from the other tab. It marks the chosen tab at full alpha and the other at 0.7, changes the
     * title, and then refreshes.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tabParleyAttack:
                if (openDefenceTab) {
                    MessagesController.getInstance().setClickCount(true);
                    openDefenceTab = false;
                    tabParleyAttack.setAlpha(1.f);
                    tabParleyDefence.setAlpha(0.7f);
                    parleyTitleText.setText(R.string.parley_we_attack);
                    parleyDefenceText.setVisibility(View.GONE);
                    parleyTextAttack.setVisibility(View.VISIBLE);
                    // setClickCount(false) is queued after the refresh, so it is cleared only once
                    // the rows for the new tab are built.
                    runOnUiThread(() -> {
                        parleyWarUpdated();
                        MessagesController.getInstance().setClickCount(false);
                    });
                }
                break;
            case R.id.tabParleyDefence:
                if (!openDefenceTab) {
                    MessagesController.getInstance().setClickCount(true);
                    openDefenceTab = true;
                    tabParleyAttack.setAlpha(.7f);
                    tabParleyDefence.setAlpha(1.f);
                    parleyTitleText.setText(R.string.military_action_defence);
                    runOnUiThread(() -> {
                        parleyWarUpdated();
                        MessagesController.getInstance().setClickCount(false);
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts with an empty list; rows arrive later through updateInvasionList.
     */
    private ParleyWarAdapter getAdapter() {
        return new ParleyWarAdapter(
                GameEngineController.getContext(),
                new ArrayList<>(),
                (invasion, parleyDialogType) -> {
                    // CLEAR_DIALOG skips both branches and only refreshes.
                    if (parleyDialogType != ParleyDialogType.CLEAR_DIALOG) {
                        InvasionController invasionController = InvasionController.getInstance();
                        // Any invasion in either list, or one of the three listed types, leads to
                        // PARLEY_FAIL with the invader's country id and the type name. For
                        // example, 0 attack and 1 defence entries fail no matter what the type is.
                        // Only empty lists with another type reach the else branch.
                        if (invasionController.getInvasionAttackPlayer().size() + invasionController.getInvasionDefencePlayer().size() != 0
                                || (parleyDialogType != null && (parleyDialogType.equals(ParleyDialogType.ALREADY)
                                || parleyDialogType.equals(ParleyDialogType.NEGOTIATIONS_DENIED)
                                || parleyDialogType.equals(ParleyDialogType.AUDIENCE_DENIED)))) {
                            onEvent(EventType.PARLEY_FAIL, new BundleUtil()
                                    .id(invasion.getInvaderCountryId())
                                    .type(parleyDialogType.name())
                                    .get());
                        } else {
                            // These fields are static, so they outlive this activity and can be
                            // read by any BaseActivity.
                            BaseActivity.parleyDialogType = parleyDialogType;
                            BaseActivity.parleyDialogCountryId = invasion.getInvaderCountryId();
                        }
                    }
                    // Runs after every callback, CLEAR_DIALOG included.
                    parleyWarUpdated();
                });

    }

    @Override
    public void parleyWarUpdated() {
        runOnUiThread(() -> {
            // With the pool cleared, RecyclerView cannot reuse cached row views, so every row is
            // bound again from the rebuilt list.
            parleyRV.getRecycledViewPool().clear();
            updateInvasionAdapter();
            adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onInvasionFinishUpdated(Invasion invasion) {
        // Builds the adapter lazily if this callback arrives before onCreate has created one.
        if (adapter == null) {
            adapter = getAdapter();
        }
        adapter.haveInvasionAlready(invasion);
    }
}
