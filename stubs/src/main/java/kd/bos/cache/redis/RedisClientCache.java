// Stand-in for the platform's Redis-backed cache base: it owns the Redis client, handed out wrapped through getJedis().
package kd.bos.cache.redis;

import kd.bos.redis.JedisClient;
import kd.bos.redis.wrapper.CommonJedisClient;

public abstract class RedisClientCache {

    private final CommonJedisClient client = new CommonJedisClient();

    private JedisClient getJedis() {
        return new JedisClientWrapper(client);
    }

    protected CommonJedisClient client() {
        return client;
    }
}
