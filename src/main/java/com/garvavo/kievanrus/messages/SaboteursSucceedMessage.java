/*
 * Builds and shows the message for a successful sabotage. The constructor records the current
 * date, the target country, the amount and the army unit type. manageLayout shows the amount as a
 * negative count next to the draft title for that unit type.
 */
package com.garvavo.kievanrus.messages;

import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;

public class SaboteursSucceedMessage extends Message {

    public SaboteursSucceedMessage() {
    }

    public SaboteursSucceedMessage(Country country, BigDecimal amount, ArmyUnitType armyUnitType) {
        category = MessageCategory.ACTION;
        type = MessageType.SABOTEURS_SUCCEED;
        date = CalendarController.getInstance().getCurrentDate().getTime();
        countryId = country.getId();
        countryName = country.getName();
        decision = DecisionType.NONE;
        this.amount = amount;
        this.armyUnitType = armyUnitType;
    }

    @Override
    public void manageLayout(final LinearLayout itemLayout, final MessagesAdapter adapter) {
        // The amount is truncated toward zero before formatting, e.g. 37.9 shows as 37.
        String amountStr = NumberHelp.get(amount.toBigInteger());
        OpenSansTextView warriors = itemLayout.findViewById(R.id.warriors);
        if (warriors != null) {
            // A leading minus marks the units as lost. Views missing from the layout are skipped,
            // here and below.
            warriors.setText(new StringBuilder("-").append(amountStr));
        }

        OpenSansTextView warriorsType = itemLayout.findViewById(R.id.warriorsType);
        if (warriorsType != null) {
            // The unit title is looked up through StringsFactory by the stored armyUnitType.
            warriorsType.setText(StringsFactory.getDraftTitle(armyUnitType));
        }
    }
}
