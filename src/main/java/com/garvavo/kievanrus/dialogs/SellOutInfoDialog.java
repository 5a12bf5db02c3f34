/*
 * Shows a full-screen sale offer whose product type is read from shared preferences. Creating the
 * view pauses the game through CalendarController and sets isStartDialog; onDestroyView undoes
 * both, so the two methods act as a pair. Texts, prices and the image come from InAppShopFactory
 * for that type. The buy button starts the purchase through the hosting BaseActivity, and the
 * underlined close text closes the dialog.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.factories.InAppShopFactory;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class SellOutInfoDialog extends BaseFullScreenDialog {

    private OpenSansTextView sellOutTitle;
    private OpenSansTextView sellImageTextBottom;
    private OpenSansTextView newPrice;
    private OpenSansTextView oldPrice;
    private ImageView sellOutImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        onCreateViewTheme();

        // Paired with resumeGame in onDestroyView; the game stays paused for as long as this view
        // exists.
        CalendarController.getInstance().stopGame();
        View view = inflater.inflate(R.layout.dialog_sell_out_info, null,false);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        setCancelable(true);

        String keySeaAds = "SellOutDateSeaAds";
        // Stores a true flag under this key; apply writes it asynchronously.
        GameEngineController.getShared().edit().putBoolean(keySeaAds, true).apply();
        GameEngineController.getInstance().isStartDialog = true;
        String key = "SellOutDateType";

        // The stored int is used as an enum ordinal, so a missing key gives the first constant,
        // and a value at or beyond values().length throws ArrayIndexOutOfBoundsException.
        InAppPurchaseType type = InAppPurchaseType.values()[GameEngineController.getShared().getInt(key, 0)];

        sellOutTitle = (OpenSansTextView) view.findViewById(R.id.sellOutTitle);
        sellImageTextBottom = (OpenSansTextView) view.findViewById(R.id.sellImageTextBottom);
        newPrice = (OpenSansTextView) view.findViewById(R.id.newPrice);
        oldPrice = (OpenSansTextView) view.findViewById(R.id.oldPrice);
        sellOutImage = (ImageView) view.findViewById(R.id.sellOutImage);

        // Upper-cases the layout's title text using the default locale's rules.
        sellOutTitle.setText(sellOutTitle.getText().toString().toUpperCase());

        sellImageTextBottom.setText(InAppShopFactory.getCountText(type));
        newPrice.setText(InAppShopFactory.getNewPrice(type));
        oldPrice.setText(InAppShopFactory.getOldPrice(type));
        sellOutImage.setBackgroundResource(InAppShopFactory.getImageSrc(type));

        OpenSansTextView closeButton = (OpenSansTextView) view.findViewById(R.id.close);

        closeButton.setOnClickListener(v -> {
            // Taps that arrive when the fragment is not resumed are ignored, so no dismiss is
            // attempted in that state.
            if (isResumed()) {
                dismiss();
            }
        });
        SpannableString dismissSpannableString = new SpannableString(getString(R.string.war_end_dialog_btn_title_dismiss));
        // The underline spans the whole dismiss label, from 0 to its full length.
        dismissSpannableString.setSpan(new UnderlineSpan(), 0, getString(R.string.war_end_dialog_btn_title_dismiss).length(), 0);
        closeButton.setText(dismissSpannableString);

        ImageView buySellButton = (ImageView) view.findViewById(R.id.buySellButton);
        buySellButton.setOnClickListener(v -> {
            // The app context is cast to BaseActivity, which throws ClassCastException if the
            // context is any other type; the type and the "_50" suffix are passed on unchanged.
            if (isResumed()) {
                ((BaseActivity)GameEngineController.getContext()).buyInAppShopProduct(type, "_50");
            }
        });

        OpenSansTextView textView = (OpenSansTextView) view.findViewById(R.id.buySellText);
        String buyString = textView.getText().toString().toUpperCase();
        textView.setText(buyString);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Reverses both steps from onCreateView before the view is torn down.
        CalendarController.getInstance().resumeGame();
        GameEngineController.getInstance().isStartDialog = false;
        super.onDestroyView();
    }

}
