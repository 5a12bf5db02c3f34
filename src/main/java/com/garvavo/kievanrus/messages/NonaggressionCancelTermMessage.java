/*
 * Shows a military message about a non-aggression treaty term with one country, and wires its
 * treaty button to the next diplomacy step. The constructor stamps the current calendar date and
 * the country's id and name, with no decision yet. On each bind, manageLayout reads the country's
 * DiplomacyAssets. It then either hides the button or attaches a single-click listener that picks
 * one of three actions from the asset's state.
 */
package com.garvavo.kievanrus.messages;

import android.view.View;
import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ShowDialogs;
import com.garvavo.kievanrus.widgets.OpenSansButton;

public class NonaggressionCancelTermMessage extends Message {

    public NonaggressionCancelTermMessage() {
    }

    public NonaggressionCancelTermMessage(Country country) {
        category = MessageCategory.MILITARY;
        type = MessageType.NONAGGRESSION_CANCEL_TERM;
        date = CalendarController.getInstance().getCurrentDate().getTime();
        countryId = country.getId();
        countryName = country.getName();
        decision = DecisionType.NONE;
    }

    @Override
    public void manageLayout(final LinearLayout itemLayout, final MessagesAdapter adapter) {
        OpenSansButton button = itemLayout.findViewById(R.id.treaty);
        // The asset is fetched once per bind and captured by the listener, whose checks read its
        // fields again at click time.
        final DiplomacyAssets asset = DiplomacyController.getInstance().getDiplomacyAsset(countryId);

        // A running treaty with no pending request leaves nothing to do, so the button is hidden.
        // For example, term 5 with request days 0 hides it, while term 5 with request days 3 keeps
        // it.
        if (asset.getPeaceTreatyTerm() > 0 && asset.getPeaceTreatyRequestDays() == 0) {
            button.setVisibility(View.GONE);
        } else {
            button.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    // Order matters here. An embassy that is absent (hasEmbassy 0) or still being
                    // built (1 with build days left) wins first and shows the build-embassy dialog
                    // before any treaty action is considered.
                    if ((asset.getHasEmbassy() == 0) || (asset.getHasEmbassy() == 1 && asset.getEmbassyBuildDays() > 0)) {
                        ShowDialogs.firstBuildEmbassy(countryId);
                    } else if (asset.getPeaceTreatyRequestDays() > 0) {
                        // A pending request is offered for instant completion through an
                        // INSTANT_BUILD event on this country's diplomacy asset.
                        GameEngineController.onEvent(EventType.INSTANT_BUILD, new BundleUtil()
                                .type(MilitaryActionType.DIPLOMACY_ASSET.name())
                                .id(countryId).get());
                    } else if (asset.getPeaceTreatyTerm() == 0) {
                        // A new treaty is started only when there is no term and no pending
                        // request. A click that matches none of the three branches does nothing.
                        GameEngineController.onEvent(EventType.DIPLOMACY_TREATY, new BundleUtil()
                                .id(countryId).get()
                        );
                    }
                }
            });
        }
    }
}
