package com.garvavo.kievanrus;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.activities.MessagesActivity;
import com.garvavo.kievanrus.activities.MilitaryCampaignsActivity;
import com.garvavo.kievanrus.activities.MissionsActivity;
import com.garvavo.kievanrus.activities.NewspaperActivity;
import com.garvavo.kievanrus.activities.ParleyWarActivity;
import com.garvavo.kievanrus.adapters.PlayerCountrySelectAdapter;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.widgets.SpinnerWithHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The toolbar: a cell's resource popup, the emblem's country info, and the buttons that open a
 * screen: messages, newspaper, military campaigns, parley and missions. Each button is pressed on
 * the screen the previous one opened, since the toolbar is on every screen and a secondary screen
 * replaces the one it was opened from. One test, since the game keeps its state in singletons.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarScreensTest {

    @Test
    public void toolbarButtonsOpenTheirScreens() throws Exception {
        Activity screen = Launcher.startWithoutTutorial();
        cellPopupChangesTheCell(screen);
        screen = emblemOpensTheCountryInfo(screen);
        int[] buttons = {R.id.messagesButton, R.id.newspaperButton, R.id.notificationButton,
                R.id.parleyButton, R.id.missionsButton};
        Class<?>[] screens = {MessagesActivity.class, NewspaperActivity.class,
                MilitaryCampaignsActivity.class, ParleyWarActivity.class, MissionsActivity.class};
        int[] contents = {R.id.messagesRecView, R.id.newspaperRecView, R.id.emptyRecView,
                R.id.messagesRecView, android.R.id.tabhost};
        for (int i = 0; i < buttons.length; i++) {
            Activity from = screen;
            from.findViewById(buttons[i]).performClick();
            screen = Launcher.follow(from);
            assertEquals(screens[i], screen.getClass());
            assertNotNull(screen.findViewById(contents[i]));
            assertTrue(i == 0 ? !from.isFinishing() : from.isFinishing());
        }
        campaignsTypeFilter(screen);
    }

    /** A row of the first cell's popup changes the resource that cell shows. */
    private static void cellPopupChangesTheCell(Activity main) throws Exception {
        main.findViewById(R.id.btPlayerResources).performClick();
        Launcher.idle(500);
        Enum before = UserSettingsController.getResToolbar(1);
        main.findViewById(R.id.clickFirstCell).performClick();
        Launcher.idle(500);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView resources = Launcher.layOut(popup.getContentView(), 1000, 1500).findViewById(R.id.recyclerPopup);
        // Row 0 heads the military goods; rows 1 and 2 are the first two of them.
        int row = before == MilitaryBuildingType.values()[0] ? 2 : 1;
        Launcher.row(resources, row).performClick();
        Launcher.idle(500);
        assertEquals(MilitaryBuildingType.values()[row - 1], UserSettingsController.getResToolbar(1));
    }

    /**
     * The emblem opens the country info with its rows laid out: the capital is renamed (an empty
     * name is refused), the local rating lists the countries, and the player changes to another
     * free country (0, 1, 2 and 44 are free).
     */
    private static Activity emblemOpensTheCountryInfo(Activity main) throws Exception {
        main.findViewById(R.id.emblemBack).performClick();
        Launcher.idle(1000);
        View info = Launcher.dialog(main, "PLAYER_COUNTRY_INFO").getView();
        assertTrue(((TextView) Launcher.row(info.findViewById(R.id.rvCountryParams), 0).findViewById(R.id.text)).length() > 0);

        assertNull(rename(main, info, "Kyiv"));
        assertEquals("Kyiv", PlayerCountry.getInstance().getCapitalName());
        rename(main, info, "").dismiss();
        assertEquals("Kyiv", PlayerCountry.getInstance().getCapitalName());

        for (int i = 0; i < 2; i++) {
            info.findViewById(R.id.ivSwitchRight).performClick();
            Launcher.idle(700);
        }
        info.findViewById(R.id.powerScoreContainer).performClick();
        Launcher.idle(700);
        DialogFragment rating = Launcher.dialog(main, "local-rating");
        ListView countries = Launcher.layOut(rating.getView(), 1000, 1500).findViewById(R.id.spinnerPopupList);
        assertEquals(CountriesController.getInstance().getCountryNonSort().size() + 1, countries.getCount());
        assertTrue(countries.getChildCount() > 0);
        rating.dismiss();

        info.findViewById(R.id.btnChangeCountry).performClick();
        Launcher.idle(1000);
        View select = Launcher.dialog(main, "chooseCountry").getView();
        int other = PlayerCountry.getInstance().getId() == 1 ? 2 : 1;
        SpinnerWithHeader spinner = select.findViewById(R.id.countriesSpinner);
        spinner.setSelection(((PlayerCountrySelectAdapter) spinner.getAdapter()).getPositionForId(other));
        Launcher.idle(700);
        assertTrue(((TextView) Launcher.row(select.findViewById(R.id.rvCountryParams), 0).findViewById(R.id.text)).length() > 0);
        select.findViewById(R.id.yesButton).performClick();
        Launcher.idle(700);
        Launcher.dialog(main, "BASE_CONFIRM_MILITARY").getView().findViewById(R.id.yesButton).performClick();
        main = Launcher.follow(main);
        assertEquals(other, PlayerCountry.getInstance().getId());
        return main;
    }

    /** The campaigns list's type filter: a row of its dialog filters the list by that type. */
    private static void campaignsTypeFilter(Activity screen) throws Exception {
        screen.findViewById(R.id.notificationButton).performClick();
        Activity campaigns = Launcher.follow(screen);
        campaigns.findViewById(R.id.campaignItemIcon).performClick();
        Launcher.idle(700);
        View filter = Launcher.dialog(campaigns, "campaign").getView();
        RecyclerView types = filter.findViewById(R.id.campaignItemRecView);
        TextView title = campaigns.findViewById(R.id.itemTitleHeader);
        assertEquals(campaigns.getString(R.string.campaign_item_all), title.getText().toString());
        // The dialog leaves out the type shown (all); row 8 is the agents.
        Launcher.row(types, 8).findViewById(R.id.campaignItem).performClick();
        Launcher.idle(700);
        assertEquals(campaigns.getString(R.string.campaign_item_agents), title.getText().toString());
    }

    /** Taps the capital's edit button, types the name and confirms; the rename dialog if it stayed. */
    private static DialogFragment rename(Activity main, View info, String name) throws Exception {
        info.findViewById(R.id.editCapitalName).performClick();
        Launcher.idle(700);
        View change = Launcher.dialog(main, "CHANGE_PLAYER_COUNTRY_NAME").getView();
        ((EditText) change.findViewById(R.id.quantity)).setText(name);
        change.findViewById(R.id.yesButton).performClick();
        Launcher.idle(700);
        return Launcher.dialog(main, "CHANGE_PLAYER_COUNTRY_NAME");
    }
}
