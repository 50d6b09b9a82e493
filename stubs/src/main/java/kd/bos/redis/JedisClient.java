// Stand-in for the platform's Redis client handle; closing hands it back and throws nothing checked.
package kd.bos.redis;

public interface JedisClient extends AutoCloseable {

    @Override
    void close();
}
