/*
 * Turns a list of newspaper news into RecyclerView rows grouped by day, with each run of
 * consecutive news sharing a day value wrapped between a dated top divider and a bottom divider.
 * createItemTypesList flattens the news into a list of row types that lines up with adapter
 * positions, and records where the dividers sit so getItemViewType can pick one of three layouts.
 * To bind a news row, checkItemTypeNumber finds the row's ordinal among rows of the same type. The
 * lookup helpers then scan the news list for the item with that same ordinal among items of the
 * matching news type, and read its countries, goods, law or date. The row list has to be rebuilt
 * whenever the news list is replaced, which the constructor and updateNewspaperNewsList both do.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.NewspaperNewsType;
import com.garvavo.kievanrus.enums.NewspaperType;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.NewspaperNews;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class NewspaperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int TYPE_DIVIDER_TOP = 0;
    private static final int TYPE_DIVIDER_BOTTOM = 1;
    private static final int TYPE_NEWSPAPER_NEWS = 2;

    /**
     * Order matters here: both the row order and the ordinal matching used by every lookup helper
     * follow this list's order.
     */
    private List<NewspaperNews> newspaperNewsList;
    /**
     * One entry per adapter position; news entries are the NEWS_-prefixed form of each item's
     * type, in news list order, with divider entries in between.
     */
    private List<NewspaperType> itemTypes;
    
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Positions of top and bottom divider rows in itemTypes, refilled on every rebuild and read by
     * getItemViewType.
     */
    private List<Integer> topDividersPositions = new ArrayList<>();
    private List<Integer> bottomDividersPositions = new ArrayList<>();

    public NewspaperAdapter(Context context, List<NewspaperNews> data) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.newspaperNewsList = data;
        // Built after the news list is assigned, because createItemTypesList reads
        // newspaperNewsList.
        itemTypes = createItemTypesList();
    }

    /**
     * Replaces the news and rebuilds the rows; the old divider positions are cleared inside
     * createItemTypesList.
     */
    public void updateNewspaperNewsList(List<NewspaperNews> dataList) {
        this.newspaperNewsList = dataList;
        itemTypes = createItemTypesList();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type that is not a divider gets the news row layout.
        if(viewType == TYPE_DIVIDER_TOP){
            View view = mInflater.inflate(R.layout.rv_item_newspaper_top_divider, parent, false);
            return new VHTopDivider(view);
        }
        else if(viewType == TYPE_DIVIDER_BOTTOM){
            View view = mInflater.inflate(R.layout.rv_item_newspaper_bottom_divider, parent, false);
            return new VHBottomDivider(view);
        }
        else{
            View view = mInflater.inflate(R.layout.rv_item_newspaper_news, parent, false);
            return new VHItem(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Bottom dividers have no bound content, so only news rows and top dividers are
        // configured.
        if(holder instanceof VHItem){
            configureVHItemHolder((VHItem)holder, position);
        }
        else if (holder instanceof VHTopDivider) {
            configureVHTopDivider((VHTopDivider) holder, position);
        }
    }

    private void configureVHTopDivider(VHTopDivider holder, int position){
        // The row here is a TOP_DIVIDER_n type; its date is taken from the news row right after
        // it.
        NewspaperType item = itemTypes.get(position);
        holder.date.setText(getDateForType(item, position));
    }

    private void configureVHItemHolder(VHItem holder, int position){
        NewspaperType item = itemTypes.get(holder.getAdapterPosition());
        ArrayList<Integer> countryIds = new ArrayList<>(getCountryIdsForType(item, position));
        // When no matching news item is found, the row is left as it is, with neither text nor
        // icon set.
        if(countryIds.size() == 0)
            return;
        // A non-empty result always holds exactly two ids, so index 1 is present.
        int countryIdOne = countryIds.get(0);
        int countryIdTwo = countryIds.get(1);

        switch (item){
            case NEWS_PEACE_TREATY_SIGNED:
                holder.newsText.setText(context.getString(getStringForType(item),
                        getCountryName(countryIdOne), getCountryName(countryIdTwo), getDateForPeaceTreaty(item, position)));
                break;

            // The annexation string takes the second country first, which reverses the order used
            // by the other two-country cases.
            case NEWS_MILITARY_WAR_ANNEX:
                holder.newsText.setText(context.getString(getStringForType(item),
                        getCountryName(countryIdTwo), getCountryName(countryIdOne)));
                break;

            case NEWS_TRADE_SELL:
            case NEWS_TRADE_BUY:
                // The amount is formatted by NumberHelp.get before it is inserted between the
                // country name and the goods name.
                holder.newsText.setText(context.getString(getStringForType(item),
                        getCountryName(countryIdOne), NumberHelp.get((getGoodsAmountForType(item, position))), getGoodsNameForType(item, position)));
                break;

            case NEWS_LAW:
                holder.newsText.setText(context.getString(getStringForType(item),
                        getCountryName(countryIdOne), getLawForType(item, position)));
                break;

            case NEWS_PARTY:
            case NEWS_SABOTAGE_COUNTRY:
            case NEWS_SABOTAGE_COUNTRY_EXECUTION:
            case NEWS_MILITARY_WAR_LOOSE_PLUNDER:
                KievanLog.main("NewspaperAdapter -> configureVHItemHolder() case NEWS_PARTY, news String = " + context.getString((getStringForType(item))));
                KievanLog.main("NewspaperAdapter -> configureVHItemHolder() case NEWS_PARTY, country Name = " + (getCountryName(countryIdOne)));
                holder.newsText.setText(context.getString(getStringForType(item), getCountryName(countryIdOne)));
                break;

            case NEWS_MILITARY_WAR_START:
            case NEWS_MILITARY_WAR_WIN:
            case NEWS_MILITARY_WAR_WIN_PLUNDER:
            case NEWS_MILITARY_WAR_LOOSE:
            case NEWS_ESPIONAGE_ARMY_EXECUTION:
            case NEWS_ESPIONAGE_COUNTRY_SUSPECT:
            case NEWS_SABOTAGE_COUNTRY_SUSPECT:
            case NEWS_TRADE_AGREEMENT_SIGNED:
            case NEWS_TRADE_AGREEMENT_BROKEN:
            case NEWS_PEACE_TREATY_BROKEN:
            case NEWS_PEACE_TREATY_SUSPENDED:
                holder.newsText.setText(context.getString(getStringForType(item),
                        getCountryName(countryIdOne), getCountryName(countryIdTwo)));
                break;

            // A type with no case here sets no text, but the icon below is still set.
            default:break;
        }

        holder.icon.setImageResource(getIconForType(item));
    }

    @Override
    public int getItemCount() {
        // One row per entry in itemTypes, dividers included; this is zero when the news list is
        // empty.
        return itemTypes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Divider positions are checked by list membership, so each call scans both lists.
        if(topDividersPositions.contains(position)){
            return TYPE_DIVIDER_TOP;
        } else if(bottomDividersPositions.contains(position)){
            return TYPE_DIVIDER_BOTTOM;
        } else {
            return TYPE_NEWSPAPER_NEWS;
        }
    }

    /**
     * Maps a news row type to its format string resource; the arguments passed in
     * configureVHItemHolder have to match each string's placeholders. A type without a case, such
     * as a divider type, falls back to the party string.
     */
    private int getStringForType(NewspaperType type) {
        switch (type){
            case NEWS_MILITARY_WAR_START:                return R.string.newspaper_publication_war_start;
            case NEWS_MILITARY_WAR_WIN:                  return R.string.newspaper_publication_war_win_retreat;
            case NEWS_MILITARY_WAR_WIN_PLUNDER:          return R.string.newspaper_publication_war_win_plunder;
            case NEWS_MILITARY_WAR_LOOSE:                return R.string.newspaper_publication_war_loose_retreat;
            case NEWS_MILITARY_WAR_LOOSE_PLUNDER:        return R.string.newspaper_publication_war_loose_plunder;
            case NEWS_ESPIONAGE_ARMY_EXECUTION:          return R.string.newspaper_publication_espionage_army_fail;
            case NEWS_ESPIONAGE_COUNTRY_SUSPECT:         return R.string.newspaper_publication_espionage_success;
            case NEWS_SABOTAGE_COUNTRY:                  return R.string.newspaper_publication_sabotage_success;
            case NEWS_SABOTAGE_COUNTRY_SUSPECT:          return R.string.newspaper_publication_sabotage_fail;
            case NEWS_SABOTAGE_COUNTRY_EXECUTION:        return R.string.newspaper_publication_sabotage_success_executed;
            case NEWS_TRADE_AGREEMENT_SIGNED:            return R.string.newspaper_publication_trade_agreement;
            case NEWS_TRADE_AGREEMENT_BROKEN:            return R.string.newspaper_publication_trade_agreement_broken;
            case NEWS_PEACE_TREATY_BROKEN:               return R.string.newspaper_publication_nonagression_broken;
            case NEWS_PEACE_TREATY_SUSPENDED:            return R.string.newspaper_publication_nonagression_expired;
            case NEWS_PEACE_TREATY_SIGNED:               return R.string.newspaper_publication_nonagression;
            case NEWS_MILITARY_WAR_ANNEX:                return R.string.newspaper_publication_war_win_annex;
            case NEWS_PARTY:                             return R.string.newspaper_publication_party;
            case NEWS_TRADE_SELL:                        return R.string.newspaper_publication_trade_sell;
            case NEWS_TRADE_BUY:                         return R.string.newspaper_publication_trade_buy;
            case NEWS_LAW:                               return R.string.newspaper_publication_law;
        }
        return R.string.newspaper_publication_party;
    }

    /**
     * Returns the two country ids of the news item this row stands for, or an empty list when no
     * item matches. For example, if the row is the second NEWS_TRADE_BUY row, number is 2, so the
     * loop counts past the first TRADE_BUY item and takes the second.
     */
    private List<Integer> getCountryIdsForType(NewspaperType type, int i){
        // strip the "NEWS_" prefix to get the matching news type
        NewspaperNewsType newsType = NewspaperNewsType.valueOf(String.valueOf(type).substring(5));
        int countryIdOne = 0;
        int countryIdTwo = 0;
        List<Integer> countries = new ArrayList<>();
        // count is the 1-based ordinal of the next item of the matching type; number is the
        // ordinal this row needs.
        int count = 1;
        int number = checkItemTypeNumber(i);

        for(int k = 0; k < newspaperNewsList.size(); k++){
            NewspaperNews currentItem = newspaperNewsList.get(k);
            if(currentItem.getType().equals(newsType) && count == number){
                countryIdOne = currentItem.getCountryOneId();
                countryIdTwo = currentItem.getCountryTwoId();
                countries.add(countryIdOne);
                countries.add(countryIdTwo);
                break;
            }
            else if(currentItem.getType().equals(newsType))
                count++;
        }

        return countries;
    }

    /**
     * Resolves a display name in this order: the player's own country, then a country known to the
     * countries controller (looked up by resource id), then an annexed country. An unknown id
     * gives an empty string.
     */
    private String getCountryName(int countryId){
        CountriesController controller = GameEngineController.getInstance().getCountriesController();
        AnnexationController controllerAnnexed = GameEngineController.getInstance().getAnnexationController();
        PlayerCountry player = PlayerCountry.getInstance();
        if(countryId == player.getId())
            return player.getResByNameCountry();
        else if(controller.getCountryById(countryId) != null)
            return ResByName.stringById(countryId);
        else if(controllerAnnexed.getAnnexedCountryById(countryId) != null)
            return controllerAnnexed.getAnnexedCountryById(countryId).getName();
        else return "";
    }

    /**
     * Returns the law title of the row's news item: the economic law title if one is set,
     * otherwise the military law title. It returns an empty string if neither is set or no item
     * matches.
     */
    private String getLawForType(NewspaperType type, int i){
        NewspaperNewsType newsType = NewspaperNewsType.valueOf(String.valueOf(type).substring(5));
        int count = 1;
        int number = checkItemTypeNumber(i);
        for(int k = 0; k < newspaperNewsList.size(); k++){
            NewspaperNews currentItem = newspaperNewsList.get(k);
            if(currentItem.getType().equals(newsType) && count == number){
                if(currentItem.getEconomicLawType() != null)
                    return context.getString(StringsFactory.getTitleEconomic(currentItem.getEconomicLawType()));
                else if(currentItem.getMilitaryLawType() != null)
                    return context.getString(StringsFactory.getTitleMilitaryImproved(currentItem.getMilitaryLawType()));
                else break;
            }
            else if(currentItem.getType().equals(newsType))
                count++;
        }
        return "";
    }

    /**
     * Builds the date header for a top divider row. Each TOP_DIVIDER_n constant appears only once
     * in itemTypes, so the loop lands on the row right after it, which is the first news row of
     * that day group.
     */
    private String getDateForType(NewspaperType type, int i){
        NewspaperType itemType = null;
        for(int j = 0; j < itemTypes.size(); j++){
            if(itemTypes.get(j).equals(type) && j != itemTypes.size()){
                itemType = itemTypes.get(j+1);
            }
        }
        if(itemType == null)
            return "";
        NewspaperNewsType newsType = NewspaperNewsType.valueOf(String.valueOf(itemType).substring(5));
        int daysFrom2004 = 0;
        int count = 1;
        // The ordinal is taken for the row at i+1, which is the news row found by the loop above.
        int number = checkItemTypeNumber(i+1);
        for(int k = 0; k < newspaperNewsList.size(); k++){
            NewspaperNews currentItem = newspaperNewsList.get(k);
            if(currentItem.getType().equals(newsType) && count == number){
                daysFrom2004 = currentItem.getDays();
                break;
            }
            else if(currentItem.getType().equals(newsType))
                count++;
        }
        // The stored day value is negated into a BigInteger for CalendarController; a day value of
        // 0, or no matching item, gives an empty header.
        BigInteger days = BigInteger.valueOf(daysFrom2004).negate();
        if(days.equals(BigInteger.ZERO))
            return "";
        return CalendarController.getInstance().getFormatTime(days);
    }

    /**
     * Returns the goods amount of the row's news item, or 0 when no item matches.
     */
    private int getGoodsAmountForType(NewspaperType type, int i){
        NewspaperNewsType newsType = NewspaperNewsType.valueOf(String.valueOf(type).substring(5));
        int count = 1;
        int number = checkItemTypeNumber(i);
        int amount = 0;
        for(int k = 0; k < newspaperNewsList.size(); k++){
            NewspaperNews currentItem = newspaperNewsList.get(k);
            if(currentItem.getType().equals(newsType) && count == number){
                amount = currentItem.getGoodsAmount();
                break;
            }
            else if(currentItem.getType().equals(newsType))
                count++;
        }
        return amount;
    }

    /**
     * Returns the localized goods name, trying the domestic, then fossil, then military goods type
     * and using the enum constant name as the production key. It returns an empty string if none
     * is set or nothing matches.
     */
    private String getGoodsNameForType(NewspaperType type, int i) {
        NewspaperNewsType newsType = NewspaperNewsType.valueOf(String.valueOf(type).substring(5));
        int count = 1;
        int number = checkItemTypeNumber(i);
        for (int k = 0; k < newspaperNewsList.size(); k++) {
            NewspaperNews currentItem = newspaperNewsList.get(k);
            if (currentItem.getType().equals(newsType) && count == number) {
                if(currentItem.getDomesticGoodsType() != null)
                    return GameEngineController.getString(StringsFactory.getProduction(currentItem.getDomesticGoodsType().name()));
                else if(currentItem.getFossilGoodsType() != null)
                    return GameEngineController.getString(StringsFactory.getProduction(currentItem.getFossilGoodsType().name()));
                else if(currentItem.getMilitaryGoodsType() != null)
                    return GameEngineController.getString(StringsFactory.getProduction(currentItem.getMilitaryGoodsType().name()));
                else break;
            }
            else if (currentItem.getType().equals(newsType))
                count++;
        }
        return "";
    }

    /**
     * Returns the peace treaty date string stored on the matching news item, or an empty string
     * when no item matches.
     */
    private String getDateForPeaceTreaty(NewspaperType type, int i){
        NewspaperNewsType newsType = NewspaperNewsType.valueOf(String.valueOf(type).substring(5));
        int count = 1;
        int number = checkItemTypeNumber(i);
        String date = "";
        for(int k = 0; k < newspaperNewsList.size(); k++){
            NewspaperNews currentItem = newspaperNewsList.get(k);
            if(currentItem.getType().equals(newsType) && count == number){
                date = currentItem.getPeaceTreatyDate();
                break;
            }
            else if(currentItem.getType().equals(newsType))
                count++;
        }
        return date;
    }

    /**
     * Treaties, trade and laws share the treaty icon, and war, espionage and sabotage share the
     * war icon; every other type, including NEWS_PARTY, gets the holiday icon.
     */
    private int getIconForType(NewspaperType type){
        switch (type){
            case NEWS_PEACE_TREATY_SIGNED:
            case NEWS_PEACE_TREATY_BROKEN:
            case NEWS_PEACE_TREATY_SUSPENDED:
            case NEWS_TRADE_SELL:
            case NEWS_TRADE_BUY:
            case NEWS_TRADE_AGREEMENT_SIGNED:
            case NEWS_TRADE_AGREEMENT_BROKEN:
            case NEWS_LAW:                                                           
                return R.drawable.ic_relations_treaty;
            case NEWS_MILITARY_WAR_START:
            case NEWS_MILITARY_WAR_WIN:
            case NEWS_MILITARY_WAR_WIN_PLUNDER:
            case NEWS_MILITARY_WAR_ANNEX:
            case NEWS_MILITARY_WAR_LOOSE:
            case NEWS_MILITARY_WAR_LOOSE_PLUNDER:
            case NEWS_ESPIONAGE_ARMY_EXECUTION:
            case NEWS_ESPIONAGE_COUNTRY_SUSPECT:
            case NEWS_SABOTAGE_COUNTRY:
            case NEWS_SABOTAGE_COUNTRY_SUSPECT:
            case NEWS_SABOTAGE_COUNTRY_EXECUTION:
                return R.drawable.ic_newspaper_war;
            default:
                return R.drawable.ic_newspaper_holiday;
        }
    }

    /**
     * A new day group starts whenever an item's day value differs from the next item's, so only
     * adjacent items with equal days share a group. For example, days [5, 5, 7] give
     * TOP_DIVIDER_1, NEWS_a, NEWS_b, BOTTOM_DIVIDER, TOP_DIVIDER_2, NEWS_c, BOTTOM_DIVIDER, with
     * top dividers at 0 and 4 and bottom dividers at 3 and 6.
     */
    private ArrayList<NewspaperType> createItemTypesList(){
        // Cleared first so that a rebuild keeps no positions from the previous list.
        topDividersPositions.clear();
        bottomDividersPositions.clear();
        if (newspaperNewsList.size() == 0)
            return new ArrayList<NewspaperType>();
        ArrayList<NewspaperType> types = new ArrayList<>();
        topDividersPositions.add(0);
        // Each group gets its own numbered TOP_DIVIDER constant. NewspaperType.valueOf throws
        // IllegalArgumentException when no constant of that name exists, so the number of day
        // groups is bounded by the constants defined.
        types.add(NewspaperType.valueOf("TOP_DIVIDER_" + String.valueOf(1)));
        int count = 1;

        for(int i = 0; i < newspaperNewsList.size(); i++){
            if(i < newspaperNewsList.size()-1 && newspaperNewsList.get(i).getDays() != newspaperNewsList.get(i+1).getDays()){
                count++;
                types.add(NewspaperType.valueOf("NEWS_" + newspaperNewsList.get(i).getType()));
                // The position is recorded before the add, so it equals the index the divider
                // lands at.
                bottomDividersPositions.add(types.size());
                types.add(NewspaperType.BOTTOM_DIVIDER);
                topDividersPositions.add(types.size());
                types.add(NewspaperType.valueOf("TOP_DIVIDER_" + String.valueOf(count)));
            }
            else if(i < newspaperNewsList.size()-1 && newspaperNewsList.get(i).getDays() ==  newspaperNewsList.get(i+1).getDays()){
                types.add(NewspaperType.valueOf("NEWS_" + newspaperNewsList.get(i).getType()));
            }
            else if(i == newspaperNewsList.size()-1){
                types.add(NewspaperType.valueOf("NEWS_" + newspaperNewsList.get(i).getType()));
                bottomDividersPositions.add(types.size());
                types.add(NewspaperType.BOTTOM_DIVIDER);
            }
        }
        return types;
    }

    /**
     * Returns the 1-based ordinal of the row at position among all rows of the same type, counting
     * up to and including it. For example, with types [TOP_DIVIDER_1, NEWS_X, NEWS_Y, NEWS_X],
     * position 3 gives 2.
     */
    private int checkItemTypeNumber(int position){
        NewspaperType currentItemType = itemTypes.get(position);
        int number = 0;
        for(int j = 0; j <= position; j++){
            if(itemTypes.get(j).equals(currentItemType))
                number++;
        }
        return number;
    }

    /**
     * Holder for a top divider row; its date text is set by configureVHTopDivider.
     */
    private class VHTopDivider extends RecyclerView.ViewHolder{
        OpenSansTextView date;
        public VHTopDivider(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.newspaperDate);
        }
    }

    /**
     * The bottom divider only shows its layout, so nothing is looked up or bound.
     */
    private class VHBottomDivider extends RecyclerView.ViewHolder{
        public VHBottomDivider(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for a news row, filled with text and icon by configureVHItemHolder.
     */
    private class VHItem extends RecyclerView.ViewHolder{
        ImageView icon;
        OpenSansTextView newsText;
        public VHItem(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.newspaperNewsIcon);
            newsText = itemView.findViewById(R.id.newspaperNewsText);
        }
    }
}
