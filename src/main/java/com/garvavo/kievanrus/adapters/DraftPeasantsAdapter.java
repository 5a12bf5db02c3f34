/*
 * Builds the peasant draft list: six army unit rows plus one trailing maintenance row bound by
 * MaintenanceAdapterPart. On top of the icon, badge and owned count, each unit row shows the units
 * queued in DraftController and the time until they finish, and offers an instant-build button
 * while a build is pending. The InteractiveController step decides whether the info button works,
 * and a row tap approves the current interactive action before calling the OnClickListener. All
 * handlers return early while DraftActivity.isClicked is set, then refresh the DraftActivity
 * fragment before acting.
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
import com.garvavo.kievanrus.controllers.DraftController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.BuildInstantClicked;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;
import java.util.ArrayList;

public class DraftPeasantsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnClickListener {
        public void buildUnitClicked(ArmyUnitType type);
    }

    /**
     * Row index n is bound to menuItemTypes.get(n); getItemViewType assumes exactly six entries,
     * so changing this list means updating the threshold 6 there.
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

    public DraftPeasantsAdapter(Context context, OnClickListener listener) {
        this.mInflater = LayoutInflater.from(context);
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 1){
            //custom layout that shows the maintenance button
            View view = mInflater.inflate(R.layout.rv_item_draft_maintenance, parent, false);
            MaintenanceAdapterPart.ViewHolderMaintenance vh = new MaintenanceAdapterPart.ViewHolderMaintenance(view);
            // The maintenance label is applied through TimerController about 100 ms after the
            // holder is created, not during this call.
            TimerController.postDelayed(()->vh.maintenanceButton.setText(R.string.desertion_pay),100);
            return vh;
        }
        View view = mInflater.inflate(R.layout.rv_item_draft_peasants, parent, false);
        // On API 19 and below the height is computed from the parent, e.g. a 600 px parent gives
        // 214 px for "ar" and 200 px for other locales.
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
        // Positions 0 to 5 map to the six unit types; position 6 is the single maintenance row
        // counted by getItemCount.
        if (position < 6) {
            return 0;
        }
        return 1;
    }


    //the maintenance part is always the last element in the list
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's own view type picks the branch, so the cast always matches the holder class
        // created for that type in onCreateViewHolder.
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
     * Reads PlayerCountry, InteractiveController and DraftController on every bind, so calling
     * notifyDataSetChanged or notifyItemChanged is what refreshes counts and timers.
     */
    public void onBindDraftViewHolder(ViewHolder viewHolder, int row) {
        final ArmyUnitType type = menuItemTypes.get(row);

        viewHolder.draftTypeIcon.setImageResource(IconFactory.getResourceAttack(type));
        if (type == ArmyUnitType.WARSHIP) {
            viewHolder.draftTypeRound.setImageResource(R.drawable.ic_traning_sea);
        } else {
            viewHolder.draftTypeRound.setImageResource(R.drawable.ic_traning_ground);
        }

        // The info button only opens unit info at interactive step 0; at any other step it is made
        // unclickable instead.
        if(InteractiveController.getInstance().getStep()==0) {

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
        } else {
            viewHolder.infoButton.setClickable(false);
        }

        // Without sea access the warship row is dimmed, its count hidden, and a tap shows the sea
        // access message rather than building.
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
            // These resets undo the dimmed warship state on a recycled holder.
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
                    // approveAction is called before the build listener, so the interactive step
                    // is advanced by any allowed row tap, not only by finishing the build.
                    InteractiveController.getInstance().approveAction();
                    DraftPeasantsAdapter.this.mListener.buildUnitClicked(type);
                }
            });
        }

        DraftController controller = DraftController.getInstance();

        // An empty queue shows the plain formatted zero, while a non-zero queue is prefixed with
        // "+", for example 25 queued units become "+" followed by NumberHelp's formatting of 25.
        BigInteger unitsInQueue = controller.getArmyUnitsInQueue(type);
        if (unitsInQueue.equals(BigInteger.ZERO)) {
            viewHolder.unitBuildCount.setText(NumberHelp.get(unitsInQueue));
        } else {
            String strUnitsInQueue = "+" + NumberHelp.get(unitsInQueue);
            // In right-to-left layouts the plus sign is wrapped in the Unicode right-to-left
            // override and pop directional formatting characters, to control where the sign is
            // drawn next to the number.
            if(GameEngineController.isRtl())
                strUnitsInQueue = strUnitsInQueue.replace("+", "\u202e+\u202c");
            viewHolder.unitBuildCount.setText(strUnitsInQueue);
        }

        // An empty finish time means nothing of this type is being built; the row then drops the
        // queue count and instant button and shows the unit title in the time slot.
        String time = controller.getFinishDate(type);

        if (time.isEmpty()) {
            viewHolder.unitBuildCount.setVisibility(View.GONE);
            viewHolder.buildInstantButton.setVisibility(View.GONE);
            viewHolder.buildTime.setText(StringsFactory.getDraftTitle(type));
            // The background is cleared in the idle case because a recycled holder may still have
            // the build time background from an earlier bind.
            viewHolder.buildTime.setBackground(null);
        } else {
            viewHolder.unitBuildCount.setVisibility(View.VISIBLE);
            viewHolder.buildInstantButton.setVisibility(View.VISIBLE);
            viewHolder.buildTime.setText(time);
            viewHolder.buildTime.setBackgroundDrawable(GameEngineController.getDrawable(R.drawable.bg_textview_build_time));
        }

        viewHolder.buildInstantButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                if (DraftActivity.isClicked) {
                    return;
                }
                UpdatesListener.updateFrag(DraftActivity.class);
                // The unit is sent as its enum ordinal, so reordering ArmyUnitType changes the
                // value any BuildInstantClicked receiver gets.
                UpdatesListener.update(BuildInstantClicked.class, type.ordinal());
            }
        });

    }

    /**
     * Caches the row's child views, including the build time, queue count and instant-build
     * controls that the mercenaries row does not have.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        OpenSansTextView buildTime;
        OpenSansTextView unitBuildCount;

        ImageView draftTypeIcon;
        ImageView draftTypeRound;

        OpenSansTextView unitCount;
        ImageView infoButton;

        ImageView buildInstantButton;

        public ViewHolder(View itemView) {
            super(itemView);

            draftTypeIcon = (ImageView) itemView.findViewById(R.id.draftTypeIcon);
            buildTime = (OpenSansTextView) itemView.findViewById(R.id.buildTime);
            unitBuildCount = (OpenSansTextView) itemView.findViewById(R.id.unitBuildCount);
            unitCount = (OpenSansTextView) itemView.findViewById(R.id.unitCount);
            infoButton = (ImageView) itemView.findViewById(R.id.infoButton);
            buildInstantButton = (ImageView) itemView.findViewById(R.id.buildInstantButton);
            draftTypeRound = (ImageView) itemView.findViewById(R.id.draftTypeRound);

        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the maintenance row after the unit types.
        return menuItemTypes.size() + 1;
    }
}
