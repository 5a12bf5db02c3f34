/*
 * Pauses the game and lets the player answer an epidemic: one button per measure, each priced in
 * gold from the number of infected, or a refuse button. onCreateView stores the epidemic type and
 * the infected count in fields; applyEpidemy reads them to take the dead from the population,
 * raise the rating for a bought measure, post a message and refresh the activity. A measure button
 * reaches applyEpidemy only through the purchase callback, the refuse button calls it directly,
 * and both end with dismiss. onDestroyView resumes the game that onCreateView stopped.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.PopulationController;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EpidemyMeasureType;
import com.garvavo.kievanrus.enums.EpidemyType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.factories.EpidemiesFactory;
import com.garvavo.kievanrus.messages.EpidemyMessage;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * An epidemic broke out (EventController sends its type). The player pays for one of the
 * measures or does nothing; the share of the infected who die follows that choice, and the
 * outcome is reported in the messages. The game is paused while the dialog is open.
 */
public class EpidemyDialog extends BaseDialog {

    /**
     * Set from the arguments in onCreateView and read by applyEpidemy for the log and the message.
     */
    private EpidemyType type;
    /**
     * Whole number of infected, rounded down; both the measure costs and the death count are
     * computed from it.
     */
    private BigDecimal infected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        View view = super.onCreateView(inflater, DialogImageType.LARGE_50, R.layout.dialog_epidemy, false);
        // These checks come before stopGame, so a dialog that fails to build never pauses the
        // game.
        if (view == null || bundle == null) {
            dismiss();
            return null;
        }
        // Paired with resumeGame in onDestroyView.
        CalendarController.getInstance().stopGame();
        // EventController blocked the screen's clicks until this dialog shows.
        GameEngineController.enableClicks();

        type = EpidemyType.fromString(BundleUtil.getType(bundle));
        // Fractions are dropped here, e.g. 1234.7 infected become 1234 before any cost or death
        // count is derived.
        infected = EpidemiesFactory.getInfected(type).setScale(0, BigDecimal.ROUND_DOWN);

        OpenSansTextView message = view.findViewById(R.id.tvMessage);
        message.setText(getString(R.string.epidemy_dialog_message,
                getString(EpidemiesFactory.getEpidemyType(type)), NumberHelp.get(infected)));

        LinearLayout measuresContainer = view.findViewById(R.id.measuresContainer);
        for (final EpidemyMeasureType measure : EpidemyMeasureType.values()) {
            // Computed once per measure and captured by its click listener, so the price paid is
            // the one computed when the dialog was built.
            final BigDecimal cost = EpidemiesFactory.getMeasureCost(measure, infected);
            View item = inflater.inflate(R.layout.item_button, measuresContainer, false);
            OpenSansTextView actionButton = item.findViewById(R.id.actionButton);
            // The label shows the cost rounded up, e.g. 12.3 is shown as 13, while the unrounded
            // cost is what goes into the price.
            actionButton.setText(getString(EpidemiesFactory.getEpidemyMeasure(measure)) + ": "
                    + NumberHelp.get(cost.setScale(0, BigDecimal.ROUND_UP)) + " " + getString(R.string.gold));
            actionButton.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    ResourceCostAdapter price = new ResourceCostAdapter(1);
                    price.addResource(OtherResourceType.GOLD, cost);
                    // The measure takes effect only when buyResourceOnGems invokes this callback.
                    GemsInstantController.getInstance().buyResourceOnGems(price, () -> applyEpidemy(measure));
                }
            });
            measuresContainer.addView(item);
        }

        // Refusing costs nothing and applies the epidemic with no measure.
        noButton.setText(R.string.title_refuse);
        noButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                applyEpidemy(null);
            }
        });
        return view;
    }

    /**
     * Without a measure (null) EpidemiesFactory.RATE_SKIP of the infected die; a measure lowers
     * that share to its rate and raises the rating by its random gain.
     */
    private void applyEpidemy(EpidemyMeasureType measure) {
        KievanLog.user("EpidemyDialog -> " + type + ", measure " + measure);
        // Example with a rate of 0.25 and 1234 infected: 308.5 rounds half up to 309 deaths
        // requested.
        double rate = measure == null ? EpidemiesFactory.RATE_SKIP : EpidemiesFactory.getMeasureRate(measure);
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        // The count that epidemyDecrease returns, not the one requested, is what the message
        // reports.
        BigInteger dead = PopulationController.getInstance().epidemyDecrease(
                infected.multiply(BigDecimal.valueOf(rate)).setScale(0, BigDecimal.ROUND_HALF_UP));
        // Only a paid measure changes the rating; refusing leaves it as it was.
        if (measure != null) {
            playerCountry.getMainResources().setRating(playerCountry.getMainResources().getRating()
                    + EpidemiesFactory.getRatingChange(measure));
        }

        // A common-category message with no decision to take, carrying the type, the measure (null
        // when refused) and the dead.
        Message message = new EpidemyMessage();
        message.category = MessageCategory.COMMON;
        message.type = MessageType.EPIDEMY;
        message.date = CalendarController.getInstance().getCurrentDate().getTime();
        message.countryId = playerCountry.getId();
        message.countryName = playerCountry.getName();
        message.decision = DecisionType.NONE;
        message.epidemyType = type;
        message.epidemyMeasureType = measure;
        message.dead = dead;
        GameEngineController.getInstance().getMessagesController().addMessage(message);

        Context context = GameEngineController.getContext();
        // The population and rating views are refreshed only when the engine's context is a
        // BaseActivity.
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).populationChanged();
            ((BaseActivity) context).updateRatingUI();
        }
        // Dismissing leads to onDestroyView, which resumes the game.
        dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs on every way out, including a purchase or a refusal, so the pause never outlives
        // the dialog.
        CalendarController.getInstance().resumeGame();
    }
}
