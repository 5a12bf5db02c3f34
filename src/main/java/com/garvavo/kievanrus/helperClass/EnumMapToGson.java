package com.garvavo.kievanrus.helperClass;

import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.EnumMap;

/**
 * One Gson for the army losses map (ArmyUnitType to amount text), shared by the side that writes
 * it and the dialog that reads it. Map keys are written as the enum constant names.
 */
public class EnumMapToGson {

    private static final EnumMapToGson ourInstance = new EnumMapToGson();

    private final Gson gson;

    public static EnumMapToGson outInstance() {
        return ourInstance;
    }

    private EnumMapToGson() {
        gson = new GsonBuilder()
                .enableComplexMapKeySerialization()
                .registerTypeAdapter(new TypeToken<EnumMap<ArmyUnitType, String>>() {
                }.getType(), new EnumMapInstanceCreator<ArmyUnitType, String>(ArmyUnitType.class))
                .create();
    }

    public Gson getGson() {
        return gson;
    }
}
