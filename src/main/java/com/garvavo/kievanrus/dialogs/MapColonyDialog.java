/*
 * Shows a colonization dialog for one colony: its population, area, gold price, preparation,
 * travel and exploration times, and a success chance that follows the number typed into the
 * quantity field. The game clock is stopped when the view is built and resumed in onDestroy, so
 * play is paused while the dialog is up. configureViewsWithType caches in fields the views that
 * listeners update later. Each edit of the quantity recomputes the price, its color through
 * checkGold and the chance through calculateChance. Pressing colonize raises a confirmation that
 * holds a stored callback, then sets a flag and closes. When that callback runs, it hands the gold
 * cost to a gem purchase and starts the colonization in the purchase's success callback.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvavo.kievanrus.ColonyConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.ColoniesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.messages.ColonizationResultMessage;
import com.garvavo.kievanrus.models.Colony;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.utils.TextChangedListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansEditText;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;

public class MapColonyDialog extends BaseCloseableDialog {

    /**
     * Looked up from the arguments' id. Every later step reads it, so a missing colony closes the
     * dialog first.
     */
    private Colony colony;
    /**
     * These views are kept in fields because the text listener and the confirmation callback use
     * them after configureViewsWithType returns.
     */
    private OpenSansTextView tvChanceSuccess;
    private OpenSansTextView textViewCost;
    private OpenSansTextView textColony;
    private OpenSansTextView textViewPrepareTime;
    private OpenSansTextView textViewTravelTime;
    private OpenSansTextView textViewExplorationTime;
    private OpenSansButton buttonColonization;
    private OpenSansEditText quantity;
    /**
     * Set when the colonize button closes the dialog, so that onDestroy also switches the calendar
     * to its pause button.
     */
    private boolean isClosedForColonization = false;
    /**
     * Gold price for the typed quantity. It starts at zero, is recomputed on every edit, and is
     * read by checkGold and by the confirmation callback.
     */
    private BigDecimal colonizationCost = BigDecimal.ZERO;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The base view is built before the arguments are checked; either one being null closes
        // the dialog.
        View view = super.onCreateView(inflater, DialogImageType.COLONIZATION, R.layout.dialog_map_colony, true);

        if (view == null || args == null) {
            dismiss();
            return null;
        }

        // Paired with resumeGame in onDestroy.
        CalendarController.getInstance().stopGame();
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        int colonyId = BundleUtil.getCountyId(args);

        colony = ColoniesController.getInstance().getColonyById(colonyId);
        if (colony == null) {
            dismiss();
            return null;
        }

        // hideView is checked for null before its listener is attached.
        if (view.findViewById(R.id.hideView) != null) {
            view.findViewById(R.id.hideView).setOnClickListener(
                    new OnOneClickListener() {
                        @Override
                        public void onOneClick(final View v) {
                            dismiss();
                        }
                    }
            );
        }

        configureViewsWithType(view);

        setInputMethodManager(view, R.id.root);
        setInputMethodManager(view, R.id.interceptorBackground);
        setInputMethodManager(view, R.id.constraint);
        return view;
    }


    /**
     * Resumes the clock stopped in onCreateView. After a colonize press it also switches the
     * calendar to the pause button.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CalendarController.getInstance().resumeGame();

        if (isClosedForColonization) {
            CalendarController.getInstance().switchToPauseButton();
        }
    }

    /**
     * Caches views, sizes parts of the layout from the screen size, shows the colony's figures,
     * and wires the quantity field and three click listeners. The colony field must already be
     * set.
     */
    public void configureViewsWithType(final View view) {

        OpenSansTextView title = view.findViewById(R.id.mapColonyDialogTitle);
        OpenSansTextView tvPopulation = view.findViewById(R.id.tvPopulation);
        OpenSansTextView tvSquare = view.findViewById(R.id.tvSquare);
        textViewCost = view.findViewById(R.id.tvOther);
        ImageView imgOther = view.findViewById(R.id.imgOther);
        imgOther.setImageResource(R.drawable.ic_toolbar_money);
        OpenSansTextView textView = view.findViewById(R.id.ivOther);
        String gold = GameEngineController.getString(R.string.trade_title_price) + ":";
        textView.setText(gold);
        textViewPrepareTime = view.findViewById(R.id.mapColonyDialogPrepareTime);
        textViewTravelTime = view.findViewById(R.id.mapColonyDialogTravelTime);
        textViewExplorationTime = view.findViewById(R.id.mapColonyDialogStudyTime);
        buttonColonization = view.findViewById(R.id.mapColonyDialogButtonColonization);
        quantity = view.findViewById(R.id.mercenariesQuantity);
        textColony = view.findViewById(R.id.textColony);
        // For example, a 1080-pixel-wide screen gives 1080 / 2.10 = 514.28, truncated to 514.
        textColony.setWidth((int) (DisplayMetricsHelper.getScreenWidth() / 2.10));
        tvChanceSuccess = view.findViewById(R.id.tvChanceSuccess);

        ViewGroup.LayoutParams layoutParams = view.findViewById(R.id.backgroundUnder).getLayoutParams();
        layoutParams.height = (int) ((double) DisplayMetricsHelper.getScreenHeight() * 0.07);

        ViewGroup.MarginLayoutParams viewLayoutParams = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
        // The title and colony-background top margins scale with height: on 1920 pixels they are
        // 1440 / 4.5 = 320 and 1440 / 3.4 = 423.5, truncated to 423.
        viewLayoutParams.topMargin = (int) (0.75 * DisplayMetricsHelper.getScreenHeight() / 4.5);

        ViewGroup.MarginLayoutParams viewLayoutParams2 = (ViewGroup.MarginLayoutParams) view.findViewById(R.id.backgroundColony).getLayoutParams();
        viewLayoutParams2.topMargin = (int) (0.75 * DisplayMetricsHelper.getScreenHeight() / 3.4);

        ColoniesController coloniesController = GameEngineController.getInstance().getColoniesController();

        ImageView icon = view.findViewById(R.id.mapColonyDialogColonyStub);
        ImageView local = view.findViewById(R.id.mapColonyLocal);

        // The colony picture is chosen by a name built from the id; colony 7 gives "colony_7".
        String resName = "colony_" + colony.getId();
        icon.setImageBitmap(IconFactory.getDrawableBitmap(resName));

        int prepareTime = colony.getPrepareTime();
        int explorationTime = colony.getExplorationTime();
        // Travel time depends on both the player's country id and the colony id.
        int travelTime = ColonyConstants.getDistanceFromCountryToColony(PlayerCountry.getInstance().getId(), colony.getId());
        // The first price assumes a quantity of zero, before anything is typed.
        colonizationCost = coloniesController.calculateColonizationCost(colony, BigDecimal.ZERO);

        title.setText(title.getText().toString().toUpperCase());
        if (GameEngineController.getContext().getString(R.string.curent_locale).equals("in")) // Indonesia
            title.setTextSize(16);

        NumberHelp.set(tvPopulation, colony.getPopulation());
        NumberHelp.set(tvSquare, colony.getArea());
        NumberHelp.set(textViewCost, colonizationCost);
        textViewPrepareTime.setText(NumberHelp.get(prepareTime));
        textViewTravelTime.setText(NumberHelp.get(travelTime));
        textViewExplorationTime.setText(NumberHelp.get(explorationTime));
        checkGold();

        // A null transformation shows the typed characters as they are, with no masking.
        quantity.setTransformationMethod(null);
        quantity.addTextChangedListener(
                new TextChangedListener() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The listener can fire after the fragment is detached; isAdded skips the
                        // recalculation in that case.
                        if (isAdded()) {
                            colonizationCost = ColoniesController.getInstance().calculateColonizationCost(colony, quantity.getTextDecimal());
                            NumberHelp.set(textViewCost, colonizationCost);
                            checkGold();

                            calculateChance();
                        }
                    }
                }
        );

        view.findViewById(R.id.btnClose).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                dismiss();
            }
        });

        // Opens the map for a colonize mission on this colony without closing the dialog.
        local.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                ((BaseActivity) GameEngineController.getContext()).openMap(null,
                        true, MissionType.COLONIZE,
                        colony.getId());
            }
        });

        buttonColonization.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Blocks clicks for 1500 ms while the confirmation is raised.
                GameEngineController.disableClicksTemporary(1500);
                GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY,
                        new BundleUtil()
                                .res(R.drawable.bg_colonization)
                                .mes(R.string.colonization_confirmation)
                                .confirm(StorageListener.put(() -> {
                            // The game is stopped again for the gem purchase. The success path,
                            // the cancel path and an already started colonization resume it.
                            CalendarController.getInstance().stopGame();
                            // A non-null result is the colony to start; a null result only resumes
                            // the clock. colonizationCost and the quantity are read from the
                            // fields when the callback runs, and the quantity is truncated to a
                            // long.
                            Colony specificColony = ColoniesController.getInstance().isStartColonizationAlready(colony.getId());
                            if (specificColony != null) {
                                ResourceCostAdapter costAdapter = new ResourceCostAdapter(1);
                                costAdapter.addResource(OtherResourceType.GOLD, colonizationCost);
                                GemsInstantController.getInstance().buyResourceOnGems(costAdapter,
                                        () -> {
                                            ColoniesController.getInstance().startColonizationByPlayer(specificColony,
                                                    quantity.getTextDecimal().longValue());
                                            CalendarController.getInstance().resumeGame();
                                        }, () -> {
                                            CalendarController.getInstance().resumeGame();
                                        });
                            } else {
                                CalendarController.getInstance().resumeGame();
                            }
                        }))
                        .get());
                // Set before dismiss so that onDestroy finds it and switches to the pause button.
                isClosedForColonization = true;
                dismiss();
            }
        });
        // Computes the chance once for the initial, possibly empty, quantity.
        calculateChance();
    }

    /**
     * Marks the colony as colonized for the player's country, queues a success message and closes
     * the dialog.
     */
    private void colonizeAndDismiss(View view) {
        ColoniesController.getInstance().colonizeColony(colony.getId(), PlayerCountry.getInstance().getId());
        GameEngineController.getInstance().getMessagesController().addMessage(new ColonizationResultMessage(MessageType.COLONIZATION_SUCCESS, colony.getId()));
        dismiss();
    }

    private void calculateChance() {
        // вычисление шанса колонизации
        double countryArea = colony.getArea();
        double maxColonyArea = ColoniesController.getInstance().getLargestColonyArea(); // площадь самой большой колонии
        BigDecimal armyCount = quantity.getTextDecimal();
        BigDecimal colonizationEffectiveness = BigDecimal.ONE;
        if (BigResearchController.getInstance().isFinish(BigResearchType.COLONIZATION_THREE_CONFIDENCE_SUCCESS)) // исследование третьей уверенности
            colonizationEffectiveness = new BigDecimal(1.2);
        // Chance = (25 × area / largest area + quantity / 300 to two places) × effectiveness,
        // rounded half-even to a whole number. An area of 500 against 1000 with 3000 troops gives
        // 12.5 + 10.00 = 22.50, which rounds to 22.
        BigDecimal chanceOfSuccess = new BigDecimal(25.0 * (countryArea / maxColonyArea)).add(armyCount.divide(new BigDecimal(300), 2, BigDecimal.ROUND_HALF_EVEN)).multiply(colonizationEffectiveness).setScale(0, BigDecimal.ROUND_HALF_EVEN);
        // Results above 125 become 100, and results from 100 to 125 become 99. An area equal to
        // the largest with 30000 troops gives 125 and so 99; with 33000 troops it gives 135 and so
        // 100.
        if (chanceOfSuccess.compareTo(new BigDecimal(125)) > 0)
            chanceOfSuccess = new BigDecimal(100);
        else if (chanceOfSuccess.compareTo(new BigDecimal(99)) > 0)
            chanceOfSuccess = new BigDecimal(99);
        // когда в системе языка есть отличая в отображении % от других языков
        String result = !GameEngineController.getContext().getString(R.string.curent_locale).equals("tr") && !GameEngineController.getContext().getString(R.string.curent_locale).equals("ar") ? "%s%%" : "%%%s";
        // Turkish and Arabic put the sign first, as in %22; other locales give 22%.
        tvChanceSuccess.setText(String.format(result, chanceOfSuccess));
    }


    /**
     * Colors the price red when the player's gold falls short of colonizationCost, and dark grey
     * otherwise.
     */
    private void checkGold() {
        if (!PlayerCountry.getInstance().getHaveResourcesByType(OtherResourceType.GOLD, colonizationCost)) {
            textViewCost.setTextColor(GameEngineController.getColor(R.color.colorRed));
        } else {
            textViewCost.setTextColor(GameEngineController.getColor(R.color.colorDarkGrey));
        }
    }
}
