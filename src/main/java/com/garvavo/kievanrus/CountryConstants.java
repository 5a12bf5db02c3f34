/*
 * Holds the starting data of the countries as parallel tables indexed by country id, so one id
 * reads the same country in names, namesId, capitals, areas, armies, the building tables and the
 * rest. freeCountryName holds string resource ids, not country ids. The static initializer fills
 * the attitudes matrix from the private FRIENDLY and HOSTILE pair lists when the class is
 * initialized, and later code sees only the finished matrix. getAvailableById maps a
 * FossilBuildingType to a fixed column of availableFossilResources, whose columns are in a
 * different order from fossilBuildings. The field initializers run in textual order before the
 * static block, so FRIENDLY, HOSTILE and attitudes must all be declared above that block.
 */
package com.garvavo.kievanrus;

import com.garvavo.kievanrus.enums.FossilBuildingType;

/**
 * Starting data of every country of the world, one entry per country id (0 to names.length - 1).
 * Country 0 is the default player country. Countries 2, 41, 42 and 43 share the western
 * continent; all the others share the main one. A new game builds every country but the
 * player's from these tables.
 */
public class CountryConstants {

    /**
     * Name of each country as a string resource name, looked up by ResByName.stringByName.
     */
    public static final String[] names = {
            "country_name_0", "country_name_1", "country_name_2", "country_name_3", "country_name_4",
            "country_name_5", "country_name_6", "country_name_7", "country_name_8", "country_name_9",
            "country_name_10", "country_name_11", "country_name_12", "country_name_13", "country_name_14",
            "country_name_15", "country_name_16", "country_name_17", "country_name_18", "country_name_19",
            "country_name_20", "country_name_21", "country_name_22", "country_name_23", "country_name_24",
            "country_name_25", "country_name_26", "country_name_27", "country_name_28", "country_name_29",
            "country_name_30", "country_name_31", "country_name_32", "country_name_33", "country_name_34",
            "country_name_35", "country_name_36", "country_name_37", "country_name_38", "country_name_39",
            "country_name_40", "country_name_41", "country_name_42", "country_name_43", "country_name_44",
            "country_name_45", "country_name_46", "country_name_47", "country_name_48", "country_name_49",
            "country_name_50", "country_name_51", "country_name_52", "country_name_53", "country_name_54",
            "country_name_55", "country_name_56", "country_name_57", "country_name_58", "country_name_59",
            "country_name_60", "country_name_61", "country_name_62", "country_name_63", "country_name_64",
            "country_name_65", "country_name_66", "country_name_67", "country_name_68", "country_name_69",
            "country_name_70", "country_name_71", "country_name_72", "country_name_73", "country_name_74"
    };

    /**
     * The same names as string resource ids, in the same order as names.
     */
    public static final int[] namesId = {
            R.string.country_name_0, R.string.country_name_1, R.string.country_name_2, R.string.country_name_3,
            R.string.country_name_4, R.string.country_name_5, R.string.country_name_6, R.string.country_name_7,
            R.string.country_name_8, R.string.country_name_9, R.string.country_name_10, R.string.country_name_11,
            R.string.country_name_12, R.string.country_name_13, R.string.country_name_14, R.string.country_name_15,
            R.string.country_name_16, R.string.country_name_17, R.string.country_name_18, R.string.country_name_19,
            R.string.country_name_20, R.string.country_name_21, R.string.country_name_22, R.string.country_name_23,
            R.string.country_name_24, R.string.country_name_25, R.string.country_name_26, R.string.country_name_27,
            R.string.country_name_28, R.string.country_name_29, R.string.country_name_30, R.string.country_name_31,
            R.string.country_name_32, R.string.country_name_33, R.string.country_name_34, R.string.country_name_35,
            R.string.country_name_36, R.string.country_name_37, R.string.country_name_38, R.string.country_name_39,
            R.string.country_name_40, R.string.country_name_41, R.string.country_name_42, R.string.country_name_43,
            R.string.country_name_44, R.string.country_name_45, R.string.country_name_46, R.string.country_name_47,
            R.string.country_name_48, R.string.country_name_49, R.string.country_name_50, R.string.country_name_51,
            R.string.country_name_52, R.string.country_name_53, R.string.country_name_54, R.string.country_name_55,
            R.string.country_name_56, R.string.country_name_57, R.string.country_name_58, R.string.country_name_59,
            R.string.country_name_60, R.string.country_name_61, R.string.country_name_62, R.string.country_name_63,
            R.string.country_name_64, R.string.country_name_65, R.string.country_name_66, R.string.country_name_67,
            R.string.country_name_68, R.string.country_name_69, R.string.country_name_70, R.string.country_name_71,
            R.string.country_name_72, R.string.country_name_73, R.string.country_name_74
    };

    /**
     * Name ids of the countries a player may choose without premium or gold.
     */
    public static final int[] freeCountryName = {
            R.string.country_name_0, R.string.country_name_2, R.string.country_name_1, R.string.country_name_44
    };

    /**
     * Emblem of each country: the image sprites/&lt;name&gt;.png in the assets. The one extra last
     * entry (index names.length) is the emblem_unknown drawable, shown for colonies and for the
     * flags of other countries' allied armies.
     */
    public static final String[] emblems = {
            "emblem_0", "emblem_1", "emblem_2", "emblem_3", "emblem_4", "emblem_5", "emblem_6", "emblem_7",
            "emblem_8", "emblem_9", "emblem_10", "emblem_11", "emblem_12", "emblem_13", "emblem_14", "emblem_15",
            "emblem_16", "emblem_17", "emblem_18", "emblem_19", "emblem_20", "emblem_21", "emblem_22", "emblem_23",
            "emblem_24", "emblem_25", "emblem_26", "emblem_27", "emblem_28", "emblem_29", "emblem_30", "emblem_31",
            "emblem_32", "emblem_33", "emblem_34", "emblem_35", "emblem_36", "emblem_37", "emblem_38", "emblem_39",
            "emblem_40", "emblem_41", "emblem_42", "emblem_43", "emblem_44", "emblem_45", "emblem_46", "emblem_47",
            "emblem_48", "emblem_49", "emblem_50", "emblem_51", "emblem_52", "emblem_53", "emblem_54", "emblem_55",
            "emblem_56", "emblem_57", "emblem_58", "emblem_59", "emblem_60", "emblem_61", "emblem_62", "emblem_63",
            "emblem_64", "emblem_65", "emblem_66", "emblem_67", "emblem_68", "emblem_69", "emblem_70", "emblem_71",
            "emblem_72", "emblem_73", "emblem_74", "emblem_unknown"
    };

    /**
     * String resource id of each country's capital.
     */
    public static final int[] capitals = {
            R.string.country_capital_0, R.string.country_capital_1, R.string.country_capital_2, R.string.country_capital_3,
            R.string.country_capital_4, R.string.country_capital_5, R.string.country_capital_6, R.string.country_capital_7,
            R.string.country_capital_8, R.string.country_capital_9, R.string.country_capital_10, R.string.country_capital_11,
            R.string.country_capital_12, R.string.country_capital_13, R.string.country_capital_14, R.string.country_capital_15,
            R.string.country_capital_16, R.string.country_capital_17, R.string.country_capital_18, R.string.country_capital_19,
            R.string.country_capital_20, R.string.country_capital_21, R.string.country_capital_22, R.string.country_capital_23,
            R.string.country_capital_24, R.string.country_capital_25, R.string.country_capital_26, R.string.country_capital_27,
            R.string.country_capital_28, R.string.country_capital_29, R.string.country_capital_30, R.string.country_capital_31,
            R.string.country_capital_32, R.string.country_capital_33, R.string.country_capital_34, R.string.country_capital_35,
            R.string.country_capital_36, R.string.country_capital_37, R.string.country_capital_38, R.string.country_capital_39,
            R.string.country_capital_40, R.string.country_capital_41, R.string.country_capital_42, R.string.country_capital_43,
            R.string.country_capital_44, R.string.country_capital_45, R.string.country_capital_46, R.string.country_capital_47,
            R.string.country_capital_48, R.string.country_capital_49, R.string.country_capital_50, R.string.country_capital_51,
            R.string.country_capital_52, R.string.country_capital_53, R.string.country_capital_54, R.string.country_capital_55,
            R.string.country_capital_56, R.string.country_capital_57, R.string.country_capital_58, R.string.country_capital_59,
            R.string.country_capital_60, R.string.country_capital_61, R.string.country_capital_62, R.string.country_capital_63,
            R.string.country_capital_64, R.string.country_capital_65, R.string.country_capital_66, R.string.country_capital_67,
            R.string.country_capital_68, R.string.country_capital_69, R.string.country_capital_70, R.string.country_capital_71,
            R.string.country_capital_72, R.string.country_capital_73, R.string.country_capital_74
    };

    /**
     * Area of each country in square kilometres.
     */
    public static final int[] areas = {
            240000, 408700, 274900, 211000, 240100, 441500, 477300, 315100, 994300, 337000,
            1039100, 128700, 190200, 190000, 430400, 1281000, 614300, 171600, 324000, 504300,
            1250100, 645000, 929300, 185600, 395000, 1038900, 958900, 845500, 1313300, 232000,
            1059800, 890900, 661800, 533400, 699700, 350100, 363700, 259400, 1214400, 141200,
            267900, 870100, 1000600, 855600, 368300, 1133100, 624700, 415100, 300400, 621600,
            421900, 30000, 895900, 228400, 211500, 85600, 655600, 409200, 47800, 237600,
            272700, 519200, 880900, 1307400, 207600, 280400, 300300, 965100, 142900, 987300,
            169200, 22700, 85000, 492100, 128800
    };

    /**
     * Starting population of each country.
     */
    public static final int[] populations = {
            150000, 203000, 454000, 295000, 256000, 532000, 309000, 238000, 543000, 172000,
            483000, 132000, 190000, 103000, 175000, 594000, 593000, 280000, 161000, 492000,
            509000, 408000, 445000, 191000, 399000, 472000, 444000, 450000, 599000, 150000,
            509000, 360000, 596000, 501000, 333000, 335000, 280000, 194000, 517000, 220000,
            350000, 369000, 446000, 407000, 165000, 455000, 316000, 406000, 414000, 436000,
            478000, 38000, 380000, 283000, 101000, 51500, 328000, 164000, 46500, 258000,
            142000, 374000, 460000, 581000, 129500, 117000, 137000, 598000, 67000, 480000,
            112500, 34000, 67500, 226000, 135500
    };

    /**
     * Basic budget growth of each country, in gold per day.
     */
    public static final short[] incomes = {
            150, 147, 363, 225, 222, 332, 223, 153, 413, 133, 336, 106, 121, 97, 148,
            426, 419, 215, 145, 321, 341, 305, 292, 140, 275, 357, 328, 283, 382, 134,
            376, 238, 496, 320, 263, 271, 227, 157, 404, 148, 249, 225, 335, 327, 136,
            271, 239, 317, 340, 270, 367, 42, 256, 174, 78, 51, 236, 148, 47, 210,
            112, 312, 385, 443, 99, 108, 111, 488, 65, 381, 88, 41, 68, 141, 113
    };

    /**
     * Votes of each country at meetings. A country with 0 votes is a barbarian.
     */
    public static final short[] votes = {
            2, 3, 5, 3, 3, 6, 4, 3, 6, 2, 5, 2, 2, 2, 2, 6, 6, 3, 2, 5, 6, 5, 5, 2, 4,
            5, 5, 5, 6, 2, 6, 4, 6, 6, 4, 4, 3, 2, 6, 3, 4, 4, 5, 5, 2, 5, 4, 5, 5, 5,
            5, 0, 4, 3, 0, 0, 4, 2, 0, 3, 2, 4, 5, 6, 0, 0, 0, 6, 0, 5, 0, 0, 0, 3, 0
    };

    /**
     * Starting religion of each country, as a ReligionType ordinal.
     */
    public static final int[] religions = {
            0, 2, 1, 1, 2, 1, 1, 2, 1, 0, 1, 2, 1, 1, 1, 0, 1, 2, 1, 0, 1, 0, 1, 1, 1,
            0, 1, 2, 1, 0, 1, 0, 2, 0, 2, 2, 1, 0, 1, 0, 2, 1, 1, 1, 3, 1, 0, 2, 3, 1,
            0, 0, 2, 2, 0, 0, 2, 3, 0, 0, 3, 3, 0, 0, 0, 0, 0, 2, 0, 3, 0, 0, 0, 3, 0
    };

    /**
     * 1 for a country with sea access, 0 for one without.
     */
    public static final byte[] sea = {
            1, 1, 1, 0, 1, 0, 0, 1, 0, 0, 1, 1, 0, 0, 0, 1, 1, 1, 0, 1, 1, 0, 1, 1, 0,
            0, 1, 1, 1, 1, 0, 0, 1, 0, 1, 1, 0, 0, 1, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1,
            0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Starting stone of each country.
     */
    public static final int[] stone = {
            3000, 6200, 6000, 2300, 3500, 5600, 3100, 2300, 2300, 3900, 6600, 5100, 6000, 4000, 2800,
            2000, 4500, 3600, 5200, 4100, 8000, 7000, 7500, 2000, 5300, 6400, 8000, 7100, 2700, 7200,
            4300, 6800, 6500, 5900, 4100, 6400, 6600, 7300, 8000, 2500, 3100, 2200, 4000, 6700, 3400,
            6300, 2900, 6000, 6900, 4800, 2000, 6800, 6700, 4600, 4200, 2200, 7600, 2800, 7200, 5000,
            6400, 5700, 2500, 7200, 4600, 3800, 3800, 4400, 6400, 3400, 5600, 3700, 7200, 4900, 6400
    };

    /**
     * Starting wood of each country.
     */
    public static final int[] wood = {
            6000, 9800, 7900, 7200, 12300, 5800, 5400, 10500, 12600, 5500, 6300, 7600, 6200, 5800, 12900,
            7600, 13200, 14800, 10700, 7800, 9600, 10200, 11900, 13900, 13500, 9300, 8700, 13100, 13500, 11900,
            4600, 6000, 14400, 7700, 7500, 8900, 5300, 11100, 7900, 13700, 5700, 8500, 7200, 10200, 7400,
            11100, 11400, 4800, 4100, 6400, 5700, 4000, 6400, 11500, 7500, 8600, 9500, 4000, 10700, 10000,
            9100, 10200, 13800, 5000, 4900, 8400, 8000, 7400, 11200, 6900, 8500, 8500, 12400, 6000, 14200
    };

    /**
     * Starting army of each country. Columns: swordsmen, spearmen, archers, horsemen, warships,
     * siege weapons.
     */
    public static final int[][] armies = {
            {800, 1000, 700, 600, 40, 30}, {830, 990, 660, 660, 25, 30}, {1960, 2350, 1560, 1560, 96, 80},
            {750, 900, 600, 600, 0, 30}, {1160, 1400, 930, 930, 57, 50}, {3740, 4490, 2990, 2990, 0, 150},
            {1790, 2150, 1430, 1430, 0, 70}, {660, 790, 530, 530, 45, 30}, {3440, 4120, 2750, 2750, 0, 140},
            {770, 930, 620, 620, 0, 30}, {2480, 2980, 1980, 1980, 95, 100}, {490, 580, 390, 390, 20, 20},
            {1310, 1570, 1040, 1040, 0, 50}, {580, 690, 460, 460, 0, 20}, {880, 1050, 700, 700, 0, 40},
            {1610, 1930, 1290, 1290, 120, 60}, {2500, 3000, 2000, 2000, 119, 100}, {2020, 2420, 1620, 1620, 56, 80},
            {790, 950, 630, 630, 0, 30}, {1890, 2270, 1510, 1510, 127, 80}, {3600, 4320, 2880, 2880, 94, 140},
            {2030, 2430, 1620, 1620, 0, 80}, {1950, 2340, 1560, 1560, 101, 80}, {910, 1090, 730, 730, 48, 40},
            {2380, 2860, 1900, 1900, 0, 100}, {3340, 4010, 2680, 2680, 0, 130}, {3190, 3830, 2550, 2550, 107, 130},
            {2160, 2590, 1720, 1720, 59, 90}, {3180, 3810, 2540, 2540, 146, 130}, {860, 1030, 690, 690, 41, 30},
            {2070, 2490, 1660, 1660, 0, 80}, {2050, 2460, 1640, 1640, 0, 80}, {2610, 3140, 2090, 2090, 79, 100},
            {1290, 1540, 1030, 1030, 0, 50}, {1710, 2050, 1360, 1360, 77, 70}, {2190, 2620, 1750, 1750, 42, 90},
            {930, 1110, 740, 740, 0, 40}, {590, 710, 470, 470, 0, 20}, {1870, 2240, 1500, 1500, 105, 70},
            {1150, 1380, 920, 920, 0, 50}, {1760, 2110, 1410, 1410, 42, 70}, {2310, 2770, 1850, 1850, 49, 90},
            {2400, 2880, 1920, 1920, 80, 100}, {1620, 1950, 1300, 1300, 71, 60}, {1220, 1460, 970, 970, 0, 50},
            {2000, 2400, 1600, 1600, 0, 80}, {1260, 1510, 1010, 1010, 0, 50}, {2400, 2880, 1920, 1920, 0, 100},
            {1310, 1570, 1050, 1050, 0, 50}, {3140, 3760, 2510, 2510, 78, 130}, {2620, 3140, 2090, 2090, 0, 100},
            {160, 200, 160, 280, 0, 0}, {1200, 1440, 960, 960, 0, 50}, {1730, 2080, 1390, 1390, 0, 70},
            {380, 470, 380, 660, 0, 0}, {290, 360, 290, 500, 0, 0}, {2460, 2950, 1970, 1970, 72, 100},
            {570, 690, 460, 460, 0, 20}, {130, 170, 130, 230, 0, 0}, {1330, 1600, 1070, 1070, 0, 50},
            {870, 1050, 700, 700, 0, 30}, {1550, 1860, 1240, 1240, 0, 60}, {2400, 2880, 1920, 1920, 68, 100},
            {2510, 3020, 2010, 2010, 0, 100}, {430, 540, 430, 760, 0, 0}, {430, 540, 430, 760, 0, 0},
            {630, 790, 630, 1100, 0, 0}, {3700, 4440, 2960, 2960, 101, 150}, {360, 450, 360, 630, 0, 0},
            {3490, 4190, 2790, 2790, 0, 140}, {290, 370, 290, 510, 0, 0}, {80, 100, 80, 140, 0, 0},
            {290, 360, 290, 500, 0, 0}, {590, 710, 470, 470, 0, 20}, {470, 590, 470, 830, 0, 0}
    };

    /**
     * Starting military buildings of each country, in ArmyBuildType order: stable, barracks,
     * shipyard, forge, workshop.
     */
    public static final int[][] militaryBuildings = {
            {7, 27, 3, 3, 2}, {8, 27, 2, 2, 2}, {17, 61, 3, 3, 2}, {7, 25, 0, 2, 2}, {11, 37, 2, 2, 2}, {31, 115, 0, 3, 3},
            {16, 56, 0, 1, 2}, {7, 22, 2, 1, 2}, {29, 106, 0, 3, 3}, {8, 26, 0, 1, 2}, {21, 77, 2, 2, 2}, {5, 17, 3, 1, 2},
            {12, 42, 0, 1, 2}, {6, 20, 0, 1, 2}, {8, 29, 0, 2, 2}, {14, 51, 3, 2, 2}, {21, 77, 3, 3, 2}, {18, 63, 3, 1, 2},
            {8, 26, 0, 3, 2}, {17, 59, 3, 1, 2}, {30, 110, 2, 1, 3}, {18, 63, 0, 3, 2}, {17, 61, 3, 2, 2}, {9, 30, 2, 2, 2},
            {20, 74, 0, 2, 2}, {28, 103, 0, 2, 3}, {27, 98, 3, 3, 3}, {19, 67, 3, 2, 2}, {27, 98, 3, 3, 3}, {8, 28, 2, 3, 2},
            {18, 65, 0, 2, 2}, {18, 64, 0, 1, 2}, {22, 81, 3, 2, 2}, {12, 41, 0, 1, 2}, {15, 54, 3, 3, 2}, {19, 68, 3, 3, 2},
            {9, 30, 0, 2, 2}, {6, 20, 0, 2, 2}, {16, 59, 3, 3, 2}, {11, 37, 0, 3, 2}, {16, 55, 3, 3, 2}, {20, 72, 2, 1, 2},
            {21, 74, 2, 2, 2}, {14, 51, 2, 1, 2}, {11, 39, 0, 1, 2}, {17, 62, 0, 1, 2}, {12, 40, 0, 3, 2}, {21, 74, 0, 3, 2},
            {12, 42, 0, 1, 2}, {27, 97, 3, 3, 3}, {22, 81, 0, 3, 2}, {4, 8, 0, 1, 0}, {11, 38, 0, 2, 2}, {15, 54, 0, 3, 2},
            {8, 15, 0, 1, 0}, {6, 12, 0, 1, 0}, {21, 76, 3, 1, 2}, {6, 20, 0, 3, 2}, {4, 7, 0, 1, 0}, {12, 42, 0, 1, 2},
            {8, 29, 0, 1, 2}, {14, 49, 0, 3, 2}, {21, 74, 2, 3, 2}, {22, 78, 0, 1, 2}, {9, 16, 0, 2, 0}, {9, 16, 0, 3, 0},
            {12, 23, 0, 1, 0}, {31, 113, 3, 2, 3}, {8, 14, 0, 1, 0}, {29, 107, 0, 2, 3}, {7, 12, 0, 2, 0}, {3, 5, 0, 1, 0},
            {6, 12, 0, 2, 0}, {6, 20, 0, 1, 2}, {10, 18, 0, 1, 0}
    };

    /**
     * Starting domestic buildings of each country, one column per DomesticBuildingType ordinal.
     */
    public static final int[][] domesticBuildings = {
            {1, 2, 2, 1, 4, 2, 2, 1, 1, 1, 1, 2}, {1, 2, 2, 1, 6, 3, 2, 1, 2, 1, 2, 3},
            {2, 3, 3, 2, 10, 4, 4, 2, 4, 1, 3, 6}, {1, 3, 3, 1, 9, 4, 3, 1, 2, 1, 2, 5},
            {1, 2, 3, 1, 7, 3, 2, 1, 2, 1, 2, 4}, {3, 5, 7, 2, 14, 6, 4, 2, 4, 1, 3, 6},
            {1, 2, 4, 2, 4, 4, 3, 1, 3, 1, 2, 5}, {1, 2, 3, 1, 6, 3, 2, 1, 2, 1, 2, 4},
            {2, 5, 6, 2, 15, 5, 4, 2, 4, 1, 3, 8}, {1, 2, 2, 1, 4, 2, 2, 1, 1, 1, 2, 2},
            {2, 3, 6, 2, 11, 3, 4, 1, 3, 1, 4, 8}, {1, 2, 2, 1, 4, 2, 2, 1, 2, 1, 1, 3},
            {1, 2, 3, 1, 5, 2, 2, 1, 2, 1, 1, 3}, {1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 1, 1},
            {1, 1, 2, 1, 5, 3, 2, 1, 1, 1, 2, 3}, {3, 4, 8, 2, 17, 5, 5, 2, 5, 1, 5, 9},
            {3, 5, 7, 3, 15, 8, 6, 2, 5, 1, 4, 8}, {1, 3, 3, 1, 6, 3, 3, 1, 2, 1, 2, 4},
            {1, 1, 2, 1, 5, 2, 1, 1, 1, 1, 2, 3}, {2, 3, 5, 2, 14, 6, 5, 1, 4, 1, 4, 5},
            {2, 3, 5, 2, 11, 5, 4, 1, 4, 1, 3, 4}, {2, 3, 4, 2, 10, 4, 3, 1, 2, 1, 3, 6},
            {2, 3, 5, 2, 4, 5, 4, 2, 3, 1, 4, 5}, {1, 2, 2, 1, 4, 2, 2, 1, 1, 1, 2, 3},
            {2, 2, 4, 2, 12, 5, 2, 1, 3, 1, 4, 5}, {1, 3, 5, 2, 10, 5, 4, 1, 4, 1, 4, 7},
            {2, 3, 4, 2, 9, 4, 4, 1, 4, 1, 4, 6}, {2, 4, 4, 1, 12, 6, 3, 1, 3, 1, 3, 7},
            {2, 4, 5, 3, 15, 7, 5, 2, 4, 1, 5, 8}, {1, 2, 1, 1, 5, 2, 2, 1, 2, 1, 2, 3},
            {2, 3, 6, 2, 15, 5, 2, 2, 4, 1, 3, 9}, {2, 3, 4, 1, 7, 4, 4, 1, 3, 1, 3, 6},
            {3, 5, 7, 2, 15, 8, 5, 1, 4, 1, 4, 8}, {2, 4, 5, 2, 15, 7, 4, 2, 3, 1, 4, 4},
            {1, 2, 4, 2, 7, 3, 3, 1, 3, 1, 2, 4}, {1, 2, 3, 2, 7, 4, 4, 1, 3, 1, 3, 4},
            {2, 1, 4, 1, 8, 3, 2, 1, 3, 1, 2, 4}, {1, 1, 3, 1, 6, 2, 2, 1, 2, 1, 2, 3},
            {2, 4, 7, 2, 11, 5, 4, 2, 4, 1, 2, 8}, {1, 2, 3, 1, 3, 3, 2, 1, 2, 1, 2, 3},
            {2, 2, 4, 1, 8, 5, 4, 1, 2, 1, 2, 4}, {2, 2, 5, 2, 8, 4, 3, 1, 3, 1, 3, 6},
            {2, 4, 3, 2, 13, 4, 3, 1, 3, 1, 4, 6}, {2, 3, 4, 2, 11, 4, 4, 2, 3, 1, 4, 3},
            {1, 1, 2, 1, 5, 2, 2, 1, 2, 1, 2, 2}, {2, 3, 4, 2, 10, 5, 5, 1, 3, 1, 4, 7},
            {1, 3, 4, 2, 8, 3, 3, 1, 3, 1, 2, 6}, {2, 3, 4, 2, 10, 4, 3, 1, 3, 1, 3, 3},
            {2, 4, 4, 2, 8, 4, 4, 1, 2, 1, 3, 6}, {2, 4, 5, 2, 9, 5, 2, 1, 3, 1, 3, 6},
            {1, 4, 5, 2, 10, 5, 5, 2, 3, 1, 4, 6}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
            {2, 3, 3, 2, 11, 3, 3, 1, 3, 1, 3, 6}, {1, 2, 4, 1, 6, 4, 3, 1, 2, 1, 2, 3},
            {1, 1, 1, 1, 3, 2, 1, 1, 1, 1, 1, 2}, {1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1},
            {2, 3, 3, 2, 8, 4, 3, 1, 3, 1, 2, 5}, {1, 2, 2, 1, 5, 1, 2, 1, 1, 1, 2, 2},
            {1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1}, {1, 2, 3, 1, 5, 3, 2, 1, 2, 1, 2, 5},
            {1, 1, 2, 1, 4, 2, 2, 1, 1, 1, 1, 3}, {1, 2, 3, 2, 10, 5, 3, 1, 2, 1, 3, 6},
            {2, 3, 4, 2, 14, 6, 5, 1, 4, 1, 3, 7}, {2, 5, 8, 2, 17, 5, 5, 2, 5, 1, 5, 9},
            {1, 1, 2, 1, 3, 2, 1, 1, 1, 1, 1, 2}, {1, 1, 1, 1, 3, 1, 2, 1, 1, 1, 1, 2},
            {1, 1, 2, 1, 4, 2, 2, 1, 1, 1, 1, 2}, {3, 4, 8, 2, 18, 6, 5, 2, 5, 1, 5, 8},
            {1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 2}, {2, 3, 6, 2, 14, 5, 4, 2, 4, 1, 4, 7},
            {1, 1, 2, 1, 3, 1, 1, 1, 1, 1, 1, 2}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
            {1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1}, {1, 2, 2, 1, 5, 2, 2, 1, 2, 1, 2, 4},
            {1, 1, 2, 1, 3, 2, 1, 1, 1, 1, 1, 2}
    };

    /**
     * Starting fossil buildings of each country, one column per FossilBuildingType ordinal: iron,
     * copper, plumbum, gold, sawmill, quarry. A column is 0 where the resource is not available.
     */
    public static final byte[][] fossilBuildings = {
            {2, 0, 6, 0, 14, 30}, {3, 3, 0, 0, 32, 27}, {2, 6, 2, 0, 28, 17}, {0, 0, 0, 0, 23, 29}, {0, 0, 0, 0, 32, 18},
            {6, 1, 0, 0, 24, 18}, {9, 0, 5, 0, 13, 27}, {0, 0, 0, 0, 31, 30}, {0, 0, 0, 0, 21, 24}, {5, 4, 1, 0, 26, 19},
            {8, 2, 0, 0, 34, 10}, {0, 2, 0, 0, 30, 12}, {0, 6, 3, 0, 11, 28}, {2, 2, 0, 1, 13, 21}, {0, 5, 5, 0, 16, 8},
            {0, 0, 0, 0, 34, 29}, {5, 4, 0, 0, 24, 17}, {6, 0, 2, 4, 22, 25}, {3, 3, 0, 1, 29, 30}, {2, 3, 5, 0, 31, 22},
            {0, 0, 0, 0, 14, 13}, {7, 0, 4, 0, 31, 19}, {7, 3, 0, 0, 25, 12}, {8, 0, 6, 1, 15, 27}, {0, 0, 0, 0, 18, 23},
            {0, 3, 5, 0, 16, 26}, {6, 1, 0, 0, 23, 15}, {0, 2, 6, 4, 30, 13}, {3, 0, 6, 5, 37, 25}, {6, 0, 0, 4, 30, 21},
            {4, 0, 5, 0, 24, 14}, {0, 2, 0, 3, 34, 27}, {0, 2, 5, 2, 28, 20}, {0, 2, 0, 0, 18, 17}, {4, 4, 2, 0, 18, 8},
            {0, 0, 0, 0, 30, 10}, {0, 0, 0, 0, 32, 16}, {2, 0, 0, 0, 29, 17}, {0, 3, 0, 5, 40, 9}, {0, 0, 4, 0, 37, 22},
            {4, 3, 2, 0, 22, 14}, {0, 2, 2, 0, 33, 21}, {2, 0, 0, 4, 27, 30}, {0, 0, 4, 0, 17, 17}, {10, 5, 0, 0, 16, 15},
            {9, 5, 0, 0, 40, 20}, {0, 0, 5, 0, 27, 13}, {0, 0, 6, 0, 23, 17}, {6, 0, 0, 0, 36, 27}, {0, 0, 0, 0, 23, 15},
            {4, 2, 6, 0, 27, 16}, {2, 3, 3, 2, 24, 23}, {0, 0, 0, 0, 25, 30}, {0, 3, 1, 4, 19, 15}, {0, 0, 1, 3, 24, 10},
            {8, 5, 0, 0, 15, 15}, {0, 0, 0, 4, 12, 13}, {6, 0, 0, 0, 33, 20}, {4, 0, 0, 0, 33, 13}, {0, 0, 0, 0, 14, 29},
            {5, 4, 0, 0, 26, 27}, {0, 6, 0, 0, 38, 15}, {4, 3, 1, 2, 17, 10}, {6, 0, 0, 0, 14, 25}, {7, 2, 3, 0, 28, 30},
            {0, 5, 2, 0, 12, 9}, {4, 0, 0, 0, 15, 9}, {0, 6, 0, 0, 24, 11}, {7, 0, 0, 0, 13, 12}, {10, 0, 0, 5, 26, 26},
            {0, 0, 0, 0, 15, 24}, {9, 0, 2, 0, 38, 18}, {7, 0, 2, 4, 12, 14}, {4, 0, 3, 0, 10, 12}, {0, 0, 0, 0, 33, 18}
    };

    /**
     * Fossil resources found in each country. Columns: gold, iron, copper, plumbum, sawmill,
     * quarry.
     */
    public static final boolean[][] availableFossilResources = {
            {false, true, false, true, true, true}, {false, true, true, false, true, true},
            {false, true, true, true, true, true}, {false, false, false, false, true, true},
            {false, false, false, false, true, true}, {false, true, true, false, true, true},
            {false, true, false, true, true, true}, {false, false, false, false, true, true},
            {false, false, false, false, true, true}, {false, true, true, true, true, true},
            {false, true, true, false, true, true}, {false, false, true, false, true, true},
            {false, false, true, true, true, true}, {true, true, true, false, true, true},
            {false, false, true, true, true, true}, {false, false, false, false, true, true},
            {false, true, true, false, true, true}, {true, true, false, true, true, true},
            {true, true, true, false, true, true}, {false, true, true, true, true, true},
            {false, false, false, false, true, true}, {false, true, false, true, true, true},
            {false, true, true, false, true, true}, {true, true, false, true, true, true},
            {false, false, false, false, true, true}, {false, false, true, true, true, true},
            {false, true, true, false, true, true}, {true, false, true, true, true, true},
            {true, true, false, true, true, true}, {true, true, false, false, true, true},
            {false, true, false, true, true, true}, {true, false, true, false, true, true},
            {true, false, true, true, true, true}, {false, false, true, false, true, true},
            {false, true, true, true, true, true}, {false, false, false, false, true, true},
            {false, false, false, false, true, true}, {false, true, false, false, true, true},
            {true, false, true, false, true, true}, {false, false, false, true, true, true},
            {false, true, true, true, true, true}, {false, false, true, true, true, true},
            {true, true, false, false, true, true}, {false, false, false, true, true, true},
            {false, true, true, false, true, true}, {false, true, true, false, true, true},
            {false, false, false, true, true, true}, {false, false, false, true, true, true},
            {false, true, false, false, true, true}, {false, false, false, false, true, true},
            {false, true, true, true, true, true}, {true, true, true, true, true, true},
            {false, false, false, false, true, true}, {true, false, true, true, true, true},
            {true, false, false, true, true, true}, {false, true, true, false, true, true},
            {true, false, false, false, true, true}, {false, true, false, false, true, true},
            {false, true, false, false, true, true}, {false, false, false, false, true, true},
            {false, true, true, false, true, true}, {false, false, true, false, true, true},
            {true, true, true, true, true, true}, {false, true, false, false, true, true},
            {false, true, true, true, true, true}, {false, false, true, true, true, true},
            {false, true, false, false, true, true}, {false, false, true, false, true, true},
            {false, true, false, false, true, true}, {true, true, false, false, true, true},
            {false, false, false, false, true, true}, {false, true, false, true, true, true},
            {true, true, false, true, true, true}, {false, true, false, true, true, true},
            {false, false, false, false, true, true}
    };

    /**
     * Pairs of countries that start friendly to each other.
     */
    private static final int[][] FRIENDLY = {
            {0, 9}, {0, 15}, {3, 5}, {3, 6}, {3, 14}, {3, 20}, {5, 8}, {5, 12},
            {5, 22}, {6, 8}, {6, 14}, {6, 20}, {6, 24}, {7, 17}, {8, 12}, {8, 16},
            {8, 18}, {9, 21}, {10, 16}, {10, 22}, {10, 26}, {11, 17}, {12, 13}, {12, 22},
            {13, 30}, {14, 30}, {15, 25}, {15, 29}, {15, 37}, {15, 39}, {16, 20}, {16, 26},
            {17, 40}, {18, 20}, {18, 24}, {18, 45}, {20, 26}, {21, 37}, {21, 54}, {23, 28},
            {23, 38}, {23, 43}, {24, 28}, {25, 46}, {27, 32}, {29, 31}, {29, 39}, {29, 46},
            {30, 49}, {31, 33}, {31, 50}, {32, 35}, {32, 47}, {32, 56}, {34, 52}, {36, 45},
            {37, 50}, {37, 59}, {38, 43}, {39, 46}, {39, 50}, {40, 47}, {40, 67}, {46, 55},
            {46, 59}, {46, 63}, {48, 69}, {50, 72}, {51, 58}, {52, 67}, {54, 62}, {55, 59},
            {58, 62}, {59, 70}, {61, 69}, {61, 73}, {64, 68}, {65, 66}, {70, 72}, {71, 72},
            {71, 74}, {72, 74}
    };

    /**
     * Pairs of countries that start hostile to each other.
     */
    private static final int[][] HOSTILE = {
            {0, 6}, {0, 8}, {0, 10}, {0, 12}, {1, 10}, {3, 4}, {3, 9}, {7, 12},
            {7, 16}, {9, 13}, {10, 11}, {14, 33}, {18, 21}, {19, 44}, {21, 45}, {24, 37},
            {24, 51}, {24, 54}, {24, 58}, {25, 55}, {29, 44}, {29, 53}, {30, 33}, {31, 48},
            {31, 55}, {32, 57}, {32, 64}, {33, 36}, {33, 54}, {35, 66}, {36, 54}, {36, 58},
            {37, 55}, {38, 62}, {39, 48}, {39, 70}, {44, 47}, {44, 50}, {44, 68}, {45, 54},
            {47, 65}, {47, 66}, {47, 68}, {48, 71}, {48, 72}, {50, 60}, {50, 61}, {50, 69},
            {52, 64}, {53, 57}, {53, 66}, {53, 68}, {53, 71}, {61, 74}, {63, 72}, {64, 67},
            {65, 67}, {68, 69}, {68, 73}, {69, 70}, {69, 72}, {71, 73}, {72, 73}, {73, 74}
    };

    /**
     * Starting attitude of country [a] to country [b]: 1 friendly, -1 hostile, 0 neutral. It is
     * symmetric and built from FRIENDLY and HOSTILE.
     */
    public static final byte[][] attitudes = new byte[names.length][names.length];

    static {
        // First pass: each friendly pair sets 1 in a matrix that starts at all zeros, so any pair
        // in neither list stays neutral at 0, and so does every country's attitude to itself. Each
        // id must be below names.length (75). A larger id throws ArrayIndexOutOfBoundsException
        // during class initialization, and that surfaces as ExceptionInInitializerError.
        for (int[] pair : FRIENDLY) {
            // Both directions are written, so attitudes stays symmetric. For the pair {0, 9},
            // attitudes[0][9] becomes 1 here.
            attitudes[pair[0]][pair[1]] = 1;
            // The mirror write. For {0, 9} it sets attitudes[9][0] to 1, so a lookup gives the
            // same answer whichever country comes first.
            attitudes[pair[1]][pair[0]] = 1;
        }
        // The hostile pass runs after the friendly one. A pair listed in both FRIENDLY and HOSTILE
        // therefore ends at -1, because the second write replaces the 1 set above. Swapping the
        // two loops would make friendliness win instead.
        for (int[] pair : HOSTILE) {
            // For the pair {0, 6}, attitudes[0][6] becomes -1.
            attitudes[pair[0]][pair[1]] = -1;
            // The mirror write sets attitudes[6][0] to -1 for {0, 6}, which keeps the matrix
            // symmetric for hostile pairs as well.
            attitudes[pair[1]][pair[0]] = -1;
        }
    }

    /**
     * Whether the resource of the given building type is found in the country.
     */
    public static boolean getAvailableById(FossilBuildingType type, int id) {
        // Switches on the enum constant and returns one column of the country's row. It does not
        // use the ordinal, because the columns of availableFossilResources (gold, iron, copper,
        // plumbum, sawmill, quarry) are in a different order from those of fossilBuildings. A null
        // type throws NullPointerException, as any switch on a null enum does. An id outside 0 to
        // 74 throws ArrayIndexOutOfBoundsException.
        switch (type) {
            case GOLD_MINE:
                // Gold is column 0 here, while in fossilBuildings gold is column 3. For country 13
                // this reads true, and fossilBuildings[13][3] is 1, so the two tables agree there.
                return availableFossilResources[id][0];
            case IRON_MINE:
                // For country 0, column 1 is true, which matches the 2 iron mines in
                // fossilBuildings[0][0].
                return availableFossilResources[id][1];
            case COPPER_MINE:
                // For country 0, column 2 is false, and fossilBuildings[0][1] is 0 copper mines.
                return availableFossilResources[id][2];
            case PLUMBUM_MINE:
                // For country 0, column 3 is true, which matches the 6 plumbum mines in
                // fossilBuildings[0][2].
                return availableFossilResources[id][3];
            case SAWMILL:
                // Column 4 reads the sawmill flag from the same row.
                return availableFossilResources[id][4];
            // The default branch covers QUARRY and any constant not named above, so each of them
            // reads column 5.
            default:
                // For country 0 this returns true. That matches the 30 quarries in
                // fossilBuildings[0][5], the last column in both tables.
                return availableFossilResources[id][5];
        }
    }
}
