package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.factories.MissionsFactory;
import com.garvavo.kievanrus.interfaces.Savable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A mission or achievement: its type and object (a building, good, party ... by name), the task
 * amount to reach and the progress made (objectsAmount), its status (see MissionsController) and
 * the rewards, keyed by resource name. Rows of MISSIONS are matched by missionId.
 */
public class Mission implements Savable {
    private int missionId;
    private MissionType missionType;
    private String objectType;
    private int status;
    private boolean active;
    private int cooldown;
    private long taskAmount;
    private double objectsAmount;
    private int orderNumber;
    private boolean tutorial;
    private Map<String, Long> rewards = new HashMap<>();

    public Mission() {
    }

    /**
     * The task amount starts at the factory amount for the type and object.
     */
    public Mission(int missionId, MissionType missionType, String objectType, int status) {
        this.missionId = missionId;
        this.missionType = missionType;
        this.objectType = objectType;
        this.status = status;
        this.taskAmount = MissionsFactory.getAmountForType(missionType, objectType);
    }

    /**
     * The rewards are copied, so clearing the source mission's rewards later leaves these intact.
     */
    public Mission(int missionId, MissionType missionType, String objectType, boolean active, int status,
                   long taskAmount, Map<String, Long> rewards) {
        this.missionId = missionId;
        this.missionType = missionType;
        this.objectType = objectType;
        this.active = active;
        this.status = status;
        this.taskAmount = taskAmount;
        this.rewards = new HashMap<>(rewards);
    }

    public int getMissionId() {
        return missionId;
    }

    public void setMissionId(int missionId) {
        this.missionId = missionId;
    }

    public MissionType getMissionType() {
        return missionType;
    }

    public void setMissionType(MissionType missionType) {
        this.missionType = missionType;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getCooldown() {
        return cooldown;
    }

    public void setCooldown(int cooldown) {
        this.cooldown = cooldown;
    }

    /**
     * One day less of cooldown; it stops at 0.
     */
    public void decreaseCooldown() {
        if (cooldown > 0) {
            cooldown--;
        }
    }

    public long getTaskAmount() {
        return taskAmount;
    }

    public void setTaskAmount(long taskAmount) {
        this.taskAmount = taskAmount;
    }

    /**
     * Each repeat of a mission asks for twice as much as the last.
     */
    public void doubleUpTaskAmount() {
        this.taskAmount *= 2;
    }

    public double getObjectsAmount() {
        return objectsAmount;
    }

    public void setObjectsAmount(double objectsAmount) {
        this.objectsAmount = objectsAmount;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public boolean isTutorial() {
        return tutorial;
    }

    public void setTutorial(boolean tutorial) {
        this.tutorial = tutorial;
    }

    public Map<String, Long> getRewards() {
        return rewards;
    }

    public void addReward(String key, long value) {
        rewards.put(key, value);
    }

    public void clearRewards() {
        rewards.clear();
    }

    private long getReward(String key) {
        Long reward = rewards.get(key);
        return reward == null ? 0 : reward;
    }

    @Override
    public String getUpdateString() {
        // Only the gold and gems rewards have columns, as in MissionsRepository.
        return String.format(Locale.US,
                "UPDATE MISSIONS SET " +
                        " TYPE = '%s', OBJECT_TYPE = '%s', STATUS = %d, ACTIVE = %d, COOLDOWN = %d," +
                        " TASK_AMOUNT = %d, OBJECTS = %s, ORDER_NUMBER = %d, GOLD_REWARD = %d," +
                        " GEMS_REWARD = %d, IS_TUTORIAL = %d" +
                        " WHERE MISSION_ID = %d",
                this.missionType,
                this.objectType,
                this.status,
                this.active ? 1 : 0,
                this.cooldown,
                this.taskAmount,
                String.valueOf(this.objectsAmount),
                this.orderNumber,
                getReward(OtherResourceType.GOLD.toString()),
                getReward(IndustryType.GEMS.toString()),
                this.tutorial ? 1 : 0,
                this.missionId);
    }
}
