/*
 * Checks the index-model schema form. The model lookup needs a system and lists only that system's
 * models that have a table. Choosing a model builds filter rows whose compare type is locked,
 * while a user-added row stays editable and takes its compare value from a text dialog.
 */
package kd.macc.iba.system.imodel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class IndexModelSchemaTest {

    private static final String DATA = "/system-model/indexmodel.json";

    @Test
    void modelLookupNeedsSystemAndListsItsModelsWithTable() {
        // The first lookup has no system and gets the tip. The second is filtered to system 1
        // models with a non-empty table number.
        String out = JobRun.run("iba_indexmodelschema", DATA, "f7 indexmodel", "set system 1", "f7 indexmodel");
        assertTrue(out.contains("tip: 请先选择“分析体系”。"));
        assertTrue(out.contains("billForm=iba_indexmodel filter=[tablenumberview is not null , tablenumberview != , system in 1]"));
    }

    @Test
    void modelBuildsLockedFilterRowsAndDialogValueFillsTheRow() {
        // Steps in order: set number, system and model, and add row 2. Clicking the compare value
        // before a dimension gives a tip. Then set a compare type, fill P1 through the text
        // dialog, clear the value and change the system.
        String out = JobRun.run("iba_indexmodelschema", DATA, "set number \"MySchema\"", "set system 1", "set indexmodel 1",
                "addrow dimensionfilter", "click comparevdesc", "set comparetype#2 \"0\"",
                "click comparevdesc", "child iba_textdialog", "set textvalue \"P1\"", "click btnok", "back", "show",
                "set comparevdesc#2 \"\"", "set system 2");
        // The number "MySchema" is stored in lower case.
        assertTrue(out.contains("value number = myschema"));
        assertTrue(out.contains("enable [comparetype] row 0=false"));
        assertTrue(out.contains("enable [comparetype] row 1=false"));
        assertTrue(out.contains("enable [comparetype] row 2=true"));
        assertTrue(out.contains("tip: 请先选择“维度”。"));
        assertTrue(out.contains("showForm form=iba_textdialog showType=Modal status=EDIT caption=Product"));
        assertTrue(out.contains("comparevdesc=P1, comparev_tag=P1, comparetype=0"));
        assertTrue(out.contains("value comparev_tag#2 = null"));
        // Changing the system clears the chosen model.
        assertTrue(out.contains("value indexmodel = null"));
    }
}
