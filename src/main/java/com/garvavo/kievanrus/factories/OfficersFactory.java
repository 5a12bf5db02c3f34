/*
 * Static lookup tables that turn an officer's type and rank into a per-rank upkeep cost and into
 * multipliers for fleet, military and army attack/defence, tribute income, trade buy and sell
 * prices, and build speed. Upkeep is looked up by type and rank 1–3 and falls back to 0 for
 * anything else. Each coefficient getter maps rank 1–4 to one of its constants, wraps it with
 * BigDecimal.valueOf, and returns BigDecimal.ONE for any other rank, so a missing or zero rank
 * leaves the value it is applied to unchanged. Nothing is stored between calls; every method is a
 * pure function of its arguments.
 */
package com.garvavo.kievanrus.factories;

import com.garvavo.kievanrus.enums.OfficerType;

import java.math.BigDecimal;

public class OfficersFactory {

    /**
     * Military officer upkeep per rank; like every cost group below, rank two costs three times
     * rank one and rank three five times (25, 75, 125).
     */
    public static final int OFFICER_MILITARY_RANK_ONE_COST = 25;
    public static final int OFFICER_MILITARY_RANK_TWO_COST = 75;
    public static final int OFFICER_MILITARY_RANK_THREE_COST = 125;

    /**
     * General officer upkeep, the same 1:3:5 ladder starting at 50.
     */
    public static final int OFFICER_GENERAL_RANK_ONE_COST = 50;
    public static final int OFFICER_GENERAL_RANK_TWO_COST = 150;
    public static final int OFFICER_GENERAL_RANK_THREE_COST = 250;

    /**
     * Navy officer upkeep, the cheapest ladder (15, 45, 75).
     */
    public static final int OFFICER_NAVY_RANK_ONE_COST = 15;
    public static final int OFFICER_NAVY_RANK_TWO_COST = 45;
    public static final int OFFICER_NAVY_RANK_THREE_COST = 75;

    public static final int OFFICER_BUILDING_RANK_ONE_COST = 50;
    public static final int OFFICER_BUILDING_RANK_TWO_COST = 150;
    public static final int OFFICER_BUILDING_RANK_THREE_COST = 250;

    /**
     * Trade officer upkeep, identical in value to the military ladder.
     */
    public static final int OFFICER_TRADE_RANK_ONE_COST = 25;
    public static final int OFFICER_TRADE_RANK_TWO_COST = 75;
    public static final int OFFICER_TRADE_RANK_THREE_COST = 125;

    /**
     * Tribute officer upkeep, identical in value to the general and building ladders.
     */
    public static final int OFFICER_TRIBUTE_RANK_ONE_COST = 50;
    public static final int OFFICER_TRIBUTE_RANK_TWO_COST = 150;
    public static final int OFFICER_TRIBUTE_RANK_THREE_COST = 250;

    /**
     * Fleet multipliers for ranks 1–4; the same 1.05/1.15/1.25/2 series is repeated for the
     * military, army and tribute groups, so changing one group leaves the others as they are.
     */
    public static final double FLEET_ATTACK_DEFENCE_COEFF_ONE = 1.05;
    public static final double FLEET_ATTACK_DEFENCE_COEFF_TWO = 1.15;
    public static final double FLEET_ATTACK_DEFENCE_COEFF_THREE = 1.25;
    public static final double FLEET_ATTACK_DEFENCE_COEFF_FOUR = 2;

    public static final double MILITARY_ATTACK_DEFENCE_COEFF_ONE = 1.05;
    public static final double MILITARY_ATTACK_DEFENCE_COEFF_TWO = 1.15;
    public static final double MILITARY_ATTACK_DEFENCE_COEFF_THREE = 1.25;
    public static final double MILITARY_ATTACK_DEFENCE_COEFF_FOUR = 2;

    public static final double ARMY_ATTACK_DEFENCE_COEFF_ONE = 1.05;
    public static final double ARMY_ATTACK_DEFENCE_COEFF_TWO = 1.15;
    public static final double ARMY_ATTACK_DEFENCE_COEFF_THREE = 1.25;
    public static final double ARMY_ATTACK_DEFENCE_COEFF_FOUR = 2;

    public static final double TRIBUTE_INCOME_COEFF_ONE = 1.05;
    public static final double TRIBUTE_INCOME_COEFF_TWO = 1.15;
    public static final double TRIBUTE_INCOME_COEFF_THREE = 1.25;
    public static final double TRIBUTE_INCOME_COEFF_FOUR = 2;

    /**
     * Trade multipliers use a smaller step of 0.03 per rank up to 1.09, then jump to 1.2 at rank
     * 4.
     */
    public static final double TRADE_BUY_COEFF_ONE = 1.03;
    public static final double TRADE_BUY_COEFF_TWO = 1.06;
    public static final double TRADE_BUY_COEFF_THREE = 1.09;
    public static final double TRADE_BUY_COEFF_FOUR = 1.2;

    public static final double TRADE_SELL_COEFF_ONE = 1.03;
    public static final double TRADE_SELL_COEFF_TWO = 1.06;
    public static final double TRADE_SELL_COEFF_THREE = 1.09;
    public static final double TRADE_SELL_COEFF_FOUR = 1.2;

    /**
     * Build multipliers follow the attack series except that rank 4 is 1.9 instead of 2.
     */
    public static final double BUILD_TIME_COEFF_ONE = 1.05;
    public static final double BUILD_TIME_COEFF_TWO = 1.15;
    public static final double BUILD_TIME_COEFF_THREE = 1.25;
    public static final double BUILD_TIME_COEFF_FOUR = 1.9;

    /**
     * Returns the upkeep for one officer by first selecting the type's cost ladder and then the
     * rank within it; for example (NAVY_OFFICER, 2) gives 45. Only ranks 1–3 have a cost, so rank
     * 0, rank 4 or any other value falls through to the final return of 0. A null officerType
     * throws NullPointerException from the enum switch.
     */
    public static int getOfficerMaintainCost(OfficerType officerType, int rank) {
        switch (officerType) {
            case TRADE_OFFICER:
                switch (rank) {
                    case 3:
                        return OFFICER_TRADE_RANK_THREE_COST;
                    case 2:
                        return OFFICER_TRADE_RANK_TWO_COST;
                    case 1:
                        return OFFICER_TRADE_RANK_ONE_COST;
                }
                // The break is reached only when the rank did not match; it leaves the outer
                // switch so the method ends at the shared return of 0 instead of falling into the
                // next officer type's cases.
                break;
            case BUILDING_OFFICER:
                switch (rank) {
                    case 3:
                        return OFFICER_BUILDING_RANK_THREE_COST;
                    case 2:
                        return OFFICER_BUILDING_RANK_TWO_COST;
                    case 1:
                        return OFFICER_BUILDING_RANK_ONE_COST;
                }
                break;
            case NAVY_OFFICER:
                switch (rank) {
                    case 3:
                        return OFFICER_NAVY_RANK_THREE_COST;
                    case 2:
                        return OFFICER_NAVY_RANK_TWO_COST;
                    case 1:
                        return OFFICER_NAVY_RANK_ONE_COST;
                }
                break;
            case GENERAL_OFFICER:
                switch (rank) {
                    case 3:
                        return OFFICER_GENERAL_RANK_THREE_COST;
                    case 2:
                        return OFFICER_GENERAL_RANK_TWO_COST;
                    case 1:
                        return OFFICER_GENERAL_RANK_ONE_COST;
                }
                break;
            case TRIBUTE_OFFICER:
                switch (rank) {
                    case 3:
                        return OFFICER_TRIBUTE_RANK_THREE_COST;
                    case 2:
                        return OFFICER_TRIBUTE_RANK_TWO_COST;
                    case 1:
                        return OFFICER_TRIBUTE_RANK_ONE_COST;
                }
                break;
            case MILITARY_OFFICER:
                switch (rank) {
                    case 3:
                        return OFFICER_MILITARY_RANK_THREE_COST;
                    case 2:
                        return OFFICER_MILITARY_RANK_TWO_COST;
                    case 1:
                        return OFFICER_MILITARY_RANK_ONE_COST;
                }
                break;
        }

        // Reached for an unmatched rank or for an officer type without a case here.
        return 0;
    }

    /**
     * Turns a fleet officer's rank into a multiplier; for example rank 3 gives 1.25, so a base
     * value of 200 becomes 250 when multiplied by it.
     */
    public static BigDecimal getFleetAttackDefenseCoeff(int rank) {
        BigDecimal coeff;
        switch (rank) {
            case 1:
                // BigDecimal.valueOf goes through the double's shortest decimal string, so the
                // result is exactly 1.05 rather than the binary expansion that new
                // BigDecimal(double) would give.
                coeff = BigDecimal.valueOf(FLEET_ATTACK_DEFENCE_COEFF_ONE);
                break;
            case 2:
                coeff = BigDecimal.valueOf(FLEET_ATTACK_DEFENCE_COEFF_TWO);
                break;
            case 3:
                coeff = BigDecimal.valueOf(FLEET_ATTACK_DEFENCE_COEFF_THREE);
                break;
            case 4:
                coeff = BigDecimal.valueOf(FLEET_ATTACK_DEFENCE_COEFF_FOUR);
                break;
            // Rank 0, negative ranks and anything above 4 all give a neutral factor of 1.
            default:
                coeff = BigDecimal.ONE;
                break;
        }
        return coeff;
    }

    /**
     * Same rank-to-multiplier mapping as the fleet getter, reading the military constants; rank 4
     * doubles the value.
     */
    public static BigDecimal getMilitaryAttackDefenseCoeff(int rank) {
        BigDecimal coeff;
        switch (rank) {
            case 1:
                coeff = BigDecimal.valueOf(MILITARY_ATTACK_DEFENCE_COEFF_ONE);
                break;
            case 2:
                coeff = BigDecimal.valueOf(MILITARY_ATTACK_DEFENCE_COEFF_TWO);
                break;
            case 3:
                coeff = BigDecimal.valueOf(MILITARY_ATTACK_DEFENCE_COEFF_THREE);
                break;
            case 4:
                coeff = BigDecimal.valueOf(MILITARY_ATTACK_DEFENCE_COEFF_FOUR);
                break;
            default:
                coeff = BigDecimal.ONE;
                break;
        }
        return coeff;
    }

    /**
     * Army variant of the same mapping; out-of-range ranks return ONE.
     */
    public static BigDecimal getArmyAttackDefenseCoeff(int rank) {
        BigDecimal coeff;
        switch (rank) {
            case 1:
                coeff = BigDecimal.valueOf(ARMY_ATTACK_DEFENCE_COEFF_ONE);
                break;
            case 2:
                coeff = BigDecimal.valueOf(ARMY_ATTACK_DEFENCE_COEFF_TWO);
                break;
            case 3:
                coeff = BigDecimal.valueOf(ARMY_ATTACK_DEFENCE_COEFF_THREE);
                break;
            case 4:
                coeff = BigDecimal.valueOf(ARMY_ATTACK_DEFENCE_COEFF_FOUR);
                break;
            default:
                coeff = BigDecimal.ONE;
                break;
        }
        return coeff;
    }

    /**
     * Multiplier on tribute income by rank; for example rank 2 turns an income of 100 into 115,
     * and any rank outside 1–4 leaves it at 100.
     */
    public static BigDecimal geTributeIncomeCoeff(int rank) {
        BigDecimal coeff;
        switch (rank) {
            case 1:
                coeff = BigDecimal.valueOf(TRIBUTE_INCOME_COEFF_ONE);
                break;
            case 2:
                coeff = BigDecimal.valueOf(TRIBUTE_INCOME_COEFF_TWO);
                break;
            case 3:
                coeff = BigDecimal.valueOf(TRIBUTE_INCOME_COEFF_THREE);
                break;
            case 4:
                coeff = BigDecimal.valueOf(TRIBUTE_INCOME_COEFF_FOUR);
                break;
            default:
                coeff = BigDecimal.ONE;
                break;
        }
        return coeff;
    }

    /**
     * Multiplier on a base buy price by trade officer rank; for example rank 4 turns 50 into 60.
     */
    public static BigDecimal getBasePriceBuyCoeff(int rank) {
        BigDecimal coeff;
        switch (rank) {
            // Rank 0 is matched explicitly but gives the same ONE as the default branch.
            case 0:
                coeff = BigDecimal.ONE;
                break;
            case 1:
                coeff = BigDecimal.valueOf(TRADE_BUY_COEFF_ONE);
                break;
            case 2:
                coeff = BigDecimal.valueOf(TRADE_BUY_COEFF_TWO);
                break;
            case 3:
                coeff = BigDecimal.valueOf(TRADE_BUY_COEFF_THREE);
                break;
            case 4:
                coeff = BigDecimal.valueOf(TRADE_BUY_COEFF_FOUR);
                break;
            default:
                coeff = BigDecimal.ONE;
                break;
        }
        return coeff;
    }

    /**
     * Sell-side twin of the buy getter with the same values, so a given rank scales buy and sell
     * prices by the same factor.
     */
    public static BigDecimal getBasePriceSellCoeff(int rank) {
        BigDecimal coeff;
        switch (rank) {
            case 0:
                coeff = BigDecimal.ONE;
                break;
            case 1:
                coeff = BigDecimal.valueOf(TRADE_SELL_COEFF_ONE);
                break;
            case 2:
                coeff = BigDecimal.valueOf(TRADE_SELL_COEFF_TWO);
                break;
            case 3:
                coeff = BigDecimal.valueOf(TRADE_SELL_COEFF_THREE);
                break;
            case 4:
                coeff = BigDecimal.valueOf(TRADE_SELL_COEFF_FOUR);
                break;
            default:
                coeff = BigDecimal.ONE;
                break;
        }
        return coeff;
    }

    /**
     * Multiplier for build speed by rank; rank 4 gives 1.9 and ranks outside 1–4 give ONE.
     */
    public static BigDecimal getBuildSpeedCoeff(int rank) {
        BigDecimal coeff;
        switch (rank) {
            case 1:
                coeff = BigDecimal.valueOf(BUILD_TIME_COEFF_ONE);
                break;
            case 2:
                coeff = BigDecimal.valueOf(BUILD_TIME_COEFF_TWO);
                break;
            case 3:
                coeff = BigDecimal.valueOf(BUILD_TIME_COEFF_THREE);
                break;
            case 4:
                coeff = BigDecimal.valueOf(BUILD_TIME_COEFF_FOUR);
                break;
            default:
                coeff = BigDecimal.ONE;
                break;
        }
        return coeff;
    }
}
