/*
 * Shows the casualty summary after a war the player lost. The constructor stores each side's
 * losses per unit type, the current date, an undecided state and a caravanId of -1. getLayout
 * picks a larger header when allied casualties exist, sets the defeat text according to the
 * message type, then lets the inherited configureLossesWithAlly or configureLosses fill in the
 * losses before adding the container to the given layout.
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
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;
import java.util.HashMap;

public class WarLoseMessage extends MessageWithLosses {

    public WarLoseMessage(int countryId, String countryName,
                          HashMap<ArmyUnitType, BigInteger> playerCasualties, HashMap<ArmyUnitType, BigInteger> countryCasualties) {
        category = MessageCategory.MILITARY;
        type = MessageType.WAR_LOSE;
        date = CalendarController.getInstance().getCurrentDate().getTime();
        this.countryId = countryId;
        this.countryName = countryName;
        decision = DecisionType.NONE;
        this.playerCasualties = playerCasualties;
        this.countryCasualties = countryCasualties;
        caravanId = -1;
    }

    public WarLoseMessage() {
    }

    @Override
    public View getLayout(final LinearLayout messageLayout, MessagesAdapter messagesAdapter) {
        final Context context = GameEngineController.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout linearLayout = new LinearLayout(context);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, DisplayMetricsHelper.dpToPx(10), 0, DisplayMetricsHelper.dpToPx(10));
        linearLayout.setLayoutParams(lp);

        LinearLayout view;

        // alliedArmyCasualties is not set by this constructor, so it may be null; a null map and
        // an empty map both take the standard header.
        if (alliedArmyCasualties != null && alliedArmyCasualties.size() > 0) {
            view = (LinearLayout) inflater.inflate(R.layout.message_losses_header_large, null, false);
        } else {
            view = (LinearLayout) inflater.inflate(R.layout.message_losses_header, null, false);
        }

        OpenSansTextView infoText = view.findViewById(R.id.infoText);
        // Three message types get their own defeat text, although this constructor always sets
        // WAR_LOSE. Any other type hides the text, and each branch first checks that the chosen
        // header has an infoText view.
        if (type.equals(MessageType.WAR_LOSE) && infoText != null) {
            infoText.setText(R.string.war_against_ai_defeat);
        } else if (type.equals(MessageType.WAR_LOSE_DEFENCE) && infoText != null) {
            infoText.setText(R.string.war_against_player_end_defeated);
        } else if (type.equals(MessageType.WAR_LOSE_PLUNDER) && infoText != null) {
            infoText.setText(R.string.war_against_player_end_plunder);
        } else if (infoText != null) {
            infoText.setVisibility(View.GONE);
        }

        // Uses the same test as the header choice above, so the header and the loss rows always
        // match.
        if (alliedArmyCasualties != null && alliedArmyCasualties.size() > 0) {
            configureLossesWithAlly(context, inflater, linearLayout, view);
        } else {
            configureLosses(inflater, linearLayout, view);
        }

        messageLayout.addView(linearLayout);
        // Returns the layout that was passed in, now holding the new container, rather than the
        // container itself.
        return messageLayout;
    }


}
