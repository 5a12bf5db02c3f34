package com.garvavo.kievanrus.models;

/**
 * Display data of one shop card: the amount and price as ready text, the image and background
 * drawable ids and the badge text (empty for none).
 */
public class InAppShopMoneyItemData {
    private final String count;
    private final int imageMoney;
    private final int backgroundItem;
    private final String price;
    private final String headerText;

    public InAppShopMoneyItemData(String count, int imageMoney, int backgroundItem, String price, String headerText) {
        this.count = count;
        this.imageMoney = imageMoney;
        this.backgroundItem = backgroundItem;
        this.price = price;
        this.headerText = headerText;
    }

    public String getCount() {
        return count;
    }

    public int getImageMoney() {
        return imageMoney;
    }

    public int getBackgroundItem() {
        return backgroundItem;
    }

    public String getPrice() {
        return price;
    }

    public String getHeaderText() {
        return headerText;
    }
}
