/*
 * Holds the data of one newspaper article and builds the SQL that writes its changing state back.
 * The full constructor sets every field at once. Afterwards only active and days have setters, so
 * those two are the only values the object can change. getUpdateString reads them at call time and
 * matches the row by newsId. The no-arg constructor leaves every int at 0 and every reference
 * null, so an update built from such an object targets NEWS_ID 0.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.LawEconomicType;
import com.garvavo.kievanrus.enums.LawMilitaryType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.NewspaperNewsType;
import com.garvavo.kievanrus.interfaces.Savable;

import java.util.Locale;

/**
 * One newspaper article about other countries. Only the fields its type needs are set; the goods
 * and law types are null otherwise. active is 1 while it is shown, and days counts its age. Rows
 * of NEWSPAPER are matched by newsId.
 */
public class NewspaperNews implements Savable {
    /**
     * Key of the row in the update's WHERE clause; it has no setter, so only the full constructor
     * sets it.
     */
    private int newsId;
    private int active;
    private int category;
    /**
     * The type decides which of the optional goods, law and date fields below carry a value.
     */
    private NewspaperNewsType type;
    /**
     * Written back with active on every update, so an age changed by setDays survives only once
     * getUpdateString is run.
     */
    private int days;
    private int countryOneId;
    private int countryTwoId;
    /**
     * Of the three goods types, the article's type needs at most one; the others are null.
     */
    private MilitaryBuildingType militaryGoodsType;
    private FossilBuildingType fossilGoodsType;
    private DomesticBuildingType domesticGoodsType;
    /**
     * Kept as text exactly as passed; nothing here parses it.
     */
    private String peaceTreatyDate;
    private int goodsAmount;
    /**
     * Like the goods types, one law type or neither is set, and the unused one is null.
     */
    private LawMilitaryType militaryLawType;
    private LawEconomicType economicLawType;

    public NewspaperNews() {
    }

    /**
     * Copies every argument as given, with no checks; null is expected for the fields the type
     * does not use.
     */
    public NewspaperNews(int newsId, int active, int category, NewspaperNewsType type, int days,
                         int countryOneId, int countryTwoId, MilitaryBuildingType militaryGoodsType,
                         FossilBuildingType fossilGoodsType, DomesticBuildingType domesticGoodsType,
                         String peaceTreatyDate, int goodsAmount, LawMilitaryType militaryLawType,
                         LawEconomicType economicLawType) {
        this.newsId = newsId;
        this.active = active;
        this.category = category;
        this.type = type;
        this.days = days;
        this.countryOneId = countryOneId;
        this.countryTwoId = countryTwoId;
        this.militaryGoodsType = militaryGoodsType;
        this.fossilGoodsType = fossilGoodsType;
        this.domesticGoodsType = domesticGoodsType;
        this.peaceTreatyDate = peaceTreatyDate;
        this.goodsAmount = goodsAmount;
        this.militaryLawType = militaryLawType;
        this.economicLawType = economicLawType;
    }

    public int getNewsId() {
        return newsId;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getCategory() {
        return category;
    }

    public NewspaperNewsType getType() {
        return type;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getCountryOneId() {
        return countryOneId;
    }

    public int getCountryTwoId() {
        return countryTwoId;
    }

    public MilitaryBuildingType getMilitaryGoodsType() {
        return militaryGoodsType;
    }

    public FossilBuildingType getFossilGoodsType() {
        return fossilGoodsType;
    }

    public DomesticBuildingType getDomesticGoodsType() {
        return domesticGoodsType;
    }

    public String getPeaceTreatyDate() {
        return peaceTreatyDate;
    }

    public int getGoodsAmount() {
        return goodsAmount;
    }

    public LawMilitaryType getMilitaryLawType() {
        return militaryLawType;
    }

    public LawEconomicType getEconomicLawType() {
        return economicLawType;
    }

    /**
     * Locale.US makes %d print ASCII digits on any device locale; for example active 1, days 3 and
     * newsId 7 give "UPDATE NEWSPAPER SET  ACTIVE = 1, DAYS = 3 WHERE NEWS_ID = 7".
     */
    @Override
    public String getUpdateString() {
        // Only the shown flag and the age change after an article is written.
        return String.format(Locale.US,
                "UPDATE NEWSPAPER SET  ACTIVE = %d, DAYS = %d WHERE NEWS_ID = %d",
                this.active,
                this.days,
                this.newsId);
    }
}
