package com.garvavo.kievanrus;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import com.garvavo.kievanrus.models.PlayerCountry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Battle3DTest.Gl3Device.class, qualifiers = "land")
public class Battle3DTest {

    /** The device reports OpenGL ES 3.0, as the renderer stand-in offers. */
    @Implements(ActivityManager.class)
    public static class Gl3Device extends ShadowActivityManager {
        @Implementation
        protected ConfigurationInfo getDeviceConfigurationInfo() {
            ConfigurationInfo info = new ConfigurationInfo();
            info.reqGlEsVersion = 0x30000;
            return info;
        }
    }

    static void idle(boolean ignored, long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    static com.badlogic.gdx.math.Vector3 screen(com.garvavo.kievanrus.controllers3DBattle.GameController gc, com.garvavo.kievanrus.libgdx.model3DBattle.Cell c) {
        com.badlogic.gdx.math.Vector3 v = new com.badlogic.gdx.math.Vector3((c.getX() + c.getX2()) / 2, 0, (c.getZ() + c.getZ2()) / 2);
        gc.camera.project(v);
        v.y = com.badlogic.gdx.Gdx.graphics.getHeight() - v.y;
        return v;
    }

    static void touch(int action, float x, float y) {
        android.view.View view = ((com.badlogic.gdx.backends.android.AndroidGraphics) com.badlogic.gdx.Gdx.graphics).getView();
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent e = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    static void tap(float x, float y) throws Exception {
        touch(android.view.MotionEvent.ACTION_DOWN, x, y);
        idle(true, 50);
        touch(android.view.MotionEvent.ACTION_UP, x, y);
        idle(true, 500);
    }

    static java.util.Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> ctl = new java.util.HashMap<>();
    static Activity follow2(Activity activity) throws Exception {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 5000) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
            android.content.Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                System.out.println("opened " + next.getComponent().getClassName());
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(type, next).setup();
                ctl.put(c.get(), c);
                activity = c.get();
                quietSince = System.currentTimeMillis();
            }
        }
        return activity;
    }

    @Test
    public void battle() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Activity main = follow2(Robolectric.buildActivity(Launcher.launcherActivity()).setup().get());
        System.out.println("EXPLORE isGL30 " + GameEngineController.isGL30 + " player " + PlayerCountry.getInstance().getId());
        Map<ArmyUnitType, String> army = new EnumMap<>(ArmyUnitType.class);
        for (ArmyUnitType t : ArmyUnitType.values()) {
            army.put(t, PlayerCountry.getInstance().getArmyByTypeWithoutInv(t).toBigInteger().toString());
        }
        System.out.println("EXPLORE army " + army);
        int target = 1;
        for (int i = 0; i < CountryDistances.distances.length; i++) {
            if (i != PlayerCountry.getInstance().getId() && CountryDistances.getDistancePlayer(i) < CountryDistances.getDistancePlayer(target)) target = i;
        }
        System.out.println("EXPLORE target " + target + " days " + CountryDistances.getDistancePlayer(target) + " gems " + PlayerCountry.getInstance().getGems());
        for (ArmyUnitType t : ArmyUnitType.values()) army.put(t, t == ArmyUnitType.SWORDSMAN || t == ArmyUnitType.ARCHER ? "100" : "0");
        InvasionController invasions = InvasionController.getInstance();
        Invasion invasion = invasions.createInvasion(army, PlayerCountry.getInstance().getId(), target, CountryDistances.getDistancePlayer(target), false);
        invasions.startInvasion(invasion);
        GemsInstantController.getInstance().instantBuild(IndustryType.MILITARY_ACTION, MilitaryActionType.INVASION.name(), invasion.getInvasionId(), false, new java.math.BigDecimal(22));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        for (Fragment f : ((AppCompatActivity) main).getSupportFragmentManager().getFragments()) {
            System.out.println("EXPLORE frag " + f.getTag() + " " + f + " " + (f.getView() == null ? "" : Launcher.visibleTexts(f.getView())));
        }
        Fragment dialog = ((AppCompatActivity) main).getSupportFragmentManager().findFragmentByTag("START_WAR3D");
        dialog.getView().findViewById(R.id.tabAttack).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("EXPLORE formation " + Launcher.visibleTexts(dialog.getView()));
        dialog.getView().findViewById(R.id.startBattle).performClick();
        Activity battle = follow2(main);
        ctl.get(main).pause().stop();
        System.out.println("EXPLORE battle " + battle);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(200);
        }
        System.out.println("EXPLORE battle texts " + Launcher.visibleTexts(battle.getWindow().getDecorView()));
        com.garvavo.kievanrus.controllers3DBattle.GameController gc = com.garvavo.kievanrus.controllers3DBattle.GameController.ourInstance();
        System.out.println("EXPLORE gc " + gc + " frame " + (com.badlogic.gdx.Gdx.graphics == null ? "nog" : "" + com.badlogic.gdx.Gdx.graphics.getFrameId()));
        if (gc != null) for (String n : new String[]{"isBulletInit","asyncDownloadTexture","asyncTasks","isTaskCompleted","asyncSetTexture","isFakeListener"}) {
            java.lang.reflect.Field f = gc.worldModelsController.getClass().getDeclaredField(n); f.setAccessible(true);
            Object v = f.get(gc.worldModelsController);
            if (v instanceof android.os.AsyncTask) v = v + ":" + ((android.os.AsyncTask) v).getStatus();
            if (v instanceof java.util.List) { StringBuilder b = new StringBuilder(); for (Object o : (java.util.List) v) b.append(o).append(':').append(((android.os.AsyncTask) o).getStatus()).append(' '); v = b; }
            System.out.println("EXPLORE wmc " + n + " = " + v);
        }
        if (gc != null) System.out.println("EXPLORE done " + gc.worldModelsController.isDone() + " players " + gc.playerList);
        idle(battle.findViewById(R.id.interCloseEmbed).performClick(), 1000);
        Fragment confirm = ((AppCompatActivity) battle).getSupportFragmentManager().findFragmentByTag("BASE_CONFIRM_MILITARY");
        System.out.println("EXPLORE confirm " + confirm + " " + (confirm == null ? "" : Launcher.visibleTexts(confirm.getView())));
        idle(confirm.getView().findViewById(R.id.yesButton).performClick(), 3000);
        System.out.println("EXPLORE step " + gc.interactiveController.getStep() + " queue " + gc.isQueuePlayer + " moving " + gc.isMovingUnits() + " startBattle " + ((com.garvavo.kievanrus.activities.Map3DActivity) battle).startBattle.getVisibility() + " size " + com.badlogic.gdx.Gdx.graphics.getWidth() + "x" + com.badlogic.gdx.Gdx.graphics.getHeight());
        idle(((com.garvavo.kievanrus.activities.Map3DActivity) battle).startBattle.performClick(), 2000);
        System.out.println("EXPLORE started step " + gc.interactiveController.getStep() + " queue " + gc.isQueuePlayer + " moving " + gc.isMovingUnits() + " startBattle " + ((com.garvavo.kievanrus.activities.Map3DActivity) battle).startBattle.getVisibility());
        touch(android.view.MotionEvent.ACTION_DOWN, 235, 250);
        for (int k = 1; k <= 10; k++) { idle(true, 30); touch(android.view.MotionEvent.ACTION_MOVE, 235, 250 - 15 * k); }
        idle(true, 30);
        touch(android.view.MotionEvent.ACTION_UP, 235, 100);
        idle(true, 500);
        java.util.List<com.garvavo.kievanrus.libgdx.model3DBattle.Detachment> all = new java.util.ArrayList<>(gc.playerList);
        for (com.garvavo.kievanrus.controllers3DBattle.BaseUnitsController u : new com.garvavo.kievanrus.controllers3DBattle.BaseUnitsController[]{gc.swordsmanController, gc.archerController, gc.spearmenController, gc.riderController, gc.catapultController, gc.boatController})
            if (u.baseCollections.get(com.garvavo.kievanrus.enums.Side.BOT) != null) all.addAll(u.baseCollections.get(com.garvavo.kievanrus.enums.Side.BOT));
        System.out.println("EXPLORE camera pos " + gc.camera.position + " dir " + gc.camera.direction + " up " + gc.camera.up + " vp " + gc.camera.viewportWidth + "x" + gc.camera.viewportHeight + " cell00 " + gc.cellController.getCells()[0][0].getX() + "," + gc.cellController.getCells()[0][0].getZ() + " cell917 " + gc.cellController.getCells()[9][17].getX2() + "," + gc.cellController.getCells()[9][17].getZ2());
        System.out.println("EXPLORE corners " + screen(gc, gc.cellController.getCells()[0][0]) + screen(gc, gc.cellController.getCells()[9][0]) + screen(gc, gc.cellController.getCells()[0][17]) + screen(gc, gc.cellController.getCells()[9][17]));
        for (com.garvavo.kievanrus.libgdx.model3DBattle.Detachment d : all) {
            com.garvavo.kievanrus.libgdx.model3DBattle.Cell c = d.getCellDetachment();
            System.out.println("EXPLORE det " + d.getTypeObjects() + " side " + d.getSide() + " cell " + c.getColumn() + "," + c.getRow() + " steps " + d.getCountStep() + " allowed " + d.isAllowed() + " screen " + screen(gc, c));
        }
        com.garvavo.kievanrus.libgdx.model3DBattle.Detachment sw = gc.playerList.get(0);
        com.badlogic.gdx.math.Vector3 p = screen(gc, sw.getCellDetachment());
        tap(p.x, p.y);
        System.out.println("EXPLORE selected " + gc.cellController.getSelectedCell() + " det " + gc.selectedDetachments);
        com.garvavo.kievanrus.libgdx.model3DBattle.Cell to = gc.cellController.getCells()[sw.getCellDetachment().getColumn()][sw.getCellDetachment().getRow() + 2];
        p = screen(gc, to);
        tap(p.x, p.y);
        idle(true, 5000);
        System.out.println("EXPLORE moved to " + sw.getCellDetachment().getColumn() + "," + sw.getCellDetachment().getRow() + " steps " + sw.getCountStep() + " moving " + gc.isMovingUnits());
        com.garvavo.kievanrus.activities.Map3DActivity m = (com.garvavo.kievanrus.activities.Map3DActivity) battle;
        System.out.println("EXPLORE turn btn " + m.turnPlayer.isEnabled() + " saved " + GameEngineController.getSave3DRepository().isSaved());
        idle(m.turnPlayer.performClick(), 500);
        System.out.println("EXPLORE after end turn queue " + gc.isQueuePlayer + " moving " + gc.isMovingUnits());
        long t0 = System.currentTimeMillis();
        while (!gc.isQueuePlayer && System.currentTimeMillis() - t0 < 180000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); Thread.sleep(8); }
        System.out.println("EXPLORE bot took " + (System.currentTimeMillis() - t0));
        System.out.println("EXPLORE bot done queue " + gc.isQueuePlayer + " moving " + gc.isMovingUnits() + " steps " + sw.getCountStep() + " turn btn " + m.turnPlayer.isEnabled());
        idle(battle.findViewById(R.id.warCalculation).performClick(), 1000);
        Fragment give = ((AppCompatActivity) battle).getSupportFragmentManager().findFragmentByTag("BASE_CONFIRM_MILITARY");
        System.out.println("EXPLORE give " + give + " " + (give == null ? "" : Launcher.visibleTexts(give.getView())));
        idle(give.getView().findViewById(R.id.yesButton).performClick(), 1000);
        ctl.get(battle).pause();
        ctl.get(main).restart().resume();
        ctl.get(battle).stop().destroy();
        Activity after = follow2(main);
        System.out.println("EXPLORE warend " + InvasionController.getInstance().getCurrentWarEnd() + " startDialog " + GameEngineController.getInstance().isStartDialog + " noRestore " + com.garvavo.kievanrus.activities.Map3DActivity.noRestoreBattle + " alreadyVis " + InvasionController.getInstance().alreadyVisibly + " showSell " + com.garvavo.kievanrus.utils.UpdatesListener.getShowSell() + " ctx " + GameEngineController.getContext() + " inv " + InvasionController.getInstance().getInvasionById(invasion.getInvasionId()));
        System.out.println("EXPLORE after " + after + " finishing " + battle.isFinishing());
        for (Fragment f : ((AppCompatActivity) after).getSupportFragmentManager().getFragments()) {
            System.out.println("EXPLORE endfrag " + f.getTag() + " " + f + " " + (f.getView() == null ? "" : Launcher.visibleTexts(f.getView())));
        }
    }
}
