/*
 * Shows the storages in a two-column grid and turns adapter clicks into engine events. The
 * activity passes itself to StorageAdapter as the click listener. An item click posts a STORAGE
 * event that names the type, and an info click posts EVENT_INFO with that type's capacity taken
 * from StorageController. storageUpdated redraws the whole grid; it also runs on each resume, so
 * the amounts shown follow changes made while the screen was away.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.StorageAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.StorageController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.StorageType;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;

public class StorageActivity extends BaseActivity implements StorageAdapter.OnClickListener {

    /**
     * Null until onCreate sets it, which is why storageUpdated checks for null.
     */
    private StorageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameEngineController.addActivityToStack(this);

        setContentView(R.layout.fragment_empty_recycler_view);

        Glide.with(this)
                .load(R.drawable.ic_storage_background)
                .into(backgroundView);

        RecyclerView mRecyclerView = findViewById(R.id.emptyRecView);

        int margins = (int) GameEngineController.getContext().getResources().getDimension(R.dimen.margin_8_dp);
        // The cast assumes the RecyclerView's parent in this layout is a FrameLayout; any other
        // parent throws ClassCastException. The cast to int truncates the dimension to whole
        // pixels.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mRecyclerView.getLayoutParams();
        lp.setMargins(margins, margins, margins, margins);

        // The activity serves as both context and click listener, so storageItemClicked and
        // storageInfoClicked are called back here.
        adapter = new StorageAdapter(this, this);
        mRecyclerView.setAdapter(adapter);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setAutoMeasureEnabled(false);
        mRecyclerView.setLayoutManager(layoutManager);

        ImageView imageView = findViewById(R.id.infoMainButton);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                        .mes(R.string.info_storage)
                        .gravity()
                        .get());
            }
        });
    }

    private void showStorageDialog(StorageType storageType) {
        // The type goes into the bundle as its enum name string.
        GameEngineController.onEvent(EventType.STORAGE, new BundleUtil()
                .type(storageType.name())
                .get());
    }

    private void showStorageInfoDialog(StorageType storageType) {
        StorageController sc = GameEngineController.getInstance().getStorageController();
        String infoText = "";
        // Each type fills its own text resource with its maximum capacity, formatted by
        // NumberHelp. A type without a case posts the initial text unchanged, and a null type
        // makes the switch throw NullPointerException.
        switch (storageType) {
            case DOMESTIC:
                infoText = getString(R.string.storage_info_food,
                        NumberHelp.get(sc.getMaxResourcesInStorages(StorageType.DOMESTIC)));
                break;
            case FOSSIL:
                infoText = getString(R.string.storage_info_resources,
                        NumberHelp.get(sc.getMaxResourcesInStorages(StorageType.FOSSIL)));
                break;
            case MILITARY:
                infoText = getString(R.string.storage_info_military,
                        NumberHelp.get(sc.getMaxResourcesInStorages(StorageType.MILITARY)));
                break;
            case GOLD:
                infoText = getString(R.string.storage_info_gold,
                        NumberHelp.get(sc.getMaxResourcesInStorages(StorageType.GOLD)));
                break;
        }

        GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil()
                .mes(infoText)
                .get());
    }

    @Override
    public void storageItemClicked(StorageType storageType) {
        showStorageDialog(storageType);
    }

    @Override
    public void storageInfoClicked(StorageType storageType) {
        showStorageInfoDialog(storageType);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the grid each time the user returns to the screen.
        storageUpdated();
    }

    public void storageUpdated() {
        if(adapter != null) {
            // Posted to the UI thread so that callers on other threads can trigger it;
            // notifyDataSetChanged rebinds every cell.
            runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }
}
