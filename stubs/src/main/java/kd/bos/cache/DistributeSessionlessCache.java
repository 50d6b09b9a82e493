// Stand-in for the platform's distributed cache (Redis behind it); time-outs are in seconds.
package kd.bos.cache;

public interface DistributeSessionlessCache {

    void put(String key, String value);

    void put(String key, String value, int timeout);

    String get(String key);

    void remove(String key);

    int addToSet(String key, String[] values);

    int addToSet(String key, String[] values, int timeout);

    String[] getSetValues(String key);

    void removeSetValues(String key, String[] values);

    long inc(String key, int timeout);

    long decr(String key, int timeout);
}
