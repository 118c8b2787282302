/*
 * Stand-in for the host platform: the shared cache of a region (in memory, time-outs ignored).
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class DistributeSessionlessCache {

    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    /**
     * timeoutSeconds is ignored here; the platform cache lets the value expire after it.
     */
    public void put(String key, String value, int timeoutSeconds) {
        values.put(key, value);
    }

    public void put(String key, Map<String, String> map) {
        values.put(key, new HashMap<>(map));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getAll(String key) {
        Object value = values.get(key);
        return value instanceof Map ? (Map<String, String>) value : new HashMap<>();
    }


    public void remove(String key) {
        values.remove(key);
    }
}
