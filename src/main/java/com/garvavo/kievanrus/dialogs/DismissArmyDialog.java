/*
 * Lets the player choose how many units of one army type to dismiss, and shows the maintenance
 * that would save over 180 days. onCreateView reads the unit type from the arguments and wires the
 * quantity field, the max button and the confirm button. Each edit to the field stores the parsed
 * value in count and calls updateCountArmy, which rebuilds the savings label and the type name
 * with its current troop number, and decides whether confirming is allowed. Confirming sends a
 * REAL_DISMISS_ARMY event carrying a stored callback that closes the dialog. onDayChanged
 * refreshes the labels on the UI thread.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.utils.TextChangedListener;
import com.garvavo.kievanrus.widgets.NewsTextView;
import com.garvavo.kievanrus.widgets.OpenSansEditText;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Locale;

public class DismissArmyDialog extends BaseCloseableDialog implements OnDayChanged {

    /**
     * Unit type parsed from the arguments in onCreateView; every listener and updateCountArmy read
     * it, so it must be set before they run.
     */
    private ArmyUnitType type;

    /**
     * Last parsed quantity; the field change listener is the only place it changes after creation.
     */
    private BigDecimal count;

    private NewsTextView measureDismissCost;
    private OpenSansEditText quantity;
    private ImageButton maxQuantity;
    private ImageView typeDraftImage;
    private OpenSansTextView typeName;

    @Override
    public void onResume() {
        super.onResume();
        Context context = GameEngineController.getContext();
        if (context instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) context;
            if (!(activity.isNoFragment(EventType.INSTANT_BUILD)
                    && activity.isNoFragment(EventType.CANCEL_BUILD)
                    && activity.isNoFragment(EventType.DRAFT_PEASANTS)
                    && activity.isNoFragment(EventType.DRAFT_MERCENARIES))) {
                dismiss();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final Bundle args = getArguments();

        View view = super.onCreateView(inflater, DialogImageType.LARGE_40, R.layout.dialog_dissmis_army, true);

        // With no view or no arguments nothing can be wired, so the dialog closes and returns no
        // view.
        if (view == null || args == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        setTextButton(R.string.war_end_dialog_btn_title_dismiss, R.string.gems_dismiss);

        type = ArmyUnitType.fromString(BundleUtil.getType(args));

        maxQuantity = view.findViewById(R.id.maxQuantity);
        quantity = view.findViewById(R.id.quantity);
        // Clearing the transformation method makes the field show its digits exactly as typed.
        quantity.setTransformationMethod(null);
        // Starting at zero keeps confirm disabled in the first updateCountArmy call, until the
        // player enters a number.
        count = BigDecimal.ZERO;
        measureDismissCost = view.findViewById(R.id.measureDismissCost);
        typeDraftImage = view.findViewById(R.id.typeDraftImage);
        typeDraftImage.setImageResource(IconFactory.getResourceAttack(type));
        typeName = view.findViewById(R.id.typeName);
        typeName.setAllCaps(false);

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // longValue drops any fractional part, so 12.7 is sent as 12; the stored confirm
                // callback is what closes this dialog once the event is handled.
                GameEngineController.onEvent(EventType.REAL_DISMISS_ARMY, new BundleUtil().type(type.name())
                        .put("ArmyCount", count.longValue())
                        .confirm(StorageListener.put(() -> DismissArmyDialog.this.dismiss()))
                        .get());
            }
        });

        // Writing the full current count into the field fires afterTextChanged, which updates
        // count and the labels.
        maxQuantity.setOnClickListener(v -> quantity.setText(PlayerCountry.getInstance().getArmyByTypeWithoutInv(type)));

        quantity.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable s) {
                // Once detached, the views can no longer be updated, so the dialog closes instead.
                if (!isAdded()) {
                    dismiss();
                } else {
                    count = quantity.getTextDecimal();
                    updateCountArmy();
                }
            }
        });

        updateCountArmy();
        setInputMethodManager(view, R.id.constraint);

        return view;
    }

    /**
     * Recomputes the labels from count and enables confirm only for a usable amount. Example: a
     * daily maintenance of 0.5 and count 10 give 10 × 90.0 = 900.0, kept to one decimal with
     * HALF_EVEN.
     */
    public void updateCountArmy() {
        Context context = GameEngineController.getContext();

        // maintenance saved over 180 days
        BigDecimal costMaintenance = count.multiply(BigDecimal.valueOf(ArmyUnitFactory.getMaintenanceCost(type) * 180.0))
                .setScale(1, RoundingMode.HALF_EVEN);

        // Grey by default; switches to green as soon as the savings are nonzero.
        String moneyPrefix = "<font color='#3F3F3F'>";

        if (costMaintenance.compareTo(BigDecimal.ZERO) != 0) {
            moneyPrefix = "<font color='#20C27E'>";
        }

        Spanned resourceMoneyText = Html.fromHtml(
                (String.format(Locale.US, "%s: %s [img src=ic_toolbar_money/]",
                        context.getString(R.string.title_savings_for_6_months),
                        moneyPrefix + NumberHelp.get(costMaintenance) + "</font>")));
        String name = String.format(Locale.US, "%s(%s)",
                context.getString(StringsFactory.getDraftTitle(type)),
                NumberHelp.get(PlayerCountry.getInstance().getArmyByTypeWithoutInv(type)));
        // Each label is written only when its text differs, so repeated refreshes leave unchanged
        // labels alone.
        if (!typeName.getText().toString().equals(name)) {
            typeName.setText(name);
        }
        if (!measureDismissCost.getText().toString().equals(resourceMoneyText.toString())) {
            measureDismissCost.setText(resourceMoneyText);
        }

        // If 50 units of this type are held, a count of 50 enables confirm, while 51 or 0 disables
        // it.
        if (count.compareTo(PlayerCountry.getInstance().getArmyByTypeWithoutInv(type)) <= 0
                && count.compareTo(BigDecimal.ZERO) != 0) {
            yesButton.setEnabled(true);
        } else {
            yesButton.setEnabled(false);
        }
    }

    @Override
    public void onDayChanged(Date newDate) {
        // Day ticks can arrive after the dialog is detached; in that case there are no views to
        // refresh.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // updateCountArmy touches views, so it is posted to the UI thread.
        GameEngineController.runOnUiThread(this::updateCountArmy);
    }
}
