/*
 * Drives the listed-company list and the company form through JobRun on the shared industry data
 * and checks the trace. Sync writes status, short names and industries to the companies and to the
 * orgs matched to them. Automatch proposes orgs by name in a modal grid, which refuses duplicate
 * or already used orgs before saving. The company form keeps one org to one enabled company.
 */
package kd.macc.iba.basesevice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

/** The listed-company list (sync, org matching), the match grid and the company form. */
class ListedCompanyTest {

    @BeforeAll
    static void daasData() throws Exception {
        SyncDataTest.daasData();
    }

    @Test
    void synchronousWritesStatusShortNamesAndIndustries() {
        String out = JobRun.run("bos_list", SyncDataTest.DATA, "param billFormId \"iba_listed_company\"", "op synchronous");
        assertTrue(out.contains("list iba_listed_company filter=[] rows=[11, 13, 12, 14]"));
        // Company 11 is matched to org 101, so the org is saved as well with the new name and
        // short name.
        assertTrue(out.contains("save iba_listed_company id=11 number=600001.SH industry_name=采掘 bosorg=101"
            + " industry_number=801020"));
        assertTrue(out.contains("enable=1 name=甲公司 shorter_name=甲股份"));
        // an industry the records don't know changes the name only; status 0 disables
        assertTrue(out.contains("id=12 number=600002.SH industry_name=电子 bosorg=null industry_number=801010"));
        assertTrue(out.contains("enable=0 name=乙公司"));
        assertTrue(out.contains("save bos_org id=101 number=600001.SH name=甲公司 simplename=甲股份"));
    }

    @Test
    void automatchProposesUniquelyNamedFreeOrgsAndSavesWhatTheGridReturns() {
        // Row 0 proposes org 102 for company 12 and row 1 org 103, so row 0's lookup leaves out
        // 103 and 101, which company 11 holds. Setting row 1 to 102 duplicates row 0 and is
        // cleared. Setting it to 101 is refused at OK. Once row 1 is empty, OK saves company 12
        // alone.
        String out = JobRun.run("bos_list", SyncDataTest.DATA, "param billFormId \"iba_listed_company\"",
            "op automatch", "child iba_match_listed_org", "show", "f7 bosorg 0", "set bosorg#1 102",
            "set bosorg#1 101", "click btnok", "set bosorg#1 null", "click btnok");
        // 乙公司 and 丙公司 match one org each; org 101 of the second 甲公司 is taken by company 11
        assertTrue(out.contains("showForm form=iba_match_listed_org showType=Modal status=ADDNEW caption=自动匹配详情"));
        assertTrue(out.contains("setText labelap 已根据名称自动匹配完成2条，请人工进行核对。"));
        assertTrue(out.contains("listedcompany=iba_listed_company{id=12,"));
        assertTrue(out.contains("bosorg=bos_org{id=103, number=ORG103, name=丙公司}}]}"));
        assertFalse(out.contains("listedcompany=iba_listed_company{id=14,"));
        assertTrue(out.contains("billForm=bos_org filter=[id not in [101, 103]]"));
        assertTrue(out.contains("tip: 选中的业务单元重复，请核对后选择。"));
        // the printed value is the one the plug-in left: the duplicate is cleared
        assertFalse(out.contains("value bosorg#1 = 102"));
        assertTrue(out.contains("error: 业务单元“甲公司”已存在映射关系，请重新选择。"));
        assertTrue(out.contains("[bos_list] success: 自动匹配成功。"));
        assertTrue(out.contains("save iba_listed_company id=12 number=600002.SH industry_name=农林牧渔 bosorg=102"));
        assertFalse(out.contains("save iba_listed_company id=13"));
    }

    @Test
    void automatchWithNothingToMatchSaysSo() {
        String out = JobRun.run("bos_list", SyncDataTest.DATA, "param billFormId \"iba_listed_company\"",
            "op automatch", "child iba_match_listed_org", "click btnok", "back", "op automatch");
        // The first automatch saves its proposals with OK, so only the text after the second run
        // is checked, where nothing is left to match.
        assertTrue(out.substring(out.lastIndexOf("> op automatch")).contains("tip: 暂无可基于名称自动匹配的业务单元。"));
    }

    @Test
    void companyFormKeepsAUnitToOneEnabledCompany() {
        // Company 13 cannot take org 101, which company 11 holds, so the save is cancelled; org
        // 103 is free and saves.
        String out = JobRun.run("iba_listed_company:13", SyncDataTest.DATA, "f7 bosorg", "set bosorg 101",
            "op save", "set bosorg 103", "op save");
        // The lookup already leaves out 101 because another company uses it.
        assertTrue(out.contains("billForm=bos_org filter=[id not in [101]]"));
        assertTrue(out.contains("error: 业务单元“甲公司”已存在映射关系，请重新选择。"));
        assertTrue(out.contains("operation save cancelled"));
        assertTrue(out.contains("save iba_listed_company id=13 number=000003.SZ industry_name=采掘 bosorg=103"));
        // its own unit stays selectable
        assertTrue(JobRun.run("iba_listed_company:11", SyncDataTest.DATA, "f7 bosorg")
            .contains("billForm=bos_org lookUp"));
    }
}
