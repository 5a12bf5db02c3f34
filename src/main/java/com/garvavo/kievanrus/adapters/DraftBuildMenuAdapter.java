/*
 * RecyclerView adapter for the army-building menu. It shows five building rows in the fixed order
 * of the static menuItemTypes list, then a hidden placeholder row, then a maintenance row bound by
 * MaintenanceAdapterPart. Each building row shows the number owned, any queued amount with its end
 * date, an instant-build button and an info button. Taps go to the OnClickListener, to
 * UpdatesListener, or to GameEngineController.onEvent, and most are ignored while
 * DraftActivity.isClicked is set. getItemCount and getItemViewType both assume the list holds
 * exactly five entries.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.DraftActivity;
import com.garvavo.kievanrus.controllers.ArmyBuildingController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.ArmyBuildType;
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
import java.util.Locale;

public class DraftBuildMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static and filled once by the initializer below; its order fixes which building sits at
     * positions 0 to 4, and getBuildingType maps a position back to it.
     */
    private static final ArrayList<ArmyBuildType> menuItemTypes = new ArrayList<>();
    private OnClickListener mListener;
    private LayoutInflater mInflater;
    /**
     * Captured once at construction; "ar" selects a smaller font for the count fields during
     * binding.
     */
    private String language;

    public ArmyBuildType getBuildingType(int index) {
        return menuItemTypes.get(index);
    }

    static {
        menuItemTypes.add(ArmyBuildType.STABLE);
        menuItemTypes.add(ArmyBuildType.BARRACKS);
        menuItemTypes.add(ArmyBuildType.SHIPYARD);
        menuItemTypes.add(ArmyBuildType.FORGE);
        menuItemTypes.add(ArmyBuildType.WORKSHOP);
    }

    public DraftBuildMenuAdapter(Context context, OnClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        language = Locale.getDefault().getLanguage();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 gets the maintenance layout. Types 0 and 2 share the round build layout, and
        // type 2 is then hidden in onBindZeroViewHolder.
        if (viewType != 1) {
            View view = mInflater.inflate(R.layout.rv_item_build_round, parent, false);
            return new ViewHolder(view);
        }
        View view = mInflater.inflate(R.layout.rv_item_draft_maintenance, parent, false);

        final MaintenanceAdapterPart.ViewHolderMaintenance holder = new MaintenanceAdapterPart.ViewHolderMaintenance(view);
        // The pay label is applied to the maintenance button on the timer 100 ms after creation.
        TimerController.postDelayed(() -> holder.maintenanceButton.setText(R.string.desertion_pay), 100);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0:
                onBindDraftViewHolder((ViewHolder) holder, position);
                break;
            case 1:
                MaintenanceAdapterPart.onBindViewHolder((MaintenanceAdapterPart.ViewHolderMaintenance) holder);
                break;
            case 2:
                onBindZeroViewHolder((ViewHolder) holder);
                break;
        }
    }

    /**
     * Binds the placeholder at position 5: it keeps a slot between the buildings and the
     * maintenance row, but every part of it, including the item view, is set to GONE.
     */
    public void onBindZeroViewHolder(ViewHolder holder) {
        holder.buildTypeIcon.setVisibility(View.GONE);
        holder.buildTime.setVisibility(View.GONE);
        holder.buildCount.setVisibility(View.GONE);
        holder.infoButton.setVisibility(View.GONE);
        holder.itemView.setVisibility(View.GONE);
    }

    public void onBindDraftViewHolder(final ViewHolder holder, int position) {
        final ArmyBuildType type = menuItemTypes.get(position);

        holder.buildTypeIcon.setImageResource(IconFactory.getBuild(type));

        NumberHelp.set(holder.buildCount, PlayerCountry.getInstance().getArmyBuildingByType(type).getAmount());

        ArmyBuildingController armyBuildingController = GameEngineController.getInstance().getArmyBuildingController();
        BigInteger queueSize = armyBuildingController.getQueueSize(type);
        // With an empty queue the row shows the construction title without the time background and
        // hides the queued count and the instant button. Otherwise it shows the end date, the time
        // background, the instant button and the queued count, e.g. a queue of 12 reads "+12".
        if (queueSize.equals(BigInteger.ZERO)) {
            holder.buildCountTwo.setVisibility(View.GONE);
            holder.buildTime.setVisibility(View.VISIBLE);
            holder.buildTime.setText(StringsFactory.getArmyConstruction(type));
            holder.buildTime.setBackground(null);
            holder.buildInstantButton.setVisibility(View.GONE);
        } else {
            holder.buildCountTwo.setVisibility(View.VISIBLE);
            holder.buildTime.setVisibility(View.VISIBLE);
            holder.buildTime.setText(armyBuildingController.getEndDate(type));
            holder.buildTime.setBackground(GameEngineController.getDrawable(R.drawable.bg_textview_build_time));
            holder.buildInstantButton.setVisibility(View.VISIBLE);
            String text = String.format("+%s", NumberHelp.get(queueSize));
            if (GameEngineController.isRtl()) {
                // In right-to-left layouts the plus sign is wrapped in the Unicode right-to-left
                // override and pop-directional-formatting marks.
                text = text.replace("+", "\u202E+\u202C");
            }
            holder.buildCountTwo.setText(text);
        }
        if (language.equals("ar")) {
            holder.buildCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, GameEngineController.getContext().getResources().getDimension(R.dimen.font_tiny));
            holder.buildCountTwo.setTextSize(TypedValue.COMPLEX_UNIT_PX, GameEngineController.getContext().getResources().getDimension(R.dimen.font_tiny));
        }
        holder.buildInstantButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // DraftActivity.isClicked blocks the tap; otherwise the activity is updated and
                // BuildInstantClicked is sent with this row's adapter position.
                if (!DraftActivity.isClicked) {
                    UpdatesListener.updateFrag(DraftActivity.class);
                    UpdatesListener.update(BuildInstantClicked.class, holder.getAdapterPosition());
                }
            }
        });

        // The info listener is attached only at interactive step 0; at any other step the info
        // button is made non-clickable.
        if (InteractiveController.getInstance().getStep() == 0) {
            holder.infoButton.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    UpdatesListener.updateFrag(DraftActivity.class);
                    GameEngineController.onEvent(EventType.ARMY_BUILD_INFO, new BundleUtil().type(type.name()).get());
                }
            });
        } else {
            holder.infoButton.setClickable(false);
        }

        // Shipyard without sea access is dimmed and its count cleared. A tap then shows the
        // sea-access message through a plain lambda listener instead of starting a build.
        if (type == ArmyBuildType.SHIPYARD && !PlayerCountry.getInstance().isSeaAccess()) {
            holder.itemView.setAlpha(0.5f);
            holder.buildCount.setText("");
            holder.itemView.setOnClickListener(v -> {
                if (!DraftActivity.isClicked) {
                    UpdatesListener.updateFrag(DraftActivity.class);
                    GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil().mes(R.string.countries_sea_access).get());
                }
            });
        } else {
            holder.itemView.setAlpha(1.0f);
            holder.itemView.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View view) {
                    if (!DraftActivity.isClicked) {
                        UpdatesListener.updateFrag(DraftActivity.class);
                        // approveAction is called before the listener receives the building type
                        // and the row position.
                        InteractiveController.getInstance().approveAction();
                        mListener.buildButtonClicked(type, holder.getAdapterPosition());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Five buildings plus the placeholder and maintenance rows, so 7.
        return menuItemTypes.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 to 4 are buildings (type 0), 5 is the placeholder (type 2), and 6 or later
        // is maintenance (type 1).
        if (position < 5)
            return 0;
        if (position == 5)
            return 2;
        return 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView buildTypeIcon;
        ImageView infoButton;
        OpenSansTextView buildCount;
        OpenSansTextView buildCountTwo;
        OpenSansTextView buildTime;
        ImageView buildInstantButton;

        public ViewHolder(View itemView) {
            super(itemView);
            buildTypeIcon = (ImageView) itemView.findViewById(R.id.buildTypeIcon);
            infoButton = (ImageView) itemView.findViewById(R.id.infoButton);
            buildCount = (OpenSansTextView) itemView.findViewById(R.id.buildCount);
            buildCountTwo = (OpenSansTextView) itemView.findViewById(R.id.buildCountTwo);
            buildTime = (OpenSansTextView) itemView.findViewById(R.id.buildTime);
            buildInstantButton = (ImageView) itemView.findViewById(R.id.buildInstantButton);

            // Both count fields start visible; binding hides buildCountTwo again when the queue is
            // empty.
            buildCount.setVisibility(View.VISIBLE);
            buildCountTwo.setVisibility(View.VISIBLE);
        }
    }

    public interface OnClickListener {
        void buildButtonClicked(ArmyBuildType type, int adapterPosition);
    }
}
