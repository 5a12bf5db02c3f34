/*
 * Presents a request from another country in one of five variants chosen by the DialogType
 * argument: gold aid, aid in another resource, joining an attack on a third country, a peace
 * treaty, or a trade agreement. onCreateView reads the arguments the type needs, then
 * configureViewsWithType fills the text and wires both buttons. Rejecting lowers the requester's
 * relationship in the aid and military cases. Sending applies the type's effect: spending gold or
 * resources, reporting to the host activity through DiplomacyEventClicked, or saving a treaty or
 * agreement once an embassy is finished. For gold requests the send button follows the budget on
 * each calendar day.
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
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.controllers.AchievementController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.AchievementType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.interfaces.CalendarOnDayChangedListener;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.models.MainResources;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.repository.DiplomacyRepository;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;

public class DiplomacyEventDialog extends BaseDialog implements CalendarOnDayChangedListener {

    private Context context;
    /**
     * Set only when the host activity is a BaseActivity; the send branches for types 0, 1 and 2
     * report through it.
     */
    private DiplomacyEventClicked mListener;
    /**
     * Looked up again by countryId inside each click handler, so the handlers act on the country
     * the controller currently returns and just close the dialog when the lookup gives null.
     */
    private Country country;
    private String countryName;
    private int countryId;
    private String resourceName;
    private String attackedCountryName;
    private int attackedCountryId;
    /**
     * Filled only for type 3; it is appended to the message text and stored on the diplomacy
     * assets when the treaty is accepted.
     */
    private int peaceTreatyTerm;

    /**
     * Captured by both click handlers and read again by onDayChanged, which acts only for type 0.
     */
    private int dialogType;
    private int resourceAmount;
    private MainResources mainResources;
    /**
     * Set only in the type 0 branch, from resourceAmount; for other types it keeps its default and
     * onDayChanged never reads it.
     */
    private double goldNeeded;
    private boolean enoughGold;
    /**
     * Kept as a field so onDayChanged can enable or disable it after the view is built.
     */
    OpenSansButton buttonSend;

    @Override
    public void onResume() {
        super.onResume();
        // Added on resume and removed in onDestroyView, so day ticks only reach this dialog while
        // its buttons exist.
        CalendarController.getInstance().addOnDayChangedListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CalendarController.getInstance().removeOnDayChangedListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        if (context instanceof BaseActivity) {
            // The cast requires every BaseActivity host to implement DiplomacyEventClicked; other
            // hosts leave mListener null.
            mListener = (DiplomacyEventClicked) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null root from the base class means the medium layout was not built, so the dialog
        // closes without configuring anything.
        View root = super.onCreateView(inflater, "medium", R.layout.dialog_diplomacy_event, false);
        if (root == null) {
            dismiss();
            return null;
        }

        dialogType = getArguments().getInt("DialogType");
        countryId = getArguments().getInt("CountryId");
        countryName = getArguments().getString("CountryName");
        // ResourceAmount defaults to 0 when absent; types 2 to 4 read it but never use it.
        resourceAmount = getArguments().getInt("ResourceAmount");
        mainResources = PlayerCountry.getInstance().getMainResources();

        // Only the arguments the type uses are read; types 0 and 4 need nothing beyond the common
        // ones.
        if (dialogType == 1) {
            resourceName = getArguments().getString("ResourceName");
        } else if (dialogType == 2) {
            attackedCountryId = getArguments().getInt("AttackedCountryId");
            attackedCountryName = getArguments().getString("AttackedCountryName");
        } else if (dialogType == 3) {
            peaceTreatyTerm = getArguments().getInt("PeaceTreatyTerm");
        }

        // Must run after the type-specific fields above are read, because the text and the
        // affordability checks use them.
        configureViewsWithType(dialogType, root);

        return root;
    }

    /**
     * Sets the message for the type, decides whether the send button starts enabled, and attaches
     * reject and send handlers that branch on the same type value.
     */
    public void configureViewsWithType(final int dialogType, View root) {
        //0 - gold resource; 1 - not gold resource; 2 - military help; 3 - peace treaty; 4 - trade agreement
        OpenSansTextView message = root.findViewById(R.id.diplomacyEventMessage);
        OpenSansTextView resource = root.findViewById(R.id.diplomacyEventResource);
        View diplomacyEventResourceMargin = root.findViewById(R.id.diplomacyEventResourceMargin);
        OpenSansButton buttonReject = root.findViewById(R.id.diplomacyEventRejectButton);
        buttonSend = root.findViewById(R.id.diplomacyEventSendButton);
        buttonReject.setText(R.string.foreign_queries_btn_cancel);

        switch (dialogType) {
            case 0:
                final String someCountry = getString(R.string.diplomacy_event_dialog_title_country);
                final String resourceHelp = getString(R.string.diplomacy_event_dialog_title_financial_help);

                message.setText(someCountry + " " + countryName + " " + resourceHelp);
                resource.setText(getString(R.string.gold) + " - " + resourceAmount);

                goldNeeded = resourceAmount;
                // Example: 50 gold requested with a budget of 30 disables the button and shows the
                // not-enough-gold text until onDayChanged sees the budget reach 50.
                enoughGold = goldNeeded <= mainResources.getBudget();

                if (!enoughGold) {
                    buttonSend.setEnabled(false);
                    buttonSend.setText(R.string.not_enough_gold);
                } else {
                    buttonSend.setText(R.string.diplomacy_event_dialog_title_button_resource_help);
                }

                break;
            case 1:
                final String someCountryForResources = getString(R.string.diplomacy_event_dialog_title_country);
                final String resourceHelpWord = getString(R.string.diplomacy_event_dialog_title_resource_help);

                message.setText(someCountryForResources + " " + countryName + " " + resourceHelpWord);
                // String.valueOf turns a null resource name into the text "null" instead of
                // throwing, so the name lookup still runs.
                String name = ResByName.stringByName("production_" + String.valueOf(resourceName).toLowerCase(Locale.ENGLISH), context.getPackageName(), context);
                resource.setText(name + " - " + resourceAmount);

                // Stock is truncated to an int, so holding 7.9 units counts as 7 and a request for
                // 8 disables sending. Unlike gold, this check is not repeated on day changes.
                int amount = PlayerCountry.getInstance().getResourcesByType(String.valueOf(resourceName)).intValue();

                if (resourceAmount > amount) {
                    buttonSend.setEnabled(false);
                    buttonSend.setText(R.string.not_enough_resources);
                } else {
                    buttonSend.setText(R.string.diplomacy_event_dialog_title_button_resource_help);
                }

                break;
            case 2:
                final String countryHelp = getString(R.string.diplomacy_event_dialog_title_military_help);

                message.setText(countryName + " " + countryHelp + " " + attackedCountryName);
                // Types 2 to 4 have no amount to show, so both the resource line and its spacer
                // margin are hidden.
                resource.setVisibility(View.GONE);
                diplomacyEventResourceMargin.setVisibility(View.GONE);
                buttonSend.setText(R.string.diplomacy_event_dialog_title_button_military_help);

                break;
            case 3:
                final String askCountry = getString(R.string.diplomacy_event_dialog_title_country);
                final String peaceTreawy = getString(R.string.diplomacy_event_dialog_title_peace_treaty);

                message.setText(askCountry + " " + countryName + " " + peaceTreawy + " " + peaceTreatyTerm);
                resource.setVisibility(View.GONE);
                diplomacyEventResourceMargin.setVisibility(View.GONE);
                buttonSend.setText(R.string.diplomacy_event_dialog_title_button_trade_agreement);

                break;
            case 4:
                final String askCountryForTrade = getString(R.string.diplomacy_event_dialog_title_country);
                final String trade = getString(R.string.diplomacy_event_dialog_title_trade_agreement);

                message.setText(askCountryForTrade + " " + countryName + " " + trade);
                resource.setVisibility(View.GONE);
                diplomacyEventResourceMargin.setVisibility(View.GONE);
                buttonSend.setText(R.string.diplomacy_event_dialog_title_button_trade_agreement);

                break;
            default:
        }

        // Rejecting costs relationship: 1 point for either aid request, 3 for refusing military
        // help, and nothing for treaty or trade proposals.
        buttonReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // request country
                country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
                if (country == null) {
                    dismiss();
                    return;
                }
                double relationship = country.getRelationship();

                switch (dialogType) {
                    case 0:
                        // reject gold help request
                        KievanLog.user("DiplomacyEventDialog -> rejected to donate gold to " + country.getName());
                        country.setRelationship(relationship - 1);
                        break;
                    case 1:
                        // reject resource request
                        KievanLog.user("DiplomacyEventDialog -> rejected to donate resources to " + country.getName());
                        country.setRelationship(relationship - 1);
                        break;
                    case 2:
                        // reject request for military help
                        KievanLog.user("DiplomacyEventDialog -> rejected to attack " + attackedCountryName
                                + " proposal from " + country.getName());
                        country.setRelationship(relationship - 3);
                        break;
                    default:
                        // reject diplomacy proposal request
                        KievanLog.user("DiplomacyEventDialog -> rejected " + (dialogType == 3
                                ? "peace treaty" : "trade agreement") + " proposal with " + country.getName());
                        break;
                }
                dismiss();
            }
        });

        // Each of the branches for types 0 to 4 ends with dismiss, so the dialog closes even when
        // the embassy check stops the action; an unknown type leaves it open.
        buttonSend.setOnClickListener(new OnOneClickListener() {

            // Fetched once when the listener is created inside configureViewsWithType.
            private PlayerCountry playerCountry = PlayerCountry.getInstance();

            @Override
            public void onOneClick(View v) {
                // request country
                country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
                if (country == null) {
                    dismiss();
                    return;
                }

                switch (dialogType) {
                    case 0:
                        // send gold help request
                        KievanLog.user("DiplomacyEventDialog -> accepted to donate " + resourceAmount
                                + " gold to " + country.getName());

                        // This local variable shadows the field of the same name and is fetched
                        // again from PlayerCountry.
                        MainResources mainResources = playerCountry.getMainResources();
                        // Example: a budget of 200 and a request for 50 leave 150.
                        mainResources.setBudget(mainResources.getBudget() -
                                ((double) resourceAmount));
                        country.setRelationship(country.getRelationship() + 0.5);
                        double rating = PlayerCountry.getInstance().getMainResources().getRating();
                        PlayerCountry.getInstance().getMainResources()
                                .setRating(rating + ((double) RandomHelper.randomBetween(1, 5)) / 10.0);
                        // Reports the sent-help message with the player's own id, 0 as the
                        // attacked country and -1 as the peace term.
                        mListener.diplomacyEventClicked(getString(R.string.diplomacy_event_dialog_sent_help_message),
                                PlayerCountry.getInstance().getId(), 0, -1);
                        dismiss();
                        break;
                    case 1:
                        // send resource request
                        KievanLog.user("DiplomacyEventDialog -> accepted to donate " + resourceAmount
                                + " of " + resourceName + " to " + country.getName());
                        KievanLog.user("DiplomacyEventDialog -> current amount: "
                                + playerCountry.getResourcesByType(resourceName));
                        // The stock is reduced by a BigDecimal of the requested amount; the logs
                        // before and after record the change.
                        playerCountry.decResourcesByType(resourceName, BigDecimal.valueOf(resourceAmount));
                        KievanLog.user("DiplomacyEventDialog -> amount after donation: "
                                + playerCountry.getResourcesByType(resourceName).doubleValue());
                        country.setRelationship(country.getRelationship() + 0.5);
                        mListener.diplomacyEventClicked(getString(R.string.diplomacy_event_dialog_sent_help_message),
                                PlayerCountry.getInstance().getId(), 0, -1);
                        dismiss();
                        break;
                    case 2:
                        // request for military help
                        KievanLog.user("DiplomacyEventDialog -> accepted to attack " + attackedCountryName
                                + " offered by " + country.getName());
                        // Military help passes an empty message and the requester and target ids
                        // so the host can act on the attack.
                        mListener.diplomacyEventClicked("", countryId, attackedCountryId, -1);
                        dismiss();
                        break;
                    case 3:
                        // sent peace treaty request
                        KievanLog.user("DiplomacyEventDialog -> accepted peace treaty with " + country.getName());
                        DiplomacyAssets diplomacyAssets = GameEngineController.getInstance()
                                .getDiplomacyController().getDiplomacyAsset(countryId);
                        int hasEmbassy = diplomacyAssets.getHasEmbassy();
                        int delay = diplomacyAssets.getEmbassyBuildDays();
                        // The embassy must exist and be finished. hasEmbassy 0, or 1 with build
                        // days still above 0, shows the build-embassy-first message instead; for
                        // example, 1 with 3 days left blocks the treaty, while 1 with 0 days saves
                        // it.
                        if (hasEmbassy == 0 || (hasEmbassy == 1 && delay > 0)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("message", getString(R.string.map_build_embassy_first));
                            GameEngineController.getInstance().onEvent(EventType.DIPLOMAT_INFO, bundle);
                        } else {
                            // The term is stored on the assets and persisted through a new
                            // DiplomacyRepository.
                            diplomacyAssets.setPeaceTreatyTerm(peaceTreatyTerm);
                            DiplomacyRepository repository = new DiplomacyRepository();
                            repository.update(diplomacyAssets);
                            // Check Nonagression pact achievement
                            AchievementController achievementController =
                                    GameEngineController.getInstance().getAchievementController();
                            AchievementType achievementType = AchievementType.NONAGRESSION;
                            // The achievement is applied only while its counter reads 0.
                            if (achievementController.getAchievements().getNonagression() == 0) {
                                achievementController.applyAchievement(achievementType);
                            }
                        }
                        dismiss();
                        break;
                    case 4:
                        // sent trade agreement request
                        KievanLog.user("DiplomacyEventDialog -> accepted trade agreement with "
                                + country.getName());
                        DiplomacyAssets diplomacyAssets2 = GameEngineController.getInstance()
                                .getDiplomacyController().getDiplomacyAsset(countryId);
                        int hasEmbassy2 = diplomacyAssets2.getHasEmbassy();
                        int delay2 = diplomacyAssets2.getEmbassyBuildDays();
                        // Same embassy condition as the peace treaty branch.
                        if (hasEmbassy2 == 0 || (hasEmbassy2 == 1 && delay2 > 0)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("message", getString(R.string.map_build_embassy_first));
                            GameEngineController.getInstance().onEvent(EventType.DIPLOMAT_INFO, bundle);
                        } else {
                            // The trade agreement flag is set to 1 and persisted; the Merchant
                            // achievement follows the same zero-counter rule as the treaty branch.
                            diplomacyAssets2.setHasTradeAgreement(1);
                            DiplomacyRepository repository = new DiplomacyRepository();
                            repository.update(diplomacyAssets2);
                            // Check Merchant achievement
                            AchievementController achievementController =
                                    GameEngineController.getInstance().getAchievementController();
                            AchievementType achievementType = AchievementType.MERCHANT;
                            if (achievementController.getAchievements().getMerchant() == 0) {
                                achievementController.applyAchievement(achievementType);
                            }
                        }
                        dismiss();
                        break;
                    default:
                }
            }
        });

    }

    @Override
    public void onDayChanged(Date currentDate) {
        ((Activity) GameEngineController.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KievanLog.log("DiplomacyEventDialog onDayChanged listener worked");
                // Only gold requests follow the budget; resource requests keep the state decided
                // at creation.
                if (dialogType == 0) {
                    // No listener is attached here because the send listener was set for every
                    // type in configureViewsWithType; enabling only relabels the button with the
                    // OK text.
                    if (!enoughGold && mainResources.getBudget() >= goldNeeded) {
                        KievanLog.log("DiplomacyEventDialog onDayChanged yes button enabled");
                        buttonSend.setEnabled(true);
                        buttonSend.setText(R.string.foreign_queries_btn_ok);
                        enoughGold = true;
                    } else if (enoughGold && mainResources.getBudget() <= goldNeeded) {
                        KievanLog.log("DiplomacyEventDialog onDayChanged yes button disabled");
                        buttonSend.setEnabled(false);
                        buttonSend.setText(R.string.not_enough_gold);
                        enoughGold = false;
                    }
                }
            }
        });
    }

    /**
     * Implemented by the host activity. The arguments are a message, which may be empty, a country
     * id, an attacked-country id and a peace term; every call shown here passes -1 as the term.
     */
    public interface DiplomacyEventClicked {
        void diplomacyEventClicked(String message, int countryId, int attackedCountry, int peaceTreatyTerm);
    }

}
