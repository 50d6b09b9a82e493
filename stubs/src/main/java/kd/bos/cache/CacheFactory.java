// Stand-in for the platform's cache factory: distributed caches per region, local caches per region and type, and the
// temp-file cache.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.redis.RedisSessionlessCache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> distributed = new ConcurrentHashMap<>();
    private final Map<String, LocalMemoryCache> local = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return distributed.computeIfAbsent(region, RedisSessionlessCache::new);
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return local.computeIfAbsent(region + '/' + type, k -> new LocalMemoryCache(config));
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
