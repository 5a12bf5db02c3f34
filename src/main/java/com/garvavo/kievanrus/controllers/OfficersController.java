/*
 * Holds the player's officers, one per OfficerType, and turns each officer's rank into the
 * gameplay coefficients computed by OfficersFactory. The list comes from OfficersRepository and is
 * seeded and saved with six default officers on first use. Changing a rank persists the officer
 * and triggers the army-mission check; for the tribute officer it also recomputes budget growth
 * and notifies budget listeners. The maintenance-cost methods adjust the player's stored
 * budgetMinus value and need matching rank arguments to undo each other.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.enums.OfficerType;
import com.garvavo.kievanrus.factories.OfficersFactory;
import com.garvavo.kievanrus.models.MainResources;
import com.garvavo.kievanrus.models.Officer;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.repository.MainResourcesRepository;
import com.garvavo.kievanrus.repository.OfficersRepository;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.util.ArrayList;

public class OfficersController {

    private static OfficersController ourInstance;

    /**
     * Shared in-memory officers; getOfficers hands out this same list, so changes made by callers
     * affect the controller.
     */
    private ArrayList<Officer> officerList;

    /**
     * When the repository returns null, six officers are created, one per listed type, and each is
     * saved before use, so later loads find them.
     */
    private OfficersController() {
        officerList = new OfficersRepository().loadAll();
        if (officerList == null) {
            officerList = new ArrayList<>();
            Officer tmp;
            OfficersRepository repository = new OfficersRepository();
            tmp = new Officer(OfficerType.NAVY_OFFICER);
            repository.save(tmp);
            officerList.add(tmp);
            tmp = new Officer(OfficerType.MILITARY_OFFICER);
            repository.save(tmp);
            officerList.add(tmp);
            tmp = new Officer(OfficerType.GENERAL_OFFICER);
            repository.save(tmp);
            officerList.add(tmp);
            tmp = new Officer(OfficerType.TRIBUTE_OFFICER);
            repository.save(tmp);
            officerList.add(tmp);
            tmp = new Officer(OfficerType.TRADE_OFFICER);
            repository.save(tmp);
            officerList.add(tmp);
            tmp = new Officer(OfficerType.BUILDING_OFFICER);
            repository.save(tmp);
            officerList.add(tmp);
        }
    }

    public static OfficersController getInstance() {
        if (ourInstance == null) {
            ourInstance = new OfficersController();
        }
        return ourInstance;
    }

    /**
     * Clears only the static reference; the next getInstance reloads the officers from the
     * repository.
     */
    public void reset() {
        ourInstance = null;
    }

    public ArrayList<Officer> getOfficers() {
        return officerList;
    }

    /**
     * Returns the first officer of the given type. If none matches, it returns a fresh Officer
     * that is neither stored nor saved, so rank changes made to it are lost.
     */
    public Officer getOfficer(OfficerType type) {
        for (int i = 0; i < officerList.size(); i++) {
            if (officerList.get(i).getOfficerType() == type) {
                return officerList.get(i);
            }
        }
        return new Officer();
    }

    /**
     * Updates every officer of the given type; with the seeded list there is one per type. An
     * unknown type leaves everything unchanged.
     */
    public void setOfficerRank(OfficerType type, int rank) {
        for (int i = 0; i < officerList.size(); i++) {
            Officer officer = officerList.get(i);
            if (officer.getOfficerType() == type) {
                officer.setOfficerRank(rank);
                officerList.set(i, officer);
                // The mission check runs on the in-memory rank before the officer is written to
                // the repository.
                MissionsController.getInstance().checkArmyMissionForCompletion();
                new OfficersRepository().update(officer);
                // A tribute officer's rank feeds income, so budget growth is recomputed and budget
                // listeners are notified after the save.
                if (type.equals(OfficerType.TRIBUTE_OFFICER)) {
                    TributeController.getInstance().updateBudgetGrowth();
                    UpdatesListener.baseBudgetUpdated();
                }
            }
        }
    }

    /**
     * Each coefficient getter reads the current rank of one officer type and lets OfficersFactory
     * map it to a value; a missing officer gives the rank of a default Officer.
     */
    public BigDecimal getFleetAttackDefenseCoeff() {
        Officer officer = getOfficer(OfficerType.NAVY_OFFICER);
        return OfficersFactory.getFleetAttackDefenseCoeff(officer.getOfficerRank());
    }

    public BigDecimal getMilitaryAttackDefenseCoeff() {
        Officer officer = getOfficer(OfficerType.MILITARY_OFFICER);
        return OfficersFactory.getMilitaryAttackDefenseCoeff(officer.getOfficerRank());
    }

    public BigDecimal getArmyAttackDefenseCoeff() {
        Officer officer = getOfficer(OfficerType.GENERAL_OFFICER);
        return OfficersFactory.getArmyAttackDefenseCoeff(officer.getOfficerRank());
    }

    public BigDecimal geTributeIncomeCoeff() {
        Officer officer = getOfficer(OfficerType.TRIBUTE_OFFICER);
        return OfficersFactory.geTributeIncomeCoeff(officer.getOfficerRank());
    }

    /**
     * The trade officer's single rank drives both the buy and the sell price coefficients.
     */
    public BigDecimal getBasePriceBuyCoeff() {
        Officer officer = getOfficer(OfficerType.TRADE_OFFICER);
        return OfficersFactory.getBasePriceBuyCoeff(officer.getOfficerRank());
    }

    public BigDecimal getBasePriceSellCoeff() {
        Officer officer = getOfficer(OfficerType.TRADE_OFFICER);
        return OfficersFactory.getBasePriceSellCoeff(officer.getOfficerRank());
    }

    public BigDecimal getBuildSpeedCoeff() {
        Officer officer = getOfficer(OfficerType.BUILDING_OFFICER);
        return OfficersFactory.getBuildSpeedCoeff(officer.getOfficerRank());
    }

    /**
     * Lowers budgetMinus by the maintenance cost for this type and rank, then saves it. For
     * example, -100 with a cost of 20 becomes -120.
     */
    public void addOfficerMaintainCost(OfficerType officerType, int rank) {
        MainResources mainResources = PlayerCountry.getInstance().getMainResources();
        mainResources.setBudgetMinus(mainResources.getBudgetMinus() - OfficersFactory.getOfficerMaintainCost(officerType, rank));
        new MainResourcesRepository().update(mainResources);
    }

    /**
     * Reverses addOfficerMaintainCost only when given the same type and rank: -120 with a cost of
     * 20 returns to -100. The resources are saved afterwards.
     */
    public void removeOfficerMaintainCost(OfficerType officerType, int rank) {
        MainResources mainResources = PlayerCountry.getInstance().getMainResources();
        mainResources.setBudgetMinus(mainResources.getBudgetMinus() + OfficersFactory.getOfficerMaintainCost(officerType, rank));
        new MainResourcesRepository().update(mainResources);
    }

}
