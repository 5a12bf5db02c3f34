/*
 * Supplies a spinner with a country picker for trading, built over two lists, countries and
 * prices, that match by index. The closed spinner shows a country through getHeaderView, and
 * getItemView builds each dropdown row with emblem, name, price and, outside the sell dialog, a
 * delivery time. Unless the sale is of a colony, the row title colour and setCurrentTopic both ask
 * DiplomacyController whether a trade agreement is active. setCurrentTopic refuses a country
 * without one and raises an informational event instead of storing the choice.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.CountryDistances;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.factories.EmblemFactory;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TradeCountriesSpinnerAdapter extends BaseAdapter {

    /**
     * Parallel to prices: index i of each list describes the same row, so setItems sets both
     * together.
     */
    private List<Country> countries = new ArrayList<>();
    private List<BigDecimal> prices = new ArrayList<>();
    /**
     * Index of the accepted country; only setCurrentTopic changes it, and only after its agreement
     * check passes.
     */
    private int currentTopic = 0;
    /**
     * When true, the agreement check and the green title colour are skipped.
     */
    boolean isSellColony;
    /**
     * Chooses between the sell and buy dropdown layouts. It is set only in the constructor, so
     * every recycled row matches the layout this adapter inflates.
     */
    private boolean inSellDialog;

    public TradeCountriesSpinnerAdapter(List<Country> countries, List<BigDecimal> prices, boolean isSellColony, boolean inSellDialog) {
        super();
        this.isSellColony = isSellColony;
        this.inSellDialog = inSellDialog;
        this.setItems(countries, prices);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, parent, convertView);
    }

    @Override
    public int getCount() {
        return getItemsCount();
    }

    /**
     * Position 0 maps to null and each later position to the country one index earlier, so
     * position 3 returns countries.get(2).
     */
    @Override
    public Object getItem( int position) {
        if (position == 0) {
            return null;
        } else {
            return countries.get(position - 1);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getHeaderView(position, parent, convertView);
    }

    public int getItemsCount() {
        return countries.size();
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids, and every position reports 0.
        return 0;
    }

    public int getCurrentTopic() {
        return currentTopic;
    }

    public void setItems(List<Country> items, List<BigDecimal> prices) {
        this.countries = items;
        this.prices = prices;
    }

    public boolean setCurrentTopic(int position) {
        // Colony sales skip the agreement check. Otherwise a country with no active trade
        // agreement triggers TRADE_INFO_WITH_OPTIONS with its id, a false flag and a message
        // naming the country. The false return leaves currentTopic unchanged and tells the caller
        // the choice was refused.
        if (!isSellColony && !DiplomacyController.getInstance().countryHasActiveTradeAgreement(countries.get(position).getId())) {
            GameEngineController.onEvent(EventType.TRADE_INFO_WITH_OPTIONS,
                    new BundleUtil().id(countries.get(position).getId()).bool(false).mes(
                            GameEngineController.getString(R.string.dialog_no_trade_agreement_message,
                                    ResByName.stringById(countries.get(position).getId()))
                    ).get()
            );
            return false;
        }
        this.currentTopic = position;
        return true;
    }

    private View getHeaderView(int position, ViewGroup parent, View convertView) {
        // The closed spinner reuses its view, so only the emblem and name are rewritten, and the
        // image is made visible again each time.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) GameEngineController.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.spinner_arrow_header, parent, false);
        }

        ImageView headerImage = convertView.findViewById(R.id.headerImage);
        headerImage.setVisibility(View.VISIBLE);
        headerImage.setImageBitmap(ResByName.countryEmblemById(countries.get(position).getId()));

        OpenSansTextView headerTitle = convertView.findViewById(R.id.headerTitle);
        headerTitle.setText(CountryConstants.namesId[countries.get(position).getId()]);
        return convertView;
    }

    private View getItemView(int position, ViewGroup parent, View convertView) {
        final ViewHolder holder;
        // A new row stores its ViewHolder as the view tag, so later binds skip findViewById. Only
        // the buy layout has the delivery-time views; they stay null for the sell layout and are
        // read below only when inSellDialog is false.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) GameEngineController.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (!inSellDialog) {
                convertView = inflater.inflate(R.layout.spinner_trade_country_buy, parent, false);
                holder = new ViewHolder();
                holder.deliveryTime = convertView.findViewById(R.id.deliveryTime);
                holder.timeIcon = convertView.findViewById(R.id.timeIcon);
            } else {
                convertView = inflater.inflate(R.layout.spinner_trade_country, parent, false);
                holder = new ViewHolder();
            }
            holder.imageView = convertView.findViewById(R.id.itemImage);
            holder.itemPrice = convertView.findViewById(R.id.itemPrice);
            holder.itemTitle = convertView.findViewById(R.id.itemTitle);
            holder.devider = convertView.findViewById(R.id.itemDivider);
            holder.coinIcon = convertView.findViewById(R.id.coin);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every field is set on each bind because the view may be a recycled row from another
        // position.
        holder.coinIcon.setImageResource(R.drawable.ic_toolbar_money);
        holder.itemTitle.setText(CountryConstants.namesId[countries.get(position).getId()]);
        // Green marks a country with an active trade agreement and grey one without; colony sales
        // are always grey because no agreement is checked.
        if (!isSellColony) {
            if (DiplomacyController.getInstance().countryHasActiveTradeAgreement(countries.get(position).getId())) {
                holder.itemTitle.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));
            } else {
                holder.itemTitle.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
            }
        } else {
            holder.itemTitle.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
        }
        // Reads the price at the same index as the country, which relies on the two lists being
        // parallel.
        holder.itemPrice.setText(String.format(Locale.ENGLISH, "%s", NumberHelp.get(prices.get(position))));

        Glide.with(GameEngineController.getContext()).load(EmblemFactory.ourInstance().getEmblemById(countries.get(position).getId())).into(holder.imageView);

        if (!inSellDialog) {
            // The factor passed with the country id is a double, (1 or 0.8) divided by 3. That
            // gives about 0.333 normally and about 0.267 once the ECONOMY_THREE_TRADE_ROUTES
            // research is finished.
            holder.deliveryTime.setText(
                    NumberHelp.get(Integer.valueOf(
                            CountryDistances.getDistancePlayer(
                                    countries.get(position).getId(),
                                    (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_THREE_TRADE_ROUTES) ? 0.8 : 1) / 3)
                    ))
            );
            holder.timeIcon.setImageResource(R.drawable.ic_timer);
        }

        // Only the last row hides its divider, e.g. position 3 with four countries. The visible
        // branch matters because a recycled former last row would otherwise keep its divider
        // hidden.
        if (position == countries.size()-1){
            holder.devider.setVisibility(View.INVISIBLE);
        }else{
            holder.devider.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Caches row views for getItemView; deliveryTime and timeIcon are filled only for the buy
     * layout.
     */
    private class ViewHolder {

        ImageView imageView;
        OpenSansTextView itemTitle;
        OpenSansTextView itemPrice;
        ImageView coinIcon;
        OpenSansTextView deliveryTime;
        ImageView timeIcon;
        View devider;
    }
}
