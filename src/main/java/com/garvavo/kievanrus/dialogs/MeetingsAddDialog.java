/*
 * Lets the player propose a new meeting. The type spinner decides which of the country, resource
 * and term blocks are shown. Each change of type or target country rebuilds a pending sample
 * meeting, so the predicted agree and disagree votes and the type's description stay current. The
 * game calendar is stopped when the view is built and resumed in onDestroy. The add button either
 * reports a cooldown or sends the type, day count, target country and resource to the meetings
 * controller, then notifies listeners and advances the offer mission and the interactive tutorial.
 */
package com.garvavo.kievanrus.dialogs;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.adapters.MarqueeCountriesSpinnerAdapter;
import com.garvavo.kievanrus.adapters.MarqueeResourcesSpinnerAdapter;
import com.garvavo.kievanrus.adapters.MarqueeSpinnerAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.MeetingsController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MeetingStateType;
import com.garvavo.kievanrus.enums.MeetingsType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.PeaceTreatyType;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.interfaces.Territory;
import com.garvavo.kievanrus.models.AgreeDisagree;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.Meeting;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.MeetingsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;
import com.garvavo.kievanrus.widgets.SpinnerWithHeader;

import java.util.ArrayList;
import java.util.List;

public class MeetingsAddDialog extends BaseCloseableDialog {

    private SpinnerWithHeader typeSpinner;
    private SpinnerWithHeader countriesSpinner;
    private SpinnerWithHeader resourcesSpinner;
    private SpinnerWithHeader termsSpinner;
    private LinearLayout countryBlockLayout;
    private LinearLayout resourceBlockLayout;
    private LinearLayout termBlockLayout;
    private OpenSansTextView votesAgree;
    private OpenSansTextView votesDisagree;
    private OpenSansTextView tvDescription;
    /**
     * Countries listed in the country spinner. When this is null or empty the spinner gets no
     * adapter, and getTargetCountryIdFromSpinner returns 0 instead of reading the spinner.
     */
    private List<? extends Territory> countries;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, DialogImageType.LARGE_62,
                R.layout.dialog_meetings_add, true);

        if  (view == null) {
            dismiss();
            return null;
        }

        // Until the shared "MeetingsTutorialFinished" flag is true, neither the back key nor a tap
        // outside can close the dialog, so the tutorial cannot be skipped here.
        final boolean tutorialFinished = GameEngineController.getShared()
                        .getBoolean("MeetingsTutorialFinished", false);
        setCancelable(tutorialFinished);
        getDialog().setCanceledOnTouchOutside(tutorialFinished);

        setTextButton(R.string.meetings_add_btn_add);

        // Game time stays paused while the dialog is open; onDestroy resumes it, so these two
        // calls must stay paired.
        CalendarController.getInstance().stopGame();
        typeSpinner = view.findViewById(R.id.typeSpinner);
        countryBlockLayout = view.findViewById(R.id.countryBlockLayout);
        resourceBlockLayout = view.findViewById(R.id.resourceBlockLayout);
        termBlockLayout = view.findViewById(R.id.termBlockLayout);
        votesAgree = view.findViewById(R.id.votesAgree);
        votesDisagree = view.findViewById(R.id.votesDisagree);
        tvDescription = view.findViewById(R.id.tvDescription);

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                KievanLog.user("MeetingsAddDialog -> added meeting, type = "
                        + getTypeFromSpinner());
                // A positive cooldown blocks the proposal and shows an error message formatted
                // with 30; the dialog is still dismissed below, so the player has to reopen it to
                // try again.
                if (PlayerCountry.getInstance().getMeetingsCooldown() > 0) {
                    GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                            .res(R.drawable.bg_diplomat)
                            .mes(GameEngineController.getString(R.string.meetings_cooldown_error, 30)).get());
                } else {
                    MeetingsController meetingsController = GameEngineController.getInstance()
                            .getMeetingsController();
                    // Only an army-build embargo targets a country; every other type is sent with
                    // -1, the same rule getDefaultMeeting uses for the vote preview.
                    int targetCountry = getTypeFromSpinner() == MeetingsType.EMBARGO_ARMY_BUILD
                            ? getTargetCountryIdFromSpinner() : -1;
                    meetingsController.addMeetingPlayer(getTypeFromSpinner(),
                            getTotalDaysFromSpinner(), targetCountry, getResourceTypeFromSpinner());
                    UpdatesListener.update(MeetingsUpdated.class);
                    MissionsController.getInstance().checkMissionForCompletion(
                            MissionType.MEETING_OFFER, MissionType.MEETING_OFFER.toString(), 1);

                    // After a proposal the tutorial step is advanced and meetingsUiLoaded is
                    // called with null, while onCreateView calls it with the dialog's view.
                    InteractiveController.getInstance().incAdditionalStep();
                    InteractiveController.getInstance().meetingsUiLoaded(null);
                }

                // The dialog closes in both branches, and its destruction resumes the calendar
                // stopped in onCreateView.
                dismiss();
            }
        });

        // The spinners must be set up first, because configureViewsForType and updateVotes both
        // read the type spinner's selected position, and updateVotes also reads the country
        // spinner's adapter through getDefaultMeeting.
        configureSpinners(view);
        configureViewsForType();
        updateVotes();
        InteractiveController.getInstance().meetingsUiLoaded((ViewGroup) view);
        return view;
    }

    /**
     * Fills the four spinners and selects position 0 in each. The type and term lists follow their
     * enums' values() order, so a selected position maps straight back to a constant. The resource
     * list leaves out one entry, so it needs a shifted mapping. Every spinner recomputes its popup
     * rectangle on each global layout pass.
     */
    private void configureSpinners(View view) {
        // Items follow MeetingsType.values() order; getTypeFromSpinner and configureViewsForType
        // depend on this to turn a position back into a type.
        String[] mTypeSpinnerItems = new String[MeetingsType.values().length];
        for (int i = 0; i < MeetingsType.values().length; i++) {
            mTypeSpinnerItems[i] = GameEngineController.getString(
                    StringsFactory.getMeetingsType(MeetingsType.values()[i])
            );
        }

        final MarqueeSpinnerAdapter typeAdapter = new MarqueeSpinnerAdapter(
                getContext(),
                R.layout.spinner_main_item,
                mTypeSpinnerItems
        );

        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setSelection(0);
        typeSpinner.setHeader("");
        // Runs on every layout pass: left and top come from the spinner's visible bounds, right
        // and bottom are overwritten with 5, and for the "ar" locale right becomes a third of the
        // screen width instead.
        typeSpinner.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect displayRectangle =  new Rect();
            typeSpinner.getGlobalVisibleRect(displayRectangle);
            displayRectangle.right = 5;
            if (GameEngineController.getContext().getString(R.string.curent_locale).equals("ar"))
                displayRectangle.right = DisplayMetricsHelper.getScreenWidth() / 3;
            displayRectangle.bottom = 5;
            typeSpinner.setPopupRect(displayRectangle);
        });
        // A type change can show or hide blocks and changes the sample meeting's type and target,
        // so both the layout and the votes are refreshed.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                typeAdapter.setCurrentTopic(position);
                configureViewsForType();
                updateVotes();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        countriesSpinner = view.findViewById(R.id.countrySpinner);
        countries = GameEngineController.getInstance().getCountriesController().getNonBarbarianCountries();
        // With no countries, the country spinner gets no adapter, popup rectangle or listener.
        if (countries != null && countries.size() != 0) {
            final MarqueeCountriesSpinnerAdapter countriesAdapter = new MarqueeCountriesSpinnerAdapter(
                    getContext(),
                    R.layout.spinner_main_item,
                    countries
            );

            countriesSpinner.setAdapter(countriesAdapter);
            countriesSpinner.setSelection(0);
            countriesSpinner.setHeader("");
            countriesSpinner.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                Rect displayRectangle =  new Rect();
                countriesSpinner.getGlobalVisibleRect(displayRectangle);
                displayRectangle.right = 5;
                if (GameEngineController.getContext().getString(R.string.curent_locale).equals("ar"))
                    displayRectangle.right = DisplayMetricsHelper.getScreenWidth() / 3;
                displayRectangle.bottom = 5;
                countriesSpinner.setPopupRect(displayRectangle);
            });
            // A country change only refreshes the votes, because the target country feeds the
            // sample meeting only for an army-build embargo.
            countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    countriesAdapter.setCurrentTopic(position);
                    updateVotes();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        termsSpinner = view.findViewById(R.id.termSpinner);
        // Term items follow PeaceTreatyType.values() order, which getTotalDaysFromSpinner relies
        // on to turn a position back into a day count.
        String[] termSpinnerItems = new String[PeaceTreatyType.values().length];
        for (int i = 0; i < PeaceTreatyType.values().length; i++) {
            termSpinnerItems[i] = GameEngineController.getString(
                    StringsFactory.getDiplomacyTreaty(PeaceTreatyType.values()[i])
            );
        }
        final MarqueeSpinnerAdapter termsAdapter = new MarqueeSpinnerAdapter(
                getContext(),
                R.layout.spinner_main_item,
                termSpinnerItems
        );
        termsSpinner.setAdapter(termsAdapter);
        termsSpinner.setSelection(0);
        termsSpinner.setHeader("");
        termsSpinner.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect displayRectangle =  new Rect();
            termsSpinner.getGlobalVisibleRect(displayRectangle);
            displayRectangle.right = 5;
            if (GameEngineController.getContext().getString(R.string.curent_locale).equals("ar"))
                displayRectangle.right = DisplayMetricsHelper.getScreenWidth() / 3;
            displayRectangle.bottom = 5;
            termsSpinner.setPopupRect(displayRectangle);
        });
        // The term and resource choices are read only when the meeting is added, so their
        // listeners just pass the current position to the adapter.
        termsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                termsAdapter.setCurrentTopic(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        resourcesSpinner = view.findViewById(R.id.resourceSpinner);
        // Builds the resource list from every fossil type except GOLD_MINE, followed by every
        // domestic type, each as its enum name; getResourceTypeFromSpinner reverses this by
        // shifting positions past the removed entry.
        List<String> typeList = new ArrayList<>();
        for (int i = 0; i < FossilBuildingType.values().length; i++) {
            if (!FossilBuildingType.values()[i].equals(FossilBuildingType.GOLD_MINE)) {
                typeList.add(String.valueOf(FossilBuildingType.values()[i]));
            }
        }
        for (int i = 0; i < DomesticBuildingType.values().length; i++) {
            typeList.add(String.valueOf(DomesticBuildingType.values()[i]));
        }

        final MarqueeResourcesSpinnerAdapter resourcesAdapter = new MarqueeResourcesSpinnerAdapter(
                getContext(),
                R.layout.spinner_main_item,
                typeList
        );

        resourcesSpinner.setAdapter(resourcesAdapter);
        resourcesSpinner.setSelection(0);
        resourcesSpinner.setHeader("");
        resourcesSpinner.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect displayRectangle =  new Rect();
            resourcesSpinner.getGlobalVisibleRect(displayRectangle);
            displayRectangle.right = 5;
            if (GameEngineController.getContext().getString(R.string.curent_locale).equals("ar"))
                displayRectangle.right = DisplayMetricsHelper.getScreenWidth() / 3;
            displayRectangle.bottom = 5;
            resourcesSpinner.setPopupRect(displayRectangle);
        });
        resourcesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                resourcesAdapter.setCurrentTopic(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Shows the blocks the selected type uses: the term block for every listed type, the resource
     * block only for a production restriction and the country block only for an army-build
     * embargo. A type missing from the switch leaves visibility as it was.
     */
    private void configureViewsForType() {
        MeetingsType type = MeetingsType.values()[typeSpinner.getSelectedItemPosition()];
        switch (type) {
            case PRODUCTION_RESTRICTED:
                countryBlockLayout.setVisibility(View.GONE);
                termBlockLayout.setVisibility(View.VISIBLE);
                resourceBlockLayout.setVisibility(View.VISIBLE);
                break;
            case EMBARGO_ARMY_BUILD:
                countryBlockLayout.setVisibility(View.VISIBLE);
                termBlockLayout.setVisibility(View.VISIBLE);
                resourceBlockLayout.setVisibility(View.GONE);
                break;
            case NO_WARS:
            case NO_ANNEXATIONS:
            case EMBARGO_MUNITION_TRADE:
                countryBlockLayout.setVisibility(View.GONE);
                termBlockLayout.setVisibility(View.VISIBLE);
                resourceBlockLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Asks the meetings controller for the agree and disagree counts of a sample meeting built
     * from the current choices, formats them with NumberHelp and shows the description for that
     * meeting's type.
     */
    private void updateVotes() {
        MeetingsController meetingsController = GameEngineController.getInstance().getMeetingsController();
        Meeting meeting = getDefaultMeeting();

        AgreeDisagree votes = meetingsController.getVotes(meeting);
        votesAgree.setText(NumberHelp.get(votes.getAgree()));
        votesDisagree.setText(NumberHelp.get(votes.getDisagree()));
        tvDescription.setText(StringsFactory.getMeetingDescriptionByType(meeting.getType()));
    }

    /**
     * The sample meeting is proposed by the player's own country, already carries the player's
     * agreement (1) and is in the pending state, so the vote preview treats it like a fresh
     * proposal.
     */
    private Meeting getDefaultMeeting() {
        Meeting meeting = new Meeting();
        meeting.setType(getTypeFromSpinner());
        meeting.setCountryId(PlayerCountry.getInstance().getId());
        meeting.setTargetCountryId(getTypeFromSpinner() == MeetingsType.EMBARGO_ARMY_BUILD
                ? getTargetCountryIdFromSpinner() : -1);
        meeting.setPlayerAgreed(1);
        meeting.setState(MeetingStateType.PENDING);
        return meeting;
    }

    /**
     * Returns 0 when no countries were loaded or when the adapter's current id matches no country,
     * as opposed to the -1 used for types without a target.
     */
    private int getTargetCountryIdFromSpinner() {
        if (countries == null || countries.size() == 0) return 0;
        Country country = GameEngineController.getInstance().getCountriesController()
                .getCountryById(((MarqueeCountriesSpinnerAdapter) countriesSpinner.getAdapter()).getCurrentId());
        if (country != null) return country.getId();
        return 0;
    }

    private MeetingsType getTypeFromSpinner() {
        return MeetingsType.values()[typeSpinner.getSelectedItemPosition()];
    }

    /**
     * Maps the selected term to a day count, for example SIX_MONTH gives 182 and TWO_YEARS gives
     * 730; a constant not listed here gives 0.
     */
    private int getTotalDaysFromSpinner() {
        PeaceTreatyType type = PeaceTreatyType.values()[termsSpinner.getSelectedItemPosition()];
        switch (type) {
            case ONE_MONTH:
                return 30;
            case TWO_MONTH:
                return 61;
            case SIX_MONTH:
                return 182;
            case NINE_MONTH:
                return 273;
            case ONE_YEAR:
                return 365;
            case TWO_YEARS:
                return 730;
            case THREE_YEARS:
                return 1095;
        }
        return 0;
    }

    private String getResourceTypeFromSpinner() {
        int position = resourcesSpinner.getSelectedItemPosition();
        // The shift assumes GOLD_MINE sits at index 3 of FossilBuildingType, matching the list
        // built in configureSpinners. For example, spinner position 3 becomes fossil index 4, and
        // with n fossil types, position n - 1 becomes n, which is domestic index 0.
        if (position > 2) {
            // skip the gold mine, which is not listed in the spinner
            position = position + 1;
        }
        // Indexes past the fossil types fall into the domestic list, offset by the number of
        // fossil types.
        if (position < FossilBuildingType.values().length) {
            return String.valueOf(FossilBuildingType.values()[position]);
        } else {
            return String.valueOf(DomesticBuildingType.values()[position - FossilBuildingType.values().length]);
        }
    }

    @Override
    public void onDestroy() {
        // Resumes the game time paused in onCreateView before the fragment is torn down.
        CalendarController.getInstance().resumeGame();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Each time the dialog resumes, it is handed to the hosting activity's tutorial back-press
        // handling; the cast assumes the game context is a BaseActivity.
        super.onResume();
        ((BaseActivity)GameEngineController.getContext()).onBackPressedForTutorialDialog(getDialog());
    }
}
