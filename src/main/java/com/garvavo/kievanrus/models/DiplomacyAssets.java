/*
 * A savable diplomacy record that adds a country-id alias to DiplomacyAssetsDecoder and turns its
 * fields into an UPDATE of the DIPLOMACY table.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.interfaces.Savable;
import com.garvavo.kievanrus.utils.DateFormatHelper;

import java.util.Locale;

/**
 * The diplomatic state between the player and one country, a DIPLOMACY row matched by
 * COUNTRY_ID.
 */
public class DiplomacyAssets extends DiplomacyAssetsDecoder implements Savable {

    public DiplomacyAssets() {
    }

    /**
     * A blank record for the country.
     */
    public DiplomacyAssets(int countryId) {
        // Every other field keeps the DiplomacyAssetsDecoder defaults: the int flags and counters
        // at 0, no requested products, the default parley end date and an empty
        // dateAskHelpFromBot.
        this.cId = countryId;
    }

    public DiplomacyAssets(DiplomacyAssetsDecoder decoder) {
        // Rebuilds a savable record from a cloud-save snapshot, copying each field through the
        // copy constructor.
        super(decoder);
    }

    /**
     * Reads the same cId field as getcId, under the name the database code uses.
     */
    public int getCountryId() {
        return cId;
    }

    public void setCountryId(int countryId) {
        this.cId = countryId;
    }

    /**
     * Enum columns hold the constant name or 'null', as DiplomacyRepository reads them.
     */
    @Override
    public String getUpdateString() {
        // Locale.US keeps %d output in ASCII digits whatever the device locale is. angryCountry
        // goes out as 1 or 0, endDayParley as text from DateFormatHelper.formatDateCountryUpdate,
        // and dateAskHelpFromBot inside quotes exactly as stored. For example, hasEmbassy 1,
        // angryCountry true and cId 7 give "HAS_EMBASSY = 1", "ANGRY_COUNTRY = 1" and "WHERE
        // COUNTRY_ID = 7".
        return String.format(Locale.US,
                "UPDATE DIPLOMACY SET" +
                        " HAS_EMBASSY = %d, EMBASSY_BUILD_DAYS = %d, PEACE_TREATY_TERM = %d," +
                        " PEACE_TREATY_REQUEST_DAYS = %d, HAS_TRADE_AGREEMENT = %d, TRADE_AGREEMENT_REQUEST_DAYS = %d," +
                        " PEACE_TREATY_TOTAL_DAYS = %d, TRADE_AGREEMENT_TOTAL_DAYS = %d, REQUESTED_PRODUCT_TYPE = %d," +
                        " REQUESTED_PRODUCT_AMOUNT = %d, REQUIRED_MILITARY_PRODUCT = '%s', REQUIRED_FOSSIL_PRODUCT = '%s'," +
                        " REQUIRED_DOMESTIC_PRODUCT = '%s', ANGRY_COUNTRY = %d, END_DAY_PARLEY = '%s'," +
                        " HAS_DEFENSIVE_ALLIANCE = %d, DEFENSIVE_ALLIANCE_REQUEST_DAYS = %d, DEFENSIVE_ALLIANCE_TOTAL_DAYS = %d," +
                        " HAS_RESEARCH_CONTRACT = %d, DATE_ASK_HELP_FROM_BOT = '%s'" +
                        " WHERE COUNTRY_ID = %d",
                this.hasEmbassy,
                this.embassyBuildDays,
                this.peaceTreatyTerm,
                this.peaceTreatyRequestDays,
                this.hasTradeAgreement,
                this.tradeAgreementRequestDays,
                this.peaceTreatyTotalDays,
                this.tradeAgreementTotalDays,
                this.requestedProductType,
                this.requestedProductAmount,
                this.requestedMilitaryProduct,
                this.requestedFossilProduct,
                this.requestedDomesticProduct,
                this.angryCountry ? 1 : 0,
                DateFormatHelper.formatDateCountryUpdate(this.endDayParley),
                this.hasDefensiveAlliance,
                this.defensiveAllianceRequestDays,
                this.defensiveAllianceTotalDays,
                this.hasResearchContract,
                this.dateAskHelpFromBot,
                this.cId);
    }
}
