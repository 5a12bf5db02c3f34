package com.garvavo.kievanrus.libgdx.model;

import com.garvavo.kievanrus.enums.BigResearchType;

/**
 * One research of the tree with its layers. days follows BigResearchController: the days done so
 * far, or -1 once finished; maxDays is the total. timeText is null unless days are left to show.
 */
public class ResearchOnMap {
    public BigResearchType type;
    public int days;
    public int maxDays;
    public SpriteIsRender background;
    public SpriteIsRender icon;
    public SpriteIsRender iconStatus;
    public SpriteIsRender ring;
    public SpriteIsRender titleText;
    public SpriteIsRender timeText;
}
