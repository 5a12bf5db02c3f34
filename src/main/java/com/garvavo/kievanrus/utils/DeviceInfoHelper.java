/*
 * Builds an upper-case device name from the platform's manufacturer and model fields.
 */
package com.garvavo.kievanrus.utils;

import android.os.Build;

import java.util.Locale;

public class DeviceInfoHelper {

    /**
     * Manufacturer and model in upper case, e.g. "SAMSUNG SM-T110".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // A model that already starts with the manufacturer, ignoring case, is used alone, so the
        // name is not doubled.
        String name = model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))
                ? model : manufacturer + " " + model;
        return name.toUpperCase(Locale.US);
    }
}
