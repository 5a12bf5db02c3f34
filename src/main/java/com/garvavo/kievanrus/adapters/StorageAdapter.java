/*
 * Shows the four storage kinds as upgradable rows and forwards taps to the owner or to the game
 * engine. Each bind reads the Storage from the engine's StorageController, so a row reflects the
 * state at bind time. While an upgrade is pending, the row shows the finish date and an
 * instant-build button. Taps on the icon or the round either ask the OnClickListener to upgrade
 * or, during an upgrade, post INSTANT_BUILD with the storage type name; the info button always
 * goes to storageInfoClicked.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.StorageController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.StorageType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.Storage;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;

public class StorageAdapter extends RecyclerView.Adapter<StorageAdapter.ViewHolder> {

    /**
     * Fixed row order: fossil, domestic, military, gold. getItemCount reports the size of this
     * list.
     */
    private static final ArrayList<StorageType> menuItemTypes = new ArrayList<>();

    static {
        menuItemTypes.add(StorageType.FOSSIL);
        menuItemTypes.add(StorageType.DOMESTIC);
        menuItemTypes.add(StorageType.MILITARY);
        menuItemTypes.add(StorageType.GOLD);
    }

    private LayoutInflater mInflater;
    private OnClickListener mListener;

    public StorageAdapter(Context context, OnClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        View view = mInflater.inflate(R.layout.rv_item_build_round, parent, false);
        return new StorageAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StorageAdapter.ViewHolder holder, int position) {
        final StorageType type = menuItemTypes.get(position);
        // Storage is read on each bind from the controller; the adapter holds no storage state
        // itself.
        final StorageController controller = GameEngineController.getInstance().getStorageController();
        final Storage storage = controller.getStorage(type);

        holder.buildTypeIcon.setImageResource(IconFactory.getStorage(type));
        holder.storageTitle.setText(StringsFactory.getStorage(type));

        int levelToShow;
        // While an upgrade is running, the shown level is one below getStorageLevel, so level 3
        // with 2 days left shows 2. With 0 days left it shows 3.
        if (storage.getDaysToUpgrade() > 0) {
            levelToShow = storage.getStorageLevel() - 1;
        } else {
            levelToShow = storage.getStorageLevel();
        }
        holder.buildCountTwo.setText(String.valueOf(levelToShow));

        // Both branches set visibility so that a recycled holder does not keep the timer or the
        // button from another row.
        if (storage.getDaysToUpgrade() > 0) {
            holder.buildTime.setText(controller.getEndDate(type));
            holder.buildTime.setVisibility(View.VISIBLE);
            holder.buildInstantButton.setVisibility(View.VISIBLE);
        } else {
            holder.buildTime.setVisibility(View.GONE);
            holder.buildInstantButton.setVisibility(View.GONE);
        }

        // One listener serves both the icon and the round. With zero days left it requests an
        // upgrade through mListener; otherwise it acts like the instant-build button. It reads the
        // storage captured at this bind.
        OnOneClickListener buildClickListener = new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                if (storage.getDaysToUpgrade() == 0) {
                    mListener.storageItemClicked(type);
                } else {
                    // The event carries the storage type by its enum name.
                    Bundle bundle = new BundleUtil().type(type.name()).get();
                    GameEngineController.onEvent(EventType.INSTANT_BUILD, bundle);
                }
            }
        };
        holder.buildTypeIcon.setOnClickListener(buildClickListener);
        holder.buildRound.setOnClickListener(buildClickListener);

        holder.buildInstantButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                Bundle bundle = new BundleUtil().type(type.name()).get();
                GameEngineController.onEvent(EventType.INSTANT_BUILD, bundle);
            }
        });

        // Info is available whatever the upgrade state.
        holder.infoButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                mListener.storageInfoClicked(type);
            }
        });
    }

    @Override
    public int getItemCount() {
        return menuItemTypes.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView buildTypeIcon;
        ImageView infoButton;
        OpenSansTextView storageTitle;
        OpenSansTextView buildCountTwo;
        OpenSansTextView buildTime;
        ImageView buildInstantButton, buildRound;

        public ViewHolder(View itemView) {
            super(itemView);
            buildTypeIcon = itemView.findViewById(R.id.buildTypeIcon);
            infoButton = itemView.findViewById(R.id.infoButton);
            storageTitle = itemView.findViewById(R.id.storageTitle);
            buildCountTwo = itemView.findViewById(R.id.buildCountTwo);
            buildTime = itemView.findViewById(R.id.buildTime);
            buildInstantButton = itemView.findViewById(R.id.buildInstantButton);
            buildRound = itemView.findViewById(R.id.buildRound);
            // Title and level are made visible once at creation; binding never hides them.
            storageTitle.setVisibility(View.VISIBLE);
            buildCountTwo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Implemented by the owner to handle an upgrade request and an info request for one storage
     * type.
     */
    public interface OnClickListener {
        void storageItemClicked(StorageType type);

        void storageInfoClicked(StorageType type);
    }
}
