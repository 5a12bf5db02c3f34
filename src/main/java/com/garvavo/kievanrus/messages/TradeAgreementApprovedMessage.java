/*
 * Message telling the player that a country accepted a trade agreement, with the country's name
 * shown as a link. The Country constructor stamps it with the current game date, the COMMON
 * category and no pending decision. manageLayout fills the infoMessage text, and tapping the name
 * calls click, which opens that country's map dialog through a game event.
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

public class TradeAgreementApprovedMessage extends Message implements ClickCountryMessage {

    public TradeAgreementApprovedMessage() {
    }

    /**
     * Stores the country id and name at creation. The text shown later resolves the name from
     * countryId, not from countryName.
     */
    public TradeAgreementApprovedMessage(Country country) {
        this.category = MessageCategory.COMMON;
        this.type = MessageType.TRADE_AGREEMENT_APPROVE;
        this.date = CalendarController.getInstance().getCurrentDate().getTime();
        this.countryId = country.getId();
        this.countryName = country.getName();
        this.decision = DecisionType.NONE;
    }

    @Override
    public void manageLayout(LinearLayout layout, final MessagesAdapter adapter) {
        Context context = GameEngineController.getContext();

        OpenSansTextView infoTextView = layout.findViewById(R.id.infoMessage);
        // LinkMovementMethod lets the clickable span receive taps; without it, tapping the name
        // does nothing.
        infoTextView.setMovementMethod(new LinkMovementMethod());
        // The resolved name is inserted into the message text and passed again as the part to make
        // clickable, with this message as the click target.
        infoTextView.setText(ClickableCountryOnMessage.createClickableCountry(
                context.getString(R.string.dialog_trade_agreement_accept_message,
                        ResByName.stringById(countryId)),
                ResByName.stringById(countryId),
                this
        ));
    }

    @Override
    public void click() {
        // Passes countryId so that the map dialog opens on this message's country.
        GameEngineController.onEvent(
                EventType.OPEN_MAP_OF_DIALOG,
                new BundleUtil().id(countryId).get()
        );
    }
}
