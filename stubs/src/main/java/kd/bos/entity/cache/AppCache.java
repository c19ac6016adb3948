package kd.bos.entity.cache;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host's app cache factory: one cache per name, shared across requests. */
public class AppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String name) {
        return CACHES.computeIfAbsent(name, k -> new Cache());
    }

    /** Empties every cache (a test's fresh start); a cache held by a caller stays the one of its name. */
    public static void reset() {
        CACHES.values().forEach(c -> ((Cache) c).values.clear());
    }

    private static class Cache implements IAppCache {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public <T> T get(String key, Class<T> clazz) {
            Object v = values.get(key);
            if (v == null || clazz.isInstance(v)) {
                return clazz.cast(v);
            }
            return JSON.parseObject(v instanceof String ? (String) v : JSON.toJSONString(v), clazz);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
