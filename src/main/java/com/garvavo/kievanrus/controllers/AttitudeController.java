/*
 * Stores attitude values between pairs of country ids in one shared in-memory list. The pair order
 * does not matter: lookups and updates match a record whether the ids are given as (a, b) or (b,
 * a). Creating and clearing records also writes to the repository. The add methods change only the
 * values held in memory and clamp them to 0..100.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.models.Attitude;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.AttitudeRepository;
import com.garvavo.kievanrus.utils.KievanLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AttitudeController implements GameControllerObserver {
    private static AttitudeController ourInstance;
    private Date currentDate;
    private AttitudeRepository repository;

    public List<Attitude> attitudes = new ArrayList<>();

    private AttitudeController() {
    }

    public static AttitudeController getInstance() {
        if (ourInstance == null) {
            ourInstance = new AttitudeController();
        }
        return ourInstance;
    }

    public void saveAttitudes(ArrayList<Attitude> attitudes) {
        // Keeps the caller's list reference itself, so later changes made through either reference
        // show up in both.
        this.attitudes = attitudes;
    }

    public void reset() {
        // Only clears the static reference; the next getInstance call builds a new controller with
        // an empty list.
        ourInstance = null;
    }

    public float getAttitude(int countryId1, int countryId2) {
        for (Attitude attitude : attitudes) {
            if (attitude.country1 == countryId1 && attitude.country2 == countryId2 ||
                    attitude.country1 == countryId2 && attitude.country2 == countryId1) {
                return attitude.attitude;
            }
        }
        // -1 marks a missing pair, which lies outside the 0..100 range that the add methods keep.
        return -1.0f;
    }

    public void clearAttitudes(int countryId) {
        // Walks backwards so that removing index i never shifts an element that has not yet been
        // checked.
        for (int i = attitudes.size() - 1; i >= 0; i--) {
            if (attitudes.get(i).country1 == countryId || attitudes.get(i).country2 == countryId) {
                repository.delete(attitudes.get(i));
                attitudes.remove(i);
            }
        }
    }

    public void initAttitudes(int countryId) {
        List<Country> countries = GameEngineController.getInstance().getCountriesController().getCountries();
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getId() != countryId) {
                // Each record starts at 50 with countryId first. Nothing checks for an existing
                // pair, so a repeated call appends more records, and lookups find the earliest
                // one.
                Attitude attitude = new Attitude(countryId, countries.get(i).getId(), 50.0f);
                attitudes.add(attitude);
                repository.save(attitude);
            }
        }
    }

    public void addAttitude(int countryId1, int countryId2, float value) {
        for (Attitude attitude : attitudes) {
            if (attitude.country1 == countryId1 && attitude.country2 == countryId2 ||
                    attitude.country1 == countryId2 && attitude.country2 == countryId1) {
                // Clamp example: 95 + 10 gives min(105, 100) = 100, and 5 - 20 gives max(-15, 0) =
                // 0.
                attitude.attitude = Math.max(Math.min(attitude.attitude + value, 100.0f), 0.0f);
                return;
            }
        }
        KievanLog.main("AttitudeController -> ERROR - attitude for countries (ids = " + countryId1 + ", " + countryId2 + ") not found");
    }

    public void addAttitudeAll(int countryId, float value) {
        for (Attitude attitude : attitudes) {
            if (attitude.country1 == countryId || attitude.country2 == countryId) {
                // Every record that names countryId on either side gets the same delta, and each
                // is clamped on its own.
                attitude.attitude = Math.max(Math.min(attitude.attitude + value, 100.0f), 0.0f);
            }
        }
    }

    @Override
    public synchronized void dayChangedEvent(Date date) {
    }
}
