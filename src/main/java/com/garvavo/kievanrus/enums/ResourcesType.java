package com.garvavo.kievanrus.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tradeable goods as one indexed list: military goods, then the fossil resources except gold,
 * then the domestic goods, each in declaration order.
 */
public final class ResourcesType {

    private static final List<Enum> RESOURCES = new ArrayList<>();

    static {
        RESOURCES.addAll(Arrays.asList(MilitaryBuildingType.values()));
        RESOURCES.addAll(Arrays.asList(FossilBuildingType.getResButGold()));
        RESOURCES.addAll(Arrays.asList(DomesticBuildingType.values()));
    }

    private ResourcesType() {
    }

    public static int size() {
        return RESOURCES.size();
    }

    /**
     * The constant at index.
     */
    public static Enum getRaw(int index) {
        return RESOURCES.get(index);
    }

    /**
     * The name of the constant at index, the form resource maps are keyed by.
     */
    public static String get(int index) {
        return String.valueOf(RESOURCES.get(index));
    }
}
