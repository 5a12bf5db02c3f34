package com.garvavo.kievanrus.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that lets one click through and drops the clicks that follow it too quickly,
 * across all its instances, so a double tap cannot open a screen or pay twice.
 */
public abstract class OnOneClickListener implements View.OnClickListener {

    private static final long CLICK_INTERVAL = 600;
    private static final long LONG_BLOCK = 1000;

    private static volatile long blockedUntil;
    private static volatile boolean clicksDisabled;

    /**
     * Set for the buttons of a screen that disables the other clicks while it is shown.
     */
    private final boolean ignoreDisabledClicks;

    public OnOneClickListener() {
        this(false);
    }

    public OnOneClickListener(boolean ignoreDisabledClicks) {
        this.ignoreDisabledClicks = ignoreDisabledClicks;
    }

    public abstract void onOneClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if ((clicksDisabled && !ignoreDisabledClicks) || now < blockedUntil) {
            return;
        }
        blockedUntil = now + CLICK_INTERVAL;
        onOneClick(v);
    }

    /**
     * Lets the next click through at once.
     */
    protected void reset() {
        blockedUntil = 0;
    }

    /**
     * Lets clicks through again once the interval from now has passed.
     */
    protected void delayedReset() {
        blockedUntil = SystemClock.elapsedRealtime() + CLICK_INTERVAL;
    }

    /**
     * Counts as a click made now, so the clicks of the next interval are dropped.
     */
    public static void globalClick() {
        globalClick(false);
    }

    /**
     * With longBlock the clicks are dropped for a further second.
     */
    public static void globalClick(boolean longBlock) {
        blockedUntil = SystemClock.elapsedRealtime() + CLICK_INTERVAL + (longBlock ? LONG_BLOCK : 0);
    }

    public static void disableClicks() {
        clicksDisabled = true;
    }

    public static void enableClicks() {
        clicksDisabled = false;
    }
}
