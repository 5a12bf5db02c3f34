/*
 * Fills a panel of three fixed reward slots, either with the last mission reward or with a freshly
 * rolled free gift. In gift mode the constructor builds a pool of resource types and calls
 * addTradeItems three times. Each call draws a different type, rolls an amount scaled to the
 * player's daily production, credits it to the player at once and stores it for display. In
 * mission mode the items come from MissionsController. If that list is null, the listener is
 * called with the root view instead of binding. A click on clickItem is passed to the same
 * listener.
 */
package com.garvavo.kievanrus.adapters;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.factories.DomesticBuildFactory;
import com.garvavo.kievanrus.factories.FossilBuildFactory;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.models.DomesticBuilding;
import com.garvavo.kievanrus.models.FossilBuilding;
import com.garvavo.kievanrus.models.ParleyTradeItem;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FreeEverydayResourceAdapter {

    /**
     * Starts empty. In mission mode it is replaced by the controller's list, which is the only way
     * it can become null.
     */
    private List<ParleyTradeItem> tradeItems = new ArrayList<>();
    private List<View> views;
    /**
     * Pool of resource types still open to drawing, built only in gift mode. addTradeItems reads
     * and shrinks it, so it can only run after the pool exists.
     */
    private List<Enum> resorceSelected;

    public FreeEverydayResourceAdapter(View view, View.OnClickListener mListener, boolean isMission) {
        View parent = view.findViewById(R.id.freeRecycler);
        views = new ArrayList<>();
        // The three slot views in display order. Slot i shows tradeItems.get(i).
        views.add(parent.findViewById(R.id.firstItem));
        views.add(parent.findViewById(R.id.secondsItem));
        views.add(parent.findViewById(R.id.thirdItem));
        view.findViewById(R.id.clickItem).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                mListener.onClick(v);
            }
        });

        if (isMission) {
            tradeItems = MissionsController.getInstance().getLastRewardList();
            view.findViewById(R.id.titleImage).setVisibility(View.GONE);
            view.findViewById(R.id.tvTitle).setVisibility(View.GONE);
        } else {
            // The pool holds GOLD plus every military, fossil and domestic building type, with
            // GOLD_MINE taken out.
            resorceSelected = new ArrayList<>();
            resorceSelected.add(OtherResourceType.GOLD);
            resorceSelected.addAll(Arrays.asList(MilitaryBuildingType.values()));
            resorceSelected.addAll(Arrays.asList(FossilBuildingType.values()));
            resorceSelected.addAll(Arrays.asList(DomesticBuildingType.values()));
            resorceSelected.remove(FossilBuildingType.GOLD_MINE);
            // Each call removes the entry it picks, so the three rewards are of three different
            // types, and the pool must hold at least three entries.
            addTradeItems();
            addTradeItems();
            addTradeItems();
        }
        // Null can only come from the mission branch. In that case the listener is told through
        // the root view and no slot is filled.
        if (tradeItems == null) {
            mListener.onClick(view);
        } else {
            onBindViewHolder();
        }
    }

    public void addTradeItems() {
        PlayerCountry country = PlayerCountry.getInstance();
        ParleyTradeItem tradeItem = new ParleyTradeItem();
        // The picked entry is removed right after its name is copied, so no later call can pick
        // the same resource.
        int r = RandomHelper.randomBetween(0, resorceSelected.size() - 1);
        tradeItem.setNameType(String.valueOf(resorceSelected.get(r)));
        resorceSelected.remove(r);
        // IndustryType.getInd sorts the resource name into a category, and that category decides
        // how the amount is rolled.
        switch (IndustryType.getInd(tradeItem.getNameType())) {
            case MILITARY:
                // Military rewards are a flat random count between 100 and 1000, with no link to
                // production.
                int ammountInt = RandomHelper.randomBetween(100, 1000);
                tradeItem.setAmmount(new BigDecimal(ammountInt));
                break;
            case FOSSIL:
                FossilBuilding fossil = country.getFossilBuildingByType(IndustryType.getFossil(tradeItem.getNameType()));
                // Upper bound = buildings owned × output per building per day. With no buildings
                // the product is 0, so one building's daily output is used instead. The bound is
                // then multiplied by 75 and raised to at least 100. For example, 4 buildings × 5
                // per day = 20 gives 1500, so the roll is 100..1500; 0 buildings with 1 per day
                // gives 75, raised to 100, so the amount is exactly 100.
                BigDecimal fossilProductionByDay = new BigDecimal(fossil.getAmount() * FossilBuildFactory.costBuild(fossil.getType()).getPerDay());
                if (fossilProductionByDay.compareTo(BigDecimal.ZERO) == 0) {
                    fossilProductionByDay = new BigDecimal(FossilBuildFactory.costBuild(fossil.getType()).getPerDay());
                }
                fossilProductionByDay = fossilProductionByDay.multiply(BigDecimal.valueOf(75L));
                fossilProductionByDay = fossilProductionByDay.compareTo(BigDecimal.valueOf(100L)) < 0
                        ? BigDecimal.valueOf(100L) : fossilProductionByDay;
                // The fractional part of the random amount is cut off by rounding down to a whole
                // number.
                tradeItem.setAmmount(RandomHelper.randomBetween(BigDecimal.valueOf(100L), fossilProductionByDay)
                        .setScale(0, RoundingMode.DOWN));
                break;
            case FOOD:
                // Food follows the same rule as fossils, using domestic buildings and their daily
                // output.
                DomesticBuilding food = country.getDomesticBuildingByType(IndustryType.getFood(tradeItem.getNameType()));
                BigDecimal foodProductionByDay = new BigDecimal(food.getAmount() * DomesticBuildFactory.costBuild(food.getType()).getPerDay());
                if (foodProductionByDay.compareTo(BigDecimal.ZERO) == 0) {
                    foodProductionByDay = new BigDecimal(DomesticBuildFactory.costBuild(food.getType()).getPerDay());
                }
                foodProductionByDay = foodProductionByDay.multiply(BigDecimal.valueOf(75L));
                foodProductionByDay = foodProductionByDay.compareTo(BigDecimal.valueOf(100L)) < 0
                        ? BigDecimal.valueOf(100L) : foodProductionByDay;
                tradeItem.setAmmount(RandomHelper.randomBetween(BigDecimal.valueOf(100L), foodProductionByDay)
                        .setScale(0, RoundingMode.DOWN));
                break;
            case GOLD:
                // Gold is scaled by daily gold income, raised to at least 100, with 50 times that
                // as the upper bound. For example, 40 per day becomes 100, so the roll is
                // 100..5000, and 300 per day gives 100..15000.
                double balance = country.getResourcesByType(OtherResourceType.GOLD_PER_DAY).doubleValue();
                balance = balance < 100 ? 100 : balance;
                double amountInt = RandomHelper.randomBetween(100.0, balance * 50);
                tradeItem.setAmmount(new BigDecimal(amountInt).setScale(0, RoundingMode.DOWN));
                break;
        }
        // The reward is credited as soon as it is rolled, so building the adapter in gift mode
        // already grants all three items.
        country.addResourcesByType(tradeItem.getNameType(), tradeItem.getAmmount());
        tradeItems.add(tradeItem);
    }

    /**
     * Walks all three slots. Slots with an item get its icon and formatted amount, and slots
     * beyond the list size are hidden with GONE.
     */
    public void onBindViewHolder() {
        for (int i = 0; i < 3; i++) {
            View holder = views.get(i);
            ImageView iv = holder.findViewById(R.id.resourceImage);
            if (i < tradeItems.size()) {
                ParleyTradeItem item = tradeItems.get(i);
                // The icon is decoded from the drawable id that IconFactory returns for the
                // resource name.
                iv.setImageBitmap(BitmapFactory.decodeResource(GameEngineController.getContext().getResources(),
                        IconFactory.getResourceTrade(item.getNameType())));
                NumberHelp.set((OpenSansTextView) holder.findViewById(R.id.countResourceText), item.getAmmount());
            } else {
                holder.setVisibility(View.GONE);
            }
        }
    }
}
