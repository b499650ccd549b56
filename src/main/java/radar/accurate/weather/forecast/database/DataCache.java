package radar.accurate.weather.forecast.database;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide in-memory store with three independent maps keyed by int, runtime class and string.
 */
public class DataCache {
    private static DataCache instance;
    private Map<Integer, Object> dataListMap;
    private Map<Class<?>, Object> dataMap;
    private Map<String, Object> dataListMap2;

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

    /**
     * Each map is created only on its first push of the same key kind.
     */
    public <T> T get(int key) {
        return dataListMap == null ? null : (T) dataListMap.get(key);
    }

    public <T> T get(Class clazz) {
        return dataMap == null ? null : (T) dataMap.get(clazz);
    }

    public <T> T get(String key) {
        return dataListMap2 == null ? null : (T) dataListMap2.get(key);
    }

    public Map<String, Object> getDataListMap2() {
        return dataListMap2;
    }

    /**
     * Removes the entry and returns what was stored, or null if the key was absent.
     */
    public <T> T pop(int key) {
        if (dataListMap == null) return null;
        T rs = (T) dataListMap.get(key);
        dataListMap.remove(key);
        return rs;
    }

    public <T> T pop(Class clazz) {
        if (dataMap == null) return null;
        T rs = (T) dataMap.get(clazz);
        dataMap.remove(clazz);
        return rs;
    }

    public <T> T pop(String key) {
        if (dataListMap2 == null) return null;
        T rs = (T) dataListMap2.get(key);
        dataListMap2.remove(key);
        return rs;
    }

    public <T> void push(int key, T list) {
        if (dataListMap == null) {
            dataListMap = new HashMap<>();
        }

        dataListMap.put(key, list);
    }

    /**
     * Keyed by data.getClass(). A second object of the same runtime class replaces the first, and
     * get(Class) needs that exact class, not a supertype.
     */
    public <T> void push(T data) {
        if (dataMap == null) {
            dataMap = new HashMap<>();
        }

        dataMap.put(data.getClass(), data);
    }

    public <T> void push(String key, T list) {
        if (dataListMap2 == null) {
            dataListMap2 = new HashMap<>();
        }

        dataListMap2.put(key, list);
    }
}
