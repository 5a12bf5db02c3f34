/*
 * Shows three purchasable event options as rows built from four parallel static lists indexed by
 * position: product type, icon, title and info text. A row's info button resolves its info string
 * and hands it to the listener, and a row tap asks the listener to buy that row's product. Whether
 * an option is already bought is read from the InAppShopController through isGrayed, both on bind
 * and again on each tap. Bought rows are dimmed, labelled as bought and ignore buy taps.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;

public class InAppShopEventsAdapter extends RecyclerView.Adapter<InAppShopEventsAdapter.ViewHolder> {

	/**
	 * The four lists are parallel: entry n of each describes row n, so all four must stay the same
	 * length and in the same order. getItemCount reads only menuItemIcons.
	 */
	private static final ArrayList<InAppPurchaseType> menuProductIds = new ArrayList<>();
	private static final ArrayList<Integer> menuItemIcons;
	private static final ArrayList<Integer> menuItemStrings;
	private static final ArrayList<Integer> menuItemInfo;
	static {
		menuProductIds.add(InAppPurchaseType.EPIDEMIES);
		menuProductIds.add(InAppPurchaseType.ATTACKS);
		menuProductIds.add(InAppPurchaseType.RIOTS);

		menuItemIcons = new ArrayList<>();
		menuItemIcons.add(R.drawable.ic_shop_epidemic);
		menuItemIcons.add(R.drawable.ic_shop_nomad);
		menuItemIcons.add(R.drawable.ic_shop_insurrection);

		menuItemStrings = new ArrayList<>();
		menuItemStrings.add(R.string.in_app_shop_events_title_epidemic);
		menuItemStrings.add(R.string.in_app_shop_events_title_wars);
		menuItemStrings.add(R.string.in_app_shop_events_title_uprising);

		menuItemInfo = new ArrayList<>();
		menuItemInfo.add(R.string.in_app_shop_events_info_epidemic);
		menuItemInfo.add(R.string.in_app_shop_events_info_wars);
		menuItemInfo.add(R.string.in_app_shop_events_info_uprising);
	}

	private Context context;
	private LayoutInflater mInflater;

	private OnClickListener mListener;
	public interface OnClickListener {
		void infoButtonClicked(String info);
		void buyItemClicked(InAppPurchaseType type);
	}

	public InAppShopEventsAdapter(Context context, OnClickListener listener) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.mListener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = mInflater.inflate(R.layout.rv_item_in_app_shop_events, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		holder.itemIcon.setImageResource(menuItemIcons.get(position));
		holder.iconTitle.setText(menuItemStrings.get(position));
		holder.infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The info text is looked up at tap time using getAdapterPosition and passed on as
				// a resolved string rather than a resource id.
				String infoString = context.getResources().getString(menuItemInfo.get(holder.getAdapterPosition()));
				mListener.infoButtonClicked(infoString);
			}
		});

		// The bought state read here sets only the row's look. The tap handler checks it again, so
		// a purchase made after binding still blocks a second buy.
		boolean isGrayed = isGrayed(position);

		// Bought rows draw icon and title at alpha 0.5, all others at 1.0.
		holder.itemIcon.setAlpha(isGrayed?0.5f:1.0f);
		holder.iconTitle.setAlpha(isGrayed?0.5f:1.0f);
		holder.buyText.setText(isGrayed?context.getString(R.string.in_app_shop_title_bought):context.getString(R.string.in_app_shop_title_buy));

		holder.itemView.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				if(!isGrayed(position)) {
					mListener.buyItemClicked(menuProductIds.get(position));
				}
				// delayedReset runs whether or not the buy was forwarded.
				delayedReset();
			}
		});
	}

	@Override
	public int getItemCount() {
		return menuItemIcons.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		ImageView itemIcon;
		ImageButton infoButton;
		OpenSansTextView iconTitle, buyText;

		public ViewHolder(View itemView) {
			super(itemView);
			itemIcon = (ImageView) itemView.findViewById(R.id.icon);
			infoButton = (ImageButton) itemView.findViewById(R.id.infoButton);
			iconTitle = (OpenSansTextView) itemView.findViewById(R.id.iconTitle);
			buyText = (OpenSansTextView) itemView.findViewById(R.id.buyText);
		}
	}

	/**
	 * Maps positions 0, 1 and 2 to the epidemics, attacks and riots disabled flags, matching the
	 * order of menuProductIds. Any other position counts as not bought.
	 */
	private boolean isGrayed(int position) {
		boolean toGrayed = false;
		switch (position) {
			case 0:
				toGrayed = GameEngineController.getInstance().getInAppShopController().getEpidemiesDisabled();
				break;

			case 1:
				toGrayed = GameEngineController.getInstance().getInAppShopController().getAttacksDisabled();
				break;

			case 2:
				toGrayed = GameEngineController.getInstance().getInAppShopController().getRiotsDisabled();
				break;

			default:
				break;
		}
		return toGrayed;
	}
}
