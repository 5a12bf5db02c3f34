/*
 * Holds the game's event counters and their cooldowns as plain int fields, with a count and a
 * matching cooldown for most event kinds. getUpdateString turns them all into one SQL UPDATE of
 * the EVENT table. Values change through the setters, and four pirate and robber cooldowns also
 * have a decrement that stops at zero. Each of the 47 fields is written to its own column of the
 * row with ID 1, so the fields, the SET column list and the format arguments must stay in step.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.interfaces.Savable;

import java.util.Locale;

/**
 * There is no explicit constructor, so a new instance has every counter and cooldown at 0 until a
 * setter runs.
 */
public class Events implements Savable {

    /**
     * Most event kinds are a count followed by a matching cooldown; getUpdateString writes each
     * pair into NAME and NAME_COOLDOWN columns, e.g. tradeOffers and tradeOffersCooldown into
     * TRADE_OFFERS and TRADE_OFFERS_COOLDOWN.
     */
    private int tradeOffers;
    private int tradeOffersCooldown;
    private int foreignWars;
    private int foreignWarsCooldown;
    /**
     * attacks, minRelationAttacks, noAnnexedAttacks and attacksBarbarian are four separate counts,
     * each with its own cooldown, written as four consecutive pairs in the SET list.
     */
    private int attacks;
    private int attacksCooldown;
    /**
     * Saved as RELATION_ATTACKS and RELATION_ATTACKS_COOLDOWN: the column names lack the min
     * prefix, so searching the SQL for the field name finds nothing.
     */
    private int minRelationAttacks;
    private int minRelationAttacksCooldown;
    private int noAnnexedAttacks;
    private int noAnnexedAttacksCooldown;
    private int attacksBarbarian;
    private int attacksBarbarianCooldown;
    private int helpOffers;
    private int helpOffersCooldown;
    /**
     * financialRequests, resourcesRequests and helpFromBotAmount have no cooldowns and share one
     * line of the SET list; helpFromBotAmount goes to the HELP_FROM_BOT column.
     */
    private int financialRequests;
    private int resourcesRequests;
    private int helpFromBotAmount;
    private int eventOffers;
    private int eventOffersCooldown;
    /**
     * Declared before the meeting pair but formatted after it in getUpdateString; field order has
     * no effect, only the position of each argument against its %d does.
     */
    private int peaceTreatyOffers;
    private int peaceTreatyOffersCooldown;
    private int meetingOffers;
    private int meetingOffersCooldown;
    /**
     * Five epidemic kinds follow, each a count and cooldown saved under an EPIDEMIES_ prefix, e.g.
     * epidemiesCampFever and its cooldown into EPIDEMIES_CAMP_FEVER and
     * EPIDEMIES_CAMP_FEVER_COOLDOWN.
     */
    private int epidemiesUnknown;
    private int epidemiesUnknownCooldown;
    private int epidemiesCampFever;
    private int epidemiesCampFeverCooldown;
    private int epidemiesPlague;
    private int epidemiesPlagueCooldown;
    private int epidemiesTuberculosis;
    private int epidemiesTuberculosisCooldown;
    private int epidemiesMalaria;
    private int epidemiesMalariaCooldown;
    private int rulerDays;
    private int rulerDaysCooldown;
    private int foreignQueries;
    private int foreignQueriesCooldown;
    private int tradeAgreementOffers;
    private int tradeAgreementOffersCooldown;
    /**
     * newspaperUpdateCooldown is a cooldown with no count beside it, and parleySuccess has no
     * cooldown; the two are written side by side as NEWSPAPER_UPDATE_COOLDOWN and PARLEY_SUCCESS.
     */
    private int newspaperUpdateCooldown;
    private int parleySuccess;
    /**
     * These four cooldowns are the only fields in this class with a decrement method, each clamped
     * at 0; they save to PIRATES_NEAR_COOLDOWN, PIRATES_FAR_COOLDOWN, PIRATE_FRATERNITY_COOLDOWN
     * and ROBBERS_COOLDOWN.
     */
    private int piratesNearPlayerCoolDown;
    private int piratesFarFromPlayerCoolDown;
    private int pirateFraternityCoolDown;
    private int robbersCoolDown;
    /**
     * Spelled CoolDown like the pirate fields but with no decrement method here, so it changes
     * only through its setter; saved as SEPARATISM_COOLDOWN.
     */
    private int separatismCoolDown;
    /**
     * Saved as RELATION_MESSAGE_COOLDOWN, the last SET column before the WHERE clause.
     */
    private int lowRelationsMessageCooldown;

    public int getTradeOffers() {
        return tradeOffers;
    }

    /**
     * Setters here store the value as given, with no range check. A negative value stays negative
     * until set again; the exception is the four pirate and robber cooldowns, which their decrease
     * methods below reset to 0.
     */
    public void setTradeOffers(int tradeOffers) {
        this.tradeOffers = tradeOffers;
    }

    public int getTradeOffersCooldown() {
        return tradeOffersCooldown;
    }

    public void setTradeOffersCooldown(int tradeOffersCooldown) {
        this.tradeOffersCooldown = tradeOffersCooldown;
    }

    public int getForeignWars() {
        return foreignWars;
    }

    public void setForeignWars(int foreignWars) {
        this.foreignWars = foreignWars;
    }

    public int getForeignWarsCooldown() {
        return foreignWarsCooldown;
    }

    public void setForeignWarsCooldown(int foreignWarsCooldown) {
        this.foreignWarsCooldown = foreignWarsCooldown;
    }

    public int getAttacks() {
        return attacks;
    }

    public void setAttacks(int attacks) {
        this.attacks = attacks;
    }

    public int getAttacksCooldown() {
        return attacksCooldown;
    }

    public void setAttacksCooldown(int attacksCooldown) {
        this.attacksCooldown = attacksCooldown;
    }

    public int getMinRelationAttacks() {
        return minRelationAttacks;
    }

    public void setMinRelationAttacks(int minRelationAttacks) {
        this.minRelationAttacks = minRelationAttacks;
    }

    public int getMinRelationAttacksCooldown() {
        return minRelationAttacksCooldown;
    }

    public void setMinRelationAttacksCooldown(int minRelationAttacksCooldown) {
        this.minRelationAttacksCooldown = minRelationAttacksCooldown;
    }

    public int getNoAnnexedAttacks() {
        return noAnnexedAttacks;
    }

    public void setNoAnnexedAttacks(int noAnnexedAttacks) {
        this.noAnnexedAttacks = noAnnexedAttacks;
    }

    public int getNoAnnexedAttacksCooldown() {
        return noAnnexedAttacksCooldown;
    }

    public void setNoAnnexedAttacksCooldown(int noAnnexedAttacksCooldown) {
        this.noAnnexedAttacksCooldown = noAnnexedAttacksCooldown;
    }

    public int getAttacksBarbarian() {
        return attacksBarbarian;
    }

    public void setAttacksBarbarian(int attacksBarbarian) {
        this.attacksBarbarian = attacksBarbarian;
    }

    public int getAttacksBarbarianCooldown() {
        return attacksBarbarianCooldown;
    }

    public void setAttacksBarbarianCooldown(int attacksBarbarianCooldown) {
        this.attacksBarbarianCooldown = attacksBarbarianCooldown;
    }

    public int getHelpOffers() {
        return helpOffers;
    }

    public void setHelpOffers(int helpOffers) {
        this.helpOffers = helpOffers;
    }

    public int getHelpOffersCooldown() {
        return helpOffersCooldown;
    }

    public void setHelpOffersCooldown(int helpOffersCooldown) {
        this.helpOffersCooldown = helpOffersCooldown;
    }

    public int getFinancialRequests() {
        return financialRequests;
    }

    public void setFinancialRequests(int financialRequests) {
        this.financialRequests = financialRequests;
    }

    public int getResourcesRequests() {
        return resourcesRequests;
    }

    public void setResourcesRequests(int resourcesRequests) {
        this.resourcesRequests = resourcesRequests;
    }

    public int getHelpFromBotAmount() {
        return helpFromBotAmount;
    }

    public void setHelpFromBotAmount(int helpFromBotAmount) {
        this.helpFromBotAmount = helpFromBotAmount;
    }

    public int getEventOffers() {
        return eventOffers;
    }

    public void setEventOffers(int eventOffers) {
        this.eventOffers = eventOffers;
    }

    public int getEventOffersCooldown() {
        return eventOffersCooldown;
    }

    public void setEventOffersCooldown(int eventOffersCooldown) {
        this.eventOffersCooldown = eventOffersCooldown;
    }

    public int getPeaceTreatyOffers() {
        return peaceTreatyOffers;
    }

    public void setPeaceTreatyOffers(int peaceTreatyOffers) {
        this.peaceTreatyOffers = peaceTreatyOffers;
    }

    public int getPeaceTreatyOffersCooldown() {
        return peaceTreatyOffersCooldown;
    }

    public void setPeaceTreatyOffersCooldown(int peaceTreatyOffersCooldown) {
        this.peaceTreatyOffersCooldown = peaceTreatyOffersCooldown;
    }

    public int getMeetingOffers() {
        return meetingOffers;
    }

    public void setMeetingOffers(int meetingOffers) {
        this.meetingOffers = meetingOffers;
    }

    public int getMeetingOffersCooldown() {
        return meetingOffersCooldown;
    }

    public void setMeetingOffersCooldown(int meetingOffersCooldown) {
        this.meetingOffersCooldown = meetingOffersCooldown;
    }

    public int getEpidemiesUnknown() {
        return epidemiesUnknown;
    }

    public void setEpidemiesUnknown(int epidemiesUnknown) {
        this.epidemiesUnknown = epidemiesUnknown;
    }

    public int getEpidemiesUnknownCooldown() {
        return epidemiesUnknownCooldown;
    }

    public void setEpidemiesUnknownCooldown(int epidemiesUnknownCooldown) {
        this.epidemiesUnknownCooldown = epidemiesUnknownCooldown;
    }

    public int getEpidemiesCampFever() {
        return epidemiesCampFever;
    }

    public void setEpidemiesCampFever(int epidemiesCampFever) {
        this.epidemiesCampFever = epidemiesCampFever;
    }

    public int getEpidemiesCampFeverCooldown() {
        return epidemiesCampFeverCooldown;
    }

    public void setEpidemiesCampFeverCooldown(int epidemiesCampFeverCooldown) {
        this.epidemiesCampFeverCooldown = epidemiesCampFeverCooldown;
    }

    public int getEpidemiesPlague() {
        return epidemiesPlague;
    }

    public void setEpidemiesPlague(int epidemiesPlague) {
        this.epidemiesPlague = epidemiesPlague;
    }

    public int getEpidemiesPlagueCooldown() {
        return epidemiesPlagueCooldown;
    }

    public void setEpidemiesPlagueCooldown(int epidemiesPlagueCooldown) {
        this.epidemiesPlagueCooldown = epidemiesPlagueCooldown;
    }

    public int getEpidemiesTuberculosis() {
        return epidemiesTuberculosis;
    }

    public void setEpidemiesTuberculosis(int epidemiesTuberculosis) {
        this.epidemiesTuberculosis = epidemiesTuberculosis;
    }

    public int getEpidemiesTuberculosisCooldown() {
        return epidemiesTuberculosisCooldown;
    }

    public void setEpidemiesTuberculosisCooldown(int epidemiesTuberculosisCooldown) {
        this.epidemiesTuberculosisCooldown = epidemiesTuberculosisCooldown;
    }

    public int getEpidemiesMalaria() {
        return epidemiesMalaria;
    }

    public void setEpidemiesMalaria(int epidemiesMalaria) {
        this.epidemiesMalaria = epidemiesMalaria;
    }

    public int getEpidemiesMalariaCooldown() {
        return epidemiesMalariaCooldown;
    }

    public void setEpidemiesMalariaCooldown(int epidemiesMalariaCooldown) {
        this.epidemiesMalariaCooldown = epidemiesMalariaCooldown;
    }

    public int getRulerDays() {
        return rulerDays;
    }

    public void setRulerDays(int rulerDays) {
        this.rulerDays = rulerDays;
    }

    public int getRulerDaysCooldown() {
        return rulerDaysCooldown;
    }

    public void setRulerDaysCooldown(int rulerDaysCooldown) {
        this.rulerDaysCooldown = rulerDaysCooldown;
    }

    public int getForeignQueries() {
        return foreignQueries;
    }

    public void setForeignQueries(int foreignQueries) {
        this.foreignQueries = foreignQueries;
    }

    public int getForeignQueriesCooldown() {
        return foreignQueriesCooldown;
    }

    public void setForeignQueriesCooldown(int foreignQueriesCooldown) {
        this.foreignQueriesCooldown = foreignQueriesCooldown;
    }

    public int getTradeAgreementOffers() {
        return tradeAgreementOffers;
    }

    public void setTradeAgreementOffers(int tradeAgreementOffers) {
        this.tradeAgreementOffers = tradeAgreementOffers;
    }

    public int getTradeAgreementOffersCooldown() {
        return tradeAgreementOffersCooldown;
    }

    public void setTradeAgreementOffersCooldown(int tradeAgreementOffersCooldown) {
        this.tradeAgreementOffersCooldown = tradeAgreementOffersCooldown;
    }

    public int getNewspaperUpdateCooldown() {
        return newspaperUpdateCooldown;
    }

    public void setNewspaperUpdateCooldown(int newspaperUpdateCooldown) {
        this.newspaperUpdateCooldown = newspaperUpdateCooldown;
    }

    public int getParleySuccess() {
        return parleySuccess;
    }

    public void setParleySuccess(int parleySuccess) {
        this.parleySuccess = parleySuccess;
    }

    /**
     * Returns the stored value even if a setter left it negative; only decreasePiratesNearCoolDown
     * clamps it.
     */
    public int getPiratesNearPlayerCoolDown() {
        return piratesNearPlayerCoolDown;
    }

    public void setPiratesNearPlayerCoolDown(int piratesNearPlayerCoolDown) {
        this.piratesNearPlayerCoolDown = piratesNearPlayerCoolDown;
    }

    public int getPiratesFarFromPlayerCoolDown() {
        return piratesFarFromPlayerCoolDown;
    }

    public void setPiratesFarFromPlayerCoolDown(int piratesFarFromPlayerCoolDown) {
        this.piratesFarFromPlayerCoolDown = piratesFarFromPlayerCoolDown;
    }

    public int getPirateFraternityCoolDown() {
        return pirateFraternityCoolDown;
    }

    public void setPirateFraternityCoolDown(int pirateFraternityCoolDown) {
        this.pirateFraternityCoolDown = pirateFraternityCoolDown;
    }

    public int getRobbersCoolDown() {
        return robbersCoolDown;
    }

    public void setRobbersCoolDown(int robbersCoolDown) {
        this.robbersCoolDown = robbersCoolDown;
    }

    /**
     * Counts the near-pirate cooldown down by one and never leaves it below 0. For example, 3
     * becomes 2, 1 becomes 0, and 0 goes to -1 and is reset to 0, so repeated calls keep it at 0
     * once it has run out. A value of -5 left by the setter becomes 0 after one call.
     */
    public void decreasePiratesNearCoolDown() {
        this.piratesNearPlayerCoolDown--;
        if (this.piratesNearPlayerCoolDown < 0) {
            this.piratesNearPlayerCoolDown = 0;
        }
    }

    /**
     * Same one-step countdown with a floor of 0, applied to piratesFarFromPlayerCoolDown: 2 goes
     * to 1, then 0, then stays 0 on further calls.
     */
    public void decreasePiratesFarCoolDown() {
        this.piratesFarFromPlayerCoolDown--;
        if (this.piratesFarFromPlayerCoolDown < 0) {
            this.piratesFarFromPlayerCoolDown = 0;
        }
    }

    /**
     * Same clamped countdown for pirateFraternityCoolDown; the decrement runs before the check, so
     * the clamp catches the -1 produced by a call at 0.
     */
    public void decreasePirateFraternityCoolDown() {
        this.pirateFraternityCoolDown--;
        if (this.pirateFraternityCoolDown < 0) {
            this.pirateFraternityCoolDown = 0;
        }
    }

    /**
     * Counts robbersCoolDown down by one with a floor of 0, the same as the pirate decrements;
     * there is no separate robbers-near field.
     */
    public void decreaseRobbersNearCoolDown() {
        this.robbersCoolDown--;
        if (this.robbersCoolDown < 0) {
            this.robbersCoolDown = 0;
        }
    }

    public int getSeparatismCoolDown() {
        return separatismCoolDown;
    }

    public void setSeparatismCoolDown(int separatismCoolDown) {
        this.separatismCoolDown = separatismCoolDown;
    }

    public int getLowRelationsMessageCooldown() {
        return lowRelationsMessageCooldown;
    }

    public void setLowRelationsMessageCooldown(int lowRelationsMessageCooldown) {
        this.lowRelationsMessageCooldown = lowRelationsMessageCooldown;
    }

    /**
     * Builds, but does not run, one UPDATE for the EVENT row with ID 1. The 48 %d slots are filled
     * strictly by position from the 47 fields in the argument list, then the literal 1. Adding a
     * column means adding its %d and its argument at the same place. A missing argument makes
     * String.format throw MissingFormatArgumentException, an extra one is silently ignored, and a
     * swap puts two values in each other's columns.
     */
    @Override
    public String getUpdateString() {
        // Locale.US keeps %d as plain ASCII digits with a leading minus, e.g. -3, whatever the
        // default locale, which could otherwise render other digit characters. Each literal piece
        // starts with a space so the joined pieces do not run column names together.
        return String.format(Locale.US, "UPDATE EVENT SET " +
                        " TRADE_OFFERS = %d, TRADE_OFFERS_COOLDOWN = %d," +
                        " FOREIGN_WARS = %d, FOREIGN_WARS_COOLDOWN = %d," +
                        " ATTACKS = %d, ATTACKS_COOLDOWN = %d," +
                        " RELATION_ATTACKS = %d, RELATION_ATTACKS_COOLDOWN = %d," +
                        " NO_ANNEXED_ATTACKS = %d, NO_ANNEXED_ATTACKS_COOLDOWN = %d," +
                        " ATTACKS_BARBARIAN = %d, ATTACKS_BARBARIAN_COOLDOWN = %d," +
                        " HELP_OFFERS = %d, HELP_OFFERS_COOLDOWN = %d," +
                        " FINANCIAL_REQUESTS = %d, RESOURCES_REQUESTS = %d, HELP_FROM_BOT = %d," +
                        " EVENT_OFFERS = %d, EVENT_OFFERS_COOLDOWN = %d," +
                        " MEETING_OFFERS = %d, MEETING_OFFERS_COOLDOWN = %d," +
                        " PEACE_TREATY_OFFERS = %d, PEACE_TREATY_OFFERS_COOLDOWN = %d," +
                        " EPIDEMIES_UNKNOWN = %d, EPIDEMIES_UNKNOWN_COOLDOWN = %d," +
                        " EPIDEMIES_CAMP_FEVER = %d, EPIDEMIES_CAMP_FEVER_COOLDOWN = %d," +
                        " EPIDEMIES_PLAGUE = %d, EPIDEMIES_PLAGUE_COOLDOWN = %d," +
                        " EPIDEMIES_TUBERCULOSIS = %d, EPIDEMIES_TUBERCULOSIS_COOLDOWN = %d," +
                        " EPIDEMIES_MALARIA = %d, EPIDEMIES_MALARIA_COOLDOWN = %d," +
                        " RULER_DAYS = %d, RULER_DAYS_COOLDOWN = %d," +
                        " FOREIGN_QUERIES = %d, FOREIGN_QUERIES_COOLDOWN = %d," +
                        " TRADE_AGREEMENT_OFFERS = %d, TRADE_AGREEMENT_OFFERS_COOLDOWN = %d," +
                        " NEWSPAPER_UPDATE_COOLDOWN = %d, PARLEY_SUCCESS = %d," +
                        " PIRATES_NEAR_COOLDOWN = %d, PIRATES_FAR_COOLDOWN = %d," +
                        " PIRATE_FRATERNITY_COOLDOWN = %d, ROBBERS_COOLDOWN = %d," +
                        " SEPARATISM_COOLDOWN = %d, RELATION_MESSAGE_COOLDOWN = %d " +
                        " WHERE ID = %d",
                tradeOffers, tradeOffersCooldown,
                foreignWars, foreignWarsCooldown,
                attacks, attacksCooldown,
                minRelationAttacks, minRelationAttacksCooldown,
                noAnnexedAttacks, noAnnexedAttacksCooldown,
                attacksBarbarian, attacksBarbarianCooldown,
                helpOffers, helpOffersCooldown,
                financialRequests, resourcesRequests, helpFromBotAmount,
                eventOffers, eventOffersCooldown,
                meetingOffers, meetingOffersCooldown,
                peaceTreatyOffers, peaceTreatyOffersCooldown,
                epidemiesUnknown, epidemiesUnknownCooldown,
                epidemiesCampFever, epidemiesCampFeverCooldown,
                epidemiesPlague, epidemiesPlagueCooldown,
                epidemiesTuberculosis, epidemiesTuberculosisCooldown,
                epidemiesMalaria, epidemiesMalariaCooldown,
                rulerDays, rulerDaysCooldown,
                foreignQueries, foreignQueriesCooldown,
                tradeAgreementOffers, tradeAgreementOffersCooldown,
                newspaperUpdateCooldown, parleySuccess,
                piratesNearPlayerCoolDown, piratesFarFromPlayerCoolDown,
                pirateFraternityCoolDown, robbersCoolDown,
                separatismCoolDown, lowRelationsMessageCooldown,
                1);
    }
}
