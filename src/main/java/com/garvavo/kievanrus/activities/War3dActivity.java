/*
 * Builds a battle screen with a styled damage line, and closes the instant build dialog each time
 * the screen starts. The line is put together from fixed strings, and offsets recorded during
 * concatenation mark the number for green bold styling. A runnable that reposts itself advances a
 * progress value on progressCircle.
 */
package com.garvavo.kievanrus.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.War3dPowerAdapter;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.dialogs.InstantBuildDialog;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;
import com.garvavo.kievanrus.widgets.ProgressCircle;

public class War3dActivity extends AppCompatActivity {

    private View readyBackground;

    private View startIcon;

    private ProgressCircle progressCircle;

    private View startBattle;

    private War3dPowerAdapter playerAdapter;
    private War3dPowerAdapter enemyAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_war3d);

        OpenSansTextView damageText = (OpenSansTextView) findViewById(R.id.damageText);
        String damageString = "Катапульта: ";
        String strDmg = "нанесено ";
        damageString = damageString.concat(strDmg);
        // start and end bracket the number. The label is 12 characters and the next word with its
        // space adds 9, so start is 21, and after the three digits end is 24.
        int start = damageString.length();
        damageString = damageString.concat("238");
        int end = damageString.length();

        damageString = damageString.concat(" урона");

        SpannableStringBuilder strBuilder = new SpannableStringBuilder(damageString);
        // The green span uses INCLUSIVE_INCLUSIVE, so text inserted at either edge of 21..24 would
        // take the colour. The bold spans are exclusive and do not grow.
        strBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkGreen)), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        strBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The fixed bound 12 is the length of the first label, colon and space included, so
        // changing that label means changing this bound too.
        strBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        damageText.setText(strBuilder);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, including each return to this screen.
        UpdatesListener.close(InstantBuildDialog.class);
    }

    float progress = 0.0f;

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Adds 0.01 every 100 ms with no end check, so about 100 runs, roughly ten seconds,
            // reach 1.0. Float rounding makes the running sum approximate.
            progress += 0.01;
            progressCircle.setProgress(progress);
            // Reposts itself after each run, so a single postDelayed call keeps it repeating.
            TimerController.postDelayed(runnable, 100);
        }
    };
}
