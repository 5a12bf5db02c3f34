/*
 * Applies the player's daily budget growth and meeting cooldown countdown, and answers checks made
 * before actions: whether the player reaches the sea, whether any army remains, and whether any
 * resources remain. All checks read the PlayerCountry singleton and other controllers' singletons.
 * checkSeaAccess also changes invasion state when the player's own country has no sea flag. It
 * splits warships off defensive invasions into new records and removes invasions whose count has
 * fallen to zero.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.ColonyConstants;
import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.ParleyWarType;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.Colony;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.observer.GameControllerObserver;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PlayerCountryController implements GameControllerObserver {

    private static PlayerCountryController ourInstance;

    @Override
    synchronized public void dayChangedEvent(Date date) {

        PlayerCountry player = PlayerCountry.getInstance();
        double budget = player.getMainResources().getBudget();
        player.getMainResources().setBudget(
                budget + player.getMainResources().getBudgetGrowth(), false);

        // The meetings cooldown counts down by one per day while it is non-zero.
        if(player.getMeetingsCooldown() != 0) {
            player.setMeetingsCooldown(player.getMeetingsCooldown() - 1);
        }
    }

    public static PlayerCountryController getInstance() {
        if (ourInstance == null) {
            ourInstance = new PlayerCountryController();
        }
        return ourInstance;
    }

    public void reset() {
        ourInstance = null;
    }

    public boolean checkSeaAccess(int countryId, int colonyId) {
        // Own sea flag comes from CountryConstants.sea indexed by the player's id; a value of 1
        // means access.
        boolean seaAccess = (CountryConstants.sea[PlayerCountry.getInstance().getId()] == 1);
        if (!seaAccess) {
            // Without own access, any annexed country other than countryId, or any colony other
            // than colonyId, with a sea flag of 1 gives true at once. That return skips the
            // invasion handling below.
            for (AnnexedCountry annexedCountry : GameEngineController.getInstance().getAnnexationController().getAnnexedByCountryId(PlayerCountry.getInstance().getId())) {
                if (annexedCountry.getCountryId() != countryId) {
                    if (CountryConstants.sea[annexedCountry.getCountryId()] == 1) {
                        return true;
                    }
                }
            }
            for (Colony colony : ColoniesController.getInstance().getColoniesByColonizerId(PlayerCountry.getInstance().getId()))
                if (colony.getId() != colonyId) {
                    if (ColonyConstants.sea[colony.getId()] == 1) {
                        return true;
                    }
                }
        }

        if (!seaAccess) {
            // Iterates over a copy because the body adds to and removes from InvasionController's
            // invasions list, which would otherwise throw ConcurrentModificationException. Records
            // added here are not visited in this pass.
            List<Invasion> invasions = new ArrayList<>(InvasionController.getInstance().getInvasions());
            for (Invasion invasion : invasions) {

                // A defensive invasion that has warships gets them moved into a new record, and
                // the original is left with zero warships.
                if ((invasion.getWarships().compareTo(BigInteger.ZERO) > 0) && (invasion.getMilitaryAction() == MilitaryActionType.DEFENCE)) {
                    Invasion temp = new Invasion();
                    temp.setTargetCountryId(invasion.getInvaderCountryId());
                    temp.setInvaderCountryId(invasion.getInvaderCountryId());
                    // The new record lasts as long as the time already elapsed: with 10 total days
                    // and 4 left it gets 6 days left of 6 total.
                    temp.setDaysLeft(invasion.getTotalDays() - invasion.getDaysLeft());
                    temp.setTotalDays(invasion.getTotalDays() - invasion.getDaysLeft());
                    temp.setIsAttack(0);
                    temp.setQueried(false);
                    temp.setParleyWar(ParleyWarType.NOTHING);
                    temp.setSwordsmen(BigInteger.ZERO);
                    temp.setSpearmen(BigInteger.ZERO);
                    temp.setArchers(BigInteger.ZERO);
                    temp.setHorsemen(BigInteger.ZERO);
                    temp.setWarships(invasion.getWarships());
                    invasion.setWarships(BigInteger.ZERO);
                    temp.setSiegeWeapon(BigInteger.ZERO);
                    temp.setInvasionId(InvasionController.getInstance().generateUniqueId());

                    InvasionController.getInstance().repository.save(temp);
                    InvasionController.getInstance().invasions.add(temp);
                }
                // Invasions with a count of zero or less are dropped from the count map, the hash
                // set, storage, the list and the map's movements.
                if (invasion.getCount().compareTo(BigInteger.ZERO) <= 0) {
                    InvasionController.getInstance().getInvasionCount().remove(String.valueOf(invasion.getInvasionId()));
                    InvasionController.getInstance().updateHashSet();
                    InvasionController.getInstance().repository.deleteInTransaction(invasion);
                    InvasionController.getInstance().invasions.remove(invasion);
                    MapController.getInstance().deleteMovement(invasion.getInvasionId(), invasion.getMilitaryAction());
                    // Targets with ids above 1000 also go through deleteDefeatedBandits.
                    if(invasion.getTargetCountryId() > 1000) {
                        InvasionController.getInstance().deleteDefeatedBandits(invasion);
                    }
                }
            }
        }

        // Reached only when no annexed country or colony returned true, so it reports the player's
        // own sea flag.
        return seaAccess;
    }
    /**
     * Foreign actions consider every unit type; other actions consider only ArmyUnitType.land().
     */
    public boolean isNoArmyAvailable(boolean isForegnAction) {
        if (isForegnAction) {
            return isNoArmyAvailable(ArmyUnitType.values());
        }
        return isNoArmyAvailable(ArmyUnitType.land());
    }
    public boolean isNoArmyAvailable(ArmyUnitType unitTypes[]) {
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        // Returns false at the first type with a positive count from getArmyByTypeWithoutInv. It
        // returns true when all are zero or below, and also for an empty array.
        for (int i = unitTypes.length -  1; i >= 0 ; i--) {
            BigDecimal army = playerCountry.getArmyByTypeWithoutInv(unitTypes[i]);
            if (army.compareTo(BigDecimal.ZERO) > 0) {
                return false;
            }
        }
        return true;
    }
    /**
     * Returns false as soon as any fossil or domestic resource holds at least 1; amounts below 1,
     * such as 0.5, count as none.
     */
    public boolean isNoResources(boolean foreign, boolean isAlreadySelectedMustPay) {
        if (!isNoFossilResources()) {
            return  false;
        }
        if (!isNoDomesticResources()) {
            return  false;
        }


        PlayerCountry player = PlayerCountry.getInstance();
        // Military resources count only for a foreign action, or when isAlreadySelectedMustPay is
        // set and the meetings controller reports no munition trade embargo.
        if (
                foreign
                        ||
                        (
                                isAlreadySelectedMustPay
                                        &&
                                        !GameEngineController.getInstance().getMeetingsController().getEmbargoMunitionTrade()
                        )
        ) {
            for (MilitaryBuildingType el : MilitaryBuildingType.values()) {
                if (player.getMilitaryResources().getAmountByType(el).compareTo(BigDecimal.ONE) >= 0) {
                    return  false;
                }
            }
        }
        return  true;
    }
    public boolean isNoDomesticResources() {
        PlayerCountry player = PlayerCountry.getInstance();
        for (DomesticBuildingType el : DomesticBuildingType.values()) {
            if (player.getDomesticResources().getAmountByType(el).compareTo(BigDecimal.ONE) >= 0) {
                return  false;
            }
        }
        return  true;
    }
    public boolean isNoFossilResources() {
        PlayerCountry player = PlayerCountry.getInstance();
        // Only the types from getResButGold are checked.
        for (FossilBuildingType el : FossilBuildingType.getResButGold()) {
            if (player.getFossilResources().getAmountByType(el).compareTo(BigDecimal.ONE) >= 0) {
                return  false;
            }
        }
        return  true;
    }
}
