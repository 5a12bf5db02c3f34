/*
 * Fills an info row with a meeting-proposal notice: the proposer's display name comes from
 * countryName through ResByName.stringByName and the meeting kind from
 * StringsFactory.getMeetingType, both formatted into message_meeting_new.
 */
package com.garvavo.kievanrus.messages;

import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

/**
 * Notice that a country proposed a meeting of meetingType. Only loaded from saved games.
 */
public class MeetingNewMessage extends Message {

    /**
     * Reads only countryName and meetingType, so both must be set before the row is drawn.
     */
    @Override
    public void manageLayout(LinearLayout itemLayout, MessagesAdapter adapter) {
        ((OpenSansTextView) itemLayout.findViewById(R.id.infoMessage)).setText(GameEngineController.getString(
                R.string.message_meeting_new, ResByName.stringByName(countryName),
                GameEngineController.getString(StringsFactory.getMeetingType(meetingType))));
    }
}
