/*
 * Base dialog fragment for full-screen screens. It forces a frameless, title-less window stretched
 * to match its parent and keeps the fragment registered with UpdatesListener between onStart and
 * onStop. show and dismiss log fragment-state errors instead of throwing. Subclasses build their
 * own views, can call onCreateViewTheme for a transparent background, and set clicked to suppress
 * cancel handling.
 */
package com.garvavo.kievanrus.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.UpdatesListener;

public class BaseFullScreenDialog extends DialogFragment {

    /**
     * While true, onCancel skips the superclass cancel handling.
     */
    protected boolean clicked;

    public BaseFullScreenDialog() {
        clicked = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        UpdatesListener.add(this);
        Dialog dialog = getDialog();
        // The window is set to match its parent in both directions each time the fragment starts.
        if (dialog != null) {
            int width = WindowManager.LayoutParams.MATCH_PARENT;
            int height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialog);
    }

    public void onCreateViewTheme() {
        // Meant to be called from a subclass's onCreateView; getDialog() must already be non-null
        // here.
        if (getDialog().getWindow() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Same manual commit as BaseDialog.show: an IllegalStateException from the transaction is
        // logged and the dialog is not added.
        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
            KievanLog.main("GemsMadnessDialog internal exception: " + e);
        }

    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        // Turning off showsDialog when no dialog exists lets the superclass treat the fragment as
        // a plain view.
        if (getDialog() == null) {
            setShowsDialog(false);
        }
        super.onActivityCreated(arg0);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        if (!clicked) {
            super.onCancel(dialog);
        }
    }

    @Override
    public void dismiss() {
        // Outside the resumed state this falls back to dismissAllowingStateLoss and logs the
        // calling method.
        if (isResumed()) {
            super.dismiss();
        } else {
            dismissAllowingStateLoss();
            KievanLog.error(KievanLog.getJumpMethod() + " in illegal state, cancel");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        UpdatesListener.remove(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {}

}
