/*
 * Fills the daily bonus panel inside an existing view and grants that bonus to the player, all
 * from the constructor. With a subscription the first and second items are shown, and 600 gems
 * plus 50 000 gold are added; without one only the second item is shown and the gem total is
 * raised by 50. The third item is hidden in both cases. Because the grant happens on construction,
 * each new instance credits the resources again.
 */
package com.garvavo.kievanrus.adapters;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class EverydayBonusAdapter {

    /**
     * Holds the visible bonus item views in display order; index 0 is the first item with a
     * subscription but the second item without one.
     */
    private List<View> views;

    /**
     * hasSub chooses both the items shown and the amounts granted, and the same v must contain
     * freeRecycler and clickItem.
     */
    public EverydayBonusAdapter(View v, final View.OnClickListener mListener, boolean hasSub) {
        View parrentView = v.findViewById(R.id.freeRecycler);
        views = new ArrayList<>();

        View itemFirst = parrentView.findViewById(R.id.firstItem);
        View itemThird = parrentView.findViewById(R.id.thirdItem);

        //the first item is only shown with a subscription
        if(hasSub) {
            views.add(itemFirst);
        } else {
            itemFirst.setVisibility(View.GONE);
        }
        itemThird.setVisibility(View.GONE);
        // The second item is always added after any first item, giving [first, second] with a
        // subscription and [second] without.
        views.add(parrentView.findViewById(R.id.secondsItem));

        // Only clickItem forwards taps to mListener; the bonus items themselves get no listener
        // here.
        v.findViewById(R.id.clickItem).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                mListener.onClick(v);
            }
        });

        PlayerCountry country = PlayerCountry.getInstance();
        if(hasSub) {
            onBindViewHolderWithSubscription();
            country.addResourcesByType(IndustryType.GEMS, new BigDecimal(600));
            country.addResourcesByType(IndustryType.GOLD, new BigDecimal(50000));
        } else {
            onBindViewHolder();
            // Without a subscription the gem total is overwritten with the current gem count plus
            // 50, instead of calling addResourcesByType as the subscription branch does.
            country.setResourcesByType(IndustryType.GEMS, BigDecimal.valueOf(country.getGems() + 50L));
        }
        // The gem display refreshes only when the engine's context is a BaseActivity; under any
        // other context the new totals are not pushed to the UI here.
        if(GameEngineController.getContext() instanceof  BaseActivity){
            ((BaseActivity)GameEngineController.getContext()).updateGemsUI();
        }
    }

    /**
     * Binds only views.get(0), which in the non-subscription case is the second item, showing 50
     * gems to match the amount granted in the constructor.
     */
    public void onBindViewHolder() {

        View item = views.get(0);
        View parentView = item;

        ImageView resourceImage = parentView.findViewById(R.id.resourceImage);
        OpenSansTextView countResourceText = parentView.findViewById(R.id.countResourceText);

        resourceImage.setImageBitmap(BitmapFactory.decodeResource(GameEngineController.getContext().getResources(), R.drawable.ic_resources_gems));
        countResourceText.setText("50");

    }

    /**
     * Needs both entries of views, so it must only run when the constructor added the first item;
     * the labels 600 and 50 000 match the amounts granted there.
     */
    public void onBindViewHolderWithSubscription() {

        View item = views.get(0);
        View parentView = item;

        ImageView resourceImage = parentView.findViewById(R.id.resourceImage);
        OpenSansTextView countResourceText = parentView.findViewById(R.id.countResourceText);

        resourceImage.setImageBitmap(BitmapFactory.decodeResource(GameEngineController.getContext().getResources(), R.drawable.ic_resources_gems));
        countResourceText.setText("600");

        item = views.get(1);
        parentView = item;

        resourceImage = parentView.findViewById(R.id.resourceImage);
        countResourceText = parentView.findViewById(R.id.countResourceText);

        resourceImage.setImageBitmap(BitmapFactory.decodeResource(GameEngineController.getContext().getResources(), R.drawable.ic_resources_gold));
        countResourceText.setText("50 000");
    }
}
