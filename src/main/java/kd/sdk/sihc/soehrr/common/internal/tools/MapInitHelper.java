/*
 * Wraps Collections.singletonMap, so the map holds exactly one entry, rejects puts and accepts a
 * null key or value.
 */
package kd.sdk.sihc.soehrr.common.internal.tools;

import java.util.Collections;
import java.util.Map;

/**
 * Map初始化工具
 */
public final class MapInitHelper {

    private MapInitHelper() {
    }

    /**
     * 只含一个键值的不可变Map
     */
    public static <K, V> Map<K, V> ofMap(K key, V value) {
        return Collections.singletonMap(key, value);
    }
}
