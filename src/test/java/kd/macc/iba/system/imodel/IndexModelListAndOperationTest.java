/*
 * Runs the index-model list and form against one data file and checks deletion and data-table
 * work. Deleting from the list needs exactly one row and a confirm, and the confirm wording
 * differs for a model holding synced data. Creating or dropping a table needs a saved, unchanged
 * model. Dropping a table that has rows asks first. Creating opens a dialog that validates the
 * table number and name before the model is saved.
 */
package kd.macc.iba.system.imodel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class IndexModelListAndOperationTest {

    private static final String DATA = "/system-model/indexmodel.json";

    @Test
    void listDeletesOneModelOnlyAfterConfirm() {
        // Delete runs with nothing selected, then with two rows (tip), then on row 1 with OK
        // answered, then on row 2, whose plain confirm gets no answer, so model 2 stays.
        String out = JobRun.run("iba_indexmodel_list", DATA, "op delete", "rows 1,2", "op delete",
                "rows 1", "op delete", "answer OK", "rows 2", "op delete");
        assertTrue(out.contains("tip: 请选择单条数据进行操作。"));
        assertTrue(out.contains("OKCancel: 删除指标模型会删除已同步数据且无法恢复，请确认是否删除？"));
        assertTrue(out.contains("delete iba_indexmodel id=1"));
        assertTrue(out.contains("OKCancel: 删除选中的1条记录后将无法恢复，确定要删除该记录吗？"));
        assertFalse(out.contains("delete iba_indexmodel id=2"));
    }

    @Test
    void dropTableAfterConfirmThenCreateTableThroughDialog() {
        // Model 1 already has a table, so the first create only gives a tip. The drop is confirmed
        // and removes row 801, and the second create opens the dialog proposing number imfin.
        String out = JobRun.run("iba_indexmodel:1", DATA, "op createtable", "op droptable", "answer OK",
                "op createtable", "child iba_indexmodelcreatetable", "set number \"abcdefghijklmnop\"", "click btnok",
                "set number \"Im\"", "click btnok", "set number \"im_fin2\"", "click btnok");
        assertTrue(out.contains("tip: 数据表已创建。"));
        assertTrue(out.contains("success: 删除数据表成功。"));
        assertTrue(out.contains("delete im_fin id=801"));
        assertTrue(out.contains("showForm form=iba_indexmodelcreatetable showType=Modal status=ADDNEW params={modelid=1, tablenumber=imfin, tablename=Finance indexes} callback=iba_indexmodelcreatetable"));
        // "abcdefghijklmnop" has 16 characters, over the 15 allowed. "Im" has an upper-case
        // letter. Only "im_fin2" is accepted.
        assertTrue(out.contains("tip: 编号长度超过15个字符，请手动修改。"));
        assertTrue(out.contains("tip: 编号只能包含小写字母、数字和下划线，且字符数小于等于15，请重新输入。"));
        assertTrue(out.contains("tablenumber=im_fin2 tablenumberview=im_fin2 tablenameview=Finance indexes"));
        assertTrue(out.contains("success: 数据表“Finance indexes”创建成功。"));
    }

    @Test
    void tableWorkNeedsSavedUnchangedModel() {
        // An unsaved new model gets the save-first tip for both operations, and no dialog opens.
        String out = JobRun.run("iba_indexmodel", DATA, "op droptable", "op createtable");
        assertTrue(out.contains("tip: 请先保存指标模型。"));
        assertFalse(out.contains("showForm"));
        // Editing the name of saved model 2 marks the page changed, so create is refused until it
        // is saved.
        out = JobRun.run("iba_indexmodel:2", DATA, "set tablename \"t\"", "op createtable");
        assertTrue(out.contains("tip: 页面配置有改动，请先保存指标模型。"));
        // without a table there is nothing to drop; an empty table drops without a confirm
        out = JobRun.run("iba_indexmodel:2", DATA, "op droptable");
        assertTrue(out.contains("operation droptable cancelled"));
        out = JobRun.run("iba_indexmodel:3", DATA, "op droptable");
        assertFalse(out.contains("OKCancel"));
        assertTrue(out.contains("success: 删除数据表成功。"));
    }

    @Test
    void createTableRefusesUsedNumberAndKeepsDialogOpen() {
        // The number im_other belongs to another model, and an empty name fails the name-length
        // check. After both, the model is unsaved and the dialog still open.
        String out = JobRun.run("iba_indexmodel:2", DATA, "op createtable", "child iba_indexmodelcreatetable",
                "set number \"im_other\"", "click btnok", "set name \"\"", "click btnok");
        assertTrue(out.contains("数据表编码“im_other”已被使用。"));
        assertTrue(out.contains("tip: 表名称长度需要小于19，请重新输入。"));
        assertFalse(out.contains("save iba_indexmodel"));
        assertFalse(out.contains("[iba_indexmodelcreatetable] close"));
    }
}
