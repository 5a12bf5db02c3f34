package com.garvavo.kievanrus.libgdx.model3DBattle;

import java.util.ArrayList;

/**
 * The saved part of one tree massif: its cells (one of them flagged with the tree effect) and
 * whether the effect icon is shown. Stored as JSON in the user settings.
 */
public class EffectsData {

    private ArrayList<Cell> massiveTree = new ArrayList<>();
    private boolean visibleEffect;

    public ArrayList<Cell> getMassiveTree() {
        return massiveTree;
    }

    public void setMassiveTree(ArrayList<Cell> massiveTree) {
        this.massiveTree = massiveTree;
    }

    public boolean isVisibleEffect() {
        return visibleEffect;
    }

    public void setVisibleEffect(boolean visibleEffect) {
        this.visibleEffect = visibleEffect;
    }
}
