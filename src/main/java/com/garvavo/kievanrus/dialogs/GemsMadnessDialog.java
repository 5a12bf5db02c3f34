/*
 * Shows a full-screen offer for the GEMS_MADNESS in-app purchase, following the same flow as
 * EasyStartDialog but without an info button. The price labels are filled once from
 * StringsFactory. A tap on the buy button asks the hosting BaseActivity to start the purchase and
 * dismisses the dialog, and a tap on the outer area dismisses it without buying.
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
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class GemsMadnessDialog extends BaseFullScreenDialog {

    private OpenSansTextView oldPrice;
    private OpenSansTextView newPrice;
    private ImageView buySellButton;
    private OpenSansTextView buySellText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window styling is applied only when the dialog already has a window; otherwise the
        // default frame and background stay.
        if (getDialog().getWindow() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setStyle(STYLE_NO_FRAME, android.R.style.Theme);
        }

        // Inflated with no parent, so the XML root's layout parameters are not resolved against a
        // container.
        View layout = inflater.inflate(R.layout.dialog_gems_madness, null, false);
        layout.setFocusableInTouchMode(true);
        layout.requestFocus();
        // Cancelable, so the back key can also dismiss the dialog, in addition to the outer-area
        // tap below.
        setCancelable(true);

        oldPrice = layout.findViewById(R.id.oldPrice);
        newPrice = layout.findViewById(R.id.newPrice);
        buySellButton = layout.findViewById(R.id.buySellButton);
        buySellText = layout.findViewById(R.id.buySellText);

        oldPrice.setText(StringsFactory.getOldPrice(InAppPurchaseType.GEMS_MADNESS));
        buySellText.setText(StringsFactory.getBuyPrice(InAppPurchaseType.GEMS_MADNESS));
        // gems_sell is a format string, and the sell percentage from StringsFactory fills its
        // placeholder.
        newPrice.setText(GameEngineController.getString(
                R.string.gems_sell, StringsFactory.getSellProcent(InAppPurchaseType.GEMS_MADNESS)));

        // The engine context must be a BaseActivity, or the cast throws ClassCastException. Null
        // is passed as the second argument, and the dialog closes right after the request is made,
        // whatever its outcome.
        buySellButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                ((BaseActivity) GameEngineController.getContext())
                        .buyInAppShopProduct(InAppPurchaseType.GEMS_MADNESS, null);
                dismiss();
            }
        });

        layout.findViewById(R.id.backgroundDialog).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                dismiss();
            }
        });

        // A click listener on the inner panel makes it consume taps, so taps on the offer itself
        // do not close it.
        layout.findViewById(R.id.background).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                // do not close
            }
        });
        return layout;
    }
}
