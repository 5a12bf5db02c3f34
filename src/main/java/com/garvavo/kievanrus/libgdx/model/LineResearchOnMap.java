package com.garvavo.kievanrus.libgdx.model;

public class LineResearchOnMap {
}
