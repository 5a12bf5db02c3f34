/*
 * Lists battle casualties per unit type for the player country and one hostile country. The list
 * is a header row followed by one row per ArmyUnitType value. The header shows the player
 * country's name from PlayerCountry and the hostile name given to the constructor. Each item row
 * looks up the same unit type in both casualty maps. Positions are shifted by one, so item row n
 * shows the unit type at ordinal n - 1.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;
import java.util.Map;

public class CasualtiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private LayoutInflater mInflater;
    private Context context;
    private String name;

    /**
     * Both maps are keyed by unit type. Rows cover every enum value, so every value gets looked up
     * in each map when its row is bound.
     */
    private Map<ArmyUnitType, BigInteger> playerCasualties;
    private Map<ArmyUnitType, BigInteger> countryCasualties;

    public CasualtiesAdapter(Context context, String name, Map<ArmyUnitType, BigInteger> playerCasualties, Map<ArmyUnitType, BigInteger> countryCasualties) {
        this.context = context;
        this.name = name;
        this.playerCasualties = playerCasualties;
        this.countryCasualties = countryCasualties;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type TYPE_HEADER inflates the header layout; every other value falls to the item
        // layout.
        switch (viewType) {
            case TYPE_HEADER: {
                View view = mInflater.inflate(R.layout.rv_header_casualties, parent, false);
                return new VHHeader(view);
            }
            default: {
                View view = mInflater.inflate(R.layout.rv_item_casualties, parent, false);
                return new VHItem(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Dispatch goes by holder class rather than by position, matching the two classes created
        // in onCreateViewHolder.
        if (holder instanceof VHItem) {
            configureVHItemHolder((VHItem) holder, position);
        } else if (holder instanceof VHHeader) {
            configureVHHeaderHolder((VHHeader) holder);
        }
    }

    private void configureVHHeaderHolder(VHHeader header) {
        PlayerCountry playerCountry = PlayerCountry.getInstance();

        header.playerCountryTitle.setText(playerCountry.getResByNameCountry());
        header.hostileCountryTitle.setText(name);
    }

    private void configureVHItemHolder(VHItem item, int position) {
        // position 0 is the header row
        ArmyUnitType type = ArmyUnitType.values()[position - 1];
        item.icon.setImageResource(getResourceIconForType(type));

        // The player's and the hostile country's counts are read with the same type key.
        // String.valueOf prints each BigInteger in decimal form.
        item.playerCountryCasualties.setText(String.valueOf(playerCasualties.get(type)));
        item.hostileCountryCasualties.setText(String.valueOf(countryCasualties.get(type)));
    }

    @Override
    public int getItemCount() {
        // One extra row for the header: with N unit types there are N + 1 rows, and the last
        // position N shows values()[N - 1].
        return ArmyUnitType.values().length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; every later position is an item row.
        if (position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    private int getResourceIconForType(ArmyUnitType type) {
        // Returns an icon for each of the six listed unit types; any other type yields 0.
        switch (type) {
            case SWORDSMAN: return R.drawable.ic_attack_infantry;
            case SPEARMAN: return R.drawable.ic_attack_sperarman;
            case ARCHER: return R.drawable.ic_attack_archer;
            case HORSEMAN: return R.drawable.ic_attack_rider;
            case WARSHIP: return R.drawable.ic_attack_warship;
            case SIEGE_WEAPON: return R.drawable.ic_attack_catapult;
            default: return 0;
        }
    }

    public class VHItem extends RecyclerView.ViewHolder {

        ImageView icon;
        OpenSansTextView playerCountryCasualties, hostileCountryCasualties;

        public VHItem(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            playerCountryCasualties = (OpenSansTextView) itemView.findViewById(R.id.playerCountryCasualties);
            hostileCountryCasualties = (OpenSansTextView) itemView.findViewById(R.id.hostileCountryCasualties);
        }
    }

    public class VHHeader extends RecyclerView.ViewHolder {

        OpenSansTextView playerCountryTitle, hostileCountryTitle;

        public VHHeader(View itemView) {
            super(itemView);
            playerCountryTitle = (OpenSansTextView) itemView.findViewById(R.id.playerCountryTitle);
            hostileCountryTitle = (OpenSansTextView) itemView.findViewById(R.id.hostileCountryTitle);
        }
    }

}
