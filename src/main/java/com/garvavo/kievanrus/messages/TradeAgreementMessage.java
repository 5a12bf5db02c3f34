/*
 * Builds and renders a game message in which a country proposes a trade agreement, and applies the
 * player's answer to it. The constructor stamps the message with the current game date, the
 * country's id and name, and an undecided state. manageLayout fills the message row, shows deal
 * and reject buttons while the message is undecided, and shows the agreed or disagreed marker once
 * it is decided. Accepting takes effect only when the player has a finished embassy in that
 * country; then the agreement flag is stored, the merchant achievement and trade-agreement mission
 * are checked, and the message is saved and redrawn. click raises an event that opens the map for
 * that country.
 */
package com.garvavo.kievanrus.messages;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.controllers.AchievementController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.enums.AchievementType;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.interfaces.ClickCountryMessage;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.repository.DiplomacyRepository;
import com.garvavo.kievanrus.repository.MessagesRepository;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.ClickableCountryOnMessage;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.ShowDialogs;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class TradeAgreementMessage extends Message implements ClickCountryMessage {

    public TradeAgreementMessage() {
    }

    /**
     * Creates an undecided proposal from the given country, dated with the current game calendar
     * date; only its id and name are copied into the message.
     */
    public TradeAgreementMessage(Country country) {
        category = MessageCategory.COMMON;
        type = MessageType.TRADE_AGREEMENT;
        date = CalendarController.getInstance().getCurrentDate().getTime();
        countryId = country.getId();
        countryName = country.getName();
        decision = DecisionType.NONE;
    }

    @Override
    public void manageLayout(final LinearLayout layout, final MessagesAdapter messagesAdapter) {

        Context context = GameEngineController.getContext();
        OpenSansTextView message = layout.findViewById(R.id.diplomacyEventMessage);
        OpenSansTextView dayLeft = layout.findViewById(R.id.diplomacyEventResource);
        ImageView noButton = layout.findViewById(R.id.cancelButton);
        ImageView yesButton = layout.findViewById(R.id.okButton);
        // Reference to this message that the click handlers hand to the repository and the
        // adapter.
        final Message messageVar = this;

        // Clickable spans in a TextView only react to taps when a LinkMovementMethod is set, so
        // this must be in place for the country link in the text to work.
        message.setMovementMethod(new LinkMovementMethod());
        // The country's display name comes from ResByName by id; it is inserted into the title
        // format string and passed again as the piece of text to make clickable, with this message
        // as the click target.
        message.setText(ClickableCountryOnMessage.createClickableCountry(
                context.getString(R.string.diplomacy_event_dialog_title_trade_agreement,
                ResByName.stringById(countryId)), ResByName.stringById(countryId), this));
        // The day field in this layout is not used by this message, so it is hidden when the
        // layout has one.
        if (dayLeft != null) {
            dayLeft.setVisibility(View.GONE);
        }
        // Each decision state gets its own layout: buttons for NONE, a marker for AGREED or
        // DISAGREED; any other value leaves the row as it is.
        if (decision == DecisionType.NONE) {
            noButton.setVisibility(View.VISIBLE);
            yesButton.setVisibility(View.VISIBLE);
            yesButton.setImageResource(R.drawable.bt_msg_deal);
            noButton.setOnClickListener(v -> {
                // Ignores further taps once a decision is set, because the buttons stay on screen
                // until the adapter redraws the row.
                if (decision != DecisionType.NONE) {
                    return;
                }
                decision = DecisionType.DISAGREED;
                KievanLog.user("TradeAgreementMessage -> rejected trade agreement proposal with " + countryName);
                new MessagesRepository().update(messageVar);
                messagesAdapter.notifyMessageUpdated(messageVar);
            });
            yesButton.setOnClickListener(v -> {
                if (decision != DecisionType.NONE) {
                    return;
                }
                decision = DecisionType.AGREED;
                KievanLog.user("TradeAgreementMessage -> accepted trade agreement with " + countryName);
                DiplomacyAssets assets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
                // The agreement needs a finished embassy: hasEmbassy 0 means none, and hasEmbassy
                // 1 with embassyBuildDays above 0 means it is still being built. For example,
                // hasEmbassy 1 with 3 build days shows the embassy dialog, while hasEmbassy 1 with
                // 0 days applies the deal; any value other than 0 or 1 also goes to the else
                // branch.
                if (assets.getHasEmbassy() == 0 || (assets.getHasEmbassy() == 1 && assets.getEmbassyBuildDays() > 0)) {
                    ShowDialogs.firstBuildEmbassy(countryId);
                    // Resets the decision so the proposal stays open and can be accepted later;
                    // nothing is saved in this branch.
                    decision = DecisionType.NONE;
                } else {
                    // Sets the trade agreement flag to 1 on the diplomacy assets and writes them
                    // through the repository.
                    assets.setHasTradeAgreement(1);
                    DiplomacyRepository diplomacyRepository = new DiplomacyRepository();
                    diplomacyRepository.update(assets);
                    AchievementController ac = GameEngineController.getInstance().getAchievementController();
                    // The merchant achievement is applied only while its local value is still 0,
                    // so it is granted once.
                    if (ac.getLocalAchievements().getMerchant() == 0) {
                        ac.applyAchievement(AchievementType.MERCHANT);
                    }
                    // Reports one completed trade agreement to the mission check, using the enum's
                    // string form as the key.
                    MissionsController.getInstance().checkMissionForCompletion(MissionType.STANDARD_TRADE_AGREEMENT,
                            MissionType.STANDARD_TRADE_AGREEMENT.toString(), 1);
                    // Saves the AGREED decision only after the diplomacy, achievement and mission
                    // steps, then asks the adapter to redraw this message.
                    new MessagesRepository().update(messageVar);
                    messagesAdapter.notifyMessageUpdated(messageVar);
                }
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
     * Raises OPEN_MAP_OF_DIALOG with a bundle that carries this message's countryId.
     */
    @Override
    public void click() {
        GameEngineController.onEvent(EventType.OPEN_MAP_OF_DIALOG, new BundleUtil().id(countryId).get());
    }
}
