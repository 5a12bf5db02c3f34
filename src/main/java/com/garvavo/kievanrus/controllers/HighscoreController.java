/*
 * Keeps the player's cached leaderboard ranks for each highscore type, refreshes them from Google
 * Play Games leaderboards, and computes local in-game rankings against the other countries. One
 * lazily created instance loads the saved rank map from HighscoreRepository when it is built; if
 * nothing was saved, it fills every type with -1 and saves that map. loadAllLeaderboards issues
 * eight asynchronous rank requests, and each successful callback writes a changed rank both to the
 * in-memory map and to the repository. The request flagged as last notifies the listener and
 * clears the loading flag. The local rating methods build lists of (country id, value) pairs
 * sorted in descending order, and the matching private methods turn the player's position in a
 * list into a 1-based place.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;
import android.util.Pair;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.HighscoreType;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.repository.HighscoreRepository;
import com.garvavo.kievanrus.updated.OnHighscoreLoadedListener;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighscoreController {

    /**
     * Shared instance. reset clears it, so the next getInstance call builds a fresh controller
     * that reloads ranks from the repository.
     */
    private static HighscoreController ourInstance;

    public static HighscoreController getInstance() {
        if (ourInstance == null) {
            ourInstance = new HighscoreController();
        }
        return ourInstance;
    }

    /**
     * Only the static reference is cleared. Code already holding the old instance keeps using its
     * map and listener.
     */
    public void reset() {
        ourInstance = null;
    }

    private OnHighscoreLoadedListener listener;
    /**
     * Rank per highscore type, where -1 means no rank has been fetched yet. isAllScoreCached
     * relies on that value.
     */
    private Map<HighscoreType, Integer> highscoreList;
    /**
     * Set by loadAllLeaderboards and cleared only on the paths taken by the request flagged as
     * last, so overlapping load runs are refused until that request finishes.
     */
    private boolean isLoading;

    private HighscoreController() {
        HighscoreRepository repository = new HighscoreRepository();
        this.highscoreList = repository.loadAll();
        // A null result means nothing was stored, and only then are the -1 placeholders created
        // and saved. A non-null map is used as loaded, so any type missing from it falls back to
        // the -1 or "-" defaults of the lookup methods.
        if (this.highscoreList == null) {
            this.highscoreList = new HashMap<>();
            fillEmptyScore();
            repository.saveAll(this.highscoreList);
        }
    }

    /**
     * Adds -1 only for enum types that have no entry, so existing ranks are never overwritten.
     */
    private void fillEmptyScore() {
        for (HighscoreType type : HighscoreType.values()) {
            if (!highscoreList.containsKey(type)) {
                highscoreList.put(type, -1);
            }
        }
    }

    public void setHighscoreListener(OnHighscoreLoadedListener listener) {
        this.listener = listener;
    }

    public void removeHighscoreListener() {
        this.listener = null;
    }

    /**
     * Returns the live map rather than a copy, so a caller's changes alter this controller's
     * state.
     */
    public Map<HighscoreType, Integer> getHighscoreList() {
        return this.highscoreList;
    }

    /**
     * Updates memory only. loadLeaderboardRank writes to the repository separately, right after
     * calling this.
     */
    public void setHighscoreByType(HighscoreType type, int rank) {
        this.highscoreList.put(type, rank);
    }

    /**
     * A linear scan over the entries. A type with no entry gives -1, the same value as an
     * unfetched placeholder.
     */
    public int getHighscoreRankByType(HighscoreType type) {
        for (Map.Entry<HighscoreType, Integer> entry : this.highscoreList.entrySet()) {
            if (entry.getKey().equals(type)) {
                return entry.getValue();
            }
        }
        return -1;
    }

    /**
     * Only a type with no entry gives "-". A stored -1 placeholder is still passed through
     * NumberHelp.
     */
    public String getHighscoreRankStringByType(HighscoreType type) {
        for (Map.Entry<HighscoreType, Integer> entry : this.highscoreList.entrySet()) {
            if (entry.getKey().equals(type)) {
                return NumberHelp.get(entry.getValue());
            }
        }
        return "-";
    }

    /**
     * True only when every type from getTypes(is24h) has an entry other than -1. An empty type
     * list gives true.
     */
    public boolean isAllScoreCached(boolean is24h) {
        for (HighscoreType type : HighscoreType.getTypes(is24h)) {
            if (!this.highscoreList.containsKey(type)) {
                return false;
            }

            if (this.highscoreList.get(type) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * An early return when a run is in progress or the network is unavailable. In those cases the
     * listener is not called.
     */
    public void loadAllLeaderboards() {
        if (isLoading) {
            return;
        }

        if (!GameEngineController.isNetworkAvailable()) {
            return;
        }

        // Set before any request is issued, so a second call made while callbacks are pending
        // returns at once.
        this.isLoading = true;

        // Seven requests pass false and only the all-time POPULATION request passes true.
        // Callbacks can finish in any order, so the flag marks the last request issued, not
        // necessarily the last one to complete.
        this.loadLeaderboardRank(HighscoreType.ARMY_24H, false);
        this.loadLeaderboardRank(HighscoreType.INCOME_24H, false);
        this.loadLeaderboardRank(HighscoreType.PRODUCTION_24H, false);
        this.loadLeaderboardRank(HighscoreType.POPULATION_24H, false);

        this.loadLeaderboardRank(HighscoreType.ARMY, false);
        this.loadLeaderboardRank(HighscoreType.INCOME, false);
        this.loadLeaderboardRank(HighscoreType.PRODUCTION, false);
        this.loadLeaderboardRank(HighscoreType.POPULATION, true);
    }

    private void loadLeaderboardRank(final HighscoreType type, final boolean isLastHightscore) {
        LeaderboardsClient leaderboardsClient = GameServicesController.getInstance().getLeaderboardsClient();
        // Without a client, nothing is requested. The request flagged as last still clears
        // isLoading, so a later call can start a new run.
        if (leaderboardsClient == null) {
            if (isLastHightscore) {
                isLoading = false;
            }
            return;
        }

        // Read before the asynchronous request, so the callback compares against the rank as it
        // was when the request was issued.
        final int currentRank = getHighscoreRankByType(type);

        // Asks for public, player-centred scores of the type's leaderboard and time span, with at
        // most one result and forceReload set to true.
        leaderboardsClient
                .loadPlayerCenteredScores(this.getLeaderBoardIdByType(type),
                        this.getTimeSpan(type),
                        LeaderboardVariant.COLLECTION_PUBLIC,
                        1, true)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        AnnotatedData<LeaderboardsClient.LeaderboardScores> result = task.getResult();
                        if (result == null) {
                            if (isLastHightscore) {
                                isLoading = false;
                            }

                            KievanLog.google("HighscoreController -> An error occurred while getting task result. " +
                                    "Result is null.");
                            return;
                        }

                        LeaderboardScore score;
                        // The score buffer can be empty, for example when the player has no entry.
                        // score then stays null and the fallback below handles it.
                        if (result.get().getScores().getCount() > 0) {
                            score = result.get().getScores().get(0);
                        } else {
                            score = null;
                        }

                        LeaderboardVariant currentLeaderboardVariant = null;

                        // The rank is taken from the variant whose collection is public and whose
                        // time span matches this type. Without such a variant the callback logs
                        // and stops.
                        for (LeaderboardVariant variant : result.get().getLeaderboard().getVariants()) {
                            if (variant.getCollection() == LeaderboardVariant.COLLECTION_PUBLIC &&
                                    variant.getTimeSpan() == getTimeSpan(type)) {
                                currentLeaderboardVariant = variant;
                                break;
                            }
                        }

                        if (currentLeaderboardVariant == null) {
                            if (isLastHightscore) {
                                isLoading = false;
                            }
                            KievanLog.google("HighscoreController -> An error occurred while getting variant. " +
                                    "Variant is null.");
                            return;
                        }

                        int playerRank = (int) currentLeaderboardVariant.getPlayerRank();
                        // Fallback when the variant has no player info or reports rank -1. If
                        // there is no score row, the raw player score is not positive, or the
                        // row's rank is not positive, the player is placed at the total number of
                        // scores (for example, 500 scores gives rank 500). Otherwise the row's own
                        // rank is used.
                        if (!currentLeaderboardVariant.hasPlayerInfo() || playerRank == -1) {
                            if (score == null || currentLeaderboardVariant.getRawPlayerScore() <= 0
                                    || score.getRank() <= 0) {
                                playerRank = (int) currentLeaderboardVariant.getNumScores();
                            } else {
                                playerRank = (int) score.getRank();
                            }
                        }

                        // The map and the repository are only written when the rank changed, so an
                        // unchanged rank causes no repository update.
                        if (currentRank != playerRank) {
                            this.setHighscoreByType(type, playerRank);

                            HighscoreRepository repository = new HighscoreRepository();
                            repository.update(type, playerRank);
                        }

                        // The listener is notified only on this success path of the flagged
                        // request. Failures and early returns clear isLoading without calling it.
                        if (isLastHightscore && this.listener != null) {
                            this.listener.highscoreLoaded();
                        }

                        if (isLastHightscore) {
                            isLoading = false;
                        }

                        // Frees the leaderboard scores buffer once the rank has been read.
                        result.get().release();

                        KievanLog.google("HighscoreController -> Leaderboard loaded. " +
                                "Player rank - " + playerRank);
                    } else {
                        // A failed query leaves the cached rank unchanged. Only the flagged
                        // request resets the loading state.
                        if (isLastHightscore) {
                            isLoading = false;
                        }
                        KievanLog.google("HighscoreController -> An error occurred while querying Leaderboard. "
                                + "Query failed with an exception: " + task.getException());
                    }
                });
    }

    /**
     * Get the Leaderboards ID by type
     *
     * @param type of the Leaderboard
     * @return the Leaderboard ID
     */
    public String getLeaderBoardIdByType(HighscoreType type) {
        // The all-time and daily types of each category share one leaderboard id, and getTimeSpan
        // tells them apart. Any other type gives "".
        Context context = GameEngineController.getContext();
        switch (type) {
            case POPULATION:
            case POPULATION_24H:
                return context.getString(R.string.leaderboards_population_id);
            case PRODUCTION:
            case PRODUCTION_24H:
                return context.getString(R.string.leaderboards_production_id);
            case INCOME:
            case INCOME_24H:
                return context.getString(R.string.leaderboards_income_id);
            case ARMY:
            case ARMY_24H:
                return context.getString(R.string.leaderboards_army_id);
            default:
                return "";
        }
    }

    /**
     * Get the Leaderboards time span of given type.
     *
     * @param type to check.
     * @return the Leaderboards time span.
     */
    private int getTimeSpan(HighscoreType type) {
        // The four _24H types map to the daily span. Every other type, including any added later,
        // maps to all-time.
        switch (type) {
            case POPULATION_24H:
            case PRODUCTION_24H:
            case INCOME_24H:
            case ARMY_24H:
                return LeaderboardVariant.TIME_SPAN_DAILY;
            default:
                return LeaderboardVariant.TIME_SPAN_ALL_TIME;
        }
    }

    /**
     * Only POPULATION, INCOME and ARMY compute a place. PRODUCTION and any other type return "0",
     * which is the same text returned when the player's id is not found in a list.
     */
    public String getLocalHighscore(HighscoreType type) {
        int value = 0;
        switch (type) {
            case POPULATION:
                value = getPopulationHighscore();
                break;
            case PRODUCTION:
                break;
            case INCOME:
                value = getIncomeHighscore();
                break;
            case ARMY:
                value = getArmyHighscore();
                break;
            default:
                break;
        }
        return String.valueOf(value);
    }

    private int getArmyHighscore() {
        // Returns a 1-based place, or 0 when the player's id is not in the list.
        int place = 0;
        List<Pair<Integer, Long>> ratingList = getArmyRatingList();
        for (int i = 0; i < ratingList.size(); i++) {
            if (ratingList.get(i).first == PlayerCountry.getInstance().getId()) {
                place = i + 1;
                break;
            }
        }
        return place;
    }

    /**
     * Each country's military potential is divided by ten using BigInteger integer division, so
     * 12345 becomes 1234, and then converted with longValue. The player is appended once after the
     * other countries. Collections.sort is stable, so on a tie the player ranks below countries
     * with the same value.
     */
    public List<Pair<Integer, Long>> getArmyRatingList() {
        List<Pair<Integer, Long>> ratingList = new ArrayList<>();
        List<Country> countryList = CountriesController.getInstance().getCountryNonSort();
        for (int i = 0; i < countryList.size(); i++) {
            BigInteger score = countryList.get(i).getMilitaryTotalPotential();
            score = score.divide(BigInteger.TEN);
            ratingList.add(new Pair<>(countryList.get(i).getId(), score.longValue()));
        }
        ratingList.add(new Pair<>(PlayerCountry.getInstance().getId(),
                PlayerCountry.getInstance().getMilitaryTotalPotential().divide(BigInteger.TEN)
                        .longValue()));

        // SORTING
        Collections.sort(ratingList, (o1, o2) -> o2.second.compareTo(o1.second));

        return ratingList;
    }

    private int getIncomeHighscore() {
        int place = 0;
        List<Pair<Integer, Long>> ratingList = getIncomeRatingList();
        for (int i = 0; i < ratingList.size(); i++) {
            if (ratingList.get(i).first == PlayerCountry.getInstance().getId()) {
                place = i + 1;
                break;
            }
        }
        return place;
    }

    public List<Pair<Integer, Long>> getIncomeRatingList() {
        List<Pair<Integer, Long>> ratingList = new ArrayList<>();
        List<Country> countryList = CountriesController.getInstance().getCountryNonSort();
        int days = CalendarController.getInstance().getDaysPassed();
        for (int i = 0; i < countryList.size(); i++) {
            // Each country's base daily income from CountryConstants.incomes, indexed by country
            // id, grows by 0.2% of that base per day passed and is truncated toward zero. For
            // example, a base of 100 after 50 days gives 100 + 50*100*0.002 = 110. The player's
            // value is its budget growth instead.
            short incomePerDay = CountryConstants.incomes[countryList.get(i).getId()];
            ratingList.add(new Pair<>(countryList.get(i).getId(),
                    (long) (incomePerDay + days * incomePerDay * 0.002)));
        }
        ratingList.add(new Pair<>(PlayerCountry.getInstance().getId(),
                PlayerCountry.getInstance().getMainResources().getBudgetGrowth().longValue()));

        // SORTING
        Collections.sort(ratingList, (o1, o2) -> o2.second.compareTo(o1.second));

        return ratingList;
    }

    private int getPopulationHighscore() {
        int place = 0;
        List<Pair<Integer, Long>> ratingList = getPopulationRatingList();
        for (int i = 0; i < ratingList.size(); i++) {
            if (ratingList.get(i).first == PlayerCountry.getInstance().getId()) {
                place = i + 1;
                break;
            }
        }
        return place;
    }

    /**
     * Population values are converted with longValue. As in the other lists, the player is
     * appended last, so ties rank it below the AI countries.
     */
    public List<Pair<Integer, Long>> getPopulationRatingList() {
        List<Pair<Integer, Long>> ratingList = new ArrayList<>();
        List<Country> countryList = CountriesController.getInstance().getCountryNonSort();
        for (int i = 0; i < countryList.size(); i++) {
            ratingList.add(new Pair<>(countryList.get(i).getId(),
                    countryList.get(i).getMainResources().getPopulation().longValue()));
        }
        ratingList.add(new Pair<>(PlayerCountry.getInstance().getId(),
                PlayerCountry.getInstance().getMainResources().getPopulation().longValue()));

        // SORTING
        Collections.sort(ratingList, (o1, o2) -> o2.second.compareTo(o1.second));

        return ratingList;
    }
}
