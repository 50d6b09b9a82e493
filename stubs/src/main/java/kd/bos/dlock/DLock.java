// Stand-in for the platform's distributed lock: one lock per key within this process. Like a lock kept in Redis it is
// held by the DLock object, not by the thread, so a second DLock on the same key fails to lock even on the same thread.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DLock implements AutoCloseable {

    private static final ConcurrentMap<String, DLock> HELD = new ConcurrentHashMap<>();

    private final String key;
    private final String description;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    public boolean tryLock() {
        DLock holder = HELD.putIfAbsent(key, this);
        return holder == null || holder == this;
    }

    public boolean tryLock(long waitMillis) {
        long deadline = System.currentTimeMillis() + waitMillis;
        while (!tryLock()) {
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public void unlock() {
        HELD.remove(key, this);
    }

    @Override
    public void close() {
        unlock();
    }

    @Override
    public String toString() {
        return "DLock[" + key + ", " + description + "]";
    }
}
