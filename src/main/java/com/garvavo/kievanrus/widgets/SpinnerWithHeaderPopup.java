/*
 * Shows a SpinnerWithHeader's choices as a dialog fragment, with the list placed inside margins
 * taken from a rect. Callers set it up through the setters before showing it. The popup rect is
 * required: without it onCreateView dismisses the dialog and returns no view. onCreate picks the
 * style, and onStart stretches the window and hands the dialog to the current BaseActivity.
 * onCreateView wraps the inflated list in an InterceptorLayout and passes that layout to
 * InteractiveController, and tapping a row reports the action, updates the spinner and closes the
 * popup.
 */
package com.garvavo.kievanrus.widgets;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.ParleyTradeOrResultActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.utils.KievanLog;

public class SpinnerWithHeaderPopup extends DialogFragment {
    private String header = "";
    private Integer headerGravity;
    private SpinnerWithHeader.DropDownAdapter adapter;
    private SpinnerWithHeader spinner;
    private ListView listView;
    private Rect rect;
    boolean isSelectCountryDialog;

    public void setHeaderGravity(Integer headerGravity) {
        this.headerGravity = headerGravity;
    }

    /**
     * The rect is copied so later changes to the caller's object do not move the popup. Its four
     * sides are used as margins, not as screen coordinates.
     */
    public void setPopupRect(Rect rect) {
        this.rect = new Rect(rect);
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setAdapter(SpinnerWithHeader.DropDownAdapter adapter) {
        this.adapter = adapter;
    }

    public void setSpinner(SpinnerWithHeader spinner) {
        this.spinner = spinner;
    }

    public void setSelectCountryDialog(boolean isSelectCountryDialog) {
        this.isSelectCountryDialog = isSelectCountryDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setSelectCountryDialog must be called before onCreate runs, or the full-screen style is
        // used for the country dialog too.
        if (GameEngineController.getContext() instanceof ParleyTradeOrResultActivity || isSelectCountryDialog) {
            setStyle(STYLE_NO_FRAME, R.style.SpinnerWithHeaderDialog);
        } else {
            setStyle(STYLE_NO_FRAME, R.style.FullScreenDialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window fills the screen, so the rect margins in onCreateView are measured from
            // the full window edges.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ((BaseActivity) GameEngineController.getContext()).onBackPressedForTutorialDialog(dialog);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (rect == null) {
            // dismiss() commits a fragment transaction that fails once state has been saved, so
            // dismissAllowingStateLoss is used when the fragment is not resumed.
            if (isResumed()) {
                dismiss();
            } else {
                dismissAllowingStateLoss();
                KievanLog.error("SpinnerWithHeaderPopup dismiss() in illegal state, cancel");
            }
            return null;
        }
        // Cancelling is allowed only when the tutorial step is 0 and no additional tutorial has
        // started. In that case a tap on the content area outside the list also closes the popup.
        boolean cancel = InteractiveController.getInstance().getStep() == 0 &&
                !InteractiveController.getInstance().isAdditionalTutorialStarted();
        if (cancel) {
            setCancelable(true);
            getDialog().getWindow().getDecorView().findViewById(android.R.id.content).setOnClickListener(v -> {
                if (isResumed()) {
                    dismiss();
                } else {
                    dismissAllowingStateLoss();
                    KievanLog.error("SpinnerWithHeaderPopup dismiss() in illegal state, cancel");
                }
            });
        } else {
            setCancelable(false);
        }

        InterceptorLayout interceptorLayout = new InterceptorLayout(GameEngineController.getContext());
        interceptorLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        View root;
        if (isSelectCountryDialog)
            root = inflater.inflate(R.layout.spinner_with_header_popup_selec_country, container, false);
        else
            root = inflater.inflate(R.layout.spinner_with_header_popup, container, false);
        interceptorLayout.addView(root);

        listView = root.findViewById(R.id.spinnerPopupList);
        listView.setAdapter(adapter);
        // The scroll bar is shown only in the country dialog.
        listView.setVerticalScrollBarEnabled(isSelectCountryDialog);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The tutorial controller is told of the choice before the selection changes.
            InteractiveController.getInstance().approveAction();
            InteractiveController.getInstance().incAdditionalStep();

            // The selection is set before dismissing, and the spinner's popup reference is cleared
            // last, even when the activity is finishing and dismiss is skipped.
            spinner.setSelection(position);
            if (!getActivity().isFinishing()) {
                dismiss();
            }
            spinner.setPopup(null);
        });

        LinearLayout popupRoot = root.findViewById(R.id.spinnerPopupRoot);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // For example, a rect of left 16, top 200, right 16, bottom 0 places the list 16 px in
        // from each side and 200 px from the top, with its height wrapping its content.
        layoutParams.setMargins(rect.left, rect.top, rect.right, rect.bottom);
        popupRoot.setLayoutParams(layoutParams);

        OpenSansTextView textView = root.findViewById(R.id.spinnerPopupHeader);
        // A null or empty header hides the header view. The gravity is applied only when one was
        // set.
        if (header != null && !header.isEmpty()) {
            if (headerGravity != null) {
                textView.setGravity(headerGravity);
            }
            textView.setText(header);
        } else {
            textView.setVisibility(View.GONE);
        }

        // The interceptor layout is registered with both tutorial flows so they can work with the
        // popup's views.
        InteractiveController.getInstance().uiLoaded(interceptorLayout);
        InteractiveController.getInstance().meetingsUiLoaded(interceptorLayout);

        return interceptorLayout;
    }
}
