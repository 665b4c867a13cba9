/*
 * Exercises the join-relation dialog opened from getvalue model 1. Each run first loads the model,
 * clicks the relation field and switches to the child dialog, then edits its entry rows and
 * confirms. The first test checks the combo lists, the text written back to the model, the JSON of
 * rows and first left bill, and that the dialog closes. The second feeds bad rows one at a time
 * and expects a row-numbered tip for each, with the dialog left open.
 */
package kd.macc.iba.system.getmodel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class JoinTableRelationDefinePluginTest {

    private static String run(String... steps) {
        // The array holds the three fixed steps plus the caller's steps, which are copied in
        // starting at index 3.
        String[] all = new String[steps.length + 3];
        all[0] = "call view nextRequest";
        all[1] = "click jointablerelation";
        all[2] = "child iba_jointablerelation";
        System.arraycopy(steps, 0, all, 3, steps.length);
        return JobRun.run("iba_getvaluemodel:1", "/system-sub/getmodel.json", all);
    }

    @Test
    void savedRelationIsReloadedAndReturnedToTheModel() {
        String out = run("set rightfield#0 \"Sale number\"", "click btnok");
        assertTrue(out.contains("setComboItems leftbill [iba_srcsale=Sales order, iba_srcreceipt=Receipt]"));
        assertTrue(out.contains("[iba_jointablerelation] value rightfield#0 = Sale number"));
        // Row 0 joins Sales order.Bill no to Receipt.Sale number, and the model shows it by names
        // ending in a semicolon.
        assertTrue(out.contains("[iba_getvaluemodel] value jointablerelation = Sales order.Bill no = Receipt.Sale number;"));
        assertTrue(out.contains("\"datas\":[[\"iba_srcsale\",\"Bill no\",\"billno\",\"=\",\"iba_srcreceipt\",\"Sale number\",\"saleno\"]],"
                + "\"firstleftbill\":\"iba_srcsale\""));
        assertTrue(out.contains("[iba_jointablerelation] close"));
    }

    @Test
    void brokenChainsAreRefusedRowByRow() {
        // The steps hit each refusal in turn. First a right bill equal to the row's bill. Then an
        // empty join field, then picking one through the field selector, which must be limited to
        // the receipt bill. Then an empty left field, and finally a second row whose right bill
        // already appears above.
        String out = run("set rightbill#0 \"iba_srcsale\"", "click btnok",
                "set rightbill#0 \"iba_srcreceipt\"", "click btnok", "selectrow entryentity 0", "click rightfield",
                "set rightfield#0 \"Sale no\"", "set rightfieldv#0 \"saleno\"", "set leftfield#0 \"\"", "click btnok",
                "set leftfieldv#0 \"billno\"", "addrow entryentity", "set leftbill#1 \"iba_srcreceipt\"",
                "set rightbill#1 \"iba_srcsale\"", "click btnok");
        assertTrue(out.contains("tip: 第1行：“拼接单据”不允许与其所在行的“单据”相同。"));
        assertTrue(out.contains("tip: 第1行：“拼接字段”不允许为空。"));
        assertTrue(out.contains("showForm form=iba_entityfieldselect") && out.contains("\\\"billnumber\\\":\\\"iba_srcreceipt\\\""));
        assertTrue(out.contains("tip: 第1行：“字段”不允许为空。"));
        assertTrue(out.contains("tip: 第2行：“拼接单据”不允许在上面行中的“单据”或“拼接单据”之中。"));
        // Every confirm met at least one error, so the dialog must never close.
        assertFalse(out.contains("[iba_jointablerelation] close"));
    }
}
