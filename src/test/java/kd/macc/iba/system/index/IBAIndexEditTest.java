/*
 * Tests the index edit form over two data files. The formula dialog translates index codes into
 * bracketed names and returns the formula, its description and the referenced indices. It refuses
 * empty, incomplete or other-system formulas. A self-referencing formula fails only at trial
 * calculation. Import resolves the model within the record's system and turns precision 20 into 0.
 * Lookups need a system. An elementary index gets its aggregation formula from a model dialog and
 * opens the trial report.
 */
package kd.macc.iba.system.index;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class IBAIndexEditTest {

    @Test
    void formulaDialogReturnsTheTranslatedFormulaAndItsIndices() {
        // Index 3 is loaded, and `detailClick` on the formula control opens the calculation dialog
        // as the child form.
        String out = JobRun.run("iba_fasindex:3", "/system-sub/index.json",
                "call formula detailClick {}", "child iba_calculationformula",
                "set fexpression \"(NP-REV)/REV\"", "set desc \"growth\"", "click btnok", "back", "show");
        assertTrue(out.contains("updateControlMetadata flexpanelap {name=公式设置}"));
        // The parent gets the name form of the formula, while the returned data keeps the coded
        // expression.
        assertTrue(out.contains("[iba_fasindex] value formula = ([Net profit]-[Revenue])/[Revenue]"));
        assertTrue(out.contains("indexformula=(NP-REV)/REV"));
        assertTrue(out.contains("indexformuladesc=growth"));
        // The two referenced indices come back as base data ids 1 and 2.
        assertTrue(out.contains("fbasedataid_id=1}") && out.contains("fbasedataid_id=2}"));
    }

    @Test
    void formulaDialogRefusesBrokenFormulasAndIndicesOfOtherSystems() {
        // Three confirms: an empty formula, a trailing operator, and an index outside this system.
        // Each is refused, so nothing is returned to the parent.
        String out = JobRun.run("iba_fasindex:3", "/system-sub/index.json",
                "call formula detailClick {}", "child iba_calculationformula",
                "set fexpression \"\"", "click btnok", "set fexpression \"NP/REV*\"", "click btnok",
                "set fexpression \"NP/OTHER\"", "click btnok");
        assertTrue(out.contains("tip: 请设置计算公式。"));
        assertTrue(out.contains("error: 公式不完整。"));
        assertTrue(out.contains("error: “OTHER”不是本分析体系的指标。"));
        assertTrue(!out.contains("returnDataToParent"));
    }

    @Test
    void trialOfAFormulaThatLoopsBackIsRefusedWithTheLoop() {
        String out = JobRun.run("iba_fasindex:3", "/system-sub/index.json", "call formula detailClick {}",
                "child iba_calculationformula", "set fexpression \"LOOP/2\"", "click btnok", "back", "op save", "op trialcalculate");
        assertTrue(out.contains("error: 指标“Loop”的公式循环引用了自身。"), out);
    }

    @Test
    void importTakesTheModelOfTheRecordsSystemAndDropsPrecisionTwenty() {
        String out = JobRun.run("iba_fasindex", "/system-sub/index.json", "import [{\"number\":\"IMP\",\"name\":\"Imported\","
                + "\"category\":\"0\",\"system\":{\"number\":\"S2\"},\"modeltype\":\"0\",\"model\":{\"number\":\"M\"},\"precision\":\"20\",\"group\":{\"number\":\"G1\"}}]");
        // The regex needs one save line with precision=0, number IMP and model 6, followed by the
        // import result. Model M resolves to id 6 under system S2.
        assertTrue(out.matches("(?s).*save iba_fasindex [^\n]*precision=0 [^\n]*number=IMP modeltype=0 model=6 .*import 0: saved.*"), out);
    }

    @Test
    void lookupsNeedTheSystemAndFollowItsChoice() {
        // The model lookup before a system gives the tip. The formula-argument lookup is then
        // limited to system 1, and unit category 1 sets the unit base data to currency.
        String out = JobRun.run("iba_fasindex", "/system-sub/index.json",
                "f7 model", "set system 1", "f7 indexformulaargs", "set unitcategory \"1\"");
        assertTrue(out.contains("tip: 请先选择“分析体系”。"));
        assertTrue(out.contains("filter=[system = 1, id != 0]"));
        assertTrue(out.contains("value unitbasedata = bd_currency"));
    }

    @Test
    void elementaryIndexTakesItsAggregationFromTheModelAndOpensTheTrial() {
        // Index 71 gets its aggregation formula from the model dialog, and the trial opens with
        // use org 100. After modeltype is switched to 1, the aggregation click asks for a value
        // model first.
        String out = JobRun.run("iba_fasindex:71", "/system-sub/indextest.json", "click aggregateformuladesc",
                "child iba_modelformulaedit", "set fexpression \"amount * 2\"", "click btnok", "back", "op trialcalculate",
                "set modeltype \"1\"", "click aggregateformuladesc");
        assertTrue(out.contains("value aggregateformula_tag = {\"expression\":\"amount * 2\",\"exprTran\":\"Amount * 2\"}"));
        assertTrue(out.contains("showForm form=iba_fasindex_testcalc showType=MainNewTabPage status=ADDNEW caption=试计算 "
                + "params={fasindex=71, useOrgId=100} callback=ac_trialcalculate"));
        assertTrue(out.contains("tip: 请先选择“获值模型”。"));
    }
}
