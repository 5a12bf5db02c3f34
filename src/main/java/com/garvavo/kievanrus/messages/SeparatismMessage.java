/*
 * Renders a separatism report: a header text with the province name, the amount and any lost
 * fossil resources, followed by a casualty table whose shape depends on whether allied losses
 * exist. The constructor fills the MILITARY metadata and the player's and separatists' casualty
 * maps, while alliedArmyCasualties and lostFossilResources are left for the caller to fill before
 * getLayout runs. The table rows come from the inherited configureLosses or
 * configureLossesWithAlly, which also add the header view as the block's first child.
 */
package com.garvavo.kievanrus.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Report of a province's separatists fighting the player: the casualties, the tension level in
 * amount and the fossil resources the player no longer has access to. lostFossilResources is set
 * after construction and is not saved.
 */
public class SeparatismMessage extends MessageWithLosses {

    /**
     * Starts as an empty list, so getLayout can call isEmpty without a null check; an empty list
     * adds no extra line.
     */
    public List<FossilBuildingType> lostFossilResources = new ArrayList<>();

    public SeparatismMessage() {
    }

    public SeparatismMessage(Country country, HashMap<ArmyUnitType, BigInteger> playerCasualties,
                             HashMap<ArmyUnitType, BigInteger> countryCasualties) {
        category = MessageCategory.MILITARY;
        type = MessageType.SEPARATISM;
        date = CalendarController.getInstance().getCurrentDate().getTime();
        countryId = country.getId();
        countryName = country.getName();
        decision = DecisionType.NONE;
        this.playerCasualties = playerCasualties;
        this.countryCasualties = countryCasualties;
        // -1 means no caravan, the same convention WarWinMessage documents for its caravanId.
        caravanId = -1;
    }

    @Override
    public View getLayout(LinearLayout messageLayout, MessagesAdapter messagesAdapter) {
        Context context = GameEngineController.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout linearLayout = createContainer(context);

        // A null map and an empty map both count as no allies, which picks the small header and
        // the two-column table.
        boolean withAllies = alliedArmyCasualties != null && alliedArmyCasualties.size() > 0;
        View view = inflater.inflate(withAllies
                ? R.layout.message_losses_header_large : R.layout.message_losses_header, null, false);
        OpenSansTextView infoText = view.findViewById(R.id.infoText);
        if (infoText != null) {
            // A null amount prints as "0"; toPlainString writes a decimal value without exponent
            // notation.
            StringBuilder text = new StringBuilder(GameEngineController.getString(R.string.message_separatism,
                    ResByName.stringByName(countryName), amount == null ? "0" : amount.toPlainString()));
            if (!lostFossilResources.isEmpty()) {
                StringBuilder lost = new StringBuilder();
                // Joins the product names with ", ": two fossils give "first, second" with no
                // trailing separator, because the comma is appended only once the builder already
                // holds a name.
                for (FossilBuildingType fossil : lostFossilResources) {
                    if (lost.length() > 0) {
                        lost.append(", ");
                    }
                    lost.append(GameEngineController.getString(StringsFactory.getProduction(fossil.name())));
                }
                text.append("\n").append(GameEngineController.getString(R.string.message_separatism_lost_resources, lost));
            }
            infoText.setText(text);
        }

        // Unlike WarWinMessage there is no hasLosses check here, so the table is always built,
        // with a zero shown for any missing entry.
        if (withAllies) {
            configureLossesWithAlly(context, inflater, linearLayout, view);
        } else {
            configureLosses(inflater, linearLayout, view);
        }

        messageLayout.addView(linearLayout);
        return messageLayout;
    }
}
