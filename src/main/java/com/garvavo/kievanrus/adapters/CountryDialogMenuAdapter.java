/*
 * Builds the row list for a country's action menu and binds each row's title, icon, dimming and
 * clock badge from the current game state in the controller singletons. The constructor picks the
 * rows for the menu type through createMenuItems. At bind time each row's label and icon are
 * worked out again, so a toggle such as an embassy or treaty shows its "create" or "cancel" form.
 * For menu types 3, 4 and 5, one row height is measured once from the laid-out items, kept in
 * static fields shared by every adapter instance, and reused for the first rows until
 * resetMenuHeight clears it. A tap first bumps the interactive step counter and then passes the
 * item type to the listener.
 */
package com.garvavo.kievanrus.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.AlliedArmyController;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.ColoniesController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.MeetingsController;
import com.garvavo.kievanrus.controllers.MercenariesController;
import com.garvavo.kievanrus.controllers.ReligionController;
import com.garvavo.kievanrus.controllers.SaboteurController;
import com.garvavo.kievanrus.enums.CountryMenuItemType;
import com.garvavo.kievanrus.models.AlliedArmy;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;

public class CountryDialogMenuAdapter extends RecyclerView.Adapter<CountryDialogMenuAdapter.ViewHolder> {

    /**
     * Menu type codes that select the row set in createMenuItems; only types 3, 4 and 5 have a
     * shared measured height.
     */
    public static final int MENU_TYPE_1 = 1;
    public static final int MENU_TYPE_2 = 2;
    public static final int MENU_TYPE_3 = 3;
    public static final int MENU_TYPE_4 = 4;
    public static final int MENU_TYPE_5 = 5;
    public static final int MENU_TYPE_6 = 6;

    /**
     * Cached row heights per menu type, static so later adapters reuse them. 0 means not measured
     * yet, -1 means measured but no stretching applies, and a positive value is the height to
     * apply.
     */
    private static int menuHeightThree = 0;
    private static int menuHeightFour = 0;
    private static int menuHeightFive = 0;

    /**
     * Item views collected by adapter position while measuring; the heights are computed once it
     * holds one view per item.
     */
    private SparseArray<View> viewAdapter;

    private LayoutInflater mInflater;
    private MenuOnClickListener mListener;

    private ArrayList<CountryMenuItemType> menuItemTypes;

    private int menuType;
    private int countryId;
    /**
     * Height in pixels the rows should fill. It stays -1 when the shorter constructor is used, and
     * then the fit test in onBindViewHolder always fails.
     */
    private int sizePX = -1;
    /**
     * Bottom padding for titles, chosen in createMenuItems from the platform version.
     */
    private int bottomPadding;

    /**
     * Tallest item height in the first row of the grid and in the rows after it, both found during
     * measuring.
     */
    private int sizeFirstLine;
    private int sizeLastLine;

    /**
     * Takes a target pixel height so rows of menu types 3 to 5 can be stretched to fill it; the
     * row list is built at once from current game state.
     */
    public CountryDialogMenuAdapter(Context context, int menuType, int countryId, int sizePX,
                                    MenuOnClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        this.menuType = menuType;
        this.countryId = countryId;
        this.sizePX = sizePX;
        createMenuItems(this.menuType);
    }

    /**
     * Same as the other constructor but leaves sizePX at -1, so measuring ends with a stored
     * height of -1 and no row is resized.
     */
    public CountryDialogMenuAdapter(Context context, int menuType, int countryId,
                                    MenuOnClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        this.menuType = menuType;
        this.countryId = countryId;
        createMenuItems(this.menuType);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_main_dialog, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Sets the row height (measuring it first if needed), then the icon, alpha, clock badge, title
     * text, colour and click handler for the item at this position.
     */
    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final CountryMenuItemType type = menuItemTypes.get(position);

        // A cached height of 0 means this menu type has not been measured yet. Types 1, 2 and 6
        // get -1 from getMenuHeight, so they never enter this branch.
        if (getMenuHeight(menuType) == 0) {

            // Heights are only known after layout, so each bound row registers a listener and
            // reports its own view once laid out.
            holder.itemView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                // put overwrites the same key, so repeated layout passes do not grow the
                // collection beyond one view per position.
                viewAdapter.put(position, holder.itemView);

                // Waits until every position has reported. The second check stops a later layout
                // pass from measuring again once another callback has already stored a height.
                if (viewAdapter.size() == getItemCount() &&
                        getMenuHeight(menuType) == 0) {

                    for (int i = viewAdapter.size() - 1; i >= 0; i--) {

                        // Splits items into the first row and the rest: the first three items for
                        // type 5 and the first four for the others; the tallest of each group is
                        // kept.
                        if (i < (menuType == MENU_TYPE_5 ? 3 : 4)) {
                            int sizeHeight = viewAdapter.get(i).getHeight();

                            if (sizeHeight > sizeFirstLine) {
                                sizeFirstLine = sizeHeight;
                            }
                        }

                        if (i >= (menuType == MENU_TYPE_5 ? 3 : 4)) {
                            int sizeHeight = viewAdapter.get(i).getHeight();

                            if (sizeHeight > sizeLastLine) {
                                sizeLastLine = sizeHeight;
                            }
                        }
                    }

                    // Stretches only when the target exceeds the two tallest rows combined.
                    // Example: sizePX 600, first row 200, last row 180 gives padding
                    // (600-180-200)/2 = 110 and a stored height of 310.
                    if (sizePX > sizeFirstLine + sizeLastLine) {
                        int padding = (sizePX - sizeLastLine - sizeFirstLine) / 2;
                        setMenuHeight(menuType, sizeFirstLine + padding);

                        // Rebinding makes every row take the else branch below, now that the
                        // cached height is positive.
                        notifyDataSetChanged();
                    } else {
                        // -1 marks the menu as measured so it is not measured again, and the else
                        // branch then leaves the row heights as they are.
                        setMenuHeight(menuType, -1);
                    }
                }
            });
        } else {
            // Applies the cached height to positions 0 to 3 only; later rows keep their measured
            // size.
            if (position < 4 && getMenuHeight(menuType) > 0) {
                holder.itemView.getLayoutParams().height = getMenuHeight(menuType);
            }
        }

        holder.icon.setImageResource(getResourceIconForType(type));
        // The alpha is only visual; the click handler below runs whatever alpha the row has.
        holder.icon.setAlpha(getAlphaForType(type));
        holder.iconTime.setVisibility(getResourceTimeVisible(type));
        // bottomPadding is non-zero only on API level 24 and below, as set in createMenuItems.
        holder.title.setPadding(0, 0, 0, bottomPadding);

        // Only the three-item list of menu type 6 has ROB_RESOURCES at position 1, so this wording
        // is used there; type 1 also has it at position 1 but holds at least eight items.
        if (type.equals(CountryMenuItemType.ROB_RESOURCES) &&
                position == 1 &&
                getItemCount() == 3) {
            holder.title.setText(GameEngineController.getContext().getResources().getString(R.string.title_plunder_the_provinces));
        } else {
            holder.title.setText(GameEngineController.getContext().getResources().getString(getResourceStringForType(type)));
        }

        // Types 3, 4 and 5 get white titles; the others keep the layout's colour.
        if (menuType > MENU_TYPE_2 && menuType < MENU_TYPE_6) {
            holder.title.setTextColor(GameEngineController.getColor(R.color.colorWhite));
        }

        // OnOneClickListener is used for the tap; the step counter is bumped before the listener
        // sees the selected type.
        holder.itemContainer.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                InteractiveController.getInstance().incAdditionalStep();
                mListener.menuItemSelected(type);
            }
        });
    }

    @Override
    public int getItemCount() {
        return menuItemTypes.size();
    }

    /**
     * Caches the row's child views, looked up by id once when the holder is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        OpenSansTextView title;
        ImageView icon;
        ImageView iconTime;
        LinearLayout itemContainer;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            icon = itemView.findViewById(R.id.icon);
            iconTime = itemView.findViewById(R.id.iconTime);
            itemContainer = itemView.findViewById(R.id.itemContainer);
        }

    }

    /**
     * Picks the label for an item. Several labels read diplomacy, annexation or army state, so the
     * same type can show an offer or a cancel label depending on the country.
     */
    @StringRes
    private int getResourceStringForType(CountryMenuItemType type) {
        switch (type) {
            case DARK_NIGHT:
                return R.string.title_dark_night;
            case GIVE_PRESENT:
                return R.string.title_send_gift;

            case GIVE_COLONY:
                return R.string.title_present_colony;
            case SELL_COLONY:
                return R.string.title_sell_colony;

            case MISSIONARY_WORK:
                return R.string.title_missionary_work;

            // Menu type 3 words this item as a demand, and every other menu as a robbery.
            case ROB_RESOURCES:
                if (menuType == MENU_TYPE_3) {
                    return R.string.title_demand_resources;
                } else {
                    return R.string.title_rob_province;
                }
            case INTIMIDATE:
                return R.string.title_intimidate;
            case SEND_MERCENARIES:
                return R.string.title_send_mercenaries;
            case SEND_HELP:
                return R.string.diplomacy_event_dialog_title_button_resource_help;
            case GIVE_HOPE:
                return R.string.title_offer_hope;
            // Needs an annexed record for countryId; the label switches between exempting and
            // obligating tribute depending on whether it is paid now.
            case TRIBUTE:
                if (AnnexationController.getInstance().getAnnexedCountryById(countryId).isPayingTribute()) {
                    return R.string.title_exempt_from_tribute;
                } else {
                    return R.string.title_obligate_to_tribute;
                }

            // The break label shows only when the alliance exists and no request is pending; with
            // no alliance, or while a request is counting down, the offer label shows.
            case DEFENSIVE_ALLIANCE:
                DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
                if (diplomacyAssets.getHasDefensiveAlliance() == 0 && diplomacyAssets.getDefensiveAllianceRequestDays() == 0) {
                    return R.string.title_defensive_alliance;
                } else if (diplomacyAssets.getHasDefensiveAlliance() == 1 && diplomacyAssets.getDefensiveAllianceRequestDays() == 0) {
                    return R.string.title_break_defensive_alliance;
                } else {
                    return R.string.title_defensive_alliance;
                }
            case TRADE_AGREEMENT:
                diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
                if (diplomacyAssets.getHasTradeAgreement() == 0 && diplomacyAssets.getTradeAgreementRequestDays() == 0) {
                    return R.string.diplomacy_event_dialog_trade_agreement;
                } else if (diplomacyAssets.getHasTradeAgreement() == 1 && diplomacyAssets.getTradeAgreementRequestDays() == 0) {
                    return R.string.title_terminate_trade_treaty;
                } else {
                    return R.string.diplomacy_event_dialog_trade_agreement;
                }
            case NONAGGRESSION_PACT:
                diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
                if (diplomacyAssets.getPeaceTreatyTerm() == 0 && diplomacyAssets.getPeaceTreatyRequestDays() == 0) {
                    return R.string.diplomacy_options_dialog_btn_treaty;
                } else if (diplomacyAssets.getPeaceTreatyTerm() > 0 && diplomacyAssets.getPeaceTreatyRequestDays() == 0) {
                    return R.string.title_terminate_nonaggression_pact;
                } else {
                    return R.string.diplomacy_options_dialog_btn_treaty;
                }
            case BUILD_EMBASSY:
                diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
                if (diplomacyAssets.getHasEmbassy() == 0 && diplomacyAssets.getEmbassyBuildDays() == 0) {
                    return R.string.title_representation;
                } else if (diplomacyAssets.getHasEmbassy() == 1 && diplomacyAssets.getEmbassyBuildDays() == 0) {
                    return R.string.title_destroy_representation;
                } else {
                    return R.string.title_representation;
                }
            case RESEARCH_AGREEMENT:
                diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
                if (diplomacyAssets.getHasResearchContract() == 0) {
                    return R.string.title_research_contract;
                } else {
                    return R.string.title_break_research_contract;
                }
            case IMPROVE_RELATIONSHIP:
                return R.string.title_improve_relationship;
            case UPHOLD_SOVEREIGNTY:
                return R.string.title_support_sovereignty;
            case CALL_TO_ARMS:
                return R.string.title_beat_to_arms;
            // Offers the return label only while the army bound for this country (second argument
            // true) is in movement stage 1 or 2; with no army or any other stage it offers to send
            // troops.
            case SEND_TROOPS:
                AlliedArmy armyCall = AlliedArmyController.getInstance().getAlliedArmyToCountry(countryId, true);
                if (armyCall == null || (armyCall.getMovementStage() != 1 && armyCall.getMovementStage() != 2)) {
                    return R.string.title_send_troops;
                } else {
                    return R.string.title_return_troops;
                }
            case COUP_DETAT:
                return R.string.title_make_revolution;
            case ATTACK:
                return R.string.staff_orders_btn_title_attack_country;
            case OFFEND:
                return R.string.title_abuse;
            case ASK_HELP:
                return R.string.title_ask_for_help;
            case REQUEST_FOR_ATTACK:
                return R.string.ask_to_attack_state;
            case GIVE_ARMY:
                return R.string.title_present_army;
            case BRIBE:
                return R.string.title_bribe;
            case SURRENDER_WITHOUT_FORCE:
                return R.string.title_require_to_join_us;
            case SABOTAGE:
                return R.string.military_action_sabotage;
            case ESPIONAGE:
                return R.string.military_action_espionage;
            // Any type without its own case falls through to the free-country label.
            case FREE_COUNTRY:
            default:
                return R.string.staff_orders_btn_title_free_country;
        }
    }

    /**
     * Picks the icon for an item; toggle items follow the same state checks as their labels so
     * icon and text agree.
     */
    @DrawableRes
    private int getResourceIconForType(CountryMenuItemType type) {
        switch (type) {
            case DARK_NIGHT:
                return R.drawable.ic_menu_dark_night;

            case GIVE_COLONY:
                return R.drawable.ic_menu_give_colony;

            case SELL_COLONY:
                return R.drawable.ic_menu_tribute_on;

            case GIVE_PRESENT:
                return R.drawable.ic_menu_send_help;

            case MISSIONARY_WORK:
                return R.drawable.ic_menu_missionary_work;

            case ROB_RESOURCES:
                return R.drawable.ic_menu_rob_resources;
            case INTIMIDATE:
                return R.drawable.ic_menu_intimidate;
            case SEND_MERCENARIES:
                return R.drawable.ic_menu_send_mercenaries;
            case SEND_HELP:
                return R.drawable.ic_menu_send_help;
            case GIVE_HOPE:
                return R.drawable.ic_menu_give_hope;
            // The icon shows the action that would happen next: "off" while tribute is paid, "on"
            // otherwise.
            case TRIBUTE:
                if (AnnexationController.getInstance().getAnnexedCountryById(countryId).isPayingTribute()) {
                    return R.drawable.ic_menu_tribute_off;
                } else {
                    return R.drawable.ic_menu_tribute_on;
                }

            case DEFENSIVE_ALLIANCE:
                DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
                if (diplomacyAssets.getHasDefensiveAlliance() == 0 && diplomacyAssets.getDefensiveAllianceRequestDays() == 0) {
                    return R.drawable.ic_menu_defence_pact;
                } else if (diplomacyAssets.getHasDefensiveAlliance() == 1 && diplomacyAssets.getDefensiveAllianceRequestDays() == 0) {
                    return R.drawable.ic_menu_defence_unpact;
                } else {
                    return R.drawable.ic_menu_defence_pact;
                }
            case TRADE_AGREEMENT:
                diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
                if (diplomacyAssets.getHasTradeAgreement() == 0 && diplomacyAssets.getTradeAgreementRequestDays() == 0) {
                    return R.drawable.ic_menu_tribute_on;
                } else if (diplomacyAssets.getHasTradeAgreement() == 1 && diplomacyAssets.getTradeAgreementRequestDays() == 0) {
                    return R.drawable.ic_menu_tribute_off;
                } else {
                    return R.drawable.ic_menu_tribute_on;
                }
            case NONAGGRESSION_PACT:
                diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
                if (diplomacyAssets.getPeaceTreatyTerm() == 0 && diplomacyAssets.getPeaceTreatyRequestDays() == 0) {
                    return R.drawable.ic_menu_nonagression;
                } else if (diplomacyAssets.getPeaceTreatyTerm() > 0 && diplomacyAssets.getPeaceTreatyRequestDays() == 0) {
                    return R.drawable.ic_menu_nonagression_cancel;
                } else {
                    return R.drawable.ic_menu_nonagression;
                }
            case BUILD_EMBASSY:
                diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
                if (diplomacyAssets.getHasEmbassy() == 0 && diplomacyAssets.getEmbassyBuildDays() == 0) {
                    return R.drawable.ic_menu_embassy;
                } else if (diplomacyAssets.getHasEmbassy() == 1 && diplomacyAssets.getEmbassyBuildDays() == 0) {
                    return R.drawable.ic_menu_embassy_cancel;
                } else {
                    return R.drawable.ic_menu_embassy;
                }
            case RESEARCH_AGREEMENT:
                diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
                if (diplomacyAssets.getHasResearchContract() == 0) {
                    return R.drawable.ic_menu_research;
                } else {
                    return R.drawable.ic_menu_research_cancel;
                }
            // Cancel icon when an allied army from this country is found with 1 as the second
            // argument; the clock badge uses 0 for the same lookup.
            case CALL_TO_ARMS:
                if (AlliedArmyController.getInstance().getAlliedArmyFromCountry(countryId, 1) == null) {
                    return R.drawable.ic_menu_call_arms;
                } else {
                    return R.drawable.ic_menu_call_arms_cancel;
                }
            case OFFEND:
                return R.drawable.ic_menu_offend;
            case GIVE_ARMY:
                return R.drawable.ic_menu_give_army;
            case BRIBE:
                return R.drawable.ic_menu_bribe;
            case SURRENDER_WITHOUT_FORCE:
                return R.drawable.ic_menu_require_union;
            // This lookup passes false where the label lookup passes true; the send icon shows
            // when no army is found or its movement stage is 0.
            case SEND_TROOPS:
                if (AlliedArmyController.getInstance().getAlliedArmyToCountry(countryId, false) == null
                        || AlliedArmyController.getInstance().getAlliedArmyToCountry(countryId, false).getMovementStage() == 0) {
                    return R.drawable.ic_menu_send_army;
                } else {
                    return R.drawable.ic_menu_send_army_cancel;
                }
            case ATTACK:
                return R.drawable.ic_menu_send_mercenaries;
            case IMPROVE_RELATIONSHIP:
                return R.drawable.ic_menu_up_relation;
            case UPHOLD_SOVEREIGNTY:
                return R.drawable.ic_menu_support;
            case ASK_HELP:
                return R.drawable.ic_menu_ask_help;
            case SABOTAGE:
                return R.drawable.ic_menu_sabotage;
            case ESPIONAGE:
                return R.drawable.ic_menu_espionage;
            case COUP_DETAT:
                return R.drawable.ic_menu_revolution;
            case REQUEST_FOR_ATTACK:
                return R.drawable.ic_menu_ask_attack;
            // Unlisted types share the independence icon with FREE_COUNTRY.
            case FREE_COUNTRY:
            default:
                return R.drawable.ic_menu_give_independence;
        }
    }

    /**
     * Returns VISIBLE for the clock badge while something is under way for this country, such as a
     * campaign, a religion entry, a pending request or an army in motion; otherwise GONE.
     */
    private int getResourceTimeVisible(CountryMenuItemType type) {
        switch (type) {
            case SEND_MERCENARIES:
            case ATTACK:
                if (MercenariesController.getInstance().isCampaignToCountry(countryId)) {
                    return View.VISIBLE;
                } else {
                    return View.GONE;
                }

            // The second argument tells the religion lookup whether the target is a colony (menu
            // type 2).
            case MISSIONARY_WORK:
                if (ReligionController.getInstance().getReligionByCountryId(countryId, (menuType == MENU_TYPE_2)) != null) {
                    return View.VISIBLE;
                } else {
                    return View.GONE;
                }

            case TRADE_AGREEMENT:
                DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
                if ((diplomacyAssets.getHasTradeAgreement() > 0 && diplomacyAssets.getTradeAgreementRequestDays() > 0)) {
                    return View.VISIBLE;
                } else {
                    return View.GONE;
                }
            // Unlike the other treaties, the alliance badge shows while no alliance exists yet but
            // request days are still counting.
            case DEFENSIVE_ALLIANCE:
                diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
                if ((diplomacyAssets.getHasDefensiveAlliance() == 0) &&
                        diplomacyAssets.getDefensiveAllianceRequestDays() > 0) {
                    return View.VISIBLE;
                } else {
                    return View.GONE;
                }
            case NONAGGRESSION_PACT:
                diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
                if ((diplomacyAssets.getPeaceTreatyTerm() > 0 && diplomacyAssets.getPeaceTreatyRequestDays() > 0)) {
                    return View.VISIBLE;
                } else {
                    return View.GONE;
                }
            case BUILD_EMBASSY:
                diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
                if ((diplomacyAssets.getHasEmbassy() > 0 && diplomacyAssets.getEmbassyBuildDays() > 0)) {
                    return View.VISIBLE;
                } else {
                    return View.GONE;
                }
            case CALL_TO_ARMS:
                AlliedArmy army = AlliedArmyController.getInstance().getAlliedArmyFromCountry(countryId, 0);
                if (army != null) {
                    return View.VISIBLE;
                } else {
                    return View.GONE;
                }
            // Badge when the army bound for this country is at movement stage 0 or 2; stage 1, any
            // other stage or no army hides it.
            case SEND_TROOPS:
                army = AlliedArmyController.getInstance().getAlliedArmyToCountry(countryId, true);
                if (army != null &&
                        (army.getMovementStage() == 0 || army.getMovementStage() == 2)) {
                    return View.VISIBLE;
                } else {
                    return View.GONE;
                }
            // These types have no timed state, so the badge is always hidden for them.
            case FREE_COUNTRY:
            case GIVE_HOPE:
            case DARK_NIGHT:
            case ROB_RESOURCES:
            case TRIBUTE:
            case INTIMIDATE:
            case SEND_HELP:
            case GIVE_COLONY:
            case SELL_COLONY:
            case GIVE_PRESENT:
            case GIVE_ARMY:
            case IMPROVE_RELATIONSHIP:
            case UPHOLD_SOVEREIGNTY:
            case ASK_HELP:
            case BRIBE:
            case SURRENDER_WITHOUT_FORCE:
            case OFFEND:
            case COUP_DETAT:
            case SABOTAGE:
            case ESPIONAGE:
            case REQUEST_FOR_ATTACK:
            default:
                return View.GONE;
        }
    }

    /**
     * Returns 1 for a full-strength row and 0.7 for a dimmed one. Outside war, and in menus 1 and
     * 2, each type follows its own rule; during war with the country most rows in menus 3 to 6 are
     * dimmed.
     */
    private float getAlphaForType(CountryMenuItemType type) {
        DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);

        // These four items keep their own state even while at war with the country
        if (type == CountryMenuItemType.SABOTAGE || type == CountryMenuItemType.SURRENDER_WITHOUT_FORCE
                || type == CountryMenuItemType.BUILD_EMBASSY || type == CountryMenuItemType.ASK_HELP
                || menuType == MENU_TYPE_1 || menuType == MENU_TYPE_2 || !InvasionController.getInstance().isPlayerInWarWithCountry(countryId)) {

            // Counters above zero generally dim a row, meaning the action was already used this
            // year or is blocked by a limit.
            switch (type) {
                case ROB_RESOURCES:
                    // countryId -1 means no single country is the target, so dimming depends on
                    // whether any country can be robbed at all.
                    if (countryId == -1) {
                        return AnnexationController.getInstance().isCountriesForRobberyAvailable() ? 1f : 0.7f;
                    } else {
                        // Either record can carry the yearly robbery count; a positive count on
                        // either one dims the row, and both being null gives full alpha.
                        AnnexedCountry annexedCountry = AnnexationController.getInstance().getAnnexedCountryById(countryId);
                        Country country = CountriesController.getInstance().getCountryById(countryId);
                        if ((annexedCountry != null && annexedCountry.getRobberiesPerYear() > 0) ||
                                (country != null && country.getRobberiesPerYear() > 0)) {
                            return 0.7f;
                        } else {
                            return 1f;
                        }
                    }
                // Full only when hope is available overall and the country, if one is given, has
                // no promises left this year. Example: countryId -1 with hope available gives 1; a
                // country with 2 promises gives 0.7.
                case GIVE_HOPE:
                    return (countryId == -1
                            || AnnexationController.getInstance().getAnnexedCountryById(countryId).getPromisesPerYear() <= 0)
                            && AnnexationController.getInstance().isCountriesForHopeAvailable()
                            ? 1f : 0.7f;
                case IMPROVE_RELATIONSHIP:
                    return CountriesController.getInstance().getCountryById(countryId).getUpholdSovereigntyAmount() <= 0 ? 1f : 0.7f;
                case UPHOLD_SOVEREIGNTY:
                    return CountriesController.getInstance().getCountryById(countryId).getSendAttackPerYear() <= 0 ? 1f : 0.7f;
                case SURRENDER_WITHOUT_FORCE:
                    return CountriesController.getInstance().getCountryById(countryId).getSurrenderDemandsAmount() <= 0 ? 1f : 0.7f;
                case INTIMIDATE:
                    return AnnexationController.getInstance().getAnnexedCountryById(countryId).getIntimidatePerYear() <= 0 ? 1f : 0.7f;
                // Needs peace with the country, a rounded relationship of at least 20 and a
                // country that is not angry; this uses the diplomacyAssets fetched at the top of
                // the method.
                case BUILD_EMBASSY:
                    return !InvasionController.getInstance().isPlayerInWarWithCountry(countryId) &&
                            !(CountriesController.getInstance().getCountryById(countryId).getRoundedRelationship() < 20) && !diplomacyAssets.isAngryCountry() ? 1f : 0.7f;
                // Treaties are dimmed when no embassy exists and none is being built, or while the
                // embassy is still under construction (build days above 0).
                case TRADE_AGREEMENT:
                case NONAGGRESSION_PACT:
                case DEFENSIVE_ALLIANCE:
                case RESEARCH_AGREEMENT:
                    diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
                    return (diplomacyAssets.getHasEmbassy() == 0 && diplomacyAssets.getEmbassyBuildDays() == 0) ||
                            (diplomacyAssets.getHasEmbassy() == 1 && diplomacyAssets.getEmbassyBuildDays() > 0) ? 0.7f : 1f;
                // Both army actions need a defensive alliance with the country.
                case SEND_TROOPS:
                case CALL_TO_ARMS:
                    diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
                    return diplomacyAssets.getHasDefensiveAlliance() == 0 ? 0.7f : 1f;
                case SABOTAGE:
                    return SaboteurController.getInstance().getCooldownTime(countryId) > 0 ? 0.7f : 1f;
                // Needs peace, a finished embassy (present, zero build days) and isTimeIsUp from
                // the diplomacy controller.
                case ASK_HELP:
                    diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
                    return !InvasionController.getInstance().isPlayerInWarWithCountry(countryId) &&
                            diplomacyAssets.getHasEmbassy() != 0 &&
                            diplomacyAssets.getEmbassyBuildDays() == 0 && DiplomacyController.getInstance().isTimeIsUp(countryId) ? 1f : 0.7f;
                default:
                    return 1f;
            }
        } else {
            // At war only the hostile actions stay at full alpha; SABOTAGE,
            // SURRENDER_WITHOUT_FORCE, BUILD_EMBASSY and ASK_HELP never reach this switch.
            switch (type) {
                case ATTACK:
                case ESPIONAGE:
                case COUP_DETAT:
                case OFFEND:
                    return 1f;
                default:
                    return 0.7f;
            }
        }
    }

    /**
     * Rebuilds the row list from current game state and clears local measuring data, but does not
     * notify the RecyclerView; the caller must refresh the view.
     */
    public void resetMenuItems() {
        createMenuItems(menuType);
    }

    /**
     * Clears the shared heights so the next bind of types 3, 4 and 5 measures again, for every
     * adapter instance.
     */
    public static void resetMenuHeight() {
        menuHeightThree = 0;
        menuHeightFour = 0;
        menuHeightFive = 0;
    }

    /**
     * Rebuilds the row list for the menu type and resets per-instance measuring state. Game
     * controllers must already hold the country, colony or annexed record for countryId that the
     * chosen type reads.
     */
    private void createMenuItems(int menuType) {

        // True on API level 24 and below; those versions get extra bottom padding under titles.
        boolean androidN = Build.VERSION.SDK_INT <= 24;
        bottomPadding = androidN
                ? (int) GameEngineController.getContext().getResources().getDimension(R.dimen.margin_2_dp)
                : 0;

        // Fresh collections and zeroed maxima so old views or heights cannot leak into a new
        // measuring pass.
        menuItemTypes = new ArrayList<>();
        viewAdapter = new SparseArray<>();
        sizeFirstLine = 0;
        sizeLastLine = 0;

        // An unknown menuType matches no case and leaves the list empty.
        switch (menuType) {
            // Annexed-country menu: eight rows, or nine when the country's religion differs from
            // the player's current one.
            case MENU_TYPE_1:
                menuItemTypes.add(CountryMenuItemType.FREE_COUNTRY);
                menuItemTypes.add(CountryMenuItemType.ROB_RESOURCES);
                menuItemTypes.add(CountryMenuItemType.TRIBUTE);
                menuItemTypes.add(CountryMenuItemType.INTIMIDATE);
                menuItemTypes.add(CountryMenuItemType.SEND_MERCENARIES);
                menuItemTypes.add(CountryMenuItemType.SEND_HELP);
                menuItemTypes.add(CountryMenuItemType.GIVE_HOPE);

                if (!AnnexationController.getInstance().getAnnexedCountryById(countryId).getReligionType()
                        .equals(ReligionController.getInstance().getReligion().getCurrentReligion())) {
                    menuItemTypes.add(CountryMenuItemType.MISSIONARY_WORK);
                }

                menuItemTypes.add(CountryMenuItemType.DARK_NIGHT);
                break;
            // Colony menu: missionary work only for a differing religion, and colonies can be
            // given or sold only while at least one country is not at war; one to four rows.
            case MENU_TYPE_2:
                if (!ColoniesController.getInstance().getColonyById(countryId).getReligionType()
                        .equals(ReligionController.getInstance().getReligion().getCurrentReligion())) {
                    menuItemTypes.add(CountryMenuItemType.MISSIONARY_WORK);
                }
                menuItemTypes.add(CountryMenuItemType.GIVE_PRESENT);

                if (CountriesController.getInstance().getNonWarCountriesAmount() > 0) {
                    menuItemTypes.add(CountryMenuItemType.GIVE_COLONY);
                    menuItemTypes.add(CountryMenuItemType.SELL_COLONY);
                }
                break;
            // Hostile menu. Coup is left out for barbarians, the attack request needs at least two
            // countries, and missionary work is offered here only to barbarians of another
            // religion.
            case MENU_TYPE_3:
                menuItemTypes.add(CountryMenuItemType.ATTACK);
                menuItemTypes.add(CountryMenuItemType.ESPIONAGE);
                menuItemTypes.add(CountryMenuItemType.SABOTAGE);
                menuItemTypes.add(CountryMenuItemType.OFFEND);
                if (!isBarbarian()) {
                    menuItemTypes.add(CountryMenuItemType.COUP_DETAT);
                }
                menuItemTypes.add(CountryMenuItemType.SURRENDER_WITHOUT_FORCE);
                menuItemTypes.add(CountryMenuItemType.ROB_RESOURCES);
                if (GameEngineController.getInstance().getCountriesController().getCountries().size() >= 2) {
                    menuItemTypes.add(CountryMenuItemType.REQUEST_FOR_ATTACK);
                }
                if (isBarbarian() &&
                        !CountriesController.getInstance().getCountryById(countryId).getReligion()
                                .equals(ReligionController.getInstance().getReligion().getCurrentReligion())) {
                    menuItemTypes.add(CountryMenuItemType.MISSIONARY_WORK);
                }
                break;
            // Diplomacy menu; barbarians get an empty list.
            case MENU_TYPE_4:
                if (!isBarbarian()) {
                    menuItemTypes.add(CountryMenuItemType.BUILD_EMBASSY);
                    menuItemTypes.add(CountryMenuItemType.NONAGGRESSION_PACT);
                    menuItemTypes.add(CountryMenuItemType.DEFENSIVE_ALLIANCE);
                    menuItemTypes.add(CountryMenuItemType.TRADE_AGREEMENT);
                    menuItemTypes.add(CountryMenuItemType.RESEARCH_AGREEMENT);
                    menuItemTypes.add(CountryMenuItemType.SEND_TROOPS);
                    menuItemTypes.add(CountryMenuItemType.CALL_TO_ARMS);
                    // Bribe appears only while the player has a pending meeting aimed at another
                    // country that this country has not yet agreed to.
                    if (MeetingsController.getInstance().getPlayerPendingMeeting() != null
                            && MeetingsController.getInstance().getPlayerPendingMeeting().getTargetCountryId() != countryId
                            && !MeetingsController.getInstance().isCountryAgreeOnMeeting(MeetingsController.getInstance().getPlayerPendingMeeting().getMeetingId(), countryId)) {
                        menuItemTypes.add(CountryMenuItemType.BRIBE);
                    }
                }
                break;
            // Friendly menu; barbarians get an empty list, and others get six rows, or seven with
            // missionary work.
            case MENU_TYPE_5:
                if (!isBarbarian()) {
                    menuItemTypes.add(CountryMenuItemType.GIVE_ARMY);
                    menuItemTypes.add(CountryMenuItemType.GIVE_COLONY);
                    menuItemTypes.add(CountryMenuItemType.GIVE_PRESENT);
                    menuItemTypes.add(CountryMenuItemType.IMPROVE_RELATIONSHIP);
                    menuItemTypes.add(CountryMenuItemType.UPHOLD_SOVEREIGNTY);

                    if (!CountriesController.getInstance().getCountryById(countryId).getReligion()
                            .equals(ReligionController.getInstance().getReligion().getCurrentReligion())) {
                        menuItemTypes.add(CountryMenuItemType.MISSIONARY_WORK);
                    }

                    menuItemTypes.add(CountryMenuItemType.ASK_HELP);
                }
                break;
            // Three fixed rows; ROB_RESOURCES at position 1 takes the provinces label in
            // onBindViewHolder.
            case MENU_TYPE_6:
                menuItemTypes.add(CountryMenuItemType.GIVE_HOPE);
                menuItemTypes.add(CountryMenuItemType.ROB_RESOURCES);
                menuItemTypes.add(CountryMenuItemType.DARK_NIGHT);
                break;
        }
    }

    /**
     * A country not found counts as not barbarian, so its menus are built as for an ordinary
     * country.
     */
    private boolean isBarbarian() {
        return CountriesController.getInstance().getCountryById(countryId) != null
                && CountriesController.getInstance().getCountryById(countryId).isBarbarian();
    }

    /**
     * Returns the index of the first row with this type, or -1 when the current list does not
     * contain it.
     */
    public int getItemPosition(CountryMenuItemType type) {
        for (int i = 0; i < menuItemTypes.size(); i++) {
            if (menuItemTypes.get(i).equals(type)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shared height for types 3, 4 and 5; every other type returns -1, which also keeps it out of
     * measuring.
     */
    public static int getMenuHeight(int menuType) {
        switch (menuType) {
            case MENU_TYPE_4:
                return menuHeightFour;
            case MENU_TYPE_5:
                return menuHeightFive;
            case MENU_TYPE_3:
                return menuHeightThree;
        }
        return -1;
    }

    /**
     * Stores a height for types 3, 4 and 5 only; other types are ignored.
     */
    public static void setMenuHeight(int menuType, int menuHeight) {
        switch (menuType) {
            case MENU_TYPE_4:
                CountryDialogMenuAdapter.menuHeightFour = menuHeight;
                break;
            case MENU_TYPE_5:
                CountryDialogMenuAdapter.menuHeightFive = menuHeight;
                break;
            case MENU_TYPE_3:
                CountryDialogMenuAdapter.menuHeightThree = menuHeight;
                break;
        }
    }

    /**
     * Receives the type of the tapped row after the step counter has been bumped.
     */
    public interface MenuOnClickListener {
        void menuItemSelected(CountryMenuItemType item);
    }
}
