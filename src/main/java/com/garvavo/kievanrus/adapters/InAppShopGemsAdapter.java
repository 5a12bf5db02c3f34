/*
 * RecyclerView adapter for the gem shop, with nine fixed rows. Position 0 is the hint dialog, 1
 * the header, 2–7 the gem packs and 8 the gold-and-gems subscription. getItemViewType turns a
 * position into a view type, onCreateViewHolder inflates the matching layout, and the full bind
 * chooses its configure method by holder class. A partial bind with a payload at position 8 only
 * rewrites the subscription timer from a Long, so a countdown can tick without a full rebind.
 * Clicks on pack and subscription rows call buyItemClicked with that row's purchase type.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InAppShopController;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.InAppShopMoneyItemData;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.NewsTextView;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;
import java.util.List;

public class InAppShopGemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Index = adapter position. getItemViewType hard-codes positions 0, 1 and 8, so this list and
     * those checks must be kept in step.
     */
    private static final ArrayList<InAppPurchaseType> itemTypes = new ArrayList<>();
    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder. Any other
     * value inflates a gem-pack row.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_DIALOG = 2;
    private static final int TYPE_SUBSCRIPTION = 3;

    static {
        itemTypes.add(InAppPurchaseType.DIALOG_HINT);
        itemTypes.add(InAppPurchaseType.HEADER_ONE_TIME);
        itemTypes.add(InAppPurchaseType.GEMS_600);
        itemTypes.add(InAppPurchaseType.GEMS_3940);
        itemTypes.add(InAppPurchaseType.GEMS_8250);
        itemTypes.add(InAppPurchaseType.GEMS_17250);
        itemTypes.add(InAppPurchaseType.GEMS_45000);
        itemTypes.add(InAppPurchaseType.GEMS_93750);
        itemTypes.add(InAppPurchaseType.GOLD_GEMS_SUBSCRIPTION);
    }

    private LayoutInflater mInflater;
    private OnClickListener mListener;

    public InAppShopGemsAdapter(Context context, InAppShopGemsAdapter.OnClickListener listener) {
        this.mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = mInflater.inflate(R.layout.rv_header_in_app_shop_money, parent, false);
            return new VHHeader(view);
        } else if (viewType == TYPE_DIALOG) {
            View view = mInflater.inflate(R.layout.rv_dialog_in_app_shop_money, parent, false);
            return new VHDialog(view);
        } else if (viewType == TYPE_SUBSCRIPTION) {
            View view = mInflater.inflate(R.layout.rv_item_in_app_shop_subscription, parent, false);
            return new VHSubscription(view);
        } else {
            View view = mInflater.inflate(R.layout.rv_item_in_app_shop_money, parent, false);
            return new VHItem(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Fast path for timer ticks: a non-empty payload at position 8 must carry the seconds-left
        // value as a Long in its first slot. Any other case goes to the default, which runs the
        // full two-argument bind.
        if (!payloads.isEmpty() && position == 8) {
            configureVHSubscriptionTimer((VHSubscription) holder, (Long) payloads.get(0));
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's class, fixed by the view type at creation, picks which configure method
        // fills it.
        if (holder instanceof VHItem) {
            configureVHItemHolder((VHItem) holder, position);
        } else if (holder instanceof VHHeader) {
            configureVHHeaderHolder((VHHeader) holder);
        } else if (holder instanceof VHDialog) {
            configureVHDialogHolder((VHDialog) holder);
        } else if (holder instanceof VHSubscription) {
            configureVHSubscriptionHolder((VHSubscription) holder, position);
        }
    }

    private void configureVHHeaderHolder(final VHHeader holder) {
        holder.headerTitle.setText(R.string.gems);
    }

    private void configureVHItemHolder(final VHItem holder, int position) {
        // Gem-pack rows index itemTypes directly, so positions 2–7 map to the six GEMS_ entries.
        InAppPurchaseType type = itemTypes.get(position);
        InAppShopMoneyItemData moneyItem = IconFactory.getMoney(type);
        String price = moneyItem.getPrice();
        if (GameEngineController.getContext().getString(R.string.curent_locale).equals("ar")) {
            price = "\u200e$\u202c" + price.replace("$", "");
        }
        holder.price.setText(price);
        holder.imageMoney.setImageResource(moneyItem.getImageMoney());
        holder.countMoney.setText(moneyItem.getCount());
        holder.headerText.setText(moneyItem.getHeaderText());
        holder.backgroundItem.setBackground(GameEngineController.getDrawable(moneyItem.getBackgroundItem()));
        // The click listener is set again on every bind, so a recycled holder always buys the type
        // of its current position.
        holder.itemView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                mListener.buyItemClicked(type);
            }
        });
    }

    private void configureVHDialogHolder(final VHDialog dialog) {
        dialog.titleText.setText(R.string.gems_first_double);
        dialog.appShopImg.setImageResource(R.drawable.bg_dialog_in_app_shop_gem);
        // Once the first gem purchase has happened, the dialog's children are all removed,
        // including the title and image set just above. The row stays in the list but has no
        // content.
        if (InAppShopController.getInstance().isFirstPurchaseGems()) {
            dialog.dialogView.removeAllViews();
        }
    }

    private void configureVHSubscriptionHolder(final VHSubscription holder, int position) {
        InAppPurchaseType type = itemTypes.get(position);
        // Both texts can contain an inline image tag, which is handed as-is to the NewsTextView
        // fields.
        String dailyText = GameEngineController.getString(R.string.title_crystals_and_gold_daily_entry_bonus);
        String bonusText;
        if (GameEngineController.getContext().getString(R.string.curent_locale).equals("ar")) {
            // Arabic text spells the 3000 daily gold amount out with direction marks. The replace
            // only changes the daily text if the localized string contains " 50000 " with spaces
            // on both sides.
            bonusText = "[img src=ic_toolbar_money/] \u200e3\t000\u202c " + GameEngineController.getString(R.string.officer_dialog_title_per_day);
            dailyText = dailyText.replace(" 50000 ", " \u200e50\u200e 000 ");
        } else {
            // Other locales format the 3000 daily gold through NumberHelp.
            bonusText = NumberHelp.get(Integer.valueOf(3000)) + " [img src=ic_toolbar_money/] " + GameEngineController.getString(R.string.officer_dialog_title_per_day);
        }
        holder.tvDailyGold.setText(bonusText);
        holder.tvBonusAmount.setText(dailyText);

        // An active subscription shows the countdown in place of the price and buy button.
        // Otherwise the timer is hidden, and the price shown comes from the EASY_START purchase
        // type with the same Arabic dollar rewrite.
        if (InAppShopController.getInstance().isGoldGemsSubscriptionAndTime()) {
            holder.tvTimer.setVisibility(View.VISIBLE);
            holder.tvTimer.setText(InAppShopController.getInstance()
                    .getTimeStr(InAppShopController.getInstance().getSubscriptionTimeLeft()));
            holder.btnImage.setVisibility(View.GONE);
            holder.tvPrice.setVisibility(View.GONE);
        } else {
            holder.tvTimer.setVisibility(View.GONE);
            holder.tvPrice.setVisibility(View.VISIBLE);
            holder.btnImage.setVisibility(View.VISIBLE);
            String price = StringsFactory.getBuyPrice(InAppPurchaseType.EASY_START);
            if (GameEngineController.getContext().getString(R.string.curent_locale).equals("ar")) {
                price = "\u200e$\u202c" + price.replace("$", "");
            }
            holder.tvPrice.setText(price);
        }

        holder.itemView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                mListener.buyItemClicked(type);
            }
        });
    }

    /**
     * Only the text changes; visibility is left alone. The countdown therefore shows only after a
     * full bind has made tvTimer visible.
     */
    private void configureVHSubscriptionTimer(final VHSubscription holder, long subscriptionTimeLeft) {
        holder.tvTimer.setText(InAppShopController.getInstance().getTimeStr(subscriptionTimeLeft));
    }

    @Override
    public int getItemCount() {
        return itemTypes.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_DIALOG;
        }
        if (position == 1) {
            return TYPE_HEADER;
        }
        if (position == 8) {
            return TYPE_SUBSCRIPTION;
        }
        return TYPE_ITEM;
    }

    /**
     * Receives the purchase type of the clicked pack or subscription row.
     */
    public interface OnClickListener {
        void buyItemClicked(InAppPurchaseType type);
    }

    /**
     * Header row holder, whose title is set to the gems label on each bind.
     */
    private class VHHeader extends RecyclerView.ViewHolder {

        OpenSansTextView headerTitle;

        public VHHeader(View itemView) {
            super(itemView);

            headerTitle = itemView.findViewById(R.id.headerTitle);
        }
    }

    /**
     * Holder for the hint row. dialogView is the container that is emptied once the first gem
     * purchase has been made.
     */
    private class VHDialog extends RecyclerView.ViewHolder {

        LinearLayout dialogView;
        OpenSansTextView titleText;
        ImageView appShopImg;

        VHDialog(View view) {
            super(view);

            dialogView = view.findViewById(R.id.dialogView);
            titleText = view.findViewById(R.id.titleText);
            appShopImg = view.findViewById(R.id.appShopImg);
        }
    }

    /**
     * Gem-pack holder; every field is filled from the InAppShopMoneyItemData for the row's type.
     */
    private class VHItem extends RecyclerView.ViewHolder {

        OpenSansTextView countMoney;
        ImageView imageMoney;
        OpenSansTextView price;
        LinearLayout backgroundItem;
        OpenSansTextView headerText;

        public VHItem(View itemView) {
            super(itemView);

            countMoney = itemView.findViewById(R.id.count);
            imageMoney = itemView.findViewById(R.id.image_money);
            price = itemView.findViewById(R.id.textPrice);
            backgroundItem = itemView.findViewById(R.id.backgroundItemShop);
            headerText = itemView.findViewById(R.id.header_on_item_shop);
        }
    }

    /**
     * Subscription holder. tvTimer and the tvPrice/btnImage pair are shown one at a time,
     * depending on whether the subscription is active.
     */
    private class VHSubscription extends RecyclerView.ViewHolder {

        NewsTextView tvDailyGold;
        NewsTextView tvBonusAmount;
        OpenSansTextView tvTimer;
        ImageView btnImage;
        OpenSansTextView tvPrice;

        public VHSubscription(View itemView) {
            super(itemView);

            tvDailyGold = itemView.findViewById(R.id.tvDailyGold);
            tvBonusAmount = itemView.findViewById(R.id.tvBonusAmount);
            tvTimer = itemView.findViewById(R.id.tvTimer);
            btnImage = itemView.findViewById(R.id.btnImage);
            tvPrice = itemView.findViewById(R.id.tvPrice);
        }
    }
}
