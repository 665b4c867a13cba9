// Stands in for the platform's WarnMessageConfig: who a warning schedule's messages go to.
package kd.bos.entity.earlywarn.warnschedule.messageconfig;

import java.util.ArrayList;
import java.util.List;

public class WarnMessageConfig {

    private List<WarnMessageReceiverType> receiverTypes = new ArrayList<>();

    public List<WarnMessageReceiverType> getReceiverTypes() {
        return receiverTypes;
    }
}
