/*
 * Holds the player's diplomatic state with one country as plain fields, with a copy constructor
 * and getter and setter pairs. DiplomacyAssets extends it and reads these protected fields
 * directly when it builds its UPDATE statement, so any field added here needs a matching column
 * there and in the copy constructor. Field initializers set the blank state; the copy constructor
 * then overwrites every field.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.utils.DateFormatHelper;

import java.util.Date;

/**
 * The diplomatic state between the player and one country, as written to the cloud save. The
 * has* fields are 1 or 0; requestedProductType is 0 for no request, else 1 to 3 for the product
 * group of the country's request. A blank record has no agreements and a parley end date long past.
 */
public class DiplomacyAssetsDecoder {
    /**
     * The country id. It is protected so DiplomacyAssets can expose it as getCountryId and write
     * it into the WHERE clause.
     */
    protected int cId;
    protected int hasEmbassy;
    protected int embassyBuildDays;
    protected int peaceTreatyTerm;
    protected int peaceTreatyRequestDays;
    protected int hasTradeAgreement;
    protected int tradeAgreementRequestDays;
    protected int peaceTreatyTotalDays;
    protected int tradeAgreementTotalDays;
    protected int requestedProductType;
    /**
     * A long, unlike the other numeric fields, so a requested amount can go past the int range.
     */
    protected long requestedProductAmount;
    /**
     * These three stay null until a request sets them, and DiplomacyAssets writes a null one out
     * as the text null.
     */
    protected MilitaryBuildingType requestedMilitaryProduct;
    protected FossilBuildingType requestedFossilProduct;
    protected DomesticBuildingType requestedDomesticProduct;
    /**
     * A boolean, unlike the int has* flags; DiplomacyAssets turns it into 1 or 0 when saving.
     */
    protected boolean angryCountry;
    /**
     * Parsed again for each new instance, so two blank records do not share one Date object.
     */
    protected Date endDayParley = DateFormatHelper.parseDateCountryUpdate("01.01.101");
    protected int hasDefensiveAlliance;
    protected int defensiveAllianceRequestDays;
    protected int defensiveAllianceTotalDays;
    protected int hasResearchContract;
    /**
     * Starts empty rather than null, so a blank record's UPDATE writes empty quotes and not the
     * word null.
     */
    protected String dateAskHelpFromBot = "";

    /**
     * Leaves the blank state given by the field initializers.
     */
    public DiplomacyAssetsDecoder() {
    }

    /**
     * A shallow copy: the Date and the enum values are shared with the source, so a change to the
     * source's endDayParley Date also shows here. A null argument throws a NullPointerException on
     * the first field read.
     */
    public DiplomacyAssetsDecoder(DiplomacyAssetsDecoder assets) {
        this.cId = assets.cId;
        this.hasEmbassy = assets.hasEmbassy;
        this.embassyBuildDays = assets.embassyBuildDays;
        this.peaceTreatyTerm = assets.peaceTreatyTerm;
        this.peaceTreatyRequestDays = assets.peaceTreatyRequestDays;
        this.hasTradeAgreement = assets.hasTradeAgreement;
        this.tradeAgreementRequestDays = assets.tradeAgreementRequestDays;
        this.peaceTreatyTotalDays = assets.peaceTreatyTotalDays;
        this.tradeAgreementTotalDays = assets.tradeAgreementTotalDays;
        this.requestedProductType = assets.requestedProductType;
        this.requestedProductAmount = assets.requestedProductAmount;
        this.requestedMilitaryProduct = assets.requestedMilitaryProduct;
        this.requestedFossilProduct = assets.requestedFossilProduct;
        this.requestedDomesticProduct = assets.requestedDomesticProduct;
        this.angryCountry = assets.angryCountry;
        this.endDayParley = assets.endDayParley;
        this.hasDefensiveAlliance = assets.hasDefensiveAlliance;
        this.defensiveAllianceRequestDays = assets.defensiveAllianceRequestDays;
        this.defensiveAllianceTotalDays = assets.defensiveAllianceTotalDays;
        this.hasResearchContract = assets.hasResearchContract;
        this.dateAskHelpFromBot = assets.dateAskHelpFromBot;
    }

    /**
     * The country id.
     */
    public int getcId() {
        return cId;
    }

    public void setcId(int cId) {
        this.cId = cId;
    }

    public int getHasEmbassy() {
        return hasEmbassy;
    }

    /**
     * There is no range check; the 1 or 0 rule is up to callers, and DiplomacyAssets writes
     * whatever int is stored.
     */
    public void setHasEmbassy(int hasEmbassy) {
        this.hasEmbassy = hasEmbassy;
    }

    public int getEmbassyBuildDays() {
        return embassyBuildDays;
    }

    public void setEmbassyBuildDays(int embassyBuildDays) {
        this.embassyBuildDays = embassyBuildDays;
    }

    public int getPeaceTreatyTerm() {
        return peaceTreatyTerm;
    }

    public void setPeaceTreatyTerm(int peaceTreatyTerm) {
        this.peaceTreatyTerm = peaceTreatyTerm;
    }

    public int getPeaceTreatyRequestDays() {
        return peaceTreatyRequestDays;
    }

    public void setPeaceTreatyRequestDays(int peaceTreatyRequestDays) {
        this.peaceTreatyRequestDays = peaceTreatyRequestDays;
    }

    public int getHasTradeAgreement() {
        return hasTradeAgreement;
    }

    public void setHasTradeAgreement(int hasTradeAgreement) {
        this.hasTradeAgreement = hasTradeAgreement;
    }

    public int getTradeAgreementRequestDays() {
        return tradeAgreementRequestDays;
    }

    public void setTradeAgreementRequestDays(int tradeAgreementRequestDays) {
        this.tradeAgreementRequestDays = tradeAgreementRequestDays;
    }

    public int getPeaceTreatyTotalDays() {
        return peaceTreatyTotalDays;
    }

    public void setPeaceTreatyTotalDays(int peaceTreatyTotalDays) {
        this.peaceTreatyTotalDays = peaceTreatyTotalDays;
    }

    public int getTradeAgreementTotalDays() {
        return tradeAgreementTotalDays;
    }

    public void setTradeAgreementTotalDays(int tradeAgreementTotalDays) {
        this.tradeAgreementTotalDays = tradeAgreementTotalDays;
    }

    public int getRequestedProductType() {
        return requestedProductType;
    }

    /**
     * This value is not checked against its documented range, nor against which of the three
     * requested product fields is set.
     */
    public void setRequestedProductType(int requestedProductType) {
        this.requestedProductType = requestedProductType;
    }

    public long getRequestedProductAmount() {
        return requestedProductAmount;
    }

    /**
     * No check for negative values.
     */
    public void setRequestedProductAmount(long requestedProductAmount) {
        this.requestedProductAmount = requestedProductAmount;
    }

    public MilitaryBuildingType getRequestedMilitaryProduct() {
        return requestedMilitaryProduct;
    }

    public void setRequestedMilitaryProduct(MilitaryBuildingType requestedMilitaryProduct) {
        this.requestedMilitaryProduct = requestedMilitaryProduct;
    }

    public FossilBuildingType getRequestedFossilProduct() {
        return requestedFossilProduct;
    }

    public void setRequestedFossilProduct(FossilBuildingType requestedFossilProduct) {
        this.requestedFossilProduct = requestedFossilProduct;
    }

    public DomesticBuildingType getRequestedDomesticProduct() {
        return requestedDomesticProduct;
    }

    public void setRequestedDomesticProduct(DomesticBuildingType requestedDomesticProduct) {
        this.requestedDomesticProduct = requestedDomesticProduct;
    }

    public boolean isAngryCountry() {
        return angryCountry;
    }

    public void setAngryCountry(boolean angryCountry) {
        this.angryCountry = angryCountry;
    }

    /**
     * Returns the stored Date itself, so changing that object changes this record.
     */
    public Date getEndDayParley() {
        return endDayParley;
    }

    /**
     * Stores the given Date by reference; later changes to it by the caller also change this
     * record.
     */
    public void setEndDayParley(Date endDayParley) {
        this.endDayParley = endDayParley;
    }

    public int getHasDefensiveAlliance() {
        return hasDefensiveAlliance;
    }

    public void setHasDefensiveAlliance(int hasDefensiveAlliance) {
        this.hasDefensiveAlliance = hasDefensiveAlliance;
    }

    public int getDefensiveAllianceRequestDays() {
        return defensiveAllianceRequestDays;
    }

    public void setDefensiveAllianceRequestDays(int defensiveAllianceRequestDays) {
        this.defensiveAllianceRequestDays = defensiveAllianceRequestDays;
    }

    public int getDefensiveAllianceTotalDays() {
        return defensiveAllianceTotalDays;
    }

    public void setDefensiveAllianceTotalDays(int defensiveAllianceTotalDays) {
        this.defensiveAllianceTotalDays = defensiveAllianceTotalDays;
    }

    public int getHasResearchContract() {
        return hasResearchContract;
    }

    public void setHasResearchContract(int hasResearchContract) {
        this.hasResearchContract = hasResearchContract;
    }

    public String getDateAskHelpFromBot() {
        return dateAskHelpFromBot;
    }

    /**
     * The text is saved in quotes as it is, without any date parsing or formatting.
     */
    public void setDateAskHelpFromBot(String dateAskHelpFromBot) {
        this.dateAskHelpFromBot = dateAskHelpFromBot;
    }
}
