/*
 * Initializes the AppLovin and Google Mobile Ads SDKs and collects the user's ad consent through
 * the Google consent SDK, from a lazily created singleton. Building the instance starts both SDK
 * initialisations and, three seconds later, a background task that fetches the current consent
 * status. An unknown status inside the EEA, or with an unknown location, builds and loads a
 * consent form, and the form's listener shows it once loaded. While Map3DActivity is on screen the
 * form is held back and retried on a timer. A closed form, a failed status lookup or a form error
 * sets the consent flag, which isInitialised combines with the Mobile Ads ready flag; getBuilder
 * turns the stored personalised-ads setting into an AdRequest.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.activities.UserSettingsActivity;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

public class AdsController {

    /**
     * Set only by the Mobile Ads initialization callback; a fresh instance after reset starts
     * again at false.
     */
    private boolean initialised;

    /**
     * True once consent handling has settled: status already known, outside the EEA, form closed,
     * or a lookup or form error.
     */
    private boolean consentUpdate;
    /**
     * The last form built by requestConsent; showForm reads it when the load callback fires.
     */
    private ConsentForm form;
    public boolean restartAds;

    private static AdsController ourInstance;

    /**
     * Creates the instance on first call, and creating it starts SDK initialisation and the
     * delayed consent check.
     */
    public static AdsController getInstance() {
        if (ourInstance == null) {
            ourInstance = new AdsController();
        }
        return ourInstance;
    }

    private AdsController() {
        // The consent check runs three seconds after construction, so the task's getInstance call
        // gets the instance already stored rather than constructing one mid-constructor.
        TimerController.postDelayed(() -> {
            new InitCheckForConsent().execute();
        }, 3000);

        AppLovinSdk.getInstance("YOUR_APPLOVIN_SDK_KEY",
                new AppLovinSdkSettings(), GameEngineController.getContext()).initializeSdk();

       // Logs each mediation adapter's state, then marks the SDK ready; isInitialised still
       // returns false until consent has settled too.
       MobileAds.initialize(GameEngineController.getContext(), initializationStatus -> {
            Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
            for (String adapterClass : statusMap.keySet()) {
                AdapterStatus status = statusMap.get(adapterClass);
                KievanLog.main(String.format(Locale.ENGLISH,
                        "Adapter name: %s, Description: %s, Latency: %d, State: %s",
                        adapterClass, status.getDescription(), status.getLatency(), status.getInitializationState().toString()));
            }
            initialised = true;
        });
    }

    /**
     * Drops only the static reference; a pending showFormLater timer on the old instance sees the
     * mismatch and stops.
     */
    public void reset() {
        ourInstance = null;
    }

    /**
     * Ads count as ready only when the Mobile Ads callback has run and consent handling has
     * finished.
     */
    public boolean isInitialised() {
        return initialised && consentUpdate;
    }

    public static String getInterstitialAdsId() {
        return GameEngineController.getString(R.string.interstitial_ads_id);
    }

    public static String getRewardingId() {
        return GameEngineController.getString(R.string.rewarding_video_ads_id);
    }

    /**
     * Runs the consent request off the main thread; the result arrives later through the consent
     * SDK listener.
     */
    public static class InitCheckForConsent extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            AdsController.getInstance().checkForConsent();
            return null;
        }
    }

    private void checkForConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(GameEngineController.getContext());
        // The publisher id comes from the admob_id resource. An UNKNOWN status leads to a form
        // only inside the EEA or with an unknown location; otherwise, as for an already known
        // status, consent counts as settled with no prompt.
        consentInformation.requestConsentInfoUpdate(new String[]{GameEngineController.getContext().getString(R.string.admob_id)}, new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        switch (consentStatus) {
                            case UNKNOWN:
                                KievanLog.google("AdsController -> checkForConsent() -> Requesting Consent");
                                if (ConsentInformation.getInstance(GameEngineController.getContext()).isRequestLocationInEeaOrUnknown()) {
                                    KievanLog.google("AdsController -> checkForConsent() -> Requesting Consent isRequestLocationInEeaOrUnknown() = true, ask");
                                    requestConsent();
                                } else {
                                    consentUpdate = true;
                                }
                                break;
                            case NON_PERSONALIZED:
                            case PERSONALIZED:
                                consentUpdate = true;
                                break;
                        }
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        // A failed lookup still marks consent as settled, so isInitialised can
                        // turn true without a form.
                        KievanLog.google("AdsController -> checkForConsent() User's consent status update fail: " + errorDescription);
                        consentUpdate = true;
                    }
                });
    }

    /**
     * Builds a form bound to the current context and starts loading it; the loaded callback then
     * shows it. An unparsable privacy URL is logged and the form gets a null URL.
     */
    private void requestConsent() {
        Context context = GameEngineController.getContext();

        URL privacyUrl = null;
        try {
            privacyUrl = new URL(GameEngineController.getContext().getString(R.string.privacy_URL));
        } catch (MalformedURLException e) {
            KievanLog.google("AdsController -> requestConsent() ERROR: " + e);
        }

        // The ad-free option is offered only while getAdsDisabled returns false.
        if (InAppShopController.getInstance().getAdsDisabled()) {
            form = new ConsentForm.Builder(context,  privacyUrl)
                    .withListener(getConsentForm())
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .build();
        } else {
            form = new ConsentForm.Builder(context, privacyUrl)
                    .withListener(getConsentForm())
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .withAdFreeOption()
                    .build();
        }
        form.load();
    }

    private ConsentFormListener getConsentForm() {
        return new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                KievanLog.google("AdsController -> requestConsent() -> onConsentFormLoaded");
                showForm();
            }

            @Override
            public void onConsentFormOpened() {
                KievanLog.google("AdsController -> requestConsent() -> onConsentFormOpened");
            }

            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                KievanLog.google("AdsController -> requestConsent() -> onConsentFormClosed");
                // Choosing ad free stores non-personalised ads and starts the ADS purchase;
                // otherwise the chosen status is stored, with UNKNOWN treated as non-personalised.
                if (userPrefersAdFree) {
                    KievanLog.google("AdsController -> requestConsent() -> User prefers AdFree");
                    UserSettingsController.setTurnOffPersonalizedAds(true);
                    UserSettingsController.storeUserSettings();
                    GameEngineController.getBase().buyInAppShopProduct(InAppPurchaseType.ADS, null);
                } else {
                    KievanLog.google("AdsController -> requestConsent() -> Requesting consent again");

                    switch (consentStatus) {
                        case PERSONALIZED:
                            UserSettingsController.setTurnOffPersonalizedAds(false);
                            UserSettingsController.storeUserSettings();
                            break;
                        case NON_PERSONALIZED:
                        case UNKNOWN:
                            UserSettingsController.setTurnOffPersonalizedAds(true);
                            UserSettingsController.storeUserSettings();
                            break;
                    }
                }
                // Set on every close, whatever the choice, so isInitialised can turn true; the
                // settings screen then receives the new status.
                consentUpdate = true;

                UpdatesListener.updateFrag(UserSettingsActivity.class, consentStatus);
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                consentUpdate = true;
                KievanLog.google("AdsController -> requestConsent() -> onConsentFormError. Error - " + errorDescription);
            }
        };
    }

    /**
     * An npa extra of "1" asks AdMob for non-personalised ads.
     */
    private static Bundle getNonPersonalizedAdsBundle() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }

    /**
     * Besides building a new request, pushes the stored choice to the consent SDK and the AppLovin
     * consent flag, so every request keeps both SDKs in line. Example: turnOffPersonalizedAds true
     * gives NON_PERSONALIZED, AppLovin consent false, and a request carrying the npa bundle.
     */
    public static AdRequest getBuilder() {

        AdRequest.Builder builder;
        if (!UserSettingsController.isTurnOffPersonalizedAds()) {
            ConsentInformation.getInstance(GameEngineController.getContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
            AppLovinPrivacySettings.setHasUserConsent(true, GameEngineController.getContext());
            builder = new AdRequest.Builder();
        } else {
            ConsentInformation.getInstance(GameEngineController.getContext()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
            AppLovinPrivacySettings.setHasUserConsent(false, GameEngineController.getContext());
            builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle());
        }

        return builder.build();
    }

    /**
     * Shows the loaded form on the current activity. A null context rebuilds the form; a finishing
     * activity or Map3DActivity defers through showFormLater. The cast requires the context to be
     * an AppCompatActivity. BadTokenException is logged, with no retry.
     */
    private void showForm() {
        Context context = GameEngineController.getContext();
        if (form == null) {
            KievanLog.google("AdsController -> showForm() Consent form is null");
        }
        if (form != null) {
            try {
                if (context == null) {
                    KievanLog.google("AdsController -> showForm() context == null, requestConsent again");
                    requestConsent();
                } else if (!((AppCompatActivity) context).isFinishing()) {
                    KievanLog.google("AdsController -> showForm() Showing consent form");
                    // The form is never shown over Map3DActivity; it is shown once another
                    // screen is open.
                    if (!(context instanceof Map3DActivity))
                        form.show();
                    else
                        showFormLater();
                } else {
                    showFormLater();
                }
            } catch (WindowManager.BadTokenException e) {
                KievanLog.error("AdsController -> showForm() Error: " + e);
                KievanLog.google("AdsController -> showForm() Error: " + e);
            }
        } else {
            KievanLog.google("AdsController -> showForm() Not Showing consent form");
        }
    }

    /**
     * The form is built again with the screen then open, since a form is shown over the screen
     * it was built with.
     */
    private void showFormLater() {
        TimerController.postDelayed(() -> {
            // After a reset this instance is stale, so its pending retry stops.
            if (ourInstance != this) {
                return;
            }
            // Polls every three seconds while Map3DActivity is the context, then rebuilds the form
            // on the new screen.
            if (GameEngineController.getContext() instanceof Map3DActivity) {
                showFormLater();
            } else {
                requestConsent();
            }
        }, 3000);
    }
}
