/*
 * Builds the game's main menu as a RecyclerView of twelve fixed entries, each drawn with a title
 * and an icon chosen by a switch on its MainMenuItemType. Position 1, the draft entry, uses a
 * separate view type and layout. Its title, colour and warning icons follow the army's maintenance
 * days left, and a fading desertion icon appears once payment is far overdue. Every row's click
 * first calls InteractiveController.approveAction() and then passes the row's type to the
 * MainMenuOnClickListener given to the constructor. The text colour read from ordinary rows is
 * kept in a static field and reused to undo the draft row's red colour.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.MainMenuItemType;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;

public class MainMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Fixed menu order shared by all instances. Index 1 must stay DRAFT, because getItemViewType
     * gives position 1 the draft layout.
     */
    private static final ArrayList<MainMenuItemType> menuItemTypes = new ArrayList<>();
    /**
     * Last text colour read from an ordinary row's title. It is static, so it is shared across
     * adapter instances, and 0 means no ordinary row has been bound yet.
     */
    private static int curentColor;

    static {
        menuItemTypes.add(MainMenuItemType.ARMY);
        menuItemTypes.add(MainMenuItemType.DRAFT);
        menuItemTypes.add(MainMenuItemType.DIPLOMACY);
        menuItemTypes.add(MainMenuItemType.TRIBUTE);
        menuItemTypes.add(MainMenuItemType.TRADE);
        menuItemTypes.add(MainMenuItemType.PRODUCTION);
        menuItemTypes.add(MainMenuItemType.INTERNATIONAL_MEETINGS);
        menuItemTypes.add(MainMenuItemType.LAWS);
        menuItemTypes.add(MainMenuItemType.RELIGION);
        menuItemTypes.add(MainMenuItemType.STATISTICS);
        menuItemTypes.add(MainMenuItemType.POPULATION);
        menuItemTypes.add(MainMenuItemType.PARTYS);
    }

    private LayoutInflater mInflater;
    private MainMenuOnClickListener mListener;
    private Drawable recrutingDesertion;

    public MainMenuAdapter(Context context, MainMenuOnClickListener listener) {
        this.mInflater = LayoutInflater.from(context);
        this.mListener = listener;

        // One drawable instance is loaded here and reused, so the alpha set by the animation
        // applies to this single drawable wherever it is shown.
        recrutingDesertion = ContextCompat.getDrawable(GameEngineController.getContext(), R.drawable.ic_main_recruting_desertion);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 means the draft row; every other type uses the plain layout.
        if (viewType != 1) {
            View view = mInflater.inflate(R.layout.rv_item_main_menu, parent, false);
            return new ViewHolder(view);
        } else {
            View view = mInflater.inflate(R.layout.rv_item_main_menu_draft, parent, false);
            return new ViewHolderDraft(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final MainMenuItemType type = menuItemTypes.get(position);

        if (holder.getItemViewType() != 1) {
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.title.setText(getResourceStringForType(type));
            viewHolder.icon.setImageResource(getResourceIconForType(type));
            // Records the ordinary title colour so the draft row can be reset to it after being
            // shown in red.
            curentColor = ((ViewHolder) holder).title.getCurrentTextColor();
        } else {
            ViewHolderDraft viewHolderDraft = (ViewHolderDraft) holder;
            viewHolderDraft.title.setText(getResourceStringForType(type));
            viewHolderDraft.icon.setImageResource(getResourceIconForType(type));
            // The thresholds are checked from most to least overdue. At -360 days or fewer the
            // title turns red, both the warning and desertion icons show, and the fade starts. For
            // example, -400 lands here, while -100 falls through to the next branch.
            if(PlayerCountry.getInstance().getMaintenanceDaysLeftArmy() <= -360){
                viewHolderDraft.iconWarning.setVisibility(View.VISIBLE);
                viewHolderDraft.iconRecrutingDesertion.setVisibility(View.VISIBLE);
                viewHolderDraft.title.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorRed));
                updateDesertionAnimation(viewHolderDraft.iconRecrutingDesertion);
            } else {
                // From -359 to -30 days the warning shows with the desertion-possible title. From
                // -29 to 0 only the pay title shows. Above 0 the title from
                // getResourceStringForType stays. Each branch resets the icons and colour, because
                // the holder may be recycled from a red state.
                if(PlayerCountry.getInstance().getMaintenanceDaysLeftArmy() <= -30){
                    viewHolderDraft.iconWarning.setVisibility(View.VISIBLE);
                    viewHolderDraft.iconRecrutingDesertion.setVisibility(View.GONE);
                    // The colour is restored only if an ordinary row has already been bound and
                    // recorded one.
                    if (curentColor != 0) viewHolderDraft.title.setTextColor(curentColor);
                    viewHolderDraft.title.setText(R.string.desertion_possible);
                } else if(PlayerCountry.getInstance().getMaintenanceDaysLeftArmy() <= 0){
                    viewHolderDraft.iconWarning.setVisibility(View.GONE);
                    viewHolderDraft.iconRecrutingDesertion.setVisibility(View.GONE);
                    if (curentColor != 0) viewHolderDraft.title.setTextColor(curentColor);
                    viewHolderDraft.title.setText(R.string.desertion_pay_title);
                } else {
                    viewHolderDraft.iconWarning.setVisibility(View.GONE);
                    viewHolderDraft.iconRecrutingDesertion.setVisibility(View.GONE);
                    if (curentColor != 0) viewHolderDraft.title.setTextColor(curentColor);
                }
            }
        }

        // A new listener is attached on every bind and captures this position's type, so a
        // recycled row reports the right entry.
        holder.itemView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                InteractiveController.getInstance().approveAction();

                mListener.menuItemSelected(type);
            }
        });
    }

    /**
     * Alpha of the desertion icon, kept within 0..255, and whether it is currently rising (true)
     * or falling (false).
     */
    private int desertionVisible;
    private boolean desertionPath;

    /**
     * Passes a callback, wrapped by StorageListener.put, to TimerController.startUpdateDesertion.
     * Each time the callback runs, it steps the alpha, applies it to the shared drawable and sets
     * that drawable on the given image view.
     */
    public void updateDesertionAnimation(ImageView imageView){
        TimerController.getInstance().startUpdateDesertion(StorageListener.put(() -> {
            updateDesertionVisible();
            if (recrutingDesertion != null) {
                recrutingDesertion.setAlpha(desertionVisible);
            }
            imageView.setImageDrawable(recrutingDesertion);
        }));
    }

    /**
     * Moves the alpha 32 units per call and reverses direction at the ends, clamping to 0 or 255.
     * Starting from 0 and falling, the first call clamps -32 to 0 and turns to rising. It then
     * goes 32, 64 … 224, and 256 clamps to 255 and turns to falling. It then goes 223, 191 … 31,
     * and -1 clamps to 0.
     */
    private void updateDesertionVisible() {
        if (desertionPath) {
            desertionVisible += 32;
            if (desertionVisible >= 255) {
                desertionVisible = 255;
                desertionPath = false;
            }
        } else {
            desertionVisible -= 32;
            if (desertionVisible <= 0) {
                desertionVisible = 0;
                desertionPath = true;
            }
        }
    }

    @Override
    public int getItemCount() {
        return menuItemTypes.size();
    }

    private int getResourceStringForType(MainMenuItemType type) {
        switch (type) {
            case ARMY:
                return R.string.army_dialog_options_btn_title_staff;
            // For DRAFT the title depends on maintenance days left: below -30 it is desertion
            // possible, from -30 to 0 the pay title, and above 0 the plain draft title.
            // onBindViewHolder may replace this text afterwards for the draft row.
            case DRAFT:
                if (PlayerCountry.getInstance().getMaintenanceDaysLeftArmy() < -30) {
                    return R.string.desertion_possible;
                } else if (PlayerCountry.getInstance().getMaintenanceDaysLeftArmy() <= 0) {
                    return R.string.desertion_pay_title;
                } else {
                    return R.string.main_menu_title_draft;
                }
            case TRIBUTE:
                return R.string.main_menu_title_tribute;
            case TRADE:
                return R.string.main_menu_title_trade;
            case PRODUCTION:
                return R.string.main_menu_title_production;
            case DIPLOMACY:
                return R.string.main_menu_title_diplomacy;
            case LAWS:
                return R.string.main_menu_title_laws;
            case RELIGION:
                return R.string.main_menu_title_religion;
            case INTERNATIONAL_MEETINGS:
                return R.string.main_menu_title_international_meetings;
            case POPULATION:
                return R.string.main_menu_title_population;
            case PARTYS:
                return R.string.in_app_shop_tab_title_events;
            case STATISTICS:
                return R.string.main_menu_title_statistics;
        }

        // Fallback title when the switch matches no case.
        return R.string.main_menu_title_draft;
    }

    private int getResourceIconForType(MainMenuItemType type) {
        switch (type) {
            case ARMY:
                return R.drawable.ic_main_army;
            case DRAFT:
                return R.drawable.ic_main_recruting;
            case TRIBUTE:
                return R.drawable.ic_main_tribute;
            case TRADE:
                return R.drawable.ic_main_trade;
            case PRODUCTION:
                return R.drawable.ic_main_production;
            case DIPLOMACY:
                return R.drawable.ic_tab_diplomacy_manage_selected;
            case LAWS:
                return R.drawable.ic_main_law;
            case RELIGION:
                return R.drawable.ic_main_religion;
            case INTERNATIONAL_MEETINGS:
                return R.drawable.ic_main_meeting;
            case POPULATION:
                return R.drawable.ic_main_population;
            case PARTYS:
                return R.drawable.ic_main_party;
            case STATISTICS:
                return R.drawable.ic_main_statistics;
        }

        // Fallback icon when the switch matches no case.
        return R.drawable.ic_main_army;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 1 gets view type 1. This must match the position of DRAFT in menuItemTypes
        // and the casts in onBindViewHolder.
        if (position == 1) {
            return 1;
        }
        return 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        OpenSansTextView title;
        ImageView icon;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            icon = itemView.findViewById(R.id.icon);
        }
    }

    public static class ViewHolderDraft extends RecyclerView.ViewHolder {
        OpenSansTextView title;
        ImageView icon;
        ImageView iconRecrutingDesertion;
        ImageView iconWarning;

        public ViewHolderDraft(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            icon = itemView.findViewById(R.id.icon);
            iconRecrutingDesertion = itemView.findViewById(R.id.iconRecrutingDesertion);
            iconWarning = itemView.findViewById(R.id.iconWarning);
        }
    }

    /**
     * Callback that receives the menu type of the tapped row.
     */
    public interface MainMenuOnClickListener {

        void menuItemSelected(MainMenuItemType layoutId);
    }
}
