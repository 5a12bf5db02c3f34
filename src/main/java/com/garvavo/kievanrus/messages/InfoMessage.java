/*
 * Renders one-line notices and, in one case, adds an action button. getInfoText picks the text. A
 * CARAVAN_ATTACK chooses between lost and plundered by the marker in resType and shows amount.
 * Every other type parses resType as an InfoMessageType and formats the display name found from
 * countryName. manageLayout sets that text and, for a pending ally request, appends a button that
 * raises a SEND_ARMY event carrying the ally's id and this messageId.
 */
package com.garvavo.kievanrus.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.InfoMessageType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;

/**
 * A notice whose text depends on its type and, except for CARAVAN_ATTACK, on the
 * InfoMessageType name in resType. A STATE_REQUEST_HELP of an ally (DEFENSIVE_ALLIANCE) also
 * offers to send troops; AlliedArmyController records the answer.
 */
public class InfoMessage extends Message {

    /**
     * resType of a CARAVAN_ATTACK: the whole caravan was lost, or part of its goods plundered.
     */
    private static final String CARAVAN_LOST = "CARAVAN_LOST";
    private static final String CARAVAN_PLUNDERED = "CARAVAN_PLUNDERED";

    /**
     * Dated today and undecided; the caller sets the rest. Loading overwrites every field.
     */
    public InfoMessage() {
        date = CalendarController.getInstance().getCurrentDate().getTime();
    }

    /**
     * A caravan attack. The resource goes to targetCountryName, where MessagesAdapter reads it to
     * draw its icon after the text.
     */
    public InfoMessage(String resource, BigDecimal amount, boolean lost) {
        // Runs the no-argument constructor first so the caravan notice is dated too.
        this();
        category = MessageCategory.COMMON;
        type = MessageType.CARAVAN_ATTACK;
        countryId = PlayerCountry.getInstance().getId();
        countryName = PlayerCountry.getInstance().getName();
        targetCountryName = resource;
        this.amount = amount;
        // These markers never reach InfoMessageType.valueOf, because getInfoText returns for
        // CARAVAN_ATTACK before it parses resType.
        resType = lost ? CARAVAN_LOST : CARAVAN_PLUNDERED;
    }

    @Override
    public void manageLayout(LinearLayout itemLayout, MessagesAdapter adapter) {
        OpenSansTextView text = itemLayout.findViewById(R.id.infoMessage);
        text.setText(getInfoText());

        // All three checks must hold: a defensive-alliance notice, the help-request kind, and no
        // answer yet. Once decision leaves NONE, later redraws add no button.
        if (type == MessageType.DEFENSIVE_ALLIANCE && InfoMessageType.STATE_REQUEST_HELP.name().equals(resType)
                && decision == DecisionType.NONE) {
            // Inflated with attachToRoot false so that itemLayout supplies its layout params, then
            // appended after the text at the end of the method.
            View buttonView = LayoutInflater.from(itemLayout.getContext())
                    .inflate(R.layout.item_button, itemLayout, false);
            OpenSansTextView button = buttonView.findViewById(R.id.actionButton);
            button.setText(R.string.title_send_troops_to_an_ally);
            button.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    // SendArmyDialog marks this request obsolete if the alliance has ended.
                    Bundle bundle = new BundleUtil().id(countryId).bool(false).get();
                    // The message id travels in the bundle so the receiver of SEND_ARMY can find
                    // this request again.
                    bundle.putInt("messageId", messageId);
                    GameEngineController.onEvent(EventType.SEND_ARMY, bundle);
                }
            });
            itemLayout.addView(buttonView);
        }
    }

    private String getInfoText() {
        if (type == MessageType.CARAVAN_ATTACK) {
            // A resType equal to CARAVAN_LOST selects the lost text; any other value, including
            // null, selects plundered. Both texts show amount through NumberHelp.
            return GameEngineController.getString(CARAVAN_LOST.equals(resType)
                    ? R.string.message_caravan_lost : R.string.message_caravan_plundered, NumberHelp.get(amount));
        }
        // Unlike the decision messages, which resolve countryId with stringById, notices resolve
        // the saved countryName with stringByName.
        String name = ResByName.stringByName(countryName);
        // resType must be the name of an InfoMessageType constant: valueOf throws
        // IllegalArgumentException for any other text and NullPointerException for null.
        switch (InfoMessageType.valueOf(resType)) {
            case STATE_REQUEST_HELP:
                return GameEngineController.getString(R.string.message_ally_requests_help, name);
            case ALLIANCE_SUCCESS:
                return GameEngineController.getString(R.string.message_alliance_success, name);
            case ALLIANCE_FAIL_POWER:
                return GameEngineController.getString(R.string.message_alliance_fail_power, name);
            case ALLIANCE_FAIL_RELATIONS:
                return GameEngineController.getString(R.string.message_alliance_fail_relations, name);
            case ALLIANCE_BROKEN:
                return GameEngineController.getString(R.string.message_alliance_broken, name);
            // The only text formatted without a country name.
            case ALLIES_DONE_DUTY:
                return GameEngineController.getString(R.string.message_allies_done_duty);
            case RESEARCH_BROKEN:
                return GameEngineController.getString(R.string.message_research_contract_broken, name);
            case MERCENARIES_DONE:
                // The only notice text that also shows amount.
                return GameEngineController.getString(R.string.message_mercenaries_done, name, NumberHelp.get(amount));
            case INSURRECTION_SUCCESS:
                return GameEngineController.getString(R.string.message_insurrection_success, name);
            case INSURRECTION_FAIL:
                return GameEngineController.getString(R.string.message_insurrection_fail, name);
            case MISSIONARY_SUCCESS:
                return GameEngineController.getString(R.string.message_missionary_success, name);
            // MISSIONARY_FAIL shares the default, so a constant without a case of its own shows
            // the missionary failure text.
            case MISSIONARY_FAIL:
            default:
                return GameEngineController.getString(R.string.message_missionary_fail, name);
        }
    }
}
