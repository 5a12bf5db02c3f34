package com.garvavo.kievanrus.interfaces;

import com.garvavo.kievanrus.enums.CampaignItemType;

/**
 * Listener for a change of the campaign filter; it receives the selected item type.
 */
public interface CampaignFilterItemUpdated {
    void campaignItemChanged(CampaignItemType selectedItem);
}
