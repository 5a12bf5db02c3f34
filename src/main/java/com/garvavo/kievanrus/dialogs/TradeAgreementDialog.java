/*
 * Asks whether to send diplomats for a trade agreement with the country whose id is in the
 * arguments. The dialog can be cancelled only after the shared preference
 * "DiplomacyTutorialFinished" is true. Confirming marks the country's diplomacy asset as having an
 * agreement, sets its request and total days to a travel distance, saves it and broadcasts
 * RelationsUpdated. Outside the additional tutorial, it also shows an info event with the travel
 * time and adds a trade action on the map. The tutorial controller gets the dialog's view on
 * creation and null on confirm, and the step counter always advances.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvavo.kievanrus.CountryDistances;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.repository.DiplomacyRepository;
import com.garvavo.kievanrus.updated.RelationsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class TradeAgreementDialog extends BaseDialog {

    private int selectedCountry;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        View view = super.onCreateView(inflater, DialogImageType.LARGE_40, R.drawable.bg_diplomat, R.layout.dialog_trade_agreement, true);

        if (view == null || bundle == null) {
            dismiss();

            return null;
        } else {
            // Until the diplomacy tutorial is finished, neither back nor an outside tap closes the
            // dialog, so the player must answer.
            boolean cancelable = GameEngineController.getShared().getBoolean("DiplomacyTutorialFinished", false);
            setCancelable(cancelable);
            getDialog().setCanceledOnTouchOutside(cancelable);
            setTextButton(R.string.confirmation_dialog_btn_title_no, R.string.confirmation_dialog_btn_title_yes);
        }

        // Read after the null checks; configureViews and the click handler both rely on it.
        selectedCountry = BundleUtil.getCountyId(bundle);

        configureViews(view);

        // Hands the dialog's view to the tutorial controller; the confirm handler passes null to
        // release it.
        InteractiveController.getInstance().diplomacyUiLoaded((ViewGroup) view);

        return view;
    }

    private void configureViews(View view) {
        CountriesController countriesController = GameEngineController.getInstance().getCountriesController();
        DiplomacyController diplomacyController = DiplomacyController.getInstance();
        Country country = countriesController.getCountryById(selectedCountry);

        // An unknown country id closes the dialog before any view is filled.
        if (country == null) {
            dismiss();
            return;
        }

        OpenSansTextView textResearchLabel = view.findViewById(R.id.tradeAgreementMessage);

        DiplomacyAssets diplomacyAsset = diplomacyController.getDiplomacyAsset(country.getId());

        // The question text is set only when no agreement is flagged (0); otherwise the layout's
        // own text stays.
        if (diplomacyAsset.getHasTradeAgreement() == 0) {
            textResearchLabel.setText(String.format("%s %s?",
                    GameEngineController.getString(R.string.dialog_trade_agreement_message),
                    ResByName.stringById(country.getId())));
        }

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The country is looked up again at click time; if it is gone, the click does
                // nothing and the dialog stays open.
                final CountriesController countriesController = GameEngineController.getInstance().getCountriesController();
                final Country country = countriesController.getCountryById(selectedCountry);
                if (country == null) return;
                KievanLog.user("TradeAgreementDialog -> agreed to send diplomats to " + country.getName());

                DiplomacyController diplomacyController = DiplomacyController.getInstance();
                DiplomacyAssets diplomacyAsset = diplomacyController.getDiplomacyAsset(selectedCountry);

                // 1 marks the agreement as requested, which also stops configureViews from setting
                // the question on a later opening.
                diplomacyAsset.setHasTradeAgreement(1);
                // Request and total days both start at this distance, so the two counters are
                // equal when the request is sent.
                int distance = CountryDistances.getDistancePlayer(country.getId(), 0.25);
                diplomacyAsset.setTradeAgreementRequestDays(distance);
                diplomacyAsset.setTradeAgreementTotalDays(distance);

                // Saves the changed asset before RelationsUpdated listeners read it.
                new DiplomacyRepository().update(diplomacyAsset);

                UpdatesListener.update(RelationsUpdated.class);

                if (!InteractiveController.getInstance().isAdditionalTutorialStarted()) {
                    String time = CalendarController.getInstance().getFormatTime(distance);
                    String message = GameEngineController.getString(R.string.diplomacy_treaty_dialog_sent_message) + "\n(" + time + ")";
                    // The info event carries the diplomat background and the message with the
                    // formatted travel time in brackets.
                    GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil().res(R.drawable.bg_diplomat).mes(message).get());
                }

                if (!InteractiveController.getInstance().isAdditionalTutorialStarted()) {
                    diplomacyController.addNewActionOnMap(diplomacyAsset, MilitaryActionType.TRADE_ASSET);
                }

                // Runs whether or not the additional tutorial is active, so each confirmation
                // advances its step.
                InteractiveController.getInstance().incAdditionalStep();

                InteractiveController.getInstance().diplomacyUiLoaded(null);

                dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        // The cast needs the game context to be a BaseActivity; it routes back presses for this
        // dialog through the tutorial handler.
        super.onResume();
        ((BaseActivity) GameEngineController.getContext()).onBackPressedForTutorialDialog(getDialog());
    }

}
