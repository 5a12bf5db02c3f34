/*
 * Orders domestic buildings and upgrades a storage through the production screen, checking the
 * controllers, the player's resources and the rows after each step. The two private helpers switch
 * tabs with a pause and find the list inside the tab content, so each check reads the list of the
 * tab shown at that moment. The storage upgrade needs iron, which is added directly before its
 * dialog opens. The storage object is fetched once and read again after each step.
 */
package com.garvavo.kievanrus;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.activities.ProductionActivity;
import com.garvavo.kievanrus.controllers.DomesticBuildingController;
import com.garvavo.kievanrus.controllers.StorageController;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.StorageType;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.math.BigInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Production: a domestic building ordered joins the build queue and its row shows the queued
 * count; a storage upgrade raises the storage's level and starts its countdown, which gems end.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductionTest {

    @Test
    public void buildingAndStorageUpgrade() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        // Menu row 5 is expected to open the production screen.
        Activity production = Launcher.openMenu(main, 5);
        assertTrue(production.toString(), production instanceof ProductionActivity);

        // Domestic tab: salt works → build 2.
        tab(production, 1);
        // Row 0 of the domestic tab is taken to be salt, which the queue check below reads.
        Launcher.row(list(production), 0).findViewById(R.id.buildButton).performClick();
        Launcher.idle(700);
        View build = Launcher.dialog(production, "BUILD_CONSTRUCTION").getView();
        ((EditText) build.findViewById(R.id.quantity)).setText("2");
        build.findViewById(R.id.buildButton).performClick();
        Launcher.idle(700);
        // Both ordered buildings wait in the queue rather than being built at once.
        assertEquals(BigInteger.valueOf(2), DomesticBuildingController.getInstance().getQueueSize(DomesticBuildingType.SALT));
        assertTrue(((TextView) Launcher.row(list(production), 0).findViewById(R.id.factoryCount)).getText().toString().endsWith(" +2"));

        // Storage tab: fossil storage → upgrade, paid with the iron it asks for.
        tab(production, 3);
        Storage storage = StorageController.getInstance().getStorage(StorageType.FOSSIL);
        int level = storage.getStorageLevel();
        // Adding 60000 iron covers the 50000 the dialog asks for.
        PlayerCountry.getInstance().addResourcesByType(FossilBuildingType.IRON_MINE, BigDecimal.valueOf(60000));
        Launcher.row(list(production), 0).findViewById(R.id.buildTypeIcon).performClick();
        Launcher.idle(700);
        View upgrade = Launcher.dialog(production, "STORAGE").getView();
        assertTrue(Launcher.visibleTexts(upgrade).contains("-50,000"));
        // Iron is read after the extra 60000 is added and before yes, so the upgrade must leave
        // exactly 50000 less, compared with compareTo to ignore BigDecimal scale.
        BigDecimal iron = PlayerCountry.getInstance().getResourcesByType(FossilBuildingType.IRON_MINE);
        upgrade.findViewById(R.id.yesButton).performClick();
        Launcher.idle(700);
        assertEquals(0, iron.subtract(BigDecimal.valueOf(50000)).compareTo(PlayerCountry.getInstance().getResourcesByType(FossilBuildingType.IRON_MINE)));
        // The level rises as soon as the upgrade is paid, while the days to finish count down
        // separately and show in the row's time label.
        assertEquals(level + 1, storage.getStorageLevel());
        assertTrue(storage.getDaysToUpgrade() > 0);
        assertEquals(View.VISIBLE, Launcher.row(list(production), 0).findViewById(R.id.buildTime).getVisibility());

        // Finished at once with gems: the countdown ends and the gems are paid.
        long gems = PlayerCountry.getInstance().getGems();
        Launcher.row(list(production), 0).findViewById(R.id.buildInstantButton).performClick();
        Launcher.idle(700);
        Launcher.dialog(production, "INSTANT_BUILD").getView().findViewById(R.id.yesButton).performClick();
        Launcher.idle(700);
        // After the instant build the countdown is zero, and the gem count must be lower than
        // before.
        assertEquals(0, storage.getDaysToUpgrade());
        assertTrue(PlayerCountry.getInstance().getGems() < gems);
    }

    private static RecyclerView list(Activity activity) {
        // Searches inside the tab host's content frame rather than the whole window.
        return activity.findViewById(android.R.id.tabcontent).findViewById(R.id.emptyRecView);
    }

    private static void tab(Activity activity, int index) throws Exception {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
        Launcher.idle(700);
    }
}
