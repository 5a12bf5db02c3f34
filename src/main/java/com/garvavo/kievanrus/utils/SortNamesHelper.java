/*
 * Orders territories by their translated names for the two name sort types and leaves the list
 * untouched for any other type. sortNames copies the items and, when the device language is
 * Ukrainian or French, sets aside names that begin with one of four particular characters. It
 * sorts the rest with AlphanumComparator, then uses addBadSymbols to slot each set-aside group
 * back in before the first name ranking above a given marker string. The list built is ascending,
 * and NAME_UP reverses it at the end.
 */
package com.garvavo.kievanrus.utils;

import com.garvavo.kievanrus.enums.SortCountyType;
import com.garvavo.kievanrus.interfaces.Territory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SortNamesHelper {

    /**
     * For other sort types the same list object passed in is returned, not a copy.
     */
    public List<? extends Territory> sortNames(List<? extends Territory> items, SortCountyType sortCountyType) {
        List<Territory> newList = new ArrayList<>();
        if (sortCountyType.equals(SortCountyType.NAME_UP) ||
            sortCountyType.equals(SortCountyType.NAME_DOWN)) {

            String lang = Locale.getDefault().getLanguage();
            List<Territory> litL = new ArrayList<>();
            List<Territory> litG = new ArrayList<>();
            List<Territory> litYe = new ArrayList<>();
            List<Territory> litE = new ArrayList<>();
            if (lang.equals("uk") || lang.equals("fr")) {
                // Items are read back to front, and the sorts are stable, so names that compare
                // equal end up in reverse input order.
                for (int i = items.size() - 1; i >= 0; i--) {
                    Territory prov = items.get(i);
                    // indexOf(...) == 0 means the name starts with that character; the checks are
                    // exclusive, so each item lands in exactly one list.
                    if (prov.getNameTrans().indexOf("\u0406") == 0) {
                        litL.add(prov);
                    } else if (prov.getNameTrans().indexOf("\u0490") == 0) {
                        litG.add(prov);
                    } else if (prov.getNameTrans().indexOf("\u0404") == 0) {
                        litYe.add(prov);
                    } else if (prov.getNameTrans().indexOf("\u00c9") == 0) {
                        litE.add(prov);
                    } else {
                        newList.add(prov);
                    }
                }
            } else {
                for (int i = items.size() - 1; i >= 0; i--) {
                    Territory prov = items.get(i);
                    newList.add(prov);
                }
            }
            // Only the main list uses the number-aware comparator; the set-aside groups sort as
            // plain case-insensitive text.
            Collections.sort(newList, new AlphanumComparator());
            Collections.sort(litL, (o1, o2) -> o1.getNameTrans().compareToIgnoreCase(o2.getNameTrans()));
            Collections.sort(litG, (o1, o2) -> o1.getNameTrans().compareToIgnoreCase(o2.getNameTrans()));
            Collections.sort(litYe, (o1, o2) -> o1.getNameTrans().compareToIgnoreCase(o2.getNameTrans()));
            Collections.sort(litE, (o1, o2) -> o1.getNameTrans().compareToIgnoreCase(o2.getNameTrans()));
            // Each group is placed relative to what is already in newList, which by then includes
            // the groups inserted by earlier calls.
            addBadSymbols(newList, litL, "\u0418");
            addBadSymbols(newList, litYe, "\u0416");
            addBadSymbols(newList, litG, "\u0414");
            addBadSymbols(newList, litE, "E");

            // Everything above builds ascending order, so NAME_UP is the case that flips it.
            if (sortCountyType == SortCountyType.NAME_UP) {
                Collections.reverse(newList);
            }
            return newList;
        }
        return items;
    }

    /**
     * Numbers inside names compare by value. For example, "Army 9" sorts before "Army 10" because
     * the chunk "9" is one digit shorter than "10". Text chunks compare as case-insensitive text. Equal
     * numeric chunks fall through to the difference in total length.
     */
    public class AlphanumComparator implements Comparator<Territory> {
        /**
         * Matches only ASCII '0' to '9', codes 48 to 57.
         */
        private final boolean isDigit(char ch) {
            return ch >= 48 && ch <= 57;
        }

        /**
         * Returns the longest run of digits, or of non-digits, starting at marker, and the caller
         * advances its own marker by the chunk's length. marker must be below slength. For "Army
         * 10b", starting at 0 gives "Army ", and starting at 5 gives "10".
         */
        private final String getChunk(String s, int slength, int marker) {
            StringBuilder chunk = new StringBuilder();
            char c = s.charAt(marker);
            chunk.append(c);
            marker++;
            if (isDigit(c)) {
                while (marker < slength) {
                    c = s.charAt(marker);
                    if (!isDigit(c))
                        break;
                    chunk.append(c);
                    marker++;
                }
            } else {
                while (marker < slength) {
                    c = s.charAt(marker);
                    if (isDigit(c))
                        break;
                    chunk.append(c);
                    marker++;
                }
            }
            return chunk.toString();
        }

        @Override
        public int compare(Territory obj1, Territory obj2) {
            String s1 = obj1.getNameTrans();
            String s2 = obj2.getNameTrans();
            // A null name compares equal to anything, so the stable sort leaves it where it is.
            if (s1 == null || s2 == null) {
                return 0;
            }
            // Numeric comparison applies when either name contains a digit. Otherwise it is
            // plain case-insensitive text order.
            if (s1.matches(".*\\d.*") || s2.matches(".*\\d.*")) {
                int thisMarker = 0;
                int thatMarker = 0;
                int s1Length = s1.length();
                int s2Length = s2.length();
                while (thisMarker < s1Length && thatMarker < s2Length) {
                    String thisChunk = getChunk(s1, s1Length, thisMarker);
                    thisMarker += thisChunk.length();
                    String thatChunk = getChunk(s2, s2Length, thatMarker);
                    thatMarker += thatChunk.length();
                    int result = 0;
                    // Between two digit runs the longer one is the larger number, and runs of
                    // equal length compare digit by digit, so "12" against "19" returns '2' - '9'
                    // = -7. A leading zero counts toward length, so "09" ranks above "9".
                    if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
                        int thisChunkLength = thisChunk.length();
                        result = (thisChunkLength - thatChunk.length());
                        if (result == 0) {
                            for (int i = 0; i < thisChunkLength; i++) {
                                result = (thisChunk.charAt(i) - thatChunk.charAt(i));
                                if (result != 0) {
                                    return result;
                                }
                            }
                        }
                    } else {
                        // A digit run against text, or text against text, falls back to
                        // case-insensitive text order.
                        result = thisChunk.compareToIgnoreCase(thatChunk);
                    }
                    if (result != 0)
                        return result;
                }
                // Reached when one name is a chunk-wise prefix of the other: "Army" against "Army
                // 1" gives 4 - 6 = -2.
                return s1Length - s2Length;
            } else {
                return s1.compareToIgnoreCase(s2);
            }
        }
    }

    /**
     * Inserts entries one at a time. Each insert lengthens list, so the next search steps over the
     * entries already inserted.
     */
    private void addBadSymbols(List<Territory> list, List<Territory> sortList, String symbol) {
        // Trace: with list [A, B, C], where B is the first entry above symbol, x1 goes in at B's
        // index, giving [A, x1, B, C]. x2 then skips x1 because it is in sortList and lands just
        // before B, so the group keeps its sorted order.
        for (int i = 0; i < sortList.size(); i++) {
            if (list.size() != 0) {
                for (int num = 0; num < list.size(); num++) {
                    if (!sortList.contains(list.get(num))
                            && list.get(num).getNameTrans().compareToIgnoreCase(symbol) > 0) {
                        list.add(num, sortList.get(i));
                        break;
                    } else if (num == list.size() - 1) {
                        // No qualifying entry was found up to the last index, so the item is
                        // appended.
                        list.add(list.size(), sortList.get(i));
                        break;
                    }
                }
            } else {
                // An empty list has nothing to compare against, so the item is simply appended.
                list.add(list.size(), sortList.get(i));
            }
        }
    }

}
