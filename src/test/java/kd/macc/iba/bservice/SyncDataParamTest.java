/*
 * Tests the data-sync parameter form, its list, and the scheduled fetch task named by TASK. On the
 * form, the model picker needs a system first and refuses the old model. The task is given its
 * parameter as JSON, which is matched by number and, when present, narrowed to one record id.
 */
package kd.macc.iba.bservice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class SyncDataParamTest {

    private static final String DATA = "/bservice/syncparam.json";
    /**
     * Runs the scheduled fetch task class rather than a form; each run passes the task its
     * syncdataparam parameter as JSON.
     */
    private static final String TASK = "task:kd.macc.iba.bservice.task.IBAFetchDataScheduleTask";

    @Test
    void formFillsTheTimeTypeFromTheModelAndRefusesOldModels() {
        // The first f7 model comes before any system, giving the tip; model 83 is then refused as
        // old, 81 sets timetype 0 and a period base data, and 82 sets timetype 1.
        String out = JobRun.run("iba_syncdataparam", DATA, "f7 model", "set system 1", "f7 model", "set model 83", "set model 81",
                "set model 82", "f7 org", "set org [100]", "set operation \"1\"");
        assertTrue(out.contains("tip: 请先录入“分析体系”。"));
        assertTrue(out.contains("billForm=iba_analysismodel filter=[analysis_system = 1, enable = 1, tablenumberview is not null"));
        assertTrue(out.contains("tip: 分析模型“Old model”为旧版本模型，不支持该操作，请使用新版本的分析模型。"));
        assertTrue(out.contains("value timetype = 0\n[iba_syncdataparam] value periodbasedata = bd_period"));
        assertTrue(out.contains("value timetype = 1\n[iba_syncdataparam] value model = 82"));
        assertTrue(out.contains("showForm form=bos_listf7 showType=Modal status=ADDNEW billForm=bos_org"));
        // Setting operation is logged right after model is set to null.
        assertTrue(out.contains("value model = null\n[iba_syncdataparam] value operation = 1"));
    }

    @Test
    void listOffersTheModelsOfTheSearchedSystemAndRefusesToEnableAParameterOfAnOldModel() {
        // Two records are enabled in turn after a search on system 1; one is refused as an old
        // model, while record ending 001 is saved, and the model column filter lists the three
        // models of that system.
        String out = JobRun.run("iba_syncdataparam_list", DATA,
                "call filtercontainerap search [{\"FieldName\":[\"system.id\"],\"Value\":[\"1\"],\"Compare\":[\"\"]}], [], null", "rows 1000000000002", "op enable", "rows 1000000000001", "op enable");
        assertTrue(out.contains("tip: 分析模型“Old model”为旧版本模型，不支持该操作，请使用新版本的分析模型。"));
        assertTrue(out.contains("save iba_syncdataparam id=1000000000001"));
        assertTrue(out.contains("filterColumn model.name items [81=Monthly sales, 82=Daily sales, 83=Old model]"));
    }

    @Test
    void scheduledFetchRunsCurrentModelsAndDisablesOldOnes() {
        // With only a number, the task saves record ending 002 disabled and writes a fetch task
        // row for model 82 with execstatus 2.
        String out = JobRun.run(TASK, DATA, "param syncdataparam \"{\\\"number\\\":\\\"iba_syncdataparam\\\"}\"");
        assertTrue(out.matches("(?s).*save iba_syncdataparam id=1000000000002 .*enable=0.*"));
        assertTrue(out.matches("(?s).*save iba_taskmanagement [^\n]*analysis_model=82 [^\n]*name=“Daily sales”取数 execstatus=2 .*"));
    }

    @Test
    void scheduledFetchNeedsItsParameterAndKeepsToTheGivenRecord() {
        // A number other than iba_syncdataparam leads to no save at all; with id ending 002 only
        // that record is handled, so no task row is written.
        assertFalse(JobRun.run(TASK, DATA, "param syncdataparam \"{\\\"number\\\":\\\"other\\\"}\"").contains("save "));
        String one = JobRun.run(TASK, DATA, "param syncdataparam \"{\\\"number\\\":\\\"iba_syncdataparam\\\",\\\"id\\\":1000000000002}\"");
        assertTrue(one.contains("save iba_syncdataparam id=1000000000002"));
        assertFalse(one.contains("save iba_taskmanagement"));
    }

    @Test
    void scheduledFetchTakesASmallRecordId() {
        // A small id of 3 still leads to a fetch task row for model 82.
        String out = JobRun.run(TASK, DATA, "param syncdataparam \"{\\\"number\\\":\\\"iba_syncdataparam\\\",\\\"id\\\":3}\"");
        assertTrue(out.matches("(?s).*save iba_taskmanagement [^\n]*analysis_model=82 .*"), out);
    }
}
