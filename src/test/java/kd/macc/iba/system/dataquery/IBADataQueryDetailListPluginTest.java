/*
 * Tests the detail list shown by the data query detail form, using a helper that wraps each test's
 * parameters with the model, the summary row and a final showResult call.
 */
package kd.macc.iba.system.dataquery;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class IBADataQueryDetailListPluginTest {

    /**
     * Puts the model and summary params first, the given params next and the showResult call last;
     * e.g. query("param shownumber true") yields four steps.
     */
    private static String query(String... params) {
        String[] steps = new String[params.length + 3];
        steps[0] = "param analysis_model 1L";
        steps[1] = "param summaryid 901L";
        System.arraycopy(params, 0, steps, 2, params.length);
        steps[steps.length - 1] = "call view showResult";
        return JobRun.run("iba_data_query_d", "/system-sub/dataquery.json", steps);
    }

    @Test
    void summaryRowComesWithTheDetailRowsOfItsDimensions() {
        // With shownumber, org and period gain number columns; the summary row 901 comes first,
        // followed by its detail rows, and the data status column is a link.
        String out = query("param shownumber true");
        assertTrue(out.contains("= columns id:text id; sourceformid:text sourceformid; sourcebillid:text sourcebillid; "
                + "subexeclogid:text subexeclogid; collectstatus:combo Collect status; datastatus:combo Data status; org.number:text Org编码; org.name:text Org; period.number:text Period编码; "
                + "period.name:text Period; amount:decimal Amount;"));
        assertTrue(out.contains("[901, 1, 1, 100, ORG1, Head office, 7, 2026-01, Jan 2026, 150,  , 0, 0]\n"
                + "[912, 0, 1, 100, ORG1, Head office, 7, 2026-01, Jan 2026, 50, iba_risk, 9, 501]\n"
                + "[911, 0, 1, 100, ORG1, Head office, 7, 2026-01, Jan 2026, 100, iba_risk, 1, 500]\n"
                + "[913, 0, 1, 100, ORG1, Head office, 7, 2026-01, Jan 2026, 0, gl_balance, 5, 499]\n"
                + "[915, 0, 2, 100, ORG1, Head office, 7, 2026-01, Jan 2026, 5,  , 0, 0]"));
        assertTrue(out.contains("links datastatus"));
        // the branch's detail row (914) belongs to another summary row
        assertTrue(!out.contains("[914,"));
    }

    @Test
    void sourceOnlyRangeAndCollectionLogNarrowTheDetails() {
        // Without shownumber no number columns are printed. Range "1" drops 915, the only detail
        // row with data status 2, and with log 501 given, 912, the one detail row carrying that
        // log, is absent too.
        String out = query("param datarange \"1\"", "param subexeclogid 501L");
        assertTrue(out.contains("[id, collectstatus, datastatus, org, org.name, period, period.name, amount, sourceformid, sourcebillid, subexeclogid]\n"
                + "[901, 1, 1, 100, Head office, 7, Jan 2026, 150,  , 0, 0]\n"
                + "[911, 0, 1, 100, Head office, 7, Jan 2026, 100, iba_risk, 1, 500]\n"
                + "[913, 0, 1, 100, Head office, 7, Jan 2026, 0, gl_balance, 5, 499]\n"));
        assertTrue(!out.contains("[912,") && !out.contains("[915,"));
    }
}
