/*
 * Lets the player choose army units to either give to a country as a present or send there as an
 * expeditionary force. Opening pauses the game calendar, which onDestroy resumes, and it refuses
 * to open, raising a desertion event, when army maintenance has run out. configureViews fills in
 * the country's stats and an ArmyUnitAdapter that holds the chosen counts and their gold cost. The
 * confirm button re-checks the country, the alliance, a positive cost and troop stock, then runs
 * presentArmy or sendTroops. noAlliance closes the dialog and marks the originating message
 * obsolete when a message-backed request no longer has a defensive alliance.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.CountryDistances;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ArmyUnitAdapter;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.AlliedArmyController;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.MessagesController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DesertionDialogType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.repository.CountryRepository;
import com.garvavo.kievanrus.repository.MessagesRepository;
import com.garvavo.kievanrus.repository.PlayerCountryRepository;
import com.garvavo.kievanrus.updated.MessagesUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public class SendArmyDialog extends BaseCloseableDialog {

    private Country country;
    /**
     * Holds -1 when the dialog was not opened from a message; noAlliance then skips its alliance
     * check.
     */
    private int messageId;
    /**
     * True selects gifting through presentArmy, false selects sending through sendTroops; it also
     * picks the header layout and the button text.
     */
    private boolean isPresentArmy;
    private ArmyUnitAdapter adapter;
    /**
     * Kept alongside country because the click handler looks the country up again by id at confirm
     * time.
     */
    private int countryId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, DialogImageType.ATTACK, R.layout.dialog_attack_country, true);
        Bundle bundle = getArguments();

        if (rootView == null || bundle == null) {
            dismiss();
            return null;
        }

        setCancelable(true);

        getDialog().setCanceledOnTouchOutside(true);
        // Paused here and resumed in onDestroy, so the calendar stays stopped while the dialog is
        // up.
        CalendarController.getInstance().stopGame();

        // Maintenance thresholds: below -30 raises MASSIVE_DESERTION, and -30 through 0 raises
        // MAINTENANCE. For example, -31 gives massive desertion, -10 gives maintenance, and 1
        // opens the dialog normally.
        if (PlayerCountry.getInstance().getMaintenanceDaysLeftArmy() < -30) {
            GameEngineController.onEvent(EventType.DESERTION_ARMY, new BundleUtil()
                    .type(DesertionDialogType.MASSIVE_DESERTION.name())
                    .get());
            dismiss();
            return null;
        } else if (PlayerCountry.getInstance().getMaintenanceDaysLeftArmy() <= 0) {
            GameEngineController.onEvent(EventType.DESERTION_ARMY, new BundleUtil()
                    .type(DesertionDialogType.MAINTENANCE.name())
                    .get());
            dismiss();
            return null;
        }

        countryId = BundleUtil.getCountyId(bundle);
        isPresentArmy = BundleUtil.isBool(bundle);
        // A missing key yields -1, meaning the request is not tied to a message.
        messageId = bundle.getInt("messageId", -1);

        country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
        // The id may not resolve to a country, in which case the dialog closes without building
        // any views.
        if (country == null) {
            dismiss();
            return null;
        }

        configureViews(rootView);
        setInputMethodManager(rootView, R.id.constraint);

        return rootView;
    }

    private void configureViews(View view) {
        // Both modes hide the main header. Present mode also removes the attack block, the pirate
        // header and the top divider, while send mode relabels the pirate header as the
        // expeditionary army.
        if (isPresentArmy) {
            View header = view.findViewById(R.id.headerTitle);
            header.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.includeForAttack).setVisibility(View.GONE);
            view.findViewById(R.id.headerTitlePirate).setVisibility(View.GONE);
            view.findViewById(R.id.topDivider).setVisibility(View.GONE);
        } else {
            View header = view.findViewById(R.id.headerTitle);
            header.setVisibility(View.INVISIBLE);
            OpenSansTextView headerPirate = view.findViewById(R.id.headerTitlePirate);
            headerPirate.setText(R.string.title_expeditionary_army);
        }
        RecyclerView sendArmyRecView = view.findViewById(R.id.sendArmyRecView);
        ImageView iconParley = view.findViewById(R.id.iconParley);
        iconParley.setImageResource(R.drawable.ic_parley_defence_emblem);

        ImageView iconCountry = view.findViewById(R.id.iconCountry);
        iconCountry.setImageBitmap(ResByName.countryEmblemById(countryId));

        // Army and resources are refreshed first so the area, population and power figures below
        // reflect current values.
        CountriesController.getInstance().updateCountryArmy(country);
        CountriesController.getInstance().updateCountryResources(country);

        NumberHelp.set((OpenSansTextView) view.findViewById(R.id.squareText), country.getArea());
        NumberHelp.set((OpenSansTextView) view.findViewById(R.id.peopleText), country.getMainResources().getPopulation());
        // Power is shown as the military potential divided by ten with BigInteger integer
        // division, so 1234 displays as 123.
        NumberHelp.set((OpenSansTextView) view.findViewById(R.id.powerText), country.getMilitaryTotalPotential().divide(BigInteger.TEN));

        // The adapter receives the target country and the attackCost and attackTime views;
        // getCostGold, getArmy and getArmyInteger later read the player's selection from it.
        adapter = new ArmyUnitAdapter(
                getContext(),
                country,
                view.findViewById(R.id.attackCost),
                view.findViewById(R.id.attackTime),
                null,
                "default",
                true
        );
        sendArmyRecView.setAdapter(adapter);

        sendArmyRecView.setLayoutManager(new GridLayoutManager(getContext(), 1));

        // With more than two unit rows, the list is constrained between attackInfoContainer and
        // bottomDivider in place of its layout-file params.
        if (adapter.getItemCount() > 2) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.attackInfoContainer);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottomDivider);
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.bottomDivider);
            sendArmyRecView.setLayoutParams(layoutParams);
        }
        ((OpenSansTextView) view.findViewById(R.id.countryTitle))
                .setText(CountryConstants.namesId[countryId]);

        if (isPresentArmy) {
            setTextButton(R.string.title_present);
        } else {
            setTextButton(R.string.espionage_btn_title_send);
        }

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View clickedView) {
                // Re-fetched on every tap; if the id no longer resolves, an info event is shown
                // and the dialog stays open.
                Country c = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
                if (c == null) {
                    GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil()
                            .mes(GameEngineController.getString(R.string.trade_annexed_country_name)).get());
                    return;
                }

                // When noAlliance returns false it has already dismissed the dialog, so nothing
                // else happens.
                if (noAlliance()) {
                    // A gold cost of zero or less stops with the no-army message before any troop
                    // check.
                    if (adapter.getCostGold().compareTo(BigDecimal.ZERO) <= 0) {
                        GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                                .mes(R.string.staff_orders_no_army_error).get());
                        return;
                    } else {
                        boolean isEnoughTroops = true;

                        // Every unit type is checked, and any single type over stock fails the
                        // whole request. Stock is clamped at zero, so with a stock of -5, choosing
                        // 1 fails while choosing 0 passes.
                        for (int i = 0; i < ArmyUnitType.values().length; i++) {
                            ArmyUnitType armyUnitType = ArmyUnitType.values()[i];

                            // military: minimum value = 0, maximum value any
                            BigDecimal valueOfSpecificType = PlayerCountry.getInstance()
                                    .getArmyByTypeWithoutInv(armyUnitType).max(BigDecimal.ZERO);

                            if (new BigDecimal(adapter.getArmy().get(armyUnitType))
                                    .compareTo(valueOfSpecificType) > 0)
                                isEnoughTroops = false;
                        }

                        if (!isEnoughTroops) {
                            GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil()
                                    .mes(R.string.staff_orders_not_enough_army_error)
                                    .get());

                            // Rows are redrawn on the UI thread after a failed check, and the
                            // dialog stays open for another attempt.
                            GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());

                            return;
                        }
                        if (isPresentArmy) {
                            presentArmy();
                        } else {
                            sendTroops();
                        }

                        // Reached only after the chosen action has run, so every failure path
                        // above leaves the dialog open.
                        dismiss();
                    }
                }
            }
        });

        // Run once at setup so a dialog opened from a stale alliance message closes immediately;
        // the returned value is ignored here.
        noAlliance();
    }

    private void presentArmy() {
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        BigDecimal relationChanges = BigDecimal.ZERO;
        // Only unit types listed in the target country's own army units are transferred, and types
        // with a chosen count of zero or less are skipped.
        for (ArmyUnit next : country.getArmyUnits()) {
            ArmyUnitType type = next.getType();
            BigDecimal presentCount = new BigDecimal(adapter.getArmy().get(type));
            if (presentCount.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            playerCountry.decArmyUnitByType(type, presentCount);
            country.addArmyUnitByType(type, presentCount);
            // Relationship gain per type is count × mercenary gold cost / 1000, rounded half-up to
            // two decimals. For example, 50 units at a cost of 30 gives 1500 / 1000 = 1.50.
            relationChanges = relationChanges.add(presentCount
                    .multiply(new BigDecimal(ArmyUnitFactory.getMercenaryGoldCostForType(type)))
                    .divide(new BigDecimal(1000), 2, RoundingMode.HALF_UP));
        }

        country.setRelationship(country.getRelationship() + relationChanges.doubleValue());
        UpdatesListener.updateFrag(CountryInfoAllDialog.class);
        // Both the player and the target country are written back, since units were moved between
        // them.
        new PlayerCountryRepository().update(playerCountry);
        new CountryRepository().update(country);

        GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                .mes(R.string.description_present_army_done)
                .get());
    }

    private void sendTroops() {
        ResourceCostAdapter costAdapter = new ResourceCostAdapter(1);
        costAdapter.addResource(OtherResourceType.GOLD, adapter.getCostGold());
        // The dispatch and its confirmation event are inside the callback passed to
        // buyResourceOnGems together with the gold cost. The callback reads the adapter's
        // selection and countryId when it runs.
        GemsInstantController.getInstance().buyResourceOnGems(costAdapter, () -> {
            AlliedArmyController.getInstance().sendAlliedArmy(
                    adapter.getArmyInteger(),
                    PlayerCountry.getInstance().getId(),
                    countryId,
                    getTravelingDays(),
                    false);

            GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                    .mes(R.string.diplomacy_troops_dispatched_to_help_ally)
                    .get());
        });
    }

    private int getTravelingDays() {
        // Travel time starts from a coefficient based on the chosen army and is cut by a quarter
        // once MILITARY_FIVE_DOUBLE_TIME is finished; for example, 1.2 becomes 0.9.
        // CountryDistances then turns the coefficient into days for the adapter's country.
        double coefficient = InvasionController.getInstance().calculateInvasionTravelTimeCoefficient(adapter.getArmy());
        if (BigResearchController.getInstance().isFinish(BigResearchType.MILITARY_FIVE_DOUBLE_TIME)) {
            coefficient *= 0.75;
        }
        return CountryDistances.getDistancePlayer(adapter.getCountry().getId(), coefficient);
    }

    @Override
    public void onDestroy() {
        // Resumes the calendar paused in onCreateView.
        CalendarController.getInstance().resumeGame();
        super.onDestroy();
    }

    public boolean noAlliance(){
        // A request is treated as stale only when it came from a message and the
        // defensive-alliance flag for countryId is 0. The message is then marked obsolete, saved,
        // and pushed to the activity if it implements MessagesUpdated. A deleted message is
        // skipped, but the dialog still closes and false is returned.
        if (messageId != -1 && DiplomacyController.getInstance().getDiplomacyAsset(countryId).getHasDefensiveAlliance() == 0) {
            Message message = MessagesController.getInstance().getMessageById(messageId);
            //Check if message was deleted
            if (message != null){
                message.obsolete = true;
                new MessagesRepository().update(message);
                Context context = GameEngineController.getContext();
                if (context instanceof MessagesUpdated) {
                    ((MessagesUpdated) context).messageUpdated(message);
                }
            }

            dismiss();
            return false;
        }

        return true;
    }
}
