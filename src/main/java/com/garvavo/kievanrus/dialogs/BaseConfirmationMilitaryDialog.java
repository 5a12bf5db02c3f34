/*
 * Yes/no confirmation for military actions, configured from its argument bundle: the background,
 * whether it can be cancelled, the message, an optional second message, up to two value rows, a
 * tip, and the StorageListener ids for confirm and negative. Unless the additional tutorial is
 * running, it stops the game calendar while open, and onDestroy resumes it. Each button dismisses
 * the dialog first, then calls the optional listener and then the stored callback for its id.
 * onStop can fire the negative callbacks when the dialog stops without a button press. onDestroy
 * releases the stored ids, clears the close-dialog flags and may resume the 3D bot.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers3DBattle.GameController;
import com.garvavo.kievanrus.controllers3DBattle.Interactive3DController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.List;

/**
 * {@link BaseConfirmationMilitaryDialog} for display confirmation for military
 */
public class BaseConfirmationMilitaryDialog extends BaseDialog {

    private OpenSansTextView message;

    /**
     * Optional; when set, it is called before the stored StorageListener callback.
     */
    protected ConfirmationListener listener;

    private int idNegative;
    /**
     * Records whether this dialog stopped the calendar, so onDestroy resumes only what it stopped.
     */
    private boolean gameStopped;
    private int idConfirm;
    /**
     * Checked in onStop, including a stop caused by the app going to the background. The no button
     * always clears it; the yes button clears it only when reset is true.
     */
    private boolean callNoBeforeDismiss = false;
    /**
     * Read from the "callNoBeforeDismissOutside" key; when true, confirming also clears
     * callNoBeforeDismiss.
     */
    private boolean reset;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            dismiss();
            return null;
        }

        // Defaults: bg_military background, cancelable, and both negative-callback flags off.
        int resId = bundle.getInt("resId", R.drawable.bg_military);
        boolean isCancelable = bundle.getBoolean("isCancelable", true);
        callNoBeforeDismiss = bundle.getBoolean("callNoBeforeDismiss", false);
        reset = bundle.getBoolean("callNoBeforeDismissOutside", false);

        // The same flag controls the base dialog, back-press cancelling and touch-outside
        // cancelling.
        View view = super.onCreateView(inflater, DialogImageType.LARGE_40, resId, R.layout.dialog_base_confirmation_military, isCancelable);
        if (view == null) {
            dismiss();
            return null;
        }

        setCancelable(isCancelable);
        getDialog().setCanceledOnTouchOutside(isCancelable);
        // Default button titles; BundleUtil.setYes and setNo are applied to the same buttons
        // afterwards in configureButtons.
        setTextButton(R.string.confirmation_dialog_btn_title_no, R.string.confirmation_dialog_btn_title_yes);

        // During the additional tutorial the calendar keeps running and gameStopped stays false.
        if (!InteractiveController.getInstance().isAdditionalTutorialStarted()) {
            CalendarController.getInstance().stopGame();
            gameStopped = true;
        }
        message = view.findViewById(R.id.message);
        BundleUtil.setMessage(message, bundle);

        OpenSansTextView tvConfirmation = view.findViewById(R.id.tvConfirmation);
        tvConfirmation.setVisibility(View.GONE);
        // A second message hides the tip, but configureValues runs later and shows the tip again
        // if "confirmTip" is present.
        if (bundle.containsKey("messageTwo")) {
            tvConfirmation.setVisibility(View.VISIBLE);
            BundleUtil.setMessageTwo(tvConfirmation, bundle);
            view.findViewById(R.id.tvConfirmationTip).setVisibility(View.GONE);
        }

        // getInt yields 0 for a missing key, so both ids default to 0 as StorageListener keys.
        idConfirm = bundle.getInt("idConfirm");
        idNegative = bundle.getInt("idNegative", 0);

        configureButtons(bundle);
        configureValues(view, bundle);

        return view;
    }

    private void configureButtons(Bundle bundle) {
        // The flag is cleared before dismiss so onStop does not repeat the negative callbacks; the
        // stored negative entry is invoked through its onPositive method.
        noButton.setOnClickListener(v -> {
            callNoBeforeDismiss = false;
            dismiss();
            if (listener != null) {
                listener.onNegative();
            }
            StorageListener.get(idNegative).onPositive();
        });

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Clicks arriving after the fragment is detached are ignored.
                if (!isAdded()){
                    return;
                }
                if (reset) {
                    callNoBeforeDismiss = false;
                }
                // Failures in dismiss or in either callback are logged and swallowed instead of
                // propagating from the click.
                try {
                    dismiss();
                    if (listener != null) {
                        listener.onPositive();
                    }
                    StorageListener.get(idConfirm).onPositive();
                }catch (Exception ex){
                    KievanLog.main("BaseConfirmationMilitaryDialog -> onOneClick -> Exception - " + ex);
                }
            }
        });

        BundleUtil.setYes(yesButton, bundle);
        BundleUtil.setNo(noButton, bundle);
    }

    @Override
    public void onResume() {
        // If another instance of this dialog is in the fragment manager, the one being resumed
        // dismisses itself.
        List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
        for (Fragment frag : fragments) {
            if (frag instanceof BaseConfirmationMilitaryDialog && frag != this) {
                KievanLog.main("BaseConfirmationMilitaryDialog -> onResume() - close duplicate dialog");
                dismiss();
            }
        }
        ((BaseActivity) GameEngineController.getContext()).onBackPressedForTutorialDialog(getDialog());
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        //close the quit game dialog when paused
        if (message != null) {
            // Only the quit-game dialog, recognised by its message text, closes on pause.
            if (message.getText().toString().equals(GameEngineController.getString(R.string.dialog_quit_game_message))) {
                dismiss();
            }
        }
    }

    /**
     * Each block appears only when its key exists. Values go through NumberHelp.set as untyped
     * bundle entries, and colors and icons are resource ids; the text label exists only for row
     * two.
     */
    private void configureValues(View view, Bundle bundle) {
        if (bundle.containsKey("valueOne")) {
            view.findViewById(R.id.valuesContainerOne).setVisibility(View.VISIBLE);
            OpenSansTextView tv = view.findViewById(R.id.tvValueOne);
            NumberHelp.set(tv, bundle.get("valueOne"));

            if (bundle.containsKey("iconOne")) {
                ImageView iv = view.findViewById(R.id.ivValueOne);
                iv.setImageResource(bundle.getInt("iconOne"));
            }

            if (bundle.containsKey("valueOneColor")) {
                tv.setTextColor(GameEngineController.getColor(bundle.getInt("valueOneColor")));
            }
        }

        if (bundle.containsKey("valueTwo")) {
            view.findViewById(R.id.valuesContainerTwo).setVisibility(View.VISIBLE);
            OpenSansTextView tv = view.findViewById(R.id.tvValueTwo);
            NumberHelp.set(tv, bundle.get("valueTwo"));

            if (bundle.containsKey("valueTwoColor")) {
                tv.setTextColor(GameEngineController.getColor(bundle.getInt("valueTwoColor")));
            }

            if (bundle.containsKey("iconTwo")) {
                ImageView iv = view.findViewById(R.id.ivValueTwo);
                iv.setImageResource(bundle.getInt("iconTwo"));
            }

            if (bundle.containsKey("valueTextTwo")) {
                OpenSansTextView tvValueText = view.findViewById(R.id.tvValueText);
                tvValueText.setText(bundle.getString("valueTextTwo"));
            }
        }

        if (bundle.containsKey("confirmTip")) {
            OpenSansTextView tvConfirmationTip = view.findViewById(R.id.tvConfirmationTip);
            tvConfirmationTip.setVisibility(View.VISIBLE);
            tvConfirmationTip.setText(bundle.getInt("confirmTip"));
        }
    }

    public void setListener(ConfirmationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Fires the negative callbacks at most once, since the flag is cleared first.
        if (callNoBeforeDismiss) {
            callNoBeforeDismiss = false;
            if (listener != null) {
                listener.onNegative();
            }
            StorageListener.get(idNegative).onPositive();
        }
    }

    @Override
    public void onDestroy() {
        // Stored callbacks are released so the ids do not keep dead listeners. Across a
        // configuration change they are kept, since the re-created dialog reads the same ids.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            StorageListener.remove(idConfirm);
            StorageListener.remove(idNegative);
        }
        // Resumes the calendar only if onCreateView stopped it.
        if (gameStopped) {
            CalendarController.getInstance().resumeGame();
        }
        // Clears the close-dialog flag in both the 2D and the 3D interactive controllers.
        InteractiveController.getInstance().setCloseDialogOpened(false);
        Interactive3DController.ourInstance().setCloseDialogOpened(false);

        // The bot resumes only when the 3D game controller, its interactive controller and the map
        // activity all exist and no tutorial is showing.
        if (GameController.ourInstance() != null
                && GameController.ourInstance().interactiveController != null
                && Map3DActivity.instance != null) {

            if (!GameController.ourInstance().interactiveController.isTutorialShow()) {
                Map3DActivity.instance.continueMoveBot();
            }

        }
        ((BaseActivity) GameEngineController.getContext()).isBackPressed = false;
        super.onDestroy();
    }

    /**
     * To Catch user click event
     */
    public interface ConfirmationListener {

        /**
         * Called after the yes button dismisses the dialog.
         */
        void onPositive();

        /**
         * Called after the no button, or from onStop when callNoBeforeDismiss is still set.
         */
        void onNegative();
    }
}
