/*
 * Drives tutorial highlights: after a screen reports its UI loaded, it moves the screen's tab host
 * to the tab that matches the pending highlight type, lays a dimming overlay over the screen,
 * waits for a layout pass, measures the target view's on-screen rectangle and cuts it out of the
 * overlay. The rectangle is also recorded in clickableViews. One shared instance keeps the state
 * between calls: parentRoot holds the overlay and the tab host, currentRoot is where target views
 * are searched, and highlightType plus its stored copy say what to show. Global clicks are turned
 * off while a highlight is being set up. They come back when a cutout is drawn or 800 ms later,
 * and onHighlightViewClosed removes the overlay again.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.DiplomacyActivity;
import com.garvavo.kievanrus.activities.InAppShopActivity;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.activities.MapActivity;
import com.garvavo.kievanrus.activities.MilitaryCampaignsActivity;
import com.garvavo.kievanrus.activities.ProductionActivity;
import com.garvavo.kievanrus.activities.StaffActivity;
import com.garvavo.kievanrus.activities.TributeActivity;
import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IncomeGoldType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.PartyType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.Meeting;
import com.garvavo.kievanrus.models.MilitaryAction;
import com.garvavo.kievanrus.updated.ViewCloseListener;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.CircleOverlayView;

import java.util.ArrayList;
import java.util.List;

public class HighlightController implements ViewCloseListener {

    /**
     * Shared instance returned by getInstance; its fields carry the highlight state from one
     * screen callback to the next.
     */
    private static HighlightController ourInstance = new HighlightController();
    /**
     * Root that receives the overlay in the usual case, and the only place getTabHost looks for
     * the tab host.
     */
    private ViewGroup parentRoot;
    /**
     * Root searched for target views and lists; callers passing a null root keep the previous one.
     */
    private ViewGroup currentRoot;
    /**
     * False while a highlight is being set up or shown; set back to true on close and by cases
     * that show no cutout.
     */
    private boolean closeHighlight = true;
    /**
     * Set to true by highlightView; nothing in this class clears it.
     */
    public boolean subscriptionNeedClick;
    /**
     * Pending highlight request; initHighlight sets it to null at its end, but not when it returns
     * early after a tab switch.
     */
    private Enum highlightType;
    /**
     * Copy of the last request, so that a later uiLoaded call with no new type can replay it;
     * cases that finish a step set it to null so it is not replayed.
     */
    private Enum highlightTypeTempStore;
    /**
     * Overlay view found inside highlightView; it stays null until the first drawShade.
     */
    private CircleOverlayView vShade;
    private View highlightView;
    /**
     * Records whether the overlay went into currentRoot (only the SAVE_GAME case) or parentRoot,
     * so onHighlightViewClosed removes it from the same parent.
     */
    private boolean isAddedToCurrent;
    /**
     * For FOOD and FOSSIL types, chooses between highlighting the row's resource count and its
     * build button.
     */
    private boolean isProduct;

    /**
     * Screen-sized bitmap created lazily by getBitmap; clearViews replaces it with the overlay's
     * drawing cache.
     */
    private Bitmap bitmap;
    /**
     * Tab indices used with isWrongTab and isAnotherTabHost; equal values are fine because each
     * one indexes a different screen's tab host.
     */
    private final int TAB_PRODUCTION_MILITARY = 0;
    private final int TAB_PRODUCTION_DOMESTIC = 1;
    private final int TAB_PRODUCTION_FOSSIL = 2;
    private final int TAB_PRODUCTION_RESEARCH = 3;

    private final int TAB_POPULATION_DRAFT = 1;

    private final int TAB_DIPLOMACY_MANAGE = 0;
    private final int TAB_DRAFT_DRILL = 2;
    private final int TAB_SHOP_ADS = 4;
    private final int TAB_SHOP_GOLD = 0;
    private final int TAB_SHOP_GEMS = 1;
    private final int TAB_SHOP_FREE_GEMS = 4;
    private final int TAB_DRAFT_BUILD = 3;

    private final int TAB_BUILD_EMBASSY = 0;
    private final int TAB_DRAFT_HIRE = 0;
    private final int TAB_MEETING_OFFER = 0;
    private final int TAB_DIPLOMACY_HELP = 1;
    private final int TAB_COLONIZATION = 1;
    /**
     * Tracks whether this controller switched clicks off, so enableClicks calls
     * GameEngineController only once per disable.
     */
    private boolean clicksDisabled;

    /**
     * Rectangles of the current cutouts, in screen coordinates; emptied by each clearViews.
     */
    private List<Rect> clickableViews = new ArrayList<>();

    public HighlightController() {
    }

    public void setHighlightType(Enum highlightType) {
        this.highlightType = highlightType;
    }

    public Enum getHighlightType() {
        return this.highlightType;
    }

    public static HighlightController getInstance() {
        return ourInstance;
    }

    public void setParentRoot(ViewGroup parentRoot) {
        this.parentRoot = parentRoot;
    }

    public List<Rect> getClickableViews() {
        return clickableViews;
    }

    public Bitmap getBitmap() {
        // Built on first use, or after setBitmapNull, with the size chosen in initHighlightBitmap.
        if (this.bitmap == null) initHighlightBitmap();
        return bitmap;
    }

    public void setBitmapNull() {
        this.bitmap = null;
    }

    public boolean isCloseHighlight() {
        return closeHighlight;
    }

    public void setCloseHighlight(boolean closeHighlight) {
        this.closeHighlight = closeHighlight;
    }

    public boolean isProduct() { return isProduct; }

    public void setProduct(boolean product) { isProduct = product; }

    /**
     * Entry point when a screen's UI is ready: it decides which type to show, clears old cutouts
     * and schedules initHighlight.
     */
    public void uiLoaded(ViewGroup root) {
        KievanLog.log("HighlightController uiLoaded(), root is " + (root == null ? "NULL " : "NOT NULL ") + hashCode());

        // Bails out only when no new type is pending and the stored one is null or SAVE_GAME, so a
        // stored SAVE_GAME is never replayed on its own.
        if (highlightTypeTempStore == null || highlightTypeTempStore == MissionType.SAVE_GAME) {
            if (highlightType == null) {
                return;
            }
        }
        // A new request replaces the stored copy; with no new request the stored one is replayed.
        if (highlightType != null) {
            highlightTypeTempStore = highlightType;
        } else {
            highlightType = highlightTypeTempStore;
        }
        
        // Drops old cutout rectangles and stops the overlay animation before a new highlight is
        // built.
        clearViews();

        if (!IndustryType.getInd(String.valueOf(highlightType)).equals(IndustryType.NOTHING)) {
            if (highlightType.equals(IncomeGoldType.ADS)) {
                CalendarController.getInstance().switchToPauseButton();
            }
        }

        // A null root keeps the previous currentRoot, so views are searched in the last known
        // screen.
        if (root != null) {
            currentRoot = root;
        }

        // Runs 150 ms later; the null check is needed because another call may have consumed or
        // cleared the type in the meantime.
        TimerController.postDelayed(() -> {
            if (highlightType == null) return;
            KievanLog.log("HighlightController -> uiLoaded() delayed initHighlight actionType = " + highlightType);
            initHighlight();
        }, 150);
    }

    public void setHighlightTypeTempNull() {
        highlightTypeTempStore = null;
    }

    /**
     * Highlights a single view by id, whatever highlightType holds, and switches the calendar to
     * its pause button first.
     */
    public void highlightView(ViewGroup root, int idView) {
        KievanLog.log("HighlightController -> highlightView()");
        clearViews();
        CalendarController.getInstance().switchToPauseButton();
        subscriptionNeedClick = true;

        if (root != null) {
            currentRoot = root;
        }

        // Clicks stay off from this point on; the 800 ms re-enable works as a fallback when the
        // view is never found and no cutout turns clicks back on.
        TimerController.postDelayed(() -> {
            disableClicks();
            setCloseHighlight(false);

            setViewHighlight(idView, false);

            TimerController.postDelayed(this::enableClicks, 800);
        }, 100);
    }

    /**
     * Highlights the map toolbar button, but only if the current context is still a MapActivity
     * when the 150 ms delay ends.
     */
    public void mapUiLoaded(ViewGroup root) {
        KievanLog.log("HighlightController mapUiLoaded(), root is " + (root == null ? "NULL " : "NOT NULL ") + hashCode());

        clearViews();
        CalendarController.getInstance().switchToPauseButton();
        if (root != null) {
            currentRoot = root;
        }

        TimerController.postDelayed(() -> {
            // The screen may have changed during the delay, so the context is checked again here
            // rather than when the call is made.
            if (GameEngineController.getContext() instanceof MapActivity) {
                KievanLog.log("HighlightController -> mapUiLoaded() delayed initHighlight actionType = " + highlightType);
                initMapToolbarHighlight();
            }
        }, 150);
    }

    /**
     * Scrolls the emptyRecView list to a row, draws the overlay and, on the next global layout,
     * cuts out the given child view of that row.
     */
    private void setViewTreeObserver(int position, int idView) {
        RecyclerView recyclerView = currentRoot.findViewById(R.id.emptyRecView);

        if (recyclerView == null) return;
        
        recyclerView.scrollToPosition(position);
        drawShade(currentRoot, false);

        ViewTreeObserver vto = recyclerView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first callback, so if the row is not bound yet no cutout is
                // drawn; the 800 ms timer in initHighlight restores clicks in that case.
                vto.removeOnGlobalLayoutListener(this);

                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
                if (viewHolder == null) return;

                View iView = viewHolder.itemView.findViewById(idView);
                if (iView == null) return;

                Rect rect = new Rect();
                iView.getGlobalVisibleRect(rect);

                highlightRect(rect);
                clickableViews.add(rect);
                enableClicks();
            }
        });
    }

    /**
     * Only scrolls; it draws no overlay and registers no listener.
     */
    private void scrollToPosition(int position) {
        RecyclerView recyclerView = currentRoot.findViewById(R.id.emptyRecView);

        if (recyclerView == null) return;

        recyclerView.scrollToPosition(position);
    }

    /**
     * Variant of the method above that moves the cutout's left edge by a multiplier and keeps
     * listening until the row can be measured.
     */
    private void setViewTreeObserver(int position, int idView, float multiplier) {
        RecyclerView recyclerView = currentRoot.findViewById(R.id.emptyRecView);

        if (recyclerView == null) return;

        recyclerView.scrollToPosition(position);
        drawShade(currentRoot, false);

        ViewTreeObserver vto = recyclerView.getViewTreeObserver();
        // This listener stays until the row is bound and measured, then removes itself.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
            if (viewHolder == null) return;

            View iView = viewHolder.itemView.findViewById(idView);
            if (iView == null) return;

            Rect rect = new Rect();
            iView.getGlobalVisibleRect(rect);
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // The compound assignment truncates back to int: a left edge of 400 times 0.9f gives
            // 360, which widens the cutout 40 px to the left.
            rect.left *= multiplier;
            highlightRect(rect);
            clickableViews.add(rect);
            enableClicks();
            }
        });
    }

    /**
     * Cuts out the given view in every visible row of countriesRecView except the last modifier
     * rows, in a single layout pass.
     */
    private void setViewTreeObserverForCountries(int idView, int modifier) {
        RecyclerView recyclerView = currentRoot.findViewById(R.id.countriesRecView);
        drawShade(currentRoot, false);

        ViewTreeObserver vto = recyclerView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            int lastVisibleItemPosition =
                    ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();

            List<Rect> rects = new ArrayList<>();
            // With the last visible position 5 and modifier 1, rows 0 to 4 are measured; rows
            // without a bound holder give null and are skipped by addRectToList.
            for (int i = 0; i <= lastVisibleItemPosition - modifier; i++) {
                Rect rect = getItemRect(recyclerView, idView, i);

                addRectToList(rects, rect);
            }

            for (Rect rect : rects) {
                clickableViews.add(rect);
            }
            highlightRectList(rects);
            enableClicks();
            }
        });
    }

    /**
     * Draws one cutout that runs from the top of the view in row 0 to the bottom of the view in
     * the last usable visible row.
     */
    private void highlightRectangleFirstToLast(int idView, boolean isWar) {
        RecyclerView recyclerView = currentRoot.findViewById(R.id.countriesRecView);
        drawShade(currentRoot, false);

        ViewTreeObserver vto = recyclerView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int lastVisibleItemPosition =
                        ((LinearLayoutManager)recyclerView.getLayoutManager())
                        .findLastVisibleItemPosition();

                Rect firstRect = getItemRect(recyclerView, idView, 0);
                Rect lastRect = getItemRect(
                        recyclerView,
                        idView,
                        isWar ? Math.max(lastVisibleItemPosition - 1, 0) : lastVisibleItemPosition
                );
                // On this early return the listener stays registered and tries again on the next
                // layout; it is removed only after a cutout is drawn.
                if (firstRect == null || lastRect == null) return;
                // A last rectangle that ends above the first one's top is treated as unusable, so
                // the search steps back one row at a time.
                if (lastRect.bottom <= firstRect.top) {
                    // The loop body is empty because the condition does the work: it steps back
                    // until it finds a bound row whose rectangle has a nonzero bottom, or reaches
                    // row 0.
                    while (lastVisibleItemPosition != 0
                            && ((lastRect = getItemRect(recyclerView, idView, --lastVisibleItemPosition)) == null
                            || lastRect.bottom == 0)) {
                    }
                }

                // Left and right come from the first row only, so every row is assumed to share
                // that horizontal span.
                Rect rect = new Rect(firstRect.left, firstRect.top, firstRect.right, lastRect.bottom);

                highlightRect(rect);
                clickableViews.add(rect);
                enableClicks();
                vto.removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Returns null when the row has no bound view holder; the row layout must contain idView,
     * because the lookup result is used without a check.
     */
    private Rect getItemRect(RecyclerView recyclerView, int idView, int position) {
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
        if (viewHolder == null) return null;

        View iView = viewHolder.itemView.findViewById(idView);
        Rect rect = new Rect();
        iView.getGlobalVisibleRect(rect);
        return rect;
    }

    private void addRectToList(List<Rect> rects, Rect rect) {
        if (rect == null) return;

        rects.add(rect);
    }

    /**
     * Cuts out a view found anywhere under currentRoot after the next layout pass; the listener is
     * removed on the first callback even if the view is missing.
     */
    private void setViewHighlight(int idView, boolean war) {
        drawShade(currentRoot, false);
        ViewTreeObserver vto = currentRoot.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                vto.removeOnGlobalLayoutListener(this);
                Rect rect = new Rect();

                View iView = currentRoot.findViewById(idView);
                if (iView == null) return;

                iView.getGlobalVisibleRect(rect);

                // For war, a quarter of the width is taken from both the top and the right: a 200
                // px wide view moves its top down 50 px and its right edge in 50 px.
                if (war) {
                    int currentQuarterWidth = (int) (0.25 * rect.width());
                    rect.top += currentQuarterWidth;
                    rect.right -= currentQuarterWidth;
                }
                highlightRect(rect);
                clickableViews.add(rect);
                enableClicks();
            }
        });
    }

    /**
     * Returns true when the caller must stop. If the tab is wrong it is switched, and the request
     * is kept for the next uiLoaded. If the activity's state is already saved, false is returned
     * and the highlight goes on over the current tab. With no tab host, the overlay is closed and
     * the request dropped.
     */
    private boolean isWrongTab(int tab) {
        TabHost tabHost = getTabHost();
        if (tabHost != null) {
            if (tabHost.getCurrentTab() != tab) {
                if (((BaseActivity) GameEngineController.getContext()).savedInstanceStateDone) {
                    return false;
                }
                tabHost.setCurrentTab(tab);
                return true;
            }
            return false;
        } else {
            onHighlightViewClosed();
            highlightType = null;
            enableClicks();
            return true;
        }
    }

    /**
     * True when there is no tab host or it shows a different tab; used to decide whether the
     * player still needs to navigate.
     */
    private boolean isAnotherTabHost(int tab) {
        TabHost tabHost = getTabHost();

        if (tabHost == null) {
            return true;
        } else if (tabHost.getCurrentTab() == tab) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Needs parentRoot; with no parentRoot set, every tab check takes the no-tab-host branch.
     */
    private TabHost getTabHost() {
        return parentRoot != null ?
                parentRoot.findViewById(android.R.id.tabhost) : null;
    }

    /**
     * Dispatches on the category that IndustryType.getInd returns for the type's string form. Each
     * case first makes sure the right tab is shown, then either draws a cutout or closes the
     * overlay at once.
     */
    private void initHighlight() {
        disableClicks();
        setCloseHighlight(false);
        String type = String.valueOf(highlightType);

        switch (IndustryType.getInd(type)) {
            case NOTHING:
                // Relies on every type mapped to NOTHING being an IncomeGoldType; any other enum
                // here would fail the cast.
                IncomeGoldType incomeGoldType = (IncomeGoldType) highlightType;
                switch (incomeGoldType) {
                    case ARMY:
                        if (isWrongTab(TAB_DRAFT_DRILL)) return;
                        // These cases only bring the player to the right tab; the overlay is
                        // closed again without a cutout.
                        onHighlightViewClosed();
                        break;
                    case GOLD_FOR_MINE:
                        if (isWrongTab(TAB_PRODUCTION_FOSSIL)) return;
                        setViewTreeObserver(
                                FossilBuildingType.GOLD_MINE.ordinal(),
                                R.id.buildButton
                        );
                        break;
                    case RESEARCH:
                        if (isWrongTab(TAB_PRODUCTION_RESEARCH)) return;
                        onHighlightViewClosed();
                        break;
                    case SHOP:
                        break;
                    case ADS:
                        if (isWrongTab(TAB_SHOP_ADS)) return;
                        onHighlightViewClosed();
                        // Clearing the store keeps uiLoaded from replaying this request when the
                        // screen reloads.
                        highlightTypeTempStore = null;
                        break;
                    case CLOUD_SAVE_FAILED:
                        setViewHighlight(R.id.deleteAllMessages, false);
                        break;
                    case DIPLOMACY:
                        if (isWrongTab(TAB_DIPLOMACY_MANAGE)) return;
                        onHighlightViewClosed();
                        break;
                    case MEETING_CANCEL:
                        if (isWrongTab(TAB_MEETING_OFFER)) return;
                        onHighlightViewClosed();
                        break;
                }

                // The game resumes for every income type except GOLD_FOR_MINE, which stays paused
                // while its build button is highlighted; early returns skip this line.
                if (highlightType != IncomeGoldType.GOLD_FOR_MINE) {
                    CalendarController.getInstance().resumeGame();
                }
                break;
            case FOOD:
                if (isWrongTab(TAB_PRODUCTION_DOMESTIC)) return;
                // isProduct decides the target: the resource count, with its left edge moved to 90
                // percent, or the build button.
                if (isProduct) {
                    setViewTreeObserver(highlightType.ordinal(), R.id.currentResourceCount, 0.9f);
                } else {
                    setViewTreeObserver(highlightType.ordinal(), R.id.buildButton);
                }
                break;
            case FOSSIL:
                if (isWrongTab(TAB_PRODUCTION_FOSSIL)) return;
                if (isProduct) {
                    setViewTreeObserver(highlightType.ordinal(), R.id.currentResourceCount, 0.9f);
                } else {
                    setViewTreeObserver(highlightType.ordinal(), R.id.buildButton);
                }
                break;
            case MILITARY:
                if (isWrongTab(TAB_PRODUCTION_MILITARY)) return;
                setViewTreeObserver(highlightType.ordinal(), R.id.startButton);
                break;
            case POPULATION:
                if (isWrongTab(TAB_POPULATION_DRAFT)) return;
                // The population type is mapped to a list row by setRecyclerPosition, so the
                // cutout lands on that segment's build control.
                setViewTreeObserver(setRecyclerPosition(IndustryType.getPopulation(type)), R.id.buildRound);
                break;
            case ARMY_BUILDING:
                if (isWrongTab(TAB_DRAFT_BUILD)) return;
                setViewTreeObserver(setRecyclerPosition((ArmyBuildType) highlightType), R.id.buildRound);
                break;
            case ARMY_UNIT:
                if (isWrongTab(TAB_DRAFT_HIRE)) return;
                setViewTreeObserver(setRecyclerPosition((ArmyUnitType) highlightType), R.id.itemContainer);
                break;
            case PARTY:
                // PARTY does no tab check and uses the row from the party overload of
                // setRecyclerPosition.
                setViewTreeObserver(setRecyclerPosition((PartyType) highlightType), R.id.buildRound);
                break;
            case FREE_GEMS:
                if (isWrongTab(TAB_SHOP_FREE_GEMS)) return;
                onHighlightViewClosed();
                highlightTypeTempStore = null;
                break;
            case GEMS:
                if (isWrongTab(TAB_SHOP_GEMS)) return;
                onHighlightViewClosed();
                highlightTypeTempStore = null;
                break;
            case COLONIZATION:
                // The tab is switched only during the additional tutorial; either way no cutout is
                // drawn and the highlight counts as closed.
                if (InteractiveController.getInstance().isAdditionalTutorialStarted()) {
                    if (isWrongTab(TAB_COLONIZATION)) return;
                }
                setCloseHighlight(true);
                break;
            case MISSION:
                switch (IndustryType.getMission(type)) {
                    case BUILD_EMBASSY:
                        if (isWrongTab(TAB_BUILD_EMBASSY)) return;
                        break;
                    case MERCHANT:
                    case NONAGRESSION:
                    case AMBASSADOR:
                        if (isWrongTab(TAB_DIPLOMACY_MANAGE)) return;
                        setCloseHighlight(true);
                        highlightTypeTempStore = null;
                        break;
                    case DEFEND_COUNTRY:
                        int position = getAttackCampaignPosition();
                        // -1 means no defence campaign is listed or another screen is shown, and
                        // nothing is highlighted.
                        if (position != -1) {
                            setViewTreeObserver(position, R.id.itemRow);
                        }
                        break;
                    case HELP_COUNTRY:
                        if (isWrongTab(TAB_DIPLOMACY_HELP)) return;
                        setCloseHighlight(true);
                        break;
                    case HIRE_SABOTEURS:
                    case HIRE_SPIES:
                        if (isWrongTab(TAB_POPULATION_DRAFT)) return;
                        // Drops everything up to the first underscore, so a type string like
                        // HIRE_SPIES becomes SPIES, which is then looked up as a population
                        // segment to find the row.
                        setViewTreeObserver(setRecyclerPosition(IndustryType.getPopulation(
                                type.substring(type.indexOf("_") + 1))
                        ), R.id.buildRound);
                        break;
                    case INCREASE_UNIT_LEVEL:
                        if (isWrongTab(TAB_DRAFT_DRILL)) return;
                        setCloseHighlight(true);
                        break;
                    case MEETING_OFFER:
                        if (isWrongTab(TAB_DIPLOMACY_MANAGE)) return;
                        setViewHighlight(R.id.addAgreement, false);
                        break;
                    case VOTE:
                        if (isWrongTab(TAB_DIPLOMACY_MANAGE)) return;
                        // When no pending meeting waits for the player, -1 is passed on and
                        // findViewHolderForAdapterPosition finds no row, so no cutout appears.
                        setViewTreeObserver(getPendingMeetingPosition(), R.id.detailsButton);
                        break;
                    case MISSIONARY_WORK:
                        highlightRectangleFirstToLast(R.id.sendImage, true);
                        break;
                    case SAVE_GAME:
                        // Only this case attaches the overlay to currentRoot. Its listener stays
                        // registered until cloudOption exists, so the cutout can appear once that
                        // view is laid out.
                        isAddedToCurrent = true;
                        drawShade(currentRoot, true);
                        currentRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                View iView = currentRoot.findViewById(R.id.cloudOption);
                                if (iView == null) return;
                                currentRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                Rect rect = new Rect();
                                iView.getGlobalVisibleRect(rect);
                                highlightRect(rect);
                                clickableViews.add(rect);
                                enableClicks();
                            }
                        });
                        break;
                    case MISSION_DIPLOMACY:

                        // Picks the first non-barbarian country with relationship below 75; if
                        // none qualifies, a random one is taken. That country is then opened on
                        // the map through an event, with no cutout.
                        int playerId = -1;
                        for (Country country : CountriesController.getInstance().getNonBarbarianCountries()) {
                            if (country.getRelationship() < 75.0d) {
                                playerId = country.getId();
                                break;
                            }
                        }
                        if (playerId == -1)
                            playerId = CountriesController.getInstance().getNonBarbarianCountries().get(
                                    RandomHelper.randomBetween(0, CountriesController.getInstance().getNonBarbarianCountriesAmount() - 1)
                            ).getId();

                        Bundle bundle = new BundleUtil().id(playerId).get();
                        GameEngineController.onEvent(EventType.COUNTRY_ON_MAP, bundle);

                        setCloseHighlight(true);
                        highlightTypeTempStore = null;
                        break;
                    case ATTACK_ANY_STATE:
                        // A modifier of 1 leaves the last visible country row out of the cutouts.
                        setViewTreeObserverForCountries(R.id.sendImage, 1);
                        break;
                    case HELP_PROVINCE:
                    case ROB_PROVINCE:
                    case INTIMIDATE_PROVINCE:
                    case SEND_ALLIED_ARMY:
                    case SEND_MERCENARIES:
                    case MAKE_REVOLUTION:
                    case OFFEND_STATE:
                    case RESEARCH_CONTRACT:
                    case DEFENCIVE_ALLIANCE:
                    case STANDARD_TRADE_AGREEMENT:
                    case STANDARD_NONAGRESSION:
                        highlightRectangleFirstToLast(R.id.sendImage, false);
                        break;
                }
                break;
            case SUBSCRIPTION:
                if (isWrongTab(TAB_SHOP_GEMS)) return;
                // Scrolls the shop list to row 8 and then closes the overlay, so the player sees
                // that row without a cutout.
                scrollToPosition(8);
                onHighlightViewClosed();
                highlightTypeTempStore = null;
                break;
            case MESSAGE:
                // Every message type gets the same first-to-last row cutout.
                switch (IndustryType.getMessage(type)) {
                    default:
                        highlightRectangleFirstToLast(R.id.sendImage, false);
                        break;
                }
                break;
        }
        // Reached only when no case returned early, so a request interrupted by a tab switch
        // survives until the next uiLoaded.
        highlightType = null;

        // Fallback that turns clicks back on even if no layout callback ever draws a cutout.
        TimerController.postDelayed(this::enableClicks, 800);
    }

    private void initMapToolbarHighlight() {
        disableClicks();

        setCloseHighlight(false);
        setViewHighlight(R.id.btToolbar, false);
        TimerController.postDelayed(this::enableClicks, 800);
    }

    private void disableClicks() {
        GameEngineController.disableClicks();
        clicksDisabled = true;
    }

    /**
     * Calls GameEngineController only after a matching disableClicks, so repeated calls from
     * timers and listeners do not re-enable twice.
     */
    private void enableClicks() {
        if (clicksDisabled) {
            GameEngineController.enableClicks();
        }
        clicksDisabled = false;
    }

    /**
     * Maps the enum to its adapter row in the list shown; values not listed fall to row 0. For
     * example SABOTEURS gives 2, and the army overload gives 2 for SHIPYARD.
     */
    private int setRecyclerPosition(PopulationSegmentType populationSegmentType) {
        int position = 0;
        switch (populationSegmentType) {
            case SPIES: position = 1;
                break;
            case SABOTEURS: position = 2;
                break;
        }
        return position;
    }

    private int setRecyclerPosition(ArmyBuildType armyBuildType) {
        int position = 0;
        switch (armyBuildType) {
            case BARRACKS: position = 1;
                break;
            case SHIPYARD: position = 2;
                break;
            case FORGE: position = 3;
                break;
            case WORKSHOP: position = 4;
                break;
        }
        return position;
    }

    private int setRecyclerPosition(ArmyUnitType armyUnitType) {
        int position = 0;
        switch (armyUnitType) {
            case SPEARMAN: position = 1;
                break;
            case ARCHER: position = 2;
                break;
            case HORSEMAN: position = 3;
                break;
            case SIEGE_WEAPON: position = 4;
                break;
            case WARSHIP: position = 5;
                break;
        }
        return position;
    }

    private int setRecyclerPosition(PartyType partyType) {
        int position = 0;
        switch (partyType) {
            case WORSHIP: position = 1;
                break;
            case TOURNAMENT: position = 2;
                break;
            case FEAST: position = 3;
                break;
            case CARNIVAL: position = 4;
                break;
            case FAIR: position = 5;
                break;
        }
        return position;
    }

    /**
     * Counts from 1, so the first pending meeting with getPlayerAgreed() == -1 maps to adapter row
     * 1, the second to 2; -1 when there is none.
     */
    private int getPendingMeetingPosition() {
        int position = 1;

        List<Meeting> pendingMeetings = GameEngineController.getInstance().getMeetingsController().getPendingMeetings();
        for (Meeting pendingMeeting : pendingMeetings) {
            if (pendingMeeting.getPlayerAgreed() == -1) {
                return position;
            }
            position++;
        }
        return -1;
    }

    /**
     * Returns twice the index of the first DEFENCE action, so the third shown action (index 2)
     * maps to row 4. Returns -1 off MilitaryCampaignsActivity or when there is no such action.
     */
    private int getAttackCampaignPosition() {
        if (GameEngineController.getContext() instanceof MilitaryCampaignsActivity) {
            List<MilitaryAction> actionsToShow = ((MilitaryCampaignsActivity) GameEngineController.getContext()).getActionsToShow();
            for (int i = 0; i < actionsToShow.size(); i++) {
                MilitaryAction action = actionsToShow.get(i);
                MilitaryActionType type = action.getType(false);
                if (type.equals(MilitaryActionType.DEFENCE)) {
                    return i * 2;
                }
            }
        }
        return -1;
    }

    /**
     * Inflates a fresh overlay using root only for layout params, then adds it to currentRoot or
     * parentRoot; with a null root it is inflated but never attached.
     */
    private void drawShade(ViewGroup root, boolean isAddedToCurrent) {
        LayoutInflater inflate = (LayoutInflater) GameEngineController.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        highlightView = inflate.inflate(R.layout.layout_highlight, root, false);

        vShade = highlightView.findViewById(R.id.highlightShade);
        vShade.setVisibility(View.VISIBLE);

        if (root != null) {
            if (isAddedToCurrent) {
                currentRoot.addView(highlightView);
            } else {
                parentRoot.addView(highlightView);
            }
        }
    }

    /**
     * Views that are off-screen or collapsed give an empty visible rectangle, and these are
     * skipped, so no zero-size cutout is drawn.
     */
    private void highlightRect(Rect rect) {
        if (rect.width() > 0 && rect.height() > 0) {
            vShade.drawRectangleForRect(rect);
        }
    }

    /**
     * Unlike highlightRect, the list is passed on without filtering out empty rectangles.
     */
    private void highlightRectList(List<Rect> rects) {
        vShade.drawRectangleForRect(rects);
    }

    /**
     * Resets cutout state: it empties clickableViews, stops the overlay animation, clears its
     * drawing and keeps its drawing cache as the current bitmap.
     */
    private void clearViews() {
        KievanLog.main("HighlightController -> clearViews");
        clickableViews.clear();
        if (vShade != null) {
            KievanLog.main("HighlightController -> clearViews vShade != null stop anim");
            vShade.stopAnimation();
            vShade.clear();
            bitmap = vShade.getDrawingCache();
        }
    }

    /**
     * On Map3DActivity the bitmap is height + 300 wide and width tall, so a 1080x2340 screen gives
     * 2640x1080; elsewhere it matches the screen size.
     */
    private void initHighlightBitmap() {
        KievanLog.log("CircleOverlayView -> createWindowFrame() -> HighlightController initHighlightBitmap()");
        int height = DisplayMetricsHelper.getScreenHeight();
        int width = DisplayMetricsHelper.getScreenWidth();
        if (GameEngineController.getContext() instanceof Map3DActivity) {
            int magicNumber = 300;
            bitmap = Bitmap.createBitmap(height + magicNumber, width, Bitmap.Config.ARGB_4444);
        } else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        }
    }

    /**
     * Marks the highlight closed and takes highlightView out of the parent it was added to, as
     * recorded in isAddedToCurrent.
     */
    @Override
    public void onHighlightViewClosed() {//здесь очищаются все вьюхи
        KievanLog.main("HighlightController -> onHighlightViewClosed");
        setCloseHighlight(true);
        if (vShade != null) {
            clearViews();
        }
        // isAddedToCurrent is reset here, so the next overlay goes back to parentRoot unless the
        // SAVE_GAME case sets it again.
        if (isAddedToCurrent) {
            if (currentRoot != null) {
                currentRoot.removeView(highlightView);
            }
            isAddedToCurrent = false;
        } else if (parentRoot != null) {
            parentRoot.removeView(highlightView);
        }
    }

    /**
     * Returns false only when the player is already on the activity and tab that the income type
     * points to; for example GOLD_FOR_MINE on ProductionActivity's fossil tab gives false. TRIBUTE
     * and OFFICER check the activity only, and any other case gives true.
     */
    public boolean isIncomeGoldListener(IncomeGoldType incomeGoldType) {
        Context context = GameEngineController.getContext();
        switch (incomeGoldType) {
            case GOLD_FOR_MINE:
                if (context instanceof ProductionActivity) {
                    return isAnotherTabHost(TAB_PRODUCTION_FOSSIL);
                }
                break;
            case ARMY:
                if (context instanceof StaffActivity) {
                    return isAnotherTabHost(TAB_DRAFT_DRILL);
                }
                break;
            case RESEARCH:
                if (context instanceof ProductionActivity) {
                    return isAnotherTabHost(TAB_PRODUCTION_RESEARCH);
                }
                break;
            case DIPLOMACY:
                if (context instanceof DiplomacyActivity) {
                    return isAnotherTabHost(TAB_DIPLOMACY_MANAGE);
                }
                break;
            case ADS:
                if (context instanceof InAppShopActivity) {
                    return isAnotherTabHost(TAB_SHOP_ADS);
                }
                break;
            case TRIBUTE:
                return !(context instanceof TributeActivity);
            case SHOP:
                if (context instanceof InAppShopActivity) {
                    return isAnotherTabHost(TAB_SHOP_GOLD);
                }
                break;
            case OFFICER:
                return !(context instanceof StaffActivity);
        }
        return true;
    }

    /**
     * Resolves the string to a typed enum by its industry category, using GOLD_MINE for any other
     * category, and attaches a click handler that reports that resource.
     */
    public void setImageViewListener(View view, String iType) {
        Enum type;
        IndustryType industryType = IndustryType.getInd(iType);
        switch (industryType) {
            case MILITARY:
                type = IndustryType.getMilitary(iType);
                break;
            case FOOD:
                type = IndustryType.getFood(iType);
                break;
            case POPULATION:
                type = IndustryType.getPopulation(iType);
                break;
            case FOSSIL:
                type = IndustryType.getFossil(iType);
                break;
            default:
                type = FossilBuildingType.GOLD_MINE;
                break;
        }
        view.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                InputMethodManager imm = (InputMethodManager) GameEngineController.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only when the input method manager reports it is active,
                // then the resource click is passed to UpdatesListener.
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                UpdatesListener.onResourceClicked(type, false);
            }
        });
    }
}
