/*
 * Spy-report screen for one foreign country, chosen by the "country" id in the launching intent.
 * It builds three icon tabs, for military, production and resources, each hosting its own
 * fragment. The public getters give those views the country's army, resource, building and budget
 * figures. Every getter looks the country up again through the countries controller on each call
 * and returns zero when no country matches the id. The screen closes itself when a trophy dialog
 * for the same country is closed.
 */
package com.garvavo.kievanrus.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost.TabSpec;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.dialogs.TrophyDialog;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.fragments.SpyReportMilitaryFragment;
import com.garvavo.kievanrus.fragments.SpyReportProductionFragment;
import com.garvavo.kievanrus.fragments.SpyReportResourcesFragment;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;

public class SpyReportsActivity extends BaseActivity implements TrophyDialog.TrophyDialogOnCloseClickListener {

    /**
     * Id read from the intent extras; every getter and trophyDialogClosed compare against or look
     * up by it.
     */
    private int countryId;
    private Context context;
    private int tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KievanLog.main("SpyReportsActivity -> onCreate()");
        setContentView(R.layout.activity_spy_reports);
        context = this;

        Intent extras = getIntent();
        Bundle data = extras.getExtras();
        // The launching intent must carry extras; a missing "country" or "tabs" key reads as 0.
        countryId = data.getInt("country");
        tabs = data.getInt("tabs");
        KievanLog.log("COUNTRY " + countryId);
        KievanLog.log("TABS " + tabs);

        FragmentTabHost mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        Country country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
        OpenSansTextView countryName = (OpenSansTextView) findViewById(R.id.countryName);
        if (country != null) {
            // The country's name is a string-resource name, resolved to the localized text through
            // ResByName.
            countryName.setText(ResByName.stringByName(country.getName(), getPackageName(), this));
        }

        // Tabs are added in this order, military then production then resources, and each tab's
        // tag is its icon id.
        createTab(mTabHost, R.drawable.selector_tab_spy_report_military, SpyReportMilitaryFragment.class);
        createTab(mTabHost, R.drawable.selector_tab_spy_report_production, SpyReportProductionFragment.class);
        createTab(mTabHost, R.drawable.selector_tab_spy_report_resources, SpyReportResourcesFragment.class);
    }

    /**
     * Returns the "tabs" extra exactly as read in onCreate.
     */
    public int getTabs() {
        return tabs;
    }

    public BigInteger getArmyUnitAmount(ArmyUnitType type) {
        BigDecimal amount = BigDecimal.ZERO;
        Country country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
        if (country != null) {
            // The unit amount is wrapped in a BigDecimal and then truncated, so a fractional count
            // such as 7.6 is reported as 7.
            amount = new BigDecimal(country.getArmyUnitByType(type).getAmount());
        }
        return amount.toBigInteger();
    }

    public int getStrength(ArmyUnitType type) {
        Country country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
        if (country != null) {
            // The strength including level is cast to int, dropping any fraction, for example 12.8
            // becomes 12.
            return (int) country.getArmyUnitByType(type).getStrengthWithLevel();
        }
        return 0;
    }


    public BigInteger getDomesticResources(DomesticBuildingType type) {
        BigDecimal amount = BigDecimal.ZERO;
        Country country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
        if (country != null) {
            // toBigInteger below drops the fraction toward zero, so 12.9 units of salt read as 12.
            amount = country.getDomesticResources().getAmountByType(type);
        }
        return amount.toBigInteger();
    }

    public BigInteger getFossilResources(FossilBuildingType type) {
        BigDecimal amount = BigDecimal.ZERO;
        Country country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
        if (country != null) {
            // Fractions are cut the same way as for domestic resources.
            amount = country.getFossilResources().getAmountByType(type);
        }
        return amount.toBigInteger();
    }

    public BigInteger getMilitaryResources(MilitaryBuildingType type) {
        // Stored as BigDecimal, so the fraction is cut off toward zero here.
        BigInteger amount = BigInteger.ZERO;
        Country country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
        if (country != null) {
            amount = country.getMilitaryResources().getAmountByType(type).toBigInteger();
        }
        return amount;
    }

    public int getBudget() {
        Country country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
        if (country != null) {
            // intValue drops the fractional part of the budget, for example 250.75 shows as 250.
            return country.getMainResources().getBudget().intValue();
        }
        return 0;
    }

    public int getFossilBuildings(FossilBuildingType type) {
        Country country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
        if (country != null) {
            return country.getFossilBuildingsByType(type);
        }
        return 0;
    }

    public int getDomesticBuildings(DomesticBuildingType type) {
        Country country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
        if (country != null) {
            return country.getDomesticBuildingsByType(type);
        }
        return 0;
    }

    /**
     * Does nothing when the tab host is null; the icon id doubles as the tab tag, so each call
     * needs a distinct icon.
     */
    public void createTab(FragmentTabHost tabHost, int iconId, Class fragment) {
        if(tabHost == null) {
            return;
        }
        View tabIndicator = createTabView(tabHost.getContext(), iconId);
        TabSpec tabSpec = tabHost.newTabSpec(String.valueOf(iconId))
                .setIndicator(tabIndicator);
        tabHost.addTab(tabSpec, fragment, null);
    }

    public static View createTabView(final Context context, int iconResId) {
        // Inflated with no parent view; the tab host attaches it as the indicator.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_header_spy_reports, null);
        ImageView icon = (ImageView) view.findViewById(R.id.reportTypeIcon);
        icon.setImageResource(iconResId);
        return view;
    }

    /**
     * Maps each domestic type to its report icon; any type without a case falls back to the cow
     * icon.
     */
    public int getResourceIconForDomesticType(DomesticBuildingType type) {
        switch(type) {
            case SALT: return R.drawable.ic_report_salt;
            case CLOTHES: return R.drawable.ic_report_cloth;
            case HATS: return R.drawable.ic_report_hat;
            case FUR: return R.drawable.ic_report_fur;
            case BREAD: return R.drawable.ic_report_bread;
            case MEAT: return R.drawable.ic_report_meat;
            case WHEAT: return R.drawable.ic_report_wheat;
            case HORSES: return R.drawable.ic_report_horse;
            case COWS: return R.drawable.ic_report_cow;
            case INCENSE: return R.drawable.ic_report_incense;
            case SHEEP: return R.drawable.ic_report_sheep;
            case FLOUR: return R.drawable.ic_report_flour;
            default: return R.drawable.ic_report_cow;
        }
    }

    /**
     * Maps each mine, sawmill or quarry to its raw-material icon; unlisted types fall back to the
     * iron icon.
     */
    public int getResourceIconForFossilType(FossilBuildingType type) {
        switch(type) {
            case IRON_MINE: return R.drawable.ic_report_iron;
            case COPPER_MINE: return R.drawable.ic_report_copper;
            case PLUMBUM_MINE: return R.drawable.ic_report_lead;
            case SAWMILL: return R.drawable.ic_report_wood;
            case QUARRY: return R.drawable.ic_report_rock;
            default: return R.drawable.ic_report_iron;
        }
    }

    /**
     * Unlisted military types fall back to the sword icon.
     */
    public int getResourceIconForMilitaryType(MilitaryBuildingType type) {
        switch(type) {
            case SHIELD: return R.drawable.ic_report_shield;
            case SHIP: return R.drawable.ic_report_warship;
            case SPEAR: return R.drawable.ic_report_spear;
            case SWORD: return R.drawable.ic_report_sword;
            case HELMET: return R.drawable.ic_report_helmet;
            case BOW: return R.drawable.ic_report_bow;
            default: return R.drawable.ic_report_sword;
        }
    }

    @Override
    protected void onDestroy() {
        KievanLog.main("SpyReportsActivity -> onDestroy()");
        KievanLog.log("SpyReportsActivity onDestroy");
        context = null;
        super.onDestroy();
    }

    @Override
    public void trophyDialogClosed(int resultCameFromId) {
        // A trophy dialog closing for another country is ignored; only a match with this report's
        // country ends the activity.
        if (resultCameFromId == countryId) {
            finish();
        }
    }
}
