/*
 * Runs the restart operation of the sync log list on chosen rows and checks the trace. Failed logs
 * of both run pages are rerun, and their data and logs are saved; a selection that holds a
 * succeeded log is refused with nothing saved.
 */
package kd.macc.iba.basesevice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class SyncLogListPluginTest {

    @BeforeAll
    static void daasData() throws Exception {
        SyncDataTest.daasData();
    }

    @Test
    void restartRerunsFailedLogsOfBothKinds() {
        // Log 31 belongs to the index sync and log 33 to the report item sync; each rerun writes
        // its data row and updates its own log.
        String out = JobRun.run("bos_list", SyncDataTest.DATA, "param billFormId \"iba_sync_log\"", "rows 31,33",
            "op restart");
        assertTrue(out.contains("period=21 industry_name=农林牧渔 listed_company=11 industry_number=801010"));
        assertTrue(out.contains("save iba_sync_log id=31 run_page=上市公司财务指标同步 number=600001.SH period=21 name=甲公司"
            + " datacount=2 industry=1 status_log=0"));
        assertTrue(out.contains("period=22 industry_name=采掘 listed_company=13 industry_number=801020 report_item=51"));
        assertTrue(out.contains("save iba_sync_log id=33 run_page=上市公司报表项目数据同步 number=000003.SZ period=22"));
    }

    @Test
    void restartRefusesSucceededLogs() {
        // Log 32 has succeeded, so the whole restart is refused.
        String out = JobRun.run("bos_list", SyncDataTest.DATA, "param billFormId \"iba_sync_log\"", "rows 31,32",
            "op restart");
        assertTrue(out.contains("error: 数据“同步成功”或“同步中”，不支持重试。"));
        assertFalse(out.contains("save "));
    }
}
