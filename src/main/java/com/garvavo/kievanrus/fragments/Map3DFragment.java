/*
 * Hosts the 3D battle game as a libGDX fragment and keeps static handles, instance and myGdxGame,
 * for other classes to reach. openMap creates the game once from the fragment arguments,
 * configures a GL 3.0 surface with multisampling and returns its view. onResume sets instance and
 * onPause clears it. onDetach pauses the game unless the shared preference says otherwise, then
 * lets Map3DActivity check damage and the end of the game. onDestroyView drops the configuration.
 * The GdxMap callbacks are accepted but do nothing here.
 */
package com.garvavo.kievanrus.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers3DBattle.GameController;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.libgdx.core.Gdx3DGameBattle;
import com.garvavo.kievanrus.libgdx.core.GdxMap;
import com.garvavo.kievanrus.libgdx.model.BorderOnMap;
import com.garvavo.kievanrus.libgdx.model.CountryOnGdx;

import java.util.List;

public class Map3DFragment extends AndroidFragmentApplication implements GdxMap.OnMapActionListener {

    /**
     * Set in openMap and onResume, cleared in onPause, so it is non-null only while the fragment
     * is resumed or being created.
     */
    public static Map3DFragment instance;
    /**
     * Static, so the game outlives fragment recreation; later fragments reuse it and ignore their
     * own arguments.
     */
    public static Gdx3DGameBattle myGdxGame;
    private AndroidApplicationConfiguration configuration;

    @Override
    public void onDestroyView() {
        // configuration is null after this, so onDestroyView expects a preceding openMap.
        configuration.useGL30 = false;
        configuration = null;

        // GL30 is detached from graphics only when the battle's GameController reports the game
        // has ended.
        if (GameController.ourInstance() != null) {
            if (GameController.ourInstance().isEndGame) {
                getGraphics().setGL30(null);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        instance = null;
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return openMap();
    }

    public View openMap() {
        Bundle arg = getArguments();
        // Requires an arguments bundle carrying "count" and "invasionId"; without arguments this
        // line throws.
        String gdxRun = arg.getString("count");

        if (myGdxGame == null) {
            myGdxGame = new Gdx3DGameBattle(gdxRun, arg.getInt("invasionId"));
        }

        instance = this;

        configuration = new AndroidApplicationConfiguration();
        // Two samples of multisampling and 8 bits for each of the red, green, blue and alpha
        // channels.
        configuration.numSamples = 2;
        configuration.r = 8;
        configuration.g = 8;
        configuration.b = 8;
        configuration.a = 8;

        configuration.useGL30 = true;

        return initializeForView(myGdxGame, configuration);
    }

    @Override
    public void onResume() {
        instance = this;
        super.onResume();
    }

    @Override
    public void onDetach() {
        if (myGdxGame != null) {
            // With the preference absent it defaults to false, so the game is paused.
            if (!GameEngineController.getShared().getBoolean("isPauseChecked", false)) {
                myGdxGame.pause();
            }
        }
        if (Map3DActivity.instance != null) {
            // Runs after the pause so the activity sees a paused game when checking damage and the
            // end of the game.
            Map3DActivity.instance.checkedDamageAndEndGame();
        }
        super.onDetach();
    }

    /**
     * Every GdxMap.OnMapActionListener callback is an empty body, so map events reaching this
     * fragment are ignored.
     */
    @Override
    public void coloniesOnMapInitialized(List<CountryOnGdx> list) {

    }

    @Override
    public void borderOnMapUpdated(BorderOnMap border) {

    }

    @Override
    public void onColonyClicked(int id) {

    }

    @Override
    public void bordersOnMapInitialized(List<BorderOnMap> border) {

    }

    @Override
    public void onCountryClicked(int tag) {

    }

    @Override
    public void onBanditsClicked(int id, BanditType type) {

    }

    @Override
    public void countryOnMapUpdated(CountryOnGdx country) {

    }

    @Override
    public void onLog(int lvl, String mMeasuredMessage) {

    }

    /**
     * Empty override: intents sent through this fragment's startActivity start nothing.
     */
    @Override
    public void startActivity(Intent intent) {

    }

}
