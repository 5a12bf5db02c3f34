/*
 * Builds a military offer from the offering country, the target and a gem price, then shows it
 * with two decision buttons. The first handler records a refusal at once. The second only opens
 * the attack dialog and saves nothing itself. Both handlers do nothing once a decision other than
 * NONE is stored.
 */
package com.garvavo.kievanrus.messages;

import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.ShowDialogs;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;

/**
 * A country offers the player cost gems to attack targetCountryId. Accepting opens the attack
 * dialog, which pays the gems and records AGREED once the attack starts; refusing costs nothing.
 */
public class BuyWarMessage extends Message {

    public BuyWarMessage() {
    }

    /**
     * Stamps the current calendar date and starts the decision at NONE, so both buttons act until
     * an answer is saved.
     */
    public BuyWarMessage(Country country, Country target, BigDecimal gems) {
        category = MessageCategory.MILITARY;
        type = MessageType.BUY_WAR;
        date = CalendarController.getInstance().getCurrentDate().getTime();
        countryId = country.getId();
        countryName = country.getName();
        targetCountryId = target.getId();
        targetCountryName = target.getName();
        decision = DecisionType.NONE;
        cost = gems;
    }

    @Override
    public void manageLayout(LinearLayout layout, MessagesAdapter adapter) {
        ((OpenSansTextView) layout.findViewById(R.id.diplomacyEventMessage)).setText(GameEngineController
                .getString(R.string.message_buy_war, ResByName.stringById(countryId), ResByName.stringById(targetCountryId)));
        ((OpenSansTextView) layout.findViewById(R.id.diplomacyEventResource)).setText(
                GameEngineController.getString(R.string.message_reward_gems, NumberHelp.get(cost)));

        manageDecisionButtons(layout, v -> {
            // Stops a second answer once any decision has been stored.
            if (decision != DecisionType.NONE) {
                return;
            }
            KievanLog.user("BuyWarMessage -> rejected to attack " + targetCountryName + " for " + cost + " gems from " + countryName);
            saveDecision(DecisionType.DISAGREED, adapter);
        }, v -> {
            // Nothing is recorded here, so the offer stays NONE while the dialog is open or if it
            // is closed.
            if (decision == DecisionType.NONE) {
                // intValue drops the fraction of the gem amount, so an offer of 12.7 gems reaches
                // the dialog as 12.
                ShowDialogs.attackCountry(targetCountryId, messageId, countryId, cost.intValue());
            }
        });
    }
}
