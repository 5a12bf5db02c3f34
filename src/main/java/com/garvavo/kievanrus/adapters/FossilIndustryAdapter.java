/*
 * Lists every FossilBuildingType as a RecyclerView row showing building count, queued additions,
 * current resource stock and queue end time. Its build, instant-build and cancel buttons are
 * passed to an OnClickListener. Rows also depend on an availability map supplied by the caller: an
 * unavailable type gets an overlay icon, dimmed graphics and error callbacks from its info icon.
 * Game state is read from PlayerCountry, MeetingsController and the fossil building controller at
 * bind time. After replacing the map through setAvailableFossilResources, the caller must rebind
 * rows for the change to appear.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.FossilBuildingController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.MeetingsController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.FossilBuilding;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Locale;

public class FossilIndustryAdapter extends RecyclerView.Adapter<FossilIndustryAdapter.ViewHolder> {

    /**
     * Caches the same widgets as the domestic row, plus line and itemRound, which are dimmed for
     * unavailable types. The RTL margin change assumes factoryCount has RelativeLayout params.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        // Widgets
        ImageView itemIcon;
        ImageView itemUnavailable;
        ImageView infoIcon;
        ImageView buildButton;
        ImageView buildInstantButton;
        ImageView buildCancelButton;
        ImageView resourceImage;

        OpenSansTextView factoryCount;
        OpenSansTextView buildTime;
        OpenSansTextView currentResourceCount;

        ImageView line;
        ImageView itemRound;

        public ViewHolder(View itemView) {
            super(itemView);

            //Find views
            itemIcon = (ImageView) itemView.findViewById(R.id.itemIcon);
            itemUnavailable = (ImageView) itemView.findViewById(R.id.itemUnavailable);
            infoIcon = (ImageView) itemView.findViewById(R.id.itemInfo);
            buildButton = (ImageView) itemView.findViewById(R.id.buildButton);
            buildInstantButton = (ImageView) itemView.findViewById(R.id.buildInstantButton);
            buildCancelButton = (ImageView) itemView.findViewById(R.id.buildCancelButton);
            resourceImage = (ImageView) itemView.findViewById(R.id.resourceImage);

            factoryCount = (OpenSansTextView) itemView.findViewById(R.id.factoryCount);
            buildTime = (OpenSansTextView) itemView.findViewById(R.id.buildTime);
            currentResourceCount = (OpenSansTextView) itemView.findViewById(R.id.currentResourceCount);

            line = (ImageView) itemView.findViewById(R.id.line);
            itemRound = (ImageView) itemView.findViewById(R.id.itemRound);

            // RTL
            if (GameEngineController.isRtl()) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) factoryCount.getLayoutParams();
                params.bottomMargin = 0;
            }
        }
    }

    /**
     * Maps each type to whether its resource is available. get is unboxed both in bind and in the
     * info listener, so every type that has a building needs an entry, or the unboxing throws
     * NullPointerException.
     */
    private EnumMap<FossilBuildingType, Boolean> availableFossilResources;

    private LayoutInflater mInflater;
    private Context context;
    private ArrayList<FossilBuildingType> menuItemTypes;
    private OnClickListener mListener;

    // data is passed into the constructor
    public FossilIndustryAdapter(Context context, OnClickListener listener,
                                 EnumMap<FossilBuildingType, Boolean> availableFossilResources) {
        this.mInflater = LayoutInflater.from(context);
        this.mListener = listener;
        this.context = context;
        this.menuItemTypes = new ArrayList<>(Arrays.asList(FossilBuildingType.values()));
        setAvailableFossilResources(availableFossilResources);
    }

    /**
     * Only swaps the reference and notifies nothing. Shown rows keep their look until rebound, but
     * info taps read the new map at once, since the listener reads this field when tapped.
     */
    public void setAvailableFossilResources(EnumMap<FossilBuildingType, Boolean> availableFossilResources) {
        this.availableFossilResources = availableFossilResources;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_industry_fossil, parent, false);
        ViewHolder viewHolder = new FossilIndustryAdapter.ViewHolder(view);

        // Gives hardware layers to the five views whose alpha is changed on bind, so the alpha can
        // be applied to a cached layer instead of redrawing the view.
        viewHolder.buildInstantButton.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        viewHolder.buildCancelButton.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        viewHolder.itemIcon.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        viewHolder.line.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        viewHolder.itemRound.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final FossilBuildingType type = menuItemTypes.get(position);
        final FossilBuilding fossilBuilding = PlayerCountry.getInstance().getFossilBuildingByType(type);

        // Returns before any listener or text is set. INVISIBLE keeps the row's space in the list.
        if (fossilBuilding == null) {
            holder.itemView.setVisibility(View.INVISIBLE);
            return;
        }
        holder.itemView.setVisibility(View.VISIBLE);

        holder.itemIcon.setImageResource(IconFactory.getBuild(type));

        boolean productionRestricted = MeetingsController.getInstance().getProductionRestricted(String.valueOf(type));

        // The overlay shows when the type is unavailable or restricted by a meeting. The
        // unavailable icon takes precedence, so a type that is both unavailable and restricted
        // gets the unavailable icon.
        if (availableFossilResources.get(type) && !productionRestricted) {
            holder.itemUnavailable.setVisibility(View.GONE);
        } else {
            holder.itemUnavailable.setVisibility(View.VISIBLE);
            if (!availableFossilResources.get(type))
                holder.itemUnavailable.setImageResource(R.drawable.ic_resource_unavailable);
            else
                holder.itemUnavailable.setImageResource(R.drawable.ic_resource_meeting);
        }

        holder.buildButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                mListener.buildButtonClicked(type);
            }
        });

        holder.buildInstantButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                mListener.instantBuildButtonClicked(type);
            }
        });

        holder.buildCancelButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                mListener.cancelBuildButtonClicked(type);
            }
        });

        holder.itemUnavailable.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                mListener.errorBuildButtonClicked(type);
            }
        });

        // The main icon opens info without checking availability or restriction, unlike the info
        // icon below.
        holder.itemIcon.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                infoClick(type);
            }
        });

        // The queue check matches the domestic adapter, but disabled buttons use 0.5 alpha.
        boolean isEnabled = isBuildingInProcess(type);
        holder.buildInstantButton.setEnabled(isEnabled);
        holder.buildInstantButton.setAlpha(isEnabled ? 1f : 0.5f);
        holder.buildCancelButton.setEnabled(isEnabled);
        holder.buildCancelButton.setAlpha(isEnabled ? 1f : 0.5f);

        final FossilBuildingController fossilBuildingController =
                GameEngineController.getInstance().getFossilBuildingController();
        // Example: a queue of 2 gives "+" followed by NumberHelp's text for 2. An empty queue
        // gives an empty string, and so an empty green font tag.
        BigInteger queuedSum = fossilBuildingController.getQueueSize(type);
        String sign = queuedSum.equals(BigInteger.ZERO) ? "" : "+";
        sign += queuedSum.equals(BigInteger.ZERO) ? "" : NumberHelp.get(queuedSum);

        // RTL fix
        if (GameEngineController.isRtl()) {
            // Wraps the plus in U+202E and U+202C, the right-to-left override and pop directional
            // formatting characters, to set its direction explicitly in right-to-left text.
            sign = sign.replace("+", "\u202E+\u202C");
        }

        //Set text for textViews
        holder.factoryCount.setText(Html.fromHtml(String.format(Locale.ENGLISH, "%s: %s ",
                GameEngineController.getContext().getString(StringsFactory.getProductionBuild(String.valueOf(type))),
                NumberHelp.get(Long.valueOf(fossilBuilding.getAmount())))
                + "<font color='" + context.getResources().getColor(R.color.colorGreen) + "'>"
                + sign + "</font>"));

        // The label comes from the type name, and the count from this type's stock, except for
        // GOLD_MINE.
        int productionId = StringsFactory.getProduction(String.valueOf(type));
        BigDecimal currentFossil = PlayerCountry.getInstance().getResourcesByType(type);

        if (type.equals(FossilBuildingType.GOLD_MINE)) {
            // GOLD_MINE shows the stock stored under the "GOLD" key, truncated to a whole number;
            // for example, 12.9 shows as 12.
            currentFossil = PlayerCountry.getInstance().getResourcesByType("GOLD").setScale(0, BigDecimal.ROUND_DOWN);
        }

        holder.currentResourceCount.setText(new StringBuilder(
                context.getString(productionId) + ": " + NumberHelp.get(currentFossil)));

        holder.resourceImage.setImageResource(
                IconFactory.getResourceTrade(String.valueOf(type)));

        // buildTime stays INVISIBLE while nothing is queued, so the row does not shift. The end
        // date is fetched only when it is shown.
        if (queuedSum.equals(BigInteger.ZERO)) {
            holder.buildTime.setVisibility(View.INVISIBLE);
        } else {
            holder.buildTime.setVisibility(View.VISIBLE);
            holder.buildTime.setText(
                    fossilBuildingController.getEndDate(type));
        }

        // disable or enable
        if (!availableFossilResources.get(type)) {
            // An unavailable type's icon, round background and line are set to half opacity. The
            // else branch resets them because the holder may be recycled from a dimmed row.
            holder.itemRound.setAlpha(0.5f);
            holder.itemIcon.setAlpha(0.5f);
            holder.line.setAlpha(0.5f);
        } else {
            holder.itemIcon.setAlpha(1.0f);
            holder.line.setAlpha(1.0f);
            holder.itemRound.setAlpha(1.0f);
        }

        // Availability is read from the current map when tapped, while productionRestricted is
        // captured at bind time. Only an available, unrestricted type opens info; any other goes
        // to errorBuildButtonClicked.
        holder.infoIcon.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                if (availableFossilResources.get(type) && !productionRestricted) {
                    infoClick(type);
                } else {
                    mListener.errorBuildButtonClicked(type);
                }
            }
        });
    }

    /**
     * Sends the type name with a true flag, where the domestic adapter sends false.
     */
    private void infoClick(FossilBuildingType type) {
        GameEngineController.onEvent(EventType.EVENT_PRODUCTION_INFO, new BundleUtil()
                .type(String.valueOf(type))
                .bool(true)
                .get());
    }

    @Override
    public int getItemCount() {
        return menuItemTypes.size();
    }

    /**
     * Returns false for null. Otherwise it is true only when the FossilBuildingController
     * singleton reports a queued count above zero.
     */
    private boolean isBuildingInProcess(FossilBuildingType type) {
        if (type == null) {
            return false;
        }

        return FossilBuildingController.getInstance()
                .getFossilBuildingQueueItemsByType(type)
                .compareTo(BigInteger.ZERO) > 0;
    }

    /**
     * errorBuildButtonClicked comes from the overlay and from the info icon for unavailable or
     * restricted types.
     */
    public interface OnClickListener {
        void buildButtonClicked(FossilBuildingType type);
        void instantBuildButtonClicked(FossilBuildingType type);
        void cancelBuildButtonClicked(FossilBuildingType type);
        void errorBuildButtonClicked(FossilBuildingType type);
    }
}
