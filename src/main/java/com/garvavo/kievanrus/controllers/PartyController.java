/*
 * Keeps the in-memory list of parties, loaded once from PartyRepository when the singleton is
 * built, and moves them forward each game day. startParty adds a party and saves it.
 * dayChangedEvent counts each party's days down and passes a party on its last day to endZeroDay,
 * which grants rating, posts news, drops the party from list and storage, saves resources and
 * refreshes the UI.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.PartyActivity;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.PartyType;
import com.garvavo.kievanrus.factories.PartyFactory;
import com.garvavo.kievanrus.models.MainResources;
import com.garvavo.kievanrus.models.Party;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.MainResourcesRepository;
import com.garvavo.kievanrus.repository.PartyRepository;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.util.ArrayList;
import java.util.Date;

public class PartyController implements GameControllerObserver {

    private static PartyController ourInstance;
    private ArrayList<Party> partyList;
    private PartyRepository repository;

    private PartyController() {
        repository = new PartyRepository();
        // A null result from loadAll becomes an empty list, so the loops below need no null check.
        partyList = repository.loadAll();
        if (partyList == null) {
            partyList = new ArrayList<>();
        }
    }

    public static PartyController getInstance() {
        if (ourInstance == null) {
            ourInstance = new PartyController();
        }
        return ourInstance;
    }

    public ArrayList<Party> getPartyList() {
        return partyList;
    }

    public void reset() {
        ourInstance = null;
    }

    public int getDaysLeft(PartyType partyType) {
        Party party = getPartyByType(partyType);
        return party != null ? party.getDaysleft() : 0;
    }

    public String getEndDate(PartyType partyType) {
        int days;
        Party party = getPartyByType(partyType);
        // No matching party and a party with zero days left both give an empty string instead of a
        // formatted date.
        days = party != null ? party.getDaysleft() : 0;
        if (days == 0) {
            return "";
        }
        return CalendarController.getInstance().getFormatTime(days);
    }

    public void startParty(PartyType partyType) {
        int days = PartyFactory.getDays(partyType);
        Party party = new Party(partyType, days);
        partyList.add(party);
        PartyRepository partyRepository = new PartyRepository();
        partyRepository.save(party);
    }

    public Party getPartyByType(PartyType partyType) {
        Party party = null;
        // Scans from the end and overwrites on each match, so with several parties of one type the
        // one at the lowest index wins; null if none match.
        for (int i = partyList.size() - 1; i >= 0; --i) {
            Party partyI = partyList.get(i);
            if (partyI.getType().equals(partyType)) {
                party = partyI;
            }
        }
        return party;
    }

    @Override
    synchronized public void dayChangedEvent(Date date) {
        // Walks backwards because endZeroDay removes the current party from partyList, and
        // removing index i leaves every lower index unchanged.
        for (int i = partyList.size() - 1; i >= 0; --i) {
            Party party = partyList.get(i);

            int days = party.getType() != null ? party.getDaysleft() : 0;

            // Example: 3 days left becomes 2, then 1; on the next day the value 1 triggers
            // endZeroDay instead of being stored as 0. Parties at 0 or below, or with no type, are
            // left alone.
            if (days > 1) {
                party.setDaysleft(--days);
            } else if (days == 1) {
                endZeroDay(party);
            }
        }
    }

    public void endZeroDay(Party party) {
        Context context = GameEngineController.getContext();
        if (party != null) {
            MainResources resources = PlayerCountry.getInstance().getMainResources();
            String name = context.getString(PartyFactory.getName(party.getType()));
            resources.setRating(resources.getRating() + PartyFactory.calculateRatingGrowth(party.getType()));
            GameEngineController.getInstance().getNewsController().addNews(context.getString(R.string.party_news, name), 95);
            // Removed from storage and from the list so neither a reload nor the next day event
            // sees it again.
            repository.deleteInTransaction(party);
            partyList.remove(party);
            new MainResourcesRepository().update(resources);
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).updateRating();
            }
            MissionsController.getInstance().checkMissionForCompletion(MissionType.CONDUCT, party.getType().toString(), 1);
        }
        // Runs even for a null party, so the party screen is refreshed either way.
        UpdatesListener.updateFrag(PartyActivity.class);
    }

    public Party getPartyInProcess() {
        Party onProcess = null;
        // Reads the list through the engine's party controller and returns the first party whose
        // days left is non-zero, or null.
        for (Party party : GameEngineController.getInstance().getPartyController().getPartyList()) {
            if (party.getDaysleft() != 0) {
                onProcess = party;
                break;
            }
        }
        return onProcess;
    }
}
