/*
 * Walks a view tree so that touching any view other than a text field hides the soft keyboard.
 * setupUI recurses from the given root, and each touch listener it attaches calls
 * hideSoftKeyboard, which closes the keyboard for whichever view holds focus.
 */
package com.garvavo.kievanrus.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class SoftKeyboardCloser {

    public static void setupUI(final AppCompatActivity activity, View view) {
        // Containers only pass the listener down to their children
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(activity, innerView);
            }
            return;
        }

        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> {
                KievanLog.log("OnTouch!");
                hideSoftKeyboard(activity);
                // Returning false leaves the touch unconsumed, so the view's own click or touch
                // handling still runs.
                return false;
            });
        }
    }

    public static void hideSoftKeyboard(AppCompatActivity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With nothing focused there is no window token to pass, so nothing is hidden.
        if (view != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

}
