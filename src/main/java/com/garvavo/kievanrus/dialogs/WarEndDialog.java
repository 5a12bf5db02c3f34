/*
 * Shows the result screen after the player wins a war and carries out the player's choice of
 * retreat, annexation, plunder or close. The screen's data comes from the invasion controller's
 * current war-end record, and from a per-country record instead when GL 3.0 is unavailable.
 * onCreateView copies that record's ids into fields, fills the casualties list, emblems and gem
 * reward, and wires the four buttons. Each button clears the saved war-end record, resets the
 * shared dialog flags and dismisses. onDestroy then runs the follow-up work: it deletes the
 * country after an annexation and refreshes the activity's population and rating views.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.badlogic.gdx.Gdx;
import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.CountryDistances;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.adapters.WarCasualtiesAdapter;
import com.garvavo.kievanrus.controllers.AchievementController;
import com.garvavo.kievanrus.controllers.AlliedArmyController;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.MessagesController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.controllers3DBattle.GameController;
import com.garvavo.kievanrus.enums.AchievementType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.messages.WarWinMessage;
import com.garvavo.kievanrus.models.AlliedArmy;
import com.garvavo.kievanrus.models.Caravan;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DomesticResources;
import com.garvavo.kievanrus.models.FossilResources;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.MilitaryResources;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.WarEndDialogItem;
import com.garvavo.kievanrus.repository.DatabaseHelper;
import com.garvavo.kievanrus.repository.DatabaseRepositoryImpl;
import com.garvavo.kievanrus.repository.InvasionRepository;
import com.garvavo.kievanrus.repository.MessagesRepository;
import com.garvavo.kievanrus.updated.ArmyUnitUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

public class WarEndDialog extends BaseDialog {

    /**
     * War-end record this dialog was built from; its ids are copied into the fields below in
     * onCreateView.
     */
    private WarEndDialogItem warEndDialog;
    /**
     * Days the plunder caravan travels home; when zero or negative, the plunder handler replaces
     * it with the table distance from the player to the defeated country.
     */
    private int daysReturn;
    private int gemsCount;
    /**
     * Id of the linked war message; the code treats -1 as "no message" and skips message lookups
     * and updates for it.
     */
    private int messageId;
    private int countryId;
    private int invasionId;
    private Country country;
    private Context context;
    /**
     * Set only by a completed annexation, so that onDestroy deletes the defeated country once the
     * dialog is gone.
     */
    private boolean destroyCountry;
    private ImageView annexButtonView;
    private WarCasualtiesAdapter adapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base dialog may return no view; the dialog then closes itself at once and nothing
        // below runs.
        final View view = super.onCreateView(inflater, DialogImageType.MEGA_90, R.layout.dialog_war_end, false);
        if (view == null) {
            dismiss();
            return null;
        }

        UpdatesListener.close(CountryInfoAllDialog.class);

        warEndDialog = InvasionController.getInstance().getCurrentWarEnd();

        // Without GL 3.0 the battle result is stored per country and looked up by the country id
        // in the arguments; it overrides the current war end only when an entry exists. This local
        // countryId shadows the field, which is filled later from the record.
        if (!GameEngineController.isGL30 && getArguments() != null) {
            int countryId = BundleUtil.getCountyId(getArguments());
            WarEndDialogItem buf = InvasionController.getInstance().getNotGL30Battle().get(countryId);
            if (buf != null) {
                warEndDialog = buf;
            }
        }

        // Reached when neither source supplied a record; there is nothing to show, so the dialog
        // closes.
        if (warEndDialog == null) {
            dismiss();
            return null;
        }
        context = GameEngineController.getContext();
        Glide
                .with(context)
                .load(R.drawable.ic_war_end)
                .into(backgroundView);

        OpenSansButton closeDialog = (OpenSansButton) view.findViewById(R.id.closeDialog);
        messageId = warEndDialog.getMessageId();
        daysReturn = warEndDialog.getDaysReturn();
        gemsCount = warEndDialog.getGemsReward();
        countryId = warEndDialog.getCountryId();
        invasionId = warEndDialog.getInvasionId();
        // The invasion's entry in the invasion counter is keyed by its id as a string, so the int
        // is converted before removal; updateHashSet runs right after it.
        InvasionController.getInstance().getInvasionCount().remove(String.valueOf(invasionId));

        InvasionController.getInstance().updateHashSet();
        country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);

        Invasion invasion = InvasionController.getInstance().getInvasionById(warEndDialog.getInvasionId());
        // Either no invasion remains but a message is linked, or the invasion was launched by
        // another country. In both cases, if the message is a war-win message, only the close
        // button is offered and the annex, plunder and retreat block is hidden.
        if ((invasion == null && messageId != -1) || (invasion != null && invasion.getInvaderCountryId() != PlayerCountry.getInstance().getId())) {
            if (MessagesController.getInstance().getMessageById(messageId) instanceof WarWinMessage) {
                closeDialog.setVisibility(View.VISIBLE);
                view.findViewById(R.id.annexBlock).setVisibility(View.GONE);
            }
        }

        // All later steps, including the buttons' handlers, read this country, so the dialog stops
        // here when the id no longer resolves.
        if (country == null) {
            this.dismiss();
            return null;
        }

        if (context instanceof BaseActivity) {
            ((BaseActivity) context).destroyAnotherInstantDialog();
        }

        // Registering the dialog as the saved current dialog lets other code find it; every button
        // handler clears it again before dismissing.
        UpdatesListener.saveCurrentDialog = this;
        adapter = new WarCasualtiesAdapter(getContext(), warEndDialog);

        final RecyclerView rvCasualties = view.findViewById(R.id.casualtiesRecView);

        rvCasualties.setAdapter(adapter);
        // A grid with a span of one lays the casualties out as a single column.
        rvCasualties.setLayoutManager(new GridLayoutManager(getContext(), 1));
        adapter.notifyDataSetChanged();

        final OpenSansTextView attacker = (OpenSansTextView) view.findViewById(R.id.attacker);
        final OpenSansTextView defender = (OpenSansTextView) view.findViewById(R.id.defender);
        annexButtonView = (ImageView) view.findViewById(R.id.annexButton);
        ImageView plunderButton = (ImageView) view.findViewById(R.id.plunderButton);
        ImageView retreatButton = (ImageView) view.findViewById(R.id.retreatButton);
        OpenSansTextView gemsReward = (OpenSansTextView) view.findViewById(R.id.gemsReward);

        LinearLayout downLinear = (LinearLayout) view.findViewById(R.id.downLinear);

        // The gem footer appears only for a positive reward; zero or negative hides the whole
        // lower block.
        if (gemsCount > 0) {
            downLinear.setVisibility(View.VISIBLE);
            gemsReward.setText(String.format(Locale.US,"%s: %s",
                    GameEngineController.getString(R.string.gems_finds), NumberHelp.get(Integer.valueOf(gemsCount))));
        } else {
            downLinear.setVisibility(View.GONE);
        }

        View enemy = view.findViewById(R.id.enemyEmblem);
        ((ImageView) enemy.findViewById(R.id.iconParley)).setImageResource(R.drawable.ic_parley_defence_emblem);
        ((ImageView) enemy.findViewById(R.id.iconCountry)).setImageBitmap(ResByName.countryEmblemById(countryId));

        View player = view.findViewById(R.id.playerEmblem);
        ((ImageView) player.findViewById(R.id.iconCountry)).setImageBitmap(ResByName.countryEmblemById(PlayerCountry.getInstance().getId()));
        // Runs after countryId is set, because it looks the country up by that id to choose the
        // annex button's opacity.
        updateAnnexButton();

        attacker.setText(PlayerCountry.getInstance().getResByNameCountry());
        defender.setText(CountryConstants.namesId[countryId]);

        final ImageView defenderRedLine = (ImageView) view.findViewById(R.id.defenderRedLine);
        // The line count is known only after layout, so the rotation is posted to the view's
        // queue. A defender name on one line tilts the red line by -10 degrees, two lines by -15,
        // and three or more by -25.
        defender.post(() -> {
            if(defender.getLineCount() == 1) {
                defenderRedLine.setRotation(-10);
            } else if (defender.getLineCount() == 2) {
                defenderRedLine.setRotation(-15);
            } else {
                defenderRedLine.setRotation(-25);
            }
        });

        // The first-win achievement is applied only while its local counter is zero; the
        // battle-win counter is raised every time this dialog is created.
        if (AchievementController.getInstance().getLocalAchievements().getMilitaryFirstWin()== 0) {
            AchievementController.getInstance().applyAchievement(AchievementType.MILITARY_FIRST_WIN);
        }
        AchievementController.getInstance().countPlayerBattleWin();

        retreatButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                KievanLog.user("WarEndDialog -> clicked Retreat");
                // The invasion is fetched again on click, since it may have changed or gone since
                // the dialog opened; a country without sea access has the invasion's warships set
                // to zero.
                Invasion invasion = InvasionController.getInstance().getInvasionById(invasionId);
                if (invasion != null && !PlayerCountry.getInstance().isSeaAccess()) {
                    InvasionController.getInstance().setZeroWarship(invasion);
                }

                InvasionController.getInstance().removeWarEndDialog();
                UpdatesListener.saveCurrentDialog = null;
                InvasionController.getInstance().getNextSaveDialogTimeWar(false);
                GameEngineController.getInstance().isStartDialog = false;
                if (country != null) {
                    // Relations are reset only when no war with this country remains. The new
                    // value is a random number from randomBetween(0, 10) plus 5, for example 3
                    // becomes 8.
                    if (!InvasionController.getInstance().isPlayerInWarWithCountry(country.getId())) {
                        country.setRelationship(RandomHelper.randomBetween(0, 10) + 5);
                    }
                }
                dismiss();
            }
        });

        annexButtonView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                KievanLog.user("WarEndDialog -> clicked Annex");
                // When the meetings controller forbids annexations and the country is not
                // barbarian, the click only fires ANNEXED_DATA with a true flag and the dialog
                // stays open. Barbarian countries can be annexed either way.
                if (GameEngineController.getInstance().getMeetingsController().getNoAnnexations() && !GameEngineController.getInstance().getCountriesController().getCountryById(countryId).isBarbarian()) {
                    GameEngineController.onEvent(EventType.ANNEXED_DATA, new BundleUtil().bool(true).get());
                } else {
                    InvasionController.getInstance().removeWarEndDialog();
                    UpdatesListener.saveCurrentDialog = null;
                    // Annexation runs before destroyCountry is set, and the country itself is
                    // deleted only later in onDestroy, after the dialog is gone.
                    AnnexationController.getInstance().annexCountry(country, invasionId, messageId);
                    destroyCountry = true;
                    GameEngineController.getInstance().isStartDialog = false;

                    // After the annexation, every allied army still travelling to the player is
                    // checked against its target country, and its military action is cancelled
                    // when isArmyHaveEnoughTime is false.
                    List<AlliedArmy> alliedArmy = AlliedArmyController.getInstance().getAllAlliedArmyTravelingToPlayer();
                    if (alliedArmy.size() > 0) {
                        for (int i = 0; i < alliedArmy.size(); i++) {
                            if (!AlliedArmyController.getInstance().isArmyHaveEnoughTime(alliedArmy.get(i).getTargetCountryId())) {
                                AlliedArmyController.getInstance().cancelMilitaryAction(alliedArmy.get(i));
                            }
                        }
                    }
                    dismiss();
                }
            }
        });

        plunderButton.setOnClickListener(v -> {
            KievanLog.user("WarEndDialog -> clicked Plunder");
            // A stored return time of zero or less is replaced by the distance table entry indexed
            // by player id and then defeated country id.
            if (daysReturn <= 0) {
                daysReturn = CountryDistances.distances[PlayerCountry.getInstance().getId()][countryId];
            }

            // Plunder is worth a caravan only when at least one resource, military, fossil or
            // domestic, holds an amount of one or more. Once one is found, the !hasResources guard
            // stops the later loops at their first step.
            boolean hasResources = false;
            for (MilitaryBuildingType buildingTypeId : MilitaryBuildingType.values()) {
                if (country.getMilitaryResources().getAmountByType(buildingTypeId).compareTo(BigDecimal.ONE) >= 0) {
                    hasResources = true;
                    break;
                }
            }

            for (FossilBuildingType buildingTypeId : FossilBuildingType.values()) {
                if (!hasResources && country.getFossilResources().getAmountByType(buildingTypeId).compareTo(BigDecimal.ONE) >= 0) {
                    hasResources = true;
                    break;
                }
            }

            for (DomesticBuildingType buildingTypeId : DomesticBuildingType.values()) {
                if (!hasResources && country.getDomesticResources().getAmountByType(buildingTypeId).compareTo(BigDecimal.ONE) >= 0) {
                    hasResources = true;
                    break;
                }
            }


            // The caravan is created even when nothing is sent, so its id can still be written to
            // the message and the trophy event below.
            Caravan caravan = new Caravan(); // создание каравана для логистики
            if (hasResources) {
                caravan.setDaysLeft(daysReturn);
                caravan.setTotalDays(daysReturn);
                caravan.setIsTrade(0);
                caravan.setInvasionId(invasionId);
                caravan.setCountryId(PlayerCountry.getInstance().getId());
                // The caravan's resource objects are built from the country's current stocks
                // before those stocks are dropped. Changing this order would send an empty
                // caravan.
                caravan.setDomesticResources(new DomesticResources(country.getDomesticResources()));
                caravan.setFossilResources(new FossilResources(country.getFossilResources()));
                caravan.setMilitaryResources(new MilitaryResources(country.getMilitaryResources()));
                caravan.setBindToMessage(true);
                caravan.setReturnedShips(-1L);

                country.getDomesticResources().dropResources();
                country.getFossilResources().dropResources();
                country.getMilitaryResources().dropResources();

                // The country and each of its three resource groups are saved before the caravan
                // is sent, so the stored country matches its emptied stocks.
                DatabaseRepositoryImpl databaseRepository = new DatabaseRepositoryImpl();
                databaseRepository.update(country);
                databaseRepository.update(country.getDomesticResources());
                databaseRepository.update(country.getFossilResources());
                databaseRepository.update(country.getMilitaryResources());
                GameEngineController.getInstance().getCaravanController().sendCaravan(caravan);
            }

            // A linked war-win message records the caravan id and is marked as not an annexation.
            // It is saved through both DatabaseHelper and MessagesRepository.
            if (messageId != -1) {
                Message message = MessagesController.getInstance().getMessageById(messageId);
                if (message instanceof WarWinMessage) {
                    WarWinMessage warWinMessage = (WarWinMessage) message;
                    warWinMessage.caravanId = caravan.getCaravanId();
                    warWinMessage.isAnnexation = false;
                    DatabaseHelper.update(warWinMessage.getUpdateWarWin());
                    new MessagesRepository().update(warWinMessage);
                }
            }
            // The TROPHY event receives the caravan id, the final return days and a false
            // annexation flag, for example caravanId, 12 and false.
            Bundle bundle = new Bundle();
            bundle.putInt("caravanId", caravan.getCaravanId());
            bundle.putInt("daysReturn", daysReturn);
            bundle.putBoolean("annexation", false);
            GameEngineController.onEvent(EventType.TROPHY, bundle);
            // This repeats the retreat handling: warships are zeroed for a player without sea
            // access, and relations are reset when no war with the country remains.
            Invasion plunderInvasion = InvasionController.getInstance().getInvasionById(invasionId);
            if (plunderInvasion != null && !PlayerCountry.getInstance().isSeaAccess()) {
                InvasionController.getInstance().setZeroWarship(plunderInvasion);
            }
            if (country != null) {
                if (!InvasionController.getInstance().isPlayerInWarWithCountry(country.getId())) {
                    country.setRelationship(RandomHelper.randomBetween(0, 10) + 5);
                }
            }
            InvasionController.getInstance().removeWarEndDialog();
            UpdatesListener.saveCurrentDialog = null;
            GameEngineController.getInstance().isStartDialog = false;
            dismiss();
        });

        closeDialog.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                KievanLog.user("WarEndDialog -> clicked CloseButton");
                // Closing resets relations in the same way as retreat. It also refreshes the map
                // movement dialog through the calendar controller before the dialog closes.
                if (country != null) {
                    if (!InvasionController.getInstance().isPlayerInWarWithCountry(country.getId())) {
                        country.setRelationship(RandomHelper.randomBetween(0, 10) + 5);
                    }
                }
                InvasionController.getInstance().removeWarEndDialog();
                UpdatesListener.saveCurrentDialog = null;
                InvasionController.getInstance().getNextSaveDialogTimeWar(false);
                CalendarController.getInstance().updateMovementOnMapDialog();
                GameEngineController.getInstance().isStartDialog = false;
                dismiss();
            }
        });

        // Once the result is shown, a 3D battle controller that is not in auto mode is torn down.
        // It is disposed first unless the shared preference "isDispose" is already true, and the
        // static GL 3.0 handle is then cleared.
        if (GameController.ourInstance() != null && !GameController.ourInstance().isAuto) {
            if (!GameEngineController.getShared().getBoolean("isDispose", false)) {
                GameController.ourInstance().dispose();
            }
            GameController.ourInstance().deleteGameController();
            Gdx.gl30 = null;
        }
        return view;
    }

    /**
     * Dims the annex button to 0.7 opacity under the same rule its click handler uses to block
     * annexation: annexations forbidden and the country not barbarian. Otherwise the button is
     * fully opaque.
     */
    public void updateAnnexButton() {
        if (GameEngineController.getInstance().getMeetingsController().getNoAnnexations() && !GameEngineController.getInstance().getCountriesController().getCountryById(countryId).isBarbarian()) {
            annexButtonView.setAlpha(0.7f);
        } else {
            annexButtonView.setAlpha(1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment manager comes from the engine's context, cast to BaseActivity, rather than
        // from this dialog's own host.
        FragmentManager fragmentManager = ((BaseActivity)GameEngineController.getContext()).getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();

        // Any other war-end dialog for the same invasion is a duplicate. Each one found is
        // dismissed and the game is resumed, so only the dialog being resumed stays open.
        for (Fragment fragment : fragments) {
            if (fragment instanceof WarEndDialog && fragment != this) {
                if (((WarEndDialog) fragment).getInvasionId() == invasionId) {
                    KievanLog.main("WarEndDialog -> onResume() - close duplicate dialog");
                    CalendarController.getInstance().resumeGame();
                    ((WarEndDialog) fragment).dismiss();
                }
            }
        }
    }

    /**
     * Deletes the invasion only when it targets this dialog's country. It removes the invasion
     * from storage, from the controller's list and from the map's movements, then closes the
     * dialog either way.
     */
    public void removeInvasionAnnex() {
        Invasion invasion = InvasionController.getInstance().getInvasionById(invasionId);
        if (invasion != null && invasion.getTargetCountryId() == country.getId()) {
            InvasionRepository invasionRepository = new InvasionRepository();
            invasionRepository.deleteInTransaction(invasion);
            InvasionController.getInstance().getInvasions().remove(invasion);
            GameEngineController.getInstance().getMapController().deleteMovement(invasion.getInvasionId(), invasion.getMilitaryAction());
        }
        dismiss();
    }

    @Override
    public void onDestroy() {
        // Clears the activity's noRestoreBattle flag and removes this invasion's entry from the
        // non-GL 3.0 battle map, using the invasion id boxed as an Integer.
        Map3DActivity.noRestoreBattle = false;
        InvasionController.getInstance().getNotGL30Battle().remove(Integer.valueOf(invasionId));
        // The country is deleted here only after a completed annexation; mission availability is
        // then recomputed with a null argument.
        if (destroyCountry) {
            // annex
            GameEngineController.getInstance().getCountriesController().deleteCountry(countryId);
            MissionsController.getInstance().updateAllMissionsAvailability(null);
        }

        // The population and rating views are refreshed only when the engine context is a
        // BaseActivity, and listeners for army unit updates are notified before the base class
        // finishes destruction.
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).populationChanged();
            ((BaseActivity) context).updateRatingUI();
        }

        UpdatesListener.update(ArmyUnitUpdated.class);
        super.onDestroy();
    }

    /**
     * onResume uses this to match duplicate dialogs for the same invasion.
     */
    public int getInvasionId() {
        return invasionId;
    }

    public int getCountryId() {
        return countryId;
    }

}
