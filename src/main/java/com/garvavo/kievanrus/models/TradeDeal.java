package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.interfaces.Savable;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * A purchase (buySell 1) or sale (buySell 0) of a resource with a country, or with no country
 * (countryId -1). A deal stays in the trade list for DAYS_SHOWN days. A purchase travels with
 * the caravan caravanId and arrives on dateOfReceipt. Rows of TRADE_DEALS are matched by dealId.
 */
public class TradeDeal implements Savable {
    private static final int DAYS_SHOWN = 180;

    private int dealId;
    private int buySell;
    private int countryId;
    private String resType;
    private BigDecimal amount;
    private BigDecimal price;
    private int daysLeft = DAYS_SHOWN;
    private String dateOfReceipt;
    private int caravanId;

    public TradeDeal() {
    }

    public TradeDeal(int buySell, int countryId, String resType, BigDecimal amount, BigDecimal price,
                     String dateOfReceipt, int caravanId) {
        this.buySell = buySell;
        this.countryId = countryId;
        this.resType = resType;
        this.amount = amount;
        this.price = price;
        this.dateOfReceipt = dateOfReceipt;
        this.caravanId = caravanId;
    }

    public int getDealId() {
        return dealId;
    }

    public void setDealId(int dealId) {
        this.dealId = dealId;
    }

    public int getBuySell() {
        return buySell;
    }

    public int getCountryId() {
        return countryId;
    }

    public String getResType() {
        return resType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public int getDaysLeft() {
        return daysLeft;
    }

    public void setDaysLeft(int daysLeft) {
        this.daysLeft = daysLeft;
    }

    /**
     * One day less in the trade list.
     */
    public void decDays() {
        daysLeft--;
    }

    public String getDateOfReceipt() {
        return dateOfReceipt;
    }

    public void setDateOfReceipt(String dateOfReceipt) {
        this.dateOfReceipt = dateOfReceipt;
    }

    public int getCaravanId() {
        return caravanId;
    }

    @Override
    public String getUpdateString() {
        return String.format(Locale.US,
                "UPDATE TRADE_DEALS SET  DAYS_LEFT = %d, DATE_OF_RECEIPT = '%s' WHERE DEAL_ID = %d",
                this.daysLeft,
                this.dateOfReceipt,
                this.dealId);
    }
}
