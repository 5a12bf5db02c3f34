package com.garvavo.kievanrus;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Lets AbsSpinner run its own code, as on a device (Robolectric's default shadow calls the
 * item-selected listener at once on every setSelection, even to the position already selected).
 */
@Implements(AbsSpinner.class)
public class RealAbsSpinner extends ShadowAdapterView {
}
