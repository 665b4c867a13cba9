package kd.macc.iba.basesevice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.industry.GenericBatchProcessor;
import kd.macc.iba.faf.industry.ThreadPoolManager;
import kd.macc.iba.faf.industry.entity.DaasIndTask;

/** The batch rules the sync runs rest on: stored pairs skipped, failed fetches retried, then logged as failed. */
class GenericBatchProcessorTest {

    private static DaasIndTask task(long period, long company) {
        DaasIndTask task = new DaasIndTask();
        task.setPeriodId(period);
        task.setCompanyId(company);
        return task;
    }

    @Test
    void skipsStoredPairsRetriesFailuresAndReportsTheLastError() throws Exception {
        Map<String, AtomicInteger> attempts = new ConcurrentHashMap<>();
        List<String> handled = Collections.synchronizedList(new ArrayList<>());
        GenericBatchProcessor<DaasIndTask, String> processor = new GenericBatchProcessor.Builder<DaasIndTask, String>()
            .taskProcessor(task -> {
                int n = attempts.computeIfAbsent(task.getKey(), k -> new AtomicInteger()).incrementAndGet();
                // 1_2 succeeds on its third attempt, 1_3 never does
                if ("1_3".equals(task.getKey()) || n < 3) {
                    throw new IllegalStateException("attempt " + n);
                }
                return "data" + n;
            })
            .resultHandler(new GenericBatchProcessor.ResultHandler<DaasIndTask, String>() {
                @Override
                public void handle(DaasIndTask task, String result, DynamicObject synData, DynamicObject logBill) {
                    handled.add(task.getKey() + "=" + result);
                }

                @Override
                public void handleFailure(DaasIndTask task, Throwable error, DynamicObject logBill) {
                    handled.add(task.getKey() + " failed: " + error.getMessage());
                }
            })
            .maxRetries(3).build();
        int success = processor.executeBatch(Arrays.asList(task(1, 1), task(1, 2), task(1, 3)),
            Collections.singleton("1_1"), null, null);
        ThreadPoolManager.shutdownAll();
        assertEquals(1, success);
        assertEquals(Arrays.asList("1_2=data3", "1_3 failed: attempt 4"), handled);
        assertEquals(null, attempts.get("1_1"));
        assertEquals(4, attempts.get("1_3").get());
    }
}
