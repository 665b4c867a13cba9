/*
 * Drives the risk bill form iba_risk through JobRun scripts against the /rsa/rsa.json data and
 * checks substrings of the returned transcript. The cases are scoring and saving an existing risk,
 * filling a new risk from list parameters, checking in an unchanged risk and opening a closed one.
 * Expected strings must match the transcript format exactly, including the newline and form prefix
 * between consecutive value lines.
 */
package kd.macc.iba.rsa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class RiskEditTest {

    private static final String DATA = "/rsa/rsa.json";

    @Test
    void savingARegisteredRiskTakesTheResidualAnalysisAndLogsIt() {
        // Loads risk 10, sets score and level on row 1 of the analysis entry, then tries check-in
        // before saving, which yields the unsaved-risk error; the save that follows goes ahead.
        String out = JobRun.run("iba_risk:10", DATA, "set a_score#1 5", "set a_level#1 2", "op checkin", "op save");
        // the overdue plan is marked when the bill opens
        assertTrue(out.contains("c_enddate=2020-01-01 00:00:00 c_status=0 c_overdue=1]"));
        assertTrue(out.contains("error: 风险单未保存，请先进行保存。"));
        // The three value lines appear back to back, so the residual flag is written just before
        // score and level.
        assertTrue(out.contains("value isresidue = 1\n[iba_risk] value riskscore = 5\n[iba_risk] value risklevel = 2"));
        assertTrue(out.contains("save iba_riskanalysislog id="));
        assertTrue(out.contains("risk=10 analysistype=1 riskscore=5 risklevel=2"));
        // the refresh after the save binds the bill again, which marks the overdue plan anew
        assertTrue(out.substring(out.lastIndexOf("save iba_risk id=10 ")).contains("c_overdue=1]"));
    }

    @Test
    void newRiskTakesOrgAndGroupFromTheListAndSavesItsInherentAnalysis() {
        String out = JobRun.run("iba_risk", DATA, "param orgId \"101\"", "param riskGroupId \"6\"", "show",
                "f7 dutyorg", "set a_score#0 7", "set a_level#0 1", "op save", "set dutyorg null", "f7 riskitem");
        assertTrue(out.contains("dutyorg=bos_org{id=101"));
        assertTrue(out.contains("group=iba_riskgroup{id=6"));
        assertTrue(out.contains("billForm=bos_org filter=[id in [100, 101]]"));
        assertTrue(out.contains("value riskscore = 7\n[iba_risk] value risklevel = 1\n[iba_risk] operation save success"));
        // Clearing dutyorg and then opening the riskitem F7 must give the duty-department error
        // asserted next.
        assertTrue(out.contains("billstatus=A") && out.contains("dutyorg=101 group=6"));
        assertTrue(out.contains("error: 请选择责任部门。"));
    }

    @Test
    void savedUnchangedRiskChecksIn() {
        assertTrue(JobRun.run("iba_risk:12", DATA, "op checkin").contains("operation checkin success"));
    }

    @Test
    void closedRiskIsLockedWhole() {
        String out = JobRun.run("iba_risk:11", DATA, "show");
        // Risk 11 is closed, and all three perm flags read 1 when it is shown.
        assertTrue(out.contains("permtabmon=1") && out.contains("permtabcal=1") && out.contains("permbill=1"));
    }
}
