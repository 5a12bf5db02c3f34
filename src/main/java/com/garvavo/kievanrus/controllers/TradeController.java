/*
 * Keeps the player's trade deals in one lazily created list loaded from TradeDealsRepository, and
 * runs buying, selling and offer generation against countries and the player's stock. A buy deal
 * sends a trade caravan and takes its arrival date from the distance to the country, while a sell
 * deal moves gold and goods at once. Both kinds are saved to the repository, appended to the
 * in-memory list and announced through UpdatesListener. On each day change every deal's remaining
 * days drop, and finished deals are deleted from both the list and the database. The free merchant
 * count depends on the list size and decides whether a random trade offer can be made. Static
 * helpers combine market rates with law, officer, religion and research modifiers into a price.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.CountryDistances;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.enums.ResourcesType;
import com.garvavo.kievanrus.factories.TradeRatesFactory;
import com.garvavo.kievanrus.messages.TradeOfferMessage;
import com.garvavo.kievanrus.models.Caravan;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.TradeDeal;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.DatabaseHelper;
import com.garvavo.kievanrus.repository.TradeDealsRepository;
import com.garvavo.kievanrus.updated.TradeDealsUpdated;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TradeController implements GameControllerObserver {

    /**
     * Shared instance; reset() clears it, so the next getInstance() builds a new controller and
     * reloads the deals from the repository.
     */
    private static TradeController instance;

    /**
     * Kept in insertion order, so the last element is the newest deal; the filtering getters and
     * the caravan lookup rely on this to return the newest deal first.
     */
    private List<TradeDeal> tradeDeals;

    public static TradeController getInstance() {
        if (instance == null) {
            instance = new TradeController();
        }
        return instance;
    }

    public void reset(){
        instance = null;
    }

    public List<TradeDeal> getTradeDeals() {
        return tradeDeals;
    }

    public List<TradeDeal> getBuyDeals() {
        List<TradeDeal> buyDeals = new ArrayList<>();
        for (TradeDeal tradeDeal : tradeDeals) {
            if (tradeDeal.getBuySell() == 1) {
                buyDeals.add(tradeDeal);
            }
        }
        // Deals are appended at the end, so reversing puts the newest buy deal first.
        Collections.reverse(buyDeals);

        return buyDeals;
    }

    public TradeDeal getTradeByCaravanId(int caravanId) {
        // Scanning from the end returns the most recently added deal for the caravan, or null when
        // none matches.
        for (int i = tradeDeals.size() - 1; i >= 0; i--) {
            if (tradeDeals.get(i).getCaravanId() == caravanId) {
                return tradeDeals.get(i);
            }
        }
        return null;
    }

    public List<TradeDeal> getSellDeals() {
        // Iterates over a copy of the list rather than the live field.
        List<TradeDeal> tradeDealsCopy = new ArrayList<>(tradeDeals);
        List<TradeDeal> sellDeals = new ArrayList<>();
        for (TradeDeal tradeDeal : tradeDealsCopy) {
            if (tradeDeal.getBuySell() == 0) {
                sellDeals.add(tradeDeal);
            }
        }
        Collections.reverse(sellDeals);
        return sellDeals;
    }

    private TradeController() {
        TradeDealsRepository repository = new TradeDealsRepository();
        tradeDeals = repository.listAll();
        // A null result is replaced by an empty list, so the other methods can use the list
        // without null checks.
        if (tradeDeals == null){
            tradeDeals = new ArrayList<>();
        }
    }

    public int makeBuyDeal(int countryId, String resourceType, BigDecimal quantity, BigDecimal price) {
        Country country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
        // An unknown country id returns 0 with no side effects; otherwise the method returns the
        // new caravan's id.
        if (country != null) {
            int days;
            CaravanController caravanController = GameEngineController.getInstance().getCaravanController();

            // The caravan carries the unit price: price 150 for quantity 40 gives 3.7500, and a
            // zero quantity makes the division throw ArithmeticException.
            Caravan caravan = caravanController.createTradeCaravan(
                    resourceType,
                    quantity,
                    country,
                    price.divide(quantity, 4, RoundingMode.HALF_EVEN)
            );
            caravan.setIsTrade(1);
            caravanController.sendCaravan(caravan);
            // updateCountryResources runs before the bought quantity is taken from the seller's
            // stock, so the deduction applies after that update.
            CountriesController.getInstance().updateCountryResources(country);
            country.decResourcesByType(resourceType, quantity);

            // The speed factor is 1, or 0.8 once the trade routes research is finished, and is
            // then divided by 3, giving about 0.333 or 0.267 for the distance lookup that yields
            // the travel days.
            double speedCoeff = 1;
            if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_THREE_TRADE_ROUTES)) {
                speedCoeff = 0.8;
            }
            speedCoeff = speedCoeff / 3;
            days = CountryDistances.getDistancePlayer(country.getId(), speedCoeff);


            // Buy deals are flagged 1 and carry the caravan's arrival date and caravan id, which
            // getTradeByCaravanId uses to find them.
            TradeDeal tradeDeal = new TradeDeal(1, countryId, resourceType, quantity, price,
                    caravanController.getArrivalDate(days), caravan.getCaravanId());
            tradeDeal.setDealId(generateUniqueId());
            TradeDealsRepository repository = new TradeDealsRepository();
            repository.save(tradeDeal);

            tradeDeals.add(tradeDeal);

            UpdatesListener.update(TradeDealsUpdated.class);

            return caravan.getCaravanId();
        }

        return 0;
    }

    public void makeSellDeal(int countryId, String resourceType, BigDecimal quantity, BigDecimal price) {

        Country country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
        // Id -1 means a sale with no partner country, as makeSellAllDeal uses it; any other id
        // must resolve to a country, or nothing happens.
        if (country != null || countryId == -1) {
            // Sell deals are flagged 0, with no receipt date and caravan id -1, because gold and
            // goods change hands immediately.
            TradeDeal tradeDeal = new TradeDeal(0, countryId, resourceType, quantity, price, null, -1);
            tradeDeal.setDealId(generateUniqueId());
            TradeDealsRepository repository = new TradeDealsRepository();
            repository.save(tradeDeal);

            tradeDeals.add(tradeDeal);

            // The player gets the full price in gold and loses the sold quantity at once.
            PlayerCountry.getInstance().addResourcesByType(OtherResourceType.GOLD, price);
            PlayerCountry.getInstance().decResourcesByType(resourceType, quantity);
            if (country != null) {
                // The partner receives only part of the goods, a random factor between 0.1 and 0.5
                // rounded to a whole number: selling 100 with a factor of 0.3 adds 30.
                country.addResourcesByType(resourceType,
                        quantity
                        .multiply(new BigDecimal(RandomHelper.randomBetween(0.1, 0.5)))
                        .setScale(0, RoundingMode.HALF_EVEN)
                );
            }

            UpdatesListener.update(TradeDealsUpdated.class);
        }
    }

    public void makeSellAllDeal() {

        // Sells the whole stock of every domestic, fossil and military resource the player holds
        // at least 1 unit of, at 65 percent of the market sell rate and with no partner country.
        // Each type becomes a separate deal: 200 units at rate 2 fetch 260 gold.
        BigDecimal quantityAll, price;
        TradeRatesFactory tr = new TradeRatesFactory();
        DomesticBuildingType[] domesticBuildingTypes = DomesticBuildingType.values();
        for (DomesticBuildingType br : domesticBuildingTypes) {
            quantityAll = PlayerCountry.getInstance().getDomesticResources().getAmountByType(br);
            if (quantityAll.compareTo(BigDecimal.ONE) >= 0) {
                price = quantityAll.multiply(tr.getSellPriceForType(br.toString())).multiply(BigDecimal.valueOf(0.65));
                makeSellDeal(-1, br.toString(), quantityAll, price);
            }
        }
        FossilBuildingType[] fossilBuildingTypes = FossilBuildingType.values();
        for (FossilBuildingType fr : fossilBuildingTypes) {
            quantityAll = PlayerCountry.getInstance().getFossilResources().getAmountByType(fr);
            if (quantityAll.compareTo(BigDecimal.ONE) >= 0) {
                price = quantityAll.multiply(tr.getSellPriceForType(fr.toString())).multiply(BigDecimal.valueOf(0.65));
                makeSellDeal(-1, fr.toString(), quantityAll, price);
            }
        }
        MilitaryBuildingType[] militaryBuildingTypes = MilitaryBuildingType.values();
        for (MilitaryBuildingType mil : militaryBuildingTypes) {
            quantityAll = PlayerCountry.getInstance().getMilitaryResources().getAmountByType(mil);
            if (quantityAll.compareTo(BigDecimal.ONE) >= 0) {
                price = quantityAll.multiply(tr.getSellPriceForType(mil.toString())).multiply(BigDecimal.valueOf(0.65));
                makeSellDeal(-1, mil.toString(), quantityAll, price);
            }
        }
    }

    /**
     * @return generates and returns unique id
     */
    public int generateUniqueId() {
        // Draws ids with RandomHelper.randomBetween(1, 1000) until one matches no deal in the
        // current list; ids of deleted deals can therefore be reused.
        int id;
        do {
            id = RandomHelper.randomBetween(1, 1000);
        } while (idNotUnique(id));

        return id;
    }

    private boolean idNotUnique(int id) {
        boolean notUnique = false;
        for (int i = 0; i < tradeDeals.size(); i++) {
            if (id == tradeDeals.get(i).getDealId()) {
                notUnique = true;
                break;
            }
        }
        return notUnique;
    }

    public BigInteger getFreeMerchants() {
        // Counts 10 merchants per deal: the merchant count, truncated to an integer, minus ten per
        // deal and floored at zero. 125 merchants with 3 deals leave 95.
        return PlayerCountry.getInstance()
                .getSegmentByType(PopulationSegmentType.MERCHANTS)
                .getCount()
                .toBigInteger()
                .subtract(new BigInteger(String.valueOf(tradeDeals.size() * 10)))
                .max(BigInteger.ZERO);
    }

    public void updateTradeDate() {
        TradeDeal tradeDeal;
        for (int i = tradeDeals.size() - 1; i >= 0; i--) {
            tradeDeal = tradeDeals.get(i);
            // Deals with no partner country (id -1) have no travel time and are skipped.
            if (tradeDeal.getCountryId() != -1) {
                // Travel time is the distance table entry divided by 3 and truncated, with a
                // minimum of 1; the receipt offset is that time minus 180 plus the days left. A
                // distance of 30 gives 10, and with 175 days left the offset passed to
                // getFormatTime is 5.
                double speed = CountryDistances.distances[tradeDeal.getCountryId()][PlayerCountry.getInstance().getId()];
                speed = speed / 3;
                double res = speed >= 1 ? (int) speed : 1;
                int days = (int) (res - 180 + tradeDeal.getDaysLeft());
                String date = CalendarController.getInstance().getFormatTime(days);
                tradeDeal.setDateOfReceipt(date);
                // The new date is written to the TRADE_DEALS row as well as to the in-memory deal.
                DatabaseHelper.update(String.format(Locale.US, "UPDATE TRADE_DEALS SET  DATE_OF_RECEIPT = '%s' WHERE DEAL_ID = %d", date, tradeDeal.getDealId()));
            }
        }
    }

    /**
     * Synchronized, so two calls on the same controller cannot run the countdown at the same time.
     * Iterating backwards lets remove(i) run without skipping a deal, and each deal whose days
     * left reach 0 or below is deleted from the database and the list. Listeners are notified only
     * when at least one deal was removed.
     */
    @Override
    public synchronized void dayChangedEvent(Date date) {
        if (tradeDeals != null) {
            int tempSize = tradeDeals.size();
            for (int i = tradeDeals.size() - 1; i >= 0; i--) {
                tradeDeals.get(i).decDays();
                if (tradeDeals.get(i).getDaysLeft() <= 0) {
                    TradeDealsRepository repository = new TradeDealsRepository();
                    repository.delete(tradeDeals.get(i).getDealId());
                    tradeDeals.remove(i);
                }
            }
            if (tempSize != tradeDeals.size()) {
                UpdatesListener.update(TradeDealsUpdated.class);
            }
        }
    }

    public boolean makeRandomTradeOffer() {
        // An offer needs at least 10 free merchants, which is the number one more deal would use.
        if (GameEngineController.getInstance().getTradeController().getFreeMerchants().compareTo(new BigInteger("10")) < 0) {
            return false;
        }
        List<Country> countries = GameEngineController.getInstance().getCountriesController().getNonBarbarianCountries();
        List<Country> tradeAgreements = new ArrayList<>();

        for (Country country : countries) {
            DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(country.getId());
            // Only countries that have a trade agreement and whose agreement request days are 0
            // qualify.
            if (diplomacyAssets.getHasTradeAgreement() == 1) {
                if (diplomacyAssets.getTradeAgreementRequestDays() == 0) {
                    tradeAgreements.add(country);
                }
            }
        }
        if (tradeAgreements.isEmpty()) {
            return false;
        }

        Country randomCountry = tradeAgreements.get(RandomHelper.randomBetween(0, tradeAgreements.size() - 1));
        CountriesController.getInstance().updateCountryResources(randomCountry);

        List<Enum> resources = new ArrayList<>();

        for (int i = 0; i < ResourcesType.size(); i++) {

            // While the munition embargo is on, any resource whose name matches a military
            // building type, ignoring case, is skipped.
            if (GameEngineController.getInstance().getMeetingsController().getEmbargoMunitionTrade()) {
                boolean munition = false;
                for (int j = 0; j < MilitaryBuildingType.values().length; j++) {
                    if (ResourcesType.get(i).equalsIgnoreCase(String.valueOf(MilitaryBuildingType.values()[j]))) {
                        munition = true;
                    }
                }
                if (munition) {
                    continue;
                }
            }
            // A resource qualifies when the country holds at least 1 unit of it; the lookup uses
            // the string name, and the raw enum is kept for the offer.
            if (randomCountry.getResourcesByType(ResourcesType.get(i)).compareTo(BigDecimal.ONE) >= 0) {
                resources.add(ResourcesType.getRaw(i));
            }
        }

        if (resources.size() == 0) {
            return false;
        }

        Enum type = resources.get(RandomHelper.randomBetween(0, resources.size() - 1));
        // The amount is drawn between 1 and the country's stock, rounded, and then raised to at
        // least 1000, so a country holding 300 units still offers 1000.
        BigDecimal amount = RandomHelper.randomBetween(BigDecimal.ONE, randomCountry.getResourcesByType(String.valueOf(type))).setScale(0, RoundingMode.HALF_UP);
        if (amount.compareTo(new BigDecimal(1000)) < 0) {
            amount = new BigDecimal(1000);
        }

        // This only adds an offer message and creates no deal; true means the message was added.
        TradeOfferMessage message = new TradeOfferMessage(randomCountry, amount, String.valueOf(type));
        GameEngineController.getInstance().getMessagesController().addMessage(message);
        return true;
    }

    /**
     * Returns price for resource of specified type in specified quantity considering all bonuses
     * which player has while buying or selling
     *
     * @param country      - country to trade with
     * @param resourceType - type of the item to buy or sell
     * @param quantity     - number of items
     * @param buying       - if true it is selling if false it is buying
     * @return price for resource of specified type and quantity
     */
    public static BigDecimal calculatePrice(Country country, String resourceType, BigDecimal quantity, boolean buying) {
        // With buying true, the country's sell rate and the sell bonus apply; otherwise its buy
        // rate and the buy bonus. abs() keeps the result non-negative even if a modifier is
        // negative.
        TradeRatesFactory tradeRatesFactory = new TradeRatesFactory();
        BigDecimal basePrice = buying
                ? quantity.multiply(tradeRatesFactory.getCountrySellPriceForType(country, resourceType))
                : quantity.multiply(tradeRatesFactory.getCountryBuyPriceForType(country, resourceType));
        return basePrice.multiply(calculateBonusPrice(buying)).abs();
    }

    private static BigDecimal calculateBonusPrice(boolean buying) {
        if (buying) {
            return calculateSellBonusPrice();
        }
        return calculateBuyBonusPrice();
    }

    /**
     * Multiplies the law, officer and religion sell coefficients, then multiplies by 1.1 once the
     * added-value research is finished; with all three at 1 the result is 1.1. new BigDecimal(1.1)
     * takes the exact binary value of the double, so the result has many decimal places.
     */
    public static BigDecimal calculateSellBonusPrice() {
        LawsController lawsController = LawsController.getInstance();
        OfficersController officersController = OfficersController.getInstance();
        ReligionController religionController = GameEngineController.getInstance().getReligionController();

        BigDecimal basePrice = BigDecimal.ONE;

        // apply coefficient from laws
        basePrice = basePrice.multiply(lawsController.getBasePriceSellCoeff());
        // apply coefficient from officers
        basePrice = basePrice.multiply(officersController.getBasePriceSellCoeff());
        basePrice = basePrice.multiply(religionController.getBasePriceSellCoeff());

        // apply modifier from research milestone
        if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_ONE_ADDED_VALUE)) {
            basePrice = basePrice.multiply(new BigDecimal(1.1));
        }

        return basePrice;
    }

    /**
     * Here the officer coefficient works as a discount: its excess over 1 is subtracted as a share
     * of the law-adjusted value. Laws 1 and officers 1.2 give 1 - 0.2 = 0.8, and the experienced
     * merchants research multiplies that by 0.9 to 0.72. No religion factor applies on this side.
     */
    public static BigDecimal calculateBuyBonusPrice() {
        LawsController lawsController = LawsController.getInstance();
        OfficersController officersController = OfficersController.getInstance();

        BigDecimal basePrice = BigDecimal.ONE;

        // apply coefficient from laws
        basePrice = basePrice.multiply(lawsController.getBasePriceBuyCoeff());
        // apply coefficient from officers
        BigDecimal coeff = officersController.getBasePriceBuyCoeff().subtract(BigDecimal.ONE);
        basePrice = basePrice.subtract(basePrice.multiply(coeff));

        // apply modifier from research milestone
        if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_TWO_EXPERIENCED_MERCHANTS)) {
            basePrice = basePrice.multiply(new BigDecimal(0.9));
        }

        return basePrice;
    }
}
