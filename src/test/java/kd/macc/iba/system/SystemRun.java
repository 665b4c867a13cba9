package kd.macc.iba.system;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

import runner.Runner;

/**
 * Keeps the runner of a job open, for steps that hand back Java objects (a child form's returned
 * data) or read a control's state, as the platform itself would.
 */
final class SystemRun {

    final Runner runner;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    SystemRun(String data) throws Exception {
        runner = new Runner(new PrintStream(bytes, true, "UTF-8"));
        try (InputStream in = SystemRun.class.getResourceAsStream(data)) {
            runner.loadData(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    SystemRun start(String target, String... steps) throws Exception {
        runner.start(target, Arrays.asList(steps));
        return this;
    }

    /** What the runner printed since the last call. */
    String output() {
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        bytes.reset();
        return text;
    }
}
