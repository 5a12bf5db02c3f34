/*
 * Shows a dialog where the user rates a translation with stars and adds an optional message, then
 * hands both to an email app. The star value can be pre-set from the "ratingBarValue" argument.
 * Only when an app can handle the email intent is the rating saved to user settings and pushed to
 * a hosting UserSettingsActivity. Whenever the view is destroyed, that activity's rating bar is
 * refreshed as well.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.fragment.app.FragmentActivity;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.UserSettingsActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.utils.LocaleManager;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansEditText;

import java.util.Locale;

public class AssessTranslationDialog extends BaseCloseableDialog {

    private AppCompatRatingBar ratingBar;
    private OpenSansEditText messageTextView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, DialogImageType.LARGE_40, R.layout.dialog_assess_translation, true);
        if (v == null) {
            dismiss();
            return null;
        }
        // Unlike some sibling dialogs, this one can always be cancelled by back press or by
        // touching outside.
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        setTextButton(R.string.espionage_btn_title_send);

        ratingBar = v.findViewById(R.id.assessTranslationRatingBar);
        messageTextView = v.findViewById(R.id.assessTranslationMessageView);
        messageTextView.removeWatcherCount();

        // Without arguments the rating bar keeps its layout default.
        if (getArguments() != null) {
            ratingBar.setRating(getArguments().getFloat("ratingBarValue"));
        }

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                Context context = GameEngineController.getContext();
                float stars = ratingBar.getRating();
                // The body is the user's text followed by a localized rating label and the star
                // count, for example "Nice\nQuality: 4.0".
                String message = messageTextView.getText().toString() + "\n" +
                        GameEngineController.getString(R.string.setting_assess_translation_quality) + ": " + stars;
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                // Using a "mailto:" URI with ACTION_SENDTO limits the chooser to email apps.
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_TEXT, message);
                // The subject always uses the English app name, whatever the device locale.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, LocaleManager
                        .getLocaleStringResource(new Locale("en"), R.string.app_name, context));

                // If no app can handle the intent, nothing is saved or sent, but the dialog still
                // closes below.
                if (emailIntent.resolveActivity(GameEngineController.getContext().getPackageManager()) != null) {
                    UserSettingsController.setAssessTranslation(stars);
                    UserSettingsController.storeUserSettings();
                    // The rating bar in the settings screen is updated directly with the new stars
                    // when the context is that activity.
                    if (context instanceof UserSettingsActivity) {
                        ((UserSettingsActivity) context).updateRatingBar(stars);
                    }
                    startActivity(emailIntent);
                }
                // Closes on every press, whether or not the email was started.
                dismiss();
            }
        });
        return v;
    }

    @Override
    public void onDestroyView() {
        // Asks a hosting settings activity to refresh its rating bar with no argument, which
        // covers closing without sending.
        FragmentActivity activity = getActivity();
        if (activity instanceof UserSettingsActivity) {
            ((UserSettingsActivity) activity).updateRatingBar();
        }
        super.onDestroyView();
    }
}
