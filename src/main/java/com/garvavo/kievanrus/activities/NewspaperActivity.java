/*
 * Shows the game's newspaper as a single-column list and lets the player toggle three category
 * filters by tapping their icons. Each tap flips a flag, dims or restores the icon, and adds or
 * removes a category code in the shared args list: 0 for military, 1 for diplomacy, 2 for party.
 * It then asks NewspaperController for the news filtered by those codes, hands the result to the
 * adapter and shows an info icon when nothing matches. onResume and the NewspaperUpdated callback
 * run the same refresh, which relies on the fields that onCreate sets.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.NewspaperAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.NewspaperController;
import com.garvavo.kievanrus.models.NewspaperNews;
import com.garvavo.kievanrus.updated.NewspaperUpdated;

import java.util.ArrayList;
import java.util.List;

public class NewspaperActivity extends BaseActivity implements View.OnClickListener, NewspaperUpdated {
	private NewspaperAdapter adapter;
	private ImageView newspaperFilterMilitary;
	private ImageView newspaperFilterDiplomacy;
	private ImageView newspaperFilterParty;
	private boolean miliartyFilterOn;
	private boolean diplomacyFilterOn;
	private boolean partyFilterOn;
	private RecyclerView newspaper;
	/**
	 * Holds the codes of the filters currently switched on, kept free of duplicates by addArg and
	 * removeArg, and passed as an array to getNewspaperNewsFilteredList on every refresh.
	 */
	private List<Integer> args;
	private View infoIcon;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameEngineController.addActivityToStack(this);
		setContentView(R.layout.activity_newspaper);
		hideNewspaperButton();
		newspaperFilterMilitary = findViewById(R.id.newspaperFilterMilitary);
		newspaperFilterDiplomacy = findViewById(R.id.newspaperFilterDiplomacy);
		newspaperFilterParty = findViewById(R.id.newspaperFilterParty);
		newspaperFilterMilitary.setOnClickListener(this);
		newspaperFilterDiplomacy.setOnClickListener(this);
		newspaperFilterParty.setOnClickListener(this);
		
		args = new ArrayList<>();
		newspaper = findViewById(R.id.newspaperRecView);
		// The first fill uses the active news list rather than the filtered one, since no filter
		// is on when the screen opens.
		final List<NewspaperNews> newsPackList = NewspaperController.getInstance().getNewspaperActiveNewsList();
		adapter = new NewspaperAdapter(GameEngineController.getContext(), newsPackList);
		newspaper.setAdapter(adapter);
		final GridLayoutManager layoutManager = new GridLayoutManager(GameEngineController.getContext(), 1);
		layoutManager.setAutoMeasureEnabled(false);
		newspaper.setLayoutManager(layoutManager);
		infoIcon = findViewById(R.id.infoIcon);
		// Shows the empty-state icon at once if there is no news at start.
		configureEmptyNewsIcon(newsPackList);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the list from the current filters each time the screen returns, so news added
		// while it was paused appears.
		onNewspaperUpdated();
	}

	
	@Override
	public void onClick(final View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.newspaperFilterMilitary:
				miliartyFilterOn = !miliartyFilterOn;
				// An active filter is drawn at 0.7 alpha and full opacity means off. For example,
				// a first tap on military sets the flag, dims the icon and makes args [0], and a
				// second tap restores it and empties args.
				if (miliartyFilterOn) {
					newspaperFilterMilitary.setAlpha(0.7f);
					addArg(0);
				} else {
					newspaperFilterMilitary.setAlpha(1f);
					removeArg(0);
				}
				runOnUiThread(() -> {
					final Integer[] args1 = args.toArray(new Integer[0]);
					final List<NewspaperNews> news = NewspaperController.getInstance().getNewspaperNewsFilteredList(args1);
					adapter.updateNewspaperNewsList(news);
					updateRecycler();
					configureEmptyNewsIcon(news);
				});
				break;
			case R.id.newspaperFilterDiplomacy:
				diplomacyFilterOn = !diplomacyFilterOn;
				if (diplomacyFilterOn) {
					newspaperFilterDiplomacy.setAlpha(0.7f);
					addArg(1);
				} else {
					newspaperFilterDiplomacy.setAlpha(1f);
					removeArg(1);
				}
				runOnUiThread(() -> {
					final Integer[] args1 = args.toArray(new Integer[0]);
					final List<NewspaperNews> news = NewspaperController.getInstance().getNewspaperNewsFilteredList(args1);
					adapter.updateNewspaperNewsList(news);
					updateRecycler();
					configureEmptyNewsIcon(news);
				});
				break;
			case R.id.newspaperFilterParty:
				partyFilterOn = !partyFilterOn;
				if (partyFilterOn) {
					newspaperFilterParty.setAlpha(0.7f);
					addArg(2);
				} else {
					newspaperFilterParty.setAlpha(1f);
					removeArg(2);
				}
				runOnUiThread(() -> {
					final Integer[] args1 = args.toArray(new Integer[0]);
					final List<NewspaperNews> news = NewspaperController.getInstance().getNewspaperNewsFilteredList(args1);
					adapter.updateNewspaperNewsList(news);
					updateRecycler();
					configureEmptyNewsIcon(news);
				});
				break;
		}
	}
	
	private void addArg(final int value) {
		// Refuses a code already present, so one filter never appears twice in the array sent to
		// the controller.
		if (!args.contains(value)) {
			args.add(value);
		}
	}
	
	private void removeArg(final int value) {
		// Walks backwards so that removing an element doesn't shift the indexes still to be
		// checked, and removes every copy of the code.
		for (int i = args.size() - 1; i >= 0; i--) {
			if (args.get(i).equals(value)) {
				args.remove(i);
			}
		}
	}
	
	@Override
	public void onNewspaperUpdated() {
		runOnUiThread(() -> {
			// Skips the refresh if the callback arrives before onCreate has created args and
			// adapter.
			if (args != null && adapter != null) {
				final Integer[] args1 = args.toArray(new Integer[0]);
				final List<NewspaperNews> news = NewspaperController.getInstance().getNewspaperNewsFilteredList(args1);
				adapter.updateNewspaperNewsList(news);
				configureEmptyNewsIcon(news);
				updateRecycler();
			}
		});
	}

	private void configureEmptyNewsIcon(final List<NewspaperNews> newsList) {
		// With no items, infoIcon is shown in place of the news; otherwise it is set to GONE so it
		// takes no space.
		if (newsList.size() > 0) {
			infoIcon.setVisibility(View.GONE);
		} else {
			infoIcon.setVisibility(View.VISIBLE);
		}
	}

	private void updateRecycler() {
		// Clearing the pool discards cached item views so that none from the previous list are
		// reused before notifyDataSetChanged rebinds every row.
		newspaper.getRecycledViewPool().clear();
		adapter.notifyDataSetChanged();
	}
}
