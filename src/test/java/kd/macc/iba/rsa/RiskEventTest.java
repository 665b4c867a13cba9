/*
 * Each test scripts one form through JobRun and asserts on the transcript it returns. List tests
 * select rows by id, trigger an operation and then answer the child dialog that the operation
 * opened. Warnings 20, 21 and 22 in /rsa/rsa.json are in different states, so the same operation
 * can be refused for one row and accepted for another. The noperm data set reruns list and bill
 * scripts to check the refusal tips.
 */
package kd.macc.iba.rsa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

/** Risk warnings: their list, bill, handling and closing dialogs and the Qing view. */
class RiskEventTest {

    private static final String DATA = "/rsa/rsa.json";

    @Test
    void listClosesOnlyHandledWarningsThroughTheCloseDialog() {
        // The first attempt selects 20 and 21 and is refused because E002 is not handled. The
        // second selects only 20, fills the explanation in the iba_closeevent child and confirms
        // with btnok.
        String out = JobRun.run("iba_riskevent_list", DATA, "rows 20,21", "op closewarn", "rows 20", "op closewarn",
                "child iba_closeevent", "set closeexplain \"fixed\"", "click btnok");
        assertTrue(out.contains("tip: 所选的风险预警：E002 的状态不是已处理状态，不允许关闭。"));
        assertTrue(out.contains("showForm form=iba_closeevent showType=Modal status=ADDNEW caption=关闭预警 params={pkid=[20]} callback=closewarn"));
        // The dialog hands the key list and the explanation back to the list, which then saves
        // warning 20 with status 3.
        assertTrue(out.contains("returnDataToParent {pkid=[20], closeexplain=fixed}"));
        assertTrue(out.contains("save iba_riskevent id=20 "));
        assertTrue(out.contains("status=3") && out.contains("processremark=fixed remarkstatus=3"));
    }

    @Test
    void listMarksOpenWarningsThroughTheHandleDialog() {
        // Warning 20 cannot be marked. For 21 the handle dialog is confirmed three times: first
        // with nothing set, then with only process set, then with the remark. The first two
        // attempts each stop at a tip.
        String out = JobRun.run("iba_riskevent_list", DATA, "rows 20", "op donothing", "rows 21", "op donothing",
                "child iba_eventhandle", "click btnok", "set process true", "click btnok", "set remark \"checking\"", "click btnok");
        assertTrue(out.contains("tip: 仅允许对未处理和处理中事件做状态标注。"));
        assertTrue(out.contains("showForm form=iba_eventhandle showType=Modal status=ADDNEW params={eventid=21} callback=process"));
        assertTrue(out.contains("tip: 请按要求选择处理状态。"));
        assertTrue(out.contains("tip: 请按要求填写备注说明。"));
        assertTrue(out.contains("status=2") && out.contains("processremark=checking remarkstatus=2"));
        assertTrue(out.contains("success: 标注成功。"));
    }

    @Test
    void markingAndTheQingViewNeedTheirPermissions() {
        // With the noperm data, both marking and the Qing toolbar button stop at a tip, so no form
        // is shown at all.
        String out = JobRun.run("iba_riskevent_list", "/rsa/noperm.json", "rows 21", "op donothing", "item toolbarap btn_qing");
        assertTrue(out.contains("tip: 无状态标注权限"));
        assertTrue(out.contains("tip: 没有轻分析权限，请联系管理员"));
        assertFalse(out.contains("showForm"));
    }

    @Test
    void listGuardsRiskWorkAndTracesUpToTheRisk() {
        // Four attempts: two rows at once, a closed warning (22), an unhandled one (21), and
        // finally tracing 20 and 21 up to their source risk 10.
        String out = JobRun.run("iba_riskevent_list", DATA, "rows 20,21", "op createriskwork", "rows 22", "op createriskwork",
                "rows 21", "op createriskwork", "rows 20,21", "op trackuprisk");
        assertTrue(out.contains("tip: 每次只允许选择一个风险预警生成风险事件。"));
        assertTrue(out.contains("error: 该风险预警已关闭。"));
        assertTrue(out.contains("tip: 所选的风险预警：E002的状态不是已处理状态，不允许生成风险事件。"));
        assertTrue(out.contains("caption=上查-风险单 billForm=iba_risk pks=[10]"));
    }

    @Test
    void qingViewGetsTheListFilterAndShowsTheFilteredWarnings() {
        // The search passes a status condition in the FieldName/Compare/Value shape. The list then
        // queries with status = 1, and the Qing button turns the condition into the qingfilter
        // JSON with p, c, v and n keys.
        String out = JobRun.run("iba_riskevent_list", DATA,
                "call filtercontainerap search [], [{\"FieldName\":[\"status\"],\"Compare\":[\"10\"],\"Value\":[\"1\"]}], null",
                "item toolbarap btn_qing");
        assertTrue(out.contains("list iba_riskevent filter=[status = 1] rows=[20]"));
        assertTrue(out.contains("showForm form=iba_eventqing showType=MainNewTabPage target=_submaintab_ status=ADDNEW params={qingfilter={\"p\":\"status\",\"c\":\"=\",\"v\":\"1\",\"n\":[]}}"));
        // The qing: prefix runs the named plugin class on the iba_eventqing form. The filter JSON
        // is escaped twice, once for Java and once for the script's quoted string.
        String qing = JobRun.run("qing:kd.macc.iba.rsa.RiskEventQingFormPlugin:iba_eventqing", DATA,
                "param qingfilter \"{\\\"p\\\":\\\"status\\\",\\\"c\\\":\\\"=\\\",\\\"v\\\":\\\"1\\\",\\\"n\\\":[]}\"");
        // Only E001 passes the filter. Its row lists cells in column order, with the amount 12.5
        // and both handlers joined by a comma.
        assertTrue(qing.contains("\"rows\":[[\"Group\",\"null\",\"High\",\"E001\",\"Margin low\",\"null\",\"null\",\"Customer：ACME\",12.5,\"已处理\",\"\",\"Ann,Bob\",\"\","));
        assertFalse(qing.contains("E002"));
    }

    @Test
    void listPresetsTheFilterPanelFromTheRiskCheckForm() {
        // The riskCheckForm, orgId and timetype parameters preset the custom filter before the
        // list loads, and only warning 21 matches.
        String out = JobRun.run("iba_riskevent_list", DATA, "param riskCheckForm \"riskCheckForm\"", "param orgId \"101\"",
                "param timetype \"0\"");
        assertTrue(out.contains("init {customfilter=[{FieldName=[org.id], Value=[101], Compare=[]}, {FieldName=[timetype], Value=[0], Compare=[]}]"));
        assertTrue(out.contains("filter=[timetype = 0, org.id in [101]] rows=[21]"));
    }

    @Test
    void billShowsDimensionColumnsAndClosesOrMarksTheWarning() {
        // Opens warning 20 and walks its toolbar. Marking goes through a simulated btnok return
        // from the handle dialog, and closing through a returned pkid and explanation. Creating
        // risk work is then refused because the warning is now closed, and the condition click
        // opens the trigger conditions in view mode.
        String out = JobRun.run("iba_riskevent:20", DATA, "show", "item tbmain process", "return iba_eventhandle \"btnok\"",
                "op closewarn", "return iba_closeevent {\"pkid\":\"[20]\",\"closeexplain\":\"fixed\"}", "op createriskwork",
                "click condition");
        assertTrue(out.contains("dataIndex=dim_customer, w=100px, header=Customer"));
        assertTrue(out.contains("unit=千") && out.contains("displayorg=Group, dim_customer=ACME"));
        assertTrue(out.contains("showForm form=iba_eventhandle showType=Modal status=ADDNEW params={eventid=20} callback=process"));
        assertTrue(out.contains("success: 标注成功。"));
        // the refresh after the marking loads and binds the bill again: its display columns are filled
        assertTrue(out.substring(out.indexOf("标注成功")).contains("value displayorg#0 = Group"));
        assertTrue(out.contains("showForm form=iba_closeevent showType=Modal status=ADDNEW caption=关闭预警 params={pkid=[20]} callback=closewarn"));
        assertTrue(out.contains("processremark=fixed remarkstatus=3"));
        assertTrue(out.contains("error: 该风险预警已关闭。"));
        assertTrue(out.contains("showForm form=iba_indexconditionedit showType=Modal status=VIEW caption=触发条件"));
    }

    @Test
    void billRefusesToOpenWithoutTheQueryPermission() {
        // Without the query permission, loading warning 21 stops before the bill is shown.
        assertTrue(JobRun.run("iba_riskevent:21", "/rsa/noperm.json")
                .contains("无“风险预警单”的“查询”权限，请联系管理员。"));
    }

    @Test
    void otherDimensionFormShowsOneLockedFieldPerDimension() {
        // The otherdimension parameter is a JSON map, and each key becomes one locked text field
        // whose empty tip carries the value.
        String out = JobRun.run("iba_otherdimension", DATA, "param otherdimension \"{\\\"customer\\\":\\\"ACME\\\"}\"");
        assertTrue(out.contains("customControlMetas [{\"id\":\"contentpanel\",\"items\":[{\"id\":\"key_autotext0\""));
        assertTrue(out.contains("\"name\":\"customer\"") && out.contains("\"lockedEmptyTip\":\"ACME\""));
    }
}
