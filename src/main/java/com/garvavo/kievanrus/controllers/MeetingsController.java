/*
 * Keeps the in-memory lists of diplomatic meetings and their per-country vote records, loaded once
 * from the repositories, and drives each meeting through its life: creation by the player or at
 * random, a daily countdown to the vote, the vote itself, an active period and a history period
 * before deletion. The day hook moves meetings from PENDING to ACTIVE or HISTORY, and each change
 * is written back through the repositories as it happens. Vote tallies are built live from
 * relationships while a meeting is pending, and from the stored vote records once it has been
 * voted. Other game systems ask it whether a treaty such as no-wars, an embargo or a production
 * restriction is currently active.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.enums.AchievementType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MeetingStateType;
import com.garvavo.kievanrus.enums.MeetingsType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.PeaceTreatyType;
import com.garvavo.kievanrus.messages.MeetingResultMessage;
import com.garvavo.kievanrus.models.AgreeDisagree;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.Meeting;
import com.garvavo.kievanrus.models.MeetingHistory;
import com.garvavo.kievanrus.models.MeetingHistoryDecoder;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.VotingResults;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.DatabaseHelper;
import com.garvavo.kievanrus.repository.MeetingsHistoryRepository;
import com.garvavo.kievanrus.repository.MeetingsRepository;
import com.garvavo.kievanrus.repository.PlayerCountryRepository;
import com.garvavo.kievanrus.updated.MeetingsUpdated;
import com.garvavo.kievanrus.utils.DateFormatHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MeetingsController implements GameControllerObserver {

    /**
     * Every meeting known to the game, in insertion order; the day hook and the queries read state
     * and day counters from these objects directly.
     */
    private List<Meeting> meetings;
    /**
     * One row per country per meeting, holding attitude, agreed flag and vote count; lookups scan
     * it by meeting id and country id rather than by an index.
     */
    private List<MeetingHistory> meetingsHistory;
    private static MeetingsController ourInstance;
    /**
     * Set by getVotingResults when the tutorial step forces disagreeing rows, and read by
     * addMeetingPlayer to decide whether to store the tutorial meeting's votes at once.
     */
    private boolean needToSave;

    /**
     * Count of countries with no stored vote that come out against a player-agreed meeting during
     * the additional tutorial; reset to 0 at the start of every getVotingResults call and then
     * raised by the forced-disagree loop.
     */
    private int disagreeCountries;

    /**
     * A repository that yields null is treated as empty, so the lists are never null after
     * construction.
     */
    private MeetingsController() {
        meetings = new MeetingsRepository().listAll();
        if (meetings == null) {
            meetings = new ArrayList<>();
        }
        meetingsHistory = new MeetingsHistoryRepository().listAll();
        if (meetingsHistory == null) {
            meetingsHistory = new ArrayList<>();
        }
    }

    public static MeetingsController getInstance() {
        if (ourInstance == null) {
            ourInstance = new MeetingsController();
        }
        return ourInstance;
    }

    /**
     * Only drops the cached instance; the next getInstance call builds a fresh controller and
     * reloads both lists from the repositories.
     */
    public void reset() {
        ourInstance = null;
    }

    public List<Meeting> getMeetings() {
        return meetings;
    }

    public List<MeetingHistory> getMeetingsHistory() {
        return meetingsHistory;
    }

    /**
     * Wraps each stored vote row in a MeetingHistoryDecoder, in the same order as the history
     * list.
     */
    public List<MeetingHistoryDecoder> getMeetingsHistoryDecoder() {
        List<MeetingHistoryDecoder> meetingsHistoryDecoders = new ArrayList<>();
        for (MeetingHistory meetingHistory : meetingsHistory) {
            meetingsHistoryDecoders.add(new MeetingHistoryDecoder(meetingHistory));
        }
        return meetingsHistoryDecoders;
    }

    @Override
    public synchronized void dayChangedEvent(Date date) {
        // Iterates from the end so that meetings.remove(i) below does not shift an unvisited
        // element into the current slot.
        for (int i = meetings.size() - 1; i >= 0; i--) {
            Meeting m = meetings.get(i);
            if (m.getState() == MeetingStateType.PENDING) {
                // A new meeting starts at 30, so the vote happens on the 30th daily tick, when the
                // counter hits exactly 0.
                m.setDaysToVote(m.getDaysToVote() - 1);
                if (m.getDaysToVote() == 0) {
                    KievanLog.main("MeetingsController -> making Voting, type = " + m.getType());
                    // makeVoting sets daysToVote to -1, so this meeting is not voted again and
                    // getPendingMeetings stops returning it.
                    makeVoting(m);
                    UpdatesListener.onPendingMeetingsUpdated();
                }
            } else {
                MeetingsRepository meetingsRepository = new MeetingsRepository();
                // Once voted, a meeting is never PENDING again, so every later tick lands in this
                // branch.
                if (m.getState() == MeetingStateType.ACTIVE) {
                    m.setDaysToExpire(m.getDaysToExpire() - 1);
                    if (m.getDaysToExpire() <= 0) {
                        m.setState(MeetingStateType.HISTORY);
                        meetingsRepository.update(m);

                        // When an army-build embargo on the player ends, the draft countdown is
                        // reset so drafting can resume.
                        if (m.getType().equals(MeetingsType.EMBARGO_ARMY_BUILD) && m.getTargetCountryId() == PlayerCountry.getInstance().getId()) {
                            GameEngineController.getInstance().getDraftController().resetDaysLeft();
                        }
                    }
                }
                // Checked after the ACTIVE branch, so a meeting that turns HISTORY on this tick
                // already loses one history day on the same tick.
                if (m.getState() == MeetingStateType.HISTORY) {
                    m.setDaysForHistory(m.getDaysForHistory() - 1);
                    // Deletion order is vote rows first (database, then memory) and the meeting
                    // last, so no vote row is left pointing at a missing meeting.
                    if (m.getDaysForHistory() <= 0) {
                        new MeetingsHistoryRepository().deleteByMeetingId(m.getMeetingId());
                        for (int k = meetingsHistory.size() - 1; k >= 0; k--) {
                            if (meetingsHistory.get(k).getMeetingId() == m.getMeetingId()) {
                                meetingsHistory.remove(k);
                            }
                        }
                        meetingsRepository.delete(m.getMeetingId());
                        meetings.remove(i);
                    }
                }
            }
        }
        UpdatesListener.update(MeetingsUpdated.class);
    }

    /**
     * Folds the signed per-country votes into agree and disagree totals: a positive value counts
     * for, anything else is negated into the against side. For example, rows of +3, -2 and 0 give
     * agree 3 and disagree 2, with the 0 adding nothing. isAccepted on the result decides the vote
     * in makeVoting.
     */
    public AgreeDisagree getVotes(Meeting meeting) {
        AgreeDisagree agreeDisagree = new AgreeDisagree();
        List<VotingResults> votingResults = getVotingResults(meeting);

        for (int i = votingResults.size() - 1; i >= 0; i--) {
            if (votingResults.get(i).votes > 0) {
                agreeDisagree.addAgree(votingResults.get(i).votes);
            } else {
                agreeDisagree.addDisagree(-votingResults.get(i).votes);
            }
        }
        return agreeDisagree;
    }

    /**
     * Creates a meeting proposed by the player, who counts as already agreeing (playerAgreed 1),
     * with a 30-day voting window. Saving the meeting, starting a 30-day proposal cooldown and
     * lowering the target's relationship by 1.0 all happen right away. The target lookup may find
     * no country (for example for id -1), and then the relationship step is skipped.
     */
    public void addMeetingPlayer(MeetingsType type, int totalDays, int targetCountryId, String resourceType) {
        Meeting m = new Meeting();
        m.setCountryId(PlayerCountry.getInstance().getId());
        m.setType(type);
        m.setDaysToVote(30);
        m.setState(MeetingStateType.PENDING);
        m.setTotalDays(totalDays);
        m.setPlayerAgreed(1);
        m.setTargetCountryId(targetCountryId);
        // During the additional tutorial the resource type is replaced by the "tutorial" marker,
        // which getBribeCoefByType turns into a coefficient of 0.
        if (InteractiveController.getInstance().isAdditionalTutorialStarted()) {
            m.setResourceType("tutorial");
        } else {
            m.setResourceType(resourceType);
        }
        // The id is taken from the in-memory list, so it has to be generated before the meeting is
        // added to that list.
        m.setMeetingId(generateUniqueId());

        new MeetingsRepository().save(m);
        meetings.add(m);

        PlayerCountry.getInstance().setMeetingsCooldown(30);
        new PlayerCountryRepository().update(PlayerCountry.getInstance());

        Country country = CountriesController.getInstance().getCountryById(targetCountryId);
        if (country != null) {
            country.setRelationship(country.getRelationship() - 1.0);
        }

        // needToSave is read here before getVotingResults runs below, so it reflects a flip that
        // happened in an earlier call; the meeting id is then handed to the tutorial controller.
        if (InteractiveController.getInstance().isAdditionalTutorialStarted() && needToSave) {
            saveVotedMeetingHistory(m, getVotingResults(m));
            InteractiveController.getInstance().setMeetingId(m.getMeetingId());
        }
    }

    /**
     * Builds a meeting proposed by a random non-barbarian country, with random type, duration and,
     * where it applies, target or resource. It then seeds a vote row for every country id from
     * getAllWithAnnexationCountries, so the outcome is fixed when the meeting is created. Fewer
     * than two non-barbarian countries makes it return without creating anything, because an
     * army-build embargo needs a target that is not the proposer.
     */
    public void makeRandomMeeting() {
        List<Country> nonBarbarianCountries = GameEngineController.getInstance().getCountriesController().getNonBarbarianCountries();
        if (nonBarbarianCountries.size() < 2) {
            return;
        }
        int first = RandomHelper.randomBetween(0, nonBarbarianCountries.size() - 1);
        Country country = GameEngineController.getInstance().getCountriesController().getCountryById(nonBarbarianCountries.get(first).getId());
        Meeting m = new Meeting();
        MeetingsType type = MeetingsType.values()[RandomHelper.randomBetween(0, MeetingsType.values().length - 1)];
        m.setCountryId(country.getId());
        m.setDaysToVote(30);
        m.setState(MeetingStateType.PENDING);
        // -1 marks that the player has not voted yet; getVotingResults gives the player 0 votes
        // for it and getUnvotedMeetingsAmount counts it.
        m.setPlayerAgreed(-1);
        // At most one no-wars, no-annexations or munition-embargo meeting is pending or active at
        // a time; a repeat is turned into an army-build embargo or a production restriction, which
        // can run alongside others.
        if ((type == MeetingsType.NO_WARS
                || type == MeetingsType.NO_ANNEXATIONS
                || type == MeetingsType.EMBARGO_MUNITION_TRADE) && checkOngoingMeetingByType(type)) {
            if (RandomHelper.randomBetween(0, 100) < 50) {
                type = MeetingsType.EMBARGO_ARMY_BUILD;
            } else {
                type = MeetingsType.PRODUCTION_RESTRICTED;
            }
        }
        m.setType(type);
        // Each of these types draws a random treaty length, for example TWO_MONTH gives 61 days;
        // any other type gets 0 days, and makeVoting copies that into daysToExpire on acceptance.
        if (type == MeetingsType.EMBARGO_ARMY_BUILD
                || type == MeetingsType.NO_WARS
                || type == MeetingsType.EMBARGO_MUNITION_TRADE
                || type == MeetingsType.NO_ANNEXATIONS
                || type == MeetingsType.PRODUCTION_RESTRICTED) {
            PeaceTreatyType peaceTreatyType = PeaceTreatyType.values()[RandomHelper.randomBetween(0, PeaceTreatyType.values().length - 1)];
            m.setTotalDays(getTotalDaysForType(peaceTreatyType));
        } else {
            m.setTotalDays(0);
        }
        if (type == MeetingsType.EMBARGO_ARMY_BUILD) {
            int second;
            // Redraws until the target index differs from the proposer's; the early return above
            // guarantees a second country exists, so the loop ends.
            do {
                second = RandomHelper.randomBetween(0, nonBarbarianCountries.size() - 1);
            } while (first == second);
            m.setTargetCountryId(GameEngineController.getInstance().getCountriesController().getCountryById(nonBarbarianCountries.get(second).getId()).getId());
        } else {
            // -1 stands for no target, so the seeding loop below gives no country the fixed target
            // attitude of 0.
            m.setTargetCountryId(-1);
        }
        if (type == MeetingsType.PRODUCTION_RESTRICTED) {
            // Chooses between the fossil resources other than gold and the domestic building
            // types, and stores the enum constant's string form as the resource key.
            int group = RandomHelper.randomBetween(1, 2);
            String resourceType = "";
            switch (group) {
                case 1:
                    FossilBuildingType[] fossilBuildingTypes = FossilBuildingType.getResButGold();
                    resourceType = String.valueOf(fossilBuildingTypes[RandomHelper.randomBetween(0, fossilBuildingTypes.length - 1)]);
                    break;
                case 2:
                    DomesticBuildingType[] domesticBuildingTypes = DomesticBuildingType.values();
                    resourceType = String.valueOf(domesticBuildingTypes[RandomHelper.randomBetween(0, domesticBuildingTypes.length - 1)]);
                    break;
                default:
                    resourceType = "WOOD";
                    break;
            }
            m.setResourceType(resourceType);
        }
        m.setMeetingId(generateUniqueId());

        new MeetingsRepository().save(m);
        meetings.add(m);

        MeetingsHistoryRepository meetingsHistoryRepository = new MeetingsHistoryRepository();
        List<Integer> countryIds = CountriesController.getInstance().getAllWithAnnexationCountries();
        for (int i = 0; i < countryIds.size(); i++) {
            MeetingHistory point = new MeetingHistory();
            point.setMeetingId(m.getMeetingId());
            point.setCountryId(countryIds.get(i));
            // The army-build target is always against (attitude 0) and the proposer always for
            // (attitude 100); everyone else gets a random attitude that decides its vote.
            if (countryIds.get(i) == m.getTargetCountryId()) {
                point.setAttitude(0);
            } else if (countryIds.get(i) == m.getCountryId()) {
                point.setAttitude(100);
            } else {
                point.setAttitude(RandomHelper.randomBetween(0, 100));
            }
            // A strict comparison: for NO_WARS, with a threshold of 51, an attitude of 51 votes
            // against and 52 votes for.
            point.setAgreed(point.getAttitude() > getMinRelationshipForType(m.getType()));
            // The repository's save result is stored as the row id, which saveVotedMeetingHistory
            // later uses to delete rows.
            point.setId(meetingsHistoryRepository.save(point));
            meetingsHistory.add(point);
        }
        KievanLog.main("MeetingsController -> Generated random meeting, type = " + m.getType());
        MissionsController.getInstance().updateMissionsAvailability(MissionType.VOTE.toString());
        UpdatesListener.onPendingMeetingsUpdated();
    }

    /**
     * Treats a meeting as ongoing while it waits for the vote or is active; voted-down and expired
     * meetings do not block a new one of the same type.
     */
    public boolean checkOngoingMeetingByType(MeetingsType type) {
        for (int i = meetings.size() - 1; i >= 0; i--) {
            Meeting meeting = meetings.get(i);
            if ((meeting.getState().equals(MeetingStateType.PENDING) || meeting.getState().equals(MeetingStateType.ACTIVE)) && meeting.getType().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws random ids from 1 to 1000 until one is not used by any meeting currently in memory;
     * deleted meetings free their ids for reuse.
     */
    public int generateUniqueId() {
        int result;
        do {
            result = RandomHelper.randomBetween(1, 1000);
        } while (idNotUnique(result));
        return result;
    }

    private boolean idNotUnique(int id) {
        for (int i = meetings.size() - 1; i >= 0; i--) {
            if (id == meetings.get(i).getMeetingId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns one signed row per voter, where a positive value is votes for and a negative value
     * is votes against. A pending meeting is tallied live: the player's row comes first, then each
     * non-barbarian country in list order. A voted meeting is rebuilt from its stored rows, sorted
     * by name with the player's row put first. The tutorial step can then flip rows, and the
     * shared counters disagreeCountries and needToSave are updated as it does so.
     */
    public List<VotingResults> getVotingResults(Meeting m) {
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        List<VotingResults> resultsList = new ArrayList<>();
        disagreeCountries = 0;

        if (m.getState() == MeetingStateType.PENDING) {
            int votes = 0;
            // playerAgreed 1 gives the player's full votes for, 0 gives them against, and any
            // other value, such as -1 for not voted, gives a 0 row.
            if (m.getPlayerAgreed() == 1) {
                votes = playerCountry.getVotes();
            } else if (m.getPlayerAgreed() == 0) {
                votes = -playerCountry.getVotes();
            }
            resultsList.add(new VotingResults(playerCountry.getResByNameCountry(), votes, playerCountry.getId()));
            List<Country> countries = GameEngineController.getInstance().getCountriesController().getNonBarbarianCountries();
            for (int i = 0; i < countries.size(); i++) {
                MeetingHistory point = getMeetingHistoryByIds(m.getMeetingId(), countries.get(i).getId());
                int curAgreed;
                // A stored row, seeded at random creation or by a bribe, takes priority over the
                // live relationship.
                if (point == null) {
                    int relation;
                    // The target of an army-build embargo always votes against when it has no
                    // stored row.
                    if (countries.get(i).getId() == m.getTargetCountryId() && m.getType() == MeetingsType.EMBARGO_ARMY_BUILD) {
                        curAgreed = -countries.get(i).getVotes();
                    } else {
                        // For a meeting the player proposed, the live relationship decides. For
                        // any other meeting, getRelationshipFromHistory runs the same search that
                        // just came up empty, so it yields its default of 50: for example 50 is
                        // below NO_WARS' 51, so the country votes against.
                        if (m.getCountryId() == playerCountry.getId()) {
                            relation = (int) countries.get(i).getRelationship();
                        } else {
                            relation = getRelationshipFromHistory(m.getMeetingId(), countries.get(i).getId());
                        }
                        // Relationship uses >= while stored attitude uses >: with a threshold of
                        // 60, a relationship of 60 votes for but a stored attitude of 60 votes
                        // against.
                        if (relation >= getMinRelationshipForType(m.getType())) {
                            curAgreed = countries.get(i).getVotes();
                        } else {
                            curAgreed = -countries.get(i).getVotes();
                        }
                    }

                    // Only countries with no stored row count toward the tutorial's disagree
                    // total.
                    if (InteractiveController.getInstance().isAdditionalTutorialStarted() && m.getPlayerAgreed() == 1) {
                        disagreeCountries += curAgreed < 0 ? 1 : 0;
                    }
                } else {
                    if (point.getAttitude() > getMinRelationshipForType(m.getType())) {
                        curAgreed = countries.get(i).getVotes();
                    } else {
                        curAgreed = -countries.get(i).getVotes();
                    }
                }
                resultsList.add(new VotingResults(ResByName.stringById(countries.get(i).getId()), curAgreed, countries.get(i).getId()));
            }
        } else {
            List<MeetingHistory> meetingsHistoryById = getMeetingHistoryById(m.getMeetingId());
            for (int i = 0; i < meetingsHistoryById.size(); i++) {
                // The player's stored row is skipped here so that sorting by name does not move
                // it; it is put back at index 0 afterwards.
                if (meetingsHistoryById.get(i).getCountryId() != playerCountry.getId()) {
                    // The stored vote count is signed by the stored agreed flag, so these rows
                    // ignore the current relationship and attitude.
                    resultsList.add(new VotingResults(ResByName.stringById(meetingsHistoryById.get(i).getCountryId()), meetingsHistoryById.get(i).isAgreed() ? meetingsHistoryById.get(i).getVotes() : -meetingsHistoryById.get(i).getVotes(), meetingsHistoryById.get(i).getCountryId()));
                }
            }
            Collections.sort(resultsList, (o1, o2) -> o1.name.compareToIgnoreCase(o2.name));

            for (int i = 0; i < meetingsHistoryById.size(); i++) {
                if (meetingsHistoryById.get(i).getCountryId() == playerCountry.getId()) {
                    resultsList.add(0, new VotingResults(PlayerCountry.getInstance().getResByNameCountry(), meetingsHistoryById.get(i).isAgreed() ? meetingsHistoryById.get(i).getVotes() : -meetingsHistoryById.get(i).getVotes(), meetingsHistoryById.get(i).getCountryId()));
                }
            }
        }
        // In tutorial steps 4 and 5, after the player agrees, random agreeing rows are flipped to
        // disagree until five countries are against or none agree. Any row can be picked, including the player's
        // own at index 0.
        if ((InteractiveController.getInstance().getAdditionalStep() == 4 || InteractiveController.getInstance().getAdditionalStep() == 5) && m.getPlayerAgreed() == 1) {
            // Each pass picks one random row; a pick that is already against counts as a miss and
            // the loop draws again, while needToSave is set on every pass.
            while (disagreeCountries < 5 && hasAgreeingRow(resultsList)) {
                if (addDisagreeCountry(resultsList)) {
                    disagreeCountries++;
                }
                needToSave = true;
            }
        }
        return resultsList;
    }

    /**
     * Flips one randomly chosen row from for to against and reports whether anything changed, so
     * the caller counts only real flips.
     */
    private boolean addDisagreeCountry(List<VotingResults> resultList) {
        VotingResults result = resultList.get(RandomHelper.randomBetween(0, resultList.size() - 1));
        if (result.votes > 0) {
            result.votes = -result.votes;
            return true;
        }
        return false;
    }

    private boolean hasAgreeingRow(List<VotingResults> resultList) {
        for (VotingResults result : resultList) {
            if (result.votes > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The backward scan returns the most recently added matching row's attitude; 50 is the neutral
     * default when the country has no row for this meeting.
     */
    public int getRelationshipFromHistory(int meetingId, int countryId) {
        for (int i = meetingsHistory.size() - 1; i >= 0; i--) {
            if (meetingId == meetingsHistory.get(i).getMeetingId()
                    && countryId == meetingsHistory.get(i).getCountryId()) {
                return meetingsHistory.get(i).getAttitude();
            }
        }
        return 50;
    }

    /**
     * Closes voting on a meeting: marks it voted, stores every country's vote row, then decides
     * the result from those stored rows.
     */
    public void makeVoting(Meeting m) {
        // -1 removes the meeting from getPendingMeetings and getUnvotedMeetingsAmount; 365 is how
        // many daily ticks the meeting stays in HISTORY before the day hook deletes it.
        m.setDaysToVote(-1);
        m.setDaysForHistory(365);

        // Runs while the meeting is still PENDING, so the rows are built from the live tally.
        // getVotes below runs after these rows exist, and once the state changes, any later
        // getVotingResults call takes the stored-row branch.
        saveVotedMeetingHistory(m, null);

        if (getVotes(m).isAccepted()) {
            m.setAccepted(true);
            // The treaty length chosen at creation starts counting down only from acceptance; a
            // 0-day meeting becomes ACTIVE but moves to HISTORY on the next tick.
            m.setDaysToExpire(m.getTotalDays());
            m.setState(MeetingStateType.ACTIVE);

            if (m.getCountryId() == PlayerCountry.getInstance().getId()) {
                AchievementController achievementController = GameEngineController.getInstance().getAchievementController();
                // The diplomat achievement is granted only the first time a player-proposed
                // meeting passes.
                if (achievementController.getLocalAchievements().getDiplomat() == 0) {
                    achievementController.applyAchievement(AchievementType.DIPLOMAT);
                }
            }

        } else {
            m.setAccepted(false);
            m.setDaysToExpire(0);
            m.setState(MeetingStateType.HISTORY);
        }
        // A meeting with no type ends here, after the state change, without being written to the
        // repository or reported to the player.
        if(m.getType() == null) return;
        new MeetingsRepository().update(m);

        // Only meetings the player proposed produce a result message and refresh the vote
        // missions.
        if (m.getCountryId() == PlayerCountry.getInstance().getId()) {
            GameEngineController.getInstance().getMessagesController().addMessage(new MeetingResultMessage(m));
            MissionsController.getInstance().updateMissionsAvailability(MissionType.VOTE.toString());
        }
    }

    /**
     * Writes a vote row for every voter of a meeting, using the given tally or, when it is null, a
     * fresh getVotingResults. The player's row is written only when the player proposed or voted.
     * A country row already present gets its vote count refreshed in one batched database update,
     * while a missing row is created with attitude 100 or 0 to match its vote. Rows of this
     * meeting with 0 votes are then removed from both the database and memory.
     */
    public void saveVotedMeetingHistory(Meeting m, List<VotingResults> votingResults) {
        MeetingsHistoryRepository meetingsHistoryRepository = new MeetingsHistoryRepository();
        CountriesController cc = GameEngineController.getInstance().getCountriesController();
        PlayerCountry playerCountry = PlayerCountry.getInstance();

        // An unvoted player (playerAgreed -1) on someone else's meeting gets no row, so the
        // player's votes are left out of the stored tally.
        if (m.getCountryId() == playerCountry.getId() || m.getPlayerAgreed() != -1) {
            MeetingHistory meetingHistory = new MeetingHistory();
            meetingHistory.setMeetingId(m.getMeetingId());
            meetingHistory.setCountryId(playerCountry.getId());
            meetingHistory.setAgreed(m.getPlayerAgreed() == 1);
            meetingHistory.setVotes(playerCountry.getVotes());
            meetingHistory.setId(meetingsHistoryRepository.save(meetingHistory));

            meetingsHistory.add(meetingHistory);
        }

        List<String> updateStrings = new ArrayList<>();
        if (votingResults == null) {
            votingResults = getVotingResults(m);
        }
        // Rows whose id does not resolve to a Country are skipped, so only countries known to the
        // countries controller are written.
        for (int i = votingResults.size() - 1; i >= 0; i--) {
            Country country = cc.getCountryById(votingResults.get(i).id);
            if (country != null) {
                MeetingHistory meetingHistory = getMeetingHistoryByIds(m.getMeetingId(), country.getId());
                if (meetingHistory == null) {
                    MeetingHistory point = new MeetingHistory();
                    point.setMeetingId(m.getMeetingId());
                    point.setCountryId(country.getId());
                    point.setAgreed(votingResults.get(i).votes > 0);
                    point.setVotes(country.getVotes());
                    point.setAttitude(votingResults.get(i).votes > 0 ? 100 : 0);
                    point.setId(meetingsHistoryRepository.save(point));

                    meetingsHistory.add(point);
                } else {
                    // An existing row keeps its agreed flag and attitude; only its vote count is
                    // refreshed from the country's current votes.
                    meetingHistory.setVotes(country.getVotes());
                    updateStrings.add(meetingHistory.getUpdateString());
                }
            }
        }
        DatabaseHelper.update(updateStrings);
        // A voter with 0 votes has no effect on the result, so its row is dropped; the backward
        // scan keeps removal from skipping the next element.
        for (int i = meetingsHistory.size() - 1; i >= 0; i--) {
            if (meetingsHistory.get(i).getMeetingId() == m.getMeetingId() && meetingsHistory.get(i).getVotes() == 0) {
                meetingsHistoryRepository.delete(meetingsHistory.get(i).getId());
                meetingsHistory.remove(meetingsHistory.get(i));
            }
        }
    }

    /**
     * Adjusts meetings after a country is annexed. A pending meeting that the country proposed or
     * is targeted by is removed outright. An active meeting that targets the country ends at once
     * and moves to HISTORY, while an active meeting the country proposed keeps running. Listeners
     * are told only if something changed.
     */
    public void changeMeetingsOfAnnexedCountry(int countryId) {
        boolean atLeastOneMeetingUpdated = false;
        for (int i = meetings.size() - 1; i >= 0; i--) {
            if (meetings.get(i).getCountryId() == countryId || meetings.get(i).getTargetCountryId() == countryId) {
                Meeting m = meetings.get(i);
                MeetingsRepository mr = new MeetingsRepository();
                if (m.getState() == MeetingStateType.PENDING) {
                    meetings.remove(m);
                    mr.delete(m.getMeetingId());
                    atLeastOneMeetingUpdated = true;
                } else {
                    if (m.getState() == MeetingStateType.ACTIVE) {
                        if (m.getTargetCountryId() == countryId) {
                            m.setDaysToExpire(0);
                            m.setState(MeetingStateType.HISTORY);
                            mr.update(m);
                            atLeastOneMeetingUpdated = true;
                        }
                    }
                }
            }
        }
        if (atLeastOneMeetingUpdated) {
            UpdatesListener.update(MeetingsUpdated.class);
        }
    }

    /**
     * Returns the most recently added row for the pair, or null when the country has no row for
     * this meeting.
     */
    public MeetingHistory getMeetingHistoryByIds(int meetingId, int countryId) {
        for (int i = meetingsHistory.size() - 1; i >= 0; i--) {
            if (meetingId == meetingsHistory.get(i).getMeetingId()
                    && countryId == meetingsHistory.get(i).getCountryId()) {
                return meetingsHistory.get(i);
            }
        }
        return null;
    }

    /**
     * Returns rows in insertion order; an unknown meeting id gives an empty list.
     */
    public List<MeetingHistory> getMeetingHistoryById(int meetingId) {
        List<MeetingHistory> meetingHistory = new ArrayList<>();
        for (int i = 0; i < meetingsHistory.size(); i++) {
            if (meetingId == meetingsHistory.get(i).getMeetingId()) {
                meetingHistory.add(meetingsHistory.get(i));
            }
        }
        return meetingHistory;
    }

    /**
     * Minimum attitude or relationship needed to vote for a meeting type; PRODUCTION_RESTRICTED
     * and any other unlisted type need 90, so they pass least often.
     */
    public int getMinRelationshipForType(MeetingsType type) {
        switch (type) {
            case NO_WARS:
                return 51;
            case NO_ANNEXATIONS:
                return 30;
            case EMBARGO_MUNITION_TRADE:
                return 40;
            case EMBARGO_ARMY_BUILD:
                return 60;
            default:
                return 90;
        }
    }

    /**
     * Selects by the vote countdown rather than by state: every meeting not yet voted has
     * daysToVote of 0 or more, while makeVoting sets it to -1.
     */
    public List<Meeting> getPendingMeetings() {
        List<Meeting> result = new ArrayList<>();
        for (int i = 0; i < meetings.size(); i++) {
            if (meetings.get(i).getDaysToVote() >= 0) {
                result.add(meetings.get(i));
            }
        }
        return result;
    }

    /**
     * Returns the first player-proposed meeting still awaiting its vote, or null when none is
     * waiting.
     */
    public Meeting getPlayerPendingMeeting() {
        for (int i = 0; i < meetings.size(); i++) {
            Meeting meeting = meetings.get(i);
            if (meeting.getCountryId() == PlayerCountry.getInstance().getId() && meeting.getDaysToVote() >= 0) {
                return meeting;
            }
        }
        return null;
    }

    /**
     * A stored row answers directly. Otherwise the live tally decides, where a 0 row such as an
     * unvoted player counts as agreeing. False is returned when the country appears in neither.
     */
    public boolean isCountryAgreeOnMeeting(int meetingId, int countryId) {
        List<MeetingHistory> meetingHistories = getMeetingHistoryById(meetingId);
        for (MeetingHistory history : meetingHistories) {
            if (history.getCountryId() == countryId) {
                return history.isAgreed();
            }
        }

        Meeting meeting = getMeetingById(meetingId);
        List<VotingResults> votingResults = getInstance().getVotingResults(meeting);
        for (int i = 0; i < votingResults.size(); i++) {
            VotingResults result = votingResults.get(i);
            if (result.id == countryId) {
                return result.votes >= 0;
            }
        }

        return false;
    }

    /**
     * Counts as active when accepted with days still left, which matches the ACTIVE state apart
     * from a 0-day meeting, which becomes ACTIVE but is not listed here.
     */
    public List<Meeting> getActiveMeetings() {
        List<Meeting> result = new ArrayList<>();
        for (int i = 0; i < meetings.size(); i++) {
            if (meetings.get(i).isAccepted() && meetings.get(i).getDaysToExpire() > 0) {
                result.add(meetings.get(i));
            }
        }
        return result;
    }

    /**
     * Voted, not running, and still inside its 365-day history window.
     */
    public List<Meeting> getHistoryMeetings() {
        List<Meeting> result = new ArrayList<>();
        for (int i = 0; i < meetings.size(); i++) {
            if (meetings.get(i).getDaysToVote() < 0 && meetings.get(i).getDaysToExpire() <= 0 && meetings.get(i).getDaysForHistory() >= 0) {
                result.add(meetings.get(i));
            }
        }
        return result;
    }

    public Meeting getMeetingById(int meetingId) {
        for (int i = meetings.size() - 1; i >= 0; i--) {
            if (meetings.get(i).getMeetingId() == meetingId) {
                return meetings.get(i);
            }
        }
        return null;
    }

    /**
     * Day counts for each treaty length; any PeaceTreatyType not listed gives 0 days.
     */
    private int getTotalDaysForType(PeaceTreatyType peaceTreatyType) {
        switch (peaceTreatyType) {
            case ONE_MONTH:
                return 30;
            case TWO_MONTH:
                return 61;
            case SIX_MONTH:
                return 182;
            case NINE_MONTH:
                return 273;
            case ONE_YEAR:
                return 365;
            case TWO_YEARS:
                return 730;
            case THREE_YEARS:
                return 1095;
            default:
                return 0;
        }
    }

    public boolean getEmbargoArmyBuild(int countryId) {
        for (int i = meetings.size() - 1; i >= 0; i--) {
            if (meetings.get(i).getState() == MeetingStateType.ACTIVE && meetings.get(i).getType() == MeetingsType.EMBARGO_ARMY_BUILD && meetings.get(i).getTargetCountryId() == countryId) {
                return true;
            }
        }

        return false;
    }

    public boolean getNoWars() {
        for (int i = meetings.size() - 1; i >= 0; i--) {
            if (meetings.get(i).getState() == MeetingStateType.ACTIVE && meetings.get(i).getType() == MeetingsType.NO_WARS) {
                return true;
            }
        }

        return false;
    }

    /**
     * Formats the longest remaining no-wars period among active meetings; an empty string means no
     * such treaty is active.
     */
    public String getNoWarsEndDate() {
        int days = 0;
        for (int i = meetings.size() - 1; i >= 0; i--) {
            if (meetings.get(i).getState() == MeetingStateType.ACTIVE && meetings.get(i).getType() == MeetingsType.NO_WARS) {
                if (meetings.get(i).getDaysToExpire() > days) {
                    days = meetings.get(i).getDaysToExpire();
                }
            }
        }
        if (days == 0) {
            return "";
        }

        return CalendarController.getInstance().getFormatTime(days);
    }

    /**
     * Returns the active no-annexations meeting with the most days left, or null; on a tie the
     * backward scan keeps the one later in the list.
     */
    public Meeting getNoAnnexationsEndDateMeeting() {
        int days = 0;
        int position = -1;
        for (int i = meetings.size() - 1; i >= 0; i--) {
            if (meetings.get(i).getState() == MeetingStateType.ACTIVE && meetings.get(i).getType() == MeetingsType.NO_ANNEXATIONS) {
                if (meetings.get(i).getDaysToExpire() > days) {
                    days = meetings.get(i).getDaysToExpire();
                    position = i;
                }
            }
        }
        if (position == -1) {
            return null;
        }

        return meetings.get(position);
    }

    /**
     * An active restriction with no resource type restricts every resource; otherwise the keys
     * match ignoring case.
     */
    public boolean getProductionRestricted(String resourceKey) {
        if (resourceKey == null) {
            return false;
        }

        for (int i = meetings.size() - 1; i >= 0; i--) {
            if (meetings.get(i).getState() == MeetingStateType.ACTIVE && meetings.get(i).getType() == MeetingsType.PRODUCTION_RESTRICTED && (meetings.get(i).getResourceType() == null || meetings.get(i).getResourceType().equalsIgnoreCase(resourceKey))) {
                return true;
            }
        }

        return false;
    }

    public boolean getNoAnnexations() {
        for (int i = meetings.size() - 1; i >= 0; i--) {
            if (meetings.get(i).getState() == MeetingStateType.ACTIVE && meetings.get(i).getType() == MeetingsType.NO_ANNEXATIONS) {
                return true;
            }
        }

        return false;
    }

    public boolean getEmbargoMunitionTrade() {
        for (int i = meetings.size() - 1; i >= 0; i--) {
            if (meetings.get(i).getState() == MeetingStateType.ACTIVE && meetings.get(i).getType() == MeetingsType.EMBARGO_MUNITION_TRADE) {
                return true;
            }
        }

        return false;
    }

    /**
     * With no active munition embargo, the distance stays 0 and the formatted date is the current
     * game date.
     */
    public String getEmbargoFinishDate() {
        int distanceDays = 0;
        for (int i = meetings.size() - 1; i >= 0; i--) {
            if (meetings.get(i).getState() == MeetingStateType.ACTIVE && meetings.get(i).getType() == MeetingsType.EMBARGO_MUNITION_TRADE) {
                if (distanceDays < meetings.get(i).getDaysToExpire()) {
                    distanceDays = meetings.get(i).getDaysToExpire();
                }
            }
        }
        return DateFormatHelper.formatDate(CalendarController.getInstance().getAfterCurrentTime(distanceDays));
    }

    /**
     * Unlike getProductionRestricted, this matches the resource key exactly, case included, and
     * returns the current game date when nothing matches.
     */
    public String getRestrictionFinishDate(String resourceKey) {
        int distanceDays = 0;
        for (int i = meetings.size() - 1; i >= 0; i--) {
            if (meetings.get(i).getState() == MeetingStateType.ACTIVE &&
                    meetings.get(i).getType() == MeetingsType.PRODUCTION_RESTRICTED &&
                    meetings.get(i).getResourceType().equals(resourceKey)) {
                if (distanceDays < meetings.get(i).getDaysToExpire()) {
                    distanceDays = meetings.get(i).getDaysToExpire();
                }
            }
        }
        return DateFormatHelper.formatDate(CalendarController.getInstance().getAfterCurrentTime(distanceDays));
    }

    /**
     * Counts pending meetings the player has not voted on yet (playerAgreed -1).
     */
    public int getUnvotedMeetingsAmount() {
        int counter = 0;
        for (Meeting meeting : getPendingMeetings()) {
            if (meeting.getPlayerAgreed() == -1) {
                counter++;
            }
        }

        return counter;
    }

    /**
     * Fixes a country's stance on a meeting by writing attitude 100 or 0. Since the highest
     * threshold is 90, 100 always passes the strict check in getVotingResults and 0 always fails
     * it. A country with no row gets one created and saved first, and in both cases the row is
     * then persisted through update.
     */
    public void bribeCountry(Meeting meeting, int countryId, boolean agree) {
        Country country = CountriesController.getInstance().getCountryById(countryId);
        MeetingHistory meetingHistory = getInstance().getMeetingHistoryByIds(meeting.getMeetingId(), countryId);

        if (meetingHistory == null) {
            meetingHistory = new MeetingHistory();
            meetingHistory.setMeetingId(meeting.getMeetingId());
            meetingHistory.setCountryId(country.getId());
            meetingHistory.setAgreed(agree);
            meetingHistory.setVotes(country.getVotes());
            meetingHistory.setAttitude(agree ? 100 : 0);
            meetingHistory.setId(new MeetingsHistoryRepository().save(meetingHistory));

            getInstance().getMeetingsHistory().add(meetingHistory);
        } else {
            meetingHistory.setAgreed(agree);
            meetingHistory.setAttitude(agree ? 100 : 0);
        }

        new MeetingsHistoryRepository().update(meetingHistory);
    }

    /**
     * Tutorial meetings cost nothing; otherwise the factor runs from 5 for no-annexations down to
     * 1 for types not listed.
     */
    public int getBribeCoefByType(Meeting meeting) {
        if (meeting.getResourceType() != null && meeting.getResourceType().equals("tutorial")) {
            return 0;
        }
        switch (meeting.getType()) {
            case NO_ANNEXATIONS:
                return 5;
            case NO_WARS:
                return 4;
            case EMBARGO_ARMY_BUILD:
                return 3;
            case PRODUCTION_RESTRICTED:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Returns the 1-based position of the player's meeting among the pending meetings, or 1 when
     * the player has none pending.
     */
    public int getMeetingPosition() {
        List<Meeting> meetings = getPendingMeetings();
        for (int i = 0; i < meetings.size(); i++) {
            if (meetings.get(i).getCountryId() == PlayerCountry.getInstance().getId()) {
                return i + 1;
            }
        }
        return 1;
    }

}
