package com.garvavo.kievanrus.enums;

/**
 * Categories of everything the player can own, build, research or be sent to. Resources, missions
 * and highlight targets travel as constant names; getInd sorts such a name into its category and
 * the other getters turn it back into the constant of that category.
 */
public enum IndustryType {

    NOTHING,
    GOLD,
    GEMS,
    FREE_GEMS,
    EXPERIENCE,
    FOSSIL,
    FOOD,
    MILITARY,
    POPULATION,
    ARMY_UNIT,
    ARMY_BUILDING,
    PARTY,
    MISSION,
    MESSAGE,
    MILITARY_ACTION,
    COLONIZATION,
    SUBSCRIPTION;

    /**
     * Category of a constant name. Goods, units, buildings, segments and parties are checked
     * first; GOLD, GOLD_PER_DAY and POPULATION of OtherResourceType are GOLD and EXPERIENCE is
     * EXPERIENCE. IncomeGoldType names give NOTHING before missions are checked, so RESEARCH is an
     * income row here. Mission names, achievements included, come before message and military
     * action names. Names of this enum give their own constant, anything else NOTHING.
     */
    public static IndustryType getInd(String name) {
        if (getMilitary(name) != null) {
            return MILITARY;
        }
        if (getFossil(name) != null) {
            return FOSSIL;
        }
        if (getFood(name) != null) {
            return FOOD;
        }
        OtherResourceType other = getOther(name);
        if (other != null) {
            return other == OtherResourceType.EXPERIENCE ? EXPERIENCE : GOLD;
        }
        if (getArmyUnit(name) != null) {
            return ARMY_UNIT;
        }
        if (getArmyBuild(name) != null) {
            return ARMY_BUILDING;
        }
        if (getPopulation(name) != null) {
            return POPULATION;
        }
        if (getParty(name) != null) {
            return PARTY;
        }
        if (find(IncomeGoldType.class, name) != null) {
            return NOTHING;
        }
        if (getMission(name) != null) {
            return MISSION;
        }
        if (getMessage(name) != null) {
            return MESSAGE;
        }
        if (getAction(name) != null) {
            return MILITARY_ACTION;
        }
        IndustryType own = find(IndustryType.class, name);
        return own != null ? own : NOTHING;
    }

    /**
     * The constant named name, taken from the enum of its getInd category, or null.
     */
    public static Enum getEnum(String name) {
        switch (getInd(name)) {
            case MILITARY:
                return getMilitary(name);
            case FOSSIL:
                return getFossil(name);
            case FOOD:
                return getFood(name);
            case GOLD:
            case EXPERIENCE:
                return getOther(name);
            case ARMY_UNIT:
                return getArmyUnit(name);
            case ARMY_BUILDING:
                return getArmyBuild(name);
            case POPULATION:
                return getPopulation(name);
            case PARTY:
                return getParty(name);
            case MISSION:
                return getMission(name);
            case MESSAGE:
                return getMessage(name);
            case MILITARY_ACTION:
                return getAction(name);
            case NOTHING:
                return find(IncomeGoldType.class, name);
            default:
                return find(IndustryType.class, name);
        }
    }

    public static MilitaryBuildingType getMilitary(String name) {
        return find(MilitaryBuildingType.class, name);
    }

    public static FossilBuildingType getFossil(String name) {
        return find(FossilBuildingType.class, name);
    }

    public static DomesticBuildingType getFood(String name) {
        return find(DomesticBuildingType.class, name);
    }

    public static OtherResourceType getOther(String name) {
        return find(OtherResourceType.class, name);
    }

    public static ArmyUnitType getArmyUnit(String name) {
        return find(ArmyUnitType.class, name);
    }

    public static ArmyBuildType getArmyBuild(String name) {
        return find(ArmyBuildType.class, name);
    }

    public static PopulationSegmentType getPopulation(String name) {
        return find(PopulationSegmentType.class, name);
    }

    public static PartyType getParty(String name) {
        return find(PartyType.class, name);
    }

    public static MissionType getMission(String name) {
        return find(MissionType.class, name);
    }

    public static MessageType getMessage(String name) {
        return find(MessageType.class, name);
    }

    public static MilitaryActionType getAction(String name) {
        return find(MilitaryActionType.class, name);
    }

    /**
     * Returns the constant whose name equals text, ignoring case, or null when none does.
     */
    public static IndustryType fromString(String text) {
        for (IndustryType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The constant of enumType whose name equals name exactly, or null.
     */
    private static <T extends Enum<T>> T find(Class<T> enumType, String name) {
        for (T constant : enumType.getEnumConstants()) {
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        return null;
    }
}
