/*
 * Walks the menus from the main screen to the colonies screen, picks the first colony whose send
 * button is enabled, and goes through the three dialogs that start its colonisation. It then
 * checks both the controller's one colonisation and the list row it changed, and finally reopens
 * the colony's dialog to confirm a second time, which must leave exactly one colonisation and the
 * calendar free.
 */
package com.garvavo.kievanrus;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.activities.ColoniesActivity;
import com.garvavo.kievanrus.activities.StaffActivity;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.ColoniesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.ColonizationStage;
import com.garvavo.kievanrus.models.Colonization;
import com.garvavo.kievanrus.utils.BundleUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Army → colonisation order → the free colonies tab, smallest first → the first reachable colony →
 * colonise, the missing gold paid with gems: the colonisation starts and its row shows the clock.
 */
@RunWith(RobolectricTestRunner.class)
public class ColonizationTest {

    @Test
    public void aFreeColonyIsColonised() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        // The first menu entry; the assertion prints the activity if another one opens.
        Activity staff = Launcher.openMenu(main, 0);
        assertTrue(staff.toString(), staff instanceof StaffActivity);
        staff.findViewById(R.id.colonization).performClick();
        Activity colonies = Launcher.follow(staff);
        assertTrue(colonies.toString(), colonies instanceof ColoniesActivity);

        ((TabHost) colonies.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        Launcher.idle(500);
        View tab = colonies.findViewById(android.R.id.tabcontent);
        // This tap orders the list so the smallest colonies come first.
        tab.findViewById(R.id.textPotential).performClick();
        Launcher.idle(300);
        RecyclerView list = tab.findViewById(R.id.countriesRecView);
        int position = 0;
        // Colonies out of reach are dimmed.
        while (Launcher.row(list, position).findViewById(R.id.sendButton).getAlpha() < 1) {
            position++;
        }
        String colony = ((TextView) Launcher.row(list, position).findViewById(R.id.countryName)).getText().toString();
        Launcher.row(list, position).findViewById(R.id.sendButton).performClick();
        Launcher.idle(700);

        Launcher.dialog(colonies, "COLONY_ON_MAP").getView().findViewById(R.id.mapColonyDialogButtonColonization).performClick();
        // The map dialog must be gone before the confirm is looked for.
        Launcher.idle(1700);
        assertNull(Launcher.dialog(colonies, "COLONY_ON_MAP"));
        Launcher.dialog(colonies, "BASE_CONFIRM_MILITARY").getView().findViewById(R.id.yesButton).performClick();
        Launcher.idle(700);
        // OK on the missing-resources dialog pays the missing gold with gems.
        Launcher.dialog(colonies, "NOT_RESOURCE_DIALOG").getView().findViewById(R.id.okButton).performClick();
        Launcher.idle(700);

        // Exactly one colonisation, whose target is the colony named in the row.
        assertEquals(1, ColoniesController.getInstance().getColonizations().size());
        Colonization colonization = ColoniesController.getInstance().getColonizations().get(0);
        assertEquals(colony, ColoniesController.getInstance().getColonyById(colonization.getTargetColonyId()).getNameTrans());
        assertEquals(ColonizationStage.PREPARATION, colonization.getStage());
        // Fetched again at the same position: the list keeps its order, and the row's image turns
        // into the clock.
        View row = Launcher.row(list, position);
        assertEquals(colony, ((TextView) row.findViewById(R.id.countryName)).getText().toString());
        // getCreatedFromResId tells which drawable resource the image was built from.
        assertEquals(R.drawable.ic_clock, shadowOf(((ImageView) row.findViewById(R.id.sendImage)).getDrawable()).getCreatedFromResId());

        // The colony's dialog opened again (as one left open while its colonisation began): the
        // confirm finds the colonisation running, starts no second one and lets the calendar run.
        GameEngineController.onEvent(EventType.COLONY_ON_MAP, new BundleUtil().id(colonization.getTargetColonyId()).get());
        Launcher.idle(700);
        Launcher.dialog(colonies, "COLONY_ON_MAP").getView().findViewById(R.id.mapColonyDialogButtonColonization).performClick();
        Launcher.idle(1700);
        Launcher.dialog(colonies, "BASE_CONFIRM_MILITARY").getView().findViewById(R.id.yesButton).performClick();
        Launcher.idle(700);
        assertEquals(1, ColoniesController.getInstance().getColonizations().size());
        // A confirm that starts nothing must still leave the calendar free to tap.
        assertFalse(CalendarController.getInstance().isNoTapPeriod());
    }
}
