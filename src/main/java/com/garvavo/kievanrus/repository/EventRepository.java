/*
 * Moves the Events counters and cooldowns between one object and the EVENT table. load reads the
 * first row, column by column, into a new Events. createInsertStatement builds an INSERT OR
 * REPLACE over the names in COLUMNS and binds the fixed id 1 followed by each getter's value, and
 * save passes that statement to DatabaseHelper. dropTable and createDropStatement empty the table.
 * COLUMNS, the args array and load have to be changed together whenever a counter is added or
 * removed.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.models.Events;

/**
 * Keeps the event counters and cooldowns as the single EVENT row with ID 1, the row
 * Events.getUpdateString writes to.
 */
public class EventRepository extends DatabaseRepositoryImpl {

    /**
     * The order of names here fixes the bind order: the k-th name receives args[k-1]. ID therefore
     * pairs with the leading 1, and RELATION_MESSAGE_COOLDOWN with getLowRelationsMessageCooldown.
     * There are 48 names, and args holds 48 values to match.
     */
    private static final String COLUMNS =
            "ID,TRADE_OFFERS,TRADE_OFFERS_COOLDOWN,FOREIGN_WARS,FOREIGN_WARS_COOLDOWN," +
            "ATTACKS,ATTACKS_COOLDOWN,RELATION_ATTACKS,RELATION_ATTACKS_COOLDOWN,NO_ANNEXED_ATTACKS," +
            "NO_ANNEXED_ATTACKS_COOLDOWN,ATTACKS_BARBARIAN,ATTACKS_BARBARIAN_COOLDOWN,HELP_OFFERS,HELP_OFFERS_COOLDOWN," +
            "FINANCIAL_REQUESTS,RESOURCES_REQUESTS,HELP_FROM_BOT,EVENT_OFFERS,EVENT_OFFERS_COOLDOWN," +
            "MEETING_OFFERS,MEETING_OFFERS_COOLDOWN,PEACE_TREATY_OFFERS,PEACE_TREATY_OFFERS_COOLDOWN,EPIDEMIES_UNKNOWN," +
            "EPIDEMIES_UNKNOWN_COOLDOWN,EPIDEMIES_CAMP_FEVER,EPIDEMIES_CAMP_FEVER_COOLDOWN,EPIDEMIES_PLAGUE,EPIDEMIES_PLAGUE_COOLDOWN," +
            "EPIDEMIES_TUBERCULOSIS,EPIDEMIES_TUBERCULOSIS_COOLDOWN,EPIDEMIES_MALARIA,EPIDEMIES_MALARIA_COOLDOWN,RULER_DAYS," +
            "RULER_DAYS_COOLDOWN,FOREIGN_QUERIES,FOREIGN_QUERIES_COOLDOWN,TRADE_AGREEMENT_OFFERS,TRADE_AGREEMENT_OFFERS_COOLDOWN," +
            "NEWSPAPER_UPDATE_COOLDOWN,PARLEY_SUCCESS,PIRATES_NEAR_COOLDOWN,PIRATES_FAR_COOLDOWN,PIRATE_FRATERNITY_COOLDOWN," +
            "ROBBERS_COOLDOWN,SEPARATISM_COOLDOWN,RELATION_MESSAGE_COOLDOWN";

    /**
     * Returns null when the table is empty. Only the first row is read.
     */
    public Events load() {
        // A plain SELECT with no WHERE clause; if several rows existed, the row read first would
        // win.
        Cursor c = getCursor("SELECT * FROM EVENT", null);
        if (c == null) {
            return null;
        }
        // A new cursor sits before the first row, so this move is needed before any getInt.
        c.moveToNext();
        Events events = new Events();
        // Columns are found by name, so their order in the table does not matter here. Every name
        // must still exist in the table, because getColumnIndex yields -1 for an unknown one.
        events.setTradeOffers(c.getInt(c.getColumnIndex("TRADE_OFFERS")));
        events.setTradeOffersCooldown(c.getInt(c.getColumnIndex("TRADE_OFFERS_COOLDOWN")));
        events.setForeignWars(c.getInt(c.getColumnIndex("FOREIGN_WARS")));
        events.setForeignWarsCooldown(c.getInt(c.getColumnIndex("FOREIGN_WARS_COOLDOWN")));
        events.setAttacks(c.getInt(c.getColumnIndex("ATTACKS")));
        events.setAttacksCooldown(c.getInt(c.getColumnIndex("ATTACKS_COOLDOWN")));
        // Column and setter names differ here and on several later lines (HELP_FROM_BOT,
        // PIRATES_NEAR_COOLDOWN, RELATION_MESSAGE_COOLDOWN). The pairing rests on this code, not
        // on matching names, and must agree with the getter order in createInsertStatement.
        events.setMinRelationAttacks(c.getInt(c.getColumnIndex("RELATION_ATTACKS")));
        events.setMinRelationAttacksCooldown(c.getInt(c.getColumnIndex("RELATION_ATTACKS_COOLDOWN")));
        events.setNoAnnexedAttacks(c.getInt(c.getColumnIndex("NO_ANNEXED_ATTACKS")));
        events.setNoAnnexedAttacksCooldown(c.getInt(c.getColumnIndex("NO_ANNEXED_ATTACKS_COOLDOWN")));
        events.setAttacksBarbarian(c.getInt(c.getColumnIndex("ATTACKS_BARBARIAN")));
        events.setAttacksBarbarianCooldown(c.getInt(c.getColumnIndex("ATTACKS_BARBARIAN_COOLDOWN")));
        events.setHelpOffers(c.getInt(c.getColumnIndex("HELP_OFFERS")));
        events.setHelpOffersCooldown(c.getInt(c.getColumnIndex("HELP_OFFERS_COOLDOWN")));
        events.setFinancialRequests(c.getInt(c.getColumnIndex("FINANCIAL_REQUESTS")));
        events.setResourcesRequests(c.getInt(c.getColumnIndex("RESOURCES_REQUESTS")));
        events.setHelpFromBotAmount(c.getInt(c.getColumnIndex("HELP_FROM_BOT")));
        events.setEventOffers(c.getInt(c.getColumnIndex("EVENT_OFFERS")));
        events.setEventOffersCooldown(c.getInt(c.getColumnIndex("EVENT_OFFERS_COOLDOWN")));
        events.setMeetingOffers(c.getInt(c.getColumnIndex("MEETING_OFFERS")));
        events.setMeetingOffersCooldown(c.getInt(c.getColumnIndex("MEETING_OFFERS_COOLDOWN")));
        events.setPeaceTreatyOffers(c.getInt(c.getColumnIndex("PEACE_TREATY_OFFERS")));
        events.setPeaceTreatyOffersCooldown(c.getInt(c.getColumnIndex("PEACE_TREATY_OFFERS_COOLDOWN")));
        events.setEpidemiesUnknown(c.getInt(c.getColumnIndex("EPIDEMIES_UNKNOWN")));
        events.setEpidemiesUnknownCooldown(c.getInt(c.getColumnIndex("EPIDEMIES_UNKNOWN_COOLDOWN")));
        events.setEpidemiesCampFever(c.getInt(c.getColumnIndex("EPIDEMIES_CAMP_FEVER")));
        events.setEpidemiesCampFeverCooldown(c.getInt(c.getColumnIndex("EPIDEMIES_CAMP_FEVER_COOLDOWN")));
        events.setEpidemiesPlague(c.getInt(c.getColumnIndex("EPIDEMIES_PLAGUE")));
        events.setEpidemiesPlagueCooldown(c.getInt(c.getColumnIndex("EPIDEMIES_PLAGUE_COOLDOWN")));
        events.setEpidemiesTuberculosis(c.getInt(c.getColumnIndex("EPIDEMIES_TUBERCULOSIS")));
        events.setEpidemiesTuberculosisCooldown(c.getInt(c.getColumnIndex("EPIDEMIES_TUBERCULOSIS_COOLDOWN")));
        events.setEpidemiesMalaria(c.getInt(c.getColumnIndex("EPIDEMIES_MALARIA")));
        events.setEpidemiesMalariaCooldown(c.getInt(c.getColumnIndex("EPIDEMIES_MALARIA_COOLDOWN")));
        events.setRulerDays(c.getInt(c.getColumnIndex("RULER_DAYS")));
        events.setRulerDaysCooldown(c.getInt(c.getColumnIndex("RULER_DAYS_COOLDOWN")));
        events.setForeignQueries(c.getInt(c.getColumnIndex("FOREIGN_QUERIES")));
        events.setForeignQueriesCooldown(c.getInt(c.getColumnIndex("FOREIGN_QUERIES_COOLDOWN")));
        events.setTradeAgreementOffers(c.getInt(c.getColumnIndex("TRADE_AGREEMENT_OFFERS")));
        events.setTradeAgreementOffersCooldown(c.getInt(c.getColumnIndex("TRADE_AGREEMENT_OFFERS_COOLDOWN")));
        events.setNewspaperUpdateCooldown(c.getInt(c.getColumnIndex("NEWSPAPER_UPDATE_COOLDOWN")));
        events.setParleySuccess(c.getInt(c.getColumnIndex("PARLEY_SUCCESS")));
        events.setPiratesNearPlayerCoolDown(c.getInt(c.getColumnIndex("PIRATES_NEAR_COOLDOWN")));
        events.setPiratesFarFromPlayerCoolDown(c.getInt(c.getColumnIndex("PIRATES_FAR_COOLDOWN")));
        events.setPirateFraternityCoolDown(c.getInt(c.getColumnIndex("PIRATE_FRATERNITY_COOLDOWN")));
        events.setRobbersCoolDown(c.getInt(c.getColumnIndex("ROBBERS_COOLDOWN")));
        events.setSeparatismCoolDown(c.getInt(c.getColumnIndex("SEPARATISM_COOLDOWN")));
        events.setLowRelationsMessageCooldown(c.getInt(c.getColumnIndex("RELATION_MESSAGE_COOLDOWN")));
        // The cursor is closed after the last read and before the object is returned.
        closeCursor(c);
        return events;
    }

    public void save(Events events) {
        // A null argument is ignored and nothing is written.
        if (events == null) {
            return;
        }
        DatabaseHelper.save(createInsertStatement(events));
    }

    @Override
    public void dropTable() {
        // The delete runs at once on this statement, not through DatabaseHelper.save.
        createDropStatement().execute();
    }

    /**
     * Writes the row with ID 1, replacing it when it exists, so a repeated save never adds a
     * second row.
     */
    public SQLiteStatement createInsertStatement(Events events) {
        // The loop adds one placeholder per name in COLUMNS. Starting from one "?" and appending
        // ", ?" for each of the other 47 names gives 48 markers, so the SQL stays valid when a
        // name is added to COLUMNS.
        StringBuilder values = new StringBuilder("?");
        for (int i = 1; i < COLUMNS.split(",").length; i++) {
            values.append(", ?");
        }
        SQLiteStatement statement = getDb().compileStatement(
                "INSERT OR REPLACE INTO EVENT (" + COLUMNS + ") VALUES (" + values + ")");
        // The leading 1 is the ID, and the 47 getter values follow in COLUMNS order. Each getter
        // value is stored in a long array, since every column is bound with bindLong.
        long[] args = {1,
                events.getTradeOffers(), events.getTradeOffersCooldown(), events.getForeignWars(),
                events.getForeignWarsCooldown(), events.getAttacks(), events.getAttacksCooldown(),
                events.getMinRelationAttacks(), events.getMinRelationAttacksCooldown(), events.getNoAnnexedAttacks(),
                events.getNoAnnexedAttacksCooldown(), events.getAttacksBarbarian(), events.getAttacksBarbarianCooldown(),
                events.getHelpOffers(), events.getHelpOffersCooldown(), events.getFinancialRequests(),
                events.getResourcesRequests(), events.getHelpFromBotAmount(), events.getEventOffers(),
                events.getEventOffersCooldown(), events.getMeetingOffers(), events.getMeetingOffersCooldown(),
                events.getPeaceTreatyOffers(), events.getPeaceTreatyOffersCooldown(), events.getEpidemiesUnknown(),
                events.getEpidemiesUnknownCooldown(), events.getEpidemiesCampFever(), events.getEpidemiesCampFeverCooldown(),
                events.getEpidemiesPlague(), events.getEpidemiesPlagueCooldown(), events.getEpidemiesTuberculosis(),
                events.getEpidemiesTuberculosisCooldown(), events.getEpidemiesMalaria(), events.getEpidemiesMalariaCooldown(),
                events.getRulerDays(), events.getRulerDaysCooldown(), events.getForeignQueries(),
                events.getForeignQueriesCooldown(), events.getTradeAgreementOffers(), events.getTradeAgreementOffersCooldown(),
                events.getNewspaperUpdateCooldown(), events.getParleySuccess(), events.getPiratesNearPlayerCoolDown(),
                events.getPiratesFarFromPlayerCoolDown(), events.getPirateFraternityCoolDown(), events.getRobbersCoolDown(),
                events.getSeparatismCoolDown(), events.getLowRelationsMessageCooldown()};
        // SQLite bind indexes start at 1, hence i + 1. args[0], the id, goes to the first marker
        // and args[47] to the last.
        for (int i = 0; i < args.length; i++) {
            statement.bindLong(i + 1, args[i]);
        }
        return statement;
    }

    public SQLiteStatement createDropStatement() {
        // Every row is removed, ID 1 included, so load returns null until save writes the row
        // again.
        return getDb().compileStatement("DELETE FROM EVENT");
    }
}
