package com.garvavo.kievanrus.enums;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;

/**
 * Framed backgrounds of BaseDialog. The number in a name is the frame width in percent of the
 * screen width. Sizes and the content margins inside the frame are worked out from the current
 * screen size when asked for; the heights and margins below are chosen values, no caller fixes
 * them.
 */
public enum DialogImageType {

    LARGE_30(R.drawable.bg_dialog_large_30, 30, 90),
    LARGE_35(R.drawable.bg_dialog_large_35, 35, 90),
    LARGE_40(R.drawable.bg_dialog_large_40, 40, 90),
    LARGE_50(R.drawable.bg_dialog_large_50, 50, 90),
    LARGE_62(R.drawable.bg_dialog_large_62, 62, 90),
    LARGE_77(R.drawable.bg_dialog_large_77, 77, 90),
    MEGA_90(R.drawable.bg_dialog_mega_90, 90, 95),
    INFO_45(R.drawable.bg_dialog_info_45, 45, 70),
    ATTACK(R.drawable.bg_dialog_attack, 62, 90),
    COLONIZATION(R.drawable.bg_dialog_colonization, 50, 90),
    PIRATES(R.drawable.bg_dialog_pirates, 50, 90),
    ROBBERS(R.drawable.bg_dialog_robbers, 50, 90),
    ANNEX(R.drawable.bg_dialog_annex, 62, 90),
    ANNEX_SMALL(R.drawable.bg_dialog_annex_small, 40, 70);

    /**
     * Content margins in percent of the frame: left and right of its width, top and bottom of its
     * height.
     */
    private static final int MARGIN_SIDE = 10;
    private static final int MARGIN_TOP = 12;
    private static final int MARGIN_BOTTOM = 10;

    private final int id;
    private final int widthPercent;
    private final int heightPercent;

    DialogImageType(int id, int widthPercent, int heightPercent) {
        this.id = id;
        this.widthPercent = widthPercent;
        this.heightPercent = heightPercent;
    }

    /**
     * Drawable of the frame.
     */
    public int getId() {
        return id;
    }

    public int getWidth() {
        return DisplayMetricsHelper.getScreenWidth() * widthPercent / 100;
    }

    public int getHeight() {
        return DisplayMetricsHelper.getScreenHeight() * heightPercent / 100;
    }

    public int getLeft() {
        return getWidth() * MARGIN_SIDE / 100;
    }

    public int getRight() {
        return getWidth() * MARGIN_SIDE / 100;
    }

    public int getTop() {
        return getHeight() * MARGIN_TOP / 100;
    }

    public int getBottom() {
        return getHeight() * MARGIN_BOTTOM / 100;
    }
}
