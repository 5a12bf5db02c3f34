/*
 * Builds the settings screen: it looks up its views, has UserSettingsController load the stored
 * settings, fills the widgets from them, then wires each widget so a change is written back
 * through the controller and stored at once. The language row opens SelectLanguageDialog, and a
 * pick restarts MainActivity with the chosen locale as an extra. The personalized-ads switch also
 * rewrites the ad consent status and flags AdsController to restart ads. Outside code can push a
 * consent result or a rating back into the screen through onConsentChanged and updateRatingBar.
 */
package com.garvavo.kievanrus.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.AdsController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.dialogs.SelectLanguageDialog;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.libgdx.core.GdxMap;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.Locale;

public class UserSettingsActivity extends BaseActivity {

    private LinearLayout languageView;
    private ImageView languageIcon;
    private OpenSansTextView languageTextView;
    private SwitchCompat switchMusic;
    private SwitchCompat switchPersonalizedAds;
    private SwitchCompat switchLaunchTutorial;
    private AppCompatRatingBar ratingBar;
    private OpenSansButton rateAppButton;
    private OpenSansTextView versionTextView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameEngineController.addActivityToStack(this);

        setContentView(R.layout.activity_user_settings);

        languageView = findViewById(R.id.settingsLanguageLinearLayout);
        languageIcon = findViewById(R.id.settingsLanguageIcon);
        languageTextView = findViewById(R.id.settingsLanguageTextView);
        switchMusic = findViewById(R.id.settingsMusicSwitch);
        switchPersonalizedAds = findViewById(R.id.settingsPersonalizedAdsSwitch);
        switchLaunchTutorial = findViewById(R.id.settingsTutorialSwitch);
        ratingBar = findViewById(R.id.settingsRatingBar);
        rateAppButton = findViewById(R.id.settingsRateAppButton);
        versionTextView = findViewById(R.id.settingsVersionText);

        // Called before any getter below is read, so the widgets show the settings this call
        // loads; onConsentChanged calls it again for an UNKNOWN status.
        UserSettingsController.init();

        // The chosen language is not applied on this screen; it is passed to a fresh start of
        // MainActivity.
        languageView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                FragmentManager fm = getSupportFragmentManager();
                SelectLanguageDialog dialog = new SelectLanguageDialog();
                dialog.setListener(locale -> {
                    Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
                    mStartActivity.putExtra("ChangeLocale", locale);
                    // CLEAR_TOP finishes the activities stacked above an existing MainActivity,
                    // this screen included, so the user does not come back to a screen still
                    // showing the old language.
                    mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mStartActivity);

                    // Set on the shared static field after the restart is requested, so the map
                    // code can tell that its text needs reloading.
                    GdxMap.isLanguageChanged = true;
                });
                dialog.show(fm, "selectLanguageDialog");
            }
        });
        languageIcon.setImageResource(getResCurrentLanguageIcon());
        languageTextView.setText(getResCurrentLanguageString());
        // The switches are filled before their listeners are attached further down, so this
        // initial fill does not write the settings back or touch the ad consent.
        switchMusic.setChecked(UserSettingsController.isPlayMusic());
        switchPersonalizedAds.setChecked(UserSettingsController.isTurnOffPersonalizedAds());
        switchLaunchTutorial.setChecked(UserSettingsController.isLaunchTutorial());

        // Each switch stores the whole settings set on every toggle rather than waiting for the
        // screen to close.
        switchMusic.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UserSettingsController.setPlayMusic(isChecked);
            UserSettingsController.storeUserSettings();
            UserSettingsController.bugfixMusic = true;
        });

        // A checked switch means personalized ads are off. Consent changes and restartAds is
        // raised only when the status differs from the target. For example, checking while the
        // status is PERSONALIZED or UNKNOWN sets NON_PERSONALIZED; checking while it is already
        // NON_PERSONALIZED only stores the setting.
        switchPersonalizedAds.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ConsentInformation information = ConsentInformation.getInstance(GameEngineController.getContext());
            if (information.getConsentStatus() != ConsentStatus.NON_PERSONALIZED && isChecked) {
                AdsController.getInstance().restartAds = true;

                ConsentInformation.getInstance(GameEngineController.getContext()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
            } else if (information.getConsentStatus() != ConsentStatus.PERSONALIZED && !isChecked) {
                AdsController.getInstance().restartAds = true;

                ConsentInformation.getInstance(GameEngineController.getContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
            }

            UserSettingsController.setTurnOffPersonalizedAds(isChecked);
            UserSettingsController.storeUserSettings();

        });

        switchLaunchTutorial.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UserSettingsController.setLaunchTutorial(isChecked);
            UserSettingsController.storeUserSettings();
        });

        ratingBar.setRating(UserSettingsController.getAssessTranslation());

        // fromUser is ignored, so a value set through updateRatingBar is reported as an
        // ASSESS_TRANSLATION event too, whenever it changes the bar.
        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            Bundle bundle = new Bundle();
            bundle.putFloat("ratingBarValue", ratingBar.getRating());
            GameEngineController.onEvent(EventType.ASSESS_TRANSLATION, bundle);
        });

        rateAppButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                openPlayMarketPage();
            }
        });

        // The version text is a literal set here, not read from the installed package.
        versionTextView.setText("1.2.80");

    }

    /**
     * Because the rating listener is already attached, a new value set here also sends an event.
     */
    public void updateRatingBar(float rating) {
        ratingBar.setRating(rating);
    }

    public void updateRatingBar() {
        ratingBar.setRating(UserSettingsController.getAssessTranslation());
    }

    /**
     * Re-enables the switch, then maps the status to its checked state: PERSONALIZED unchecks it,
     * NON_PERSONALIZED checks it, and UNKNOWN falls back to the stored setting after a reload. Any
     * change of checked state runs the switch listener, which stores the setting again.
     */
    public void onConsentChanged(ConsentStatus consentStatus) {
        switchPersonalizedAds.setEnabled(true);

        switch (consentStatus) {
            case PERSONALIZED:
                switchPersonalizedAds.setChecked(false);
                break;
            case NON_PERSONALIZED:
                switchPersonalizedAds.setChecked(true);
                break;
            case UNKNOWN:
                UserSettingsController.init();
                switchPersonalizedAds.setChecked(UserSettingsController.isTurnOffPersonalizedAds());
                break;
        }
    }

    /**
     * Music is switched off only if it was playing, and setFlagPlayMusic(true) records that it was
     * on before the user left for the store.
     */
    private void openPlayMarketPage() {
        if (UserSettingsController.isPlayMusic()) {
            UserSettingsController.setPlayMusic(false);
            UserSettingsController.setFlagPlayMusic(true);
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        // ACTION_VIEW hands the store-page URI to whichever app on the device handles it.
        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.garvavo.kievanrus"));
        startActivity(i);

    }

    /**
     * Only the language part of the default locale counts, so "de_AT" gives "de" and language_de.
     * Codes not listed, such as "nl", land on the default label, which is grouped with "en".
     */
    private int getResCurrentLanguageString() {
        switch (Locale.getDefault().getLanguage()) {
            case "en":
            default:
                return R.string.language_en;
            case "uk":
                return R.string.language_uk;
            case "fr":
                return R.string.language_fr;
            case "it":
                return R.string.language_it;
            case "zh":
                return R.string.language_zh;
            case "ru":
                return R.string.language_ru;
            case "de":
                return R.string.language_de;
            case "tr":
                return R.string.language_tr;
            case "pl":
                return R.string.language_pl;
            case "pt":
                return R.string.language_pt;
            case "ar":
                return R.string.language_ar;
            case "ja":
                return R.string.language_ja;
            case "in":
                return R.string.language_in;
            case "es":
                return R.string.language_es;
        }
    }

    /**
     * Uses the same code list as getResCurrentLanguageString; the two must change together so the
     * flag and the label match.
     */
    private int getResCurrentLanguageIcon() {
        switch (Locale.getDefault().getLanguage()) {
            case "en":
            default:
                return R.drawable.ic_flag_en;
            case "uk":
                return R.drawable.ic_flag_uk;
            case "fr":
                return R.drawable.ic_flag_fr;
            case "it":
                return R.drawable.ic_flag_it;
            case "zh":
                return R.drawable.ic_flag_zh;
            case "ru":
                return R.drawable.ic_flag_ru;
            case "de":
                return R.drawable.ic_flag_de;
            case "tr":
                return R.drawable.ic_flag_tr;
            case "pl":
                return R.drawable.ic_flag_pl;
            case "pt":
                return R.drawable.ic_flag_pt;
            case "ar":
                return R.drawable.ic_flag_ar;
            case "ja":
                return R.drawable.ic_flag_ja;
            case "in":
                return R.drawable.ic_flag_in;
            case "es":
                return R.drawable.ic_flag_es;
        }
    }

}
