/*
 * Tests the measure form and its list by playing steps through JobRun and searching the printed
 * trace. Creation, editing locks, list imports and picked aggregation attributes each get their
 * own runs from the same JSON setup.
 */
package kd.macc.iba.system;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class MeasureTest {

    @Test
    void newCalculationMeasureKeepsItsBaseMeasureAndSaves() {
        // Measure type "1" shows the calculation fieldset and makes measure mandatory; the measure
        // picker then offers only type 0 measures of system 1, and dimension 11 passes bd_material
        // to the attribute picker.
        String out = JobRun.run("iba_measure", "/system/system.json", "param system 1L",
                "set number \"AMT_X\"", "set measuretype \"1\"", "f7 measure", "set measure 21", "set dimension 11",
                "click dimensionattr", "set name \"Amount X\"", "op save");
        assertTrue(out.contains("enable [system]=false"));
        assertTrue(out.contains("visible [fieldsetpanelap]=true"));
        assertTrue(out.contains("setMustInput measure true"));
        assertTrue(out.contains("billForm=iba_measure filter=[system = 1, measuretype = 0]"));
        assertTrue(out.contains("params={entityName=bd_material} callback=dimensionattr"));
        // The number entered as AMT_X is expected in lower case on save.
        assertTrue(out.contains("number=amt_x") && out.contains("measure=21") && out.contains("situationtype=A"));
    }

    @Test
    void editingLocksDefaultAndImportedMeasuresAndClearsDependentFields() {
        // Record 21 opens with every defining field locked.
        assertTrue(JobRun.run("iba_measure:21", "/system/system.json")
                .contains("enable [number, system, measuretype, situationtype, aggregationtype, measure, dimension, dimensionattr]=false"));
        // Record 22 locks only number and measure type; switching the type back to "0" clears the
        // chosen measure and drops its mandatory flag.
        String out = JobRun.run("iba_measure:22", "/system/system.json",
                "set measuretype \"1\"", "set measure 21", "set situationtype \"A\"", "set measuretype \"0\"", "f7 dimension");
        assertTrue(out.contains("enable [number]=false") && out.contains("enable [measuretype]=false"));
        assertTrue(out.contains("value measure = null"));
        assertTrue(out.contains("setMustInput measure false"));
        assertTrue(out.contains("filter=[system = 1, dimensiontype != 5, dimensionsource = bd_period]"));
        // Without a system parameter the measure picker is refused with a tip.
        assertTrue(JobRun.run("iba_measure", "/system/system.json", "f7 measure").contains("tip: 请先选择“分析体系”。"));
    }

    @Test
    void listScopesToTheSystemAndReportsImportedMeasures() {
        // The bcm item opens the import dialog with the system and callback; the first return
        // reports only successes, the second adds failures and a reason, and the list refreshes.
        String out = JobRun.run("bos_list", "/system/system.json", "param billFormId \"iba_measure\"",
                "param anaSystemId 1L", "item _toolbar_ bcm", "op new", "return iba_importdimmember {\"success\":5}",
                "item _toolbar_ bcm", "return iba_importdimmember {\"success\":5,\"failure\":1,\"message\":\"duplicate\"}");
        assertTrue(out.contains("list iba_measure filter=[system = 1] rows=[21, 22]"));
        assertTrue(out.contains("showForm form=iba_importdimmember showType=Modal status=ADDNEW caption=选择导入度量 params={importtype=bcm, anaSystemId=1} callback=bcm"));
        assertTrue(out.contains("showForm form=iba_measure showType=MainNewTabPage status=ADDNEW params={system=1}"));
        assertTrue(out.contains("成功保存5条度量"));
        assertTrue(out.contains("成功条数：5；失败条数：1；原因：duplicate。"));
        assertTrue(out.contains("operation refresh success"));
    }

    @Test
    void pickedAggregationAttributesAreKeptAsNumbersAndNames() {
        // Picked attributes are joined with commas, numbers into dimensionattrnb and names into
        // dimensionattr; clearing dimensionattr also sets the numbers to null.
        String out = JobRun.run("iba_measure", "/system/system.json", "param system 1L", "set dimension 11",
                "click dimensionattr", "return pa_aggregationattribute [{\"shownumber\":\"a\",\"showname\":\"Alpha\"},"
                + "{\"shownumber\":\"b\",\"showname\":\"Beta\"}]", "set dimensionattr \"\"");
        assertTrue(out.contains("value dimensionattrnb = a,b"));
        assertTrue(out.contains("value dimensionattr = Alpha,Beta"));
        assertTrue(out.contains("value dimensionattrnb = null"));
    }
}
