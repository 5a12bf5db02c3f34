/*
 * Plays a meeting proposal through the meetings screen, then checks the new meeting in
 * MeetingsController, the player's cooldown, the list on screen and the details dialog. Steps must
 * run in order: the screen's tutorial hint is closed and confirmed first, the meeting count is
 * read before the add dialog opens, and the country is chosen only after the meeting type, each
 * step followed by a pause given to Launcher.idle.
 */
package com.garvavo.kievanrus;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvavo.kievanrus.activities.MeetingsActivity;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.MeetingsController;
import com.garvavo.kievanrus.enums.MeetingStateType;
import com.garvavo.kievanrus.enums.MeetingsType;
import com.garvavo.kievanrus.interfaces.Territory;
import com.garvavo.kievanrus.models.Meeting;
import com.garvavo.kievanrus.models.PlayerCountry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Meetings: after closing the meetings tutorial, the player proposes an army build embargo on the
 * country the picker shows; it targets that country, is pending with the player's vote, the list
 * shows it and the 30-day cooldown starts; its details then offer no vote.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingsTest {

    @Test
    public void proposingAMeetingPutsItToTheVote() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        Activity meetings = Launcher.openMenu(main, 6);
        assertTrue(meetings.toString(), meetings instanceof MeetingsActivity);

        // Closes the tutorial hint laid over the screen; its confirmation must be answered with
        // yes before the add button is used.
        meetings.findViewById(R.id.interCloseEmbed).performClick();
        Launcher.idle(700);
        Launcher.dialog(meetings, "BASE_CONFIRM_MILITARY").getView().findViewById(R.id.yesButton).performClick();
        Launcher.idle(700);

        // Counted before adding, so the check below can demand exactly one new meeting whatever
        // the list held at the start.
        int before = MeetingsController.getInstance().getMeetings().size();
        meetings.findViewById(R.id.addAgreement).performClick();
        Launcher.idle(700);
        View add = Launcher.dialog(meetings, "MEETINGS_ADD_DIALOG").getView();
        ((Spinner) add.findViewById(R.id.typeSpinner)).setSelection(MeetingsType.EMBARGO_ARMY_BUILD.ordinal());
        Launcher.idle(100);
        // The picker lists countries sorted by name: pick a row that is another country in the unsorted list.
        Spinner countries = add.findViewById(R.id.countrySpinner);
        String picked = null;
        // Starts at position 1 and stops at the first position whose shown name differs from the
        // adapter item at that position; if none differs, picked is the name shown at the last
        // position, and with fewer than two rows it stays null.
        for (int p = 1; p < countries.getCount(); p++) {
            countries.setSelection(p);
            Launcher.idle(100);
            picked = ((TextView) countries.getSelectedView().findViewById(R.id.headerTitle)).getText().toString();
            if (!picked.equals(((Territory) countries.getItemAtPosition(p)).getNameTrans())) break;
        }
        add.findViewById(R.id.yesButton).performClick();
        Launcher.idle(700);

        List<Meeting> all = MeetingsController.getInstance().getMeetings();
        assertEquals(before + 1, all.size());
        // The new meeting is taken to be the last one in the list.
        Meeting meeting = all.get(all.size() - 1);
        assertEquals(PlayerCountry.getInstance().getId(), meeting.getCountryId());
        assertEquals(MeetingsType.EMBARGO_ARMY_BUILD, meeting.getType());
        // The target must be the country whose name was shown, not the adapter item at the chosen
        // position, which is why the loop looked for a row where the two differ.
        assertEquals(picked, CountriesController.getInstance().getCountryById(meeting.getTargetCountryId()).getNameTrans());
        assertEquals(MeetingStateType.PENDING, meeting.getState());
        // Proposing sets the player's cooldown to 30.
        assertEquals(30, PlayerCountry.getInstance().getMeetingsCooldown());
        assertEquals(View.VISIBLE, meetings.findViewById(R.id.emptyRecView).getVisibility());
        // The list row must show the string for the meeting type, looked up through
        // StringsFactory.
        assertTrue(Launcher.visibleTexts(meetings.findViewById(R.id.emptyRecView))
                .contains(meetings.getString(com.garvavo.kievanrus.factories.StringsFactory.getMeetingsType(meeting.getType()))));

        // The proposal carries the player's vote: its details show no vote buttons.
        Launcher.row(meetings.findViewById(R.id.emptyRecView), 1).findViewById(R.id.detailsButton).performClick();
        Launcher.idle(700);
        List<String> info = Launcher.visibleTexts(Launcher.dialog(meetings, "dialog").getView());
        assertTrue(info.toString(), info.contains(meetings.getString(R.string.title_bribe)));
        assertFalse(info.toString(), info.contains(meetings.getString(R.string.meetings_vote_agree)));
        assertFalse(info.toString(), info.contains(meetings.getString(R.string.meetings_vote_disagree)));
    }
}
