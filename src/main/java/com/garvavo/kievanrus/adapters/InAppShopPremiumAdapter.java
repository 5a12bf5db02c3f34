/*
 * Drives the premium shop list, where one row layout serves every entry and the row's position
 * decides what it shows. The static menuProductIds list fixes ten entries: a one-time header,
 * three single upgrades and their pack, then a daily header, three event blockers and their pack.
 * onBindViewHolder toggles title, info button, description text and alpha by hardcoded positions.
 * configureVHPurchasesTimer then attaches the icon's click action and a countdown for active event
 * blockers. isGrayed turns the shop controller's owned or disabled flags into the dimmed state and
 * also gates buying when the icon is tapped.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InAppShopController;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;

import static com.garvavo.kievanrus.enums.InAppPurchaseType.*;

public class InAppShopPremiumAdapter extends RecyclerView.Adapter<InAppShopPremiumAdapter.ViewHolder> {

    /**
     * One holder serves all rows; header rows reuse it by hiding the icon, title and info button
     * and showing tipString instead.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView itemIcon;
        ImageView infoButton;
        OpenSansTextView iconTitle;
        OpenSansTextView tipString; // section description on header rows
        ConstraintLayout purchaseTimer;
        OpenSansTextView tvTimer;

        public ViewHolder(View itemView) {
            super(itemView);
            itemIcon = itemView.findViewById(R.id.icon);
            infoButton = itemView.findViewById(R.id.infoButton);
            iconTitle = itemView.findViewById(R.id.iconTitle);
            tipString = itemView.findViewById(R.id.tipString);
            purchaseTimer = itemView.findViewById(R.id.purchaseTimer);
            tvTimer = itemView.findViewById(R.id.tvTimer);
        }
    }

    /**
     * Indices into this list are hardcoded throughout the class: 0 and 5 are headers, 1–3 single
     * upgrades, 4 their pack, 6–8 event blockers and 9 their pack.
     */
    private static final ArrayList<InAppPurchaseType> menuProductIds = new ArrayList<>();

    private LayoutInflater mInflater;
    private OnClickListener mListener;

    /**
     * buyItemClicked gets the type to purchase, while infoButtonClicked gets finished text already
     * resolved from resources and adjusted for locale.
     */
    public interface OnClickListener {
        void buyItemClicked(InAppPurchaseType type);
        void infoButtonClicked(String message);
    }

    static {
        menuProductIds.add(HEADER_ONE_TIME);
        menuProductIds.add(PREMIUM);
        menuProductIds.add(ACCELERATION);
        menuProductIds.add(ADS);
        menuProductIds.add(PACK_PREMIUM);
        menuProductIds.add(HEADER_DAILY);
        menuProductIds.add(EPIDEMIES);
        menuProductIds.add(ATTACKS);
        menuProductIds.add(RIOTS);
        menuProductIds.add(PACK_EVENTS);
    }

    public InAppShopPremiumAdapter(Context context, OnClickListener mListener) {
        mInflater = LayoutInflater.from(context);
        this.mListener = mListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_in_app_shop_premium, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final InAppPurchaseType purchaseType = menuProductIds.get(position);
        // The controller singleton read here serves the event-row alpha check below; isGrayed
        // reaches the controller through GameEngineController instead.
        InAppShopController iasc = InAppShopController.getInstance();

        // Every row, headers included, gets an icon resource; headers simply hide it further down.
        holder.itemIcon.setImageResource(IconFactory.getPremium(purchaseType));

        // Headers (0, 5) and packs (4, 9) show neither title nor info button; every other row gets
        // both.
        if (position != 0 &&
            position != 4 &&
            position != 5 &&
            position != 9) {

            holder.iconTitle.setText(StringsFactory.getPremiumTitle(purchaseType));

            holder.infoButton.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    // The info text is built when tapped, so it reflects the controller state at
                    // that moment rather than at bind time.
                    String infoText = GameEngineController.getString(StringsFactory.getPremiumInfo(purchaseType));

                    // An event blocker whose purchase is not currently in time gets a note about
                    // its 24-hour effect lifetime appended to its info text.
                    if ( (purchaseType.equals(ATTACKS) || purchaseType.equals(RIOTS) || purchaseType.equals(EPIDEMIES))
                            && !InAppShopController.getInstance().isPurchasesInTime(purchaseType) ) {

                        infoText += "\n" + GameEngineController.getString(R.string.title_effect_lifetime_24_hours);
                    }

                    // In the Arabic locale each plus is prefixed with U+202E, the right-to-left
                    // override, and the digits 100 are stored reversed as 001, because text
                    // following that override is laid out in reverse order.
                    if (purchaseType == ACCELERATION) {
                        boolean isLanguageArabic = (GameEngineController.getContext().getString(R.string.curent_locale).equals("ar"));
                        if (isLanguageArabic) {
                            String invertedPlus = "\u202E+";
                            infoText = infoText.replace("+", invertedPlus);
                            infoText = infoText.replace("100", "001");
                        }
                    }


                    mListener.infoButtonClicked(infoText);
                }
            });
            holder.iconTitle.setVisibility(View.VISIBLE);
            holder.infoButton.setVisibility(View.VISIBLE);
        } else { // no title no info button for these positions
            holder.iconTitle.setVisibility(View.GONE);
            holder.infoButton.setVisibility(View.GONE);
        }

        // Rows 0 and 5 swap the icon for a section description: the premium text for the one-time
        // header and the events text for the daily header.
        if (position == 5 || position == 0) {
            holder.itemIcon.setVisibility(View.GONE);
            holder.tipString.setVisibility(View.VISIBLE);
            if (position == 5)
                holder.tipString.setText(R.string.in_app_shop_description_events);
            else
                holder.tipString.setText(R.string.in_app_shop_description_premium);
        } else {
            holder.itemIcon.setVisibility(View.VISIBLE);
            holder.tipString.setVisibility(View.GONE);
        }

        // Dimming uses half opacity. Rows outside 6–9 always get an alpha set here, so a recycled
        // view takes the value for its new row.
        boolean isGrayedOut = isGrayed(position);
        if (position != 6 &&
            position != 7 &&
            position != 8 &&
            position != 9) {

            holder.itemIcon.setAlpha(isGrayedOut ? 0.5f : 1);
            holder.iconTitle.setAlpha(isGrayedOut ? 0.5f : 1);
        }

        // Event rows 6–9 are only dimmed or undimmed when the controller reports no shared
        // constants purchase; otherwise their alpha is left as previously set.
        if (position == 6 || position == 7 || position == 8 || position == 9) {
            if (  !iasc.hasSharedAnyConstantsPurchases()  )  {
                holder.itemIcon.setAlpha(isGrayedOut ? 0.5f : 1);
                holder.iconTitle.setAlpha(isGrayedOut ? 0.5f : 1);
            }
        }

        // Runs after the visibility and alpha setup because it may show the timer and it sets the
        // icon's click action.
        configureVHPurchasesTimer(holder, position, purchaseType);
    }

    private void configureVHPurchasesTimer(ViewHolder holder, int position, InAppPurchaseType purchaseType) {
        InAppShopController iasc = InAppShopController.getInstance();

        // An event blocker (6–8) that is shared and still in time shows its countdown, and tapping
        // its icon shows its info instead of buying it again.
        if (((position == 6 || position == 7 || position == 8)
                && iasc.hasSharedPurchasesConstants(purchaseType)
                && iasc.isPurchasesInTime(purchaseType))) {

            holder.purchaseTimer.setVisibility(View.VISIBLE);
            // getTimeStr formats the remaining ticks returned by the controller for display in the
            // timer.
            long ticksLef = iasc.getPurchasesTimeLeft(purchaseType);
            String time = iasc.getTimeStr(ticksLef);
            holder.tvTimer.setText(time);
            holder.itemIcon.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    mListener.infoButtonClicked(GameEngineController.getString(StringsFactory.getPremiumInfo(purchaseType)));
                }
            });
        } else {
            holder.purchaseTimer.setVisibility(View.GONE);
            // Otherwise the timer is hidden and a tap buys the row's type, but only if isGrayed
            // still reports the item as available at the moment of the tap.
            holder.itemIcon.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    if (!isGrayed(position)) {
                        mListener.buyItemClicked(menuProductIds.get(position));
                    }
                }
            });
        }


        // The events pack goes through the else branch above first, which hides its timer; here
        // the timer is shown again only when all three blockers are in time.
        if (position == 9) {
            if (iasc.hasSharedAnyConstantsPurchases())
            {
                if ( (iasc.isPurchasesInTime(InAppPurchaseType.ATTACKS))
                   && (iasc.isPurchasesInTime(InAppPurchaseType.RIOTS))
                   && (iasc.isPurchasesInTime(InAppPurchaseType.EPIDEMIES))
                ){
                    holder.purchaseTimer.setVisibility(View.VISIBLE);

                    long at = iasc.getPurchasesTimeLeft(InAppPurchaseType.ATTACKS);
                    long rt = iasc.getPurchasesTimeLeft(InAppPurchaseType.RIOTS);
                    long et = iasc.getPurchasesTimeLeft(InAppPurchaseType.EPIDEMIES);
                    // The pack's timer shows the soonest expiry; with 10, 5 and 8 ticks left for
                    // attacks, riots and epidemies, it shows 5.
                    long ticksLef = Math.min(Math.min(at, rt), et);

                    String time = iasc.getTimeStr(ticksLef);
                    holder.tvTimer.setText(time);
                }
            }
        }
    }

    /**
     * Returns true for owned or disabled items, so they are dimmed and cannot be bought; headers 0
     * and 5 fall through to false.
     */
    private boolean isGrayed(int position) {
        boolean isGrayed = true;
        if (position == 3) {
            return GameEngineController.getInstance().getInAppShopController().getAdsDisabled();
        }
        if (position == 1) {
            return GameEngineController.getInstance().getInAppShopController().getPremiumEnabled();
        }
        if (position == 2) {
            return GameEngineController.getInstance().getInAppShopController().getAccelerationEnabled();
        }
        if (position == 8) {
            return GameEngineController.getInstance().getInAppShopController().getRiotsDisabled();
        }
        if (position == 7) {
            return GameEngineController.getInstance().getInAppShopController().getAttacksDisabled();
        }
        if (position == 6) {
            return GameEngineController.getInstance().getInAppShopController().getEpidemiesDisabled();
        }
        if (position == 4) {
            // The premium pack is dimmed once fewer than two of its three items remain unbought.
            // Owning premium and ads leaves 1, so it is grayed; owning only premium leaves 2, so
            // it stays active.
            int numberOfUnpurchasedItems = 3;
            if (GameEngineController.getInstance().getInAppShopController().getPremiumEnabled()) {
                numberOfUnpurchasedItems--;
            }
            if (GameEngineController.getInstance().getInAppShopController().getAccelerationEnabled()) {
                numberOfUnpurchasedItems--;
            }
            if (GameEngineController.getInstance().getInAppShopController().getAdsDisabled()) {
                numberOfUnpurchasedItems--;
            }
            if (numberOfUnpurchasedItems < 2) {
                return isGrayed;
            }
        }
        if (position == 9) {
            // The same rule applies to the events pack, counting which of epidemies, attacks and
            // riots are disabled.
            int numberOfUnpurchasedItems = 3;
            if (GameEngineController.getInstance().getInAppShopController().getEpidemiesDisabled()) {
                numberOfUnpurchasedItems--;
            }
            if (GameEngineController.getInstance().getInAppShopController().getAttacksDisabled()) {
                numberOfUnpurchasedItems--;
            }
            if (GameEngineController.getInstance().getInAppShopController().getRiotsDisabled()) {
                numberOfUnpurchasedItems--;
            }

            if (numberOfUnpurchasedItems < 2) {
                return isGrayed;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        // The count is fixed by the static list, and the positions in onBindViewHolder and
        // isGrayed assume exactly ten entries.
        return menuProductIds.size();
    }
}
