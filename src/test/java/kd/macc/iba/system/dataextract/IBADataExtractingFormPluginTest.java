/*
 * Exercises the data extraction form through a helper that fixes its form and JSON setup. One run
 * follows a fetch from confirmation through the progress tick that finishes it to the view-data
 * link. Another shows a failing sync scheme, and a third covers picker order and the org limit.
 */
package kd.macc.iba.system.dataextract;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class IBADataExtractingFormPluginTest {

    /**
     * Runs the extraction form with the given steps and returns the trace.
     */
    private static String run(String... steps) {
        return JobRun.run("iba_dataextracting", "/system-sub/dataextract.json", steps);
    }

    @Test
    void openingIsRefusedWithoutLicenceAndTheFetchBehindItRunsAndReports() {
        // The licence refusal on opening does not stop the steps: the fetch asks whether to
        // continue because the model has a running task, "answer Yes" accepts, and the progress
        // tick lets it save and report completion.
        String out = run("set analysis_system 1", "set analysismodel 1", "set org [100]", "set analysisperiod 7",
                "op fetchdata", "answer Yes", "call progressbarap tick", "click viewdata");
        assertTrue(out.contains("preOpenForm cancelled: 没有可用的许可，请联系管理员。"));
        assertTrue(out.contains("value periodbasedata = iba_analysisperiod"));
        assertTrue(out.contains("visible [analysisperiod]=true"));
        assertTrue(out.contains("confirm[forceRegister] YesNo: 该分析模型有正在执行的取数任务，是否继续执行？"));
        assertTrue(out.contains("save am_sales id=") && out.contains("org=100 period=7 amount=150 collectstatus=1"));
        assertTrue(out.contains("value statusinfo = 取数已完成。"));
        assertTrue(out.contains("progress stop progressbarap"));
        assertTrue(out.contains("showForm form=iba_data_query showType=MainNewTabPage status=ADDNEW params={dataQueryReview="
                + "{\"analysisModelId\":1,\"analysisSystemId\":1,\"autoSearch\":true,\"orgIds\":[100],\"periodId\":7}}"));
    }

    @Test
    void aFailedFetchKeepsTheFetchedRowsItWouldReplace() {
        // Model 2's scheme lacks a source bill or org field, so the fetch reports an error and no
        // delete of am_cost_d rows appears.
        String out = run("set analysis_system 1", "set analysismodel 2", "set org [100]", "set analysisperiod 7",
                "op fetchdata", "call progressbarap tick");
        assertTrue(out.contains("value statusinfo = 取数时发生错误：error:同步方案（32）没有设置来源单据或组织字段。。"));
        assertFalse(out.contains("delete am_cost_d"));
    }

    @Test
    void pickersNeedTheirPredecessorsAndOrgsAreCapped() {
        // The model picker needs a system and lists models newest first; the org picker needs a
        // model, and a second org exceeds the limit of one.
        String out = run("f7 analysismodel", "set analysis_system 1", "f7 analysismodel", "f7 org", "set analysismodel 1",
                "set org [100,101]");
        assertTrue(out.contains("tip: 请先录入“分析体系”。"));
        assertTrue(out.contains("(analysis_system = 1)] order by createtime desc"));
        assertTrue(out.contains("tip: 请先录入“分析模型”。"));
        assertTrue(out.contains("tip: 最多只允许选择1个组织。"));
    }
}
