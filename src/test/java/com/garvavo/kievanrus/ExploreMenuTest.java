package com.garvavo.kievanrus;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import com.garvavo.kievanrus.controllers.InteractiveController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExploreMenuTest {
    @Test
    public void explore() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        int[] positions = {7, 2, 8, 10, 9, 11};
        for (int p : positions) {
            RecyclerView menu = main.findViewById(R.id.emptyRecView);
            menu.measure(0, 0); menu.layout(0, 0, 1000, 3000);
            Launcher.idle(1000);
            try {
                menu.findViewHolderForAdapterPosition(p).itemView.performClick();
                Activity a = Launcher.follow(main);
                System.out.println("EXPLORE pos " + p + " -> " + a.getClass().getSimpleName() + " " + Launcher.visibleTexts(a.getWindow().getDecorView()));
                a.finish();
                Launcher.idle(500);
            } catch (Throwable t) {
                System.out.println("EXPLORE pos " + p + " FAILED");
                t.printStackTrace(System.out);
            }
        }
    }
}
