/*
 * Persists game messages in SQLite across four tables: one MESSAGES row per message, plus child
 * rows in MESSAGES_SPIES_SUCCEED, MESSAGES_WITH_LOSSES and MESSAGE_WAR_REWARD, all keyed by
 * MESSAGE_ID. save writes the main row through createInsertStatement(Message) and then adds child
 * rows chosen by the runtime class of the message. load reads every main row, builds a Message
 * subtype chosen by the TYPE column, fills the shared fields, and then queries the child tables
 * for that id. Missing values are written as empty strings, or "0" for the bandit type, and
 * decoded back to null on read, so both directions must stay in step. delete and dropTable clear
 * the same four tables, either for one id or entirely.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.EpidemyMeasureType;
import com.garvavo.kievanrus.enums.EpidemyType;
import com.garvavo.kievanrus.enums.MeetingsType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.messages.AttackMessage;
import com.garvavo.kievanrus.messages.BuyWarMessage;
import com.garvavo.kievanrus.messages.ColonizationResultMessage;
import com.garvavo.kievanrus.messages.DesertionMessage;
import com.garvavo.kievanrus.messages.EpidemyMessage;
import com.garvavo.kievanrus.messages.HelpFromBotMessage;
import com.garvavo.kievanrus.messages.HelpGoldMessage;
import com.garvavo.kievanrus.messages.HelpResourcesMessage;
import com.garvavo.kievanrus.messages.HelpWarMessage;
import com.garvavo.kievanrus.messages.InfoMessage;
import com.garvavo.kievanrus.messages.LowRelationsMessage;
import com.garvavo.kievanrus.messages.MeetingNewMessage;
import com.garvavo.kievanrus.messages.MeetingResultMessage;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.messages.MessageWithLosses;
import com.garvavo.kievanrus.messages.NonaggressionApprovedMessage;
import com.garvavo.kievanrus.messages.NonaggressionCancelRelationMessage;
import com.garvavo.kievanrus.messages.NonaggressionCancelTermMessage;
import com.garvavo.kievanrus.messages.NonaggressionDeniedMessage;
import com.garvavo.kievanrus.messages.NonaggressionOfferMessage;
import com.garvavo.kievanrus.messages.RiotMessage;
import com.garvavo.kievanrus.messages.RulersDayMessage;
import com.garvavo.kievanrus.messages.SaboteursFailedMessage;
import com.garvavo.kievanrus.messages.SaboteursSucceedMessage;
import com.garvavo.kievanrus.messages.SeparatismMessage;
import com.garvavo.kievanrus.messages.SpiesFailedMessage;
import com.garvavo.kievanrus.messages.SpiesSucceedMessage;
import com.garvavo.kievanrus.messages.TradeAgreementApprovedMessage;
import com.garvavo.kievanrus.messages.TradeAgreementDeniedMessage;
import com.garvavo.kievanrus.messages.TradeAgreementMessage;
import com.garvavo.kievanrus.messages.TradeOfferMessage;
import com.garvavo.kievanrus.messages.VolunteersMessage;
import com.garvavo.kievanrus.messages.WarAlreadyAnnexedMessage;
import com.garvavo.kievanrus.messages.WarLoseMessage;
import com.garvavo.kievanrus.messages.WarWinMessage;
import com.garvavo.kievanrus.messages.WarningFoodMessage;
import com.garvavo.kievanrus.messages.WarningRatingMessage;
import com.garvavo.kievanrus.models.DomesticResources;
import com.garvavo.kievanrus.models.MilitaryResources;
import com.garvavo.kievanrus.models.SpyReportItem;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uses getCursor, closeCursor, getDb and deleteInTransactionById from DatabaseRepositoryImpl;
 * delete and dropTable override members declared there.
 */
public class MessagesRepository extends DatabaseRepositoryImpl {

    /**
     * Returns null when no cursor can be obtained, and otherwise one message per MESSAGES row in
     * the order the cursor yields them; an empty table gives an empty list. Each row can trigger
     * further queries on the child tables, so the cost grows with the number of loss, spy and
     * reward messages.
     */
    public List<Message> load() {
        Cursor cursor = getCursor("SELECT * FROM MESSAGES", null);
        if (cursor == null) {
            return null;
        }
        // The synchronized wrapper guards single list calls made by later users of the list; the
        // filling below runs on this thread alone.
        List<Message> messages = Collections.synchronizedList(new ArrayList<>());
        // Column indexes are looked up once by name before the loop; getColumnIndex returns -1 for
        // a name the result set does not contain.
        int messageIdIndex = cursor.getColumnIndex("MESSAGE_ID");
        int categoryIndex = cursor.getColumnIndex("CATEGORY");
        int typeIndex = cursor.getColumnIndex("TYPE");
        int dayIndex = cursor.getColumnIndex("DAY");
        int monthIndex = cursor.getColumnIndex("MONTH");
        int yearIndex = cursor.getColumnIndex("YEAR");
        int countryIdIndex = cursor.getColumnIndex("COUNTRY_ID");
        int countryNameIndex = cursor.getColumnIndex("COUNTRY_NAME");
        int readIndex = cursor.getColumnIndex("READ");
        int decisionIndex = cursor.getColumnIndex("DECISION");
        int obsoleteIndex = cursor.getColumnIndex("OBSOLETE");
        int targetCountryIdIndex = cursor.getColumnIndex("TARGET_COUNTRY_ID");
        int targetCountryNameIndex = cursor.getColumnIndex("TARGET_COUNTRY_NAME");
        int amountIndex = cursor.getColumnIndex("AMOUNT");
        int costIndex = cursor.getColumnIndex("COST");
        int epidemyTypeIndex = cursor.getColumnIndex("EPIDEMY_TYPE");
        int epidemyMeasureTypeIndex = cursor.getColumnIndex("EPIDEMY_MEASURE_TYPE");
        int resTypeIndex = cursor.getColumnIndex("RES_TYPE");
        int armyUnitTypeIndex = cursor.getColumnIndex("ARMY_UNIT_TYPE");
        int meetingIdIndex = cursor.getColumnIndex("MEETING_ID");
        int meetingTypeIndex = cursor.getColumnIndex("MEETING_TYPE");
        int savedIndex = cursor.getColumnIndex("SAVED");
        int deadIndex = cursor.getColumnIndex("DEAD");
        int caravanIdIndex = cursor.getColumnIndex("CARAVAN_ID");
        int invasionIdIndex = cursor.getColumnIndex("INVASION_ID");
        int priceForTypeIndex = cursor.getColumnIndex("PRICE_FOR_TYPE");
        int banditsTypeIndex = cursor.getColumnIndex("BANDITS_TYPE");
        int allyCountryIdIndex = cursor.getColumnIndex("ALLY_COUNTRY_ID");
        while (cursor.moveToNext()) {
            // The type picks the concrete class and is also stored as message.type further down,
            // so several types can share one class and still keep their own type value.
            final MessageType type = MessageType.fromString(cursor.getString(typeIndex));
            Message message;
            // Several types map to one class: WAR_WIN, WAR_WIN_DEFENCE and ROB_RESOURCES all load
            // as WarWinMessage, and the seven types grouped before ALLIED_ARMY all load as a plain
            // InfoMessage.
            switch (type) {
                case MEETING_RESULT:
                    message = new MeetingResultMessage();
                    break;
                case MEETING_NEW:
                    message = new MeetingNewMessage();
                    break;
                case SEPARATISM:
                    message = new SeparatismMessage();
                    break;
                case WAR_WIN:
                case WAR_WIN_DEFENCE:
                case ROB_RESOURCES:
                    message = new WarWinMessage();
                    break;
                case WAR_LOSE:
                case WAR_LOSE_DEFENCE:
                case WAR_LOSE_PLUNDER:
                    message = new WarLoseMessage();
                    break;
                case VOLUNTEERS:
                    message = new VolunteersMessage();
                    break;
                case RIOT:
                    message = new RiotMessage();
                    break;
                case BUY_WAR:
                    message = new BuyWarMessage();
                    break;
                case NONAGGRESSION_APPROVE:
                    message = new NonaggressionApprovedMessage();
                    break;
                case NONAGGRESSION_DENY:
                    message = new NonaggressionDeniedMessage();
                    break;
                case NONAGGRESSION_CANCEL_RELATION:
                    message = new NonaggressionCancelRelationMessage();
                    break;
                case NONAGGRESSION_CANCEL_TERM:
                    message = new NonaggressionCancelTermMessage();
                    break;
                case ATTACK:
                    message = new AttackMessage();
                    break;
                case WAR_ALREADY_ANNEXED:
                    message = new WarAlreadyAnnexedMessage();
                    break;
                case SPIES_SUCCEED:
                    message = new SpiesSucceedMessage();
                    break;
                case SPIES_FAILED:
                    message = new SpiesFailedMessage();
                    break;
                case SABOTEURS_SUCCEED:
                    message = new SaboteursSucceedMessage();
                    break;
                case SABOTEURS_FAILED:
                    message = new SaboteursFailedMessage();
                    break;
                case WARNING_RATING:
                    message = new WarningRatingMessage();
                    break;
                case WARNING_TAXES:
                case WARNING_FOOD:
                    message = new WarningFoodMessage();
                    break;
                case RULERS_DAY:
                    message = new RulersDayMessage();
                    break;
                case EPIDEMY:
                    message = new EpidemyMessage();
                    break;
                case HELP_GOLD:
                    message = new HelpGoldMessage();
                    break;
                case TRADE_OFFER:
                    message = new TradeOfferMessage();
                    break;
                case NONAGGRESSION_OFFER:
                    message = new NonaggressionOfferMessage();
                    break;
                case HELP_WAR:
                    message = new HelpWarMessage();
                    break;
                case TRADE_AGREEMENT:
                    message = new TradeAgreementMessage();
                    break;
                case TRADE_AGREEMENT_APPROVE:
                    message = new TradeAgreementApprovedMessage();
                    break;
                case TRADE_AGREEMENT_DENY:
                    message = new TradeAgreementDeniedMessage();
                    break;
                case COLONIZATION_SUCCESS:
                case COLONIZATION_FAIL:
                    message = new ColonizationResultMessage();
                    break;
                case MILITARY_INFO:
                case MISSIONARY_WORK:
                case INSURRECTION:
                case DEFENSIVE_ALLIANCE:
                case RESEARCH_CONTRACT:
                case ALLIED_ARMIES_DONE:
                case CARAVAN_ATTACK:
                    message = new InfoMessage();
                    break;
                case ALLIED_ARMY:
                    message = new MessageWithLosses();
                    break;
                case WARNING_LOW_RELATIONS:
                    message = new LowRelationsMessage();
                    break;
                case DESERTION:
                    message = new DesertionMessage();
                    break;
                case HELP_FROM_BOT:
                    message = new HelpFromBotMessage();
                    break;
                // Any type without its own case lands here and becomes a HelpResourcesMessage, so
                // a type that needs a different class must get its own case above.
                default:
                    message = new HelpResourcesMessage();
                    break;
            }
            // The shared fields are assigned the same way for every class; the concrete class only
            // matters for the child-table loading that follows the date.
            message.messageId = cursor.getInt(messageIdIndex);
            message.category = MessageCategory.fromString(cursor.getString(categoryIndex));
            message.type = type;
            message.countryId = cursor.getInt(countryIdIndex);
            message.countryName = cursor.getString(countryNameIndex);
            message.decision = DecisionType.fromString(cursor.getString(decisionIndex));
            // Booleans are stored as integers, and only exactly 1 reads as true; save writes "1"
            // or "0".
            message.obsolete = cursor.getInt(obsoleteIndex) == 1;
            message.read = cursor.getInt(readIndex) == 1;
            message.targetCountryId = cursor.getInt(targetCountryIdIndex);
            message.targetCountryName = cursor.getString(targetCountryNameIndex);
            // An empty string marks a missing value, mirroring save, which writes "" for a null
            // amount, cost, epidemy type, measure type, resource type, unit type, saved or dead.
            // For example AMOUNT "12.50" becomes BigDecimal 12.50 and "" becomes null. These
            // columns must hold text rather than SQL NULL, since isEmpty is called on what
            // getString returns.
            message.amount = cursor.getString(amountIndex).isEmpty() ? null : new BigDecimal(cursor.getString(amountIndex));
            message.cost = cursor.getString(costIndex).isEmpty() ? null : new BigDecimal(cursor.getString(costIndex));
            message.epidemyType = cursor.getString(epidemyTypeIndex).isEmpty() ? null : EpidemyType.fromString(cursor.getString(epidemyTypeIndex));
            message.epidemyMeasureType = cursor.getString(epidemyMeasureTypeIndex).isEmpty() ? null : EpidemyMeasureType.fromString(cursor.getString(epidemyMeasureTypeIndex));
            // RES_TYPE stays a plain string and is not converted to an enum.
            message.resType = cursor.getString(resTypeIndex).isEmpty() ? null : cursor.getString(resTypeIndex);
            message.armyUnitType = cursor.getString(armyUnitTypeIndex).isEmpty() ? null : ArmyUnitType.fromString(cursor.getString(armyUnitTypeIndex));
            message.meetingId = cursor.getInt(meetingIdIndex);
            // meetingType gets no empty check; save writes String.valueOf(meetingType), so a null
            // value is stored as the text "null" and is passed to MeetingsType.fromString here.
            // Category and decision go through the same path.
            message.meetingType = MeetingsType.fromString(cursor.getString(meetingTypeIndex));
            // SAVED and DEAD are whole numbers kept as BigInteger text, so values beyond the range
            // of a long still round-trip.
            message.saved = cursor.getString(savedIndex).isEmpty() ? null : new BigInteger(cursor.getString(savedIndex));
            message.dead = cursor.getString(deadIndex).isEmpty() ? null : new BigInteger(cursor.getString(deadIndex));
            message.caravanId = cursor.getInt(caravanIdIndex);
            message.invasionId = cursor.getInt(invasionIdIndex);
            // No empty check here, because save always writes String.valueOf of the double; for
            // example 1.5 is stored as "1.5" and parsed back to 1.5.
            message.priceForType = Double.valueOf(cursor.getString(priceForTypeIndex));
            // "0" marks that there is no bandit type; save writes it when banditsType is null. Any
            // other text is matched by constant name with valueOf, which throws
            // IllegalArgumentException for an unknown name. Save writes toString(), so the two
            // agree while toString returns the constant name.
            message.banditsType = cursor.getString(banditsTypeIndex).equals("0") ? null : BanditType.valueOf(cursor.getString(banditsTypeIndex));
            message.allyCountryId = cursor.getInt(allyCountryIdIndex);
            // Rebuilt with the deprecated Date(year, month, day) constructor, which takes the year
            // minus 1900 and a zero-based month. Save stores getDate, getMonth and getYear with
            // the same offsets, so a date saved with getYear() 120 and getMonth() 0 comes back
            // with those same values. Only the calendar day survives; any time of day is dropped.
            message.date = new Date(cursor.getInt(yearIndex), cursor.getInt(monthIndex), cursor.getInt(dayIndex));
            // Child tables are read only after every shared field is set, because
            // loadRewardMessage depends on banditsType and caravanId already being filled in.
            if (message instanceof MessageWithLosses) {
                MessageWithLosses withLosses = (MessageWithLosses) message;
                // PLAYER values 1, 0 and 2 pick the player's, the other country's and the allied
                // army's losses for this id. Each map is empty when there are no matching rows, or
                // null when no cursor could be opened.
                withLosses.playerCasualties = loadFor(message.messageId, 1);
                withLosses.countryCasualties = loadFor(message.messageId, 0);
                withLosses.alliedArmyCasualties = loadFor(message.messageId, 2);
            }
            if (message instanceof SpiesSucceedMessage) {
                ((SpiesSucceedMessage) message).report = loadFor(message.messageId);
            }
            // Reward details live in their own table, and the fields stay unset when this id has
            // no reward row.
            if (message instanceof WarWinMessage) {
                loadRewardMessage((WarWinMessage) message);
            }
            // Desertion losses share MESSAGES_WITH_LOSSES and use PLAYER 1, which matches the rows
            // save writes for a DesertionMessage.
            if (message instanceof DesertionMessage) {
                ((DesertionMessage) message).setDesertionLoses(loadFor(message.messageId, 1));
            }
            messages.add(message);
        }
        // The cursor is closed once every row has been turned into a message.
        closeCursor(cursor);
        return messages;
    }

    /**
     * Builds the spy report for one message. It returns null when no cursor is available and an
     * empty list when the id has no rows. AMOUNT is parsed as a BigDecimal, so it must hold the
     * numeric text written by the matching insert.
     */
    public List<SpyReportItem> loadFor(int messageId) {
        List<SpyReportItem> reports = new ArrayList<>();
        // The int id is appended directly into the SQL text instead of being bound as an argument.
        Cursor cursor = getCursor(
                "SELECT * FROM MESSAGES_SPIES_SUCCEED WHERE MESSAGE_ID = " + messageId,
                null
        );
        if (cursor == null) {
            return null;
        }
        int typeIndex = cursor.getColumnIndex("TYPE");
        int powerIndex = cursor.getColumnIndex("POWER");
        int amountIndex = cursor.getColumnIndex("AMOUNT");
        while (cursor.moveToNext()) {
            SpyReportItem item = new SpyReportItem();
            item.type = cursor.getString(typeIndex);
            item.power = cursor.getInt(powerIndex);
            // For example a stored "3.25" becomes BigDecimal 3.25; TYPE is kept as a raw string.
            item.amount = new BigDecimal(cursor.getString(amountIndex));
            reports.add(item);
        }
        closeCursor(cursor);
        return reports;
    }

    // player: 1 = player, 0 = country, 2 = allied army
    public HashMap<ArmyUnitType, BigInteger> loadFor(int messageId, int player) {
        // Filtering on both MESSAGE_ID and PLAYER lets one message keep three separate loss sets
        // in the same table.
        Cursor cursor = getCursor(
                "SELECT * FROM MESSAGES_WITH_LOSSES WHERE MESSAGE_ID = " + messageId +
                        " AND PLAYER = " + player,
                null
        );
        // A null result means the query could not run, which is different from an empty map for a
        // message with no losses of that kind.
        if (cursor == null) {
            return null;
        }
        HashMap<ArmyUnitType, BigInteger> map = new HashMap<>();
        int typeIndex = cursor.getColumnIndex("TYPE");
        int amountIndex = cursor.getColumnIndex("AMOUNT");
        while (cursor.moveToNext()) {
            // If TYPE repeats for the same id and PLAYER, put keeps only the amount read last. For
            // example a stored "250" becomes BigInteger 250.
            map.put(
                    ArmyUnitType.fromString(cursor.getString(typeIndex)),
                    new BigInteger(cursor.getString(amountIndex))
            );
        }
        closeCursor(cursor);
        return map;
    }

    /**
     * Fills the reward fields of a win message from MESSAGE_WAR_REWARD. With several rows for one
     * id, each row is applied in turn and the last one wins; with no rows the message is left
     * unchanged.
     */
    private void loadRewardMessage(WarWinMessage message) {
        Cursor cursor = getCursor(
                "SELECT * FROM MESSAGE_WAR_REWARD WHERE MESSAGE_ID = " + message.messageId,
                null
        );
        if (cursor == null) {
            return;
        }
        // Any of these indexes is -1 when the result set lacks that column; the guard below tests
        // several of them before any value is read.
        int battleIndex = cursor.getColumnIndex("BATTLE_WITH_BANDITS");
        int annexationIndex = cursor.getColumnIndex("IS_ANNEXATION");
        int amountTextIndex = cursor.getColumnIndex("POPULATION_AMOUNT_TEXT");
        int goldRewardIndex = cursor.getColumnIndex("GOLD_REWARD");
        int gemsRewardIndex = cursor.getColumnIndex("GEMS_REWARD");
        int luckIndex = cursor.getColumnIndex("LUCK");
        int warShipIndex = cursor.getColumnIndex("WARSHIP");
        int bowsIndex = cursor.getColumnIndex("BOWS");
        int helmetsIndex = cursor.getColumnIndex("HELMETS");
        int shieldsIndex = cursor.getColumnIndex("SHIELDS");
        int swordsIndex = cursor.getColumnIndex("SWORDS");
        int horsesIndex = cursor.getColumnIndex("HORSES");
        while (cursor.moveToNext()) {
            // These three fields are assigned before the guard, so they are kept even when the
            // rest of the row is skipped.
            message.isBattleAgainstBandits = cursor.getInt(battleIndex) == 1;
            message.isAnnexation = cursor.getInt(annexationIndex) == 1;
            message.populationAmountString = cursor.getString(amountTextIndex);
            // The rest of the reward is read only for bandit battles that are not tied to a
            // caravan, and only when the gold, bows, helmets, shields, swords and horses columns
            // exist and hold non-null values. Rows written by createInsertStatement(WarWinMessage)
            // set only the id, the two flags and the population text.
            if (message.banditsType == null || goldRewardIndex == -1 || bowsIndex == -1 ||
                    helmetsIndex == -1 || shieldsIndex == -1 || swordsIndex == -1 ||
                    horsesIndex == -1 || message.caravanId != 0 || cursor.getString(bowsIndex) == null
                    || cursor.getString(helmetsIndex) == null || cursor.getString(shieldsIndex) == null
                    || cursor.getString(swordsIndex) == null || cursor.getString(horsesIndex) == null) {
                continue;
            }
            // Gold is kept as text, while gems are read as an int and luck as a 1/0 flag.
            message.goldReward = cursor.getString(goldRewardIndex);
            message.gemsReward = cursor.getInt(gemsRewardIndex);
            message.luck = cursor.getInt(luckIndex) == 1;
            // WARSHIP is read as a long count of returned ships.
            message.returnedShipAmount = cursor.getLong(warShipIndex);
            // Only helmets, shields and swords go into the military resources and only horses into
            // the domestic resources; each must be numeric text for the BigDecimal parse.
            MilitaryResources militaryResources = new MilitaryResources();
            militaryResources.setHelmets(new BigDecimal(cursor.getString(helmetsIndex)));
            militaryResources.setShields(new BigDecimal(cursor.getString(shieldsIndex)));
            militaryResources.setSwords(new BigDecimal(cursor.getString(swordsIndex)));
            message.militaryResources = militaryResources;
            DomesticResources domesticResources = new DomesticResources();
            domesticResources.setHorses(new BigDecimal(cursor.getString(horsesIndex)));
            message.domesticResources = domesticResources;
        }
        closeCursor(cursor);
    }

    /**
     * Writes one message and its child rows, and ignores a null message. Each insert is a separate
     * DatabaseHelper.save call.
     */
    public void save(Message message) {
        if (message == null) {
            return;
        }
        // The main row goes first, then child rows keyed by the same messageId; the id is used as
        // it is, so it must already be set.
        DatabaseHelper.save(createInsertStatement(message));
        if (message instanceof DesertionMessage) {
            // Each desertion loss is stored with PLAYER "1", the value load reads it back with.
            // For example an entry mapping a unit type to 40 becomes one row with AMOUNT "40".
            // getDesertionLoses must return a non-null map.
            for (Map.Entry<ArmyUnitType, BigInteger> entry : ((DesertionMessage) message).getDesertionLoses().entrySet()) {
                DatabaseHelper.save(createInsertStatement(
                        String.valueOf(message.messageId),
                        String.valueOf(entry.getKey()),
                        "1",
                        entry.getValue().toString()
                ));
            }
        }
        if (message instanceof MessageWithLosses) {
            MessageWithLosses messageWithLosses = (MessageWithLosses) message;
            // playerCasualties and countryCasualties are iterated without null checks, so both
            // must be set on any MessageWithLosses passed in.
            for (ArmyUnitType unitType : messageWithLosses.playerCasualties.keySet()) {
                DatabaseHelper.save(createInsertStatement(
                        String.valueOf(message.messageId),
                        String.valueOf(unitType),
                        "1",
                        String.valueOf(messageWithLosses.playerCasualties.get(unitType))
                ));
            }
            // For a message of type DESERTION only the PLAYER 1 rows above are written, so its
            // country losses, allied losses and any win reward are skipped.
            if (message.getType() != MessageType.DESERTION) {
                for (ArmyUnitType unitType : messageWithLosses.countryCasualties.keySet()) {
                    DatabaseHelper.save(createInsertStatement(
                            String.valueOf(message.messageId),
                            String.valueOf(unitType),
                            "0",
                            String.valueOf(messageWithLosses.countryCasualties.get(unitType))
                    ));
                }
                // A null allied map is replaced with an empty map on the message itself, so the
                // caller's message changes as a side effect and no allied rows are written.
                if (messageWithLosses.alliedArmyCasualties == null) {
                    messageWithLosses.alliedArmyCasualties = new HashMap<>();
                }
                for (ArmyUnitType unitType : messageWithLosses.alliedArmyCasualties.keySet()) {
                    DatabaseHelper.save(createInsertStatement(
                            String.valueOf(message.messageId),
                            String.valueOf(unitType),
                            "2",
                            String.valueOf(messageWithLosses.alliedArmyCasualties.get(unitType))
                    ));
                }
                // The reward row is written only inside the losses branch, so a WarWinMessage
                // reaches MESSAGE_WAR_REWARD only if it is also a MessageWithLosses whose type is
                // not DESERTION.
                if (message instanceof WarWinMessage) {
                    DatabaseHelper.save(createInsertStatement((WarWinMessage) message));
                }
            }
        }
        // One spy row is written per report item; the report list must be non-null.
        if (message instanceof SpiesSucceedMessage) {
            for (SpyReportItem item : ((SpiesSucceedMessage) message).report) {
                DatabaseHelper.save(createInsertStatement(message.messageId, item));
            }
        }
    }

    /**
     * Removes the message from all four tables, using a separate deleteInTransactionById call for
     * each table with the id bound as a parameter.
     */
    @Override
    public void delete(int messageId) {
        deleteInTransactionById("DELETE FROM MESSAGES WHERE MESSAGE_ID = ?", messageId);
        deleteInTransactionById("DELETE FROM MESSAGES_SPIES_SUCCEED WHERE MESSAGE_ID = ?", messageId);
        deleteInTransactionById("DELETE FROM MESSAGES_WITH_LOSSES WHERE MESSAGE_ID = ?", messageId);
        deleteInTransactionById("DELETE FROM MESSAGE_WAR_REWARD WHERE MESSAGE_ID = ?", messageId);
    }

    /**
     * Empties the four tables with DELETE statements; the tables themselves remain.
     */
    @Override
    public void dropTable() {
        createDropStatement().execute();
        createDropStatementSuccesed().execute();
        createDropStatementLosses().execute();
        createDropStatementReward().execute();
    }

    /**
     * Builds the insert for the main row without running it; the caller executes it. The column
     * list and the placeholders ?1 to ?28 must line up with the 28 strings bound below.
     */
    public SQLiteStatement createInsertStatement(Message message) {
        SQLiteStatement statement = getDb().compileStatement("INSERT INTO MESSAGES " +
                "(MESSAGE_ID," +
                "CATEGORY," +
                "TYPE," +
                "DAY," +
                "MONTH," +
                "YEAR," +
                "COUNTRY_ID," +
                "COUNTRY_NAME," +
                "READ," +
                "DECISION," +
                "OBSOLETE," +
                "TARGET_COUNTRY_ID," +
                "TARGET_COUNTRY_NAME," +
                "AMOUNT," +
                "COST," +
                "EPIDEMY_TYPE," +
                "EPIDEMY_MEASURE_TYPE," +
                "RES_TYPE," +
                "ARMY_UNIT_TYPE," +
                "MEETING_ID," +
                "MEETING_TYPE," +
                "SAVED," +
                "DEAD," +
                "CARAVAN_ID, " +
                "INVASION_ID, " +
                "PRICE_FOR_TYPE," +
                "BANDITS_TYPE," +
                "ALLY_COUNTRY_ID )" +
                " VALUES (" +
                "?1, " + "?2, " + "?3, " + "?4, " + "?5, " + "?6, " + "?7, " + "?8, " + "?9, " + "?10, " + "?11, " +
                "?12, " + "?13, " + "?14, " + "?15, " + "?16, " + "?17, " + "?18, " + "?19, " + "?20, " + "?21, " +
                "?22, " + "?23, " + "?24, " + "?25, " + "?26, " + "?27, " + "?28)");
        // Every value is bound as text. Nullable fields become "" (or "0" for the bandit type) to
        // match the checks in load, while fields such as countryName, decision or meetingType go
        // through String.valueOf, which turns null into the text "null". message.date must be
        // non-null for the day, month and year calls.
        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(message.messageId),
                String.valueOf(message.category),
                String.valueOf(message.type),
                String.valueOf(message.date.getDate()),
                String.valueOf(message.date.getMonth()),
                String.valueOf(message.date.getYear()),
                String.valueOf(message.countryId),
                String.valueOf(message.countryName),
                message.read ? "1" : "0",
                String.valueOf(message.decision),
                message.obsolete ? "1" : "0",
                String.valueOf(message.targetCountryId),
                String.valueOf(message.targetCountryName),
                message.amount == null ? "" : String.valueOf(message.amount),
                message.cost == null ? "" : String.valueOf(message.cost),
                message.epidemyType == null ? "" : String.valueOf(message.epidemyType),
                message.epidemyMeasureType == null ? "" : String.valueOf(message.epidemyMeasureType),
                message.resType == null ? "" : message.resType,
                message.armyUnitType == null ? "" : String.valueOf(message.armyUnitType),
                String.valueOf(message.meetingId),
                String.valueOf(message.meetingType),
                message.saved == null ? "" : String.valueOf(message.saved),
                message.dead != null ? String.valueOf(message.dead) : "",
                String.valueOf(message.caravanId),
                String.valueOf(message.invasionId),
                String.valueOf(message.priceForType),
                message.banditsType != null ? message.banditsType.toString() : "0",
                String.valueOf(message.allyCountryId),
        });
        return statement;
    }

    /**
     * Builds one spy report insert without running it. amount goes through String.valueOf, so
     * BigDecimal 3.25 is stored as "3.25" and loadFor parses it back.
     */
    public SQLiteStatement createInsertStatement(int messageId, SpyReportItem item) {
        SQLiteStatement statement = getDb().compileStatement("INSERT INTO MESSAGES_SPIES_SUCCEED " +
                "(MESSAGE_ID," +
                "TYPE," +
                "POWER," +
                "AMOUNT )" +
                " VALUES (?1, ?2, ?3, ?4)");
        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(messageId),
                item.type,
                String.valueOf(item.power),
                String.valueOf(item.amount),
        });
        return statement;
    }

    /**
     * Takes every value already converted to a string. PLAYER must be "0", "1" or "2" for the
     * losses loadFor to find the row again, and unit types are written with String.valueOf and
     * read back with ArmyUnitType.fromString.
     */
    public SQLiteStatement createInsertStatement(String messageId, String type, String player, String amount) {
        SQLiteStatement statement = getDb().compileStatement("INSERT INTO MESSAGES_WITH_LOSSES " +
                "(MESSAGE_ID,TYPE,PLAYER,AMOUNT )" +
                " VALUES (?1, ?2, ?3, ?4)");
        statement.bindAllArgsAsStrings(new String[]{messageId, type, player, amount});
        return statement;
    }

    /**
     * Sets only the id, the two flags and the population text; the gold, gems, luck, ship and
     * resource columns that loadRewardMessage can read are not set by this insert.
     */
    public SQLiteStatement createInsertStatement(WarWinMessage message) {
        SQLiteStatement statement = getDb().compileStatement("INSERT INTO MESSAGE_WAR_REWARD " +
                "(MESSAGE_ID, " +
                "BATTLE_WITH_BANDITS," +
                "IS_ANNEXATION," +
                "POPULATION_AMOUNT_TEXT) VALUES (?1, ?2, ?3, ?4)");
        // true becomes "1" and false "0", which loadRewardMessage reads back by comparing getInt
        // with 1; a null population text is stored as the text "null".
        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(message.messageId),
                String.valueOf(message.isBattleAgainstBandits ? 1 : 0),
                String.valueOf(message.isAnnexation ? 1 : 0),
                String.valueOf(message.populationAmountString),
        });
        return statement;
    }

    /**
     * Each drop builder compiles a DELETE statement without running it; dropTable executes all
     * four.
     */
    public SQLiteStatement createDropStatement() {
        return getDb().compileStatement("DELETE FROM MESSAGES");
    }

    public SQLiteStatement createDropStatementSuccesed() {
        return getDb().compileStatement("DELETE FROM MESSAGES_SPIES_SUCCEED");
    }

    public SQLiteStatement createDropStatementLosses() {
        return getDb().compileStatement("DELETE FROM MESSAGES_WITH_LOSSES");
    }

    public SQLiteStatement createDropStatementReward() {
        return getDb().compileStatement("DELETE FROM MESSAGE_WAR_REWARD");
    }
}
