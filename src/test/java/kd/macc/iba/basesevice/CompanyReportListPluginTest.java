/*
 * Runs the company report list's sync operation on the shared industry data and checks the trace:
 * the list hides its new, edit and delete buttons, stored item 51 is saved again and a new item is
 * added.
 */
package kd.macc.iba.basesevice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class CompanyReportListPluginTest {

    /**
     * Sets the service data file property before any run, the same way SyncDataTest does.
     */
    @BeforeAll
    static void daasData() throws Exception {
        SyncDataTest.daasData();
    }

    @Test
    void syncUpdatesKnownItemsAndAddsNewOnes() {
        String out = JobRun.run("bos_list", SyncDataTest.DATA, "param billFormId \"iba_company_report\"", "op sync");
        assertTrue(out.contains("visible [btnnew, btnedit, btndel]=false"));
        assertTrue(out.contains("save iba_company_report id=51 number=BS001 enable=1 name=货币资金 report_type=balance_sheet"));
        assertTrue(out.contains("number=IS001 enable=1 name=营业收入 report_type=income_statement status=C"));
    }
}
