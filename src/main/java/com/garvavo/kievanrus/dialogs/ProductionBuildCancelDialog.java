/*
 * Shows a confirmation dialog for cancelling queued buildings of one fossil or domestic type,
 * together with the resources the cancellation gives back. onCreateView reads the queued amount,
 * the PopupType and the building type from the arguments. configureDialog then computes 70% of the
 * stone, wood and gold cost, fills the three labels and wires the buttons. From onResume until
 * onDestroyView the dialog is registered with CalendarController, and onDayChanged re-reads the
 * queued amount and recomputes the labels as days pass. Confirming runs the matching controller's
 * day-changed handling for the current date, removes the amount from that queue and notifies the
 * host context; when nothing is queued the labels show zero and the confirm button is disabled.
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
import com.garvavo.kievanrus.controllers.DomesticBuildingController;
import com.garvavo.kievanrus.controllers.FossilBuildingController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.PopupType;
import com.garvavo.kievanrus.interfaces.CalendarOnDayChangedListener;
import com.garvavo.kievanrus.interfaces.DomesticResourcesUpdated;
import com.garvavo.kievanrus.interfaces.FossilResourcesUpdated;
import com.garvavo.kievanrus.interfaces.ResourceClickListener;
import com.garvavo.kievanrus.models.DomesticBuilding;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;
import java.util.Date;

public class ProductionBuildCancelDialog extends BaseCloseableDialog implements CalendarOnDayChangedListener {

    /**
     * Number of queued buildings to cancel. It starts from the "Amount" argument and is replaced
     * by the live queue count in onDayChanged.
     */
    private BigInteger amount;
    /**
     * Picks the fossil or domestic branch in every switch. Only PRODUCTION_FOSSIL and
     * PRODUCTION_DOMESTIC are handled; any other value leaves all three results at zero.
     */
    private PopupType dialogType;
    /**
     * Used in the fossil branch. It also decides which resource row is hidden: wood for a sawmill,
     * stone for a quarry.
     */
    private FossilBuildingType fossilBuildingType;
    /**
     * Used only in the domestic branch, to look up the per-building cost and the queue count.
     */
    private DomesticBuildingType domesticBuildingType;
    private OpenSansTextView gold;
    private OpenSansTextView stone;
    private OpenSansTextView wood;
    private LinearLayout woodImage;
    private LinearLayout stoneImage;
    /**
     * Kept as a field so setZeroValues can disable it when nothing is queued.
     */
    private OpenSansButton yesButton;

    @Override
    public void onResume() {
        super.onResume();
        // Day changes are received from each resume onward; the matching removal happens in
        // onDestroyView.
        CalendarController.getInstance().addOnDayChangedListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CalendarController.getInstance().removeOnDayChangedListener(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View dialogView = super.onCreateView(inflater, "large", R.layout.dialog_production_cancel, true);

        if (dialogView == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        // The amount arrives as a decimal string and is parsed into a BigInteger, so it is not
        // limited to the range of a long. A missing or non-numeric value throws here.
        amount = new BigInteger(getArguments().getString("Amount"));
        dialogType = (PopupType) getArguments().getSerializable("DialogType");

        // Either building type may be absent from the arguments, in which case that field stays
        // null.
        fossilBuildingType = (FossilBuildingType) getArguments().getSerializable("FossilBuildType");
        domesticBuildingType = (DomesticBuildingType) getArguments().getSerializable("DomesticBuildType");

        configureDialog(dialogType, dialogView);

        return dialogView;
    }

    private void configureDialog(final PopupType type, View dialogView) {

        gold = dialogView.findViewById(R.id.goldNeeded);
        wood = dialogView.findViewById(R.id.woodNeed);
        stone = dialogView.findViewById(R.id.stoneNeeded);
        yesButton = dialogView.findViewById(R.id.yesButton);
        OpenSansButton noButton = dialogView.findViewById(R.id.noButton);
        woodImage = dialogView.findViewById(R.id.woodContainer);
        stoneImage = dialogView.findViewById(R.id.stoneContainer);
        ImageView goldResourceIcon = dialogView.findViewById(R.id.resourceGoldIcon);
        ImageView woodResourceIcon = dialogView.findViewById(R.id.resourceWoodIcon);
        ImageView stoneResourceIcon = dialogView.findViewById(R.id.resourceRockIcon);
        // Each resource icon forwards its click to the host context, if that context implements
        // ResourceClickListener. Only the matching fossil building type is passed: gold mine for
        // gold, sawmill for wood, quarry for stone.
        goldResourceIcon.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                Context context = GameEngineController.getContext();
                if (context instanceof ResourceClickListener) {
                    ((ResourceClickListener)context).onResourceClicked(null, FossilBuildingType.GOLD_MINE, null, null);
                }
                delayedReset();
            }
        });
        woodResourceIcon.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                Context context = GameEngineController.getContext();
                if (context instanceof ResourceClickListener) {
                    ((ResourceClickListener)context).onResourceClicked(null, FossilBuildingType.SAWMILL, null, null);
                }
                delayedReset();
            }
        });
        stoneResourceIcon.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                Context context = GameEngineController.getContext();
                if (context instanceof ResourceClickListener) {
                    ((ResourceClickListener)context).onResourceClicked(null, FossilBuildingType.QUARRY, null, null);
                }
                delayedReset();
            }
        });

        PlayerCountry playerCountry = PlayerCountry.getInstance();

        // refund is 70% of the resources spent on the queued buildings
        BigInteger resultStone = BigInteger.ZERO;
        BigInteger resultWood = BigInteger.ZERO;
        BigInteger resultGold = BigInteger.ZERO;

        switch (type) {
            case PRODUCTION_FOSSIL:
                // For fossil buildings the controller returns the cost total for the whole amount.
                // That total is converted to a whole number and cut to 70% with integer division;
                // for example, a total of 45 stone gives 45 * 70 / 100 = 31.
                resultStone = FossilBuildingController.getInstance().calculateStoneNeeded(fossilBuildingType, amount).toBigInteger().multiply(new BigInteger("70")).divide(new BigInteger("100"));
                stone.setText("+" + String.valueOf(resultStone));
                stone.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));

                resultWood = FossilBuildingController.getInstance().calculateWoodNeeded(fossilBuildingType, amount).toBigInteger().multiply(new BigInteger("70")).divide(new BigInteger("100"));
                wood.setText("+" + String.valueOf(resultWood));
                wood.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));

                resultGold = FossilBuildingController.getInstance().calculateGoldNeeded(fossilBuildingType, amount).multiply(new BigInteger("70")).divide(new BigInteger("100"));
                gold.setText("+" + String.valueOf(resultGold));
                gold.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));
                break;
            case PRODUCTION_DOMESTIC:

                // For domestic buildings the per-building cost comes from the player's building of
                // this type.
                DomesticBuilding domesticBuilding = playerCountry.getDomesticBuildingByType(domesticBuildingType);

                // Here 70% is taken of the per-building cost before multiplying by the amount, so
                // rounding happens per building. For example, a cost of 15 stone with 3 buildings
                // gives 15 * 70 / 100 = 10, then 3 * 10 = 30.
                resultStone = amount.multiply(new BigInteger(String.valueOf(domesticBuilding.getStoneNeeded())).multiply(new BigInteger("70")).divide(new BigInteger("100")));
                stone.setText("+" + String.valueOf(resultStone));
                stone.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));

                resultWood = amount.multiply(new BigInteger(String.valueOf(domesticBuilding.getWoodNeeded())).multiply(new BigInteger("70")).divide(new BigInteger("100")));
                wood.setText("+" + String.valueOf(resultWood));
                wood.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));

                resultGold = amount.multiply(new BigInteger(String.valueOf(domesticBuilding.getGoldNeeded())).multiply(new BigInteger("70")).divide(new BigInteger("100")));
                gold.setText("+" + String.valueOf(resultGold));
                gold.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));
                break;
        }

        // A positive amount shows the refunds. Zero or a negative amount goes to setZeroValues,
        // which also disables the confirm button.
        if (amount.compareTo(BigInteger.ZERO) > 0) {
            // A sawmill hides the wood row and a quarry hides the stone row, the same rule
            // setZeroValues applies in the zero case.
            if (fossilBuildingType != null && fossilBuildingType.equals(FossilBuildingType.SAWMILL)) {
                wood.setVisibility(View.GONE);
                woodImage.setVisibility(View.GONE);
            }

            if (fossilBuildingType != null && fossilBuildingType.equals(FossilBuildingType.QUARRY)) {
                stone.setVisibility(View.GONE);
                stoneImage.setVisibility(View.GONE);
            }

            // Writes the labels again in green from the results computed above.
            stone.setText("+" + String.valueOf(resultStone));
            stone.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));

            wood.setText("+" + String.valueOf(resultWood));
            wood.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));

            gold.setText("+" + String.valueOf(resultGold));
            gold.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));

        } else {
            setZeroValues(stone, wood, gold, fossilBuildingType);
        }

        // The no button only closes the dialog and leaves every queue untouched.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                FossilBuildingController fossilBuildingController;
                DomesticBuildingController domesticBuildingController;
                Context context = GameEngineController.getContext();
                switch (type) {
                    case PRODUCTION_DOMESTIC:
                        // The domestic controller first handles the current date through
                        // dayChangedEvent, and only then removes amount buildings of this type
                        // from its queue. Afterwards the host refreshes its domestic resources if
                        // it implements DomesticResourcesUpdated.
                        domesticBuildingController = GameEngineController.getInstance().getDomesticBuildingController();
                        domesticBuildingController.dayChangedEvent(CalendarController.getInstance().getCurrentDateTime());
                        KievanLog.user("ProductionCancelDialog -> cancel " + amount + " of " + domesticBuildingType);
                        domesticBuildingController.removeBuildingsFromQueue(domesticBuildingType, amount);
                        if (context instanceof DomesticResourcesUpdated) {
                            ((DomesticResourcesUpdated)context).domesticResourcesUpdated();
                        }
                        break;
                    case PRODUCTION_FOSSIL:
                        // The fossil branch follows the same order: day-changed handling for the
                        // current date, then removal from the queue, then a FossilResourcesUpdated
                        // refresh if the host supports it.
                        fossilBuildingController = GameEngineController.getInstance().getFossilBuildingController();
                        fossilBuildingController.dayChangedEvent(CalendarController.getInstance().getCurrentDateTime());
                        KievanLog.user("ProductionCancelDialog -> cancel " + amount + " of " + fossilBuildingType);
                        fossilBuildingController.removeBuildingsFromQueue(fossilBuildingType, amount);
                        if (context instanceof FossilResourcesUpdated) {
                            ((FossilResourcesUpdated)context).fossilResourcesUpdated();
                        }
                        break;
                }

                // Runs after either branch, and also for a dialog type that neither case handles.
                dismiss();
            }
        });
    }

    /**
     * Used whenever nothing is queued. The parameters shadow the fields of the same names and
     * receive the same views. Wood is hidden for a sawmill and stone for a quarry; every other
     * shown value reads "0" in grey.
     */
    private void setZeroValues(OpenSansTextView stone, OpenSansTextView wood, OpenSansTextView gold, FossilBuildingType fossilBuildingType) {

        if (FossilBuildingType.SAWMILL.equals(fossilBuildingType)) {
            wood.setVisibility(View.GONE);
            woodImage.setVisibility(View.GONE);
        } else {
            wood.setText("0");
            wood.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
        }

        if (FossilBuildingType.QUARRY.equals(fossilBuildingType)) {
            stone.setVisibility(View.GONE);
            stoneImage.setVisibility(View.GONE);
        } else {
            stone.setText("0");
            stone.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
        }

        gold.setText("0");
        gold.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
        // With nothing queued there is nothing to cancel, so confirming is blocked.
        yesButton.setEnabled(false);
    }

    @Override
    public void onDayChanged(Date currentDate) {
        // Calendar events can arrive after the dialog is detached. With no host activity there are
        // no views to update, so it returns early.
        if (getActivity() == null || !isAdded()) return;
        // The label update is posted to the UI thread of the Activity held by
        // GameEngineController.
        Activity activity = (Activity) GameEngineController.getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BigInteger resultStone = BigInteger.ZERO;
                BigInteger resultWood = BigInteger.ZERO;
                BigInteger resultGold = BigInteger.ZERO;
                switch (dialogType) {
                    case PRODUCTION_FOSSIL:
                        // A missing building type returns early and leaves the labels as they
                        // were.
                        if (fossilBuildingType == null) return;
                        // The amount is replaced by the current queue count, so a later confirm
                        // cancels what is queued now rather than the count the dialog was opened
                        // with.
                        amount = FossilBuildingController.getInstance().getFossilBuildingQueueItemsByType(fossilBuildingType);


                        resultStone = FossilBuildingController.getInstance().calculateStoneNeeded(fossilBuildingType, amount).toBigInteger().multiply(new BigInteger("70")).divide(new BigInteger("100"));
                        resultWood = FossilBuildingController.getInstance().calculateWoodNeeded(fossilBuildingType, amount).toBigInteger().multiply(new BigInteger("70")).divide(new BigInteger("100"));
                        resultGold = FossilBuildingController.getInstance().calculateGoldNeeded(fossilBuildingType, amount).multiply(new BigInteger("70")).divide(new BigInteger("100"));
                        break;
                    case PRODUCTION_DOMESTIC:
                        if (domesticBuildingType == null) return;
                        amount = DomesticBuildingController.getInstance().getDomesticBuildingQueueItemsByType(domesticBuildingType);

                        DomesticBuilding domesticBuilding = PlayerCountry.getInstance().getDomesticBuildingByType(domesticBuildingType);
                        // Rounds per building in the same way as configureDialog.
                        resultStone = amount.multiply(new BigInteger(String.valueOf(domesticBuilding.getStoneNeeded())).multiply(new BigInteger("70")).divide(new BigInteger("100")));
                        resultWood = amount.multiply(new BigInteger(String.valueOf(domesticBuilding.getWoodNeeded())).multiply(new BigInteger("70")).divide(new BigInteger("100")));
                        resultGold = amount.multiply(new BigInteger(String.valueOf(domesticBuilding.getGoldNeeded())).multiply(new BigInteger("70")).divide(new BigInteger("100")));

                        break;
                }

                // For a positive amount only text and colour change here; any row visibility set
                // earlier is left as it is.
                if (amount.compareTo(BigInteger.ZERO) > 0) {
                    stone.setText("+" + String.valueOf(resultStone));
                    stone.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));

                    wood.setText("+" + String.valueOf(resultWood));
                    wood.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));

                    gold.setText("+" + String.valueOf(resultGold));
                    gold.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));

                } else {
                    // With the queue empty, the labels fall back to grey zeros and the confirm
                    // button is disabled.
                    setZeroValues(stone, wood, gold, fossilBuildingType);
                }
            }
        });
    }
}
