/*
 * Stores and reads string values in the shared "imc" distributed cache, prefixing keys with the
 * current request's tenant and account ids so data is kept apart per tenant and account. Put and
 * remove also write to or clear a lazily built local in-memory cache, which get consults first
 * when asked to, remembering misses with a sentinel. Set and counter operations pass straight
 * through to the distributed cache. For list operations the class reaches the underlying Redis
 * client by reflection on the cache implementation and calls lpush or rpop on it directly.
 */
package kd.imc.rim.common.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.redis.JedisClientWrapper;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisTracker;
import kd.bos.redis.wrapper.ClusterJedisClient;
import kd.bos.redis.wrapper.CommonJedisClient;
import kd.bos.redis.wrapper.ShardedJedisClient;

/**
 * <p>基础平台分布式缓存帮助类</p>
 */
public class CacheHelper {
    private static Log logger = LogFactory.getLog(CacheHelper.class);
    /**
     * One distributed cache instance, obtained once at class load, backs every method here.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("imc");
    //local 缓存
    private static volatile LocalMemoryCache localcache = null;

    private static LocalMemoryCache getLocalMemoryCache() {
		// Fast path without locking once the cache exists; the second null check inside the
		// synchronized block stops two threads from each creating one.
		if (localcache != null) {
			return localcache;
		}
        synchronized (CacheHelper.class) {
            if (localcache == null) {
                CacheConfigInfo localConfig = new CacheConfigInfo();
                // Holds at most 5000 entries, with the timeout set to 180 (3 * 60) and
                // time-to-live turned on.
                localConfig.setMaxItemSize(5000);
                localConfig.setTimeout(3 * 60);
                localConfig.setTimeToLive(true);
                localcache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("imc_region", "rim", localConfig);
            }
        }
        return localcache;
    }

    /**
     * 程序内添加缓存key前缀（带客户id和账套id）
     *
     * @return
     */
    @Deprecated
    public static String getCachePrefix() {
        // Gives the same tenant_account_ prefix as getFullCacheKey and is still used by lpush and
        // rpop to build their Redis keys.
        return RequestContext.get().getTenantId() + '_' + RequestContext.get().getAccountId() + '_';
    }

    private static String getFullCacheKey(String cacheKey) {
        RequestContext request = RequestContext.get();
        // Tenant "t1", account "a1" and key "k" give "t1_a1_k"; the current RequestContext is read
        // on each call.
        return String.format("%s_%s_%s", request.getTenantId(), request.getAccountId(), cacheKey);
    }

    /**
     * Sentinel kept in the local cache to remember that the distributed cache had no value for a
     * key, so repeated misses skip the remote lookup.
     */
    public static final String EMPTY_STR = "●◆■";

    /**
     * 设置分布式缓存
     *
     * @param key
     * @param content
     * @param timeOut 超时时间，单位为秒
     */
    public static void put(String key, String content, int timeOut) {
        String fullCacheKey = getFullCacheKey(key);
        // Writes to the distributed cache with the timeout in seconds, then mirrors the value
        // locally, where it follows the local cache's own expiry instead of timeOut.
        cache.put(fullCacheKey, content, timeOut);
        getLocalMemoryCache().put(fullCacheKey, content);
    }

    /**
     * 设置分布式缓存
     *
     * @param key
     * @param content
     */
    public static void put(String key, String content) {
        String fullCacheKey = getFullCacheKey(key);
        cache.put(getFullCacheKey(key), content);
        getLocalMemoryCache().put(fullCacheKey, content);
    }

    /**
     * 获取分布式缓存
     *
     * @param key
     * @return
     */
    public static String get(String key) {
        return get(key, false);
    }

    /**
     * 获取分布式缓存
     *
     * @param key
     * @return
     */
    public static String get(String key, boolean loadLocal) {
        String val = null;
        String fullCacheKey = getFullCacheKey(key);
        // Without loadLocal the local cache is neither read nor filled.
        if (!loadLocal) {
            return cache.get(fullCacheKey);
        }
        val = (String) getLocalMemoryCache().get(fullCacheKey);
        // A remembered miss comes back as "{}" rather than null, so callers see an empty JSON
        // object on each lookup after the first miss until the local entry expires.
        if (EMPTY_STR.equals(val)) {
            return "{}";
        }
        if (StringUtils.isNotBlank(val)) {
            return val;
        }
        // On a local miss, falls back to the distributed cache and stores the result locally, or
        // the sentinel when it is blank; this first miss returns the blank value unchanged.
        val = cache.get(fullCacheKey);
        if (StringUtils.isBlank(val)) {
            getLocalMemoryCache().put(fullCacheKey, EMPTY_STR);
            return val;
        } else {
            getLocalMemoryCache().put(fullCacheKey, val);
            return val;
        }
    }

    /**
     * 删除分布式缓存
     *
     * @param key
     * @return
     */
    public static void remove(String key) {
        String fullCacheKey = getFullCacheKey(key);
        // Clears both caches so a later get with loadLocal returns neither a stale local copy nor
        // a remembered miss.
        cache.remove(fullCacheKey);
        getLocalMemoryCache().remove(fullCacheKey);
    }

    /**
     * 分布式缓存添加一组Set集合，如果key不存在，自动创建
     *
     * @param key
     * @param arr
     */
    public static int addToSet(String key, String[] arr) {
        // Set and counter operations touch only the distributed cache, never the local one.
        return cache.addToSet(getFullCacheKey(key), arr);
    }

    /**
     * 如果存在累计
     *
     * @param key
     * @param timeOut
     * @return
     */
    public static long inc(String key, int timeOut) {
        return cache.inc(getFullCacheKey(key), timeOut);
    }

    /**
     * 如果存在递减
     *
     * @param key
     * @param timeOut
     * @return
     */
    public static long decr(String key, int timeOut) {
        return cache.decr(getFullCacheKey(key), timeOut);
    }

    /**
     * 分布式缓存添加一组Set集合，如果key不存在，自动创建
     *
     * @param key
     * @param arr
     * @param timeOut 添加KEY，超时时间，单位为秒
     * @return
     */
    public static int addToSet(String key, String[] arr, int timeOut) {
        return cache.addToSet(getFullCacheKey(key), arr, timeOut);
    }

    /**
     * 获取分布式缓存集合key对应的所SET集合
     *
     * @param key
     * @return
     */
    public static String[] getSetValues(String key) {
        return cache.getSetValues(getFullCacheKey(key));
    }

    /**
     * 删除key对应的所有set值
     *
     * @param key
     */
    public static void removeAllSetValues(String key) {
        String fullKey = getFullCacheKey(key);
        String[] setValues = cache.getSetValues(fullKey);
        // Returns early when the set is missing or empty, so removeSetValues is never called with
        // no members.
        if (setValues == null || setValues.length == 0) {
            return;
        }
        cache.removeSetValues(fullKey, setValues);
    }

    private static JedisClient getJedisClient(String cacheKey) {
        String className = null;
        try {
            Class classType = cache.getClass();
            className = classType.getName();
            DistributeSessionlessCache distributeSessionlessCache;
            if (isXCacheWhiteListCacheWrapper(className)) {
                // The whitelist wrapper spreads keys across several caches; its private
                // chooseCache method is called with the key to get the cache that holds it.
                Method chooseCache = classType.getDeclaredMethod("chooseCache", String.class);
                ReflectionUtils.makeAccessible(chooseCache);
                distributeSessionlessCache = (DistributeSessionlessCache) chooseCache.invoke(cache, cacheKey);
                return getJedisClient(distributeSessionlessCache);
            } else {
                return getJedisClient(cache);
            }
        } catch (Exception e) {
            // Any reflection failure is logged and becomes a null client, which the list methods
            // treat as unavailable.
            logger.info("客户端获取失败{},{}", className, e);
        }
        return null;
    }

    private static boolean isXCacheWhiteListCacheWrapper(String className) {
        return "kd.bos.cache.XCacheWhiteListCacheWrapper".equals(className);
    }

    /**
     * 通过反射从缓存实现中取出底层的 Jedis 客户端
     */
    private static JedisClient getJedisClient(DistributeSessionlessCache distributeSessionlessCache) {
        String className = null;
        try {
            Class classType = distributeSessionlessCache.getClass();
            className = classType.getName();
            // getDeclaredMethod searches only one class, so the concrete cache's direct superclass
            // must declare getJedis.
            classType = classType.getSuperclass();
            Method method = classType.getDeclaredMethod("getJedis");
            ReflectionUtils.makeAccessible(method);
            JedisClient client = (JedisClient) method.invoke(distributeSessionlessCache);
            // Only a JedisClientWrapper is unwrapped further; any other client type gives null.
            if (!(client instanceof JedisClientWrapper)) {
                return null;
            }
            JedisClientWrapper jedisClientWrapper = (JedisClientWrapper) client;
            Class jedisClientWrapperClass = JedisClientWrapper.class;
            Field field = jedisClientWrapperClass.getDeclaredField("jedis");
            ReflectionUtils.makeAccessible(field);
            Object jedis = field.get(jedisClientWrapper);
            // The wrapper's private jedis field may hold a tracking proxy, so RedisTracker returns
            // the original client, which must be one of the three supported types.
            Object originalObject = RedisTracker.getOriginalObject(jedis);
            if (originalObject instanceof CommonJedisClient) {
                return (CommonJedisClient) originalObject;
            }
            if (originalObject instanceof ShardedJedisClient) {
                return (ShardedJedisClient) originalObject;
            }
            if (originalObject instanceof ClusterJedisClient) {
                return (ClusterJedisClient) originalObject;
            }
            logger.info("客户端类型错误{}", originalObject);
        } catch (Exception e) {
            logger.info("客户端获取失败{},{}", className, e);
        }
        return null;
    }

    public static Long lpush(String key, String... string) {
        // try-with-resources closes the client after the command; a null client skips close and
        // falls through to the log message.
        try (JedisClient jedisClient = getJedisClient(key)) {
            if (jedisClient != null) {
                // The Redis key gets the same tenant_account_ prefix as the cache keys, while the
                // client itself was chosen using the unprefixed key.
                key = getCachePrefix() + key;
                if (jedisClient instanceof CommonJedisClient) {
                    return ((CommonJedisClient) jedisClient).lpush(key, string);
                } else if (jedisClient instanceof ShardedJedisClient) {
                    return ((ShardedJedisClient) jedisClient).lpush(key, string);
                } else if (jedisClient instanceof ClusterJedisClient) {
                    return ((ClusterJedisClient) jedisClient).lpush(key, string);
                } else {
                    logger.info("客户端获取失败{}", jedisClient.getClass().getName());
                }
            } else {
                logger.info("客户端获取为空");
            }
        } catch (Exception e) {
            logger.info("客户端获取失败" + e);
        }
        // -1 means no push happened, because no usable client was found or the call failed.
        return -1L;
    }

    public static String rpop(String key) {
        // Unlike lpush, exceptions here are not caught and reach the caller; a null client or an
        // unsupported client type returns null.
        try (JedisClient jedisClient = getJedisClient(key)) {
            if (jedisClient != null) {
                key = getCachePrefix() + key;
                if (jedisClient instanceof CommonJedisClient) {
                    return ((CommonJedisClient) jedisClient).rpop(key);
                } else if (jedisClient instanceof ShardedJedisClient) {
                    return ((ShardedJedisClient) jedisClient).rpop(key);
                } else if (jedisClient instanceof ClusterJedisClient) {
                    return ((ClusterJedisClient) jedisClient).rpop(key);
                }
            }
        }
        return null;
    }

}
