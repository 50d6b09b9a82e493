// Stand-in for the platform's cluster Redis client; one process has one key space, so it is the single-node client.
package kd.bos.redis.wrapper;

public class ClusterJedisClient extends CommonJedisClient {
}
