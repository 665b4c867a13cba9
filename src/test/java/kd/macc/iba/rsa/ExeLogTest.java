package kd.macc.iba.rsa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

/** Risk check logs: the log bill (ExeLogEdit) and its list (RiskExeLogList). */
class ExeLogTest {

    private static final String DATA = "/rsa/rsa.json";

    @Test
    void logListsTheWarningsOfTheRunAndOpensThem() {
        String out = JobRun.run("iba_exelog:50", DATA, "show", "link evententry.eventbillno 1", "click condition");
        assertTrue(out.contains("level=High, otherdimension=Customer：ACME, user=Ann、Bob, eventname=Margin low, eventbillno=E001, status=已处理"));
        assertTrue(out.contains("eventname=Cost high, eventbillno=E002, status=未处理"));
        assertTrue(out.contains("showForm form=iba_riskevent showType=MainNewTabPage status=VIEW pk=21"));
        assertTrue(out.contains("showForm form=iba_indexconditionedit showType=Modal status=VIEW caption=触发条件"));
    }

    @Test
    void listDefaultsToTheCurrentPeriodAndThePassedTimeType() {
        assertTrue(JobRun.run("iba_exelog_list", DATA).contains("list iba_exelog filter=[period.id = 41] rows=[51]"));
        assertTrue(JobRun.run("iba_exelog_list", DATA, "param riskCheckForm \"riskCheckForm\"", "param timetype \"0\"")
                .contains("filter=[timetype = 0, period.id = 41] rows=[]"));
    }
}
