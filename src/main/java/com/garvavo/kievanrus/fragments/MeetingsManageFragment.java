/*
 * Shows the player's meetings in a RecyclerView with an add button, and drives the meetings
 * tutorial. The add button checks the player's cooldown first, then whether any non-barbarian
 * country exists, and only then opens the add dialog and advances the tutorial step. refresh
 * rebuilds the adapter lists on the UI thread and switches between the list and an empty icon; it
 * runs on create, on resume and on each onMeetingsUpdated. The startedTutorial flag keeps the
 * tutorial from being started and fast-forwarded in the same visible session, and onPause clears
 * it.
 */
package com.garvavo.kievanrus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.MeetingsActivity;
import com.garvavo.kievanrus.adapters.MeetingsManageAdapter;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.MeetingsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class MeetingsManageFragment extends BaseFragment implements MeetingsUpdated {

    private MeetingsManageAdapter adapter;
    private RecyclerView agreementsRecView;
    private ImageView noMeetingIcon;
    /**
     * True once the tutorial has been started, or deliberately skipped, since the last pause.
     */
    private boolean startedTutorial;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meetings_manage, container, false);
        RelativeLayout addAgreement = view.findViewById(R.id.addAgreement);
        noMeetingIcon = view.findViewById(R.id.noMeetingIcon);
        OpenSansTextView title = view.findViewById(R.id.textManageAdd);
        title.setText(title.getText().toString().toUpperCase());
        addAgreement.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Any positive cooldown blocks adding. The message is formatted with the fixed
                // value 30.
                if (PlayerCountry.getInstance().getMeetingsCooldown() > 0) {
                    GameEngineController.onEvent(EventType.BASE_INFO,
                            new BundleUtil().res(R.drawable.bg_diplomat).mes(GameEngineController.getString(
                                    R.string.meetings_cooldown_error,
                                    30)).get());
                } else if (CountriesController.getInstance().getNonBarbarianCountries().size() == 0) {
                    // An empty non-barbarian country list means there is nobody to meet, so a
                    // dialog is shown instead.
                    showNoCountriesDialog();
                } else {
                    GameEngineController.onEvent(EventType.MEETINGS_ADD_DIALOG, null);
                    // The tutorial step advances only when the add dialog actually opens.
                    InteractiveController.getInstance().incAdditionalStep();
                }
            }
        });
        agreementsRecView = view.findViewById(R.id.emptyRecView);
        adapter = new MeetingsManageAdapter(getContext());
        agreementsRecView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setAutoMeasureEnabled(false);
        agreementsRecView.setLayoutManager(layoutManager);
        // Fills the list before the tutorial or highlight code inspects the view.
        refresh();
        if (getContext() instanceof MeetingsActivity) {
            ((MeetingsActivity) getContext()).changeTitle(R.string.meetings_tabhost_tab_title_manage);
        }
        // After a controller restart the flag is set, so the tutorial block below is skipped.
        if (GameEngineController.isControllerRestarted()) {
            startedTutorial = true;
        }
        // The tutorial starts only if it is not saved as finished and has not started this
        // session. Otherwise HighlightController gets the loaded view instead.
        if (!GameEngineController.getShared().getBoolean("MeetingsTutorialFinished", false) && !startedTutorial) {
            InteractiveController.getInstance().setStartAdditionalTutorial(true);
            InteractiveController.getInstance().meetingsUiLoaded((ViewGroup) view);
            HighlightController.getInstance().setHighlightType(null);
            startedTutorial = true;
        } else {
            HighlightController.getInstance().uiLoaded((ViewGroup) view);
        }
        return view;
    }

    private void showNoCountriesDialog() {
        GameEngineController.onEvent(EventType.EVENT_INFO,
                new BundleUtil().mes(R.string.dialog_no_countries).get());
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
        // The tutorial is fast-forwarded only when it is running, this session did not start it,
        // and it is saved as in progress. The first resume after onCreateView starts it therefore
        // skips this.
        if (InteractiveController.getInstance().isAdditionalTutorialStarted()
                && !startedTutorial && GameEngineController.getShared().getBoolean("MeetingsTutorialInProcess", false)) {
            InteractiveController.getInstance().meetingsTutorialFastForward(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag lets the next resume fast-forward the tutorial.
        startedTutorial = false;
        // Leaving while on additional step 9 ends the tutorial.
        if (InteractiveController.getInstance().getAdditionalStep() == 9) {
            InteractiveController.getInstance().stopTutorial();
        }
    }

    public void refresh() {
        // Before onCreateView runs, the adapter is null and refresh does nothing.
        if (adapter != null) {
            // Posted so the visibility changes and the notify run on the UI thread, whatever
            // thread calls refresh.
            GameEngineController.runOnUiThread(() -> {
                adapter.updateLists();
                // Three items or fewer count as empty: three hides the list and shows the icon,
                // four shows the list.
                if (adapter.getItemCount() <= 3) {
                    agreementsRecView.setVisibility(View.GONE);
                    noMeetingIcon.setVisibility(View.VISIBLE);
                } else {
                    agreementsRecView.setVisibility(View.VISIBLE);
                    noMeetingIcon.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            });
        }
    }

    @Override
    public void onMeetingsUpdated() {
        refresh();
    }
}
