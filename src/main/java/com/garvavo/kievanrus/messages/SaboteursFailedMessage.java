/*
 * Fills the report of a failed sabotage. Dead saboteurs are always shown. When cost is zero or
 * more, the survivors and the compensation are shown too; a negative cost hides those rows
 * instead.
 */
package com.garvavo.kievanrus.messages;

import android.view.View;
import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

public class SaboteursFailedMessage extends Message {

    @Override
    public void manageLayout(final LinearLayout itemLayout, final MessagesAdapter adapter) {
        OpenSansTextView deadSaboteurs = itemLayout.findViewById(R.id.deadSaboteurs);
        if (deadSaboteurs != null) {
            // Counts use French digit grouping, which separates thousands with a space, e.g. 12345
            // shows as "12 345".
            deadSaboteurs.setText(NumberFormat.getNumberInstance(Locale.FRANCE)
                    .format(dead));
        }
        // A cost of zero still counts as present, so only a negative cost takes the hiding branch.
        if (cost.compareTo(BigDecimal.ZERO) >= 0) {
            OpenSansTextView aliveSaboteurs = itemLayout.findViewById(R.id.aliveSaboteurs);
            if (aliveSaboteurs != null) {
                aliveSaboteurs.setText(NumberFormat.getNumberInstance(Locale.FRANCE)
                        .format(saved));
            }
            OpenSansTextView compensation = itemLayout.findViewById(R.id.compensation);
            if (compensation != null) {
                // Compensation is truncated to a whole number before NumberHelp formats it.
                compensation.setText(NumberHelp.get(cost.toBigInteger()));
            }
        } else {
            // These lookups have no null checks, so the layout must contain all six views.
            itemLayout.findViewById(R.id.containerCostText).setVisibility(View.GONE);
            itemLayout.findViewById(R.id.containerCostValue).setVisibility(View.GONE);
            itemLayout.findViewById(R.id.tvInfluence).setVisibility(View.GONE);
            itemLayout.findViewById(R.id.aliveSaboteursText).setVisibility(View.GONE);
            itemLayout.findViewById(R.id.aliveSaboteurs).setVisibility(View.GONE);
            itemLayout.findViewById(R.id.aliveIcon).setVisibility(View.GONE);
        }
    }
}
