/*
 * Dialog for choosing a state religion. It takes the religion type name from its arguments, shows
 * that religion's title, icon and bonus text, and lists a gold price derived from the country's
 * population. The select button passes the cost adapter and a callback to
 * GemsInstantController.buyResourceOnGems. The callback writes the chosen religion, a 365-day wait
 * before the next change and the player's country id into the religion record, saves it, refreshes
 * ReligionManageFragment and closes the dialog. Each new game day redraws the cost list.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.ReligionController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.fragments.ReligionManageFragment;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.Religion;
import com.garvavo.kievanrus.repository.ReligionRepository;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

public class ReligionSelectionDialog extends BaseCloseableDialog implements OnDayChanged {

    /**
     * Gold price shown in the adapter; set once per configureViewsWithType call and not recomputed
     * on later days.
     */
    private BigDecimal religionChangeCost;
    private ResourceCostAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        View v = super.onCreateView(inflater, DialogImageType.LARGE_50, R.layout.dialog_religion_selection, true);

        if (v == null || bundle == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        setTextButton(R.string.religion_dialog_btn_title_select);

        // ReligionType.valueOf needs the exact enum constant name: any other string throws
        // IllegalArgumentException, and null throws NullPointerException.
        String typeString = BundleUtil.getType(bundle);

        configureViewsWithType(ReligionType.valueOf(typeString), v);

        return v;
    }

    public void configureViewsWithType(final ReligionType type, View v) {
        // Choosing paganism is free.
        if (type.equals(ReligionType.PAGANISM)) {
            religionChangeCost = BigDecimal.ZERO;
        } else {
            // BigInteger division truncates, so the price is 1000 gold per full 2000 people. A
            // population of 5,000,000 gives 2500 × 1000 = 2,500,000, while 3,999 people give 1 ×
            // 1000 = 1000.
            religionChangeCost = new BigDecimal(PlayerCountry.getInstance().getMainResources().getPopulation().divide(BigInteger.valueOf(2000)).multiply(BigInteger.valueOf(1000)));
            // Minimum price of 100,000. It applies to any population under 200,000, where 99 ×
            // 1000 = 99,000 is the largest value before this floor.
            if (religionChangeCost.compareTo(BigDecimal.valueOf(100000)) < 0) {
                religionChangeCost = BigDecimal.valueOf(100000);
            }
        }

        OpenSansTextView typeName = v.findViewById(R.id.typeName);
        typeName.setText(StringsFactory.getReligionTitle(type));

        ImageView typeImage = v.findViewById(R.id.typeDraftImage);
        typeImage.setImageResource(IconFactory.getReligion(type));

        adapter = new ResourceCostAdapter(getContext(), 1);
        adapter.addResource(OtherResourceType.GOLD, religionChangeCost);
        adapter.setRecyclerView((RecyclerView) v.findViewById(R.id.resourceRecView));

        OpenSansTextView helpText = v.findViewById(R.id.helpText);
        helpText.setText(StringsFactory.getReligionBonus(type));

        // The resource was added after the adapter was bound to the RecyclerView, so the list is
        // told to redraw with it.
        adapter.notifyDataSetChanged();

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                GemsInstantController.getInstance().buyResourceOnGems(ReligionSelectionDialog.this.adapter, () -> {
                    // Everything in this callback runs only when GemsInstantController invokes it.
                    // The religion record is not changed otherwise.
                    KievanLog.user("ReligionSelectionDialog -> chosen " + type);

                    Religion data = ReligionController.getInstance().getReligion();
                    data.setCurrentReligion(type);
                    // The chosen religion is locked for 365 game days.
                    data.setDaysToReligionChange(365);
                    data.setCountryId(PlayerCountry.getInstance().getId());

                    // The change is saved through the repository before the management screen is
                    // refreshed with the new type.
                    new ReligionRepository().update(data);
                    UpdatesListener.updateFrag(ReligionManageFragment.class, type);
                    ReligionSelectionDialog.this.dismiss();
                });

            }
        });
    }

    @Override
    public void onDayChanged(Date date) {
        // The adapter is redrawn each day, presumably so shown amounts follow the player's current
        // resources. Ticks after detachment are ignored.
        if (getActivity() != null && isAdded())
            GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
    }
}
