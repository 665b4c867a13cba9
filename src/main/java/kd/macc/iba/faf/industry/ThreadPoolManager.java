/*
 * Keeps the thread pools of the industry data sync by name, reusing a pool until it is shut down;
 * the sync code shuts them all down once a sync is finished, unless another sync still uses them.
 */
package kd.macc.iba.faf.industry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

/**
 * 行业数据同步线程池管理：按名称复用线程池，同步结束后由调用方统一关闭，仍有批次在用时不关闭
 */
public class ThreadPoolManager {

    private static final Log log = LogFactory.getLog(ThreadPoolManager.class);

    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>(4);

    /** 默认线程数 */
    public static final int DEFAULT_SIZE = 4;

    /** 取得线程池而未 release 的批次数 */
    private static int inUse;

    private ThreadPoolManager() {
    }

    /**
     * 取名称对应的线程池，不存在或已关闭时新建；用完后调用 release
     */
    public static synchronized ExecutorService getThreadPool(String name, int size) {
        inUse++;
        return POOLS.compute(name, (key, pool) -> pool == null || pool.isShutdown()
                ? ThreadPools.newFixedThreadPool("iba-" + key, size) : pool);
    }

    public static ExecutorService getThreadPool(String name) {
        return getThreadPool(name, DEFAULT_SIZE);
    }

    /**
     * 批次用完线程池
     */
    public static synchronized void release() {
        inUse--;
    }

    /**
     * 关闭全部线程池，等待已提交的任务结束；仍有批次在用时不关闭
     */
    public static synchronized void shutdownAll() {
        if (inUse > 0) {
            return;
        }
        for (Map.Entry<String, ExecutorService> entry : POOLS.entrySet()) {
            ExecutorService pool = entry.getValue();
            POOLS.remove(entry.getKey(), pool);
            pool.shutdown();
            try {
                if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                    pool.shutdownNow();
                }
            } catch (InterruptedException e) {
                pool.shutdownNow();
                Thread.currentThread().interrupt();
            }
            log.info("thread pool {} shut down", entry.getKey());
        }
    }
}
