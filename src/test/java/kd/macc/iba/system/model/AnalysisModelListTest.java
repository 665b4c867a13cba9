/*
 * Tests the analysis-model list. Opened with a system id, it shows only that system's models.
 * Delete needs a single row, with a warning confirm for a model holding synced data and a plain
 * one otherwise. The number link opens a model with its system, and deleting from the system
 * config page refreshes that page.
 */
package kd.macc.iba.system.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class AnalysisModelListTest {

    private static final String DATA = "/system-model/analysismodel.json";

    @Test
    void scopedListDeletesOneModelAfterConfirmAndOpensBillsWithItsSystem() {
        // System 1 limits the list to models 1 and 3. Model 1 is deleted after OK, and the number
        // link on row 0 then opens model 3.
        String out = JobRun.run("iba_analysismodel_list", DATA, "param anaSystemId 1L",
                "rows 1", "op delete", "answer OK", "link number 0");
        assertTrue(out.contains("filter=[analysis_system = 1] rows=[1, 3]"));
        assertTrue(out.contains("confirm[contentChange] OKCancel: 删除分析模型会删除已同步数据且无法恢复，请确认是否删除？"));
        assertTrue(out.contains("delete iba_analysismodel id=1"));
        assertTrue(out.contains("showForm form=iba_analysismodel showType=MainNewTabPage status=EDIT pk=3 params={analysis_system=1}"));
    }

    @Test
    void deleteNeedsOneRowAndEmptyModelGetsPlainConfirm() {
        // Model 3 has no synced data and gets the plain confirm, and Cancel stops the delete.
        String out = JobRun.run("iba_analysismodel_list", DATA, "rows 1,3", "op delete", "rows 3", "op delete", "answer Cancel");
        assertTrue(out.contains("tip: 请选择单条数据进行操作。"));
        assertTrue(out.contains("OKCancel: 删除选中的1条记录后将无法恢复，确定要删除该记录吗？"));
        assertFalse(out.contains("delete iba_analysismodel"));
    }

    @Test
    void deleteFromSystemConfigRefreshesIt() {
        // The list is opened from the config page with system 2. Deleting model 2 updates the
        // parent view and sends it a form action.
        String out = JobRun.run("iba_anasystemconfig", DATA, "param anaSystemId 2L", "open iba_analysismodel_list",
                "rows 2", "op delete", "answer OK");
        assertTrue(out.contains("[iba_anasystemconfig] updateView"));
        assertTrue(out.contains("sendFormAction iba_anasystemconfig"));
        assertTrue(out.contains("delete iba_analysismodel id=2"));
    }
}
