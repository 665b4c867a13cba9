// Stands in for the platform's JobType: the kinds of background jobs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
