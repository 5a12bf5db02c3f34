/*
 * Shows a cancelable full-screen offer built from the shop's subscription row layout on a dark
 * translucent background, filled with a daily gold amount, a bonus line and a price. Tapping the
 * buy button or the image container asks the hosting BaseActivity to buy the gold-and-gems
 * subscription and then closes the dialog. Tapping the background only closes it.
 */
package com.garvavo.kievanrus.dialogs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.NewsTextView;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class SellOutSubscriptionDialog extends BaseFullScreenDialog {

    private NewsTextView tvDailyGold;
    private NewsTextView tvBonusAmount;
    private OpenSansTextView tvPrice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onCreateViewTheme();
        // Inflated with a null parent, so no container is used to resolve the root's layout
        // params; the lint warning about this is suppressed.
        @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.rv_item_in_app_shop_subscription, null, false);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        setCancelable(true);
        View background = view.findViewById(R.id.subscribeBackground);
        background.setBackgroundColor(GameEngineController.getContext().getResources().getColor(R.color.colorDarkGreyTransparent));

        tvDailyGold = (NewsTextView) view.findViewById(R.id.tvDailyGold);
        tvBonusAmount = (NewsTextView) view.findViewById(R.id.tvBonusAmount);
        tvPrice = (OpenSansTextView) view.findViewById(R.id.tvPrice);

        // The check reads the app's own curent_locale string resource rather than the system
        // locale, so it follows whichever translation resources are loaded.
        boolean isArabic = GameEngineController.getContext().getString(R.string.curent_locale).equals("ar");

        // In Arabic the icon tag comes first and the digit groups are swapped to "000 3". Other
        // locales get "3 000" followed by the ic_toolbar_money tag and the per-day title.
        if (isArabic) {
            tvDailyGold.setText("[img src=ic_toolbar_money/] " + "000 3 " + GameEngineController.getString(R.string.officer_dialog_title_per_day));
        } else {
            tvDailyGold.setText("3 000 [img src=ic_toolbar_money/] " + GameEngineController.getString(R.string.officer_dialog_title_per_day));
        }
        tvBonusAmount.setText(GameEngineController.getString(R.string.title_crystals_and_gold_daily_entry_bonus));
        // The shared row layout carries a timer and a button image; this offer hides the first and
        // makes the second and the price visible.
        view.findViewById(R.id.tvTimer).setVisibility(View.GONE);
        view.findViewById(R.id.btnImage).setVisibility(View.VISIBLE);
        tvPrice.setVisibility(View.VISIBLE);
        tvPrice.setText(StringsFactory.getBuyPrice(InAppPurchaseType.EASY_START));

        // One listener instance is shared by btnImage and ivContainer, so both tap targets behave
        // the same.
        OnOneClickListener onClickListener = new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The purchase is only requested while the fragment is attached, but dismiss runs
                // either way, so a late tap still closes the dialog.
                if (SellOutSubscriptionDialog.this.isAdded()) {
                    ((BaseActivity) GameEngineController.getContext()).buyInAppShopProduct(InAppPurchaseType.GOLD_GEMS_SUBSCRIPTION, null);
                }
                SellOutSubscriptionDialog.this.dismiss();
            }
        };
        view.findViewById(R.id.btnImage).setOnClickListener(onClickListener);
        view.findViewById(R.id.ivContainer).setOnClickListener(onClickListener);
        view.findViewById(R.id.subscribeBackground).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                SellOutSubscriptionDialog.this.dismiss();
            }
        });
        return view;
    }
}
