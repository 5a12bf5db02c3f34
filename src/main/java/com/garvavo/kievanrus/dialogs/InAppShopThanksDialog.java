/*
 * Shows a purchase thank-you message, whose text BundleUtil takes from the arguments. Only a
 * GOLD_GEMS_SUBSCRIPTION product changes game state: creation disables clicks and stops the
 * calendar. Destruction stores a bonus flag, resets the bonus timer on the UI thread, closes the
 * dialog through UpdatesListener and highlights a view in the activity.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.factories.InAppShopFactory;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.UpdatesListener;

/**
 * use: BundleUtil.setMessage(textView, message)
 *
 * @see BundleUtil
 */
@SuppressWarnings("all")
public class InAppShopThanksDialog extends BaseCloseableDialog {
    /**
     * Product type looked up from the "productId" argument. It stays null when that argument is
     * absent, and then the subscription steps are skipped.
     */
    InAppPurchaseType purchaseType;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle extra = getArguments();


        // The base dialog may return no view, and arguments are required; without both, the dialog
        // closes itself.
        View view = super.onCreateView(inflater, DialogImageType.INFO_45, R.drawable.bg_military, R.layout.dialog_in_app_shop_thanks, true);
        if (view != null && extra != null) {
            setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);

            AppCompatTextView textView = view.findViewById(R.id.infoMessage);
            BundleUtil.setMessage(textView, extra);
            String productId = extra.getString("productId");
            if (productId != null) {
                purchaseType = InAppShopFactory.getTypeForProductId(productId);
            }
            if (purchaseType != null && purchaseType == InAppPurchaseType.GOLD_GEMS_SUBSCRIPTION) {
                GameEngineController.disableClicks();
                CalendarController.getInstance().stopGame();
            }
        } else {
            dismiss();
            return null;
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This repeats the check from onCreateView, so the subscription follow-up runs only for
        // the product that froze the game.
        if (purchaseType != null && purchaseType == InAppPurchaseType.GOLD_GEMS_SUBSCRIPTION) {
            SharedPreferences preferences = GameEngineController.getShared();
            preferences.edit().putBoolean("GoldGemsSubBonus", true).apply();

            // The bonus timer reset is posted to the UI thread through GameEngineController.
            GameEngineController.runOnUiThread(GameEngineController.getBase()::resetBonusTimer);
            UpdatesListener.closeDialog();
            HighlightController.getInstance().highlightView((ViewGroup) ((BaseActivity) GameEngineController.getContext()).findViewById(android.R.id.content), R.id.comesBack);
        }
    }
}
