package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.StorageType;
import com.garvavo.kievanrus.interfaces.Savable;

import java.util.Locale;

/**
 * One of the player's storages: its level and the days left until an upgrade under way is done.
 * Rows of STORAGES are matched by the storage type.
 */
public class Storage implements Savable {
    private StorageType storageType;
    private int storageLevel;
    private int daysToUpgrade;

    public StorageType getStorageType() {
        return storageType;
    }

    public void setStorageType(StorageType storageType) {
        this.storageType = storageType;
    }

    public int getStorageLevel() {
        return storageLevel;
    }

    public void setStorageLevel(int storageLevel) {
        this.storageLevel = storageLevel;
    }

    public int getDaysToUpgrade() {
        return daysToUpgrade;
    }

    public void setDaysToUpgrade(int daysToUpgrade) {
        this.daysToUpgrade = daysToUpgrade;
    }

    @Override
    public String getUpdateString() {
        return String.format(Locale.US,
                "UPDATE STORAGES SET  STORAGE_LEVEL = %d, DAYS_TO_UPGRADE = %d WHERE STORAGE_TYPE = '%s'",
                this.storageLevel,
                this.daysToUpgrade,
                this.storageType);
    }
}
