/*
 * Shows the player's ongoing military actions as a list that can be narrowed by category, by
 * country and ordered by date. The category icon opens a selection dialog and the two spinners
 * change their adapters' topics. Each of these ends in updateActions, which rebuilds actionsToShow
 * from the unfiltered currentActions and hands it to the list adapter. Fresh data arrives through
 * updateForChangeCountAction on resume, or on the next day change while the calendar is
 * mid-update. An intent carrying an action id makes the screen, shortly after start, click and
 * scroll to that action.
 */
package com.garvavo.kievanrus.activities;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MilitaryCampaignsAdapter;
import com.garvavo.kievanrus.adapters.MilitaryCampaignsCountryAdapter;
import com.garvavo.kievanrus.adapters.MilitaryCampaignsDateAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.CampaignsViewController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.MapController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.dialogs.SelectCampaignItemDialog;
import com.garvavo.kievanrus.enums.CampaignItemType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.models.MilitaryAction;
import com.garvavo.kievanrus.utils.BundleUtil;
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

public class MilitaryCampaignsActivity extends BaseActivity {
    /**
     * Set when a refresh was asked for while the calendar was working on a day update;
     * onDayChanged clears it and runs the deferred refresh.
     */
    boolean update = false;

    private SpinnerWithHeader dateSpinner;
    private MilitaryCampaignsDateAdapter dateAdapter;
    /**
     * Lets the date listener skip the selection callback the spinner fires after its first layout,
     * so only later selections re-filter the list.
     */
    private boolean isDateSpinnerInit;

    private SpinnerWithHeader countriesSpinner;
    private MilitaryCampaignsCountryAdapter countriesAdapter;
    /**
     * Same first-callback guard for the country spinner.
     */
    private boolean isCountriesSpinnerInit;

    private RecyclerView rvCampaignMenu;
    private MilitaryCampaignsAdapter adapter;

    private OpenSansTextView mCampaignFilterTitle;
    private ImageView mCampaignFilterIcon;
    private CampaignItemType mCampaignItemSelected;

    /**
     * Unfiltered list from the last updateActions run; a null input is stored as an empty list
     * instead.
     */
    private List<MilitaryAction> currentActions;
    /**
     * Category- and country-filtered, date-sorted list; the same object goes to the list adapter
     * and out of getActionsToShow, and it stays null until updateActions first runs.
     */
    private List<MilitaryAction> actionsToShow;

    /**
     * Becomes true 1200 ms after onStart. While false, spinner selections leave the scroll
     * position alone, so the scroll done by checkAndPerformAction is not reset to the top.
     */
    private boolean isBundleRead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so the stack decision uses the flag's value from before the
        // base class ran.
        boolean firstLaunch = GameEngineController.firstLaunch;
        super.onCreate(savedInstanceState);

        if (!firstLaunch) {
            GameEngineController.addActivityToStack(this);
        }
        setContentView(R.layout.fragment_military_campaigns);
        hideNotificationButton();

        rvCampaignMenu = findViewById(R.id.emptyRecView);
        rvCampaignMenu.setLayoutManager(new LinearLayoutManager(this));
        // An item's action button asks the map controller to cancel that action's movement; the
        // compass callback does nothing here.
        adapter = new MilitaryCampaignsAdapter(GameEngineController.getContext(), currentActions, new MilitaryCampaignsAdapter.OnClickListener() {
            @Override
            public void configureCompassImage() {

            }

            @Override
            public void actionButtonClicked(MilitaryAction action) {
                MapController.getInstance().onCancelMovementClicked(action);
            }
        }, false);

        rvCampaignMenu.setAdapter(adapter);
        // A pool limit of zero for view type 0 means views of that type are dropped instead of
        // being kept for reuse.
        rvCampaignMenu.getRecycledViewPool().setMaxRecycledViews(0, 0);
        // Change animations are also switched off on the next line, so notifyDataSetChanged
        // redraws rows without the default cross-fade.
        rvCampaignMenu.setHasFixedSize(true);
        ((SimpleItemAnimator) rvCampaignMenu.getItemAnimator()).setSupportsChangeAnimations(false);
        // Must run before the click listener below is attached, because configureSpinners is where
        // mCampaignFilterIcon is looked up; it also starts the category filter on ALL.
        configureSpinners();

        mCampaignFilterIcon.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                FragmentManager fragmentManager = ((FragmentActivity) GameEngineController.getContext()).getSupportFragmentManager();
                DialogFragment dialogFragment =
                        new SelectCampaignItemDialog(findViewById(R.id.linearLayout));
                // The current category's enum name is passed as the dialog's type argument.
                dialogFragment.setArguments(new BundleUtil()
                        .type(mCampaignItemSelected.name())
                        .get());
                dialogFragment.show(fragmentManager, "campaign");
            }
        });

        mCampaignFilterIcon.setFocusable(false);
        HighlightController.getInstance().uiLoaded((ViewGroup) findViewById(R.id.linearLayout));

        // Clears the NotificationUpdate flag on every creation, as the ALL, ARMY and ENEMY_ARMIES
        // filters also do elsewhere.
        GameEngineController.getShared().edit().putBoolean("NotificationUpdate", false).apply();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The lookup is posted 200 ms later, after onResume has requested the list; if
        // actionsToShow is still null then, the lookup does nothing.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("actionId")
                && !isBundleRead) {
            TimerController.postDelayed(this::checkAndPerformAction, 200);
        }
        // After 1200 ms the bundle counts as read, so later starts skip the lookup and spinner
        // changes scroll to the top again.
        TimerController.postDelayed(() -> isBundleRead = true, 1200);
    }

    @Override
    public void onResume() {
        // Rebuilds the list, or schedules a rebuild, every time the screen returns to the
        // foreground.
        updateForChangeCountAction();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // These are the same three categories that clear the flag in updateActions and
        // campaignItemChanged.
        if (mCampaignItemSelected == CampaignItemType.ALL
                || mCampaignItemSelected == CampaignItemType.ARMY
                || mCampaignItemSelected == CampaignItemType.ENEMY_ARMIES) {
            GameEngineController.getShared().edit().putBoolean("NotificationUpdate", false).apply();
        }
        super.onPause();
    }

    private void configureSpinners() {
        mCampaignFilterIcon = findViewById(R.id.campaignItemIcon);
        mCampaignItemSelected = CampaignItemType.ALL;
        mCampaignFilterIcon.setImageResource(R.drawable.btn_campaign_all_selected);
        mCampaignFilterTitle = findViewById(R.id.itemTitleHeader);
        mCampaignFilterTitle.setText(R.string.campaign_item_all);

        countriesAdapter = new MilitaryCampaignsCountryAdapter();
        countriesSpinner = findViewById(R.id.countriesSpinner);
        countriesSpinner.setHeader(null);
        // Runs once after the first layout, when the spinner's position and width are known, then
        // removes itself.
        countriesSpinner.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect rect = new Rect();
                        countriesSpinner.getGlobalVisibleRect(rect);
                        // Right is not a coordinate but the gap from the spinner's right edge to
                        // the screen edge, and bottom is fixed at 200; e.g. screen width 1080,
                        // left 100, width 400 gives right = 1080 - 500 = 580.
                        rect.right = DisplayMetricsHelper.getScreenWidth()
                                - (rect.left + countriesSpinner.getWidth());
                        rect.bottom = 200;
                        countriesSpinner.setPopupRect(rect);
                        countriesSpinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        countriesSpinner.setAdapter(countriesAdapter);
        countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner reports its initial selection once after layout; that first call
                // only sets the flag.
                if (!isCountriesSpinnerInit) {
                    isCountriesSpinnerInit = true;
                    return;
                }
                // The chosen country becomes the adapter's topic, and updateActions then applies
                // it to the full stored list.
                countriesAdapter.setCurrentTopic(position);
                countriesAdapter.notifyDataSetChanged();
                updateActions(currentActions);
                if (isBundleRead) {
                    rvCampaignMenu.scrollToPosition(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        dateAdapter = new MilitaryCampaignsDateAdapter();
        dateSpinner = findViewById(R.id.dateSpinner);
        dateSpinner.setHeader(null);

        // Same one-time popup geometry as the country spinner above.
        dateSpinner.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect rect = new Rect();
                        dateSpinner.getGlobalVisibleRect(rect);
                        rect.right = DisplayMetricsHelper.getScreenWidth()
                                - (rect.left + dateSpinner.getWidth());
                        rect.bottom = 200;
                        dateSpinner.setPopupRect(rect);
                        dateSpinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        dateSpinner.setAdapter(dateAdapter);
        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!isDateSpinnerInit) {
                    isDateSpinnerInit = true;
                    return;
                }
                // The date topic only sets the sort direction in updateActions; it removes no
                // actions.
                dateAdapter.setCurrentTopic(position);
                dateAdapter.notifyDataSetChanged();
                updateActions(currentActions);
                if (isBundleRead) {
                    rvCampaignMenu.scrollToPosition(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Rebuilds the visible list on the UI thread: category filter over newActions, country filter,
     * empty-notice toggle, date sort, then hand-off to the list adapter. Filter and spinner
     * changes call it with currentActions, so the stored unfiltered list is what gets re-filtered
     * each time.
     */
    public void updateActions(final List<MilitaryAction> newActions) {
        GameEngineController.runOnUiThread(() -> {
            currentActions = newActions;
            if (newActions == null) {
                currentActions = new ArrayList<>();
            }
            // A new list each run, so the list the adapter already holds is not changed while it
            // is rebuilt.
            actionsToShow = new ArrayList<>();
            for (MilitaryAction action : currentActions) {
                // There is no default case, so a category not listed here leaves actionsToShow
                // empty.
                switch (mCampaignItemSelected) {
                    case ALL:
                        actionsToShow.add(action);
                        // For ALL, ARMY and ENEMY_ARMIES the flag is written once per action, so
                        // nothing is written when the list is empty.
                        GameEngineController.getShared().edit().putBoolean("NotificationUpdate", false).apply();
                        break;
                    case ARMY:
                        // ARMY keeps invasion, return and every allied-army type, bot variants
                        // included.
                        if (action.getType(false) == MilitaryActionType.INVASION
                                || action.getType(false) == MilitaryActionType.RETURN
                                || action.getType(false) == MilitaryActionType.ALLIED_ARMY
                                || action.getType(false) == MilitaryActionType.ALLIED_ARMY_CAME
                                || action.getType(false) == MilitaryActionType.ALLIED_ARMY_RETURN
                                || action.getType(false) == MilitaryActionType.ALLIED_ARMY_BOT
                                || action.getType(false) == MilitaryActionType.ALLIED_ARMY_CAME_BOT
                                || action.getType(false) == MilitaryActionType.ALLIED_ARMY_RETURN_BOT) {
                            actionsToShow.add(action);
                        }
                        GameEngineController.getShared().edit().putBoolean("NotificationUpdate", false).apply();
                        break;
                    case AGENTS:
                        if (action.getType(false) == MilitaryActionType.ESPIONAGE
                                || action.getType(false) == MilitaryActionType.ESPIONAGE_RETURN
                                || action.getType(false) == MilitaryActionType.SABOTEUR
                                || action.getType(false) == MilitaryActionType.SABOTEUR_RETURN
                                || action.getType(false) == MilitaryActionType.MERCENARIES) {
                            actionsToShow.add(action);
                        }
                        break;
                    case ENEMY_ARMIES:
                        if (action.getType(false) == MilitaryActionType.DEFENCE) {
                            actionsToShow.add(action);
                        }
                        GameEngineController.getShared().edit().putBoolean("NotificationUpdate", false).apply();
                        break;
                    case COLONIZERS:
                        if (action.getType(false) == MilitaryActionType.COLONIZATION_PREPARATION
                                || action.getType(false) == MilitaryActionType.COLONIZATION_ON_WAY
                                || action.getType(false) == MilitaryActionType.COLONIZATION_EXPLORATION) {
                            actionsToShow.add(action);
                        }
                        break;
                    case AMBASSADORS:
                        if (action.getType(false) == MilitaryActionType.DIPLOMACY_ASSET
                                || action.getType(false) == MilitaryActionType.TRADE_ASSET
                                || action.getType(false) == MilitaryActionType.CARAVAN
                                || action.getType(false) == MilitaryActionType.PARLEY_CARAVAN
                                || action.getType(false) == MilitaryActionType.MISSIONARY_WORK
                                || action.getType(false) == MilitaryActionType.DEFENSIVE_ALLIANCE
                                || action.getType(false) == MilitaryActionType.INSURRECTION
                                || action.getType(false) == MilitaryActionType.ROBBERY_CARAVAN
                                || action.getType(false) == MilitaryActionType.HELP_CARAVAN) {
                            actionsToShow.add(action);
                        }
                        break;
                }
            }
            // The country spinner gets the list after the category filter but before the country
            // filter, so it offers every country present in the chosen category.
            if (countriesAdapter != null) {
                countriesAdapter.setCountriesList(actionsToShow);
                countriesAdapter.notifyDataSetChanged();
            }
            if (countriesAdapter != null && !actionsToShow.isEmpty()) {
                // Unless the topic is the by-state entry, each action whose country name differs
                // from the topic is removed. The loop walks currentActions rather than
                // actionsToShow, so the list being shrunk is never the one being iterated.
                if (!countriesAdapter.getCurrentTopic().equals(GameEngineController.getContext()
                        .getString(R.string.campaign_title_by_state))) {
                    for (MilitaryAction action : currentActions) {
                        if (!countriesAdapter.getCurrentTopic().equals(action.getCountryName())) {
                            actionsToShow.remove(action);
                        }
                    }
                }
            }
            // Checked after the country step, so the empty notice reflects both filters.
            if (actionsToShow.size() == 0) {
                findViewById(R.id.campaignsEmpty).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.campaignsEmpty).setVisibility(View.GONE);
            }

            if (dateAdapter != null && !actionsToShow.isEmpty()) {
                // By-date and nearest sort earliest finish first; any other topic sorts latest
                // first. Each comparison parses both dates again, and a date that fails to parse
                // stops the sort with an exception.
                if (dateAdapter.getCurrentTopic().equals(GameEngineController.getContext()
                        .getString(R.string.campaign_title_by_date))
                        || dateAdapter.getCurrentTopic().equals(GameEngineController.getContext()
                        .getString(R.string.campaign_title_nearest))) {
                    Collections.sort(actionsToShow, (o1, o2) -> parseDateFromAction(o1)
                            .compareTo(parseDateFromAction(o2)));
                } else {
                    if (!actionsToShow.isEmpty()) {
                        Collections.sort(actionsToShow, (o1, o2) -> parseDateFromAction(o2)
                                .compareTo(parseDateFromAction(o1)));
                    }
                }
            }

            if (adapter != null) {
                // The adapter receives the same list object held in actionsToShow.
                adapter.setActionsList(actionsToShow);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Switches the category filter: sets the header icon and title, re-filters the stored list,
     * then resets the country spinner to its first entry. If that reset changes the selection, the
     * country listener runs updateActions again with the new topic.
     */
    public void campaignItemChanged(CampaignItemType type) {
        mCampaignItemSelected = type;
        switch (mCampaignItemSelected) {
            case ALL:
                mCampaignFilterIcon.setImageResource(R.drawable.btn_campaign_all_selected);
                mCampaignFilterTitle.setText(R.string.campaign_item_all);
                GameEngineController.getShared().edit().putBoolean("NotificationUpdate", false).apply();
                break;
            case ARMY:
                mCampaignFilterIcon.setImageResource(R.drawable.btn_campaign_army_selected);
                mCampaignFilterTitle.setText(R.string.campaign_item_armies);
                GameEngineController.getShared().edit().putBoolean("NotificationUpdate", false).apply();
                break;
            case AGENTS:
                mCampaignFilterIcon.setImageResource(R.drawable.btn_campaign_agent_selected);
                mCampaignFilterTitle.setText(R.string.campaign_item_agents);
                break;
            case ENEMY_ARMIES:
                mCampaignFilterIcon.setImageResource(R.drawable.btn_campaign_enemy_army_selected);
                mCampaignFilterTitle.setText(R.string.campaign_item_enemy_army);
                GameEngineController.getShared().edit().putBoolean("NotificationUpdate", false).apply();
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
        updateActions(currentActions);
        countriesSpinner.setSelection(0);
    }

    /**
     * Gives the date an action is sorted by. ALLIED_ARMY_CAME and its bot variant use the current
     * game date; other types parse getFinishDate with the shared pattern in the English locale.
     */
    private Date parseDateFromAction(MilitaryAction action) {
        if (action.getType(false).equals(MilitaryActionType.ALLIED_ARMY_CAME)
                || action.getType(false).equals(MilitaryActionType.ALLIED_ARMY_CAME_BOT)) {
            return CalendarController.getInstance().getCurrentDateTime();
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(DateFormatHelper.createFormatPattern(),
                    Locale.ENGLISH);
            try {
                return sdf.parse(action.getFinishDate());
            } catch (ParseException e) {
                e.printStackTrace();
                // A parse failure is printed and rethrown unchecked with the stack trace as its
                // message, so the sort that called this stops.
                throw new RuntimeException(Arrays.toString(e.getStackTrace()));
            }
        }
    }

    /**
     * Returns the live filtered list, or null before the first updateActions run.
     */
    public List<MilitaryAction> getActionsToShow() {
        return actionsToShow;
    }

    @Override
    public void onDayChanged(Date currentTime) {
        super.onDayChanged(currentTime);
        // A refresh held back by updateForChangeCountAction runs here once the day has changed;
        // showAdditionalRelative is called on every day change either way.
        if (update) {
            update = false;
            updateForChangeCountAction();
        }
        if (adapter != null) {
            adapter.showAdditionalRelative();
        }
    }

    /**
     * While the calendar reports workUpdateDay, the refresh is postponed by setting update;
     * otherwise the list is rebuilt now from the campaigns controller's action list.
     */
    public void updateForChangeCountAction() {
        if (CalendarController.getInstance().workUpdateDay) {
            update = true;
        } else {
            updateActions(CampaignsViewController.getInstance().getActionList());
        }
    }

    /**
     * Opens the action named by the intent's actionType and actionId extras; onStart posts it only
     * when actionId is present.
     */
    private void checkAndPerformAction() {
        Bundle extras = getIntent().getExtras();
        MilitaryActionType type = MilitaryActionType.fromString(extras.getString("actionType"));
        int id = extras.getInt("actionId");

        if (actionsToShow == null) {
            return;
        }

        // Only the filtered list is searched, so an action hidden by the current filters is not
        // found; the first action matching both type and id is clicked.
        for (int i = 0; i < actionsToShow.size(); i++) {
            MilitaryAction action = actionsToShow.get(i);
            if (action.getType(false).equals(type) && action.getUniqueId() == id) {
                adapter.performClick(action);
                // The scroll position is twice the list index, e.g. index 3 scrolls to position 6.
                rvCampaignMenu.scrollToPosition(i * 2);
                break;
            }
        }
    }
}
