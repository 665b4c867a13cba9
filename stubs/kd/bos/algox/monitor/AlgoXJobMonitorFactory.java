// Stands in for the platform's AlgoXJobMonitorFactory: hands out the monitor that gives a job's detail page.
package kd.bos.algox.monitor;

public class AlgoXJobMonitorFactory {

    private static final AlgoXJobMonitor MONITOR = new AlgoXJobMonitor();

    private AlgoXJobMonitorFactory() {
    }

    public static AlgoXJobMonitor getAlgoXJobMonitor() {
        return MONITOR;
    }
}
