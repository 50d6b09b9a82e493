// Stand-in for the platform's in-process cache: bounded (least recently used goes first) with a time-out per item.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {

    private final CacheConfigInfo config;
    private final Map<String, Object[]> items;

    public LocalMemoryCache(CacheConfigInfo config) {
        this.config = config;
        this.items = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                return size() > config.getMaxItemSize();
            }
        };
    }

    private long deadline() {
        return config.getTimeout() > 0 ? System.currentTimeMillis() + config.getTimeout() * 1000L : 0L;
    }

    public synchronized void put(String key, Object value) {
        items.put(key, new Object[] { value, deadline() });
    }

    public synchronized Object get(String key) {
        Object[] item = items.get(key);
        if (item == null) {
            return null;
        }
        long expireAt = (Long) item[1];
        if (expireAt > 0 && expireAt <= System.currentTimeMillis()) {
            items.remove(key);
            return null;
        }
        if (!config.isTimeToLive()) {
            item[1] = deadline();
        }
        return item[0];
    }

    public synchronized void remove(String key) {
        items.remove(key);
    }
}
