/*
 * Supplies the drop-down rows of a spinner for choosing what to offer in a parley: a currency
 * header, gold, a military header with its resource rows, and a fossil header with its rows.
 * setItems stores the parallel type and name lists and derives the two header positions. getCount,
 * getItem, getItemView and setCurrentTopic all index against those positions. Each resource row
 * shows the player's current stock read from PlayerCountry. setCurrentTopic accepts only
 * selectable rows and posts a redraw to the UI thread.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class ParleySelectResourcesSpinnerAdapter extends BaseAdapter {

    /**
     * Index of the last accepted selection; it starts at 0, the currency header, which
     * setCurrentTopic itself never accepts.
     */
    private int currentTopic = 0;

    // group 1 = gold
    private OtherResourceType gold = OtherResourceType.GOLD;
    /**
     * Adapter index of the military header, set to 2 by setItems.
     */
    private int group2pos;
    private List<MilitaryBuildingType> militaryTypes = new ArrayList<>();
    private List<String> militaryNames = new ArrayList<>();
    /**
     * Adapter index of the fossil header, placed after the military rows, of which at least one is
     * counted even when the list is empty.
     */
    private int group3pos;
    private List<FossilBuildingType> fossilTypes = new ArrayList<>();
    private List<String> fossilNames = new ArrayList<>();

    public ParleySelectResourcesSpinnerAdapter(List<MilitaryBuildingType> militaryTypes,
                                               List<String> militaryNames,
                                               List<FossilBuildingType> fossilTypes,
                                               List<String> fossilNames) {
        setItems(militaryTypes, militaryNames, fossilTypes, fossilNames);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return getItemView(position, parent);
    }

    /**
     * Example: 2 military and 3 fossil types give 2 + 3 + 4 = 9 rows, indices 0 to 8.
     */
    @Override
    public int getCount() {
        // group titles and gold, plus at least one row per resource group
        return Math.max(militaryTypes.size(), 1) + Math.max(fossilTypes.size(), 1) + 4;
    }

    /**
     * Returns the value behind a selectable row, gold at 1 and a military or fossil type after its
     * header; headers and empty-group placeholder rows give null. With 2 military types, index 3
     * gives militaryTypes.get(0) and index 6 gives fossilTypes.get(0).
     */
    @Override
    public Object getItem(int i) {
        if (i == 1)
            return gold;

        if (i > group2pos && i < group3pos) {
            if (militaryTypes.size() == 0)
                return null;
            return militaryTypes.get(i - group2pos - 1);
        } else if (i > group3pos && i <= group3pos + fossilNames.size() && i != 0) {
            if (fossilTypes.size() == 0)
                return null;
            return fossilTypes.get(i - group3pos - 1);
        }
        return null;
    }

    /**
     * Every row reports id 0, so ids do not tell rows apart.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * The collapsed spinner is drawn as an empty View; only drop-down rows go through getItemView.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return new View(GameEngineController.getContext());
    }

    /**
     * Types and names are read by the same index, so each pair of lists is expected to have equal
     * length; getCount sizes from the type lists while group3pos uses the military names.
     * Positions are recomputed here, but no change notification is sent.
     */
    public void setItems(List<MilitaryBuildingType> militaryTypes, List<String> militaryNames,
                             List<FossilBuildingType> fossilTypes, List<String> fossilNames) {

        this.militaryTypes = militaryTypes;
        this.fossilTypes = fossilTypes;
        this.militaryNames = militaryNames;
        this.fossilNames = fossilNames;

        // With 2 military names group3pos is 2 + 2 + 1 = 5; with none, the placeholder row puts it
        // at 4.
        group2pos = 1 + 1;
        group3pos = 1 + 1 + Math.max(militaryNames.size(), 1) + 1;
    }

    public void setCurrentTopic(int topic) {
        // Headers and the placeholder rows of empty groups are ignored, so the previous topic
        // stays in place.
        if (topic == 0 || topic == group2pos || topic == group3pos || (topic == group2pos + 1 && militaryNames.size() == 0) || (topic == group3pos + 1 && fossilNames.size() == 0))
            return;

        currentTopic = topic;
        // The notify is posted to the UI thread, so the redraw happens there whichever thread
        // calls this.
        GameEngineController.runOnUiThread(this::notifyDataSetChanged);
    }

    public int getCurrentTopic() {
        return currentTopic;
    }

    private View getItemView(int i, ViewGroup parent) {
        // Each call inflates a new view; the convertView handed to getDropDownView is not reused.
        LayoutInflater inflater = (LayoutInflater) GameEngineController.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return new View(GameEngineController.getContext());
        }
        View retval;

        // parley currency group
        if (i == 0) {
            retval = inflater.inflate(R.layout.spinner_resources_group, parent, false);
            ImageView image = retval.findViewById(R.id.imageTitle);
            image.setImageResource(R.drawable.ic_ads_coin);
            OpenSansTextView title = retval.findViewById(R.id.itemTitle);
            title.setText(R.string.parley_currency);
        }
        // gold group
        else if (i == 1) {
            retval = inflater.inflate(R.layout.spinner_parley_resources_item, parent, false);
            OpenSansTextView title = retval.findViewById(R.id.itemTitle);
            title.setText(R.string.gold);
            OpenSansTextView count = retval.findViewById(R.id.itemCount);
            // The budget passes through doubleValue into a BigDecimal and is cut down to whole
            // units, so 1234.9 shows as 1234.
            count.setText(NumberHelp.get(new BigDecimal(PlayerCountry.getInstance().getMainResources().getBudget().doubleValue()).setScale(0, RoundingMode.DOWN)));
            View divider = retval.findViewById(R.id.itemDivider);
            // Gold is the only row in its group, so its divider is hidden.
            divider.setVisibility(View.INVISIBLE);
            ImageView img = retval.findViewById(R.id.resourceImage);
            img.setImageResource(R.drawable.ic_resources_gold);
        }
        // group military
        else if (i == 2) {
            retval = inflater.inflate(R.layout.spinner_resources_group, parent, false);
            ImageView image = retval.findViewById(R.id.imageTitle);
            image.setImageResource(R.drawable.ic_trade_equipment);
            OpenSansTextView title = retval.findViewById(R.id.itemTitle);
            title.setText(R.string.production_type_military);
        }
        // group fossil
        else if (i == group3pos) {
            retval = inflater.inflate(R.layout.spinner_resources_group, parent, false);
            ImageView image = retval.findViewById(R.id.imageTitle);
            image.setImageResource(R.drawable.ic_trade_resources);
            OpenSansTextView title = retval.findViewById(R.id.itemTitle);
            title.setText(R.string.production_type_fossil);
        }
        // military resources
        else if (i > group2pos && i < group3pos) {
            retval = inflater.inflate(R.layout.spinner_parley_resources_item, parent, false);
            OpenSansTextView title = retval.findViewById(R.id.itemTitle);
            OpenSansTextView count = retval.findViewById(R.id.itemCount);
            ImageView img = retval.findViewById(R.id.resourceImage);
            View divider, dividerVertical;
            // An empty group shows a single dimmed italic dash row with the icon and both dividers
            // hidden; its count text stays as inflated.
            if (militaryNames.size() == 0) {
                img.setVisibility(View.GONE);
                title.setText("—");
                title.setTypeface(title.getTypeface(), Typeface.ITALIC);
                title.setAlpha(0.5f);
                divider = retval.findViewById(R.id.itemDivider);
                dividerVertical = retval.findViewById(R.id.itemDividerVertical);
                divider.setVisibility(View.INVISIBLE);
                dividerVertical.setVisibility(View.INVISIBLE);
            } else {
                // Row i maps to list index i - group2pos - 1, and the type's string form picks the
                // trade icon. The amount is rounded half-even, so 2.5 shows 2 and 3.5 shows 4.
                img.setImageResource(IconFactory.getResourceTrade(String.valueOf(militaryTypes.get(i - group2pos - 1))));
                title.setText(militaryNames.get(i - group2pos - 1));
                count.setText(NumberHelp.get(PlayerCountry.getInstance().getResourcesByType(militaryTypes.get(i - group2pos - 1).toString()).setScale(0, RoundingMode.HALF_EVEN)));
            }
            // Hides the divider under the last military row, for example i = 4 when there are two.
            if (i == group2pos + militaryNames.size()) {
                divider = retval.findViewById(R.id.itemDivider);
                divider.setVisibility(View.INVISIBLE);
            }
        }
        // fossil resources
        else {
            retval = inflater.inflate(R.layout.spinner_parley_resources_item, parent, false);
            OpenSansTextView title = retval.findViewById(R.id.itemTitle);
            OpenSansTextView count = retval.findViewById(R.id.itemCount);
            ImageView img = retval.findViewById(R.id.resourceImage);
            View divider, dividerVertical;
            if (fossilNames.size() == 0) {
                img.setVisibility(View.GONE);
                title.setText("—");
                title.setTypeface(title.getTypeface(), Typeface.ITALIC);
                title.setAlpha(0.5f);
                divider = retval.findViewById(R.id.itemDivider);
                dividerVertical = retval.findViewById(R.id.itemDividerVertical);
                divider.setVisibility(View.INVISIBLE);
                dividerVertical.setVisibility(View.INVISIBLE);
            } else {
                img.setImageResource(IconFactory.getResourceTrade(String.valueOf(fossilTypes.get(i - group3pos - 1))));
                title.setText(fossilNames.get(i - group3pos - 1));
                count.setText(NumberHelp.get(PlayerCountry.getInstance().getResourcesByType(fossilTypes.get(i - group3pos - 1).toString()).setScale(0, RoundingMode.HALF_EVEN)));
            }
            // The last fossil row, i = group3pos + size, hides its divider so the list ends
            // without a trailing line.
            if (i == group3pos + fossilNames.size()) {
                divider = retval.findViewById(R.id.itemDivider);
                divider.setVisibility(View.INVISIBLE);
            }
        }

        return retval;
    }
}
