/*
 * Lists every DomesticBuildingType as one RecyclerView row showing the player's building count,
 * queued additions, stock of the produced resource and the queue end time. Each bind reads game
 * state from PlayerCountry, MeetingsController and the domestic building controller, so a row
 * shows that state as of its last bind. Button taps are passed, with the row's type, to the
 * OnClickListener given at construction. Info taps instead raise an EVENT_PRODUCTION_INFO event
 * through GameEngineController. A type with no building still counts in getItemCount, but its row
 * is made invisible.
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
import com.garvavo.kievanrus.controllers.DomesticBuildingController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.MeetingsController;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.DomesticBuilding;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class FoodIndustryAdapter extends RecyclerView.Adapter<FoodIndustryAdapter.ViewHolder> {

    /**
     * Looks up each widget once per holder. In right-to-left layouts it sets factoryCount's bottom
     * margin to zero, and the cast there needs that view's layout params to be
     * RelativeLayout.LayoutParams.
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

            // RTL
            if (GameEngineController.isRtl()) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) factoryCount.getLayoutParams();
                params.bottomMargin = 0;
            }
        }
    }

    private LayoutInflater mInflater;
    private Context context;
    /**
     * Holds every DomesticBuildingType in enum order, so a row position is an index into it. The
     * list is never filtered, so types without a building are dealt with at bind time.
     */
    private ArrayList<DomesticBuildingType> menuItemTypes;
    private OnClickListener mListener;

    public FoodIndustryAdapter(Context context, OnClickListener listener) {
        this.mInflater = LayoutInflater.from(context);
        this.mListener = listener;
        this.context = context;
        this.menuItemTypes = new ArrayList<>(Arrays.asList(DomesticBuildingType.values()));
    }

    // inflates the row layout from xml when needed
    @Override
    public FoodIndustryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the same row layout as the fossil adapter. attachToRoot is false because
        // RecyclerView attaches the view itself.
        View view = mInflater.inflate(R.layout.rv_item_industry_fossil, parent, false);
        return new FoodIndustryAdapter.ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(FoodIndustryAdapter.ViewHolder holder, int position) {
        final DomesticBuildingType type = menuItemTypes.get(position);
        final DomesticBuilding domesticBuilding = PlayerCountry.getInstance().getDomesticBuildingByType(type);

        // Hides the row and returns, so nothing in this row is updated or given listeners
        // for a type the country has no building for.
        if (domesticBuilding == null) {
            holder.itemView.setVisibility(View.INVISIBLE);
            return;
        }
        // Makes the row visible again, since a recycled holder may have been hidden by an earlier
        // bind.
        holder.itemView.setVisibility(View.VISIBLE);

        holder.itemIcon.setImageResource(IconFactory.getBuild(type));

        // The type's enum name is the restriction key. When the type is restricted, the overlay
        // shows the meeting icon, and tapping it goes to errorBuildButtonClicked.
        boolean productionRestricted = MeetingsController.getInstance().getProductionRestricted(String.valueOf(type));

        if ( !productionRestricted ) {
            holder.itemUnavailable.setVisibility(View.GONE);
        } else {
            holder.itemUnavailable.setVisibility(View.VISIBLE);
            holder.itemUnavailable.setImageResource(R.drawable.ic_resource_meeting);
        }

        // Listeners are replaced on each bind so that they capture this row's type, not the type
        // the holder showed before.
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

        holder.itemIcon.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                infoClick(domesticBuilding);
            }
        });

        // Instant-build and cancel only act on a queue. They are enabled and opaque only when this
        // type's queued count is above zero; otherwise they are dimmed to 0.6 alpha.
        boolean isEnabled = isBuildingInProcess(type);
        holder.buildInstantButton.setEnabled(isEnabled);
        holder.buildInstantButton.setAlpha(isEnabled ? 1f : 0.6f);
        holder.buildCancelButton.setEnabled(isEnabled);
        holder.buildCancelButton.setAlpha(isEnabled ? 1f : 0.6f);

        final DomesticBuildingController controller =
                GameEngineController.getInstance().getDomesticBuildingController();
        // Builds the green suffix. It is empty when nothing is queued; otherwise it is "+"
        // followed by NumberHelp's text, so a queue of 3 gives "+" and then the formatted 3.
        BigInteger queuedSum = controller.getQueueSize(type);
        String sign = queuedSum.equals(BigInteger.ZERO) ? "" : "+";
        sign += queuedSum.equals(BigInteger.ZERO) ? "" : NumberHelp.get(queuedSum);

        // RTL fix
        if (GameEngineController.isRtl()) {
            // Wraps the plus in U+202E (right-to-left override) and U+202C (pop directional
            // formatting), so its placement is set explicitly in right-to-left text.
            sign = sign.replace("+", "\u202E+\u202C");
        }

        // Formats the name and count with Locale.ENGLISH, appends the sign inside a font tag whose
        // color is the colour resource's int value, and renders the result as HTML.
        holder.factoryCount.setText(Html.fromHtml(String.format(Locale.ENGLISH, "%s: %s ",
                GameEngineController.getContext().getString(StringsFactory.getProductionBuild(String.valueOf(type))),
                NumberHelp.get(Long.valueOf(domesticBuilding.getAmount())))
                + "<font color='" + context.getResources().getColor(R.color.colorGreen) + "'>"
                + sign + "</font>"));

        int productionId = StringsFactory.getProduction(String.valueOf(type));
        BigDecimal currentDomestic = PlayerCountry.getInstance().getResourcesByType(type);

        holder.currentResourceCount.setText(new StringBuilder(
                context.getString(productionId) + ": " + NumberHelp.get(currentDomestic)));

        holder.resourceImage.setImageResource(
                IconFactory.getResourceTrade(String.valueOf(type)));

        // Final copy of the restriction flag for the info listener. It is fixed at bind time, so a
        // change in restriction only affects taps after the next bind.
        final boolean isOnMeeting = productionRestricted;

        // INVISIBLE rather than GONE keeps the row layout the same whether or not a queue exists.
        // The end date is fetched only when something is queued.
        if (queuedSum.equals(BigInteger.ZERO)) {
            holder.buildTime.setVisibility(View.INVISIBLE);
        } else {
            holder.buildTime.setVisibility(View.VISIBLE);
            holder.buildTime.setText(controller.getEndDate(type));
        }
        holder.infoIcon.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                if (isOnMeeting) {
                    mListener.errorBuildButtonClicked(type);
                } else {
                    infoClick(domesticBuilding);
                }
            }
        });
    }

    /**
     * Sends the building's type name with a false flag; the fossil adapter sends this event with
     * true.
     */
    private void infoClick(DomesticBuilding domesticBuilding) {
        GameEngineController.onEvent(EventType.EVENT_PRODUCTION_INFO, new BundleUtil()
                .type(String.valueOf(domesticBuilding.getType()))
                .bool(false)
                .get());
    }

    @Override
    public int getItemCount() {
        return menuItemTypes.size();
    }

    /**
     * Returns false for null. Otherwise it asks the DomesticBuildingController singleton, through
     * a different accessor from the getQueueSize call used for the label.
     */
    private boolean isBuildingInProcess(DomesticBuildingType type) {
        if (type == null) {
            return false;
        }
        return DomesticBuildingController.getInstance()
                .getDomesticBuildingQueueItemsByType(type)
                .compareTo(BigInteger.ZERO) > 0;
    }

    /**
     * Each callback receives the tapped row's type. errorBuildButtonClicked comes from the overlay
     * and, when production is restricted, from the info icon.
     */
    public interface OnClickListener {
        void buildButtonClicked(DomesticBuildingType type);
        void instantBuildButtonClicked(DomesticBuildingType type);
        void cancelBuildButtonClicked(DomesticBuildingType type);
        void errorBuildButtonClicked(DomesticBuildingType type);
    }
}
