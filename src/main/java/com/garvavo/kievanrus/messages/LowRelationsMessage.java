package com.garvavo.kievanrus.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

/**
 * Warning that relations with some countries are very low. Its button opens diplomacy with the
 * countries sorted by relation. MessagesController fills the fields.
 */
public class LowRelationsMessage extends Message {

    @Override
    public void manageLayout(LinearLayout itemLayout, MessagesAdapter adapter) {
        ((OpenSansTextView) itemLayout.findViewById(R.id.infoMessage)).setText(R.string.message_low_relations);

        View buttonView = LayoutInflater.from(itemLayout.getContext()).inflate(R.layout.item_button, itemLayout, false);
        OpenSansTextView button = buttonView.findViewById(R.id.actionButton);
        button.setText(R.string.title_improve_relationship);
        button.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The message type is the highlight that DiplomacyManageFragment sorts by.
                UpdatesListener.onResourceClicked(MessageType.WARNING_LOW_RELATIONS, false);
            }
        });
        itemLayout.addView(buttonView);
    }
}
