/*
 * Full-screen frameless overlay offering two army choices, staff and building, which are reported
 * to a listener held by the hosting MainActivity. The inflated content is wrapped in an
 * InterceptorLayout and centred. At interactive step 0 a transparent full-size background sits
 * underneath and dismisses the dialog on any touch; at other steps back and outside taps are
 * disabled. Either choice closes the dialog after reporting; choosing building also approves the
 * current interactive action first.
 */
package com.garvavo.kievanrus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.MainActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.widgets.InterceptorLayout;

public class ArmyOptionsDialog extends BaseInfoDialog {
    /**
     * Stays null unless the dialog is attached to a MainActivity. The click handlers then only
     * dismiss.
     */
    private ArmyOptionsDialogOnClickListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Drops the dialog frame so the window can cover the whole screen with the wrapper's own
        // background.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialog);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Stretches the window to fill the screen. This is done in onStart because the
            // dialog's window only exists once the dialog has been created.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MainActivity) {
            // The cast assumes MainActivity implements the listener interface. Other host types
            // leave the listener unset.
            mListener = (ArmyOptionsDialogOnClickListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Only at step 0 can the dialog be closed with back or an outside tap; other steps lock it
        // open.
        if (InteractiveController.getInstance().getStep() == 0) {
            setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);
        } else {
            setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
        }

        View view = inflater.inflate(R.layout.dialog_army_item_options, container, false);

        configureButtons(view);

        InterceptorLayout innerInterceptor = new InterceptorLayout(GameEngineController.getContext());
        if (InteractiveController.getInstance().getStep() == 0) {
            // Added before the content, so it lies beneath it and only receives touches that fall
            // outside the content.
            ImageView fullTransparentBackground = new ImageView(GameEngineController.getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            fullTransparentBackground.setLayoutParams(layoutParams);
            fullTransparentBackground.setBackgroundColor(GameEngineController.getContext().getResources().getColor(R.color.colorTransparent));
            fullTransparentBackground.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch on the background, not only a completed tap, closes the dialog.
                    // Returning true consumes the event.
                    dismiss();
                    return true;
                }
            });
            innerInterceptor.addView(fullTransparentBackground);
        }

        innerInterceptor.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        // A clickable view consumes its own touches, so taps on the options panel do not fall
        // through to the dismissing background.
        view.setClickable(true);
        innerInterceptor.addView(view);

        LinearLayout selectDialog = view.findViewById(R.id.armySelectDialog);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Centres the options panel inside its parent instead of using the layout's own placement.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        selectDialog.setLayoutParams(layoutParams);

        // Passes the wrapper, not the inflated view, so InteractiveController sees the whole
        // overlay.
        InteractiveController.getInstance().uiLoaded(innerInterceptor);

        return innerInterceptor;
    }

    private void configureButtons(View view) {
        Button staff = view.findViewById(R.id.staff);
        staff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onStaffClicked();
                }
                dismiss();
            }
        });

        Button buidling = view.findViewById(R.id.building);
        buidling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is approved before the listener runs, so the listener sees the
                // interactive step already advanced.
                InteractiveController.getInstance().approveAction();
                if (mListener != null) {
                    mListener.onBuildingClicked();
                }
                dismiss();
            }
        });
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
    }

    /**
     * Implemented by the host activity to receive which option was chosen.
     */
    public interface ArmyOptionsDialogOnClickListener {
        void onStaffClicked();
        void onBuildingClicked();
    }
}
