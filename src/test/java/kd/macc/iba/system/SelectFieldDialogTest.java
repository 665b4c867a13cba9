/*
 * Checks that the field selection dialog preselects prior choices and returns the final selection.
 */
package kd.macc.iba.system;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class SelectFieldDialogTest {

    @Test
    void preselectsTheChosenFieldsAndReturnsTheSelection() {
        // Preselection matches had_selectField against the available keys: a and c sit at rows 0
        // and 2, and x, having no entry, is skipped. Selecting row 1 afterwards leaves only b in
        // the returned map.
        String out = JobRun.run("iba_fieldselect_dialog", "/system/system.json",
                "param param_available_field {\"a\":\"Alpha\",\"b\":\"Beta\",\"c\":\"Gamma\"}",
                "param had_selectField \"a,c,x\"", "selectrow field_entry 1", "click btnok");
        assertTrue(out.contains("selectRows field_entry [0, 2]"));
        assertTrue(out.contains("returnDataToParent {b=Beta}"));
        assertTrue(out.contains("[iba_fieldselect_dialog] close"));
    }
}
