// Stands in for the platform's DistributeCacheHAPolicy: how a distributed cache region is kept (flags only here).
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    private final boolean autoAllocate;
    private final boolean persistent;

    public DistributeCacheHAPolicy(boolean autoAllocate, boolean persistent) {
        this.autoAllocate = autoAllocate;
        this.persistent = persistent;
    }
}
