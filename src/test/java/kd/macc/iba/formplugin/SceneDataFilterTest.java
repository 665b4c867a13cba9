/*
 * Tests the data filter dialog of a scene. The dialog lists the light analysis tables of the
 * subject given by themeId, and each entry row maps fields of the business bill given by
 * businessbill and can carry filter items. On confirm, every filter property must be mapped before
 * the entries go back to the parent as DataFilter objects. The mapping and filter sub-forms open
 * only once both a table and a bill are known.
 */
package kd.macc.iba.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;
import kd.macc.iba.scene.model.DataFilter;

class SceneDataFilterTest {

    /**
     * Subject 1 exists in the data file, and its tables fill the table combo.
     */
    private static final String SUBJECT = "param themeId \"1\"";
    private static final String BILL = "param businessbill \"iba_risk\"";

    @Test
    void tablesComeFromTheSubjectAndTheRowsAreReturnedOnceEveryFilterFieldIsMapped() throws Exception {
        JobRun run = new JobRun("/formplugin/analysis.json");
        // The second entry filters on riskscore, which its field map lacks, so the first confirm
        // is refused. Clearing that entry's filter lets the second confirm return both entries.
        String out = run.start("iba_datafilter", SUBJECT, BILL,
                "param datafilter \"[{\\\"qingDataTable\\\":\\\"iba_risk\\\",\\\"fieldMap\\\":[{\\\"billField\\\":\\\"billno\\\",\\\"qingField\\\":\\\"billno\\\"}],"
                        + "\\\"filterItems\\\":[{\\\"property\\\":\\\"billno\\\",\\\"compareType\\\":\\\"=\\\",\\\"values\\\":[\\\"R001\\\"]}]},"
                        + "{\\\"qingDataTable\\\":\\\"anaentryentity\\\",\\\"parentTableName\\\":\\\"iba_risk\\\",\\\"fieldMap\\\":[{\\\"billField\\\":\\\"billno\\\",\\\"qingField\\\":\\\"billno\\\"}],"
                        + "\\\"filterItems\\\":[{\\\"property\\\":\\\"riskscore\\\",\\\"compareType\\\":\\\">\\\",\\\"values\\\":[5]}]}]\"",
                "click btnok", "set fieldfilter#1 \"\"", "click btnok").output();
        assertTrue(out.contains("setComboItems qingdatatable [iba_risk=Risk, anaentryentity=Risk-anaentryentity, calentryentity=Risk-calentryentity]"), out);
        assertTrue(out.contains("tip: 以下字段需要设置字段映射：\"riskscore\"。"), out);
        assertTrue(out.contains("returnDataToParent [{\"fieldMap\":[{\"billField\":\"billno\""), out);
        List<DataFilter> result = (List<DataFilter>) run.runner.getView().getReturnData();
        assertEquals(2, result.size());
        // The returned table name is the display name, not the key anaentryentity.
        assertEquals("Risk-anaentryentity", result.get(1).getQingDataTableName());
        assertEquals("iba_risk", result.get(1).getParentTableName());
        assertEquals("R001", result.get(0).getFilterItems().get(0).getValues().get(0));
        // The cleared filter comes back as null or as an empty list.
        assertTrue(result.get(1).getFilterItems() == null || result.get(1).getFilterItems().isEmpty());
    }

    @Test
    void choosingATableFillsItsParentAndOpensTheMappingOnlyWithTableAndBill() {
        String out = JobRun.run("iba_datafilter", "/formplugin/analysis.json", SUBJECT, BILL, "addrow entryentity",
                "click fieldmap", "set qingdatatable#0 \"calentryentity\"", "click fieldmap",
                "return iba_fieldmap [{\"billField\":\"billno\",\"qingField\":\"billno\"}]", "click fieldfilter",
                "return iba_datafilterset [{\"property\":\"billno\",\"compareType\":\"=\",\"values\":[\"R1\"]}]", "addrow entryentity",
                "cell entryentity.qingdatatable 1");
        // The mapping button is refused while row 0 has no table.
        assertTrue(out.contains("tip: 请先选择轻分析数据表。"), out);
        // Choosing the child table calentryentity fills its parent table from the subject.
        assertTrue(out.contains("value parenttablename#0 = iba_risk"), out);
        assertTrue(out.contains("showForm form=iba_fieldmap showType=Modal status=ADDNEW params={qingdatatable=calentryentity, businessbill=iba_risk, themeId=1, fieldmap="), out);
        // A returned mapping or filter is stored, and its cell shows the filled marker.
        assertTrue(out.contains("value fieldmap#0 = 已填写"), out);
        assertTrue(out.contains("value fieldfilter#0 = 已填写"), out);
        // In the new row, the table already used by row 0 is listed as hidden.
        assertTrue(out.contains("setComboItems qingdatatable [iba_risk=Risk, anaentryentity=Risk-anaentryentity, calentryentity=Risk-calentryentity (hidden)]"), out);
        out = JobRun.run("iba_datafilter", "/formplugin/analysis.json", SUBJECT, "addrow entryentity",
                "set qingdatatable#0 \"iba_risk\"", "click fieldfilter");
        // Without businessbill the filter sub-form is refused, even with a table chosen.
        assertTrue(out.contains("tip: 请选择业务单据。"), out);
    }

    @Test
    void anUnknownSubjectIsABusinessError() {
        IllegalStateException e = org.junit.jupiter.api.Assertions.assertThrows(IllegalStateException.class,
                () -> JobRun.run("iba_datafilter", "/formplugin/analysis.json", "param themeId \"9\""));
        // The business message travels as the cause of the exception thrown out of the run.
        assertTrue(e.getCause().getMessage().contains("分析主题（9）没有元数据。"), e.getCause().getMessage());
    }
}
