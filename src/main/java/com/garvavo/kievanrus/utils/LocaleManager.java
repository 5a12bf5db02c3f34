/*
 * Picks the app language from a stored preference, falling back to the device language, and
 * applies it either by building a new context or by updating resources with that locale. setLocale
 * reads the stored choice and returns the adjusted context, and changeLocale applies and stores a
 * new one. getLocaleStringResource reads one string in any locale without changing the current
 * one.
 */
package com.garvavo.kievanrus.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.garvavo.kievanrus.controllers.GameEngineController;

import java.util.Locale;

public class LocaleManager {

    public static Context setLocale(Context context) {
        return updateResources(context, getLanguage(context));
    }

    /**
     * The context returned by updateResources is not kept here. What lasts is the new default
     * Locale and the stored preference, which later setLocale calls read.
     */
    public static void changeLocale(String lang) {
        Context context = GameEngineController.getContext();
        updateResources(context, lang);
        setLanguage(context, lang);
    }

    public static String getLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
        // With nothing stored, the device's default language code, such as "en", is returned.
        return prefs.getString("Locale", Locale.getDefault().getLanguage());
    }

    private static void setLanguage(Context context, String lang) {
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE).edit();
        // apply() writes to disk asynchronously, but the in-memory preference is updated at once,
        // so an immediate getLanguage already sees the new value.
        editor.putString("Locale", lang).apply();
    }

    //set the given language as default locale and apply it to the context's resources
    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources res = context.getResources();
        // On the newer path the locale is set on a copy, so the resources' own configuration is
        // untouched and a fresh context carries the locale. Older versions update the shared
        // resources in place and return the same context.
        Configuration config = new Configuration(res.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        } else {
            config.locale = locale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        KievanLog.log("LocaleManager -> updateResources() curent locale = " + locale);
        return context;
    }


    public static String getLocaleStringResource(Locale requestedLocale, int resourceId, Context context) {
        String result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // use latest api
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(requestedLocale);
            result = context.createConfigurationContext(config).getText(resourceId).toString();
        } else { // support older android versions
            Resources resources = context.getResources();
            Configuration conf = resources.getConfiguration();
            // Older versions have no per-locale context, so the shared configuration is switched,
            // read and switched back; restoring the saved locale keeps later lookups in the
            // original language.
            Locale savedLocale = conf.locale;
            conf.locale = requestedLocale;
            resources.updateConfiguration(conf, null);

            // retrieve resources from desired locale
            result = resources.getString(resourceId);

            // restore original locale
            conf.locale = savedLocale;
            resources.updateConfiguration(conf, null);
        }

        return result;
    }
}
