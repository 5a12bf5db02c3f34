// Stand-in for Google Sign-In's SignInButton (play-services-base): a frame holding one "Sign in"
// button; a tap on the button is a click on the frame, so the frame's listener gets it.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

public final class SignInButton extends FrameLayout {

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Button button = new Button(context);
        button.setText("Sign in");
        button.setOnClickListener(v -> performClick());
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
