/*
 * Drives the getvalue-model list through scripted `JobRun` steps and checks the recorded output
 * for what was deleted or refused. One test deletes a single selected model. The other selects the
 * wrong number of rows and expects only the single-row tip, with no delete.
 */
package kd.macc.iba.system.getmodel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class GetValueModelListTest {

    @Test
    void deletingOneModelDropsItsTableOnceTheRowIsDeleted() {
        // "rows 2" selects model 2. The output must show both rows of its table and the model row
        // deleted, and no save.
        String out = JobRun.run("iba_getvaluemodel_list", "/system-sub/getmodel.json", "rows 2", "op delete");
        assertTrue(out.contains("delete iba_gv_t2 id=1"));
        assertTrue(out.contains("delete iba_gv_t2 id=2"));
        assertTrue(out.contains("delete iba_getvaluemodel id=2"));
        assertFalse(out.contains("save iba_getvaluemodel"));
    }

    @Test
    void deleteNeedsExactlyOneRow() {
        // The first delete runs with nothing selected and the second with two rows, so both must
        // stop at the single-row tip.
        String out = JobRun.run("iba_getvaluemodel_list", "/system-sub/getmodel.json", "op delete", "rows 1,2", "op delete");
        assertTrue(out.contains("tip: 请选择单条数据进行操作。"));
        assertFalse(out.contains("operation delete success"));
        assertFalse(out.contains("delete iba_gv_t2"));
    }
}
