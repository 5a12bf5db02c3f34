/*
 * Keeps the in-memory list of caravans travelling toward the player, builds trade, parley and help
 * caravans, and advances them once per game day. A caravan enters through sendCaravan, which gives
 * it an id, persists it, adds it to the shared list and, for non-zero isTrade values, puts a
 * movement on the map. dayChangedEvent then counts down its days, triggers any pre-rolled attack
 * through attackCaravan, and hands it to endZeroDay on arrival. endZeroDay credits the cargo to
 * the player country, clears the map movements and removes the caravan unless a message still
 * holds it; boundedMessageDeleted finishes that removal later. Additions, removals and several
 * updates are mirrored to CaravanRepository so storage follows the list.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.CountryDistances;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.messages.HelpFromBotMessage;
import com.garvavo.kievanrus.messages.InfoMessage;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.Caravan;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DomesticResources;
import com.garvavo.kievanrus.models.FossilResources;
import com.garvavo.kievanrus.models.MilitaryAction;
import com.garvavo.kievanrus.models.MilitaryResources;
import com.garvavo.kievanrus.models.ParleyTradeItem;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.TradeDeal;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.CaravanRepository;
import com.garvavo.kievanrus.repository.DatabaseHelper;
import com.garvavo.kievanrus.repository.DomesticResourcesRepository;
import com.garvavo.kievanrus.repository.FossilResourcesRepository;
import com.garvavo.kievanrus.repository.MilitaryResourcesRepository;
import com.garvavo.kievanrus.repository.PlayerCountryRepository;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.updated.TradeDealsUpdated;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Lazily created single instance that receives day changes as a GameControllerObserver; reset
 * drops the instance so the next getInstance builds a new one that reloads caravans from the
 * repository.
 */
public class CaravanController implements GameControllerObserver {

    private static CaravanController ourInstance;

    /**
     * Shared by every method here. Loops that may call removeCaravan must walk backwards or step
     * the index back, because a removal shifts later caravans down by one slot.
     */
    private List<Caravan> caravanList;

    /**
     * Used by sendCaravan and removeCaravan; some update paths create their own CaravanRepository
     * instead.
     */
    private CaravanRepository repository = new CaravanRepository();

    public static CaravanController getInstance() {
        if (ourInstance == null) {
            ourInstance = new CaravanController();
        }
        return ourInstance;
    }

    public void reset() {
        ourInstance = null;
    }

    private CaravanController() {
        // Loads the persisted caravans once per instance; a null result becomes an empty list so
        // later loops need no null checks.
        caravanList = repository.listAll();
        if (caravanList == null) {
            caravanList = new ArrayList<>();
        }
    }

    public List<Caravan> getCaravanList() {
        return caravanList;
    }

    /**
     * Linear scan returning the first caravan with the given id, or null when none matches.
     */
    public Caravan getCaravanById(int id) {
        for (int i = 0; i < caravanList.size(); i++) {
            Caravan caravan = caravanList.get(i);
            if (caravan.getCaravanId() == id) {
                return caravan;
            }
        }
        return null;
    }

    public Caravan getCaravanParleyById(int countryId) {
        // Scans from the end so that, when a country has several parley caravans, the most
        // recently added one is returned.
        for (int i = caravanList.size() - 1; i >= 0; i--) {
            Caravan caravan = caravanList.get(i);
            // isTrade 2 marks a parley caravan
            if (caravan.getCountryId() == countryId &&
                    caravan.getIsTrade() == 2) {
                return caravan;
            }
        }
        return null;
    }

    /**
     * Returns the position-th caravan (zero-based) among those of countryId, in list order, or
     * null if there are fewer. Example: with countries [5, 7, 5, 5], getCaravan(5, 2) drops
     * position to 1 at index 0, to 0 at index 2, and returns index 3.
     */
    public Caravan getCaravan(int countryId, int position) {
        int i = 0;
        while (i < caravanList.size()) {
            Caravan caravan = caravanList.get(i);
            if (caravan.getCountryId() == countryId) {
                if (position == 0) {
                    return caravan;
                }
                position--;
            }

            i++;
        }

        return null;
    }

    /**
     * Builds a parley caravan from the cart and sends it at once; every resource bucket is zeroed
     * with dropResources first so only cart items carry amounts.
     */
    public void createParleyCaravan(int countryId, List<ParleyTradeItem> cart) {
        Caravan caravan = new Caravan();

        MilitaryResources militaryResources = new MilitaryResources();
        militaryResources.dropResources();
        FossilResources fossilResources = new FossilResources();
        fossilResources.dropResources();
        DomesticResources domesticResources = new DomesticResources();
        domesticResources.dropResources();
        caravan.setDomesticResources(domesticResources);

        // Items are routed by the industry type of their name; gold is stored as a string, and
        // items of any other industry, food included, are ignored.
        for (ParleyTradeItem item : cart) {
            if (IndustryType.getInd(item.getNameType()) == IndustryType.FOSSIL) {
                FossilBuildingType type = IndustryType.getFossil(item.getNameType());
                fossilResources.setAmountByType(type, item.getAmmount());
            } else if (IndustryType.getInd(item.getNameType()) == IndustryType.MILITARY) {
                MilitaryBuildingType type = IndustryType.getMilitary(item.getNameType());
                militaryResources.setAmountByType(type, item.getAmmount());
            } else if (IndustryType.getInd(item.getNameType()) == IndustryType.GOLD) {
                caravan.setGoldResources(item.getAmmount().toString());
            }
        }

        Country country = CountriesController.getInstance().getCountryById(countryId);
        caravan.setCountryId(countryId);
        // Integer division with a floor of one day: 10 travelling days give 3, while 2 give 0 and
        // become 1.
        int traveling = country.getTravellingDays() / 3;
        caravan.setDaysLeft(traveling != 0 ? traveling : 1);
        caravan.setTotalDays(traveling != 0 ? traveling : 1);
        caravan.setMilitaryResources(militaryResources);
        caravan.setFossilResources(fossilResources);
        caravan.setIsTrade(2);

        sendCaravan(caravan);
    }

    /**
     * Returns a trade caravan whose travel time and attack fate are decided now; it is not sent
     * here, since sendCaravan is what assigns its id and adds it to the list.
     */
    public Caravan createTradeCaravan(String res, BigDecimal ammount, Country country, BigDecimal price) {
        Caravan caravan = new Caravan();

        caravan.setCountryId(country.getId());
        // The factor passed is 1/3, or 0.8/3 once the trade routes research is finished; the
        // distance returned is used directly as both days left and total days.
        int distance = CountryDistances.getDistancePlayer(country.getId(), (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_THREE_TRADE_ROUTES) ? 0.8 : 1.0) / 3.0);
        caravan.setDaysLeft(distance);
        caravan.setTotalDays(distance);
        caravan.setPriceForType(price.doubleValue());

        MilitaryResources militaryResources = new MilitaryResources();
        FossilResources fossilResources = new FossilResources();
        fossilResources.dropResources();
        DomesticResources domesticResources = new DomesticResources();
        // Only the bucket matching the resource's industry gets the amount; a resource of any
        // other industry leaves the caravan carrying nothing.
        IndustryType type = IndustryType.getInd(res);

        switch (type) {
            case MILITARY:
                MilitaryBuildingType mbType = IndustryType.getMilitary(res);
                militaryResources.setAmountByType(mbType, ammount);
                break;
            case FOSSIL:
                FossilBuildingType ffType = IndustryType.getFossil(res);
                fossilResources.setAmountByType(ffType, ammount);
                break;
            case FOOD:
                DomesticBuildingType dbType = IndustryType.getFood(res);
                domesticResources.setAmountByType(dbType, ammount);
                break;
            default:
                break;
        }

        caravan.setMilitaryResources(militaryResources);
        caravan.setFossilResources(fossilResources);
        caravan.setDomesticResources(domesticResources);

        // attack type: 1 - caravan is lost, 2 - part of the goods is plundered, 0 - no attack
        int roll1 = RandomHelper.randomBetween(1, 1000);
        int roll2 = RandomHelper.randomBetween(1, 1000);
        if (roll1 < 8) {
            caravan.setAttackType(1);
            // dayChangedEvent counts this down by one per day and attacks on the day after it
            // reaches zero; with a value of at most daysLeft - 1 the attack lands on or before the
            // arrival day, ahead of the arrival step.
            caravan.setDaysLeftToCheck(RandomHelper.randomBetween(1, caravan.getDaysLeft() - 1));
        } else if (roll2 < 30) {
            caravan.setAttackType(2);
            caravan.setDaysLeftToCheck(RandomHelper.randomBetween(1, caravan.getDaysLeft() - 1));
        } else {
            // Attack type 0 with a zero counter means dayChangedEvent neither attacks nor
            // decrements anything for this caravan.
            caravan.setAttackType(0);
            caravan.setDaysLeftToCheck(0);
        }

        return caravan;
    }

    /**
     * Sends a help caravan from country and informs the player with a HelpFromBotMessage naming
     * the resource and amount.
     */
    public void sendHelpCaravan(String res, BigDecimal ammount, Country country) {
        sendCaravan(createHelpCaravan(res, ammount, country));
        GameEngineController.getInstance().getMessagesController().addMessage(
                new HelpFromBotMessage(country, res, ammount));
    }

    public Caravan createHelpCaravan(String res, BigDecimal ammount, Country country) {
        Caravan caravan = new Caravan();

        caravan.setCountryId(country.getId());
        // Unlike the parley builder, the fraction is kept until after the research discount: 10
        // travelling days give 3.33, or 2.67 with the research, truncated to 2; anything below 1
        // becomes 1.
        double travellingDays = country.getTravellingDays() / 3.0;
        if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_THREE_TRADE_ROUTES)) {
            travellingDays *= 0.8;
        }
        caravan.setIsTrade(4);
        int days = travellingDays >= 1 ? (int) travellingDays : 1;
        caravan.setDaysLeft(days);
        caravan.setTotalDays(days);

        MilitaryResources militaryResources = new MilitaryResources();
        FossilResources fossilResources = new FossilResources();
        fossilResources.dropResources();
        DomesticResources domesticResources = new DomesticResources();
        IndustryType type = IndustryType.getInd(res);

        switch (type) {
            case MILITARY:
                MilitaryBuildingType mbType = IndustryType.getMilitary(res);
                militaryResources.setAmountByType(mbType, ammount);
                break;
            case FOSSIL:
                FossilBuildingType ffType = IndustryType.getFossil(res);
                fossilResources.setAmountByType(ffType, ammount);
                break;
            case FOOD:
                DomesticBuildingType dbType = IndustryType.getFood(res);
                domesticResources.setAmountByType(dbType, ammount);
                break;
            default:
                break;
        }

        caravan.setMilitaryResources(militaryResources);
        caravan.setFossilResources(fossilResources);
        caravan.setDomesticResources(domesticResources);
        // Help caravans get no attack, so dayChangedEvent never calls attackCaravan for them.
        caravan.setAttackType(0);
        caravan.setDaysLeftToCheck(0);

        return caravan;
    }

    /**
     * Removes each help caravan (isTrade 4) from countryId together with its map movement.
     */
    public void deleteCaravanFromAttackCountry(int countryId) {
        int i = 0;
        while (i < caravanList.size()) {
            Caravan caravan = caravanList.get(i);
            // isTrade 4 marks a help caravan sent by a bot country
            if (caravan.getCountryId() == countryId &&
                    caravan.getIsTrade() == 4) {
                // The message binding is cleared first because removeCaravan ignores bound
                // caravans; without it the caravan would stay in the list and the index step below
                // would skip nothing wrongly but loop on it.
                if (caravan.isBindToMessage()) {
                    caravan.setBindToMessage(false);
                }
                removeCaravan(caravan);
                // The removal shifts the next caravan into slot i, so stepping back here and
                // forward at the bottom re-examines that slot.
                i--;
                GameEngineController.getInstance().getMapController().deleteMovement(
                        caravan.getCaravanId(), MilitaryActionType.HELP_CARAVAN);
            }
            i++;
        }
    }

    /**
     * Overwrites the amount of res only when the caravan already carries a positive amount of it,
     * so a resource it does not carry is never added.
     */
    private void setCaravanResourceAmount(Caravan caravan, String res, BigDecimal value) {
        IndustryType type = IndustryType.getInd(res);

        switch (type) {
            case MILITARY:
                if (caravan.getMilitaryResources().getAmountByType(IndustryType.getMilitary(res)).compareTo(BigDecimal.ZERO) > 0) {
                    caravan.getMilitaryResources().setAmountByType(IndustryType.getMilitary(res), value);
                }
                break;
            case FOSSIL:
                if (caravan.getFossilResources().getAmountByType(IndustryType.getFossil(res)).compareTo(BigDecimal.ZERO) > 0) {
                    caravan.getFossilResources().setAmountByType(IndustryType.getFossil(res), value);
                }
                break;
            case FOOD:
                if (caravan.getDomesticResources().getAmountByType(IndustryType.getFood(res)).compareTo(BigDecimal.ZERO) > 0) {
                    caravan.getDomesticResources().setAmountByType(IndustryType.getFood(res), value);
                }
                break;
            default:
                break;
        }
    }

    public String getArrivalDate(int days) {
        // Formats the date that lies the given number of days ahead, via CalendarController.
        return CalendarController.getInstance().getFormatTime(days);
    }

    public void sendCaravan(Caravan caravan) {
        // The id is assigned before saving so the stored row and the map movement share it;
        // caravans with isTrade 0 are kept and persisted but get no map movement.
        caravan.setCaravanId(generateUniqueId());
        repository.save(caravan);
        caravanList.add(caravan);
        if (caravan.getIsTrade() != 0) {
            GameEngineController.getInstance().getMapController().addMovement(
                    createMilitaryAction(caravan));
        }
    }

    /**
     * Draws ids between 1 and 1000 until one is not used by any caravan currently in the list.
     */
    public int generateUniqueId() {
        int id;
        do {
            id = RandomHelper.randomBetween(1, 1000);
        } while (idNotUnique(id));
        return id;
    }

    /**
     * Returns true when a caravan in the list already has this id.
     */
    private boolean idNotUnique(int id) {
        boolean isUnique = false;
        for (int i = 0; i < caravanList.size(); i++) {
            Caravan caravan = caravanList.get(i);
            if (id == caravan.getCaravanId()) {
                isUnique = true;
                break;
            }
        }
        return isUnique;
    }

    /**
     * Builds map actions for moving caravans: isTrade 0 and returned caravans (daysLeft -1) are
     * left out; collecting backwards and then reversing yields list order.
     */
    public List<MilitaryAction> getActions() {
        List<MilitaryAction> militaryActions = new ArrayList<>();
        for (int i = caravanList.size() - 1; i >= 0; i--) {
            Caravan caravan = caravanList.get(i);
            if (caravan.getIsTrade() != 0 &&
                    caravan.getDaysLeft() >= 0) {
                militaryActions.add(createMilitaryAction(caravan));
            }
        }
        Collections.reverse(militaryActions);
        return militaryActions;
    }

    /**
     * Maps isTrade to the action type, setting no type for other values. The name comes from the
     * country's string resource, else the annexed country's name, else an empty string.
     */
    private MilitaryAction createMilitaryAction(Caravan caravan) {
        Country country = GameEngineController.getInstance().getCountriesController().getCountryById(caravan.getCountryId());
        AnnexedCountry annexedCountry = GameEngineController.getInstance().getAnnexationController().
                getAnnexedCountryById(caravan.getCountryId());
        MilitaryAction militaryAction = new MilitaryAction();

        // isTrade: 1 - trade, 2 - parley, 3 - robbery, 4 - help from bot
        if (caravan.getIsTrade() == 1) {
            militaryAction.setType(MilitaryActionType.CARAVAN);
        } else if (caravan.getIsTrade() == 2) {
            militaryAction.setType(MilitaryActionType.PARLEY_CARAVAN);
        } else if (caravan.getIsTrade() == 3) {
            militaryAction.setType(MilitaryActionType.ROBBERY_CARAVAN);
        } else if (caravan.getIsTrade() == 4) {
            militaryAction.setType(MilitaryActionType.HELP_CARAVAN);
        }

        String countryName = country != null ? ResByName.stringById(country.getId()) :
                annexedCountry != null ? annexedCountry.getName() : "";
        militaryAction.setCountryName(countryName);
        militaryAction.setCountryId(caravan.getCountryId());
        militaryAction.setDaysLeft(caravan.getDaysLeft());
        militaryAction.setTotalDays(caravan.getTotalDays());
        militaryAction.setFinishDate(CalendarController.getInstance().getFormatTime(caravan.getDaysLeft()));
        militaryAction.setUniqueId(caravan.getCaravanId());

        return militaryAction;
    }

    /**
     * Picks one resource to hit, then applies the attack: type 1 loses the whole caravan, type 2
     * plunders part of that single resource.
     */
    private void attackCaravan(Caravan caravan, int attackType) {
        BigDecimal currentResAmmount = BigDecimal.ZERO;
        boolean excitation = false;
        String res = "";
        // Scans military types from the last enum constant down, then fossil, then domestic,
        // stopping at the first positive amount; res and currentResAmmount then describe that
        // resource. If nothing positive is found, res stays empty and the amount is the last one
        // checked, which is not positive.
        for (int i = MilitaryBuildingType.values().length - 1; i >= 0 && !excitation; i--) {
            currentResAmmount = caravan.getMilitaryResources().getAmountByType(MilitaryBuildingType.values()[i]);
            if (currentResAmmount.compareTo(BigDecimal.ZERO) > 0) {
                res = MilitaryBuildingType.values()[i].toString();
                excitation = true;
            }
        }

        if (!excitation) {
            for (int i = FossilBuildingType.values().length - 1; i >= 0 && !excitation; i--) {
                currentResAmmount = caravan.getFossilResources().getAmountByType(FossilBuildingType.values()[i]);
                if (currentResAmmount.compareTo(BigDecimal.ZERO) > 0) {
                    res = FossilBuildingType.values()[i].toString();
                    excitation = true;
                }
            }
        }

        if (!excitation) {
            for (int i = DomesticBuildingType.values().length - 1; i >= 0 && !excitation; i--) {
                currentResAmmount = caravan.getDomesticResources().getAmountByType(DomesticBuildingType.values()[i]);
                if (currentResAmmount.compareTo(BigDecimal.ZERO) > 0) {
                    res = DomesticBuildingType.values()[i].toString();
                    excitation = true;
                }
            }
        }

        if (attackType == 1) {
            GameEngineController.getInstance().getMapController().deleteMovement(
                    caravan.getCaravanId(), MilitaryActionType.CARAVAN);
            // Unbinding first lets removeCaravan actually delete it; the loss message reports the
            // full amount of the chosen resource.
            caravan.setBindToMessage(false);
            removeCaravan(caravan);
            UpdatesListener.update(TradeDealsUpdated.class);

            GameEngineController.getInstance().getMessagesController().addMessage(
                    new InfoMessage(res, currentResAmmount, true));
        } else if (attackType == 2) {
            // A random share between 0.05 and 0.5 of the amount, rounded up to whole units: 10
            // units at 0.31 gives 3.1, so plunder is 4 and 6 remain.
            BigDecimal procent = new BigDecimal(RandomHelper.randomBetween(0.05, 0.5));
            BigDecimal plunder = currentResAmmount.multiply(procent).setScale(0, BigDecimal.ROUND_UP);
            currentResAmmount = currentResAmmount.subtract(plunder);
            setCaravanResourceAmount(caravan, res, currentResAmmount);

            // If some of this resource remains, the attack type is reset to 0 so the attack does
            // not fire again next day, and the change is persisted; otherwise the caravan ends
            // here, judged only by this resource's remainder.
            if (currentResAmmount.compareTo(BigDecimal.ZERO) > 0) {
                caravan.setAttackType(0);
                CaravanRepository repository = new CaravanRepository();
                repository.update(caravan);
            } else {
                GameEngineController.getInstance().getMapController().deleteMovement(
                        caravan.getCaravanId(), MilitaryActionType.CARAVAN);
                removeCaravan(caravan);
                // Notifies the current screen directly when it listens for trade deal updates.
                if (GameEngineController.getContext() instanceof TradeDealsUpdated) {
                    ((TradeDealsUpdated) GameEngineController.getContext()).tradeDealsUpdated();
                }
            }

            GameEngineController.getInstance().getMessagesController().addMessage(
                    new InfoMessage(res, plunder, false));
        }
    }

    /**
     * Walks the list from the end because attackCaravan, endZeroDay and removeCaravan can remove
     * the current caravan; going backwards keeps the indexes of caravans not yet visited valid. A
     * caravan removed by an attack is skipped for the rest of this pass.
     */
    @Override
    public synchronized void dayChangedEvent(Date date) {
        int i = caravanList.size() - 1;
        while (i >= 0) {
            Caravan currentCaravan = caravanList.get(i);
            // An attack is due when its counter has reached zero and the caravan has not returned
            // (daysLeft -1); otherwise a positive counter is decremented.
            if (currentCaravan.getAttackType() != 0 &&
                    currentCaravan.getDaysLeftToCheck() == 0 && currentCaravan.getDaysLeft() >= 0) {
                attackCaravan(currentCaravan, currentCaravan.getAttackType());
                if (!caravanList.contains(currentCaravan)) {
                    i--;
                    continue;
                }
            } else if (currentCaravan.getDaysLeftToCheck() > 0 && currentCaravan.getDaysLeft() >= 0) {
                currentCaravan.daysLeftToCheckDec();
            }

            KievanLog.log("CaravanController dayChangedEvent(): Caravan days left: " + currentCaravan.getDaysLeft());

            // Arrival happens on the step that would reach zero: a caravan starting with 3 days
            // goes 3 to 2, then 2 to 1, and on the third day change endZeroDay runs and marks it
            // -1. Returned caravans also reach endZeroDay, which returns at once for them.
            if (currentCaravan.getDaysLeft() <= 1) {
                endZeroDay(currentCaravan);
            } else if (currentCaravan.getDaysLeft() > 0) {
                currentCaravan.daysDec();
                // The movement is updated under the same type createMilitaryAction gave it;
                // isTrade 1 and any other value use CARAVAN.
                MilitaryActionType updateType;
                if (currentCaravan.getIsTrade() == 2) {
                    updateType = MilitaryActionType.PARLEY_CARAVAN;
                } else if (currentCaravan.getIsTrade() == 3) {
                    updateType = MilitaryActionType.ROBBERY_CARAVAN;
                } else if (currentCaravan.getIsTrade() == 4) {
                    updateType = MilitaryActionType.HELP_CARAVAN;
                } else {
                    updateType = MilitaryActionType.CARAVAN;
                }
                GameEngineController.getInstance().getMapController().updateMovement(
                        currentCaravan.getCaravanId(), updateType, currentCaravan.getDaysLeft());
            }

            // Removes returned caravans whose message binding has since been cleared.
            if (currentCaravan.getDaysLeft() < 0 && !currentCaravan.isBindToMessage()) {
                removeCaravan(currentCaravan);
            }
            i--;
        }
    }

    /**
     * A caravan bound to a message stays in both the list and the repository until something
     * clears the binding, such as boundedMessageDeleted.
     */
    public void removeCaravan(Caravan caravan) {
        if (!caravan.isBindToMessage()) {
            repository.deleteInTransaction(caravan);
            this.caravanList.remove(caravan);
        }
    }

    public void endZeroDay(Caravan caravan) {
        // The null and -1 guard makes repeat calls do nothing, and setting -1 first marks the
        // caravan as returned before its cargo is credited.
        if (caravan == null || caravan.getDaysLeft() == -1) {
            return;
        }

        KievanLog.main("CaravanController -> caravan returned");

        caravan.setDaysLeft(-1);

        PlayerCountry playerCountry = PlayerCountry.getInstance();

        // Each resource bucket is added to the player's matching bucket and persisted with its own
        // repository.
        MilitaryResources currentMilitaryResources = playerCountry.getMilitaryResources();
        currentMilitaryResources.addResources(caravan.getMilitaryResources());
        MilitaryResourcesRepository militaryResourcesRepository = new MilitaryResourcesRepository();
        militaryResourcesRepository.update(currentMilitaryResources);

        FossilResources currentFossilResources = playerCountry.getFossilResources();
        currentFossilResources.addResources(caravan.getFossilResources());
        FossilResourcesRepository fossilResourcesRepository = new FossilResourcesRepository();
        fossilResourcesRepository.update(currentFossilResources);

        DomesticResources currentDomesticResources = playerCountry.getDomesticResources();
        currentDomesticResources.addResources(caravan.getDomesticResources());
        DomesticResourcesRepository domesticResourcesRepository = new DomesticResourcesRepository();
        domesticResourcesRepository.update(currentDomesticResources);

        // Returned ships come back as warships; gems are credited without a check on their amount.
        if (caravan.getReturnedShips() > 0) {
            playerCountry.addArmyUnitByType(ArmyUnitType.WARSHIP, new BigDecimal(caravan.getReturnedShips()));
        }

        BigDecimal gems = new BigDecimal(caravan.getGems());
        playerCountry.addResourcesByType(IndustryType.GEMS, gems);

        new PlayerCountryRepository().update(playerCountry);

        // Gold is kept on the caravan as a string and is parsed here before being credited.
        BigDecimal gold = new BigDecimal(caravan.getGoldResources());
        PlayerCountry.getInstance().addResourcesByType(OtherResourceType.GOLD, gold);

        // Persists the -1 so that a caravan kept alive by a message is stored as returned.
        new CaravanRepository().update(caravan);

        // The movement's type is not stored on the caravan, so deletion is tried under each type
        // it could have been drawn with; robbery caravans use ROBBERY_CARAVAN in place of CARAVAN.
        GameEngineController.getInstance().getMapController().deleteMovement(
                caravan.getCaravanId(), (caravan.getIsTrade() == 3) ?
                        MilitaryActionType.ROBBERY_CARAVAN : MilitaryActionType.CARAVAN);
        GameEngineController.getInstance().getMapController().deleteMovement(
                caravan.getCaravanId(), MilitaryActionType.PARLEY_CARAVAN);
        GameEngineController.getInstance().getMapController().deleteMovement(
                caravan.getCaravanId(), MilitaryActionType.HELP_CARAVAN);

        // A trade deal linked to this caravan produces a news item carrying the amount and an
        // inline icon tag built from the resource's drawable entry name.
        TradeDeal tradeDeal = TradeController.getInstance().getTradeByCaravanId(caravan.getCaravanId());
        String res = tradeDeal != null ? GameEngineController.getString(R.string.news_goods_arrived,
                NumberHelp.get(Long.valueOf(tradeDeal.getAmount().longValue()))) + "[img src=" +
                GameEngineController.getContext().getResources().getResourceEntryName(
                        IconFactory.getResourceTrade(tradeDeal.getResType())) + "/]" : "";
        if (tradeDeal != null) {
            NewsController.getInstance().addNews(res,
                    116, tradeDeal.getAmount().longValue());
        }

        // A nonzero invasion id is replaced by -1 and saved.
        if (caravan.getInvasionId() != 0) {
            caravan.setInvasionId(-1);
            DatabaseHelper.update(caravan);
        }

        // Does nothing while the caravan is bound to a message; afterwards the movement dialog,
        // trade and military listeners and, on the UI thread, the current activity's toolbar are
        // refreshed.
        removeCaravan(caravan);

        CalendarController.getInstance().updateMovementOnMapDialog();
        UpdatesListener.update(TradeDealsUpdated.class);
        UpdatesListener.update(MilitaryActionsUpdated.class);

        GameEngineController.runOnUiThread(() -> {
            if (GameEngineController.getContext() instanceof BaseActivity) {
                ((BaseActivity) GameEngineController.getContext()).updateSelectedAdditionalToolbar();
            }
        });
    }

    /**
     * Called when the message bound to caravanId goes away: a returned caravan is removed now,
     * while a travelling one is only unbound so it is removed after arrival. Only the first
     * caravan with that id is handled.
     */
    public void boundedMessageDeleted(int caravanId) {
        for (int i = 0; i < caravanList.size(); i++) {
            Caravan caravan = caravanList.get(i);
            if (caravan.getCaravanId() == caravanId) {
                if (caravan.getDaysLeft() == -1) {
                    removeCaravan(caravan);
                } else {
                    caravan.setBindToMessage(false);
                }
                return;
            }
        }
    }

    /**
     * Clears the current list before swapping in the given one, so anyone still holding the list
     * from getCaravanList sees it empty; the new list is used as passed, without copying or
     * saving.
     */
    public void resetCaravanList(List<Caravan> caravanList) {
        this.caravanList.clear();
        this.caravanList = caravanList;
    }

}
