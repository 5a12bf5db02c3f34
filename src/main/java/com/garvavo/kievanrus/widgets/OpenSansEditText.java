/*
 * Numeric text fields in the custom font. A TextWatcher rewrites each change as a whole number,
 * capped at max and formatted by NumberHelp. The changing flag stops the watcher's own setText
 * from triggering another rewrite. getTextDecimal does the parsing and treats anything it cannot
 * read as zero.
 */
package com.garvavo.kievanrus.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OpenSansUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class OpenSansEditText extends TextInputEditText {

    /**
     * The cap applied on every edit. It is public, static and not final, so reassigning it changes
     * the cap for every instance.
     */
    public static BigDecimal max = new BigDecimal(999999999);

    /**
     * Set to true just before the watcher's own setText. The nested afterTextChanged call sees it,
     * resets it to false and skips reformatting.
     */
    private boolean changing;

    private TextWatcherCount textWatcherCount = new TextWatcherCount();

    public OpenSansEditText(Context context) {
        super(context);
        OpenSansUtils.applyCustomFont(this, context, null);
        addTextChangedListener(textWatcherCount);
    }

    public OpenSansEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        OpenSansUtils.applyCustomFont(this, context, attrs);
        addTextChangedListener(textWatcherCount);
    }

    public OpenSansEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        OpenSansUtils.applyCustomFont(this, context, attrs);
        addTextChangedListener(textWatcherCount);
    }

    /**
     * Resetting the same text runs it through the watcher again, which can shorten it. The
     * selection is then clamped: for example, start 6 and end 7 on text that shrinks to 5
     * characters become 5 and 5.
     */
    public void updateText() {
        int end = getSelectionEnd(), start = getSelectionStart();
        setText(getText().toString());
        if(length() < start) {
            start = length();
            if(start < end) end = start;
        }
        setSelection(end, start);
    }

    public BigDecimal getTextDecimal() {
        if (getText() == null) return BigDecimal.ZERO;
        String string = getText().toString();

        // Empty text, "0", a lone comma, or text containing '-', 'x' or 'o' returns zero without
        // parsing. A parse failure is logged and also gives zero.
        if (!string.isEmpty() && !string.equals("0") && !string.contains("-") && !string.equals(",") && !string.contains("x") && !string.contains("o")) {

            try {
                // (?U) makes \s match Unicode spaces too, so grouping spaces are removed.
                // HALF_DOWN rounds to an integer: "12.5" becomes 12 and "12.6" becomes 13.
                return new BigDecimal(string.replaceAll("(?U)\\s","")).setScale(0, RoundingMode.HALF_DOWN);
            } catch (NumberFormatException errorNumber) {
                KievanLog.error(KievanLog.getJumpMethod() + " error: " + errorNumber.getMessage());
            }

        }

        return BigDecimal.ZERO;
    }

    public void setDefaultTextOne(){
        setText("1");
        setSelection(1);
    }

    /**
     * Once removed, edits are no longer reformatted or capped.
     */
    public void removeWatcherCount() {
        removeTextChangedListener(textWatcherCount);
    }

    /**
     * The string form still passes through the watcher, which parses and reformats it.
     */
    public void setText(BigDecimal amount) {
        setText(String.valueOf(amount));
    }

    public class TextWatcherCount implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!changing && length() > 0) {
                changing = true;
                setText(NumberHelp.getForEditText(getTextDecimal().min(max)));
                setSelection(length());
            } else {
                changing = false;
            }
        }

    }
}
