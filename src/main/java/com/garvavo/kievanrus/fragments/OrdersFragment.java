/*
 * Shows the staff orders screen, where four captioned buttons (attack, espionage, sabotage and
 * free a country) share one single-click listener. A click either raises an info event through
 * GameEngineController when there is nothing to act on, or opens CountriesActivity with an
 * OrderCountryType extra naming the chosen order. Captions are built in updateText, which reads
 * the four button fields without a null check, so it must only run after configureButtons has
 * bound them.
 */
package com.garvavo.kievanrus.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.CountriesActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.OrderCountryType;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.NewsTextView;

public class OrdersFragment extends Fragment {
    /**
     * These four views are bound in configureButtons and stay null until onCreateView has run.
     */
    private NewsTextView attackCountry;
    private NewsTextView espionage;
    private NewsTextView sabotage;
    private NewsTextView freeCountry;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_orders, container, false);

        configureButtons(rootView);

        // This runs after configureButtons, so the captioned buttons already exist under the root
        // when the highlight controller receives it.
        HighlightController.getInstance().uiLoaded((ViewGroup) rootView);

        return rootView;
    }

    private void configureButtons(View rootView) {
        // On a null root the four fields stay unset, so updateText must not be called afterwards.
        if (rootView == null) {
            return;
        }

        attackCountry = (NewsTextView) rootView.findViewById(R.id.attackCountry);
        attackCountry.setOnClickListener(oneClickListener);
        espionage = (NewsTextView) rootView.findViewById(R.id.espionage);
        espionage.setOnClickListener(oneClickListener);
        sabotage = (NewsTextView) rootView.findViewById(R.id.sabotage);
        sabotage.setOnClickListener(oneClickListener);
        freeCountry = (NewsTextView) rootView.findViewById(R.id.freeCountry);
        freeCountry.setOnClickListener(oneClickListener);

        // Captions are set now and again 100 ms later on a Handler tied to the calling thread,
        // which is the main thread during onCreateView. The second pass sets the same text and
        // selected state.
        updateText();
        new Handler().postDelayed(this::updateText, 100);
    }

    public void updateText(){
        // Strings are read from the game engine's shared context, not from this fragment's own
        // context.
        Context context = GameEngineController.getContext();

        // Each caption is an inline image tag followed by the localized title. The whole markup
        // string goes to NewsTextView as is.
        attackCountry.setText(String.format("[img src=icOrderAttack/]%s", context.getString(R.string.staff_orders_btn_title_attack_country)));
        attackCountry.setSelected(true);

        espionage.setText(String.format("[img src=icOrderEspionage/]%s", context.getString(R.string.military_action_espionage)));
        espionage.setSelected(true);

        sabotage.setText(String.format("[img src=icOrderSabotage/]%s", context.getString(R.string.military_action_sabotage)));
        sabotage.setSelected(true);

        freeCountry.setText(String.format("[img src=icOrderFree/]%s", context.getString(R.string.staff_orders_btn_title_free_country)));
        freeCountry.setSelected(true);
    }

    /**
     * One listener serves all four buttons, which it tells apart by view id.
     */
    OnOneClickListener oneClickListener = new OnOneClickListener() {
        @Override
        public void onOneClick(View v) {
            // Freeing a country needs at least one country annexed by the player. This branch does
            // not check the general country list.
            if (v.getId() == R.id.freeCountry) {
                KievanLog.user("OrdersFragment -> free country clicked");
                //free country
                if (GameEngineController.getInstance().getAnnexationController().getAnnexedByCountryId(PlayerCountry.getInstance().getId()).size() == 0) {
                    showNoAnnexedCountriesDialog();
                } else {
                    showCountries(OrderCountryType.FREE_COUNTRY);
                }
            } else {
                // The other three orders need a non-empty country list. When the list is empty, no
                // activity opens, whichever of the three was pressed.
                if (GameEngineController.getInstance().getCountriesController().getCountries().size() == 0) {
                    showNoCountriesDialog();
                } else {
                    // An id outside these three cases does nothing here.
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
                    }
                }
            }
            // This runs after every click path, the dialog paths included.
            delayedReset();
        }
    };

    /**
     * Sent as an EVENT_INFO with the text under the key message1.
     */
    private void showNoCountriesDialog() {
        Bundle extras = new Bundle();
        extras.putSerializable("message1", getString(R.string.dialog_no_countries));
        GameEngineController.getInstance().onEvent(EventType.EVENT_INFO, extras);
    }

    /**
     * This dialog uses BASE_MILITARY_INFO and the key message, unlike the no-countries dialog.
     */
    private void showNoAnnexedCountriesDialog() {
        Bundle extras = new Bundle();
        extras.putSerializable("message", getString(R.string.staff_orders_no_annexed_countries));
        GameEngineController.getInstance().onEvent(EventType.BASE_MILITARY_INFO, extras);
    }

    /**
     * The enum order type travels as the serializable extra OrderCountryType. The activity is
     * started from the engine context, not from this fragment.
     */
    private void showCountries(OrderCountryType type) {
        KievanLog.user("OrdersFragment -> " + type + " clicked");
        Context context = GameEngineController.getContext();
        Intent intent = new Intent(context, CountriesActivity.class);
        intent.putExtra("OrderCountryType", type);
        context.startActivity(intent);
    }
}
