// Stand-in for the platform's distributed cache of one region: keys live in the shared Redis key space under "region:".
package kd.bos.cache.redis;

import kd.bos.cache.DistributeSessionlessCache;

public class RedisSessionlessCache extends RedisClientCache implements DistributeSessionlessCache {

    private final String region;

    public RedisSessionlessCache(String region) {
        this.region = region;
    }

    private String key(String key) {
        return region + ':' + key;
    }

    @Override
    public void put(String key, String value) {
        client().setex(key(key), 0, value);
    }

    @Override
    public void put(String key, String value, int timeout) {
        client().setex(key(key), timeout, value);
    }

    @Override
    public String get(String key) {
        return client().get(key(key));
    }

    @Override
    public void remove(String key) {
        client().del(key(key));
    }

    @Override
    public int addToSet(String key, String[] values) {
        return (int) client().sadd(key(key), 0, values);
    }

    @Override
    public int addToSet(String key, String[] values, int timeout) {
        return (int) client().sadd(key(key), timeout, values);
    }

    @Override
    public String[] getSetValues(String key) {
        return client().smembers(key(key));
    }

    @Override
    public void removeSetValues(String key, String[] values) {
        client().srem(key(key), values);
    }

    @Override
    public long inc(String key, int timeout) {
        return client().incrBy(key(key), 1, timeout);
    }

    @Override
    public long decr(String key, int timeout) {
        return client().incrBy(key(key), -1, timeout);
    }
}
