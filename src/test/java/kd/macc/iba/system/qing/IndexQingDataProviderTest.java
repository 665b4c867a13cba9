package kd.macc.iba.system.qing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class IndexQingDataProviderTest {

    @Test
    void lightAnalysisOfTheTrialServesTheCalculatedRows() {
        String out = JobRun.run("iba_fasindex_testcalc", "/system-sub/indextest.json", "param fasindex 71L",
                "param useOrgId \"100\"", "set comparisontypes \",00,\"", "op baritemapqing", "child iba_fasindex_qing", "qing");
        assertTrue(out.contains("showForm form=iba_fasindex_qing showType=MainNewTabPage status=ADDNEW caption=指标轻分析"));
        assertTrue(out.contains("meta: {\"columns\":[{\"entity\":\"bos_org\",\"fieldType\":4,\"key\":\"org\""));
        assertTrue(out.contains("{\"fieldType\":3,\"key\":\"_comparison_00\",\"name\":{\"zh_CN\":\"Sales\"}}"));
        assertTrue(out.contains("data: {\"dataindex\":{\"org\":0,\"period\":1,\"_comparison_00\":2},\"rows\":[[100,7,150],[101,7,30],[100,8,90]]}"));
    }

    @Test
    void theOrgDimensionMustBeAmongTheSettings() {
        String out = JobRun.run("iba_fasindex_testcalc", "/system-sub/indextest.json", "param fasindex 71L",
                "set comparisontypes \",00,\"", "delrow entryentityparams 0", "op baritemapqing");
        assertTrue(out.contains("tip: 进入轻分析要求维度设置添加维度“Org”。"), out);
    }
}
