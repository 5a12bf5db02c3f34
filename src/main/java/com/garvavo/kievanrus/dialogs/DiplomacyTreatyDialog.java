/*
 * Lets the player pick a peace-treaty length from a spinner and send the proposal to one country.
 * onCreateView reads the country id, configureSpinner tracks the chosen position in
 * selectedTreaty, and configureViews wires the send button. On send, the treaty term is chosen
 * from the spinner position, and the request and total days are both set from the player's
 * distance to that country. The change is saved, announced and added as a diplomacy action on the
 * map.
 */
package com.garvavo.kievanrus.dialogs;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.Nullable;

import com.garvavo.kievanrus.CountryDistances;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.PeaceTermsSpinnerAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.repository.DiplomacyRepository;
import com.garvavo.kievanrus.updated.RelationsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.SpinnerWithHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DiplomacyTreatyDialog extends BaseCloseableDialog {

    /**
     * Matches the default value of selectedTreaty, so the spinner and the stored choice start out
     * agreeing on the first option (30 days).
     */
    private static final int DEFAULT_SELECTED_ITEM = 0;

    private int selectedTreaty;
    /**
     * The target country's id from the arguments, not a spinner position.
     */
    private int selectedCountry;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle arg = getArguments();
        final View rootView = super.onCreateView(inflater, DialogImageType.LARGE_40, R.drawable.bg_diplomat, R.layout.dialog_diplomacy_treaty, true);

        if (rootView == null || arg == null) {
            dismiss();
            return null;
        }
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        setTextButton(R.string.espionage_btn_title_send);
        selectedCountry = BundleUtil.getCountyId(arg);
        configureSpinner(rootView);
        // configureSpinner must run first so selectedTreaty is being tracked before the send
        // button can be pressed.
        configureViews();

        return rootView;
    }

    private void configureSpinner(final View rootView){
        if (rootView == null) {
            return;
        }

        String[] titles = getResources().getStringArray(R.array.peace_terms_titles);

        // Copied into an ArrayList so the adapter gets a list it can reset from in the selection
        // listener.
        List<String> data = new ArrayList<>(Arrays.asList(titles));
        final PeaceTermsSpinnerAdapter adapter = new PeaceTermsSpinnerAdapter(getContext(), R.layout.spinner_main_item, data);

        final SpinnerWithHeader spinnerWithHeader = (SpinnerWithHeader) rootView.findViewById(R.id.diplimacyTreatyDialogSpinner);
        spinnerWithHeader.setAdapter(adapter);
        spinnerWithHeader.setSelection(DEFAULT_SELECTED_ITEM);
        spinnerWithHeader.setHeader("");
        // Runs after each layout pass, turning the spinner's on-screen bounds into the popup rect,
        // where right and bottom become margins from the screen edges, clamped at 0. For example,
        // a 1080-wide screen with the spinner ending at x 900 gives right 1080 - 900 - 30 = 150.
        spinnerWithHeader.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect rect = new Rect();
            spinnerWithHeader.getGlobalVisibleRect(rect);

            rect.right = Math.max(DisplayMetricsHelper.getScreenWidth() - rect.right - 30, 0);
            rect.bottom = Math.max(DisplayMetricsHelper.getScreenHeight() - rect.bottom - 200, 0);

            spinnerWithHeader.setPopupRect(rect);
        });

        spinnerWithHeader.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {

                // The selection is applied on the UI thread. If the reported position is past the
                // adapter's item count, the full list is restored; otherwise that item is marked
                // as the current topic. Either way the position is stored as the chosen treaty.
                GameEngineController.runOnUiThread(() -> {
                    if (adapter.getItemsCount() < position) {
                        adapter.setItems(data);
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.setCurrentTopic(position);
                    }

                    selectedTreaty = position;
                });

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    private void configureViews() {

        // Looked up once. If the country is already gone the dialog closes and the send button is
        // never wired.
        final Country country = GameEngineController.getInstance().getCountriesController().getCountryById(selectedCountry);

        if (country == null) {
            dismiss();
            return;
        }

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Checked again at click time because the country can be annexed while the dialog
                // is open. In that case the dialog stays open, since this branch returns before
                // dismiss.
                if (GameEngineController.getInstance().getCountriesController().getCountryById(selectedCountry) == null) {
                    GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil().mes(GameEngineController.getString(R.string.trade_annexed_country_name)).get());
                    return;
                } else {
                    DiplomacyController diplomacyController = DiplomacyController.getInstance();
                    DiplomacyAssets diplomacyAsset = diplomacyController.getDiplomacyAsset(selectedCountry);
                    // Maps spinner position to treaty length in days, for example position 2 gives
                    // 180 and position 6 gives 1080. Any position above 6 leaves the stored term
                    // unchanged.
                    switch (selectedTreaty) {
                        case 0:
                            diplomacyAsset.setPeaceTreatyTerm(30);
                            break;
                        case 1:
                            diplomacyAsset.setPeaceTreatyTerm(60);
                            break;
                        case 2:
                            diplomacyAsset.setPeaceTreatyTerm(180);
                            break;
                        case 3:
                            diplomacyAsset.setPeaceTreatyTerm(270);
                            break;
                        case 4:
                            diplomacyAsset.setPeaceTreatyTerm(360);
                            break;
                        case 5:
                            diplomacyAsset.setPeaceTreatyTerm(720);
                            break;
                        case 6:
                            diplomacyAsset.setPeaceTreatyTerm(1080);
                            break;
                    }

                    // Request and total days both start from the same distance-based value, and
                    // the confirmation message shows that period formatted by the calendar.
                    int diplomacyPeriod = CountryDistances.getDistancePlayer(country.getId(), 0.25);
                    diplomacyAsset.setPeaceTreatyRequestDays(diplomacyPeriod);
                    diplomacyAsset.setPeaceTreatyTotalDays(diplomacyPeriod);
                    new DiplomacyRepository().update(diplomacyAsset);
                    UpdatesListener.update(RelationsUpdated.class);
                    String message = GameEngineController.getString(R.string.diplomacy_treaty_dialog_sent_message) +
                            "\n(" + CalendarController.getInstance().getFormatTime(diplomacyPeriod) + ")";
                    GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil().res(R.drawable.bg_diplomat).
                            mes(message).
                            get());

                    // Called after the asset is saved, so the map action is built from the updated
                    // treaty values.
                    DiplomacyController.getInstance().addNewActionOnMap(diplomacyAsset, MilitaryActionType.DIPLOMACY_ASSET);
                }

                dismiss();
            }
        });
    }
}
