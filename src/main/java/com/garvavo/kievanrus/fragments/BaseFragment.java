package com.garvavo.kievanrus.fragments;

import androidx.fragment.app.Fragment;

import com.garvavo.kievanrus.utils.UpdatesListener;

/**
 * Base of the game's screen fragments. A fragment is registered with UpdatesListener while it is
 * started, so the update interfaces it implements (OnDayChanged, RelationsUpdated, ...) are called
 * only while it is on screen.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        // Paired with UpdatesListener.remove in onStop.
        UpdatesListener.add(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        UpdatesListener.remove(this);
    }
}
