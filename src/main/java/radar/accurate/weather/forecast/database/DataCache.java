/*
 * Process-wide in-memory store with three independent maps, keyed by int, by class or by string,
 * for handing objects between parts of the app. Each map is created on its first push, so get and
 * pop return null for that key type until then. pop returns the value and removes it; get leaves
 * it in place. Nothing is persisted, so all data is lost when the process ends.
 */
package radar.accurate.weather.forecast.database;

import java.util.HashMap;
import java.util.Map;

public class DataCache {
    private static DataCache instance;
    private Map<Integer, Object> intKeyMap;
    private Map<Class<?>, Object> classKeyMap;
    private Map<String, Object> stringKeyMap;

    public static DataCache getInstance() {
        if (instance == null) {
            synchronized (DataCache.class) {
                if (instance == null) {
                    instance = new DataCache();
                }
            }
        }
        return instance;
    }

    public <T> T get(int key) {
        return intKeyMap == null ? null : (T) intKeyMap.get(key);
    }

    /**
     * Looks up by the exact runtime class that push(T) used, so asking with a superclass or
     * interface finds nothing.
     */
    public <T> T get(Class clazz) {
        return classKeyMap == null ? null : (T) classKeyMap.get(clazz);
    }

    public <T> T get(String key) {
        return stringKeyMap == null ? null : (T) stringKeyMap.get(key);
    }

    /**
     * Hands out the live map, which is null before the first string push; changes made through it
     * change the cache.
     */
    public Map<String, Object> getStringKeyMap() {
        return stringKeyMap;
    }

    /**
     * Null means either the key is absent or the map was never created; both look the same to the
     * caller.
     */
    public <T> T pop(int key) {
        if (intKeyMap == null) return null;
        T value = (T) intKeyMap.get(key);
        intKeyMap.remove(key);
        return value;
    }

    public <T> T pop(Class clazz) {
        if (classKeyMap == null) return null;
        T value = (T) classKeyMap.get(clazz);
        classKeyMap.remove(clazz);
        return value;
    }

    public <T> T pop(String key) {
        if (stringKeyMap == null) return null;
        T value = (T) stringKeyMap.get(key);
        stringKeyMap.remove(key);
        return value;
    }

    public <T> void push(int key, T value) {
        if (intKeyMap == null) {
            intKeyMap = new HashMap<>();
        }

        intKeyMap.put(key, value);
    }

    public <T> void push(T data) {
        if (classKeyMap == null) {
            classKeyMap = new HashMap<>();
        }

        // Keyed by runtime class, so pushing a second object of the same class replaces the first,
        // and null data throws NullPointerException.
        classKeyMap.put(data.getClass(), data);
    }

    public <T> void push(String key, T value) {
        if (stringKeyMap == null) {
            stringKeyMap = new HashMap<>();
        }

        stringKeyMap.put(key, value);
    }
}
