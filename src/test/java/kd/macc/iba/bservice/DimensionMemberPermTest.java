/*
 * Exercises the dimension member permission form and its list through scripted steps. The checks
 * cover the picker filters, the confirm shown when the analysis system changes, and the saved
 * permission and scope rows.
 */
package kd.macc.iba.bservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class DimensionMemberPermTest {

    private static final String DATA = "/bservice/perm.json";

    @Test
    void editAddsObjectsAndScopesFromThePickers() {
        // The user picker's filter leaves out user 1 and the dimension picker's filter leaves out
        // dimension 73, as the asserted filters show; setting datapermtype twice makes
        // permissiontype go from null to 0.
        String out = JobRun.run("iba_dimmemberperm:51", DATA, "op selectuser", "return bos_listf7 [2]", "op selectdimension",
                "set datapermtype#0 \"0\"", "set datapermtype#0 \"2\"", "selectrow memberscopeentity 0", "click datascope",
                "return bos_listf7 [100,101]", "op save");
        assertTrue(out.contains("billForm=bos_user filter=[id not in [1]]"));
        assertTrue(out.contains("billForm=iba_dimension filter=[system = 1, dimensiontype != 5, dimensiontype != 6, id not in [73]]"));
        assertTrue(out.contains("value permissiontype#0 = null"));
        assertTrue(out.contains("value permissiontype#0 = 0"));
        assertTrue(out.contains("callback=actionid_set_value_by_dialog billForm=bos_org"));
        assertTrue(out.contains("permobjecttype=bos_user objectnumber=U2 permobjectid=2 objectname=Bob"));
        assertTrue(out.contains("datascopev_tag=100,101 datascope=Head office,Branch"));
    }

    @Test
    void editSwitchingTheSystemClearsScopesOnlyWhenConfirmed() {
        // Answering No leaves system 1 on the form; the second run answers Yes, and its save
        // carries system 2 with the member scope rows emptied.
        String no = JobRun.run("iba_dimmemberperm:51", DATA, "set system 2", "answer No", "show");
        assertTrue(no.contains("confirm[callbackid_changedata] YesNo: 切换分析体系会清空已选维度成员范围，请确认是否继续操作。"));
        assertTrue(no.contains("system=iba_anasystemsetting{id=1,"));
        String yes = JobRun.run("iba_dimmemberperm:51", DATA, "set system 2", "answer Yes", "op save");
        assertTrue(yes.contains("save iba_dimmemberperm id=51 number=DP01 system=2"));
        assertTrue(yes.contains("memberscopeentity=[]"));
        // A new record with no system set refuses selectdimension with a tip.
        assertTrue(JobRun.run("iba_dimmemberperm", DATA, "op selectdimension").contains("tip: 请先选择“分析体系”。"));
    }

    @Test
    void listRunsItsOperationsAsTheBaseList() {
        // The list removes row 51 through the plain delete operation.
        String out = JobRun.run("iba_dimmemberperm_list", DATA, "rows 51", "op delete");
        assertTrue(out.contains("list iba_dimmemberperm filter=[] rows=[51]"));
        assertTrue(out.contains("operation delete success"));
    }
}
