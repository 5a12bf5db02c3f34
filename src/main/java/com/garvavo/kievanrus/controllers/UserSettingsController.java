/*
 * Keeps the game's user settings, toolbar resource choices, first-start dates and 3D battle
 * progress in Android SharedPreferences, and mirrors several of the settings in static fields.
 * init reads the stored option flags into those statics and builds the Gson used for battle saves.
 * close writes the statics back through storeUserSettings and then stops music. Music is
 * controlled by starting or stopping BackgroundMusicService against whatever context
 * GameEngineController currently returns. The instance methods, reached through getInstance, read
 * and write single battle keys (selected cell, tutorial step, invasion id, tree effects,
 * detachment counts) in the same preferences file, and hand restored values to GameController and
 * Save3DGameController.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.controllers3DBattle.GameController;
import com.garvavo.kievanrus.controllers3DBattle.Save3DGameController;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.EnumMapInstanceCreator;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.EffectsData;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.services.BackgroundMusicService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controller for user settings and simple values kept in SharedPreferences.
 */
public class UserSettingsController {
    /**
     * Created eagerly with the class and never replaced; the instance carries only the
     * selectedCell field, and all other state here is static.
     */
    private static final UserSettingsController ourInstance = new UserSettingsController();
    /**
     * Name of the preferences file that every context-based read and write below opens with
     * MODE_PRIVATE, including the delayed check in playBackgroundMusic.
     */
    public static final String kSPHeaderFilename = "UserSettingsController";
    /**
     * Key for the music flag; isPlayMusic reads it from preferences each time, so no static field
     * holds a copy of it.
     */
    public static final String kSPHeaderMusicOption = "musicOptionState";
    private static final String kSPHeaderHighQualityGraphicsOption = "highQualityGraphicsOptionState";
    private static final String kSPHeaderTurnOffPersonalizedAdsOption = "turnOffPersonalizedAdsOptionState";
    private static final String kSPHeaderTutorialOption = "tutorialOptionState";
    private static final String kSPHeaderAssessTranslationOption = "assessTranslationOptionState";
    /**
     * These defaults hold only until init replaces them with stored values; storeUserSettings
     * writes the current statics back.
     */
    private static boolean launchTutorial = true;
    private static float assessTranslation;
    private static boolean highQualityGraphics = true;
    private static boolean turnOffPersonalizedAds;
    /**
     * Cached first-start date; getUserFirstStartDate overwrites it from preferences and
     * SaveFirstDate persists it.
     */
    private static GregorianCalendar isStartDate;
    public static boolean bugfixMusic = false;
    /**
     * Lazily loaded toolbar selections for the three slots; null means the slot has not been read
     * yet, and getResToolbar fills it on first access.
     */
    private static Enum cellFirst;
    private static Enum cellSecond;
    private static Enum cellThree;
    /**
     * Kept only in memory; storeUserSettings does not persist it.
     */
    private static int playerCurrentPosition;

    public static GregorianCalendar getIsStartDate() {
        return isStartDate;
    }

    public static void setIsStartDate(GregorianCalendar isStartDate) {
        UserSettingsController.isStartDate = isStartDate;
    }

    public static UserSettingsController getInstance() {
        return ourInstance;
    }

    private UserSettingsController() {
    }

    public static void setPlayerCurrentPosition(int playerCurrentPosition) {
        UserSettingsController.playerCurrentPosition = playerCurrentPosition;
    }

    /**
     * Any position other than 2 or 3, for example 0, 1 or 7, falls to the default branch and uses
     * the first slot. Each slot is read from GameEngineController.getShared() once, and after that
     * the cached value is returned even if the stored string changes elsewhere.
     */
    public static Enum getResToolbar(int position) {
        switch (position) {
            case 2:
                if (cellSecond == null) {
                    String cell = GameEngineController.getShared().getString("ResCellSecond", null);
                    if (cell == null) {
                        // With no stored choice the second slot starts as IRON_MINE; this default
                        // is not written back, so it is derived again after a restart until
                        // setResToolbar stores a value.
                        cellSecond = FossilBuildingType.IRON_MINE;
                    } else {
                        // Stored names are resolved through IndustryType.getEnum, while the
                        // defaults are FossilBuildingType values, so the cached enum's type
                        // depends on whether the slot was ever set.
                        cellSecond = IndustryType.getEnum(cell);
                    }
                }
                return cellSecond;
            case 3:
                if (cellThree == null) {
                    String cell = GameEngineController.getShared().getString("ResCellThree", null);
                    if (cell == null) {
                        cellThree = FossilBuildingType.QUARRY;
                    } else {
                        cellThree = IndustryType.getEnum(cell);
                    }
                }
                return cellThree;
            default:
                if (cellFirst == null) {
                    String cell = GameEngineController.getShared().getString("ResCellFirst", null);
                    if (cell == null) {
                        cellFirst = FossilBuildingType.SAWMILL;
                    } else {
                        cellFirst = IndustryType.getEnum(cell);
                    }
                }
                return cellFirst;
        }
    }

    /**
     * Updates the cache and the stored name together, using the same slot mapping as
     * getResToolbar, so positions outside 2 and 3 write the first slot. enumType must be non-null,
     * because name() is called on it before storing.
     */
    public static void setResToolbar(int position, Enum enumType) {
        switch (position) {
            case 2:
                cellSecond = enumType;
                GameEngineController.getShared().edit().putString("ResCellSecond", cellSecond.name()).apply();
                break;
            case 3:
                cellThree = enumType;
                GameEngineController.getShared().edit().putString("ResCellThree", cellThree.name()).apply();
                break;
            default:
                cellFirst = enumType;
                GameEngineController.getShared().edit().putString("ResCellFirst", cellFirst.name()).apply();
        }
    }

    public static int getPlayerCurrentPosition() {
        return playerCurrentPosition;
    }

    public static void setLaunchTutorial(boolean launchTutorial) {
        UserSettingsController.launchTutorial = launchTutorial;
    }

    public static boolean isLaunchTutorial() {
        return launchTutorial;
    }

    public static void setHighQualityGraphics(boolean highQualityGraphics) {
        UserSettingsController.highQualityGraphics = highQualityGraphics;
    }

    public static boolean isHighQualityGraphics() {
        return highQualityGraphics;
    }

    public static boolean isTurnOffPersonalizedAds() {
        return turnOffPersonalizedAds;
    }

    public static void setTurnOffPersonalizedAds(boolean turnOffPersonalizedAds) {
        UserSettingsController.turnOffPersonalizedAds = turnOffPersonalizedAds;
    }

    public static float getAssessTranslation() {
        return assessTranslation;
    }

    public static void setAssessTranslation(float percentTranslation) {
        UserSettingsController.assessTranslation = percentTranslation;
    }

    /**
     * Needs GameEngineController to supply its user preferences and context. Missing keys fall
     * back to music on, high quality graphics on, personalized ads not turned off, tutorial on and
     * a translation score of zero.
     */
    public static void init() {
        SharedPreferences pref = GameEngineController.getSharedUser();
        boolean playMusic = pref.getBoolean(kSPHeaderMusicOption, true);
        // When the current context is a Map3DActivity, the stored music flag is left as it is and
        // the service is neither started nor stopped here.
        if (!(GameEngineController.getContext() instanceof Map3DActivity)) {
            UserSettingsController.setPlayMusic(playMusic);
        }
        UserSettingsController.setHighQualityGraphics(pref.getBoolean(kSPHeaderHighQualityGraphicsOption, true));
        UserSettingsController.setTurnOffPersonalizedAds(pref.getBoolean(kSPHeaderTurnOffPersonalizedAdsOption, false));
        UserSettingsController.setLaunchTutorial(pref.getBoolean(kSPHeaderTutorialOption, true));
        UserSettingsController.setAssessTranslation(pref.getFloat(kSPHeaderAssessTranslationOption, 0.0f));
        // Builds gsonForSave3D, which saveMassiveTree uses without a null check.
        acceptGson();
    }

    /**
     * Settings are stored first; isPlayMusic reads the flag from preferences, so the service is
     * stopped only when the user left music enabled.
     */
    public static void close() {
        storeUserSettings();
        if (UserSettingsController.isPlayMusic()) {
            UserSettingsController.stopBackgroundMusic();
        }
    }

    /**
     * Acts on the service immediately and then persists the flag; apply updates the in-memory
     * preferences at once, so isPlayMusic reflects the change straight away.
     */
    public static void setPlayMusic(boolean playMusic) {
        if (!playMusic) {
            stopBackgroundMusic();
        } else {
            playBackgroundMusic();
        }
        GameEngineController.getSharedUser()
                .edit()
                .putBoolean(kSPHeaderMusicOption, playMusic)
                .apply();
    }

    public static boolean isPlayMusic() {
        return GameEngineController.getSharedUser().getBoolean(kSPHeaderMusicOption, true);
    }

    /**
     * Persists the flag only and, unlike setPlayMusic, neither starts nor stops the service.
     */
    public static void setFlagPlayMusic(boolean playMusic) {
        GameEngineController.getSharedUser()
                .edit()
                .putBoolean(kSPHeaderMusicOption, playMusic)
                .apply();
    }

    /**
     * O_MR1 is API level 27, and on that level and below the service is started directly. On newer
     * levels the start is posted to the UI thread and then delayed by 1000 ms on the main looper,
     * and the flag and the activity state are checked again when the task runs.
     */
    public static void playBackgroundMusic() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            startService();
        } else {
            GameEngineController.runOnUiThread(() -> {
                Runnable task = () -> {
                    Context context = GameEngineController.getContext();
                    // Read again when the task runs, so a change to the music flag during the
                    // one-second delay overrides the call that scheduled the task.
                    SharedPreferences pref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
                    boolean checkPlay = pref.getBoolean(kSPHeaderMusicOption, true);
                    if (context instanceof BaseActivity) {
                        // Starts only while music is enabled and either isBackPressed is set or
                        // isStartOpen is non-zero; in every other BaseActivity case the service is
                        // stopped, and for a context that is not a BaseActivity nothing happens.
                        if (checkPlay && (((BaseActivity) context).isBackPressed || BaseActivity.isStartOpen != 0)) {
                            UserSettingsController.startService();
                        } else {
                            UserSettingsController.stopBackgroundMusic();
                        }
                    }
                };
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(task, 1000);
            });
        }
    }

    /**
     * Does nothing unless the current context is a BaseActivity whose savedInstanceStateDone flag
     * is false.
     */
    public static void startService() {
        Context context = GameEngineController.getContext();
        if (context instanceof BaseActivity && !((BaseActivity) context).savedInstanceStateDone) {
            Intent intent = new Intent(context, BackgroundMusicService.class);
            context.startService(intent);
        }
    }

    /**
     * With no context there is nothing to issue the stop through, so the call returns quietly.
     */
    public static void stopBackgroundMusic() {
        Context context = GameEngineController.getContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, BackgroundMusicService.class);
        context.stopService(intent);
    }

    /**
     * Writes through the application context into the kSPHeaderFilename file. The music value
     * comes from isPlayMusic, not from a static field like the other four values.
     */
    public static void storeUserSettings() {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getApplicationContext().
                getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(kSPHeaderMusicOption, UserSettingsController.isPlayMusic());
        editor.putBoolean(kSPHeaderHighQualityGraphicsOption, UserSettingsController.isHighQualityGraphics());
        editor.putBoolean(kSPHeaderTurnOffPersonalizedAdsOption, UserSettingsController.isTurnOffPersonalizedAds());
        editor.putBoolean(kSPHeaderTutorialOption, UserSettingsController.isLaunchTutorial());
        editor.putFloat(kSPHeaderAssessTranslationOption, UserSettingsController.getAssessTranslation());

        // apply updates the in-memory copy at once and writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Serializes the cached isStartDate with a plain Gson under "UserFirstStart", so
     * setIsStartDate must run first; a null field is written as the JSON literal null.
     */
    public static void SaveFirstDate() {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getApplicationContext().
                getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Gson gson = new Gson();
        String json = gson.toJson(isStartDate);
        editor.putString("UserFirstStart", json);
        editor.apply();

    }

    /**
     * Stored under its own "UserNowDate" key; no method in this class reads it back.
     */
    public static void SaveNowDate(GregorianCalendar dateNow) {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getApplicationContext().
                getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Gson gson = new Gson();
        String json = gson.toJson(dateNow);
        editor.putString("UserNowDate", json);
        editor.apply();

    }

    /**
     * Replaces the cached isStartDate with the parsed value as a side effect, so a later
     * getIsStartDate returns the stored date.
     */
    public static GregorianCalendar getUserFirstStartDate() {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPref.getString("UserFirstStart", "");
        isStartDate = gson.fromJson(json, GregorianCalendar.class);
        return isStartDate;
    }

    /**
     * Putting null for a string key removes that key, so afterwards getSave3DGame returns null.
     * invasionId is reset to -1, the same value getInvasionId returns when the key is absent, and
     * the map is marked closed.
     */
    public void clearSave() {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("offsets", null);
        editor.putString("units", null);
        editor.putString("cells", null);
        editor.putString("tree", null);
        editor.putInt("invasionId", -1);
        editor.putBoolean("isMapOpen", false);
        editor.apply();
    }

    /**
     * Defaults to false until setSaveTutorialEnd stores a value.
     */
    public boolean is3DTutorialEnd() {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        return sharedPref.getBoolean("isEndTutorial", false);
    }

    public void setSaveTutorialEnd(boolean end) {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isEndTutorial", end);
        editor.apply();
    }

    /**
     * Stores a single index; getHideIndex returns -1 when none has been stored.
     */
    public void setHideDetachment(int index) {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("hide", index);
        editor.apply();
    }

    public int getHideIndex() {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        return sharedPref.getInt("hide", -1);
    }

    /**
     * Paired with getStep3dTutorial, where -1 means no step has been saved.
     */
    public void saveStep3DTutorial(int step) {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("step", step);
        editor.apply();
    }

    public int getStep3dTutorial() {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        return sharedPref.getInt("step", -1);
    }

    /**
     * Stores both coordinates; isSelected and setSelectedCellAfterSave read them back and treat -1
     * as missing.
     */
    public static void saveSelectedCell(int column, int row) {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("columns", column);
        editor.putInt("rows", row);
        editor.apply();
    }


    /**
     * Paired with getMapOpen, which defaults to false; clearSave also resets it.
     */
    public void saveMapOpen(boolean open) {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isMapOpen", open);
        editor.apply();
    }

    public boolean getMapOpen() {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        return sharedPref.getBoolean("isMapOpen", false);
    }

    /**
     * Needs GameController's cellController to hold its cells, and both coordinates must be
     * non-negative. x indexes the first array dimension and z the second: columns 4 and rows 2
     * selects getCells()[4][2], caches it in selectedCell and returns true. A missing key reads as
     * -1, and the method then returns false without changing the selection.
     */
    public boolean setSelectedCellAfterSave() {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        int x = sharedPref.getInt("columns", -1);
        int z = sharedPref.getInt("rows", -1);

        GameController instance = GameController.ourInstance();
        if (x > -1 && z > -1) {
            selectedCell = instance.cellController.getCells()[x][z];
            instance.cellController.setSelectedCell(selectedCell);
            return true;
        }
        return false;
    }

    /**
     * Holds the last cell restored by setSelectedCellAfterSave; it is not cleared when that method
     * returns false.
     */
    public Cell selectedCell;

    /**
     * Applies the same coordinate test as setSelectedCellAfterSave without touching
     * GameController.
     */
    public boolean isSelected() {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        int x = sharedPref.getInt("columns", -1);
        int z = sharedPref.getInt("rows", -1);
        return z > -1 && x > -1;
    }

    /**
     * The key is Map3DConstants.isButtonStart, and getButtonPressStart defaults to false.
     */
    public void saveButtonPressStart(boolean press) {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Map3DConstants.isButtonStart, press);
        editor.apply();
    }

    public boolean getButtonPressStart() {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(Map3DConstants.isButtonStart, false);
    }

    public void saveInvasionId(int invasionId) {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("invasionId", invasionId);
        editor.apply();
    }

    /**
     * Shared Gson for the 3D battle keys; it is built by acceptGson from init, or lazily by the
     * count and load methods.
     */
    private static Gson gsonForSave3D;

    /**
     * Builds the Gson used to serialize and deserialize the 3D battle save data
     */
    private static void acceptGson() {
        // instance creators let Gson build the EnumMap types
        gsonForSave3D = new GsonBuilder()
                .registerTypeAdapter(new TypeToken<EnumMap<TypeObjects, ArrayList<InstancedInfo>>>() {
                }.getType(), new EnumMapInstanceCreator<>(TypeObjects.class))
                .registerTypeAdapter(new TypeToken<EnumMap<TypeObjects, CopyOnWriteArrayList<CopyOnWriteArrayList<InstancedInfo>>>>() {
                }.getType(), new EnumMapInstanceCreator<>(TypeObjects.class))
                .registerTypeAdapter(new TypeToken<EnumMap<TypeObjects, Integer>>() {
                }.getType(), new EnumMapInstanceCreator<>(TypeObjects.class))
                .registerTypeAdapter(new TypeToken<EnumMap<TypeObjects, Integer[]>>() {
                }.getType(), new EnumMapInstanceCreator<>(TypeObjects.class))
                .serializeSpecialFloatingPointValues()
                .create();
    }

    /**
     * Uses gsonForSave3D directly, so init or one of the lazily building methods must have run
     * first.
     */
    public void saveMassiveTree(ArrayList<EffectsData> listOfEffectsTree) {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String jsonForTree = gsonForSave3D.toJson(listOfEffectsTree);
        editor.putString("tree", jsonForTree);
        editor.apply();
    }

    /**
     * Stored under "count"; getCountDetachmentsOnStart reads it back with the same EnumMap type,
     * which the registered instance creator lets Gson rebuild.
     */
    public void saveCountDetachmentsOnStart(EnumMap<TypeObjects, Integer[]> countDetachmentsOnStart) {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (gsonForSave3D == null) {
            acceptGson();
        }
        String countDetachment = gsonForSave3D.toJson(countDetachmentsOnStart);
        editor.putString("count", countDetachment);
        editor.apply();
    }

    /**
     * -1 is returned when the key is absent, and it is also the value clearSave writes.
     */
    public int getInvasionId() {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        return sharedPref.getInt("invasionId", -1);
    }

    /**
     * Paired with isQueuePlayer, which defaults to false.
     */
    public void setQueue(boolean queue) {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("queue", queue);
        editor.apply();
    }

    /**
     * Any negative or missing stored target ends up as -1 on GameController: a stored -3 becomes
     * -1, and a stored 5 stays 5.
     */
    public void initTargetBot() {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        int target = sharedPref.getInt("targetIndex", -1);
        if (target > -1) {
            GameController.ourInstance().indexTargetDetachment = target;
        } else {
            GameController.ourInstance().indexTargetDetachment = -1;
        }
    }

    public void setTargetBot(int target) {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("targetIndex", target);
        editor.apply();
    }

    /**
     * A null cell is stored as -1 for both coordinates, which getTargetCellWhenMovingTree turns
     * back into null.
     */
    public void setTargetCellWhenMovingTree(Cell targetCell) {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("targetRow", targetCell != null ? targetCell.getRow() : -1);
        editor.putInt("targetColumn", targetCell != null ? targetCell.getColumn() : -1);
        editor.apply();
    }

    /**
     * The column indexes the first array dimension and the row the second, as in
     * setSelectedCellAfterSave; if either coordinate is -1 the result is null.
     */
    public Cell getTargetCellWhenMovingTree() {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        int column = sharedPref.getInt("targetColumn", -1);
        int row = sharedPref.getInt("targetRow", -1);
        return column > -1 && row > -1 ? GameController.ourInstance().cellController.getCells()[column][row] : null;
    }

    public boolean isQueuePlayer() {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        return sharedPref.getBoolean("queue", false);
    }

    /**
     * As a side effect, parses the stored JSON into Save3DGameController's
     * countDetachmentsOnStart; it also returns the raw string, which is null when nothing has been
     * saved.
     */
    public String getCountDetachmentsOnStart() {
        // The anonymous TypeToken subclass keeps the full EnumMap<TypeObjects, Integer[]> type at
        // runtime, so Gson can rebuild the map with its element types.
        Type type = new TypeToken<EnumMap<TypeObjects, Integer[]>>() {
        }.getType();
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        if (gsonForSave3D == null) {
            acceptGson();
        }
        GameEngineController.getSave3DGameController().countDetachmentsOnStart = gsonForSave3D.fromJson(sharedPref.getString("count", null), type);
        return sharedPref.getString("count", null);
    }

    /**
     * Returns the Save3DGameController singleton with its tree positions restored, or null when no
     * "tree" key exists, for example after clearSave. The string is read twice, and the first read
     * only tests whether it is present.
     */
    public Save3DGameController getSave3DGame() {
        Context context = GameEngineController.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(UserSettingsController.kSPHeaderFilename, Context.MODE_PRIVATE);
        String excess = sharedPref.getString("tree", null);
        if (excess != null) {
            if (gsonForSave3D == null) {
                acceptGson();
            }
            Type type = new TypeToken<ArrayList<EffectsData>>() {
            }.getType();
            Save3DGameController instance = Save3DGameController.ourInstance();
            instance.cellsForTreeEffectPosition = gsonForSave3D.fromJson(sharedPref.getString("tree", null), type);
            return instance;
        }
        return null;
    }
}
