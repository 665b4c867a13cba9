/*
 * Tests the diagnosis sidebar forms. The overall analysis card rounds scores, splits the rank and
 * picks the change label and arrow. The profit sidebar shows messages cached under a key. The
 * index-clear sidebar replays saved history, stores each confirmation and sends the answers to the
 * chat.
 */
package kd.macc.iba.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class DiagnosisSidebarTest {

    /**
     * The card holds a score, an industry rank, a month change, and two dimensions, the second of
     * which has empty values.
     */
    private static final String CARD = "param params \"{\\\"orgnazition\\\":\\\"Org A\\\",\\\"period\\\":\\\"2024-06\\\","
            + "\\\"industry\\\":\\\"Retail\\\",\\\"comWeightedScore\\\":\\\"85.456\\\",\\\"comWeightedScoreIndustryRank\\\":\\\"3/20\\\","
            + "\\\"comWeightedScoreMonthChange\\\":\\\"-1.234\\\",\\\"dimension\\\":[{\\\"label\\\":\\\"Growth\\\",\\\"value\\\":\\\"80.125\\\","
            + "\\\"lastValue\\\":\\\"78\\\"},{\\\"label\\\":\\\"Risk\\\",\\\"value\\\":\\\"\\\",\\\"lastValue\\\":\\\"\\\"}]}\"";

    @Test
    void overallAnalysisFillsTheCardAndTheDimensionChart() {
        String out = JobRun.run("iba_agentoverall", "/formplugin/analysis.json", CARD);
        // The score 85.456 is shown to two decimals as 85.46.
        assertTrue(out.contains("setText point 85.46"), out);
        // The rank 3/20 is split into its number 3 and the rest, /20.
        assertTrue(out.contains("setText rankpre 3\n[iba_agentoverall] setText ranksuf /20"), out);
        assertTrue(out.contains("setText yearormonth 环比"), out);
        // A month change of -1.234 gives the month-on-month label, the absolute value 1.23 and the
        // down arrow.
        assertTrue(out.contains("setText pointyoy 1.23"), out);
        assertTrue(out.contains("visible [pointdown]=true"), out);
        // Dimension values are rounded to two places, so 80.125 becomes 80.13 and 78 becomes
        // 78.00, while the empty Risk values become a plain 0.
        assertTrue(out.contains("customControl customcontrolap data {\"xAxis\":[\"Growth\",\"Risk\"],\"lastData\":[\"78.00\",\"0\"],"
                + "\"type\":\"3\",\"series\":[\"80.13\",\"0\"],\"legend\":[\"本期得分\",\"上期得分\"]"), out);
    }

    @Test
    void overallAnalysisWithoutIndustryRankOrDimensionsShowsTheTipAndHidesTheChart() {
        // No industry rank and an empty dimension list, with a year change instead of a month
        // change.
        String out = JobRun.run("iba_agentoverall", "/formplugin/analysis.json",
                "param params \"{\\\"orgnazition\\\":\\\"Org B\\\",\\\"comWeightedScore\\\":\\\"70\\\",\\\"isOnePointCalculation\\\":\\\"1\\\","
                        + "\\\"comWeightedScoreYearChange\\\":\\\"0.004\\\",\\\"dimension\\\":[]}\"");
        assertTrue(out.contains("visible [pointbug]=true"), out);
        assertTrue(out.contains("setText bugtip 由于未维护公司所属行业"), out);
        assertTrue(out.contains("setText yearormonth 同比"), out);
        // The year change 0.004 rounds to 0.00 and the up arrow stays hidden.
        assertTrue(out.contains("setText pointyoy 0.00\n[iba_agentoverall] visible [pointup]=false"), out);
        assertTrue(out.contains("visible [customcontrolap]=false"), out);
        assertFalse(out.contains("customControl customcontrolap"), out);
    }

    @Test
    void profitSidebarShowsTheCachedMessagesAndStaysHiddenWithout() {
        // the assistant's workflow left the messages under p1 (the data file's "caches")
        String out = JobRun.run("iba_profitnrate", "/formplugin/analysis.json", "param key \"p1\"", "param gaiIframeId \"f1\"",
                "param gaiIframeHeight \"300\"");
        assertTrue(out.contains("visible [customcontrolap]=true\n[iba_profitnrate] customControl customcontrolap data "
                + "{\"data\":[{\"role\":\"ai\",\"content\":\"Profit up 5%\"}],\"gaiIframeConfig\":{\"gaiIframeHeight\":\"300\",\"gaiIframeId\":\"f1\"}}"), out);
        // Key p2 has no cached messages, so the custom control gets no data.
        out = JobRun.run("iba_profitnrate", "/formplugin/analysis.json", "param key \"p2\"");
        assertFalse(out.contains("customControl"), out);
    }

    @Test
    void indexClearReplaysTheSavedHistoryAndSendsTheAnswersToTheChat() {
        // Three events are sent for key k1: an index confirm, a dimension-member confirm, and a
        // cancel. The cachekey is semicolon-separated and ends with the question text profit.
        String out = JobRun.run("iba_indexclear", "/formplugin/analysis.json", "param key \"k1\"",
                "custom customcontrolap indicator {\"type\":\"confirm\",\"msg\":[{\"content\":{\"key\":\"k1\",\"cachekey\":\"1;s1;x;r1;profit\",\"items\":[{\"id\":5}]}}]}",
                "custom customcontrolap indicator-query {\"type\":\"confirm\",\"msg\":[{\"content\":{\"key\":\"k1\",\"cachekey\":\"1;s1;x;r1;profit\",\"items\":[{\"dimNumber\":\"org\",\"value\":\"A\",\"memberId\":\"7\"}]}}]}",
                "custom customcontrolap indicator {\"type\":\"cancel\",\"msg\":[{\"content\":{\"key\":\"k1\",\"cachekey\":\"2;s1;x;r1;profit\"}}]}");
        assertTrue(out.contains("customControl customcontrolap data {\"data\":[{\"role\":\"ai\",\"content\":{\"cachekey\":\"1;s1;x;r1;profit\",\"items\":[{\"id\":5}],\"key\":\"k1\"}}]"), out);
        assertTrue(out.contains("save iba_sidebar_cache id=1 number=k1 historyjson_tag=[{\"content\":{\"cachekey\":\"1;s1;x;r1;profit\",\"items\":[{\"id\":5}]"), out);
        // The confirm is forwarded with profit as the input and the chosen items as a JSON string.
        assertTrue(out.contains("content={\"input\":\"profit\",\"params\":{\"confirm\":\"ok\",\"indexParam\":\"[{\\\"id\\\":5}]\"}}"), out);
        assertTrue(out.contains("\"paramConfirm\":\"[{\\\"dimNumber\\\":\\\"org\\\",\\\"matched\\\":true"), out);
        // The cancel event sends a cancel confirm with its message.
        assertTrue(out.contains("\"confirm\":\"cancel\",\"cancelmsg\":\"您已选择取消本次分析。"), out);
    }
}
