/*
 * Stand-in for the host platform: a limit on how many holders of a key run at the same time. The
 * limit is the data file's "$settings.concurrencyLimits" entry for the key, else 10; acquiring past
 * it throws, closing the holder frees its place.
 */
package kd.bos.limiter.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

public final class ConcurrencyLimiter implements AutoCloseable {

    private static final int DEFAULT_LIMIT = 10;

    private static final Map<String, AtomicInteger> RUNNING = new ConcurrentHashMap<>();

    private final AtomicInteger running;

    private ConcurrencyLimiter(AtomicInteger running) {
        this.running = running;
    }

    /** Takes a place under the type and key; throws when all places are taken. */
    public static ConcurrencyLimiter acquire(String type, String key) {
        JSONObject limits = Host.settings().getJSONObject("concurrencyLimits");
        int limit = limits != null && limits.containsKey(key) ? limits.getIntValue(key) : DEFAULT_LIMIT;
        AtomicInteger running = RUNNING.computeIfAbsent(type + "/" + key, k -> new AtomicInteger());
        if (running.incrementAndGet() > limit) {
            running.decrementAndGet();
            throw new IllegalStateException("concurrency limit " + limit + " of " + type + "/" + key + " reached");
        }
        return new ConcurrencyLimiter(running);
    }

    @Override
    public void close() {
        running.decrementAndGet();
    }
}
