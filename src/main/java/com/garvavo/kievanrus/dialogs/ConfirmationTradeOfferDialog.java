/*
 * Shows a confirmation for buying goods from another country, built from the bundle arguments:
 * country id and name, goods type, quantity and price. When the view is created it compares the
 * price with the player's budget and disables the yes button if gold is short. While the dialog is
 * resumed it re-checks on every calendar day and toggles the button as the budget crosses the
 * price. Accepting logs the deal, raises that country's relationship by 0.5 and closes the dialog.
 */
package com.garvavo.kievanrus.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.interfaces.CalendarOnDayChangedListener;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.MainResources;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.Date;
import java.util.Locale;

public class ConfirmationTradeOfferDialog extends BaseCloseableDialog implements CalendarOnDayChangedListener {

    private Country country;
    private String type;
    private String quantity;
    private String price;
    private MainResources mainResources;
    /**
     * Price parsed from the price argument; it is compared against the budget at creation and on
     * each day change.
     */
    private double goldneeded;
    /**
     * Last known affordability state. onDayChanged flips it only when the budget crosses
     * goldneeded, so the button is updated once per crossing rather than every day.
     */
    private boolean enoughGold;
    private OpenSansButton yesButton;
    private int countryId;

    @Override
    public void onResume() {
        super.onResume();
        // Registered on resume and removed in onDestroyView, so day ticks reach this dialog only
        // while its views exist.
        CalendarController.getInstance().addOnDayChangedListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CalendarController.getInstance().removeOnDayChangedListener(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the small confirmation layout; a null root means no view was
        // built, so the dialog closes itself.
        View root = super.onCreateView(inflater, "small", R.layout.dialog_confirmation, true);
        if (root == null) {
            dismiss();
            return null;
        }

        final Bundle arguments = getArguments();
        Context context = GameEngineController.getContext();

        countryId = arguments.getInt("countryId");
        type = arguments.getString("type");
        quantity = arguments.getString("quantity");
        price = arguments.getString("price");

        country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
        mainResources = PlayerCountry.getInstance().getMainResources();

        String countryName = arguments.getString("country");
        // The goods type is lower-cased with the English locale so the resource name built from
        // "production_" plus the type is the same whatever the device locale is.
        String typeName = ResByName.stringByName("production_" + type.toLowerCase(Locale.ENGLISH), context.getPackageName(), context);

        String tradeTitle = getString(R.string.trade_title_date);
        // Double.valueOf throws if the price argument is null or not numeric, so callers must pass
        // a numeric string.
        goldneeded = Double.valueOf(price);
        enoughGold = goldneeded <= mainResources.getBudget();
        // Arrival is computed from a quarter of the country's travelling days using integer
        // division; for example, 10 travelling days give 2 and 3 give 0.
        String waitingTime = GameEngineController.getInstance().getCaravanController().getArrivalDate(country.getTravellingDays() / 4);

        // Placeholder order in the formatted resource is country name, quantity, goods name,
        // price, trade title, then arrival date.
        final String countryPath = GameEngineController.getContext().getResources().getString(R.string.confirmation_dialog_message_deal_offer,
                countryName, quantity, typeName, price, tradeTitle, waitingTime);

        OpenSansTextView confirmationMessage = root.findViewById(R.id.confirmationMessage);
        confirmationMessage.setText(countryPath);

        OpenSansButton noButton = root.findViewById(R.id.noButton);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        yesButton = root.findViewById(R.id.yesButton);

        // When gold is short the yes button gets no click listener at all; onDayChanged attaches
        // one later if the budget becomes sufficient.
        if (!enoughGold) {
            yesButton.setEnabled(false);
            yesButton.setText(context.getString(R.string.not_enough_gold));
        } else {
            yesButton.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    makeBuyDeal();
                }
            });
        }

        return root;
    }

    private void makeBuyDeal() {
        KievanLog.user("ConfirmationTradeOfferDialog -> agreed to buy " + quantity + " of " + type
                + " for " + price + " from " + country.getName());
        if (country != null) {
            // Accepting improves the seller's relationship by half a point.
            country.setRelationship(country.getRelationship() + 0.5);
        }
        dismiss();
    }

    @Override
    public void onDayChanged(Date currentDate) {
        ((Activity) GameEngineController.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KievanLog.log("TradeOfferDialog onDayChanged listener worked");
                // Example: price 100 and budget 80 at open disable the button. A later day with
                // budget 120 enables it, attaches the buy listener and restores the yes label. A
                // day after that with budget 90 disables it again.
                if (!enoughGold && mainResources.getBudget() >= goldneeded) {
                    KievanLog.log("TradeOfferDialog onDayChanged yes button enabled");
                    yesButton.setEnabled(true);
                    yesButton.setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            makeBuyDeal();
                        }
                    });
                    yesButton.setText(R.string.confirmation_dialog_btn_title_yes);
                    enoughGold = true;
                } else if (enoughGold && mainResources.getBudget() <= goldneeded) {
                    KievanLog.log("TradeOfferDialog onDayChanged yes button disabled");
                    yesButton.setEnabled(false);
                    yesButton.setText(R.string.not_enough_gold);
                    enoughGold = false;
                }
            }
        });
    }

}
