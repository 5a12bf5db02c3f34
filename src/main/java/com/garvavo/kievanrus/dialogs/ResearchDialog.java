/*
 * Dialog that starts research in one industry. It reads the industry from its arguments, looks up
 * its current level, and shows the experience price, a gain text and a duration of (level+1)*5
 * days. updateGoldCost computes the price; updateViews colours it red when the player lacks that
 * much experience. Both rerun when the big research ECONOMY_THREE_AVAILABLE_RESEARCHES finishes,
 * and updateViews alone reruns each new day. While InteractiveController's step is not 0, the
 * dialog cannot be cancelled, the price is never coloured red and confirming costs nothing. The
 * view is also handed to uiLoaded.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.controllers.ResearchController;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.fragments.MissionResearchFragment;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.BigResearchUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public class ResearchDialog extends BaseCloseableDialog implements OnDayChanged, BigResearchUpdated {

	private IndustryType type;
	/**
	 * Level before this research. It drives the price, the gain text choice and the duration.
	 */
	private int currentLevel;
	private OpenSansTextView price;
	/**
	 * Experience price currently shown. The yes handler charges this value, or zero during an
	 * interactive step.
	 */
	private BigDecimal cost;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Step 0 means no guided step is active, so the player may close the dialog; during a step
		// it must be confirmed.
		boolean cancelable = InteractiveController.getInstance().getStep() == 0;

		Bundle bundle = getArguments();

		View v = super.onCreateView(inflater, DialogImageType.LARGE_50,
                R.layout.dialog_research, cancelable);

		if (v == null || bundle == null) {
			dismiss();
			return null;
		}

		setCancelable(cancelable);
		getDialog().setCanceledOnTouchOutside(cancelable);
		setTextButton(R.string.research_btn_title_improve);

		type = IndustryType.fromString(BundleUtil.getType(bundle));
		currentLevel = GameEngineController.getInstance().getResearchController().getLevelForType(type);

		price = v.findViewById(R.id.price);
		// Needs type, currentLevel and price assigned above, since it reads all three.
		updateGoldCost();

		OpenSansTextView gainText = v.findViewById(R.id.gainText);
		switch (type) {
			case MILITARY:
				gainText.setText(R.string.research_info_message_military);
				break;
			case FOOD:
				// The gain text alternates with the level's parity: levels 0, 2, 4 get one message
				// and odd levels the other.
				if (currentLevel % 2 == 0) {
					gainText.setText(R.string.research_info_message_food_odd);
				} else {
					gainText.setText(R.string.research_info_message_food_even);
				}
				break;
			case FOSSIL:
				if (currentLevel % 2 == 0) {
					gainText.setText(R.string.research_info_message_fossil_odd);
				} else {
					gainText.setText(R.string.research_info_message_fossil_even);
				}
				break;
		}

		OpenSansTextView time = v.findViewById(R.id.timeNeeded);
		// Duration grows by 5 days per level: level 2 shows 15 days.
		String timeStr = GameEngineController.getString(R.string.production_info_title_days,
                (currentLevel + 1) * 5);
		time.setText(timeStr);

		yesButton.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				// In a guided step the research is free, so the check below always passes.
				if (InteractiveController.getInstance().getStep() != 0) {
					cost = BigDecimal.ZERO;
				}

				ResourceCostAdapter adapter = new ResourceCostAdapter(1);
				adapter.addResource(OtherResourceType.EXPERIENCE, cost);
				// Resources are taken only when the whole cost is available; otherwise an info
				// event explains that experience is short.
				if (adapter.isHaveAllResource()) {
					adapter.decAllResource();
					InteractiveController.getInstance().approveAction();
					ResearchController.getInstance().startResearch(type);
					MissionsController.getInstance().updateInterface();
					UpdatesListener.updateFrag(MissionResearchFragment.class);
					InteractiveController.getInstance().uiLoaded(null);
				} else {
					GameEngineController.onEvent(
                            EventType.BASE_INFO,
                            new BundleUtil()
                                    .res(R.drawable.bg_military)
                                    .mes(GameEngineController.getString(R.string.missions_title_not_enough_experience)
                                            + ". " + GameEngineController.getString(R.string.missions_tip_perform_tasks) + ".")
                                    .get());
				}

				// The dialog closes in both branches, so a failed attempt also ends it.
				ResearchDialog.this.dismiss();
			}
		});

		updateViews();

		// Called after the views and listener are set up, so InteractiveController sees the
		// finished view.
		InteractiveController.getInstance().uiLoaded((ViewGroup) v);

		return v;
	}

	private void updateGoldCost() {
		// Base price is (level+1) times the per-type rate: FOOD at level 2 costs 3 × 20 = 60 and
		// MILITARY at level 0 costs 10.
		cost = BigDecimal.valueOf(currentLevel + 1).multiply(getCostForType(type)).setScale(0, RoundingMode.HALF_EVEN);

		if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_THREE_AVAILABLE_RESEARCHES)) {
			// Finishing ECONOMY_THREE_AVAILABLE_RESEARCHES cuts the price by a quarter: 60 becomes
			// 45.
			cost = cost.multiply(new BigDecimal(0.75));
		}
		// Rounds the discounted price back to whole units with HALF_EVEN: 10 × 0.75 = 7.5 becomes
		// 8.
		cost = cost.setScale(0, RoundingMode.HALF_EVEN);

		String priceStr = NumberHelp.get(cost);
		price.setText(priceStr);
	}

	private void updateViews() {
		// Red marks a price the player cannot pay, but only outside guided steps, where the price
		// is not charged anyway.
		if (!PlayerCountry.getInstance().getHaveResourcesByType(OtherResourceType.EXPERIENCE,
                cost) && InteractiveController.getInstance().getStep() == 0) {
			price.setTextColor(ContextCompat.getColor(GameEngineController.getContext(),
                    R.color.colorRed));
		} else {
			price.setTextColor(ContextCompat.getColor(GameEngineController.getContext(),
                    R.color.colorDarkGrey));
		}
	}

	@Override
	public void onDayChanged(Date date) {
		if (getActivity() != null && isAdded()) {
			GameEngineController.runOnUiThread(this::updateViews);
		}
	}

	@Override
	public void bigResearchUpdated(BigResearchType type) {
		// Only this big research changes the price, so other completions leave the views alone.
		if (type == BigResearchType.ECONOMY_THREE_AVAILABLE_RESEARCHES) {
			GameEngineController.runOnUiThread(() -> {
                updateGoldCost();
                updateViews();
            });
		}
	}

	/**
	 * FOOD and FOSSIL cost 20 per level, every other industry 10.
	 */
	private BigDecimal getCostForType(IndustryType type) {
		switch (type) {
			case FOOD:
			case FOSSIL:
				return new BigDecimal(20);
			default:
				return new BigDecimal(10);
		}
	}
}
