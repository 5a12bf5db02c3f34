/*
 * Records the outcome of one colonization. The message type alone chooses the shown text, and the
 * colony id goes into countryId.
 */
package com.garvavo.kievanrus.messages;

import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.ColoniesController;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.models.Colony;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

/**
 * Outcome of a colonization, COLONIZATION_SUCCESS or COLONIZATION_FAIL. countryId holds the
 * colony id, which MessagesAdapter uses for the emblem, the name and the click.
 */
public class ColonizationResultMessage extends Message {

    public ColonizationResultMessage() {
    }

    /**
     * The type should be COLONIZATION_SUCCESS or COLONIZATION_FAIL. manageLayout shows the fail
     * text for any type other than success.
     */
    public ColonizationResultMessage(MessageType type, int colonyId) {
        category = MessageCategory.COMMON;
        this.type = type;
        date = CalendarController.getInstance().getCurrentDate().getTime();
        countryId = colonyId;
        Colony colony = ColoniesController.getInstance().getColonyById(colonyId);
        // An unknown colony id leaves the name empty instead of failing.
        countryName = colony != null ? colony.getNameTrans() : "";
        decision = DecisionType.NONE;
    }

    /**
     * Only the fixed text chosen by type is shown, and the colony name is not put into it here.
     */
    @Override
    public void manageLayout(LinearLayout itemLayout, MessagesAdapter adapter) {
        ((OpenSansTextView) itemLayout.findViewById(R.id.infoMessage)).setText(
                type == MessageType.COLONIZATION_SUCCESS ? R.string.colonization_success : R.string.colonization_fail);
    }
}
