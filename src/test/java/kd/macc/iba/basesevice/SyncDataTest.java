/*
 * Drives the two sync-data dialogs from their lists through JobRun on one data file, which
 * daasData also names in a system property as the outside service's data. The sync helper builds
 * the usual steps: open the list, run fetchdata, pick industry, companies and periods in the child
 * dialog, press OK, then any further steps. Cases cover saving only company and period pairs not
 * yet stored, a failed log for missing service data, a failure that keeps the dialog open, and the
 * dialog's input checks and lookup filters.
 */
package kd.macc.iba.basesevice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

/**
 * The sync-data dialogs (BaseSyncDataPlugin with IndustrySyncDataPlugin and ReportSyncDataPlugin) opened
 * from their lists, on the industry data of the outside service's replacement.
 */
class SyncDataTest {

    /**
     * The test resource used as both the runner's data and the service's data; the other list
     * tests in the package use it too.
     */
    static final String DATA = "/basesevice/industry.json";

    @BeforeAll
    static void daasData() throws Exception {
        // The property takes a file system path, so the resource URL is turned into one; the other
        // test classes call this from their own BeforeAll.
        System.setProperty("daas.data.file", Paths.get(SyncDataTest.class.getResource(DATA).toURI()).toString());
    }

    /**
     * list is the bill form of the list and dialog the child form that fetchdata opens; industry
     * is one id, while companies and periods are comma-separated ids.
     */
    private static String sync(String list, String dialog, String industry, String companies, String periods,
                               String... more) {
        String[] steps = {"param billFormId \"" + list + "\"", "op fetchdata", "child " + dialog,
            "pick sw_industry " + industry, "pick listed_company " + companies, "pick period " + periods, "click btnok"};
        // The extra steps go after the fixed ones, so a case can continue the same session, for
        // example with a second sync.
        String[] all = new String[steps.length + more.length];
        System.arraycopy(steps, 0, all, 0, steps.length);
        System.arraycopy(more, 0, all, steps.length, more.length);
        return JobRun.run("bos_list", DATA, all);
    }

    @Test
    void industrySyncSavesNewPairsSkipsStoredOnesAndThenSkipsWhatItSaved() {
        // Industry 1 with companies 11 and 12 over periods 21 and 22 gives four pairs, one of them
        // already stored; the same picks then run again from the list.
        String out = sync("iba_ind_sync_data", "iba_fetch_data_param", "1", "11,12", "21,22",
            "back", "op fetchdata", "child iba_fetch_data_param", "pick sw_industry 1", "pick listed_company 11,12",
            "pick period 21,22", "click btnok");
        assertTrue(out.contains("showForm form=iba_fetch_data_param showType=Modal status=EDIT"));
        assertTrue(out.contains("listed_company=11 industry_number=801010"));
        assertTrue(out.contains("index=61 industry=1 value=12.5"));
        assertTrue(out.contains("save iba_ind_sync_index id=1000001 number=ROA"));
        assertTrue(out.contains("period=22 industry_name=农林牧渔 listed_company=12"));
        // period 21 with company 12 is stored in t_iba_ind_sync_data_index already
        assertFalse(out.contains("period=21 industry_name=农林牧渔 listed_company=12"));
        assertTrue(out.contains("number=600001.SH period=22 name=甲公司 datacount=1 industry=1 status_log=0"));
        assertTrue(out.contains("[bos_list] success: 数据同步完成。"));
        assertTrue(out.contains("[iba_fetch_data_param] close"));
        // the second run finds every pair the first one saved
        String second = out.substring(out.lastIndexOf("> click btnok"));
        assertFalse(second.contains("save iba_ind_sync_data"));
        assertTrue(second.contains("success: 数据同步完成。"));
    }

    @Test
    void companyWithoutServiceDataGetsAFailedLog() {
        // Company 12 has no service data for period 24, so only a log is written, with datacount 0
        // and status 2, and no data row.
        String out = sync("iba_ind_sync_data", "iba_fetch_data_param", "1", "12", "24");
        assertTrue(out.contains("number=600002.SH period=24 name=乙公司 datacount=0 industry=1 status_log=2"
            + " sync_time="));
        assertTrue(out.contains("message=行业数据服务没有上市公司600002.SH在2024-09-01的数据。"));
        assertFalse(out.contains("save iba_ind_sync_data"));
    }

    @Test
    void reportSyncSavesItemsOfNewPairsOnly() {
        // Report data for industry 2 and company 13 over periods 21 and 22; only period 21 is a
        // new pair.
        String out = sync("iba_ind_report_data", "iba_ind_report_data_param", "2", "13", "21,22");
        assertTrue(out.contains("[bos_list] visible [btnnew, btnedit, btndel]=false"));
        assertTrue(out.contains("showForm form=iba_ind_report_data_param showType=Modal status=EDIT"));
        assertTrue(out.contains("save iba_company_report id=1000001 number=IS001 enable=1 name=营业收入"
            + " report_type=income_statement"));
        assertTrue(out.contains("period=21 industry_name=采掘 listed_company=13 industry_number=801020"
            + " report_item=1000001"));
        // period 22 with company 13 is stored in t_iba_ind_report_data already
        assertFalse(out.contains("period=22 industry_name=采掘"));
        assertTrue(out.contains("run_page=上市公司报表项目数据同步 number=000003.SZ period=21 name=丙公司 datacount=1"));
    }

    @Test
    void failedSyncIsReportedOnTheListAndKeepsTheDialogOpen() {
        // no t_iba_ind_sync_data_index table to read the stored pairs from
        String out = JobRun.run("bos_list", "/basesevice/notables.json", "param billFormId \"iba_ind_sync_data\"",
            "op fetchdata", "child iba_fetch_data_param", "pick sw_industry 1", "pick listed_company 11",
            "pick period 21", "click btnok");
        assertTrue(out.contains("[bos_list] error: 数据同步失败。"));
        assertTrue(out.contains("error: 出现未知异常："));
        assertFalse(out.contains("[iba_fetch_data_param] close"));
        assertFalse(out.contains("save "));
    }

    @Test
    void dialogChecksItsInputsAndNarrowsItsPickers() {
        // OK with nothing picked asks for a period, period 23 is refused as outside the
        // quarter-end months, and period 21 alone still lacks an industry. The company lookup asks
        // for an industry first. With industry 1 picked, the lookups narrow to industries of level
        // two at most, that industry's companies, and non-adjusting periods.
        String out = JobRun.run("bos_list", DATA, "param billFormId \"iba_ind_sync_data\"", "op fetchdata",
            "child iba_fetch_data_param", "click btnok", "f7 listed_company", "pick period 23", "click btnok",
            "pick period 21", "click btnok", "pick sw_industry 1", "click btnok", "f7 sw_industry",
            "f7 listed_company", "f7 period");
        assertTrue(out.contains("tip: 请选择分析期间。"));
        assertTrue(out.contains("error: 请选择行业。"));
        assertTrue(out.contains("tip: 请选择3月、6月、9月和12月的分析期间。其他分析期间无对外披露数据。"));
        assertTrue(out.contains("tip: 请选择行业。"));
        assertTrue(out.contains("tip: 请选择上市公司。"));
        assertTrue(out.contains("billForm=iba_sywg_industry filter=[level <= 2 and (number != 001030)]"));
        assertTrue(out.contains("billForm=iba_listed_company filter=[industry_number in 801010]"));
        assertTrue(out.contains("billForm=iba_analysisperiod filter=[ymonth != 0 and (isadjust != 1)]"));
        assertFalse(out.contains("save "));
    }
}
