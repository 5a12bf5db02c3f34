/*
 * Ends a first start the way Android pauses and stops an activity, then snapshots the app data
 * folder. It runs SaveAndLoadSecondStart in a child JVM, passing the expected date, money and gold
 * as system properties. The test passes only if that JUnit run exits with 0.
 */
package com.garvavo.kievanrus;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.QueuedWork;
import android.widget.TextView;

import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.models.PlayerCountry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * Plays a few days, lets the game save as it does when its screen goes to the background, and
 * starts the game again in a new process (SaveAndLoadSecondStart in a child JVM) on this app data.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveAndLoadTest {

    @Test
    public void savedDateAndTreasuryComeBackAtTheNextStart() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        main.findViewById(R.id.playButton).performClick();
        Launcher.idle(10_000); // a day lasts 3 s at normal speed

        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        ((Thread) ReflectionHelpers.getStaticField(BaseActivity.class, "saveThread")).join(60_000);
        instrumentation.callActivityOnStop(main);
        QueuedWork.waitToFinish(); // as Android does on stop: pending preference writes reach disk

        String date = ((TextView) main.findViewById(R.id.phDate)).getText().toString();
        assertEquals(CalendarController.getInstance().getCurrentDateString(), date);
        // The date must differ from 862.01.01 so that the days played are what the second start
        // has to restore.
        assertNotEquals("862.01.01", date);

        File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "save");
        SaveAndLoadSecondStart.copy(RuntimeEnvironment.getApplication().getDataDir(), saved);
        // The child uses the same java binary and classpath. The system properties carry the
        // snapshot folder and the values the second start must see.
        Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Drobolectric.usePreinstrumentedJars=false", "--add-opens", "java.base/java.io=ALL-UNNAMED",
                "-Dsaved.dir=" + saved, "-Dsaved.date=" + date,
                "-Dsaved.money=" + ((TextView) main.findViewById(R.id.phMoney)).getText(),
                "-Dsaved.gold=" + PlayerCountry.getInstance().getResourcesByType(OtherResourceType.GOLD),
                "-cp", System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", SaveAndLoadSecondStart.class.getName())
                .redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so the child cannot block on a full pipe.
        // If the exit code is not 0, the output becomes the failure message.
        String output = new String(second.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        second.waitFor(10, TimeUnit.MINUTES);
        assertEquals(output, 0, second.exitValue());
    }
}
