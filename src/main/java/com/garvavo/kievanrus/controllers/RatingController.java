/*
 * Lowers the player's rating once per game day. The amount depends on total tribute above an
 * allowance, research bonuses, domestic resources and bandit influence. A warning message is
 * posted once when the rating starts to fall. The instance is created lazily, and reset drops it
 * so that the next getInstance builds a new one.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.messages.WarningRatingMessage;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.PopulationSegment;
import com.garvavo.kievanrus.observer.GameControllerObserver;

import java.math.BigDecimal;
import java.util.Date;

public class RatingController implements GameControllerObserver {

    private static RatingController ourInstance;

    public static RatingController getInstance() {
        if (ourInstance == null) {
            ourInstance = new RatingController();
        }
        return ourInstance;
    }

    public void reset() {
        ourInstance = null;
    }

    @Override
    public synchronized void dayChangedEvent(Date date) {
        PlayerCountry playerCountry = PlayerCountry.getInstance();

        int taxInAllSegment = 0;
        for (int i = playerCountry.getPopulationSegments().size() - 1; i >= 0; i--) {
            taxInAllSegment += playerCountry.getPopulationSegments().get(i).getCurrentTributeAmount();
        }

        final int normalValueOfTax = 50;

        taxInAllSegment -= normalValueOfTax;

        // Tribute at or below the allowance causes no fall from tax, rather than a negative fall.
        if (taxInAllSegment < 0) {
            taxInAllSegment = 0;
        }

        double ratingFall = ratingFall(taxInAllSegment);

        if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_FIVE_TOLL_TOLERANCE)) {
            ratingFall *= 0.9;
        }

        if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_TWO_GOOD_RULER)) {
            ratingFall -= 0.01;
        }

        if (BigResearchController.getInstance().isFinish(BigResearchType.DIPLOMACY_FIVE_TAKING_BEAST)) {
            ratingFall -= 0.01;
        }

        ratingFall += GameEngineController.getInstance().getDomesticResourcesController().ratingFall();

        if (BanditsController.getInstance().isPiratesHaveInfluence()) {
            ratingFall += 0.008;
        }

        if (BanditsController.getInstance().isRobbersHaveInfluence()) {
            ratingFall += 0.005;
        }

        double playerRating = playerCountry.getMainResources().getRating();
        playerRating -= ratingFall;
        playerCountry.getMainResources().setRating(playerRating);

        // The warned flag makes the warning post only once per run of falling days. A day with no
        // fall clears the flag, so a later fall warns again.
        if (ratingFall > 0) {
            if (playerCountry.getWarnedRating() == 0) {
                playerCountry.setWarnedRating(1);

                // new message
                Message message = new WarningRatingMessage();
                message.category = MessageCategory.COMMON;
                message.type = MessageType.WARNING_RATING;
                message.date = CalendarController.getInstance().getCurrentDate().getTime();
                message.countryId = PlayerCountry.getInstance().getId();
                message.countryName = PlayerCountry.getInstance().getName();
                message.decision = DecisionType.NONE;

                GameEngineController.getInstance().getMessagesController().addMessage(message);

                return;
            }

            return;
        }

        if (playerCountry.getWarnedRating() == 1) {
            playerCountry.setWarnedRating(0);
        }
    }

    /**
     * Multiplies in BigDecimal, so 0.001 times the excess is computed in exact decimal before
     * being converted to double.
     */
    private double ratingFall(int cash) {
        return BigDecimal.valueOf(0.001).multiply(BigDecimal.valueOf(cash)).doubleValue();
    }
}
