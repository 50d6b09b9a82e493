// Stand-in for the platform's wrapper around a pooled Redis client.
package kd.bos.cache.redis;

import kd.bos.redis.JedisClient;

public class JedisClientWrapper implements JedisClient {

    private final JedisClient jedis;

    public JedisClientWrapper(JedisClient jedis) {
        this.jedis = jedis;
    }

    @Override
    public void close() {
        jedis.close();
    }
}
