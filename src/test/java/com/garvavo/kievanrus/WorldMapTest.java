/*
 * Opens the map from the main screen's map button and waits for the libGDX map to load its
 * countries. It then taps at the screen centre of a country that is neither annexed nor the
 * player's and that lies on the GL view. The tap must open the COUNTRY_ON_MAP dialog, carrying
 * that country's id and showing its name. The map fragment's gdxMap and GdxBase's camera are read
 * by reflection through field.
 */
package com.garvavo.kievanrus;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.math.Vector3;
import com.garvavo.kievanrus.activities.MapActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.dialogs.CountryInfoAllDialog;
import com.garvavo.kievanrus.libgdx.core.GdxBase;
import com.garvavo.kievanrus.libgdx.core.GdxMap;
import com.garvavo.kievanrus.libgdx.model.CountryOnGdx;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The world map from the toolbar's map button, and a tap on a neighbour that opens its country
 * dialog through the map's own picking.
 */
@RunWith(RobolectricTestRunner.class)
// A phone's screen (1080 by 1920 pixels); on Robolectric's small default one only the player's
// country shows.
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class WorldMapTest {

    @Test
    public void mapOpensAndATapOnACountryOpensItsDialog() throws Exception {
        Activity main = Launcher.launch();
        main.findViewById(R.id.mapButton).performClick();
        Activity map = Launcher.follow(main);
        assertTrue(map.toString(), map instanceof MapActivity);

        Fragment mapFragment = ((AppCompatActivity) map).getSupportFragmentManager().findFragmentByTag("mapFragment");
        GdxMap gdxMap = (GdxMap) field(mapFragment.getClass(), "gdxMap").get(mapFragment);
        // Runs up to 100 rounds of 100 ms on the main looper, at most 10 seconds of looper time,
        // and stops as soon as countriesLoaded is set.
        for (int i = 0; i < 100 && !gdxMap.countriesLoaded; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(gdxMap.countriesLoaded);

        // A country beside the player's that shows on the screen, at its centre from the map data.
        View glView = mapFragment.getView();
        // getDeclaredField does not search superclasses, so the camera field is looked up on
        // GdxBase itself; get then needs gdxMap to be a GdxBase.
        Camera camera = (Camera) field(GdxBase.class, "camera").get(gdxMap);
        Map<String, CountryOnGdx> countries = GameEngineController.getInstance().getCountriesController().getCountriesOnMap();
        int countryId = -1;
        Vector3 point = null;
        // point keeps the last projection made. After the break it holds the chosen country's
        // centre; if nothing matched, countryId stays -1 and the assertion below stops the test
        // before any tap.
        for (MapObject center : GdxMap.centerObjects) {
            CountryOnGdx country = countries.get(center.getName());
            // camera.project gives window coordinates with y counted up from the bottom edge.
            point = camera.project(new Vector3(center.getProperties().get("x", Float.class), center.getProperties().get("y", Float.class), 0));
            if (country != null && !country.isAnnexed() && country.getCountryId() != PlayerCountry.getInstance().getId()
                    && point.x > 0 && point.x < glView.getWidth() && point.y > 0 && point.y < glView.getHeight()) {
                countryId = country.getCountryId();
                break;
            }
        }
        assertTrue("no neighbour on the screen", countryId >= 0);

        long now = SystemClock.uptimeMillis();
        // Android counts touch y from the top, so y is flipped: on a view 1920 pixels high, a
        // projected y of 1500 becomes 420.
        glView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, glView.getHeight() - point.y, 0));
        glView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, glView.getHeight() - point.y, 0));
        // 500 ms of looper time lets the work posted by the tap run before the dialog is looked up
        // by its tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        CountryInfoAllDialog dialog = (CountryInfoAllDialog) ((AppCompatActivity) map).getSupportFragmentManager().findFragmentByTag("COUNTRY_ON_MAP");
        assertNotNull(dialog);
        assertEquals(countryId, BundleUtil.getCountyId(dialog.getArguments()));
        // The expected name string is found by using the country id as an index into
        // CountryConstants.namesId.
        assertTrue(Launcher.visibleTexts(dialog.getView()).contains(map.getString(CountryConstants.namesId[countryId])));
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
