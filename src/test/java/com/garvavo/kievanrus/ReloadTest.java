package com.garvavo.kievanrus;

import android.app.Activity;

import com.badlogic.gdx.graphics.Pixmap;

import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.MainActivity;
import com.garvavo.kievanrus.libgdx.core.OrthogonalTiledMapRendererWithSprites;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A reload of the game from a screen above the main one goes through the splash and leaves one
 * main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ReloadTest {

    @Test
    public void aReloadFromAScreenAboveTheMainOneLeavesOneMainScreen() throws Exception {
        Activity staff = Launcher.openMenu(Launcher.startWithoutTutorial(), 0);
        ((BaseActivity) staff).reloadApp();
        Activity main = Launcher.follow(staff);
        assertTrue(main instanceof MainActivity);
        assertEquals(1, Launcher.controllers.keySet().stream().filter(a -> !a.isFinishing()).count());
        // The map loads its pictures when opened; after another reload it loads them anew and frees
        // the first ones (GdxBase).
        main.findViewById(R.id.mapButton).performClick();
        Activity map = Launcher.follow(main);
        Pixmap first = OrthogonalTiledMapRendererWithSprites.pixmapMapList.get("arrow_gray");
        ((BaseActivity) map).reloadApp();
        main = Launcher.follow(map);
        main.findViewById(R.id.mapButton).performClick();
        Launcher.follow(main);
        assertTrue(first.isDisposed() && !OrthogonalTiledMapRendererWithSprites.pixmapMapList.get("arrow_gray").isDisposed());
    }
}
