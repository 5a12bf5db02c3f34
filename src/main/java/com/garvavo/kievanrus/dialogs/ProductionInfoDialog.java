/*
 * Shows live daily production and consumption figures for one building, either a fossil-resource
 * building or a domestic one. A boolean argument picks the branch and the "type" argument picks
 * the building. A runnable posted to a main-looper Handler rebuilds the HTML texts and reposts
 * itself every second, so the figures follow the running game. onDestroyView clears the handler's
 * queue, which ends the loop.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.DomesticResourcesController;
import com.garvavo.kievanrus.controllers.FossilResourcesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.MilitaryResourcesController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.factories.DomesticBuildFactory;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.models.DomesticBuilding;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.PopulationSegment;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.NewsTextView;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;

public class ProductionInfoDialog extends BaseCloseableDialog {

    /**
     * Created inside the UI-thread task below and used by the runnable to repost itself;
     * onDestroyView clears its queue.
     */
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        View view = super.onCreateView(inflater, DialogImageType.LARGE_30, R.layout.dialog_info_production, true);

        if (view == null || bundle == null) {
            dismiss();
            return null;
        }

        setCancelable(true);

        final NewsTextView productionTextView = view.findViewById(R.id.productionText);
        final NewsTextView consumptionTextView = view.findViewById(R.id.consumptionText);
        final ImageView resourceImage1 = view.findViewById(R.id.resourceImage1);
        final ImageView resourceImage2 = view.findViewById(R.id.resourceImage2);
        final OpenSansTextView currentLimitView = view.findViewById(R.id.infoCurrentLimit);

        final Context context = GameEngineController.getContext();
        // True selects the fossil-building branch, false the domestic-building branch.
        final boolean fossil = BundleUtil.isBool(bundle);

        final String productionText = context.getString(R.string.main_menu_title_production);
        final String consumptionText = context.getString(R.string.consumption_statistics);
        final String goldMineInfo = context.getString(R.string.build_gold_mine_info);
        final PlayerCountry playerCountry = PlayerCountry.getInstance();
        // The list reference is taken once, but the segment counts are summed again on every tick.
        final List<PopulationSegment> populationSegments = PlayerCountry.getInstance().getPopulationSegments();

        // The handler is bound to the main looper, so every rerun of the runnable touches the
        // views on the UI thread.
        GameEngineController.runOnUiThread(() -> {
            handler = new Handler(Looper.getMainLooper());
            // Refreshes the texts every second
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final String productionColor = "#2da237";
                    final String consumptionColor = "#e53132";
                    if (fossil) {
                        final FossilBuildingType type = FossilBuildingType.fromString(BundleUtil.getType(bundle));
                        // The icon's resource entry name is placed in an [img src=.../] tag that
                        // only the gold mine text uses.
                        String imageName = context.getResources().getResourceEntryName(IconFactory.getResourceTrade(String.valueOf(type)));
                        String production = "";
                        String consumption = "";

                        BigDecimal fossilResourceDailyProduction = FossilResourcesController.getInstance().getFossilResourceDailyProduction(type);
                        HashMap<FossilBuildingType, BigDecimal> resourcesConsumption = MilitaryResourcesController.getInstance().getFossilResourcesConsumption();

                        String color1 = productionColor;
                        String color2 = consumptionColor;
                        // A production or consumption value of zero or less is drawn in a third
                        // colour in place of the usual production or consumption colour.
                        if (fossilResourceDailyProduction.compareTo(new BigDecimal(0)) <= 0)
                            color1 = "#3F3F3F";
                        if (resourcesConsumption.get(type).compareTo(new BigDecimal(0)) <= 0)
                            color2 = "#3F3F3F";

                        // Ordinary mines show rounded production and consumption values. The gold
                        // mine shows only the income from calculateGoldMinesIncome(true) with an
                        // inline icon and leaves consumption empty.
                        if (!type.equals(FossilBuildingType.GOLD_MINE)) {
                            production = "<b>" + productionText + "</b>: <font color=" + color1 + "> " + NumberHelp.getRound(fossilResourceDailyProduction);
                            consumption = "<b>" + consumptionText + "</b> <font color=" + color2 + "> " + NumberHelp.getRound(resourcesConsumption.get(type));
                        } else {
                            BigDecimal bigDecimal = FossilResourcesController.getInstance().calculateGoldMinesIncome(true);
                            production = goldMineInfo + " <font color=" + color1 + "> " + NumberHelp.get(bigDecimal) + "[img src=" + imageName + "/]";
                        }

                        productionTextView.setText(Html.fromHtml(production));

                        // An empty consumption string marks the gold mine case, so the consumption
                        // line and both icons are hidden, and the limit text is left as the layout
                        // sets it.
                        if (consumption.equals("")) {
                            consumptionTextView.setVisibility(View.GONE);
                            resourceImage1.setVisibility(View.GONE);
                            resourceImage2.setVisibility(View.GONE);
                        } else {

                            // Iron, copper and plumbum mines show the military explanation; every
                            // other fossil building shows the building explanation.
                            if (type.equals(FossilBuildingType.IRON_MINE)
                                    || type.equals(FossilBuildingType.COPPER_MINE)
                                    || type.equals(FossilBuildingType.PLUMBUM_MINE)) {
                                currentLimitView.setText(Html.fromHtml(GameEngineController.getString(R.string.production_military_function_info)));
                            } else {
                                currentLimitView.setText(Html.fromHtml(GameEngineController.getString(R.string.production_building_function_info)));
                            }

                            consumptionTextView.setText(Html.fromHtml(consumption));
                            resourceImage1.setImageResource(IconFactory.getResourceTrade(type.toString()));
                            resourceImage2.setImageResource(IconFactory.getResourceTrade(type.toString()));
                            currentLimitView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        final DomesticBuildingType type = DomesticBuildingType.fromString(BundleUtil.getType(bundle));
                        DomesticBuilding domesticBuilding = playerCountry.getDomesticBuildingByType(type);
                        String production;
                        String consumption;
                        BigDecimal resourcesProduced = DomesticResourcesController.getInstance().getDomesticResourceDailyProduction(type);
                        BigDecimal totalManCount = BigDecimal.ZERO;
                        // Total population is the sum over all segments, so segments of 100, 50
                        // and 20 give 170.
                        for (int i = 0; i < populationSegments.size(); i++) {
                            totalManCount = totalManCount.add(populationSegments.get(i).getCount());
                        }

                        String color1 = productionColor, color2 = consumptionColor;
                        if (resourcesProduced.compareTo(new BigDecimal(0)) <= 0)
                            color1 = "#3F3F3F";

                        // The negated test also greys out a NaN rate, because NaN > 0 is false.
                        if (!(DomesticBuildFactory.getPerManPerDay(domesticBuilding.getType()) > 0d))
                            color2 = "#3F3F3F";

                        production = "<b>" + context.getString(R.string.main_menu_title_production)
                                + "</b>: <font color=" + color1 + "> "
                                + NumberHelp.get(resourcesProduced, 0, RoundingMode.HALF_UP);

                        // Consumption is the per-man-per-day rate times the total population, for
                        // example 0.25 × 170 = 42.5, passed with 0 and HALF_UP rounding.
                        consumption = "<b>" + context.getString(R.string.consumption_statistics)
                                + "</b> <font color=" + color2 + "> "
                                + NumberHelp.get(new BigDecimal(DomesticBuildFactory.getPerManPerDay(domesticBuilding.getType()))
                                .multiply(totalManCount), 0, RoundingMode.HALF_UP);

                        productionTextView.setText(Html.fromHtml(production));
                        consumptionTextView.setText(Html.fromHtml(consumption));
                        resourceImage1.setImageResource(IconFactory.getResourceTrade(type.toString()));
                        resourceImage2.setImageResource(IconFactory.getResourceTrade(type.toString()));
                        currentLimitView.setVisibility(View.VISIBLE);
                        currentLimitView.setText(Html.fromHtml(GameEngineController.getString(R.string.production_military_food_info)));
                    }
                    // The runnable reposts itself after 1000 ms, so the refresh repeats until the
                    // handler's queue is cleared.
                    handler.postDelayed(this, 1000);
                }

            });
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        if (handler != null) {
            // A null token removes every pending callback and message, which stops the refresh
            // before the views go away.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

}
