/*
 * Stand-in for the host platform: the caches, one per region, emptied when a run starts.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private static final Map<String, DistributeSessionlessCache> REGIONS = new HashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return getDistributeSessionlessCache("");
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return REGIONS.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }

    public static void clear() {
        REGIONS.clear();
    }
}
