/*
 * Checks that the join-table trial report refuses configurations it cannot run. It puts a JSON DTO
 * into the custom params of a report query and reads the message of the `KDBizException` that
 * query throws. Each case gets one check further than the one before it.
 */
package kd.macc.iba.system.getmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.macc.iba.JobRun;

class JoinTableQueryTestRptListPluginTest {

    private static String query(String dtoJson) {
        // The list form is run over the data file first so the query sees that data loaded; its
        // output is not used.
        JobRun.run("iba_getvaluemodel_list", "/system-sub/getmodel.json");
        ReportQueryParam param = new ReportQueryParam();
        param.getCustomParam().put("JoinTableDTO", dtoJson);
        return assertThrows(KDBizException.class, () -> new JoinTableQueryTestRptListPlugin().query(param, null)).getMessage();
    }

    @Test
    void trialQueryRefusesAConfigurationItCannotRun() {
        assertEquals("取数配置为空", query(null));
        assertEquals("请先选择“来源单据”", query("{\"sourcebill\":[]}"));
        // Two source bills and a measure row are given but no join relation, so this case passes
        // the null and empty-source checks and stops at the missing-relation one.
        assertEquals("请先定义“拼接关系”", query("{\"sourcebill\":[\"iba_srcsale\",\"iba_srcreceipt\"],"
                + "\"rowMetaMap\":{\"entryentitymeasure\":[\"measure.id\",\"measuremapbill.id\",\"measuremapbillfield\",\"measuremapbillfieldv\"]},"
                + "\"datasMap\":{\"entryentitymeasure\":[[21,\"iba_srcsale\",\"Amount\",\"amount\"]]}}"));
    }
}
