// Stand-in for the Google Mobile Ads Consent SDK's ConsentForm: no form is served here, so a
// load reports an error, unless a test called fillNextLoad(answer, prefersAdFree); then the next
// form loads, and showing it opens it and closes it with that answer.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {

    private static ConsentStatus nextAnswer;
    private static boolean nextPrefersAdFree;

    private final Context context;
    private final ConsentFormListener listener;
    private final boolean adFreeOption;
    private ConsentStatus answer;
    private boolean prefersAdFree;
    private boolean loaded;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        adFreeOption = builder.adFreeOption;
    }

    /** Test hook: the next form loads, and the user answers it like this. */
    public static synchronized void fillNextLoad(ConsentStatus answer, boolean prefersAdFree) {
        nextAnswer = answer;
        nextPrefersAdFree = prefersAdFree;
    }

    public void load() {
        synchronized (ConsentForm.class) {
            answer = nextAnswer;
            prefersAdFree = nextPrefersAdFree && adFreeOption;
            nextAnswer = null;
        }
        post(() -> {
            if (answer == null) {
                listener.onConsentFormError("No consent form is served here");
            } else {
                loaded = true;
                listener.onConsentFormLoaded();
            }
        });
    }

    /** Opens the loaded form; its answer closes it and is stored as the consent status. */
    public void show() {
        post(() -> {
            if (!loaded) {
                listener.onConsentFormError("Consent form is not ready to be displayed.");
                return;
            }
            loaded = false;
            listener.onConsentFormOpened();
            ConsentInformation.getInstance(context).setConsentStatus(answer);
            listener.onConsentFormClosed(answer, prefersAdFree);
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener = new ConsentFormListener() {
        };
        private boolean adFreeOption;

        public Builder(Context context, URL privacyPolicyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public Builder withAdFreeOption() {
            adFreeOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
