/*
 * Drives the running game through the Launcher helpers to check two diplomacy flows. The first
 * test taps the first country's row, closes the tutorial and its confirmation, builds from the
 * first item of the country's second tab, and then reads the controller singletons for the
 * embassy's state and its cost. The second adds two campaigns straight through
 * MercenariesController and runs the fast calendar. A day listener records the day each campaign
 * disappears, and the test compares that day with the days left read when the campaign was
 * created. Each tap is followed by Launcher.idle so the main looper can show or close the dialog
 * before the next lookup.
 */
package com.garvavo.kievanrus;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.activities.DiplomacyActivity;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.MercenariesController;
import com.garvavo.kievanrus.enums.SortCountyType;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.models.PlayerCountry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Diplomacy → a country → its diplomacy tab → build an embassy: the embassy is under construction.
 */
@RunWith(RobolectricTestRunner.class)
public class DiplomacyTest {

    @Test
    public void buildingAnEmbassyFromACountryRow() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        Activity diplomacy = Launcher.openMenu(main, 2);
        assertTrue(diplomacy.toString(), diplomacy instanceof DiplomacyActivity);

        // The test assumes row 0 of the list shows this country, the first in NAME_DOWN order; the
        // name check below confirms it.
        Country country = CountriesController.getInstance().getNonBarbarianCountries(SortCountyType.NAME_DOWN).get(0);
        RecyclerView list = diplomacy.findViewById(R.id.countriesRecView);
        Launcher.row(list, 0).findViewById(R.id.sendButton).performClick();
        Launcher.idle(1000);
        DialogFragment info = Launcher.dialog(diplomacy, "COUNTRY_ON_MAP");
        assertNotNull("no country dialog", info);
        // The country dialog's decor view is kept and reused for every later tap inside that
        // dialog.
        View infoView = info.getDialog().getWindow().getDecorView();
        assertEquals(diplomacy.getString(CountryConstants.namesId[country.getId()]),
                ((TextView) infoView.findViewById(R.id.tvCountryName)).getText().toString());
        // the diplomacy tutorial starts on the first country shown: the player closes it
        infoView.findViewById(R.id.interCloseEmbed).performClick();
        Launcher.idle(1000);
        // The confirmation's lookup is dereferenced directly, so a missing dialog fails with a
        // NullPointerException instead of an assertion message.
        Launcher.dialog(diplomacy, "BASE_CONFIRM_MILITARY").getDialog().findViewById(R.id.yesButton).performClick();
        Launcher.idle(1000);
        // The embassy item is expected first in the second tab, as the title check on it shows.
        infoView.findViewById(R.id.twoTabMenu).performClick();
        Launcher.idle(500);
        RecyclerView menu = infoView.findViewById(R.id.rvMenuContainer);
        View embassyItem = Launcher.row(menu, 0);
        assertEquals(diplomacy.getString(R.string.title_representation), Launcher.visibleTexts(embassyItem).get(0));
        embassyItem.findViewById(R.id.itemContainer).performClick();
        Launcher.idle(1000);
        DialogFragment embassy = Launcher.dialog(diplomacy, "DIPLOMACY_EMBASSY");
        assertNotNull("no embassy dialog", embassy);
        // Read just before the build, so the later difference measures only the build's cost.
        BigDecimal sawmill = PlayerCountry.getInstance().getResourcesByType("SAWMILL");
        embassy.getDialog().findViewById(R.id.buildButton).performClick();
        Launcher.idle(1000);
        // A successful build closes the embassy dialog.
        assertNull(Launcher.dialog(diplomacy, "DIPLOMACY_EMBASSY"));
        DiplomacyAssets assets = DiplomacyController.getInstance().getDiplomacyAsset(country.getId());
        // Expected state after the build: flag 1, 90 build days and 100 SAWMILL spent; from 500,
        // the stock must read 400.
        assertEquals(1, assets.getHasEmbassy());
        assertEquals(90, assets.getEmbassyBuildDays());
        assertEquals(sawmill.subtract(new BigDecimal(100)), PlayerCountry.getInstance().getResourcesByType("SAWMILL"));
        // the embassy item of the country's menu now shows its construction clock
        assertEquals(View.VISIBLE, Launcher.row(menu, 0).findViewById(R.id.iconTime).getVisibility());
    }

    /**
     * Two uprisings helped (the coup item of a country's diplomacy menu, after paying): each ends
     * on the day its trip is over, also when the one sent before it ends that same day or earlier.
     */
    @Test
    public void twoUprisingsEachEndOnTheirOwnDay() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        List<Country> countries = CountriesController.getInstance().getNonBarbarianCountries(SortCountyType.NAME_DOWN);
        // The two countries are swapped when needed so that near has the smaller player distance;
        // with distances 10 and 6, the second country becomes near.
        Country near = countries.get(0), far = countries.get(1);
        if (CountryDistances.getDistancePlayer(near.getId(), 1.0 / 3.0) > CountryDistances.getDistancePlayer(far.getId(), 1.0 / 3.0)) {
            near = countries.get(1);
            far = countries.get(0);
        }
        MercenariesController uprisings = MercenariesController.getInstance();
        int firstId = uprisings.addMercenariesCampaign(near.getId(), 1);
        int secondId = uprisings.addMercenariesCampaign(far.getId(), 1);
        // Read right after creation; with 7 days left, the campaign must first be missing on the
        // listener's 7th call.
        int firstDays = uprisings.getMercenariesById(firstId).getDaysLeft();
        int secondDays = uprisings.getMercenariesById(secondId).getDaysLeft();

        // The counters are atomic holders the lambda can change. An end of 0 means not ended yet,
        // and since day starts counting at 1, it can never be a real end day.
        AtomicInteger day = new AtomicInteger(), firstEnd = new AtomicInteger(), secondEnd = new AtomicInteger();
        CalendarController.getInstance().addOnDayChangedListener(date -> {
            day.incrementAndGet();
            // Only the first day the lookup returns null is kept; later calls leave it unchanged.
            if (firstEnd.get() == 0 && uprisings.getMercenariesById(firstId) == null) firstEnd.set(day.get());
            if (secondEnd.get() == 0 && uprisings.getMercenariesById(secondId) == null) secondEnd.set(day.get());
        });
        // If playUntil gives up after its 3000 rounds, an end stays 0 and the assertions below
        // fail.
        Launcher.playUntil(main, () -> firstEnd.get() > 0 && secondEnd.get() > 0);
        assertEquals("first uprising's end day", firstDays, firstEnd.get());
        assertEquals("second uprising's end day", secondDays, secondEnd.get());
    }
}
