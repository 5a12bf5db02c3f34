/*
 * Builds the view for a successful spy report message, showing values only for as many report rows
 * as the message amount allows and marking the rest as having no information. getLayout chooses a
 * three-tab country view when the decision is AGREED and a single army list otherwise. In the tab
 * view, currentTab is stored on the message, so a tab click only changes that field and asks the
 * adapter to refresh the message, which rebuilds the rows and tab alpha for the new tab. Both
 * views add a send-more-spies tip whenever a row was hidden, and the country view adds an attack
 * button that shows an annexation notice once the country no longer exists.
 */
package com.garvavo.kievanrus.messages;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.SpyReportItem;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ShowDialogs;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.RoundingMode;
import java.util.List;

public class SpiesSucceedMessage extends Message {

    /**
     * Report rows in the order the tabs rely on: the production tab reads the block after the
     * first ArmyUnitType-sized slice by index, and the resources tab skips everything before the
     * end of that block.
     */
    public List<SpyReportItem> report;
    /**
     * Selected tab: 0 military, 1 production, 2 resources. It starts at 0 and keeps its value
     * across layout rebuilds because it lives on the message.
     */
    private int currentTab;
    /**
     * Tab icons are reassigned on every getLayoutCountry call and read by updateTabAlpha.
     */
    private ImageView tabMilitary;
    private ImageView tabProduction;
    private ImageView tabResources;

    public List<SpyReportItem> getReport() {
        return report;
    }

    /**
     * An AGREED decision gets the tabbed country report; any other decision, including NONE or
     * null, gets the army-only list.
     */
    public View getLayout(LinearLayout layout, final MessagesAdapter adapter) {
        if (decision == DecisionType.AGREED) {
            return getLayoutCountry(layout, adapter);
        } else {
            return getLayoutArmy(layout, adapter);
        }
    }

    /**
     * Builds a new vertical container on each call and fills it with the selected tab's rows, the
     * attack button and the optional tip. It then adds the container to layout and returns layout
     * itself, not the new container.
     */
    public View getLayoutCountry(LinearLayout layout, final MessagesAdapter adapter) {
        Context context = GameEngineController.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout messageLayout = new LinearLayout(context);
        messageLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, DisplayMetricsHelper.dpToPx(10), 0, DisplayMetricsHelper.dpToPx(10));
        messageLayout.setGravity(Gravity.CENTER);
        messageLayout.setLayoutParams(params);

        // Attached to messageLayout (attachToRoot true) so the tab ids can be found on it right
        // away.
        inflater.inflate(R.layout.message_spies_succeed_tabs, messageLayout, true);

        tabMilitary = messageLayout.findViewById(R.id.tabMilitary);
        tabProduction = messageLayout.findViewById(R.id.tabProduction);
        tabResources = messageLayout.findViewById(R.id.tabResources);
        // Must come after the three assignments above, because updateTabAlpha dereferences the tab
        // fields.
        updateTabAlpha();

        // The listeners redraw nothing themselves; they only change currentTab and pass this
        // message to notifyMessageUpdated, so a new tab appears only when the adapter rebuilds the
        // row. Clicking the tab that is already selected does nothing.
        SpiesSucceedMessage message = this;
        messageLayout.findViewById(R.id.tabMilitary).setOnClickListener(v -> {
            if (currentTab != 0) {
                currentTab = 0;
                if (adapter != null) {
                    adapter.notifyMessageUpdated(message);
                }
            }
        });
        messageLayout.findViewById(R.id.tabProduction).setOnClickListener(v -> {
            if (currentTab != 1) {
                currentTab = 1;
                if (adapter != null) {
                    adapter.notifyMessageUpdated(message);
                }
            }
        });
        messageLayout.findViewById(R.id.tabResources).setOnClickListener(v -> {
            if (currentTab != 2) {
                currentTab = 2;
                if (adapter != null) {
                    adapter.notifyMessageUpdated(message);
                }
            }
        });

        // the message amount limits how many report rows are revealed
        long countRows = amount.toBigInteger().longValue();
        // Set when any row shows the no-info placeholder, and checked after the button is added to
        // decide on the tip. countRows drops any fraction, so an amount of 2.9 reveals 2 rows.
        boolean hasMissingValue = false;
        if (currentTab == 0) {
            messageLayout.addView(inflater.inflate(R.layout.message_spies_succeed_army_header, null, false));
            // Counts only ARMY_UNIT rows, so other types use no reveal slots. Example: countRows 3
            // with five army rows gives values on rows 1 to 3 and placeholders on rows 4 and 5.
            int count = 0;
            for (int i = 0; i < report.size(); i++) {
                IndustryType indType = IndustryType.getInd(report.get(i).type);
                if (indType == IndustryType.ARMY_UNIT) {
                    count ++;
                    LinearLayout armyView = (LinearLayout) inflater.inflate(R.layout.message_spies_succeed_army_item, null, false);
                    ImageView icon = armyView.findViewById(R.id.icon);
                    int resId = IconFactory.getResourceAttack(IndustryType.getArmyUnit(report.get(i).type));
                    icon.setImageResource(resId);
                    if (count <= countRows) {
                        // Inside this block, amount names the text view and shadows the message's
                        // amount field. toBigInteger truncates, so 7.9 units display as 7.
                        OpenSansTextView amount = armyView.findViewById(R.id.amount);
                        amount.setText(NumberHelp.get(report.get(i).amount.toBigInteger()));
                        OpenSansTextView power = armyView.findViewById(R.id.power);
                        power.setText(NumberHelp.get(Integer.valueOf(report.get(i).power)));
                    } else {
                        OpenSansTextView amount = armyView.findViewById(R.id.amount);
                        amount.setText(R.string.spy_report_no_info);
                        OpenSansTextView power = armyView.findViewById(R.id.power);
                        power.setText(R.string.spy_report_no_info);
                        hasMissingValue = true;
                    }
                    messageLayout.addView(armyView);
                }
            }
        } else if (currentTab == 1) {
            messageLayout.addView(inflater.inflate(R.layout.message_spies_succeed_production_header, null, false));
            // count starts at the number of army unit types, so army positions count against the
            // same budget. For example, with 4 army unit types and countRows 6, only the first two
            // production rows shown get values.
            int count = ArmyUnitType.values().length;
            // Reads report by index across the block after the army entries, sized
            // DomesticBuildingType plus FossilBuildingType. The report must hold at least that
            // many entries, or get throws IndexOutOfBoundsException.
            for (int i = ArmyUnitType.values().length; i < ArmyUnitType.values().length
                    + DomesticBuildingType.values().length
                    + FossilBuildingType.values().length; i++) {
                String type = report.get(i).type;
                // A type with a '-' suffix is looked up by the part before the first dash, so
                // "X-2" becomes "X". The trimmed type also selects the icon.
                if (type.contains("-")) {
                    type = type.substring(0, type.indexOf("-"));
                }
                IndustryType indType = IndustryType.getInd(type);
                // Only FOSSIL and FOOD entries get rows here. Any other type in this block is
                // skipped without using a reveal slot.
                if (indType == IndustryType.FOSSIL) {
                    count++;
                    LinearLayout structures = (LinearLayout) inflater.inflate(R.layout.message_spies_succeed_item_production, null, false);
                    ImageView imgStructures = structures.findViewById(R.id.icon);
                    int resIgStructures = IconFactory.getBuild(IndustryType.getFossil(type));
                    imgStructures.setImageResource(resIgStructures);
                    if (count <= countRows) {
                        OpenSansTextView playerCountryCasualties = structures.findViewById(R.id.playerCountryCasualties);
                        playerCountryCasualties.setText(NumberHelp.get(report.get(i).amount.toBigInteger()));
                    } else {
                        OpenSansTextView playerCountryCasualties = structures.findViewById(R.id.playerCountryCasualties);
                        playerCountryCasualties.setText(R.string.spy_report_no_info);
                        hasMissingValue = true;
                    }
                    messageLayout.addView(structures);
                } else if (indType == IndustryType.FOOD) {
                    count++;
                    LinearLayout structures = (LinearLayout) inflater.inflate(R.layout.message_spies_succeed_item_production, null, false);
                    ImageView imgStructures = structures.findViewById(R.id.icon);
                    int resIgStructures = IconFactory.getBuild(IndustryType.getFood(type));
                    imgStructures.setImageResource(resIgStructures);
                    if (count <= countRows) {
                        OpenSansTextView playerCountryCasualties = structures.findViewById(R.id.playerCountryCasualties);
                        playerCountryCasualties.setText(NumberHelp.get(report.get(i).amount.toBigInteger()));
                    } else {
                        OpenSansTextView playerCountryCasualties = structures.findViewById(R.id.playerCountryCasualties);
                        playerCountryCasualties.setText(R.string.spy_report_no_info);
                        hasMissingValue = true;
                    }
                    messageLayout.addView(structures);
                }
            }
        } else if (currentTab == 2) {
            messageLayout.addView(inflater.inflate(R.layout.message_spies_succeed_resources_header, null, false));
            // The budget starts after every army and production position, whether or not those
            // rows were drawn. If that total were 20 and countRows were 22, only the first two
            // resource rows would get values.
            int count = ArmyUnitType.values().length + DomesticBuildingType.values().length + FossilBuildingType.values().length;
            for (int i = 0; i < report.size(); i++) {
                // Entries before the resource block are skipped by index, so here report.size()
                // bounds the loop and a short report yields no rows.
                if (i < ArmyUnitType.values().length + DomesticBuildingType.values().length + FossilBuildingType.values().length) {
                    continue;
                }
                // Types are looked up exactly as stored, without the dash trimming used on the
                // production tab.
                IndustryType indType = IndustryType.getInd(report.get(i).type);
                if (indType == IndustryType.MILITARY) {
                    count ++;
                    LinearLayout military = (LinearLayout) inflater.inflate(R.layout.message_spies_succeed_item_production, null, false);
                    ImageView imgMilitary = military.findViewById(R.id.icon);
                    int resIdMilitary = IconFactory.getResourceReport(IndustryType.getMilitary(report.get(i).type));
                    imgMilitary.setImageResource(resIdMilitary);
                    if (count <= countRows) {
                        OpenSansTextView playerCountryCasualties = military.findViewById(R.id.playerCountryCasualties);
                        // Resource amounts are rounded half-up to whole numbers before formatting,
                        // so 12.5 shows as 13.
                        playerCountryCasualties.setText(NumberHelp.get(report.get(i).amount.setScale(0, RoundingMode.HALF_UP)));
                    } else {
                        OpenSansTextView playerCountryCasualties = military.findViewById(R.id.playerCountryCasualties);
                        playerCountryCasualties.setText(R.string.spy_report_no_info);
                        hasMissingValue = true;
                    }
                    messageLayout.addView(military);
                } else if (indType == IndustryType.FOSSIL) {
                    // count is raised before the GOLD_MINE check, so a gold mine entry uses a
                    // reveal slot even though no row is drawn for it.
                    count ++;
                    if (report.get(i).type.equals(FossilBuildingType.GOLD_MINE.name()))
                    {
                        continue;
                    }
                    LinearLayout fossil = (LinearLayout) inflater.inflate(R.layout.message_spies_succeed_item_production, null, false);
                    ImageView imgFossil = fossil.findViewById(R.id.icon);
                    int resIdFossil = IconFactory.getResourceReport(IndustryType.getFossil(report.get(i).type));
                    imgFossil.setImageResource(resIdFossil);
                    if (count <= countRows) {
                        OpenSansTextView playerCountryCasualties = fossil.findViewById(R.id.playerCountryCasualties);
                        playerCountryCasualties.setText(NumberHelp.get(report.get(i).amount.setScale(0, RoundingMode.HALF_UP)));
                    } else {
                        OpenSansTextView playerCountryCasualties = fossil.findViewById(R.id.playerCountryCasualties);
                        playerCountryCasualties.setText(R.string.spy_report_no_info);
                        hasMissingValue = true;
                    }
                    messageLayout.addView(fossil);
                } else if (indType == IndustryType.FOOD) {
                    count ++;
                    LinearLayout fossil = (LinearLayout) inflater.inflate(R.layout.message_spies_succeed_item_production, null, false);
                    ImageView imgFossil = fossil.findViewById(R.id.icon);
                    int resIdFossil = IconFactory.getResourceReport(IndustryType.getFood(report.get(i).type));
                    imgFossil.setImageResource(resIdFossil);
                    // This limit is the same as countRows, recomputed from the message amount.
                    if (count <= amount.toBigInteger().longValue()) {
                        OpenSansTextView playerCountryCasualties = fossil.findViewById(R.id.playerCountryCasualties);
                        playerCountryCasualties.setText(NumberHelp.get(report.get(i).amount.setScale(0, RoundingMode.HALF_UP)));
                    } else {
                        OpenSansTextView playerCountryCasualties = fossil.findViewById(R.id.playerCountryCasualties);
                        playerCountryCasualties.setText(R.string.spy_report_no_info);
                        hasMissingValue = true;
                    }
                    messageLayout.addView(fossil);
                } else if (indType == IndustryType.GOLD) {
                    count ++;
                    LinearLayout fossil = (LinearLayout) inflater.inflate(R.layout.message_spies_succeed_item_production, null, false);
                    ImageView imgFossil = fossil.findViewById(R.id.icon);
                    // Gold uses a fixed drawable instead of an IconFactory lookup.
                    imgFossil.setImageResource(R.drawable.ic_resources_gold);
                    if (count <= amount.toBigInteger().longValue()) {
                        OpenSansTextView playerCountryCasualties = fossil.findViewById(R.id.playerCountryCasualties);
                        playerCountryCasualties.setText(NumberHelp.get(report.get(i).amount.setScale(0, RoundingMode.HALF_UP)));
                    } else {
                        OpenSansTextView playerCountryCasualties = fossil.findViewById(R.id.playerCountryCasualties);
                        playerCountryCasualties.setText(R.string.spy_report_no_info);
                        hasMissingValue = true;
                    }
                    messageLayout.addView(fossil);
                }
            }
        }

        // The button is added for every AGREED report and hidden at once when CountriesController
        // no longer has the target country.
        messageLayout.addView(inflater.inflate(R.layout.item_button, null, false));
        final OpenSansTextView btnAttack = messageLayout.findViewById(R.id.actionButton);
        if (CountriesController.getInstance().getCountryById(countryId) == null) {
            btnAttack.setVisibility(View.GONE);
        }

        // The button uses the medium button height dimension, is centred, and gets a top margin
        // from another dimension resource.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                (int) GameEngineController.getContext().getResources()
                        .getDimension(R.dimen.button_height_medium));
        params1.setMargins(0, (int) GameEngineController.getContext().getResources()
                .getDimension(R.dimen.settings_before_version_text_margin), 0, 0);
        params1.gravity = Gravity.CENTER;
        btnAttack.setLayoutParams(params1);
        // The country is checked again at click time because it can disappear after the view was
        // built.
        btnAttack.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // If the country is gone, hides the button and posts a BASE_INFO event with the
                // annexation news naming the annexed country, instead of opening the attack
                // dialog.
                if (CountriesController.getInstance().getCountryById(countryId) == null) {
                    btnAttack.setVisibility(View.GONE);
                    AnnexedCountry annexedCountry = AnnexationController.getInstance().getAnnexedCountryById(countryId);

                    GameEngineController.onEvent(
                            EventType.BASE_INFO,
                            new BundleUtil()
                                    .mes(GameEngineController.getString(R.string.news_annexation, annexedCountry.getName()))
                                    .get()
                    );
                    return;
                } else {
                    ShowDialogs.attackCountry(countryId);
                }
            }
        });
        // Added after the button so the tip appears at the bottom. findViewById returns the first
        // infoMessage view under messageLayout.
        if (hasMissingValue) {
            messageLayout.addView(inflater.inflate(R.layout.message_empty_textview, null, false));
            OpenSansTextView infoMessage = messageLayout.findViewById(R.id.infoMessage);
            infoMessage.setText(R.string.send_more_spies_tip);
        }

        // Returns the caller's layout, which now contains the message block.
        layout.addView(messageLayout);
        return layout;
    }

    /**
     * Full opacity marks the selected tab and 0.7 dims the other two. A value outside 0 to 2
     * leaves the alphas unchanged.
     */
    public void updateTabAlpha() {
        switch (currentTab) {
            case 0:
                tabMilitary.setAlpha(1.0f);
                tabProduction.setAlpha(0.7f);
                tabResources.setAlpha(0.7f);
                break;
            case 1:
                tabMilitary.setAlpha(0.7f);
                tabProduction.setAlpha(1.0f);
                tabResources.setAlpha(0.7f);
                break;
            case 2:
                tabMilitary.setAlpha(0.7f);
                tabProduction.setAlpha(0.7f);
                tabResources.setAlpha(1.0f);
                break;
            default:
        }
    }

    /**
     * Army-only view with no tabs and no attack button. It lists every ARMY_UNIT row with the same
     * reveal limit, counting from zero.
     */
    public View getLayoutArmy(LinearLayout layout, final MessagesAdapter adapter) {
        Context context = GameEngineController.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout messageLayout = new LinearLayout(context);
        messageLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, DisplayMetricsHelper.dpToPx(10), 0, DisplayMetricsHelper.dpToPx(10));
        messageLayout.setLayoutParams(params);

        inflater.inflate(R.layout.message_spies_succeed_army_header, messageLayout, true);

        boolean hasMissingValue = false;
        int count = 0;
        for (int i = 0; i < report.size(); i++) {
            IndustryType indType = IndustryType.getInd(report.get(i).type);
            if (indType == IndustryType.ARMY_UNIT) {
                count ++;
                LinearLayout armyView = (LinearLayout) inflater.inflate(R.layout.message_spies_succeed_army_item, null, false);
                ImageView icon = armyView.findViewById(R.id.icon);
                int resId = IconFactory.getResourceAttack(IndustryType.getArmyUnit(report.get(i).type));
                icon.setImageResource(resId);
                // Here amount is still the message field, because the text view with the same name
                // is declared only inside the block below.
                if (count <= amount.toBigInteger().longValue()) {
                    OpenSansTextView amount = armyView.findViewById(R.id.amount);
                    amount.setText(NumberHelp.get(report.get(i).amount.toBigInteger()));
                    OpenSansTextView power = armyView.findViewById(R.id.power);
                    power.setText(NumberHelp.get(Integer.valueOf(report.get(i).power)));
                } else {
                    OpenSansTextView amount = armyView.findViewById(R.id.amount);
                    amount.setText(R.string.spy_report_no_info);
                    OpenSansTextView power = armyView.findViewById(R.id.power);
                    power.setText(R.string.spy_report_no_info);
                    hasMissingValue = true;
                }
                messageLayout.addView(armyView);
            }
        }

        // When rows are hidden, the send-more-spies tip is appended below the list.
        if (hasMissingValue) {
            messageLayout.addView(inflater.inflate(R.layout.message_empty_textview, null, false));
            OpenSansTextView infoMessage = messageLayout.findViewById(R.id.infoMessage);
            infoMessage.setText(R.string.send_more_spies_tip);
        }

        layout.addView(messageLayout);
        return layout;
    }
}
