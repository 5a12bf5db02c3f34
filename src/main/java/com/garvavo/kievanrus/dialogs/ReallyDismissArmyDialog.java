/*
 * Confirmation dialog for disbanding a number of army units of one type. It reads the unit type,
 * the count and a confirmation id from its arguments, and shows the type's icon and title with
 * that count. On yes it removes the units, gives their warrior share of the build cost back to the
 * country, notifies army listeners and fires the positive callback stored under the id. Each new
 * game day re-checks whether enough units of that type remain, which enables or disables the yes
 * button.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.MessagesController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.ArmyUnitUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;

public class ReallyDismissArmyDialog extends ConfirmationDialog implements OnDayChanged {

	private ImageView typeDraftImage;
	private OpenSansTextView typeName;
	private ArmyUnitType type;
	/**
	 * Number of units to dismiss, read from the ArmyCount long argument. It also multiplies the
	 * per-unit warrior refund.
	 */
	private BigDecimal count;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();

		View v = super.onCreateView(inflater, DialogImageType.LARGE_40,
                R.layout.dialog_really_dissmis_army, true);

		// Either the base layout was not built or the dialog was opened without arguments, so it
		// closes at once.
		if (v == null || bundle == null) {
			dismiss();
			return null;
		}

		setCancelable(true);
		getDialog().setCanceledOnTouchOutside(true);
		setTextButton(R.string.confirmation_dialog_btn_title_no,
                R.string.confirmation_dialog_btn_title_yes);

		type = ArmyUnitType.fromString(BundleUtil.getType(bundle));
		count = BigDecimal.valueOf(bundle.getLong("ArmyCount"));
		// idConfirm keys the StorageListener callback fired on yes, so the caller must have
		// registered a listener under this id.
		idConfirm = bundle.getInt("idConfirm");

		typeDraftImage = (ImageView) v.findViewById(R.id.typeDraftImage);
		typeDraftImage.setImageResource(IconFactory.getResourceAttack(type));

		typeName = (OpenSansTextView) v.findViewById(R.id.typeName);
		typeName.setAllCaps(false);

		yesButton.setOnClickListener(v1 -> {
			PlayerCountry.getInstance().getDecArmyByTypeWithoutInv(type, count);
			// Refund is the warrior part of one unit's build cost times count: a cost of 2
			// warriors with count 50 returns 100.
			PlayerCountry.getInstance().addResourcesByType(PopulationSegmentType.WARRIORS,
					ArmyUnitFactory.costBuild(type)
                            .getCost(PopulationSegmentType.WARRIORS)
							.multiply(count));

			UpdatesListener.update(ArmyUnitUpdated.class);
			// True when the whole army is below one unit, so desertion messages and maintenance
			// are recalculated for an empty army.
			if (PlayerCountry.getInstance().getArmyCount().compareTo(BigDecimal.ONE) < 0) {
				MessagesController.getInstance().updateDesertionMessages();
				PlayerCountry.getInstance().updateMaintenanceArmy();
			}
			StorageListener.get(idConfirm).onPositive();
			dismiss();
		});

		// Runs after the listener is set so the button state and label are right before the dialog
		// is first shown.
		updateCountArmy();

		return v;
	}

	public void updateCountArmy() {
		String countStr = String.format(Locale.US,
                "%s(%s)", GameEngineController.getString(StringsFactory.getDraftTitle(type)),
                NumberHelp.get(count));
		typeName.setText(countStr);

		// Equal counts are allowed; dismissing more units than the country holds of this type
		// disables yes.
		if (count.compareTo(PlayerCountry.getInstance().getArmyByTypeWithoutInv(type)) <= 0) {
			yesButton.setEnabled(true);
		} else {
			yesButton.setEnabled(false);
		}
	}

	@Override
	public void onDayChanged(Date date) {
		// Day ticks can arrive after the dialog is detached; touching views then would fail, so
		// they are skipped.
		if (getActivity() != null && isAdded()) {
			GameEngineController.runOnUiThread(this::updateCountArmy);
		}
	}
}
