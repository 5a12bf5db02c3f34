/*
 * Screen for queuing army-building construction, shown as a three-column grid backed by
 * ArmyBuildMenuAdapter. On creation it advances the building controller to the current calendar
 * date before drawing, so the adapter shows up-to-date queue counts. Each grid tap either opens a
 * dialog directly or routes through PopupController, which calls back into the PopupClickListener
 * methods at the bottom with a grid position. Those callbacks turn the position back into a
 * building type and open the build, instant-build or cancel dialog. Completed work reaches the
 * screen through built(), which redraws the grid.
 */
package com.garvavo.kievanrus.activities;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ArmyBuildMenuAdapter;
import com.garvavo.kievanrus.controllers.ArmyBuildingController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.PopupController;
import com.garvavo.kievanrus.dialogs.ArmyBuildCancelDialog;
import com.garvavo.kievanrus.dialogs.ArmyBuildConstructionDialog;
import com.garvavo.kievanrus.dialogs.ArmyBuildInfoDialog;
import com.garvavo.kievanrus.dialogs.InfoButtonDialog;
import com.garvavo.kievanrus.dialogs.InstantBuildDialog;
import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.PopupType;
import com.garvavo.kievanrus.interfaces.ArmyBuildingBuilt;
import com.garvavo.kievanrus.interfaces.PopupClickListener;
import com.garvavo.kievanrus.models.ArmyBuilding;
import com.garvavo.kievanrus.models.ArmyBuildingQueueItem;
import com.garvavo.kievanrus.models.MainResources;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.repository.DatabaseRepositoryImpl;
import com.garvavo.kievanrus.utils.KievanLog;

import java.math.BigInteger;

public class ArmyBuildActivity extends BaseActivity implements ArmyBuildingBuilt, PopupClickListener {

	/**
	 * Last type whose build button was tapped; stays null until the first tap, which
	 * isBuildingInProcess relies on.
	 */
	private ArmyBuildType type;
	private ArmyBuildMenuAdapter armyBuildMenuAdapter;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KievanLog.main("ArmyBuildActivity -> onCreate()");
        setContentView(R.layout.activity_army_build);
		context = this;

        // bring the building queue up to the current date
		GameEngineController.getInstance().getArmyBuildingController().dayChangedEvent(
				CalendarController.getInstance().getCurrentDateTime());

		RecyclerView buildMenuRecView = (RecyclerView) findViewById(R.id.buildMenuRecView);
		GridLayoutManager manager = new GridLayoutManager(this, 3);
		buildMenuRecView.setLayoutManager(manager);

		armyBuildMenuAdapter = new ArmyBuildMenuAdapter(this, new ArmyBuildMenuAdapter.OnClickListener() {

			@Override
			public void infoButtonClicked(ArmyBuildType type) {
				showInfoDialog(type);
			}

			@Override
			public void buildButtonClicked(ArmyBuildType type, int position) {
				// Stored before the popup is shown, because isBuildingInProcess reads this field
				// rather than the argument.
				ArmyBuildActivity.this.type = type;

				// At interactive step 0 the popup is shown with the grid position and whether this
				// type already has queued items, and the construction dialog opens only through
				// the popup's callbacks; at any other step it opens directly.
				if (InteractiveController.getInstance().getStep() == 0) {
					PopupController.getInstance().showPopupDialog(
							PopupType.ARMY_BUILD, position, isBuildingInProcess(), false);
				} else {
					showBuildDialog(type);
				}
			}
		});

		buildMenuRecView.setAdapter(armyBuildMenuAdapter);

		ImageButton helpButton = (ImageButton) findViewById(R.id.infoMainButton);
		helpButton.setVisibility(View.VISIBLE);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InfoButtonDialog dialog = new InfoButtonDialog();
				Bundle bundle = new Bundle();

				String message = GameEngineController.getContext().
						getString(R.string.info_army_building);
				bundle.putString("message", message);

				dialog.setArguments(bundle);
				dialog.show(fragmentManager, "dialog");

			}
		});

    }

	/**
	 * Returns false when no type has been tapped yet; otherwise returns true only when the queued
	 * count for that type is above zero, for example 3 gives true and 0 gives false.
	 */
	private boolean isBuildingInProcess() {
		if (type != null) {
			BigInteger count = ArmyBuildingController.getInstance().getArmyBuildingQueueItemsByType(type);
			return count.compareTo(BigInteger.ZERO) > 0;
		}
		return false;
	}

	private void showInfoDialog(ArmyBuildType type) {
		// Returns without showing anything while the savedInstanceStateDone flag is set, so no
		// fragment transaction is attempted then.
		if (savedInstanceStateDone) {
			return;
		}
		KievanLog.user("ArmyBuildActivity -> showInfoDialog(" + type + ")");
		final FragmentManager fm = getSupportFragmentManager();

		ArmyBuildInfoDialog dialog = new ArmyBuildInfoDialog();
		Bundle bundle = new Bundle();
		bundle.putSerializable("ArmyBuildType", type);
		dialog.setArguments(bundle);
		dialog.show(fm, "dialog");
	}

	private void showBuildDialog(ArmyBuildType type) {
    	if (savedInstanceStateDone) {
    		return;
		}
		KievanLog.user("ArmyBuildActivity -> showBuildDialog(" + type + ")");
		final FragmentManager fm = getSupportFragmentManager();

		ArmyBuildConstructionDialog dialog = new ArmyBuildConstructionDialog();
		Bundle bundle = new Bundle();
		bundle.putSerializable("ArmyBuildType", type);
		dialog.setArguments(bundle);
		dialog.show(fm, "dialog");
	}

	private void showCancelBuildDialog(ArmyBuildType type) {
		KievanLog.user("ArmyBuildActivity -> cancel build clicked - " + type);
		String dialogTag = "cancelArmyBuildDialog";
		// The tag lookup keeps repeated taps from stacking a second cancel dialog while one is
		// already attached.
		if (fragmentManager.findFragmentByTag(dialogTag) == null) {
			final ArmyBuildCancelDialog dialog = new ArmyBuildCancelDialog();
			Bundle bundle = new Bundle();
			bundle.putSerializable("ArmyUnitType", type);
			// The queued count is passed as a decimal string; the same type is also stored under
			// both the ArmyUnitType and ArmyBuildType keys.
			bundle.putSerializable("Amount", String.valueOf(ArmyBuildingController.getInstance().getArmyBuildingQueueItemsByType(type)));
			bundle.putSerializable("ArmyBuildType", type);
			dialog.setArguments(bundle);
			dialog.show(fragmentManager, dialogTag);
		}
	}

	private void showInstantBuildDialog(final ArmyBuildType buildingType) {
		KievanLog.user("ArmyBuildActivity -> instant build clicked - " + buildingType);
		final String dialogTag = "instantBuildPeasantsDialog";
		if (fragmentManager.findFragmentByTag(dialogTag) == null) {
			ArmyBuildingController abc = GameEngineController.getInstance().getArmyBuildingController();
			InstantBuildDialog dialog = new InstantBuildDialog();

			Bundle bundle = new Bundle();
			final BigInteger daysLeft = abc.getDaysLeft(buildingType);
			// The price is 100 per remaining day, so 4 days left costs 400; it is not put in the
			// bundle, only captured by the listener below.
			final BigInteger price = daysLeft.multiply(new BigInteger(String.valueOf(100)));
			bundle.putSerializable("Days", String.valueOf(daysLeft));
			bundle.putSerializable("Type", PopupType.ARMY_BUILD);
			dialog.setArguments(bundle);
			dialog.show(fragmentManager, dialogTag);
			// The listener is attached after show(); it is invoked only if the dialog later calls
			// onInstantBuild.
			dialog.setListener(new InstantBuildDialog.InstantBuildListener() {
				@Override
				public void onInstantBuild() {

					PlayerCountry pc = PlayerCountry.getInstance();
					MainResources mainResources = pc.getMainResources();
					// Deducts the price from the budget as a double and persists the resources
					// before the building changes.
					mainResources.setBudget(pc.getMainResources().getBudget() - price.doubleValue());
					new DatabaseRepositoryImpl().update(mainResources);

					ArmyBuilding building = pc.getArmyBuildingByType(buildingType);
					// Moves the whole queued amount into the building at once: 10 built plus 5
					// queued gives 15, with the queued BigInteger narrowed by intValue.
					building.setAmount(pc.getArmyBuildingByType(buildingType).getAmount()
							+ ArmyBuildingController.getInstance().getArmyBuildingQueueItemsByType(buildingType).intValue());

					ArmyBuildingQueueItem armyBuildingQueue = ArmyBuildingController.getInstance().getArmyBuildingQueueItem(buildingType);
					// Zeroing both fields empties the queue entry for this type, so
					// isBuildingInProcess and the cancel dialog then see a count of 0.
					armyBuildingQueue.setDaysLeft(BigInteger.ZERO);
					armyBuildingQueue.setAmount(BigInteger.ZERO);

					new DatabaseRepositoryImpl().update(building);
					new DatabaseRepositoryImpl().update(armyBuildingQueue);

					Context buttonClickContext = GameEngineController.getContext();
					// Only a context that implements ArmyBuildingBuilt, such as this activity, is
					// told to refresh.
					if (buttonClickContext instanceof ArmyBuildingBuilt) {
						((ArmyBuildingBuilt) buttonClickContext).built();
					}
				}
			});
		}
	}


	@Override
	public void built() {
		if (armyBuildMenuAdapter != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					armyBuildMenuAdapter.notifyDataSetChanged();
				}
			});

		}
	}

	@Override
	protected void onDestroy() {
		KievanLog.log("ArmyBuildActivity onDestroy");
		KievanLog.main("ArmyBuildActivity -> onDestroy()");
		context = null;
		super.onDestroy();
	}

	@Override
	public void onBuildClicked(int position) {
		if (armyBuildMenuAdapter != null) {
			ArmyBuildType type = armyBuildMenuAdapter.getBuildingType(position);
			showBuildDialog(type);
		}
	}

	@Override
	public void onBuildInstantClicked(int position) {
		if (armyBuildMenuAdapter != null) {
			ArmyBuildType type = armyBuildMenuAdapter.getBuildingType(position);
			showInstantBuildDialog(type);
		}
	}

	@Override
	public void onBuildCancelClicked(int position) {
		if (armyBuildMenuAdapter != null) {
			ArmyBuildType type = armyBuildMenuAdapter.getBuildingType(position);
			showCancelBuildDialog(type);
		}
	}
}
