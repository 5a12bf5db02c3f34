/*
 * Lets the player pick how many production buildings of one resource type to construct, showing
 * per-day output, construction time and cost. The player can either queue construction paid for
 * with resources or build instantly for gems. onCreateView reads the "resourceType" argument into
 * type, and configureViewsWithType wires the views. setResourceAndPerDay loads the cost into the
 * adapter and the single-building rate into produce. The quantity text watcher then keeps the
 * adapter count, daysNeeded and the displayed totals in step, and both build paths read those
 * values. Food types go to the domestic controllers and every other type to the fossil
 * controllers.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.DomesticBuildingController;
import com.garvavo.kievanrus.controllers.DomesticResourcesController;
import com.garvavo.kievanrus.controllers.FossilBuildingController;
import com.garvavo.kievanrus.controllers.FossilResourcesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.factories.DomesticBuildFactory;
import com.garvavo.kievanrus.factories.FossilBuildFactory;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.fragments.ProductionDomesticFragment;
import com.garvavo.kievanrus.fragments.ProductionFossilFragment;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.DomesticBuilding;
import com.garvavo.kievanrus.models.FossilBuilding;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.BigResearchUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.TextChangedListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.NewsTextView;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansEditText;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.util.Date;

public class BuildConstructionDialog extends BaseCloseableDialog implements OnDayChanged, BigResearchUpdated {

    private OpenSansButton buildButton;
    private OpenSansTextView perDay;
    private OpenSansTextView allDays;
    private ImageView typeBuildImage;
    private OpenSansEditText quantity;
    /**
     * Daily output of one building of the current type; set in setResourceAndPerDay and multiplied
     * by the entered quantity in the text watcher.
     */
    private BigDecimal produce;
    /**
     * Construction days for the current quantity; assigned only in the quantity text watcher and
     * read by the instant-build gem cost and the instantGems label.
     */
    private BigDecimal daysNeeded;
    private ResourceCostAdapter adapter;

    /**
     * Resource type string taken from the dialog arguments; IndustryType.getInd picks the food or
     * fossil branch everywhere, and the instant path compares it with "GOLD_MINE".
     */
    private String type;

    private NewsTextView instantGems;

    private LinearLayout buildInstantLayout;

    @Override
    public void onResume() {
        super.onResume();
        Context context = GameEngineController.getContext();
        if (context instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) context;
            if (!baseActivity.isNoFragment(EventType.INSTANT_BUILD) || !baseActivity.isNoFragment(EventType.CANCEL_BUILD)) {
                dismiss();
            }
            baseActivity.onBackPressedForTutorialDialog(getDialog());
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back press and outside touches may close the dialog only at interactive step 0; the
        // close button is made visible regardless.
        boolean cancel = false;
        if (InteractiveController.getInstance().getStep() == 0) {
            cancel = true;
        }
        Bundle bundle = getArguments();

        View v = super.onCreateView(inflater, DialogImageType.LARGE_62, R.layout.dialog_build_construction, cancel);

        // Without a view from the base dialog or without arguments there is no type to configure,
        // so the dialog closes and returns no view.
        if (v == null || bundle == null) {
            dismiss();
            return null;
        }
        setCancelable(cancel);
        getDialog().setCanceledOnTouchOutside(cancel);
        closeDialog.setVisibility(View.VISIBLE);

        // Must be read before configureViewsWithType, because every branch there and in
        // setResourceAndPerDay depends on it.
        type = bundle.getString("resourceType");

        configureViewsWithType(v);
        InteractiveController.getInstance().uiLoaded((ViewGroup) v);

        setInputMethodManager(v, R.id.constraint);

        return v;
    }

    public void configureViewsWithType(View v) {
        View v_production = v.findViewById(R.id.layoutProduction);
        OpenSansTextView title = v_production.findViewById(R.id.stringTitle);
        title.setText(R.string.production_dialog_title_production);
        ImageView productionTypeImage = v_production.findViewById(R.id.stringIcon);
        productionTypeImage.setImageResource(IconFactory.getResourceTrade(type));
        // perDay, allDays and typeBuildImage have to be bound before setResourceAndPerDay runs,
        // since that method writes to perDay and typeBuildImage.
        perDay = v_production.findViewById(R.id.stringCount);

        View v_allDays = v.findViewById(R.id.layoutTime);
        OpenSansTextView title_time = v_allDays.findViewById(R.id.stringTitle);
        title_time.setText(R.string.dialog_construction_time);
        ImageView timeImage = v_allDays.findViewById(R.id.stringIcon);
        timeImage.setImageResource(R.drawable.ic_timer);
        allDays = v_allDays.findViewById(R.id.stringCount);

        typeBuildImage = v.findViewById(R.id.typeDraftImage);

        OpenSansTextView typeName = v.findViewById(R.id.typeName);
        typeName.setText(StringsFactory.getProductionBuild(type));
        GameEngineController.editTextViewForMultiLines(typeName);

        ImageButton maxButton = v.findViewById(R.id.maxQuantity);
        quantity = v.findViewById(R.id.quantity);

        // Clears any text transformation, so the digits appear exactly as typed.
        quantity.setTransformationMethod(null);

        buildButton = v.findViewById(R.id.buildButton);
        buildButton.setText(R.string.build);

        buildInstantLayout = v.findViewById(R.id.buildInstantLayout);
        instantGems = v.findViewById(R.id.instantGems);


        adapter = new ResourceCostAdapter(getContext());

        // Fills the freshly created adapter with this type's build cost and sets produce; the
        // adapter is then attached to the recycler view.
        setResourceAndPerDay();

        adapter.setRecyclerView((RecyclerView) v.findViewById(R.id.resourceRecView));
        adapter.notifyDataSetChanged();
        buildInstantLayout.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                // The instant path checks availability first, then does nothing at all when the
                // quantity is zero or less. Its gem price comes from
                // adapter.getCostGems(daysNeeded). The success callback adds the buildings
                // immediately instead of queueing them, and longValue drops any fraction.
                if (isUnavailableResource(type)) return;
                BigDecimal editText = quantity.getTextDecimal();
                if (editText.compareTo(BigDecimal.ZERO) > 0) {
                    GemsInstantController.getInstance().instantOnGems(adapter.getCostGems(daysNeeded), () -> {
                        switch (IndustryType.getInd(type)) {
                            case FOOD:
                                PlayerCountry.getInstance().getDomesticBuildingByType(IndustryType.getFood(type)).addBuildings(editText.longValue());
                                UpdatesListener.updateFrag(ProductionDomesticFragment.class);
                                break;
                            default:
                                PlayerCountry.getInstance().getFossilBuildingByType(IndustryType.getFossil(type)).addBuildings(editText.longValue());
                                // A new gold mine changes gold income, so the budget value is
                                // recalculated from all gold mines and the base budget listeners
                                // are notified.
                                if (type.equals("GOLD_MINE")) {
                                    PlayerCountry.getInstance().getMainResources().setBudgetGoldMine(FossilResourcesController.getInstance().calculateGoldMinesIncome(false).doubleValue());
                                    UpdatesListener.baseBudgetUpdated();
                                }
                                UpdatesListener.updateFrag(ProductionFossilFragment.class);
                                break;
                        }
                        dismiss();
                    });
                }
            }
        });

        buildButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                if (isUnavailableResource(type)) return;
                // approveAction runs before the quantity check, and uiLoaded(null) at the end runs
                // in every case that passes the availability check, including a zero quantity.
                InteractiveController.getInstance().approveAction();
                BigDecimal editText = quantity.getTextDecimal();
                if (editText.compareTo(BigDecimal.ZERO) > 0) {
                    // Cost is settled through the adapter's resource list. On success the amount
                    // goes to the matching construction queue; toBigInteger truncates, so 2.7
                    // queues 2.
                    GemsInstantController.getInstance().buyResourceOnGems(adapter, () -> {
                        switch (IndustryType.getInd(type)) {
                            case FOOD:
                                DomesticBuildingController.getInstance().addBuildingToQueue(IndustryType.getFood(type), editText.toBigInteger());
                                UpdatesListener.updateFrag(ProductionDomesticFragment.class);
                                break;
                            default:
                                FossilBuildingController.getInstance().addBuildingToQueue(IndustryType.getFossil(type), editText.toBigInteger());
                                UpdatesListener.updateFrag(ProductionFossilFragment.class);
                                break;
                        }
                        dismiss();
                    });
                } else {
                    // A zero or negative quantity just closes the dialog without building.
                    dismiss();
                }
                InteractiveController.getInstance().uiLoaded(null);
            }
        });

        quantity.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Pushes the new count into the adapter, recomputes daysNeeded for the matching
                // branch, and shows quantity times produce as daily output; for example, 3
                // buildings at 5 per day display 15. It also updates the construction days and the
                // instant gem price.
                BigDecimal editText = quantity.getTextDecimal();
                adapter.setCount(editText);
                adapter.notifyDataSetChanged();

                switch (IndustryType.getInd(type)) {
                    case FOOD:
                        daysNeeded = DomesticBuildingController.getInstance().calculateDays(IndustryType.getFood(type), editText.toBigInteger());
                        break;
                    default:
                        daysNeeded = FossilBuildingController.getInstance().calculateDays(IndustryType.getFossil(type), editText.toBigInteger());
                        break;
                }
                NumberHelp.setRoundText(perDay, editText.multiply(produce));
                NumberHelp.setRoundText(allDays, daysNeeded);

                instantGems.setText(adapter.getTextCostGems(daysNeeded));
            }
        });

        maxButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Fills in the largest count the adapter reports and moves the cursor to the end
                // of the text.
                quantity.setText(adapter.maxAmountCount());
                quantity.setSelection(quantity.length());
            }
        });

        // Runs after the watcher is registered, so any text this call sets passes through the
        // watcher above.
        quantity.setDefaultTextOne();
    }

    /**
     * Clears the adapter first, so repeated calls from research updates replace the cost instead
     * of stacking it. It then adds the build cost for the type, stores the single-building rate in
     * produce, shows that rate in perDay and sets the building icon.
     */
    public void setResourceAndPerDay() {
        adapter.removeAllResources();
        switch (IndustryType.getInd(type)) {
            case FOOD:
                adapter.addResource(DomesticBuildFactory.costBuild(IndustryType.getFood(type)));
                DomesticBuilding domesticBuilding = PlayerCountry.getInstance().getDomesticBuildingByType(IndustryType.getFood(type));
                produce = DomesticResourcesController.getInstance().getBuildingProductionPerDay(domesticBuilding.getType());
                perDay.setText(NumberHelp.get(produce));
                typeBuildImage.setImageResource(IconFactory.getBuild(IndustryType.getFood(type)));
                break;
            default:
                adapter.addResource(FossilBuildFactory.costBuild(IndustryType.getFossil(type)));
                FossilBuilding fossilBuilding = PlayerCountry.getInstance().getFossilBuildingByType(IndustryType.getFossil(type));
                produce = FossilResourcesController.getInstance().getBuildingProductionPerDay(fossilBuilding.getType());
                perDay.setText(NumberHelp.get(produce));
                typeBuildImage.setImageResource(IconFactory.getBuild(IndustryType.getFossil(type)));
                break;
        }
    }

    /**
     * Returns true when the type cannot be built. Only fossil types are looked up, in the player
     * country's availability map, and food types always return false. An unavailable type raises
     * an UNAVAILABLE_RESOURCE event carrying the fossil name, then closes the dialog.
     */
    public boolean isUnavailableResource(String type) {
        Boolean isAvailable = true;
        if (IndustryType.getInd(type) == IndustryType.FOSSIL) {
            isAvailable = GameEngineController.getInstance().getCountriesController().getAvailableFossilResources(PlayerCountry.getInstance().getId()).get(IndustryType.getFossil(type));
            if (!isAvailable) {
                BundleUtil bundle = new BundleUtil();
                bundle.type(IndustryType.getFossil(type).name());
                GameEngineController.onEvent(EventType.UNAVAILABLE_RESOURCE, bundle.get());
                dismiss();
            }
        }
        return !isAvailable;
    }

    @Override
    public void onDayChanged(final Date date) {
        // Day ticks can arrive while the dialog is detached, so those are ignored. The refresh is
        // posted to the UI thread, and quantity is checked because the views may not be bound yet.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        GameEngineController.runOnUiThread(() -> {
            if (quantity == null) {
                return;
            }
            quantity.updateText();
        });
    }

    @Override
    public void bigResearchUpdated(BigResearchType type) {
        // Only these economy researches are handled here, and any other type is ignored. For them
        // the cost and per-building rate are reloaded on the UI thread, then quantity.updateText
        // is called so the totals are recalculated.
        switch (type) {
            case ECONOMY_ONE_FOCUS_PRODUCT:
            case ECONOMY_TWO_ADVANCED_METAL:
            case ECONOMY_THREE_GOLD_REFINING:
            case ECONOMY_FOUR_GOLD_PRODUCTION:
            case ECONOMY_FOUR_WOOD_PRODUCTION:
            case ECONOMY_FOUR_QUARRYING:
            case ECONOMY_FOUR_IRON_PRODUCTION:
            case ECONOMY_FOUR_LEAD_PRODUCTION:
            case ECONOMY_FOUR_COPPER_PRODUCTION:
                GameEngineController.runOnUiThread(() -> {
                    setResourceAndPerDay();
                    if (quantity == null) {
                        return;
                    }
                    quantity.updateText();
                });
                break;
        }
    }
}
