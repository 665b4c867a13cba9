/*
 * Covers dimension vector sync. The configuration form derives field numbers and names from its
 * chosen sources and refuses multi-source or unsupported saves. The list syncs one configuration
 * at a time and refuses a second start while one runs. The log list and detail form show per-item
 * results. The second test keeps a JobRun instance and then queries the synlog table directly, so
 * the stored log is checked apart from the transcript.
 */
package kd.macc.iba.system;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.JobRun;

class DimensionSyncTest {

    @Test
    void configurationTracksItsSourceAndRefusesUnsupportedSaves() {
        // Saves are tried with two base sources, then with bd_customer, bd_material and
        // bd_supplier one at a time, then with two assistant sources. The two multi-source saves
        // give their tips, one single source is refused as unsupported, and bd_material is saved.
        String out = JobRun.run("iba_dim_vector_config", "/system/dimsyn.json", "set fieldtype \"Basedata\"",
                "set dimensionsource [\"bd_material\",\"bd_customer\"]", "f7 dimensionsource", "op save",
                "set dimensionsource [\"bd_customer\"]", "op save", "set dimensionsource [\"bd_material\"]", "op save",
                "set dimensionsource [\"bd_supplier\"]", "op save", "set fieldtype \"Assistant\"", "set assistantsource [500,501]", "op save");
        assertTrue(out.contains("value fieldnumber = bd_material,bd_customer"));
        assertTrue(out.contains("value fieldproperty = Material,Customer"));
        assertTrue(out.contains("showForm form=bos_listf7") && out.contains("multiSelect=false"));
        assertTrue(out.contains("tip: 维度来源只能选1个。"));
        assertTrue(out.contains("tip: 不支持同步该基础资料。"));
        assertTrue(out.contains("save iba_dim_vector_config") && out.contains("fieldnumber=bd_material"));
        // bd_supplier has no metadata file: its rows carry modifytime
        assertTrue(out.contains("fieldnumber=bd_supplier vectorid"), out);
        assertTrue(out.contains("value dimensionsource = []"));
        assertTrue(out.contains("tip: 辅助资料来源只能选1个。"));
    }

    @Test
    void listSyncsOneConfigurationIntoItsKnowledgeSchema() throws Exception {
        // Two rows give the single-row tip, and starting row 1 again while it syncs is refused.
        // querysynlog then opens configuration 2's logs, delete removes it, and delete_vector on
        // row 1 drops its vector store.
        JobRun run = new JobRun("/system/dimsyn.json").start("bos_list", "param billFormId \"iba_dim_vector_config\"",
                "rows 1,2", "op synvector", "rows 1", "op synvector", "rows 2", "op synvector", "op querysynlog", "op delete", "rows 1", "op delete_vector");
        String out = run.output();
        assertTrue(out.contains("tip: 只能选择单行操作。"));
        assertTrue(out.contains("success: 维度信息开始同步。"));
        assertTrue(out.contains("tip: 维度配置同步中，请稍后再试。"));
        assertTrue(out.contains("billForm=iba_dim_vector_synlog filter=[dimensionid = 2]"));
        assertTrue(out.contains("success: 成功删除向量库。"));
        assertTrue(out.contains("dimensionid=2") && out.contains("synstatus=B") && out.contains("delete iba_dim_vector_config id=2"));
        // Excluding log 21 finds the log this run wrote for configuration 1, which must count two
        // synced items, 601 and 602.
        DynamicObject log = QueryServiceHelper.queryOne("iba_dim_vector_synlog", "synnum,billsuccess_tag,synstatus",
                new QFilter[]{new QFilter("dimensionid", "=", "1"), new QFilter("id", "!=", 21L)});
        assertTrue(log.getInt("synnum") == 2 && "601,602".equals(log.getString("billsuccess_tag")), String.valueOf(log));
    }

    @Test
    void logListOpensTheDetailOfTheSelectedLog() {
        String out = JobRun.run("bos_list", "/system/dimsyn.json", "param billFormId \"iba_dim_vector_synlog\"",
                "rows 21", "op syndetail", "child iba_dimsynlogdetail", "show");
        assertTrue(out.contains("showForm form=iba_dimsynlogdetail showType=Modal status=ADDNEW params={dimlogid=21}"));
        assertTrue(out.contains("synnumber=M01, synname=Steel, synstatus=1"));
        assertTrue(out.contains("synnumber=M02, synname=Copper, synstatus=0"));
    }

    @Test
    void detailListsAssistantDataSuccessesBeforeFailures() {
        // Log 20 holds assistant data, and its rows list the success (status 1) before the failure
        // (status 0).
        String out = JobRun.run("iba_dimsynlogdetail", "/system/dimsyn.json", "param dimlogid 20", "show");
        assertTrue(out.contains("[entryentity{id=0, seq=0, synnumber=R01, synname=North, synstatus=1}, "
                + "entryentity{id=0, seq=0, synnumber=R02, synname=South, synstatus=0}]"));
    }
}
