/*
 * Trial-report form tests share a helper that sets the index, use org 100 and comparison type 00
 * before each test's own steps. They check that picked members narrow the rows and that a result
 * cell drills into the data query with its analysis system and model. They also check that a
 * composite index shows its formula and leaves excluded members out. Last, roll-up needs a scope
 * and value lookups need a dimension.
 */
package kd.macc.iba.system.index;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class IBAIndexTestRptPluginTest {

    private static String run(long index, String... steps) {
        // The array holds the three fixed steps plus the caller's steps, which are copied in
        // starting at index 3.
        String[] all = new String[steps.length + 3];
        all[0] = "param fasindex " + index + "L";
        all[1] = "param useOrgId \"100\"";
        all[2] = "set comparisontypes \",00,\"";
        System.arraycopy(steps, 0, all, 3, steps.length);
        return JobRun.run("iba_fasindex_testcalc", "/system-sub/indextest.json", all);
    }

    @Test
    void pickedMembersNarrowTheTrialAndAResultCellDrillsIntoTheData() {
        // Org 100 is picked for parameter row 0, giving rows for periods 7 and 8, and the cell of
        // row 0 then opens the data query.
        String out = run(71, "selectrow entryentityparams 0", "click valuetext", "return bos_org [100]", "call view refresh",
                "call view showResult", "call view clickResultLink \"_comparison_00\" 0", "child iba_data_query", "show");
        assertTrue(out.contains("enable [fasindex]=false"));
        assertTrue(out.contains("showForm form=bos_listf7 showType=Modal status=ADDNEW callback=actionid_set_value_by_dialog billForm=bos_org"));
        assertTrue(out.contains("= columns org:basedata Org; period:basedata Period; _comparison_00:decimal Sales;\n"
                + "[org, period, _comparison_00]\n[100, 7, 150]\n[100, 8, 90]"));
        assertTrue(out.contains("showForm form=iba_data_query showType=MainNewTabPage"));
        assertTrue(out.contains("anasystem=iba_anasystemsetting{id=1,") && out.contains("anamodel=iba_analysismodel{id=1,"));
    }

    @Test
    void compositeIndexShowsItsFormulaAndExcludedMembersAreLeftOut() {
        // Index 72 is Sales * 2, so 150 and 90 become 300 and 180, and setting member 101 on row 0
        // keeps org 101 out.
        String out = run(72, "show", "set comparetype#0 62", "set valueids#0 \",101\"", "call view refresh", "call view showResult");
        assertTrue(out.contains("formulatranslation=[Sales]*2") && out.contains("formuladesc=twice"));
        assertTrue(out.contains("[org, period, _comparison_00]\n[100, 7, 300]\n[100, 8, 180]"));
    }

    @Test
    void rollUpNeedsAScopeAndLookupsNeedADimension() {
        // Roll-up without a scope errors before any query runs. Once the dimension is cleared,
        // both the compare-type lookup and the value pick give the dimension tip.
        String out = run(71, "set indexrollup true", "call view refresh", "set dimension#0 null", "f7 comparetype 0",
                "selectrow entryentityparams 0", "click valuetext");
        assertTrue(out.contains("visible [index_analysisscene]=true"));
        assertTrue(out.contains("error: 开启卷算，指标口径不能为空。"));
        assertFalse(out.contains("query kd.macc.iba.system.index.IBAIndexTestRptListPlugin"));
        assertTrue(out.contains("tip: 请先选择“维度”。"));
    }
}
