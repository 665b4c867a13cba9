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
 */
public final class JobRun {

    private JobRun() {
    }

    /**
     * @param target the runner's first argument: {@code <formId>[:<pk>]}, {@code task:<class>}, ...
     * @param data   a data file among the test resources, e.g. {@code /rsa/risklevel.json}
     * @param steps  the user's steps, one a line as in a steps file
     */
    public static String run(String target, String data, String... steps) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = JobRun.class.getResourceAsStream(data)) {
            Runner runner = new Runner(new PrintStream(bytes, true, "UTF-8"));
            runner.loadData(IOUtils.toString(in, StandardCharsets.UTF_8));
            runner.start(target, Arrays.asList(steps));
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException("run failed after:\n" + new String(bytes.toByteArray(), StandardCharsets.UTF_8), e);
        }
    }
}
