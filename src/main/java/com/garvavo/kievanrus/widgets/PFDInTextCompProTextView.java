/*
 * A text view that, once the base view is built from XML, hands itself and its attributes to
 * PFDInTextCompProUtils.applyCustomFont.
 */
package com.garvavo.kievanrus.widgets;

import android.content.Context;
import androidx.appcompat.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.garvavo.kievanrus.utils.PFDInTextCompProUtils;

public class PFDInTextCompProTextView extends AppCompatTextView {

	public PFDInTextCompProTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		PFDInTextCompProUtils.applyCustomFont(this, context, attrs);
	}

	public PFDInTextCompProTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// Repeats the two-argument constructor's font call, so inflation with a default style also
		// gets the font.
		PFDInTextCompProUtils.applyCustomFont(this, context, attrs);
	}
}
