/*
 * Builds a seven-row draft list: six fixed army unit rows followed by one maintenance row whose
 * binding is handed to MaintenanceAdapterPart. Each unit row shows the unit's icon, a sea or
 * ground badge, its title and the player's current count of that unit, read from the PlayerCountry
 * singleton at bind time. Tapping a row calls the OnClickListener given to the constructor, the
 * info button raises a DRAFT_INFO event, and a warship row without sea access raises an
 * explanatory message instead. Every click handler first checks the shared DraftActivity.isClicked
 * flag and returns early while it is set.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.DraftActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;

/**
 * Row positions map straight onto menuItemTypes, so position n shows menuItemTypes.get(n) and
 * position menuItemTypes.size() is the maintenance row.
 */
public class DraftMercenariesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnClickListener {
        public void buildUnitClicked(ArmyUnitType type);
    }

    /**
     * The order here fixes the on-screen order; getItemViewType relies on exactly six entries, so
     * adding or removing a unit also needs the threshold 6 changed there.
     */
    private static final ArrayList<ArmyUnitType> menuItemTypes;
    static {
        menuItemTypes = new ArrayList<>();

        menuItemTypes.add(ArmyUnitType.SWORDSMAN);
        menuItemTypes.add(ArmyUnitType.SPEARMAN);
        menuItemTypes.add(ArmyUnitType.ARCHER);
        menuItemTypes.add(ArmyUnitType.HORSEMAN);
        menuItemTypes.add(ArmyUnitType.SIEGE_WEAPON);
        menuItemTypes.add(ArmyUnitType.WARSHIP);
    }

    private LayoutInflater mInflater;
    private OnClickListener mListener;

    /**
     * The listener is stored and invoked from unit row clicks only; the info button and the
     * no-sea-access warship row never reach it.
     */
    public DraftMercenariesAdapter(Context context, OnClickListener listener) {
        this.mInflater = LayoutInflater.from(context);
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 is the maintenance row, as decided by getItemViewType.
        if(viewType == 1){
            //custom layout that shows the maintenance button
            View view = mInflater.inflate(R.layout.rv_item_draft_maintenance, parent, false);
            MaintenanceAdapterPart.ViewHolderMaintenance vh = new MaintenanceAdapterPart.ViewHolderMaintenance(view);
            // The button label is set through TimerController about 100 ms later rather than right
            // away, so it runs after this holder has already been returned.
            TimerController.postDelayed(()->vh.maintenanceButton.setText(R.string.desertion_pay),100);
            return vh;
        }
        View view = mInflater.inflate(R.layout.rv_item_draft_mercenaries, parent, false);
        // On API 19 and below the row height is forced from the parent's height, for example a 900
        // px parent gives 900 / 2.8 = 321 px under the "ar" locale and 900 / 3 = 300 px otherwise.
        if (Build.VERSION.SDK_INT <= 19){
            RelativeLayout baseLayout = (RelativeLayout) view.findViewById(R.id.baseLayout);
            String curentLocale = GameEngineController.getString(R.string.curent_locale);
            if (curentLocale.equals("ar")){
                baseLayout.getLayoutParams().height =(int) ((double) parent.getHeight()/2.8);
            } else {
                baseLayout.getLayoutParams().height = parent.getHeight()/3;
            }
        }
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    //unit rows use type 0, the trailing maintenance row uses type 1
    @Override
    public int getItemViewType(int position) {
        // With six unit types, positions 0 to 5 are unit rows and position 6, the last of the
        // seven counted by getItemCount, is the maintenance row.
        if (position < 6) {
            return 0;
        }
        return 1;
    }

    //the maintenance part is always the last element in the list
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The branch uses the holder's own view type, which matches the holder class created in
        // onCreateViewHolder, so each cast below is to the class built for that type.
        int pos = holder.getItemViewType();
        switch (pos) {
            case 0:
                onBindDraftViewHolder((ViewHolder) holder, position);
                break;
            case 1:
                MaintenanceAdapterPart.onBindViewHolder((MaintenanceAdapterPart.ViewHolderMaintenance) holder);
                break;
            default:
                break;
        }
    }

    /**
     * The row index is used directly as an index into menuItemTypes, so it must be below six; row
     * 6 is never sent here because its view type is 1.
     */
    public void onBindDraftViewHolder(ViewHolder viewHolder, int row) {
        final ArmyUnitType type = menuItemTypes.get(row);

        viewHolder.draftTypeIcon.setImageResource(IconFactory.getResourceAttack(type));
        // Only WARSHIP gets the sea badge; all other types share the ground badge.
        if (type == ArmyUnitType.WARSHIP) {
            viewHolder.draftTypeRound.setImageResource(R.drawable.ic_traning_sea);
        } else {
            viewHolder.draftTypeRound.setImageResource(R.drawable.ic_traning_ground);
        }
        viewHolder.tvBottom.setText(StringsFactory.getDraftTitle(type));

        // The info listener is reassigned on every bind, so a recycled holder always reports the
        // type of its current row.
        viewHolder.infoButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                if (DraftActivity.isClicked) {
                    return;
                }
                UpdatesListener.updateFrag(DraftActivity.class);
                GameEngineController.onEvent(EventType.DRAFT_INFO, new BundleUtil().type(type.name()).get());
            }
        });

        // A warship row without sea access is dimmed to half opacity, hides the unit count, and
        // its click shows the sea access message instead of starting a build.
        if (type == ArmyUnitType.WARSHIP && !PlayerCountry.getInstance().isSeaAccess()) {
            viewHolder.itemView.setAlpha(0.5f);
            viewHolder.unitCount.setVisibility(View.INVISIBLE);
            viewHolder.itemView.setOnClickListener(v -> {
                if (DraftActivity.isClicked) {
                    return;
                }
                UpdatesListener.updateFrag(DraftActivity.class);
                GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil().mes(R.string.countries_sea_access).get());
            });
        } else {
            // Opacity, visibility and the click listener are all reset here because RecyclerView
            // can reuse a holder that was last bound to the dimmed warship row.
            viewHolder.itemView.setAlpha(1f);
            viewHolder.unitCount.setVisibility(View.VISIBLE);
            viewHolder.unitCount.setText(NumberHelp.get(PlayerCountry.getInstance().getArmyByTypeWithoutInv(type)));
            viewHolder.itemView.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    if (DraftActivity.isClicked) {
                        return;
                    }
                    UpdatesListener.updateFrag(DraftActivity.class);
                    // The enclosing adapter's listener receives the unit type captured when this
                    // row was bound.
                    DraftMercenariesAdapter.this.mListener.buildUnitClicked(type);
                }
            });
        }
    }

    /**
     * Looks up the row's child views once when the holder is created, so binding does not search
     * the view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        OpenSansTextView tvBottom;
        ImageView draftTypeIcon;
        ImageView draftTypeRound;

        OpenSansTextView unitCount;
        ImageView infoButton;

        public ViewHolder(View itemView) {
            super(itemView);

            draftTypeIcon = (ImageView) itemView.findViewById(R.id.draftTypeIcon);
            unitCount = (OpenSansTextView) itemView.findViewById(R.id.unitCount);
            tvBottom = (OpenSansTextView) itemView.findViewById(R.id.tvBottom);
            infoButton = (ImageView) itemView.findViewById(R.id.infoButton);
            draftTypeRound = (ImageView) itemView.findViewById(R.id.draftTypeRound);
        }
    }

    @Override
    public int getItemCount() {
        // The extra item is the maintenance row that follows the unit types.
        return menuItemTypes.size() + 1;
    }
}
