/*
 * Shows a dialog for ordering some quantity of one domestic building type, read from the fragment
 * arguments. As the quantity changes it recomputes wood, stone, gold and total days, and enables
 * the build button only when the controller reports the order affordable. configureDialog wires
 * every listener and then seeds the field with "1", so the costs are first computed for one item.
 * From onResume until the view is destroyed, the dialog re-sets the quantity text on each calendar
 * day so costs are re-checked against current stocks. Ordering consumes resources, queues the
 * buildings, notifies the hosting context and closes the dialog.
 */
package com.garvavo.kievanrus.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.DomesticBuildingController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.LawsController;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.EnoughType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.factories.DomesticBuildingFactory;
import com.garvavo.kievanrus.interfaces.CalendarOnDayChangedListener;
import com.garvavo.kievanrus.interfaces.DomesticResourcesUpdated;
import com.garvavo.kievanrus.interfaces.ResourceClickListener;
import com.garvavo.kievanrus.interfaces.ResourcesUpdated;
import com.garvavo.kievanrus.models.DomesticBuilding;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.TextChangedListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansEditText;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Date;

public class FoodProductionDialog
		extends BaseCloseableDialog
		implements CalendarOnDayChangedListener {

	/**
	 * Quantity field shared by the text watchers, the max button, the build button and
	 * onDayChanged.
	 */
	private OpenSansEditText quantity;
	/**
	 * Guard for the leading-zero watcher: its own setText re-enters afterTextChanged, and this
	 * flag stops that nested call from stripping again.
	 */
	private boolean changing;

	/**
	 * Last build-button state applied, so the button's text and enabled state change only on a
	 * transition; setDefaultValues sets it back to EMPTY_ENOUGH so the next valid quantity always
	 * applies its state.
	 */
	private EnoughType enough = EnoughType.EMPTY_ENOUGH;

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the removal in onDestroyView; once the view is gone, day changes no longer
		// reach this dialog and its quantity field.
		CalendarController.getInstance().addOnDayChangedListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		CalendarController.getInstance().removeOnDayChangedListener(this);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		// At interactive step 0 the dialog can be closed by back or by touching outside; at any
		// other step both are off, so only its buttons close it.
		if (InteractiveController.getInstance().getStep() == 0) {
			view = super.onCreateView(inflater, "large", R.layout.dialog_production, true);
			// The base class may return no view, in which case the dialog closes without being
			// configured.
			if (view == null) {
				dismiss();
				return null;
			}
			setCancelable(true);
			getDialog().setCanceledOnTouchOutside(true);
		} else {
			view = super.onCreateView(inflater, "large", R.layout.dialog_production, false);
			if (view == null) {
				dismiss();
				return null;
			}
			setCancelable(false);
			getDialog().setCanceledOnTouchOutside(false);
		}

		// The caller must put the building type under this key; the cast assumes a
		// DomesticBuildingType.
		DomesticBuildingType domesticBuildingType = (DomesticBuildingType) getArguments().getSerializable("DomesticBuildingType");
		configureDialog(domesticBuildingType, view);
		// The interactive controller gets the root view only after every listener and the initial
		// values are in place.
		InteractiveController.getInstance().uiLoaded((ViewGroup) view);

		return view;
	}

	private void configureDialog(final DomesticBuildingType type, View view) {
		final OpenSansTextView gold = view.findViewById(R.id.goldNeeded);
		final OpenSansTextView wood = view.findViewById(R.id.woodNeed);
		final OpenSansTextView stone = view.findViewById(R.id.stoneNeeded);
		final OpenSansTextView perDay = view.findViewById(R.id.perDay);
		final OpenSansTextView perItem = view.findViewById(R.id.perItem);
		final OpenSansTextView totalTime = view.findViewById(R.id.totalTime);
		OpenSansButton cancelButton = view.findViewById(R.id.cancelButton);
		final OpenSansButton buildButton = view.findViewById(R.id.buildButton);
		quantity = view.findViewById(R.id.quantity);
		// With no transformation method the digits show exactly as typed.
		quantity.setTransformationMethod(null);
		ImageButton addButton = view.findViewById(R.id.maxQuantity);
		ImageView resourceGoldLayout = view.findViewById(R.id.resourceGoldIcon);
		ImageView resourceWoodLayout = view.findViewById(R.id.resourceWoodIcon);
		ImageView resourceRockLayout = view.findViewById(R.id.resourceRockIcon);

		resourceGoldLayout.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				Context context = GameEngineController.getContext();
				if (context instanceof ResourceClickListener) {
					((ResourceClickListener) context).onResourceClicked(null, FossilBuildingType.GOLD_MINE, null, null);
				}
				delayedReset();
			}
		});

		resourceWoodLayout.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				Context context = GameEngineController.getContext();
				if (context instanceof ResourceClickListener) {
					((ResourceClickListener) context).onResourceClicked(null, FossilBuildingType.SAWMILL, null, null);
				}
				delayedReset();
			}
		});

		resourceRockLayout.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				Context context = GameEngineController.getContext();
				if (context instanceof ResourceClickListener) {
					((ResourceClickListener) context).onResourceClicked(null, FossilBuildingType.QUARRY, null, null);
				}
				delayedReset();
			}
		});

		final DomesticBuildingController controller = GameEngineController.getInstance().getDomesticBuildingController();

		// Registered before the cost listener, so leading zeros are stripped before costs are
		// computed for that change.
		quantity.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// When the text starts with "0", the leading zeros are removed, e.g. "05" becomes
				// "5" and "0" becomes empty. The cursor is moved to the end because setText resets
				// it.
				if (!changing && quantity.getText().toString().startsWith("0")) {
					// Set before setText so the nested watcher call that setText causes skips the
					// strip.
					changing = true;
					quantity.setText(quantity.getText().toString().replaceFirst("^0+", ""));
					quantity.setSelection(quantity.getText().toString().length());
				}
				// Cleared on every pass, including the nested one, so the next user edit is
				// checked again.
				changing = false;
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		buildButton.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				InteractiveController.getInstance().approveAction();
				String value = quantity.getText().toString();
				// Only a non-empty quantity other than "0" or a lone ",", "." or "-", with the
				// fragment attached, is ordered; otherwise nothing is ordered but the dialog still
				// closes.
				if (!value.isEmpty() && !value.equals("0") && !value.equals(",") && !value.equals(".") && !value.equals("-") && isAdded()) {
					KievanLog.user("FoodProductionDialog -> ordered " + value + " of " + type);
					// Resources are taken before the buildings are queued, using the same parsed
					// amount.
					controller.consumeResources(type, new BigInteger(value));
					controller.addBuildingToQueue(type, new BigInteger(value));
					Context context = GameEngineController.getContext();
					if (context instanceof DomesticResourcesUpdated) {
						((DomesticResourcesUpdated) context).domesticResourcesUpdated();
					}
					if (context instanceof ResourcesUpdated) {
						((ResourcesUpdated) context).onResourcesUpdated();
					}
				}
				// Runs on both paths, so the interactive controller is released before dismissal.
				InteractiveController.getInstance().uiLoaded(null);
				FoodProductionDialog.this.dismiss();
			}
		});

		// Fills zeros and the per-day rate before the cost listener exists, so a blank field
		// starts from a consistent state.
		setDefaultValues(gold, wood, stone, perDay, perItem, totalTime, buildButton, type);

		// Recomputes each cost for the current quantity and paints it red when it is larger than
		// the stock (compareTo equal to 1).
		TextChangedListener listener = new TextChangedListener() {
			@Override
			public void afterTextChanged(Editable editable) {
				String value = editable.toString();
				if (!value.isEmpty() && !value.equals(",") && !value.equals(".") && !value.equals("-") && isAdded()) {
					PlayerCountry playerCountry = PlayerCountry.getInstance();
					// Wood and stone are shown truncated by toBigInteger, e.g. 12.7 shows "12",
					// while the red check compares the unrounded value.
					String woodValue = String.valueOf(controller.calculateWoodNeeded(type, new BigInteger(value)).toBigInteger());
					if (!wood.getText().equals(woodValue)) {
						wood.setText(woodValue);
					}
					if (controller.calculateWoodNeeded(type, new BigInteger(value)).compareTo(playerCountry.getFossilResources().getWood()) == 1) {
						wood.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorRed));
					} else {
						wood.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
					}
					String stoneValue = String.valueOf(controller.calculateStoneNeeded(type, new BigInteger(value)).toBigInteger());
					if (!stone.getText().equals(stoneValue)) {
						stone.setText(stoneValue);
					}
					if (controller.calculateStoneNeeded(type, new BigInteger(value)).compareTo(playerCountry.getFossilResources().getStone()) == 1) {
						stone.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorRed));
					} else {
						stone.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
					}
					String goldValue = String.valueOf(controller.calculateGoldNeeded(type, new BigInteger(value)));
					if (!gold.getText().equals(goldValue)) {
						gold.setText(goldValue);
					}
					// The budget is rounded to the nearest whole number via double, e.g. 99.5
					// becomes 100, so a gold need of 100 is not shown red.
					if (controller.calculateGoldNeeded(type, new BigInteger(value)).compareTo(new BigInteger(String.valueOf(Math.round(playerCountry.getMainResources().getBudget().doubleValue())))) == 1) {
						gold.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorRed));
					} else {
						gold.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
					}
					String daysValue = String.valueOf(controller.calculateDays(type, new BigInteger(value)));
					if (!totalTime.getText().equals(daysValue)) {
						totalTime.setText(daysValue);
					}

					// Affordability is decided by the controller as a whole, not from the three
					// colour checks above.
					if (controller.calculateAffordable(type, new BigInteger(value))) {
						if (enough != EnoughType.ENOUGH) {
							buildButton.setEnabled(true);
							buildButton.setText(R.string.build);
							enough = EnoughType.ENOUGH;
						}
					} else {
						if (enough != EnoughType.NOT_ENOGH_LIMIT) {
							buildButton.setEnabled(false);
							buildButton.setText(R.string.not_enough_resources);
							enough = EnoughType.NOT_ENOGH_LIMIT;
						}
					}
				} else {
					// Empty or sign-only text resets every field and re-enables the button.
					setDefaultValues(gold, wood, stone, perDay, perItem, totalTime, buildButton, type);
				}
			}
		};
		quantity.addTextChangedListener(listener);

		// Setting "1" fires both watchers, so the first costs shown are for one item; text already
		// in the field is left as it is.
		if (quantity.getText().toString().isEmpty()) {
			quantity.setText("1");
			quantity.setSelection(1);
		}

		addButton.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View view) {
				// The maximum is truncated to a whole number, and setting it fires the cost
				// listener.
				quantity.setText(String.valueOf(controller.calculateMaxAmount(type).toBigInteger()));
				quantity.setSelection(quantity.getText().toString().length());
				delayedReset();
			}
		});
	}

	private void setDefaultValues(OpenSansTextView gold, OpenSansTextView wood, OpenSansTextView stone,
								  OpenSansTextView perDay, OpenSansTextView perItem, OpenSansTextView totalTime,
								  OpenSansButton buildButton, DomesticBuildingType type) {
		// Views and colours are only touched while the fragment is attached to an activity.
		if (getActivity() == null || !isAdded()) {
			return;
		}

		wood.setText("0");
		wood.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
		stone.setText("0");
		stone.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
		gold.setText("0");
		gold.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));

		DomesticBuildingFactory domesticBuildingFactory = new DomesticBuildingFactory();
		DomesticBuildingController controller = GameEngineController.getInstance().getDomesticBuildingController();
		PlayerCountry playerCountry = PlayerCountry.getInstance();

		DomesticBuilding domesticBuilding = playerCountry.getDomesticBuildingByType(type);
		// Per-day output is the base rate scaled by one plus the bonus, e.g. 10 per day with a
		// bonus of 0.25 shows 12.50.
		BigDecimal value = (new BigDecimal(domesticBuilding.getProductionPerDay())).multiply(BigDecimal.ONE);
		value = value.add(value.multiply(calculateBonus()));
		perDay.setText(String.valueOf(value.setScale(2, RoundingMode.HALF_EVEN)));

		// Days needed for a single item, from the same controller calculation used for the total.
		perItem.setText(String.valueOf(controller.calculateDays(type, BigInteger.ONE)));

		totalTime.setText("0");
		buildButton.setText(R.string.build);
		buildButton.setEnabled(true);
		enough = EnoughType.EMPTY_ENOUGH;
	}

	/**
	 * Sums the food bonus as a fraction: the peasant part plus, for each coefficient, its excess
	 * over one, e.g. a research food coefficient of 1.10 adds 0.10.
	 */
	private BigDecimal calculateBonus() {
		PlayerCountry player = PlayerCountry.getInstance();

		// Peasants are integer-divided by 100000 before dividing by 100 at five places, e.g.
		// 250000 peasants gives 2, then 0.02000; anything under 100000 adds nothing.
		BigDecimal bonus = BigDecimal.valueOf(player.getSegmentByType(PopulationSegmentType.PEASANTS).getCount().toBigInteger().divide(new BigInteger("100000")).doubleValue()) // 0.01 per ~ every 100 000 peasants
				.divide(BigDecimal.valueOf(100), 5, RoundingMode.HALF_UP);
		bonus = bonus.add(GameEngineController.getInstance().getResearchController().getFoodCoeff().subtract(BigDecimal.ONE));
		KievanLog.log("dayChangedEvent: bonus Domestic 1 " + bonus);

		LawsController lawsController = GameEngineController.getInstance().getLawsController();
		bonus = bonus.add(lawsController.getCivilianProductionAmountCoeff().subtract(BigDecimal.ONE));
		bonus = bonus.add(lawsController.getCivilianProductionSpeedCoeff().subtract(BigDecimal.ONE));
		KievanLog.log("dayChangedEvent: bonus Domestic 2 " + bonus);

		bonus = bonus.add(GameEngineController.getInstance().getReligionController().getProductionSpeedCoeff().subtract(BigDecimal.ONE));
		KievanLog.log("dayChangedEvent: bonus Domestic 3 " + bonus);

		return bonus;
	}

	@Override
	public void onDayChanged(Date newDate) {
		// Skips the refresh when the fragment is no longer attached.
		if (getActivity() == null || !isAdded()) {
			return;
		}
		((Activity)GameEngineController.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Setting the same text fires the watchers again, so costs, colours and the button
				// are recalculated against the new day's stocks; this runs on the UI thread
				// whichever thread raises the day change.
				quantity.setText(quantity.getText());
				quantity.setSelection(quantity.getText().toString().length());
			}
		});
	}

}
