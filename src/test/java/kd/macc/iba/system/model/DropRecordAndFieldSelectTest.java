package kd.macc.iba.system.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class DropRecordAndFieldSelectTest {

    private static final String DATA = "/system-model/analysismodel.json";

    @Test
    void dropRecordsNeedsATickAndConfirmThenClearsTheModelsTasks() {
        String out = JobRun.run("iba_analysismodel:2", DATA, "param analysisModelId 2L", "open iba_droprecord",
                "op droplog", "set taskmanagement true", "op droplog", "answer OK");
        assertTrue(out.contains("tip: 请至少勾选一个后台记录。"));
        assertTrue(out.contains("OKCancel: 清除勾选的后台记录后将无法恢复，请确认是否继续。"));
        assertTrue(out.contains("delete iba_taskmanagement id=701"));
        assertTrue(out.contains("delete iba_taskmanagement id=702"));
        assertFalse(out.contains("id=703"));
        assertTrue(out.contains("[iba_droprecord] returnDataToParent success"));
    }

    @Test
    void dropRecordsRefusesModelWithTableOrNoModel() {
        String out = JobRun.run("iba_analysismodel:1", DATA, "param analysisModelId 1L", "open iba_droprecord",
                "set taskmanagement true", "op droplog", "answer OK");
        assertTrue(out.contains("tip: 已创建数据表的分析模型不允许清除后台记录。"));
        out = JobRun.run("iba_droprecord", DATA, "set taskmanagement true", "op droplog", "answer OK");
        assertTrue(out.contains("tip: 分析模型记录已不存在。"));
        assertFalse(out.contains("delete iba_taskmanagement"));
    }

    @Test
    void fieldPopupPreselectsSearchesAndReturnsPicked() {
        String out = JobRun.run("iba_fieldselectpopup", DATA,
                "param param_available_field {\"org\":\"Org unit\",\"period\":\"Period\",\"amount\":\"Amount\"}",
                "param had_selectField \"amount,org,x\"", "call searchap enter \"Per\"",
                "call searchap enter \"\"", "selectrow field_entry 1", "click btnok");
        assertTrue(out.contains("selectRows field_entry [0, 2]"));
        String searched = out.substring(out.indexOf("enter \"Per\""), out.indexOf("enter \"\""));
        assertTrue(searched.contains("value number#0 = period"));
        assertFalse(searched.contains("#1"));
        assertTrue(out.contains("value number#2 = amount"));
        assertTrue(out.contains("returnDataToParent {period=Period}"));
        assertTrue(out.contains("[iba_fieldselectpopup] close"));
    }
}
