/*
 * Caches one instance per Class key in a concurrent map, and getInstance casts the cached object
 * to the requested type.
 */
package com.calmefen.api.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Builds each manager once: the first call for a class runs its factory, every later call returns
 * that same instance.
 */
public final class SingletonUtil {
    private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

    private SingletonUtil() {}

    public static <T> T getInstance(Class<T> type, Supplier<T> factory) {
        // computeIfAbsent builds the instance at most once, even when first calls for the same
        // class run concurrently. If the factory returns null, nothing is stored and null is
        // returned, so the factory runs again on the next call.
        return type.cast(instances.computeIfAbsent(type, key -> factory.get()));
    }
}
