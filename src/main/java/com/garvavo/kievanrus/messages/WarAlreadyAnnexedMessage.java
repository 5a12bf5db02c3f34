/*
 * Military message of type WAR_ALREADY_ANNEXED about a given country, created undecided with the
 * current game date. manageLayout only fills the info text and sets no buttons.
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
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class WarAlreadyAnnexedMessage extends Message {

    public WarAlreadyAnnexedMessage() {
    }

    public WarAlreadyAnnexedMessage(int countryId, String countryName) {
        category = MessageCategory.MILITARY;
        type = MessageType.WAR_ALREADY_ANNEXED;
        date = CalendarController.getInstance().getCurrentDate().getTime();
        this.countryId = countryId;
        this.countryName = countryName;
        decision = DecisionType.NONE;
    }

    @Override
    public void manageLayout(final LinearLayout layout, final MessagesAdapter messagesAdapter) {
        OpenSansTextView info = layout.findViewById(R.id.infoMessage);

        // The country name in the text is looked up from countryId through ResByName, not taken
        // from the stored countryName.
        info.setText(GameEngineController
                .getString(R.string.attack_info_country_destroyed, ResByName.stringById(countryId)));
    }
}
