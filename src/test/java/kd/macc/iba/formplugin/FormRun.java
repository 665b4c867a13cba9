package kd.macc.iba.formplugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

import runner.Runner;

/**
 * Runs a form through the runner like JobRun, but lets a test put in place, between loading the
 * data and opening the form, what other parts of the platform leave behind (a cache entry, a file),
 * and look at the form's view afterwards.
 */
final class FormRun {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final Runner runner;

    FormRun(String data) throws Exception {
        runner = new Runner(new PrintStream(bytes, true, "UTF-8"));
        try (InputStream in = FormRun.class.getResourceAsStream(data)) {
            runner.loadData(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    String start(String target, String... steps) throws Exception {
        runner.start(target, Arrays.asList(steps));
        return output();
    }

    /** All the runner printed so far, after what the forms showed since the last step. */
    String output() {
        runner.flush();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
