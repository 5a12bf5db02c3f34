/*
 * Starts a party from the parties screen and checks PartyController, the budget and the row's end
 * date, then tries a second party while the first runs. Row 0 must be the theater, as the dialog
 * title check proves, and the second click shows the waiting dialog because the first party is
 * still in progress.
 */
package com.garvavo.kievanrus;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.activities.PartyActivity;
import com.garvavo.kievanrus.controllers.PartyController;
import com.garvavo.kievanrus.enums.PartyType;
import com.garvavo.kievanrus.factories.PartyFactory;
import com.garvavo.kievanrus.models.PlayerCountry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Parties → theater → start: the party runs until its end date, and another party must wait for
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class PartyTest {

    @Test
    public void startingAPartyRunsItAndMakesOthersWait() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        // Sets 150000 gold so the theater can be paid; the budget check below only asks that some
        // gold was spent.
        PlayerCountry.getInstance().getMainResources().setBudget(150000);
        // Menu row 11 is expected to open the parties screen.
        Activity parties = Launcher.openMenu(main, 11);
        assertTrue(parties.toString(), parties instanceof PartyActivity);
        RecyclerView list = parties.findViewById(R.id.emptyRecView);

        Launcher.row(list, 0).findViewById(R.id.buildRound).performClick();
        Launcher.idle(1000);
        DialogFragment dialog = Launcher.dialog(parties, "PARTY_DIALOG");
        assertNotNull("no party dialog", dialog);
        assertEquals(parties.getString(PartyFactory.getName(PartyType.THEATER)),
                ((TextView) dialog.getDialog().findViewById(R.id.typeName)).getText().toString());
        dialog.getDialog().findViewById(R.id.yesButton).performClick();
        Launcher.idle(1000);

        assertNull(Launcher.dialog(parties, "PARTY_DIALOG"));
        assertEquals(PartyType.THEATER, PartyController.getInstance().getPartyInProcess().getType());
        // Just after starting, the days left equal the theater's whole length from PartyFactory,
        // as no game day has passed.
        assertEquals(PartyFactory.getDays(PartyType.THEATER), PartyController.getInstance().getDaysLeft(PartyType.THEATER));
        assertTrue(PlayerCountry.getInstance().getMainResources().getBudget() < 150000);
        // Row 0 is looked up again after the choice; its time label must now be visible and show
        // the controller's end date text.
        TextView endDate = Launcher.row(list, 0).findViewById(R.id.buildTime);
        assertEquals(View.VISIBLE, endDate.getVisibility());
        assertEquals(PartyController.getInstance().getEndDate(PartyType.THEATER), endDate.getText().toString());

        // Row 1's start button, pressed while the theater runs, must bring up the in-progress
        // dialog rather than a party dialog.
        Launcher.row(list, 1).findViewById(R.id.buildRound).performClick();
        Launcher.idle(1000);
        assertNotNull("no party-in-progress dialog", Launcher.dialog(parties, "PARTY_IN_PROGRESS"));
    }
}
