/*
 * Shows the desertion report in three parts: a text with the upkeep owed, a list of the losses by
 * unit type, and a pay button while no decision is stored. Pressing the button only calls
 * payMaintenanceArmy and leaves the decision alone here.
 */
package com.garvavo.kievanrus.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.DesertionAdapter;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;

/**
 * Report of the warriors who deserted for unpaid upkeep; cost is the upkeep owed when it was
 * sent. Undecided, it offers to pay; MessagesController marks it AGREED once the upkeep is paid.
 * The losses are saved in MESSAGES_WITH_LOSSES under PLAYER 1.
 */
public class DesertionMessage extends Message {

    /**
     * Starts as an empty map, so a message with no recorded losses shows an empty list.
     */
    private HashMap<ArmyUnitType, BigInteger> desertionLoses = new HashMap<>();

    public HashMap<ArmyUnitType, BigInteger> getDesertionLoses() {
        return desertionLoses;
    }

    public void setDesertionLoses(HashMap<ArmyUnitType, BigInteger> desertionLoses) {
        this.desertionLoses = desertionLoses;
    }

    @Override
    public void manageLayout(LinearLayout itemLayout, MessagesAdapter adapter) {
        // The amount shown is at least 1. A null cost shows 1, a cost of 0.4 also shows 1, and a
        // cost of 250 shows 250.
        Context context = itemLayout.getContext();
        ((OpenSansTextView) itemLayout.findViewById(R.id.infoMessage)).setText(GameEngineController.getString(
                R.string.message_desertion, NumberHelp.get(cost == null ? BigDecimal.ONE : cost.max(BigDecimal.ONE))));

        // A new list view is built and appended to itemLayout each time the message is laid out.
        RecyclerView losses = new RecyclerView(context);
        losses.setLayoutManager(new LinearLayoutManager(context));
        losses.setAdapter(new DesertionAdapter(context, desertionLoses));
        itemLayout.addView(losses);

        // Once the decision is no longer NONE the button is not added, and only the text and the
        // losses remain.
        if (decision == DecisionType.NONE) {
            View buttonView = LayoutInflater.from(context).inflate(R.layout.item_button, itemLayout, false);
            OpenSansTextView button = buttonView.findViewById(R.id.actionButton);
            button.setText(R.string.desertion_pay);
            button.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    // Pays the current upkeep rather than the cost stored in this message.
                    PlayerCountry.getInstance().payMaintenanceArmy();
                }
            });
            itemLayout.addView(buttonView);
        }
    }
}
