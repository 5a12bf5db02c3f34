package com.garvavo.kievanrus.utils;

import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Builds the argument Bundles that BaseActivity.onEvent hands to its dialogs, and reads them back
 * in the dialogs. The keys are shared with dialogs that read the bundle directly: "message",
 * "messageInt", "messageTwo", "title", "resId", "type", "countryId", "idConfirm", "idNegative",
 * "isCancelable" and "Exit".
 */
public class BundleUtil {

    private static final String MESSAGE = "message";
    private static final String MESSAGE_INT = "messageInt";
    private static final String MESSAGE_TWO = "messageTwo";
    private static final String TITLE = "title";
    private static final String RES_ID = "resId";
    private static final String TYPE = "type";
    private static final String ID = "countryId";
    private static final String BOOL = "bool";
    private static final String GRAVITY = "gravity";
    private static final String YES = "yes";
    private static final String NO = "no";
    private static final String CONFIRM = "idConfirm";
    private static final String NEGATIVE = "idNegative";
    private static final String CANCELABLE = "isCancelable";
    private static final String EXIT = "Exit";

    private final Bundle bundle = new Bundle();

    /**
     * A text message. It is shown as HTML, with line breaks kept.
     */
    public BundleUtil mes(String message) {
        bundle.putString(MESSAGE, message);
        return this;
    }

    /**
     * A string resource id or, for dialogs that read "messageInt" as a number, a plain count.
     */
    public BundleUtil mes(int message) {
        bundle.putInt(MESSAGE_INT, message);
        return this;
    }

    /**
     * A further text under its own key, e.g. "productId".
     */
    public BundleUtil mes(String key, String message) {
        bundle.putString(key, message);
        return this;
    }

    public BundleUtil mesTwo(String message) {
        bundle.putString(MESSAGE_TWO, message);
        return this;
    }

    public BundleUtil mesTwo(int message) {
        bundle.putInt(MESSAGE_TWO, message);
        return this;
    }

    public BundleUtil title(String title) {
        bundle.putString(TITLE, title);
        return this;
    }

    public BundleUtil title(int title) {
        bundle.putInt(TITLE, title);
        return this;
    }

    /**
     * Header image of the dialog, a drawable id.
     */
    public BundleUtil res(int resId) {
        bundle.putInt(RES_ID, resId);
        return this;
    }

    public BundleUtil type(String type) {
        bundle.putString(TYPE, type);
        return this;
    }

    /**
     * The id of a country, colony, meeting or other object the dialog is about.
     */
    public BundleUtil id(int id) {
        bundle.putInt(ID, id);
        return this;
    }

    public BundleUtil bool(boolean bool) {
        bundle.putBoolean(BOOL, bool);
        return this;
    }

    /**
     * Left-aligned message, for long texts.
     */
    public BundleUtil gravity() {
        return gravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    public BundleUtil gravity(int gravity) {
        bundle.putInt(GRAVITY, gravity);
        return this;
    }

    /**
     * Label of the positive button, a string id.
     */
    public BundleUtil yes(int yes) {
        bundle.putInt(YES, yes);
        return this;
    }

    /**
     * Label of the negative button, a string id.
     */
    public BundleUtil no(int no) {
        bundle.putInt(NO, no);
        return this;
    }

    /**
     * Key of the positive callback kept in StorageListener.
     */
    public BundleUtil confirm(int idConfirm) {
        bundle.putInt(CONFIRM, idConfirm);
        return this;
    }

    /**
     * Key of the negative callback kept in StorageListener.
     */
    public BundleUtil negate(int idNegative) {
        bundle.putInt(NEGATIVE, idNegative);
        return this;
    }

    public BundleUtil isCancelable(boolean cancelable) {
        bundle.putBoolean(CANCELABLE, cancelable);
        return this;
    }

    /**
     * Makes BaseActivity show the dialog even when one of its kind is already open.
     */
    public BundleUtil exit() {
        bundle.putBoolean(EXIT, true);
        return this;
    }

    public BundleUtil put(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public BundleUtil put(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public BundleUtil put(String key, long value) {
        bundle.putLong(key, value);
        return this;
    }

    public Bundle get() {
        return bundle;
    }

    public static int getCountyId(Bundle bundle) {
        return bundle.getInt(ID, -1);
    }

    public static String getType(Bundle bundle) {
        return bundle.getString(TYPE);
    }

    public static boolean isBool(Bundle bundle) {
        return bundle.getBoolean(BOOL);
    }

    /**
     * "message" wins over "messageInt". Without either the view keeps its text.
     */
    public static void setMessage(TextView textView, Bundle bundle) {
        if (bundle.containsKey(MESSAGE)) {
            setText(textView, bundle.get(MESSAGE));
        } else if (bundle.containsKey(MESSAGE_INT)) {
            setText(textView, bundle.get(MESSAGE_INT));
        }
    }

    public static void setMessageTwo(TextView textView, Bundle bundle) {
        setText(textView, bundle.get(MESSAGE_TWO));
    }

    public static void setTitle(TextView textView, Bundle bundle) {
        setText(textView, bundle.get(TITLE));
    }

    public static void setGravity(TextView textView, Bundle bundle) {
        if (bundle.containsKey(GRAVITY)) {
            textView.setGravity(bundle.getInt(GRAVITY));
        }
    }

    public static void setYes(TextView button, Bundle bundle) {
        if (bundle.containsKey(YES)) {
            button.setText(bundle.getInt(YES));
        }
    }

    public static void setNo(TextView button, Bundle bundle) {
        if (bundle.containsKey(NO)) {
            button.setText(bundle.getInt(NO));
        }
    }

    /**
     * A number is a string id; any other value is HTML text. Null leaves the view as it is.
     */
    private static void setText(TextView textView, Object value) {
        if (value instanceof Integer) {
            textView.setText((Integer) value);
        } else if (value != null) {
            textView.setText(Html.fromHtml(value.toString().replace("\n", "<br>")));
        }
    }
}
