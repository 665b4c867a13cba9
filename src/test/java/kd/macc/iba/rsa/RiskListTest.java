/*
 * Scripts the risk list and its risk group tree: closing risks, filtering by tree node and duty
 * org, keeping groups through the tree toolbar, and guarding operations by status, row count and
 * permission. Risks 10, 11 and 12 and groups 6 and 7 in /rsa/rsa.json provide the cases, and the
 * noperm data set checks the refusals.
 */
package kd.macc.iba.rsa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

/** The risk list under its risk group tree (RiskList over RiskGroupTreeListPlugin and BillTreeListPlugin). */
class RiskListTest {

    private static final String DATA = "/rsa/rsa.json";

    @Test
    void closingARegisteredRiskAsksForItsUnfinishedPlanThenOpensTheCloseForm() {
        // Risk 10 is registered but its plan is unfinished, so closerisk asks first. Answering Yes
        // opens iba_closerisk, and the simulated submit return ends in the close success tip.
        String out = JobRun.run("iba_risk_list", DATA, "rows 10", "op closerisk", "answer Yes",
                "return iba_closerisk \"submit\"");
        assertTrue(out.contains("confirm[closerisk] YesNo: 所选风险（R001）的应对计划还未完成"));
        assertTrue(out.contains("showForm form=iba_closerisk showType=Modal status=ADDNEW caption=关闭风险 params={riskjson=[10]}"));
        assertTrue(out.contains("success: 关闭成功。"));
    }

    @Test
    void groupNodeListsItsRisksAndThoseOfItsSubGroups() {
        // Node 6 takes in its sub-group 7. Node 99 matches no group and gives a group-is-null
        // filter with no rows. Node 0 clears the group filter and lists all three risks.
        String out = JobRun.run("iba_risk_list", DATA, "call view clickTreeNode 6", "call view clickTreeNode 99",
                "call view clickTreeNode 0");
        assertTrue(out.contains("list iba_risk filter=[group in [6, 7]] rows=[11, 12]"));
        assertTrue(out.contains("filter=[group is null null] rows=[]"));
        assertTrue(out.endsWith("list iba_risk filter=[] rows=[10, 11, 12]\n"));
    }

    @Test
    void treeToolbarOpensGroupsUpToTheThirdLevelAndKeepsUsedGroups() {
        // A group saved through the modal under node 6 rebuilds the tree. Adding under node 7 is
        // refused at the third level, and deleting it is refused because it holds data or
        // sub-groups.
        String out = JobRun.run("iba_risk_list", DATA, "call view clickTreeNode 6", "call view clickTreeToolbar \"btnnew\"",
                "child iba_riskgroup", "set number \"G4\"", "set name \"Audit\"", "op save", "op close", "back",
                "call view clickTreeNode 7", "call view clickTreeToolbar \"btnnew\"", "call view clickTreeToolbar \"btndel\"");
        assertTrue(out.contains("showForm form=iba_riskgroup showType=Modal status=ADDNEW params={parentid=6} callback=billtreegroup"));
        // the saved group hangs under node 6 and the rebuilt tree lists its rows with those of node 6
        assertTrue(out.contains("number=G4 parent=6 name=Audit"));
        // The new group's id is generated, hence the \d+ in the pattern.
        assertTrue(out.matches("(?s).*closedCallBack billtreegroup returned null\n\\[iba_risk_list\\] list iba_risk filter=\\[group in \\[6, 7, \\d+\\]\\].*"));
        assertTrue(out.contains("tip: 风险类别最多只支持3个层级。"));
        assertTrue(out.contains("tip: 分组下存在下级分组或数据，不能删除。"));
    }

    @Test
    void operationsCheckTheStatusAndCountOfTheSelectedRisks() {
        // Risk 11 (R002) is closed, so closing it alone, pushing two risks, evaluating together
        // and closing both are all refused. Trackdown over 10 and 11 lists warnings 20 and 21.
        String out = JobRun.run("iba_risk_list", DATA, "rows 11", "op closerisk", "rows 10,11", "op push", "op evalwith",
                "op closerisk", "op trackdownevent", "rows 12", "op closerisk");
        assertTrue(out.contains("error: 只能对已登记状态的风险进行关闭。"));
        assertTrue(out.contains("error: 请选择单个风险下推生成风险事件。"));
        assertTrue(out.contains("message: 以下风险已被关闭，无法进行协同评估。 | R002。"));
        assertTrue(out.contains("message: 以下风险不是已登记状态，不允许关闭。 | R002。"));
        assertTrue(out.contains("showForm form=bos_list showType=MainNewTabPage status=ADDNEW caption=下查-风险预警单 billForm=iba_riskevent pks=[20, 21]"));
        assertFalse(out.contains("operation closerisk success"));
    }

    @Test
    void newRiskTakesTheCurrentGroupAndDutyOrgOnlyWithTheAddPermission() {
        // The search sets duty org 101, which is handed to the new risk form as orgId together
        // with riskGroupId 6 from the clicked node.
        String search = "call filtercontainerap search [{\"FieldName\":[\"dutyorg.id\"],\"Value\":[\"101\"],\"Compare\":[\"\"]}], [], null";
        assertTrue(JobRun.run("iba_risk_list", DATA, search, "call view clickTreeNode 6", "op new")
                .contains("showForm form=iba_risk showType=MainNewTabPage status=ADDNEW params={riskGroupId=6, orgId=101}"));
        // Without the add permission, op new stops with an error and no risk form opens.
        String refused = JobRun.run("iba_risk_list", "/rsa/noperm.json", search, "op new");
        assertTrue(refused.contains("error: 无“风险单”的“新增”权限，请联系管理员。"));
        assertFalse(refused.contains("showForm form=iba_risk "));
    }

    @Test
    void dutyOrgFilterTakesInSubOrganisationsAndTheRiskCheckPresetsIt() {
        // A duty-org search for 100 widens to its sub-org 101.
        assertTrue(JobRun.run("iba_risk_list", DATA,
                "call filtercontainerap search [{\"FieldName\":[\"dutyorg.id\"],\"Value\":[\"100\"],\"Compare\":[\"\"]}], [], null")
                .contains("list iba_risk filter=[dutyorg.id in [100, 101]] rows=[10, 11, 12]"));
        // The riskCheckForm and orgid parameters preset dutyorg.name to 101. The list then queries
        // only org 101, while the column filter still offers both orgs.
        String preset = JobRun.run("iba_risk_list", DATA, "param riskCheckForm \"riskCheckForm\"", "param orgid \"101\"");
        assertTrue(preset.contains("init {customfilter=[{FieldName=[dutyorg.name], Value=[101], Compare=[]}]"));
        assertTrue(preset.contains("list iba_risk filter=[dutyorg.id in [101]] rows=[11, 12]"));
        assertTrue(preset.contains("filterColumn dutyorg.name items [100=Group, 101=Sub]"));
    }
}
