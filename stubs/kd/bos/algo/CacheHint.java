// Stands in for the platform's CacheHint: how long DataSet.cache keeps a cached result.
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

public class CacheHint {

    private long timeoutMillis = TimeUnit.HOURS.toMillis(1);

    public static CacheHint getDefault() {
        return new CacheHint();
    }

    public void setTimeout(long timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }

    /** The time to keep the cached result, in milliseconds. */
    public long getTimeout() {
        return timeoutMillis;
    }
}
