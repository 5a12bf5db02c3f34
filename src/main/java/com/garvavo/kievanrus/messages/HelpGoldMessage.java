/*
 * Shows a gold request with a refuse button and a give button. Refusing lowers the relationship by
 * 1, writes it to the database and saves DISAGREED. Giving passes the gold cost to
 * GemsInstantController. Its callback raises the relationship, adds rating and saves AGREED. Both
 * handlers look the country up again when clicked. They do nothing if the country is missing or an
 * answer is already stored.
 */
package com.garvavo.kievanrus.messages;

import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.MainResources;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.repository.DatabaseHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;

/**
 * A country asks the player for amount gold. Giving it adds 0.5 relationship and 0.1 to 0.5
 * rating; refusing costs 1 relationship.
 */
public class HelpGoldMessage extends Message {

    public HelpGoldMessage() {
    }

    /**
     * The decision starts at NONE, so both buttons act until an answer is saved.
     */
    public HelpGoldMessage(Country country, BigDecimal amount) {
        category = MessageCategory.COMMON;
        type = MessageType.HELP_GOLD;
        date = CalendarController.getInstance().getCurrentDate().getTime();
        countryId = country.getId();
        countryName = country.getName();
        decision = DecisionType.NONE;
        this.amount = amount;
    }

    @Override
    public void manageLayout(LinearLayout layout, MessagesAdapter adapter) {
        ((OpenSansTextView) layout.findViewById(R.id.diplomacyEventMessage)).setText(GameEngineController
                .getString(R.string.message_help_gold, ResByName.stringById(countryId)));
        ((OpenSansTextView) layout.findViewById(R.id.diplomacyEventResource)).setText(
                GameEngineController.getString(R.string.gold) + " - " + NumberHelp.get(amount));

        manageDecisionButtons(layout, v -> {
            Country country = CountriesController.getInstance().getCountryById(countryId);
            // A country that can no longer be found leaves the request unanswered.
            if (decision != DecisionType.NONE || country == null) {
                return;
            }
            KievanLog.user("HelpGoldMessage -> rejected to donate gold to " + countryName);
            // The relationship is changed in memory first, and then that value is written through
            // the country's update string.
            country.setRelationship(country.getRelationship() - 1);
            DatabaseHelper.update(country.getUpdateRelationshipString());
            saveDecision(DecisionType.DISAGREED, adapter);
        }, v -> {
            // The same guard as the refusal, so a missing country or an earlier answer skips the
            // payment.
            if (decision != DecisionType.NONE || CountriesController.getInstance().getCountryById(countryId) == null) {
                return;
            }
            // The gold is taken by buyResourceOnGems, which offers gems for a shortfall; the
            // answer is recorded only once it is paid.
            ResourceCostAdapter cost = new ResourceCostAdapter(1);
            // The cost holds a single entry: the requested amount of gold.
            cost.addResource(OtherResourceType.GOLD, amount);
            GemsInstantController.getInstance().buyResourceOnGems(cost, () -> {
                // The country is fetched again inside the callback, because the callback runs only
                // after the payment.
                Country country = CountriesController.getInstance().getCountryById(countryId);
                KievanLog.user("HelpGoldMessage -> donated " + amount + " gold to " + countryName);
                country.setRelationship(country.getRelationship() + 0.5);
                DatabaseHelper.update(country.getUpdateRelationshipString());
                MainResources mainResources = PlayerCountry.getInstance().getMainResources();
                // Dividing by 10.0 keeps the tenths, where int division would give 0. A draw of 3
                // raises a rating of 10.0 to 10.3.
                mainResources.setRating(mainResources.getRating() + RandomHelper.randomBetween(1, 5) / 10.0);
                // The answer is saved last, so the message shows as answered only after the
                // relationship and the rating have changed.
                saveDecision(DecisionType.AGREED, adapter);
            });
        });
    }
}
