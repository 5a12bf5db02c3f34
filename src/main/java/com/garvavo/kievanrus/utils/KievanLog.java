/*
 * Static logging helpers that prefix a message with a category tag, append the calling thread's
 * name, record it in the Firebase Crashlytics log and then pass the same text to log.
 * getJumpMethod builds a caller-to-callee description from the current stack trace.
 */
package com.garvavo.kievanrus.utils;

import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garvavo.kievanrus.controllers.GameEngineController;

public class KievanLog {

    public static void log(String log) {}

    public static void error(String log) {
        // The result looks like "ERROR: save failed(main)", with no space between the message and
        // the thread name in parentheses.
        String toLog = "ERROR: " + log + "(" + Thread.currentThread().getName() + ")";
        FirebaseCrashlytics.getInstance().log(toLog);
    }

    public static void user(String log) {
        String toLog = "USER: " + log + "(" + Thread.currentThread().getName() + ")";
        FirebaseCrashlytics.getInstance().log(toLog);
        KievanLog.log("Crashlytics " + toLog);
    }

    public static void main(String log) {
        String toLog = "MAIN: " + log + "(" + Thread.currentThread().getName() + ")";
        FirebaseCrashlytics.getInstance().log(toLog);
        KievanLog.log("Crashlytics " + toLog);
    }

    public static void timer(String log) {
        String toLog = "TIMER: " + log + "(" + Thread.currentThread().getName() + ")";
        FirebaseCrashlytics.getInstance().log(toLog);
        KievanLog.log("Crashlytics " + toLog);
    }

    public static void google(String log) {
        String toLog = "GOOGLE SERVICES: " + log + "(" + Thread.currentThread().getName() + ")";
        FirebaseCrashlytics.getInstance().log(toLog);
        KievanLog.log("Crashlytics " + toLog);
    }

    public static void toast(String log) {
        String toLog = "Toast: " + log;
        KievanLog.log(toLog);
    }

    private static void showToast(String log) {
        Toast.makeText(GameEngineController.getContext(), log, Toast.LENGTH_LONG).show();
    }

    /**
     * Frame indices count from the top of the captured stack, so frame 5 is one level above the
     * frame 4 read by getCurrentMethod. Both only line up when reached through getJumpMethod, and
     * adding or removing a wrapper call shifts them.
     */
    private static String getPrevMethod() {
        StackTraceElement[] solutionPath = Thread.currentThread().getStackTrace();
        return solutionPath[5].getClassName().replace("com.garvavo.kievanrus.", "") + " -> " +
                solutionPath[5].getMethodName() + "(" + solutionPath[5].getLineNumber() + ")";
    }

    private static String getCurrentMethod() {
        StackTraceElement[] solutionPath = Thread.currentThread().getStackTrace();
        return solutionPath[4].getClassName().replace("com.garvavo.kievanrus.", "") + " -> " +
                solutionPath[4].getMethodName() + "(" + solutionPath[4].getLineNumber() + ")";
    }

    public static String getJumpMethod() {
        return "Jump " + getPrevMethod() + " TO: " + getCurrentMethod();
    }
}
