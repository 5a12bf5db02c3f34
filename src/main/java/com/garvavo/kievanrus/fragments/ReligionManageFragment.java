/*
 * Shows the country's current official religion with its icon, title and bonus, and lists every
 * other religion for selection. While a change is pending, it also shows a countdown with an
 * instant-finish button. A selection goes out as a RELIGION_SELECT event, and the result comes
 * back through religionChosen. That method updates the header, starts a 365-day countdown and
 * tells the adapter which religion left the list and which one joined it. religionUpdated, also
 * run from onStart, rereads the remaining days from ReligionController and shows or hides the
 * countdown.
 */
package com.garvavo.kievanrus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ReligionAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.ReligionController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;

public class ReligionManageFragment extends BaseFragment implements ReligionAdapter.OnClickListener {

    private ReligionAdapter mAdapter;
    private OpenSansTextView mReligionTitle;
    private OpenSansTextView mReligionBonus;
    private ImageView mReligionImage;
    private OpenSansTextView mTimeToChange;
    private ImageView buildInstantButton;
    /**
     * This is the religion shown in the header. religionChosen reads the old value before
     * replacing it.
     */
    private ReligionType selectedReligion;
    /**
     * Kept in a field because the posted UI task reads it when it runs, not when it is posted.
     */
    private int daysToChange;

    @Override
    public void onStart() {
        super.onStart();
        // onStart follows onCreateView, so the views and adapter already exist when the countdown
        // is first drawn.
        religionUpdated();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_religion_manage, container, false);
        mReligionImage = view.findViewById(R.id.religionOfficialIcon);
        mReligionTitle = view.findViewById(R.id.religionOfficialTitle);
        mReligionBonus = view.findViewById(R.id.religionOfficialBonus);
        mTimeToChange = view.findViewById(R.id.religionTimeToChange);
        buildInstantButton = view.findViewById(R.id.buildInstantButton);
        // The list holds every religion except the current one; with values A, B and C and B
        // current, the list is A, C.
        ArrayList<ReligionType> list = new ArrayList<>();
        ReligionController controller = GameEngineController.getInstance().getReligionController();
        selectedReligion = controller.getReligion().getCurrentReligion();
        for (ReligionType religionType : ReligionType.values()) {
            if (!religionType.equals(selectedReligion)) {
                list.add(religionType);
            }
        }
        // Tapping the countdown text does the same as tapping the instant button: both raise
        // INSTANT_BUILD with RELIGION_ACTIVITY as the type.
        mTimeToChange.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                GameEngineController.onEvent(EventType.INSTANT_BUILD,
                        new BundleUtil().type(MilitaryActionType.RELIGION_ACTIVITY.name()).get());
            }
        });
        buildInstantButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                GameEngineController.onEvent(EventType.INSTANT_BUILD,
                        new BundleUtil().type(MilitaryActionType.RELIGION_ACTIVITY.name()).get());
            }
        });
        // The header is filled before the adapter exists; only the views it touches are needed
        // here.
        changeSelectedReligion(selectedReligion);
        RecyclerView recView = view.findViewById(R.id.religionRecView);
        mAdapter = new ReligionAdapter(getContext(), list, this);
        recView.setAdapter(mAdapter);
        recView.setNestedScrollingEnabled(false);
        recView.setLayoutManager(new LinearLayoutManager(getContext()));
        return view;
    }

    private void changeSelectedReligion(ReligionType selectedReligion) {
        KievanLog.main("ReligionActivity -> changeReligion to " + selectedReligion);
        mReligionImage.setImageResource(IconFactory.getReligion(selectedReligion));
        mReligionTitle.setText(StringsFactory.getReligionTitle(selectedReligion));
        mReligionBonus.setText(StringsFactory.getReligionBonus(selectedReligion));
    }

    @Override
    public void chooseReligionClicked(ReligionType type) {
        GameEngineController.onEvent(EventType.RELIGION_SELECT, new BundleUtil().type(type.name()).get());
    }

    public void religionChosen(ReligionType selectedReligion) {
        changeSelectedReligion(selectedReligion);
        // A new choice restarts the countdown at 365 days, so the text reads the localized prefix,
        // a space, then 365.
        updateTimeToReligionChange(365);
        // This must run before the field is reassigned, because the adapter needs both the old and
        // the new religion; swapping the two lines would pass the new religion twice.
        mAdapter.changeReligion(this.selectedReligion, selectedReligion);
        this.selectedReligion = selectedReligion;
    }

    private void updateTimeToReligionChange(int daysLeft) {
        daysToChange = daysLeft;
        // A positive count rebuilds the text and shows it with the button. Zero or less hides them
        // only if the text is currently visible, then redraws the list, so a second call with 0
        // changes nothing.
        if (daysToChange > 0) {
            GameEngineController.runOnUiThread(() -> {
                // This guard runs inside the posted task, which may execute later than the call
                // that posted it.
                if (mTimeToChange == null) return;
                StringBuilder builder = new StringBuilder();
                builder.append(GameEngineController.getString(R.string.religion_days_to_take_effect));
                builder.append(" ");
                builder.append(daysToChange);
                mTimeToChange.setText(builder);
                mTimeToChange.setVisibility(View.VISIBLE);
                buildInstantButton.setVisibility(View.VISIBLE);
            });
        } else if (mTimeToChange != null && mTimeToChange.getVisibility() == View.VISIBLE) {
            GameEngineController.runOnUiThread(() -> {
                // Hiding also waits until the adapter exists, because the same step redraws the
                // list.
                if (mAdapter != null) {
                    mTimeToChange.setVisibility(View.GONE);
                    buildInstantButton.setVisibility(View.GONE);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void religionUpdated() {
        // The remaining days come from the ReligionController singleton, so a value of 0 or less
        // hides a countdown that is still showing.
        updateTimeToReligionChange(ReligionController.getInstance().getDaysToReligionChange());
    }
}
