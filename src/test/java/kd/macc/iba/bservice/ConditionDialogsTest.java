/*
 * Drives the condition dialogs through scripted JobRun steps and searches the returned text log.
 * It covers the index filter dialog, which joins its rows into text and JSON, the model condition
 * editor, which checks an expression and returns it with field names, and the same editor opened
 * view-only.
 */
package kd.macc.iba.bservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class ConditionDialogsTest {

    /**
     * Escaped three levels deep, this preloads one row for dimension 74 with compare type 0 and
     * value vip, under index 31 whose dimensions are 73 and 74, so the joined text asserted below
     * starts with that vip row.
     */
    private static final String FILTER_PARAM = "param TagTextFiledData_json \"{\\\"value\\\":\\\"[{\\\\\\\"dim\\\\\\\":74,"
            + "\\\\\\\"cp\\\\\\\":\\\\\\\"0\\\\\\\",\\\\\\\"vtx\\\\\\\":\\\\\\\"vip\\\\\\\",\\\\\\\"vid\\\\\\\":\\\\\\\"vip\\\\\\\"}]\\\","
            + "\\\"params\\\":{\\\"indexPk\\\":31,\\\"dimensionPks\\\":[73,74]}}\"";

    @Test
    void indexFilterDialogLoadsTheRowsAndReturnsThemJoined() {
        // Order matters here: the compare-type picker opens before row 1 has a dimension, which
        // gives the first tip, and btnok is clicked before row 1 has a value, which gives the
        // second; only then does the list picker return org 100.
        String out = JobRun.run("iba_indexconditionedit", "/bservice/indexfilter.json", FILTER_PARAM, "addrow entryentity",
                "f7 comparetype 1", "set dimension#1 73", "pick comparetype#1 1", "click btnok", "selectrow entryentity 1",
                "click valuetext", "return bos_listf7 [100]", "click btnok");
        assertTrue(out.contains("tip: 请先选择“维度”。"));
        assertTrue(out.contains("tip: 值不能为空。"));
        assertTrue(out.contains("callback=actionid_set_value_by_dialog billForm=bos_org"));
        assertTrue(out.contains("\"text\":\"Memo 等于 vip AND Org 等于 Head office\""));
        assertTrue(out.contains("{\\\"vid\\\":\\\"100\\\",\\\"dim\\\":73,\\\"vtx\\\":\\\"Head office\\\",\\\"cp\\\":\\\"0\\\"}"));
    }

    @Test
    void modelConditionChecksTheExpressionAndReturnsItWithFieldNames() {
        // opened from the index's dimension condition, with the fields of the model's table
        String out = JobRun.run("iba_fasindex:82", "/bservice/condition.json", "call dimensioncondition detailClick {}",
                "child iba_botp_condition", "set fexpression \"amount >\"", "click btnok", "click btnnotequal",
                "set fexpression \"amount > 1\"", "click btnok");
        assertTrue(out.contains("\"id\":\"org.name\",\"parentid\":\"org\",\"text\":\"Org.名称\"}"), out);
        assertTrue(out.contains("filterGrid ffiltergrid columns [org.number, org.name]"), out);
        // The first expression ends at its operator, so btnok reports a syntax error and the form
        // stays open; btnnotequal then appends its operator to that text.
        assertTrue(out.contains("error: 表达式有语法错误：the expression ends too early。"));
        assertTrue(out.contains("value fexpression = amount > !="));
        assertTrue(out.contains("returnDataToParent {conditionJson={\"exprTran\":\"Amount > 1\",\"expression\":\"amount > 1\""));
        assertTrue(out.contains("conditionDesc=点击查看}"));
    }

    @Test
    void modelConditionOnlyViewLocksTheEditor() {
        // The editor is opened directly with its model parameters rather than from a parent form;
        // onlyView true disables btnok.
        String out = JobRun.run("iba_botp_condition", "/bservice/condition.json", "param entitynumber \"iba_m81\"",
                "param modeltype \"0\"", "param modelId 8100000000001", "param onlyView \"true\"");
        assertTrue(out.contains("enable [btnok]=false"));
    }
}
