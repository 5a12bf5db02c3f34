/*
 * Tracks game achievements in two stored records: one mirrored to the Google Play Games
 * achievements service and one kept only on the device. A lazily created shared instance loads
 * both records from AchievementRepository. Game events enter through the check and count methods,
 * which compare gold, income, annexation, battle and victory figures against fixed thresholds and
 * route each unearned type to applyGlobalAchievement, applyLocalAchievement or both. A global flag
 * is 0 when unearned, 1 when earned while the games client was absent, and -1 once sent to the
 * service; checkForPendingAchievements later sends the 1s and the unsent battle and victory
 * counts. Changes are written back through the repository, and local changes also notify
 * MissionsController when it exists.
 */
package com.garvavo.kievanrus.controllers;

import com.google.android.gms.games.AchievementsClient;
import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.AchievementType;
import com.garvavo.kievanrus.models.Achievements;
import com.garvavo.kievanrus.repository.AchievementRepository;
import com.garvavo.kievanrus.utils.KievanLog;

/**
 * Only one instance is meant to exist: the constructor is private and getInstance creates it on
 * first use.
 */
public class AchievementController {

    /**
     * Repository key of the record synced with the games service; the constructor loads it and, if
     * nothing is stored, saves a new one under this id.
     */
    public static final int GLOBAL_ACHIEVEMENTS_ID = 1;
    /**
     * Repository key of the device-only record.
     */
    public static final int LOCAL_ACHIEVEMENTS_ID = 2;

    /**
     * Shared instance; null until getInstance runs, and null again after reset.
     */
    private static AchievementController ourInstance;

    /**
     * achievements is the global record and localAchievements the device-only one; both are
     * non-null once the constructor finishes, and the reset methods replace them with fresh
     * records.
     */
    private Achievements achievements, localAchievements;

    /**
     * Returns the current instance without creating one, so it yields null before the first
     * getInstance call or after reset.
     */
    public static AchievementController getController() {
        return ourInstance;
    }

    public static AchievementController getInstance() {
        if(ourInstance == null) {
            ourInstance = new AchievementController();
        }
        return ourInstance;
    }

    /**
     * Drops only the static reference and leaves this object's records untouched; the next
     * getInstance builds a new controller that reloads both records from the repository.
     */
    public void reset() {
        ourInstance = null;
    }

    /**
     * Replaces the global record with a new Achievements and overwrites the stored copy, so its
     * flags, totals and pushed counts take whatever a new record holds.
     */
    public void resetGlobalAchievements() {
        achievements = new Achievements(GLOBAL_ACHIEVEMENTS_ID);
        new AchievementRepository().update(achievements);
    }

    /**
     * Replaces the local record in memory only; with no repository call here, the stored copy
     * keeps its old values until a later update of localAchievements writes the new one.
     */
    public void resetLocalAchievements() {
        localAchievements = new Achievements(LOCAL_ACHIEVEMENTS_ID);
    }

    /**
     * A null from load means nothing is stored under that key yet, so a new record is created and
     * written with save rather than update.
     */
    private AchievementController() {
        achievements = new AchievementRepository().load(GLOBAL_ACHIEVEMENTS_ID);
        localAchievements = new AchievementRepository().load(LOCAL_ACHIEVEMENTS_ID);

        if (achievements == null) {
            achievements = new Achievements(GLOBAL_ACHIEVEMENTS_ID);
            new AchievementRepository().save(achievements);
        }
        if (localAchievements == null) {
            localAchievements = new Achievements(LOCAL_ACHIEVEMENTS_ID);
            new AchievementRepository().save(localAchievements);
        }
    }

    /**
     * Checks gold against three tiers per record: 100,000 for tier 1 on both, 1,000,000 global and
     * 10,000,000 local for tier 2, and 100,000,000 for tier 3 on both. For example, 5,000,000 gold
     * unlocks global GOLD_AMOUNT_1 and GOLD_AMOUNT_2 but only local GOLD_AMOUNT_1. A tier is
     * applied only while its flag is 0, so repeated calls do not resend it.
     */
    public void checkAchievementsGoldAmount(double gold) {
        // Nothing is checked while GemsInstantController reports a purchase by gems, so this call
        // earns no gold achievement in that state.
        if (GemsInstantController.getInstance().isBoughtByGems()) {
            return;
        }

        if (gold >= 100000) {
            if (achievements.getGoldAmount1() == 0) {
                applyGlobalAchievement(AchievementType.GOLD_AMOUNT_1);
            }

            if (localAchievements.getGoldAmount1() == 0) {
                applyLocalAchievement(AchievementType.GOLD_AMOUNT_1);
            }

        }

        // The tier-2 thresholds differ between the two records, so each record needs its own
        // condition here instead of one shared block.
        if (achievements.getGoldAmount2() == 0 && gold >= 1000000) {
            applyGlobalAchievement(AchievementType.GOLD_AMOUNT_2);
        }

        if (localAchievements.getGoldAmount2() == 0 && gold >= 10000000) {
            applyLocalAchievement(AchievementType.GOLD_AMOUNT_2);
        }

        if (gold >= 100000000) {
            if (achievements.getGoldAmount3() == 0) {
                applyGlobalAchievement(AchievementType.GOLD_AMOUNT_3);
            }

            if (localAchievements.getGoldAmount3() == 0) {
                applyLocalAchievement(AchievementType.GOLD_AMOUNT_3);
            }

        }
    }

    /**
     * Same pattern for income: tier 1 at 1,000 on both; tier 2 at 10,000 global and 100,000 local;
     * tier 3 at 100,000 global and 1,000,000 local. An income of 150,000 unlocks all three global
     * tiers but only local tiers 1 and 2.
     */
    public void checkAchievementsGoldIncome(double income) {
        if (income >= 1000) {
            if (achievements.getGoldIncome1() == 0) {
                applyGlobalAchievement(AchievementType.GOLD_INCOME_1);
            }

            if (localAchievements.getGoldIncome1() == 0) {
                applyLocalAchievement(AchievementType.GOLD_INCOME_1);
            }

        }

        if (achievements.getGoldIncome2() == 0 && income >= 10000) {
            applyGlobalAchievement(AchievementType.GOLD_INCOME_2);
        }

        if (localAchievements.getGoldIncome2() == 0 && income >= 100000) {
            applyLocalAchievement(AchievementType.GOLD_INCOME_2);
        }

        if (achievements.getGoldIncome3() == 0 && income >= 100000) {
            applyGlobalAchievement(AchievementType.GOLD_INCOME_3);
        }

        if (localAchievements.getGoldIncome3() == 0 && income >= 1000000) {
            applyLocalAchievement(AchievementType.GOLD_INCOME_3);
        }
    }

    /**
     * The gates read only the local flags, and applyAchievement then checks the global and local
     * flags separately. A type already set locally is therefore not passed on again, even when its
     * global flag is still 0. Annexation tiers need 1 and 10 annexed countries, barbarian tiers 1
     * and 7.
     */
    public void checkAchievementsAnnexation(int annexed, int barbarians) {
        if (annexed >= 1) {
            if (localAchievements.getMilitaryAnnex1() == 0) {
                applyAchievement(AchievementType.MILITARY_ANNEX_1);
            }

            if (annexed >= 10) {
                if (localAchievements.getMilitaryAnnex2() == 0) {
                    applyAchievement(AchievementType.MILITARY_ANNEX_2);
                }
                // Tier 3 needs annexed to equal exactly CountryConstants.names.length - 1, for
                // example 24 when there are 25 names, so a larger count does not match. It is
                // reached only inside the 10-or-more branch.
                if (annexed == CountryConstants.names.length - 1) {
                    if (localAchievements.getMilitaryAnnex3() == 0) {
                        applyAchievement(AchievementType.MILITARY_ANNEX_3);
                    }
                }
            }
        }

        if (barbarians >= 1) {
            if (localAchievements.getBarbarians1() == 0) {
                applyAchievement(AchievementType.MILITARY_BARBARIANS_1);
            }

            if (barbarians >= 7) {
                if (localAchievements.getBarbarians2() == 0) {
                    applyAchievement(AchievementType.MILITARY_BARBARIANS_2);
                }
            }
        }

    }

    /**
     * Applies one type to each record whose flag for it is still 0; a global flag of 1 (pending)
     * or -1 (sent) counts as already applied and is skipped.
     */
    public void applyAchievement(AchievementType type) {
        if (achievements.getAchievementByType(type) == 0) {
            applyGlobalAchievement(type);
        }
        if (localAchievements.getAchievementByType(type) == 0) {
            applyLocalAchievement(type);
        }
    }

    /**
     * Sets the local flag for a type to 1. Battle and victory tiers are set only once the local
     * totals reach 10, 50, 100 or 500; below that nothing is stored and no mission refresh
     * happens. Every other type is set unconditionally.
     */
    private void applyLocalAchievement(AchievementType type) {
        boolean shouldUpdate = true;
        switch (type) {
            case MILITARY_RANK_1:
                if (localAchievements.getTotalBattles() >= 10) {
                    localAchievements.setAchievementByType(type, 1);
                } else {
                    shouldUpdate = false;
                }
                break;
            case MILITARY_RANK_2:
                if (localAchievements.getTotalBattles() >= 50) {
                    localAchievements.setAchievementByType(type, 1);
                } else {
                    shouldUpdate = false;
                }
                break;
            case MILITARY_RANK_3:
                if (localAchievements.getTotalBattles() >= 100) {
                    localAchievements.setAchievementByType(type, 1);
                } else {
                    shouldUpdate = false;
                }
                break;
            case MILITARY_RANK_4:
                if (localAchievements.getTotalBattles() >= 500) {
                    localAchievements.setAchievementByType(type, 1);
                } else {
                    shouldUpdate = false;
                }
                break;
            case MILITARY_WINS_1:
                if (localAchievements.getTotalVictories() >= 10) {
                    localAchievements.setAchievementByType(type, 1);
                } else {
                    shouldUpdate = false;
                }
                break;
            case MILITARY_WINS_2:
                if (localAchievements.getTotalVictories() >= 50) {
                    localAchievements.setAchievementByType(type, 1);
                } else {
                    shouldUpdate = false;
                }
                break;
            case MILITARY_WINS_3:
                if (localAchievements.getTotalVictories() >= 100) {
                    localAchievements.setAchievementByType(type, 1);
                } else {
                    shouldUpdate = false;
                }
                break;
            case MILITARY_WINS_4:
                if (localAchievements.getTotalVictories() >= 500) {
                    localAchievements.setAchievementByType(type, 1);
                } else {
                    shouldUpdate = false;
                }
                break;
            default:
                localAchievements.setAchievementByType(type, 1);
                break;
        }

        // Saves the whole local record, including any total changed by countBattles or countWins
        // before this call, then asks MissionsController, if one exists, to refresh with true.
        if (shouldUpdate) {
            new AchievementRepository().update(localAchievements);

            if (MissionsController.getController() != null) {
                MissionsController.getController().updateAchievements(true);
            }
        }
    }

    /**
     * Records a type in the global record and, when a games client exists, reports it to the
     * service at once. Battle and victory types are incremental: each signed-in call adds one step
     * to the service counter, and the flag becomes -1 only once the total reaches the tier.
     * Offline calls send nothing and set the flag to 1 at the tier, leaving the counts for
     * checkForPendingAchievements.
     */
    private void applyGlobalAchievement(AchievementType type) {
        AchievementsClient gamesClient = GameServicesController.getInstance().getAchievementsClient();

        // A null client from GameServicesController is the only sign-in test here and means not
        // signed in.
        boolean isSignedIn = gamesClient != null;

        // Shows a toast naming the type and the sign-in state taken from isSignedIn.
        KievanLog.toast("Активируем достижение, тип " + type + ", статус аккаунта: " + (isSignedIn ? "ОК" : "НЕ НАЙДЕН, достижение будет сохранено локально"));

        // Resolves the service's achievement id from the string resource that getAchievementsId
        // picks.
        String id = GameEngineController.getString(getAchievementsId(type));

        // Read from the global record, which countBattles and countWins have already incremented
        // when they call here.
        int battles = achievements.getTotalBattles();
        int victories = achievements.getTotalVictories();

        // -1 marks an achievement sent to the games service, 1 one still waiting to be sent
        switch (type) {
            // Example: with 10 total battles and a client, the counter gets one step and the flag
            // becomes -1; at 9 battles only the step is sent and the flag stays 0.
            case MILITARY_RANK_1:
                if (isSignedIn) {
                    gamesClient.increment(id, 1);
                    if (battles >= 10) {
                        achievements.setMilitaryRank1(-1);
                    }
                } else {
                    if (battles >= 10) {
                        achievements.setMilitaryRank1(1);
                    }
                }
                break;
            case MILITARY_RANK_2:
                if (isSignedIn) {
                    gamesClient.increment(id, 1);
                    if (battles >= 50) {
                        achievements.setMilitaryRank2(-1);
                    }
                } else {
                    if (battles >= 50) {
                        achievements.setMilitaryRank2(1);
                    }
                }
                break;
            case MILITARY_RANK_3:
                if (isSignedIn) {
                    gamesClient.increment(id, 1);
                    if (battles >= 100) {
                        achievements.setMilitaryRank3(-1);
                    }
                } else {
                    if (battles >= 100) {
                        achievements.setMilitaryRank3(1);
                    }
                }
                break;
            case MILITARY_RANK_4:
                if (isSignedIn) {
                    // The top tier also records the current total as already sent, before the
                    // increment call, so checkForPendingAchievements later measures its delta from
                    // this point.
                    achievements.setPushedBattles(battles);
                    gamesClient.increment(id, 1);
                    if (battles >= 500) {
                        achievements.setMilitaryRank4(-1);
                    }
                } else {
                    if (battles >= 500) {
                        achievements.setMilitaryRank4(1);
                    }
                }
                break;
            case MILITARY_WINS_1:
                if (isSignedIn) {
                    gamesClient.increment(id, 1);
                    if (victories >= 10) {
                        achievements.setMilitaryWins1(-1);
                    }
                } else {
                    if (victories >= 10) {
                        achievements.setMilitaryWins1(1);
                    }
                }
                break;
            case MILITARY_WINS_2:
                if (isSignedIn) {
                    gamesClient.increment(id, 1);
                    if (victories >= 50) {
                        achievements.setMilitaryWins2(-1);
                    }
                } else {
                    if (victories >= 50) {
                        achievements.setMilitaryWins2(1);
                    }
                }
                break;
            case MILITARY_WINS_3:
                if (isSignedIn) {
                    gamesClient.increment(id, 1);
                    if (victories >= 100) {
                        achievements.setMilitaryWins3(-1);
                    }
                } else {
                    if (victories >= 100) {
                        achievements.setMilitaryWins3(1);
                    }
                }
                break;
            case MILITARY_WINS_4:
                if (isSignedIn) {
                    // Same bookkeeping for victories as MILITARY_RANK_4 does for battles.
                    achievements.setPushedVictories(victories);
                    gamesClient.increment(id, 1);
                    if (victories >= 500) {
                        achievements.setMilitaryWins4(-1);
                    }
                } else {
                    if (victories >= 500) {
                        achievements.setMilitaryWins4(1);
                    }
                }
                break;
            // HELP is a one-shot unlock: marked -1 and unlocked when signed in, otherwise marked 1
            // to be sent later. The outcome matches the default branch.
            case HELP:
                if (isSignedIn) {
                    achievements.setHelp(-1);
                    gamesClient.unlock(id);
                } else {
                    achievements.setHelp(1);
                }
                break;
            // Every remaining type is a one-shot unlock: marked -1 and unlocked when signed in, or
            // marked 1 to be sent later.
            default:
                if (isSignedIn) {
                    achievements.setAchievementByType(type, -1);
                    gamesClient.unlock(id);
                } else {
                    achievements.setAchievementByType(type, 1);
                }
                break;
        }

        // The record is written on every call, even when no branch changed a flag, which also
        // stores totals set by countBattles and countWins.
        new AchievementRepository().update(achievements);
    }

    /**
     * Sends what was earned or counted while offline. Expects GameServicesController to return a
     * non-null client, because increment and unlock are called on it with no check. Types flagged
     * 1 become -1 and are sent, and the record is saved once after the loop.
     */
    public void checkForPendingAchievements() {
        AchievementsClient gamesClient = GameServicesController.getInstance().getAchievementsClient();

        int battles = achievements.getTotalBattles();
        int victories = achievements.getTotalVictories();
        // Deltas between the current totals and the counts recorded as sent, for example 30
        // battles with 20 recorded gives 10. They are computed once before the loop, so every
        // battle tier gets the same pushedBattles and every victory tier the same pushedVictories,
        // whatever the loop writes to the pushed fields.
        int pushedBattles = battles - achievements.getPushedBattles();
        int pushedVictories = victories - achievements.getPushedVictories();
        AchievementType type;
        // Walks every AchievementType in declaration order; each type resolves an id even when
        // nothing is sent for it.
        for (int i = 0; i < AchievementType.values().length; i++) {
            type = AchievementType.values()[i];
            String id = GameEngineController.getString(getAchievementsId(type));

            switch (type) {
                case MILITARY_RANK_1:
                    // A pending flag sets the recorded pushed count to the tier threshold and
                    // sends the delta; without a pending flag, the delta is still sent if it is
                    // positive.
                    if (achievements.getMilitaryRank1() > 0) {
                        achievements.setMilitaryRank1(-1);
                        achievements.setPushedBattles(10);

                        gamesClient.increment(id, pushedBattles);
                    } else if (pushedBattles > 0) {
                        gamesClient.increment(id, pushedBattles);
                    }
                    break;
                case MILITARY_RANK_2:
                    if (achievements.getMilitaryRank2() > 0) {
                        achievements.setMilitaryRank2(-1);
                        achievements.setPushedBattles(50);

                        gamesClient.increment(id, pushedBattles);
                    } else if (pushedBattles > 0) {
                        gamesClient.increment(id, pushedBattles);
                    }
                    break;
                case MILITARY_RANK_3:
                    if (achievements.getMilitaryRank3() > 0) {
                        achievements.setMilitaryRank3(-1);
                        achievements.setPushedBattles(100);

                        gamesClient.increment(id, pushedBattles);
                    } else if (pushedBattles > 0) {
                        gamesClient.increment(id, pushedBattles);
                    }
                    break;
                case MILITARY_RANK_4:
                    if (achievements.getMilitaryRank4() > 0) {
                        achievements.setMilitaryRank4(-1);
                        achievements.setPushedBattles(500);

                        gamesClient.increment(id, pushedBattles);
                    } else if (pushedBattles > 0) {
                        // Only the top tier advances the recorded pushed battles by the delta in
                        // its non-pending branch, so a later call with unchanged totals computes a
                        // smaller delta.
                        achievements.setPushedBattles(achievements.getPushedBattles() + pushedBattles);
                        gamesClient.increment(id, pushedBattles);
                    }
                    break;
                case MILITARY_WINS_1:
                    if (achievements.getMilitaryWins1() > 0) {
                        achievements.setMilitaryWins1(-1);
                        achievements.setPushedVictories(10);

                        gamesClient.increment(id, pushedVictories);
                    } else if (pushedVictories > 0) {
                        gamesClient.increment(id, pushedVictories);
                    }
                    break;
                case MILITARY_WINS_2:
                    if (achievements.getMilitaryWins2() > 0) {
                        achievements.setMilitaryWins2(-1);
                        achievements.setPushedVictories(50);

                        gamesClient.increment(id, pushedVictories);
                    } else if (pushedVictories > 0) {
                        gamesClient.increment(id, pushedVictories);
                    }
                    break;
                case MILITARY_WINS_3:
                    if (achievements.getMilitaryWins3() > 0) {
                        achievements.setMilitaryWins3(-1);
                        achievements.setPushedVictories(100);

                        gamesClient.increment(id, pushedVictories);
                    } else if (pushedVictories > 0) {
                        gamesClient.increment(id, pushedVictories);
                    }
                    break;
                case MILITARY_WINS_4:
                    if (achievements.getMilitaryWins4() > 0) {
                        achievements.setMilitaryWins4(-1);
                        achievements.setPushedVictories(500);

                        gamesClient.increment(id, pushedVictories);
                    } else if (pushedVictories > 0) {
                        // Same advance of the recorded count for the top victory tier.
                        achievements.setPushedVictories(achievements.getPushedVictories() + pushedVictories);

                        gamesClient.increment(id, pushedVictories);
                    }
                    break;
                // One-shot types, HELP included, are unlocked here only when flagged 1; flags of 0
                // and -1 are left alone.
                default:
                    if (achievements.getAchievementByType(type) > 0) {
                        achievements.setAchievementByType(type, -1);
                        gamesClient.unlock(id);
                    }
                    break;
            }
        }
        new AchievementRepository().update(achievements);
    }

    /**
     * Counts one battle in both records, global first, then asks MissionsController, if present,
     * to refresh with false.
     */
    public void countPlayerBattle() {
        countBattles(achievements, achievements.getTotalBattles(), false);
        countBattles(localAchievements, localAchievements.getTotalBattles(), true);

        if (MissionsController.getController() != null) {
            MissionsController.getController().updateAchievements(false);
        }
    }

    /**
     * The parameter shadows the field of the same name, so everything here acts on the record
     * passed in. Counting stops at 500: a record already at 500 is not incremented and no tier is
     * checked.
     */
    private void countBattles(Achievements achievements, int battles, boolean isLocal) {
        if (battles >= 500) {
            return;
        }
        battles++;
        // The new total is only in memory here. For the global record, the update in
        // applyGlobalAchievement stores it. For the local record, it is stored only when
        // applyLocalAchievement saves a reached tier or another update of that record runs.
        achievements.setTotalBattles(battles);

        // Tiers 1 to 3 are offered only while the new total is at most their threshold and their
        // flag is 0. For the global record each offer adds one service step when signed in, so a
        // tier gets one step per battle until its threshold. Example: the 11th battle skips tier 1
        // and offers tiers 2, 3 and 4.
        if (battles <= 10) {
            if (achievements.getMilitaryRank1() == 0) {
                if (isLocal) {
                    applyLocalAchievement(AchievementType.MILITARY_RANK_1);
                } else {
                    applyGlobalAchievement(AchievementType.MILITARY_RANK_1);
                }
            }
        }
        if (battles <= 50) {
            if (achievements.getMilitaryRank2() == 0) {
                if (isLocal) {
                    applyLocalAchievement(AchievementType.MILITARY_RANK_2);
                } else {
                    applyGlobalAchievement(AchievementType.MILITARY_RANK_2);
                }
            }
        }
        if (battles <= 100) {
            if (achievements.getMilitaryRank3() == 0) {
                if (isLocal) {
                    applyLocalAchievement(AchievementType.MILITARY_RANK_3);
                } else {
                    applyGlobalAchievement(AchievementType.MILITARY_RANK_3);
                }
            }
        }

        // The top tier has no upper gate because totals here never pass 500; it is offered on
        // every counted battle until its flag is set.
        if (achievements.getMilitaryRank4() == 0) {
            if (isLocal) {
                applyLocalAchievement(AchievementType.MILITARY_RANK_4);
            } else {
                applyGlobalAchievement(AchievementType.MILITARY_RANK_4);
            }
        }
    }

    /**
     * Counts one victory in both records; unlike countPlayerBattle, no MissionsController refresh
     * follows.
     */
    public void countPlayerBattleWin() {
        countWins(achievements, achievements.getTotalVictories(), false);
        countWins(localAchievements, localAchievements.getTotalVictories(), true);
    }

    /**
     * Mirrors countBattles for victories: capped at 500, tiers 1 to 3 offered while the total is
     * at most 10, 50 and 100, and tier 4 offered on every counted win until set.
     */
    private void countWins(Achievements achievements, int victories, boolean isLocal) {
        if (victories >= 500) {
            return;
        }

        victories++;
        achievements.setTotalVictories(victories);

        if (victories <= 10) {
            if (achievements.getMilitaryWins1() == 0) {
                if (isLocal) {
                    applyLocalAchievement(AchievementType.MILITARY_WINS_1);
                } else {
                    applyGlobalAchievement(AchievementType.MILITARY_WINS_1);
                }
            }
        }
        if (victories <= 50) {
            if (achievements.getMilitaryWins2() == 0) {
                if (isLocal) {
                    applyLocalAchievement(AchievementType.MILITARY_WINS_2);
                } else {
                    applyGlobalAchievement(AchievementType.MILITARY_WINS_2);
                }
            }
        }
        if (victories <= 100) {
            if (achievements.getMilitaryWins3() == 0) {
                if (isLocal) {
                    applyLocalAchievement(AchievementType.MILITARY_WINS_3);
                } else {
                    applyGlobalAchievement(AchievementType.MILITARY_WINS_3);
                }
            }
        }

        if (achievements.getMilitaryWins4() == 0) {
            if (isLocal) {
                applyLocalAchievement(AchievementType.MILITARY_WINS_4);
            } else {
                applyGlobalAchievement(AchievementType.MILITARY_WINS_4);
            }
        }
    }

    /**
     * Returns the field itself, so changes made through it are stored only by a later repository
     * update.
     */
    public Achievements getAchievements() {
        return achievements;
    }

    public Achievements getLocalAchievements() {
        return localAchievements;
    }

    /**
     * Looks up the type by its enum constant name; Enum.valueOf throws IllegalArgumentException
     * for an unknown name and NullPointerException for null. The local record is saved right
     * after, but no mission refresh is sent.
     */
    public void setLocalAchievementByType(String type, int value) {
        localAchievements.setAchievementByType(AchievementType.valueOf(type), value);
        new AchievementRepository().update(localAchievements);
    }

    /**
     * Maps each type to the string resource holding its games-service id; any type not listed
     * falls to the default and resolves to the first-win id.
     */
    public int getAchievementsId(AchievementType type) {
        int id;
        switch (type) {
            case MILITARY_RANK_1:
                id = R.string.achievement_military_rank_1_id;
                break;
            case MILITARY_RANK_2:
                id = R.string.achievement_military_rank_2_id;
                break;
            case MILITARY_RANK_3:
                id = R.string.achievement_military_rank_3_id;
                break;
            case MILITARY_RANK_4:
                id = R.string.achievement_military_rank_4_id;
                break;
            case MILITARY_WINS_1:
                id = R.string.achievement_military_wins_1_id;
                break;
            case MILITARY_WINS_2:
                id = R.string.achievement_military_wins_2_id;
                break;
            case MILITARY_WINS_3:
                id = R.string.achievement_military_wins_3_id;
                break;
            case MILITARY_WINS_4:
                id = R.string.achievement_military_wins_4_id;
                break;
            case HELP:
                id = R.string.achievement_help_id;
                break;
            case MILITARY_ANNEX_1:
                id = R.string.achievement_military_annex_1_id;
                break;
            case MILITARY_ANNEX_2:
                id = R.string.achievement_military_annex_2_id;
                break;
            case MILITARY_ANNEX_3:
                id = R.string.achievement_military_annex_3_id;
                break;
            case MILITARY_INDEPENDENCE:
                id = R.string.achievement_military_independence_id;
                break;
            case GOLD_INCOME_1:
                id = R.string.achievement_gold_income_1_id;
                break;
            case GOLD_INCOME_2:
                id = R.string.achievement_gold_income_2_id;
                break;
            case GOLD_INCOME_3:
                id = R.string.achievement_gold_income_3_id;
                break;
            case GOLD_AMOUNT_1:
                id = R.string.achievement_gold_amount_1_id;
                break;
            case GOLD_AMOUNT_2:
                id = R.string.achievement_gold_amount_2_id;
                break;
            case GOLD_AMOUNT_3:
                id = R.string.achievement_gold_amount_3_id;
                break;
            case MERCHANT:
                id = R.string.achievement_merchant_id;
                break;
            case NONAGRESSION:
                id = R.string.achievement_nonagression_id;
                break;
            case AMBASSADOR:
                id = R.string.achievement_ambassador_id;
                break;
            case RELIGION:
                id = R.string.achievement_religion_id;
                break;
            case LAWMAKER:
                id = R.string.achievement_lawmaker_id;
                break;
            case DIPLOMAT:
                id = R.string.achievement_diplomat_id;
                break;
            case MILITARY_BARBARIANS_1:
                id = R.string.achievement_military_barbarians_1_id;
                break;
            case MILITARY_BARBARIANS_2:
                id = R.string.achievement_military_barbarians_2_id;
                break;
            default:
                id = R.string.achievement_military_first_win_id;
        }
        return id;
    }

}
