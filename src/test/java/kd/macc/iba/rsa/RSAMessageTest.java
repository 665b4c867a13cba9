/*
 * Runs the warning schedule over risk events with the data source and handling plugins. The tests
 * check the messages sent and the send flag stored.
 */
package kd.macc.iba.rsa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.iba.JobRun;

/** The early-warning schedule over risk warnings: RSAMessageDataSourcePlugin and RSAMessageHandlingPlugin. */
class RSAMessageTest {

    /**
     * The warn job names its data source plugin and its handling plugin by class, separated by
     * colons.
     */
    private static final String WARN = "warn:kd.macc.iba.rsa.RSAMessageDataSourcePlugin:kd.macc.iba.rsa.RSAMessageHandlingPlugin";

    @Test
    void unsentWarningsGetAMessageAndAreMarkedSent() {
        String out = JobRun.run(WARN, "/rsa/rsa.json", "param datasource \"iba_riskevent\"", "param receivers {\"user\":[1]}");
        assertTrue(out.contains("index.html?formId=iba_riskevent&pkId=20"));
        assertTrue(out.contains("index.html?formId=iba_riskevent&pkId=21"));
        // Events 20 and 21 each get a link to their own form; 22 is not among the warnings picked.
        assertFalse(out.contains("pkId=22"));
        // Sending marks the event with sendstatus 1.
        assertTrue(out.contains("save iba_riskevent id=20 sendstatus=1"));
    }

    @Test
    void noReceiversNoMessage() {
        String out = JobRun.run(WARN, "/rsa/rsa.json", "param datasource \"iba_riskevent\"");
        // Without receivers, no message is built and no event is marked.
        assertTrue(out.contains("messages: []"));
        assertFalse(out.contains("save iba_riskevent"));
    }
}
