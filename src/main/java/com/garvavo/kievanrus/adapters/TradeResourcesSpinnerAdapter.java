/*
 * Feeds a spinner of tradeable goods split into three sections: military, fossil and domestic.
 * Each section is a header row followed by its item rows, or by one placeholder row when the
 * section is empty or military trade is under embargo. setItems takes the three lists and derives
 * the header positions group2pos and group3pos, which getCount, getItem, setCurrentTopic and both
 * view builders use to map a flat position to a section and an index. The open drop-down draws
 * rows through getItemView, while the closed spinner shows the good at currentTopic through
 * getHeaderView.
 */
package com.garvavo.kievanrus.adapters;

import android.app.Service;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;
import java.util.List;

public class TradeResourcesSpinnerAdapter extends BaseAdapter {

    /**
     * Flat position of the chosen row; 0 is the military header and also means nothing is chosen,
     * in which case the header view falls back to the first available good.
     */
    private int currentTopic = 0;
    private List<MilitaryBuildingType> militaryTypes;
    private List<FossilBuildingType> fossilTypes;
    private List<DomesticBuildingType> domesticTypes;
    /**
     * Positions of the fossil and domestic header rows, derived in setItems; rows strictly between
     * two headers belong to the earlier section.
     */
    private int group2pos, group3pos;
    /**
     * When set, the drop-down hides positions 0 and 1, the military header and the row after it.
     */
    private boolean goneMilitary;
    /**
     * Gift mode ignores the munition embargo and swaps the empty-section text for the diplomacy
     * wording.
     */
    private boolean gift;

    /**
     * The three empty lists made here are replaced by the ones setItems takes from spinnerData.
     */
    public TradeResourcesSpinnerAdapter(List<List> spinnerData) {
        militaryTypes = new ArrayList<>();
        fossilTypes = new ArrayList<>();
        domesticTypes = new ArrayList<>();
        setItems(spinnerData);
    }

    public TradeResourcesSpinnerAdapter(List<List> spinnerData, boolean gift) {
        militaryTypes = new ArrayList<>();
        fossilTypes = new ArrayList<>();
        domesticTypes = new ArrayList<>();
        // gift must be set before setItems, which reads it to decide whether the military section
        // collapses to one embargo row.
        this.gift = gift;
        setItems(spinnerData);
    }

    public void setGoneMilitary(boolean goneMilitary) {
        this.goneMilitary = goneMilitary;
    }

    /**
     * Drop-down rows are built by position; the convert view passed in is not reused, so a new row
     * is inflated on every call.
     */
    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        return getItemView(i, viewGroup);
    }

    /**
     * Three headers plus at least one row per section. This must agree with the positions built in
     * setItems, e.g. 7 + 1 + 1 = 9 for the example above.
     */
    @Override
    public int getCount() {
        return group3pos +
                Math.max(domesticTypes.size(), 1) + 1;
    }

    /**
     * Returns the good behind an item row and null for headers and placeholder rows; the size
     * checks keep an empty section's placeholder from indexing an empty list. Example with
     * group2pos 4 and group3pos 7: position 5 gives fossilTypes[0] and position 9 gives
     * domesticTypes[1].
     */
    @Override
    public Object getItem(int position) {
        if (position > 0 && position < group2pos && militaryTypes.size() > 0) {
            return militaryTypes.get(position - 1);
        } else if (position > group2pos && position < group3pos && fossilTypes.size() > 0) {
            return fossilTypes.get(position - group2pos - 1);
        } else if (position > group3pos && position <= group3pos + domesticTypes.size()) {
            if (position != 0) {
                return domesticTypes.get(position - group3pos - 1);
            }
        }

        return null;
    }

    /**
     * Every row reports id 0, so callers must work with positions, not ids.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * The closed spinner ignores position and shows currentTopic instead, which is why
     * setCurrentTopic triggers a redraw.
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        return getHeaderView(viewGroup);
    }

    /**
     * spinnerData must hold the military, fossil and domestic lists in that order; the lists are
     * kept as given, and getCount and the header positions follow from their sizes.
     */
    public void setItems(List<List> spinnerData) {
        militaryTypes = spinnerData.get(0);
        fossilTypes = spinnerData.get(1);
        domesticTypes = spinnerData.get(2);
        // Under embargo, outside gift mode, the military section is fixed at one header plus one
        // embargo row, so the fossil header sits at 2 whatever the list size.
        int pos = 2;
        if (!GameEngineController.getInstance().getMeetingsController().getEmbargoMunitionTrade() || gift) {
            // Example: 3 military goods give group2pos 1 + 3 = 4; 2 fossil goods then give
            // group3pos 4 + 1 + 2 = 7, and 4 domestic goods make getCount 7 + 4 + 1 = 12. An empty
            // list still counts as one row for its placeholder.
            pos = 1 + Math.max(militaryTypes.size(), 1);
        }
        group2pos = pos;
        pos += 1 + Math.max(fossilTypes.size(), 1);
        group3pos = pos;
    }

    /**
     * Header rows and the single placeholder row of an empty section are ignored, so the selection
     * stays on a real good. For example, with group2pos 4 and no fossil goods, position 5 is
     * rejected.
     */
    public void setCurrentTopic(int newTopic) {
        if (newTopic != 0 && newTopic != group2pos && newTopic != group3pos) {
            if (newTopic == 1 && militaryTypes.size() == 0) {
                return;
            }
            if (newTopic == (group2pos + 1) && fossilTypes.size() == 0) {
                return;
            }
            if (newTopic == (group3pos + 1) && domesticTypes.size() == 0) {
                return;
            }
            currentTopic = newTopic;
            // The redraw goes through GameEngineController.runOnUiThread so the closed view is
            // rebuilt with the new currentTopic.
            GameEngineController.runOnUiThread(this::notifyDataSetChanged);
        }
    }

    public int getCurrentTopic () {
        return currentTopic;
    }

    private View getHeaderView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) GameEngineController.getContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        // Without an inflater an empty View is returned so the spinner still has something to
        // draw.
        if (inflater == null) {
            return new View(GameEngineController.getContext());
        }

        View view = inflater.inflate(R.layout.spinner_arrow_header, parent, false);
        OpenSansTextView headerTitle = view.findViewById(R.id.headerTitle);
        ImageView headerImage = view.findViewById(R.id.headerImage);
        headerImage.setVisibility(View.VISIBLE);

        // The left side is the same as getCount() <= currentTopic, a selection past the end, for
        // instance after setItems shrank the lists. That case and 0 show the first good of the
        // first non-empty section; if all three are empty, the layout's own title and image stay.
        if (group3pos + Math.max(domesticTypes.size(), 1) + 1 <= currentTopic || currentTopic == 0) {
            if (militaryTypes.size() > 0) {
                headerTitle.setText(StringsFactory.getProduction(militaryTypes.get(0).name()));
                headerImage.setImageResource(IconFactory.getResourceTrade(String.valueOf(militaryTypes.get(0))));
            } else if (fossilTypes.size() > 0) {
                headerTitle.setText(StringsFactory.getProduction(fossilTypes.get(0).name()));
                headerImage.setImageResource(IconFactory.getResourceTrade(String.valueOf(fossilTypes.get(0))));
            } else if (domesticTypes.size() > 0) {
                headerTitle.setText(StringsFactory.getProduction(domesticTypes.get(0).name()));
                headerImage.setImageResource(IconFactory.getResourceTrade(String.valueOf(domesticTypes.get(0))));
            }
        } else {
            if (currentTopic > 0 && currentTopic < group2pos) {
                headerTitle.setText(StringsFactory.getProduction(militaryTypes.get(currentTopic - 1).name()));
                headerImage.setImageResource(IconFactory.getResourceTrade(String.valueOf(militaryTypes.get(currentTopic - 1))));
            } else if (currentTopic > group2pos && currentTopic < group3pos) {
                headerTitle.setText(StringsFactory.getProduction(fossilTypes.get(currentTopic - group2pos - 1).name()));
                headerImage.setImageResource(IconFactory.getResourceTrade(String.valueOf(fossilTypes.get(currentTopic - group2pos - 1))));
            } else {
                headerTitle.setText(StringsFactory.getProduction(domesticTypes.get(currentTopic - group3pos - 1).name()));
                headerImage.setImageResource(IconFactory.getResourceTrade(String.valueOf(domesticTypes.get(currentTopic - group3pos - 1))));
            }
        }

        return view;
    }

    private View getItemView(int position, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) GameEngineController.getContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return new View(GameEngineController.getContext());
        }

        View view;
        Enum<?> countType = null;
        // Header positions use the group layout with a section icon and title; all other positions
        // use the item layout.
        if (position == 0) {
            view = inflater.inflate(R.layout.spinner_resources_group, parent, false);
            ImageView imageTitle = view.findViewById(R.id.imageTitle);
            imageTitle.setImageResource(R.drawable.ic_trade_equipment);
            OpenSansTextView itemTitle = view.findViewById(R.id.itemTitle);
            itemTitle.setText(R.string.production_type_military);
        } else if (position == group2pos) {
            view = inflater.inflate(R.layout.spinner_resources_group, parent, false);
            ImageView imageTitle = view.findViewById(R.id.imageTitle);
            imageTitle.setImageResource(R.drawable.ic_trade_resources);
            OpenSansTextView itemTitle = view.findViewById(R.id.itemTitle);
            itemTitle.setText(R.string.production_type_fossil);
        } else if (position == group3pos) {
            view = inflater.inflate(R.layout.spinner_resources_group, parent, false);
            ImageView imageTitle = view.findViewById(R.id.imageTitle);
            imageTitle.setImageResource(R.drawable.ic_trade_food);
            OpenSansTextView itemTitle = view.findViewById(R.id.itemTitle);
            itemTitle.setText(R.string.research_title_food);
        } else if (position > 0 && position < group2pos) {
            view = inflater.inflate(R.layout.spinner_resource_item, parent, false);
            OpenSansTextView itemTitle = view.findViewById(R.id.itemTitle);

            // Outside gift mode an embargo turns the military row into one dimmed entry naming the
            // embargo end date, with image, count and dividers hidden.
            if (GameEngineController.getInstance().getMeetingsController().getEmbargoMunitionTrade() && !gift) {
                itemTitle.setText(GameEngineController.getString(R.string.trade_military_embargo) +
                                    " (" +
                                    GameEngineController.getInstance()
                                            .getMeetingsController()
                                            .getEmbargoFinishDate() +
                                    ")");
                view.findViewById(R.id.itemImage).setVisibility(View.GONE);
                itemTitle.setTypeface(itemTitle.getTypeface(), Typeface.ITALIC);
                itemTitle.setAlpha(0.5f);
                view.findViewById(R.id.itemDivider).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.itemCount).setVisibility(View.GONE);
                view.findViewById(R.id.horizontalDivider).setVisibility(View.GONE);
            } else if (militaryTypes.size() != 0) {
                itemTitle.setText(StringsFactory.getProduction(militaryTypes.get(position - 1).name()));
                ImageView itemImage = view.findViewById(R.id.itemImage);
                countType = militaryTypes.get(position - 1);
                itemImage.setImageResource(IconFactory.getResourceTrade(String.valueOf(militaryTypes.get(position - 1))));
            } else {
                itemTitle.setText(getNoGoodsText());
                view.findViewById(R.id.itemImage).setVisibility(View.GONE);
                itemTitle.setTypeface(itemTitle.getTypeface(), Typeface.ITALIC);
                itemTitle.setAlpha(0.5f);
                view.findViewById(R.id.itemDivider).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.horizontalDivider).setVisibility(View.GONE);
                view.findViewById(R.id.itemCount).setVisibility(View.GONE);
            }

            // The last row of each section hides its divider; for military that is position
            // militaryTypes.size(), since rows start at 1.
            if (position == militaryTypes.size()) {
                view.findViewById(R.id.itemDivider).setVisibility(View.INVISIBLE);
            }
        } else if (position > group2pos && position < group3pos) {
            view = inflater.inflate(R.layout.spinner_resource_item, parent, false);
            OpenSansTextView itemTitle = view.findViewById(R.id.itemTitle);
            if (fossilTypes.size() == 0) {
                itemTitle.setText(getNoGoodsText());
                view.findViewById(R.id.itemImage).setVisibility(View.GONE);
                itemTitle.setTypeface(itemTitle.getTypeface(), Typeface.ITALIC);
                itemTitle.setAlpha(0.5f);
                view.findViewById(R.id.itemDivider).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.horizontalDivider).setVisibility(View.GONE);
                view.findViewById(R.id.itemCount).setVisibility(View.GONE);
            } else {
                itemTitle.setText(StringsFactory.getProduction(fossilTypes.get(position - group2pos - 1).name()));
                ImageView itemImage = view.findViewById(R.id.itemImage);
                countType = fossilTypes.get(position - group2pos - 1);
                itemImage.setImageResource(IconFactory.getResourceTrade(String.valueOf(fossilTypes.get(position - group2pos - 1))));
            }

            if (position == group2pos + fossilTypes.size()) {
                view.findViewById(R.id.itemDivider).setVisibility(View.INVISIBLE);
            }
        } else {
            view = inflater.inflate(R.layout.spinner_resource_item, parent, false);
            OpenSansTextView itemTitle = view.findViewById(R.id.itemTitle);
            if (domesticTypes.size() == 0) {
                itemTitle.setText(getNoGoodsText());
                // In right-to-left layouts the domestic placeholder gets a leading space.
                if (GameEngineController.isRtl()) {
                    itemTitle.setText(" ".concat(itemTitle.getText().toString()));
                }
                view.findViewById(R.id.itemImage).setVisibility(View.GONE);
                itemTitle.setTypeface(itemTitle.getTypeface(), Typeface.ITALIC);
                itemTitle.setAlpha(0.5f);
                view.findViewById(R.id.itemDivider).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.horizontalDivider).setVisibility(View.GONE);
                view.findViewById(R.id.itemCount).setVisibility(View.GONE);
            } else {
                itemTitle.setText(StringsFactory.getProduction(domesticTypes.get(position - group3pos - 1).name()));
                ImageView itemImage = view.findViewById(R.id.itemImage);
                countType = domesticTypes.get(position - group3pos - 1);
                itemImage.setImageResource(IconFactory.getResourceTrade(String.valueOf(domesticTypes.get(position - group3pos - 1))));
            }

            if (position == group3pos + domesticTypes.size()) {
                view.findViewById(R.id.itemDivider).setVisibility(View.INVISIBLE);
            }
        }

        // Only rows for a real good set countType, so only they show the player's stock of that
        // good.
        if (countType != null) {
            OpenSansTextView countTextView = view.findViewById(R.id.itemCount);
            NumberHelp.set(countTextView, PlayerCountry.getInstance().getResourcesByType(countType));
        }

        // Every row sets its visibility explicitly; with goneMilitary only positions 0 and 1 are
        // hidden, and every other position is made visible.
        if (goneMilitary && position < 2) {
            view.setVisibility(View.GONE);
        }else {
            view.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Text for the placeholder row of an empty section, chosen by gift mode.
     */
    private int getNoGoodsText() {
        if (gift) {
            return  R.string.diplomacy_you_have_no_goods_to_ship;
        } else {
            return R.string.trade_no_goods;
        }
    }
}
