package com.garvavo.kievanrus;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start, as Android does it: creates the manifest's launcher activity, lets
 * the loading run, follows each activity the game opens and prints what shows. No game logic.
 * Run from the root: mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        print(launch());
    }

    /**
     * The controller of each activity follow opened and not yet destroyed, in the order opened:
     * Android's back stack, to take each through its lifecycle.
     */
    static final Map<Activity, ActivityController<? extends Activity>> controllers = new LinkedHashMap<>();

    /** The services the game started and has not stopped, by class, run as Android runs them. */
    static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Creates the manifest's launcher activity, as a tap on the app's icon does, and follows it.
     * The device's decoder reads the game's music; it is given a day's length here, as Robolectric's
     * player doubles its pending events each time a looping track ends.
     */
    static Activity launch() throws Exception {
        controllers.clear();
        services.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcherActivity()).setup();
        controllers.put(controller.get(), controller);
        return follow(controller.get());
    }

    /**
     * Opens each activity the current one starts, until none is started for a while, and does the
     * rest of the host's part: the screen left is paused and stopped, a finished one stopped and
     * destroyed, and the screen below a finished one restarted and resumed.
     */
    static Activity follow(Activity activity) throws Exception {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 5000) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Intents for other apps (Google sign-in, Play) find no activity here and are dropped.
            if (next != null && next.getComponent() != null) {
                System.out.println("opened " + next.getComponent().getClassName());
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                List<Activity> stack = new ArrayList<>(controllers.keySet());
                // CLEAR_TOP finishes the target's screen and those above it (all launch as standard),
                // CLEAR_TASK every screen (the game runs in one task);
                // a screen opened with NO_HISTORY, or declared noHistory, is finished when left.
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    for (int i = stack.size() - 1; i >= 0; i--) {
                        if (type.isInstance(stack.get(i))) {
                            stack.subList(i, stack.size()).forEach(Activity::finish);
                            break;
                        }
                    }
                }
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    stack.forEach(Activity::finish);
                }
                if ((activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0 || (activity.getPackageManager()
                        .getActivityInfo(activity.getComponentName(), 0).flags & ActivityInfo.FLAG_NO_HISTORY) != 0) {
                    activity.finish();
                }
                controllers.get(activity).pause();
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
                controllers.get(activity).stop();
                controllers.put(controller.get(), controller);
                activity = controller.get();
                quietSince = System.currentTimeMillis();
            } else if (activity.isFinishing() && controllers.containsKey(activity)) {
                ActivityController<? extends Activity> left = controllers.remove(activity).pause();
                Activity back = null;
                for (Activity below : controllers.keySet()) {
                    back = below.isFinishing() ? back : below;
                }
                if (back != null) {
                    controllers.get(back).restart().resume();
                }
                left.stop().destroy();
                activity = back != null ? back : activity;
                quietSince = System.currentTimeMillis();
            }
            // Finished screens below the top (stopped already) are destroyed.
            for (Activity below : new ArrayList<>(controllers.keySet())) {
                if (below != activity && below.isFinishing()) {
                    controllers.remove(below).destroy();
                }
            }
            runServices();
        }
        return activity;
    }

    /** Creates and starts the services the game started since the last look; destroys those it stopped. */
    static void runServices() throws Exception {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = application.getNextStartedService(); intent != null; intent = application.getNextStartedService()) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Intent started = intent;
            services.computeIfAbsent(type, t -> Robolectric.buildService(type, started).create()).startCommand(0, 1);
        }
        for (Intent intent = application.getNextStoppedService(); intent != null; intent = application.getNextStoppedService()) {
            ServiceController<? extends Service> stopped = services.remove(Class.forName(intent.getComponent().getClassName()));
            if (stopped != null) {
                stopped.destroy();
            }
        }
    }

    static Class<? extends Activity> launcherActivity() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        return Class.forName(name).asSubclass(Activity.class);
    }

    /**
     * Starts a game as a player who turned "launch tutorial" off in the settings, and closes the
     * sale offer the main screen then shows.
     */
    static Activity startWithoutTutorial() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("UserSettingsController", 0)
                .edit().putBoolean("tutorialOptionState", false).commit();
        Activity main = launch();
        androidx.fragment.app.DialogFragment offer = dialog(main, "SELL_OUT");
        if (offer != null) {
            offer.getDialog().findViewById(R.id.close).performClick();
            idle(500);
        }
        return main;
    }

    /** The dialog fragment shown under a tag (the game tags its dialogs with the event name). */
    static androidx.fragment.app.DialogFragment dialog(Activity activity, String tag) {
        return (androidx.fragment.app.DialogFragment) ((androidx.fragment.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The view of a list's row, the list laid out first as a screen does. */
    static View row(androidx.recyclerview.widget.RecyclerView list, int position) throws Exception {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        idle(700);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lays a screen's, dialog's or popup's view out at a screen's size, as the window does. */
    static View layOut(View view, int width, int height) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        idle(300);
        return view;
    }

    /** Taps the main menu item at position (MainMenuAdapter's order) and follows to its screen. */
    static Activity openMenu(Activity main, int position) throws Exception {
        row(main.findViewById(R.id.emptyRecView), position).performClick();
        return follow(main);
    }

    /**
     * Runs the main looper (and the services the game starts) while real time passes (the game's
     * clocks read the wall clock).
     */
    static void idle(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            runServices();
            Thread.sleep(100);
        }
    }

    /**
     * Lets days pass on a fast clock (a day each 200 ms) until done, closing the event dialogs
     * (epidemics, offers, ...) that stop the clock as a player would, then pauses.
     */
    static void playUntil(Activity activity, java.util.function.BooleanSupplier done) throws Exception {
        com.garvavo.kievanrus.controllers.CalendarController calendar =
                com.garvavo.kievanrus.controllers.CalendarController.getInstance();
        calendar.playGameWithSpeed(200);
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            if (!calendar.isPlayed()) {
                for (androidx.fragment.app.Fragment fragment : ((androidx.fragment.app.FragmentActivity) activity)
                        .getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof androidx.fragment.app.DialogFragment) {
                        ((androidx.fragment.app.DialogFragment) fragment).dismiss();
                    }
                }
                idle(100);
                calendar.playGameWithSpeed(200);
            }
            idle(100);
        }
        calendar.pauseGame();
    }

    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void print(Activity activity) {
        System.out.println("showing " + activity.getClass().getName());
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
