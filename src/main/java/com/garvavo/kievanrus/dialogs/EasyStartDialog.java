/*
 * Shows a full-screen offer for the EASY_START in-app purchase. The price labels are filled once
 * from StringsFactory. A tap on the buy button asks the hosting BaseActivity to start the purchase
 * and then dismisses the dialog, and a tap on the outer area dismisses it without buying. An info
 * button posts an EVENT_INFO event with a premium description text. The view fields are assigned
 * and read only inside onCreateView.
 */
package com.garvavo.kievanrus.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class EasyStartDialog extends BaseFullScreenDialog {

    private OpenSansTextView oldPrice;
    private OpenSansTextView newPrice;
    private ImageView buySellButton;
    private OpenSansTextView buySellText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window styling is applied only when the dialog already has a window; otherwise the
        // dialog keeps its default frame and background.
        if (getDialog().getWindow() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setStyle(STYLE_NO_FRAME, android.R.style.Theme);
        }

        // Inflated with no parent, so the XML root's layout parameters are not resolved against a
        // container.
        View layout = inflater.inflate(R.layout.dialog_easy_start, null, false);
        layout.setFocusableInTouchMode(true);
        layout.requestFocus();
        // Cancelable, so the back key can also dismiss the dialog, in addition to the outer-area
        // tap below.
        setCancelable(true);

        oldPrice = layout.findViewById(R.id.oldPrice);
        newPrice = layout.findViewById(R.id.newPrice);
        buySellButton = layout.findViewById(R.id.buySellButton);
        buySellText = layout.findViewById(R.id.buySellText);

        layout.findViewById(R.id.infoButton).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The message is the resolved premium info string for EPIDEMIES. It is handed to
                // the engine as an info event rather than shown in this dialog.
                GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil()
                        .mes(GameEngineController.getString(
                                StringsFactory.getPremiumInfo(InAppPurchaseType.EPIDEMIES)))
                        .get());
            }
        });

        oldPrice.setText(StringsFactory.getOldPrice(InAppPurchaseType.EASY_START));
        buySellText.setText(StringsFactory.getBuyPrice(InAppPurchaseType.EASY_START));
        // gems_sell is a format string, and the sell percentage from StringsFactory fills its
        // placeholder.
        newPrice.setText(GameEngineController.getString(
                R.string.gems_sell, StringsFactory.getSellProcent(InAppPurchaseType.EASY_START)));

        // The engine context must be a BaseActivity, or the cast throws ClassCastException. Null
        // is passed as the second argument, and the dialog closes right after the purchase request
        // is made.
        buySellButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                ((BaseActivity) GameEngineController.getContext())
                        .buyInAppShopProduct(InAppPurchaseType.EASY_START, null);
                dismiss();
            }
        });

        // backgroundDialog is the outer area, and a tap there closes the offer without buying.
        layout.findViewById(R.id.backgroundDialog).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                dismiss();
            }
        });

        // Giving the inner panel a click listener makes it consume taps, so taps on the panel
        // itself do not dismiss the dialog.
        layout.findViewById(R.id.background).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                // do not close
            }
        });
        return layout;
    }
}
