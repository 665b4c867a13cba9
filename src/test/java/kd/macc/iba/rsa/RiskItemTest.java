/*
 * Checks how the check item form reacts to its index source. A financial index (fasindex) fills
 * model, dimensions and units from its model. An agent index adds its own value types and fills
 * new entry rows, and switching back to fasindex resets the value type. Preview opens the index
 * test calculation, going through the iba_fasindexpreview dialog when the agent index spans
 * several scenes. Used items are locked, and the list shows enabled items of the org passed in by
 * the risk check.
 */
package kd.macc.iba.rsa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

/** Risk check items: the edit form (RiskItemEdit), its index preview (FasIndexPreviewPlugin) and list (RiskItemList). */
class RiskItemTest {

    private static final String DATA = "/rsa/rsa.json";

    @Test
    void financialIndexBringsItsModelDimensionsAndUnits() {
        // Before a source or index is chosen, the condition click and the defaultdimension F7 only
        // give tips. Once fasindex 80 is set, model 70 is filled, dimension 31 becomes the first
        // default row, and the otherdimension F7 is limited to dimensions 31, 32 and 30.
        String out = JobRun.run("iba_riskitem", DATA, "click condition", "set createorg 100", "set indexsource \"fasindex\"",
                "f7 defaultdimension", "set fasindex 80", "f7 otherdimension", "set valuetype \"01\"", "item tbmain preview");
        assertTrue(out.contains("tip: 请先选择指标来源。"));
        assertTrue(out.contains("tip: 请先选择指标。"));
        assertTrue(out.contains("value model = 70"));
        assertTrue(out.contains("value defaultdimension = [defaultdimension{id=0, fbasedataid=iba_dimension{id=31"));
        assertTrue(out.contains("filter=[id in [31, 32, 30]]"));
        assertTrue(out.contains("setComboItems numericalunit [0=无, 1=千, 2=万, 3=亿, 4=百分比]"));
        assertTrue(out.contains("value numericalunit = 4"));
        // The preview passes the chosen index and the create org as useOrgId.
        assertTrue(out.contains("showForm form=iba_fasindex_testcalc showType=MainNewTabPage status=ADDNEW params={fasindex=80, useOrgId=100}"));
    }

    @Test
    void agentIndexOffersItsDerivedValuesAndFillsNewRows() {
        // Agent index 85 appends its own value type 8501 to the five standard ones. Choosing it
        // fills unitcategory and chartunit, and a new entry row takes index 81 with chart unit 5,
        // which preview then opens.
        String out = JobRun.run("iba_riskitem", DATA, "set createorg 100", "set indexsource \"agentindex\"", "set agentindex 85",
                "set valuetype \"8501\"", "op newentry", "item tbmain preview");
        assertTrue(out.contains("setComboItems valuetype [00=原值, 01=同比增长率, 02=同比增长额, 03=环比增长率, 04=环比增长额, 8501= avg]"));
        assertTrue(out.contains("value unitcategory = 2\n[iba_riskitem] value chartunit = 5"));
        assertTrue(out.contains("value index_fasindex#0 = 81\n[iba_riskitem] value index_chartunit#0 = 5"));
        assertTrue(out.contains("params={fasindex=81, useOrgId=100}"));
    }

    @Test
    void switchingFromAnAgentIndexToAFinancialIndexResetsTheValueType() {
        // Going back to fasindex after picking an agent value type sets valuetype to 00 and
        // disables it.
        String out = JobRun.run("iba_riskitem", DATA, "set createorg 100", "set indexsource \"agentindex\"", "set agentindex 85",
                "set valuetype \"01\"", "set indexsource \"fasindex\"", "set fasindex 80");
        assertTrue(out.contains("value valuetype = 00\n[iba_riskitem] enable [valuetype]=false"));
        assertTrue(out.contains("value fasindex = 80"));
    }

    @Test
    void multiAspectScenesPickTheIndexAndThePreviewReturnsIt() {
        // With agent index 86, scene 91 alone is refused as a mismatch, while scenes 90 and 91
        // together give index 81 with chart unit 3. The preview dialog's only mulaspect item has
        // the caption Actual;Budget; choosing it returns 81 and opens the test calculation.
        String out = JobRun.run("iba_riskitem", DATA, "set createorg 100", "set indexsource \"agentindex\"", "set agentindex 86",
                "op newentry", "set analysisscene#0 [91]", "set analysisscene#0 [90,91]", "item tbmain preview", "child iba_fasindexpreview",
                "set mulaspect \"rO0ABXNyABFqYXZhLnV0aWwuSGFzaFNldLpEhZWWuLc0AwAAeHB3DAAAAAQ/QAAAAAAAAnQAAjkxdAACOTB4\"", "click btnok");
        assertTrue(out.contains("tip: 指标口径与指标清单中的配置不匹配，请重新选择。"));
        assertTrue(out.contains("value index_fasindex#0 = 81\n[iba_riskitem] value index_chartunit#0 = 3"));
        assertTrue(out.contains("setComboItems mulaspect [rO0ABXNyABFqYXZhLnV0aWwuSGFzaFNldLpEhZWWuLc0AwAAeHB3DAAAAAQ/QAAAAAAAAnQAAjkxdAACOTB4=Actual;Budget]"));
        assertTrue(out.contains("closedCallBack isMulAspect returned 81\n[iba_riskitem] showForm form=iba_fasindex_testcalc showType=MainNewTabPage status=ADDNEW params={fasindex=81, useOrgId=100}"));
    }

    @Test
    void previewRefusesScenesTheAgentIndexDoesNotConfigure() {
        // Here the row keeps only scene 91 and the dialog gets another mulaspect key. The run ends
        // on the mismatch tip and nothing is returned to the parent.
        String out = JobRun.run("iba_riskitem", DATA, "set createorg 100", "set indexsource \"agentindex\"", "set agentindex 86",
                "op newentry", "set analysisscene#0 [91]", "item tbmain preview", "child iba_fasindexpreview",
                "set mulaspect \"rO0ABXNyABFqYXZhLnV0aWwuSGFzaFNldLpEhZWWuLc0AwAAeHB3DAAAAAQ/QAAAAAAAAXQAAjkxeA==\"", "click btnok");
        assertTrue(out.endsWith("[iba_fasindexpreview] tip: 指标口径与指标清单中的配置不匹配，请重新选择。\n"));
        assertFalse(out.contains("returnDataToParent"));
    }

    @Test
    void usedItemIsLocked() {
        // Item 95 is in use, so its key fields are disabled, and the condition click still passes
        // index 80 as indexPk; item 97 loads without that lock.
        String out = JobRun.run("iba_riskitem:95", DATA, "click condition");
        assertTrue(out.contains("enable [number, fasindex, valuetype, indexsource, agentindex]=false"));
        assertTrue(out.contains("\"indexPk\":80"));
        assertFalse(JobRun.run("iba_riskitem:97", DATA).contains("enable [number"));
    }

    @Test
    void listFromTheRiskCheckShowsEnabledItemsOfTheOrgAndNeedsAGroupForNew() {
        // The first op new is refused for lack of a group. After tree node 6 is clicked, new opens
        // the item form, and the tree toolbar's btnnew opens a group form with id 6.
        String out = JobRun.run("iba_riskitem_list", DATA, "param riskCheckForm \"x\"", "param orgId \"100\"", "op new",
                "call view clickTreeNode 6", "op new", "call view clickTreeToolbar \"btnnew\"");
        assertTrue(out.contains("list iba_riskitem filter=[org.id = 100, enable = 1] rows=[95, 96]"));
        assertTrue(out.contains("tip: 请选择风险类别"));
        assertTrue(out.contains("showForm form=iba_riskitem showType=MainNewTabPage status=ADDNEW"));
        assertTrue(out.contains("showForm form=iba_riskgroup showType=Modal status=ADDNEW params={table=iba_riskgroup, id=6} callback=btnnew"));
    }
}
