// Stands in for the platform's EarlyWarnContext: what an early-warning run hands its plug-ins.
package kd.bos.entity.earlywarn;

import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;

public class EarlyWarnContext {

    private WarnSchedule warnSchedule;

    public EarlyWarnContext(WarnSchedule warnSchedule) {
        this.warnSchedule = warnSchedule;
    }

    public WarnSchedule getWarnSchedule() {
        return warnSchedule;
    }
}
