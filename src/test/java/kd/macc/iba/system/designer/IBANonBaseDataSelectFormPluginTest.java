package kd.macc.iba.system.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import kd.macc.iba.faf.designer.field.DefaultCombo;
import kd.macc.iba.faf.designer.field.DefaultDate;
import kd.macc.iba.faf.designer.field.DefaultText;
import runner.Runner;

class IBANonBaseDataSelectFormPluginTest {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Opens the dialog from an index form, as a designer would, and plays the steps in it. */
    private Object dialog(String fieldJson, String... steps) throws Exception {
        Runner runner = new Runner(new PrintStream(printed, true, "UTF-8"));
        try (InputStream in = getClass().getResourceAsStream("/system-sub/index.json")) {
            runner.loadData(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
        runner.start("iba_fasindex:1", Collections.<String>emptyList());
        runner.step("param FIELD " + com.alibaba.fastjson.JSON.toJSONString(fieldJson));
        runner.step("open iba_nonbasedata_select");
        for (String step : steps) {
            runner.step(step);
        }
        return runner.getView().getReturnData();
    }

    private String out() throws Exception {
        return printed.toString("UTF-8");
    }

    @Test
    void eachKindShowsOnlyItsFieldAndReturnsTheEnteredValue() throws Exception {
        DefaultText text = (DefaultText) dialog("{\"type\":\"TEXT\",\"value\":\"east\"}", "set textfield \"west\"", "click btnok");
        assertTrue(out().contains("value textfield = west") || out().contains("visible [textfield]=true"));
        assertEquals("west", text.getValue());

        DefaultDate date = (DefaultDate) dialog("{\"type\":\"DATE\",\"date\":\"2026-01-31\"}", "set datefield \"2026-02-28\"",
                "click btnok");
        assertTrue(out().contains("visible [datefield]=true"));
        assertEquals("2026-02-28", new SimpleDateFormat("yyyy-MM-dd").format(date.getDate()));

        DefaultCombo combo = (DefaultCombo) dialog("{\"type\":\"MULCOMBO\",\"value\":\",1,\",\"comboEnumMap\":{\"1\":\"Open\",\"2\":\"Closed\"}}",
                "set mulcombofield \",1,2,\"", "click btnok");
        assertTrue(out().contains("setComboItems mulcombofield [1=Open, 2=Closed]"));
        assertTrue(out().contains("visible [textfield, datefield, combofield]=false"));
        assertEquals(",1,2,", combo.getValue());
        assertEquals("Closed", combo.getComboEnumMap().get("2"));
    }

    @Test
    void blankComboChoiceIsRefused() throws Exception {
        assertNull(dialog("{\"type\":\"COMBO\",\"value\":\"1\",\"comboEnumMap\":{\"1\":\"Open\"}}", "set combofield \"\"",
                "click btnok"));
        assertTrue(out().contains("tip: 请至少选择一条数据。"));
    }
}
