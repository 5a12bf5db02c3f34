/*
 * Collects candidate connection lines between countries and the set of country ids they join.
 * Lines arrive through addLine, addLines (which skips any point string already held) or
 * addLinesFromJSONArray, which keeps a rising distance bar. getSuitableConnectionLine then picks
 * the longest line above a threshold. getCountryIdsFromList turns the id set into a dash-delimited
 * string, while countryIds is a separate string reached only through its accessors.
 */
package com.garvavo.kievanrus.models;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryConnectionLinesModel {
    /**
     * Each line keeps its distance as text, which is parsed whenever distances are compared.
     */
    private List<Line> lines = new ArrayList<>();
    private String countryIds;
    private Set<String> countries = new HashSet<>();

    /**
     * Produces "-" then each id followed by a dash, so {3, 8} gives "-3-8-" in HashSet iteration
     * order, and an empty set gives "-".
     */
    public String getCountryIdsFromList() {
        StringBuilder builder = new StringBuilder();

        builder.append("-");

        for (String countryId : countries) {
            builder.append(countryId);
            builder.append("-");
        }

        return builder.toString();
    }

    public List<Line> getLines() {
        return lines;
    }
    public Set<String> getCountries() {
        return countries;
    }

    public void setCountries(Set<String> countries) {
        this.countries = countries;
    }

    public void addCountry(String id) {
        countries.add(id);
    }

    public void addLine(String points, String distance, String crossed) {
        Line line = new Line(points, distance, crossed);
        this.lines.add(line);
    }

    /**
     * Duplicates are judged by the points string alone; accepted lines join the list at once, so
     * repeats inside newLines are skipped too.
     */
    public void addLines(List<Line> newLines) {
        for (Line l : newLines) {
            boolean addLine = true;

            for (Line line : lines) {
                if (l.getPoints().equals(line.getPoints())) {
                    addLine = false;
                }
            }

            if (addLine) {
                lines.add(l);
            }
        }
    }

    /**
     * Walks the array in order and adds a line only when its distance beats the best so far,
     * raising the bar each time: with maxDist 4, distances 5, 3 and 8 add 5 and 8 and return 8.
     * Entries that fail JSON reading are printed and skipped.
     */
    public float addLinesFromJSONArray(JSONArray a, float maxDist, Set<String> maxCrossed) {
        for (int i = 0; i < a.length(); ++i) {
            try {
                JSONObject lineObject = (JSONObject) a.get(i);
                String currentDist = lineObject.getString("distance");
                String currentCrossed = lineObject.getString("crossed");

                boolean islineCrossedAllowed = true;
                String[] linesCrossed = currentCrossed.split(",");

                // A single crossed id missing from maxCrossed rules the line out.
                for (String c : linesCrossed) {
                    if(maxCrossed.contains(c)) {
                        continue;
                    }

                    islineCrossedAllowed = false;

                }

                // "".split(",") gives one empty element, which fails unless maxCrossed holds "",
                // so the empty-string test lets lines that cross nothing through. A non-numeric
                // distance throws NumberFormatException, which the JSONException catch does not
                // handle.
                if(Float.valueOf(currentDist) > maxDist && (islineCrossedAllowed || currentCrossed.equals(""))) {
                    maxDist = Float.valueOf(currentDist);
                    addLine(lineObject.getString("points"), currentDist, currentCrossed);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return maxDist;
    }

    public void addCounties(Set<String> ids) {
        this.countries.addAll(ids);
    }

    /**
     * Returns the line with the greatest distance strictly above dist, or null when none exceeds
     * it; on a tie the first one found wins.
     */
    public Line getSuitableConnectionLine(float dist) {
        double maxDist = dist;
        Line l = null;

        for (Line line : lines) {
            double d = Double.valueOf(line.getDistance());
            if(d > maxDist) {
                maxDist = d;
                l = line;
            }
        }

        return l;
    }

    public String getCountryIds() {
        return countryIds;
    }

    public void setCountryIds(String countryIds) {
        this.countryIds = countryIds;
    }

    /**
     * Holds points, distance and crossed as the raw strings they were read from.
     */
    public class Line {
        String distance, crossed, points;

        public Line(String points, String distance, String crossed) {
            this.points = points;
            this.distance = distance;
            this.crossed = crossed;
        }

        public String getPoints() {
            return points;
        }

        public String getDistance() {
            return distance;
        }

        public String getCrossed() {
            return crossed;
        }
    }

}
