/*
 * Holds the starting data of the colonies as parallel tables, where one colony id reads the same
 * colony across areas, populations, sea, availableFossilResources and the private POINTS table.
 * getDistanceFromCountryToColony is the only method and the only way to reach POINTS. It joins a
 * country id, used to read CountryDistances.centers, with a colony id, used to read POINTS, and
 * leaves the arithmetic to CountryDistances.days. The columns of availableFossilResources here
 * have the same order as CountryConstants.availableFossilResources, with gold first and quarry
 * last, so a column number means the same resource in both tables.
 */
package com.garvavo.kievanrus;

/**
 * Starting data of the colonies, indexed by colony id. Ids start at 1; the entries 0 and 88 are
 * empty and no colony is made of them. Colonies 90 to 95 lie by the western continent (countries
 * 2 and 41 to 43).
 */
public class ColonyConstants {

    /**
     * Area of each colony in square kilometres.
     */
    public static final int[] areas = {
            0, 126400, 141100, 18800, 141200, 19600, 123300, 126400, 125400, 21900,
            113400, 73300, 112300, 90700, 61600, 17000, 53200, 41500, 107800, 140300,
            139000, 92600, 105500, 121700, 40800, 130000, 18800, 28900, 145800, 29900,
            84900, 149800, 101800, 132400, 109600, 123000, 75500, 145100, 66000, 126000,
            101100, 65800, 71200, 42600, 133600, 124300, 146200, 16900, 120200, 138000,
            88200, 122800, 42800, 122000, 112400, 23800, 110500, 134200, 16600, 15400,
            121200, 37700, 111300, 67300, 77700, 145300, 66600, 69300, 55100, 20500,
            120000, 49400, 115500, 25100, 141600, 133800, 90600, 65300, 129300, 133700,
            140400, 113500, 72600, 137200, 28500, 34000, 119800, 66800, 0, 149600,
            80300, 83000, 68100, 62600, 16200, 142200
    };

    /**
     * Native population of each colony.
     */
    public static final int[] populations = {
            0, 11630, 6800, 1610, 7120, 1310, 10660, 10450, 2780, 850,
            5940, 5270, 3860, 5510, 3830, 740, 3290, 2850, 3390, 13710,
            7260, 4630, 6680, 8940, 1120, 10730, 1190, 730, 3590, 1590,
            7070, 3500, 9480, 2770, 5870, 4920, 2150, 4480, 5450, 12360,
            7380, 3390, 1680, 1820, 11060, 6950, 8510, 680, 8330, 7010,
            2990, 4010, 2510, 2580, 5820, 1640, 6370, 10340, 780, 740,
            2620, 2690, 7060, 2810, 4450, 10390, 4140, 5540, 1550, 540,
            7820, 2120, 4200, 2020, 10300, 4060, 4940, 2950, 7810, 3850,
            8360, 6890, 6890, 10980, 850, 1490, 10680, 3410, 0, 4150,
            7170, 7100, 5380, 2390, 520, 13940
    };

    /**
     * 1 for a colony reachable by sea, 0 for one reachable only by land.
     */
    public static final byte[] sea = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0,
            0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1
    };

    /**
     * Fossil resources found in each colony. Columns: gold, iron, copper, plumbum, sawmill,
     * quarry.
     */
    public static final boolean[][] availableFossilResources = {
            {false, false, false, false, false, false}, {false, true, false, false, true, true},
            {false, false, true, false, true, true}, {false, false, true, false, true, true},
            {false, false, false, false, true, false}, {true, false, true, true, true, false},
            {true, true, false, false, true, false}, {false, true, false, true, true, true},
            {false, false, true, false, true, true}, {false, false, false, false, true, false},
            {false, true, true, false, true, true}, {false, false, true, false, true, true},
            {false, true, true, false, false, true}, {false, true, false, false, false, false},
            {false, false, false, false, true, false}, {false, true, false, true, true, true},
            {false, true, true, false, true, false}, {true, true, true, false, true, true},
            {true, false, false, false, false, false}, {false, true, false, true, true, false},
            {true, false, false, false, true, true}, {false, true, false, true, true, true},
            {false, true, false, false, false, true}, {false, false, true, false, false, false},
            {false, false, false, true, true, false}, {true, false, true, false, true, true},
            {false, false, false, false, true, false}, {false, true, false, false, false, false},
            {false, false, true, true, true, false}, {true, false, false, false, true, false},
            {false, false, false, true, true, false}, {false, true, false, false, true, true},
            {false, false, true, false, true, false}, {true, false, false, false, false, false},
            {false, true, false, false, true, true}, {false, false, true, true, true, false},
            {false, false, true, true, true, true}, {false, true, true, false, true, true},
            {false, true, false, true, true, true}, {false, false, false, false, true, true},
            {true, true, false, false, true, false}, {true, false, true, true, true, true},
            {false, true, false, false, true, true}, {false, false, false, true, false, false},
            {true, true, false, false, true, true}, {true, true, false, false, true, true},
            {false, true, false, false, true, true}, {false, false, true, false, true, true},
            {true, false, false, false, true, true}, {true, false, false, false, true, true},
            {false, false, false, false, true, false}, {false, true, false, true, false, true},
            {false, true, true, false, true, false}, {false, false, false, false, true, false},
            {false, false, false, false, false, true}, {false, false, false, true, true, false},
            {false, false, false, false, false, false}, {true, false, false, true, true, true},
            {false, false, false, true, true, false}, {false, false, false, false, true, true},
            {false, true, false, false, true, true}, {true, true, false, true, true, false},
            {false, true, true, false, true, true}, {false, true, false, true, true, true},
            {false, false, false, true, true, false}, {true, false, false, true, true, false},
            {true, false, false, true, true, false}, {false, false, false, false, true, true},
            {false, false, false, false, true, false}, {false, true, false, false, false, false},
            {false, false, false, true, false, true}, {false, true, true, false, true, true},
            {false, true, false, false, true, false}, {false, false, false, true, true, false},
            {false, true, false, true, false, true}, {false, false, false, false, true, true},
            {false, false, true, false, true, true}, {false, true, false, false, true, false},
            {true, false, true, true, true, true}, {false, false, false, false, true, false},
            {false, true, false, true, false, false}, {true, false, false, false, true, true},
            {true, false, false, true, false, false}, {false, true, false, false, false, true},
            {false, false, true, false, true, true}, {true, true, false, false, true, true},
            {false, false, false, false, false, false}, {false, false, true, true, true, false},
            {false, false, false, false, false, false}, {false, false, false, false, true, true},
            {false, false, false, false, true, true}, {false, false, false, true, true, true},
            {false, true, false, true, false, true}, {false, true, false, true, false, false},
            {false, false, false, false, true, true}, {false, true, true, false, false, true}
    };

    /**
     * Position (x, y) of each colony in world map pixels: the points "&lt;300 + id&gt;_0" of
     * map/MovementPoints.txt.
     */
    private static final int[][] POINTS = {
            {0, 0}, {1432, 2596}, {1644, 2575}, {1891, 2579}, {2099, 2578}, {2289, 2585},
            {2502, 2608}, {2756, 2596}, {2935, 2607}, {3183, 2615}, {3373, 2618}, {3614, 2605},
            {3801, 2617}, {3988, 2605}, {4204, 2613}, {4442, 2619}, {1427, 2738}, {1684, 2748},
            {1893, 2761}, {2122, 2760}, {2325, 2741}, {2524, 2729}, {2716, 2767}, {2965, 2759},
            {3157, 2741}, {3378, 2757}, {3617, 2728}, {3802, 2737}, {4034, 2736}, {4258, 2742},
            {4437, 2729}, {1462, 2906}, {1641, 2891}, {1859, 2876}, {2078, 2891}, {2286, 2893},
            {2502, 2895}, {2755, 2878}, {2959, 2891}, {3182, 2880}, {3405, 2881}, {3602, 2904},
            {3834, 2924}, {3993, 2924}, {4205, 2914}, {4416, 2909}, {4491, 668}, {4503, 926},
            {4493, 1144}, {4506, 1393}, {4513, 1697}, {4491, 1919}, {4498, 2220}, {4505, 2439},
            {4608, 657}, {4628, 896}, {4637, 1179}, {4608, 1411}, {4608, 1650}, {4607, 1907},
            {4613, 2179}, {4640, 2447}, {1475, 158}, {1652, 186}, {1891, 160}, {2092, 177},
            {2286, 165}, {2523, 177}, {2743, 208}, {2944, 186}, {3150, 183}, {3396, 150},
            {3588, 200}, {3825, 176}, {4020, 195}, {4244, 205}, {4451, 162}, {1112, 475},
            {1108, 794}, {1095, 1083}, {1116, 1390}, {1093, 1673}, {1075, 2013}, {1119, 2278},
            {1113, 2596}, {2850, 1000}, {3250, 1050}, {3050, 1350}, {0, 0}, {2750, 1330},
            {300, 900}, {750, 880}, {300, 2150}, {760, 2120}, {150, 1500}, {1000, 1900}
    };

    /**
     * Travelling days from the country's centre to the colony, at the pace of CountryDistances.
     */
    public static int getDistanceFromCountryToColony(int countryId, int colonyId) {
        // Pairs the country's centre point with the colony's pixel point and returns whatever
        // CountryDistances.days computes for them. Nothing is cached, so each call recomputes. For
        // colony 1 the second point is (1432, 2596). Ids 0 and 88 hold the point (0, 0), so for
        // them the method measures to the map origin and not to any colony. A colony id outside
        // POINTS throws ArrayIndexOutOfBoundsException, and so does a country id outside
        // CountryDistances.centers.
        return CountryDistances.days(CountryDistances.centers[countryId], POINTS[colonyId]);
    }
}
