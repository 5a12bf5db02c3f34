/*
 * Shows the list of current military actions, filtered by a campaign item category and a country
 * spinner and ordered by a date spinner. Every refresh goes through updateActions, which filters
 * currentActions by category, rebuilds the country adapter from that result, drops other
 * countries, sorts by finish date and hands the list to MilitaryCampaignsAdapter on the UI thread.
 * Refreshes come from onResume, the MilitaryActionsUpdated callback, either spinner, and
 * campaignItemChanged. When "actionId" and "actionType" arguments are present, onStart schedules
 * checkAndPerformAction to click and scroll to that action, and isBundleRead keeps spinner changes
 * from resetting the scroll during the first 1200 ms.
 */
package com.garvavo.kievanrus.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MilitaryCampaignsAdapter;
import com.garvavo.kievanrus.adapters.MilitaryCampaignsCountryAdapter;
import com.garvavo.kievanrus.adapters.MilitaryCampaignsDateAdapter;
import com.garvavo.kievanrus.controllers.AlliedArmyController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.CampaignsViewController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.MapController;
import com.garvavo.kievanrus.controllers.MercenariesController;
import com.garvavo.kievanrus.controllers.ReligionController;
import com.garvavo.kievanrus.dialogs.SelectCampaignItemDialog;
import com.garvavo.kievanrus.enums.CampaignItemType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.interfaces.CampaignFilterItemUpdated;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.models.MilitaryAction;
import com.garvavo.kievanrus.utils.DateFormatHelper;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;
import com.garvavo.kievanrus.widgets.SpinnerWithHeader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MilitaryCampaignsDataFragment extends BaseFragment
        implements CampaignFilterItemUpdated, MilitaryActionsUpdated {

    private RecyclerView rvCampaignMenu;
    private MilitaryCampaignsCountryAdapter countriesAdapter;
    private MilitaryCampaignsDateAdapter dateAdapter;
    private SpinnerWithHeader countriesSpinner, dateSpinner;
    private MilitaryCampaignsAdapter adapter;
    /**
     * Holds the last full list passed to updateActions. Spinner and category changes re-filter
     * this list instead of fetching a new one.
     */
    private List<MilitaryAction> currentActions;
    /**
     * Holds the result of the latest filtering and sorting. It is the same list object given to
     * the adapter and returned by getActionsToShow.
     */
    private List<MilitaryAction> actionsToShow;
    private View mView;
    /**
     * Becomes true 1200 ms after onStart and is never set back. Until then, spinner selections do
     * not scroll to the top.
     */
    private boolean isBundleRead;
    private OpenSansTextView mCampaignFilterTitle;
    private ImageView mCampaignFilterIcon;
    /**
     * Holds the category in effect. It starts as ALL in configureSpinners and is passed to the
     * selection dialog.
     */
    private CampaignItemType mCampaignItemSelected;

    @Override
    public void onStart() {
        super.onStart();
        // The deep link is handled only while isBundleRead is false, so at most within the first
        // start. checkAndPerformAction runs 200 ms later, after onResume has posted a refresh, and
        // returns at once if actionsToShow is still null.
        if (getArguments() != null && getArguments().containsKey("actionId") && !isBundleRead) {
            new Handler().postDelayed(this::checkAndPerformAction, 200);
        }
        new Handler().postDelayed(() -> isBundleRead = true, 1200);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the action list on every resume.
        militaryActionsUpdated();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_military_campaigns, container, false);

        // The invasion, caravan, saboteur, spies, colonies, mercenaries, religion and allied-army
        // controllers each get the same current date-time, in this fixed order, every time the
        // view is created.
        GameEngineController.getInstance().getInvasionController().dayChangedEvent(CalendarController.getInstance().getCurrentDateTime());
        GameEngineController.getInstance().getCaravanController().dayChangedEvent(CalendarController.getInstance().getCurrentDateTime());
        GameEngineController.getInstance().getSaboteurController().dayChangedEvent(CalendarController.getInstance().getCurrentDateTime());
        GameEngineController.getInstance().getSpiesController().dayChangedEvent(CalendarController.getInstance().getCurrentDateTime());
        GameEngineController.getInstance().getColoniesController().dayChangedEvent(CalendarController.getInstance().getCurrentDateTime());
        MercenariesController.getInstance().dayChangedEvent(CalendarController.getInstance().getCurrentDateTime());
        ReligionController.getInstance().dayChangedEvent(CalendarController.getInstance().getCurrentDateTime());
        AlliedArmyController.getInstance().dayChangedEvent(CalendarController.getInstance().getCurrentDateTime());

        //basic info
        rvCampaignMenu = mView.findViewById(R.id.emptyRecView);
        // Uses a one-column grid with auto-measure turned off.
        GridLayoutManager layoutManager = new GridLayoutManager(GameEngineController.getContext(), 1);
        layoutManager.setAutoMeasureEnabled(false);
        rvCampaignMenu.setLayoutManager(layoutManager);

        // currentActions may still be null here. updateActions later gives the adapter its list
        // through setActionsList. The action button cancels the movement through MapController,
        // and the compass callback is empty.
        adapter = new MilitaryCampaignsAdapter(getActivity(), currentActions,
                new MilitaryCampaignsAdapter.OnClickListener() {
                    @Override
                    public void actionButtonClicked(MilitaryAction action) {
                        MapController.getInstance().onCancelMovementClicked(action);
                    }

                    @Override
                    public void configureCompassImage() {
                    }
                }, false);

        rvCampaignMenu.setAdapter(adapter);
        configureSpinners(mView);

        // select campaign type
        ((ImageView) mView.findViewById(R.id.campaignItemIcon)).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                SelectCampaignItemDialog filter = new SelectCampaignItemDialog(mView);
                Bundle args = new Bundle();
                //Dialog takes the last selected campaign item type
                args.putSerializable("campaignItemType", mCampaignItemSelected);
                filter.setArguments(args);
                filter.show(fm, "campaign");
                delayedReset();
            }
        });

        // Passes the finished root view to HighlightController after every view above is
        // configured.
        HighlightController.getInstance().uiLoaded((ViewGroup) mView);

        return mView;
    }

    /**
     * Sets the category header to ALL and configures both spinners. updateActions skips its
     * country and date steps while the two adapters are still null.
     */
    private void configureSpinners(View mView) {

        /** Configuration of the campaign items type spinner **/
        mCampaignFilterIcon = mView.findViewById(R.id.campaignItemIcon);
        mCampaignItemSelected = CampaignItemType.ALL;
        mCampaignFilterIcon.setImageResource(R.drawable.btn_campaign_all_selected);
        mCampaignFilterTitle = mView.findViewById(R.id.itemTitleHeader);
        mCampaignFilterTitle.setText(R.string.campaign_item_all);

        /** Configuration of the country spinner **/
        countriesAdapter = new MilitaryCampaignsCountryAdapter();
        countriesSpinner = mView.findViewById(R.id.countriesSpinner);
        countriesSpinner.setHeader(null);
        // Runs once after the first layout, when the spinner has its position on screen. For
        // example, a 1080 px screen with left 100 and width 400 gives right = 1080 - 500 = 580,
        // the gap between the spinner's right edge and the screen edge. bottom is fixed at 200.
        // The listener then removes itself, so later layouts do not recompute the rect.
        countriesSpinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect popUpRect = new Rect();
                countriesSpinner.getGlobalVisibleRect(popUpRect);
                popUpRect.right = DisplayMetricsHelper.getScreenWidth() - (popUpRect.left + countriesSpinner.getWidth());
                popUpRect.bottom = 200;
                countriesSpinner.setPopupRect(popUpRect);
                countriesSpinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        countriesSpinner.setAdapter(countriesAdapter);
        countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Stores the chosen topic, then re-filters the stored actions with it. The list
                // scrolls to the top only once isBundleRead is true.
                countriesAdapter.setCurrentTopic(position);
                countriesAdapter.notifyDataSetChanged();
                updateActions(currentActions);
                if (isBundleRead)
                    rvCampaignMenu.scrollToPosition(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        /** Configuration of the date spinner **/
        dateAdapter = new MilitaryCampaignsDateAdapter();
        dateSpinner = mView.findViewById(R.id.dateSpinner);
        dateSpinner.setHeader(null);
        // Places the popup the same one-time way as the country spinner.
        dateSpinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect popUpRect = new Rect();
                dateSpinner.getGlobalVisibleRect(popUpRect);
                popUpRect.right = DisplayMetricsHelper.getScreenWidth() - (popUpRect.left + dateSpinner.getWidth());
                popUpRect.bottom = 200;
                dateSpinner.setPopupRect(popUpRect);
                dateSpinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        dateSpinner.setAdapter(dateAdapter);
        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // A new date topic changes only the sort order applied in updateActions.
                dateAdapter.setCurrentTopic(position);
                dateAdapter.notifyDataSetChanged();
                updateActions(currentActions);
                if (isBundleRead)
                    rvCampaignMenu.scrollToPosition(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Rebuilds actionsToShow in order: category filter, country filter, empty-state toggle, then
     * date sort, and finally posts it to the adapter. A null argument is stored as an empty list,
     * so later re-filters run on an empty list rather than on null.
     */
    public void updateActions(List<MilitaryAction> actions) {
        this.currentActions = actions;
        if (currentActions == null) {
            currentActions = new ArrayList<>();
        }
        actionsToShow = new ArrayList<>();

        // Checks each action's getType(false) against the selected category. ALL keeps every
        // action, and a category with no branch here keeps none.
        for (MilitaryAction action : currentActions) {
            if (mCampaignItemSelected == CampaignItemType.ALL) {
                actionsToShow.add(action);
            } else if (mCampaignItemSelected == CampaignItemType.ARMY) {
                if (action.getType(false) == MilitaryActionType.INVASION ||
                        action.getType(false) == MilitaryActionType.RETURN ||
                        action.getType(false) == MilitaryActionType.ALLIED_ARMY ||
                        action.getType(false) == MilitaryActionType.ALLIED_ARMY_CAME ||
                        action.getType(false) == MilitaryActionType.ALLIED_ARMY_RETURN ||
                        action.getType(false) == MilitaryActionType.ALLIED_ARMY_BOT ||
                        action.getType(false) == MilitaryActionType.ALLIED_ARMY_CAME_BOT ||
                        action.getType(false) == MilitaryActionType.ALLIED_ARMY_RETURN_BOT)
                    actionsToShow.add(action);
            } else if (mCampaignItemSelected == CampaignItemType.AGENTS) {
                if (action.getType(false) == MilitaryActionType.ESPIONAGE ||
                        action.getType(false) == MilitaryActionType.ESPIONAGE_RETURN ||
                        action.getType(false) == MilitaryActionType.SABOTEUR ||
                        action.getType(false) == MilitaryActionType.SABOTEUR_RETURN ||
                        action.getType(false) == MilitaryActionType.MERCENARIES)
                    actionsToShow.add(action);
            } else if (mCampaignItemSelected == CampaignItemType.ENEMY_ARMIES) {
                if (action.getType(false) == MilitaryActionType.DEFENCE)
                    actionsToShow.add(action);
            } else if (mCampaignItemSelected == CampaignItemType.COLONIZERS) {
                if (action.getType(false) == MilitaryActionType.COLONIZATION_PREPARATION ||
                        action.getType(false) == MilitaryActionType.COLONIZATION_ON_WAY ||
                        action.getType(false) == MilitaryActionType.COLONIZATION_EXPLORATION)
                    actionsToShow.add(action);
            } else if (mCampaignItemSelected == CampaignItemType.AMBASSADORS) {
                if (action.getType(false) == MilitaryActionType.DIPLOMACY_ASSET ||
                        action.getType(false) == MilitaryActionType.TRADE_ASSET ||
                        action.getType(false) == MilitaryActionType.CARAVAN ||
                        action.getType(false) == MilitaryActionType.PARLEY_CARAVAN ||
                        action.getType(false) == MilitaryActionType.MISSIONARY_WORK ||
                        action.getType(false) == MilitaryActionType.DEFENSIVE_ALLIANCE ||
                        action.getType(false) == MilitaryActionType.INSURRECTION ||
                        action.getType(false) == MilitaryActionType.ROBBERY_CARAVAN)
                    actionsToShow.add(action);
            }
        }
        // The country list is built from the category-filtered actions before the country filter
        // runs, so the spinner offers only countries that have actions in the selected category.
        if (countriesAdapter != null) {
            countriesAdapter.setCountriesList(actionsToShow);
            countriesAdapter.notifyDataSetChanged();
        }
        // Unless the selected topic equals the campaign_title_by_state string, every action whose
        // country name differs is removed. For example, topic A with actions from A, B and A
        // leaves the two from A. Removing an action the category filter already dropped has no
        // effect.
        if (countriesAdapter != null && !actionsToShow.isEmpty()) {
            if (!countriesAdapter.getCurrentTopic().equals(GameEngineController.getContext().getString(R.string.campaign_title_by_state))) {
                for (MilitaryAction action : currentActions) {
                    if (!countriesAdapter.getCurrentTopic().equals(action.getCountryName())) {
                        actionsToShow.remove(action);
                    }
                }
            }
        }
        // The empty-state view reflects the list after both filters.
        if (actionsToShow.size() == 0) {
            mView.findViewById(R.id.campaignsEmpty).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.campaignsEmpty).setVisibility(View.GONE);
        }

        // The campaign_title_by_date and campaign_title_nearest topics sort by finish date
        // ascending. Any other topic sorts descending, because that comparator swaps its
        // arguments. Each comparison parses both dates again.
        if (dateAdapter != null && !actionsToShow.isEmpty()) {
            if (dateAdapter.getCurrentTopic().equals(GameEngineController.getContext().getString(R.string.campaign_title_by_date)) ||
                    dateAdapter.getCurrentTopic().equals(GameEngineController.getContext().getString(R.string.campaign_title_nearest))) {
                Collections.sort(actionsToShow, (o1, o2) -> {
                    Date date1 = parseDateFromAction(o1);
                    Date date2 = parseDateFromAction(o2);
                    return date1.compareTo(date2);
                });

            } else {
                if (!actionsToShow.isEmpty()) {
                    Collections.sort(actionsToShow, (o1, o2) -> {
                        Date date1 = parseDateFromAction(o2);
                        Date date2 = parseDateFromAction(o1);
                        return date1.compareTo(date2);
                    });
                }
            }
        }

        // Posts the update to the UI thread, and the adapter receives the same list reference.
        if (adapter != null) {
            GameEngineController.runOnUiThread(() -> {
                adapter.setActionsList(actionsToShow);
                adapter.notifyDataSetChanged();
            });
        }
    }

    /**
     * To change the selected campaign item name and icon
     * @param selectedItem type of campaign item selected
     */
    @Override
    public void campaignItemChanged(CampaignItemType selectedItem) {
        // Updates the header icon and title for the new category. A category with no case keeps
        // the previous icon and title.
        mCampaignItemSelected = selectedItem;
        switch (mCampaignItemSelected) {
            case ALL:
                mCampaignFilterIcon.setImageResource(R.drawable.btn_campaign_all_selected);
                mCampaignFilterTitle.setText(R.string.campaign_item_all);
                break;
            case ARMY:
                mCampaignFilterIcon.setImageResource(R.drawable.btn_campaign_army_selected);
                mCampaignFilterTitle.setText(R.string.campaign_item_armies);
                break;
            case AGENTS:
                mCampaignFilterIcon.setImageResource(R.drawable.btn_campaign_agent_selected);
                mCampaignFilterTitle.setText(R.string.campaign_item_agents);
                break;
            case ENEMY_ARMIES:
                mCampaignFilterIcon.setImageResource(R.drawable.btn_campaign_enemy_army_selected);
                mCampaignFilterTitle.setText(R.string.campaign_item_enemy_army);
                break;
            case COLONIZERS:
                mCampaignFilterIcon.setImageResource(R.drawable.btn_campaign_colonizer_selected);
                mCampaignFilterTitle.setText(R.string.campaign_item_colonizers);
                break;
            case AMBASSADORS:
                mCampaignFilterIcon.setImageResource(R.drawable.btn_campaign_ambassador_selected);
                mCampaignFilterTitle.setText(R.string.campaign_item_ambassadors);
                break;
        }
        // Re-filters with the new category, then resets the country spinner to its first entry. If
        // that changes the selection, the spinner's listener runs updateActions again.
        updateActions(currentActions);
        countriesSpinner.setSelection(0);
    }

    /**
     * Returns the finish date used for sorting. ALLIED_ARMY_CAME and ALLIED_ARMY_CAME_BOT use the
     * current game date-time, so they sort as actions finishing now. Other actions parse
     * getFinishDate with DateFormatHelper's pattern in the English locale. A parse failure is
     * rethrown as RuntimeException, which ends the sort and the refresh.
     */
    private Date parseDateFromAction(MilitaryAction action) {
        Date finishDate;

        if (action.getType(false).equals(MilitaryActionType.ALLIED_ARMY_CAME)
                || action.getType(false).equals(MilitaryActionType.ALLIED_ARMY_CAME_BOT)) {
            finishDate = CalendarController.getInstance().getCurrentDateTime();
        } else {
            String pattern = DateFormatHelper.createFormatPattern();

            try {
                finishDate = new SimpleDateFormat(pattern, Locale.ENGLISH).parse(action.getFinishDate());
            } catch (ParseException e) {
                e.printStackTrace();
                throw new RuntimeException(Arrays.toString(e.getStackTrace()));
            }
        }
        return finishDate;
    }

    public List<MilitaryAction> getActionsToShow() {
        return actionsToShow;
    }

    @Override
    public void militaryActionsUpdated() {
        // Called from onResume and as the MilitaryActionsUpdated callback. It posts to the UI
        // thread a refresh built from CampaignsViewController's current list.
        GameEngineController.runOnUiThread(() -> {
            updateActions(CampaignsViewController.getInstance().getActionList());
        });
    }

    /**
     * Reads the action type and unique id from the arguments and looks for the shown action
     * matching both. Only the first match is clicked through the adapter and scrolled to.
     */
    private void checkAndPerformAction() {
        Bundle args = getArguments();
        MilitaryActionType type = MilitaryActionType.fromString(args.getString("actionType"));
        int id = args.getInt("actionId");
        if (actionsToShow == null) return;
        for (int i = 0; i < actionsToShow.size(); i++) {
            MilitaryAction action = actionsToShow.get(i);
            if (action.getType(false).equals(type) && action.getUniqueId() == id) {
                adapter.performClick(action);
                // Scrolls to twice the list index: a match at index 3 scrolls to position 6.
                rvCampaignMenu.scrollToPosition(i * 2);
                break;
            }
        }
    }
}
