/*
 * Tracks the reigning ruler. The constructor restores it from the repository row with id 1 or
 * loads the first entry of the rulers.json asset, and each day event compares the current year
 * with the ruler's end year. From that year on, the next asset entry is copied into the same Ruler
 * object, stored, and then passed to the Activity if it implements RulerChangedListener.
 * getStartYear derives a reign's first year from the previous ruler's end year.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvavo.kievanrus.interfaces.DatabaseRepository;
import com.garvavo.kievanrus.interfaces.RulerChangedListener;
import com.garvavo.kievanrus.models.Ruler;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.RulerRepository;
import com.garvavo.kievanrus.utils.AssetToJson;
import com.garvavo.kievanrus.utils.KievanLog;

import java.io.IOException;
import java.util.List;
import java.util.StringTokenizer;

public class RulerController implements GameControllerObserver {

    private DatabaseRepository repository;
    private Ruler currentRuler;

    /**
     * Set by the constructor, so getInstance returns null until a RulerController has been built.
     */
    private static RulerController ourInstance;

    public static RulerController getInstance() {
        return ourInstance;
    }

    public RulerController(Context context) {
        // currentRuler is null in every new instance, so this branch runs on each construction.
        if(currentRuler == null){//если не заданы
            repository = new RulerRepository();
            currentRuler = (Ruler) repository.findById(1);
            if(currentRuler == null) {// и в БД нет сохранений
                currentRuler = new Ruler();
                loadNewRuler(0);
            }
        }
        ourInstance = this;
    }

    private void loadNewRuler(int num){
        try {
            String jsonString = AssetToJson.loadJson("json/rulers.json", GameEngineController.getContext());
            Gson gson = new Gson();
            List<Ruler> rulers = gson.fromJson(jsonString, new TypeToken<List<Ruler>>(){}.getType());

            // An index past the end changes nothing, so the last ruler stays current.
            if(num < rulers.size()) {
                Ruler tempRuler = rulers.get(num);
                currentRuler.setNumber(tempRuler.getNumber());
                currentRuler.setName(tempRuler.getName());
                currentRuler.setEndYear(tempRuler.getEndYear());
                currentRuler.setRulerImage(tempRuler.getRulerImage());

                // Only a ruler with id 1 is updated in place; any other id gets a new row, and the
                // ruler takes the id that the save returns.
                if (currentRuler.getId() != 1) {
                    currentRuler.setId(repository.save(currentRuler));
                } else {
                    repository.update(currentRuler);
                }
                KievanLog.log("Новый правитель обновлен в БД");
            }
            if(num == rulers.size() - 1){
            }
        } catch (IOException e) {
            KievanLog.error("Не удалось загрузить правителей");
            KievanLog.error(e.getMessage());
        }
    }

    public Ruler getCurrentRuler() {
        return currentRuler;
    }

    public void restartRulers() {
        // Keeping the id means a ruler that had id 1 overwrites that row instead of adding
        // another.
        int id = currentRuler.getId();
        currentRuler = new Ruler();
        currentRuler.setId(id);
        loadNewRuler(0);//c первого
    }

    public int getStartYear(int num) {
        int startYear = 0;
        try {
            String jsonString = AssetToJson.loadJson("json/rulers.json", GameEngineController.getContext());
            Gson gson = new Gson();
            List<Ruler> rulers = gson.fromJson(jsonString, new TypeToken<List<Ruler>>(){}.getType());
            // Entry 0 starts in 862, the calendar's first year; otherwise num 3, for example,
            // returns the end year of entry 2. num must lie between 1 and the list size or get
            // throws IndexOutOfBoundsException, and a failed asset read returns 0.
            if(num == 0){
                return 862;
            }
            startYear =rulers.get(num - 1).getEndYear();
        } catch (IOException e) {
            KievanLog.error("Не удалось загрузить правителей");
            KievanLog.error(e.getMessage());
        }
        return startYear;
    }

    @Override
    public void dayChangedEvent() {
        String date = CalendarController.getInstance().getCurrentDateString();
        StringTokenizer st = new StringTokenizer(date, ".");
        int year = Integer.valueOf(st.nextToken());
        // Example: with end year 879, the switch happens on the first day whose string starts with
        // 879. Once the list is exhausted the ruler no longer changes, so this stays true and the
        // listener is called again on every later day.
        if(year >= currentRuler.getEndYear()) {
            loadNewRuler(currentRuler.getNumber() + 1);
            Context context = GameEngineController.getContext();
            if (context instanceof RulerChangedListener) {
                RulerChangedListener listener = (RulerChangedListener) context;
                // Unlike the city event, this listener is called after the next ruler is loaded,
                // so it receives the new ruler.
                listener.rulerChanged(currentRuler);
            }
        }
    }
}
