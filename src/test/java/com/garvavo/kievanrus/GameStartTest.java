package com.garvavo.kievanrus;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start as Android runs it: the launcher activity loads a new game and opens the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    @Test
    public void startReachesTheMainMenuWithItsItems() throws Exception {
        Activity activity = Launcher.launch();

        assertTrue(activity instanceof MainActivity);
        assertNotNull(activity.findViewById(R.id.activity_content));
        assertNotNull(activity.findViewById(R.id.mapButton));
        RecyclerView menu = activity.findViewById(R.id.emptyRecView);
        assertEquals(12, menu.getAdapter().getItemCount());
    }
}
