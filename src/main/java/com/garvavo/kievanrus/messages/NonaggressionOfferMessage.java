/*
 * Shows a non-aggression offer from a country with reject and accept buttons, and records the
 * player's choice. The constructor stores the offered term as a BigDecimal amount. manageLayout
 * marks an undecided offer obsolete if the country is gone; otherwise it shows the clickable offer
 * text and, while undecided, the two buttons. Accepting needs a finished embassy, then sets and
 * saves the treaty term, may apply the achievement, reports the mission, and saves the message.
 * Each bind redraws from the stored decision, so the adapter refresh after a choice shows the
 * outcome marker.
 */
package com.garvavo.kievanrus.messages;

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
import com.garvavo.kievanrus.widgets.NewsTextView;

import java.math.BigDecimal;

public class NonaggressionOfferMessage extends Message implements ClickCountryMessage {

    public NonaggressionOfferMessage(Country country, int amount) {
        category = MessageCategory.MILITARY;
        type = MessageType.NONAGGRESSION_OFFER;
        date = CalendarController.getInstance().getCurrentDate().getTime();
        countryId = country.getId();
        countryName = country.getName();
        decision = DecisionType.NONE;
        this.amount = new BigDecimal(amount);
    }

    public NonaggressionOfferMessage() {
    }

    @Override
    public void manageLayout(final LinearLayout itemLayout, final MessagesAdapter adapter) {
        // Captured so both lambdas read and write the decision of this same object.
        final NonaggressionOfferMessage message = this;
        // The stored amount is read as an int once; any fraction is dropped, e.g. 12.7 becomes 12.
        final int intAmount = amount.intValue();
        final NewsTextView diplomacyEventMessage = itemLayout.findViewById(R.id.diplomacyEventMessage);
        final ImageView cancelButton = itemLayout.findViewById(R.id.cancelButton);
        final ImageView okButton = itemLayout.findViewById(R.id.okButton);

        Country country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
        // A missing country makes only an undecided offer obsolete; a decided one keeps showing
        // its outcome. The obsolete flag is saved before the layout is cleared and redrawn in
        // obsolete form, and the return skips all binding below.
        if (country == null && decision.equals(DecisionType.NONE)) {
            obsolete = true;
            MessagesRepository messagesRepository = new MessagesRepository();
            messagesRepository.update(this);
            itemLayout.removeAllViews();
            manageObsoleteLayout(itemLayout);
            return;
        }

        diplomacyEventMessage.setMovementMethod(new LinkMovementMethod());

        String msg = GameEngineController.getString(R.string.diplomacy_event_dialog_title_peace_treaty, ResByName.stringById(countryId), intAmount);
        // The timer image tag is appended after the offer text for NewsTextView to handle.
        String t = String.format("%s[img src=ic_timer/]", msg);
        diplomacyEventMessage.setText(
                ClickableCountryOnMessage.createClickableCountry(t, ResByName.stringById(countryId), this)
        );

        if (decision == DecisionType.NONE) {
            cancelButton.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);

            okButton.setImageResource(R.drawable.bt_msg_deal);
            cancelButton.setOnClickListener(view -> {
                // This guard ignores further taps once a decision exists, such as a second tap
                // before the adapter redraws.
                if (message.decision != DecisionType.NONE) {
                    return;
                }

                // Rejecting only records and saves the decision; no diplomacy state changes.
                message.decision = DecisionType.DISAGREED;
                KievanLog.user("NonaggressionOfferMessage -> rejected peace treaty proposal with " + countryName);
                MessagesRepository messagesRepository = new MessagesRepository();
                messagesRepository.update(message);
                // The refresh rebinds this item, which then takes the DISAGREED branch below.
                adapter.notifyMessageUpdated(message);
            });

            okButton.setOnClickListener(clickedView -> {
                if (message.decision != DecisionType.NONE) {
                    return;
                }

                message.decision = DecisionType.AGREED;
                KievanLog.user("NonaggressionOfferMessage -> accepted peace treaty with " + countryName);
                DiplomacyAssets diplomacyAsset = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
                // This uses the same embassy rule as the treaty button: hasEmbassy 0, or 1 with
                // build days left, blocks acceptance.
                if ((diplomacyAsset.getHasEmbassy() == 0) ||
                        (diplomacyAsset.getHasEmbassy() == 1 && diplomacyAsset.getEmbassyBuildDays() > 0)) {
                    ShowDialogs.firstBuildEmbassy(countryId);
                    // Resetting to NONE lets the player accept again after building the embassy,
                    // since the guard above ignores taps on a decided offer.
                    decision = DecisionType.NONE;
                } else {
                        // The offered amount becomes the asset's peace-treaty term and is saved
                        // before the achievement and mission checks.
                        diplomacyAsset.setPeaceTreatyTerm(intAmount);
                        DiplomacyRepository diplomacyRepository = new DiplomacyRepository();
                        diplomacyRepository.update(diplomacyAsset);
                        AchievementController achievementController = GameEngineController.getInstance().getAchievementController();
                        // The achievement is applied only when its local counter reads 0.
                        if( achievementController.getLocalAchievements().getNonagression() == 0 ) {
                            achievementController.applyAchievement(AchievementType.NONAGRESSION);
                        }
                        // Reports one count toward the standard nonaggression mission.
                        MissionsController.getInstance().checkMissionForCompletion(MissionType.STANDARD_NONAGRESSION, MissionType.STANDARD_NONAGRESSION.toString(), 1);
                        MessagesRepository messagesRepository = new MessagesRepository();
                        messagesRepository.update(message);
                        adapter.notifyMessageUpdated(message);
                }
            });
        } else if (decision == DecisionType.AGREED) {
            // A decided offer shows the top divider and its outcome marker, and no listeners are
            // attached.
            itemLayout.findViewById(R.id.dividerTop).setVisibility(View.VISIBLE);
            itemLayout.findViewById(R.id.decisionAgreed).setVisibility(View.VISIBLE);
        } else if (decision == DecisionType.DISAGREED) {
            itemLayout.findViewById(R.id.dividerTop).setVisibility(View.VISIBLE);
            itemLayout.findViewById(R.id.decisionDisagreed).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void click() {
        // Called by the clickable country name; it opens the map dialog for this country.
        GameEngineController.onEvent(EventType.OPEN_MAP_OF_DIALOG, new BundleUtil()
                .id(countryId).get()
        );
    }
}
