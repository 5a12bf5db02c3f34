/*
 * Reports to the player how a meeting vote ended. The constructor copies the meeting's id, type,
 * target country and resource into the message, sets the player as countryId and turns isAccepted
 * into the decision. manageLayout then picks the accepted or rejected text for that meeting kind.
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
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.Meeting;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

/**
 * Result of the vote on a meeting the player proposed: decision AGREED when it was accepted,
 * DISAGREED when it was rejected.
 */
public class MeetingResultMessage extends Message {

    public MeetingResultMessage() {
    }

    public MeetingResultMessage(Meeting meeting) {
        category = MessageCategory.COMMON;
        type = MessageType.MEETING_RESULT;
        date = CalendarController.getInstance().getCurrentDate().getTime();
        countryId = PlayerCountry.getInstance().getId();
        countryName = PlayerCountry.getInstance().getName();
        meetingId = meeting.getMeetingId();
        meetingType = meeting.getType();
        targetCountryId = meeting.getTargetCountryId();
        resType = meeting.getResourceType();
        // Here decision carries the vote outcome rather than an answer from the player, and it is
        // fixed when the message is built.
        decision = meeting.isAccepted() ? DecisionType.AGREED : DecisionType.DISAGREED;
    }

    /**
     * Only decision and meetingType reach the screen; the copied meetingId, target and resType are
     * kept for saving.
     */
    @Override
    public void manageLayout(LinearLayout itemLayout, MessagesAdapter adapter) {
        ((OpenSansTextView) itemLayout.findViewById(R.id.infoMessage)).setText(GameEngineController.getString(
                decision == DecisionType.AGREED ? R.string.message_meeting_accepted : R.string.message_meeting_rejected,
                GameEngineController.getString(StringsFactory.getMeetingType(meetingType))));
    }
}
