// Stands in for the platform's WarnMessageConfig: who a warning schedule's messages go to, and how they are titled.
package kd.bos.entity.earlywarn.warnschedule.messageconfig;

import java.util.ArrayList;
import java.util.List;

public class WarnMessageConfig {

    private List<WarnMessageReceiverType> receiverTypes = new ArrayList<>();
    private String title;

    public List<WarnMessageReceiverType> getReceiverTypes() {
        return receiverTypes;
    }

    public void setReceiverTypes(List<WarnMessageReceiverType> receiverTypes) {
        this.receiverTypes = receiverTypes;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
