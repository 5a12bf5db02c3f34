/*
 * Asks the player whether to accept one country's offer of gold for attacking another, with the
 * offering country, the target and the gold amount taken from the fragment arguments. If a meeting
 * currently forbids wars, accepting sends a PERSON_INFO event carrying an error message that
 * includes the ban's end date. Otherwise it sends ATTACK_COUNTRY with the target and the offer
 * details. Either way the dialog then closes, and events reach the host only if its context
 * implements EventListener.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.interfaces.EventListener;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class ForeignQueryDialog
		extends BaseDialog {

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, "medium", R.layout.dialog_foreign_query, false);
		if (view == null) {
			dismiss();
			return null;
		}

		// Bundle.getInt returns 0 for a missing key, so absent arguments become id 0 and 0 gold.
		final int countryId = getArguments().getInt("countryId");
		final int targetId = getArguments().getInt("targetId");
		final int gold = getArguments().getInt("gold");

		final OpenSansTextView message = view.findViewById(R.id.message);
		OpenSansButton cancelButton = view.findViewById(R.id.cancelButton);
		OpenSansButton okButton = view.findViewById(R.id.okButton);

		Context c = GameEngineController.getContext();
		// A missing offering or target country closes the dialog, and the message is left unset. The button
		// listeners below are still attached to the returned view.
		if (GameEngineController.getInstance().getCountriesController().getCountryById(countryId) == null
				|| GameEngineController.getInstance().getCountriesController().getCountryById(targetId) == null) {
			dismiss();
		} else {
			// Both country names are resolved from their resource names and formatted into the
			// message with the gold amount.
			message.setText(c.getString(R.string.foreign_queries_message,
					ResByName.stringByName(GameEngineController.getInstance().getCountriesController().getCountryById(countryId).getName(), c.getPackageName(), c),
					ResByName.stringByName(GameEngineController.getInstance().getCountriesController().getCountryById(targetId).getName(), c.getPackageName(), c),
					gold));
		}

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		okButton.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				/**
				 * Don't allow player to be involved in wars while a meeting prohibits them
				 */
				if (GameEngineController.getInstance().getMeetingsController().getNoWars()) {
					// No attack event is sent on this path, only the information event below.
					KievanLog.user("ForeignQueryDialog -> agreed to attack (id) " + targetId + " for (id) " + countryId  + ", wars prohibited by meeting");
					Bundle bundle = new Bundle();
					Context context = GameEngineController.getContext();
					bundle.putString("message", context.getString(R.string.staff_orders_no_wars_error, GameEngineController.getInstance().getMeetingsController().getNoWarsEndDate()));
					if (context instanceof EventListener) {
						((EventListener) context).onEvent(EventType.PERSON_INFO, bundle);
					}
				} else {
					KievanLog.user("ForeignQueryDialog -> agreed to attack (id) " + targetId + " for (id) " + countryId + " for " + gold + " gold");
					Bundle bundle = new Bundle();
					// The target goes under "countryId", while the offering country and gold
					// travel as foreignOfferCountryId and foreignOfferGold.
					bundle.putInt("countryId", targetId);
					bundle.putInt("foreignOfferCountryId", countryId);
					bundle.putInt("foreignOfferGold", gold);
					Context context = GameEngineController.getContext();
					if (context instanceof EventListener) {
						((EventListener) context).onEvent(EventType.ATTACK_COUNTRY, bundle);
					}
				}
				// Closes after either branch, whether or not the host received the event.
				dismiss();
			}
		});
		return view;
	}

}
