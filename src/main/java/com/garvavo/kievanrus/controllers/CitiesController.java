/*
 * Tracks the next city to be founded. The constructor restores it from the repository row with id
 * 1 or loads the first entry of the cities.json asset. On each day event the date from
 * CalendarController is compared with that city's founding year and month. When that date is
 * reached, the Activity is notified and the next asset entry is copied into the same City object
 * and stored, until the list runs out.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvavo.kievanrus.interfaces.CityFoundedListener;
import com.garvavo.kievanrus.interfaces.DatabaseRepository;
import com.garvavo.kievanrus.models.City;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.CitiesRepository;
import com.garvavo.kievanrus.utils.AssetToJson;
import com.garvavo.kievanrus.utils.KievanLog;

import java.io.IOException;
import java.util.List;
import java.util.StringTokenizer;

public class CitiesController implements GameControllerObserver {

    private DatabaseRepository repository;
    private City city;
    private boolean allFounded;

    /**
     * Set by the constructor, so getInstance returns null until a CitiesController has been built.
     */
    private static CitiesController ourInstance;

    public static CitiesController getInstance() {
        return ourInstance;
    }

    public CitiesController(Context context) {
        // city is null in every new instance, so this branch runs on each construction.
        if(city == null){//если не заданы
            repository = new CitiesRepository();
            city = (City) repository.findById(1);
            if(city == null) {// и в БД нет сохранений
                city = new City();
                loadNewCity(0);
            }
        }
        ourInstance = this;
    }

    private void loadNewCity(int num){
        try {
            String jsonString = AssetToJson.loadJson("json/cities.json", GameEngineController.getContext());
            Gson gson = new Gson();
            // The whole asset is parsed on every call; an index past the end leaves city
            // unchanged, which dayChangedEvent relies on to detect the end of the list.
            List<City> cities = gson.fromJson(jsonString, new TypeToken<List<City>>(){}.getType());
            KievanLog.log("cities loadNewCity: " + cities.toString());
            if(num < cities.size()) {
                City tempCity = cities.get(num);
                city.setNumber(tempCity.getNumber());
                city.setName(tempCity.getName());
                city.setEstYear(tempCity.getEstYear());
                city.setEstMonth(tempCity.getEstMonth());

                // Only a city with id 1 is updated in place; any other id gets a new row, and the
                // city takes the id that the save returns.
                if (city.getId() != 1) {
                    city.setId(repository.save(city));
                } else {
                    repository.update(city);
                }
                KievanLog.log("New city updated in DB");
            }
        } catch (IOException e) {
            KievanLog.error("Cant load city");
            KievanLog.error(e.getMessage());
        }
    }

    public City getCity() {
        return city;
    }

    public void restartCities() {
        int id = city.getId();
        city = new City();
        // Keeping the id means a city that had id 1 overwrites that row instead of adding another.
        city.setId(id);
        allFounded = false;
        loadNewCity(0);//с первого
    }

    @Override
    public void dayChangedEvent() {
        String date = CalendarController.getInstance().getCurrentDateString();
        StringTokenizer st = new StringTokenizer(date, ".");
        int year = Integer.valueOf(st.nextToken());
        // The month comes from the MM field of the date string, so it is one-based: 862.01.01
        // gives year 862 and month 1.
        int month = Integer.valueOf(st.nextToken());
        KievanLog.log("dayChangedEvent: year, month" + year + ", " + month);
        // The founding date is reached in any later year, or in the founding year from the
        // founding month on: with estYear 870 and estMonth 6, from 870.06 onwards.
        boolean condition1 = year > city.getEstYear();
        boolean condition2 = year == city.getEstYear() && month >= city.getEstMonth();
        if(!allFounded & (condition1 | condition2)) {
            Context context = GameEngineController.getContext();
            if (context instanceof CityFoundedListener) {
                CityFoundedListener listener = (CityFoundedListener) context;
                // The listener gets the same City instance that loadNewCity fills with the next
                // entry right after this call.
                listener.cityFounded(city);
            }
            // The city number doubles as its list index. Example: after founding number 4, entry 5
            // is requested; with only five entries the number stays 4 and allFounded becomes true.
            int founded = city.getNumber();
            loadNewCity(founded + 1);
            allFounded = city.getNumber() == founded;
        }
    }
}
