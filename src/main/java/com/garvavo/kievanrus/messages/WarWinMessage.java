package com.garvavo.kievanrus.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.CaravanController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.models.Caravan;
import com.garvavo.kievanrus.models.DomesticResources;
import com.garvavo.kievanrus.models.MilitaryResources;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Locale;

/**
 * Victory report listing both sides' casualties. Besides WAR_WIN it serves WAR_WIN_DEFENCE and
 * ROB_RESOURCES, a robbery without a battle. The reward fields are kept in MESSAGE_WAR_REWARD;
 * caravanId is the caravan bringing the loot home, -1 for none.
 */
public class WarWinMessage extends MessageWithLosses {

    public boolean isBattleAgainstBandits;
    public boolean isAnnexation;
    public String populationAmountString;
    public String goldReward;
    public int gemsReward;
    public boolean luck;
    public long returnedShipAmount;
    public MilitaryResources militaryResources;
    public DomesticResources domesticResources;

    public WarWinMessage(int countryId, String countryName,
                         HashMap<ArmyUnitType, BigInteger> playerCasualties, HashMap<ArmyUnitType, BigInteger> countryCasualties) {
        category = MessageCategory.MILITARY;
        type = MessageType.WAR_WIN;
        date = CalendarController.getInstance().getCurrentDate().getTime();
        this.countryId = countryId;
        this.countryName = countryName;
        decision = DecisionType.NONE;
        this.playerCasualties = playerCasualties;
        this.countryCasualties = countryCasualties;
        caravanId = -1;
    }

    public WarWinMessage() {
    }

    /**
     * The SQL that writes the reward flags and the captured population into MESSAGE_WAR_REWARD.
     */
    public String getUpdateWarWin() {
        return String.format(Locale.US,
                "UPDATE MESSAGE_WAR_REWARD SET BATTLE_WITH_BANDITS = %d, IS_ANNEXATION = %d,"
                        + " POPULATION_AMOUNT_TEXT = '%s' WHERE MESSAGE_ID = %d",
                isBattleAgainstBandits ? 1 : 0, isAnnexation ? 1 : 0,
                String.valueOf(populationAmountString).replace("'", "''"), messageId);
    }

    @Override
    public View getLayout(LinearLayout messageLayout, MessagesAdapter messagesAdapter) {
        Context context = GameEngineController.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout linearLayout = createContainer(context);

        // As in WarLoseMessage, the large header goes with the table that has an allies column.
        boolean withAllies = alliedArmyCasualties != null && alliedArmyCasualties.size() > 0;
        View view = inflater.inflate(withAllies
                ? R.layout.message_losses_header_large : R.layout.message_losses_header, null, false);
        OpenSansTextView infoText = view.findViewById(R.id.infoText);
        if (infoText != null) {
            infoText.setText(getInfoText());
        }

        // A robbery has no battle, so only the header is shown.
        if (!hasLosses()) {
            linearLayout.addView(view);
        } else if (withAllies) {
            configureLossesWithAlly(context, inflater, linearLayout, view);
        } else {
            configureLosses(inflater, linearLayout, view);
        }

        messageLayout.addView(linearLayout);
        return messageLayout;
    }

    /**
     * The outcome, then the annexation with its captured population, then the arrival date of the
     * loot caravan while it is still on the way.
     */
    private String getInfoText() {
        StringBuilder text = new StringBuilder();
        if (type == MessageType.ROB_RESOURCES) {
            text.append(GameEngineController.getString(R.string.description_rob_province_completed));
        } else if (type == MessageType.WAR_WIN_DEFENCE) {
            text.append(GameEngineController.getString(R.string.war_against_player_end_victory));
        } else {
            text.append(GameEngineController.getString(R.string.war_against_ai_victory));
        }
        if (isAnnexation) {
            text.append("\n").append(GameEngineController.getString(R.string.message_war_win_annexation,
                    populationAmountString));
        }
        CaravanController caravanController = CaravanController.getInstance();
        Caravan caravan = caravanController.getCaravanById(caravanId);
        if (caravan != null) {
            text.append("\n").append(GameEngineController.getString(R.string.message_war_win_caravan,
                    caravanController.getArrivalDate(caravan.getDaysLeft())));
        }
        return text.toString();
    }
}
