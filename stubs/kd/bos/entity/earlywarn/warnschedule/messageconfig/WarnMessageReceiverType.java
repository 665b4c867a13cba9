// Stands in for the platform's WarnMessageReceiverType: one kind of receiver of a warning message (a type and its values).
package kd.bos.entity.earlywarn.warnschedule.messageconfig;

import java.util.ArrayList;
import java.util.List;

public class WarnMessageReceiverType {

    /** For example "user", "role" or "field". */
    private String type;
    private List<String> values = new ArrayList<>();

    public WarnMessageReceiverType(String type, List<String> values) {
        this.type = type;
        this.values = values;
    }
}
