/*
 * Shows a colony the player has captured: its picture, religion, area, population, date, an
 * auto-scrolling strip of its fossil resources and a menu of actions. onCreateView reads the
 * colony id from the arguments, loads the colony and closes at once unless the player's country
 * colonized it; configureViews, configureResources and configureMenu then build the layout. Menu
 * taps never act directly; they post events to GameEngineController with a Bundle of ids and
 * flags. The day, colony, country-deleted and military callbacks refresh views through
 * runOnUiThread, and the auto-scroll started in configureResources is stopped in onDestroyView.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.adapters.CountryDialogMenuAdapter;
import com.garvavo.kievanrus.adapters.CountryResourcesAdapter;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.ColoniesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.PlayerCountryController;
import com.garvavo.kievanrus.controllers.ReligionController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.interfaces.ColonyUpdated;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.Colony;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.CountryDeleted;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;

/**
 * The four interface callbacks use fields set in onCreateView, so they assume that method got past
 * its early returns.
 */
public class CapturedColonyDialog extends BaseCloseableDialog
        implements OnDayChanged, ColonyUpdated, CountryDeleted, MilitaryActionsUpdated {

    /**
     * Loaded once in onCreateView; onResume looks the colony up again by id instead of reusing
     * this reference.
     */
    private Colony colony;

    private CountryDialogMenuAdapter menuAdapter;
    private RecyclerView rvMenu;

    private ImageView ivReligion;
    private OpenSansTextView textViewTitle, tvSquare, tvPopulation, tvReligion;
    /**
     * Tap debounce for the menu: set on the first tap and cleared by TimerController.postDelayed
     * with a delay of 500, so further taps before then are dropped.
     */
    private boolean clicked;

    @Override
    public void onResume() {
        super.onResume();
        // Ownership can change while the dialog is paused, so the colony is fetched fresh and the
        // dialog closes if another country now holds it.
        Colony onResumeColony = ColoniesController.getInstance().getColonyById(colony.getId());
        if (onResumeColony.getColonizedById() != PlayerCountry.getInstance().getId()) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layoutView = super.onCreateView(inflater, DialogImageType.COLONIZATION,
                R.layout.dialog_annexed_colony, true);
        Bundle bundle = getArguments();

        // Without a layout or arguments there is nothing to show, so the dialog closes and returns
        // no view.
        if (layoutView == null || bundle == null) {
            dismiss();
            return null;
        }
        int colonyId = BundleUtil.getCountyId(bundle);
        colony = ColoniesController.getInstance().getColonyById(colonyId);
        // The dialog only serves colonies held by the player's country; anything else closes it
        // before any view is wired.
        if (colony.getColonizedById() != PlayerCountry.getInstance().getId()) {
            dismiss();
            return null;
        }

        closeDialog.setVisibility(View.VISIBLE);
        // The right value of the "phGems" metric is the spacing unit: with right = 4 the close
        // button gets a top margin of -44 and a right margin of 32.
        int phGems = GameEngineController.getDisplayMetrics().getMetrics("phGems").right;

        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) closeDialog.getLayoutParams();
        margins.setMargins(0, -phGems * 11, phGems * 8, 0);
        // Both a touch outside and the back key close the dialog.
        getDialog().setCanceledOnTouchOutside(true);
        setCancelable(true);
        Context context = GameEngineController.getContext();

        // Order matters: configureMenu assigns menuAdapter and rvMenu, which the update callbacks
        // later use.
        configureViews(layoutView);
        configureResources(layoutView, context);
        configureMenu(layoutView, context);

        layoutView.findViewById(R.id.hideView)
                .setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        dismiss();
                    }
                });
        return layoutView;
    }

    private void configureViews(View layoutView) {
        ImageView imageview = layoutView.findViewById(R.id.iconColonyStub);
        ivReligion = layoutView.findViewById(R.id.ivReligion);
        ImageView ivChangeName = layoutView.findViewById(R.id.ivChangeName);
        ImageView ivShowMap = layoutView.findViewById(R.id.iconEarth);
        tvSquare = layoutView.findViewById(R.id.tvSquare);
        tvPopulation = layoutView.findViewById(R.id.tvPopulation);
        tvReligion = layoutView.findViewById(R.id.tvReligion);
        textViewTitle = layoutView.findViewById(R.id.mapColonyDialogTitle);
        OpenSansTextView textViewDate = layoutView.findViewById(R.id.tvDateColony);

        ivChangeName.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                showChangeColonyNameDialog();
            }
        });

        ivShowMap.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                showColonyOnMap();
            }
        });

        View underView = layoutView.findViewById(R.id.backgroundUnder);
        ViewGroup.LayoutParams params = underView.getLayoutParams();
        // The strip under the picture takes 7% of screen height, e.g. 1920 px gives 134 after the
        // int cast drops 134.4.
        params.height = (int) (DisplayMetricsHelper.getScreenHeight() * 0.07);

        View mapColonyTitle = layoutView.findViewById(R.id.mapColonyTitle);
        ViewGroup.MarginLayoutParams margins =
                (ViewGroup.MarginLayoutParams) mapColonyTitle.getLayoutParams();
        // The title sits at 0.75/4.5 of screen height: 1920 px gives 320.
        margins.topMargin = (int) (DisplayMetricsHelper.getScreenHeight() * 0.75 / 4.5);

        View mapColonyStats = layoutView.findViewById(R.id.colonyRelative);
        margins = (ViewGroup.MarginLayoutParams) mapColonyStats.getLayoutParams();
        // The stats block sits lower, at 0.75/3.35 of screen height: 1920 px gives 429, below the
        // title's 320.
        margins.topMargin = (int) (DisplayMetricsHelper.getScreenHeight() * 0.75 / 3.35);

        // The picture is looked up by a name built from the id, e.g. colony 7 uses "colony_7".
        String filedName = "colony_" + colony.getId();
        imageview.setImageBitmap(IconFactory.getDrawableBitmap(filedName));
        ivReligion.setImageResource(IconFactory.getReligion(colony.getReligionType()));
        NumberHelp.set(tvSquare, Integer.valueOf(colony.getArea()));
        NumberHelp.set(tvPopulation, ColoniesController.getInstance().getColonyPopulationById(colony.getId()));
        textViewTitle.setText(colony.getNameTrans());
        tvReligion.setText(StringsFactory.getReligionTitle(colony.getReligionType()));
        textViewDate.setText(colony.getDateText());
    }

    private void configureResources(View layoutView, Context context) {
        RecyclerView rvResources = layoutView.findViewById(R.id.rvResources);
        LinearLayoutManager resourcesLayoutManager = new LinearLayoutManager(context);
        resourcesLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Items are stacked from the end of the horizontal row rather than the start.
        resourcesLayoutManager.setStackFromEnd(true);
        rvResources.setLayoutManager(resourcesLayoutManager);
        // Intercepting every touch and ignoring it in onTouchEvent stops the user from scrolling
        // or tapping the strip; only the auto-scroll moves it.
        rvResources.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return true;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
        EnumMap<FossilBuildingType, Boolean> ownedFossilResources =
                ColoniesController.getInstance().getAvailableFossilResources(colony.getId());
        List<FossilBuildingType> list = new ArrayList<>();
        // Keeps only the fossil types mapped to true, in EnumMap key order, which is the enum's
        // declaration order.
        for (FossilBuildingType fossilType : ownedFossilResources.keySet()) {
            if (ownedFossilResources.get(fossilType)) {
                list.add(fossilType);
            }
        }
        CountryResourcesAdapter resourcesAdapter =
                new CountryResourcesAdapter(getActivity(), list, true);
        resourcesAdapter.setAllItemVisible(true);
        rvResources.setAdapter(resourcesAdapter);
        // Auto-scroll runs from here until onDestroyView calls stopAutoScrollResources.
        TimerController.getInstance()
                .autoScrollResources(rvResources, resourcesAdapter, resourcesLayoutManager);
    }

    private void configureMenu(View layoutView, Context context) {
        // The callback receives the tapped menu type; the debounce flag is set even for types the
        // switch ignores.
        menuAdapter = new CountryDialogMenuAdapter(context,
                2, colony.getId(), type -> {
            if (clicked) {
                return;
            }
            clicked = true;
            TimerController.postDelayed(() -> clicked = false, 500);
            switch (type) {
                case GIVE_PRESENT:
                    showSendHelpDialog();
                    break;
                case GIVE_COLONY:
                    showSendColonyDialog(false);
                    break;
                case SELL_COLONY:
                    showSendColonyDialog(true);
                    break;
                case MISSIONARY_WORK:
                    showMissionaryDialog();
                    break;
                default:
                    break;
            }
        });

        // rvMenu must be assigned before updateRecyclerLayoutManager, which reads it.
        rvMenu = layoutView.findViewById(R.id.rvMenuContainer);
        updateRecyclerLayoutManager();
        rvMenu.setAdapter(menuAdapter);
    }

    private void updateRecyclerLayoutManager() {
        // One row with a column per menu item, e.g. 4 items give 4 spans; the manager is rebuilt
        // each time so the span count follows the adapter after resetMenuItems.
        int spans = menuAdapter.getItemCount();
        GridLayoutManager layoutManager = new GridLayoutManager(GameEngineController.getContext(),
                spans);
        layoutManager.setAutoMeasureEnabled(false);
        rvMenu.setLayoutManager(layoutManager);
    }

    /**
     * Casts the game context to BaseActivity, so that context must be one when the map icon is
     * tapped; e.g. colony 12 is sent to the map as 312.
     */
    private void showColonyOnMap() {
        // colony ids are passed to the map offset by 300
        ((BaseActivity) GameEngineController.getContext()).openMap(null, false, null,
                colony.getId() + 300);
    }

    /**
     * With neither domestic nor fossil goods the player gets an info message instead; otherwise
     * the send dialog opens with the colony id and the isColony flag.
     */
    private void showSendHelpDialog() {
        if (PlayerCountryController.getInstance().isNoDomesticResources()
                && PlayerCountryController.getInstance().isNoFossilResources()) {
            GameEngineController.onEvent(EventType.BASE_INFO,
                    new BundleUtil().res(R.drawable.bg_diplomat)
                            .mes(R.string.diplomacy_you_have_no_goods_to_ship).get());
            return;
        }
        GameEngineController.onEvent(EventType.SEND_RESOURCE_DIALOG,
                new BundleUtil().id(colony.getId()).put("isColony", true).get());
    }

    /**
     * Give and sell share one SEND_COLONY event; the handler tells them apart by the "isSell" key
     * next to "colonyId".
     */
    private void showSendColonyDialog(boolean isSell) {
        Bundle bundle = new Bundle();
        bundle.putInt("colonyId", colony.getId());
        bundle.putBoolean("isSell", isSell);
        GameEngineController.onEvent(EventType.SEND_COLONY, bundle);
    }

    private void showMissionaryDialog() {
        // If the religion controller returns a religion for this colony, missionary work goes
        // straight to the INSTANT_BUILD event; otherwise a cost confirmation is built.
        if (ReligionController.getInstance()
                .getReligionByCountryId(colony.getId(), true) != null) {
            GameEngineController.onEvent(EventType.INSTANT_BUILD,
                    new BundleUtil().id(colony.getId())
                    .type(MilitaryActionType.MISSIONARY_WORK.name())
                    .bool(true).get());
        } else {
            int reqLabel = R.string.description_missionary_work;
            int imageId = R.drawable.bg_missionary;
            Bundle bundle = new BundleUtil().res(imageId).mes(reqLabel).get();

            // The gold cost is derived from the colony's current population, so it changes as the
            // population grows.
            BigDecimal peopleValue = ReligionController.getInstance()
                    .getMissionaryCost(ColoniesController.getInstance()
                            .getColonyPopulationById(colony.getId()));
            bundle.putSerializable("valueOne", peopleValue);

            // A shortfall of gold only colours the cost dark red; the confirm dialog is still
            // shown.
            if (!PlayerCountry.getInstance().getHaveResourcesByType(IndustryType.GOLD, peopleValue)) {
                bundle.putInt("valueOneColor", R.color.colorDarkRed);
            }

            // The confirm action is stored in StorageListener and only its id travels in the
            // Bundle under "idConfirm". When run, it hands the gold cost to
            // GemsInstantController.buyResourceOnGems, and that call's callback starts the
            // missionary campaign and posts the dispatched message.
            int id = StorageListener.put(() -> {
                ResourceCostAdapter costAdapter = new ResourceCostAdapter(1);
                costAdapter.addResource(OtherResourceType.GOLD, peopleValue);
                GemsInstantController.getInstance().buyResourceOnGems(costAdapter, colony.getId(),
                        2, () -> {
                    ReligionController.getInstance().addMissionaryCampaign(colony.getId(), true);
                    GameEngineController.onEvent(EventType.BASE_INFO,
                            new BundleUtil().res(imageId)
                                    .mes(R.string.diplomacy_missionaries_dispatched).get());
                });
            });
            bundle.putInt("idConfirm", id);
            GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY, bundle);
        }
    }

    /**
     * Reuses the CHANGE_PLAYER_COUNTRY_NAME event, told apart by the "colonyId" key in its Bundle.
     */
    public void showChangeColonyNameDialog() {
        Bundle bundle = new Bundle();
        bundle.putInt("colonyId", colony.getId());
        GameEngineController.onEvent(EventType.CHANGE_PLAYER_COUNTRY_NAME, bundle);
    }

    @Override
    public void onDayChanged(Date date) {
        GameEngineController.runOnUiThread(() ->
                NumberHelp.set(tvPopulation, ColoniesController.getInstance()
                        .getColonyPopulationById(colony.getId())));
    }

    @Override
    public void onDestroyView() {
        // Stops the auto-scroll started in configureResources so it does not keep driving a
        // detached RecyclerView.
        super.onDestroyView();
        TimerController.getInstance().stopAutoScrollResources();
    }

    @Override
    public void countryDeleted(int countryId) {
        GameEngineController.runOnUiThread(() -> {
            menuAdapter.resetMenuItems();
            menuAdapter.notifyDataSetChanged();
            updateRecyclerLayoutManager();
        });
    }

    @Override
    public void playerColonyUpdate() {
        // Ownership is checked on the calling thread and dismiss is called there directly; only
        // the view refresh is posted to the UI thread.
        if (colony.getColonizedById() != PlayerCountry.getInstance().getId()) {
            dismiss();
        } else {
            GameEngineController.runOnUiThread(() -> {
                textViewTitle.setText(colony.getNameTrans());
                ivReligion.setImageResource(IconFactory.getReligion(colony.getReligionType()));
                tvReligion.setText(StringsFactory.getReligionTitle(colony.getReligionType()));
                menuAdapter.resetMenuItems();
                menuAdapter.notifyDataSetChanged();
                updateRecyclerLayoutManager();
            });
        }
    }

    @Override
    public void militaryActionsUpdated() {
        // Reuses the country-deleted path to rebuild the menu; -1 is passed because countryDeleted
        // ignores its argument.
        countryDeleted(-1);
    }
}
