package com.garvavo.kievanrus.models;

import com.badlogic.gdx.math.Vector2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The name groups drawn on the map over annexed lands: the group keys and, per key, the line its
 * name is written along. Both collections are live and start empty.
 */
public class MapNameGroupsAndLines {
    private final Set<String> annexedCountriesIds = new HashSet<>();
    private final Map<String, Vector2[]> lines = new HashMap<>();

    public Set<String> getAnnexedCountriesIds() {
        return annexedCountriesIds;
    }

    public Map<String, Vector2[]> getLines() {
        return lines;
    }
}
