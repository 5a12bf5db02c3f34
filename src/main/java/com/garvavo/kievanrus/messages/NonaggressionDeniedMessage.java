/*
 * Shows a military message that a non-aggression proposal was refused, with the country name in
 * the text made clickable. The constructor records the current date and the country. manageLayout
 * builds the text and hands this object over as the click target, and click opens the map dialog
 * for that country.
 */
package com.garvavo.kievanrus.messages;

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

public class NonaggressionDeniedMessage extends Message implements ClickCountryMessage {
    public NonaggressionDeniedMessage() {
    }

    public NonaggressionDeniedMessage(Country country) {
        category = MessageCategory.MILITARY;
        type = MessageType.NONAGGRESSION_DENY;
        date = CalendarController.getInstance().getCurrentDate().getTime();
        countryId = country.getId();
        countryName = country.getName();
        decision = DecisionType.NONE;
    }

    @Override
    public void manageLayout(final LinearLayout itemLayout, MessagesAdapter adapter) {
        OpenSansTextView text = itemLayout.findViewById(R.id.infoMessage);
        // The layout may lack the info view, in which case nothing is set.
        if (text != null) {
            String name = ResByName.stringById(countryId);
            // LinkMovementMethod lets the clickable span built below receive taps; without it the
            // name would be plain text.
            text.setMovementMethod(new LinkMovementMethod());
            // The refusal line, with the country name filled in, is followed on a new line by the
            // trade-agreement description.
            String message = GameEngineController.getString(R.string.diplomacy_treaty_result_dialog_fail_message, name)
                    + "\n"
                    + GameEngineController.getString(R.string.dialog_trade_agreement_description);
            // The clickable span is placed on the name inside the message text, and passing this
            // makes a tap call click below.
            text.setText(ClickableCountryOnMessage.createClickableCountry(message, name, this));
        }
    }

    @Override
    public void click() {
        GameEngineController.onEvent(EventType.OPEN_MAP_OF_DIALOG, new BundleUtil()
                .id(countryId).get()
        );
    }
}
