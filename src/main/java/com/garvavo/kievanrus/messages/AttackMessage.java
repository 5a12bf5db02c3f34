package com.garvavo.kievanrus.messages;

import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

/**
 * Warning that a country has sent its army against the player. InvasionController fills the
 * fields.
 */
public class AttackMessage extends Message {

    @Override
    public void manageLayout(LinearLayout itemLayout, MessagesAdapter adapter) {
        ((OpenSansTextView) itemLayout.findViewById(R.id.infoMessage)).setText(
                GameEngineController.getString(R.string.message_attack, ResByName.stringByName(countryName)));
    }
}
