package com.garvavo.kievanrus;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.activities.DraftActivity;
import com.garvavo.kievanrus.controllers.ArmyBuildingController;
import com.garvavo.kievanrus.controllers.DraftController;
import com.garvavo.kievanrus.controllers.DrillLevelController;
import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.models.PlayerCountry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.math.BigInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Draft: peasants are drafted into the queue, mercenaries are hired for gold, a drill starts and
 * an army building is ordered, each through its tab's row, popup and dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class DraftTest {

    @Test
    public void draftHireDrillAndBuild() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        Activity draft = Launcher.openMenu(main, 1);
        assertTrue(draft.toString(), draft instanceof DraftActivity);

        // Peasants: warships row (the one with free places at the start) → draft button of its
        // popup → 5 → hire; the missing ships and warriors are bought for the gems shown.
        tapRowAndPopup(draft, 5);
        TextView info = Launcher.dialog(draft, "DRAFT_PEASANTS").getView().findViewById(R.id.infoMessage);
        assertTrue(info.getText().toString().contains(draft.getString(R.string.draft_info_warship)));
        order(draft, "DRAFT_PEASANTS", R.id.yesButton, "5");
        BigDecimal gems = PlayerCountry.getInstance().getResourcesByType(IndustryType.GEMS);
        TextView pay = Launcher.dialog(draft, "NOT_RESOURCE_DIALOG").getView().findViewById(R.id.okButton);
        BigDecimal price = new BigDecimal(pay.getText().toString().replaceAll("\\D", ""));
        pay.performClick();
        Launcher.idle(700);
        assertEquals(0, gems.subtract(price).compareTo(PlayerCountry.getInstance().getResourcesByType(IndustryType.GEMS)));
        assertEquals(BigInteger.valueOf(5), DraftController.getInstance().getArmyUnitsInQueue(ArmyUnitType.WARSHIP));
        assertTrue(Launcher.visibleTexts(Launcher.row(list(draft), 5)).contains("+5"));

        // Mercenaries: warships row → hire 2 for gold.
        tab(draft, 1);
        BigDecimal warships = PlayerCountry.getInstance().getArmyByTypeWithoutInv(ArmyUnitType.WARSHIP);
        double gold = PlayerCountry.getInstance().getMainResources().getBudget();
        tapRowAndPopup(draft, 5);
        order(draft, "DRAFT_MERCENARIES", R.id.yesButton, "2");
        assertEquals(0, warships.add(BigDecimal.valueOf(2)).compareTo(PlayerCountry.getInstance().getArmyByTypeWithoutInv(ArmyUnitType.WARSHIP)));
        assertEquals(gold - 2 * ArmyUnitFactory.getMercenaryGoldCostForType(ArmyUnitType.WARSHIP),
                PlayerCountry.getInstance().getMainResources().getBudget(), 0.5);

        // Drill: swordsmen row → drill.
        tab(draft, 2);
        Launcher.row(list(draft), 1).performClick();
        Launcher.idle(700);
        Launcher.dialog(draft, "DRILL").getView().findViewById(R.id.yesButton).performClick();
        Launcher.idle(700);
        assertNotNull(DrillLevelController.getInstance().getBuildingByType(ArmyUnitType.SWORDSMAN));
        String drillEnd = DrillLevelController.getInstance().getEndDate(ArmyUnitType.SWORDSMAN);
        assertTrue(!drillEnd.isEmpty());
        assertTrue(Launcher.visibleTexts(Launcher.row(list(draft), 1)).contains(drillEnd));

        // Army buildings: stables row → build button of its popup → 1 → build.
        tab(draft, 3);
        tapRowAndPopup(draft, 0);
        order(draft, "ARMY_BUILD_CONSTRUCTION", R.id.buildButton, "1");
        assertEquals(BigInteger.ONE, ArmyBuildingController.getInstance().getArmyBuildingQueueItemsByType(ArmyBuildType.STABLE));
        assertTrue(Launcher.visibleTexts(Launcher.row(list(draft), 0)).contains(ArmyBuildingController.getInstance().getEndDate(ArmyBuildType.STABLE)));

        // Draft tab, swordsmen row → draft 1500, more than their free places: the game names the
        // limit and leads to their buildings.
        tab(draft, 0);
        tapRowAndPopup(draft, 0);
        View limited = Launcher.dialog(draft, "DRAFT_PEASANTS").getView();
        ((EditText) limited.findViewById(R.id.quantity)).setText("1500");
        assertEquals(draft.getString(R.string.not_enough_limit), ((TextView) limited.findViewById(R.id.yesButton)).getText().toString());
        limited.findViewById(R.id.yesButton).performClick();
        Launcher.idle(700);
        assertNull(Launcher.dialog(draft, "DRAFT_PEASANTS"));
        assertEquals(BigInteger.ZERO, DraftController.getInstance().getArmyUnitsInQueue(ArmyUnitType.SWORDSMAN));
    }

    private static RecyclerView list(Activity draft) {
        return draft.findViewById(android.R.id.tabcontent).findViewById(R.id.emptyRecView);
    }

    private static void tab(Activity draft, int index) throws Exception {
        ((TabHost) draft.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
        Launcher.idle(700);
    }

    /** Taps a row, then the first (draft / build) button of the popup it opens. */
    private static void tapRowAndPopup(Activity draft, int position) throws Exception {
        Launcher.row(list(draft), position).performClick();
        Launcher.idle(700);
        View button = shown(draft.getWindow().getDecorView(), R.id.popupButton1);
        assertNotNull("no popup", button);
        button.performClick();
        Launcher.idle(700);
    }

    private static void order(Activity draft, String tag, int button, String quantity) throws Exception {
        View dialog = Launcher.dialog(draft, tag).getView();
        ((EditText) dialog.findViewById(R.id.quantity)).setText(quantity);
        dialog.findViewById(button).performClick();
        Launcher.idle(700);
    }

    /** The last shown view with the id (a hidden popup stays in the tree after it closes). */
    private static View shown(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        View found = view.getId() == id ? view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = shown(((ViewGroup) view).getChildAt(i), id);
                found = child != null ? child : found;
            }
        }
        return found;
    }
}
