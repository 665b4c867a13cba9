/*
 * Checks the app home form and the new-tab form. The home form is refused at open when there is no
 * licence. The new-tab form opens its URL-decoded rtUrl parameter and then closes itself.
 */
package kd.macc.iba.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

class AppHomeAndRedirectTest {

    @Test
    void appHomeIsRefusedAtOpenWithoutLicence() {
        String out = JobRun.run("iba_apphome", "/formplugin/analysis.json");
        assertTrue(out.contains("[iba_apphome] preOpenForm cancelled: 没有可用的许可"), out);
        assertTrue(out.contains("form closed"), out);
    }

    @Test
    void newTabOpensTheDecodedUrlAndClosesItself() {
        // The parameter arrives percent-encoded, and the assertion expects the decoded URL
        // followed directly by close.
        String out = JobRun.run("iba_opennewtab", "/formplugin/analysis.json",
                "param rtUrl \"https%3A%2F%2Fexample.com%2Fa%3Fb%3D1%26c%3D%E4%B8%AD\"");
        assertTrue(out.contains("openUrl https://example.com/a?b=1&c=中\n[iba_opennewtab] close"), out);
    }

    @Test
    void newTabWithoutUrlStillCloses() {
        // Without rtUrl no URL is opened, yet the form still closes.
        String out = JobRun.run("iba_opennewtab", "/formplugin/analysis.json");
        assertFalse(out.contains("openUrl"), out);
        assertTrue(out.contains("[iba_opennewtab] close"), out);
    }
}
