package com.garvavo.kievanrus.libgdx.model;

import com.garvavo.kievanrus.enums.MovementType;

/**
 * A named point on the 2D map in map pixels. type marks which movement type has claimed the point
 * (NOTHING while free).
 */
public class Point {
    public String pointId;
    public int x;
    public int y;
    public MovementType type = MovementType.NOTHING;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Point(String pointId, int x, int y) {
        this.pointId = pointId;
        this.x = x;
        this.y = y;
    }
}
