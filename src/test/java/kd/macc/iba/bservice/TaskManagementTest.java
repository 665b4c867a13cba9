/*
 * Covers the task management form and list. The checks are opening job details from task rows,
 * showing fetchcount, marking tasks failed, and the chained system, model and period filter.
 */
package kd.macc.iba.bservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class TaskManagementTest {

    private static final String DATA = "/bservice/task.json";

    @Test
    void formShowsFetchCountForSyncTasksAndOpensKnownJobs() {
        // Links on rows 0, 1 and 2 give three different outcomes: a tip that details were cleared,
        // a job page opened for job-2, and a tip that the task cannot be opened there.
        String out = JobRun.run("iba_taskmanagement:61", DATA, "link entryentity.taskname 0", "link entryentity.taskname 1",
                "link entryentity.taskname 2");
        assertTrue(out.contains("visible [fetchcount]=true"));
        assertTrue(out.contains("tip: 该任务的详情信息已被清除。"));
        assertTrue(out.contains("openUrl http://localhost:8080/ierp/algox/jobdetail.html?jobId=job-2"));
        assertTrue(out.contains("tip: 该计算任务不是algox任务，暂不支持跳转查看计算任务详情。"));
        // Record 62 hides fetchcount, while 61 shows it.
        assertTrue(JobRun.run("iba_taskmanagement:62", DATA).contains("visible [fetchcount]=false"));
    }

    @Test
    void listIsRefusedAtOpenAndMarksRunningTasksFailed() {
        // The log records the list's open as cancelled for lack of a licence, yet the steps still
        // run. Marking 61 and 62 fails the status check with a tip; marking only 61 asks to
        // confirm, and Yes saves it with execstatus 3 and the manual message.
        String out = JobRun.run("iba_taskmanagement_list", DATA, "rows 61,62", "op mark_failed", "rows 61", "op mark_failed",
                "answer Yes");
        assertTrue(out.contains("preOpenForm cancelled: 没有可用的许可，请联系管理员。"));
        assertTrue(out.contains("tip: 只能将执行状态为【待执行】和【执行中】的任务标记为执行失败。"));
        assertTrue(out.contains("confirm[mark_failed] YesNo: 系统将选中的1条任务的状态标记为执行失败"));
        assertTrue(out.matches("(?s).*save iba_taskmanagement id=61 [^\n]*message=已手动标记为执行失败。[^\n]*execstatus=3 .*"));
    }

    @Test
    void listFilterChainsTheSystemToAModelWithAPeriod() {
        // The search carries three filter entries, system, model and period, and its last argument
        // names the system field as the one changed.
        String out = JobRun.run("iba_taskmanagement_list", DATA, "call filtercontainerap search "
                + "[{\"FieldName\":[\"anamodel.analysis_system.id\"],\"Value\":[\"1\"],\"Compare\":[\"\"]},"
                + "{\"FieldName\":[\"anamodel.id\"],\"Value\":[\"81\"],\"Compare\":[\"\"]},"
                + "{\"FieldName\":[\"period.id\"],\"Value\":[\"91\"],\"Compare\":[\"\"]}], [], {\"FieldName\":[\"anamodel.analysis_system.id\"]}");
        // the system defaults to the enabled one, the model to its first model with a period dimension
        assertTrue(out.contains("init {customfilter=[{FieldName=[anamodel.analysis_system.number], Value=[1], Compare=[]}, "
                + "{FieldName=[anamodel.number], Value=[81], Compare=[]}]"));
        // a new system drops the model and period chosen under the old one
        assertTrue(out.contains("search {customfilter=[{FieldName=[anamodel.analysis_system.id], Value=[1], Compare=[]}], schemefilter=[]}"));
    }
}
