package com.garvavo.kievanrus.factories;

import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.TradeRates;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.RandomHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Prices of one unit of each good, in gold. Goods are named by their building type constant,
 * e.g. "BREAD", "IRON_MINE" or "SWORD". The base buy prices hold for the whole world; every
 * country trades at its own rates, drawn once around them by createTradeRates. Selling brings
 * SELL_RATIO of the buying price.
 */
public class TradeRatesFactory {

    private static final BigDecimal SELL_RATIO = new BigDecimal("0.8");
    private static final double MIN_COUNTRY_RATE = 0.8;
    private static final double MAX_COUNTRY_RATE = 1.2;

    public BigDecimal getBuyPriceForType(String type) {
        for (FossilBuildingType fossil : FossilBuildingType.values()) {
            if (fossil.name().equals(type)) {
                return getBuyPrice(fossil);
            }
        }
        for (DomesticBuildingType domestic : DomesticBuildingType.values()) {
            if (domestic.name().equals(type)) {
                return getBuyPrice(domestic);
            }
        }
        for (MilitaryBuildingType military : MilitaryBuildingType.values()) {
            if (military.name().equals(type)) {
                return getBuyPrice(military);
            }
        }
        // Callers divide by the price, so an unknown good costs 1 rather than 0.
        KievanLog.error("TradeRatesFactory -> getBuyPriceForType(): unknown type " + type);
        return BigDecimal.ONE;
    }

    public BigDecimal getSellPriceForType(String type) {
        return sell(getBuyPriceForType(type));
    }

    /**
     * The country's own rate; the base price for gold and for a country without rates.
     */
    public BigDecimal getCountryBuyPriceForType(Country country, String type) {
        TradeRates rates = country == null ? null : country.getTradeRatesNew();
        if (rates != null) {
            for (FossilBuildingType fossil : FossilBuildingType.values()) {
                if (fossil != FossilBuildingType.GOLD_MINE && fossil.name().equals(type)) {
                    return rates.getFossil().getAmountByType(fossil);
                }
            }
            for (DomesticBuildingType domestic : DomesticBuildingType.values()) {
                if (domestic.name().equals(type)) {
                    return rates.getDomestic().getAmountByType(domestic);
                }
            }
            for (MilitaryBuildingType military : MilitaryBuildingType.values()) {
                if (military.name().equals(type)) {
                    return rates.getMilitary().getAmountByType(military);
                }
            }
        }
        return getBuyPriceForType(type);
    }

    public BigDecimal getCountrySellPriceForType(Country country, String type) {
        return sell(getCountryBuyPriceForType(country, type));
    }

    /**
     * A new country's rates: each good's base buy price times a random 0.8 to 1.2, to cents.
     */
    public TradeRates createTradeRates() {
        TradeRates rates = new TradeRates();
        for (FossilBuildingType fossil : FossilBuildingType.values()) {
            if (fossil != FossilBuildingType.GOLD_MINE) {
                rates.getFossil().setAmountByType(fossil, countryRate(getBuyPrice(fossil)));
            }
        }
        for (DomesticBuildingType domestic : DomesticBuildingType.values()) {
            rates.getDomestic().setAmountByType(domestic, countryRate(getBuyPrice(domestic)));
        }
        for (MilitaryBuildingType military : MilitaryBuildingType.values()) {
            rates.getMilitary().setAmountByType(military, countryRate(getBuyPrice(military)));
        }
        return rates;
    }

    private BigDecimal countryRate(BigDecimal basePrice) {
        return basePrice.multiply(BigDecimal.valueOf(RandomHelper.randomBetween(MIN_COUNTRY_RATE, MAX_COUNTRY_RATE)))
                .setScale(2, RoundingMode.HALF_UP);
    }

    private BigDecimal sell(BigDecimal buyPrice) {
        return buyPrice.multiply(SELL_RATIO).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Gold is the currency itself.
     */
    private BigDecimal getBuyPrice(FossilBuildingType type) {
        switch (type) {
            case IRON_MINE:
                return new BigDecimal("2.00");
            case COPPER_MINE:
                return new BigDecimal("2.50");
            case PLUMBUM_MINE:
                return new BigDecimal("2.00");
            case SAWMILL:
                return new BigDecimal("0.50");
            case QUARRY:
                return new BigDecimal("0.60");
            default:
                return BigDecimal.ONE;
        }
    }

    /**
     * Goods whose workshops cost more to build and make less per day are dearer.
     */
    private BigDecimal getBuyPrice(DomesticBuildingType type) {
        switch (type) {
            case WHEAT:
                return new BigDecimal("1.00");
            case BREAD:
            case FLOUR:
                return new BigDecimal("1.50");
            case SALT:
            case MEAT:
                return new BigDecimal("2.00");
            case CLOTHES:
            case COWS:
                return new BigDecimal("3.00");
            case SHEEP:
                return new BigDecimal("3.50");
            case HORSES:
                return new BigDecimal("4.00");
            case HATS:
                return new BigDecimal("4.50");
            case FUR:
                return new BigDecimal("5.00");
            default:
                return new BigDecimal("6.00");
        }
    }

    /**
     * The price of the raw materials one piece is made of.
     */
    private BigDecimal getBuyPrice(MilitaryBuildingType type) {
        BigDecimal price = BigDecimal.ZERO;
        for (FossilBuildingType material : FossilBuildingType.values()) {
            if (material != FossilBuildingType.GOLD_MINE) {
                price = price.add(getBuyPrice(material).multiply(new BigDecimal(MilitaryBuildFactory.getResByType(type, material))));
            }
        }
        return price.setScale(2, RoundingMode.HALF_UP);
    }
}
