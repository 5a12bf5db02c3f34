/*
 * Builds a dated MILITARY notice about one country and renders it into a message row whose text
 * carries the country's name as a tappable part. Tapping raises OPEN_MAP_OF_DIALOG with the
 * country's id. The constructor copies both id and name from the Country, but manageLayout reads
 * only countryId, so the shown name is the resource string found by id.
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

/**
 * Notice that a country accepted the player's non-aggression treaty. The country name in the
 * text is clickable.
 */
public class NonaggressionApprovedMessage extends Message implements ClickCountryMessage {

    /**
     * Sets no field, so countryId, type, date and the rest keep their Java defaults unless
     * assigned afterwards.
     */
    public NonaggressionApprovedMessage() {
    }

    public NonaggressionApprovedMessage(Country country) {
        category = MessageCategory.MILITARY;
        type = MessageType.NONAGGRESSION_APPROVE;
        date = CalendarController.getInstance().getCurrentDate().getTime();
        countryId = country.getId();
        countryName = country.getName();
        decision = DecisionType.NONE;
    }

    @Override
    public void manageLayout(LinearLayout itemLayout, MessagesAdapter adapter) {
        OpenSansTextView text = itemLayout.findViewById(R.id.infoMessage);
        String name = ResByName.stringById(countryId);
        // Clickable spans in a TextView react to taps only once a LinkMovementMethod is installed,
        // so this line is what lets a tap on the name reach click().
        text.setMovementMethod(new LinkMovementMethod());
        // The same name string is inserted into the template and passed as the part to make
        // clickable, so the two match as long as the template puts the name in unchanged.
        text.setText(ClickableCountryOnMessage.createClickableCountry(
                GameEngineController.getString(R.string.message_nonaggression_approved, name), name, this));
    }

    @Override
    public void click() {
        // The bundle carries only countryId, so the map opens on the same country named in the
        // text.
        GameEngineController.onEvent(EventType.OPEN_MAP_OF_DIALOG, new BundleUtil().id(countryId).get());
    }
}
