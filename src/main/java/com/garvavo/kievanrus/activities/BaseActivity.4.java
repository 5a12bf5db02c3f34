package com.garvavo.kievanrus.activities;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.google.android.gms.games.LeaderboardsClient;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.AdsController;
import com.garvavo.kievanrus.controllers.GameServicesController;
import com.garvavo.kievanrus.controllers.SellOutInfoController;
import com.garvavo.kievanrus.dialogs.UserSettingsDialog;
import com.garvavo.kievanrus.factories.DomesticBuildFactory;
import com.garvavo.kievanrus.factories.FossilBuildFactory;
import com.garvavo.kievanrus.factories.TradeRatesFactory;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.interfaces.ParleyWarUpdated;
import com.garvavo.kievanrus.interfaces.TutorialViewControl;
import com.garvavo.kievanrus.models.DomesticBuilding;
import com.garvavo.kievanrus.models.FossilBuilding;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.BigResearchUpdated;
import com.garvavo.kievanrus.updated.MessagesUpdated;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.updated.NewspaperUpdated;
import com.garvavo.kievanrus.updated.PopulationUpdated;
import com.garvavo.kievanrus.updated.ViewCloseListener;
import com.garvavo.kievanrus.utils.KievanLog;

public class BaseActivity extends BaseBillingActivity implements MessagesUpdated, OnDayChanged, PopulationUpdated, MilitaryActionsUpdated, NewspaperUpdated, TutorialViewControl, UserSettingsDialog.UserMenuClickListener, UserSettingsDialog.GooglePlayServicesListener, View.OnClickListener, ViewCloseListener, BigResearchUpdated, ParleyWarUpdated {

    protected FrameLayout activityContent;
    SharedPreferences sharedPreferences;

    /**
     * Sends income, army, production and population scores to four leaderboards.
     */
    public void submitHighScore() {

        KievanLog.google("Base Activity -> submitHighScore() -> started...");

        // Scores are submitted only for a signed-in user; otherwise the method just logs and
        // returns, with no sign-in prompt.
        if (!GameServicesController.getInstance().checkIfSignedIn(this)) {
            KievanLog.google("Base Activity -> submitHighScore() -> submission denied, user currently is not signed-in. To submit score user must sign-in first");
            return;
        }

        // Income and population below both read main resources, so nothing is submitted until they
        // exist.
        if (PlayerCountry.getInstance().getMainResources() == null){
            return;
        }

        double gdp = PlayerCountry.getInstance().getMainResources().getBudgetGrowth();

        long newHighScore;

        if(gdp <= Long.MAX_VALUE){
            newHighScore = Long.valueOf(String.valueOf((int) gdp));
        }else {
            newHighScore = Long.MAX_VALUE;
        }

        KievanLog.google("Base Activity -> submitHighScore() -> High Score is " + newHighScore);

        LeaderboardsClient mLeaderboardsClient = GameServicesController.getInstance().getLeaderboardsClient();

        // A missing leaderboards client is treated as a broken session: sign out, then ask the
        // user to log in again.
        if (mLeaderboardsClient != null) {
            mLeaderboardsClient.submitScoreImmediate(getString(R.string.leaderboards_income_id), (long) newHighScore);

            long army = PlayerCountry.getInstance().getMilitaryTotalPotential().longValue();

            mLeaderboardsClient.submitScoreImmediate(getString(R.string.leaderboards_army_id), army);

            // Daily production value of all buildings at current sell prices
            long economy = 0;

            TradeRatesFactory factory = new TradeRatesFactory();
            for (DomesticBuilding builds : PlayerCountry.getInstance().getDomesticBuildings()) {
                // The compound assignment narrows the double product to long on each add, so 3
                // buildings × 2 per day × 1.5 price adds 9.
                economy += builds.getAmount() * DomesticBuildFactory.costBuild(builds.getType()).getPerDay() *
                        factory.getSellPriceForType(builds.getType().toString()).doubleValue();
            }
            for (FossilBuilding fossils : PlayerCountry.getInstance().getFossilBuildings()) {
                economy += fossils.getAmount() * FossilBuildFactory.costBuild(fossils.getType()).getPerDay() *
                        factory.getSellPriceForType(fossils.getType().toString()).doubleValue();
            }

            mLeaderboardsClient.submitScoreImmediate(getString(R.string.leaderboards_production_id), economy);

            long population = PlayerCountry.getInstance().getMainResources().getPopulation().longValue();

            mLeaderboardsClient.submitScoreImmediate(getString(R.string.leaderboards_population_id), population);
        } else {
            signOut();
            showSignIDialog(R.string.tip_log_in_to_google_to_view_rating);
        }

    }


    public void tutorialClosed() {
        // The sign-in prompt is offered at most once per install: the flag is set whether or not
        // sign-in was started or succeeded.
        if (!sharedPreferences.getBoolean("GoogleSignInTried", false)) {
            if (!GameServicesController.getInstance().checkIfSignedIn(this)) {
                startSignInIntent();
            }
            sharedPreferences.edit().putBoolean("GoogleSignInTried", true).apply();
        }
        // Ads are reset before the ad button is refreshed so the button shows the reset state.
        AdsController.getInstance().reset();
        updateAdButton();
        SellOutInfoController.createFirstStartDate();
    }


    /**
     * The layout params of activityContent must be MarginLayoutParams, or the cast throws.
     */
    public void setMarginsToZero(){
        ((ViewGroup.MarginLayoutParams) activityContent.getLayoutParams()).setMargins(0,0,0,0);
    }

}
