package com.garvavo.kievanrus;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers3DBattle.GameController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.PlayerCountry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A battle day on a device with OpenGL ES 3: StartWar3dDialog opens the 3D battle, the player
 * moves a detachment and ends the turn, the bot answers, the battle is settled and its result
 * shows. The battle is played in landscape, as Map3DActivity asks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Battle3DTest.Gl3Device.class, qualifiers = "land")
public class Battle3DTest {

    /** The device reports OpenGL ES 3.0, the version the renderer stand-in offers. */
    @Implements(ActivityManager.class)
    public static class Gl3Device extends ShadowActivityManager {
        @Implementation
        protected ConfigurationInfo getDeviceConfigurationInfo() {
            ConfigurationInfo info = new ConfigurationInfo();
            info.reqGlEsVersion = 0x30000;
            return info;
        }
    }

    @Test
    public void battleFromStartDialogToItsResult() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        assertTrue(GameEngineController.isGL30);

        // An attack on the nearest country, ordered as AttackCountryDialog does, its march
        // finished at once with gems: the battle day comes and the start dialog shows.
        int target = IntStream.range(1, CountryDistances.distances.length).boxed()
                .min(Comparator.comparingInt(CountryDistances::getDistancePlayer)).get();
        Map<ArmyUnitType, String> army = new EnumMap<>(ArmyUnitType.class);
        for (ArmyUnitType type : ArmyUnitType.values()) {
            army.put(type, type == ArmyUnitType.SWORDSMAN || type == ArmyUnitType.ARCHER ? "100" : "0");
        }
        InvasionController invasions = InvasionController.getInstance();
        Invasion invasion = invasions.createInvasion(army, PlayerCountry.getInstance().getId(), target,
                CountryDistances.getDistancePlayer(target), false);
        invasions.startInvasion(invasion);
        // The price InstantBuildDialog asks: half the days left, rounded up.
        GemsInstantController.getInstance().instantBuild(IndustryType.MILITARY_ACTION, MilitaryActionType.INVASION.name(),
                invasion.getInvasionId(), false, BigDecimal.valueOf((invasion.getDaysLeft() + 1) / 2));
        Launcher.idle(1000);
        DialogFragment start = Launcher.dialog(main, "START_WAR3D");
        // Laid out on the screen, the army list shows its rows and the attack button stands on the screen.
        int height = main.getResources().getDisplayMetrics().heightPixels;
        Launcher.layOut(start.getDialog().getWindow().getDecorView(), main.getResources().getDisplayMetrics().widthPixels, height);
        RecyclerView rows = start.getView().findViewById(R.id.armyRecView);
        assertTrue(rows.getChildCount() > 0 && IntStream.range(0, rows.getChildCount()).allMatch(i -> rows.getChildAt(i).getHeight() > 0));
        View attack = start.getView().findViewById(R.id.tabAttack);
        int[] at = new int[2];
        attack.getLocationOnScreen(at);
        assertTrue(attack.getHeight() > 0 && at[1] + attack.getHeight() <= height);
        attack.performClick();
        Launcher.idle(700);
        // The battle's layout is drawn from libGDX's random: this seed sets the archers where a move
        // to a free cell turns after a straight step.
        MathUtils.random.setSeed(4);
        start.getView().findViewById(R.id.startBattle).performClick();

        Map3DActivity battle = (Map3DActivity) Launcher.follow(main);
        GameController game = GameController.ourInstance();
        assertTrue(until(() -> game.worldModelsController.isLoadingCompleted()));

        // The 3D tutorial is closed, the battle started and the map panned to the player's side.
        battle.findViewById(R.id.interCloseEmbed).performClick();
        Launcher.idle(700);
        Launcher.dialog(battle, "BASE_CONFIRM_MILITARY").getView().findViewById(R.id.yesButton).performClick();
        Launcher.idle(700);
        battle.startBattle.performClick();
        Launcher.idle(700);
        assertTrue(game.isQueuePlayer);
        drag(235, 250, 200, -150);

        // Select: a tap on a detachment's cell. Move: a tap on a free cell of its move grid.
        Detachment unit = game.playerList.stream().filter(d -> d.getTypeObjects() == TypeObjects.Archer && onScreen(d.getCellDetachment())).findFirst().get();
        tap(unit.getCellDetachment());
        assertSame(unit.getCellDetachment(), game.cellController.getSelectedCell());
        Cell to = null, turn = null;
        for (Cell[] column : game.cellController.getCells()) {
            for (Cell cell : column) {
                if (to == null && game.closeGridController.isSelectedCellOnGrid(cell) && cell.getIndexDetachment() == -1
                        && cell.getGround() == TypeObjects.Nothing && onScreen(cell)) {
                    // A cell whose path goes one cell straight, then turns to a diagonal one.
                    List<Cell> path = game.closeGridController.getPath(cell, false, unit, unit.getTypeObjects(), false);
                    if (path.size() == 3 && (path.get(0).getRow() == path.get(1).getRow() || path.get(0).getColumn() == path.get(1).getColumn())
                            && path.get(1).getRow() != path.get(2).getRow() && path.get(1).getColumn() != path.get(2).getColumn()) {
                        to = cell;
                        turn = path.get(1);
                    }
                }
            }
        }
        int steps = unit.getCountStep();
        // The tap by hand, so that the walk is watched from its start.
        Vector3 point = screen(to);
        touch(MotionEvent.ACTION_DOWN, point.x, point.y);
        Launcher.idle(100);
        touch(MotionEvent.ACTION_UP, point.x, point.y);
        Cell destination = to, corner = turn;
        // The detachment walks to the turn, then on (BaseUnitsController's letsGo).
        assertTrue(until(() -> unit.getCellDetachment() == corner));
        assertTrue(until(() -> unit.getCellDetachment() == destination && !game.isMovingUnits()));
        // The steps go down by the path walked (BaseUnitsController's move).
        assertTrue(unit.getCountStep() < steps);
        assertTrue(GameEngineController.getSave3DRepository().isSaved());

        // End of turn: the bot moves, then the turn comes back with fresh steps.
        battle.findViewById(R.id.turnPlayer).performClick();
        assertFalse(game.isQueuePlayer);
        // The turn flag is raised before the steps are added, on the game's own thread. The bot's
        // attacks may destroy the moved detachment (its last model gone, it gets no steps).
        assertTrue(until(() -> game.isQueuePlayer && (unit.getCountStep() > 0 || unit.getInfo().isEmpty())));

        // The battle is settled with the armies left; Android brings the main screen back.
        Launcher.idle(700);
        battle.findViewById(R.id.warCalculation).performClick();
        Launcher.idle(700);
        Launcher.dialog(battle, "BASE_CONFIRM_MILITARY").getView().findViewById(R.id.yesButton).performClick();
        assertTrue(battle.isFinishing());
        assertSame(main, Launcher.follow(battle));

        DialogFragment result = Launcher.dialog(main, "WAR_END") != null
                ? Launcher.dialog(main, "WAR_END") : Launcher.dialog(main, "WAR_END_LOSE");
        assertNotNull(result);
        assertEquals(invasion.getInvasionId(), invasions.getCurrentWarEnd().getInvasionId());
        assertEquals(target, invasions.getCurrentWarEnd().getCountryId());
        assertFalse(GameEngineController.getSave3DRepository().isSavedWorld());
    }

    /** Runs the frames in real time (the battle's animations and timers read the clock). */
    private static boolean until(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Launcher.idle(100);
        }
        return condition.getAsBoolean();
    }

    /** The screen point (y down) where the camera shows the centre of a cell. */
    private static Vector3 screen(Cell cell) {
        Vector3 point = new Vector3((cell.getX() + cell.getX2()) / 2, 0, (cell.getZ() + cell.getZ2()) / 2);
        GameController.ourInstance().camera.project(point);
        point.y = Gdx.graphics.getHeight() - point.y;
        return point;
    }

    private static boolean onScreen(Cell cell) {
        Vector3 point = screen(cell);
        return point.x > 20 && point.x < Gdx.graphics.getWidth() - 20 && point.y > 20 && point.y < Gdx.graphics.getHeight() - 20;
    }

    /** A finger on the battle's GL view: libGDX's input hands it to the game's gesture detector. */
    private static void touch(int action, float x, float y) {
        View view = ((AndroidGraphics) Gdx.graphics).getView();
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(Cell cell) throws Exception {
        Vector3 point = screen(cell);
        touch(MotionEvent.ACTION_DOWN, point.x, point.y);
        Launcher.idle(100);
        touch(MotionEvent.ACTION_UP, point.x, point.y);
        Launcher.idle(500);
    }

    private static void drag(float x, float y, float dx, float dy) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 10; step++) {
            Launcher.idle(100);
            touch(MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10);
        }
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
        Launcher.idle(500);
    }
}
