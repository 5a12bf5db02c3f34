package com.garvavo.kievanrus.messages;

import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

/**
 * Warning that the player's rating has started to fall. RatingController fills the fields.
 */
public class WarningRatingMessage extends Message {

    @Override
    public void manageLayout(LinearLayout itemLayout, MessagesAdapter adapter) {
        ((OpenSansTextView) itemLayout.findViewById(R.id.infoMessage)).setText(R.string.message_warning_rating);
    }
}
