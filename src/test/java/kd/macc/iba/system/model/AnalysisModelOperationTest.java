package kd.macc.iba.system.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class AnalysisModelOperationTest {

    private static final String DATA = "/system-model/analysismodel.json";

    @Test
    void dropTableRunsJobAfterConfirmAndItsCallbackRefreshes() {
        String out = JobRun.run("iba_analysismodel:1", DATA, "op droptable", "answer OK", "op createtable");
        assertTrue(out.contains("OKCancel: 删除数据表同时会删除已同步数据且无法恢复，请确认是否删除？"));
        assertTrue(out.contains("jobEnd 删除数据表异步任务 COMPLETED"));
        assertTrue(out.contains("success: 执行成功。"));
        assertTrue(out.contains("delete am_sales_d id=601"));
        assertTrue(out.contains("delete am_sales id=502"));
        assertTrue(out.contains("tablenumberview=null"));
        // reloaded after the drop, the model has no table any more
        assertTrue(out.contains("showForm form=iba_tableconfig showType=Modal status=ADDNEW params={modelid=1, tablenumber=sales, tablename=Sales model} callback=actionid_pa_tableconfig"));
    }

    @Test
    void emptyTableIsDroppedWithoutConfirm() {
        String out = JobRun.run("iba_analysismodel:3", DATA, "op droptable");
        assertFalse(out.contains("OKCancel"));
        assertTrue(out.contains("save iba_analysismodel id=3"));
    }

    @Test
    void tableWorkNeedsSavedUnchangedModelWithoutTable() {
        String out = JobRun.run("iba_analysismodel", DATA, "op droptable", "op createtable");
        assertTrue(out.contains("tip: 请先保存分析模型。"));
        out = JobRun.run("iba_analysismodel:2", DATA, "set tablename \"x\"", "op createtable", "op droptable");
        assertTrue(out.contains("tip: 页面配置有改动，请先保存分析模型。"));
        assertFalse(out.contains("showForm"));
        out = JobRun.run("iba_analysismodel:1", DATA, "op createtable");
        assertTrue(out.contains("tip: 数据表已创建。"));
        // no table: nothing to drop, no job
        out = JobRun.run("iba_analysismodel:2", DATA, "op droptable");
        assertTrue(out.contains("operation droptable cancelled"));
        assertFalse(out.contains("showJobForm"));
    }

    @Test
    void tableConfigChecksNumberThenCreatesTablesAndReportsToModel() {
        String out = JobRun.run("iba_analysismodel:2", DATA, "op createtable", "child iba_tableconfig",
                "set number \"Bad-No\"", "click btnok", "set number \"cost_tb_d\"", "click btnok",
                "set number \"cost_tb\"", "click btnok");
        assertTrue(out.contains("tip: 编号只能包含小写字母、数字和下划线，且字符数应小于等于14，请重新输入。"));
        assertTrue(out.contains("tip: “数据表编号”不能以“_d”结尾，请重新输入。"));
        assertTrue(out.contains("save iba_analysismodel id=2 analysis_system=2 number=costmodel tablenumber=cost_tb tablenumberview=cost_tb tablenameview=Cost model"));
        assertTrue(out.contains("tablenumber_d=cost_tb_d"));
        assertTrue(out.contains("success: 数据表“Cost model”创建成功。"));
        assertTrue(out.contains("[iba_tableconfig] close"));
    }

    @Test
    void tableConfigRefusesLongNumberAndNameAndUsedNumber() {
        String out = JobRun.run("iba_analysismodel:2", DATA, "op createtable", "child iba_tableconfig",
                "set number \"abcdefghijklmno\"", "click btnok", "set number \"ok\"", "set name \"12345678901234567890\"",
                "click btnok", "set name \"Cost\"", "set number \"am_sales\"", "click btnok");
        assertTrue(out.contains("tip: 数据表编号长度超过14个字符，请手动修改。"));
        assertTrue(out.contains("tip: 表名称长度需要小于19，请重新输入。"));
        assertTrue(out.contains("数据表编码“am_sales”已被使用。"));
        assertFalse(out.contains("save iba_analysismodel"));
    }
}
