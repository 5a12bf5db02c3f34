/*
 * Keeps the player's storages, identified by StorageType, in a singleton list loaded from
 * StoragesRepository, and seeds four level-zero storages when nothing is loaded. It works out a
 * storage's capacity from a per-type base, research bonuses and the current level, and gives the
 * price of warehousing. As a GameControllerObserver it counts down each pending upgrade once per
 * game day. When an upgrade finishes, it persists the storage, refreshes the storage fragment and
 * posts a news item. Changes made through setStorage are written back to the repository at once.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.StorageType;
import com.garvavo.kievanrus.fragments.ProductionStorageFragment;
import com.garvavo.kievanrus.models.Storage;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.StoragesRepository;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;

public class StorageController implements GameControllerObserver {

    private static StorageController ourInstance;
    /**
     * A shared, live list: getStorages returns it directly, so callers can change the storages the
     * controller sees.
     */
    private ArrayList<Storage> storageList;

    public static StorageController getInstance() {
        if (ourInstance == null) {
            ourInstance = new StorageController();
        }
        return ourInstance;
    }

    private StorageController() {
        storageList = new StoragesRepository().loadAll();
        // Only a null load result triggers seeding, and an empty list is kept as it is. Each
        // seeded storage starts at level 0 with no upgrade pending and is saved before being
        // added.
        if (storageList == null) {
            storageList = new ArrayList<>();
            // Fossil storage
            StoragesRepository storagesRepository = new StoragesRepository();
            Storage storage = new Storage();
            storage.setStorageType(StorageType.FOSSIL);
            storage.setStorageLevel(0);
            storage.setDaysToUpgrade(0);
            storagesRepository.save(storage);
            storageList.add(storage);
            // Domestic storage
            storage = new Storage();
            storage.setStorageType(StorageType.DOMESTIC);
            storage.setStorageLevel(0);
            storage.setDaysToUpgrade(0);
            storagesRepository.save(storage);
            storageList.add(storage);
            // Military storage
            storage = new Storage();
            storage.setStorageType(StorageType.MILITARY);
            storage.setStorageLevel(0);
            storage.setDaysToUpgrade(0);
            storagesRepository.save(storage);
            storageList.add(storage);
            // Gold storage
            storage = new Storage();
            storage.setStorageType(StorageType.GOLD);
            storage.setStorageLevel(0);
            storage.setDaysToUpgrade(0);
            storagesRepository.save(storage);
            storageList.add(storage);
        }
    }

    public void reset() {
        ourInstance = null;
    }

    public int getTime() {
        return 30;
    }

    public ArrayList<Storage> getStorages() {
        return storageList;
    }

    /**
     * Scanning from the end and overwriting on each match means the first matching entry in list
     * order wins. With no match, a new unsaved Storage is returned instead of null.
     */
    public Storage getStorage(StorageType storageType) {
        Storage storage = new Storage();
        for (int i = storageList.size() - 1; i >= 0; i--) {
            Storage currentStorage = storageList.get(i);
            if (currentStorage.getStorageType() == storageType) {
                storage = storageList.get(i);
            }
        }
        return storage;
    }

    /**
     * Replaces every entry of the same type and updates each one in the repository; if no entry
     * has that type, nothing is stored or saved.
     */
    public void setStorage(Storage storage) {
        for (int i = storageList.size() - 1; i >= 0; i--) {
            Storage currentStorage = storageList.get(i);
            if (currentStorage.getStorageType() == storage.getStorageType()) {
                storageList.set(i, storage);
                StoragesRepository storagesRepository = new StoragesRepository();
                storagesRepository.update(storage);
            }
        }
    }

    public String getEndDate(StorageType storageType) {
        BigInteger days = BigInteger.valueOf(getStorage(storageType).getDaysToUpgrade());
        // With no upgrade pending this returns an empty string; otherwise CalendarController
        // formats the remaining day count.
        if (days.equals(BigInteger.ZERO)) {
            return "";
        } else {
            CalendarController calendarController = CalendarController.getInstance();
            return calendarController.getFormatTime(days);
        }
    }

    /**
     * Capacity is the per-type base times the storage level, leaving out one level while an
     * upgrade is still counting down. For DOMESTIC with no research, level 3 gives 5000 × 3 =
     * 15000, or 5000 × 2 = 10000 during an upgrade.
     */
    public BigDecimal getMaxResourcesInStorages(StorageType type) {
        Storage selected = getStorage(type);
        BigDecimal level = new BigDecimal(selected.getStorageLevel());

        BigDecimal multiplier = selected.getDaysToUpgrade() > 0
                ? level.subtract(BigDecimal.ONE)
                : level;

        return new BigDecimal(getStorageStored(type))
                .multiply(multiplier)
                .setScale(0, RoundingMode.DOWN);
    }

    @Override
    public synchronized void dayChangedEvent(Date date) {
        // Each pending upgrade loses one day per game day.
        for (int i = storageList.size() - 1; i >= 0; i--) {
            Storage storage = storageList.get(i);
            int days = storage.getDaysToUpgrade();
            if (days > 0) {
                storage.setDaysToUpgrade(days - 1);
            }
            // The check uses the count read before the decrement, so only a storage going from 1
            // to 0 today is saved and announced. Storages already at 0 are skipped, and
            // intermediate counts are not saved here.
            if (days > 0 && storage.getDaysToUpgrade() == 0) {
                UpdatesListener.updateFrag(ProductionStorageFragment.class);
                StoragesRepository storagesRepository = new StoragesRepository();
                storagesRepository.update(storage);
                GameEngineController.getInstance().getNewsController().addNews(
                        GameEngineController.getContext().getString(R.string.news_storage_improvement_completed), 106);
            }
        }
    }

    public int getStorageStored(StorageType storageType) {
        int initial;

        switch (storageType) {
            case DOMESTIC:
            // FOSSIL, GOLD and any other type fall to the default base of 5000, which they share
            // with DOMESTIC; only MILITARY gets 50.
            default:
                initial = 5000;
                break;
            case MILITARY:
                initial = 50;
                break;
        }

        // The two bonuses do not stack, because the 1.4 factor takes precedence over 1.1. The
        // compound assignment casts back to int and truncates, so 5000 becomes 7000 or 5500, and
        // 50 becomes 70 or 55.
        if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_THREE_RENT_PAID)) {
            initial *= 1.4;
        } else if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_ONE_LARGE_WAREHOUSES)) {
            initial *= 1.1;
        }

        return initial;
    }

    public double getCost(boolean haveThreeWarehousing) {
        // The flag picks a base of 500 when true and 50000 when false. ECONOMY_TWO_WAREHOUSING
        // research cuts either base by a quarter, to 375 or 37500.
        double cost = haveThreeWarehousing ? 500 : 50000;

        if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_TWO_WAREHOUSING)) {
            cost = cost * 0.75;
        }

        return cost;
    }
}
