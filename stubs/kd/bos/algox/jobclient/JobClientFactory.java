// Stands in for the platform's JobClientFactory: hands out the client of the calculation jobs run in this process.
package kd.bos.algox.jobclient;

public class JobClientFactory {

    private static final JobClient CLIENT = new JobClient();

    private JobClientFactory() {
    }

    public static JobClient get() {
        return CLIENT;
    }
}
