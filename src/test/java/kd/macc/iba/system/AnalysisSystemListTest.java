/*
 * Tests the analysis system list: the number link and the new buttons, the delete rule, and the
 * path from a saved system to its configuration page. A system saved in the setting modal returns
 * its key. The list's anaSystemEdit callback then opens iba_anasystemconfig with that id, and for
 * template systems it adds the returnData map carrying the table flag.
 */
package kd.macc.iba.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class AnalysisSystemListTest {

    private static final String LIST = "param billFormId \"iba_anasystemsetting\"";

    @Test
    void numberLinkAndNewOpenTheConfigurationAndSettingForms() {
        // The number link on row 0 opens the configuration of system 1. newbymodel opens the
        // setting modal with bytemplate and cancels its own operation. The simulated return of
        // system 2 opens the configuration with the raw return data and refreshes the list.
        String out = JobRun.run("bos_list", "/system/system.json", LIST,
                "link number 0",
                "op newbymodel",
                "return iba_anasystemsetting {\"systemId\": 2, \"createTabelFlag\": \"false\"}");
        assertTrue(out.contains("showForm form=iba_anasystemconfig showType=MainNewTabPage status=ADDNEW params={anaSystemId=1}"));
        assertTrue(out.contains("showForm form=iba_anasystemsetting showType=Modal status=ADDNEW params={bytemplate=true} callback=anaSystemEdit"));
        assertTrue(out.contains("operation newbymodel cancelled"));
        assertTrue(out.contains("params={anaSystemId=2, returnData={\"systemId\":2,\"createTabelFlag\":\"false\"}}"));
        assertTrue(out.contains("operation refresh success"));
    }

    @Test
    void deleteOnlyGoesAheadForSystemsHoldingNothing() {
        // System 1 holds more than the default measures and dimensions, so it is kept, while
        // system 3 is deleted.
        String out = JobRun.run("bos_list", "/system/system.json", LIST, "rows 1", "op delete", "rows 3", "op delete");
        assertTrue(out.contains("tip: 仅允许删除只存在默认度量,维度的分析体系。"));
        assertTrue(out.contains("delete iba_anasystemsetting id=3"));
        assertFalse(out.contains("delete iba_anasystemsetting id=1"));
    }

    @Test
    void systemSavedInTheNewModalHandsItsKeyBackAndItsConfigurationOpens() {
        String out = JobRun.run("bos_list", "/system/system.json", LIST, "op new", "child iba_anasystemsetting",
                "set number \"S06\"", "set name \"Plain\"", "op save", "op close");
        assertTrue(out.contains("save iba_anasystemsetting id=1000004 number=S06"));
        assertTrue(out.contains("[iba_anasystemsetting] returnDataToParent 1000004"));
        assertTrue(out.contains("closedCallBack anaSystemEdit returned 1000004"));
        assertTrue(out.contains("showForm form=iba_anasystemconfig showType=MainNewTabPage status=ADDNEW params={anaSystemId=1000004}"));
    }

    @Test
    void systemSavedFromTheTemplateIsFilledAndItsTableCreatedUnlessTheNumberIsUsed() {
        // Two template systems are saved. S07 gets two dimensions, one measure and a model whose
        // table numbers are iba_presetam, and S08's model finds that table number already used.
        String out = JobRun.run("bos_list", "/system/system.json", LIST,
                "op newbymodel", "child iba_anasystemsetting", "set number \"S07\"", "set name \"Preset\"", "op save", "op close", "back",
                "op newbymodel", "child iba_anasystemsetting", "set number \"S08\"", "set name \"Preset 2\"", "op save", "op close");
        Matcher saved = Pattern.compile("save iba_anasystemsetting id=(\\d+) number=S07").matcher(out);
        assertTrue(saved.find());
        // The system key is matched with a space on each side, so ids that share a prefix are not
        // counted.
        String system = " system=" + saved.group(1) + " ";
        assertEquals(2, out.lines().filter(l -> l.startsWith("save iba_dimension") && l.contains(system)).count());
        assertEquals(1, out.lines().filter(l -> l.startsWith("save iba_measure") && l.contains(system)).count());
        assertTrue(out.contains("analysis_system=" + saved.group(1) + " number=iba_presetam tablenumber=iba_presetam tablenumberview=iba_presetam "));
        assertTrue(out.contains(", createTabelFlag=true}}"));
        // the second system's model finds the table number used: the configuration page is told so
        assertTrue(Pattern.compile("showForm form=iba_anasystemconfig .*returnData=\\{systemId=\\d+, modelId=\\d+, createTabelFlag=false}}").matcher(out).find());
        // Only one model line carries the view table number, so S08's model did not take it as
        // well.
        assertEquals(1, out.lines().filter(l -> l.contains("tablenumberview=iba_presetam ")).count());
    }
}
