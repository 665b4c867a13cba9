/*
 * Tests the non-base-data select dialog as a designer opens it from index form record 1. Each test
 * passes a field description as JSON, plays edits in the dialog and reads back the object it
 * returned. Text, date and multi-select kinds must show only their own input, and a blank single
 * combo choice must be refused with nothing returned.
 */
package kd.macc.iba.system.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.macc.iba.JobRun;
import kd.macc.iba.faf.designer.field.DefaultCombo;
import kd.macc.iba.faf.designer.field.DefaultDate;
import kd.macc.iba.faf.designer.field.DefaultText;

class IBANonBaseDataSelectFormPluginTest {

    /** Opens the dialog from an index form, as a designer would, and plays the steps in it. */
    private static JobRun dialog(String fieldJson, String... steps) throws Exception {
        // JSON.toJSONString turns the field JSON into a quoted string literal with its inner
        // quotes escaped, so it fits as the FIELD parameter's single value; the dialog is opened
        // next and the given steps follow.
        List<String> all = new ArrayList<>(Arrays.asList("param FIELD " + JSON.toJSONString(fieldJson),
                "open iba_nonbasedata_select"));
        all.addAll(Arrays.asList(steps));
        return new JobRun("/system-sub/index.json").start("iba_fasindex:1", all.toArray(new String[0]));
    }

    private static Object returned(JobRun run) {
        // Reads the return data of the runner's current view; the blank-choice test expects null
        // here.
        return run.runner.getView().getReturnData();
    }

    @Test
    void eachKindShowsOnlyItsFieldAndReturnsTheEnteredValue() throws Exception {
        JobRun text = dialog("{\"type\":\"TEXT\",\"value\":\"east\"}", "set textfield \"west\"", "click btnok");
        // The shown field and the three hidden ones are printed on consecutive lines, the second
        // prefixed with the dialog's key.
        assertTrue(text.output().contains("visible [textfield]=true\n"
                + "[iba_nonbasedata_select] visible [datefield, combofield, mulcombofield]=false"));
        assertEquals("west", ((DefaultText) returned(text)).getValue());

        JobRun date = dialog("{\"type\":\"DATE\",\"date\":\"2026-01-31\"}", "set datefield \"2026-02-28\"", "click btnok");
        assertTrue(date.output().contains("visible [datefield]=true\n"
                + "[iba_nonbasedata_select] visible [textfield, combofield, mulcombofield]=false"));
        // Formats the returned date back to yyyy-MM-dd to compare it with the entered text.
        assertEquals("2026-02-28", new SimpleDateFormat("yyyy-MM-dd").format(((DefaultDate) returned(date)).getDate()));

        // Multi-select values are comma-bounded lists, so ",1,2," picks both options; the returned
        // combo keeps the option map alongside.
        JobRun combo = dialog("{\"type\":\"MULCOMBO\",\"value\":\",1,\",\"comboEnumMap\":{\"1\":\"Open\",\"2\":\"Closed\"}}",
                "set mulcombofield \",1,2,\"", "click btnok");
        assertTrue(combo.output().contains("setComboItems mulcombofield [1=Open, 2=Closed]\n"
                + "[iba_nonbasedata_select] visible [mulcombofield]=true\n"
                + "[iba_nonbasedata_select] visible [textfield, datefield, combofield]=false"));
        DefaultCombo picked = (DefaultCombo) returned(combo);
        assertEquals(",1,2,", picked.getValue());
        assertEquals("Closed", picked.getComboEnumMap().get("2"));
    }

    @Test
    void blankComboChoiceIsRefused() throws Exception {
        // An empty choice in the single combo gets a tip asking for at least one item.
        JobRun run = dialog("{\"type\":\"COMBO\",\"value\":\"1\",\"comboEnumMap\":{\"1\":\"Open\"}}", "set combofield \"\"",
                "click btnok");
        assertTrue(run.output().contains("tip: 请至少选择一条数据。"));
        assertNull(returned(run));
    }
}
