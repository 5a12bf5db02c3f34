/*
 * Shows one storage's capacity, its upgrade time and a one-resource upgrade cost, and raises the
 * storage by one level when the player pays with gems. onCreateView reads the storage type from
 * the arguments, and configureViewsWithType loads the Storage model, builds the cost adapter and
 * views, and wires the confirm button. Only after that does onCreateView set the adapter's amount
 * from the controller cost and the level held in storageLevel. Day changes refresh the upgrade
 * time, and three economy research types refresh both the capacity text and the time, each on the
 * UI thread.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.StorageController;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.StorageType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.fragments.ProductionStorageFragment;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.Storage;
import com.garvavo.kievanrus.updated.BigResearchUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Locale;

public class StorageDialog extends BaseCloseableDialog implements OnDayChanged, BigResearchUpdated {

    /**
     * Filled in configureViewsWithType; the refresh methods read them, so those methods must not
     * run before it.
     */
    private OpenSansTextView upgradeEndDateView, upgradeVolumeView;
    /**
     * Level as read when the dialog was built; it is not re-read after an upgrade, because the
     * dialog dismisses itself then.
     */
    private BigDecimal storageLevel;
    private ResourceCostAdapter adapter;
    /**
     * Last capacity text shown, kept so updateAfterResearch can skip setting identical text.
     */
    private SpannableStringBuilder result;
    private StorageController storageController;
    private Storage storage;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        View view = super.onCreateView(inflater, DialogImageType.LARGE_40, R.layout.dialog_storage, true);

        if (view != null && bundle != null) {
            setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);
            setTextButton(R.string.party_start);

            storageController = StorageController.getInstance();

            // Enum.valueOf needs the exact constant name; any other string throws
            // IllegalArgumentException.
            StorageType type = StorageType.valueOf(BundleUtil.getType(bundle));

            // Must come before the next lines, which read storage, storageLevel and adapter set
            // there.
            configureViewsWithType(type, view);

            // The controller cost is chosen by whether this is the military storage, then scaled
            // by the level being bought.
            BigDecimal upgradeCost = BigDecimal.valueOf(storageController.getCost(storage.getStorageType().equals(StorageType.MILITARY)));
            // Cost times (level + 1), rounded to a whole number half-even: a cost of 12.5 at level
            // 2 gives 37.5, which rounds to 38.
            adapter.setCount(upgradeCost.multiply(this.storageLevel.add(BigDecimal.ONE))
                    .setScale(0, RoundingMode.HALF_EVEN));
        } else {
            dismiss();
            view = null;
        }
        return view;
    }

    public void configureViewsWithType(final StorageType type, View view) {
        // This local controller shadows the field, and the click handler below uses it, not the
        // field.
        StorageController storageController = GameEngineController.getInstance().getStorageController();
        storage = storageController.getStorage(type);

        if (storage == null) {
            dismiss();
            return;
        }

        this.storageLevel = BigDecimal.valueOf(storage.getStorageLevel());

        OpenSansTextView typeName = view.findViewById(R.id.typeName);
        typeName.setText(StringsFactory.getStorage(type));

        ImageView typeDraftImage = view.findViewById(R.id.typeDraftImage);
        typeDraftImage.setImageResource(IconFactory.getStorage(type));

        // The adapter holds a single resource, which getBillingResourceType picks from the current
        // level.
        adapter = new ResourceCostAdapter(getContext(), 1);
        adapter.addResource(getBillingResourceType(), 1);
        RecyclerView resourceRecView = view.findViewById(R.id.resourceRecView);
        ((ViewGroup.MarginLayoutParams) resourceRecView.getLayoutParams()).topMargin = -DisplayMetricsHelper.screenHeight / 35;
        adapter.setRecyclerView(resourceRecView);

        upgradeEndDateView = view.findViewById(R.id.storageDialogTime);
        upgradeVolumeView = view.findViewById(R.id.storageDialogVolume);

        // Both refreshes run once here, so the dialog opens with its text already set.
        updateAfterResearch();
        updateStorageCost();

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The upgrade steps are passed as a callback to the gems purchase, together with
                // the adapter that holds the cost.
                GemsInstantController.getInstance().buyResourceOnGems(adapter, () -> {
                    KievanLog.user("StorageDialog -> upgrading storage " + type);

                    int storageLevel = storage.getStorageLevel();
                    // The pre-increment stores the new level, so level 2 becomes 3.
                    storage.setStorageLevel(++storageLevel);
                    // The new upgrade countdown starts from the controller's current upgrade time.
                    storage.setDaysToUpgrade(storageController.getTime());

                    // Saves the changed model, then refreshes the production/storage screen so it
                    // shows the new level.
                    storageController.setStorage(storage);

                    UpdatesListener.updateFrag(ProductionStorageFragment.class);

                    dismiss();
                });
            }
        });
    }

    @Override
    public void onDayChanged(final Date date) {
        // Day ticks can arrive after the dialog is detached, so the refresh is posted only while
        // it is still attached.
        if (getActivity() != null && isAdded()) {
            GameEngineController.runOnUiThread(this::updateStorageCost);
        }
    }

    public void updateAfterResearch() {
        // Capacity is the per-level amount times the level: 500 per level at level 3 gives 1500.
        BigDecimal storageStored = BigDecimal.valueOf(storageController.getStorageStored(storage.getStorageType()));
        BigDecimal storageVolume = storageStored.multiply(this.storageLevel);
        String prefixString, postfix;
        int startColorIndex;

        // Arabic puts the plus sign after the number and the total after the bracket, so the green
        // span sits at another offset.
        if (Locale.getDefault().getLanguage().equals("ar")) {
            prefixString = NumberHelp.get(storageStored).concat("+");
            startColorIndex = 1;
            // With "500" and "1500" this builds "(500+) 1500"; the span runs from 1 to 5 and
            // covers "500+".
            postfix = "(".concat(prefixString).concat(")").concat(" ").concat(NumberHelp.get(storageVolume));
        } else {
            prefixString = "+".concat(NumberHelp.get(storageStored));
            // With "1500" and "500" this builds "1500 (+500)"; the span starts at 6, the length of
            // "1500 (", and ends at 10, covering "+500".
            startColorIndex = NumberHelp.get(storageVolume).concat(" (").length();
            postfix = NumberHelp.get(storageVolume).concat(" (").concat(prefixString).concat(")");
        }

        int endColorIndex = startColorIndex + prefixString.length();

        SpannableStringBuilder greenString = new SpannableStringBuilder(postfix);

        greenString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkGreen)),
                startColorIndex, endColorIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // The label is bold through HTML, and the coloured part is appended after a space.
        Spanned built = Html.fromHtml("<b>" + GameEngineController.getString(R.string.storage_capacity) + "</b>");
        SpannableStringBuilder tempResult = new SpannableStringBuilder(built).append(" ").append(greenString);

        // The text view is written only on first use or when the text differs from the last one
        // set.
        if (result == null) {
            result = tempResult;
            upgradeVolumeView.setText(tempResult);
        } else if (!result.equals(tempResult)) {
            result = tempResult;
            upgradeVolumeView.setText(result);
        }
    }

    public void updateStorageCost() {
        // Redraws the cost list so the amount set on the adapter is shown.
        adapter.notifyDataSetChanged();

        String tempDate = String.valueOf(StorageController.getInstance().getTime());
        // The time text is replaced only when it changes, which avoids a redraw on every day tick.
        if (!upgradeEndDateView.getText().equals(tempDate)) {
            upgradeEndDateView.setText(tempDate);
        }
    }

    @Override
    public void bigResearchUpdated(final BigResearchType type) {
        // Only these three research types change storage figures; all others are ignored.
        switch (type) {
            case ECONOMY_ONE_LARGE_WAREHOUSES:
            case ECONOMY_TWO_WAREHOUSING:
            case ECONOMY_THREE_RENT_PAID:
                GameEngineController.runOnUiThread(() -> {
                    updateAfterResearch();
                    updateStorageCost();
                });

                break;
            default:
                break;
        }
    }

    /**
     * Picks the resource to pay with by cycling through a resource list by level: level 5 with
     * four entries gives index 1. Gold storage, or any other type, always pays in gold.
     */
    private Enum getBillingResourceType() {
        switch (storage.getStorageType()) {
            case FOSSIL:
                return FossilBuildingType.getResButGold()[storage.getStorageLevel() % FossilBuildingType.getResButGold().length];
            case DOMESTIC:
                return DomesticBuildingType.values()[storage.getStorageLevel() % DomesticBuildingType.values().length];
            case MILITARY:
                return MilitaryBuildingType.values()[storage.getStorageLevel() % MilitaryBuildingType.values().length];
            case GOLD:
            default:
                return IndustryType.GOLD;
        }
    }
}
