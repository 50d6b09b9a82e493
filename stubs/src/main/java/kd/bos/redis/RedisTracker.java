// Stand-in for the platform's Redis call tracker. The stand-in wraps clients in no tracking proxy, so the original is the object itself.
package kd.bos.redis;

public class RedisTracker {

    public static Object getOriginalObject(Object client) {
        return client;
    }
}
