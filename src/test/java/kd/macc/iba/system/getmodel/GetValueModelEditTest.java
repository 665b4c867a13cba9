/*
 * Tests the get value model form for bill, metric model and dataset sources. Runs start on a new
 * model or on saved records 1 to 3, pick dimensions and measures through returned F7 selections,
 * and check the saved configuration JSON, trial query results, entry guards and dialog parameters.
 * The trial query runs in the iba_jointabletryresult sub form, reached with the bartest toolbar
 * item.
 */
package kd.macc.iba.system.getmodel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class GetValueModelEditTest {

    @Test
    void billSourcedModelIsBuiltAndSavedWithItsConfiguration() {
        // The first dimension pick before a system is refused; once system 1 is set, the dimension
        // and measure pickers filter by it, the measure one to type 1, and exclude ids already
        // chosen, none yet. Each bill field row pairs a caption with a field key.
        String out = JobRun.run("iba_getvaluemodel", "/system-sub/getmodel.json",
                "set sourcedatatype \"0\"", "f7 muldimension", "set system 1", "f7 muldimension", "return bos_listf7 [13]",
                "f7 mulmeasure", "return bos_listf7 [21]", "set sourcebill [\"iba_srcsale\"]",
                "set dimension#0 11", "set dimension#1 12",
                "set billfield#0 \"Org\"", "set billfieldv#0 \"org\"", "set billfield#1 \"Bill\"", "set billfieldv#1 \"billno\"",
                "set billfield#2 \"Customer\"", "set billfieldv#2 \"customer\"",
                "set measuremapbillfield#0 \"Amount\"", "set measuremapbillfieldv#0 \"amount\"",
                "set number \"GV9\"", "set name \"Sales\"", "op save");
        assertTrue(out.contains("tip: 请先选择“分析体系”。"));
        assertTrue(out.contains("filter=[system = 1, id not in []]"));
        assertTrue(out.contains("filter=[system = 1, measuretype = 1, id not in []]"));
        // Dimension rows are saved as [dimension, source bill, caption, field key], with 13 from
        // the picker following the two set directly.
        assertTrue(out.contains("\"entryentitydimension\":[[11,\"iba_srcsale\",\"Org\",\"org\"],[12,\"iba_srcsale\",\"Bill\",\"billno\"],"
                + "[13,\"iba_srcsale\",\"Customer\",\"customer\"]]"));
        assertTrue(out.contains("\"entryentitymeasure\":[[21,\"iba_srcsale\",\"Amount\",\"amount\"]]"));
        assertTrue(out.contains("operation save success"));
        assertTrue(out.contains("save iba_getvaluemodel"));
    }

    @Test
    void filterFromTheDialogNarrowsTheTrialQuery() {
        // Record 3's filter row opens the join filter dialog on entity iba_risk; a riskscore
        // compareType 12 filter with 5 is described as greater than 5, its value kept as 5.00, and
        // the trial returns only the org 101 row.
        String out = JobRun.run("iba_getvaluemodel:3", "/system-sub/getmodel.json",
                "call view nextRequest", "selectrow entryentityfilter 0", "click filterdesc", "child iba_jointableqfitler",
                "call filtergridap SetValue {\"filterRow\":[{\"fieldName\":\"riskscore\",\"compareType\":\"12\",\"value\":[{\"value\":\"5\"}]}]}",
                "click btnok", "back", "item tbmain bartest", "child iba_jointabletryresult", "call view refresh",
                "call view showResult");
        assertTrue(out.contains("filterGrid filtergridap entity iba_risk"));
        assertTrue(out.contains("value filterv#0 = {\"filter\":\"riskscore 大于 5\""));
        assertTrue(out.contains("\"value\":[{\"value\":\"5.00\"}]"));
        assertTrue(out.contains("= columns org:integer Org; period:text Period; amount:decimal Amount;\n[org, period, amount]\n[101, R2, 8]"));
    }

    @Test
    void trialQueryJoinsTheSourceBillsAlongTheRelation() {
        // Record 1 joins its source bills, so each result row carries customer and received next
        // to amount.
        String out = JobRun.run("iba_getvaluemodel:1", "/system-sub/getmodel.json",
                "item tbmain bartest", "child iba_jointabletryresult", "call view refresh", "call view showResult");
        assertTrue(out.contains("[org, period, customer, amount, received]\n[100, SO1, ACME, 100, 80]\n[101, SO2, Bolt, 250, 250]"));
    }

    @Test
    void requiredRowsAndUnsavedDataAreGuarded() {
        // Row 1 is a required dimension, so deleting or moving it is refused, and moving row 2 up
        // is refused as well. After the name changes, sync and view data both ask for a save
        // first.
        String out = JobRun.run("iba_getvaluemodel:1", "/system-sub/getmodel.json",
                "selectrow entryentitydimension 1", "op deleteentry", "op moveentryup",
                "selectrow entryentitydimension 2", "op moveentryup", "set name \"Changed\"", "op syncdata",
                "item tbmain viewdata");
        assertTrue(out.contains("tip: “必要维度”不允许删除。"));
        assertTrue(out.contains("tip: “必要维度”不允许移动。"));
        assertTrue(out.contains("tip: 不允许继续移动。"));
        assertTrue(out.contains("tip: 请先保存数据以便进行同步操作。"));
        assertTrue(out.contains("tip: 请先保存。"));
        // Record 2 has no pending edits, so viewing data opens a list of iba_gv_t2.
        assertTrue(JobRun.run("iba_getvaluemodel:2", "/system-sub/getmodel.json", "item tbmain viewdata")
                .contains("showForm form=bos_list showType=MainNewTabPage status=ADDNEW billForm=iba_gv_t2"));
    }

    @Test
    void declinedSystemChangeKeepsEarlierEditsUnsaved() {
        // Answering No to the system change keeps the earlier name edit pending, so sync still
        // asks for a save.
        String out = JobRun.run("iba_getvaluemodel:1", "/system-sub/getmodel.json", "set name \"Changed\"", "set system 2",
                "answer No", "op syncdata");
        assertTrue(out.contains("tip: 请先保存数据以便进行同步操作。"));
    }

    @Test
    void savedModelWithoutPeriodMatchOpensThePeriodFieldPicker() {
        // On record 1, clicking the bill field of dimension row 1 opens the entity field picker.
        String out = JobRun.run("iba_getvaluemodel:1", "/system-sub/getmodel.json", "call view nextRequest",
                "selectrow entryentitydimension 1", "click billfield");
        assertTrue(out.contains("showForm form=iba_entityfieldselect"));
    }

    @Test
    void metricModelAndDatasetSourcesArePickedBeforeTheirDimensions() {
        // Source type 1 needs a metric model before its dimension picker, which then receives the
        // model number; type 2 stores the picked dataset as JSON and passes its id with the FIELD
        // picker type.
        String out = JobRun.run("iba_getvaluemodel", "/system-sub/getmodel.json", "set sourcedatatype \"1\"",
                "call view nextRequest", "selectrow entryentitydimension 0", "click qingdimension", "click qingindexmodel",
                "return qing_modeler_metric_f7 [{\"modelName\":\"Sales metrics\",\"number\":\"M1\"}]", "click qingdimension",
                "set sourcedatatype \"2\"", "call view nextRequest", "click datasetdesc",
                "return chatbi_dataset_f7 [{\"id\":\"DS1\",\"name\":\"Orders\"}]", "click qingdimension");
        assertTrue(out.contains("tip: 请先选择“轻建模指标模型”。"));
        assertTrue(out.contains("params={F7type=2, metricModelNumber=M1,"));
        assertTrue(out.contains("value datasetv = {\"id\":\"DS1\",\"name\":\"Orders\"}"));
        assertTrue(out.contains("params={F7type=FIELD, id=DS1, indexType=DIMENSION,"));
    }
}
