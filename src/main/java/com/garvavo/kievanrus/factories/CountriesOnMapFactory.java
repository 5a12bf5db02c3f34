/*
 * Turns a small integer index into a fixed set of display values for one country and packs them,
 * with the caller's tag and label, into a CountryOnMap. A single switch picks three colour
 * components, an int offset, a level and a text orientation for each index from 0 to 38. Every
 * listed index also builds the name and polygon keys by adding fixed suffixes to the tag, and puts
 * the tag alone in the group list. Any other index reaches the default branch, which zeroes every
 * number, uses empty strings and leaves the group list empty. The class keeps no state, so calls
 * are independent and can be made in any order.
 */
package com.garvavo.kievanrus.factories;

import com.garvavo.kievanrus.models.CountryOnMap;

import java.util.ArrayList;

/**
 * Has no fields and only the implicit constructor, so one instance can serve any number of lookups
 * and can be shared freely.
 */
public class CountriesOnMapFactory {

    // Map colour, label offset and layering for the country with the given map index.
    public CountryOnMap getCountryOnMapData(String tag, String label, int pixel) {
        // The eight scalar locals start unassigned on purpose. Java's definite-assignment check
        // then forces every switch branch, default included, to set each of them before the
        // constructor call. A branch that forgot one would fail to compile instead of passing on a
        // leftover value.
        float r;
        float g;
        float b;
        // Can be negative as well as positive: case 5 gives -12, case 15 gives -297 and case 7
        // gives 83, while many indices use 0. Nothing here clamps or checks it, so the value
        // reaches CountryOnMap exactly as written in the table.
        int movement;
        // Takes only the values 1, 2 or 3 for indices 0 to 38; the default branch is the only
        // source of 0. For example, cases 0, 10 and 33 use 3, cases 9, 20 and 38 use 1, and most
        // others use 2.
        int level;
        // Is 1 for every listed index except case 17, which uses 2. The default branch sets it to
        // 0.
        int textOrientation;
        // Both keys are the tag plus a fixed suffix: tag "ABC" gives "ABC_name" here and
        // "ABC_polygon" for the polygon. Java string concatenation turns a null tag into
        // "null_name" rather than throwing.
        String countryName;
        String polygon;
        // Each call builds its own list. Every listed index adds exactly one element, the tag
        // itself, and the default branch leaves the list empty. Callers can therefore tell an
        // unlisted index apart by the group list having size zero.
        ArrayList<String> countryGroupTags = new ArrayList<>();

        // The only check on pixel is the switch itself. A negative index, or any index above 38,
        // gets no error and silently takes the default values.
        switch (pixel) {
            // The default block comes first in the source, but Java still tries every case label
            // before falling back to it, so its position does not change which branch runs.
            default: {
                r = 0;
                g = 0;
                b = 0;
                movement = 0;
                level = 0;
                textOrientation = 0;
                countryName = "";
                polygon = "";
            }
            // This break is needed even though default is written first. Without it, control would
            // fall through into the case 0 block and overwrite the zeroed values with case 0's
            // colour, level 3 and non-empty keys.
            break;
            // Worked trace for getCountryOnMapData("ABC", "L", 0): colour 43/61/84, offset 0,
            // level 3, orientation 1, keys "ABC_name" and "ABC_polygon", and group list ["ABC"].
            case 0: {
                r = 43;
                g = 61;
                b = 84;
                movement = 0;
                level = 3;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 1: {
                r = 38;
                g = 38;
                b = 38;
                movement = 0;
                level = 3;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 2: {
                r = 205;
                g = 126;
                b = 55;
                movement = 0;
                level = 3;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 3: {
                r = 255;
                g = 255;
                b = 255;
                movement = 0;
                level = 3;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            // Case 4 is the first index with a non-zero offset. A call with pixel 4 returns colour
            // 84/84/84, offset 90, level 2 and orientation 1, with the same tag-derived keys as
            // every other listed case.
            case 4: {
                r = 84;
                g = 84;
                b = 84;
                movement = 90;
                level = 2;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 5: {
                r = 162;
                g = 162;
                b = 162;
                movement = -12;
                level = 2;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 6: {
                r = 212;
                g = 212;
                b = 212;
                movement = -15;
                level = 2;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 7: {
                r = 161;
                g = 134;
                b = 26;
                movement = 83;
                level = 2;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 8: {
                r = 248;
                g = 163;
                b = 87;
                movement = -12;
                level = 2;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            // Case 9 combines a large positive offset (82) with level 1. It shows that the offset
            // and the level are set independently for each index, rather than one being derived
            // from the other.
            case 9: {
                r = 30;
                g = 129;
                b = 123;
                movement = 82;
                level = 1;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 10: {
                r = 245;
                g = 183;
                b = 4;
                movement = 0;
                level = 3;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 11: {
                r = 192;
                g = 110;
                b = 191;
                movement = 0;
                level = 2;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 12: {
                r = 126;
                g = 76;
                b = 128;
                movement = 80;
                level = 1;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 13: {
                r = 94;
                g = 20;
                b = 100;
                movement = 37;
                level = 2;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 14: {
                r = 64;
                g = 10;
                b = 73;
                movement = 22;
                level = 2;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            // Case 15 has the largest offset in the table in absolute terms, -297. Any code that
            // places labels with this value must allow a displacement that is far larger than the
            // others and in the opposite direction.
            case 15: {
                r = 241;
                g = 135;
                b = 5;
                movement = -297;
                level = 2;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 16: {
                r = 245;
                g = 51;
                b = 6;
                movement = 0;
                level = 3;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            // Case 17 is the only index that sets textOrientation to 2. It also pairs that with
            // offset 64 and level 2.
            case 17: {
                r = 82;
                g = 0;
                b = 0;
                movement = 64;
                level = 2;
                textOrientation = 2;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 18: {
                r = 166;
                g = 76;
                b = 76;
                movement = 0;
                level = 2;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 19: {
                r = 175;
                g = 170;
                b = 21;
                movement = 0;
                level = 2;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 20: {
                r = 84;
                g = 0;
                b = 50;
                movement = 0;
                level = 1;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 21: {
                r = 240;
                g = 67;
                b = 58;
                movement = 0;
                level = 2;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 22: {
                r = 130;
                g = 3;
                b = 51;
                movement = 95;
                level = 1;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 23: {
                r = 201;
                g = 40;
                b = 62;
                movement = 0;
                level = 2;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 24: {
                r = 46;
                g = 17;
                b = 45;
                movement = 0;
                level = 3;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 25: {
                r = 31;
                g = 214;
                b = 244;
                movement = 0;
                level = 3;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 26: {
                r = 39;
                g = 147;
                b = 221;
                movement = 0;
                level = 2;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 27: {
                r = 31;
                g = 101;
                b = 244;
                movement = 0;
                level = 3;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            // Case 28 is one of the few level 3 entries with a non-zero offset (53). Level 3 does
            // not imply a zero offset.
            case 28: {
                r = 17;
                g = 27;
                b = 184;
                movement = 53;
                level = 3;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 29: {
                r = 95;
                g = 60;
                b = 49;
                movement = 0;
                level = 3;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 30: {
                r = 148;
                g = 86;
                b = 67;
                movement = 76;
                level = 2;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 31: {
                r = 118;
                g = 217;
                b = 173;
                movement = 50;
                level = 1;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 32: {
                r = 39;
                g = 82;
                b = 0;
                movement = 0;
                level = 2;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 33: {
                r = 49;
                g = 171;
                b = 72;
                movement = 0;
                level = 3;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 34: {
                r = 255;
                g = 256;
                b = 151;
                movement = 0;
                level = 2;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 35: {
                r = 44;
                g = 91;
                b = 97;
                movement = 0;
                level = 2;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 36: {
                r = 36;
                g = 112;
                b = 101;
                movement = 0;
                level = 2;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            case 37: {
                r = 121;
                g = 195;
                b = 120;
                movement = 0;
                level = 2;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
            // Case 38 repeats case 0's colour 43/61/84 and differs from it in level (1 instead of
            // 3). This makes colour alone an unreliable way to recover the index from a returned
            // object.
            case 38: {
                r = 43;
                g = 61;
                b = 84;
                movement = 0;
                level = 1;
                textOrientation = 1;
                countryName = tag + "_name";
                polygon = tag + "_polygon";
                countryGroupTags.add(tag);
            }
            break;
        }

        // Arguments are positional. Movement, level and textOrientation are all int, and r, g and
        // b are all float, so swapping two of them in this call would still compile but would mix
        // up the values. The order here must match the CountryOnMap constructor. The label and
        // pixel are passed through unchanged and play no part in choosing the values.
        return new CountryOnMap(
                tag,
                label,
                pixel,
                movement,
                level,
                textOrientation,
                r,
                g,
                b,
                countryName,
                polygon,
                countryGroupTags
        );
    }

}
