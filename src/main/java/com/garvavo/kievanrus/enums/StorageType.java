package com.garvavo.kievanrus.enums;

/**
 * Storages of the player, one per kind of resource.
 */
public enum StorageType {

    GOLD,
    FOSSIL,
    DOMESTIC,
    MILITARY;

    /**
     * Returns the constant whose name equals text, ignoring case, or null when none does.
     */
    public static StorageType fromString(String text) {
        for (StorageType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
