/*
 * Drives the data service form, its field, filter and value dialogs, its list, and the preview
 * report through scripted steps. Form records 11 to 17 cover model tables, base-data dimensions,
 * filters and index sources. A preview opens iba_dataservicepreview as a child, whose view is
 * refreshed before its result is read.
 */
package kd.macc.iba.dataservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class DataServiceTest {

    private static final String DATA = "/dataservice/dataservice.json";

    @Test
    void editPreviewCountsTheGroupedRowsAndTheReportShowsThemSorted() {
        // Record 11 groups its rows into two, so the preview reports two rows while only the first
        // ten would show; the result lists East 150 before West 70.
        String out = JobRun.run("iba_dataservice:11", DATA, "op preview", "child iba_dataservicepreview",
                "call view refresh", "call view getResult");
        assertTrue(out.contains("value textfield = 总共2行数据，仅预览前10行。"));
        assertTrue(out.contains("= [region, amount, field_trace]\n[East, 150, 追溯]\n[West, 70, 追溯]"));
        // the model table's base-data dimension reads its names
        assertTrue(JobRun.run("iba_dataservice:16", DATA, "op preview", "child iba_dataservicepreview", "call view refresh",
                "call view getResult").contains("= [org.name, amount, org, field_trace]\n[Head office, 30, 100, 追溯]"));
    }

    @Test
    void editDataSearchNeedsASavedPageAndSwitchingTheSourceAsksFirst() {
        // Changing name marks the page dirty, so datasearch is refused until saved; answering No
        // to the source switch puts datasource back to 0, and choosing region again for a group
        // row is refused.
        String out = JobRun.run("iba_dataservice:11", DATA, "set name \"x\"", "op datasearch",
                "set datasource \"2\"", "answer No", "set groupfield#1 \"region\"");
        assertTrue(out.contains("tip: 页面配置有改动，请先保存数据服务。"));
        assertTrue(out.contains("confirm[datasource] YesNo: 切换“数据来源”将清空当前配置，请确认是否切换。"));
        assertTrue(out.contains("value datasource = 0"));
        assertTrue(out.contains("tip: 该字段不可重复选择。"));
    }

    @Test
    void fieldPickerFillsTheRowAndUsedFieldsStay() {
        // The field picker is opened on new row 2, and btnok is clicked once with nothing checked
        // to get the tip. Clearing row 0's field is undone because the group tab uses it, and
        // deleting row 1 is cancelled.
        String out = JobRun.run("iba_dataservice:11", DATA, "addrow entry_field", "selectrow entry_field 2", "click fieldname",
                "child iba_fieldselect", "click btnok", "set check#0 true", "click btnok", "back", "selectrow entry_field 0", "set fieldname#0 null",
                "selectrow entry_field 1", "op deleteentry");
        // The picker gets the fields already chosen, amount and region, so they can stay checked,
        // plus the row count 3 after the added row.
        assertTrue(out.contains("params={modelId=1, dataSource=0, currentField=, selectfields=[amount, region], rowcount=3}"));
        assertTrue(out.contains("tip: 请选择字段。"));
        assertTrue(out.contains("value fieldnumber#2 = product"));
        assertTrue(out.contains("setComboItems sortfield [region=Region, amount=Amount, product=Product]"));
        assertTrue(out.contains("tip: 该字段被“分组”页签使用，请先删除该页签中的数据。\n[iba_dataservice] value fieldname#0 = Region"));
        assertTrue(out.contains("operation deleteentry cancelled"));
    }

    @Test
    void aBlankGroupRowDoesNotHoldBackTheFieldPickedIntoABlankRow() {
        // An empty group row added first must not block the picked field; row 2 still receives
        // product.
        String out = JobRun.run("iba_dataservice:11", DATA, "addrow entry_group", "addrow entry_field", "selectrow entry_field 2",
                "click fieldname", "child iba_fieldselect", "set check#0 true", "click btnok");
        assertTrue(out.contains("value fieldnumber#2 = product"));
    }

    @Test
    void aPickedBaseDataDimensionPreviewsItsMemberNames() {
        // Record 17 picks a base-data dimension into row 1, which stores it as org.name; after a
        // save, the preview columns list amount and org.name with their types, and the row shows
        // the name beside the id 100.
        String out = JobRun.run("iba_dataservice:17", DATA, "addrow entry_field", "selectrow entry_field 1", "click fieldname",
                "child iba_fieldselect", "set check#0 true", "click btnok", "back", "op save", "op preview",
                "child iba_dataservicepreview", "call view refresh", "call view showResult");
        assertTrue(out.contains("value fieldnumber#1 = org.name"));
        assertTrue(out.contains("= columns amount:decimal Amount; org.name:text Org;") && out.contains("[30, Head office, 100, 追溯]"));
    }

    @Test
    void listDataSearchRunsOneServiceWithATable() {
        // Two selected rows refuse datasearch, record 12 refuses because its model is missing, and
        // record 11 opens the preview with its grouped rows.
        String out = JobRun.run("iba_dataservice_list", DATA, "rows 11,12", "op datasearch", "rows 12", "op datasearch",
                "rows 11", "op datasearch", "child iba_dataservicepreview", "call view refresh", "call view getResult");
        assertTrue(out.contains("tip: 仅支持查询单一数据服务。"));
        assertTrue(out.contains("tip: 数据服务的分析模型/指标模型不存在。"));
        assertTrue(out.contains("[East, 150, 追溯]\n[West, 70, 追溯]"));
    }

    @Test
    void filterRowsTakeTheirValuesFromTheDialogs() {
        // Each filter row opens its own dialog: the text dialog refuses an empty value, then
        // stores vip; the date dialog refuses a start later than the end, then stores both dates
        // joined by a comma and shows them joined by a tilde.
        String out = JobRun.run("iba_dataservice:13", DATA, "selectrow entry_filter 1", "click valuetext",
                "child iba_fasdialoginputtext", "click btnok", "set textfield \"vip\"", "click btnok", "back",
                "selectrow entry_filter 2", "click valuetext", "child iba_fasdialogdaterange", "set startdate \"2024-03-31\"",
                "set enddate \"2024-01-01\"", "click btnok", "set enddate \"2024-06-30\"", "click btnok");
        assertTrue(out.contains("tip: 请输入值。"));
        assertTrue(out.contains("value valueids_tag#1 = vip"));
        assertTrue(out.contains("tip: 开始日期不能晚于结束日期。"));
        assertTrue(out.contains("value valueids_tag#2 = 2024-03-31,2024-06-30"));
        assertTrue(out.contains("value valuetext#2 = 2024-03-31 ~ 2024-06-30"));
    }

    @Test
    void indexSourceNeedsItsMatchingVariableAndThenCalculatesTheIndex() {
        // Record 14 takes its data from an index. Preview is refused while the Org filter is
        // empty, and the match-variable dialog refuses btnok until currentorg is set. Once the
        // variable is set, the preview returns one row with org 100 and value 42.
        String out = JobRun.run("iba_dataservice:14", DATA, "op preview", "selectrow entry_filter 0", "click valuetext",
                "child iba_fasdialogmatchvariable", "click btnok", "set variable \"currentorg\"", "click btnok", "back",
                "op preview", "child iba_dataservicepreview", "call view refresh", "call view getResult");
        assertTrue(out.contains("tip: 维度“Org”的取值不能为空。"));
        assertTrue(out.contains("tip: 请选择匹配变量。"));
        assertTrue(out.contains("value valuetext#0 = 当前组织"));
        assertTrue(out.contains("value textfield = 总共1行数据，仅预览前10行。"));
        assertTrue(out.contains("= [org, _comparison_00]\n[100, 42]"));
        // Record 15 is refused earlier, because Org is a required dimension with no filter row.
        assertTrue(JobRun.run("iba_dataservice:15", DATA, "op preview").contains("tip: 维度“Org”为必填维度，请在“过滤”页签设置其取值。"));
    }

    @Test
    void previewWithoutTheQueryShowsNothing() {
        // Opened on its own without a query, the preview report's getResult yields null.
        String out = JobRun.run("iba_dataservicepreview", DATA, "call view refresh", "call view getResult");
        assertTrue(out.contains("query kd.macc.iba.dataservice.FAFDataServicePreviewListPlugin\n> call view getResult\n= null\n"));
    }
}
