package com.garvavo.kievanrus.helperClass;

/**
 * What the 3D battle screen needs to start: the invasion being fought, the detachment counts as
 * JSON and whether the player attacks. Filled before the screen opens, which polls until both the
 * invasion id and the count are set, and cleared when the battle is disposed.
 */
public class DataSaveFor3DBattle {

    private static volatile int invasionId = -1;
    private static volatile String count;
    private static volatile boolean isPlayerAttack;

    /**
     * -1 while unset.
     */
    public static int getInvasionId() {
        return invasionId;
    }

    public static void setInvasionId(int invasionId) {
        DataSaveFor3DBattle.invasionId = invasionId;
    }

    /**
     * Null while unset.
     */
    public static String getCount() {
        return count;
    }

    public static void setCount(String count) {
        DataSaveFor3DBattle.count = count;
    }

    public static boolean isIsPlayerAttack() {
        return isPlayerAttack;
    }

    public static void setIsPlayerAttack(boolean isPlayerAttack) {
        DataSaveFor3DBattle.isPlayerAttack = isPlayerAttack;
    }

    public static void dispose() {
        invasionId = -1;
        count = null;
        isPlayerAttack = false;
    }
}
