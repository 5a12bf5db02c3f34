/*
 * Represents an offer from a country to sell the player an amount of a resource, priced when the
 * offer is created, and handles the player's answer. The constructor multiplies the country's buy
 * price for the resource type by the amount and rounds the result to two decimals. manageLayout
 * shows the resource's name, amount, price, icon and delivery date, and wires accept and reject
 * buttons while the offer is undecided. Accepting passes the gold cost to GemsInstantController;
 * only inside its callback is the offer marked agreed, the purchase made through the trade
 * controller, the returned caravan id stored, and the message saved and redrawn. updateDate
 * derives the shown arrival date from distance before a decision and from the caravan after
 * agreement.
 */
package com.garvavo.kievanrus.messages;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvavo.kievanrus.CountryDistances;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.CaravanController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.factories.TradeRatesFactory;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.repository.MessagesRepository;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TradeOfferMessage extends Message {

    /**
     * Kept as a field so updateDate can refresh the date after the layout is bound; it stays null
     * until manageLayout runs, which updateDate checks for.
     */
    private OpenSansTextView resourceDate;
    private ImageView noButton;
    private ImageView yesButton;

    public TradeOfferMessage() {
    }

    public TradeOfferMessage(Country country, BigDecimal amount, String resType) {
        // The cost is fixed at creation. For example, a price of 1.255 times an amount of 10 gives
        // 12.550, stored as 12.55; a price of 0.125 times 3 gives 0.375, which HALF_UP rounds to
        // 0.38.
        BigDecimal cost = new TradeRatesFactory().getCountryBuyPriceForType(country, resType)
                .multiply(amount).setScale(2, RoundingMode.HALF_UP);

        category = MessageCategory.COMMON;
        type = MessageType.TRADE_OFFER;
        date = CalendarController.getInstance().getCurrentDate().getTime();
        countryId = country.getId();
        countryName = country.getName();
        decision = DecisionType.NONE;

        this.amount = amount;
        this.cost = cost;
        this.resType = resType;
    }

    @Override
    public void manageLayout(LinearLayout layout, final MessagesAdapter messagesAdapter) {
        // One repository instance is shared by both click handlers of this binding.
        final MessagesRepository messagesRepository = new MessagesRepository();
        OpenSansTextView resourceName = layout.findViewById(R.id.resourceName);
        OpenSansTextView resourceCount = layout.findViewById(R.id.resourceCount);
        OpenSansTextView resourcePrice = layout.findViewById(R.id.resourcePrice);
        ImageView resourceIcon = layout.findViewById(R.id.resourceIcon);
        resourceDate = layout.findViewById(R.id.resourceDate);

        resourceName.setText(StringsFactory.getProduction(resType));
        resourceCount.setText(NumberHelp.get(amount));
        resourcePrice.setText(NumberHelp.get(cost));
        resourceIcon.setImageResource(IconFactory.getResourceTrade(resType));
        // Must run after resourceDate is assigned above, otherwise updateDate returns without
        // setting any text.
        updateDate();

        final Message message = this;

        if (decision == DecisionType.NONE) {

            noButton = layout.findViewById(R.id.cancelButton);
            noButton.setVisibility(View.VISIBLE);
            noButton.setOnClickListener(v -> {

                // Ignores taps once the offer has been decided.
                if (decision != DecisionType.NONE) return;

                decision = DecisionType.DISAGREED;
                KievanLog.user("TradeOfferMessage -> refused to buy "
                        + amount + " of " + resType + " for " + cost + " from " + countryName);
                messagesRepository.update(message);
                messagesAdapter.notifyMessageUpdated(message);
            });

            yesButton = layout.findViewById(R.id.okButton);
            yesButton.setVisibility(View.VISIBLE);
            yesButton.setImageResource(R.drawable.bt_msg_ok);
            yesButton.setOnClickListener(v -> {

                if (decision != DecisionType.NONE) return;

                // Wraps the gold cost as the resource to pay. The decision, the deal and the save
                // all happen inside the callback given to buyResourceOnGems, so if that callback
                // never runs the offer stays undecided and nothing is saved.
                ResourceCostAdapter resourceCostAdapter = new ResourceCostAdapter(1);
                resourceCostAdapter.addResource(OtherResourceType.GOLD, cost);
                GemsInstantController.getInstance().buyResourceOnGems(resourceCostAdapter, () -> {

                    decision = DecisionType.AGREED;
                    KievanLog.user("TradeOfferMessage -> agreed to buy "
                            + amount + " of " + resType + " for " + cost + " from " + countryName);
                    // Stores the id returned by makeBuyDeal so updateDate can later find the
                    // caravan and show its arrival date.
                    caravanId = GameEngineController.getInstance().getTradeController()
                            .makeBuyDeal(countryId, resType, amount, cost);
                    messagesRepository.update(message);
                    messagesAdapter.notifyMessageUpdated(message);
                });
            });

        } else if (decision == DecisionType.AGREED) {

            layout.findViewById(R.id.dividerTop).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.decisionAgreed).setVisibility(View.VISIBLE);

        } else if (decision == DecisionType.DISAGREED) {

            layout.findViewById(R.id.dividerTop).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.decisionDisagreed).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the date of the goods supply
     */
    public void updateDate() {
        // Returns when manageLayout has not yet bound a date view.
        if (resourceDate == null) {
            return;
        }

        // Placeholder shown after a refusal, or when an agreed offer's caravan cannot be found.
        String date = " - ";
        CaravanController caravanController = CaravanController.getInstance();

        if (decision.equals(DecisionType.NONE)) {

            // Before a decision, the date is an estimate: the travel days come from
            // CountryDistances for this country with the given factor, and the caravan controller
            // turns that day count into a date.
            int dayToArrival = CountryDistances.getDistancePlayer(countryId, 0.3333333333333333);
            date = caravanController.getArrivalDate(dayToArrival);

        } else if (decision.equals(DecisionType.AGREED)) {

            // If no caravan with the stored id exists, the placeholder stays; otherwise the date
            // comes from the caravan's remaining days.
            if (caravanController.getCaravanById(caravanId) != null) {
                date = caravanController
                        .getArrivalDate(caravanController.getCaravanById(caravanId).getDaysLeft());
            }
        }
        resourceDate.setText(date);
    }
}
