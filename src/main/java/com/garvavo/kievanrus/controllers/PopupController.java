/*
 * Shows a radial popup of up to four action buttons over a blurred capture of the screen, anchored
 * to the icon of one row in the draft activity's list. showPopupDialog captures and caches the
 * blurred background. initPopup then inflates a blur layer and the button layout into parentRoot,
 * and showPopupMenu waits for layout to position, animate and wire the buttons. Button clicks
 * publish build events through UpdatesListener with the stored row index, then dismissPopup hides
 * the views. The click flag makes calls alternate between showing and dismissing, and
 * updatePopupDialog repaints button images when the build state changes. setParentRoot must be
 * called before a popup can appear.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.DraftActivity;
import com.garvavo.kievanrus.adapters.DraftBuildMenuAdapter;
import com.garvavo.kievanrus.adapters.DraftMercenariesAdapter;
import com.garvavo.kievanrus.adapters.DraftPeasantsAdapter;
import com.garvavo.kievanrus.enums.PopupType;
import com.garvavo.kievanrus.updated.BuildCancelClicked;
import com.garvavo.kievanrus.updated.BuildClicked;
import com.garvavo.kievanrus.updated.BuildDismissClicked;
import com.garvavo.kievanrus.updated.BuildInstantClicked;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.RSBlurProcessor;
import com.garvavo.kievanrus.utils.UpdatesListener;

public class PopupController {

    private static PopupController ourInstance = new PopupController();

    public static PopupController getInstance() {
        return ourInstance;
    }

    /**
     * True while no popup is shown. showPopupDialog builds a popup only when this is set and
     * otherwise dismisses, so successive calls alternate between show and dismiss; it is cleared
     * once a popup is placed and restored by dismissPopup.
     */
    private boolean click = true;
    private LinearLayout popupLayout;
    private ImageView button1;
    private ImageView button2;
    private ImageView button3;
    private ImageView button4;
    /**
     * Enables the instant and cancel buttons (2 and 3) and picks their active images. Their
     * listeners read it at click time, so a change made by updatePopupDialog takes effect on an
     * open popup.
     */
    private boolean buildInProcess;
    /**
     * Enables the dismiss button (4) and picks its active or inactive image; updatePopupDialog
     * leaves it unchanged.
     */
    private boolean enoughPeople;
    /**
     * Adapter position of the row the popup belongs to; it is sent with every published build
     * event.
     */
    private int index;
    private PopupType popupType;
    private View vBlur;
    /**
     * Container that receives the blur layer and button layout; when null, the views are inflated
     * but never attached, so nothing appears.
     */
    private ViewGroup parentRoot;
    private AppCompatActivity activity;
    /**
     * Blurred capture of the content view, made on the first showPopupDialog and reused for every
     * later popup, so it always shows the screen as it was at that first capture.
     */
    private Bitmap blurredDraftBitmap;

    public void setParentRoot(ViewGroup parentRoot) {
        this.parentRoot = parentRoot;
    }

    private void setBuildInProcess(boolean buildInProcess) {
        this.buildInProcess = buildInProcess;
    }

    /**
     * Requires a DraftActivity context, a non-null type and an index other than -1. For each type,
     * the list at emptyRecView must hold the matching adapter: mercenaries, peasants or build
     * menu. If any lookup below fails, the method returns after initPopup has already added views,
     * and click stays true.
     */
    public void showPopupDialog(PopupType popupType, int index, boolean buildInProcess, boolean enoughPeople) {
        activity = (AppCompatActivity) GameEngineController.getContext();

        if (popupType == null || index == -1 || !(activity instanceof DraftActivity)) {
            return;
        }

        this.popupType = popupType;
        this.index = index;
        this.buildInProcess = buildInProcess;
        this.enoughPeople = enoughPeople;

        // Runs before the type switch, so the background exists before initPopup wraps it in a
        // drawable.
        createBlurredBitmap();

        RecyclerView recyclerView, recyclerViewRoot;
        RecyclerView.ViewHolder viewHolder;

        switch (popupType) {
            case DRAFT_MERCENARIES:
                // initPopup always returns true, so this branch depends only on click.
                if (click && initPopup(activity, popupType, blurredDraftBitmap)) {
                    recyclerViewRoot = activity.getWindow().getDecorView().getRootView().findViewById(R.id.emptyRecView);
                    if (recyclerViewRoot == null || !(recyclerViewRoot.getAdapter() instanceof DraftMercenariesAdapter)) {
                        return;
                    }
                    recyclerView = recyclerViewRoot;
                    // Scrolling first gives an offscreen row a chance to be bound;
                    // findViewHolderForAdapterPosition still returns null until the row has been
                    // laid out.
                    recyclerView.scrollToPosition(index);
                    viewHolder = recyclerView.findViewHolderForAdapterPosition(index);
                    if (viewHolder == null) {
                        return;
                    }
                    ImageView imageView = viewHolder.itemView.findViewById(R.id.draftTypeIcon);
                    int[] locations = new int[2];
                    if (imageView == null) {
                        return;
                    }
                    // The icon's top-left screen coordinates become the anchor passed to
                    // showPopupMenu.
                    imageView.getLocationOnScreen(locations);
                    showPopupMenu(activity, locations);
                    click = false;
                } else {
                    dismissPopup();
                }
                break;
            case DRAFT:
                if (click && initPopup(activity, popupType, blurredDraftBitmap)) {
                    recyclerViewRoot = activity.getWindow().getDecorView().getRootView().findViewById(R.id.emptyRecView);
                    if (recyclerViewRoot == null || !(recyclerViewRoot.getAdapter() instanceof DraftPeasantsAdapter)) {
                        return;
                    }
                    recyclerView = recyclerViewRoot;
                    recyclerView.scrollToPosition(index);
                    viewHolder = recyclerView.findViewHolderForAdapterPosition(index);
                    if (viewHolder == null) {
                        return;
                    }
                    ImageView imageView = viewHolder.itemView.findViewById(R.id.draftTypeIcon);
                    if (imageView == null) {
                        return;
                    }
                    int[] location = new int[2];
                    imageView.getLocationOnScreen(location);
                    showPopupMenu(activity, location);
                    click = false;
                } else {
                    dismissPopup();
                }
                break;
            case ARMY_BUILD:
                if (click && initPopup(activity, popupType, blurredDraftBitmap)) {
                    recyclerViewRoot = activity.getWindow().getDecorView().getRootView().findViewById(R.id.emptyRecView);
                    if (recyclerViewRoot == null || !(recyclerViewRoot.getAdapter() instanceof DraftBuildMenuAdapter)) {
                        return;
                    }
                    recyclerView = recyclerViewRoot;
                    recyclerView.scrollToPosition(index);
                    viewHolder = recyclerView.findViewHolderForAdapterPosition(index);
                    if (viewHolder == null) {
                        return;
                    }
                    ImageView imageView = viewHolder.itemView.findViewById(R.id.buildTypeIcon);
                    if (imageView == null) {
                        return;
                    }
                    int[] location = new int[2];
                    imageView.getLocationOnScreen(location);
                    showPopupMenu(activity, location);
                    click = false;
                } else {
                    dismissPopup();
                }
                break;
        }
    }

    private void createBlurredBitmap() {
        if (activity == null) {
            return;
        }

        // Captured only once; later popups reuse this bitmap even if the screen has changed.
        if (blurredDraftBitmap == null) {
            View decorView = activity.findViewById(android.R.id.content);
            blurredDraftBitmap = getBitmapFromView(decorView, blurredDraftBitmap);
        }
    }

    /**
     * Always builds fresh views: a blur layer whose click dismisses, and a LinearLayout wrapping
     * popup_buttons. Container 4 is hidden except for DRAFT, and container 2 is hidden for
     * DRAFT_MERCENARIES. So DRAFT shows buttons 1 to 4, ARMY_BUILD shows 1 to 3, and
     * DRAFT_MERCENARIES shows 1 and 3.
     */
    private boolean initPopup(final AppCompatActivity activity, PopupType popupType, Bitmap blurBitmap) {
        LayoutInflater layoutInflaterBlur = (LayoutInflater) GameEngineController.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // parentRoot is passed only so the inflated root gets layout params; attachment happens
        // below, and only when parentRoot exists.
        View blurLayout = layoutInflaterBlur.inflate(R.layout.layout_blur, parentRoot, false);
        vBlur = blurLayout.findViewById(R.id.blur);

        if (parentRoot != null) {
            parentRoot.addView(blurLayout);
        }
        Resources resources = activity.getResources();
        Drawable blurDrawable = new BitmapDrawable(resources, blurBitmap);
        vBlur.setBackground(blurDrawable);

        vBlur.setOnClickListener(v -> dismissPopup());

        popupLayout = new LinearLayout(activity);
        View singlePopupLayout = layoutInflaterBlur.inflate(R.layout.popup_buttons, parentRoot, false);
        ViewGroup.LayoutParams widthParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupLayout.addView(singlePopupLayout, widthParam);
        if (parentRoot != null) {
            parentRoot.addView(popupLayout);
        }

        button1 = popupLayout.findViewById(R.id.popupButton1);
        button2 = popupLayout.findViewById(R.id.popupButton2);
        button3 = popupLayout.findViewById(R.id.popupButton3);
        button4 = popupLayout.findViewById(R.id.popupButton4);

        if (popupType != PopupType.DRAFT) {
            popupLayout.findViewById(R.id.buttonContainer4).setVisibility(View.GONE);
        }

        if (popupType == PopupType.DRAFT_MERCENARIES) {
            popupLayout.findViewById(R.id.buttonContainer2).setVisibility(View.GONE);
        }

        popupLayout.setOnClickListener(v -> dismissPopup());

        return true;
    }

    /**
     * Returns early when the flag is unchanged or no popup was ever built. Otherwise it updates
     * the flag and all four button images on the UI thread, because it touches views.
     */
    public void updatePopupDialog(boolean isBuildInProcess) {
        if (this.buildInProcess == isBuildInProcess) {
            return;
        }

        if (popupLayout == null || popupType == null) {
            return;
        }

        GameEngineController.runOnUiThread(() -> {
            setBuildInProcess(isBuildInProcess);
            setButton1Image(popupType);
            setButton2Image(popupType);
            setButton3Image(popupType);
            setButton4Image(popupType);
        });
    }

    /**
     * Hides the views rather than removing them, so they stay in parentRoot and each new popup
     * adds another set. Resetting click lets the next showPopupDialog build again. vBlur and
     * popupLayout must already exist, so initPopup has to have run first.
     */
    private void dismissPopup() {
        vBlur.setBackground(null);
        vBlur.setVisibility(View.GONE);
        popupLayout.setVisibility(View.GONE);
        click = true;
    }

    /**
     * Renders the view into a screen-sized ARGB_8888 bitmap, allocating one when none is passed,
     * and returns the blur result. If blurring throws, the error is logged and the sharp capture
     * is returned instead.
     */
    private Bitmap getBitmapFromView(View view, Bitmap returnBitmap) {
        if (returnBitmap == null) {
            returnBitmap = Bitmap.createBitmap(DisplayMetricsHelper.getScreenWidth(), DisplayMetricsHelper.getScreenHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(returnBitmap);
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(canvas);

        try {
            returnBitmap = new RSBlurProcessor().blur(returnBitmap, 25.0F, 20);
        } catch (Exception e) {
            KievanLog.error("PopupController -> new RSBlurProcessor().blur failed");
        }

        return returnBitmap;
    }

    /**
     * The popup's size is only known after layout, so positioning and button setup run inside a
     * global layout listener.
     */
    private void showPopupMenu(final AppCompatActivity activity, int[] location) {
        final int popupLeft = location[0];
        final int popupTop = location[1];

        popupLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so that later layout passes do not reposition the popup, restart
                // the animations or rewire the buttons.
                popupLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int popupWidth = popupLayout.getWidth();
                int popupHeight = popupLayout.getHeight();

                // Shifts the popup up and to the left of the icon by a third of its own size. For
                // example, an icon at (300, 600) with a 240x180 popup places it at (220, 540);
                // integer division drops any remainder.
                popupLayout.setX(popupLeft - popupWidth / 3);
                popupLayout.setY(popupTop - popupHeight / 3);

                //left
                Animation animationButtonLeft = AnimationUtils.loadAnimation(activity, R.anim.translate_left_up);
                setButton1Image(popupType);
                button1.startAnimation(animationButtonLeft);
                // Build always fires. The other buttons check their flag at click time and do
                // nothing while it is false, which leaves the popup open.
                button1.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        UpdatesListener.update(BuildClicked.class, index);
                        dismissPopup();
                    }
                });

                //right
                Animation animationButtonRight = AnimationUtils.loadAnimation(activity, R.anim.translate_right_up);
                setButton2Image(popupType);
                button2.startAnimation(animationButtonRight);
                button2.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        if (!buildInProcess) {
                            return;
                        }
                        UpdatesListener.update(BuildInstantClicked.class, index);
                        dismissPopup();
                    }
                });

                //down
                Animation animationButtonDown = AnimationUtils.loadAnimation(activity, R.anim.translate_down);
                setButton3Image(popupType);
                button3.startAnimation(animationButtonDown);
                button3.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        if (!buildInProcess) {
                            return;
                        }
                        UpdatesListener.update(BuildCancelClicked.class, index);
                        dismissPopup();
                    }
                });

                //up
                Animation animationButtonUp = AnimationUtils.loadAnimation(activity, R.anim.translate_up);
                setButton4Image(popupType);
                button4.startAnimation(animationButtonUp);
                button4.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        if (!enoughPeople) {
                            return;
                        }
                        UpdatesListener.update(BuildDismissClicked.class, index);
                        dismissPopup();
                    }
                });
            }
        });
    }

    /**
     * Both draft types show the draft icon; ARMY_BUILD shows the build icon.
     */
    private void setButton1Image(PopupType popupType) {
        Context context = GameEngineController.getContext();

        switch (popupType) {
            case DRAFT_MERCENARIES:
                button1.setBackground(context.getResources().getDrawable(R.drawable.ic_popup_draft));
                break;
            case DRAFT:
                button1.setBackground(context.getResources().getDrawable(R.drawable.ic_popup_draft));
                break;
            case ARMY_BUILD:
                button1.setBackground(context.getResources().getDrawable(R.drawable.ic_popup_build));
                break;
        }
    }

    /**
     * For DRAFT_MERCENARIES this image follows enoughPeople, although initPopup hides the button's
     * container for that type. The other types follow buildInProcess.
     */
    private void setButton2Image(PopupType popupType) {
        Context context = GameEngineController.getContext();

        switch (popupType) {
            case DRAFT_MERCENARIES:
                button2.setBackground(context.getResources().getDrawable(enoughPeople ? R.drawable.ic_popup_dismiss : R.drawable.ic_popup_dismiss_inactive));
                break;
            case DRAFT:
                button2.setBackground(context.getResources().getDrawable(buildInProcess ? R.drawable.ic_popup_draft_fast : R.drawable.ic_popup_draft_fast_inactive));
                break;
            case ARMY_BUILD:
                button2.setBackground(context.getResources().getDrawable(buildInProcess ? R.drawable.ic_popup_build_fast : R.drawable.ic_popup_build_inactive));
                break;
        }
    }

    /**
     * Has no DRAFT_MERCENARIES case, so that button keeps the background given in the layout.
     */
    private void setButton3Image(PopupType popupType) {
        Context context = GameEngineController.getContext();

        switch (popupType) {
            case DRAFT:
                button3.setBackground(context.getResources().getDrawable(buildInProcess ? R.drawable.ic_popup_cancel : R.drawable.ic_popup_cancel_inactive));
                break;
            case ARMY_BUILD:
                button3.setBackground(context.getResources().getDrawable(buildInProcess ? R.drawable.ic_popup_cancel : R.drawable.ic_popup_cancel_inactive));
                break;
        }
    }

    /**
     * Sets an image for ARMY_BUILD as well, even though initPopup hides this button's container
     * for every type except DRAFT.
     */
    private void setButton4Image(PopupType popupType) {
        Context context = GameEngineController.getContext();

        switch (popupType) {
            case DRAFT:
                button4.setBackground(context.getResources().getDrawable(enoughPeople ? R.drawable.ic_popup_dismiss : R.drawable.ic_popup_dismiss_inactive));
                break;
            case ARMY_BUILD:
                button4.setBackground(context.getResources().getDrawable(enoughPeople ? R.drawable.ic_popup_dismiss : R.drawable.ic_popup_dismiss_inactive));
                break;
        }
    }

}
