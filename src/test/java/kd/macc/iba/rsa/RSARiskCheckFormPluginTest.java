/*
 * Drives the risk scan form with the risk data file. Before a scan, the form checks the org, time
 * type, periods and items or risks. It asks before repeating a scan already run for a period, then
 * runs the calculation behind the progress bar. The scan computes each item's index by its other
 * dimension and raises a warning where the value falls in a range. It also records a check log
 * whose entries open the warnings, risks and logs.
 */
package kd.macc.iba.rsa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

/** The risk scan form: checks, the background calculation it starts and its result entry. */
class RSARiskCheckFormPluginTest {

    private static final String DATA = "/rsa/rsa.json";

    @Test
    void scanningCheckItemsCalculatesTheIndexAndRaisesAWarningInItsRange() {
        // Checks are tried with the inputs still incomplete before period 40 is set. The Yes
        // answer and a progress tick then start and finish the background calculation.
        String out = JobRun.run("iba_riskcheck", DATA, "op check", "set org [100]", "set timetype \",iba_analysisperiod,\"",
                "set scanobject \"1\"", "op check", "set analysisperiod 40", "op check", "answer Yes", "call progressbarap tick", "show",
                "cell entryentity.riskevent 0", "click checklog");
        assertTrue(out.contains("tip: 所选组织不可用，请重新选择。"));
        assertTrue(out.contains("tip: 所选期间不可用，请重新选择。"));
        // Two items are counted, and the progress bar restarts from 0% before the run.
        assertTrue(out.contains("value riskitemcount = 2\n[iba_riskcheck] progress progressbarap 0%\n[iba_riskcheck] progress start progressbarap"));
        // Margin of org 100 in period 40, by customer (the item's other dimension): ACME 12 in [0, 20), Bolt 25 in [20, 100)
        assertTrue(out.contains("riskitem=95 org=100") && out.contains("risklevel=1") && out.contains("value=12 rang=[0, 20)"));
        assertTrue(out.contains("otherdimension_tag={\"Customer\":\"ACME\"} displayfasindex= displayagentindex= displayperiod= displayvalue=12 "));
        // Each warning keeps its dimension by caption for display and by field key for its value.
        assertTrue(out.contains("otherdimensionvalue_tag={\"customer\":\"Bolt\"}") && out.contains("displayvalue=25 displayfasindextext= unit= displayrang=[20, 100)"));
        // Both warnings are counted as successes.
        assertTrue(out.contains("value successcount = 2"));
        assertTrue(out.contains("orgentry=bos_org{id=100, number=G, name=Group, parent=null}, riskevent=2,"));
        assertTrue(out.contains("riskitementry=2, timetypeentry=iba_analysisperiod"));
        // The warning cell opens a list of the run's warnings, with the org and time type as
        // parameters.
        assertTrue(out.contains("showForm form=bos_list showType=MainNewTabPage status=ADDNEW params={orgId=100, timetype=iba_analysisperiod, riskCheckForm=riskCheckForm} billForm=iba_riskevent pks=["));
        assertTrue(out.contains("billForm=iba_exelog pks=["));
    }

    @Test
    void scanningAPickedRiskAsksBeforeRepeatingAPeriodAndLinksTheWarningToTheRisk() {
        String out = JobRun.run("iba_riskcheck", DATA, "set org [100]", "set timetype \",iba_analysisperiod,\"", "set scanobject \"0\"",
                "set analysisperiod 40", "click risk", "return bos_treelistf7 [10]", "op check", "answer Yes", "call progressbarap tick",
                "cell entryentity.riskentry 0");
        // The risk picker shows only risks of org 100 with bill status C.
        assertTrue(out.contains("billForm=iba_risk filter=[dutyorg in [100] and (billstatus = C)] lookUp"));
        assertTrue(out.contains("value risk = Margin drop"));
        // Period 40 was already scanned for org 100, so the run asks first and names the item and
        // the org.
        assertTrue(out.contains("confirm[activate_riskCheck] OKCancel: 以下组织在所选择的期间下已执行过风险检查,请确认是否继续执行: \r\n检查项(Margin check)：组织(Group)；"));
        assertTrue(out.contains("name=Margin check risk=10"));
        // The risk cell opens the risk list with the picked risk 10.
        assertTrue(out.contains("caption=风险列表 params={riskCheckForm=riskCheckForm, orgid=100} billForm=iba_risk pks=[10]"));
    }

    @Test
    void itemOfADisabledIndexIsNotScanned() {
        // The index of row 80 is disabled from its list before the scan form is opened in the same
        // run.
        String out = JobRun.run("bos_list", DATA, "param billFormId \"iba_fasindex\"", "rows 80", "op disable", "open iba_riskcheck",
                "set org [100]", "set timetype \",iba_analysisperiod,\"", "set scanobject \"1\"", "set riskcheckitem [95]",
                "set analysisperiod 40", "op check");
        // Item RI1, whose index is disabled, is reported, and the scan stops before the
        // confirmation.
        assertTrue(out.contains("message: 该组织无法使用下列风险检查项关联的指标，请前往指标列表维护指标数据。 | RI1"));
        assertFalse(out.contains("confirm[activate_riskCheck]"));
    }

    @Test
    void accountingPeriodScanNeedsItsPeriodsAndAMatchingPeriodDimension() {
        // The item and org pickers are opened both before and after the org is set. Accounting
        // period type 110 and period 120 are set only after a first check.
        String out = JobRun.run("iba_riskcheck", DATA, "f7 riskcheckitem", "f7 org", "set org [100]", "f7 riskcheckitem",
                "set timetype \",bd_period,\"", "set scanobject \"1\"", "set riskcheckitem [95]", "op check", "f7 period",
                "set periodtype 110", "set period 120", "op check");
        assertTrue(out.contains("tip: 请按要求填写“组织”。"));
        // The org picker offers only orgs 100 and 101. Once org 100 is set, the item picker offers
        // only items 95 and 96.
        assertTrue(out.contains("filter=[id in [100, 101]] lookUp"));
        assertTrue(out.contains("filter=[id in [95, 96]]"));
        assertTrue(out.contains("tip: 所选期间类型不可用，请重新选择。\n\r所选会计期间不可用，请重新选择。"));
        assertTrue(out.contains("tip: 请按要求填写“会计期间类型”。"));
        // Item 95 needs analysis periods, so an accounting period scan of it is refused and no
        // progress starts.
        assertTrue(out.contains("message: 风险检查项：Margin check 需要选择 分析期间 进行扫描，请重新选择执行的期间类型。"));
        assertFalse(out.contains("progress start"));
    }
}
