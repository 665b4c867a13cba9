/*
 * Tests the value tree analysis report and the value tree scheme editor against the value tree
 * data file. In the report, the chosen scheme decides whether a period or a date range is asked
 * for, and which model's table backs the filter grid. A refresh then sends the scheme's index
 * values for the org and period to the custom control. The control's openIndexModel action opens
 * the index model report with a built parameter. In the scheme editor, save and submit actions
 * from the custom control store the tree as JSON and mark which entry indexes the tree uses.
 */
package kd.macc.iba.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;
import kd.macc.iba.index.param.OpenIndexModelEventParam;

class ValueTreeAnalysisTest {

    private static final String DATA = "/formplugin/valuetree.json";

    @Test
    void schemeDecidesThePeriodControlAndTheFilterGridAndNarrowsThePickers() {
        // The org picker is opened before any scheme is set, then schemes 51, 52 and 53 are chosen
        // in turn.
        String out = JobRun.run("iba_valuetreeanalysis", DATA, "f7 org", "set valuetreeschema 51", "f7 period",
                "set valuetreeschema 52", "set valuetreeschema 53");
        assertTrue(out.contains("> f7 org\n[iba_valuetreeanalysis] tip: 请先选择价值树方案。"), out);
        // Scheme 51 works by period, so the date range and the other period field are hidden and
        // the grid is bound to model iba_im1.
        assertTrue(out.contains("visible [daterange, paperiod]=false\n[iba_valuetreeanalysis] filterGrid filtergridap entity iba_im1"), out);
        // The period picker leaves out adjustment periods.
        assertTrue(out.contains("showForm form=bos_listf7 showType=Modal status=ADDNEW billForm=bd_period filter=[1 = 1 and (isadjustperiod = 0)]"), out);
        // Scheme 52 works by date range instead of period.
        assertTrue(out.contains("visible [daterange]=true\n[iba_valuetreeanalysis] visible [period, paperiod]=false"), out);
        // the daily model's table has its columns at the first choice
        assertTrue(out.contains("filterGrid filtergridap entity iba_im2\n[iba_valuetreeanalysis] filterGrid filtergridap columns [channel]"), out);
        // Scheme 53's model has no table, so a tip is shown instead of a grid.
        assertTrue(out.contains("tip: 该模型还没有数据表，请先建表。"), out);
    }

    @Test
    void reportSendsTheStoredValuesOfTheSchemeIndexesForTheOrgAndPeriod() {
        String out = JobRun.run("iba_valuetreeanalysis", DATA, "set valuetreeschema 51", "set org 100", "set period 1",
                "call view refresh");
        assertTrue(out.contains("customControl customcontrolap data {\"action\":\"init\",\"type\":\"request\",\"data\":{\"compositionAnalysis\":true,"), out);
        // Indexes used by the scheme carry their stored values for org 100 and period 1. Profit is
        // not used, so it is sent with an empty value.
        assertTrue(out.contains("{\"fromCommitMix\":false,\"name\":\"Cost\",\"id\":\"32\",\"used\":true,\"value\":\"800.3\"}"), out);
        assertTrue(out.contains("{\"fromCommitMix\":false,\"name\":\"Revenue\",\"id\":\"31\",\"used\":true,\"value\":\"1200.46\"}"), out);
        assertTrue(out.contains("{\"fromCommitMix\":false,\"name\":\"Profit\",\"id\":\"33\",\"used\":false,\"value\":\"\"}"), out);
    }

    @Test
    void reportRefusesAQueryWithMissingInputs() {
        // The first refresh has nothing set. The second has a daily scheme and an org but only a
        // start date.
        String out = JobRun.run("iba_valuetreeanalysis", DATA, "call view refresh", "set valuetreeschema 52",
                "set org 100", "set startdate \"2024-06-01\"", "call view refresh");
        assertTrue(out.contains("tip: 请按要求填写“价值树方案”、“组织”、“期间”。\n[iba_valuetreeanalysis] query refused"), out);
        assertTrue(out.contains("tip: 请按要求填写日期范围。\n[iba_valuetreeanalysis] query refused"), out);
        // No refused query sends data to the custom control.
        assertFalse(out.contains("customControl"), out);
    }

    @Test
    void openIndexModelActionOpensTheModelReportForTheIndex() throws Exception {
        JobRun run = new JobRun(DATA);
        String out = run.start("iba_valuetreeanalysis", "set valuetreeschema 51", "set org 100", "set period 1",
                "custom customcontrolap click {\"action\":\"openIndexModel\",\"params\":{\"id\":\"31\",\"name\":\"Revenue\"}}",
                "custom customcontrolap click {\"action\":\"nothing\"}").output();
        // Index 31 opens its model report in a new main tab, and the control gets a success
        // response.
        assertTrue(out.contains("showForm form=iba_indexmodelrpt showType=MainNewTabPage"), out);
        assertTrue(out.contains("customControl customcontrolap data {\"action\":\"openIndexModel\",\"type\":\"response\",\"success\":true"), out);
        // An action the control does not know gets an error that names it.
        assertTrue(out.contains("error: 不支持的指标价值树动作：nothing"), out);
        OpenIndexModelEventParam param = (OpenIndexModelEventParam) run.runner.getView().getShownForm("iba_indexmodelrpt")
                .getCustomParams().get("OpenIndexModelEventParam");
        assertEquals(Long.valueOf(100), param.getOrgId());
        // Index 31 belongs to model 21, whose period field is named period.
        assertEquals(Long.valueOf(21), param.getIndexModelId());
        assertEquals(Long.valueOf(1), param.getAnalysisSystemId());
        assertEquals(Long.valueOf(1), param.getPeriodId());
        assertEquals("period", param.getPeriodFieldNumber());
        assertTrue(param.getOriginFilterString().contains("\"fieldName\":\"index_pk.name\""), param.getOriginFilterString());
        // the report gets the parameter serialised, as the platform hands it on
        run.runner.step("child iba_indexmodelrpt");
        assertTrue(run.output().contains("[iba_indexmodelrpt] reportFilter reportfilterap search"));
    }

    @Test
    void schemeTreeSaveStoresTheTagAndMarksTheUsedIndexes() {
        // The :51 suffix opens scheme 51 itself. The tree saved puts index 33 at the top with 31
        // under it.
        String out = JobRun.run("iba_valuetreeschema:51", DATA,
                "custom customcontrolap click {\"action\":\"save\",\"params\":{\"indexDataInfo\":"
                        + "\"[{\\\"id\\\":\\\"33\\\",\\\"children\\\":[{\\\"id\\\":\\\"31\\\"}]}]\"}}");
        assertTrue(out.contains("operation save success\n[iba_valuetreeschema] customControl customcontrolap data {\"action\":\"save\","
                + "\"type\":\"response\",\"success\":true"), out);
        assertTrue(out.contains("save iba_valuetreeschema id=51 number=VT1 name=Profit tree topindex=33 "
                + "indexdatainfo_tag=[{\"id\":\"33\",\"children\":[{\"id\":\"31\"}]}]"), out);
        // Indexes 31 and 33 appear in the tree and are marked used; 32 is not.
        assertTrue(out.contains("entryentity=[id=511 seq=1 isuse=true fasindex=31; id=512 seq=2 isuse=false fasindex=32; "
                + "id=513 seq=3 isuse=true fasindex=33]"), out);
    }

    @Test
    void schemeTreeSubmitSavesThenSubmitsAndRefusesAnEmptyTree() {
        String out = JobRun.run("iba_valuetreeschema:51", DATA,
                "custom customcontrolap click {\"action\":\"submit\",\"params\":{\"indexDataInfo\":\"[]\"}}",
                "custom customcontrolap click {\"action\":\"submit\",\"params\":{\"indexDataInfo\":\"[{\\\"id\\\":\\\"32\\\"}]\"}}");
        // An empty tree is refused with a failed response before anything is saved.
        assertTrue(out.contains("data {\"action\":\"submit\",\"type\":\"response\",\"message\":\"指标价值树关系不能为空。\",\"success\":false"), out);
        // A non-empty tree is saved before it is submitted, and the response follows both
        // operations.
        assertTrue(out.contains("operation save success\n[iba_valuetreeschema] operation submit success\n"
                + "[iba_valuetreeschema] customControl customcontrolap data {\"action\":\"submit\",\"type\":\"response\",\"success\":true"), out);
        assertTrue(out.contains("indexdatainfo_tag=[{\"id\":\"32\"}]"), out);
        // Only index 32, the sole node of the submitted tree, stays marked used.
        assertTrue(out.contains("entryentity=[id=511 seq=1 isuse=false fasindex=31; id=512 seq=2 isuse=true fasindex=32; "
                + "id=513 seq=3 isuse=false fasindex=33]"), out);
    }

    @Test
    void schemeTreeWithAnOperatorOtherThanPlusUnderCompositionAnalysisIsNotSaved() {
        String out = JobRun.run("iba_valuetreeschema:51", DATA,
                "custom customcontrolap click {\"action\":\"save\",\"params\":{\"indexDataInfo\":"
                        + "\"[{\\\"id\\\":\\\"33\\\",\\\"children\\\":[{\\\"type\\\":\\\"operator\\\",\\\"value\\\":\\\"*\\\"}]}]\"}}", "answer OK");
        // Under composition analysis, a multiply operator brings up a confirmation instead of
        // saving.
        assertTrue(out.contains("confirm[null] OK: 系统检测存在除‘+’以外运算符，请修改。"), out);
        assertTrue(out.contains("confirm[null] answered OK"), out);
        assertFalse(out.contains("save iba_valuetreeschema"), out);
        // After the user answers, neither a save nor a response to the control follows.
        assertFalse(out.contains("customControl customcontrolap"), out);
    }
}
