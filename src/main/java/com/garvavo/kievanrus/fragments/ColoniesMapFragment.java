package com.garvavo.kievanrus.fragments;

/**
 * The colonies still free on the map. A tap on a colony starts its colonization through
 * ColoniesController.onColonyClicked; ColoniesController refreshes this tab when a colonization
 * starts or ends.
 */
public class ColoniesMapFragment extends ColoniesPlayerFragment {

    @Override
    protected boolean isPlayerColonies() {
        return false;
    }
}
