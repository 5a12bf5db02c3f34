/*
 * Shows a closeable dialog with a three-column menu of actions the player can take against its
 * annexed countries, and sends each choice out as a confirmation event through
 * GameEngineController. Each confirm callback is registered with StorageListener.put. Once
 * confirmed, it calls AnnexationController to change the annexed countries and then posts a
 * follow-up info or trophy event. The menu adapter is built in onCreateView through configureMenu,
 * and the action handlers refresh its first or second item afterwards. The dialog also receives
 * CountryDeleted notifications and closes itself once the player has no annexed countries left.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.CountryDialogMenuAdapter;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.CountryDeleted;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.StorageListener;

import java.math.BigDecimal;
import java.util.List;

import static com.garvavo.kievanrus.enums.EventType.BASE_CONFIRM_MILITARY;
import static com.garvavo.kievanrus.enums.EventType.BASE_INFO;
import static com.garvavo.kievanrus.enums.EventType.DIPLOMACY_CONFIRM_DIALOG;
import static com.garvavo.kievanrus.enums.EventType.TROPHY;

public class AllAnnexedCountriesDialog extends BaseCloseableDialog implements CountryDeleted {

    /**
     * Taken from GameEngineController rather than from the dialog's own getContext(); the adapter
     * and string lookups in this class use it.
     */
    private Context context;
    /**
     * Debounce flag shared by all menu taps; while it is true, further taps are ignored.
     */
    private boolean clicked;
    /**
     * Kept as a field so confirm callbacks can refresh single menu items after an action changes
     * their state.
     */
    private CountryDialogMenuAdapter menuAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, DialogImageType.ANNEX_SMALL, R.layout.dialog_all_annexed_counties, true);

        Bundle data = getArguments();

        // Without an inflated base view or any arguments there is nothing to show, so the dialog
        // closes itself and returns no view.
        if (view == null || data == null) {
            dismiss();
            return null;
        }

        context = GameEngineController.getContext();

        // Makes the base class close button visible, swaps in the country-dialog close icon and
        // removes its margins.
        closeDialog.setVisibility(View.VISIBLE);
        closeDialog.setImageResource(R.drawable.ic_country_dialog_close);
        ((ViewGroup.MarginLayoutParams) closeDialog.getLayoutParams()).setMargins(0, 0, 0, 0);

        // Back press and taps outside the dialog both close it.
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        configureMenu(view);

        return view;
    }

    private void configureMenu(View view) {
        RecyclerView rvMenu;
        rvMenu = view.findViewById(R.id.rvMenuContainer);

        // Three columns, so the menu items fill rows of three.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        layoutManager.setAutoMeasureEnabled(false);

        rvMenu.setLayoutManager(layoutManager);
        menuAdapter = new CountryDialogMenuAdapter(context, 6, -1, type -> {
            if (!clicked) {
                clicked = true;
                // Resets the flag after 500 ms. For example, a tap at 0 ms opens a dialog, a
                // second tap at 300 ms is dropped, and a tap at 600 ms is handled again.
                TimerController.postDelayed(() -> clicked = false, 500L);

                // Any menu type not listed here still sets the debounce flag but opens nothing.
                switch (type) {
                    case GIVE_HOPE:
                        showGiveHopeDialog();
                        break;
                    case DARK_NIGHT:
                        showDarkNightDialog();
                        break;
                    case ROB_RESOURCES:
                        showRobResourcesDialog();
                        break;
                }
            }
        });

        rvMenu.setAdapter(menuAdapter);
        menuAdapter.notifyDataSetChanged();
    }

    private void showGiveHopeDialog() {
        // When no country can be offered hope, the else branch explains this instead and appends
        // the new-year date.
        if (AnnexationController.getInstance().isCountriesForHopeAvailable()) {
            GameEngineController.onEvent(DIPLOMACY_CONFIRM_DIALOG, new BundleUtil()
                    .mes(R.string.description_offer_hope)
                    .bool(true)
                    .confirm(StorageListener.put(() -> {
                        // Sums the values returned by giveHope so the follow-up message can report
                        // the total drop in dissatisfaction.
                        int totalDecreasedDissatisfaction = 0;
                        List<AnnexedCountry> annexedCountries = AnnexationController.getInstance().getAnnexedByCountryId(PlayerCountry.getInstance().getId());
                        for (AnnexedCountry annexedCountry : annexedCountries) {
                            // Countries whose getPromisesPerYear is above zero are skipped, so
                            // only the remaining ones receive hope.
                            if (annexedCountry.getPromisesPerYear() > 0) continue;
                            totalDecreasedDissatisfaction += AnnexationController.getInstance().giveHope(annexedCountry.getCountryId());
                        }
                        // Refreshes the first menu item after hope is given.
                        menuAdapter.notifyItemChanged(0);
                        GameEngineController.onEvent(BASE_INFO, new BundleUtil()
                                .res(R.drawable.bg_diplomat)
                                .mes(GameEngineController.getString(R.string.description_dissatisfaction_level_reduced_by, totalDecreasedDissatisfaction))
                                .get()
                        );
                    }))
                    .get());
        } else {
            // Joins the tip text and the new-year date with a line break. Both lines are centred
            // by the gravity flags below.
            String message = GameEngineController.getString(R.string.tip_wait_they_dont_believe_us) + "\n" + CalendarController.getInstance().getNewYearDate();
            GameEngineController.onEvent(BASE_INFO, new BundleUtil()
                    .res(R.drawable.bg_diplomat)
                    .mes(message)
                    .gravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL)
                    .get());
        }
    }


    private void showDarkNightDialog() {
        // Price is 100 gems per annexed country. For example, 4 annexed countries give 100 × 4 =
        // 400 gems.
        BigDecimal amount = new BigDecimal(100).multiply(new BigDecimal(AnnexationController.getInstance().getAnnexedByPlayerAmount()));

        Bundle bundle = new BundleUtil()
                .mes(R.string.description_we_can_bribe_guards_and_kiil_them)
                .confirm(StorageListener.put(() -> {
                    // Spends the gems through GemsInstantController. Its callback lowers tensity
                    // by 100 for every country the player has annexed, then reports the outcome.
                    GemsInstantController.getInstance().instantOnGems(amount, () -> {
                        List<AnnexedCountry> annexedCountries = AnnexationController.getInstance().getAnnexedByCountryId(PlayerCountry.getInstance().getId());
                        for (AnnexedCountry annexedCountry : annexedCountries) {
                            AnnexationController.getInstance().decreaseTensity(annexedCountry.getCountryId(), 100);
                        }
                        GameEngineController.onEvent(BASE_INFO, new BundleUtil()
                                .mes(R.string.description_after_killing_leaders_no_one_want_oppose)
                                .get());
                    });
                }))
                .get();

        // Extra keys read by the military confirm layout. The first value row shows the gem price
        // with a gem icon.
        bundle.putSerializable("valueOne", amount);
        bundle.putInt("iconOne", R.drawable.ic_gem_image);

        // The second row shows 0 as a boxed Integer, labelled as the tension level, with the
        // low-tension icon in dark green.
        bundle.putSerializable("valueTwo", 0);
        bundle.putInt("iconTwo", R.drawable.ic_tensity_low);
        bundle.putString("valueTextTwo", context.getString(R.string.title_tension_level) + ":");
        bundle.putInt("iconTwo", R.drawable.ic_tensity_low);
        bundle.putInt("valueTwoColor", R.color.colorDarkGreen);

        GameEngineController.onEvent(BASE_CONFIRM_MILITARY, bundle);
    }

    private void showRobResourcesDialog() {
        if (AnnexationController.getInstance().isCountriesForRobberyAvailable()) {
            GameEngineController.onEvent(BASE_CONFIRM_MILITARY, new BundleUtil()
                    .mes(R.string.description_army_ready_to_start_operation)
                    .confirm(StorageListener.put(() -> {
                        // The robbery returns a caravan id, which is passed on so the trophies
                        // dialog can show what was taken.
                        int caravanId = AnnexationController.getInstance().robAnnexedCountriesResources();
                        showResourcesRobbedDialog(caravanId);
                        // Refreshes the second menu item after the robbery.
                        menuAdapter.notifyItemChanged(1);
                    }))
                    .get());
        } else {
            String message = GameEngineController.getString(R.string.description_all_provinces_already_plundered) + "\n" + CalendarController.getInstance().getNewYearDate();
            GameEngineController.onEvent(BASE_INFO, new BundleUtil()
                    .mes(message)
                    .gravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL)
                    .get());
        }
    }

    /**
     * Offers a trophies button. Confirming it opens the TROPHY event for the given caravan with
     * annexation set to false.
     */
    private void showResourcesRobbedDialog(int caravanId) {
        GameEngineController.onEvent(BASE_CONFIRM_MILITARY, new BundleUtil()
                .mes(R.string.description_army_plundered_the_provinces)
                .yes(R.string.title_trophies)
                .confirm(StorageListener.put(() -> {
                    Bundle data = new Bundle();

                    data.putInt("caravanId", caravanId);
                    data.putBoolean("annexation", false);

                    GameEngineController.onEvent(TROPHY, data);
                }))
                .no(R.string.war_end_dialog_btn_title_dismiss)
                .get());
    }

    @Override
    public void countryDeleted(int countryId) {
        // Closes the menu once the last annexed country is gone, since none of its actions have a
        // target left.
        if (AnnexationController.getInstance().getAnnexedByPlayerAmount() <= 0) {
            dismiss();
        }
    }
}
