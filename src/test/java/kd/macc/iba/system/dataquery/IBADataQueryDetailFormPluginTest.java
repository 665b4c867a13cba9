/*
 * Tests the data query detail form: clicking the data status link of a result row either opens the
 * source bill or gives a reason, and querying needs both the model and the summary row parameters.
 */
package kd.macc.iba.system.dataquery;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class IBADataQueryDetailFormPluginTest {

    @Test
    void sourceDetailRowsOpenTheirBillAndOthersExplainWhyNot() {
        // Rows 0 to 4 are clicked in turn; one opens iba_risk record 1 and two answer with tips.
        // The final check looks for a trace line starting with "[" right after the click of row 0
        // or 4, which would mean that click produced output.
        String out = JobRun.run("iba_data_query_d", "/system-sub/dataquery.json", "param analysis_model 1L",
                "param summaryid 901L", "call view clickResultLink \"datastatus\" 0", "call view clickResultLink \"datastatus\" 1",
                "call view clickResultLink \"datastatus\" 2", "call view clickResultLink \"datastatus\" 3",
                "call view clickResultLink \"datastatus\" 4");
        assertTrue(out.contains("reportFilter reportfilterap search"));
        assertTrue(out.contains("tip: 源数据已在系统中不存在，无法追溯。"));
        assertTrue(out.contains("showForm form=iba_risk showType=MainNewTabPage status=VIEW pk=1"));
        assertTrue(out.contains("tip: 合并、预算、科目余额表和补录数据类型的源数据不支持数据追溯。"));
        // the summary row (0) and the supplemented row (4) open nothing
        assertFalse(out.contains("clickResultLink \"datastatus\" 0\n[") || out.contains("clickResultLink \"datastatus\" 4\n["));
    }

    @Test
    void queryNeedsTheModelAndTheSummaryRow() {
        // Without a model the query stops at the first check; with a model but no summary it names
        // the summary and refuses the query.
        assertTrue(JobRun.run("iba_data_query_d", "/system-sub/dataquery.json").contains("tip: analysisModelId is null"));
        String out = JobRun.run("iba_data_query_d", "/system-sub/dataquery.json", "param analysis_model 1L");
        assertTrue(out.contains("tip: summaryId is null"));
        assertTrue(out.contains("query refused"));
    }
}
