/*
 * Opens levels 1 and 2 from /rsa/risklevel.json and checks the application range combo. Level 1
 * gets its 0 item disabled, while level 2 keeps both items enabled.
 */
package kd.macc.iba.rsa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class RiskLevelEditTest {

    @Test
    void referencedRangeIsLockedAndFreeRangeIsNot() {
        assertTrue(JobRun.run("iba_risklevel:1", "/rsa/risklevel.json")
                .contains("setComboItems apprange [0=风险 (disabled), 1=风险预警]"));
        assertTrue(JobRun.run("iba_risklevel:2", "/rsa/risklevel.json")
                .contains("setComboItems apprange [0=风险, 1=风险预警]"));
    }
}
