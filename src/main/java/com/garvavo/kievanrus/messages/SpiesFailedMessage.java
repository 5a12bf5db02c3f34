/*
 * Formats a failed-espionage notice from countryName and the dead and saved spy counts into the
 * row's single text view; there is no constructor here, so every field comes from whoever creates
 * the message.
 */
package com.garvavo.kievanrus.messages;

import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;

/**
 * Result of a failed espionage: dead spies were caught, saved ones return home. SpiesController
 * fills the fields.
 */
public class SpiesFailedMessage extends Message {

    /**
     * A null dead or saved count is shown as zero instead of being handed to NumberHelp.
     */
    @Override
    public void manageLayout(LinearLayout itemLayout, MessagesAdapter adapter) {
        ((OpenSansTextView) itemLayout.findViewById(R.id.infoMessage)).setText(GameEngineController.getString(
                R.string.message_spies_failed, ResByName.stringByName(countryName),
                NumberHelp.get(dead == null ? BigInteger.ZERO : dead),
                NumberHelp.get(saved == null ? BigInteger.ZERO : saved)));
    }
}
