package kd.macc.iba.rsa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import runner.Runner;

class RiskLevelEditTest {

    private static String open(String target) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Runner runner = new Runner(new PrintStream(bytes, true, "UTF-8"));
        try (InputStream in = RiskLevelEditTest.class.getResourceAsStream("/rsa/risklevel.json")) {
            runner.loadData(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
        runner.start(target, Collections.<String>emptyList());
        return bytes.toString("UTF-8");
    }

    @Test
    void referencedRangeIsLockedAndFreeRangeIsNot() throws Exception {
        assertTrue(open("iba_risklevel:1").contains("setComboItems apprange [0=风险 (disabled), 1=风险预警]"));
        assertTrue(open("iba_risklevel:2").contains("setComboItems apprange [0=风险, 1=风险预警]"));
    }
}
