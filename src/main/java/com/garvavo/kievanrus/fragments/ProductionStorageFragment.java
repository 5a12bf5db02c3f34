/*
 * Shows storage types in a two-column grid with a margin on every side. Taps become STORAGE or
 * EVENT_STORAGE_INFO game-engine events keyed by the type's enum name. It also takes over the
 * activity's shared info button, making it visible and pointing it at a BASE_INFO event with the
 * storage info text. The grid is redrawn on resume through storageUpdated.
 */
package com.garvavo.kievanrus.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.StorageAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.StorageType;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;

public class ProductionStorageFragment extends BaseFragment implements StorageAdapter.OnClickListener {

    private StorageAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);
        RecyclerView mRecView = view.findViewById(R.id.emptyRecView);
        // Resources are read through the engine's context, not the fragment's own.
        Context context = GameEngineController.getContext();
        // getDimension returns pixels for the current density as a float, and the cast drops the
        // fraction; for example, 12.75 px becomes 12.
        int margin = (int) context.getResources().getDimension(R.dimen.margin_8_dp);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mRecView.getLayoutParams();
        // This edits the existing params object in place, before the first layout pass, and
        // applies the same margin to all four sides.
        layoutParams.setMargins(margin, margin, margin, margin);
        adapter = new StorageAdapter(getContext(), this);
        mRecView.setAdapter(adapter);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        layoutManager.setAutoMeasureEnabled(false);
        mRecView.setLayoutManager(layoutManager);
        // The info button belongs to the activity's layout, not this fragment's view, so it is
        // found through getActivity() and keeps this listener after the fragment's own view goes
        // away.
        ImageView infoButton = getActivity().findViewById(R.id.infoMainButton);
        infoButton.setVisibility(View.VISIBLE);
        infoButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                // The message is passed as a string resource id inside the bundle.
                GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil().mes(R.string.info_storage).gravity().get());
            }
        });
        return view;
    }

    private void showStorageDialog(StorageType type) {
        GameEngineController.onEvent(EventType.STORAGE, new BundleUtil().type(type.name()).get());
    }

    private void showStorageInfoDialog(StorageType type) {
        GameEngineController.onEvent(EventType.EVENT_STORAGE_INFO, new BundleUtil().type(type.name()).get());
    }

    @Override
    public void storageItemClicked(StorageType type) {
        showStorageDialog(type);
    }

    @Override
    public void storageInfoClicked(StorageType type) {
        showStorageInfoDialog(type);
    }

    @Override
    public void onResume() {
        super.onResume();
        storageUpdated();
    }

    public void storageUpdated() {
        if (adapter != null) {
           // This is posted through the activity. It is skipped until onCreateView has created the
           // adapter.
           getActivity().runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }
}
