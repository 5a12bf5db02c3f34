/*
 * Shows a fixed list of six instant-construction purchases, one row per InAppPurchaseType. Each
 * row has an icon and a title string, both chosen by a switch on its type. Tapping a row passes
 * that row's purchase type to the OnClickListener given at construction, then calls delayedReset.
 * The row list, the icon switch and the title switch must be kept in step, because a listed type
 * with no case in a switch gets resource id 0.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;

public class InAppShopConstructionAdapter extends RecyclerView.Adapter<InAppShopConstructionAdapter.ViewHolder> {

	/**
	 * Insertion order sets row order, and getItemCount uses this list's size.
	 */
	private static final ArrayList<InAppPurchaseType> itemTypes = new ArrayList<>();
	static {
		itemTypes.add(InAppPurchaseType.SWORDSMEN_100000);
		itemTypes.add(InAppPurchaseType.SPEARMEN_100000);
		itemTypes.add(InAppPurchaseType.ARCHER_100000);
		itemTypes.add(InAppPurchaseType.RIDER_100000);
		itemTypes.add(InAppPurchaseType.CANNON_100000);
		itemTypes.add(InAppPurchaseType.WARSHIP_100000);
	}

	private Context context;
	private LayoutInflater mInflater;

	private OnClickListener mListener;
	public interface OnClickListener {
		void buyItemClicked(InAppPurchaseType type);
	}

	public InAppShopConstructionAdapter(Context context, OnClickListener listener) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.mListener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
		View view = mInflater.inflate(R.layout.rv_item_in_app_shop_units, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		// The type is captured as final so the click handler forwards the type bound to this row,
		// not a position looked up later.
		final InAppPurchaseType type = itemTypes.get(position);

		holder.icon.setImageResource(getIconForType(type));
		holder.iconTitle.setText(getStringForType(type));
		// A tap forwards the purchase type first and only then calls delayedReset.
		holder.itemView.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				mListener.buyItemClicked(type);
				delayedReset();
			}
		});
	}

	@Override
	public int getItemCount() {
		return itemTypes.size();
	}

	/**
	 * Returns the title string resource for a purchase type; a type without a case returns 0.
	 */
	private int getStringForType(InAppPurchaseType itemType) {
		switch (itemType) {
			case SWORDSMEN_100000: {
				return R.string.in_app_shop_instant_construction_title_100k_swordsman;
			}

			case SPEARMEN_100000: {
				return R.string.in_app_shop_instant_construction_title_100k_spearman;
			}

			case ARCHER_100000: {
				return R.string.in_app_shop_instant_construction_title_100k_archer;
			}

			case RIDER_100000: {
				return R.string.in_app_shop_instant_construction_title_100k_horseman;
			}

			case CANNON_100000: {
				return R.string.in_app_shop_instant_construction_title_100k_siege;
			}

			case WARSHIP_100000: {
				return R.string.in_app_shop_instant_construction_title_100k_warship;
			}

			default: {
				return 0;
			}
		}
	}

	/**
	 * Returns the training icon for a purchase type; a type without a case returns 0.
	 */
	private int getIconForType(InAppPurchaseType itemType) {
		switch (itemType) {
			case SWORDSMEN_100000: {
				return R.drawable.ic_traning_swordman;
			}

			case SPEARMEN_100000: {
				return R.drawable.ic_traning_spearman;
			}

			case ARCHER_100000: {
				return R.drawable.ic_traning_bow;
			}

			case RIDER_100000: {
				return R.drawable.ic_traning_horse;
			}

			case CANNON_100000: {
				return R.drawable.ic_traning_siege;
			}

			case WARSHIP_100000: {
				return R.drawable.ic_traning_ship;
			}

			default: {
				return 0;
			}
		}
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		ImageView icon;
		OpenSansTextView iconTitle;

		public ViewHolder(View itemView) {
			super(itemView);
			icon = (ImageView) itemView.findViewById(R.id.icon);
			iconTitle = (OpenSansTextView) itemView.findViewById(R.id.iconTitle);
		}
	}
}
