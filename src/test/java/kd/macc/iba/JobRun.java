package kd.macc.iba;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

import runner.Runner;

/**
 * Runs a job through the runner, as the README's start command does, and returns what it printed.
 * A kept instance lets a test put in place what other parts of the platform leave behind (a cache
 * entry, a file) before the form opens, hand back Java objects, and look at the view afterwards.
 */
public final class JobRun {

    public final Runner runner;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    /** @param data a data file among the test resources, e.g. {@code /rsa/risklevel.json} */
    public JobRun(String data) throws Exception {
        runner = new Runner(new PrintStream(bytes, true, "UTF-8"));
        try (InputStream in = JobRun.class.getResourceAsStream(data)) {
            runner.loadData(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    /**
     * @param target the runner's first argument: {@code <formId>[:<pk>]}, {@code task:<class>}, ...
     * @param steps  the user's steps, one a line as in a steps file
     */
    public JobRun start(String target, String... steps) throws Exception {
        runner.start(target, Arrays.asList(steps));
        return this;
    }

    /** What the runner printed since the last call, after what the forms showed since the last step. */
    public String output() {
        runner.flush();
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        bytes.reset();
        return text;
    }

    public static String run(String target, String data, String... steps) {
        JobRun run = null;
        try {
            run = new JobRun(data);
            return run.start(target, steps).output();
        } catch (Exception e) {
            throw new IllegalStateException("run failed after:\n" + (run == null ? "" : run.output()), e);
        }
    }
}
