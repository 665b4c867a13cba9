/*
 * Opens measure, mapping and sync schema forms and lists as a user lacking query permission on the
 * analysis system, expecting each to be cancelled before opening, and checks that the system
 * import upload on the setting list is refused.
 */
package kd.macc.iba.system;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class SystemPermissionTest {

    private static final String REFUSED = "preOpenForm cancelled: 您没有“Analysis system”的“查询”操作权限，请联系管理员。";

    @Test
    void measureMappingAndSchemeFormsRefuseAUserWithoutTheSystemsQueryRight() {
        // Each bill is tried both as its own form and as the bill of a plain list; the bill id is
        // the assertion message, so a failure names it.
        for (String bill : new String[]{"iba_measure", "iba_mappingrelationship"}) {
            assertTrue(JobRun.run(bill, "/system/noperm.json").contains(REFUSED), bill);
            assertTrue(JobRun.run("bos_list", "/system/noperm.json", "param billFormId \"" + bill + "\"").contains(REFUSED), bill);
        }
        assertTrue(JobRun.run("iba_syncdataschema_list", "/system/noperm.json").contains(REFUSED));
        assertTrue(JobRun.run("bos_list", "/system/noperm.json", "param billFormId \"iba_anasystemsetting\"", "param appId \"iba\"",
                "call toolbarap upload \"tbimport\", [\"x.json\"]").contains("无“分析体系”的“体系导入”权限，请联系管理员。"));
    }
}
