package com.garvavo.kievanrus.models;

import java.math.BigDecimal;

/**
 * One resource and its amount in a trade cart or a reward list. nameType is the resource's type
 * name (a building type, GOLD, GEMS ...).
 */
public class ParleyTradeItem {
    private String nameType;
    private BigDecimal ammount;

    public ParleyTradeItem() {
    }

    public ParleyTradeItem(String nameType, BigDecimal ammount) {
        this.nameType = nameType;
        this.ammount = ammount;
    }

    public String getNameType() {
        return nameType;
    }

    public void setNameType(String nameType) {
        this.nameType = nameType;
    }

    public BigDecimal getAmmount() {
        return ammount;
    }

    public void setAmmount(BigDecimal ammount) {
        this.ammount = ammount;
    }
}
