/*
 * Keeps the record of wars between countries, loaded once from WarHistoryRepository and kept in
 * step with it on every add and delete. On each day-change event it drops entries whose stored
 * date is at least one game year old, and getWarsByCountry reports the opponents a country has in
 * the remaining records.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.models.WarHistory;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.WarHistoryRepository;
import com.garvavo.kievanrus.utils.DateFormatHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WarHistoryController implements GameControllerObserver {

    private static WarHistoryController ourInstance;

    /**
     * Never null after construction, because an empty list replaces a null result from the
     * repository.
     */
    private List<WarHistory> warHistoryList;

    public static WarHistoryController getInstance() {
        if (ourInstance == null) {
            ourInstance = new WarHistoryController();
        }
        return ourInstance;
    }

    private WarHistoryController() {
        WarHistoryRepository warHistoryRepository = new WarHistoryRepository();
        warHistoryList = warHistoryRepository.listAll();
        if (warHistoryList == null) {
            warHistoryList = new ArrayList<>();
        }
    }

    public List<WarHistory> getWarHistoryList() {
        return warHistoryList;
    }

    /**
     * Clears only the static reference; the next getInstance builds a new controller and reloads
     * the list from the repository.
     */
    public void reset() {
        ourInstance = null;
    }

    @Override
    synchronized public void dayChangedEvent(Date currentDate) {
        for (int i = 0; i < warHistoryList.size(); i++) {
            WarHistory warHistory = warHistoryList.get(i);
            int playedYear = getYearsPassed(warHistory.getDate());
            if (playedYear >= 1) {
                deleteHistory(warHistory);
            }
        }
    }

    /**
     * The date is the current game date and time formatted by DateFormatHelper, in the same format
     * that getYearsPassed parses.
     */
    public void addWarHistory(int invaderId, int targetId) {
        WarHistory warHistory = new WarHistory(invaderId, targetId,
                DateFormatHelper.formatDateCountryUpdate(CalendarController.getInstance().getCurrentDateTime()));
        warHistoryList.add(warHistory);
        WarHistoryRepository warHistoryRepository = new WarHistoryRepository();
        warHistoryRepository.save(warHistory);
    }

    /**
     * Collects the other side of every war that involves countryId, whether it was the invader or
     * the target. Duplicate opponents collapse in the set, and a country with no wars gets an
     * empty set.
     */
    public Set<Integer> getWarsByCountry(int countryId) {
        Set<Integer> countryIds = new HashSet<>();
        for (WarHistory warHistory : warHistoryList) {
            if (warHistory.getInvaderId() == countryId) {
                countryIds.add(warHistory.getTargetId());
            } else if (warHistory.getTargetId() == countryId) {
                countryIds.add(warHistory.getInvaderId());
            }
        }
        return countryIds;
    }

    /**
     * Counts whole 365-day spans from year and day-of-year differences. A record on day 100 with
     * the current date on day 99 of the next year gives 365 - 1 = 364, which yields 0; on day 100
     * it gives 365, which yields 1.
     */
    private int getYearsPassed(String date) {
        Calendar currentDate = CalendarController.getInstance().getCurrentDate();
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(DateFormatHelper.parseDateCountryUpdate(date));
        int year = (currentDate.get(Calendar.YEAR) - dateCal.get(Calendar.YEAR)) * 365
                + currentDate.get(Calendar.DAY_OF_YEAR) - dateCal.get(Calendar.DAY_OF_YEAR);
        return year / 365;
    }

    /**
     * The repository entry is removed by its date string, not by object identity.
     */
    private void deleteHistory(WarHistory warHistory) {
        warHistoryList.remove(warHistory);
        WarHistoryRepository warHistoryRepository = new WarHistoryRepository();
        warHistoryRepository.delete(warHistory.getDate());
    }

}
