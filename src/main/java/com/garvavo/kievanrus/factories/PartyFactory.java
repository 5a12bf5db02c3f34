/*
 * Static lookup tables for celebration types: duration in days, a divider, a minimum price, the
 * string and drawable resource ids to show, and a randomised rating gain. Each getter is a switch
 * on PartyType, and calculateRatingGrowth additionally reads the finished state of one big
 * research from the BigResearchController singleton, so its result depends on game progress as
 * well as on the party type.
 */
package com.garvavo.kievanrus.factories;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.PartyType;
import com.garvavo.kievanrus.utils.RandomHelper;

public class PartyFactory {

    /**
     * Duration in days for each party, from 1 for a theater to 20 for a fair; an unmatched type
     * gets the tournament's 5.
     */
    public static int getDays(PartyType partyType) {
        switch(partyType) {
            case TOURNAMENT:
                return 5;
            case CARNIVAL:
                return 15;
            case WORSHIP:
                return 3;
            case THEATER:
                return 1;
            case FEAST:
                return 10;
            case FAIR:
                return 20;
            default:
                return 5;
        }
    }

    /**
     * Per-type divider; an unmatched type falls back to the tournament's 200.
     */
    public static int getDivider(PartyType partyType) {
        switch(partyType) {
            case TOURNAMENT:
                return 200;
            case CARNIVAL:
                return 75;
            case WORSHIP:
                return 300;
            case THEATER:
                return 1000;
            case FEAST:
                return 100;
            case FAIR:
                return 50;
            default:
                return 200;
        }
    }

    /**
     * Lowest price for each party type; unlike the other getters, the fallback for an unmatched
     * type is 0 rather than the tournament value.
     */
    public static int getMinPrice(PartyType partyType) {
        switch(partyType) {
            case TOURNAMENT:
                return 500;
            case CARNIVAL:
                return 1500;
            case WORSHIP:
                return 300;
            case THEATER:
                return 100;
            case FEAST:
                return 1000;
            case FAIR:
                return 2000;
            default:
                return 0;
        }
    }

    /**
     * Returns an Android string resource id, not text, so the caller must resolve it against
     * resources; unmatched types reuse the tournament name.
     */
    public static int getName(PartyType partyType) {
        switch (partyType) {
            case TOURNAMENT:
                return R.string.party_tournament;
            case CARNIVAL:
                return R.string.party_carnival;
            case WORSHIP:
                return R.string.party_worship;
            case THEATER:
                return R.string.party_theater;
            case FEAST:
                return R.string.party_feast;
            case FAIR:
                return R.string.party_fair;
            default:
                return R.string.party_tournament;
        }
    }

    public static int getIcon(PartyType partyType) {
        switch (partyType) {
            case TOURNAMENT:
                return R.drawable.ic_celebration_tournament;
            case CARNIVAL:
                return R.drawable.ic_celebration_carnival;
            case WORSHIP:
                return R.drawable.ic_celebration_worship;
            case THEATER:
                return R.drawable.ic_celebration_theater;
            case FEAST:
                return R.drawable.ic_celebration_feast;
            case FAIR:
                return R.drawable.ic_celebration_fair;
            default:
                return R.drawable.ic_celebration_tournament;
        }
    }

    /**
     * Returns the same drawable for each type as getIcon, so both getters give identical results.
     */
    public static int getIconRing(PartyType partyType) {
        switch (partyType) {
            case TOURNAMENT:
                return R.drawable.ic_celebration_tournament;
            case CARNIVAL:
                return R.drawable.ic_celebration_carnival;
            case WORSHIP:
                return R.drawable.ic_celebration_worship;
            case THEATER:
                return R.drawable.ic_celebration_theater;
            case FEAST:
                return R.drawable.ic_celebration_feast;
            case FAIR:
                return R.drawable.ic_celebration_fair;
            default:
                return R.drawable.ic_celebration_tournament;
        }
    }

    /**
     * Picks a random rating gain from a per-type range and scales it by 1.2 when the
     * DIPLOMACY_FOUR_BIG_FEAST research is finished; for example a carnival draw of 5.0 becomes
     * 6.0.
     */
    public static double calculateRatingGrowth(PartyType party) {
        // These initial bounds matter: THEATER only sets min, so its range is 0.1 to the starting
        // max of 1.
        double min = 0, max = 1;
        switch (party) {
            case TOURNAMENT:
                min = 0.5;
                max = 3.0;
                break;
            case CARNIVAL:
                min = 1.5;
                max = 7.0;
                break;
            case WORSHIP:
                min = 0.3;
                max = 2.0;
                break;
            case THEATER:
                min = 0.1;
                break;
            case FEAST:
                min = 1.0;
                max = 6.0;
                break;
            case FAIR:
                min = 2.0;
                max = 10.0;
                break;
            default:
                // An unmatched type keeps min at 0 and has max set to 0, giving a range from 0 to
                // 0.
                max = 0;
                break;
        }
        double randomValue = RandomHelper.randomBetween(min, max);
        // Checked on every call, so the bonus applies as soon as the research is finished without
        // any cached state.
        if (BigResearchController.getInstance().isFinish(BigResearchType.DIPLOMACY_FOUR_BIG_FEAST)) {
            randomValue *= 1.2;
        }
        return randomValue;
    }
}
