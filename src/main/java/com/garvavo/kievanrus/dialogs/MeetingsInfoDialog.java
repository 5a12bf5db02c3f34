/*
 * Shows one diplomatic meeting in a dialog and lets the player vote on it while it is still
 * pending. onCreateView loads the meeting by the id in the arguments, binds every view, wires the
 * vote, details and cancel buttons, then runs the configure and update helpers once to fill the
 * screen. The helpers all read the shared meeting field, and the same update helpers run again
 * from onMeetingsUpdated and countryDeleted when the game state changes. A vote writes the
 * player's choice to the meeting, moves relationships with the proposer and the target by one
 * point each, saves both through the repositories and reports progress on the VOTE mission.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.MeetingsController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MeetingStateType;
import com.garvavo.kievanrus.enums.MeetingsType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.PeaceTreatyType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.AgreeDisagree;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.Meeting;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.repository.CountryRepository;
import com.garvavo.kievanrus.repository.MeetingsRepository;
import com.garvavo.kievanrus.updated.CountryDeleted;
import com.garvavo.kievanrus.updated.MeetingsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class MeetingsInfoDialog extends BaseCloseableDialog implements MeetingsUpdated, CountryDeleted {
    /**
     * Meeting shown by this dialog, captured once in onCreateView; every helper below reads it, so
     * it must be set before any of them runs.
     */
    private Meeting meeting;

    private OpenSansTextView typeName;
    private OpenSansTextView countryName;
    private OpenSansTextView targetCountryName;
    private ImageView targetImage;
    private ImageView countryImage;
    private OpenSansTextView tvDescription;

    private LinearLayout termNameLayout;
    private ImageView resourceImage;
    private LinearLayout resourceNameLayout;
    private OpenSansTextView resourceName;

    private OpenSansTextView termName;
    private LinearLayout daysToVoteLayout;
    private OpenSansTextView daysToVote;

    private OpenSansTextView votesHeader;
    private LinearLayout meetingDaysLeftLayout;
    private OpenSansTextView daysLeft;
    private OpenSansTextView votesAgree;
    private OpenSansTextView votesDisagree;

    private LinearLayout cancelMeetingButtonLayout;
    private OpenSansButton cancelButton;

    private ConstraintLayout targetCountryLayout;
    private OpenSansButton detailsButton;

    private View decisionBlock;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base dialog inflates the layout inside a large frame; a null root or missing
        // arguments means there is nothing to show, so the dialog closes itself and returns no
        // view.
        View rootView = super.onCreateView(inflater, DialogImageType.LARGE_62, R.layout.dialog_meetings_info, true);
        Bundle arguments = getArguments();
        if (rootView == null || arguments == null) {
            dismiss();
            return null;
        }

        // The meeting id is read from the arguments through BundleUtil.getCountyId; an unknown id
        // yields null and the dialog is dismissed on the next check.
        meeting = MeetingsController.getInstance().getMeetingById(BundleUtil.getCountyId(arguments));

        if (meeting == null) {
            dismiss();
            return null;
        }

        // While the meetings tutorial is unfinished, the flag reads false, so neither back nor an
        // outside tap can close the dialog and the player must finish the guided steps.
        SharedPreferences sharedPreferences = GameEngineController.getShared();
        boolean meetingTutorialCompleted = sharedPreferences.getBoolean("MeetingsTutorialFinished", false);
        setCancelable(meetingTutorialCompleted);
        getDialog().setCanceledOnTouchOutside(meetingTutorialCompleted);

        // The negative label goes to noButton and the positive one to yesButton, matching the
        // handlers below, which store 0 and 1 respectively.
        setTextButton(R.string.meetings_vote_disagree, R.string.meetings_vote_agree);

        typeName = rootView.findViewById(R.id.typeName);
        countryName =rootView.findViewById(R.id.countryName);
        targetCountryName = rootView.findViewById(R.id.targetCountry);
        targetImage = rootView.findViewById(R.id.targetImage);
        countryImage = rootView.findViewById(R.id.countryImage);

        resourceImage = rootView.findViewById(R.id.resourceImage);
        resourceName = rootView.findViewById(R.id.resourceName);

        termName = rootView.findViewById(R.id.termName);

        daysToVote = rootView.findViewById(R.id.daysToVote);
        votesHeader = rootView.findViewById(R.id.votesHeader);
        decisionBlock = rootView.findViewById(R.id.decisionBlock);
        votesAgree = rootView.findViewById(R.id.votesAgree);
        votesDisagree = rootView.findViewById(R.id.votesDisagree);

        daysLeft = rootView.findViewById(R.id.meetingDaysLeft);

        cancelButton = rootView.findViewById(R.id.cancelMeetingButton);

        tvDescription = rootView.findViewById(R.id.tvDescription);

        termNameLayout = rootView.findViewById(R.id.termNameLayout);
        resourceNameLayout = rootView.findViewById(R.id.resourceNameLayout);
        targetCountryLayout = rootView.findViewById(R.id.targetCountryLayout);

        meetingDaysLeftLayout = rootView.findViewById(R.id.meetingDaysLeftLayout);
        cancelMeetingButtonLayout = rootView.findViewById(R.id.cancelMeetingButtonLayout);

        daysToVoteLayout = rootView.findViewById(R.id.daysToVoteLayout);

        noButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                // The meeting is looked up again by id at tap time; if it has left the controller
                // meanwhile, the tap just closes the dialog instead of voting.
                Meeting meetingById = GameEngineController.getInstance().getMeetingsController().getMeetingById(meeting.getMeetingId());
                if (meetingById != null) {
                    KievanLog.user("MeetingsInfoDialog -> voted Against, meeting, type = " + meetingById.getType());
                    // 0 marks a vote against. The refresh calls that follow read the meeting
                    // field, so the decision block hides and the tallies update for the meeting
                    // shown.
                    meetingById.setPlayerAgreed(0);
                    updatePlayerAgreed();
                    updateVotes();

                    Country country = CountriesController.getInstance().getCountryById(meetingById.getCountryId());
                    if (country != null) {
                        // Voting against lowers the proposer's relationship by one, e.g. 10.0
                        // becomes 9.0, and the change is persisted at once.
                        double newRelationship = country.getRelationship() - 1;
                        country.setRelationship(newRelationship, true);
                        new CountryRepository().update(country);
                    }

                    // A target id of -1 means the meeting has no target country; otherwise the
                    // target gains one point, mirroring the proposer's loss.
                    if(meetingById.getTargetCountryId() != -1) {
                        Country anotherCountry = CountriesController.getInstance().getCountryById(meetingById.getTargetCountryId());
                        if (anotherCountry != null) {
                            double newRelationship = anotherCountry.getRelationship() + 1;
                            anotherCountry.setRelationship(newRelationship, true);
                            new CountryRepository().update(anotherCountry);
                        }
                    }

                    // The meeting is saved after the relationship changes so the stored vote
                    // matches what was just applied.
                    new MeetingsRepository().update(meetingById);

                    // Each vote, for or against, counts as one step toward the VOTE mission.
                    MissionsController.getInstance().checkMissionForCompletion(MissionType.VOTE, MissionType.VOTE.toString(), 1);
                } else {
                    dismiss();
                }
            }
        });
        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                Meeting meetingById = GameEngineController.getInstance().getMeetingsController().getMeetingById(meeting.getMeetingId());
                if (meetingById != null) {
                    KievanLog.user("MeetingsInfoDialog -> voted For, meeting, type = " + meetingById.getType());
                    // 1 marks a vote in favour; the relationship changes below are the mirror of
                    // the against handler: proposer +1, target -1.
                    meetingById.setPlayerAgreed(1);
                    updatePlayerAgreed();
                    updateVotes();

                    Country country = CountriesController.getInstance().getCountryById(meetingById.getCountryId());
                    if (country != null) {
                        double newRelationship = country.getRelationship() + 1;
                        country.setRelationship(newRelationship, true);
                        new CountryRepository().update(country);
                    }

                    if (meetingById.getTargetCountryId() != -1) {
                        Country anotherCountry = CountriesController.getInstance().getCountryById(meetingById.getTargetCountryId());
                        if (anotherCountry != null) {
                            double newRelationship = anotherCountry.getRelationship() - 1;
                            anotherCountry.setRelationship(newRelationship, true);
                            new CountryRepository().update(anotherCountry);
                        }
                    }

                    new MeetingsRepository().update(meetingById);

                    MissionsController.getInstance().checkMissionForCompletion(MissionType.VOTE, MissionType.VOTE.toString(), 1);
                } else {
                    dismiss();
                }
            }
        });

        detailsButton = rootView.findViewById(R.id.detailsButton);
        // With no non-barbarian countries left there is nobody to see details for or bribe, so the
        // button is dimmed to half opacity and disabled.
        if (CountriesController.getInstance().getNonBarbarianCountries().size() == 0) {
            detailsButton.setEnabled(false);
            detailsButton.setAlpha(0.5f);
        }
        detailsButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                KievanLog.user("MeetingsInfoDialog -> Details tapped");
                Bundle arguments = new Bundle();
                // The VOTING event carries the meeting id under the key meetingId. The interactive
                // step is advanced afterwards so the tutorial can move past this tap.
                arguments.putInt("meetingId", meeting.getMeetingId());
                GameEngineController.onEvent(EventType.VOTING, arguments);
                InteractiveController.getInstance().incAdditionalStep();
            }
        });

        cancelButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Cancelling is routed through the INSTANT_BUILD event, tagged with the
                // MEETING_DIALOG action type and this meeting's id, rather than changing the
                // meeting here.
                GameEngineController.onEvent(EventType.INSTANT_BUILD, new BundleUtil().type(MilitaryActionType.MEETING_DIALOG.name()).id(meeting.getMeetingId()).get());
            }
        });

        // Layout visibility is set first, then the decision block, texts, voting term, tallies and
        // cancel controls. updateTermToVote must run after detailsButton is found above because it
        // relabels it.
        configureViewsForType();
        updatePlayerAgreed();
        configureStaticViews();
        updateTermToVote();
        updateVotes();
        updateCancelStatus();

        // Called last so the tutorial controller receives a fully populated view tree.
        InteractiveController.getInstance().meetingsUiLoaded((ViewGroup) rootView);

        return rootView;
    }

    /**
     * Days-left and the cancel button appear only for an ACTIVE meeting; pending and historical
     * meetings hide both.
     */
    private void updateCancelStatus() {
        if (meeting.getState() == MeetingStateType.ACTIVE) {
            meetingDaysLeftLayout.setVisibility(View.VISIBLE);
            cancelMeetingButtonLayout.setVisibility(View.VISIBLE);
        } else {
            meetingDaysLeftLayout.setVisibility(View.GONE);
            cancelMeetingButtonLayout.setVisibility(View.GONE);
        }
    }

    private void configureStaticViews() {
        PlayerCountry player = PlayerCountry.getInstance();

        // Each side is looked up first among current countries, then among annexed ones; the
        // lookups run for both ids before any branch uses them.
        Country proposer = GameEngineController.getInstance().getCountriesController().getCountryById(meeting.getCountryId());
        AnnexedCountry playerAnnexedProposer = GameEngineController.getInstance().getAnnexationController()
                .getAnnexedCountryById(meeting.getCountryId());

        Country targetProposer = GameEngineController.getInstance().getCountriesController().getCountryById(meeting.getTargetCountryId());
        AnnexedCountry playerAnnexedTargetProposer = GameEngineController.getInstance().getAnnexationController()
                .getAnnexedCountryById(meeting.getTargetCountryId());

        typeName.setText(StringsFactory.getMeetingType(meeting.getType()));
        // After the first layout pass the title's measured width and height are frozen into its
        // layout params. The listener removes itself before setLayoutParams, so the relayout that
        // call requests does not fire it again.
        typeName.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
                layoutParams.width = right - left;
                layoutParams.height = bottom - top;
                v.removeOnLayoutChangeListener(this);
                v.setLayoutParams(layoutParams);
            }
        });
        // Names longer than 20 characters are centred, likely wrapping to a second line; the same
        // rule is applied to both country names below.
        if( typeName.length() > 20) typeName.setGravity(Gravity.CENTER);

        tvDescription.setText(StringsFactory.getMeetingDescriptionByType(meeting.getType()));

        String proposerName;
        int proposerId;
        // Resolution order: a live country supplies its localized name, an annexed country
        // supplies its stored name, and if neither matches, the player's own country is shown.
        if (proposer != null) {
            proposerName = ResByName.stringById(proposer.getId());
            proposerId = proposer.getId();
        } else if (playerAnnexedProposer != null) {
            proposerName = playerAnnexedProposer.getName();
            proposerId = playerAnnexedProposer.getCountryId();
        } else {
            proposerName = player.getResByNameCountry();
            proposerId = player.getId();
        }
        countryName.setText(proposerName);
        if (proposerName.length() > 20) countryName.setGravity(Gravity.CENTER);
        countryImage.setImageBitmap(ResByName.countryEmblemById(proposerId));

        String countryById;
        int id;
        // Same fallback as the proposer, so a target id that matches no country or annexed country
        // displays the player's country and emblem.
        if (targetProposer != null) {
            countryById = ResByName.stringById(targetProposer.getId());
            id = targetProposer.getId();
        } else if (playerAnnexedTargetProposer != null) {
            countryById = playerAnnexedTargetProposer.getName();
            id = playerAnnexedTargetProposer.getCountryId();
        } else {
            countryById = player.getResByNameCountry();
            id = player.getId();
        }
        targetCountryName.setText(countryById);
        if (countryById.length() > 20) targetCountryName.setGravity(Gravity.CENTER);
        targetImage.setImageBitmap(ResByName.countryEmblemById(id));

        // Only production-restriction meetings name a resource; for other types these views keep
        // their layout defaults, and configureViewsForType hides their row.
        if (meeting.getType() == MeetingsType.PRODUCTION_RESTRICTED) {
            resourceName.setText(StringsFactory.getProduction(meeting.getResourceType()));
            resourceImage.setImageResource(IconFactory.getResourceTrade(String.valueOf(meeting.getResourceType())));
        }

        // The duration label comes from getTermName, which converts the meeting's total days into
        // a treaty length.
        termName.setText(StringsFactory.getDiplomacyTreaty(getTermName()));
    }

    private void configureViewsForType() {

        // The embargo on army building is the only type that shows a target country, and
        // production restriction is the only one showing a resource; every listed type shows the
        // term row. A type not listed keeps the layout's default visibility.
        switch (meeting.getType()) {
            case EMBARGO_ARMY_BUILD:
                targetCountryLayout.setVisibility(View.VISIBLE);
                termNameLayout.setVisibility(View.VISIBLE);
                resourceNameLayout.setVisibility(View.GONE);
                break;
            case EMBARGO_MUNITION_TRADE:
            case NO_ANNEXATIONS:
            case NO_WARS:
                targetCountryLayout.setVisibility(View.GONE);
                termNameLayout.setVisibility(View.VISIBLE);
                resourceNameLayout.setVisibility(View.GONE);
                break;
            case PRODUCTION_RESTRICTED:
                targetCountryLayout.setVisibility(View.GONE);
                termNameLayout.setVisibility(View.VISIBLE);
                resourceNameLayout.setVisibility(View.VISIBLE);
                break;
        }

        // Historical meetings have no countdown, so their days-left text is left untouched.
        if (meeting.getState() != MeetingStateType.HISTORY) {
            daysLeft.setText(NumberHelp.get(meeting.getDaysToExpire()));
        }
    }

    private void updatePlayerAgreed() {
        // -1 means the player has not voted yet; the vote buttons appear only then and only while
        // the meeting is PENDING, so a second vote or a vote on an active meeting is not offered.
        if ((meeting.getPlayerAgreed() == -1) && (meeting.getState() == MeetingStateType.PENDING)) {
            decisionBlock.setVisibility(View.VISIBLE);
        } else {
            decisionBlock.setVisibility(View.GONE);
        }
    }

    private void updateTermToVote() {
        final Context appContext = GameEngineController.getContext();

        // A negative days-to-vote value means voting has closed: the countdown is hidden, the
        // header switches to the voted wording and the details button keeps its plain label. Zero
        // or more shows the remaining days, e.g. 3, and turns the button into a bribe offer.
        if (meeting.getDaysToVote() < 0) {
            daysToVoteLayout.setVisibility(View.GONE);
            votesHeader.setText(R.string.meetings_info_title_votes_voted);
            detailsButton.setText(R.string.meetings_info_btn_details);
        } else {
            daysToVote.setText(appContext.getString(R.string.production_info_title_days, String.valueOf(meeting.getDaysToVote())));
            daysToVoteLayout.setVisibility(View.VISIBLE);
            votesHeader.setText(R.string.meetings_info_title_votes);
            detailsButton.setText(R.string.title_bribe);
        }
    }

    private void updateVotes() {
        // Agree and disagree counts come from the meetings controller for this meeting and are
        // formatted through NumberHelp.
        AgreeDisagree votes = GameEngineController.getInstance().getMeetingsController().getVotes(meeting);
        votesAgree.setText(NumberHelp.get(votes.getAgree()));
        votesDisagree.setText(NumberHelp.get(votes.getDisagree()));
    }

    private PeaceTreatyType getTermName() {
        PeaceTreatyType treatyTypeName;
        // Only exact day counts match: 182 gives SIX_MONTH, while any unlisted value, such as 365
        // or 100, falls to ONE_YEAR.
        switch (meeting.getTotalDays()) {
            case 30:
                treatyTypeName = PeaceTreatyType.ONE_MONTH;
                break;
            case 61:
                treatyTypeName = PeaceTreatyType.TWO_MONTH;
                break;
            case 182:
                treatyTypeName = PeaceTreatyType.SIX_MONTH;
                break;
            case 273:
                treatyTypeName = PeaceTreatyType.NINE_MONTH;
                break;
            case 730:
                treatyTypeName = PeaceTreatyType.TWO_YEARS;
                break;
            case 1095:
                treatyTypeName = PeaceTreatyType.THREE_YEARS;
                break;
            default:
                treatyTypeName = PeaceTreatyType.ONE_YEAR;
        }
        return treatyTypeName;
    }

    @Override
    public void onMeetingsUpdated() {
        // The refresh is posted to the UI thread so view changes run there whichever thread
        // delivers the update. Votes and the countdown are refreshed only for non-historical
        // meetings, while decision, term and cancel state are refreshed always.
        GameEngineController.runOnUiThread(() -> {
            if (meeting.getState() != MeetingStateType.HISTORY){
                daysLeft.setText(NumberHelp.get(meeting.getDaysToExpire()));
                updateVotes();
            }
            updatePlayerAgreed();
            updateTermToVote();
            updateCancelStatus();
        });
    }

    @Override
    public void countryDeleted(int countryId) {
        // Losing the meeting's target makes the dialog meaningless, so it closes; deleting any
        // other country, the proposer included, only triggers a normal refresh.
        if (meeting.getTargetCountryId() != countryId)
            onMeetingsUpdated();
        else
            dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((BaseActivity) GameEngineController.getContext()).onBackPressedForTutorialDialog(getDialog());
    }

}
