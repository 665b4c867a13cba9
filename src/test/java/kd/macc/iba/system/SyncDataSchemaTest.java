/*
 * Tests the sync data schema list and its column-to-row dialog. The list test also reads the
 * filter container control from the runner's view to check its combo items. The dialog test feeds
 * the dialog its prior rows and measure choices through one parameter and checks how it rebuilds
 * and validates rows.
 */
package kd.macc.iba.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.macc.iba.JobRun;

class SyncDataSchemaTest {

    @Test
    void listIsScopedToTheSystemWithItsModelsAsFilterChoices() throws Exception {
        // With system 1 the list filters to its model, the model picker offers only model 31 when
        // enabled, and new passes the system on; without the parameter the list is unfiltered.
        JobRun run = new JobRun("/system/system.json").start("iba_syncdataschema_list", "param anaSystemId 1L",
                "call filtercontainerap fireBeforeF7Select \"analysismodel.id\"", "op new");
        String out = run.output();
        assertTrue(out.contains("list iba_syncdataschema filter=[model = 1] rows=[51]"));
        assertTrue(out.contains("billForm=iba_analysismodel filter=[id in [31] and (enable = 1)]"));
        assertTrue(out.contains("showForm form=iba_syncdataschema showType=MainNewTabPage status=ADDNEW params={anaSystemId=1}"));
        FilterContainer filter = run.runner.getView().getControl("filtercontainerap");
        CommonFilterColumn models = (CommonFilterColumn) filter.getCommonFilterColumns().get(0);
        assertEquals("31", models.getComboItems().get(0).getValue());
        assertEquals("Cost model", models.getComboItems().get(0).getCaption().toString());
        assertTrue(JobRun.run("iba_syncdataschema_list", "/system/system.json").contains("filter=[] rows=[51, 52]"));
        // as the configuration page embeds it: a plain list of the bill, its filter columns from the bill's metadata
        assertTrue(JobRun.run("bos_list", "/system/system.json", "param billFormId \"iba_syncdataschema\"", "param anaSystemId 1L")
                .contains("filterColumn analysismodel.name items [31=Cost model]"));
    }

    @Test
    void columnToRowDialogRebuildsItsRowsAndReturnsThemOnceMeasuresAreUnique() {
        // Three levels of quoting: the step's quoted argument holds JSON whose value field is
        // itself a JSON string, hence the long backslash runs. The inner value lists field names
        // and one row [amt, metal], while params supply the measure choices and dimension 12.
        String data = "param TagTextFiledData_json \"{\\\"params\\\":{\\\"matchMeasureFields\\\":{\\\"amt\\\":\\\"Amount\\\","
                + "\\\"qty\\\":\\\"Quantity\\\"},\\\"dimension\\\":12},\\\"value\\\":\\\"{\\\\\\\"fieldNames\\\\\\\":"
                + "[\\\\\\\"measurefield\\\\\\\",\\\\\\\"mgroup\\\\\\\"],\\\\\\\"entryentity\\\\\\\":[[\\\\\\\"amt\\\\\\\","
                + "\\\\\\\"metal\\\\\\\"]]}\\\"}\"";
        // Row #1 first repeats amt from the rebuilt row 0, so OK is refused naming rows 1 and 2;
        // changing it to qty lets the second OK return and close.
        String out = JobRun.run("iba_syncdataschemacol2row", "/system/system.json", data, "show", "addrow entryentity",
                "set measurefield#1 \"amt\"", "set mgroup#1 \"wood\"", "click btnok", "set measurefield#1 \"qty\"", "click btnok");
        assertTrue(out.contains("key=measurefield, type=combo, mustInput=true") && out.contains("key=mgroup, type=text, mustInput=true"));
        assertTrue(out.contains("setComboItems measurefield [qty=Quantity, amt=Amount]"));
        assertTrue(out.contains("entryentity=[entryentity{id=0, seq=0, measurefield=amt, mgroup=metal}]"));
        assertTrue(out.contains("tip: 映射值设置第1行与第2行的“数据源度量”重复，请修改后重试。"));
        assertTrue(out.contains("returnDataToParent") && out.contains("[iba_syncdataschemacol2row] close"));
        // With the only row deleted, OK is refused with a tip asking for mapping values.
        assertTrue(JobRun.run("iba_syncdataschemacol2row", "/system/system.json", data, "delrow entryentity 0", "click btnok")
                .contains("tip: 请填写“映射值设置”。"));
    }
}
