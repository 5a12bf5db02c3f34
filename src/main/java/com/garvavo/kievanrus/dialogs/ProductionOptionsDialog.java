/*
 * Shows a full-screen, frameless dialog with two choices, production or research, and reports the
 * choice to the hosting MainActivity through the nested callback interface.
 * InteractiveController's step decides how the dialog can be closed. At step 0 it closes on back
 * press or an outside touch, and a transparent layer behind the content dismisses it on any touch.
 * At any other step only the two buttons close it. The inflated layout is wrapped in an
 * InterceptorLayout, centered, and registered with InteractiveController.uiLoaded before it is
 * returned.
 */
package com.garvavo.kievanrus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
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

public class ProductionOptionsDialog extends BaseInfoDialog {

    /**
     * Set only when the attaching context is a MainActivity, and null otherwise, so both click
     * handlers check it before use. The cast requires MainActivity to implement the interface, or
     * onAttach throws ClassCastException.
     */
    ProductionOptionsDialogOnClickListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate, before DialogFragment builds its dialog, so that the
        // no-frame style and the full-screen theme take effect.
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // The window exists once onStart runs, so stretching it to fill the screen happens
            // here rather than at creation.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            listener = (ProductionOptionsDialogOnClickListener)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The same step check appears again below. Step 0 makes the dialog dismissible, and every
        // other step locks it.
        if (InteractiveController.getInstance().getStep() == 0) {
            setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);
        } else {
            setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
        }

        View view = inflater.inflate(R.layout.dialog_production_item_options, container, false);
        configureButtons(view);

        // The wrapper is built from the engine's shared context. It holds the optional shadow
        // layer under the dialog content.
        InterceptorLayout base = new InterceptorLayout(GameEngineController.getContext());

        if (InteractiveController.getInstance().getStep() == 0) {

            // The transparent full-screen view sits below the content, so touches that miss the
            // content land here and close the dialog.
            ImageView shadowImageView = new ImageView(GameEngineController.getContext());
            shadowImageView.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            shadowImageView.setBackgroundColor
                    (GameEngineController.getContext().getResources().getColor(R.color.colorTransparent));
            shadowImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dismiss();
                    // Returning true consumes the touch so that it goes no further.
                    return true;
                }
            });

            base.addView(shadowImageView);
        }

        base.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // A clickable content view consumes its own touches. Without this, taps on the panel would
        // fall through to the shadow layer and dismiss the dialog.
        view.setClickable(true);
        base.addView(view);

        // The panel gets RelativeLayout params with CENTER_IN_PARENT so that it is centered in its
        // parent.
        LinearLayout productionSelectDialog = (LinearLayout)view.findViewById(R.id.productionSelectDialog);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        productionSelectDialog.setLayoutParams(params);

        InteractiveController.getInstance().uiLoaded(base);

        return base;
    }

    private void configureButtons(View parentView) {
        Button production = (Button) parentView.findViewById(R.id.production);
        production.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both handlers keep the same order: approve the action with
                // InteractiveController, notify the listener if one is attached, then dismiss.
                InteractiveController.getInstance().approveAction();
                if (listener != null) {
                    listener.onProductionClicked();
                }
                dismiss();
            }
        });

        Button research = (Button) parentView.findViewById(R.id.research);
        research.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractiveController.getInstance().approveAction();
                if (listener != null) {
                    listener.onResearchClicked();
                }
                dismiss();
            }
        });
    }

    public interface ProductionOptionsDialogOnClickListener {

        void onProductionClicked();

        void onResearchClicked();

    }

}
