/*
 * Drives the diagram display form and its dimension filter form through custom events on
 * diagramsap. The checks are chart switching, sorted and exported rows, dimension filtering, and
 * the composed index detail, lineage and value-tree queries. Pie shares and exported shares are
 * each row's value over the total of the rows that have one. A missing diagram id is answered with
 * an error tip instead of data.
 */
package kd.macc.iba.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class DiagramsDisplayTest {

    /**
     * Runs the display form on the diagram data resource with the given steps and returns its log.
     */
    private static String display(String... steps) {
        return JobRun.run("iba_diagrams_display", "/formplugin/diagrams.json", steps);
    }

    /**
     * Runs the dimension filter form on the same data resource.
     */
    private static String dimensionFilter(String... steps) {
        return JobRun.run("iba_diagrams_dimfilter", "/formplugin/diagrams.json", steps);
    }

    @Test
    void switchRedrawsTheStoredDiagramAsTheAskedChart() {
        // The first switch passes the types list and the second omits it, while the stored D1 is
        // redrawn as pie and then as bar.
        String out = display("custom diagramsap switch.pie {\"number\":\"D1\",\"types\":[\"table\",\"pie\"]}",
                "custom diagramsap switch.bar {\"number\":\"D1\"}");
        assertTrue(out.contains("invoke diagramsap.switch.pie [[{\"id\":\"D1\",\"indexId\":\"IDX1\",\"title\":\"Revenue\",\"type\":\"pie\""), out);
        // Values 12 and 3 total 15, so the shares are 80.00% and 20.00%.
        assertTrue(out.contains("\"data\":[{\"name\":\"P1\",\"value\":12.00,\"rate\":\"80.00%\"},{\"name\":\"P1\",\"value\":3.00,\"rate\":\"20.00%\"}]}]},\"types\":[\"table\",\"pie\"]}]]"), out);
        assertTrue(out.contains("invoke diagramsap.switch.bar [[{\"id\":\"D1\",\"indexId\":\"IDX1\",\"title\":\"Revenue\",\"type\":\"bar\""), out);
        // D9 has no stored data, so switching is refused.
        assertTrue(display("custom diagramsap switch.line {\"number\":\"D9\"}").contains("error: 当前数据不存在，无法切换图表。"));
    }

    @Test
    void pieSharesLeaveOutTheNegativeRowsItDoesNotDraw() {
        // D4's negative rows are not drawn, and they are left out of the total too, so 12 and 3
        // still give 80% and 20%.
        String out = display("custom diagramsap switch.pie {\"number\":\"D4\"}");
        assertTrue(out.contains("\"data\":[{\"name\":\"P1\",\"value\":12.00,\"rate\":\"80.00%\"},{\"name\":\"P3\",\"value\":3.00,\"rate\":\"20.00%\"}]"), out);
    }

    @Test
    void renderSortsTheRowsWithEmptyValuesLastAndExportsThem() {
        // The first event sorts D1 ascending and the second exports it.
        String out = display("custom diagramsap render.diagram.sort {\"append\":{\"id\":\"D1\",\"indexId\":\"IDX1\",\"sort\":[{\"sort\":\"asc\"}]}}",
                "custom diagramsap render.diagram.download {\"append\":{\"id\":\"D1\",\"indexId\":\"IDX1\"}}");
        assertTrue(out.contains("{\"key\":\"expand!@#.value\",\"title\":\"Revenue\",\"sort\":\"asc\"}"), out);
        // Ascending order puts 3.00 before 12.00.
        assertTrue(out.contains("\"product\":\"P1\",\"expand!@#.value\":\"3.00\",\"expand!@#.rate\":\"20.00%\"},"
                + "{\"orgnazition\":\"Org A\",\"period\":\"2024-06\",\"product\":\"P1\",\"expand!@#.value\":\"12.00\""), out);
        // P2, whose value is empty, sorts last with an empty string.
        assertTrue(out.contains("\"product\":\"P2\",\"expand!@#.value\":\"\""), out);
        assertTrue(out.contains("invoke diagramsap.render.diagram.download [{id=D1, url=file:"), out);
        assertTrue(out.contains("IDX1%E6%98%8E%E7%BB%86.xlsx"), out);
        // D2 has no data, so the download is refused.
        assertTrue(display("custom diagramsap render.diagram.download {\"append\":{\"id\":\"D2\",\"indexId\":\"IDX2\"}}").contains("error: 当前数据不存在，无法下载数据。"));
    }

    @Test
    void dimensionsAreListedAndTheFilteredRowsRedrawnInOrder() {
        // The filter keeps org A01 and sorts descending, so only Org A's row for P1 remains and
        // A01 is marked as selected among the options.
        String out = dimensionFilter("custom diagramsap dimension.diagram.init {\"append\":{\"id\":\"D1\"}}",
                "custom diagramsap dimension.diagram.filter {\"append\":{\"id\":\"D1\",\"type\":\"table\",\"types\":[\"table\"],\"sort\":[{\"sort\":\"desc\"}]},"
                        + "\"filters\":[{\"param\":{\"dimId\":\"1\",\"dimNumber\":\"org\"},\"selectedValues\":[{\"value\":\"A01\"}]}]}");
        assertTrue(out.contains("[{\"statisticsDimension\":[\"org\"],\"dimensions\":[{\"dimName\":\"Org\",\"dimNumber\":\"org\"},"), out);
        assertTrue(out.contains("\"data\":[{\"orgnazition\":\"Org A\",\"period\":\"2024-06\",\"product\":\"P1\",\"expand!@#.value\":\"12.00\""), out);
        assertTrue(!out.contains("Org B\",\"period\":\"2024-06\",\"product\":\"P1\",\"expand"), out);
        assertTrue(out.contains("{\"key\":\"expand!@#.value\",\"title\":\"Revenue\",\"sort\":\"desc\"}"), out);
        assertTrue(out.contains("\"selectedValues\":[{\"value\":\"A01\"}],\"options\":[{\"label\":\"Org A\",\"value\":\"A01\"},{\"label\":\"Org B\",\"value\":\"A02\"}]"), out);
        // D3 has no dimensions, so init reports an error.
        assertTrue(dimensionFilter("custom diagramsap dimension.diagram.init {\"append\":{\"id\":\"D3\"}}").contains("error: 当前数据不存在维度。"));
    }

    @Test
    void dimensionExportWritesOnlyTheFilteredRowsWithTheirShare() throws Exception {
        // Keeps only product P1 for both the export and the sort that follow.
        String filter = ",\"filters\":[{\"param\":{\"dimNumber\":\"product\"},\"selectedValues\":[{\"value\":\"P1\"}]}]}";
        String out = dimensionFilter("custom diagramsap render.diagram.download {\"append\":{\"id\":\"D1\",\"indexId\":\"IDX1\"}" + filter,
                "custom diagramsap render.diagram.sort {\"append\":{\"id\":\"D1\",\"sort\":[{\"sort\":\"asc\"}]}" + filter,
                "custom diagramsap render.diagram.sort {\"append\":{\"id\":\"D1\"},\"filters\":[{\"param\":{\"dimNumber\":\"org\"},\"selectedValues\":[{\"value\":\"Z\"}]}]}");
        assertTrue(out.contains("download file:"), out);
        // Adding 9 skips the word download and its space, so the substring runs from file: up to
        // the query string and can be opened as a URL.
        try (org.apache.poi.ss.usermodel.Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(
                new java.net.URL(out.substring(out.indexOf("download file:") + 9, out.indexOf("?id="))).openStream())) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheetAt(0);
            // The last row index 2 means a header row plus the two filtered rows; column 4 holds
            // the share.
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("占比", sheet.getRow(0).getCell(4).getStringCellValue());
            assertEquals("80.00%", sheet.getRow(1).getCell(4).getStringCellValue());
            assertEquals("20.00%", sheet.getRow(2).getCell(4).getStringCellValue());
        }
        assertTrue(out.contains("\"expand!@#.rate\":\"20.00%\"},{\"orgnazition\":\"Org A\",\"period\":\"2024-06\",\"product\":\"P1\",\"expand!@#.value\":\"12.00\",\"expand!@#.rate\":\"80.00%\"}]}}]"), out);
        // The third step filters org Z, which matches no row, so the sort is refused.
        assertTrue(out.contains("error: 当前数据不存在，无法排序。"), out);
    }

    @Test
    void dimensionExportSharesTheTotalOfTheRowsWithAValue() throws Exception {
        // Without filters the export still gives the same two shares, because only rows with a
        // value count towards the total.
        String out = dimensionFilter("custom diagramsap render.diagram.download {\"append\":{\"id\":\"D1\",\"indexId\":\"IDX1\"}}");
        try (org.apache.poi.ss.usermodel.Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(
                new java.net.URL(out.substring(out.indexOf("download file:") + 9, out.indexOf("?id="))).openStream())) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheetAt(0);
            assertEquals("80.00%", sheet.getRow(1).getCell(4).getStringCellValue());
            assertEquals("20.00%", sheet.getRow(2).getCell(4).getStringCellValue());
        }
    }

    @Test
    void composeQueriesAndDownloadsTheIndexDetailLineageAndValueTree() {
        // The first query filters org by 100 and ORG2, then the lineage is queried for index 33 on
        // one row and both downloads run. The value tree for VT1 follows, and the last query's
        // empty params cannot be parsed.
        String out = display("custom diagramsap compose.queryIndexDetail {\"params\":{\"fasIndexId\":31,\"periodId\":1},"
                        + "\"filters\":[{\"param\":{\"dimNumber\":\"org\"},\"type\":\"statistic_dim\",\"selectedValues\":[{\"value\":\"100\"},{\"value\":\"ORG2\"}]}],\"append\":{\"id\":\"D1\"}}",
                "custom diagramsap compose.queryIndexSource {\"params\":{\"fasIndexId\":33},\"append\":{\"id\":\"D1\",\"currentRow\":{\"org\":\"100\",\"period\":\"1\",\"a.b\":1}}}",
                "custom diagramsap compose.downloadIndexSource {\"params\":{\"fasIndexId\":33,\"dimFilters\":{\"org\":[\"101\"]}},\"append\":{\"id\":\"D1\"}}",
                "custom diagramsap compose.downloadIndexDetail {\"params\":{\"fasIndexId\":31},\"append\":{\"id\":\"D1\"}}",
                "custom diagramsap compose.queryValueTreeData {\"params\":{\"periodId\":1,\"filters\":[{\"param\":{\"dimNumber\":\"org\",\"dimId\":\"11\"}},"
                        + "{\"param\":{\"dimNumber\":\"index_tree_number\"}}]},\"filters\":[{\"param\":{\"dimNumber\":\"org\"},\"selectedValues\":[{\"value\":\"101\"}]},"
                        + "{\"param\":{\"dimNumber\":\"index_tree_number\"},\"selectedValues\":[{\"value\":\"VT1\"}]}],\"append\":{\"id\":\"D1\"}}",
                "custom diagramsap compose.queryIndexDetail {\"params\":{}}");
        // Values 10 and 30 total 40, giving 25.00% and 75.00%.
        assertTrue(out.contains("data=[{org=Head office, period=2024-06, value=10, rate=25.00%}, {org=Branch, period=2024-06, value=30, rate=75.00%}]"), out);
        // Index 33, Gross profit, is the composite root at level 0, with index 31 as a child at
        // level 1.
        assertTrue(out.contains("{level=0, id=33, parentId=null, number=GP, name=Gross profit, composite=true, value=6, children=[{level=1, id=31"), out);
        assertTrue(out.contains("invoke diagramsap.compose.downloadIndexSource [{id=D1, url=file:"), out);
        assertTrue(out.contains("Gross%20profit%E6%8C%87%E6%A0%87%E8%A1%80%E7%BC%98%E6%98%8E%E7%BB%86.xlsx"), out);
        assertTrue(out.contains("invoke diagramsap.compose.downloadIndexDetail [{id=D1, url=file:"), out);
        // Node 33 equals node 31 minus node 32, so 30.00 minus 6.00 gives 24.00.
        assertTrue(out.contains("\"treeData\":[{\"children\":[{\"id\":\"31\",\"value\":\"30.00\"},{\"type\":\"operator\",\"value\":\"-\"},"
                + "{\"id\":\"32\",\"value\":\"6.00\"}],\"id\":\"33\",\"value\":\"24.00\"}]"), out);
        assertTrue(out.contains("error: 解析“查询维度构成明细参数”失败。"), out);
    }
}
