/*
 * Walks from the main screen through the branch list to a research tree, then taps a research in
 * the libGDX view. Private fields of the map fragment, its tree and the renderer are read by
 * reflection through field(). This lets the test find a research whose icon the camera projects
 * inside the view and aim a real touch at it. The dialog that opens is checked for the same
 * research type and title.
 */
package com.garvavo.kievanrus;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.garvavo.kievanrus.activities.BigResearchActivity;
import com.garvavo.kievanrus.activities.FourResearchActivity;
import com.garvavo.kievanrus.dialogs.BigResearchDialog;
import com.garvavo.kievanrus.factories.BigResearchFactory;
import com.garvavo.kievanrus.libgdx.core.GdxBase;
import com.garvavo.kievanrus.libgdx.core.OrthogonalTiledResearch;
import com.garvavo.kievanrus.libgdx.model.ResearchOnMap;
import com.garvavo.kievanrus.utils.BundleUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The research screen from the toolbar's research button: a branch opens its tree, and a tap on
 * the research the tree shows opens that research's dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ResearchTest {

    @Test
    public void aBranchShowsItsTreeAndATapOpensAResearch() throws Exception {
        Activity main = Launcher.launch();
        main.findViewById(R.id.btResearch).performClick();
        Activity branches = Launcher.follow(main);
        assertTrue(branches.toString(), branches instanceof FourResearchActivity);

        RecyclerView list = branches.findViewById(R.id.emptyRecView);
        // The list is measured and laid out by hand so its view holders exist; without a layout,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity tree = Launcher.follow(branches);
        assertTrue(tree.toString(), tree instanceof BigResearchActivity);

        // The tree is built in the first frames; the camera starts on a research.
        Fragment fragment = ((AppCompatActivity) tree).getSupportFragmentManager().findFragmentByTag("mapFragment");
        // researchTree, renderer and camera are private, so they are reached by name; renaming any
        // of them fails here with NoSuchFieldException. The camera is looked up on GdxBase because
        // that class declares it.
        Object researchTree = field(fragment.getClass(), "researchTree").get(fragment);
        OrthogonalTiledResearch renderer = (OrthogonalTiledResearch) field(researchTree.getClass(), "renderer").get(researchTree);
        assertFalse(renderer.getResearchSprites().isEmpty());
        Camera camera = (Camera) field(GdxBase.class, "camera").get(researchTree);
        View glView = fragment.getView();
        ResearchOnMap shown = null;
        Vector3 point = null;
        // Takes the first research whose icon centre, projected to screen coordinates, lies inside
        // the view's bounds. point keeps that projection for the touch.
        for (ResearchOnMap research : renderer.getResearchSprites()) {
            Vector2 centre = research.icon.getBoundingRectangle().getCenter(new Vector2());
            point = camera.project(new Vector3(centre, 0));
            if (new Rectangle(0, 0, glView.getWidth(), glView.getHeight()).contains(point.x, point.y)) {
                shown = research;
                break;
            }
        }
        assertNotNull("no research on the screen", shown);

        long now = SystemClock.uptimeMillis();
        // Camera.project gives y from the bottom, while Android touch y grows downwards, so y is
        // flipped. For an 800 px tall view, a projected y of 300 becomes 500.
        glView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, glView.getHeight() - point.y, 0));
        glView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, glView.getHeight() - point.y, 0));
        // Half a second of main looper time lets the tap be handled and the dialog be shown before
        // the fragment manager is queried.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        BigResearchDialog dialog = (BigResearchDialog) ((AppCompatActivity) tree).getSupportFragmentManager().findFragmentByTag("BIG_RESEARCH_DIALOG");
        assertNotNull(dialog);
        assertEquals(shown.type.name(), BundleUtil.getType(dialog.getArguments()));
        assertTrue(Launcher.visibleTexts(dialog.getView()).contains(tree.getString(BigResearchFactory.getTitleText(shown.type))));
    }

    /**
     * getDeclaredField looks only at the given class, not its supertypes, so callers pass the
     * declaring class. setAccessible opens the private field.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
