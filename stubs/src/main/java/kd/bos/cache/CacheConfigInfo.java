// Stand-in for the platform's local cache settings: most items kept, time-out in seconds, and whether the time-out
// counts from the write (time to live) or from the last read.
package kd.bos.cache;

public class CacheConfigInfo {

    private int maxItemSize = 10000;
    private int timeout;
    private boolean timeToLive;

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(boolean timeToLive) {
        this.timeToLive = timeToLive;
    }
}
