/*
 * Decides which dialog or screen event to raise when the player tries to build an embassy in,
 * attack or sabotage another country. Each method checks game state from the controllers in a
 * fixed order, and each outcome posts one EventType with a Bundle built by BundleUtil to
 * GameEngineController.onEvent, except the early returns for an unknown country. Confirm actions
 * are stored with StorageListener.put and carried in the bundle. The confirm of firstBuildEmbassy
 * leads into buildEmbassy.
 */
package com.garvavo.kievanrus.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.DraftActivity;
import com.garvavo.kievanrus.activities.MainActivity;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.SaboteurController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.StackElement;

import java.math.BigDecimal;

public class ShowDialogs {

    public static void firstBuildEmbassy(final int countryId) {
        // Being at war shows only a war notice, unless the additional tutorial has started, in
        // which case the embassy prompt is shown even during war.
        if (InvasionController.getInstance().isPlayerInWarWithCountry(countryId) &&
            !InteractiveController.getInstance().isAdditionalTutorialStarted()) {
            Bundle bundle = new BundleUtil()
                    .res(R.drawable.bg_diplomat)
                    .mes(R.string.dialog_we_are_at_war)
                    .get();
            GameEngineController.onEvent(EventType.BASE_INFO, bundle);
        } else {
            Country country = CountriesController.getInstance().getCountryById(countryId);
            if (country == null) {
                return;
            }
            Bundle bundle = new BundleUtil()
                    .res(R.drawable.bg_diplomat)
                    .mes(R.string.map_build_embassy_first)
                    .no(R.string.war_end_dialog_btn_title_dismiss)
                    .yes(R.string.build)
                    .confirm(StorageListener.put(() -> ShowDialogs.buildEmbassy(country)))
                    .get();
            GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY, bundle);
        }
    }

    public static void buildEmbassy(final Country country) {
        int id = country.getId();

        DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(id);
        // An angry country whose parley end date is still after the current date blocks everything
        // else below.
        if (diplomacyAssets.isAngryCountry() &&
                diplomacyAssets.getEndDayParley().after(CalendarController.getInstance().getCurrentDateTime())) {
            Bundle bundle = new BundleUtil()
                    .id(id)
                    .get();
            GameEngineController.onEvent(EventType.PARLEY_NO_INVADERS, bundle);
            return;
        }

        // Relationship is compared after rounding: 19 shows the raise-level dialog, whose confirm
        // posts SEND_HELP for this id, while 20 passes on.
        if (country.getRoundedRelationship() < 20) {
            Bundle bundle = new BundleUtil()
                    .mes(R.string.parley_raise_level)
                    .no(R.string.war_end_dialog_btn_title_dismiss)
                    .yes(R.string.title_improve_relationship)
                    .mesTwo(GameEngineController.getString(R.string.parley_min_level) + " " + GameEngineController.getString(R.string.diplomacy_relation_tensity)+ " (20)")
                    .confirm(StorageListener.put(() -> GameEngineController.onEvent(EventType.SEND_HELP, new BundleUtil().id(id).get())))
                    .get();
            GameEngineController.onEvent(EventType.DIPLOMACY_CONFIRM_DIALOG, bundle);
        } else if (diplomacyAssets.getHasEmbassy() == 1 && diplomacyAssets.getEmbassyBuildDays() > 0) {
            Bundle bundle = new BundleUtil().type(MilitaryActionType.DIPLOMACY_ACTIVITY.name()).id(id).get();
            GameEngineController.onEvent(EventType.INSTANT_BUILD, bundle);
        } else {
            Bundle bundle = new BundleUtil().id(id).get();
            GameEngineController.onEvent(EventType.DIPLOMACY_EMBASSY, bundle);
        }
    }

    public static void attackCountry(final int countryId) {
        // All three extras default to -1 and are still written into the bundle.
        attackCountry(countryId, -1, -1, -1);
    }

    public static void attackCountry(final int countryId, int messageId, int diplomacyEventCountryId, int foreignOfferGems) {
        Country country = CountriesController.getInstance().getCountryById(countryId);
        if (country == null) {
            return;
        }

        Bundle bundle = new BundleUtil().id(countryId).get();
        DiplomacyAssets diplomacyAsset = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
        // An active treaty term with no request days pending shows the treaty-break dialog. This
        // check runs before the army check, so it wins even with no army.
        if (diplomacyAsset.getPeaceTreatyTerm() > 0 && diplomacyAsset.getPeaceTreatyRequestDays() == 0) {
            GameEngineController.onEvent(EventType.DIPLOMACY_TREATY_BREAK, bundle);
            return;
        }

        BigDecimal armyAvailable;
        // Which army count is used depends on whether the target country has sea access.
        if (country.isSeaAccess()) {
            armyAvailable = PlayerCountry.getInstance().getArmyCountWithoutInv();
        } else {
            armyAvailable = PlayerCountry.getInstance().getArmyCountWithoutInvAndSea();
        }

        // compareTo is used because BigDecimal.equals also compares scale, so 0.00 would not equal
        // ZERO under equals.
        if (armyAvailable.compareTo(BigDecimal.ZERO) == 0) {
            Bundle bundleMesNegTv = new BundleUtil()
                    .mes(R.string.description_there_are_no_military_units)
                    .no(R.string.war_end_dialog_btn_title_dismiss)
                    .yes(R.string.hire)
                    .confirm(StorageListener.put(()-> {
                        // Confirm opens the draft screen, records it on the activity stack, and
                        // finishes the current screen unless it is MainActivity. Any other context
                        // is cast to BaseActivity.
                        Context context = GameEngineController.getContext();
                        context.startActivity(new Intent(context, DraftActivity.class));
                        GameEngineController.addActivity(new StackElement(DraftActivity.class));
                        if (!(context instanceof MainActivity)) {
                            ((BaseActivity) context).finish();
                        }
                    })).get();
            GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY, bundleMesNegTv);
            return;
        }
        // The attack tutorial flag is raised before the attack event is posted, and only while the
        // stored preference is still false.
        boolean attackTutorialFinished = GameEngineController.getShared().getBoolean("AttackTutorialFinished", false);
        if (!attackTutorialFinished) {
            InteractiveController.getInstance().attackTutorialStarted = true;
        }

        // The extras are added to the same bundle that already carries the id.
        bundle.putInt("diplomacyEventCountryId", diplomacyEventCountryId);
        bundle.putInt("foreignOfferGems", foreignOfferGems);
        bundle.putInt("messageId", messageId);
        GameEngineController.onEvent(EventType.ATTACK_COUNTRY, bundle);
    }

    public static void sabotageCountry(final int countryId) {
        Country country = CountriesController.getInstance().getCountryById(countryId);
        if (country == null) {
            return;
        }
        Bundle bundle = new BundleUtil().id(countryId).get();
        DiplomacyAssets diplomacyAsset = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
        // Uses the same treaty condition as attackCountry. Unlike attackCountry, a sabotage needs
        // no army check.
        if (diplomacyAsset.getPeaceTreatyTerm() > 0 && diplomacyAsset.getPeaceTreatyRequestDays() == 0) {
            GameEngineController.onEvent(EventType.DIPLOMACY_TREATY_BREAK, bundle);
        } else {
            int cooldownTime = SaboteurController.getInstance().getCooldownTime(countryId);
            // A positive cooldown shows only sabotage info. Otherwise the spy-sabotage event is
            // posted with isSpy set to false.
            if (cooldownTime > 0) {
                GameEngineController.onEvent(EventType.SABOTAGE_INFO, bundle);
            } else {
                bundle.putBoolean("isSpy", false);
                GameEngineController.onEvent(EventType.SPY_SABOTAGE, bundle);
            }
        }
    }
}
