/*
 * Shows the daily production and consumption of one military resource type. onCreateView reads the
 * type, sets the same resource icon on both rows, hides the limit row and draws the figures;
 * onDayChanged redraws them on the UI thread once a day.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.MilitaryResourcesController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.MilitaryBuildFactory;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.NewsTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

/**
 * Daily production and consumption of one military resource (the type in the arguments), the
 * military counterpart of ProductionInfoDialog. The figures are redrawn every day.
 */
public class MilitaryIndustryInfoDialog extends BaseCloseableDialog implements OnDayChanged {

    /**
     * Read from the arguments; updateTexts needs it for both figures.
     */
    private MilitaryBuildingType type;
    /**
     * Null until onCreateView finishes, which onDayChanged checks before redrawing.
     */
    private NewsTextView productionTextView;
    private NewsTextView consumptionTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        View view = super.onCreateView(inflater, DialogImageType.LARGE_30, R.layout.dialog_info_production, true);
        if (view == null || bundle == null) {
            dismiss();
            return null;
        }
        // Back closes the dialog; tapping outside is left at the default here.
        setCancelable(true);

        type = MilitaryBuildingType.fromString(BundleUtil.getType(bundle));
        productionTextView = view.findViewById(R.id.productionText);
        consumptionTextView = view.findViewById(R.id.consumptionText);
        ImageView resourceImage1 = view.findViewById(R.id.resourceImage1);
        ImageView resourceImage2 = view.findViewById(R.id.resourceImage2);
        // Both rows use the same icon, since they describe one resource.
        resourceImage1.setImageResource(IconFactory.getResourceTrade(type.toString()));
        resourceImage2.setImageResource(IconFactory.getResourceTrade(type.toString()));
        // The shared production layout has a current-limit row that military resources do not use.
        view.findViewById(R.id.infoCurrentLimit).setVisibility(View.GONE);

        updateTexts();
        return view;
    }

    /**
     * A producing type yields (1 + production bonus) / build time a day, as
     * PlayerCountry.addMilitaryResource adds it; a stopped one yields nothing. Consumption is what
     * the drafts in training use a day. Either turns grey when it is zero.
     */
    private void updateTexts() {
        Context context = GameEngineController.getContext();
        BigDecimal production = BigDecimal.ZERO;
        if (PlayerCountry.getInstance().getMilitaryResources().isProduce(type)) {
            // Example: a bonus of 0.5 and a build time of 3 give 1.5 / 3 = 0.50; no bonus and a
            // build time of 7 give 1 / 7, cut down to 0.14.
            production = BigDecimal.ONE.add(MilitaryResourcesController.getInstance().getMilitaryBonusResourceProduction())
                    .divide(new BigDecimal(MilitaryBuildFactory.costBuild(type).getTime()), 2, RoundingMode.DOWN);
        }
        // Taken as is from MilitaryResourcesController, with no rounding before display.
        BigDecimal consumption = MilitaryResourcesController.getInstance().getMilitaryResourceDailyConsumption(type);

        // Only a positive figure gets a highlight colour; zero falls back to grey.
        String productionColor = production.signum() > 0 ? "#2da237" : "#3F3F3F";
        String consumptionColor = consumption.signum() > 0 ? "#e53132" : "#3F3F3F";
        productionTextView.setText(Html.fromHtml("<b>" + context.getString(R.string.main_menu_title_production)
                + "</b>: <font color=" + productionColor + "> " + NumberHelp.getRound(production)));
        consumptionTextView.setText(Html.fromHtml("<b>" + context.getString(R.string.consumption_statistics)
                + "</b> <font color=" + consumptionColor + "> " + NumberHelp.getRound(consumption)));
    }

    @Override
    public void onDayChanged(Date date) {
        // Day changes may arrive off the UI thread, so the redraw is posted there.
        GameEngineController.runOnUiThread(() -> {
            // The views are null when onCreateView returned early.
            if (productionTextView != null && isAdded()) {
                updateTexts();
            }
        });
    }
}
