/*
 * Checks the index-model report over data written by a sync run. It covers the columns and rows
 * built from synced values, and the drill from a value cell to the data query. It also checks the
 * filter fields required for period-based and date-range models, and the F7 filters applied by the
 * filter panel and filter grid. Last, it opens the report with an event parameter that fills the
 * filter and runs the search.
 */
package kd.macc.iba.system.imodel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class IndexModelReportTest {

    private static final String DATA = "/system-model/indexmodel.json";

    @Test
    void syncedDataShowsInReportAndValueDrillsToDataQuery() {
        // The sync for org 100 and period 1 of model 1 runs and is ticked before the report opens,
        // so the report reads freshly written rows.
        String out = JobRun.run("iba_indexmodelsyncdata", DATA, "set system 1", "set indexmodel 1", "set org [100]",
                "set period [1]", "op execute", "call progressbarap tick", "click btnviewdata", "child iba_indexmodelrpt",
                "call reportfilterap search", "call view showResult", "call reportlistap clickLink \"index_value\" 1");
        // Model 1 is period based, so the period and org filters show.
        assertTrue(out.contains("visible [period, org]=true"));
        assertTrue(out.contains("filterGrid filtergridap columns [product, index_pk, index_pk.number, index_pk.name, index_valuetype]"));
        assertTrue(out.contains("columns org.number:text Org.number; org.name:text Org.name; period.number:text Period.number;"));
        assertTrue(out.contains("[ORG1, Head office, 202601, 2026-01, P1, "));
        // P1 is 10 + 7 = 17.00 and P2 is 5.00, as written by the sync.
        assertTrue(out.contains(", 31, Revenue, 00, 17.00]"));
        assertTrue(out.contains(", 31, Revenue, 00, 5.00]"));
        assertTrue(out.contains("links index_value"));
        assertTrue(out.contains("filterable org_number org_name period_number"));
        // a zero value is shown as #DIV/0!
        assertTrue(out.contains("row 2: index_value=#DIV/0!"));
        assertTrue(out.contains("showForm form=iba_data_query showType=MainNewTabPage"));
        // a date-range model's row drills down too
        out = JobRun.run("iba_indexmodelsyncdata", DATA, "open iba_indexmodelrpt", "set system 1", "set indexmodel 4",
                "set org [100]", "set startdate \"2026-01-01\"", "set enddate \"2026-01-31\"", "call reportfilterap search",
                "call view showResult", "call reportlistap clickLink \"index_value\" 0");
        assertTrue(out.contains("showForm form=iba_data_query showType=MainNewTabPage"), out);
    }

    @Test
    void queryNeedsSystemModelAndThePeriodOfItsType() {
        // In order: search with nothing set, open the org lookup before a model, open org and
        // period lookups and search with model 1 but no org or period, then switch to model 4 and
        // search without dates.
        String out = JobRun.run("iba_indexmodelsyncdata", DATA, "open iba_indexmodelrpt", "call reportfilterap search",
                "f7 org", "set system 1", "set indexmodel 1", "f7 org", "f7 period", "call reportfilterap search",
                "set indexmodel 4", "call reportfilterap search");
        assertTrue(out.contains("tip: 请按要求填写“分析体系”、“分析模型”。"));
        assertTrue(out.contains("tip: 请先选择“分析模型”。"));
        String unspaced = out.replace(" ", "");
        // Spaces are stripped so the filter checks do not depend on how the output spaces the
        // filter text.
        assertTrue(unspaced.contains("billForm=bos_orgfilter=[1=1and(1=1)]"));
        assertTrue(unspaced.contains("billForm=bd_periodfilter=[periodtype=7,1=1and(isadjustperiod=0)]"));
        assertTrue(out.contains("tip: 请按要求填写“会计期间”。"));
        assertTrue(out.contains("visible [daterange, org]=true"));
        assertTrue(out.contains("tip: 请按要求填写“开始日期”、“结束日期”。"));
        // No search passed its checks, so no report query may run.
        assertFalse(out.contains("query kd.macc"));
    }

    @Test
    void filterGridLookupIsLimitedByModel() {
        // `fireBeforeF7Select` is called straight on the grid, once for an index field and once
        // for an org field.
        String out = JobRun.run("iba_indexmodelsyncdata", DATA, "open iba_indexmodelrpt", "set system 1", "set indexmodel 1",
                "call filtergridap fireBeforeF7Select \"index_pk.name\" \"iba_fasindex\"",
                "call filtergridap fireBeforeF7Select \"org.name\" \"bos_org\"");
        // The index lookup is limited to the indexes of model 1, here only 31.
        assertTrue(out.contains("= filterF7 index_pk.name filters=[id in [31]]"));
        assertTrue(out.replace(" ", "").contains("=filterF7org.namefilters=[1=1and(1=1)]"));
    }

    @Test
    void openedWithIndexModelEventParamFillsFilterAndSearches() {
        // After a sync, the parameter carries system, model, org, period and an original filter
        // string with one grid row, product = P2. Then the report opens, shows its result and runs
        // qinganalysis.
        String out = JobRun.run("iba_indexmodelsyncdata", DATA, "set system 1", "set indexmodel 1", "set org [100]",
                "set period [1]", "op execute", "call progressbarap tick",
                "param OpenIndexModelEventParam {\"analysisSystemId\":1,\"indexModelId\":1,\"orgId\":100,\"periodId\":1,"
                        + "\"periodFieldNumber\":\"period\",\"originFilterString\":\"{\\\"filterRow\\\":[{\\\"fieldName\\\":"
                        + "\\\"product\\\",\\\"compareType\\\":\\\"10\\\",\\\"value\\\":[{\\\"value\\\":\\\"P2\\\"}]}]}\"}",
                "open iba_indexmodelrpt", "call view showResult", "op qinganalysis");
        assertTrue(out.contains("filterGrid filtergridap value 1 rows"));
        // the grid's row (product = P2) narrows the org and period of the parameter
        assertTrue(out.contains("[ORG1, Head office, 202601, 2026-01, P2, "));
        assertFalse(out.contains("2026-01, P1, "));
        // qinganalysis opens its own report in a new tab with the query param.
        assertTrue(out.contains("showForm form=iba_indexmodelrptqing showType=MainNewTabPage status=ADDNEW params={queryParam="));
    }
}
