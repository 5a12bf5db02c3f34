/*
 * Runs a singleton, step-by-step tutorial overlay over the main screen. startTutorial shows the
 * overlay and waits for the menu's first layout, then builds one list of pages: static hint string
 * ids with the menu's item positions spliced in after the second hint. The back and forward
 * buttons move a shared hintIndex around that list with wrap-around. Each page either shows a hint
 * text, or scrolls to a menu item and circles its icon. Skipping hides the overlay, saves the
 * setting and resumes the game.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;
import android.graphics.Rect;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MainMenuAdapter;
import com.garvavo.kievanrus.enums.MainMenuItemType;
import com.garvavo.kievanrus.interfaces.GameSpeedUpdated;
import com.garvavo.kievanrus.widgets.CircleOverlayView;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;

public class TutorialController {

    private RelativeLayout baseLayout;
    private RelativeLayout tutorialLayout;
    private RecyclerView mainMenu;

    /**
     * The controller is eager and static, so hintIndex, hints and the stored views outlive each
     * tutorial run until skip resets them.
     */
    private static final TutorialController ourInstance = new TutorialController();
    /**
     * Mixes two kinds of int: string resource ids for text pages and adapter positions for menu
     * pages; updateHint tells them apart only by index range.
     */
    private static ArrayList<Integer> hints;
    private static ArrayList<Integer> staticHints = new ArrayList<>();
    private int hintIndex = 0;
    /**
     * Index of the first menu-item page, right after the two leading static hints; updateHint
     * subtracts this 2 to get the adapter position.
     */
    private final int topItemsHintThreshold = 2;
    /**
     * Index of the last menu-item page, set when the hints list is built.
     */
    private int bottomItemsHintThreshold = 0;

    public static TutorialController getInstance() {
        return ourInstance;
    }

    static {
        staticHints.add(R.string.tutorial_description_hint1);
        staticHints.add(R.string.tutorial_description_hint2);
        staticHints.add(R.string.tutorial_description_hint3);
        staticHints.add(R.string.tutorial_description_hint4);
        staticHints.add(R.string.tutorial_description_hint5);
        staticHints.add(R.string.tutorial_description_hint6);
    }

    private TutorialController() {}

    /**
     * Must run before any button can act, since hints and the listeners are only created once the
     * menu's layout pass fires.
     */
    public void startTutorial(RelativeLayout baseLayout, RecyclerView mainMenu) {
        this.baseLayout = baseLayout;
        this.mainMenu = mainMenu;
        tutorialLayout = (RelativeLayout) baseLayout.findViewById(R.id.tutorialLayout);
        tutorialLayout.setVisibility(View.VISIBLE);
        initContent();
    }

    private void initContent() {
        // The listener unregisters itself after one run, so later layout passes don't rebuild the
        // list, reset the threshold or re-bind the buttons.
        mainMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                hints = new ArrayList<>(staticHints);
                int menuItemsCount = mainMenu.getAdapter().getItemCount();
                bottomItemsHintThreshold = 2;
                // Menu item pages are inserted after the first two static hints
                for (int i = 0; i < menuItemsCount; i++) {
                    // Each insert at the threshold shifts the later static hints right. With 3
                    // items, positions 0, 1, 2 land at indices 2, 3, 4, giving [hint1, hint2, 0,
                    // 1, 2, hint3..hint6].
                    hints.add(bottomItemsHintThreshold, i);
                    // Stops growing once it passes the item count. With 3 items it goes 2→3→4 and
                    // then stays at 4, which is the index of the last item page.
                    if (bottomItemsHintThreshold <= menuItemsCount) {
                        bottomItemsHintThreshold++;
                    }
                }
                configureButtons();
                updateHint();
                mainMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void configureButtons() {
        Button skipButton = (Button) tutorialLayout.findViewById(R.id.skipButton);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutorialLayout.setVisibility(View.GONE);

                UserSettingsController.setLaunchTutorial(false);
                UserSettingsController.storeUserSettings();

                // Clearing hints while the singleton keeps its listeners means a later
                // startTutorial must rebuild the list before the buttons are used again.
                hintIndex = 0;
                hints.clear();

                CalendarController.getInstance().setCheckedButton(R.id.playButton);
                CalendarController.getInstance().resumeGame();

                Context context = GameEngineController.getContext();
                // Only a context implementing GameSpeedUpdated is told to refresh its speed
                // switch; other contexts are left alone.
                if (context instanceof GameSpeedUpdated) {
                    ((GameSpeedUpdated) context).updateGameSpeedSwitch();
                }
            }
        });

        ImageButton backButton = (ImageButton) tutorialLayout.findViewById(R.id.tutorialBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back from the first page wraps to the last one, which is index size-1.
                if (hintIndex <= 0) {
                    hintIndex = hints.size() - 1;
                } else {
                    hintIndex--;
                }
                updateHint();
            }
        });

        ImageButton forwardButton = (ImageButton) tutorialLayout.findViewById(R.id.tutorialForwardButton);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going forward from the last page wraps to index 0.
                if (hintIndex < hints.size() - 1) {
                    hintIndex++;
                } else {
                    hintIndex = 0;
                }
                updateHint();
            }
        });
    }

    private void updateHint() {
        // Both bounds are inclusive. With 3 items, indices 2–4 are menu pages (positions 0–2) and
        // all other indices are text hints.
        if (hintIndex >= topItemsHintThreshold && hintIndex <= bottomItemsHintThreshold) {
            showNextItem(hintIndex - 2);
            // Runs while the highlight is still pending; the item's text and circle only appear
            // after the scroll's layout pass.
            updatePageCounter();
        } else {
            updateHintDescription();
        }
    }

    private void updatePageCounter() {
        OpenSansTextView pageCount = (OpenSansTextView) tutorialLayout.findViewById(R.id.pageCount);
        pageCount.setText((hintIndex + 1) + "/" + hints.size());
    }

    private void updateHintDescription() {
        updatePageCounter();

        OpenSansTextView description = (OpenSansTextView) tutorialLayout.findViewById(R.id.tutorialDescription);
        // Guards against an emptied list after skip, though the counter above has already been
        // written.
        if (hints.size() > 0) {
            description.setText(hints.get(hintIndex));

            // Only this hint gets a rectangle, around the toolbar's money display; every other
            // text page clears the overlay.
            if (hints.get(hintIndex) == R.string.tutorial_description_hint5) {
                LinearLayout moneyLayout = (LinearLayout) baseLayout.findViewById(R.id.mainToolbar).findViewById(R.id.moneyLayout);
                Rect highlightRect = new Rect();
                moneyLayout.getGlobalVisibleRect(highlightRect);
                setHighlightForHint(highlightRect);
            } else {
                removeHighlight();
            }
        }
    }

    private void showNextItem(final int position) {
        // The target row may not be laid out yet, so the view holder and icon bounds are read only
        // in the next global layout callback.
        mainMenu.scrollToPosition(position);

        mainMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RecyclerView.ViewHolder holder = mainMenu.findViewHolderForAdapterPosition(position);
                // Maps the adapter position to a type by ordinal, so position 3 gives the fourth
                // MainMenuItemType constant.
                updateTutorialDescription(MainMenuItemType.values()[position]); // the menu lists its types in enum order

                ImageView icon = (ImageView) holder.itemView.findViewById(R.id.icon);
                Rect highlightRect = new Rect();
                icon.getGlobalVisibleRect(highlightRect);
                // Runs before drawing so that a character image overlapping the circled icon is
                // hidden first.
                invalidateCharacterViews(highlightRect);
                setHighlightForItem(highlightRect);

                // Removes itself so each page change leaves at most one pending listener from this
                // method.
                mainMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void setHighlightForHint(Rect highlightRect) {
        CircleOverlayView tutorialView = (CircleOverlayView) tutorialLayout.findViewById(R.id.backgroundShade);
        tutorialView.drawRectangleForRect(highlightRect);
    }

    private void setHighlightForItem(Rect highlightRect) {
        CircleOverlayView tutorialView = (CircleOverlayView) tutorialLayout.findViewById(R.id.backgroundShade);
        tutorialView.drawCircleForRect(highlightRect);
    }

    private void removeHighlight() {
        CircleOverlayView tutorialView = (CircleOverlayView) tutorialLayout.findViewById(R.id.backgroundShade);
        tutorialView.clear();
    }

    private void updateTutorialDescription(MainMenuItemType type) {
        OpenSansTextView description = (OpenSansTextView) tutorialLayout.findViewById(R.id.tutorialDescription);
        description.setText(getTutorialDescriptionForType(type));
    }

    /**
     * Swaps which tutorial character and speech bubble are visible, so the one covering the
     * highlight is hidden and the other is shown.
     */
    private void invalidateCharacterViews(Rect highlightRect) {
        Rect characterLeftRect = new Rect();
        ImageView characterLeft = (ImageView) tutorialLayout.findViewById(R.id.characterLeft);
        characterLeft.getGlobalVisibleRect(characterLeftRect);
        ImageView characterDialogLeft = (ImageView) tutorialLayout.findViewById(R.id.characterDialogLeft);

        Rect characterRightRect = new Rect();
        ImageView characterRight = (ImageView) tutorialLayout.findViewById(R.id.characterRight);
        characterRight.getGlobalVisibleRect(characterRightRect);
        ImageView characterDialogRight = (ImageView) tutorialLayout.findViewById(R.id.characterDialogRight);

        if (Rect.intersects(characterLeftRect, highlightRect)) {
            characterLeft.setVisibility(View.INVISIBLE);
            characterDialogLeft.setVisibility(View.INVISIBLE);

            characterRight.setVisibility(View.VISIBLE);
            characterDialogRight.setVisibility(View.VISIBLE);
        }

        // Checked after the left side, so if the highlight overlaps both characters the right ones
        // end hidden and the left ones visible.
        if (Rect.intersects(characterRightRect, highlightRect)) {
            characterRight.setVisibility(View.INVISIBLE);
            characterDialogRight.setVisibility(View.INVISIBLE);

            characterLeft.setVisibility(View.VISIBLE);
            characterDialogLeft.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps a menu item type to its description string id. A type without a case here returns 0.
     */
    private int getTutorialDescriptionForType(MainMenuItemType type) {
        int textId = 0;

        switch (type) {
            case ARMY:
                textId = R.string.tutorial_description_army;
                break;
            case DRAFT:
                textId = R.string.tutorial_description_draft;
                break;
            case ARMY_POTENTIAL:
                textId = R.string.tutorial_description_army_potential;
                break;
            case TRIBUTE:
                textId = R.string.tutorial_description_tribute;
                break;
            case TRADE:
                textId = R.string.tutorial_description_trade;
                break;
            case PRODUCTION:
                textId = R.string.tutorial_description_production;
                break;
            case DIPLOMACY:
                textId = R.string.tutorial_description_diplomacy;
                break;
            case LAWS:
                textId = R.string.tutorial_description_laws;
                break;
            case RELIGION:
                textId = R.string.tutorial_description_religion;
                break;
            case INTERNATIONAL_MEETINGS:
                textId = R.string.tutorial_description_international_meetings;
                break;
            case POPULATION:
                textId = R.string.tutorial_description_population;
                break;
            case OFFICERS:
                textId = R.string.tutorial_description_officers;
                break;
        }

        return textId;
    }

}
