/*
 * Confirms cancelling a queued batch of army units and shows what cancelling would refund for each
 * cost item: 70% of each entry in the draft controller's cost list, rounded down and never below
 * one. onCreateView reads the unit type and amount from the arguments, inflates a resource row
 * layout for that type, fills the labels and wires the buttons. Yes brings the draft controller up
 * to the current date, removes the units from its queue and notifies the context. On each calendar
 * day change the figures are recomputed from what is still queued.
 */
package com.garvavo.kievanrus.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.DraftController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.updated.ArmyUnitUpdated;
import com.garvavo.kievanrus.interfaces.CalendarOnDayChangedListener;
import com.garvavo.kievanrus.interfaces.ResourceClickListener;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DraftPeasantsCancelDialog extends BaseCloseableDialog implements CalendarOnDayChangedListener {

    /**
     * Units to cancel. It is parsed from the "Amount" argument and overwritten on each day change
     * with the count still queued for type.
     */
    private BigInteger amount;
    /**
     * Unit type taken from the "ArmyUnitType" argument. It stays null until onCreateView runs,
     * which onDayChanged checks before using it.
     */
    private ArmyUnitType type;
    /**
     * Kept as a field so setZeroValues can disable it when nothing of this type is queued any
     * more.
     */
    private OpenSansButton yesButton;
    /**
     * Value labels of the inflated row layout, in the order of the cost list. Refund i is written
     * to label i, so that list needs at least as many entries as there are labels.
     */
    private List<OpenSansTextView> textViews;

    /**
     * Day-change listening starts on resume and is undone only in onDestroyView, so updates keep
     * arriving for as long as the view exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        CalendarController.getInstance().addOnDayChangedListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CalendarController.getInstance().removeOnDayChangedListener(this);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view;
        // At interactive step 0 the dialog can be closed by the back button or by touching outside
        // it. At any other step both are turned off, and the last base argument follows the same
        // true/false choice.
        if(InteractiveController.getInstance().getStep() == 0){
            view = super.onCreateView(inflater, "large", R.layout.dialog_draft_peasants_cancel, true);
            setCancelable(true);
            this.getDialog().setCanceledOnTouchOutside(true);
        }else{
            view = super.onCreateView(inflater, "large", R.layout.dialog_draft_peasants_cancel, false);
            setCancelable(false);
            this.getDialog().setCanceledOnTouchOutside(false);
        }
        // Both arguments are required. A missing "Amount", or one that is not a decimal integer,
        // makes the BigInteger constructor throw.
        type = (ArmyUnitType) getArguments().getSerializable("ArmyUnitType");
        amount = new BigInteger(getArguments().getString("Amount"));

        // The rows are built before uiLoaded, so the view handed to the interactive controller
        // already contains them.
        configureResourcesViewForType(view, type, amount);
        InteractiveController.getInstance().uiLoaded((ViewGroup) view);
        return view;
    }

    /**
     * Inflates the row layout for type into resource_container, then collects its value labels and
     * its icons in one fixed order per type. That order is what links each label to an index of
     * the cost list.
     */
    private void configureResourcesViewForType(View parent, final ArmyUnitType type, final BigInteger amount) {
        final DraftController draftController = GameEngineController.getInstance().getDraftController();

        LinearLayout linearLayout = parent.findViewById(R.id.resource_container);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        textViews = new ArrayList<>();
        List<ImageView> imageViews = new ArrayList<>();
        // A type without a case inflates nothing and leaves both lists empty, so no figures are
        // shown and no icon gets a listener.
        switch (type) {
            case SWORDSMAN:
                layoutInflater.inflate(R.layout.layout_unit_resources_swordsman, linearLayout);
                // The row layouts reuse the same ids (shields, helmets, people and so on), so
                // lookups through parent find whichever layout was just inflated.
                OpenSansTextView shields0TextView = parent.findViewById(R.id.shields);
                OpenSansTextView helmets0TextView = parent.findViewById(R.id.helmets);
                OpenSansTextView swords0TextView = parent.findViewById(R.id.swords);
                OpenSansTextView people0TextView = parent.findViewById(R.id.people);
                textViews.addAll(Arrays.asList(shields0TextView, helmets0TextView, swords0TextView, people0TextView));
                imageViews.addAll(Arrays.asList((ImageView) parent.findViewById(R.id.resourceShieldIcon),
                                                (ImageView) parent.findViewById(R.id.resourceHelmetIcon),
                                                (ImageView) parent.findViewById(R.id.resourceSwordIcon),
                                                (ImageView) parent.findViewById(R.id.resourceWarriorIcon)));
                break;
            case SPEARMAN:
                layoutInflater.inflate(R.layout.layout_unit_resources_spearman, linearLayout);
                OpenSansTextView shields1TextView = parent.findViewById(R.id.shields);
                OpenSansTextView helmets1TextView = parent.findViewById(R.id.helmets);
                OpenSansTextView spears1TextView = parent.findViewById(R.id.spears);
                OpenSansTextView people1TextView = parent.findViewById(R.id.people);
                textViews.addAll(Arrays.asList(shields1TextView, helmets1TextView, spears1TextView, people1TextView));
                imageViews.addAll(Arrays.asList((ImageView) parent.findViewById(R.id.resourceShieldIcon),
                                                (ImageView) parent.findViewById(R.id.resourceHelmetIcon),
                                                (ImageView) parent.findViewById(R.id.resourceSpearIcon),
                                                (ImageView) parent.findViewById(R.id.resourceWarriorIcon)));
                break;
            case ARCHER:
                layoutInflater.inflate(R.layout.layout_unit_resources_archer, linearLayout);
                OpenSansTextView shields2TextView = parent.findViewById(R.id.shields);
                OpenSansTextView helmets2TextView = parent.findViewById(R.id.helmets);
                OpenSansTextView bows2TextView = parent.findViewById(R.id.bows);
                OpenSansTextView people2TextView = parent.findViewById(R.id.people);
                textViews.addAll(Arrays.asList(shields2TextView, helmets2TextView, bows2TextView, people2TextView));
                imageViews.addAll(Arrays.asList((ImageView) parent.findViewById(R.id.resourceShieldIcon),
                                                (ImageView) parent.findViewById(R.id.resourceHelmetIcon),
                                                (ImageView) parent.findViewById(R.id.resourceBowIcon),
                                                (ImageView) parent.findViewById(R.id.resourceWarriorIcon)));
                break;
            case HORSEMAN:
                layoutInflater.inflate(R.layout.layout_unit_resources_horseman, linearLayout);
                OpenSansTextView shields3TextView = parent.findViewById(R.id.shields);
                OpenSansTextView helmets3TextView = parent.findViewById(R.id.helmets);
                OpenSansTextView swords3TextView = parent.findViewById(R.id.swords);
                OpenSansTextView horses3TextView = parent.findViewById(R.id.horses);
                OpenSansTextView people3TextView = parent.findViewById(R.id.people);
                textViews.addAll(Arrays.asList(shields3TextView, helmets3TextView, swords3TextView, horses3TextView, people3TextView));
                imageViews.addAll(Arrays.asList((ImageView) parent.findViewById(R.id.resourceShieldIcon),
                                                (ImageView) parent.findViewById(R.id.resourceHelmetIcon),
                                                (ImageView) parent.findViewById(R.id.resourceSwordIcon),
                                                (ImageView) parent.findViewById(R.id.resourceHorseIcon),
                                                (ImageView) parent.findViewById(R.id.resourceWarriorIcon)));
                break;
            case WARSHIP:
                layoutInflater.inflate(R.layout.layout_unit_resources_warship, linearLayout);
                // Warships have only two value labels, ships then people.
                OpenSansTextView ships4TextView = parent.findViewById(R.id.ships);
                OpenSansTextView people4TextView = parent.findViewById(R.id.people);
                textViews.addAll(Arrays.asList(ships4TextView, people4TextView));
                imageViews.addAll(Arrays.asList((ImageView) parent.findViewById(R.id.resourceWarshipIcon),
                                                (ImageView) parent.findViewById(R.id.resourceWarriorIcon)));
                break;
            case SIEGE_WEAPON:
                layoutInflater.inflate(R.layout.layout_unit_resources_siege, linearLayout);
                OpenSansTextView shields5TextView = parent.findViewById(R.id.shields);
                OpenSansTextView helmets5TextView = parent.findViewById(R.id.helmets);
                OpenSansTextView swords5TextView = parent.findViewById(R.id.swords);
                OpenSansTextView people5TextView = parent.findViewById(R.id.people);
                OpenSansTextView wood5TextView = parent.findViewById(R.id.wood);
                OpenSansTextView stone5TextView = parent.findViewById(R.id.stone);
                // For siege weapons people comes fourth, before wood and stone; in the other types
                // it comes last.
                textViews.addAll(Arrays.asList(shields5TextView, helmets5TextView, swords5TextView, people5TextView, wood5TextView, stone5TextView));
                imageViews.addAll(Arrays.asList((ImageView) parent.findViewById(R.id.resourceShieldIcon),
                                                (ImageView) parent.findViewById(R.id.resourceHelmetIcon),
                                                (ImageView) parent.findViewById(R.id.resourceSwordIcon),
                                                (ImageView) parent.findViewById(R.id.resourceWarriorIcon),
                                                (ImageView) parent.findViewById(R.id.resourceWoodIcon),
                                                (ImageView) parent.findViewById(R.id.resourceRockIcon)));
                break;
        }
        String amountString = String.valueOf(amount);
        // Cost of amount units of type. Only the first textViews.size() entries are read.
        List<BigInteger> armyUnitsList = draftController.calculateResourcesAndTime(amountString, type);
        // 70% of each resource is refunded, at least one
        List<BigInteger> armyUnitsRefundList = new ArrayList<>();
        for (int i = 0; i < armyUnitsList.size() ; i++) {
            // Example: a cost of 25 gives 25*70 = 1750, and 1750/100 = 17 after integer division.
            // A cost of 1 gives 70/100 = 0, which the next check lifts to 1. A zero or negative
            // cost also ends up as 1.
            BigInteger refundAmount = armyUnitsList.get(i).multiply(new BigInteger("70")).divide(new BigInteger("100"));
            if (refundAmount.compareTo(BigInteger.ZERO) <= 0) {
                refundAmount = BigInteger.ONE;
            }
            armyUnitsRefundList.add(refundAmount);
        }
        // Each label gets a plus sign and its refund in dark green, for example "+17".
        for(int i = 0 ; i < textViews.size(); i++) {
            textViews.get(i).setText("+".concat(String.valueOf(armyUnitsRefundList.get(i))));
            textViews.get(i).setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));
        }
        // No only closes the dialog and leaves the queue unchanged.
        OpenSansButton no = parent.findViewById(R.id.noButton);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        yesButton = parent.findViewById(R.id.yesButton);
        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The draft controller's day-change handling runs for the current date-time first,
                // so the queue is up to date when the units are taken out of it.
                draftController.dayChangedEvent(CalendarController.getInstance().getCurrentDateTime());
                KievanLog.user("DraftCancelPeasantsDialog -> ordered " + String.valueOf(amount) + " of " + String.valueOf(type));
                // amount and type here are this method's final parameters, fixed when the dialog
                // was built. They are not the fields that onDayChanged later overwrites.
                draftController.removeUnitsFromQueue(type, String.valueOf(amount));
                Context context = GameEngineController.getContext();
                // Only a context implementing ArmyUnitUpdated is told to refresh. Any other
                // context is left as it is.
                if (context instanceof ArmyUnitUpdated) {
                    ((ArmyUnitUpdated) context).armyUnitUpdated();
                }
                dismiss();
            }
        });

        setOnClickListeners(imageViews);
    }

    /**
     * Gives each icon a listener that maps its view id to one resource and passes it to the
     * context's onResourceClicked. Exactly one of the four arguments is set (military building,
     * fossil building, domestic building or population segment); the rest are null.
     */
    private void setOnClickListeners(List<ImageView> imageViews) {
        for(ImageView imageView : imageViews) {
            imageView.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {

                    Context context = GameEngineController.getContext();
                    // Every case checks the context with instanceof. If it does not implement
                    // ResourceClickListener, a tap only reaches delayedReset, or does nothing at
                    // all for the warship icon.
                    Object activity = context;
                    switch (v.getId()) {
                        // Warriors go in the population-segment slot.
                        case R.id.resourceWarriorIcon:
                            if (activity instanceof ResourceClickListener) {
                                ((ResourceClickListener) activity).onResourceClicked(null, null, null,  PopulationSegmentType.WARRIORS);
                            }
                            delayedReset();
                            break;
                        // Wood and rock map to the sawmill and quarry buildings in the
                        // fossil-building slot.
                        case R.id.resourceWoodIcon:
                            if (activity instanceof ResourceClickListener) {
                                ((ResourceClickListener) activity).onResourceClicked(null, FossilBuildingType.SAWMILL, null, null);
                            }
                            delayedReset();
                            break;
                        case R.id.resourceRockIcon:
                            if (activity instanceof ResourceClickListener) {
                                ((ResourceClickListener) activity).onResourceClicked(null, FossilBuildingType.QUARRY, null, null);
                            }
                            delayedReset();
                            break;
                        // Horses go in the domestic-building slot.
                        case R.id.resourceHorseIcon:
                            if (activity instanceof ResourceClickListener) {
                                ((ResourceClickListener) activity).onResourceClicked(null, null, DomesticBuildingType.HORSES, null);
                            }
                            delayedReset();
                            break;
                        // Shields, helmets, swords, spears, bows and the warship all use the
                        // military-building slot.
                        case R.id.resourceShieldIcon:
                            if (activity instanceof ResourceClickListener) {
                                ((ResourceClickListener) activity).onResourceClicked(MilitaryBuildingType.SHIELD, null, null, null);
                            }
                            delayedReset();
                            break;
                        case R.id.resourceHelmetIcon:
                            if (activity instanceof ResourceClickListener) {
                                ((ResourceClickListener) activity).onResourceClicked(MilitaryBuildingType.HELMET, null, null, null);
                            }
                            delayedReset();
                            break;
                        case R.id.resourceSwordIcon:
                            if (activity instanceof ResourceClickListener) {
                                ((ResourceClickListener) activity).onResourceClicked(MilitaryBuildingType.SWORD, null, null, null);
                            }
                            delayedReset();
                            break;
                        case R.id.resourceSpearIcon:
                            if (activity instanceof ResourceClickListener) {
                                ((ResourceClickListener) activity).onResourceClicked(MilitaryBuildingType.SPEAR, null, null, null);
                            }
                            delayedReset();
                            break;
                        case R.id.resourceBowIcon:
                            if (activity instanceof ResourceClickListener) {
                                ((ResourceClickListener) activity).onResourceClicked(MilitaryBuildingType.BOW, null, null, null);
                            }
                            delayedReset();
                            break;
                        case R.id.resourceWarshipIcon:
                            if (activity instanceof ResourceClickListener) {
                                ((ResourceClickListener) activity).onResourceClicked(MilitaryBuildingType.SHIP, null, null, null);
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Shows "0" in dark grey in every label and disables Yes, so a batch that is no longer queued
     * cannot be cancelled from here.
     */
    private void setZeroValues(List<OpenSansTextView> textViews) {
        for(OpenSansTextView textView : textViews) {
            textView.setText("0");
            textView.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
        }
        yesButton.setEnabled(false);
    }

    /**
     * Runs the update on the UI thread through the game context. That context must be an Activity,
     * or the cast throws.
     */
    @Override
    public void onDayChanged(Date currentDate) {
        ((Activity) GameEngineController.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // type is null until onCreateView has read the arguments.
                if (type == null) {
                    return;
                }
                // The field is updated here, not the value captured by the Yes listener, and it
                // takes the count still queued for type.
                amount = DraftController.getInstance().getArmyUnitsInQueue(type);
                String amountString = String.valueOf(amount);
                // The refund list is recomputed from the new amount with the same 70% rule and
                // floor of one as in configureResourcesViewForType.
                List<BigInteger> armyUnitsList = GameEngineController.getInstance().getDraftController().calculateResourcesAndTime(amountString, type);
                List<BigInteger> armyUnitsRefundList = new ArrayList<>();
                for (int i = 0; i < armyUnitsList.size() ; i++) {
                    BigInteger refundAmount = armyUnitsList.get(i).multiply(new BigInteger("70")).divide(new BigInteger("100"));
                    if (refundAmount.compareTo(BigInteger.ZERO) <= 0) {
                        refundAmount = BigInteger.ONE;
                    }
                    armyUnitsRefundList.add(refundAmount);
                }
                for (int i = 0 ; i < textViews.size(); i++) {
                    // This check does not depend on i, so with nothing queued every pass blanks
                    // all labels again. It is needed because the floor of one would otherwise show
                    // "+1" for costs of zero.
                    if (amount.compareTo(BigInteger.ZERO) <= 0) {
                        setZeroValues(textViews);
                    } else {
                        textViews.get(i).setText("+".concat(String.valueOf(armyUnitsRefundList.get(i))));
                        textViews.get(i).setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));
                    }
                }
            }
        });

    }
}
