/*
 * Pauses the game calendar and shows a support prompt built on the rate-game layout, with a
 * support button and an underlined close link. Both choices set the show-prompt setting to 0,
 * store it through the settings controller and a new repository, then dismiss. The support button
 * also marks the dialog accepted, clears the engine's static flag and opens a web page. onResume
 * dismisses non-English locales at once, and onDestroy resumes the calendar unless support was
 * chosen.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.SettingsController;
import com.garvavo.kievanrus.models.Settings;
import com.garvavo.kievanrus.repository.SettingsRepository;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.Locale;

public class KickstarterDialog extends BaseDialog {

    /**
     * Set only by the support button, and read in onDestroy to decide whether to resume the
     * calendar.
     */
    private boolean accepted = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The game is paused before the view is built, and onDestroy resumes it unless the support
        // button was pressed.
        CalendarController.getInstance().stopGame();
        View v = super.onCreateView(inflater, "military", R.layout.dialog_rate_game, false);

        TextView looksLike = v.findViewById(R.id.rateHeader);
        TextView message = v.findViewById(R.id.rateMessage);

        String title = getString(R.string.kickstarter_header);
        String description = getString(R.string.kickstarter_message);

        looksLike.setText(title);
        message.setText(description);

        OpenSansTextView laterButton = v.findViewById(R.id.noButton);
        laterButton.setText(getString(R.string.interactive_btn_title_close));
        laterButton.setPaintFlags(laterButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Variable names and layout ids cross here: the view with id laterButton becomes the
        // support button, noButton becomes the close link, and rateButton is hidden.
        OpenSansButton rateButton = v.findViewById(R.id.laterButton);
        rateButton.setText(getString(R.string.kickstarter_btn_support));

        OpenSansButton noButton = v.findViewById(R.id.rateButton);
        noButton.setVisibility(View.GONE);

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KievanLog.user("KickstarterDialog -> Kickstarter clicked");
                // Set before dismiss() so that onDestroy sees it and leaves the calendar paused
                // while the browser is open.
                accepted = true;
                GameEngineController.setShowKickstarter(false);

                SettingsController settingsController = GameEngineController.getInstance().getSettingsController();
                Settings settings = settingsController.getSettings();
                // Both the in-memory settings held by the controller and the repository copy get
                // the 0.
                settings.setShowKickstarter(0);
                settingsController.setSettings(settings);

                SettingsRepository settingsRepository = new SettingsRepository();
                settingsRepository.updateSettings(settings);

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.kickstarter.com/projects/1000000000/sample-strategy-game"));
                startActivity(browserIntent);

                dismiss();
            }
        });

        // A touch listener runs on any touch event rather than a completed click, and returning
        // true consumes the event. It never sets accepted, so the calendar resumes on destroy.
        laterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                SettingsController settingsController = GameEngineController.getInstance().getSettingsController();
                Settings settings = settingsController.getSettings();
                settings.setShowKickstarter(0);
                settingsController.setSettings(settings);
                SettingsRepository settingsRepository = new SettingsRepository();
                settingsRepository.updateSettings(settings);

                dismiss();
                return true;
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog is only shown to users with an English locale
        if (!getContext().getResources()
                .getConfiguration().locale.getISO3Language()
                .equals(Locale.ENGLISH.getISO3Language())) {
            // The locale is compared by ISO3 language code, so every English regional variant
            // stays shown. Dismissing here still reaches onDestroy with accepted false, so the
            // paused game resumes.
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        if (!accepted) {
            CalendarController.getInstance().resumeGame();
        }
        super.onDestroy();
    }
}
