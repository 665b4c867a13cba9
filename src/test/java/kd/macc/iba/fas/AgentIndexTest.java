/*
 * Exercises the AI index form, its group form, its tree list, and the combo value dialog through
 * scripted steps. The form needs an analysis system before an index, and an index before
 * dimensions; it copies number and name from index 31 and builds the dimension and derived rows.
 * The list syncs vectors, removes them and guards the group depth.
 */
package kd.macc.iba.fas;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class AgentIndexTest {

    private static final String DATA = "/fas/agentindex.json";

    @Test
    void editBuildsTheDimensionAndDerivedEntriesFromTheIndex() {
        // The index picker is opened before a system and the dimension picker before an index,
        // giving both tips; row 2 gets dimension 75 and a default member of 501, while row 0 is
        // refused a default member.
        String out = JobRun.run("iba_agentindex", DATA, "f7 fasindex", "set anasystem 1", "f7 fasindex", "f7 dimension",
                "set fasindex 31", "f7 dimension", "addrow dimentry", "set dimension#2 75", "selectrow dimentry 2",
                "click dimtotaldesc", "return bos_listf7 [501]", "selectrow dimentry 0", "click dimtotaldesc", "op save");
        assertTrue(out.contains("tip: 请先选择分析体系。"));
        assertTrue(out.contains("billForm=iba_fasindex filter=[system = 1]"));
        assertTrue(out.contains("tip: 请先选择指标。"));
        assertTrue(out.contains("value number = I31"));
        assertTrue(out.contains("value name = Revenue"));
        // Dimensions 73, 71 and 75 belong to the index; 73 and 71 already have rows, so only 75
        // remains pickable.
        assertTrue(out.contains("billForm=iba_dimension filter=[id in [73, 71, 75], id not in [73, 71]]"));
        assertTrue(out.contains("callback=setfilter billForm=bd_material"));
        assertTrue(out.contains("value dimtotaldesc#2 = Steel"));
        assertTrue(out.contains("tip: 维度类型为“组织”或“时间/期间”时，不支持设置“默认成员值”。"));
        assertTrue(out.contains("deriveindexname=Revenue同比增长率"));
        // The saved row types show dimnesstype 0 before 1, with the default member value 501
        // stored.
        assertTrue(out.matches("(?s).*save iba_agentindex [^\\n]*dimnesstype=0[^\\n]*dimnesstype=1[^\\n]*dimtotalvalue=501.*"));
    }

    @Test
    void editGuardsPresetRowsAndTheSystemSwitch() {
        // A preset derived row cannot be deleted, and adding a sub-row is refused for this fetch
        // method. Switching the system answered No keeps system 1.
        String out = JobRun.run("iba_agentindex", DATA, "set anasystem 1", "set fasindex 31", "selectrow entryentity 0",
                "op delderive", "op addsubderive", "set anasystem 2", "answer No", "show");
        assertTrue(out.contains("tip: 预置的衍生指标不能删除。"));
        assertTrue(out.contains("tip: 只有取数方式为“指标取值”时，才能添加衍生指标子分录行。"));
        assertTrue(out.contains("confirm[change_anasystem] YesNo: 切换分析体系会清空已选指标和维度，请确认是否继续操作？"));
        assertTrue(out.contains("anasystem=iba_anasystemsetting{id=1,"));
    }

    @Test
    void importCreatesAMissingGroupAndTakesTheIndexOfTheRecordsSystem() {
        // The import names group G20, which does not exist yet, so a group is saved first. Index
        // I31 is resolved under system S02, which gives fasindex 32.
        String out = JobRun.run("iba_agentindex", DATA, "import [{\"number\":\"AI09\",\"name\":\"Imported\",\"anasystem\":{\"number\":\"S02\"},"
                + "\"group\":{\"number\":\"G20\",\"name\":\"New\"},\"fasindex\":{\"number\":\"I31\"}}]");
        // The backreference requires the group id saved first to match the group stored on the new
        // index.
        assertTrue(out.matches("(?s).*save iba_agentindexgroup id=(\\d+) number=G20 .*save iba_agentindex [^\n]*number=AI09 [^\n]*fasindex=32 "
                + "[^\n]*anasystem=2 [^\n]*group=\\1 .*import 0: saved.*"), out);
    }

    @Test
    void groupSaveAndNewKeepsTheParent() {
        // saveandnew saves G03 under parent 2 at level 3, then opens a blank record that still
        // carries parent 2.
        String out = JobRun.run("iba_agentindexgroup", DATA, "set number \"G03\"", "set name \"Cost\"", "set parent 2",
                "op saveandnew", "show");
        assertTrue(out.matches("(?s).*save iba_agentindexgroup id=\\d+ number=G03 parent=2 level=3 .*"));
        assertTrue(out.contains("iba_agentindexgroup{id=0, number=, parent=iba_agentindexgroup{id=2,"));
    }

    @Test
    void treeListRefusesANewGroupBelowTheTenthLevel() {
        // A new group under node 3 is refused for the ten-level limit, while under node 2 the
        // group form opens with parentid 2.
        String out = JobRun.run("iba_agentindex_list", DATA, "call view clickTreeNode \"3\"", "call view clickTreeToolbar \"btnnew\"",
                "call view clickTreeNode \"2\"", "call view clickTreeToolbar \"btnnew\"");
        assertTrue(out.contains("tip: “AI指标分组”最多只能创建10级。"));
        assertTrue(out.contains("showForm form=iba_agentindexgroup showType=Modal status=ADDNEW params={parentid=2}"));
    }

    @Test
    void listSyncsEnabledIndicesAndRemovesSyncedVectors() {
        // Syncing two rows together is refused because one is not enabled, and syncing 41 sets
        // synstatus B. Removing vectors with 41 still selected finds none synced; removing 42 sets
        // synstatus A.
        String out = JobRun.run("iba_agentindex_list", DATA, "rows 41,42", "op synvector", "rows 41", "op synvector",
                "op delete_vector", "rows 42", "op delete_vector");
        assertTrue(out.contains("tip: 请选择状态为可用的指标。"));
        assertTrue(out.contains("success: 指标信息开始同步。"));
        assertTrue(out.matches("(?s).*save iba_agentindex id=41 .*synstatus=B.*"));
        assertTrue(out.contains("tip: 不存在已经同步向量的指标数据。"));
        assertTrue(out.matches("(?s).*success: 指标信息开始删除。.*save iba_agentindex id=42 .*synstatus=A.*"));
    }

    @Test
    void listRemovesTheWholeSchemaWhenNothingIsSelected() {
        // With no rows selected, remove asks to confirm removing every index, and the call on Yes
        // is logged with empty index vector values.
        String out = JobRun.run("iba_agentindex_list", DATA, "rows []", "op delete_vector", "answer Yes");
        assertTrue(out.contains("confirm[delete_vector_callback_id] OKCancel: 是否确认从向量库中删除所有AI语义指标？"));
        assertTrue(out.contains("params={indexvectornumber=, indexvector=}"));
    }

    @Test
    void comboDialogReturnsTheChosenValuesWithTheirNames() {
        // The combo value is stored with a leading and trailing comma, and the shown text joins
        // the item names Online and Store.
        String out = JobRun.run("iba_dataservice:13", "/dataservice/dataservice.json", "selectrow entry_filter 0", "click valuetext",
                "child iba_fasdialogcombo", "set combofield \",on,off,\"", "click btnok");
        assertTrue(out.contains("setComboItems combofield [on=Online, off=Store]"));
        assertTrue(out.contains("value valuetext#0 = Online,Store"));
        assertTrue(out.contains("value valueids_tag#0 = ,on,off,"));
    }
}
