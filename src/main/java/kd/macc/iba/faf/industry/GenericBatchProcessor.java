/*
 * Runs a batch of industry data sync tasks: tasks whose period and company already have data are
 * skipped, the others fetch in a thread pool with up to the given number of retries, and each
 * result is saved, or its failure logged, by the result handler in task order. The industry and
 * report sync plug-ins and the sync-log retry build it with DaasAdapter's processors.
 */
package kd.macc.iba.faf.industry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.industry.entity.DaasTask;

/**
 * 通用批量处理器：已存在数据的任务（期间id_公司id 在 keySet 中）跳过；其余任务在线程池中并行取数，
 * 失败时重试至 maxRetries 次；取数结果按任务顺序在调用线程中交结果处理器保存，失败的任务写失败日志。
 *
 * @param <T> 任务
 * @param <R> 取数结果
 */
public class GenericBatchProcessor<T extends DaasTask, R> {

    private static final Log log = LogFactory.getLog(GenericBatchProcessor.class);

    private static final String POOL_NAME = "industry-sync";

    /**
     * 任务取数
     */
    public interface TaskProcessor<T, R> {
        R process(T task) throws Exception;
    }

    /**
     * 取数结果处理
     */
    public interface ResultHandler<T, R> {
        /**
         * 保存取数结果和成功日志
         *
         * @param synData 数据单据模板
         * @param logBill 日志单据模板
         */
        void handle(T task, R result, DynamicObject synData, DynamicObject logBill);

        /**
         * 记录失败日志
         */
        void handleFailure(T task, Throwable error, DynamicObject logBill);
    }

    private final TaskProcessor<T, R> taskProcessor;
    private final ResultHandler<T, R> resultHandler;
    private final int maxRetries;

    private GenericBatchProcessor(Builder<T, R> builder) {
        this.taskProcessor = builder.taskProcessor;
        this.resultHandler = builder.resultHandler;
        this.maxRetries = builder.maxRetries;
    }

    /**
     * 批量执行
     *
     * @param tasks   任务
     * @param keySet  已存在数据的 期间id_公司id
     * @param synData 数据单据模板
     * @param logBill 日志单据模板
     * @return 成功的任务数
     */
    public int executeBatch(List<T> tasks, Set<String> keySet, DynamicObject synData, DynamicObject logBill) throws Exception {
        List<T> todo = new ArrayList<>(tasks.size());
        for (T task : tasks) {
            if (keySet != null && keySet.contains(task.getKey())) {
                log.info("skip existing data: {}", task);
                continue;
            }
            todo.add(task);
        }
        ExecutorService pool = ThreadPoolManager.getThreadPool(POOL_NAME);
        int success = 0;
        try {
            Map<T, Future<R>> futures = new LinkedHashMap<>(todo.size());
            for (T task : todo) {
                futures.put(task, pool.submit(() -> processWithRetry(task)));
            }
            for (Map.Entry<T, Future<R>> entry : futures.entrySet()) {
                T task = entry.getKey();
                try {
                    R result = entry.getValue().get();
                    resultHandler.handle(task, result, synData, logBill);
                    success++;
                } catch (ExecutionException e) {
                    log.error("sync task failed: " + task, e.getCause());
                    resultHandler.handleFailure(task, e.getCause(), logBill);
                } catch (RuntimeException e) {
                    log.error("save sync result failed: " + task, e);
                    resultHandler.handleFailure(task, e, logBill);
                }
            }
        } finally {
            ThreadPoolManager.release();
        }
        log.info("batch finished, tasks: {}, skipped: {}, success: {}", tasks.size(), tasks.size() - todo.size(), success);
        return success;
    }

    private R processWithRetry(T task) throws Exception {
        Exception last = null;
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try {
                return taskProcessor.process(task);
            } catch (Exception e) {
                last = e;
                log.warn("sync task attempt " + (attempt + 1) + " failed: " + task + ", " + e.getMessage());
            }
        }
        throw last;
    }

    public static class Builder<T extends DaasTask, R> {
        private TaskProcessor<T, R> taskProcessor;
        private ResultHandler<T, R> resultHandler;
        private int maxRetries = 0;

        public Builder<T, R> taskProcessor(TaskProcessor<T, R> taskProcessor) {
            this.taskProcessor = taskProcessor;
            return this;
        }

        public Builder<T, R> resultHandler(ResultHandler<T, R> resultHandler) {
            this.resultHandler = resultHandler;
            return this;
        }

        public Builder<T, R> maxRetries(int maxRetries) {
            this.maxRetries = Math.max(0, maxRetries);
            return this;
        }

        public GenericBatchProcessor<T, R> build() {
            if (taskProcessor == null || resultHandler == null) {
                throw new IllegalStateException("taskProcessor and resultHandler are required");
            }
            return new GenericBatchProcessor<>(this);
        }
    }
}
