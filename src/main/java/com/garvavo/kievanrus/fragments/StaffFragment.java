/*
 * Builds the staff orders menu: five buttons that open the screens for attack, espionage,
 * sabotage, annexed territories and colonies. onCreateView also shows the host activity's info
 * button, and configureButtons binds all five buttons to one shared listener and sets their
 * labels. The listener routes by view id: annexed territories requires the player to hold annexed
 * countries, colonies opens unconditionally, and the other three require a non-empty country list,
 * with an info dialog shown when a requirement fails. Each navigation starts the target activity
 * with FLAG_ACTIVITY_NO_HISTORY, records a matching StackElement with GameEngineController, and
 * then finishes the current host activity.
 */
package com.garvavo.kievanrus.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.ColoniesActivity;
import com.garvavo.kievanrus.activities.CountriesActivity;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.OrderCountryType;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.StackElement;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.NewsTextView;

public class StaffFragment extends BaseFragment {

    private NewsTextView attackCountry;
    private NewsTextView espionage;
    private NewsTextView sabotage;
    private NewsTextView freeCountry;
    private NewsTextView colonization;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_staff, container, false);

        // The info button belongs to the host activity's layout rather than this fragment's, so
        // the fragment must be attached when this runs; each view creation makes the button
        // visible and replaces its click handler.
        ImageView infoMainButton = getActivity().findViewById(R.id.infoMainButton);
        infoMainButton.setVisibility(View.VISIBLE);
        infoMainButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                GameEngineController.onEvent(EventType.BASE_INFO,
                        new BundleUtil().mes(R.string.info_army).gravity().
                                get());
            }
        });

        configureButtons(view);

        return view;
    }

    private void configureButtons(View view) {
        attackCountry = view.findViewById(R.id.attackCountry);
        attackCountry.setOnClickListener(oneClickListener);
        espionage = view.findViewById(R.id.espionage);
        espionage.setOnClickListener(oneClickListener);
        sabotage = view.findViewById(R.id.sabotage);
        sabotage.setOnClickListener(oneClickListener);
        freeCountry = view.findViewById(R.id.freeCountry);
        freeCountry.setOnClickListener(oneClickListener);
        colonization = view.findViewById(R.id.colonization);
        colonization.setOnClickListener(oneClickListener);

        // The labels are set right away and then once more after 100 ms via TimerController, which
        // repeats the same text and selection state.
        updateText();
        TimerController.postDelayed(this::updateText, 100);
    }

    public void updateText() {
        Context context = GameEngineController.getContext();

        // Each label is an inline image tag followed by the localized title; the "[img src=.../]"
        // markup is passed as-is to NewsTextView.
        attackCountry.setText(String.format("[img src=icOrderAttack/]%s", context.getString(R.string.staff_orders_btn_title_attack_country)));
        attackCountry.setSelected(true);

        espionage.setText(String.format("[img src=icOrderEspionage/]%s", context.getString(R.string.military_action_espionage)));
        espionage.setSelected(true);

        sabotage.setText(String.format("[img src=icOrderSabotage/]%s", context.getString(R.string.military_action_sabotage)));
        sabotage.setSelected(true);

        freeCountry.setText(String.format("[img src=icOrderAnnexed/]%s", context.getString(R.string.title_invaded_territories)));
        freeCountry.setSelected(true);

        colonization.setText(String.format("[img src=icOrderColonies/]%s", context.getString(R.string.title_colonies)));
        colonization.setSelected(true);
    }

    /**
     * A single listener shared by all five buttons. It is a field initializer, so it already
     * exists when configureButtons attaches it.
     */
    OnOneClickListener oneClickListener = new OnOneClickListener() {
        @Override
        public void onOneClick(View v) {
            // The annexed-territories button is checked before any other and ignores the general
            // country list: it needs at least one country annexed by the player's id, otherwise it
            // shows the no-annexed-countries dialog.
            if (v.getId() == R.id.freeCountry) {
                KievanLog.user("OrdersFragment -> free country clicked");

                if (GameEngineController.getInstance().getAnnexationController().getAnnexedByCountryId(PlayerCountry.getInstance().getId()).size() == 0) {
                    showNoAnnexedCountriesDialog();
                } else {
                    showCountries(OrderCountryType.FREE_COUNTRY);
                }
            } else if (v.getId() == R.id.colonization || CountriesController.getInstance().getCountryNonSort().size() != 0) {
                switch (v.getId()) {
                    case R.id.attackCountry:
                        showCountries(OrderCountryType.ATTACK_COUNTRY);
                        break;
                    case R.id.espionage:
                        showCountries(OrderCountryType.ESPIONAGE);
                        break;
                    case R.id.sabotage:
                        showCountries(OrderCountryType.SABOTAGE);
                        break;
                    case R.id.colonization:
                        // Colonies are opened the same way as in showCountries, except that no
                        // OrderCountryType is attached to the intent or to the stack element.
                        Context context = GameEngineController.getContext();
                        Intent countriesActivity = new Intent(context, ColoniesActivity.class);
                        StackElement stackElement = new StackElement(ColoniesActivity.class);
                        countriesActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        stackElement.setFlag(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        context.startActivity(countriesActivity);
                        GameEngineController.addActivity(stackElement);
                        getActivity().finish();
                        break;
                }
            } else {
                showNoCountriesDialog();
            }
        }
    };

    /**
     * Uses EVENT_INFO, whereas the annexed-countries message and the info button use BASE_INFO.
     */
    private void showNoCountriesDialog() {
        GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil().mes(R.string.dialog_no_countries).get());
    }

    private void showNoAnnexedCountriesDialog() {
        GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil().mes(R.string.staff_orders_no_annexed_countries).get());
    }

    /**
     * The order type goes to two places: the "OrderCountryType" intent extra read by the new
     * screen, and the StackElement recorded with GameEngineController, which also carries the same
     * no-history flag as the intent. The host activity is finished only after the stack entry has
     * been added.
     */
    private void showCountries(OrderCountryType orderCountryType) {
        KievanLog.user("OrdersFragment -> " + orderCountryType + " clicked");

        Context context = GameEngineController.getContext();
        Intent countriesActivity = new Intent(context, CountriesActivity.class);
        StackElement stackElement = new StackElement(CountriesActivity.class);
        countriesActivity.putExtra("OrderCountryType", orderCountryType);
        countriesActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        stackElement.setCountryType(orderCountryType);
        stackElement.setFlag(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(countriesActivity);
        GameEngineController.addActivity(stackElement);
        getActivity().finish();
    }
}
