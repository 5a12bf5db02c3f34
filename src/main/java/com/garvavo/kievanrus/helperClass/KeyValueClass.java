package com.garvavo.kievanrus.helperClass;

import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;

import java.util.ArrayList;

/**
 * A detachment index paired with the path of cells found for it. Paths sort shortest first.
 */
public class KeyValueClass implements Comparable<KeyValueClass> {

    private final int key;
    private final ArrayList<Cell> value;

    public KeyValueClass(int key, ArrayList<Cell> value) {
        this.key = key;
        this.value = value;
    }

    public int getKey() {
        return key;
    }

    public ArrayList<Cell> getValue() {
        return value;
    }

    @Override
    public int compareTo(KeyValueClass other) {
        return Integer.compare(value.size(), other.value.size());
    }
}
