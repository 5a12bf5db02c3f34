/*
 * Lists countries for one kind of order (diplomacy, espionage, sabotage, religion or attack),
 * chosen at construction, and opens the matching action when a row's button is tapped. orderType
 * decides what each row shows: military potential, sabotage cooldown dimming, religion with
 * mission state, or embassy state and relationship. updateCountries loads the list from
 * CountriesController in the current sort. For religion with a power sort, it instead reorders the
 * loaded list by how many listed countries share each religion. The adapter also acts as the
 * IActionComplete callback for the missionary dialog and refreshes the row whose id comes back.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.ReligionController;
import com.garvavo.kievanrus.controllers.SaboteurController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.OrderCountryType;
import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.enums.SortCountyType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.interfaces.IActionComplete;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.CountryDecoder;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.ShowDialogs;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CountriesSortAdapter
        extends RecyclerView.Adapter<CountriesSortAdapter.ViewHolder>
        implements IActionComplete {
    /**
     * The constructor's updateCountries call loads this list. Later updates replace it with a
     * fresh controller list, except in the religion power-sort path, which reorders it in place.
     */
    private List<Country> countries;
    private final LayoutInflater mInflater;
    private SortCountyType sortCountyType;
    /**
     * Set only in the constructor, so every row of one adapter goes through the same bind branch.
     * This means layout changes such as the start gravity in the religion branch never mix with
     * other branches on recycled holders.
     */
    private OrderCountryType orderType;
    /**
     * Chooses between CountriesController.getNonBarbarianCountries and getCountries when the list
     * is loaded.
     */
    private boolean notBarbarian;
    /**
     * Shared by all rows: one tap blocks taps on every row until the 600 ms reset in the click
     * listener.
     */
    private boolean clicked;

    public CountriesSortAdapter(Context context, OrderCountryType orderType, boolean notBarbarian) {
        this.sortCountyType = SortCountyType.NAME_DOWN;
        this.mInflater = LayoutInflater.from(context);
        this.orderType = orderType;
        this.notBarbarian = notBarbarian;
        updateCountries();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_countries_sort, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (countries.size() == 0 || position == -1 || position >= countries.size()) {
            return;
        }

        final Country country = countries.get(position);

        holder.countryImage.setImageBitmap(ResByName.countryEmblemById(country.getId()));
        // The name comes from CountryConstants.namesId indexed by country id, so every listed id
        // must be a valid index into that array.
        holder.countryName.setText(CountryConstants.namesId[country.getId()]);

        switch (orderType) {
            case ESPIONAGE:
            case ATTACK_COUNTRY:
                Glide.with(holder.itemView.getContext().getApplicationContext())
                        .load(getOrder(orderType))
                        .into(holder.sendImage);
                // Potential is shown divided by ten using BigInteger division, which truncates:
                // 1234 shows as 123.
                NumberHelp.set(
                        holder.potentialValue,
                        country.getMilitaryTotalPotential().divide(BigInteger.TEN)
                );
                break;
            case SABOTAGE:
                Glide.with(holder.itemView.getContext().getApplicationContext())
                        .load(getOrder(orderType))
                        .into(holder.sendImage);
                NumberHelp.set(
                        holder.potentialValue,
                        country.getMilitaryTotalPotential().divide(BigInteger.TEN)
                );

                SaboteurController controller = GameEngineController.getInstance().getSaboteurController();
                CountryDecoder countryDecoder = new CountryDecoder(country);
                // A cooldown of exactly 1, or of 0 or less, shows full opacity; only values above
                // 1 dim the button and icon to half.
                if (controller.getCooldownTime(countryDecoder.getId()) == 1) {
                    holder.sendImage.setAlpha(1F);
                    holder.sendButton.setAlpha(1F);
                } else {
                    if (controller.getCooldownTime(countryDecoder.getId()) > 0) {
                        holder.sendImage.setAlpha(0.5F);
                        holder.sendButton.setAlpha(0.5F);
                    } else {
                        holder.sendImage.setAlpha(1F);
                        holder.sendButton.setAlpha(1F);
                    }
                }
                break;
            case RELIGION:
                // Countries that already follow the player's current religion get no mission
                // button. The invisible button keeps its space in the row, while the icon is
                // removed from the layout.
                if (country.getReligion().equals(ReligionController.getInstance().getReligion().getCurrentReligion())) {
                    holder.sendImage.setVisibility(View.GONE);
                    holder.sendButton.setVisibility(View.INVISIBLE);
                } else {
                    holder.sendImage.setVisibility(View.VISIBLE);
                    holder.sendButton.setVisibility(View.VISIBLE);
                    // A non-null religion record for this country means a mission is already under
                    // way, shown by the clock; otherwise the cross offers to start one.
                    if (ReligionController.getInstance().getReligionByCountryId(country.getId()) != null) {
                        Glide.with(holder.itemView.getContext().getApplicationContext())
                                .load(R.drawable.ic_clock)
                                .into(holder.sendImage);
                    } else {
                        Glide.with(holder.itemView.getContext().getApplicationContext())
                                .load(R.drawable.ic_cross)
                                .into(holder.sendImage);
                    }
                }
                holder.potentialValue.setText(StringsFactory.getReligionTitle(country.getReligion()));
                holder.ivIcon.setImageResource(IconFactory.getReligion(country.getReligion()));
                holder.ivIcon.setVisibility(View.VISIBLE);
                holder.valueContainer.setGravity(Gravity.START);
                break;
            default:
                DiplomacyAssets asset =
                        DiplomacyController.getInstance().getDiplomacyAsset(country.getId());
                // An embassy counts as built only when it exists and has no build days left; one
                // still under construction shows the not-built icon.
                if (asset.getHasEmbassy() == 1 && asset.getEmbassyBuildDays() == 0) {
                    Glide.with(holder.itemView.getContext().getApplicationContext())
                            .load(R.drawable.ic_order_embassy_already_build)
                            .into(holder.sendImage);
                } else {
                    Glide.with(holder.itemView.getContext().getApplicationContext())
                            .load(R.drawable.ic_order_embassy_not_build)
                            .into(holder.sendImage);
                }

                CharSequence relationship =
                        StringsFactory.getRelationColorText(Math.floor(country.getRelationship()));
                holder.potentialValue.setText(relationship);
                break;
        }

        if (position == countries.size() - 1) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        // The listener reads countries.get(position) at tap time rather than the bound country, so
        // it acts on whatever sits at that position in the current list.
        holder.sendButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View p1) {
                if (!clicked) {
                    clicked = true;
                    InvasionController invasionController = InvasionController.getInstance();
                    int countryId = countries.get(position).getId();
                    boolean isWar = invasionController.isPlayerInWarWithCountry(countryId);
                    // During a war with this country, a religion tap fires an info event with the
                    // war message instead of the missionary dialog. Every other case opens the
                    // dialog for the current order.
                    if (isWar && orderType == OrderCountryType.RELIGION) {
                        GameEngineController.onEvent(
                                EventType.BASE_INFO,
                                new BundleUtil()
                                        .res(R.drawable.bg_diplomat)
                                        .mes(R.string.dialog_we_are_at_war)
                                        .get()
                        );
                    } else {
                        showDialogForCurrentOrder(countries.get(position));
                    }

                    // Re-enables taps 600 ms later, whatever the outcome of this tap.
                    TimerController.postDelayed(() -> clicked = false, 600L);
                }
            }
        });
    }

    /**
     * Picks the send-button icon. ATTACK_COUNTRY and any type not listed here fall through to the
     * attack icon.
     */
    private int getOrder(OrderCountryType orderType) {
        switch (orderType) {
            case ESPIONAGE:
                return R.drawable.ic_order_espionage;
            case SABOTAGE:
                return R.drawable.ic_order_sabotage;
            default:
                return R.drawable.ic_order_attack;
        }
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    /**
     * Called back with a country id after the missionary dialog. It refreshes that row, or the
     * whole list when the id is not in it.
     */
    @Override
    public void actionComplete(int id) {
        int pos = getItemById(id);
        if (pos == -1) {
            notifyDataSetChanged();
        } else {
            notifyItemChanged(pos);
        }
    }

    /**
     * Linear scan that returns the first index holding that id, or -1 if none does.
     */
    public int getItemById(int id) {
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Religion with a power sort reuses the loaded list. It ranks each country by how many listed
     * countries share its religion, and breaks ties by the religion's string form so countries of
     * one religion stay together. For example, with POWER_DOWN a religion held by 3 countries
     * comes before one held by 1. Every other combination refetches from CountriesController in
     * sortCountyType order, and both paths end with a full refresh.
     */
    public void updateCountries() {
        if (orderType.equals(OrderCountryType.RELIGION) && (sortCountyType.equals(SortCountyType.POWER_DOWN) || sortCountyType.equals(SortCountyType.POWER_UP))) {
            Map<ReligionType, Integer> religions = getReligionsRating();
            if (sortCountyType.equals(SortCountyType.POWER_DOWN)) {
                Collections.sort(countries, (o1, o2) -> {
                    Integer ill1 = religions.get(o1.getReligion());
                    Integer ill2 = religions.get(o2.getReligion());

                    if (!ill1.equals(ill2)) {
                        return ill2.compareTo(ill1);
                    }

                    return o1.getReligion().toString().compareTo(o2.getReligion().toString());
                });
            } else {
                if (sortCountyType.equals(SortCountyType.POWER_UP)) {
                    Collections.sort(countries, (o1, o2) -> {
                        Integer ill1 = religions.get(o1.getReligion());
                        Integer ill2 = religions.get(o2.getReligion());

                        if (!ill1.equals(ill2)) {
                            return ill1.compareTo(ill2);
                        }

                        return o1.getReligion().toString().compareTo(o2.getReligion().toString());
                    });
                }
            }
        } else {
            if (notBarbarian) {
                countries = CountriesController.getInstance().getNonBarbarianCountries(sortCountyType);
            } else {
                countries = CountriesController.getInstance().getCountries(sortCountyType);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Starts every ReligionType at 0 so the comparators' lookups never return null for any enum
     * value. Each listed country then adds one to its religion's count.
     */
    private Map<ReligionType, Integer> getReligionsRating() {
        Map<ReligionType, Integer> religions = new HashMap<>();
        for (ReligionType type : ReligionType.values()) {
            religions.put(type, 0);
        }
        for (Country country : countries) {
            religions.put(country.getReligion(), religions.get(country.getReligion()) + 1);
        }
        return religions;
    }

    /**
     * Only stores the value; call updateCountries afterwards to apply it.
     */
    public void setSortCountyType(SortCountyType sortCountyType) {
        this.sortCountyType = sortCountyType;
    }

    /**
     * Scans from the end and refreshes the last row with that id; it does not reload any data.
     */
    public void updateCountryPosition(int id) {
        for (int i = countries.size() - 1; i >= 0; i--) {
            if (countries.get(i).getId() == id) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    private void showDialogForCurrentOrder(Country element) {
        // A null country reloads the list instead of opening any dialog.
        if (element == null) {
            updateCountries();
            return;
        }
        switch (orderType) {
            case DIPLOMACY:
                GameEngineController.onEvent(
                        EventType.COUNTRY_ON_MAP,
                        new BundleUtil().id(element.getId()).get()
                );
                break;
            case ESPIONAGE:
                Bundle bundle = new BundleUtil().id(element.getId()).get();
                // Espionage reuses the SPY_SABOTAGE event, marked by the isSpy flag, and sends
                // InvasionId as 0.
                bundle.putBoolean("isSpy", true);
                bundle.putInt("InvasionId", 0);

                GameEngineController.onEvent(EventType.SPY_SABOTAGE, bundle);
                break;
            case SABOTAGE:
                ShowDialogs.sabotageCountry(element.getId());
                break;
            case RELIGION:
                // Passes the adapter itself so the dialog can call actionComplete with the country
                // id.
                ReligionController.getInstance().showMissionaryDialog(element, this);
                break;
            default:
                ShowDialogs.attackCountry(element.getId());
                break;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView countryImage, sendButton, sendImage, ivIcon;
        OpenSansTextView countryName, potentialValue;
        View divider;
        LinearLayout valueContainer;

        public ViewHolder(View itemView) {
            super(itemView);
            countryImage = itemView.findViewById(R.id.countryImage);
            countryName = itemView.findViewById(R.id.countryName);
            potentialValue = itemView.findViewById(R.id.potentialValue);
            sendButton = itemView.findViewById(R.id.sendButton);
            sendImage = itemView.findViewById(R.id.sendImage);
            ivIcon = itemView.findViewById(R.id.ivIcon);
            divider = itemView.findViewById(R.id.divider);
            valueContainer = itemView.findViewById(R.id.valueContainer);
        }
    }
}
