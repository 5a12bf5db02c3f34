/*
 * Shows the defeat screen, for either a population loss or a rating loss, and keeps the calendar
 * stopped until the view is destroyed. While the view is built, setTextResources chooses a price
 * (a resource type plus an amount) and stores it in the price and resourceCount fields. The
 * continue button later charges that price through updateResourcesAfterDefeated, so the fields
 * must be set before any click. Continue clears the defeated flag, charges the price and restores
 * population or rating. Restart submits the high score, clears invasion data and starts a new
 * game.
 */
package com.garvavo.kievanrus.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.MainActivity;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.TradeRatesFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.repository.DomesticResourcesRepository;
import com.garvavo.kievanrus.repository.FossilResourcesRepository;
import com.garvavo.kievanrus.repository.GameTimeRepository;
import com.garvavo.kievanrus.repository.MainResourcesRepository;
import com.garvavo.kievanrus.repository.MilitaryResourcesRepository;
import com.garvavo.kievanrus.updated.PopulationUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.NewsTextView;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

 @SuppressWarnings("all")
public class GameOverDialog extends BaseDialog {
    private NewsTextView priceContinue;
    private OpenSansTextView tipString;

    /**
     * Amount charged when the player continues. It stays zero when no resource can be afforded,
     * because the wipe path does not read it.
     */
    private BigDecimal resourceCount = BigDecimal.ZERO;
    private ImageView resourceIcon;
    /**
     * Resource type charged on continue. It holds a constant of whichever enum matched, and
     * IndustryType.NOTHING means nothing was affordable, so all holdings are wiped instead.
     */
    private Enum price;
    /**
     * True means a population defeat and false means a rating defeat. It picks both the message
     * and the restore step on continue.
     */
    private Boolean defeatedPopulation;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle extra = getArguments();

        // The base dialog may return no view. The dialog also needs its arguments, so it closes
        // itself when either one is missing.
        View view = super.onCreateView(inflater, DialogImageType.LARGE_62, R.layout.dialog_game_over, false);
        if (view != null && extra != null) {
            // Back and outside touches cannot close the dialog, so the player must choose continue
            // or restart.
            setCancelable(false);
            InteractiveController.getInstance().stopTutorial();

            tipString = view.findViewById(R.id.tipString);
            priceContinue = view.findViewById(R.id.priceContinue);
            resourceIcon = view.findViewById(R.id.resourceIcon);
            CalendarController.getInstance().stopGame();

            defeatedPopulation = BundleUtil.isBool(extra);

            // This fills price and resourceCount, which the continue listener depends on, so it
            // must run here rather than on click.
            setTextResources();
            if (defeatedPopulation) {
                // The threshold shown is the country's base population divided by 15; for example,
                // a base of 30000 shows 2000.
                tipString.setText(GameEngineController.getString(R.string.game_over_dialog_message_population, NumberHelp.get(new BigDecimal(CountryConstants.populations[PlayerCountry.getInstance().getId()] / 15d))));
            } else {
                tipString.setText(R.string.game_over_dialog_message_rating);
            }
            view.findViewById(R.id.continueButton).setOnClickListener(v -> {
                GameEngineController.enableClicks();

                // Clearing the flag and saving game time marks the defeat as handled. onResume
                // dismisses any copy of this dialog whose game time is no longer flagged 1.
                CalendarController.getInstance().getGameTime().setIsDefeated(0);
                new GameTimeRepository().update(CalendarController.getInstance().getGameTime());

                updateResourcesAfterDefeated();

                PlayerCountry country = PlayerCountry.getInstance();
                if (defeatedPopulation) {
                    country.getMainResources().setPopulation(BigInteger.ZERO);

                    // The rebuilt population is the base divided by 15, times 1.1, rounded half
                    // up. For a base of 30000 that is 2000 × 1.1 = 2200, split about 1540
                    // peasants, 550 artisans and 110 merchants.
                    BigDecimal peasants = BigDecimal.valueOf(CountryConstants.populations[PlayerCountry.getInstance().getId()] / 15 * 1.1d)
                            .setScale(0, RoundingMode.HALF_UP);

                    country.addResourcesByType(PopulationSegmentType.PEASANTS, peasants.multiply(new BigDecimal(0.7)));
                    country.addResourcesByType(PopulationSegmentType.ARTISANS, peasants.multiply(new BigDecimal(0.25)));
                    country.addResourcesByType(PopulationSegmentType.MERCHANTS, peasants.multiply(new BigDecimal(0.05)));
                    // Notifies listeners of population changes so the UI redraws the new segments.
                    UpdatesListener.update(PopulationUpdated.class);
                } else {
                    // A rating defeat resets the rating to 5.0 and saves it. The on-screen rating
                    // is refreshed only when the context is a BaseActivity.
                    country.getMainResources().setRating(5.0);
                    new MainResourcesRepository().update(country.getMainResources());
                    Context context = GameEngineController.getContext();
                    if (context instanceof BaseActivity) {
                        ((BaseActivity) context).updateRatingUI();
                    }
                }
                dismiss();
                InvasionController.getInstance().getNextSaveDialogTimeWar(true);
            });

            // The high score is submitted before the invasion data is cleared and the game
            // restarts.
            view.findViewById(R.id.restartButton).setOnClickListener(v -> {
                Context context = GameEngineController.getContext();
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).submitHighScore();
                }

                InvasionController.getInstance().getInvasionCount().clear();
                InvasionController.getInstance().updateHashSet();
                // Outside MainActivity, and only while this fragment is attached, MainActivity is
                // started with the Restart extra. CLEAR_TOP removes the activities above it, and a
                // preference records that a restart is loading. Inside MainActivity,
                // restartGame(true) is called directly.
                if (!(context instanceof MainActivity) && isAdded()) {
                    Intent goToIntent = new Intent(context, MainActivity.class);
                    goToIntent.putExtra("Restart", true);
                    goToIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(goToIntent);
                    GameEngineController.getShared().edit().putBoolean("RestartLoadingStatus", true).apply();
                } else if (context instanceof BaseActivity) {
                    ((BaseActivity) context).restartGame(true);
                }
                dismiss();
            });
        } else {
            dismiss();
            return null;
        }
        return view;
    }

    @SuppressLint("DefaultLocale")
    private void setTextResources() {
        PlayerCountry country = PlayerCountry.getInstance();

        BigDecimal gold = new BigDecimal(150000);

        boolean resourcePriceTag = false;
        if (country.getHaveResourcesByType(IndustryType.GEMS, new BigDecimal(300))) {
            price = IndustryType.GEMS;
            resourceCount = new BigDecimal(300);
            resourcePriceTag = true;
        } else if (country.getHaveResourcesByType(OtherResourceType.GOLD, new BigDecimal(150000))) {
            price = OtherResourceType.GOLD;
            resourceCount = new BigDecimal(150000);
            resourcePriceTag = true;
        } else {
            TradeRatesFactory tradeRatesFactory = new TradeRatesFactory();

            for (int i = DomesticBuildingType.values().length - 1; i >= 0; i--) {
                BigDecimal priceReplenishment = gold.divide(tradeRatesFactory.getBuyPriceForType(String.valueOf(DomesticBuildingType.values()[i])), 0, RoundingMode.HALF_EVEN);

                if (country.getHaveResourcesByType(DomesticBuildingType.values()[i], priceReplenishment)) {
                    price = DomesticBuildingType.values()[i];
                    resourceCount = priceReplenishment;
                    resourcePriceTag = true;
                    break;
                }
            }

            for (int i = FossilBuildingType.values().length - 1; i >= 0; i--) {
                if (FossilBuildingType.values()[i] != FossilBuildingType.GOLD_MINE) {
                    BigDecimal priceReplenishment = gold.divide(tradeRatesFactory.getBuyPriceForType(String.valueOf(FossilBuildingType.values()[i])), 0, RoundingMode.HALF_EVEN);

                    // The resourcePriceTag check keeps an earlier match from being replaced; later
                    // matches are ignored.
                    if (!resourcePriceTag && country.getHaveResourcesByType(FossilBuildingType.values()[i], priceReplenishment)) {
                        price = FossilBuildingType.values()[i];
                        resourceCount = priceReplenishment;
                        resourcePriceTag = true;
                        break;
                    }
                }
            }

            for (int i = MilitaryBuildingType.values().length - 1; i >= 0; i--) {
                BigDecimal priceReplenishment = gold.divide(tradeRatesFactory.getBuyPriceForType(String.valueOf(MilitaryBuildingType.values()[i])), 0, RoundingMode.HALF_EVEN);

                if (!resourcePriceTag && country.getHaveResourcesByType(MilitaryBuildingType.values()[i], priceReplenishment)) {
                    price = MilitaryBuildingType.values()[i];
                    resourceCount = priceReplenishment;
                    resourcePriceTag = true;
                    break;
                }
            }
        }

        if (resourcePriceTag) {
            resourceIcon.setImageResource(IconFactory.getResourceTrade(String.valueOf(price)));

            // Gems and gold show a plain amount. Other resources get a leading minus sign; for
            // example, 3000 shows as "-3000".
            if (price.equals(OtherResourceType.GOLD) || price.equals(IndustryType.GEMS)) {
                priceContinue.setText(NumberHelp.get(resourceCount));

            } else {
                priceContinue.setText(String.format("-%s", NumberHelp.get(resourceCount)));
            }
        } else {
            // If nothing is affordable, the icon is hidden and the text shows three inline trade
            // icons followed by the plunder message, because continuing will strip those holdings.
            price = IndustryType.NOTHING;
            resourceIcon.setVisibility(View.GONE);
            priceContinue.setText(String.format("[img src=ic_trade_equipment/] [img src=ic_trade_food/] [img src=ic_trade_resources/]%s", GameEngineController.getContext().getString(R.string.war_against_player_end_plunder)));
        }
    }

    /**
     * Applies the price chosen in setTextResources. NOTHING sets the budget to zero, empties the
     * military, domestic and fossil holdings, and saves each through its repository. Any other
     * price subtracts resourceCount of that type.
     */
    private void updateResourcesAfterDefeated() {
        PlayerCountry country = PlayerCountry.getInstance();

        if (price.equals(IndustryType.NOTHING)) {
            country.getMainResources().setBudget(0d);

            country.getMilitaryResources().dropResources();
            country.getDomesticResources().dropResources();
            country.getFossilResources().dropResources();

            new MainResourcesRepository().update(country.getMainResources());
            new MilitaryResourcesRepository().update(country.getMilitaryResources());
            new DomesticResourcesRepository().update(country.getDomesticResources());
            new FossilResourcesRepository().update(country.getFossilResources());
        } else {
            country.decResourcesByType(price, resourceCount);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes the dialog on resume if game time is no longer flagged as defeated (value 1), so
        // a defeat already handled does not ask again.
        if (CalendarController.getInstance().getGameTime().getIsDefeated() != 1) {
            dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        // Resumes the calendar stopped in onCreateView. It runs for both buttons, since each one
        // dismisses the dialog.
        CalendarController.getInstance().resumeGame();
        super.onDestroyView();
    }
}
