/*
 * Runs the trial report for index 71 with comparison types 00 and 03 and process values on. It
 * checks that each comparison type becomes a decimal column and that the process values follow.
 */
package kd.macc.iba.system.index;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class IBAIndexTestRptListPluginTest {

    @Test
    void eachComparisonTypeBecomesATypedColumnOfTheIndex() {
        String out = JobRun.run("iba_fasindex_testcalc", "/system-sub/indextest.json", "param fasindex 71L",
                "set comparisontypes \",00,03,\"", "set includeProcess true", "call view refresh", "call view showResult");
        assertTrue(out.contains("org:basedata Org; period:basedata Period; _comparison_00:decimal Sales; "), out);
        assertTrue(out.contains("_comparison_03:decimal"), out);
        // the month-on-month rate of February against January, with the process values behind it
        assertTrue(out.contains("[org, period, _comparison_00, _comparison_03, _index_SALES, _sq_index_SALES]"), out);
        // February's 90 against January's 150 gives (90 - 150) / 150 = -40.0 percent.
        assertTrue(out.contains("[100, 8, 90, -40.0"), out);
        assertTrue(out.contains(", 90, 150]"), out);
    }
}
