/*
 * Serializes country connection lines into one JSON object and writes it to CountryBorders.txt in
 * app-private storage. Each model contributes an array of objects holding points, distance and
 * crossed, stored under two keys taken from the model.
 */
package com.garvavo.kievanrus.utils;

import android.content.Context;

import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.models.CountryConnectionLinesModel;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteJSONConnectionLinesFile {

    public static void toJSON(List<CountryConnectionLinesModel> countryConnectionsMap) {
        JSONObject obj = new JSONObject();

        try {
            for (CountryConnectionLinesModel model: countryConnectionsMap) {
                JSONArray array = new JSONArray();
                for (CountryConnectionLinesModel.Line line: model.getLines()) {
                    JSONObject inner = new JSONObject();

                    inner.put("points"      , line.getPoints());
                    inner.put("distance"    , line.getDistance());
                    inner.put("crossed"     , line.getCrossed());

                    array.put(inner);
                }

                obj.put(model.getCountryIds() , array);
                // The same array instance goes under both keys, so both entries serialize
                // identically. A later model with an equal key overwrites the earlier entry.
                obj.put(model.getCountryIdsFromList() , array);
            }
        } catch (JSONException e) {
            // A JSONException ends the loop early, but whatever was built is still written below.
            e.printStackTrace();
        }

        // and writing in file
        writeToFile(obj.toString());
    }

    private static void writeToFile(String data) {
        try {
            // MODE_PRIVATE replaces any existing contents of the file.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(GameEngineController.getContext().openFileOutput("CountryBorders.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
            KievanLog.error("WriteJSONConnectionLinesFile -> ExceptionFile write failed: " + e.toString());
        }
    }

}
