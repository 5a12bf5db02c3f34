/*
 * Builds the empty map Gson fills while reading JSON, keyed by the enum class given at
 * construction.
 */
package com.garvavo.kievanrus.helperClass;

import com.google.gson.InstanceCreator;

import java.lang.reflect.Type;
import java.util.EnumMap;

/**
 * Lets Gson create EnumMaps, which have no no-argument constructor.
 */
public class EnumMapInstanceCreator<K extends Enum<K>, V> implements InstanceCreator<EnumMap<K, V>> {

    private final Class<K> enumClass;

    public EnumMapInstanceCreator(Class<K> enumClass) {
        this.enumClass = enumClass;
    }

    @Override
    public EnumMap<K, V> createInstance(Type type) {
        // The type argument is ignored, so each call returns a new empty map for enumClass.
        return new EnumMap<>(enumClass);
    }
}
