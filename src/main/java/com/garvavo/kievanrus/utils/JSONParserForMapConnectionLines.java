package com.garvavo.kievanrus.utils;

import com.garvavo.kievanrus.controllers.GameEngineController;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Reads the connection lines between countries of the map, in the form that
 * WriteJSONConnectionLinesFile writes: one key "a-b" per country pair, each an array of lines.
 */
public class JSONParserForMapConnectionLines {

    private static final String PATH_CONNECTION_LINES = "map/CountryBorders.txt";

    /**
     * An empty object when the file is missing or malformed, so the map just draws no lines.
     */
    public JSONObject getConnectionLines() {
        try {
            return new JSONObject(AssetToJson.loadJson(PATH_CONNECTION_LINES, GameEngineController.getContext()));
        } catch (IOException | JSONException e) {
            KievanLog.error("JSONParserForMapConnectionLines -> getConnectionLines(): " + e.getMessage());
            return new JSONObject();
        }
    }
}
