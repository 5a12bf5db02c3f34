/*
 * Keeps one process-wide registry of dialogs, fragments, activities and listener objects, and
 * sends events to them by class token. Objects join with add and leave with remove. Every
 * dispatcher walks the list under the list's own lock, and for each element it runs at most one
 * branch: the one whose class token equals the argument and whose type the element has. The update
 * overloads target callback interfaces, the updateFrag overloads target concrete screens, and
 * close dismisses dialogs of one type; any extra arguments are cast to the type the receiver
 * takes. closeDefeatDialog and getShowSell only inspect which dialogs are registered, and the
 * remaining static methods skip the registry and forward to the BaseActivity returned by
 * GameEngineController.getContext().
 */
package com.garvavo.kievanrus.utils;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.ads.consent.ConsentStatus;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.CountriesActivity;
import com.garvavo.kievanrus.activities.DraftActivity;
import com.garvavo.kievanrus.activities.MainActivity;
import com.garvavo.kievanrus.activities.MilitaryCampaignsActivity;
import com.garvavo.kievanrus.activities.PartyActivity;
import com.garvavo.kievanrus.activities.UserSettingsActivity;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.dialogs.AnnexedCountryDialog;
import com.garvavo.kievanrus.dialogs.BaseConfirmationMilitaryDialog;
import com.garvavo.kievanrus.dialogs.ConfirmationDiplomacyDialog;
import com.garvavo.kievanrus.dialogs.CountryInfoAllDialog;
import com.garvavo.kievanrus.dialogs.DesertionDialog;
import com.garvavo.kievanrus.dialogs.DiplomacyEmbassyDialog;
import com.garvavo.kievanrus.dialogs.GameOverDialog;
import com.garvavo.kievanrus.dialogs.InstantBuildDialog;
import com.garvavo.kievanrus.dialogs.LawsInfoDialog;
import com.garvavo.kievanrus.dialogs.MovementOnMapDialog;
import com.garvavo.kievanrus.dialogs.NotResourceDialog;
import com.garvavo.kievanrus.dialogs.OfficersRankSelectionDialog;
import com.garvavo.kievanrus.dialogs.SellOutInfoDialog;
import com.garvavo.kievanrus.dialogs.StartWar3dDialog;
import com.garvavo.kievanrus.dialogs.StatisticInfoDialog;
import com.garvavo.kievanrus.dialogs.TradeAgreementDialog;
import com.garvavo.kievanrus.dialogs.TradeDealBuySellDialog;
import com.garvavo.kievanrus.dialogs.WarEndDialog;
import com.garvavo.kievanrus.dialogs.WarEndLoseDialog;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.CampaignItemType;
import com.garvavo.kievanrus.enums.MapFilterType;
import com.garvavo.kievanrus.enums.OfficerType;
import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.fragments.BigResearchFragment;
import com.garvavo.kievanrus.fragments.DraftBuildFragment;
import com.garvavo.kievanrus.fragments.DraftDrillFragment;
import com.garvavo.kievanrus.fragments.InAppShopGemsFragment;
import com.garvavo.kievanrus.fragments.InAppShopPremiumFragment;
import com.garvavo.kievanrus.fragments.MapFragment;
import com.garvavo.kievanrus.fragments.MissionResearchFragment;
import com.garvavo.kievanrus.fragments.OfficersFragment;
import com.garvavo.kievanrus.fragments.ProductionDomesticFragment;
import com.garvavo.kievanrus.fragments.ProductionFossilFragment;
import com.garvavo.kievanrus.fragments.ProductionStorageFragment;
import com.garvavo.kievanrus.fragments.ReligionManageFragment;
import com.garvavo.kievanrus.fragments.ReligionMissionaryFragment;
import com.garvavo.kievanrus.interfaces.ColonyUpdated;
import com.garvavo.kievanrus.interfaces.InvasionFinishUpdated;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.interfaces.ParleyWarUpdated;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.Officer;
import com.garvavo.kievanrus.updated.AnnexedCountryUpdated;
import com.garvavo.kievanrus.updated.ArmyUnitUpdated;
import com.garvavo.kievanrus.updated.BigResearchUpdated;
import com.garvavo.kievanrus.updated.BuildCancelClicked;
import com.garvavo.kievanrus.updated.BuildClicked;
import com.garvavo.kievanrus.updated.BuildDismissClicked;
import com.garvavo.kievanrus.updated.BuildInstantClicked;
import com.garvavo.kievanrus.updated.CountryAnnexed;
import com.garvavo.kievanrus.updated.CountryDeleted;
import com.garvavo.kievanrus.updated.HighscoreDisconnect;
import com.garvavo.kievanrus.updated.LawsUpdated;
import com.garvavo.kievanrus.updated.LoadingProgressUpdated;
import com.garvavo.kievanrus.updated.MeetingsUpdated;
import com.garvavo.kievanrus.updated.MessagesUpdated;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.updated.NewspaperUpdated;
import com.garvavo.kievanrus.updated.PlayerCountryNameUpdated;
import com.garvavo.kievanrus.updated.PopulationUpdated;
import com.garvavo.kievanrus.updated.PurchasesUpdated;
import com.garvavo.kievanrus.updated.RelationsUpdated;
import com.garvavo.kievanrus.updated.SignInUpdated;
import com.garvavo.kievanrus.updated.TradeDealsUpdated;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Suppresses the unchecked warnings raised when raw ArrayList and List values are cast and handed
 * to the CountryAnnexed and MessagesUpdated callbacks in update(Class, Object).
 */
@SuppressWarnings("unchecked")
public class UpdatesListener {

    /**
     * Holds every registered receiver in insertion order as a plain Object. The list itself is the
     * lock: every method that reads or changes it synchronizes on it, so a dispatch never
     * interleaves with an add or remove on another thread. The lock is reentrant and dispatch
     * iterates with a for-each loop, so a callback that calls add or remove on the same thread
     * during a dispatch changes the list under a live iterator, which ArrayList reports with
     * ConcurrentModificationException.
     */
    private static final ArrayList<Object> interfaceUpdated = new ArrayList<>();
    /**
     * Shared slot for one dialog, starting null; it sits outside the registry and is not guarded
     * by the registry's lock.
     */
    public static DialogFragment saveCurrentDialog = null;

    /**
     * Duplicates are kept, so an object added twice is notified twice per matching dispatch until
     * it is removed twice. A null entry is stored but never passes any instanceof check, so it
     * receives nothing.
     */
    public static void add(Object t) {
        synchronized (interfaceUpdated) {
            interfaceUpdated.add(t);
        }
    }

    /**
     * Removes by equals and takes out only the first occurrence; removing an object that was never
     * added leaves the list unchanged.
     */
    public static void remove(Object t) {
        synchronized (interfaceUpdated) {
            interfaceUpdated.remove(t);
        }
    }

    // dismiss every registered dialog
    public static void closeDialog() {

        // The lock is held for the whole pass, so other threads cannot add or remove while dialogs
        // are being dismissed; entries that are not DialogFragments are skipped.
        synchronized (interfaceUpdated) {
            for (Object i : interfaceUpdated) {
                if (i instanceof DialogFragment) {
                    ((DialogFragment) i).dismiss();
                }
            }
        }
    }


    /**
     * Only reports whether any GameOverDialog is registered and returns at the first one found;
     * nothing is dismissed, and an empty registry yields false.
     */
    public static boolean closeDefeatDialog() {

        synchronized (interfaceUpdated) {
            for (Object i : interfaceUpdated) {
                if (i instanceof GameOverDialog) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Dismisses every registered dialog of the requested type. The token is compared by identity
     * while the element uses instanceof, so close(WarEndDialog.class) also reaches subclasses of
     * WarEndDialog, but passing a subclass token matches no branch and does nothing.
     * HighscoreDisconnect is the one case that is told to disconnect instead of being dismissed.
     */
    public static void close(Class<?> interfaceName) {

        synchronized (interfaceUpdated) {
            for (Object i : interfaceUpdated) {
                // For a fixed token only the branch naming that class can pass its first test, so
                // each element triggers at most one action.
                if (interfaceName == SellOutInfoDialog.class && i instanceof SellOutInfoDialog) {
                    ((SellOutInfoDialog) i).dismiss();
                } else if (interfaceName == HighscoreDisconnect.class && i instanceof HighscoreDisconnect) {
                    ((HighscoreDisconnect) i).highscoreDisconnect();
                } else if (interfaceName == InstantBuildDialog.class && i instanceof InstantBuildDialog) {
                    ((InstantBuildDialog) i).dismiss();
                } else if (interfaceName == NotResourceDialog.class && i instanceof NotResourceDialog) {
                    ((NotResourceDialog) i).dismiss();
                } else if (interfaceName == ConfirmationDiplomacyDialog.class && i instanceof ConfirmationDiplomacyDialog) {
                    ((ConfirmationDiplomacyDialog) i).dismiss();
                } else if (interfaceName == CountryInfoAllDialog.class && i instanceof CountryInfoAllDialog) {
                    ((CountryInfoAllDialog) i).dismiss();
                } else if (interfaceName == OfficersRankSelectionDialog.class && i instanceof OfficersRankSelectionDialog) {
                    ((OfficersRankSelectionDialog) i).dismiss();
                } else if (interfaceName == DesertionDialog.class && i instanceof DesertionDialog) {
                    ((DesertionDialog) i).dismiss();
                } else if (interfaceName == DiplomacyEmbassyDialog.class && i instanceof DiplomacyEmbassyDialog) {
                    ((DiplomacyEmbassyDialog) i).dismiss();
                } else if (interfaceName == TradeAgreementDialog.class && i instanceof TradeAgreementDialog) {
                    ((TradeAgreementDialog) i).dismiss();
                } else if (interfaceName == BaseConfirmationMilitaryDialog.class && i instanceof BaseConfirmationMilitaryDialog) {
                    ((BaseConfirmationMilitaryDialog) i).dismiss();
                } else if (interfaceName == WarEndLoseDialog.class && i instanceof WarEndLoseDialog) {
                    ((WarEndLoseDialog) i).dismiss();
                } else if (interfaceName == WarEndDialog.class && i instanceof WarEndDialog) {
                    ((WarEndDialog) i).dismiss();
                }
            }
        }
    }

    /**
     * Sends a no-argument refresh to every registered screen of the given concrete class, in
     * registration order. Each class maps to its own method; for example, DraftActivity.class
     * leads to tabDelayedReset and MainActivity.class to desertionUpdated. A token not listed here
     * is silently ignored.
     */
    public static void updateFrag(Class<?> interfaceName) {

        synchronized (interfaceUpdated) {
            for (Object i : interfaceUpdated) {
                // Receivers run while the registry lock is held, so a slow refresh blocks every
                // other thread that registers, unregisters or dispatches until it returns.
                if (interfaceName == DraftBuildFragment.class && i instanceof DraftBuildFragment) {
                    ((DraftBuildFragment) i).draftBuildUpdate();
                }else if (interfaceName == DraftDrillFragment.class && i instanceof DraftDrillFragment) {
                    ((DraftDrillFragment) i).armyUnitLevelUpdated();
                }else if (interfaceName == BigResearchFragment.class && i instanceof BigResearchFragment) {
                    ((BigResearchFragment) i).researchDayChange();
                }else if (interfaceName == CountryInfoAllDialog.class && i instanceof CountryInfoAllDialog) {
                    ((CountryInfoAllDialog) i).countryInfoUpdated();
                }else if (interfaceName == MainActivity.class && i instanceof MainActivity) {
                    ((MainActivity) i).desertionUpdated();
                }else if (interfaceName == ProductionFossilFragment.class && i instanceof ProductionFossilFragment) {
                    ((ProductionFossilFragment) i).fossilResourcesUpdated();
                }else if (interfaceName == ProductionDomesticFragment.class && i instanceof ProductionDomesticFragment) {
                    ((ProductionDomesticFragment) i).domesticResourcesUpdated();
                }else if (interfaceName == ProductionStorageFragment.class && i instanceof ProductionStorageFragment) {
                    ((ProductionStorageFragment) i).storageUpdated();
                }else if (interfaceName == MissionResearchFragment.class && i instanceof MissionResearchFragment) {
                    ((MissionResearchFragment) i).researchLevelUpdated();
                }else if (interfaceName == PartyActivity.class && i instanceof PartyActivity) {
                    ((PartyActivity) i).partyUpdated();
                }else if (interfaceName == ReligionManageFragment.class && i instanceof ReligionManageFragment) {
                    ((ReligionManageFragment) i).religionUpdated();
                }else if (interfaceName == CountriesActivity.class && i instanceof CountriesActivity) {
                    ((CountriesActivity) i).updateCountriesSortAdapter();
                }else if (interfaceName == ReligionMissionaryFragment.class && i instanceof ReligionMissionaryFragment) {
                    ((ReligionMissionaryFragment) i).religionUpdated();
                }else if (interfaceName == DraftActivity.class && i instanceof DraftActivity) {
                    ((DraftActivity) i).tabDelayedReset();
                }else if (interfaceName == TradeDealBuySellDialog.class && i instanceof TradeDealBuySellDialog) {
                    ((TradeDealBuySellDialog) i).selectedBestCountryUpdated();
                }else if (interfaceName == MilitaryCampaignsActivity.class && i instanceof MilitaryCampaignsActivity) {
                    ((MilitaryCampaignsActivity) i).updateForChangeCountAction();
                }else if (interfaceName == WarEndDialog.class && i instanceof WarEndDialog) {
                    ((WarEndDialog) i).updateAnnexButton();
                }else if (interfaceName == AnnexedCountryDialog.class && i instanceof AnnexedCountryDialog) {
                    ((AnnexedCountryDialog) i).configureHelpContainer();
                }else if (interfaceName == InAppShopGemsFragment.class && i instanceof InAppShopGemsFragment) {
                    ((InAppShopGemsFragment) i).onSubStateChanges();
                }else if (interfaceName == InAppShopPremiumFragment.class && i instanceof InAppShopPremiumFragment) {
                    ((InAppShopPremiumFragment) i).onSubStateChanges();
                }
            }
        }
    }

    /**
     * Same dispatch as the no-argument form, but the payload t is cast to the parameter type of
     * the chosen receiver. The cast runs only when a matching receiver is registered. A wrong
     * type, such as a Long for CountryInfoAllDialog, which expects Integer, therefore throws
     * ClassCastException only then and passes silently when no such receiver exists. A null
     * payload passes every cast.
     */
    public static void updateFrag(Class<?> interfaceName, Object t) {

        synchronized (interfaceUpdated) {
            for (Object i : interfaceUpdated) {

                // Example: updateFrag(MapFragment.class, filter) with one MapFragment registered
                // casts filter to MapFilterType and calls filterChanged once. CountryInfoAllDialog
                // here reaches the Integer overload of countryInfoUpdated, not the no-argument one
                // used by updateFrag(Class).
                if (interfaceName == MilitaryCampaignsActivity.class && i instanceof MilitaryCampaignsActivity) {
                    ((MilitaryCampaignsActivity) i).campaignItemChanged((CampaignItemType) t);
                } else if (interfaceName == CountryInfoAllDialog.class && i instanceof CountryInfoAllDialog) {
                    ((CountryInfoAllDialog) i).countryInfoUpdated((Integer) t);
                } else if (interfaceName == OfficersFragment.class && i instanceof OfficersFragment) {
                    ((OfficersFragment) i).officerPurchased((OfficerType) t);
                } else if (interfaceName == UserSettingsActivity.class && i instanceof UserSettingsActivity) {
                    ((UserSettingsActivity) i).onConsentChanged((ConsentStatus) t);
                } else if (interfaceName == MapFragment.class && i instanceof MapFragment) {
                    ((MapFragment) i).filterChanged((MapFilterType) t);
                } else if (interfaceName == MovementOnMapDialog.class && i instanceof MovementOnMapDialog) {
                    ((MovementOnMapDialog) i).onDayChanged((Date) t);
                } else if (interfaceName == ReligionManageFragment.class && i instanceof ReligionManageFragment) {
                    ((ReligionManageFragment) i).religionChosen((ReligionType) t);
                } else if (interfaceName == AnnexedCountryDialog.class && i instanceof AnnexedCountryDialog) {
                    ((AnnexedCountryDialog) i).tensityUpdated((Integer) t);
                } else if (interfaceName == InAppShopGemsFragment.class && i instanceof InAppShopGemsFragment) {
                    ((InAppShopGemsFragment) i).onTimeUpdated();
                } else if (interfaceName == LawsInfoDialog.class && i instanceof LawsInfoDialog) {
                    ((LawsInfoDialog) i).refresh((String) t);
                } else if (interfaceName == StatisticInfoDialog.class && i instanceof StatisticInfoDialog) {
                    ((StatisticInfoDialog) i).statisticDialogUpdate((Bundle) t);
                }
            }
        }
    }


    /**
     * Two-payload form with a single route: both values must be Officer instances, passed in order
     * to officerRankClicked of each registered OfficersFragment; any other token does nothing.
     */
    public static void updateFrag(Class<?> interfaceName, Object t1, Object t2) {

        synchronized (interfaceUpdated) {
            for (Object i : interfaceUpdated) {
                if (interfaceName == OfficersFragment.class && i instanceof OfficersFragment) {
                    ((OfficersFragment) i).officerRankClicked((Officer) t1, (Officer) t2);
                }
            }
        }
    }

    /**
     * Returns false as soon as a StartWar3dDialog, WarEndDialog, WarEndLoseDialog or
     * SellOutInfoDialog is found in the registry, and true otherwise, including when the registry
     * is empty.
     */
    public static boolean getShowSell() {

        synchronized (interfaceUpdated) {
            for (Object i : interfaceUpdated) {
                if (i instanceof StartWar3dDialog || i instanceof WarEndDialog || i instanceof WarEndLoseDialog || i instanceof SellOutInfoDialog) {
                    return false;
                }
            }
        }
        // Reached only after the whole list was scanned without finding one of the four dialog
        // types.
        return true;
    }

    /**
     * Sends a no-argument event to every registrant that implements the callback interface named
     * by the token, in registration order. Some interfaces have richer overloads below. For
     * RelationsUpdated.class this form calls relationsUpdated(), the one-payload form calls
     * relationsUpdated(Integer), and the two-payload form calls relationUpdated(Integer, Double).
     * For LoadingProgressUpdated this form calls dataLoaded, while the payload form calls
     * loadingProgress. Passing an implementing class instead of the interface matches nothing.
     */
    public static void update(Class<?> interfaceName) {

        synchronized (interfaceUpdated) {
            for (Object i : interfaceUpdated) {
                // One object may implement several of these interfaces and so receive different
                // events, but a single call still fires only the branch for the given token.
                if (interfaceName == MeetingsUpdated.class && i instanceof MeetingsUpdated) {
                    ((MeetingsUpdated) i).onMeetingsUpdated();
                } else if (interfaceName == PlayerCountryNameUpdated.class && i instanceof PlayerCountryNameUpdated) {
                    ((PlayerCountryNameUpdated) i).playerCountryNameUpdated();
                } else if (interfaceName == PurchasesUpdated.class && i instanceof PurchasesUpdated) {
                    ((PurchasesUpdated) i).onPurchasesUpdated();
                } else if (interfaceName == PopulationUpdated.class && i instanceof PopulationUpdated) {
                    ((PopulationUpdated) i).populationChanged();
                } else if (interfaceName == MilitaryActionsUpdated.class && i instanceof MilitaryActionsUpdated) {
                    ((MilitaryActionsUpdated) i).militaryActionsUpdated();
                } else if (interfaceName == RelationsUpdated.class && i instanceof RelationsUpdated) {
                    ((RelationsUpdated) i).relationsUpdated();
                } else if (interfaceName == AnnexedCountryUpdated.class && i instanceof AnnexedCountryUpdated) {
                    ((AnnexedCountryUpdated) i).countryUpdated();
                } else if (interfaceName == ArmyUnitUpdated.class && i instanceof ArmyUnitUpdated) {
                    ((ArmyUnitUpdated) i).armyUnitUpdated();
                } else if (interfaceName == SignInUpdated.class && i instanceof SignInUpdated) {
                    ((SignInUpdated) i).signInUpdated();
                } else if (interfaceName == LawsUpdated.class && i instanceof LawsUpdated) {
                    ((LawsUpdated) i).lawsUpdated();
                } else if (interfaceName == TradeDealsUpdated.class && i instanceof TradeDealsUpdated) {
                    ((TradeDealsUpdated) i).tradeDealsUpdated();
                } else if (interfaceName == NewspaperUpdated.class && i instanceof NewspaperUpdated) {
                    ((NewspaperUpdated) i).onNewspaperUpdated();
                } else if (interfaceName == ParleyWarUpdated.class && i instanceof ParleyWarUpdated) {
                    ((ParleyWarUpdated) i).parleyWarUpdated();
                } else if (interfaceName == ColonyUpdated.class && i instanceof ColonyUpdated) {
                    ((ColonyUpdated) i).playerColonyUpdate();
                } else if (interfaceName == LoadingProgressUpdated.class && i instanceof LoadingProgressUpdated) {
                    ((LoadingProgressUpdated) i).dataLoaded();
                }
            }
        }
    }

    /**
     * One-payload event dispatch. The payload is cast to what the target callback takes: a Date
     * for OnDayChanged, an Integer for CountryDeleted and the four Build click interfaces, a raw
     * ArrayList for CountryAnnexed and a raw List for MessagesUpdated. As with updateFrag, a
     * mismatched type fails with ClassCastException only when a matching registrant exists.
     */
    public static void update(Class<?> interfaceName, Object t) {

        synchronized (interfaceUpdated) {
            for (Object i : interfaceUpdated) {
                // Example: update(OnDayChanged.class, date) with two OnDayChanged registrants
                // calls onDayChanged(date) on the first one added, then on the second.
                if (interfaceName == OnDayChanged.class && i instanceof OnDayChanged) {
                    ((OnDayChanged) i).onDayChanged((Date) t);
                } else if (interfaceName == CountryDeleted.class && i instanceof CountryDeleted) {
                    ((CountryDeleted) i).countryDeleted((Integer) t);
                } else if (interfaceName == CountryAnnexed.class && i instanceof CountryAnnexed) {
                    ((CountryAnnexed) i).countryAnnexed((ArrayList) t);
                } else if (interfaceName == AnnexedCountryUpdated.class && i instanceof AnnexedCountryUpdated) {
                    ((AnnexedCountryUpdated) i).tensityChanged();
                } else if (interfaceName == RelationsUpdated.class && i instanceof RelationsUpdated) {
                    ((RelationsUpdated) i).relationsUpdated((Integer) t);
                } else if (interfaceName == BigResearchUpdated.class && i instanceof BigResearchUpdated) {
                    ((BigResearchUpdated) i).bigResearchUpdated((BigResearchType) t);
                } else if (interfaceName == InvasionFinishUpdated.class && i instanceof InvasionFinishUpdated) {
                    ((InvasionFinishUpdated) i).onInvasionFinishUpdated((Invasion) t);
                } else if (interfaceName == BuildCancelClicked.class && i instanceof BuildCancelClicked) {
                    ((BuildCancelClicked) i).onBuildCancelClicked((Integer) t);
                } else if (interfaceName == BuildClicked.class && i instanceof BuildClicked) {
                    ((BuildClicked) i).onBuildClicked((Integer) t);
                } else if (interfaceName == BuildDismissClicked.class && i instanceof BuildDismissClicked) {
                    ((BuildDismissClicked) i).onBuildDismissClicked((Integer) t);
                } else if (interfaceName == BuildInstantClicked.class && i instanceof BuildInstantClicked) {
                    ((BuildInstantClicked) i).onBuildInstantClicked((Integer) t);
                } else if (interfaceName == MessagesUpdated.class && i instanceof MessagesUpdated) {
                    ((MessagesUpdated) i).messageAdded((List) t);
                } else if (interfaceName == LoadingProgressUpdated.class && i instanceof LoadingProgressUpdated) {
                    ((LoadingProgressUpdated) i).loadingProgress((Integer) t);
                }
            }
        }
    }

    /**
     * Only RelationsUpdated is routed, and t1 must be an Integer and t2 a Double.
     * update(RelationsUpdated.class, 3, 0.5) reaches relationUpdated(3, 0.5), while passing the
     * int 1 as t2 autoboxes to Integer and throws ClassCastException once a RelationsUpdated is
     * registered.
     */
    public static void update(Class<?> interfaceName, Object t1, Object t2) {

        synchronized (interfaceUpdated) {
            for (Object i : interfaceUpdated) {
                if (interfaceName == RelationsUpdated.class && i instanceof RelationsUpdated) {
                    ((RelationsUpdated) i).relationUpdated((Integer) t1, (Double) t2);
                }
            }
        }
    }

    /**
     * This and the following forwarders bypass the registry and its lock; they reach only the
     * object GameEngineController.getContext() returns at call time. If that context is null or is
     * not a BaseActivity, instanceof is false and the call does nothing, so the event is dropped.
     */
    public static void baseBudgetUpdated() {
        Context context = GameEngineController.getContext();
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).playerBudgetUpdated();
        }
    }

    /**
     * Unlike update(MeetingsUpdated.class), which walks the registry, this reaches only the
     * current activity.
     */
    public static void onPendingMeetingsUpdated() {
        Context context = GameEngineController.getContext();
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).onPendingMeetingsUpdated();
        }
    }

    public static void tutorialClosed() {
        Context context = GameEngineController.getContext();
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).tutorialClosed();
        }
    }

    /**
     * The enum value is passed through unchanged; nothing here checks which enum type it comes
     * from.
     */
    public static void recyclerViewClicked(Enum type) {
        Context context = GameEngineController.getContext();
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).recyclerViewClicked(type);
        }
    }

    public static void cancelNotification() {
        Context context = GameEngineController.getContext();
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).cancelNotification();
        }
    }

    public static void gameEnded() {
        Context context = GameEngineController.getContext();
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).gameEnded();
        }
    }

    /**
     * isSecondTry is forwarded as given; this class attaches no meaning to it.
     */
    public static void onResourceClicked(Enum type, boolean isSecondTry) {
        Context context = GameEngineController.getContext();
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).onResourceClicked(type, isSecondTry);
        }
    }

    public static void onRestartClicked() {
        Context context = GameEngineController.getContext();
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).onRestartClicked();
        }
    }

    /**
     * The date arrives as a String and is handed over as is; no parsing happens here.
     */
    public static void updateCalendarView(String date) {
        Context context = GameEngineController.getContext();
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).updateCalendarView(date);
        }
    }

    /**
     * The checked speed button is read from the CalendarController singleton only after the
     * context check passes, so CalendarController is not touched when no BaseActivity is current.
     */
    public static void updateGameSpeedSwitch() {
        Context context = GameEngineController.getContext();
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).updateGameSpeed(CalendarController.getInstance().getCheckedButton());
        }
    }
}
