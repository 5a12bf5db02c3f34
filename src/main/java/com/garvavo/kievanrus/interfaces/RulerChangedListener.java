/*
 * Single-method callback that passes the implementer a Ruler object.
 */
package com.garvavo.kievanrus.interfaces;

import com.garvavo.kievanrus.models.Ruler;

public interface RulerChangedListener {

    void rulerChanged(Ruler r);
}
