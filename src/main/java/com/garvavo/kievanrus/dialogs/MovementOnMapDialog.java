/*
 * Shows the military movements of one MovementType, either for a single country or, in multiple
 * mode, for several countries that the player pages through with left and right emblem arrows.
 * Movements are fetched from MapController and stored under the ALL_MOVEMENTS key, then grouped
 * into per-country lists keyed by the country id as a string. The adapter always shows the group
 * for the selected country. On each day change the live movements are fetched again and compared
 * with the saved ones, and on any difference the grouping, header and adapter are rebuilt on the
 * UI thread. The compass image is faded when the list reaches it on screen.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MilitaryCampaignsAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.MapController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MovementType;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.MilitaryAction;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MovementOnMapDialog extends BaseCloseableDialog implements OnDayChanged, MilitaryCampaignsAdapter.OnClickListener {
    /**
     * Key of the ungrouped list in militaryActionsForType; it cannot clash with the per-country
     * keys, which are numeric strings.
     */
    private final String ALL_MOVEMENTS = "all";
    private View view;
    /**
     * Maps a position (0 to n-1) to a country id, so it works as a list of the distinct countries
     * in multiple mode.
     */
    private HashMap<Integer, Integer> countryIds;
    private RecyclerView rvMovements;
    private ImageView ivCompass;
    private OpenSansTextView countryTitle;
    private ImageView leftEmblemIcon;
    private ImageView rightEmblemIcon;
    private ImageView centerEmblemIcon;
    private Context context;
    private MilitaryCampaignsAdapter adapter;
    private boolean isMultipleDialog;
    private boolean isInterfaceUpdate;
    private MovementType type;
    private int countryId;
    /**
     * Index into countryIds of the country whose movements are shown; it is also used as an index
     * into the ALL_MOVEMENTS list by the single header, where it stays 0.
     */
    private int mainPosition;

    /**
     * Holds the ALL_MOVEMENTS list plus one list per country id string, filled by
     * splitMovementsByCountry.
     */
    private Map<String, List<MilitaryAction>> militaryActionsForType;
    /**
     * Set when a day change arrives during the calendar's update work, so that the next day change
     * rebuilds without comparing lists.
     */
    boolean update = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = super.onCreateView(inflater, DialogImageType.MEGA_90, R.layout.dialog_movement_on_map, true);
        Bundle bundle = getArguments();
        if (view == null || bundle == null) {
            dismiss();
            return null;
        }

        context = GameEngineController.getContext();
        Glide.with(context)
                .load(R.drawable.ic_war_end)
                .into(backgroundView);

        countryId = BundleUtil.getCountyId(bundle);
        // The "dialog" argument must be present, and "type" must name a MovementType constant.
        isMultipleDialog = bundle.getString("dialog").equals("multiple");
        type = MovementType.valueOf(bundle.getString("type"));

        final View doNotClose = view.findViewById(R.id.notClickBackground);
        doNotClose.setOnClickListener(null);
        countryTitle = view.findViewById(R.id.tvCountryName);
        militaryActionsForType = new HashMap<>();

        List<MilitaryAction> actionsList = MapController.getInstance().getMilitaryActionsByType(type, countryId, isMultipleDialog);

        militaryActionsForType.put(ALL_MOVEMENTS, actionsList);

        // With nothing to show, the dialog may first post an info event about bot invasions, then
        // it closes without building any rows.
        if (militaryActionsForType.size() == 0 || actionsList.size() == 0) {
            noInformationBotsDialog();
            dismiss();
            return null;
        }

        // When looking at another country's defences in single mode, a list made only of
        // ALLIED_ARMY_CAME_BOT movements is handled like an empty one.
        if (type == MovementType.DEFENCES && countryId != PlayerCountry.getInstance().getId()) {
            if (!isMultipleDialog) {
                boolean allBot = true;
                for (MilitaryAction action : actionsList) {
                    if (!action.getType(false).equals(MilitaryActionType.ALLIED_ARMY_CAME_BOT)) {
                        allBot = false;
                    }
                }
                if (allBot) {
                    noInformationBotsDialog();

                    dismiss();
                    return null;
                }
            }
        }

        // The country positions are taken from the fetched movements before any espionage entries
        // are appended.
        if (isMultipleDialog) {
            countryIds = getCountries(militaryActionsForType.get(ALL_MOVEMENTS));
        }
        // Espionage entries join the defences list, for every listed country in multiple mode or
        // for the one country otherwise.
        if (type.equals(MovementType.DEFENCES)) {
            if (isMultipleDialog) {
                militaryActionsForType.get(ALL_MOVEMENTS).addAll(MapController.getInstance().getEspionageForCountries(countryIds, null));
            } else {
                militaryActionsForType.get(ALL_MOVEMENTS).addAll(MapController.getInstance().getEspionageForCountries(null, countryId));
            }
        }
        ivCompass = view.findViewById(R.id.ivCompass);

        OpenSansButton btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                dismiss();
            }
        });

        // This must run before the adapter is created: it fills the per-country lists and, in
        // multiple mode, replaces countryId with the first selected country, which is the key the
        // adapter list is read with.
        configureViews();

        // Back dismisses the dialog, but returning false leaves the key event unconsumed.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    getDialog().dismiss();
                }
            }
            return false;
        });

        rvMovements = view.findViewById(R.id.rvMovementEvents);
        GridLayoutManager linearLayoutManager = new GridLayoutManager(context, 1);
        linearLayoutManager.setAutoMeasureEnabled(false);
        rvMovements.setLayoutManager(linearLayoutManager);
        adapter = new MilitaryCampaignsAdapter(getActivity(), militaryActionsForType.get(String.valueOf(countryId)), this, true);
        rvMovements.setAdapter(adapter);
        configureCompassImage();

        return view;
    }

    /**
     * Posts the "no information about enemy army" message at most once, and only if some bot
     * INVASION_BOT action has this country as its source or its target.
     */
    private void noInformationBotsDialog() {
        for (MilitaryAction action : InvasionController.getInstance().getBotActions()) {
            if (action.getType(false) == MilitaryActionType.INVASION_BOT) {
                if (countryId == action.getTargetCountryId() || countryId == action.getCountryId()) {
                    GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                            .mes(R.string.dialog_no_information_about_enemy_army).get()
                    );
                    break;
                }
            }
        }
    }

    /**
     * Header first, then grouping; countryId is only updated to the selected country after
     * countryIds and mainPosition are settled.
     */
    private synchronized void configureViews() {
        configureHeader(view, type, countryId, isMultipleDialog);
        splitMovementsByCountry();
        if (isMultipleDialog) {
            countryId = countryIds.get(mainPosition);
        }
    }

    private void configureHeader(View view, MovementType type, int countryId, boolean multipleDialog) {
        if (multipleDialog) {
            view.findViewById(R.id.headerMultiple).setVisibility(View.VISIBLE);
            configureMultipleHeader(view);
        } else {
            view.findViewById(R.id.headerSingle).setVisibility(View.VISIBLE);
            configureSingleHeader(view, type, countryId);
        }
    }

    /**
     * The side emblems and arrows are re-shown on each call before being hidden, so a rebuild with
     * a different number of countries resets them correctly.
     */
    private void configureMultipleHeader(View view) {
        final View centerEmblem = view.findViewById(R.id.centerEmblem);
        ImageView iconParley = centerEmblem.findViewById(R.id.iconParley);
        centerEmblemIcon = centerEmblem.findViewById(R.id.iconCountry);
        iconParley.setImageResource(R.drawable.ic_parley_defence_emblem);
        leftEmblemIcon = view.findViewById(R.id.leftEmblem);
        rightEmblemIcon = view.findViewById(R.id.rightEmblem);
        final ImageView btnLeft = view.findViewById(R.id.btnLeft);
        final ImageView btnRight = view.findViewById(R.id.btnRight);
        // The first build starts at position 0; a rebuild keeps the position but clamps it to the
        // new last index, e.g. position 2 with two countries left becomes 1.
        if (!isInterfaceUpdate) {
            mainPosition = 0;
        } else {
            if (mainPosition > countryIds.size() - 1) {
                mainPosition = countryIds.size() - 1;
            }
        }
        leftEmblemIcon.setVisibility(View.VISIBLE);
        btnLeft.setVisibility(View.VISIBLE);
        rightEmblemIcon.setVisibility(View.VISIBLE);
        btnRight.setVisibility(View.VISIBLE);
        // With two countries only the left neighbour exists (it wraps), so only the right side is
        // hidden.
        if (countryIds.size() == 1) {
            leftEmblemIcon.setVisibility(View.INVISIBLE);
            btnLeft.setVisibility(View.INVISIBLE);
            rightEmblemIcon.setVisibility(View.INVISIBLE);
            btnRight.setVisibility(View.INVISIBLE);
        } else if (countryIds.size() == 2) {
            rightEmblemIcon.setVisibility(View.INVISIBLE);
            btnRight.setVisibility(View.INVISIBLE);
        }
        configureHeaderIconsAndTitle();
        btnLeft.setOnClickListener(v -> clickLeft());
        btnRight.setOnClickListener(v -> clickRight());
        leftEmblemIcon.setOnClickListener(v -> clickLeft());
        rightEmblemIcon.setOnClickListener(v -> clickRight());
    }

    /**
     * Needs at least two countries; moving left wraps from 0 to the last index, then the header,
     * rows and compass follow the new country.
     */
    private void clickLeft() {
        final int size = countryIds.size();
        if (size < 2) {
            return;
        }
        mainPosition = getLeftPosition(size, mainPosition);
        configureHeaderIconsAndTitle();
        adapter.setActionsList(militaryActionsForType.get(String.valueOf(countryIds.get(mainPosition))));
        adapter.notifyDataSetChanged();
        configureCompassImage();
    }

    /**
     * Needs at least three countries, matching the right arrow being hidden when there are two; it
     * wraps from the last index to 0.
     */
    private void clickRight() {
        final int size = countryIds.size();
        if (size < 3) {
            return;
        }
        mainPosition = getRightPosition(size, mainPosition);
        configureHeaderIconsAndTitle();
        adapter.setActionsList(militaryActionsForType.get(String.valueOf(countryIds.get(mainPosition))));
        adapter.notifyDataSetChanged();
        configureCompassImage();
    }

    /**
     * The title, the centre emblem and the neighbour emblems are all derived from mainPosition
     * with wrap-around, e.g. with three countries at position 0 the left neighbour is 2 and the
     * right one is 1.
     */
    private void configureHeaderIconsAndTitle() {
        String countryName = getCountryName();

        countryTitle.setText(countryName);

        centerEmblemIcon.setImageBitmap(ResByName.countryEmblemById(countryIds.get(mainPosition)));

        // A single country uses GONE here, overriding the INVISIBLE set earlier, so the side
        // emblems take no space.
        if (countryIds.size() == 1) {
            centerEmblemIcon.setVisibility(View.VISIBLE);
            leftEmblemIcon.setVisibility(View.GONE);
            rightEmblemIcon.setVisibility(View.GONE);
        }

        if (countryIds.size() > 1) {
            leftEmblemIcon.setImageBitmap(ResByName.countryEmblemById(countryIds.get(getLeftPosition(countryIds.size(), mainPosition))));
        }

        if (countryIds.size() > 2) {
            rightEmblemIcon.setImageBitmap(ResByName.countryEmblemById(countryIds.get(getRightPosition(countryIds.size(), mainPosition))));
        }
    }

    /**
     * The title comes from the first movement in the ungrouped list.
     */
    private void configureSingleHeader(View view, MovementType type, int countryId) {
        String countryName = militaryActionsForType.get(ALL_MOVEMENTS).get(mainPosition).getCountryName();
        countryTitle.setText(countryName);

        View playerEmblem = view.findViewById(R.id.playerEmblem);
        ImageView iconCountry1 = playerEmblem.findViewById(R.id.iconCountry);
        ImageView iconParley1 = playerEmblem.findViewById(R.id.iconParley);
        View enemyEmblem = view.findViewById(R.id.enemyEmblem);
        ImageView iconCountry2 = enemyEmblem.findViewById(R.id.iconCountry);
        ImageView iconParley2 = enemyEmblem.findViewById(R.id.iconParley);

        // For ACTIVE the player's attack emblem is on the left and the smaller target country on
        // the right; RETURN and DEFENCES swap the sides.
        switch (type) {
            case ACTIVE:
                iconCountry1.setImageBitmap(ResByName.countryEmblemById(PlayerCountry.getInstance().getId()));
                iconParley1.setImageResource(R.drawable.ic_parley_attack_emblem);
                iconCountry2.setImageBitmap(ResByName.countryEmblemById(countryId));
                iconCountry2.setScaleX(0.7f);
                iconCountry2.setScaleY(0.7f);
                iconParley2.setImageResource(R.drawable.ic_parley_defence_emblem);
                iconParley2.setScaleX(0.7f);
                iconParley2.setScaleY(0.7f);
                break;
            case RETURN:
                iconCountry2.setImageBitmap(ResByName.countryEmblemById(PlayerCountry.getInstance().getId()));
                iconCountry1.setImageBitmap(ResByName.countryEmblemById(countryId));
                iconCountry1.setScaleX(0.7f);
                iconCountry1.setScaleY(0.7f);
                iconParley1.setImageResource(R.drawable.ic_parley_defence_emblem);
                iconParley1.setScaleX(0.7f);
                iconParley1.setScaleY(0.7f);
                iconParley2.setImageResource(R.drawable.ic_parley_attack_emblem);
                break;
            case DEFENCES:
                OpenSansTextView tvTitleAttack = view.findViewById(R.id.tvTitleAttack);
                tvTitleAttack.setVisibility(View.VISIBLE);
                // The title switches to the expeditionary army text if any movement is an
                // ALLIED_ARMY_BOT.
                boolean bot = false;
                for (MilitaryAction action : militaryActionsForType.get(ALL_MOVEMENTS)) {
                    if (action.getType(false) == MilitaryActionType.ALLIED_ARMY_BOT) {
                        bot = true;
                        break;
                    }
                }
                if (bot) {
                    tvTitleAttack.setText(R.string.title_expeditionary_army);
                }
                iconCountry2.setImageBitmap(ResByName.countryEmblemById(PlayerCountry.getInstance().getId()));
                iconCountry1.setImageBitmap(ResByName.countryEmblemById(countryId));
                iconCountry1.setScaleX(0.7f);
                iconCountry1.setScaleY(0.7f);
                iconParley1.setImageResource(R.drawable.ic_parley_defence_emblem);
                iconParley1.setScaleX(0.7f);
                iconParley1.setScaleY(0.7f);
                iconParley2.setImageResource(R.drawable.ic_parley_attack_emblem);
                break;
        }
    }

    /**
     * Collects distinct country ids through a HashSet and numbers them 0, 1, … in the set's
     * iteration order, e.g. movements from countries 5, 3 and 5 give two entries, one for 3 and
     * one for 5.
     */
    private HashMap<Integer, Integer> getCountries(List<MilitaryAction> actions) {
        final HashMap<Integer, Integer> countries = new HashMap<>();
        final Set<Integer> countryIds = new HashSet<>();
        for (MilitaryAction a : actions) {
            countryIds.add(a.getCountryId());
        }
        int i = 0;
        for (Integer countryId : countryIds) {
            countries.put(i, countryId);
            i++;
        }
        return countries;
    }

    /**
     * Appends to existing lists, so it must run on a map holding only the ALL_MOVEMENTS list; a
     * second run on the same map would duplicate every movement.
     */
    private void splitMovementsByCountry() {
        // HashMap structure -> key: countryId, value: list of movements
        for (MilitaryAction action : militaryActionsForType.get(ALL_MOVEMENTS)) {
            final String id = String.valueOf(action.getCountryId());
            if (militaryActionsForType.containsKey(id)) {
                militaryActionsForType.get(id).add(action);
            } else {
                List<MilitaryAction> list = new ArrayList<>();
                list.add(action);
                militaryActionsForType.put(id, list);
            }
        }
    }

    /**
     * Returns an empty string if no movement belongs to the selected country.
     */
    private String getCountryName() {
        String countryName = "";
        for (MilitaryAction action : militaryActionsForType.get(ALL_MOVEMENTS)) {
            if (action.getCountryId() == countryIds.get(mainPosition)) {
                countryName = action.getCountryName();
                break;
            }
        }
        return countryName;
    }

    /**
     * Synchronized with configureViews so that day changes from another thread do not interleave
     * with a header or grouping rebuild.
     */
    @Override
    public synchronized void onDayChanged(Date newDate) {
        // While the calendar is updating, the refresh is deferred and forced on the next call.
        if (CalendarController.getInstance().workUpdateDay) {
            update = true;
            return;
        }
        List<MilitaryAction> liveActions = MapController.getInstance().getMilitaryActionsByType(type, countryId, isMultipleDialog);

        if (liveActions.size() == 0) {
            dismiss();
            return;
        }
        // The adapter is null if onCreateView returned early, so there is nothing to refresh.
        if (adapter == null) {
            return;
        }

        if (type.equals(MovementType.DEFENCES)) {
            if (isMultipleDialog) {
                liveActions.addAll(MapController.getInstance().getEspionageForCountries(countryIds, null));
            } else {
                liveActions.addAll(MapController.getInstance().getEspionageForCountries(null, countryId));
            }
        }
        // The comparison is skipped when the date is null or a forced refresh is pending, and it
        // only applies when both lists have the same size.
        if (newDate != null && !update) {
            List<MilitaryAction> actions = militaryActionsForType.get(ALL_MOVEMENTS);
            if (actions != null && liveActions.size() == actions.size()) {
                boolean availableInSavedList = true;
                for (MilitaryAction liveItem : liveActions) {
                    availableInSavedList = false;
                    for (MilitaryAction actionsItem : actions) {
                        // Movements match on unique id and type; each live movement must find a
                        // match, otherwise the loop stops with the flag false.
                        if (liveItem.getUniqueId() == actionsItem.getUniqueId() && liveItem.getType(false) == actionsItem.getType(false)) {
                            // A matching colonization on the way redraws the rows and counts as
                            // matched, because no data change is needed for it.
                            if (actionsItem.getType(true) == MilitaryActionType.COLONIZATION_ON_WAY) {
                                GameEngineController.runOnUiThread(() -> {
                                    adapter.notifyDataSetChanged();
                                });
                                availableInSavedList = true;
                            } else {
                                availableInSavedList = true;
                            }
                        }
                    }
                    if (!availableInSavedList) {
                        break;
                    }
                }

                // Every live movement matched, so the saved data and rows stay as they are.
                if (availableInSavedList) {
                    return;
                }
            }
        }


        // The rebuild runs on the UI thread because it touches views and the adapter.
        GameEngineController.runOnUiThread(() -> {
            KievanLog.main("Movement -> difference was found");

            // A fresh map is required before configureViews, since splitMovementsByCountry only
            // appends.
            militaryActionsForType = new HashMap<>();
            militaryActionsForType.put(ALL_MOVEMENTS, liveActions);
            countryIds = getCountries(liveActions);
            // Makes configureMultipleHeader keep and clamp the current position instead of jumping
            // back to the first country.
            isInterfaceUpdate = true;
            configureViews();
            if (isMultipleDialog) {
                adapter.setActionsList(militaryActionsForType.get(String.valueOf(countryIds.get(mainPosition))));
            } else {
                adapter.setActionsList(militaryActionsForType.get(ALL_MOVEMENTS));
            }
            adapter.notifyDataSetChanged();
            configureCompassImage();
            update = false;
        });
    }

    /**
     * Compares screen y coordinates: with the list at top 100 and height 500 its bottom is 600, so
     * a compass top at 580 overlaps. A zero coordinate means no overlap, which covers views that
     * are not laid out yet.
     */
    private boolean isViewOverlapping() {
        int[] loc1 = new int[2];
        int[] loc2 = new int[2];

        rvMovements.getLocationOnScreen(loc1);
        ivCompass.getLocationOnScreen(loc2);

        final int bottomRv = loc1[1] + rvMovements.getHeight();
        final int topCompass = loc2[1];

        return (bottomRv >= topCompass && bottomRv != 0 && topCompass != 0);
    }

    /**
     * Clicks are ignored while the instant-build flag is set; otherwise the cancel request is
     * passed to MapController.
     */
    @Override
    public void actionButtonClicked(MilitaryAction action) {
        if (GemsInstantController.getInstance().isIsInstantBuildClicked()) {
            return;
        }
        MapController.getInstance().onCancelMovementClicked(action);
    }

    /**
     * The 200 ms delay lets the list lay out its new rows before the overlap is measured.
     */
    @Override
    public void configureCompassImage() {
        TimerController.postDelayed(() -> {
            if (isViewOverlapping()) {
                ivCompass.setAlpha(0.35f);
            } else {
                ivCompass.setAlpha(1.0f);
            }
        }, 200);
    }

    /**
     * Wraps around: with size 3, position 0 gives 2.
     */
    private int getLeftPosition(int size, int position) {
        final int lastPosition = size - 1;
        if (position == 0) {
            return lastPosition;
        } else {
            return position - 1;
        }
    }

    /**
     * Wraps around: with size 3, position 2 gives 0.
     */
    private int getRightPosition(int size, int position) {
        if (position == size - 1) {
            return 0;
        } else {
            return position + 1;
        }
    }
}
