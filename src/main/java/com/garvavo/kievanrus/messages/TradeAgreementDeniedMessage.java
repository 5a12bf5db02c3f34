/*
 * Message telling the player that a country refused a trade agreement, with the country's name
 * shown as a link. The Country constructor records the current game date, the COMMON category and
 * no pending decision. manageLayout writes the refusal text into infoMessage, and a tap on the
 * name calls click, which posts an event to open that country's map dialog.
 */
package com.garvavo.kievanrus.messages;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.interfaces.ClickCountryMessage;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.ClickableCountryOnMessage;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class TradeAgreementDeniedMessage extends Message implements ClickCountryMessage {

    public TradeAgreementDeniedMessage() {
    }

    /**
     * Keeps the country id and name. The text shown later resolves the name from countryId rather
     * than countryName.
     */
    public TradeAgreementDeniedMessage(Country country) {
        this.category = MessageCategory.COMMON;
        this.type = MessageType.TRADE_AGREEMENT_DENY;
        this.date = CalendarController.getInstance().getCurrentDate().getTime();
        this.countryId = country.getId();
        this.countryName = country.getName();
        this.decision = DecisionType.NONE;
    }

    @Override
    public void manageLayout(LinearLayout layout, final MessagesAdapter adapter) {
        OpenSansTextView tMes = layout.findViewById(R.id.infoMessage);
        Context context = GameEngineController.getContext();
        // If the layout has no infoMessage view, nothing is set and the method returns without
        // error.
        if (tMes != null) {
            // Without LinkMovementMethod the clickable country span would not respond to taps.
            tMes.setMovementMethod(new LinkMovementMethod());
            tMes.setText(ClickableCountryOnMessage.createClickableCountry(
                    context.getString(R.string.dialog_trade_agreement_refuse_message,
                            ResByName.stringById(countryId)),
                    ResByName.stringById(countryId),
                    this
            ));
        }
    }

    @Override
    public void click() {
        // Opens the map dialog for the refusing country, identified by countryId.
        GameEngineController.onEvent(
                EventType.OPEN_MAP_OF_DIALOG,
                new BundleUtil().id(countryId).get()
        );
    }
}
