/*
 * Holds the data shared by every message row and the per-type lookup tables used by the messages
 * screen. Subclasses set fields in their constructors and override manageLayout. Those that need
 * an answer call manageDecisionButtons with a refuse and an accept listener, and those listeners
 * finish with saveDecision, which stores the message through MessagesRepository and asks the
 * adapter to redraw it. The static methods map a MessageType to its urgency, adviser image, body
 * layout and title, each by a switch with a default case. Identity, for both equals and hashCode,
 * is the messageId alone.
 */
package com.garvavo.kievanrus.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.EpidemyMeasureType;
import com.garvavo.kievanrus.enums.EpidemyType;
import com.garvavo.kievanrus.enums.MeetingsType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.interfaces.Savable;
import com.garvavo.kievanrus.repository.MessagesRepository;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Locale;

/**
 * Base of every message. The public fields are the MESSAGES columns that MessagesRepository saves
 * and loads; checked and opened are state of the messages screen only. MessagesAdapter inflates
 * the body from getLayoutId(type) and lets manageLayout fill it.
 */
public class Message implements Savable {

    /**
     * Key of the saved row, the WHERE value in getUpdateString, and the only field that equals and
     * hashCode compare.
     */
    public int messageId;
    public MessageCategory category;
    public MessageType type;
    public Date date;
    /**
     * Subclasses differ in which field they display: the decision messages resolve countryId with
     * stringById, while the notices resolve countryName with stringByName.
     */
    public int countryId;
    public String countryName;
    public boolean read;
    /**
     * Messages that ask nothing of the player keep NONE.
     */
    public DecisionType decision = DecisionType.NONE;
    public boolean obsolete;
    public int targetCountryId;
    /**
     * Not always a country: a caravan InfoMessage stores the attacked resource here.
     */
    public String targetCountryName;
    public BigDecimal amount;
    public BigDecimal cost;
    public EpidemyType epidemyType;
    public EpidemyMeasureType epidemyMeasureType;
    /**
     * Its meaning depends on type: a resource name for HELP_RESOURCES and meeting results, and an
     * InfoMessageType name or a caravan marker for InfoMessage.
     */
    public String resType;
    public ArmyUnitType armyUnitType;
    public int meetingId;
    public MeetingsType meetingType;
    public BigInteger saved;
    public BigInteger dead;
    public int caravanId;
    public int invasionId;
    public double priceForType;
    public BanditType banditsType;
    /**
     * -1, the column's default, when no ally took part.
     */
    public int allyCountryId = -1;
    public boolean checked;
    public boolean opened;

    public MessageType getType() {
        return type;
    }

    public int getMessageId() {
        return messageId;
    }

    /**
     * The title string follows the type through getTitleId, so a null type throws
     * NullPointerException from the switch.
     */
    public String getTitle() {
        return GameEngineController.getString(getTitleId(type));
    }

    /**
     * Same rule as getTitle: the type must not be null.
     */
    public boolean isUrgent() {
        return getUrgent(type);
    }

    /**
     * Fills the body inflated from getLayoutId(type). The base has nothing to fill.
     */
    public void manageLayout(LinearLayout itemLayout, MessagesAdapter adapter) {
    }

    /**
     * Shows, in place of the body, that the message no longer applies.
     */
    public void manageObsoleteLayout(LinearLayout itemLayout) {
        // attachToRoot false lets the inflated view take itemLayout's params before addView
        // appends it after any existing children.
        View view = LayoutInflater.from(itemLayout.getContext())
                .inflate(R.layout.message_empty_textview, itemLayout, false);
        ((OpenSansTextView) view.findViewById(R.id.infoMessage)).setText(R.string.message_obsolete);
        itemLayout.addView(view);
    }

    /**
     * Shows the answer buttons of an undecided message, or the mark of the decision taken.
     */
    protected void manageDecisionButtons(LinearLayout layout, View.OnClickListener onRefuse,
                                         View.OnClickListener onAccept) {
        // Only an undecided message gets working buttons. This method never hides them, so the
        // decided branch relies on the layout's own visibility for cancelButton and okButton.
        if (decision == DecisionType.NONE) {
            ImageView noButton = layout.findViewById(R.id.cancelButton);
            noButton.setVisibility(View.VISIBLE);
            noButton.setOnClickListener(onRefuse);
            ImageView yesButton = layout.findViewById(R.id.okButton);
            yesButton.setVisibility(View.VISIBLE);
            yesButton.setImageResource(R.drawable.bt_msg_ok);
            yesButton.setOnClickListener(onAccept);
        } else {
            // Any decision other than NONE and AGREED, such as DISAGREED, shows the disagreed
            // mark; the top divider is shown in both cases.
            layout.findViewById(R.id.dividerTop).setVisibility(View.VISIBLE);
            layout.findViewById(decision == DecisionType.AGREED
                    ? R.id.decisionAgreed : R.id.decisionDisagreed).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the player's answer, saves it and redraws the row.
     */
    protected void saveDecision(DecisionType newDecision, MessagesAdapter adapter) {
        // The field changes before the repository call so the saved row carries the new answer.
        // The adapter is told last so the redraw takes the decided branch of
        // manageDecisionButtons.
        decision = newDecision;
        new MessagesRepository().update(this);
        adapter.notifyMessageUpdated(this);
    }

    /**
     * Called when the message is deleted. The base holds nothing to release.
     */
    public void onDestroy() {
    }

    /**
     * A message is identified by its messageId, which is also the key of its saved rows.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Two messages with the same messageId are equal even if their types or other fields
        // differ, and an instance of any subclass equals a Message with that id.
        return o instanceof Message && ((Message) o).messageId == messageId;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, which stays consistent with equals.
        return messageId;
    }

    /**
     * Writes the columns that change after a message is saved: read, decision, obsolete and the
     * bound caravan.
     */
    @Override
    public String getUpdateString() {
        // Locale.US keeps the %d numbers in ASCII digits whatever the device locale. Example: read
        // true, obsolete false, caravanId 0 and messageId 12 give READ = 1, OBSOLETE = 0,
        // CARAVAN_ID = 0 ... WHERE MESSAGE_ID = 12, and decision goes in as its string form inside
        // quotes. No other field is written by this statement.
        return String.format(Locale.US,
                "UPDATE MESSAGES SET READ = %d, DECISION = '%s', OBSOLETE = %d, CARAVAN_ID = %d"
                        + " WHERE MESSAGE_ID = %d",
                read ? 1 : 0, decision, obsolete ? 1 : 0, caravanId, messageId);
    }

    /**
     * Threats and warnings; MessagesAdapter shows their titles in red.
     */
    public static boolean getUrgent(MessageType type) {
        // Twelve types return true; every other type, for example WAR_WIN or CARAVAN_ATTACK,
        // returns false.
        switch (type) {
            case ATTACK:
            case WAR_LOSE:
            case WAR_LOSE_DEFENCE:
            case WAR_LOSE_PLUNDER:
            case SEPARATISM:
            case RIOT:
            case DESERTION:
            case EPIDEMY:
            case WARNING_FOOD:
            case WARNING_TAXES:
            case WARNING_RATING:
            case WARNING_LOW_RELATIONS:
                return true;
            default:
                return false;
        }
    }

    /**
     * The adviser drawn beside the body: the general for war, the diplomat for foreign affairs
     * and the treasurer for the rest.
     */
    public static int getAdviser(MessageType type) {
        // Worked cases: HELP_WAR gives the military adviser and RESEARCH_CONTRACT the diplomat.
        // TRADE_OFFER and CARAVAN_ATTACK, listed in neither group, fall to the treasurer.
        switch (type) {
            case ATTACK:
            case WAR_WIN:
            case WAR_WIN_DEFENCE:
            case WAR_LOSE:
            case WAR_LOSE_DEFENCE:
            case WAR_LOSE_PLUNDER:
            case WAR_ALREADY_ANNEXED:
            case SEPARATISM:
            case ROB_RESOURCES:
            case ALLIED_ARMY:
            case ALLIED_ARMIES_DONE:
            case DEFENSIVE_ALLIANCE:
            case MILITARY_INFO:
            case INSURRECTION:
            case HELP_WAR:
            case BUY_WAR:
            case SPIES_SUCCEED:
            case SABOTEURS_SUCCEED:
            case VOLUNTEERS:
                return R.drawable.ic_adviser_military;
            case NONAGGRESSION_OFFER:
            case NONAGGRESSION_APPROVE:
            case NONAGGRESSION_DENY:
            case NONAGGRESSION_CANCEL_RELATION:
            case NONAGGRESSION_CANCEL_TERM:
            case TRADE_AGREEMENT:
            case TRADE_AGREEMENT_APPROVE:
            case TRADE_AGREEMENT_DENY:
            case HELP_GOLD:
            case HELP_RESOURCES:
            case HELP_FROM_BOT:
            case RESEARCH_CONTRACT:
            case MEETING_NEW:
            case MEETING_RESULT:
            case MISSIONARY_WORK:
            case COLONIZATION_SUCCESS:
            case COLONIZATION_FAIL:
                return R.drawable.ic_adviser_diplomat;
            default:
                return R.drawable.ic_adviser_treasurer;
        }
    }

    /**
     * The body layout for manageLayout; 0 for the types that MessagesAdapter builds through their
     * own getLayout.
     */
    public static int getLayoutId(MessageType type) {
        // Unlisted types, such as CARAVAN_ATTACK, MEETING_NEW or WARNING_LOW_RELATIONS, get
        // message_info, and their manageLayout fills its infoMessage text.
        switch (type) {
            case WAR_WIN:
            case WAR_WIN_DEFENCE:
            case WAR_LOSE:
            case WAR_LOSE_DEFENCE:
            case WAR_LOSE_PLUNDER:
            case SEPARATISM:
            case ROB_RESOURCES:
            case ALLIED_ARMY:
            case VOLUNTEERS:
            case SPIES_SUCCEED:
            case WARNING_FOOD:
            case WARNING_TAXES:
                // WARNING_RATING is not in this group, so it gets message_info, while WARNING_FOOD
                // and WARNING_TAXES get 0.
                return 0;
            case TRADE_OFFER:
                return R.layout.message_trade_offer;
            case NONAGGRESSION_OFFER:
            case TRADE_AGREEMENT:
            case HELP_GOLD:
            case HELP_RESOURCES:
            case HELP_WAR:
            case BUY_WAR:
                // These types share one body, the one that HelpResourcesMessage and HelpWarMessage
                // fill with their text and answer buttons.
                return R.layout.message_decision;
            case NONAGGRESSION_CANCEL_TERM:
                return R.layout.message_treaty;
            case RIOT:
                return R.layout.message_riot;
            case SABOTEURS_FAILED:
                return R.layout.message_saboteurs_failed;
            case SABOTEURS_SUCCEED:
                return R.layout.message_saboteurs_succeed;
            default:
                return R.layout.message_info;
        }
    }

    /**
     * DESERTION, and every type without a case of its own, gets the desertion title.
     */
    private static int getTitleId(MessageType type) {
        switch (type) {
            case WAR_WIN:
            case WAR_WIN_DEFENCE:
                return R.string.message_title_war_win;
            case WAR_LOSE:
            case WAR_LOSE_DEFENCE:
            case WAR_LOSE_PLUNDER:
                return R.string.message_title_war_lose;
            case ROB_RESOURCES:
                return R.string.title_rob_province;
            case SEPARATISM:
                return R.string.message_title_separatism;
            case ALLIED_ARMY:
                return R.string.message_title_allied_army;
            case ALLIED_ARMIES_DONE:
                return R.string.message_title_allied_armies_done;
            case ATTACK:
                return R.string.message_title_attack;
            case VOLUNTEERS:
                return R.string.title_volunteers_joined_our_army;
            case RIOT:
                return R.string.message_title_riot;
            case BUY_WAR:
                return R.string.message_title_buy_war;
            case HELP_WAR:
                return R.string.message_title_help_war;
            case HELP_GOLD:
                return R.string.message_title_help_gold;
            case HELP_RESOURCES:
                return R.string.message_title_help_resources;
            case HELP_FROM_BOT:
                return R.string.message_title_help_from_bot;
            case NONAGGRESSION_OFFER:
                return R.string.message_title_nonaggression_offer;
            case NONAGGRESSION_APPROVE:
                return R.string.message_title_nonaggression_approve;
            case NONAGGRESSION_DENY:
                return R.string.message_title_nonaggression_deny;
            case NONAGGRESSION_CANCEL_RELATION:
            case NONAGGRESSION_CANCEL_TERM:
                return R.string.message_title_nonaggression_cancel;
            case TRADE_OFFER:
                return R.string.message_title_trade_offer;
            case TRADE_AGREEMENT:
                return R.string.message_title_trade_agreement;
            case TRADE_AGREEMENT_APPROVE:
                return R.string.message_title_trade_agreement_approve;
            case TRADE_AGREEMENT_DENY:
                return R.string.message_title_trade_agreement_deny;
            case WAR_ALREADY_ANNEXED:
                return R.string.message_title_war_already_annexed;
            case SPIES_SUCCEED:
                return R.string.message_title_spies_succeed;
            case SPIES_FAILED:
                return R.string.message_title_spies_failed;
            case SABOTEURS_SUCCEED:
                return R.string.message_title_saboteurs_succeed;
            case SABOTEURS_FAILED:
                return R.string.message_title_saboteurs_failed;
            case WARNING_RATING:
                return R.string.message_title_warning_rating;
            case WARNING_FOOD:
                return R.string.message_title_warning_food;
            case WARNING_TAXES:
                return R.string.message_title_warning_taxes;
            case WARNING_LOW_RELATIONS:
                return R.string.message_title_warning_low_relations;
            case RULERS_DAY:
                return R.string.message_title_rulers_day;
            case EPIDEMY:
                return R.string.message_title_epidemy;
            case MEETING_NEW:
                return R.string.message_title_meeting_new;
            case MEETING_RESULT:
                return R.string.message_title_meeting_result;
            case COLONIZATION_SUCCESS:
            case COLONIZATION_FAIL:
                return R.string.message_title_colonization;
            case MILITARY_INFO:
                return R.string.message_title_military_info;
            case MISSIONARY_WORK:
                return R.string.title_missionary_work;
            case INSURRECTION:
                return R.string.title_insurrection;
            case DEFENSIVE_ALLIANCE:
                return R.string.title_defensive_alliance;
            case RESEARCH_CONTRACT:
                return R.string.title_research_contract;
            case CARAVAN_ATTACK:
                return R.string.message_title_caravan_attack;
            case DESERTION:
            default:
                return R.string.desertion;
        }
    }
}
