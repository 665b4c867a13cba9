/*
 * Drives the risk check log bill and its list with the risk data file. The tests check the warning
 * rows shown for a run, the forms those rows open, and the filter the list starts with.
 */
package kd.macc.iba.rsa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.JobRun;

/** Risk check logs: the log bill (ExeLogEdit) and its list (RiskExeLogList). */
class ExeLogTest {

    private static final String DATA = "/rsa/rsa.json";

    @Test
    void logListsTheWarningsOfTheRunAndOpensThem() {
        // Log 50 lists its warnings. The link on row 1 opens that warning's event, and the
        // condition button opens its trigger condition.
        String out = JobRun.run("iba_exelog:50", DATA, "show", "link evententry.eventbillno 1", "click condition");
        // The users of a warning are joined by the enumeration comma, and the handled status is
        // shown in words.
        assertTrue(out.contains("level=High, otherdimension=Customer：ACME, user=Ann、Bob, eventname=Margin low, eventbillno=E001, status=已处理"));
        assertTrue(out.contains("eventname=Cost high, eventbillno=E002, status=未处理"));
        assertTrue(out.contains("showForm form=iba_riskevent showType=MainNewTabPage status=VIEW pk=21"));
        assertTrue(out.contains("showForm form=iba_indexconditionedit showType=Modal status=VIEW caption=触发条件"));
    }

    @Test
    void listDefaultsToTheCurrentPeriodAndThePassedTimeType() throws Exception {
        // With no parameters, the list filters on the current period 41 alone and shows log 51.
        assertTrue(list().contains("list iba_exelog filter=[period.id = 41] rows=[51]"));
        // A timetype parameter adds its own condition, and no log matches it.
        assertTrue(list("param riskCheckForm \"riskCheckForm\"", "param timetype \"0\"")
                .contains("filter=[timetype = 0, period.id = 41] rows=[]"));
    }

    /** Opens the log list with the data's periods placed around today: 41 and its adjustment 42 this month, 40 a year back. */
    private static String list(String... steps) throws Exception {
        JobRun run = new JobRun(DATA);
        // FORMATTER is the list's own month format, so the test gets the same number the list
        // computes for today.
        int thisMonth = Integer.parseInt(LocalDate.now().format(RiskExeLogList.FORMATTER));
        DynamicObject[] periods = BusinessDataServiceHelper.load("iba_analysisperiod", "id, ymonth", null);
        for (DynamicObject period : periods) {
            period.set("ymonth", period.getLong("id") == 40L ? thisMonth - 100 : thisMonth);
        }
        // The update must come before start, since the list picks its default period when it
        // opens.
        SaveServiceHelper.update(periods);
        return run.start("iba_exelog_list", steps).output();
    }
}
