/*
 * Turns a call to war by one country against another into a decision row. The asker fills
 * countryId and countryName, and the enemy fills the target fields. manageLayout names both
 * countries in the text, then wires refuse and accept through manageDecisionButtons. Only the
 * refusal changes state here; accepting hands off to the attack dialog.
 */
package com.garvavo.kievanrus.messages;

import android.view.View;
import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.repository.DatabaseHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.ShowDialogs;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

/**
 * A country asks the player to attack targetCountryId. Accepting opens the attack dialog, which
 * records AGREED and raises the relationship once the attack starts; refusing costs 3
 * relationship.
 */
public class HelpWarMessage extends Message {

    public HelpWarMessage() {
    }

    public HelpWarMessage(Country asker, Country target) {
        category = MessageCategory.MILITARY;
        type = MessageType.HELP_WAR;
        date = CalendarController.getInstance().getCurrentDate().getTime();
        countryId = asker.getId();
        countryName = asker.getName();
        targetCountryId = target.getId();
        targetCountryName = target.getName();
        decision = DecisionType.NONE;
    }

    @Override
    public void manageLayout(LinearLayout layout, MessagesAdapter adapter) {
        ((OpenSansTextView) layout.findViewById(R.id.diplomacyEventMessage)).setText(GameEngineController
                .getString(R.string.message_help_war, ResByName.stringById(countryId), ResByName.stringById(targetCountryId)));
        // HELP_WAR shares the message_decision body with the resource requests, so its unused
        // resource line is hidden.
        layout.findViewById(R.id.diplomacyEventResource).setVisibility(View.GONE);

        manageDecisionButtons(layout, v -> {
            Country country = CountriesController.getInstance().getCountryById(countryId);
            // As in the resource request, an answered message or an asker that can no longer be
            // found turns the tap into a no-op, which keeps the penalty to one per message.
            if (decision != DecisionType.NONE || country == null) {
                return;
            }
            KievanLog.user("HelpWarMessage -> rejected to attack " + targetCountryName + " proposal from " + countryName);
            country.setRelationship(country.getRelationship() - 3);
            DatabaseHelper.update(country.getUpdateRelationshipString());
            saveDecision(DecisionType.DISAGREED, adapter);
        }, v -> {
            // Only the decision is checked here, so every tap while it is still NONE opens the
            // dialog again; the ids passed identify the target, this message and the asker.
            if (decision == DecisionType.NONE) {
                ShowDialogs.attackCountry(targetCountryId, messageId, countryId, 0);
            }
        });
    }
}
