/*
 * Resolves localized strings and emblem bitmaps for the game. A string lookup by resource name
 * falls back to the name it was given when the lookup fails, and an overload takes its context
 * from GameEngineController. Numeric ids are mapped either to country name strings or to emblem
 * bitmaps chosen by id range.
 */
package com.garvavo.kievanrus.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.controllers.BanditsController;
import com.garvavo.kievanrus.controllers.GameEngineController;

public class ResByName {

    public static String stringByName(String name, String packageName, Context context) {
        if (context == null || packageName == null || name == null) {
            return "";
        }

        // Replaces the dotless ı with a plain i before the lookup. Only the lookup uses the
        // altered name; the failure path returns the name as it was passed in.
        String resName = name.replace("ı", "i");

        int id = context.getResources().getIdentifier(resName, "string", packageName);
        try {
            // getIdentifier returns 0 for an unknown name, and getString(0) throws, so a missing
            // resource ends in the catch below and the caller gets the raw name rather than an
            // empty string.
            return context.getResources().getString(id);
        } catch (Exception e) {
            KievanLog.error("Failure to get string '" + resName + "' id. " + e);
            return name;
        }
    }

    public static String stringByName(String name) {
        Context context = GameEngineController.getContext();
        return stringByName(name, context.getPackageName(), context);
    }

    public static String stringById(int id) {
        return GameEngineController.getString(CountryConstants.namesId[id]);
    }

    public static Bitmap countryEmblemById(int id) {
        // Ids from 1000 up are bandit emblems, ids from 300 to 999 all share emblem 75 (e.g. 450
        // gives emblem 75), and anything lower is used as the emblem index directly.
        if (id >= 1000) {
            return BanditsController.getInstance().getBanditsEmblemById(id);
        } else if (id >= 300) {
            return GameEngineController.getDisplayMetrics().getBitmapEmblem(75);
        }
        return GameEngineController.getDisplayMetrics().getBitmapEmblem(id);
    }
}
