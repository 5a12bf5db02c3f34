package com.garvavo.kievanrus.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.controllers.BanditsController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * A battle report with a table of casualties per army unit type. MessagesRepository saves the
 * three maps in MESSAGES_WITH_LOSSES: PLAYER 1 for playerCasualties, 0 for countryCasualties and 2
 * for alliedArmyCasualties. Used as is for ALLIED_ARMY: playerCasualties are the losses of the
 * army the player sent, countryCasualties those of the invader (targetCountryId) and
 * alliedArmyCasualties those of the defended ally (allyCountryId); decision AGREED means the
 * player's army was wiped out.
 */
public class MessageWithLosses extends Message {

    public HashMap<ArmyUnitType, BigInteger> playerCasualties;
    public HashMap<ArmyUnitType, BigInteger> countryCasualties;
    public HashMap<ArmyUnitType, BigInteger> alliedArmyCasualties;

    /**
     * Builds the report and appends it to messageLayout, which is returned.
     */
    public View getLayout(LinearLayout messageLayout, MessagesAdapter messagesAdapter) {
        Context context = GameEngineController.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout linearLayout = createContainer(context);

        View view = inflater.inflate(R.layout.message_losses_header_large, null, false);
        OpenSansTextView infoText = view.findViewById(R.id.infoText);
        if (infoText != null) {
            String text = GameEngineController.getString(R.string.message_allied_army,
                    ResByName.stringById(allyCountryId), ResByName.stringById(targetCountryId));
            if (decision == DecisionType.AGREED) {
                text += "\n" + GameEngineController.getString(R.string.message_allied_army_destroyed);
            }
            infoText.setText(text);
        }
        configureLossesWithAlly(context, inflater, linearLayout, view);

        messageLayout.addView(linearLayout);
        return messageLayout;
    }

    /**
     * The vertical block that holds a report, with a 10 dp margin above and below.
     */
    protected LinearLayout createContainer(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, DisplayMetricsHelper.dpToPx(10), 0, DisplayMetricsHelper.dpToPx(10));
        linearLayout.setLayoutParams(lp);
        return linearLayout;
    }

    /**
     * Adds the header, then a title row and one row per army unit type with the losses of the
     * player and of the other side.
     */
    protected void configureLosses(LayoutInflater inflater, LinearLayout linearLayout, View header) {
        linearLayout.addView(header);

        View titles = inflater.inflate(R.layout.rv_header_casualties, linearLayout, false);
        ((OpenSansTextView) titles.findViewById(R.id.playerCountryTitle))
                .setText(PlayerCountry.getInstance().getResByNameCountry());
        ((OpenSansTextView) titles.findViewById(R.id.hostileCountryTitle)).setText(getEnemyName());
        linearLayout.addView(titles);

        for (ArmyUnitType unitType : ArmyUnitType.values()) {
            View row = inflater.inflate(R.layout.rv_item_casualties, linearLayout, false);
            ((ImageView) row.findViewById(R.id.icon)).setImageResource(IconFactory.getResourceAttack(unitType));
            ((OpenSansTextView) row.findViewById(R.id.playerCountryCasualties))
                    .setText(NumberHelp.get(getLoss(playerCasualties, unitType)));
            ((OpenSansTextView) row.findViewById(R.id.hostileCountryCasualties))
                    .setText(NumberHelp.get(getLoss(countryCasualties, unitType)));
            linearLayout.addView(row);
        }
    }

    /**
     * Like configureLosses with a third column, between the player and the other side, for the
     * allied armies.
     */
    protected void configureLossesWithAlly(Context context, LayoutInflater inflater,
                                           LinearLayout linearLayout, View header) {
        linearLayout.addView(header);

        View titles = inflater.inflate(R.layout.rv_header_casualties_allies, linearLayout, false);
        ((OpenSansTextView) titles.findViewById(R.id.playerCountryTitle))
                .setText(PlayerCountry.getInstance().getResByNameCountry());
        ((OpenSansTextView) titles.findViewById(R.id.alliedArmyTitle)).setText(type == MessageType.ALLIED_ARMY
                ? ResByName.stringById(allyCountryId) : context.getString(R.string.title_allies));
        ((OpenSansTextView) titles.findViewById(R.id.hostileCountryTitle)).setText(type == MessageType.ALLIED_ARMY
                ? ResByName.stringById(targetCountryId) : getEnemyName());
        linearLayout.addView(titles);

        for (ArmyUnitType unitType : ArmyUnitType.values()) {
            View row = inflater.inflate(R.layout.rv_item_casualties_allies, linearLayout, false);
            ((ImageView) row.findViewById(R.id.icon)).setImageResource(IconFactory.getResourceAttack(unitType));
            ((OpenSansTextView) row.findViewById(R.id.playerCountryCasualties))
                    .setText(NumberHelp.get(getLoss(playerCasualties, unitType)));
            ((OpenSansTextView) row.findViewById(R.id.alliedArmyCasualties))
                    .setText(NumberHelp.get(getLoss(alliedArmyCasualties, unitType)));
            ((OpenSansTextView) row.findViewById(R.id.hostileCountryCasualties))
                    .setText(NumberHelp.get(getLoss(countryCasualties, unitType)));
            linearLayout.addView(row);
        }
    }

    /**
     * The name of the other side: the bandits' for ids of 1000 and up, else the country's.
     */
    protected String getEnemyName() {
        if (countryId >= 1000) {
            return BanditsController.getInstance().getBanditsNameByType(banditsType);
        }
        return ResByName.stringByName(countryName);
    }

    /**
     * True when any of the three maps holds a loss above zero.
     */
    protected boolean hasLosses() {
        for (Map<ArmyUnitType, BigInteger> map : new Map[]{playerCasualties, countryCasualties, alliedArmyCasualties}) {
            if (map != null) {
                for (BigInteger value : map.values()) {
                    if (value != null && value.signum() > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static BigInteger getLoss(Map<ArmyUnitType, BigInteger> losses, ArmyUnitType type) {
        BigInteger value = losses == null ? null : losses.get(type);
        return value == null ? BigInteger.ZERO : value;
    }
}
