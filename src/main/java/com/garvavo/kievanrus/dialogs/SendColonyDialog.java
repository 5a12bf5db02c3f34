/*
 * Lets the player hand over a colony in one of three modes, chosen in onCreateView from the
 * arguments. With a colonyId of -1 the player picks one of their own colonies to give to a fixed
 * country. Otherwise a fixed colony is given or, when isSell is set, sold to a non-war country
 * picked by the player at a price computed for that country. configureViews wires the shared
 * spinner, then exactly one configure method installs the matching adapter, confirm action and
 * popup rectangle. The game calendar is stopped once the dialog is set up and resumed in
 * onDestroy, while country deletion and military updates either dismiss the dialog or refresh the
 * active adapter.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MarqueeCountriesSpinnerAdapter;
import com.garvavo.kievanrus.adapters.TradeCountriesSpinnerAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.ColoniesController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.interfaces.Territory;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.CountryDeleted;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;
import com.garvavo.kievanrus.widgets.SpinnerWithHeader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SendColonyDialog extends BaseCloseableDialog implements CountryDeleted, MilitaryActionsUpdated {

    /**
     * Read at selection time by the spinner listener to decide between sellAdapter and
     * countriesAdapter, so it must be set before any item is selected.
     */
    private boolean isSell;

    /**
     * colony to give or sell; -1 to choose one of the player's colonies
     */
    private int mColonyId;

    /**
     * to give my own colony to this country
     */
    private int mCountryId;

    /**
     * Filled only in sell mode and parallel by index with priceList; sortCountriesWithPrices
     * reorders both lists together so that index i always pairs a country with its own price.
     */
    private List<Country> countries;
    /**
     * Give modes only: the player's colonies when choosing a colony, or the non-war countries when
     * choosing a recipient.
     */
    private List<? extends Territory> territories;

    private List<BigDecimal> priceList;     // colony price in specific country

    private SpinnerWithHeader countriesSpinner;
    private MarqueeCountriesSpinnerAdapter countriesAdapter;
    private TradeCountriesSpinnerAdapter sellAdapter;
    private OpenSansTextView tvColonyCost;

    private OpenSansTextView tipColony;


    @androidx.annotation.Nullable
    @Override
    public View onCreateView(@androidx.annotation.NonNull LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup container, @androidx.annotation.Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        View view = super.onCreateView(inflater, DialogImageType.INFO_45, R.layout.dialog_send_colony, true);
        if (view == null || bundle == null) {
            dismiss();
            return null;
        }

        // In sell mode configureSellDialog later replaces the confirm text with the sell label.
        setTextButton(R.string.war_end_dialog_btn_title_dismiss, R.string.title_present);

        mColonyId = bundle.getInt("colonyId");

        isSell = bundle.getBoolean("isSell", false);

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        // Must run before any configure method, because each one sets its adapter on the spinner
        // found here.
        configureViews(view);

        CalendarController.getInstance().stopGame();
        // Selects the mode: -1 means the colony is chosen in the dialog and the recipient comes
        // from the arguments.
        if (mColonyId == -1) {
            mCountryId = BundleUtil.getCountyId(bundle);
            configureGiveToCountryDialog(view);
        } else {
            if (isSell) {
                countries = GameEngineController.getInstance().getCountriesController().getNonWarCountries();

                // Prices are computed against the unsorted country list so that each price lines
                // up with its country before both lists are sorted together.
                priceList = ColoniesController.getInstance().getSellColonyPriceList(countries, mColonyId);
                sortCountriesWithPrices();
                configureSellDialog(view);
            } else {
                configureGiveDialog(view);
            }
        }

        return view;
    }

    private void configureViews(View view) {
        countriesSpinner = view.findViewById(R.id.countriesSpinner);
        tipColony = view.findViewById(R.id.tipColony);
        countriesSpinner.setSelection(0);
        countriesSpinner.setHeader("");
        countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The adapter keeps the selected position as its current topic, which the confirm
                // buttons and updateCost read back later.
                if (isSell) {
                    sellAdapter.setCurrentTopic(pos);
                    updateCost();
                } else {
                    countriesAdapter.setCurrentTopic(pos);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    private void configureSellDialog(View view) {
        final View spaceTop = view.findViewById(R.id.spaceTop);
        spaceTop.setVisibility(View.VISIBLE);
        view.findViewById(R.id.spaceBottom).setVisibility(View.VISIBLE);

        // Receives the same sorted lists, so a spinner row and its price share one index.
        sellAdapter = new TradeCountriesSpinnerAdapter(countries, priceList, true, true);
        countriesSpinner.setAdapter(sellAdapter);

        Glide.with(GameEngineController.getContext()).load(R.drawable.ic_trade_market).into(backgroundView);

        tvColonyCost = view.findViewById(R.id.colonyCost);

        tipColony.setText(R.string.description_sell_colony_cannot_be_canceled);

        yesButton.setText(R.string.dialog_trade_deal_btn_title_sell);
        yesButton.setOnClickListener(v -> {
            dismiss();
            // The country and the price are both read at the selected index, so the sold price
            // matches the row the player saw.
            int countryId = countries.get(sellAdapter.getCurrentTopic()).getId();
            ColoniesController.getInstance().sellColonyToCountry(mColonyId, countryId, priceList.get(sellAdapter.getCurrentTopic()));

            GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                    .res(R.drawable.bg_diplomat)
                    .mes(R.string.description_colony_sold)
                    .get());
        });

        // Left and right are one eleventh of the screen width, and top and bottom are the screen
        // height divided by 3.37 and scaled by getHeightCoeff. For example, a width of 1100 gives
        // 100, and a height of 1348 with five countries gives 400 * 1.26 = 504.
        int left = (int) (DisplayMetricsHelper.getScreenWidth() / 11.0);
        int top = (int) (DisplayMetricsHelper.getScreenHeight() / 3.37 * getHeightCoeff());
        int right = (int) (DisplayMetricsHelper.getScreenWidth() / 11.0);
        int bottom = (int) (DisplayMetricsHelper.getScreenHeight() / 3.37 * getHeightCoeff());
        Rect rc = new Rect(left, top, right, bottom);
        countriesSpinner.setPopupRect(rc);
    }

    /**
     * Lists the player's own colonies; the recipient is fixed to mCountryId, taken from the
     * arguments.
     */
    private void configureGiveToCountryDialog(View view) {
        Glide.with(GameEngineController.getContext()).load(R.drawable.ic_trade_market).into(backgroundView);

        ((OpenSansTextView) view.findViewById(R.id.tvChooseText)).setText(GameEngineController.getString(R.string.title_choose_a_colony) + ":");

        territories = ColoniesController.getInstance().getColoniesByColonizerId(PlayerCountry.getInstance().getId());
        countriesAdapter = new MarqueeCountriesSpinnerAdapter(getContext(), R.layout.spinner_main_item, territories);
        countriesSpinner.setAdapter(countriesAdapter);

        view.findViewById(R.id.linearCost).setVisibility(View.GONE);
        view.findViewById(R.id.spaceViewTwo).setVisibility(View.GONE);

        yesButton.setOnClickListener(v -> {
            dismiss();
            // Uses the adapter's id of the selected colony rather than an index into territories.
            int currentId = countriesAdapter.getCurrentId();
            ColoniesController.getInstance().giveColonyToCountry(currentId, mCountryId);

            GameEngineController.onEvent(EventType.COUNTRY_MESSAGE, new BundleUtil()
                    .id(mCountryId)
                    .mes(R.string.description_present_colony_done)
                    .get());

            // Refreshes an open CountryInfoAllDialog so that it shows the colony transfer.
            UpdatesListener.updateFrag(CountryInfoAllDialog.class);
        });

        ViewTreeObserver vto = countriesSpinner.getViewTreeObserver();
        // Runs after layout, takes the spinner's on-screen rectangle, and then overwrites right
        // and bottom with 5, or for the "ar" locale sets right to a third of the screen width.
        vto.addOnGlobalLayoutListener(() -> {
            int right = 5;
            int bottom = 5;
            Rect rc = new Rect();
            countriesSpinner.getGlobalVisibleRect(rc);
            rc.right = right;
            if (GameEngineController.getContext().getString(R.string.curent_locale).equals("ar"))
                rc.right = DisplayMetricsHelper.getScreenWidth() / 3;

            rc.bottom = bottom;
            countriesSpinner.setPopupRect(rc);
        });
    }

    /**
     * Gives the fixed colony mColonyId to a non-war country chosen in the spinner; countries stays
     * unset in this mode.
     */
    private void configureGiveDialog(View view) {
        territories = GameEngineController.getInstance().getCountriesController().getNonWarCountries();

        countriesAdapter = new MarqueeCountriesSpinnerAdapter(getContext(), R.layout.spinner_main_item, territories);
        countriesSpinner.setAdapter(countriesAdapter);

        view.findViewById(R.id.linearCost).setVisibility(View.GONE);
        view.findViewById(R.id.spaceViewTwo).setVisibility(View.GONE);

        yesButton.setOnClickListener(v -> {
            dismiss();

            // The recipient is found by the selected position in territories, the same list the
            // adapter shows.
            int countryId = territories.get(countriesAdapter.getCurrentTopic()).getId();
            ColoniesController.getInstance().giveColonyToCountry(mColonyId, countryId);

            GameEngineController.onEvent(EventType.COUNTRY_MESSAGE, new BundleUtil()
                    .id(countryId)
                    .mes(R.string.description_present_colony_done)
                    .get());
        });

        ViewTreeObserver vto = countriesSpinner.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(() -> {
            int right = 5;
            int bottom = 5;
            Rect rc = new Rect();
            countriesSpinner.getGlobalVisibleRect(rc);
            rc.right = right;
            if ((GameEngineController.getContext().getString(R.string.curent_locale).equals("ar")))
                rc.right = DisplayMetricsHelper.getScreenWidth() / 3;

            rc.bottom = bottom;
            countriesSpinner.setPopupRect(rc);
        });
    }

    /**
     * Shows the price at the selected index; this is only reached in sell mode, where priceList
     * and tvColonyCost are set.
     */
    private void updateCost() {
        NumberHelp.set(tvColonyCost, priceList.get(sellAdapter.getCurrentTopic()));
    }

    /**
     * Pairs each country with its price, sorts by price from high to low with ties broken by name,
     * and writes the result back into both lists in place. For example, A 50, B 80 and C 80 become
     * B, C, A. The pairs are built from the last index down, which matters only for equal price
     * and name, because Collections.sort is stable.
     */
    private void sortCountriesWithPrices() {
        final Context context = GameEngineController.getContext();
        List<Pair<Country, BigDecimal>> zip = new ArrayList<>();
        for (int i = priceList.size() - 1; i >= 0; i--) {
            zip.add(new Pair<>(countries.get(i), priceList.get(i)));
        }
        // sort in backwards order
        Collections.sort(zip, new Comparator<Pair<Country, BigDecimal>>() {
            @Override
            public int compare(Pair<Country, BigDecimal> lhs, Pair<Country, BigDecimal> rhs) {
                int priceCompare = lhs.second.compareTo(rhs.second);
                if (priceCompare != 0)
                    return priceCompare * -1;   // be careful in this line, it makes it reversed
                // Names are resolved through string resources, so the tie-break follows the
                // displayed names rather than the raw name keys.
                String nameLhs = ResByName.stringByName(lhs.first.getName(), context.getPackageName(), context);
                String nameRhs = ResByName.stringByName(rhs.first.getName(), context.getPackageName(), context);
                return nameLhs.compareTo(nameRhs);
            }
        });

        // Writes back in place, so the list objects the adapter holds are reordered rather than
        // replaced.
        for (int i = 0; i < zip.size(); i++) {
            countries.set(i, zip.get(i).first);
            priceList.set(i, zip.get(i).second);
        }
    }

    /**
     * Dismisses when no non-war country is left or the deleted country is the fixed recipient.
     * Otherwise it refreshes whichever adapter exists on the UI thread, because only one of the
     * two is created per mode.
     */
    @Override
    public void countryDeleted(int countryId) {
        if ((CountriesController.getInstance().getNonWarCountriesAmount() == 0) || mCountryId == countryId) {
            dismiss();
        } else {
            GameEngineController.runOnUiThread(() -> {
                if (countriesAdapter != null)
                    countriesAdapter.notifyDataSetChanged();
                if (sellAdapter != null)
                    sellAdapter.notifyDataSetChanged();
            });
        }
    }

    @Override
    public void militaryActionsUpdated() {
        // Reuses the deletion check with -1 as the id, so it dismisses only when no non-war
        // country remains (or mCountryId is -1) and otherwise refreshes the lists.
        countryDeleted(-1);
    }

    /**
     * Fewer countries give a larger factor: 4 to 6 gives 1.26, 2 to 3 gives 1.46 and 1 gives 1.55,
     * while 0 or more than 6 gives 1. It reads countries, so it is only valid in sell mode.
     */
    private double getHeightCoeff() {
        if (countries.size() <= 6 && countries.size() > 3) {
            return 1.26;
        } else if (countries.size() <= 3 && countries.size() > 1) {
            return 1.46;
        } else if (countries.size() == 1) {
            return 1.55;
        }
        return 1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the stopGame call in onCreateView, so the game continues once the dialog is
        // gone.
        CalendarController.getInstance().resumeGame();
    }
}
