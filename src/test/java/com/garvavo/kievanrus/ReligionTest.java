/*
 * Drives one religion change through the UI against the game's singletons. It sets the treasury,
 * opens the religion screen from the menu and picks the first row. It then confirms the dialog and
 * checks the controller, the screen and the budget.
 */
package com.garvavo.kievanrus;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garvavo.kievanrus.activities.ReligionActivity;
import com.garvavo.kievanrus.controllers.ReligionController;
import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.models.PlayerCountry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Religion → another religion → choose: it becomes the official religion and the next change waits
 * a year.
 */
@RunWith(RobolectricTestRunner.class)
public class ReligionTest {

    @Test
    public void choosingAReligionMakesItOfficial() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        // The budget is set to 150000 so the change can be paid. The final check expects 50000, so
        // choosing a religion costs 100000 here.
        PlayerCountry.getInstance().getMainResources().setBudget(150000);
        Activity religion = Launcher.openMenu(main, 8);
        assertTrue(religion.toString(), religion instanceof ReligionActivity);
        ReligionType before = ReligionController.getInstance().getReligion().getCurrentReligion();

        // Row 0's title is read before the click, so both the dialog's name and the official title
        // are compared with the same text.
        View row = Launcher.row(religion.findViewById(R.id.religionRecView), 0);
        String chosenTitle = ((TextView) row.findViewById(R.id.religionTitle)).getText().toString();
        row.findViewById(R.id.religionChooseButton).performClick();
        // Idling gives the click's posted work time to run before the dialog is looked up by its
        // tag.
        Launcher.idle(1000);
        DialogFragment dialog = Launcher.dialog(religion, "RELIGION_SELECT");
        assertNotNull("no religion dialog", dialog);
        assertEquals(chosenTitle, ((TextView) dialog.getDialog().findViewById(R.id.typeName)).getText().toString());
        dialog.getDialog().findViewById(R.id.yesButton).performClick();
        Launcher.idle(1000);

        assertNull(Launcher.dialog(religion, "RELIGION_SELECT"));
        ReligionType chosen = ReligionController.getInstance().getReligion().getCurrentReligion();
        // Enum constants compare by identity, so the first row must be a religion other than the
        // current one.
        assertTrue(chosen != before);
        assertEquals(365, ReligionController.getInstance().getDaysToReligionChange());
        assertEquals(chosenTitle, ((TextView) religion.findViewById(R.id.religionOfficialTitle)).getText().toString());
        assertEquals(View.VISIBLE, religion.findViewById(R.id.religionTimeToChange).getVisibility());
        assertEquals(50000, PlayerCountry.getInstance().getMainResources().getBudget(), 0.5);
    }
}
