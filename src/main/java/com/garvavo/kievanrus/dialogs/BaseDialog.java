/*
 * Builds framed, full-screen dialog fragments. A subclass's onCreateView calls one of the
 * overloaded builders, which picks a shell layout by the content layout and by whether a personage
 * image is given. The builder sizes the window and frame from a DialogImageType, loads the frame
 * image with Glide, and inflates the subclass layout into the shell's content container. The
 * yesButton, noButton, closeDialog and backgroundView fields are filled during that build for
 * subclasses to use afterwards. onStart registers the fragment with UpdatesListener and onStop
 * removes it, and show and dismiss log fragment-state errors instead of throwing.
 */
package com.garvavo.kievanrus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.GlideRequestListener;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.InterceptorLayout;
import com.garvavo.kievanrus.widgets.OpenSansButton;

public class BaseDialog extends DialogFragment {

    /**
     * Set only for ROBBERS and PIRATES frames and null otherwise, which makes
     * setInfoButtonListener do nothing for other frames.
     */
    private ImageView infoButton;
    protected ImageView closeDialog;
    /**
     * On LARGE_40 personage frames the yes and no buttons come from the shell, and on frames
     * without a personage they come from the content layout; either stays null when the chosen
     * layout has no such id.
     */
    protected OpenSansButton yesButton;
    protected OpenSansButton noButton;
    protected ImageView backgroundView;

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is undone in onStop, so the fragment is listed in UpdatesListener only
        // between start and stop.
        UpdatesListener.add(this);
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
        // When UpdatesListener.closeDefeatDialog() returns true, every dialog except
        // GameOverDialog stops the tutorial and closes itself as soon as it starts.
        if (UpdatesListener.closeDefeatDialog() && !(this instanceof GameOverDialog)) {
            InteractiveController.getInstance().stopTutorial();
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The base version only configures the window and returns null, so a subclass that does
        // not override it shows no content; subclasses build their view with the overloads below.
        if (getDialog().getWindow() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
            setCancelable(false);
        }
        return null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, DialogImageType type,
            @LayoutRes int layoutRes, boolean closable) {
        // A personage resource of 0 selects the plain shell without a personage image.
        return onCreateView(inflater, type, 0, layoutRes, closable);
    }

    /**
     * Frame named as older screens name it: "small", "medium", "large" and "map" by size,
     * "colonization", or the personage shown on an info frame ("diplomat", "military", "trade",
     * "colonizInfo", and "purchase" with the military one). Any other name gets the plain info
     * frame.
     */
    public View onCreateView(LayoutInflater inflater, String type, @LayoutRes int layoutRes,
            boolean closable) {
        // A null type throws NullPointerException from the string switch.
        switch (type) {
            case "small":
                return onCreateView(inflater, DialogImageType.LARGE_40, layoutRes, closable);
            case "medium":
                return onCreateView(inflater, DialogImageType.LARGE_50, layoutRes, closable);
            case "large":
            case "map":
                return onCreateView(inflater, DialogImageType.LARGE_62, layoutRes, closable);
            case "colonization":
                return onCreateView(inflater, DialogImageType.COLONIZATION, layoutRes, closable);
            case "diplomat":
                return onCreateView(inflater, DialogImageType.INFO_45, R.drawable.bg_diplomat, layoutRes, closable);
            case "trade":
                return onCreateView(inflater, DialogImageType.INFO_45, R.drawable.bg_trade, layoutRes, closable);
            case "colonizInfo":
                return onCreateView(inflater, DialogImageType.INFO_45, R.drawable.bg_colonization, layoutRes, closable);
            case "military":
            case "purchase":
                return onCreateView(inflater, DialogImageType.INFO_45, R.drawable.bg_military, layoutRes, closable);
            default:
                return onCreateView(inflater, DialogImageType.INFO_45, layoutRes, closable);
        }
    }

    public View onCreateView(LayoutInflater inflater, DialogImageType type,
            @DrawableRes int bgPersonType, @LayoutRes int layoutRes, boolean closable) {


        View v;

        // The shell is chosen by the content layout first and by bgPersonType only in the default
        // case; each shell root is cast to InterceptorLayout, so a shell with another root view
        // type throws ClassCastException.
        switch (layoutRes) {
            case R.layout.dialog_free_country:
            case R.layout.dialog_rate_game:
                v = (InterceptorLayout) inflater
                    .inflate(R.layout.dialog_base_personage_three, null, false);
                break;
            case R.layout.dialog_movement_on_map:
                v = (InterceptorLayout) inflater
                    .inflate(R.layout.dialog_base_not_scroll, null, false);
                break;
            case R.layout.dialog_war_end:
                v = (InterceptorLayout) inflater
                    .inflate(R.layout.dialog_base_winlose, null, false);
                break;
            default:
                v = (InterceptorLayout) inflater
                    .inflate(bgPersonType == 0 ? R.layout.dialog_base
                        : R.layout.dialog_base_personage, null, false);
                break;
        }
        // The shell starts invisible and is made visible only by the frame image callback below,
        // so the content is not shown without its frame.
        v.setVisibility(View.INVISIBLE);
        // Only this confirmation layout turns off InterceptorLayout's interception.
        if(layoutRes == R.layout.dialog_base_confirmation_military) {
            ((InterceptorLayout)v).setInterceptionEnabled(false);
        }
        // Without a dialog window the hidden shell is returned as is: layoutRes is not inflated
        // and the button, close and background fields keep their previous values.
        if (getDialog() == null || getDialog().getWindow() == null) {
            return v;
        }
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
        getDialog().show();
        // The window gets the frame type's exact width and height.
        getDialog().getWindow().setLayout(type.getWidth(), type.getHeight());

        if (closable) {
            // The shell must contain closingLayer, and tapping it dismisses the dialog.
            View closingLayer = v.findViewById(R.id.closingLayer);
            closingLayer.setOnClickListener(__ -> dismiss());
        }
        ImageView background = v.findViewById(R.id.interceptorBackground);

        background.getLayoutParams().height = type.getHeight();
        background.getLayoutParams().width = type.getWidth();
        InterceptorLayout finalV = (InterceptorLayout) v;
        // The image loads through the application context; GlideRequestListener receives dismiss
        // and a callback that reveals the shell, so the shell stays hidden until that callback
        // runs.
        Glide.with(
                GameEngineController.getContext().getApplicationContext()
        ).load(type.getId())
            .listener(new GlideRequestListener<>(
                this::dismiss,
                () -> finalV.setVisibility(View.VISIBLE)
                )
            )
            .into(background);

        // Frames outside these five types have any click listener on the frame image cleared.
        if (type != DialogImageType.INFO_45 && type != DialogImageType.LARGE_62
                && type != DialogImageType.LARGE_77 && type != DialogImageType.ATTACK
                && type != DialogImageType.LARGE_40) {
            background.setOnClickListener(null);
        }

        closeDialog = v.findViewById(R.id.interceptorClose);
        if (closeDialog != null) {
            // The close icon is pulled outward by four times the right value of the "phGems"
            // metrics; for a right value of 10 the top and right margins both become -40, shifting
            // it 40 px up and 40 px right.
            int localeSize = GameEngineController.getDisplayMetrics().getMetrics("phGems").right
                    * 4;
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) closeDialog.getLayoutParams();
            layoutParams.setMargins(0, -localeSize, -localeSize, 0);
            closeDialog.setOnClickListener(__ -> dismiss());
        }
        // Only ROBBERS and PIRATES frames bind the info button, which starts GONE until
        // setInfoButtonListener shows it. Its padding and top margin scale with the "btInfo" top
        // value: a top of 200 gives 3 px right padding and a 36 px top margin.
        if (type.equals(DialogImageType.ROBBERS) || type.equals(DialogImageType.PIRATES)) {
            infoButton = v.findViewById(R.id.infoButton);
            infoButton.setVisibility(View.GONE);
            Glide.with(this).load(R.drawable.btn_info_menu).into(infoButton);
            infoButton.getLayoutParams().width =
                    GameEngineController.getDisplayMetrics().getMetrics("btInfo").width;
            infoButton.getLayoutParams().height =
                    GameEngineController.getDisplayMetrics().getMetrics("btInfo").height;
            int localeSize = GameEngineController.getDisplayMetrics().getMetrics("btInfo").top;
            infoButton.setPadding(0, 0, (int) (0.015 * localeSize), 0);
            ((RelativeLayout.LayoutParams) infoButton.getLayoutParams())
                    .setMargins(0, ((int) (0.18 * localeSize)), 0, 0);
        }
        ViewGroup container = v.findViewById(R.id.interceptorContent);
        backgroundView = v.findViewById(R.id.backgroundView);

        // The container is passed as parent so the content gets layout params matching it, but the
        // view is attached by addView rather than by the inflater.
        View content = inflater.inflate(layoutRes, container, false);
        container.addView(content);

        // With a personage image the frame is stretched 11% horizontally and the image is sized
        // from screen height; on a 1080 px tall screen it is 324 px tall with a start margin of
        // -13 (1080/80 in integer division).
        if (bgPersonType != 0) {
            background.setScaleX(1.11f);
            ImageView imageView = v.findViewById(R.id.interceptorPeople);
            imageView.getLayoutParams().height = (int) (0.3 * DisplayMetricsHelper.getScreenHeight());
            ((ViewGroup.MarginLayoutParams) imageView.getLayoutParams())
               .setMarginStart(-(DisplayMetricsHelper.getScreenHeight()/80));
            imageView.setImageResource(bgPersonType);
            imageView.setOnClickListener(null);
            // The shell's button row gets the frame's side margins divided by 1.4 and its full
            // bottom margin, so a left of 140 becomes 100.
            v.findViewById(R.id.interceptorButton).setOnClickListener(null);
            ((ViewGroup.MarginLayoutParams) v.findViewById(R.id.interceptorButton).getLayoutParams())
                    .setMargins((int)(type.getLeft() / 1.4), 0, (int)(type.getRight() / 1.4), type.getBottom());
            // INFO_45 collapses the button row to zero height, LARGE_40 shows the divider and
            // takes both buttons from the shell, and other types assign no buttons in this branch.
            if (type == DialogImageType.INFO_45) {
                v.findViewById(R.id.interceptorButton).getLayoutParams().height = 0;
            } else if (type == DialogImageType.LARGE_40) {
                v.findViewById(R.id.interceptorDivider).setVisibility(View.VISIBLE);
                noButton = v.findViewById(R.id.noButton);
                yesButton = v.findViewById(R.id.yesButton);
            }
            double margin;
            // left margin depends on the personage image
            switch (bgPersonType) {
                case R.drawable.bg_diplomat:
                    margin = 0.213;
                    break;
                case R.drawable.bg_military:
                    margin = 0.168;
                    break;
                case R.drawable.bg_missionary:
                    margin = 0.175;
                    break;
                case R.drawable.bg_trade:
                    margin = 0.205;
                    break;
                default:
                    margin = 0.225;
                    break;
            }
            ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).setMargins(
                    (int) (DisplayMetricsHelper.getScreenHeight() * margin),
                    type.getTop(),
                    0,
                    0
            );
        } else {
            // Without a personage the buttons are looked up in the content layout, and the
            // container takes all four margins from the frame type.
            noButton = content.findViewById(R.id.noButton);
            yesButton = content.findViewById(R.id.yesButton);
            // default margins
            ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).setMargins(
                    type.getLeft(),
                    type.getTop(),
                    type.getRight(),
                    type.getBottom()
            );
        }


        // the no button closes the dialog
        if (noButton != null) {
            // Only noButton gets a default action; yesButton is left for subclasses to wire.
            noButton.setOnClickListener(__ -> dismiss());
        }

        return v;
    }

    protected void setTextButton(int yesText) {
        // Pairs the given yes text with the shared cancel string.
        setTextButton(R.string.cancel, yesText);
    }

    protected void setTextButton(int noText, int yesText) {
        // Both buttons must already be bound by the view builder; calling this earlier, or for a
        // layout without them, throws NullPointerException.
        noButton.setText(noText);
        yesButton.setText(yesText);
    }

    public void setInfoButtonListener(OnOneClickListener o) {
        if (infoButton != null) {
            infoButton.setVisibility(View.VISIBLE);
            infoButton.setOnClickListener(o);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {}

    protected void setInputMethodManager(final View v, @IdRes int resViewId) {
        // The view with resViewId must exist inside v; tapping it hides the soft keyboard for v's
        // window whenever the input method reports active.
        v.findViewById(resViewId).setOnClickListener(view -> {
            InputMethodManager imm = (InputMethodManager) GameEngineController.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // No title bar, and touches outside the window never cancel the dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // The fragment is added by a plain commit; an IllegalStateException, such as one from
        // committing after state is saved, is only logged, and the dialog is not shown.
        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
            KievanLog.error("BaseDialog show() internal exception: " + e);
        }

    }

    @Override
    public void dismiss() {
        // When the fragment is not resumed, dismissal falls back to dismissAllowingStateLoss,
        // which does not raise the state-loss exception a normal dismiss can, and the case is
        // logged.
        if (isResumed()) {
            super.dismiss();
        } else {
            dismissAllowingStateLoss();
            KievanLog.error("BaseDialog dismiss() in illegal state, cancel");
        }
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        // With no dialog created, showsDialog is turned off before the superclass runs, so it
        // treats the fragment as a plain view instead of using a missing dialog.
        if (getDialog() == null) {
            setShowsDialog(false);
        }
        super.onActivityCreated(arg0);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Balances the registration made in onStart.
        UpdatesListener.remove(this);
    }

}
