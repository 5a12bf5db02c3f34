/*
 * Keeps confirm callbacks in a static map under random integer keys, so a caller can pass around a
 * plain int and later retrieve the callback. put stores a callback and returns its key, get takes
 * the callback out, and remove discards it. All of them lock the same map.
 */
package com.garvavo.kievanrus.utils;

import android.util.SparseArray;

import com.garvavo.kievanrus.interfaces.ConfirmPositive;

public class StorageListener {

    private static final SparseArray<ConfirmPositive> storageListener = new SparseArray<>();

    public static int put(ConfirmPositive value) {
        synchronized (storageListener) {
            // The key is generated inside the lock, so no other put can claim it between the
            // uniqueness check and the store.
            int key = generateUniqueKey();
            storageListener.put(key, value);
            return key;
        }
    }

    public static ConfirmPositive get(int key) {
        synchronized (storageListener) {
            ConfirmPositive action = storageListener.get(key);
            // Each key works once, because the entry is removed whenever it is read.
            storageListener.remove(key);

            if (action != null) {
                return action;
            }

            // An unknown or already used key yields an empty action, so callers can invoke the
            // result without checking for null.
            return () -> {
            };
        }
    }

    public static void remove(int key) {
        synchronized (storageListener) {
            storageListener.remove(key);
        }
    }

    private static int generateUniqueKey() {
        int id;

        do {
            // Keys are drawn again until one is unused.
            id = RandomHelper.randomBetween(1, 1000);
        } while (idNotUnique(id));

        return id;
    }

    private static boolean idNotUnique(int id) {
        synchronized (storageListener) {
            boolean idNotUnique = false;
            for (int i = storageListener.size() - 1; i >= 0; i--) {
                if (id == storageListener.keyAt(i)) {
                    idNotUnique = true;
                    break;
                }
            }

            return idNotUnique;
        }
    }

}
