/*
 * Builds one text line with the epidemic type and the death toll. When a measure was recorded, its
 * name is added on a second line.
 */
package com.garvavo.kievanrus.messages;

import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.factories.EpidemiesFactory;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;

/**
 * Report of an epidemic: its type, the measure taken and the dead. Only loaded from saved games.
 */
public class EpidemyMessage extends Message {

    @Override
    public void manageLayout(LinearLayout itemLayout, MessagesAdapter adapter) {
        // A null dead count shows as 0 instead of failing.
        String text = GameEngineController.getString(R.string.message_epidemy,
                GameEngineController.getString(EpidemiesFactory.getEpidemyType(epidemyType)),
                NumberHelp.get(dead == null ? BigInteger.ZERO : dead));
        // With no measure stored, the text ends after the first line.
        if (epidemyMeasureType != null) {
            text += "\n" + GameEngineController.getString(EpidemiesFactory.getEpidemyMeasure(epidemyMeasureType));
        }
        ((OpenSansTextView) itemLayout.findViewById(R.id.infoMessage)).setText(text);
    }
}
