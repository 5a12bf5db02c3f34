/*
 * Holds one army movement between two countries: the endpoints, the isAttack direction flag, a day
 * countdown against totalDays, the six unit counts, two display flags and the parley state.
 * decDays counts the journey down, and getMilitaryAction classifies the movement against the
 * current player's id from PlayerCountry. The enum-keyed accessors and getCount let callers work
 * with the units by ArmyUnitType. getUpdateString writes every field except the id back to the row
 * chosen by invasionId.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.ParleyWarType;
import com.garvavo.kievanrus.interfaces.Savable;

import java.math.BigInteger;
import java.util.Locale;

/**
 * An army on its way from the invader to the target (isAttack 1) or back home (isAttack 0), an
 * INVASION row matched by INVASION_ID.
 */
public class Invasion implements Savable {
    /**
     * Used only in the WHERE clause, so changing it makes the next save update a different row.
     */
    private int invasionId;
    private int invaderCountryId;
    private int targetCountryId;
    /**
     * getMilitaryAction treats only the value 1 as an attack; any other value counts as the way
     * home.
     */
    private int isAttack;
    /**
     * daysLeft falls only through decDays or setDaysLeft, and totalDays changes only through its
     * setter.
     */
    private int daysLeft;
    private int totalDays;
    /**
     * Every count starts at zero rather than null, so getCount works on a new object.
     */
    private BigInteger swordsmen = BigInteger.ZERO;
    private BigInteger spearmen = BigInteger.ZERO;
    private BigInteger archers = BigInteger.ZERO;
    private BigInteger horsemen = BigInteger.ZERO;
    private BigInteger warships = BigInteger.ZERO;
    private BigInteger siegeWeapon = BigInteger.ZERO;
    /**
     * seeInvasion and queried are saved as 1 or 0 to SEE_INVASION and IS_QUERIED.
     */
    private boolean seeInvasion;
    private boolean queried;
    /**
     * Starts at NOTHING and is saved through its toString into PARLEY_WAR.
     */
    private ParleyWarType parleyWar = ParleyWarType.NOTHING;

    public int getInvasionId() {
        return invasionId;
    }

    public void setInvasionId(int invasionId) {
        this.invasionId = invasionId;
    }

    public int getInvaderCountryId() {
        return invaderCountryId;
    }

    public void setInvaderCountryId(int invaderCountryId) {
        this.invaderCountryId = invaderCountryId;
    }

    public int getTargetCountryId() {
        return targetCountryId;
    }

    public void setTargetCountryId(int targetCountryId) {
        this.targetCountryId = targetCountryId;
    }

    public int getIsAttack() {
        return isAttack;
    }

    public void setIsAttack(int isAttack) {
        this.isAttack = isAttack;
    }

    public int getDaysLeft() {
        return daysLeft;
    }

    public void setDaysLeft(int daysLeft) {
        this.daysLeft = daysLeft;
    }

    public int getTotalDays() {
        return totalDays;
    }

    public void setTotalDays(int totalDays) {
        this.totalDays = totalDays;
    }

    public boolean isSeeInvasion() {
        return seeInvasion;
    }

    public void setSeeInvasion(boolean seeInvasion) {
        this.seeInvasion = seeInvasion;
    }

    public boolean isQueried() {
        return queried;
    }

    public void setQueried(boolean queried) {
        this.queried = queried;
    }

    public ParleyWarType getParleyWar() {
        return parleyWar;
    }

    public void setParleyWar(ParleyWarType parleyWar) {
        this.parleyWar = parleyWar;
    }

    /**
     * There is no lower bound: called at 0 it gives -1, so the caller decides when the journey
     * ends.
     */
    public void decDays() {
        daysLeft--;
    }

    /**
     * How the movement looks from the player's side: the player's own army is an INVASION on its
     * way out and a RETURN on its way home, an attack on the player is a DEFENCE, and any other
     * movement is an INVASION_BOT.
     */
    public MilitaryActionType getMilitaryAction() {
        // Read on each call, so the result follows the current player's id.
        int playerId = PlayerCountry.getInstance().getId();
        // The invader test comes first, so when the player is the invader the target is never
        // checked; for example, invader = player with isAttack 0 gives RETURN.
        if (invaderCountryId == playerId) {
            return isAttack == 1 ? MilitaryActionType.INVASION : MilitaryActionType.RETURN;
        }
        // A movement against the player on its way home, such as target = player with isAttack 0,
        // falls through to INVASION_BOT, as does any movement between two other countries.
        if (targetCountryId == playerId && isAttack == 1) {
            return MilitaryActionType.DEFENCE;
        }
        return MilitaryActionType.INVASION_BOT;
    }

    /**
     * The units of all six types together.
     */
    public BigInteger getCount() {
        // BigInteger sums exactly without overflow: 100 swordsmen, 40 archers and 2 warships give
        // 142.
        return swordsmen.add(spearmen).add(archers).add(horsemen).add(warships).add(siegeWeapon);
    }

    /**
     * Any constant without a field here reads as zero, and setAmountByType drops writes for it.
     */
    public BigInteger getAmountByType(ArmyUnitType type) {
        switch (type) {
            case SWORDSMAN:
                return swordsmen;
            case SPEARMAN:
                return spearmen;
            case ARCHER:
                return archers;
            case HORSEMAN:
                return horsemen;
            case WARSHIP:
                return warships;
            case SIEGE_WEAPON:
                return siegeWeapon;
            default:
                return BigInteger.ZERO;
        }
    }

    public void setAmountByType(ArmyUnitType type, BigInteger amount) {
        switch (type) {
            case SWORDSMAN:
                swordsmen = amount;
                break;
            case SPEARMAN:
                spearmen = amount;
                break;
            case ARCHER:
                archers = amount;
                break;
            case HORSEMAN:
                horsemen = amount;
                break;
            case WARSHIP:
                warships = amount;
                break;
            case SIEGE_WEAPON:
                siegeWeapon = amount;
                break;
            default:
                break;
        }
    }

    public BigInteger getSwordsmen() {
        return swordsmen;
    }

    public void setSwordsmen(BigInteger swordsmen) {
        this.swordsmen = swordsmen;
    }

    public BigInteger getSpearmen() {
        return spearmen;
    }

    public void setSpearmen(BigInteger spearmen) {
        this.spearmen = spearmen;
    }

    public BigInteger getArchers() {
        return archers;
    }

    public void setArchers(BigInteger archers) {
        this.archers = archers;
    }

    public BigInteger getHorsemen() {
        return horsemen;
    }

    public void setHorsemen(BigInteger horsemen) {
        this.horsemen = horsemen;
    }

    public BigInteger getWarships() {
        return warships;
    }

    public void setWarships(BigInteger warships) {
        this.warships = warships;
    }

    public BigInteger getSiegeWeapon() {
        return siegeWeapon;
    }

    public void setSiegeWeapon(BigInteger siegeWeapon) {
        this.siegeWeapon = siegeWeapon;
    }

    @Override
    public String getUpdateString() {
        // Unit counts go in quoted as BigInteger decimal text, the two display flags go in as 1 or
        // 0, and invasionId appears only in the WHERE clause.
        return String.format(Locale.US,
                "UPDATE INVASION SET " +
                        " DAYS_LEFT = %d, TOTAL_DAYS = %d, TARGET_COUNTRY_ID = %d, INVADER_COUNTRY_ID = %d, IS_ATTACK = %d," +
                        " SWORDSMEN = '%s', SPEARMEN = '%s', ARCHERS = '%s', HORSEMEN = '%s', WARSHIPS = '%s', SIEGE_WEAPON = '%s'," +
                        " SEE_INVASION = %d, IS_QUERIED = %d, PARLEY_WAR = '%s'" +
                        " WHERE INVASION_ID = %d",
                this.daysLeft,
                this.totalDays,
                this.targetCountryId,
                this.invaderCountryId,
                this.isAttack,
                this.swordsmen,
                this.spearmen,
                this.archers,
                this.horsemen,
                this.warships,
                this.siegeWeapon,
                this.seeInvasion ? 1 : 0,
                this.queried ? 1 : 0,
                this.parleyWar,
                this.invasionId);
    }
}
