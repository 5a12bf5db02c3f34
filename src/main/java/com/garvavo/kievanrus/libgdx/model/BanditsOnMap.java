package com.garvavo.kievanrus.libgdx.model;

import com.badlogic.gdx.math.Rectangle;
import com.garvavo.kievanrus.enums.BanditType;

/**
 * Bandits drawn on the 2D map. Status 1 is active (animated, clickable), 2 is defeated. The
 * animation frame is drawn with its lower left corner on point, so the tap area and the view
 * bounds are one frame from there.
 */
public class BanditsOnMap {

    public static final int FRAME_SIZE = 50;

    private int banditsId;
    private int status;
    private BanditType type;
    private Point point;
    private Rectangle rectangle;
    public Rectangle viewBounds;

    public BanditsOnMap(int banditsId, int status, BanditType type, Point point) {
        this.banditsId = banditsId;
        this.status = status;
        this.type = type;
        this.point = point;
        rectangle = new Rectangle(point.x, point.y, FRAME_SIZE, FRAME_SIZE);
        viewBounds = new Rectangle(rectangle);
    }

    public int getBanditsId() {
        return banditsId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public BanditType getType() {
        return type;
    }

    public Point getPoint() {
        return point;
    }

    public Rectangle getRectangle() {
        return rectangle;
    }
}
