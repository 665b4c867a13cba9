/*
 * Checks the index tree list. A new group under a node at the tenth level is refused with a tip.
 * Under a shallow node it opens the group form with that parent id.
 */
package kd.macc.iba.system.index;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class IBAIndexTreeListTest {

    @Test
    void newGroupIsRefusedUnderTheTenthLevelOnly() {
        // Node 2 sits at the tenth level in the data file, so no group form may open.
        String deep = JobRun.run("iba_fasindex_list", "/system-sub/index.json",
                "call view clickTreeNode \"2\"", "call view clickTreeToolbar \"btnnew\"");
        assertTrue(deep.contains("tip: “指标分组”最多只能创建10级。"));
        assertFalse(deep.contains("showForm form=iba_fasindexgroup"));

        String shallow = JobRun.run("iba_fasindex_list", "/system-sub/index.json",
                "call view clickTreeNode \"1\"", "call view clickTreeToolbar \"btnnew\"");
        assertTrue(shallow.contains("showForm form=iba_fasindexgroup showType=Modal status=ADDNEW params={parentid=1}"));
    }
}
