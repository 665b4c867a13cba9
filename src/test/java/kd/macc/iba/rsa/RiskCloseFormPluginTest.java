/*
 * Drives the risk close dialog, which takes risk ids as JSON in riskjson. It either closes them
 * all with the entered explanation or refuses the whole batch.
 */
package kd.macc.iba.rsa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class RiskCloseFormPluginTest {

    private static final String DATA = "/rsa/rsa.json";

    @Test
    void closesRegisteredRisksWithTheExplanation() {
        String out = JobRun.run("iba_closerisk", DATA, "param riskjson \"[10]\"", "click btnok", "set closeexplain \"done\"", "click btnok");
        // The first OK, with no explanation, is refused.
        assertTrue(out.contains("error: 关闭说明为空，请查看对应数据。"));
        assertTrue(out.contains("returnDataToParent submit"));
        // The closed risk gets bill status D, and the explanation becomes its close description.
        assertTrue(out.contains("billstatus=D") && out.contains("closedesc=done"));
    }

    @Test
    void refusesAWholeBatchWithAClosedRiskAndAnEmptyList() {
        String out = JobRun.run("iba_closerisk", DATA, "param riskjson \"[10,11]\"", "set closeexplain \"done\"", "click btnok");
        // Risk 11 is not in a closable state, so risk 10 is not saved either.
        assertTrue(out.contains("error: 所选的风险存在数据被删除或单据状态不是已登记状态的情况，请重新选择。"));
        assertFalse(out.contains("save iba_risk"));
        // An empty id list fails when the dialog opens.
        assertTrue(JobRun.run("iba_closerisk", DATA, "param riskjson \"[]\"").contains("error: 初始化失败。"));
    }
}
