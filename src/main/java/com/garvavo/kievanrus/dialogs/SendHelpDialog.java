/*
 * Sends an amount of gold typed by the player to the country given in the arguments in order to
 * raise relations with it. The amount field turns red or dark grey against the player's gold after
 * every edit and every game day, and the max button fills in the player's gold rounded down.
 * Confirming a nonzero amount hands it to GemsInstantController.buyResourceOnGems with a callback
 * that credits the country, raises relations, saves the country and triggers the achievement,
 * mission and info event. The dialog closes when the target country is annexed or can no longer be
 * found on resume.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.AchievementController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.enums.AchievementType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.libgdx.model.CountryOnGdx;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.repository.CountryRepository;
import com.garvavo.kievanrus.updated.CountryAnnexed;
import com.garvavo.kievanrus.updated.RelationsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.TextChangedListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansEditText;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

public class SendHelpDialog extends BaseCloseableDialog implements CountryAnnexed, OnDayChanged {

    /**
     * Id of the receiving country, read from the arguments and used by every later lookup and by
     * the annexation check.
     */
    private int countryId;

    private OpenSansEditText quantity;

    @androidx.annotation.Nullable
    @Override
    public View onCreateView(@androidx.annotation.NonNull LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup container, @androidx.annotation.Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, DialogImageType.INFO_45, R.layout.dialog_send_help, true);
        final Bundle bundle = getArguments();
        if (view == null || bundle == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        setTextButton(R.string.war_end_dialog_btn_title_dismiss, R.string.espionage_btn_title_send);

        countryId = BundleUtil.getCountyId(bundle);

        quantity = view.findViewById(R.id.quantity);

        final ImageButton maxQuantity = view.findViewById(R.id.maxQuantity);
        maxQuantity.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Rounds down to whole units, so 120.75 gold becomes 120.
                quantity.setText(PlayerCountry.getInstance().getResourcesByType(OtherResourceType.GOLD).setScale(0, RoundingMode.DOWN));
            }
        });

        ((OpenSansTextView)view.findViewById(R.id.tvDescription)).setText(R.string.diplomacy_help_info_message);

        // A null transformation method shows the typed characters unchanged.
        quantity.setTransformationMethod(null);
        quantity.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable s) {
                // The listener can fire when the fragment is not attached, and then the color
                // lookup is skipped.
                if(isAdded())
                    checkGold(quantity.getTextDecimal());
            }
        });

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                final BigDecimal gold = quantity.getTextDecimal();
                // A zero amount does nothing and leaves the dialog open.
                if (gold.compareTo(BigDecimal.ZERO) == 0)
                    return;

                ResourceCostAdapter resourceCostAdapter = new ResourceCostAdapter(1);
                resourceCostAdapter.addResource(OtherResourceType.GOLD, gold);
                // The callback looks the country up again and does all of its work only if the
                // country still exists, because it may be gone by the time the callback runs.
                GemsInstantController.getInstance().buyResourceOnGems(resourceCostAdapter, () -> {
                    Country country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
                    if (country != null) {
                        // Relation growth is computed from the integer part of the gold, so 120.75
                        // counts as 120.
                        double relations = CountriesController.getInstance().calculateGrowthOfRelation(gold.toBigInteger(), countryId);
                        country.setRelationship(country.getRelationship() + relations);
                        country.addResourcesByType(OtherResourceType.GOLD, gold);
                        // Saves the changed relationship and gold of the country to the
                        // repository.
                        new CountryRepository().update(country);

                        UpdatesListener.update(RelationsUpdated.class);

                        AchievementController achievementController = AchievementController.getInstance();
                        // The HELP achievement is applied only while the recorded help count is
                        // zero, that is, for the first help sent.
                        if (achievementController.getLocalAchievements().getHelp() == 0) {
                            achievementController.applyAchievement(AchievementType.HELP);
                        }
                        MissionsController.getInstance().checkMissionForCompletion(MissionType.HELP_COUNTRY, MissionType.HELP_COUNTRY.toString(), 1);

                        GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                                .res(R.drawable.bg_diplomat)
                                .mes(R.string.diplomacy_sent_gold_make_good_influence)
                                .get());
                    }
                });

                // Dismisses right after starting the purchase, without waiting for the callback.
                dismiss();
            }
        });

        setInputMethodManager(view, R.id.constraint);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the target country has disappeared while the dialog was paused, the dialog closes and
        // any open NotResourceDialog is closed as well.
        Country country = CountriesController.getInstance().getCountryById(countryId);
        if(country == null) {
            dismiss();
            UpdatesListener.close(NotResourceDialog.class);
        }
    }

    /**
     * Dark grey when the player holds at least the amount and red otherwise, as decided by
     * getHaveResourcesByType.
     */
    private void checkGold(BigDecimal amount) {
        if (PlayerCountry.getInstance().getHaveResourcesByType(OtherResourceType.GOLD, amount)) {
            quantity.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
        } else {
            quantity.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorRed));
        }
    }

    @Override
    public void countryAnnexed(List<CountryOnGdx> list) {
        // Dismisses if any annexed country is the target.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getCountryId() == countryId)
                dismiss();
        }
    }

    @Override
    public void onDayChanged(Date date) {
        // Posted to the UI thread because the text color is changed, and the amount is checked
        // again against the player's current gold each game day.
        GameEngineController.runOnUiThread(() -> {
            if (isAdded())
                checkGold(quantity.getTextDecimal());
        });
    }
}
