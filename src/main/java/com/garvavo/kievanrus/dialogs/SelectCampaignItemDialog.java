/*
 * Shows a full-screen, frameless dialog with a vertical list of campaign item types that loops
 * around, placed just below the icon of an anchor view. onCreate sets the frameless style, and
 * onStart stretches the window to fill the screen. onCreateView builds the layout in code: it
 * measures the two campaign button drawables, places the list under the anchor icon's screen
 * position, and connects a RecyclerView whose item pick sends the chosen type to
 * MilitaryCampaignsActivity through UpdatesListener and then closes the dialog. onResume and
 * onPause set onTop, which the back-key listener from onCreateDialog reads. show and dismiss are
 * overridden to log rather than throw when called in a bad fragment state.
 */
package com.garvavo.kievanrus.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.MilitaryCampaignsActivity;
import com.garvavo.kievanrus.adapters.MilitaryCampaignsMenuItemAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.enums.CampaignItemType;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.InterceptorLayout;

public class SelectCampaignItemDialog extends DialogFragment {

    /**
     * True only between onResume and onPause; the back-key listener closes the dialog only while
     * it is set.
     */
    boolean onTop;
    /**
     * Anchor view from the one-argument constructor; its campaignItemIcon child gives the screen
     * position where the list is placed.
     */
    private View mView;

    /**
     * Intrinsic sizes of the normal and selected campaign button drawables, read in onCreateView;
     * they set the list's width, height and top offset and are also passed to the adapter.
     */
    private int mIconHeight;
    private int mIconWidth;
    private int mIconSelectedHeight;
    private int mIconSelectedWidth;

    public SelectCampaignItemDialog() {
    }

    public SelectCampaignItemDialog(View view) {
        mView = view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null && dialog.getWindow() != null) {
            // Runs in onStart because the dialog window exists by then; MATCH_PARENT on both axes
            // lets the transparent background catch touches anywhere on screen.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Re-created through the no-argument constructor, the dialog has no anchor view to place
        // the list, so it closes itself.
        if (mView == null) {
            dismissAllowingStateLoss();
            return null;
        }

        // The root is built in code, not inflated, and tinted with the semi-transparent black
        // colour behind the list.
        InterceptorLayout rootView = new InterceptorLayout(GameEngineController.getContext());
        rootView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        rootView.setBackgroundColor(GameEngineController.getContext().getResources().getColor(R.color.colorBlackTransparent));

        if (this.getDialog().getWindow() != null) {
            this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.setCancelable(false);
            this.getDialog().show();

            // Never attached to the layout; it only loads each drawable in turn so its intrinsic
            // size can be read.
            ImageView measureImage = new ImageView(GameEngineController.getContext());
            measureImage.setAdjustViewBounds(true);
            measureImage.setImageResource(R.drawable.btn_campaign_all);
            mIconHeight = measureImage.getDrawable().getIntrinsicHeight();
            mIconWidth = measureImage.getDrawable().getIntrinsicWidth();
            measureImage.setImageResource(R.drawable.btn_campaign_all_selected);
            mIconSelectedHeight = measureImage.getDrawable().getIntrinsicHeight();
            mIconSelectedWidth = measureImage.getDrawable().getIntrinsicWidth();

            ImageView backgroundImg = new ImageView(GameEngineController.getContext());
            backgroundImg.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            backgroundImg.setBackgroundColor(GameEngineController.getContext().getResources().getColor(R.color.colorTransparent));
            // Full-size layer added before the container, so it sits under the list in child
            // order; any touch that reaches it closes the dialog and is consumed.
            backgroundImg.setOnTouchListener((arg0, arg1) -> {
                dismiss();
                return true;
            });
            rootView.addView(backgroundImg);

            int[] locations = new int[2];
            ImageView iconImageView = mView.findViewById(R.id.campaignItemIcon);
            // Absolute screen coordinates of the anchor icon, used directly as the container's X
            // and Y in the full-screen root.
            iconImageView.getLocationOnScreen(locations);
            int x = locations[0];
            int y = locations[1];

            FrameLayout containerView = new FrameLayout(GameEngineController.getContext());
            containerView.setLayoutParams(new RelativeLayout.LayoutParams(
                    mIconSelectedWidth, RelativeLayout.LayoutParams.WRAP_CONTENT));
            containerView.setX(x);
            containerView.setY(y);
            ((ViewGroup.MarginLayoutParams) containerView.getLayoutParams()).setMargins(0, mIconSelectedHeight + mIconSelectedHeight / 8, 0, 0);
            rootView.addView(containerView);

            View view = inflater.inflate(R.layout.dialog_campaigns_items, containerView, false);
            containerView.addView(view);

            final LinearLayout campaignItemsLayout = (LinearLayout) view;

            RecyclerView campaignItemRecView = campaignItemsLayout.findViewById(R.id.campaignItemRecView);
            // Fixed height of four normal icon rows, e.g. 4 × 60 = 240 px; auto-measure is turned
            // off so the layout manager keeps this height.
            campaignItemRecView.getLayoutParams().height = mIconHeight * 4;
            final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 1);
            gridLayoutManager.setAutoMeasureEnabled(false);
            campaignItemRecView.setLayoutManager(gridLayoutManager);

            // The type is looked up by its name from the arguments, and valueOf throws
            // IllegalArgumentException for a name that matches no constant.
            CampaignItemType controlledType = CampaignItemType.valueOf(BundleUtil.getType(getArguments()));
            final MilitaryCampaignsMenuItemAdapter campaignsItemAdapter = new MilitaryCampaignsMenuItemAdapter(getContext(), selectedType -> {
                UpdatesListener.updateFrag(MilitaryCampaignsActivity.class, selectedType);
                SelectCampaignItemDialog.this.dismiss();
            }, mIconWidth, mIconHeight, mIconSelectedWidth, controlledType);

            campaignItemRecView.setAdapter(campaignsItemAdapter);

            // The starting scroll position is 6 for COLONIZERS and AMBASSADORS and 7 for every
            // other type.
            if (controlledType.equals(CampaignItemType.COLONIZERS) || controlledType.equals(CampaignItemType.AMBASSADORS)) {
                campaignItemRecView.scrollToPosition(6);
            } else {
                campaignItemRecView.scrollToPosition(7);
            }

            // Wrap the list around when scrolling past either end
            campaignItemRecView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Scrolling up while position 0 is visible jumps to 14, and scrolling down
                    // when the last visible position is a multiple of itemCount − 1 jumps to 3.
                    // With 16 items the test is position % 15, so position 15 triggers the jump; 0
                    // % 15 is also 0.
                    int firstPosition = gridLayoutManager.findFirstVisibleItemPosition();
                    int lastPosition = gridLayoutManager.findLastVisibleItemPosition();

                    if (dy < 0 && firstPosition == 0) {
                        recyclerView.getLayoutManager().scrollToPosition(14);
                    }

                    if (dy > 0 && lastPosition % (campaignsItemAdapter.getItemCount() - 1) == 0) {
                        recyclerView.getLayoutManager().scrollToPosition(3);
                    }
                }
            });

            ImageView mBtnGoUp = campaignItemsLayout.findViewById(R.id.btnGoUp);
            // Scrolls to the item after the last visible one; when the last visible position
            // passes the same multiple test as the scroll listener, it jumps back to 5 instead.
            mBtnGoUp.setOnClickListener(view1 -> {
                if (gridLayoutManager.findLastVisibleItemPosition() % (campaignsItemAdapter.getItemCount() - 1) == 0) {
                    campaignItemRecView.scrollToPosition(5);
                } else {
                    campaignItemRecView.scrollToPosition(gridLayoutManager.findLastVisibleItemPosition() + 1);
                }
            });

            ImageView mBtnGoDown = campaignItemsLayout.findViewById(R.id.btnGoDown);
            // Scrolls to the item before the first visible one, or jumps to 12 when position 0 is
            // already visible.
            mBtnGoDown.setOnClickListener(view12 -> {
                if (gridLayoutManager.findFirstVisibleItemPosition() == 0) {
                    campaignItemRecView.scrollToPosition(12);
                } else {
                    campaignItemRecView.scrollToPosition(gridLayoutManager.findFirstVisibleItemPosition() - 1);
                }
            });
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Runs before onCreateView. The back-key listener is attached only when the
        // InteractiveController step is 0, and it returns false so the key still gets its default
        // handling.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        if (InteractiveController.getInstance().getStep() == 0) {
            dialog.setOnKeyListener((dialogInstance, keyCode, event) -> {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK & onTop) {
                    dialog.dismiss();
                }
                return false;
            });
        }
        return dialog;
    }

    @Override
    public void onResume() {
        onTop = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        onTop = false;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        // commit throws IllegalStateException once the manager's state is saved; catching it means
        // the dialog is simply not shown and the error is logged.
        try {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(this, tag);
            transaction.commit();
        } catch (IllegalStateException e) {
            KievanLog.error("BaseDialog show() internal exception: " + e);
        }
    }

    @Override
    public void dismiss() {
        // Outside the resumed state a normal dismiss can throw on state loss, so it falls back to
        // dismissAllowingStateLoss and logs.
        if (isResumed()) {
            super.dismiss();
        } else {
            dismissAllowingStateLoss();
            KievanLog.error("BaseDialog dismiss() in illegal state, cancel");
        }
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        // With no dialog, showsDialog is cleared before super so the superclass skips its setup
        // that attaches the view to a dialog.
        if (getDialog() == null) {
            setShowsDialog(false);
        }
        super.onActivityCreated(arg0);
    }

}
