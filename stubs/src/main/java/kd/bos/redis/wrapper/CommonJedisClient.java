// Stand-in for the platform's single-node Redis client, backed by one in-memory key space shared by the whole process
// (strings, sets, lists and counters, with time-outs in seconds).
package kd.bos.redis.wrapper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.redis.JedisClient;

public class CommonJedisClient implements JedisClient {

    private static final Map<String, Entry> DATA = new HashMap<>();

    private static class Entry {
        Object value;
        long expireAt;
    }

    private static Entry live(String key) {
        Entry e = DATA.get(key);
        if (e != null && e.expireAt > 0 && e.expireAt <= System.currentTimeMillis()) {
            DATA.remove(key);
            return null;
        }
        return e;
    }

    private static Entry entry(String key, Object empty) {
        Entry e = live(key);
        if (e == null) {
            e = new Entry();
            e.value = empty;
            DATA.put(key, e);
        }
        return e;
    }

    private static void expire(Entry e, int seconds) {
        e.expireAt = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0L;
    }

    public String get(String key) {
        synchronized (DATA) {
            Entry e = live(key);
            // Unlike a Redis server, which answers GET on a set or list key with a WRONGTYPE
            // error, this stub returns the collection as text.
            return e == null ? null : String.valueOf(e.value);
        }
    }

    /** Sets the value; seconds <= 0 keeps it without a time-out. */
    public void setex(String key, int seconds, String value) {
        synchronized (DATA) {
            Entry e = new Entry();
            e.value = value;
            // A Redis server rejects SETEX with a time-out of zero or less as an invalid expire
            // time, so a call that succeeds against this stub can fail there.
            expire(e, seconds);
            DATA.put(key, e);
        }
    }

    public long del(String key) {
        synchronized (DATA) {
            return live(key) != null && DATA.remove(key) != null ? 1L : 0L;
        }
    }

    @SuppressWarnings("unchecked")
    public long sadd(String key, int seconds, String... members) {
        synchronized (DATA) {
            Entry e = entry(key, new LinkedHashSet<String>());
            long added = 0;
            for (String m : members) {
                if (((Set<String>) e.value).add(m)) {
                    added++;
                }
            }
            if (seconds > 0) {
                expire(e, seconds);
            }
            return added;
        }
    }

    @SuppressWarnings("unchecked")
    public String[] smembers(String key) {
        synchronized (DATA) {
            Entry e = live(key);
            return e == null ? new String[0] : ((Set<String>) e.value).toArray(new String[0]);
        }
    }

    @SuppressWarnings("unchecked")
    public long srem(String key, String... members) {
        synchronized (DATA) {
            Entry e = live(key);
            if (e == null) {
                return 0L;
            }
            Set<String> set = (Set<String>) e.value;
            long removed = 0;
            for (String m : members) {
                if (set.remove(m)) {
                    removed++;
                }
            }
            if (set.isEmpty()) {
                DATA.remove(key);
            }
            return removed;
        }
    }

    /** Adds delta to the counter (a missing key counts as 0) and renews its time-out. */
    public long incrBy(String key, long delta, int seconds) {
        synchronized (DATA) {
            Entry e = entry(key, "0");
            long value = Long.parseLong(String.valueOf(e.value)) + delta;
            e.value = String.valueOf(value);
            expire(e, seconds);
            return value;
        }
    }

    @SuppressWarnings("unchecked")
    public Long lpush(String key, String... values) {
        synchronized (DATA) {
            Deque<String> list = (Deque<String>) entry(key, new ArrayDeque<String>()).value;
            for (String v : values) {
                list.addFirst(v);
            }
            return (long) list.size();
        }
    }

    @SuppressWarnings("unchecked")
    public String rpop(String key) {
        synchronized (DATA) {
            Entry e = live(key);
            if (e == null) {
                return null;
            }
            Deque<String> list = (Deque<String>) e.value;
            String value = list.pollLast();
            if (list.isEmpty()) {
                DATA.remove(key);
            }
            return value;
        }
    }

    /** The key space lives on; closing a handle only gives it back. */
    @Override
    public void close() {
    }
}
