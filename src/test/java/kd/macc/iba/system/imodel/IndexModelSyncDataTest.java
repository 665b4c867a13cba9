/*
 * Checks index-model data sync: choose system, model, org and period, execute, then tick the
 * progress bar to finish. The view status is recorded at each stage of the run. The output must
 * show the old table rows removed, new values written only for the chosen org and period, and a
 * completion count. It must also show tips or errors for a model with no table, a failing run and
 * an index without an aggregation measure.
 */
package kd.macc.iba.system.imodel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class IndexModelSyncDataTest {

    private static final String DATA = "/system-model/indexmodel.json";

    @Test
    void syncWritesIndexValuesAndProgressReportsCompletion() {
        String out = JobRun.run("iba_indexmodelsyncdata", DATA, "f7 period", "set system 1", "set indexmodel 1",
                "f7 period", "set org [100]", "set period [1]", "op execute", "call progressbarap tick", "click btnbackexec");
        assertTrue(out.contains("tip: 请先选择“分析模型”。"));
        assertTrue(out.contains("billForm=bd_period filter=[periodtype = 7]"));
        // `viewstatus` goes to 2 on execute, 4 on completion and 1 after `btnbackexec`; the
        // failure test expects 3.
        assertTrue(out.contains("value viewstatus = 2"));
        assertTrue(out.contains("updateControlMetadata imageap {imageKey=/icons/pc/other/zncw_sjtb_214_214.gif}"));
        assertTrue(out.contains("delete im_fin id=801"));
        // only org 100 and period 1: P1 = 10 + 7, P2 = 5, P3 = 0
        assertTrue(out.contains("org=100 period=1 product=P1 index_pk=31 index_valuetype=00 index_value=17.00"));
        assertTrue(out.contains("org=100 period=1 product=P2 index_pk=31 index_valuetype=00 index_value=5.00"));
        assertFalse(out.contains("org=101"));
        // The count of 3 includes the P3 row, whose value is 0.
        assertTrue(out.contains("value executioninfo = 执行完成，共同步数据3条。"));
        assertTrue(out.contains("value viewstatus = 4"));
        assertTrue(out.contains("progress stop progressbarap"));
        assertTrue(out.contains("value viewstatus = 1"));
    }

    @Test
    void periodInputFollowsModelAndExecutorRefusalsShow() {
        // Model 4 is date based, so the date range shows, and executing without an org gives the
        // org tip. Model 2 has no table. Clearing the model hides both period inputs.
        String out = JobRun.run("iba_indexmodelsyncdata", DATA, "set indexmodel 4", "op execute", "set indexmodel 2",
                "set org [100]", "set period [1]", "op execute", "set indexmodel null");
        assertTrue(out.contains("visible [daterange]=true"));
        assertTrue(out.contains("tip: 请选择“组织”。"));
        assertTrue(out.contains("tip: 指标模型还未创建数据表，请先创建数据表。"));
        // Neither refused execute starts a run.
        assertFalse(out.contains("value viewstatus = 2"));
        assertTrue(out.contains("visible [period2, daterange]=false"));
    }

    @Test
    void failedRunStopsWithItsError() {
        // Model 5's run fails, so the status goes to 3 and the bar stops without the completion
        // message.
        String out = JobRun.run("iba_indexmodelsyncdata", DATA, "set indexmodel 5", "set org [100]", "set period [1]",
                "op execute", "call progressbarap tick");
        assertTrue(out.contains("value viewstatus = 3"));
        assertTrue(out.contains("progress stop progressbarap"));
        assertFalse(out.contains("执行完成"));
    }

    @Test
    void skippedIndexShowsAsTip() {
        String out = JobRun.run("iba_indexmodelsyncdata", DATA, "set indexmodel 6", "set org [100]", "set period [1]",
                "op execute", "call progressbarap tick");
        // Model 6's index has no aggregation measure, so it is skipped with a tip while the run
        // still completes with status 4.
        assertTrue(out.contains("tip: 指标“No measure”未设置聚合度量。"));
        assertTrue(out.contains("value viewstatus = 4"));
    }
}
