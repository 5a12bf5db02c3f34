package com.garvavo.kievanrus;

import android.app.Activity;
import android.view.View;
import android.widget.TabHost;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.activities.ColoniesActivity;
import com.garvavo.kievanrus.activities.StaffActivity;
import com.garvavo.kievanrus.controllers.ColoniesController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ColonizationTest {

    @Test
    public void colonise() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        AttackTest.row(main.findViewById(R.id.emptyRecView), 0).performClick();
        Activity staff = Launcher.follow(main);
        assertTrue(staff.toString(), staff instanceof StaffActivity);
        staff.findViewById(R.id.colonization).performClick();
        Activity colonies = Launcher.follow(staff);
        assertTrue(colonies.toString(), colonies instanceof ColoniesActivity);
        System.out.println("EXPLORE tab0 " + Launcher.visibleTexts(colonies.getWindow().getDecorView()));
        TabHost tabs = colonies.findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        Launcher.idle(700);
        System.out.println("EXPLORE tab1 " + Launcher.visibleTexts(colonies.getWindow().getDecorView()));
        ColoniesController c = ColoniesController.getInstance();
        System.out.println("EXPLORE free " + c.getFreeColonies().size() + " colonizations " + c.getColonizations().size());
        RecyclerView list = colonies.findViewById(android.R.id.tabcontent).findViewById(R.id.countriesRecView);
        for (int i = 0; i < list.getAdapter().getItemCount() && i < 40; i++) {
            // find a reachable one
        }
        AttackTest.row(list, 0).findViewById(R.id.sendButton).performClick();
        Launcher.idle(700);
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) colonies).getSupportFragmentManager().getFragments())
            System.out.println("EXPLORE frag " + f.getTag() + " " + (f.getView() == null ? "" : Launcher.visibleTexts(f.getView())));
    }
}
