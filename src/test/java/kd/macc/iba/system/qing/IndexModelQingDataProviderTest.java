package kd.macc.iba.system.qing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import runner.Runner;

class IndexModelQingDataProviderTest {

    /** The Qing page of the index model report, opened with the report's query of the periods given. */
    private static String qing(Long... periods) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Runner runner = new Runner(new PrintStream(printed, true, "UTF-8"));
        try (InputStream in = IndexModelQingDataProviderTest.class.getResourceAsStream("/system-sub/indexmodelqing.json")) {
            runner.loadData(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
        ReportQueryParam query = new ReportQueryParam();
        query.getFilter().addFilterItem("system", BusinessDataServiceHelper.loadSingle(1L, "iba_anasystemsetting"));
        query.getFilter().addFilterItem("indexmodel", BusinessDataServiceHelper.loadSingle(1L, "iba_indexmodel"));
        DynamicObjectCollection picked = new DynamicObjectCollection();
        for (Long period : periods) {
            picked.add(BusinessDataServiceHelper.loadSingle(period, "bd_period"));
        }
        query.getFilter().addFilterItem("period", picked);
        runner.start("qing:kd.macc.iba.system.qing.IndexModelQingDataProvider:iba_indexmodelrptqing",
                Collections.singletonList("param queryParam " + JSON.toJSONString(SerializationUtils.serializeToBase64(query))));
        return printed.toString("UTF-8");
    }

    @Test
    void reportColumnsBecomeQingFieldsAndRowsComeOutOfTheQueryOfThePeriods() throws Exception {
        String out = qing(1L);
        assertTrue(out.contains("{\"fieldType\":4,\"key\":\"org.name\",\"name\":{\"zh_CN\":\"Org.name\"}}"));
        assertTrue(out.contains("{\"fieldType\":3,\"key\":\"index_value\",\"name\":{\"zh_CN\":\"指标值\"}}"));
        assertTrue(out.contains("\"rows\":[[\"ORG1\",\"Head office\",\"202601\",\"2026-01\",\"P1\",801,31,\"Revenue\",\"原值\",1.5],"
                + "[\"ORG2\",\"Branch\",\"202601\",\"2026-01\",\"P2\",802,31,\"Revenue\",\"原值\",20]]"));
        assertTrue(qing(2L).contains("\"rows\":[[\"ORG1\",\"Head office\",\"202602\",\"2026-02\",\"P1\",803,31,\"Revenue\",\"原值\",300]]"));
    }
}
