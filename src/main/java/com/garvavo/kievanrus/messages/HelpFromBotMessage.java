/*
 * A notice with no buttons. It is built from the sending country, a resource key and an amount,
 * and its decision stays NONE. manageLayout fills a single text with the country name, the
 * formatted amount and the resource name.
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
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;

/**
 * Notice that a country has sent the player a caravan with amount of the resource in resType.
 */
public class HelpFromBotMessage extends Message {

    public HelpFromBotMessage() {
    }

    /**
     * The resource key is kept in resType. StringsFactory.getProduction later maps it to the
     * string resource that names it.
     */
    public HelpFromBotMessage(Country country, String resource, BigDecimal amount) {
        category = MessageCategory.COMMON;
        type = MessageType.HELP_FROM_BOT;
        date = CalendarController.getInstance().getCurrentDate().getTime();
        countryId = country.getId();
        countryName = country.getName();
        decision = DecisionType.NONE;
        resType = resource;
        this.amount = amount;
    }

    /**
     * The country name is looked up again by countryId here, instead of using the stored
     * countryName.
     */
    @Override
    public void manageLayout(LinearLayout itemLayout, MessagesAdapter adapter) {
        ((OpenSansTextView) itemLayout.findViewById(R.id.infoMessage)).setText(GameEngineController.getString(
                R.string.message_help_from_bot, ResByName.stringById(countryId), NumberHelp.get(amount),
                GameEngineController.getString(StringsFactory.getProduction(resType))));
    }
}
