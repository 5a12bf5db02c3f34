package com.garvavo.kievanrus;

import com.garvavo.kievanrus.models.PlayerCountry;

/**
 * Travelling days between countries. They follow the countries' centres on the world map, at
 * 5 map pixels a day.
 */
public class CountryDistances {

    /**
     * Centre (x, y) of each country in world map pixels, by country id: the points "0&lt;id&gt;"
     * of map/Points.txt.
     */
    static final int[][] centers = {
            {2384, 1166}, {2403, 878}, {480, 1320}, {2062, 1209}, {2360, 1386}, {2055, 893},
            {2102, 1402}, {2406, 687}, {1724, 1177}, {2417, 1691}, {2087, 668}, {2744, 629},
            {1772, 873}, {1783, 1405}, {2040, 1722}, {2705, 1699}, {1773, 665}, {3036, 619},
            {1805, 1666}, {3000, 1641}, {1454, 1198}, {2403, 1903}, {1489, 869}, {1448, 1406},
            {2126, 1901}, {2734, 1973}, {1471, 631}, {3379, 623}, {1482, 1641}, {3374, 1637},
            {1783, 1979}, {3012, 1908}, {3695, 1177}, {2429, 2203}, {3657, 933}, {3666, 1430},
            {2055, 2167}, {2747, 2159}, {1473, 1978}, {3345, 1979}, {3666, 687}, {860, 1300},
            {470, 1720}, {850, 1740}, {3684, 1697}, {1800, 2172}, {3027, 2166}, {3983, 1186},
            {3657, 1955}, {1489, 2156}, {3369, 2236}, {2424, 2433}, {3982, 893}, {3939, 1413},
            {2081, 2433}, {2705, 2409}, {3992, 637}, {3986, 1671}, {1811, 2458}, {3010, 2489},
            {3671, 2161}, {3959, 1974}, {1408, 2430}, {3325, 2443}, {4269, 1120}, {4303, 905},
            {4276, 1448}, {4310, 634}, {4272, 1685}, {4010, 2204}, {3673, 2458}, {4265, 1965},
            {3946, 2441}, {4267, 2151}, {4265, 2489}
    };

    /**
     * Travelling days from country [a] to country [b]; 0 from a country to itself.
     */
    public static final int[][] distances = new int[centers.length][centers.length];

    static {
        for (int a = 0; a < centers.length; a++) {
            for (int b = 0; b < centers.length; b++) {
                distances[a][b] = a == b ? 0 : days(centers[a], centers[b]);
            }
        }
    }

    /**
     * Travelling days between two map points, at least 1.
     */
    static int days(int[] from, int[] to) {
        return Math.max(1, (int) Math.round(Math.hypot(from[0] - to[0], from[1] - to[1]) / 5.0));
    }

    /**
     * Travelling days from the player's country to the given one.
     */
    public static int getDistancePlayer(int countryId) {
        return getDistancePlayer(countryId, 1.0);
    }

    /**
     * Travelling days from the player's country to the given one, times the coefficient and
     * truncated to whole days.
     */
    public static int getDistancePlayer(int countryId, double coefficient) {
        return (int) (distances[PlayerCountry.getInstance().getId()][countryId] * coefficient);
    }
}
