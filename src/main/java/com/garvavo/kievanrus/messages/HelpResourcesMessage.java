/*
 * Turns a foreign request for resources into a row with refuse and accept buttons. The constructor
 * records the asker's id and name, the in-game date, the resource name in resType and the amount,
 * and leaves decision at NONE. manageLayout writes the request text and the resource line, then
 * passes two handlers to manageDecisionButtons. Each handler changes the asker's relationship,
 * writes it with DatabaseHelper and only then calls saveDecision, which stores the answer and
 * redraws the row. Accepting goes through a gem purchase, so the answer may be recorded some time
 * after the tap.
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
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.repository.DatabaseHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;

/**
 * A country asks the player for amount of the resource in resType. Giving it adds 0.5
 * relationship; refusing costs 1.
 */
public class HelpResourcesMessage extends Message {

    /**
     * Leaves every field at its Message default, so decision is NONE and allyCountryId is -1 until
     * they are set.
     */
    public HelpResourcesMessage() {
    }

    public HelpResourcesMessage(Country country, String resource, BigDecimal amount) {
        category = MessageCategory.COMMON;
        type = MessageType.HELP_RESOURCES;
        // The date comes from the game calendar, not the device clock.
        date = CalendarController.getInstance().getCurrentDate().getTime();
        countryId = country.getId();
        countryName = country.getName();
        decision = DecisionType.NONE;
        resType = resource;
        this.amount = amount;
    }

    @Override
    public void manageLayout(LinearLayout layout, MessagesAdapter adapter) {
        ((OpenSansTextView) layout.findViewById(R.id.diplomacyEventMessage)).setText(GameEngineController
                .getString(R.string.message_help_resources, ResByName.stringById(countryId)));
        ((OpenSansTextView) layout.findViewById(R.id.diplomacyEventResource)).setText(
                GameEngineController.getString(StringsFactory.getProduction(resType)) + " - " + NumberHelp.get(amount));

        manageDecisionButtons(layout, v -> {
            Country country = CountriesController.getInstance().getCountryById(countryId);
            // A tap on an already answered message does nothing, and so does a tap when
            // getCountryById returns null for the asker. The penalty is therefore applied at most
            // once per message.
            if (decision != DecisionType.NONE || country == null) {
                return;
            }
            KievanLog.user("HelpResourcesMessage -> rejected to donate " + resType + " to " + countryName);
            country.setRelationship(country.getRelationship() - 1);
            DatabaseHelper.update(country.getUpdateRelationshipString());
            saveDecision(DecisionType.DISAGREED, adapter);
        }, v -> {
            // Same guard as the refusal; the country is looked up again inside the payment
            // callback rather than kept from here.
            if (decision != DecisionType.NONE || CountriesController.getInstance().getCountryById(countryId) == null) {
                return;
            }
            // The resource is taken by buyResourceOnGems, which offers gems for a shortfall; the
            // answer is recorded only once it is paid.
            ResourceCostAdapter cost = new ResourceCostAdapter(1);
            cost.addResource(resType, amount);
            GemsInstantController.getInstance().buyResourceOnGems(cost, () -> {
                Country country = CountriesController.getInstance().getCountryById(countryId);
                KievanLog.user("HelpResourcesMessage -> donated " + amount + " of " + resType + " to " + countryName);
                // The relationship is fractional here: two accepted requests add 0.5 + 0.5 = 1,
                // exactly what one refusal takes away.
                country.setRelationship(country.getRelationship() + 0.5);
                DatabaseHelper.update(country.getUpdateRelationshipString());
                saveDecision(DecisionType.AGREED, adapter);
            });
        });
    }
}
