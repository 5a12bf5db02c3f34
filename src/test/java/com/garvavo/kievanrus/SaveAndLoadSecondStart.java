package com.garvavo.kievanrus;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.garvavo.kievanrus.activities.MainActivity;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.models.PlayerCountry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;

/**
 * The second start of SaveAndLoadTest, which runs it in a new JVM: the app data of the first start
 * is on disk before the application is created, as when the app's process starts again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SaveAndLoadSecondStart.SavedDataApplication.class)
public class SaveAndLoadSecondStart {

    /** The game's application, created on the saved app data. */
    public static class SavedDataApplication extends KievanRusApplication {
        @Override
        protected void attachBaseContext(Context base) {
            try {
                copy(new File(System.getProperty("saved.dir")), base.getDataDir());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            super.attachBaseContext(base);
        }
    }

    @Test
    public void startLoadsTheSavedGame() throws Exception {
        Activity main = Launcher.launch();

        assertEquals(MainActivity.class, main.getClass());
        assertEquals(System.getProperty("saved.date"), CalendarController.getInstance().getCurrentDateString());
        assertEquals(System.getProperty("saved.date"), ((TextView) main.findViewById(R.id.phDate)).getText().toString());
        assertEquals(System.getProperty("saved.gold"),
                PlayerCountry.getInstance().getResourcesByType(OtherResourceType.GOLD).toString());
        assertEquals(System.getProperty("saved.money"), ((TextView) main.findViewById(R.id.phMoney)).getText().toString());
    }

    /** Copies the app's databases and shared preferences from one data folder to another. */
    static void copy(File from, File to) throws IOException {
        for (String dir : new String[]{"databases", "shared_prefs"}) {
            File[] files = new File(from, dir).listFiles();
            new File(to, dir).mkdirs();
            for (File file : files == null ? new File[0] : files) {
                Files.copy(file.toPath(), new File(to, dir + "/" + file.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
