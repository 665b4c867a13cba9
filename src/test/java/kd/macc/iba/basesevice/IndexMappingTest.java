/*
 * Drives the index mapping list and bill through JobRun and checks what they print. New from the
 * list opens the mapping-type picker modally, and the chosen type reaches the bill as an open
 * parameter. The bill then disables its type field, hides the column the type does not use and
 * narrows its lookups. Further cases cover picks into upper rows, import, and opening a stored
 * bill.
 */
package kd.macc.iba.basesevice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

/** The index mapping list, its mapping-type picker and the mapping bill. */
class IndexMappingTest {

    @Test
    void newMappingGoesThroughTheTypePickerToAFilledBill() {
        // OK without a type is refused, type 2 is refused because a mapping of that type exists,
        // and type 1 opens the bill. Row 0 takes three indexes, which fill the rows below it; the
        // later pick of 83 on row 1 replaces its 82, so the saved entry reads 81, 83, 83.
        String out = JobRun.run("bos_list", SyncDataTest.DATA, "param billFormId \"iba_index_mapping\"", "op newbill",
            "child iba_mapping_type", "click btnok", "set type \"2\"", "click btnok", "set type \"1\"", "click btnok",
            "back", "child iba_index_mapping", "show", "addrow entryentity", "f7 epeclass 0",
            "return bos_listf7 [81,82,83]", "set sywgclass_ind#0 61", "f7 sywgclass_ind 1", "f7 epeclass 1",
            "return bos_listf7 [83]", "op save");
        assertTrue(out.contains("[bos_list] showForm form=iba_mapping_type showType=Modal status=ADDNEW"));
        assertTrue(out.contains("error: 请选择映射类型。"));
        assertTrue(out.contains("error: 新增失败，该映射类型下已经存在映射关系，一个映射类型仅支持维护一个映射关系。"));
        assertTrue(out.contains("showForm form=iba_index_mapping showType=MainNewTabPage status=ADDNEW"
            + " params={mapping_type=1, status=A, enable=1}"));
        assertTrue(out.contains("[iba_mapping_type] close"));
        assertTrue(out.contains("enable [mapping_type]=false"));
        assertTrue(out.contains("visible [sywgclass_report]=false"));
        assertTrue(out.contains("iba_index_mapping{id=0, mapping_type=1, target_dimension=bos_entitymeta{id=72,"));
        assertTrue(out.contains("source_dimension=bos_entitymeta{id=71,"));
        assertTrue(out.contains("callback=epeclass_call billForm=iba_agentindex lookUp multiSelect=true"));
        // Industry index 61 is already set in row 0, so the lookup for row 1 leaves it out.
        assertTrue(out.contains("billForm=iba_ind_sync_index filter=[id not in [61]]"));
        assertTrue(out.contains("entryentity=[id=1000002 seq=1 epeclass=81 sywgclass_ind=61 sywgclass_report=null;"
            + " id=1000003 seq=2 epeclass=83 sywgclass_ind=null sywgclass_report=null; id=1000004 seq=3 epeclass=83"));
        // After the save the list refreshes with stored mapping 41 and the new one.
        assertTrue(out.contains("[bos_list] list iba_index_mapping filter=[] rows=[41, 1000001]"));
    }

    @Test
    void picksFromAnUpperRowKeepTheRowsBelow() {
        // Row 1 holds 83 before row 0 takes two indexes; 82 goes in above it rather than over it,
        // so the order ends 81, 82, 83.
        String out = JobRun.run("iba_index_mapping", SyncDataTest.DATA, "addrow entryentity", "addrow entryentity",
            "set epeclass#1 83", "f7 epeclass 0", "return bos_listf7 [81,82]", "show");
        assertTrue(out.matches("(?s).*epeclass=iba_agentindex\\{id=81,.*epeclass=iba_agentindex\\{id=82,.*epeclass=iba_agentindex\\{id=83,.*"), out);
    }

    @Test
    void importedMappingIsSavedAsAnEnabledDraft() {
        // The imported row names its index by number only; the save shows it resolved to id 82,
        // enabled and in status A.
        String out = JobRun.run("iba_index_mapping", SyncDataTest.DATA, "import [{\"mapping_type\":\"2\","
            + "\"entryentity\":[{\"epeclass\":{\"number\":\"A02\"}}]}]");
        assertTrue(out.matches("(?s).*save iba_index_mapping [^\n]*enable=1 [^\n]*status=A entryentity=\\[[^\n]*epeclass=82 .*import 0: saved.*"), out);
    }

    @Test
    void reportTypeBillHidesTheIndustryIndexColumn() {
        // Mapping 41 is of the report type, so its industry index column is hidden and the report
        // column stays visible.
        String out = JobRun.run("iba_index_mapping:41", SyncDataTest.DATA, "show");
        assertTrue(out.contains("visible [sywgclass_ind]=false"));
        assertTrue(out.contains("target_dimension=bos_entitymeta{id=73,"));
        assertFalse(out.contains("visible [sywgclass_report]=false"));
    }
}
